/*
 * Unchecked exception base whose subclasses supply a numeric code and message parameters.
 */
package unnamed;

public abstract class AbortException extends RuntimeException {
	public AbortException() {
	}

	public AbortException(String message) {
		super(message);
	}

	public abstract int getCode();

	public abstract String[] getParams();
}
