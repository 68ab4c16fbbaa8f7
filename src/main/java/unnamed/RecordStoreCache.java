/*
 * Caches open RMS record stores and in-memory secondary indexes for a set of TrackEntry
 * descriptors. Each descriptor index has one store slot, and slot 0 holds the serialized indexes.
 * Indexes map an integer key to an ascending Vector of record ids. They are rebuilt from slot 0
 * when the cache opens, edited through addIndexEntry and removeIndexEntry, and written back by
 * saveIndexes only while the dirty flag is set. Reads and writes open their store lazily through
 * openStore, which requires open() to have run. A close raises a volatile closing flag that
 * isClosing turns into a one-time save and flush.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStoreCache implements Marker {

    /**
     * Returned by getVersion; nothing in this class changes it.
     */
    private static int version = 1;

    /**
     * Indexed by TrackEntry.index and grown together with stores in addDescriptor, so both arrays
     * keep one length; stores slot 0 is the index store whatever descriptors[0] holds.
     */
    private TrackEntry[] descriptors = new TrackEntry[1];
    private boolean open = false;
    private RmsStore[] stores = new RmsStore[1];
    /**
     * Indexed by the index id that TrackEntry.getSize yields; each table maps an Integer key to a
     * Vector of Integer record ids in ascending order, and a null slot makes getIndex throw.
     */
    private Hashtable[] indexes = new Hashtable[0];

    private final String storeName;
    /**
     * Set by index changes; saveIndexes writes nothing while it is false and clears it after a
     * full write.
     */
    private boolean dirty = false;
    /**
     * Read from config key max.space.db with default 2000000; getFreeSpace subtracts the
     * getStoreSize total from it.
     */
    private long maxSpace;

    /**
     * Volatile because isClosing reads it without the lock; open clears both flags.
     */
    private volatile boolean closing;
    private volatile boolean closeFlushed;

    private int mode;

    public RecordStoreCache(boolean deferred, int mode) {
        this.mode = mode;
        AppConfig cfg = AppConfig.getInstance();
        maxSpace = cfg.getInt("max.space.db", 2000000);
        storeName = StorageLocator.getDbRoot();
        // Without a database root no store can be named, so construction fails with code 60000.
        if (this.storeName == null) {
            throw new ErrorCodeException(60000);
        }
        // When true the indexes load now; otherwise open() only runs through reset, and openStore
        // throws 60000 until then.
        if (deferred) {
            open();
        }
    }

    public final synchronized void invalidateIndexes(Vector vector) {
        // Flushing first persists pending index edits before the flagged indexes are dropped.
        flushStores();
        for (int i = 0; i < vector.size(); i++) {
            int index = ((Integer) vector.elementAt(i)).intValue();
            TrackEntry descriptor = descriptors[index];
            int[] o = descriptor.offsets;
            if (o == null) continue;
            for (int j = 0; j < o.length; j++) {
                int size = descriptor.getSize(j);
                boolean includeDate = descriptor.isFirstFlagged(j);
                // Only offsets with the first flag set, the test isIndexTransient uses, are
                // dropped; saveIndexes never persists those, and getIndex throws for them until
                // ensureIndex refills the slot.
                if (!includeDate) continue;
                indexes[size] = null;
            }
        }
        saveIndexes();
    }

    public final synchronized void addDescriptor(TrackEntry descriptor) {
        int index = descriptor.index;
        byte type = descriptor.type;
        // Type 0 selects 1 and type 1 selects 0; other types keep their selection, which later
        // becomes the open and delete mode.
        switch (type) {
            case 0: {
                descriptor.setSelected(1);
                break; }
            case 1: {
                descriptor.setSelected(0);
                break; }
        }
        // Both arrays grow to index + 1 keeping existing entries, e.g. length 1 and index 3 gives
        // length 4 with slots 1 and 2 null.
        if (descriptors.length < index + 1) {
            TrackEntry[] dst = new TrackEntry[index + 1];
            RmsStore[] ds = new RmsStore[index + 1];
            for (int i = 0; i < descriptors.length; i++) {
                dst[i] = descriptors[i];
                ds[i] = stores[i];
            }
            descriptors = dst;
            ds[0] = stores[0];
            stores = ds;
        }
        descriptors[index] = descriptor;
        // Creates tables only for index ids still missing, so tables loaded earlier are kept.
        initIndexes(descriptor);
    }

    /**
     * Null descriptors and descriptors without offsets add nothing; each offset j contributes the
     * index id getSize(j).
     */
    private void initIndexes(TrackEntry descriptor) {
        if (null == descriptor) return;
        int[] o = descriptor.offsets;
        if (o == null) return;
        for (int i = 0; i < o.length; i++) {
            int size = descriptor.getSize(i);
            ensureIndex(size, false);
        }
    }

    public final boolean isClosing() {
        // The first call after closeStores raises closing saves indexes and flushes stores once;
        // closeFlushed blocks repeats until open resets it.
        if (closing && !closeFlushed) {
            closeFlushed = true;
            saveIndexes();
            flushStores();
        }
        return closing;
    }

    public final String getStoreName() {
        return storeName;
    }

    public final int getRecordCount(int store) {
        try {
            RmsStore rms = this.openStore(store);
            int n = rms.getNumRecords();
            rms.onOpened();
            return n;
        }
        catch (RecordStoreException ex) {
            throw new ErrorCodeException(60005);
        }
    }

    public final synchronized void addIndexEntry(int size, int skey, int pid) {
        // A key of -1 is skipped only when the first descriptor mapping this index id has its
        // second flag clear; other keys are always indexed.
        if (skey == -1 && !this.isIndexEnabled(size)) return;
        synchronized (this) {
            // dirty is set before the duplicate check, so re-adding an existing id still forces
            // the next save.
            this.dirty = true;
            Hashtable hashtable = this.getIndex(size);
            Integer key = new Integer(skey);
            Integer value = new Integer(pid);
            Vector vector = (Vector) hashtable.get(key);
            if (vector != null) {
                int n;
                int i = 0;
                // Scans the ascending list until it meets pid (duplicate, no change) or the first
                // larger id; e.g. [3, 7, 9] with pid 8 stops at i = 2 giving [3, 7, 8, 9], while
                // pid 12 runs off the end and appends.
                while (i < vector.size()) {
                    n = ((Integer) vector.elementAt(i)).intValue();
                    if (n == pid) {
                        return;
                    }
                    if (n > pid) break;
                    ++i;
                }
                vector.insertElementAt(value, i);
                return;
            }
            vector = new Vector();
            vector.addElement(value);
            hashtable.put(key, vector);
            return;
        }
    }

    /**
     * Deletes every store without saving indexes, then reopens, which reloads the indexes from
     * slot 0.
     */
    public final void reset() {
        synchronized (this) {
            this.resetStores();
            this.open();
        }
    }

    private void shutdown() {
        this.closeStores(true);
    }

    private void closeStores(boolean flush) {
        // Raised before taking the lock so isClosing callers see the request while another thread
        // holds the monitor.
        this.closing = true;
        synchronized (this) {
            if (!this.open) {
                return;
            }
            // Saving happens while open is still true, because saveIndexes goes through openStore,
            // which throws once open is false.
            if (flush) {
                this.saveIndexes();
            }
            for (int i = 0; i < this.stores.length; ++i) {
                RecordStoreCache.closeStore(this.stores[i]);
                this.stores[i] = null;
            }
            this.open = false;
        }
    }

    /**
     * Null stores are ignored and close failures swallowed, so one bad store does not stop the
     * others closing.
     */
    private static void closeStore(RmsStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException ex) {}
    }

    /**
     * Only stores already open get the setting; openStore does not apply it to stores opened
     * later.
     */
    public final synchronized void setDeferred(boolean deferred) {
        if (!this.open) {
            return;
        }
        for (int i = 0; i < this.stores.length; ++i) {
            if (this.stores[i] == null) continue;
            this.stores[i].setAutoSave(deferred);
        }
    }

    /**
     * Grows indexes to offset + 1 keeping existing tables, then installs an empty table when the
     * slot is empty or reset is true; replacing a non-null table sets dirty. E.g. length 2 and
     * offset 4 gives length 5 with a fresh table at slot 4.
     */
    private void ensureIndex(int offset, boolean reset) {
        Hashtable index;
        if (this.indexes.length < offset + 1) {
            Hashtable[] dst = new Hashtable[offset + 1];
            for (int i = 0; i < this.indexes.length; ++i) {
                dst[i] = this.indexes[i];
            }
            this.indexes = dst;
        }
        if (!(reset || this.indexes[offset] == null)) return;
        if (this.indexes[offset] != null) {
            this.dirty = true;
        }
        index = new Hashtable();
        this.indexes[offset] = index;
    }

    private void resetStores() {
        synchronized (this) {
            this.closeStores(false);
            for (int i = 0; i < this.descriptors.length; ++i) {
                TrackEntry descriptor = this.descriptors[i];
                // Slot 0 is always deleted because it is the index store; other slots only when
                // they have a descriptor.
                if (descriptor == null && i != 0) continue;
                this.deleteStore(i);
            }
        }
    }

    private void deleteStore(int store) {
        String name = null;
        int mode = 0;
        try {
            if (store == 0) {
                name = "Index";
                mode = this.getIndexMode();
            } else {
                TrackEntry descriptor = this.descriptors[store];
                if (descriptor == null) {
                    return;
                }
                name = descriptor.name;
                mode = descriptor.selected;
            }
            // A store that does not exist counts as already deleted; any other failure becomes
            // 60007.
            RmsStore.deleteStore(this.storeName, name, mode);
        }
        catch (RecordStoreNotFoundException ex) {}
        catch (RecordStoreException ex) {
            throw new ErrorCodeException(60007);
        }
    }

    public final void flushStores() {
        synchronized (this) {
            this.saveIndexes();
            // An IOException from one store is ignored and the loop continues with the rest.
            for (int i = 0; i < this.stores.length; ++i) {
                RmsStore store = this.stores[i];
                try {
                    if (store == null) continue;
                    store.flush();
                }
                catch (IOException ex) {}
            }
        }
    }

    /**
     * Sums what getLastModified returns for each slot; a closed slot is opened just for the
     * reading and closed again, so the set of open stores is unchanged. Slots without a descriptor
     * yield null and are skipped.
     */
    public final synchronized long getStoreSize() {
        long total = 0L;
        for (int i = 0; i < this.stores.length; ++i) {
            boolean wasOpen = this.stores[i] != null;
            RmsStore store = this.openStore(i);
            if (store == null) continue;
            total += store.getLastModified();
            if (wasOpen) continue;
            RecordStoreCache.closeStore(store);
            this.stores[i] = null;
        }
        return total;
    }

    public final long getFreeSpace() {
        synchronized (this) {
            long used = 0L;
            used = this.getStoreSize();
            // E.g. with the default 2000000 and stores summing to 2100000, free is -100000 and is
            // clamped to 0.
            long free = this.maxSpace - used;
            if (free < 0L) {
                free = 0L;
            }
            return free;
        }
    }

    public final synchronized Hashtable getIndex(int k) {
        // An id beyond the array length throws ArrayIndexOutOfBoundsException instead.
        Hashtable ht = this.indexes[k];
        if (ht == null) {
            throw new RuntimeException();
        }
        return ht;
    }

    /**
     * Maps constructor mode 0 to store mode 1 and any other mode to 0; openStore and deleteStore
     * both use it for slot 0.
     */
    private int getIndexMode() {
        if (this.mode != 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Opens a slot lazily and caches it; slot 0 opens the index store with index -1, other slots
     * use their descriptor's name, selectedIndex and selected mode, and a slot with no descriptor
     * returns null uncached.
     */
    private synchronized RmsStore openStore(int store) {
        RmsStore rms;
        if (!this.open) {
            throw new ErrorCodeException(60000);
        }
        RmsStore result = null;
        if (this.stores[store] == null) {
            try {
                String name = null;
                int index = -1;
                int mode = 0;
                if (store != 0) {
                    TrackEntry descriptor = this.descriptors[store];
                    if (descriptor == null) {
                        return null;
                    }
                    name = descriptor.name;
                    index = descriptor.selectedIndex;
                    mode = descriptor.selected;
                } else {
                    name = "Index";
                    mode = this.getIndexMode();
                }
                rms = RmsStore.open(this.storeName, name, true, index, mode);
                try {
                    rms.validate();
                }
                catch (RecordStoreException ex) {
                    throw new ErrorCodeException(60005);
                }
                // Cached only after validate succeeds; an open failure maps to 60000, a failed
                // validate to 60005.
                this.stores[store] = rms;
            }
            catch (RecordStoreException ex) {
                throw new ErrorCodeException(60000);
            }
        }
        return this.stores[store];
    }

    private void open() {
        synchronized (this) {
            if (this.open) {
                return;
            }
            // Clearing both flags lets isClosing perform its one-time flush again on the next
            // close.
            this.closing = false;
            this.closeFlushed = false;
            try {
                // Set before loading because loadIndexes reads slot 0 through openStore, which
                // requires it.
                this.open = true;
                this.loadIndexes();
            }
            catch (Exception e) {
                // A load failure closes the stores; ApiException passes through and everything
                // else becomes 60005.
                this.shutdown();
                if (e instanceof ApiException) {
                    throw (ApiException) e;
                }
                throw new ErrorCodeException(60005);
            }
        }
    }

    private void loadIndexes() throws RecordStoreException {
        // Every descriptor's index ids get empty tables first, so ids without a saved record still
        // resolve in getIndex.
        this.indexes = new Hashtable[0];
        for (int i = 0; i < this.descriptors.length; ++i) {
            this.initIndexes(this.descriptors[i]);
        }
        RmsStore store = this.openStore(0);
        RecordEnumeration2 recordEnum = store.enumerate(null, null, false);
        while (recordEnum.hasNextElement()) {
            int recordId = recordEnum.nextRecordId();
            byte[] data = store.getRecord(recordId);
            Hashtable hashtable = new Hashtable();
            try {
                // record layout: index id, key count, then per key its id count and ids
                ByteStream ins = new ByteStream(data);
                int k = ins.readInt();
                int count = ins.readInt();
                for (int i = 0; i < count; ++i) {
                    Integer key = new Integer(ins.readInt());
                    int n = ins.readInt();
                    // Keys saved with no ids are dropped, which discards the empty lists
                    // removeIndexEntry can leave.
                    if (n <= 0) continue;
                    Vector vector = new Vector();
                    for (int j = 0; j < n; ++j) {
                        vector.addElement(new Integer(ins.readInt()));
                    }
                    hashtable.put(key, vector);
                }
                // Grows the array if needed; the parsed table then replaces the slot, and
                // replacing a table from initIndexes marks dirty.
                this.ensureIndex(k, true);
                this.indexes[k] = hashtable;
            }
            catch (Exception ex) {
                // Any parse error becomes RecordStoreException, so open shuts down and reports
                // 60005.
                throw new RecordStoreException();
            }
        }
    }

    public final void removeIndexEntry(int k, int skey, int pid) {
        synchronized (this) {
            Hashtable index = this.getIndex(k);
            Integer key = new Integer(skey);
            Integer value = new Integer(pid);
            Vector vector = (Vector) index.get(key);
            // A key with no list is a no-op; removing the last id leaves an empty list in place.
            if (vector == null) {
                return;
            }
            if (vector.removeElement(value)) {
                this.dirty = true;
            }
        }
    }

    /**
     * force is unused; disposal always closes with an index save.
     */
    public final void dispose(boolean force) {
        this.shutdown();
    }

    /**
     * Answers from the first descriptor, in index order, with an offset mapping to id k, using its
     * first flag; ids no descriptor maps are not transient.
     */
    private synchronized boolean isIndexTransient(int k) {
        for (int i = 0; i < this.descriptors.length; ++i) {
            int[] o;
            TrackEntry descriptor = this.descriptors[i];
            if (descriptor == null || (o = descriptor.offsets) == null) continue;
            for (int j = 0; j < o.length; ++j) {
                int size = descriptor.getSize(j);
                if (size != k) continue;
                return descriptor.isFirstFlagged(j);
            }
        }
        return false;
    }

    /**
     * Same search as isIndexTransient but on the second flag, and unmapped ids count as enabled.
     */
    private boolean isIndexEnabled(int k) {
        for (int i = 0; i < this.descriptors.length; ++i) {
            int[] o;
            TrackEntry descriptor = this.descriptors[i];
            if (descriptor == null || (o = descriptor.offsets) == null) continue;
            for (int j = 0; j < o.length; ++j) {
                int size = descriptor.getSize(j);
                if (size != k) continue;
                return descriptor.isSecondFlagged(j);
            }
        }
        return true;
    }

    private synchronized void saveIndexes() {
        try {
            if (!this.dirty) {
                return;
            }
            RmsStore store = this.openStore(0);
            store.compact();
            for (int k = 0; k < this.indexes.length; ++k) {
                Hashtable index = this.indexes[k];
                // Empty slots and transient indexes are skipped.
                if (index == null || this.isIndexTransient(k)) continue;
                // Each table becomes one record of ints: id, key count, then per key the key, its
                // id count and the ids; e.g. table 2 holding key 5 with [3, 8] writes 2, 1, 5, 2,
                // 3, 8.
                ByteStream outs = new ByteStream();
                outs.writeInt(k);
                outs.writeInt(index.size());
                Enumeration keys = index.keys();
                while (keys.hasMoreElements()) {
                    Integer key = (Integer) keys.nextElement();
                    Vector vector = (Vector) index.get(key);
                    int size = vector.size();
                    outs.writeInt(key.intValue());
                    outs.writeInt(size);
                    for (int i = 0; i < size; ++i) {
                        outs.writeInt((Integer) vector.elementAt(i));
                    }
                }
                byte[] data = outs.toByteArray();
                store.addRecord(data, 0, data.length);
            }
            // Cleared only after all tables are written; a failure leaves it set and reports
            // 60006.
            this.dirty = false;
        }
        catch (RecordStoreException e) {
            throw new ErrorCodeException(60006);
        }
    }

    /**
     * Update overwrites the record at r.recordId; add appends, stores the new id back into r, and
     * skips null bytes. Failures become 60006.
     */
    private void writeRecord(int store, StorableRecord r, boolean update) {
        byte[] data = r.toBytes();
        try {
            RmsStore rms = this.openStore(store);
            if (update) {
                rms.setRecord(r.recordId, data, 0, data.length);
            } else {
                if (data == null) return;
                r.recordId = rms.addRecord(data, 0, data.length);
            }
        }
        catch (RecordStoreException e) {
            throw new ErrorCodeException(60006);
        }
    }

    public final StorableRecord addRecord(int store, StorableRecord r) {
        this.writeRecord(store, r, false);
        return r;
    }

    /**
     * Unlike the other accessors, declares RecordStoreException instead of mapping it to a code.
     */
    public final void addRecords(int store, Vector records) throws RecordStoreException {
        RmsStore rs = this.openStore(store);
        rs.prefetch(records);
    }

    public final void updateRecord(int store, StorableRecord r) {
        this.writeRecord(store, r, true);
    }

    /**
     * The first parameter is an index id, not a store slot; candidates are tried in ascending id
     * order and the first whose bytes pass the filter is built from template, else null.
     */
    private StorableRecord findRecordIn(int store, RmsStore rs, RecordFilter f, Object key, StorableRecord template) {
        Hashtable hashtable = this.getIndex(store);
        Vector vector = (Vector) hashtable.get(key);
        if (vector != null) {
            Enumeration en = vector.elements();
            while (en.hasMoreElements()) {
                int recordId = (Integer) en.nextElement();
                try {
                    byte[] data = rs.getRecord(recordId);
                    if (!f.matches(data)) continue;
                    StorableRecord result = template.createEmpty();
                    result.fromBytes(data, recordId);
                    return result;
                }
                catch (RecordStoreException e) {
                    throw new ErrorCodeException(60005);
                }
            }
        }
        return null;
    }

    /**
     * indexId picks the index table and store the record store, so the two can differ.
     */
    public final StorableRecord findRecord(int indexId, int store, RecordFilter f, Object key, StorableRecord template) {
        RmsStore rms = this.openStore(store);
        return this.findRecordIn(indexId, rms, f, key, template);
    }

    public final Vector getAllRecords(int store, StorableRecord template) {
        Vector v = new Vector();
        try {
            RmsStore rms = this.openStore(store);
            RecordEnumeration2 recordEnum = rms.enumerate(null, null, false);
            while (recordEnum.hasNextElement()) {
                // Return value ignored: a pending close triggers the one-time save and flush, and
                // the scan carries on.
                this.isClosing();
                int recordId = recordEnum.nextRecordId();
                byte[] data = rms.getRecord(recordId);
                // A missing record body aborts the whole scan as 60005 rather than being skipped.
                if (data == null) {
                    throw new RecordStoreException();
                }
                StorableRecord r = template.createEmpty();
                r.fromBytes(data, recordId);
                v.addElement(r);
            }
        }
        catch (RecordStoreException e) {
            throw new ErrorCodeException(60005);
        }
        return v;
    }

    public final int[] getRecordIds(int store) {
        try {
            RmsStore rms = this.openStore(store);
            return rms.getRecordIds();
        }
        catch (RecordStoreException e) {
            throw new ErrorCodeException(60005);
        }
    }

    public final StorableRecord getRecord(int store, int recordId, StorableRecord template) {
        RmsStore rms = this.openStore(store);
        return RecordStoreCache.readRecord(rms, recordId, template);
    }

    /**
     * Null data is treated like a read failure, so both report 60004.
     */
    private static StorableRecord readRecord(RmsStore rms, int recordId, StorableRecord template) {
        try {
            byte[] data = rms.getRecord(recordId);
            if (data == null) {
                throw new RecordStoreException();
            }
            StorableRecord result = template.createEmpty();
            result.fromBytes(data, recordId);
            return result;
        }
        catch (RecordStoreException e) {
            throw new ErrorCodeException(60004);
        }
    }

    public final void clearStore(int store) {
        RmsStore rms = this.openStore(store);
        rms.beforeWrite();
    }

    /**
     * Calls afterWrite on the store and ignores any RecordStoreException it raises.
     */
    public final void clearStoreQuietly(int store) {
        try {
            RmsStore rms = this.openStore(store);
            rms.afterWrite();
        }
        catch (RecordStoreException ex) {
        }
    }

    /**
     * Closes and deletes the descriptor's store, then swaps each of its index ids for an empty
     * table and marks dirty so the next save writes them empty; the descriptor stays in
     * descriptors.
     */
    public final synchronized void removeDescriptor(TrackEntry descriptor) {
        int index = descriptor.index;
        RmsStore store = this.stores[index];
        RecordStoreCache.closeStore(store);
        this.stores[index] = null;
        this.deleteStore(descriptor.index);
        int[] o = descriptor.offsets;
        if (o == null) {
            return;
        }
        for (int i = 0; i < o.length; ++i) {
            int size = descriptor.getSize(i);
            this.indexes[size] = new Hashtable();
            this.dirty = true;
        }
    }

    public static int getVersion() {
        return version;
    }
}
