/*
 * A StatusException that also carries a ContentNode detail; the code and optional message go to
 * the superclass.
 */
package unnamed;

public final class ServiceException extends StatusException {
	public ContentNode detail;
	
	public ServiceException(final int n, final String s, final ContentNode detail) {
		super(n, s);
		this.detail = detail;
	}
	
	public ServiceException(final int n, final ContentNode detail) {
		super(n);
		this.detail = detail;
	}
}
