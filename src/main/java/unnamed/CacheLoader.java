/*
 * Shares one fetch among callers asking for the same key, and stores results through abstract
 * storage methods that a subclass implements. load serves a request from readEntry or queues it in
 * the pending vector, and its return tells the caller whether the request was handled. wrapStream
 * then attaches a LimitedTeeInputStream, which copies the fetched bytes into memory, to that
 * listener's queued entry. finishRequest, given that tee, stores the bytes and answers every other
 * entry queued for the key. All changes to the pending vector happen while holding its lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class CacheLoader implements CacheSource {

    /**
     * Queued CacheEntry objects; several may share a key, and listeners and streams are matched by
     * reference.
     */
    private Vector pending = new Vector();

    private boolean hasPending(String key) {
        for (int i = 0; i < pending.size(); i++) {
            CacheEntry x;
            if (CacheEntry.getKey(x = (CacheEntry) pending.elementAt(i)).equals(key)) {
                return true;
            }
        }
        return false;
    }

    private void addRequest(String key, ResourceRequest listener, int timeout) {
        CacheEntry x = new CacheEntry(key, listener, timeout, null);
        pending.addElement(x);
    }

    /**
     * Without wait, a key already pending only adds a waiter and returns true, and a cache miss
     * queues the request and returns false, leaving the fetch to the caller. With wait, the
     * caller's own entry is dropped first and stale data is accepted.
     */
    public final boolean load(String key, ResourceRequest listener, boolean wait, int timeout) {
        synchronized (pending) {
            if (wait) {
                for (int i = pending.size() - 1; i >= 0; i--) {
                    CacheEntry x;
                    if (CacheEntry.getListener(x = (CacheEntry) pending.elementAt(i)) == listener) {
                        pending.removeElementAt(i);
                        break;
                    }
                }
            } else {
                if (hasPending(key)) {
                    addRequest(key, listener, timeout);
                    return true;
                }
            }

            TimestampedBytes cached = readEntry(key, wait);

            // On a waiting miss, every other entry for the key is removed and sent an IOException;
            // the caller itself is told nothing beyond the false result.
            if (cached == null) {
                if (!wait) {
                    addRequest(key, listener, timeout);
                } else {
                    for (int i = pending.size() - 1; i >= 0; i--) {
                        CacheEntry x;
                        if (CacheEntry.getKey(x = (CacheEntry) pending.elementAt(i)).equals(key)) {
                            pending.removeElementAt(i);
                            IOException error = new IOException("request failed");
                            CacheEntry.getListener(x).onException(error);
                        }
                    }
                }
                return false;
            }

            listener.deliverCached(new ByteArrayInputStream(cached.data), cached.data.length, cached.timestamp);
            if (wait) {
                for (int i = pending.size() - 1; i >= 0; i--) {
                    CacheEntry x;
                    if (CacheEntry.getKey(x = (CacheEntry) pending.elementAt(i)).equals(key)) {
                        pending.removeElementAt(i);
                        CacheEntry.getListener(x).deliverCached(
                            new ByteArrayInputStream(cached.data),
                            cached.data.length, cached.timestamp);
                    }
                }
            }

            return true;
        }
    }

    /**
     * If no entry holds this tee, key stays null, no getKey(...).equals(null) matches, and nothing
     * is delivered.
     */
    public final void finishRequest(Exception error, LimitedTeeInputStream tee) {
        synchronized (pending) {
            String key = null;

            boolean ok = error == null;

            for (int i = pending.size() - 1; i >= 0; i--) {
                CacheEntry x;
                if (CacheEntry.getStream(x = (CacheEntry) pending.elementAt(i)) == tee) {
                    key = CacheEntry.getKey(x);
                    pending.removeElementAt(i);

                    // Expiry comes from wrapStream; an entry whose expiry was never set keeps 0,
                    // so it counts as expired and its bytes are not stored.
                    boolean expired = System.currentTimeMillis() > CacheEntry.getExpiry(x);
                    if (ok && !expired) {
                        writeEntry(key, ((ByteArrayOutputStream)tee.sink).toByteArray(),
                            CacheEntry.getExpiry(x), CacheEntry.getTimeout(x));
                    }
                    break;
                }
            }

            for (int i = pending.size() - 1; i >= 0; i--) {
                CacheEntry x;
                if (CacheEntry.getKey(x = (CacheEntry) pending.elementAt(i)).equals(key)) {
                    pending.removeElementAt(i);
                    ResourceRequest listener = CacheEntry.getListener(x);

                    TimestampedBytes cached;
                    // After a failure stale data is allowed; if the store still has nothing, the
                    // tee's buffered bytes are used with the current time, though a failed request
                    // only passes on the error.
                    if ((cached = readEntry(key, !ok)) == null) {
                        cached = new TimestampedBytes(((ByteArrayOutputStream)tee.sink).toByteArray(),
                            System.currentTimeMillis());
                    }

                    if (ok) {
                        listener.deliverCached(new ByteArrayInputStream(cached.data), cached.data.length, cached.timestamp);
                    } else {
                        listener.onException(error);
                    }
                }
            }
        }
    }

    public final InputStream wrapStream(InputStream source, ResourceRequest listener,
        String key, long anyLength, long expiry) {
        // The sink is a ByteArrayOutputStream, which finishRequest casts back to read the captured
        // bytes.
        LimitedTeeInputStream tee = new LimitedTeeInputStream(source,
            new ByteArrayOutputStream(), this, key, anyLength);

        synchronized (pending) {
            for (int i = 0; i < pending.size(); i++) {
                CacheEntry x;
                // Only the first entry for this listener gets the tee; with none, the tee is
                // returned unattached and finishRequest will find no entry for it.
                if (CacheEntry.getListener(x = (CacheEntry) pending.elementAt(i)) == listener) {
                    CacheEntry.setStream(x, tee);
                    CacheEntry.setExpiry(x, expiry);
                    break;
                }
            }
        }

        return tee;
    }

    /**
     * No-op defaults that subclasses may override.
     */
    public void setOffline(boolean offline) {

    }

    public void evict(String key) {

    }

    public abstract TimestampedBytes readEntry(String key, boolean allowStale);
    public abstract long getExpiry();
    public abstract long getCapacity();
    public abstract void writeEntry(String key, byte[] value, long timestamp, int size);
    public abstract boolean hasEntry(String key, boolean allowStale);
    public abstract void clear();
}
