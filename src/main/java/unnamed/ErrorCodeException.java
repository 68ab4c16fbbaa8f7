/*
 * Carries an integer error code, which is also placed in the message. The details array is never
 * set by these constructors, so it stays null unless assigned elsewhere.
 */
package unnamed;

public class ErrorCodeException extends ApiException {
	public final int errorCode;
	public String[] details;
	
	public ErrorCodeException(int code) {
		super("exception:" + code);
		errorCode = code;
	}
	
	public ErrorCodeException(int code, String message) {
		super("exception: " + code + ": " + message);
		errorCode = code;
	}
	
	public final int getErrorCode() {
		return errorCode;
	}
	
	public final String[] getDetails() {
		return details;
	}
}
