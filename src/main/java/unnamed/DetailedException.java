/*
 * Status exception that also keeps a summary and a detail string alongside the error code and
 * message.
 */
package unnamed;

public final class DetailedException extends StatusException {
    private String detail;
    private String summary;

    public DetailedException(int error, String summary, Exception cause, String detail) {
        // cause must be non-null; its message becomes this exception's message.
        super(error, cause.getMessage());
        setDetails(summary, detail);
    }

    public DetailedException(int error, String summary, String message, String detail2) {
        super(error, message);
        setDetails(summary, detail2);
    }

    private void setDetails(String msg, String _detail) {
        this.detail = _detail;
        this.summary = msg;
    }
}
