/*
 * Unchecked exception type that declares no fields or constructors.
 */
package unnamed;

public final class ProtocolException extends RuntimeException {
	
}
