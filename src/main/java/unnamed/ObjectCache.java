/*
 * Holds at most one Holder per item type in fixed slots 0 to 13, created on demand by a factory
 * subclass installed through setFactory. setFactory must run before any other static call because
 * it allocates the slot and lock arrays. Calling it again replaces those arrays and drops existing
 * holders without disposing them. get and getOrCreate create a missing holder under a per-slot
 * lock, peek reads a slot without creating anything, and release disposes a holder and empties its
 * slot.
 */
package unnamed;

public abstract class ObjectCache {

    private static Holder[  ]    cache;
    private static Object[  ]    locks;
    private static ObjectCache factory;

    public static void setFactory(final ObjectCache factory) {

        ObjectCache.factory = factory;
        ObjectCache.cache = new Holder[14];
        ObjectCache.locks = new Object[14];

        for (int i = 0; i < ObjectCache.locks.length; i++)
            ObjectCache.locks[i] = new Object();
    }

    public static Holder get(final int itemType) {

        synchronized (ObjectCache.locks[itemType]) {

            if (cache[itemType] == null)
                cache[itemType] = factory.createDefault(itemType);

            return cache[itemType];
        }
    }

    public static Holder peek(final int itemType) {
        return ObjectCache.cache[itemType];
    }

    public static Holder getOrCreate(final int itemType, final boolean mainThread) {

        synchronized (ObjectCache.locks[itemType]) {

            if (ObjectCache.cache[itemType] == null)
                ObjectCache.cache[itemType] = ObjectCache.factory.create(itemType, mainThread);

            return ObjectCache.cache[itemType];
        }
    }

    public static long currentTime() {
        return ObjectCache.factory.now();
    }

    public static void setStatus(final boolean background) {

        ObjectCache.factory.setActive(background);
    }

    public final Holder createDefault(final int itemType) {

        return this.create(itemType, true);
    }

    public abstract Holder create(int type, boolean mainThread);

    public long now() {
        return 0;
    }

    public abstract void setActive(boolean paused);

    public static void release(final int type, final boolean mainThread) {

        // A RuntimeException from dispose is swallowed, so the slot is still cleared and the next
        // get creates a fresh holder.
        if (ObjectCache.cache[type] != null) {

            try {
                ObjectCache.cache[type].dispose(mainThread);
            }
            catch (final RuntimeException ex) {
                /* ignore */
            }

            ObjectCache.cache[type] = null;
        }
    }
}
