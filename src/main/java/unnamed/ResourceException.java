package unnamed;

/**
 * Extends RuntimeException to represent resource error.
 */
public final class ResourceException extends RuntimeException {

	public ResourceException(int key, String msg) {
		super(msg);
	}

}
