/*
 * Caches byte blobs by key in three tiers: a RAM list of recently used entries, files named by
 * record id under the cache root, and metadata records in a record store. Keys passed to contains,
 * findEntry and store get the current locale put in front. Reads try RAM, then pending metadata
 * copies, then the store; they load file bytes lazily and count each hit. Writes update or create
 * the entry and call makeRoom, which scores entries by expiry and by age per hit and evicts them
 * until the size and free-disk limits are met; the file is then written outside the store lock.
 * Metadata changes go into a short list of pending copies, sorted by record id, which take
 * priority over store records and are flushed in batches. Most work is serialised on the store
 * object, and most storage errors clear the whole cache.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class TieredCache extends ResponseCache {
    private String cacheDir;
    /**
     * Most recently used entries come first; trimRam drops entries from the tail.
     */
    private Vector ramEntries = new Vector();
    /**
     * Copies of entries whose metadata has not yet been written to the record store. They are kept
     * sorted by record id and flushed once 16 are held.
     */
    private Vector pendingWrites = new Vector(16);
    private long maxSpace;
    private long cleanupSpace;
    /**
     * Sum of the entry sizes in bytes, or -1 when unknown and due to be recomputed by getMaxAge.
     */
    private long cachedSize;
    private int maxRamEntries;
    private int minRamMemory;
    private int minFreeDisk;
    private int minFreeDiskCleanup;
    /**
     * Set by dispose; after that, lookups see only RAM and pending copies.
     */
    private boolean closed;
    private RecordCache store;
    private RecordStoreCache platformStore;
    private boolean scoringEnabled;
    private boolean ramOnly;
    private int cacheId = -1;
    private int lookupId = -1;
    /**
     * Shared across instances; each constructed cache replaces it.
     */
    private static PersistentStringIndex activeStore;
    
    /**
     * Failures while setting up the index or the record store are not thrown; they end in clear().
     * A missing cache root is detected only after all setup has run, and is reported as
     * ErrorCodeException(50000).
     */
    public TieredCache(int hashId, int cacheId, int lookupId, boolean live) {
        boolean failed = false;
        PersistentStringIndex index = null;
        
        try {
            index = new PersistentStringIndex("Cache", hashId);
            setActiveStore(index);
        } catch (Throwable t) {
            failed = true;
            if (index != null) {
                index.clear();
                setActiveStore(index);
            } else {
                setActiveStore(new PersistentStringIndex("Cache", hashId));
            }
        }
        
        this.cacheId = cacheId;
        this.lookupId = lookupId;
        this.cacheDir = StorageLocator.getCacheRoot();
        this.platformStore = (RecordStoreCache)ObjectCache.get(4);
        
        try {
            this.store = new RecordCache(this.platformStore);
            TrackEntry header = new TrackEntry("Cache", this.cacheId, 
                new int[] { 2 }, 
                new int[] { this.lookupId }, 
                new boolean[] { true }, 
                new boolean[] { true }, 
                hashId, 
                new CachedResource());
            header.selectedIndex = 4096;
            this.store.addRecord(header, live);
        } catch (RuntimeException e) {
            failed = true;
        }
        
        if (failed) {
            clear();
        }
        
        // The size starts unknown, so the first getMaxAge call sums the stored entries.
        this.cachedSize = -1L;
        AppConfig config = AppConfig.getInstance();
        this.maxSpace = config.getInt("max.space.cache", 200000);
        this.cleanupSpace = config.getInt("max.space.cache.cleanup", 150000);
        this.maxRamEntries = config.getInt("max.ram.entries", 50);
        this.minRamMemory = config.getInt("min.ram.memory", 100000);
        this.minFreeDisk = config.getInt("min.free.disk", 50000);
        this.minFreeDiskCleanup = config.getInt("min.free.disk.cleanup", 70000);
        this.ramOnly = config.getBoolean("ram.cache.only", false);
        this.scoringEnabled = config.getBoolean("cache.scoring", true);
        
        if (this.cacheDir == null) {
            throw new ErrorCodeException(50000);
        }
    }
    
    /**
     * The index is loaded before it is published in the shared field.
     */
    private static void setActiveStore(PersistentStringIndex o) {
        o.load();
        activeStore = o;
    }
    
    /**
     * The locale string goes in front of the key, so the same key under two locales maps to two
     * separate entries.
     */
    private static String prefixKey(String key) {
        return new StringBuffer().append(Localizer.getLocale()).append(key).toString();
    }
    
    /**
     * Removes only the RAM copy and the file, and lowers a known total by the entry's size. The
     * store record stays until removeEntries runs on the entry. Failures are ignored, so eviction
     * loops keep going.
     */
    private void evictEntry(CachedResource entry) {
        if (entry == null) {
            return;
        }
        String path = fileName(entry.recordId);
        try {
            removeRamEntry(entry.recordId);
            if (this.cachedSize >= 0L) {
                this.cachedSize -= entry.encoding;
            }
            FileUtil.deleteAndGetSize(path);
        } catch (Exception ignored) {
        }
    }
    
    /**
     * A read failure clears the cache and returns an empty list, so callers simply see no entries.
     */
    private Vector loadEntries() {
        try {
            return this.store.getEntries(this.cacheId, new CachedResource());
        } catch (RuntimeException e) {
            clear();
            return new Vector();
        }
    }
    
    /**
     * Returns the total bytes of all entries, taking each entry's pending copy where one exists.
     * The sum is kept in cachedSize until something resets it to -1.
     */
    public final long getMaxAge() {
        synchronized (this.store) {
            if (this.cachedSize >= 0L) {
                return this.cachedSize;
            }
            Vector entries = loadEntries();
            long total = 0L;
            for (int i = 0; i < entries.size(); i++) {
                CachedResource e = canonicalEntry((CachedResource)entries.elementAt(i));
                total += e.encoding;
            }
            this.cachedSize = total;
            return total;
        }
    }
    
    /**
     * Counts free space within the cache budget, not on the disk: a maxSpace of 200000 with 250000
     * used gives 0.
     */
    public final long getFreeSpace() {
        synchronized (this.store) {
            long used = getMaxAge();
            long free = this.maxSpace - used;
            return free < 0L ? 0L : free;
        }
    }
    
    private void makeRoom(CachedResource exclude, int extraBytes) {
        if (this.ramOnly) {
            return;
        }
        synchronized (this.store) {
            // Both values already assume extraBytes have been written: 60000 bytes free on disk
            // and 20000 extra give a diskFree of 40000.
            long diskFree = StorageLocator.getFreeSpace(true) - extraBytes;
            long diskUsed = extraBytes + getMaxAge();
            
            // Nothing is evicted while the total stays under maxSpace and free disk stays above
            // minFreeDisk.
            if (diskUsed < this.maxSpace && diskFree > this.minFreeDisk) {
                return;
            }
            
            Vector entries = loadEntries();
            int count = entries.size();
            long maxExpiry = 0L;
            long minExpiry = 9223372036854775807L;
            long minAge = 9223372036854775807L;
            long maxAge = 0L;
            long now = System.currentTimeMillis();
            
            for (int i = 0; i < count; i++) {
                CachedResource cached = canonicalEntry((CachedResource)entries.elementAt(i));
                long expiry = cached.expiry;
                if (expiry != Long.MAX_VALUE) {
                    if (expiry > maxExpiry) {
                        maxExpiry = expiry;
                    }
                    if (expiry < minExpiry) {
                        minExpiry = expiry;
                    }
                }
                // version is the hit count. Zero is treated as one so the division works, and age
                // per hit is largest for old entries that are rarely used.
                int hits = cached.version;
                if (hits == 0) {
                    hits = 1;
                }
                long age = (now - cached.createdAt) / hits;
                if (age < minAge) {
                    minAge = age;
                }
                if (age > maxAge) {
                    maxAge = age;
                }
            }
            
            // Once a limit is crossed, eviction goes past it: down to cleanupSpace for size, and
            // up to minFreeDiskCleanup for free disk.
            long maxDiskSpace = this.maxSpace;
            long minFree = this.minFreeDisk;
            if (diskUsed > this.maxSpace) {
                maxDiskSpace = this.cleanupSpace;
            }
            if (diskFree < this.minFreeDisk) {
                minFree = this.minFreeDiskCleanup;
            }
            
            long expiryRange = maxExpiry - minExpiry;
            long ageRange = maxAge - minAge;
            
            // Score each entry from its expiry and its age per hit.
            Vector scored = new Vector(count);
            for (int i = 0; i < count; i++) {
                CachedResource cached = canonicalEntry((CachedResource)entries.elementAt(i));
                long expiry = cached.expiry;
                int hits = cached.version;
                if (hits == 0) {
                    hits = 1;
                }
                long age = (now - cached.createdAt) / hits;
                
                // Entries without an expiry, or a set with no expiry range, get the full 100. For
                // example, expiries from 1000 to 2000 give an entry expiring at 1500 (500*80)/1000
                // = 40. Ages per hit from 10 to 110 give an age of 60 the score 100-50 = 50, so
                // its priority is 40+100+50 = 190.
                int expiryScore = 100;
                if (expiry != Long.MAX_VALUE && expiryRange != 0L) {
                    expiryScore = (int)(((expiry - minExpiry) * 80L) / expiryRange);
                }
                
                int ageScore = 100;
                if (ageRange != 0L) {
                    ageScore = 100 - (int)(((age - minAge) * 100L) / ageRange);
                }
                
                cached.priority = expiryScore + 100 + ageScore;
                scored.addElement(cached);
            }
            
            // Entries are sorted with the comparator built from 3 and true; eviction then walks
            // back from the last position.
            HeapSorter.sort(scored, new OrderedComparator(3, true));
            
            Vector evicted = new Vector();
            for (int i = scored.size() - 1; i >= 0; i--) {
                CachedResource cached = (CachedResource)scored.elementAt(i);
                // Entries marked neverExpire and the entry being written are never chosen, but the
                // stop test still runs after them.
                if (!cached.neverExpire) {
                    if (exclude == null || cached.recordId != exclude.recordId) {
                        int size = cached.encoding;
                        evicted.addElement(cached);
                        diskFree += size;
                        diskUsed -= size;
                    }
                }
                if (diskFree >= minFree && diskUsed <= maxDiskSpace) {
                    break;
                }
            }
            
            // Files and RAM copies go first; then removeEntries drops the pending copies and the
            // records.
            for (int i = 0; i < evicted.size(); i++) {
                evictEntry((CachedResource)evicted.elementAt(i));
            }
            removeEntries(evicted);
        }
    }
    
    /**
     * Moves the entry to the front as the most recently used. If it was not in the list, it is
     * simply inserted.
     */
    private void touchRamEntry(CachedResource entry) {
        this.ramEntries.removeElement(entry);
        this.ramEntries.insertElementAt(entry, 0);
        trimRam();
    }
    
    /**
     * Drops entries from the tail while the list is over maxRamEntries or estimated free memory is
     * below minRamMemory. Each drop adds its data length to the estimate instead of asking the
     * runtime again. With 40000 bytes free, a limit of 100000 and tail entries of 30000 bytes
     * each, two are dropped (40000 to 70000 to 100000) before the loop stops.
     */
    private void trimRam() {
        long freeMem = Runtime.getRuntime().freeMemory();
        for (int i = this.ramEntries.size() - 1; i >= 0; i--) {
            if (this.ramEntries.size() <= this.maxRamEntries && !(freeMem < this.minRamMemory)) {
                break;
            }
            CachedResource r = (CachedResource)this.ramEntries.elementAt(i);
            this.ramEntries.removeElementAt(i);
            byte[] data = r.data;
            if (data != null) {
                freeMem += data.length;
            }
        }
    }
    
    private void addRamEntry(CachedResource entry) {
        this.ramEntries.insertElementAt(entry, 0);
        trimRam();
    }
    
    private void removeRamEntry(int recordId) {
        for (int i = this.ramEntries.size() - 1; i >= 0; i--) {
            CachedResource r = (CachedResource)this.ramEntries.elementAt(i);
            if (r.recordId == recordId) {
                this.ramEntries.removeElementAt(i);
                return;
            }
        }
    }
    
    private CachedResource findRamEntry(String key) {
        for (int i = 0; i < this.ramEntries.size(); i++) {
            CachedResource e = (CachedResource)this.ramEntries.elementAt(i);
            if (key.equals(e.getResourceUrl())) {
                return e;
            }
        }
        return null;
    }
    
    /**
     * With deferFile true, only RAM is searched.
     */
    private CachedResource findEntry(String key, boolean deferFile) {
        CachedResource entry = findRamEntry(key);
        if (entry == null && !deferFile) {
            entry = findOrLoadEntry(key);
        }
        return entry;
    }
    
    /**
     * The key gets the locale prefix here. With ramOnly set, only RAM is searched.
     */
    public final boolean contains(String key, boolean ramOnly) {
        synchronized (this.store) {
            return findEntry(prefixKey(key), ramOnly) != null;
        }
    }
    
    /**
     * resetVersion is passed as the flag that marks the entry neverExpire. The blob pairs the data
     * with the entry's creation time.
     */
    public final VersionedBlob findEntry(String key, boolean deferFile, boolean resetVersion) {
        CachedResource entry = lookupEntry(prefixKey(key), deferFile, false, resetVersion);
        if (entry != null) {
            return new VersionedBlob(entry.data, entry.createdAt);
        }
        return null;
    }
    
    /**
     * The key is looked up exactly as given, so it must already carry the locale prefix to match
     * stored entries. The entry's neverExpire mark is cleared.
     */
    public final void onStored(String key) {
        lookupEntry(key, true, true, false);
    }
    
    /**
     * Returns null on a miss in every tier. Each hit increments version and touches the entry
     * before a copy is queued, so the pending copy holds the new count. evictOnAccess sets
     * neverExpire, and evictOnExpiry clears it.
     */
    private CachedResource lookupEntry(String key, boolean deferFile, boolean evictOnExpiry, boolean evictOnAccess) {
        CachedResource entry = null;
        try {
            String path;
            synchronized (this.store) {
                boolean inRam = (entry = findRamEntry(key)) != null;
                if (entry == null) {
                    entry = findOrLoadEntry(key);
                    if (entry == null) {
                        return null;
                    }
                }
                
                entry.version++;
                if (evictOnAccess) {
                    entry.neverExpire = true;
                } else if (evictOnExpiry) {
                    entry.neverExpire = false;
                }
                
                entry.touch();
                queuePending(entry);
                
                // The expiry check is skipped for neverExpire entries and for deferFile calls. An
                // expired entry returns null before it is added to RAM, and its record and file
                // are kept.
                if (!entry.neverExpire && !deferFile) {
                    long expiry = entry.expiry;
                    long now = System.currentTimeMillis();
                    if (now > expiry) {
                        return null;
                    }
                }
                
                path = fileName(entry.recordId);
                if (!inRam) {
                    addRamEntry(entry);
                } else {
                    touchRamEntry(entry);
                }
            }
            
            // The file is read outside the store lock but under the entry's own lock, so a second
            // reader of the same entry finds the data already loaded. In ramOnly mode an entry
            // without data counts as a miss.
            synchronized (entry) {
                byte[] cached = entry.data;
                if (cached != null) {
                    return entry;
                }
                if (this.ramOnly) {
                    return null;
                }
                entry.data = FileUtil.readBytes(path);
                return entry;
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, drops the entry's RAM copy and its file.
            synchronized (this.store) {
                evictEntry(entry);
            }
            return null;
        }
    }
    
    private void clearRam() {
        synchronized (this.store) {
            this.ramEntries.removeAllElements();
        }
    }
    
    /**
     * Resets the size total and the RAM tier, then evicts every entry except those marked
     * neverExpire (unless clearPersist is set) and removes their records. A failure while removing
     * clears everything.
     */
    public final void setOnline(boolean clearPersist) {
        synchronized (this.store) {
            this.cachedSize = -1L;
            clearRam();
            Vector entries = loadEntries();
            Vector keepers = new Vector();
            for (int i = 0; i < entries.size(); i++) {
                CachedResource entry = canonicalEntry((CachedResource)entries.elementAt(i));
                boolean persist = entry.neverExpire;
                if (!clearPersist && persist) {
                    continue;
                }
                evictEntry(entry);
                keepers.addElement(entry);
            }
            try {
                removeEntries(keepers);
            } catch (Exception e) {
                clear();
            }
        }
    }
    
    /**
     * Record 12 maps to the cache directory followed by 12.tmp.
     */
    private String fileName(int recordId) {
        return new StringBuffer().append(this.cacheDir).append(recordId).append(".tmp").toString();
    }
    
    private void writeEntryRecord(CachedResource entry) {
        synchronized (this.store) {
            this.store.updateEntry(this.cacheId, entry);
        }
    }
    
    /**
     * Searches with the key's hashCode together with a string filter built from the key. Store
     * errors clear the cache and are reported as a miss.
     */
    private CachedResource loadEntryFromStore(String key) {
        Integer hash = new Integer(key.hashCode());
        StringRecordFilter filter = new StringRecordFilter(key, 2, false, new CachedResource());
        try {
            synchronized (this.store) {
                CachedResource entry = (CachedResource)this.store.searchEntry(this.lookupId, this.cacheId, filter, hash, new CachedResource());
                if (entry != null) {
                    return entry;
                }
            }
        } catch (Exception e) {
            clear();
        }
        return null;
    }
    
    /**
     * Pushes each entry's values, then removes the records for all their ids in one call. A
     * RecordStoreException becomes ErrorCodeException(50000), which removeEntries catches.
     */
    private void saveEntries(Vector entries) {
        Vector ids = new Vector(entries.size());
        try {
            synchronized (this.store) {
                for (int i = 0; i < entries.size(); i++) {
                    CachedResource entry = (CachedResource)entries.elementAt(i);
                    this.store.pushValues(this.cacheId, entry);
                    ids.addElement(new Integer(entry.recordId));
                }
                this.store.removeEntries(this.cacheId, ids);
            }
        } catch (RecordStoreException e) {
            throw new ErrorCodeException(50000);
        }
    }
    
    /**
     * In ramOnly mode no record is made and the new object is returned as it is; otherwise it is
     * replaced by the object that putEntry returns.
     */
    private CachedResource createEntry(String key, long expiry, int size, boolean force) {
        CachedResource entry = new CachedResource(key, expiry, size, force);
        if (!this.ramOnly) {
            synchronized (this.store) {
                entry = (CachedResource)this.store.putEntry(this.cacheId, entry);
            }
        }
        return entry;
    }
    
    /**
     * Data larger than maxSpace is never stored, and it removes any existing entry for the key.
     */
    public final void store(String key, byte[] data, long expiry, boolean neverExpire) {
        key = prefixKey(key);
        CachedResource entry = null;
        String path = null;
        try {
            int delta;
            synchronized (this.store) {
                entry = findEntry(key, false);
                if (data.length > this.maxSpace) {
                    if (entry != null) {
                        evictEntry(entry);
                        Vector dropped = new Vector(1);
                        dropped.addElement(entry);
                        removeEntries(dropped);
                    }
                    return;
                }
                
                delta = 0;
                // Reusing an entry resets its creation time, its expiry and its hit count to 1.
                // delta holds the old size so only the growth counts toward room: 300 bytes
                // replaced by 500 give a required of 200.
                if (entry != null) {
                    entry.createdAt = System.currentTimeMillis();
                    entry.expiry = expiry;
                    entry.version = 1;
                    delta = entry.encoding;
                    entry.encoding = data.length;
                    queuePending(entry);
                }
                
                int required = data.length - delta;
                // A total that makeRoom computes already holds an existing entry's new size.
                boolean counted = this.cachedSize < 0L && entry != null;
                makeRoom(entry, required);
                
                if (entry == null) {
                    try {
                        entry = createEntry(key, expiry, data.length, neverExpire);
                    } catch (Exception e) {
                        clear();
                        return;
                    }
                }
                
                entry.data = data;
                touchRamEntry(entry);
                // A known total of 1000 with a required of 200 becomes 1200; a negative required
                // lowers the total.
                if (this.cachedSize >= 0L && !counted) {
                    this.cachedSize += required;
                }
                path = fileName(entry.recordId);
            }
            
            if (this.ramOnly) {
                return;
            }
            
            // The file is written after the store lock is released, under the same entry lock
            // lookupEntry takes. Any existing content is truncated before the write.
            synchronized (entry) {
                FileBuffer fb = null;
                try {
                    fb = new FileBuffer(path, 3, true);
                    fb.release();
                    if (fb.fileSize > 0) {
                        fb.setLength(0);
                    }
                    fb.write(data);
                } finally {
                    if (fb != null) {
                        fb.close();
                    }
                }
            }
        } catch (Exception e) {
            // On any failure the partial file is deleted and ErrorCodeException(50000) is thrown;
            // the entry and its RAM data remain.
            if (path != null) {
                try {
                    FileUtil.deleteAndGetSize(path);
                } catch (IOException ignored) {
                }
            }
            throw new ErrorCodeException(50000);
        }
    }
    
    /**
     * Writes each pending copy, then closes the store and saves the index after every entry. Any
     * failure clears the whole cache, and the list is emptied either way.
     */
    private void flushPending() {
        try {
            synchronized (this.store) {
                for (int i = 0; i < pendingWrites.size(); i++) {
                    CachedResource entry = (CachedResource)pendingWrites.elementAt(i);
                    writeEntryRecord(entry);
                    this.store.closeStore();
                    if (activeStore != null) {
                        activeStore.save();
                    }
                }
            }
        } catch (Exception e) {
            clear();
        }
        this.pendingWrites.removeAllElements();
    }
    
    /**
     * Does nothing unless cache.scoring is on. A full list of 16 is flushed before inserting. A
     * copy is queued, so later changes to the live entry reach the store only when the entry is
     * queued again.
     */
    private void queuePending(CachedResource entry) {
        if (!this.scoringEnabled) {
            return;
        }
        
        int insertAt = -1;
        int targetId = entry.recordId;
        
        if (pendingWrites.size() >= 16) {
            flushPending();
        }
        
        // Pending copies are kept ordered by record id.
        for (int i = 0; i < pendingWrites.size(); i++) {
            CachedResource existing = (CachedResource)pendingWrites.elementAt(i);
            int id = existing.recordId;
            if (id == targetId) {
                pendingWrites.removeElementAt(i);
                insertAt = i;
                break;
            }
            if (id > targetId) {
                insertAt = i;
                break;
            }
        }
        
        CachedResource copy = (CachedResource)entry.copy();
        // With ids 3, 7 and 9 queued, id 7 replaces the copy at index 1, id 5 is inserted at index
        // 1, and id 12 is appended.
        if (insertAt == -1) {
            pendingWrites.addElement(copy);
        } else {
            pendingWrites.insertElementAt(copy, insertAt);
        }
    }
    
    /**
     * Removes any pending copy with each entry's record id, then saves unless in ramOnly mode,
     * clearing the cache on failure.
     */
    private void removeEntries(Vector entries) {
        for (int i = 0; i < entries.size(); i++) {
            CachedResource entry = (CachedResource)entries.elementAt(i);
            for (int j = 0; j < pendingWrites.size(); j++) {
                CachedResource pending = (CachedResource)pendingWrites.elementAt(j);
                if (entry.recordId == pending.recordId) {
                    pendingWrites.removeElementAt(j);
                    break;
                }
            }
        }
        
        if (!this.ramOnly) {
            try {
                saveEntries(entries);
            } catch (Exception e) {
                clear();
            }
        }
    }
    
    /**
     * Pending copies take priority over store records. Once the cache is closed, only pending
     * copies are searched.
     */
    private CachedResource findOrLoadEntry(String key) {
        for (int i = 0; i < pendingWrites.size(); i++) {
            CachedResource pending = (CachedResource)pendingWrites.elementAt(i);
            String url = pending.getResourceUrl();
            if (url.equals(key)) {
                return pending;
            }
        }
        return closed ? null : loadEntryFromStore(key);
    }
    
    /**
     * Replaces a store entry with the pending copy that has the same record id, so unflushed hit
     * counts and sizes are used.
     */
    private CachedResource canonicalEntry(CachedResource entry) {
        for (int i = 0; i < pendingWrites.size(); i++) {
            CachedResource pending = (CachedResource)pendingWrites.elementAt(i);
            if (pending.recordId == entry.recordId) {
                return pending;
            }
        }
        return entry;
    }
    
    /**
     * Flushes pending copies and marks the cache closed, so later lookups skip the store, before
     * the store is shut down and the index saved.
     */
    public final void dispose(boolean enabled) {
        synchronized (this.store) {
            flushPending();
            this.closed = true;
            this.store.shutdown();
            activeStore.save();
        }
    }
    
    public static int getVersion() {
        return 1;
    }
    
    /**
     * Replaces the RAM and pending lists with new ones and marks the size unknown, then clears the
     * record store and the shared index. Cache files are not deleted here.
     */
    public final void clear() {
        synchronized (this.store) {
            this.ramEntries = new Vector();
            this.pendingWrites = new Vector();
            this.cachedSize = -1L;
            this.store.clear();
            if (activeStore != null) {
                activeStore.clear();
            }
        }
    }
    
    public static PersistentStringIndex getActiveStore() {
        return activeStore;
    }
}
