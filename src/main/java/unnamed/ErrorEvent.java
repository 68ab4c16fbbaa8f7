package unnamed;

/**
 * An error code exception that also carries the path entry it concerns.
 */
public final class ErrorEvent extends ErrorCodeException {
    public PathEntry source;

    public ErrorEvent(final int n, final String s, final PathEntry source) {
        super(n, s);
        this.source = source;
    }

    public ErrorEvent(final int n, final PathEntry source) {
        super(n);
        this.source = source;
    }
}
