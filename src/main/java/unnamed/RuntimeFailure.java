/*
 * An unchecked exception with no fields, message or added behaviour.
 */
package unnamed;

public final class RuntimeFailure extends RuntimeException {
}
