/*
 * Error-code exception that also carries the item it concerns; the code, and optionally a message,
 * go to the base class.
 */
package unnamed;

public final class ErrorEvent extends ErrorCodeException {
    public ItemData source;

    public ErrorEvent(final int n, final String s, final ItemData source) {
        super(n, s);
        this.source = source;
    }

    public ErrorEvent(final int n, final ItemData source) {
        super(n);
        this.source = source;
    }
}
