/*
 * Error-code exception that also carries a ContentNode payload.
 */
package unnamed;

public final class ResultException extends ErrorCodeException {
	public ContentNode data;

	public ResultException(int returnCode, ContentNode data) {
		super(returnCode);
		this.data = data;
	}
}
