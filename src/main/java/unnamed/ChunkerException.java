/*
 * Unchecked exception type for chunker errors; its constructor takes an int.
 */
package unnamed;

public final class ChunkerException extends RuntimeException {
    public ChunkerException(int stringDescription) {
    }
}
