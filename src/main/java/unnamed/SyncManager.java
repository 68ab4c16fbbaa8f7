/*
 * Keeps local attribute changes for tracks and setting changes for albums, reports locally known
 * values that override older server data, and exchanges them with a sync server. A store call
 * writes to MediaStore when the item is loaded, otherwise to an in-memory pending map and the
 * SyncStore, and then asks acquireSync for a delta sync. The request body comes from EntryEncoder
 * over the store and is queued on the ConnectionManager. The reply arrives in onComplete or
 * onFailure, where applyResponse writes server values back or restarts as a full sync. lock guards
 * the store, the pending maps, syncMode and activeCount.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tracks local attribute and setting changes and sends them to the sync server.
 * A full sync runs while no last sync time is stored, a delta sync afterwards.
 */
public final class SyncManager implements Menuable, DownloadListener {
    /**
     * Parses sync responses; applyResponse reads its repeat flag, length and item lists, and reset
     * clears them.
     */
    private TagListParser reader;
    private SyncStore store;

    /**
     * Attribute changes for tracks not in MediaStore, read by getAttributeValue when the track is
     * absent.
     */
    private Hashtable pendingAttributes; // id -> IdExpiryEntry
    /**
     * The same for album settings, keyed by parent id.
     */
    private Hashtable pendingSettings;   // id -> IdExpiryEntry

    private Object lock;
    /**
     * Callback of the latest request sent; notifyListener reports to it after a reply or failure.
     */
    private SyncCallback syncListener;
    /** 0=idle, 1=full sync, 2=delta sync. */
    private int syncMode;
    /**
     * Raised on every acquireSync call and lowered when it returns, so only one call at a time
     * can start a delta sync.
     */
    private int activeCount;

    public SyncManager() {
        lock = new Object();
        syncListener = null;
        reader = new TagListParser();
        store = new SyncStore();
        pendingAttributes = new Hashtable();
        pendingSettings = new Hashtable();
        syncMode = 0;
        activeCount = 0;
    }

    public final void dispose(boolean value) {
    }

    /**
     * Loads the store from persistent storage; an IOException is ignored.
     */
    public final void flushStore() {
        try {
            store.load();
        } catch (IOException exception) {
        }
    }

    /**
     * Saves the store; an IOException is ignored.
     */
    public final void persistStore() {
        try {
            store.save();
        } catch (IOException exception) {
        }
    }

    /** Records an attribute change of the given track. */
    public final void storeAttribute(ItemData entry) {
        MediaStore mediaStore = (MediaStore) ObjectCache.get(2);
        synchronized (lock) {
            int id = entry.id;
            byte mode = entry.mode;
            long now = System.currentTimeMillis();
            ItemData local = mediaStore.getTrackById(id);
            // A loaded track is updated in place and its id marked sent. Otherwise the change is
            // kept both in pendingAttributes, replacing any earlier entry for the id, and in the
            // store, and the entry itself gets the new time.
            if (local != null) {
                store.addSent(id);
                local.mode = mode;
                mediaStore.setTrackTime(local, now);
            } else {
                this.pendingAttributes.put(new Integer(id), new IdExpiryEntry(id, mode, now));
                this.store.putSentEntry(id, mode, now);
                entry.timestamp = now;
                entry.mode = mode;
            }
        }
        // Called after releasing lock; acquireSync takes it again for its own bookkeeping.
        this.acquireSync();
    }

    /** Records a setting change of the given item; items without a first track are ignored. */
    public final void storeSetting(ItemRecord entry) {
        MediaStore mediaStore = (MediaStore) ObjectCache.get(2);
        synchronized (lock) {
            ItemData local = entry.getTrack(0);
            // Returning inside synchronized releases lock and skips acquireSync.
            if (local == null) {
                return;
            }
            // Settings are keyed by the first track's parentId.
            int id = local.parentId;
            byte flags = entry.flags;
            long now = System.currentTimeMillis();
            ItemRecord album = mediaStore.getAlbumByParentId(id);
            if (album != null) {
                this.store.addReceived(id);
                album.flags = flags;
                mediaStore.setAlbumTime(album, now);
            } else {
                this.pendingSettings.put(new Integer(id), new IdExpiryEntry(id, flags, now));
                this.store.putReceivedEntry(id, flags, now);
                entry.timestamp = now;
                entry.flags = flags;
            }
        }
        this.acquireSync();
    }

    /**
     * Returns the locally known attribute value if it is stored or newer than lastTs,
     * else the given value.
     */
    public final byte getAttributeValue(int id, byte value, long lastTs) {
        MediaStore mediaStore = (MediaStore) ObjectCache.get(2);
        synchronized (lock) {
            byte storedValue = value;
            long time = lastTs;

            boolean stored = this.store.hasSent(id);
            ItemData local = mediaStore.getTrackById(id);
            if (local != null) {
                byte mode = local.mode;
                long trackTime = local.timestamp;
                // A loaded track counts only with a nonzero mode and a set time. Otherwise stored
                // is cleared and time stays lastTs, so the given value is returned. Example: with
                // no track, a pending entry with expiry 500 and lastTs 400 gives the pending kind.
                // With expiry 300 and no stored entry, the given value comes back.
                if (mode != 0 && trackTime != -1L) {
                    storedValue = mode;
                    time = trackTime;
                } else {
                    stored = false;
                }
            } else {
                IdExpiryEntry pending = (IdExpiryEntry) this.pendingAttributes.get(new Integer(id));
                if (pending != null) {
                    storedValue = pending.kind;
                    time = pending.expiry;
                }
            }
            if (stored || time > lastTs) {
                value = storedValue;
            }
        }
        return value;
    }

    /**
     * Returns the locally known setting value if it is stored or newer than lastTs,
     * else the given value.
     */
    public final byte getSettingValue(int id, byte value, long lastTs) {
        MediaStore mediaStore = (MediaStore) ObjectCache.get(2);
        synchronized (lock) {
            byte storedValue = value;
            long time = lastTs;

            boolean stored = this.store.hasReceived(id);
            ItemRecord album = mediaStore.getAlbumByParentId(id);
            if (album != null) {
                byte flags;
                // Albums are checked only for nonzero flags, not for a time of -1; a zero flag
                // returns the given value.
                if ((flags = album.flags) != 0) {
                    storedValue = flags;
                    time = album.timestamp;
                } else {
                    stored = false;
                }
            } else {
                IdExpiryEntry pending = (IdExpiryEntry) this.pendingSettings.get(new Integer(id));
                if (pending != null) {
                    storedValue = pending.kind;
                    time = pending.expiry;
                }
            }
            if (stored || time > lastTs) {
                value = storedValue;
            }
        }
        return value;
    }

    /** Returns true if the sync store has an attribute entry for this id. */
    public final boolean isAttributeStored(int id) {
        boolean stored;
        synchronized (lock) {
            stored = this.store.hasSent(id);
        }
        return stored;
    }

    /** Returns true if the sync store has a setting entry for this id. */
    public final boolean isSettingStored(int id) {
        boolean stored;
        synchronized (lock) {
            stored = this.store.hasReceived(id);
        }

        return stored;
    }

    /**
     * Records a deletion for the id in the store; nothing is removed from MediaStore or the
     * pending maps here.
     */
    public final void removeEntry(int id) {
        synchronized (lock) {
            this.store.addSentDelete(id);
        }
    }

    /**
     * Starts a sync session: a full sync while no last sync time is stored,
     * a delta sync otherwise.
     */
    public final boolean startSync(SyncCallback syncListener) {
        if (this.store.lastSyncTime == -1L) {
            return this.syncFull(syncListener);
        } else {
            return this.syncDelta(syncListener);
        }
    }

    /** Resets all sync state. */
    public final void reset() {
        synchronized (lock) {
            this.store.reset();
        }
    }

    /**
     * Builds the unordered delta body under lock. An empty body or an encoding error completes the
     * callback at once and leaves syncMode unchanged. Otherwise syncMode becomes 2 before the lock
     * is released, and the request is sent outside it.
     */
    private boolean syncDelta(SyncCallback callback) {
        byte[] requestBody = null;
        synchronized (lock) {
            try {
                EntryEncoder entries = new EntryEncoder(store);
                requestBody = entries.buildBytes();
            } catch (IOException exception) {
            }
            if (requestBody == null || requestBody.length == 0) {
                if (callback != null) {
                    try {
                        callback.onComplete();
                    } catch (Exception e) {
                    }
                }
                return false;
            }
            syncMode = 2;
        }
        sendSyncRequest(requestBody, callback);
        return true;
    }

    /**
     * Same as syncDelta, but with the ordered body and syncMode 1.
     */
    private boolean syncFull(SyncCallback callback) {
        byte[] requestBody = null;
        synchronized (lock) {
            try {
                EntryEncoder entries = new EntryEncoder(store);
                requestBody = entries.buildBytesOrdered();
            } catch (IOException exception) {
            }
            if (requestBody == null || requestBody.length == 0) {
                if (callback != null) {
                    try {
                        callback.onComplete();
                    } catch (Exception e) {
                    }
                }
                return false;
            }
            syncMode = 1;
        }
        sendSyncRequest(requestBody, callback);
        return true;
    }

    /**
     * Nothing is sent when the config has no sync address or the body is empty. syncListener is
     * replaced only when sending, so a skipped call keeps the previous listener.
     */
    private void sendSyncRequest(byte[] requestBody, SyncCallback callback) {
        AppConfig config;
        String syncAddress;
        if (StringUtil.isNotEmpty(syncAddress = (config = AppConfig.getInstance()).get("server.sync.address")) && requestBody != null && requestBody.length > 0) {
            this.syncListener = callback;

            ResourceRequest request = new ResourceRequest(syncAddress, this, null, 9, requestBody);
            request.setCacheEnabled(true);
            request.setContentType(7);
            ConnectionManager manager = (ConnectionManager) ObjectCache.get(1);
            manager.enqueue(request);
        }
    }

    /**
     * A reply flagged repeat starts a full sync unless one was running, so a full sync does not
     * restart itself; this method notifies no listener on that path. Otherwise the store is
     * reinitialized with the reply length. Each server entry is written onto a loaded track or
     * album with the current time, and entries for unloaded items are dropped. Then the parser is
     * cleared and the listener is told.
     */
    private void applyResponse(InputStream stream) throws Exception {
        MediaStore mediaStore = (MediaStore) ObjectCache.get(2);
        this.reader.parse(stream);
        if (this.reader.repeat) {
            if (this.syncMode != 1) {
                this.syncFull(this.syncListener);
            }
        } else {
            synchronized (lock) {
                this.store.init(this.reader.length);
                Vector items = this.reader.items;
                long now = System.currentTimeMillis();

                for (int idx = 0; idx < items.size(); ++idx) {
                    IdExpiryEntry entry = (IdExpiryEntry) items.elementAt(idx);
                    ItemData track = mediaStore.getTrackById(entry.slotIndex);
                    if (track != null) {
                        // A failure on one item is ignored, so the rest are still applied.
                        try {
                            track.mode = entry.kind;
                            mediaStore.setTrackTime(track, now);
                        } catch (Exception e) {
                        }
                    }
                }

                // The album entries are applied the same way, looking up albums by slotIndex.
                items = this.reader.altItems;
                now = System.currentTimeMillis();

                for (int idx = 0; idx < items.size(); ++idx) {
                    IdExpiryEntry entry = (IdExpiryEntry) items.elementAt(idx);
                    ItemRecord item = mediaStore.getAlbumByParentId(entry.slotIndex);
                    if (item != null) {
                        try {
                            item.flags = entry.kind;
                            mediaStore.setAlbumTime(item, now);
                        } catch (Exception e) {
                        }
                    }
                }

                this.reader.reset();
            }

            this.notifyListener(true);
        }
    }

    public final void onComplete(ResourceRequest request, InputStream stream, long length) {
        // Parse or apply errors clear the parser and notify the listener; syncMode returns to idle
        // after applyResponse returns, unless it started another sync.
        int mode;
        synchronized (lock) {
            // The mode is captured before applyResponse. Example: a delta reply (2) flagged repeat
            // starts a full sync (1). Afterwards 1 differs from 2, so the mode stays 1 for that
            // new request.
            mode = syncMode;
        }
        try {
            applyResponse(stream);
        } catch (Exception e) {
            synchronized (lock) {
                this.reader.reset();
            }
            this.notifyListener(false);
        }
        synchronized (lock) {
            if (syncMode == mode) {
                syncMode = 0;
            }
        }
    }

    /**
     * Any transport failure resets to idle and reports to the listener.
     */
    public final void onFailure(ResourceRequest request, Exception e) {
        synchronized (lock) {
            syncMode = 0;
        }

        this.notifyListener(false);
    }

    /**
     * Success and failure both reach the callback's onComplete; its exceptions are ignored.
     */
    private void notifyListener(boolean complete) {
        if (syncListener != null) {
            try {
                syncListener.onComplete();
            } catch (Exception e) {
            }

        }
    }

    /** Starts a delta sync unless another call or a sync is running, if the connection manager is in state 4. */
    private void acquireSync() {
        // Example: while one thread is inside, a second sees activeCount 2 and skips. A call
        // during any sync sees a nonzero syncMode and skips. The delta sync itself runs without
        // holding lock.
        boolean acquired = false;
        synchronized (lock) {
            ++activeCount;
            if (activeCount == 1 && syncMode == 0) {
                acquired = true;
            }
        }

        if (acquired) {
            ConnectionManager manager = (ConnectionManager) ObjectCache.get(1);
            // The connection manager must report state 4; otherwise no request is sent now and the
            // change stays in the store.
            if (manager.getState() == 4) {
                this.syncDelta(null);
            }

        }
        synchronized (lock) {
            --activeCount;
        }
    }
}
