/*
 * Exception that carries a numeric error code and, when known, an HTTP status. The constructors
 * that take no status set httpStatus to -1 and build the message from the code and the given text.
 */
package unnamed;

public final class HttpErrorException extends ApiException {
	public int errorCode;
	public int httpStatus;
	public final String[] getDetails() {
		return null;
	}
	public final int getErrorCode() {
		return errorCode;
	}
	public HttpErrorException(int errorCode,  String description) {
		super("error code " +errorCode +": " +description);
		this.errorCode = errorCode;
		httpStatus = -1;
	}
	public HttpErrorException(int errorCode, int httpStatus,  String url) {
		super("error code :" +errorCode +", HTTP Status: " +httpStatus +", URL: " +url) ;
		this.errorCode = errorCode;
		this.httpStatus = httpStatus;
	}
	public HttpErrorException(int errorCode) {
		super("error code :" +errorCode);
		this.errorCode = errorCode;
		this.httpStatus = -1;
	}
}
