package unnamed;

/**
 * Type of every service that ObjectCache hands out; it declares the release method that
 * ObjectCache.release calls.
 */
public interface Holder {
    void dispose(boolean mainThread);
}
