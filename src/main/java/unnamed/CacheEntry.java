/*
 * Record for one queued cache request: its key, waiting listener and timeout, plus the tee stream
 * and expiry that are attached once its response is being read. Fields are reached only through
 * static accessors that take the entry, and the two setters return the value they store.
 */
package unnamed;

public final class CacheEntry {

    private String key;
    private ResourceRequest listener;
    /**
     * Null until setStream runs; CacheLoader.finishRequest finds an entry by comparing this
     * reference.
     */
    private LimitedTeeInputStream stream = null;
    private int timeout;
    private long expiry;

    private CacheEntry(String key, ResourceRequest listener, int timeout) {
        this.key = key;
        this.listener = listener;
        this.timeout = timeout;
    }

    public CacheEntry(String key, ResourceRequest listener, int timeout, CacheEntryTag tag) {
        this(key, listener, timeout);
    }

    public static String getKey(CacheEntry x) {
        return x.key;
    }

    public static ResourceRequest getListener(CacheEntry x) {
        return x.listener;
    }

    public static LimitedTeeInputStream getStream(CacheEntry x) {
        return x.stream;
    }

    public static long getExpiry(CacheEntry x) {
        return x.expiry;
    }

    public static int getTimeout(CacheEntry x) {
        return x.timeout;
    }

    public static LimitedTeeInputStream setStream(CacheEntry x, LimitedTeeInputStream stream) {
        return x.stream = stream;
    }

    public static long setExpiry(CacheEntry x, long expiry) {
        return x.expiry = expiry;
    }
}
