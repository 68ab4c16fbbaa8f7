/*
 * Base for runtime exceptions that must report an integer error code and detail strings.
 */
package unnamed;

public abstract class ApiException extends RuntimeException {
	
	public ApiException() {
		
	}
	
	public ApiException(String message) {
		super(message);
	}
	
	public abstract int getErrorCode();
	
	public abstract String[] getDetails();
	
}
