/*
 * Tracks sync bookkeeping: the last sync time, lists of sent and received ids, maps from id to
 * IdExpiryEntry for each direction, and lists of deleted ids for each direction. save deletes the
 * "SyncStore" record store and rewrites it as seven records, and load reads them back by record
 * id. load replaces in-memory state only after all seven records decode, so a bad store leaves
 * state unchanged and raises IOException. reset deletes the store and clears state.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SyncStore {
    /**
     * Set to -1 by the constructor and by reset.
     */
    public long lastSyncTime;
    private IntList sentIds;
    private IntList receivedIds;
    private Hashtable sentEntries;
    private Hashtable receivedEntries;
    private IntList sentDeletes;
    private IntList receivedDeletes;
    
    public SyncStore() {
        this.init(-1L);
    }
    
    public final void init(final long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
        this.sentIds = new IntList(8, -1);
        this.receivedIds = new IntList(8, -1);
        this.sentEntries = new Hashtable();
        this.receivedEntries = new Hashtable();
        this.sentDeletes = new IntList(2, -1);
        this.receivedDeletes = new IntList(2, -1);
    }
    
    /**
     * Checks both the plain id list and the keys of the entry map; hasReceived does the same for
     * the received side.
     */
    public final boolean hasSent(final int n) {
        return this.sentIds.contains(n) || this.sentEntries.containsKey(new Integer(n));
    }
    
    public final boolean hasReceived(final int n) {
        return this.receivedIds.contains(n) || this.receivedEntries.containsKey(new Integer(n));
    }
    
    public final void addSent(final int n) {
        this.sentIds.add(n);
    }
    
    public final IntIterator sentIdIterator() {
        return this.sentIds.iterator();
    }
    
    public final void addReceived(final int n) {
        this.receivedIds.add(n);
    }
    
    public final IntIterator receivedIdIterator() {
        return this.receivedIds.iterator();
    }
    
    /**
     * Keyed by id, so a second put for the same id replaces the earlier entry; putReceivedEntry
     * works the same way.
     */
    public final void putSentEntry(final int i, final byte b, final long n) {
        this.sentEntries.put(new Integer(i), new IdExpiryEntry(i, b, n));
    }
    
    public final Enumeration getSentEntries() {
        return this.sentEntries.elements();
    }
    
    public final void putReceivedEntry(final int i, final byte b, final long n) {
        this.receivedEntries.put(new Integer(i), new IdExpiryEntry(i, b, n));
    }
    
    public final Enumeration getReceivedEntries() {
        return this.receivedEntries.elements();
    }
    
    public final void addSentDelete(final int n) {
        this.sentDeletes.add(n);
    }
    
    public final IntIterator sentDeleteIterator() {
        return this.sentDeletes.iterator();
    }
    
    /**
     * Reads the list's size field directly.
     */
    public final boolean hasSentDeletes() {
        return this.sentDeletes.size > 0;
    }
    
    public final IntIterator receivedDeleteIterator() {
        return this.receivedDeletes.iterator();
    }
    
    public final boolean hasReceivedDeletes() {
        return this.receivedDeletes.size > 0;
    }
    
    /**
     * Store errors, including a missing store, are ignored; memory state is cleared either way.
     */
    public final void reset() {
        try {
            RecordStore.deleteRecordStore("SyncStore");
        }
        catch (RecordStoreNotFoundException ex) {}
        catch (RecordStoreException ex2) {}
        this.init(-1L);
    }
    
    // Records 1..7: header, sent ids, received ids, sent entries, received entries, sent deletes, received deletes
    public final void load() throws IOException {
        RecordStore store;
        try {
            // Opening without create fails on a missing store, so load returns silently and keeps
            // the current state.
            store = RecordStore.openRecordStore("SyncStore", false);
        }
        catch (Exception ex) {
            return;
        }
        // Everything is decoded into locals first, so a failure partway through never leaves a mix
        // of old and new state.
        try {
            final long syncTime = readSyncTime(store.getRecord(1));
            final IntList sentIdSet = readIdSet(store.getRecord(2));
            final IntList receivedIdSet = readIdSet(store.getRecord(3));
            final Hashtable sentEntryMap = readEntries(store.getRecord(4));
            final Hashtable receivedEntryMap = readEntries(store.getRecord(5));
            final IntList sentDeleteSet = readIdSet(store.getRecord(6));
            final IntList receivedDeleteSet = readIdSet(store.getRecord(7));
            this.lastSyncTime = syncTime;
            this.sentIds = sentIdSet;
            this.receivedIds = receivedIdSet;
            this.sentEntries = sentEntryMap;
            this.receivedEntries = receivedEntryMap;
            this.sentDeletes = sentDeleteSet;
            this.receivedDeletes = receivedDeleteSet;
        }
        catch (Exception ex2) {
            // A missing record, a bad version or a short record all surface as IOException
            // carrying the original message.
            throw new IOException(ex2.toString());
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex3) {}
            }
        }
    }
    
    /**
     * Accepts only format version 1, followed by the sync time as a long.
     */
    private static long readSyncTime(final byte[] array) throws IOException {
        final ByteStream dataStream;
        if ((dataStream = new ByteStream(array)).readInt() != 1) {
            throw new IOException("Unsupported sync store version");
        }
        return dataStream.readLong();
    }
    
    /**
     * Reads a count, then that many ints; a count of zero or less gives an empty list.
     */
    private static IntList readIdSet(final byte[] array) throws IOException {
        final IntList list = new IntList(8, -1);
        final ByteStream dataStream;
        final int n = (dataStream = new ByteStream(array)).readInt();
        for (int i = 0; i < n; ++i) {
            list.add(dataStream.readInt());
        }
        return list;
    }
    
    /**
     * Reads a count, then for each entry an int id, a byte kind and a long expiry, keyed by id as
     * putSentEntry does.
     */
    private static Hashtable readEntries(final byte[] array) throws IOException {
        final Hashtable ht = new Hashtable();
        final ByteStream dataStream;
        final int count = (dataStream = new ByteStream(array)).readInt();
        for (int i = 0; i < count; ++i) {
            final int slotIndex = dataStream.readInt();
            final byte kind = dataStream.readByte();
            final long expiry = dataStream.readLong();
            ht.put(new Integer(slotIndex), new IdExpiryEntry(slotIndex, kind, expiry));
        }
        return ht;
    }
    
    public final void save() throws IOException {
        RecordStore store = null;
        try {
            // A missing store is fine here, but any other delete error aborts save before anything
            // is written.
            RecordStore.deleteRecordStore("SyncStore");
        }
        catch (RecordStoreNotFoundException ex) {}
        catch (RecordStoreException ex2) {
            throw new IOException(ex2.toString());
        }
        try {
            // The store is freshly created, so the seven addRecord calls receive ids 1 to 7 in
            // order, which is the layout load expects.
            store = RecordStore.openRecordStore("SyncStore", true);
            final byte[] header = this.buildHeader();
            store.addRecord(header, 0, header.length);
            final byte[] sentIdBytes = writeIdSet(this.sentIds);
            store.addRecord(sentIdBytes, 0, sentIdBytes.length);
            final byte[] receivedIdBytes = writeIdSet(this.receivedIds);
            store.addRecord(receivedIdBytes, 0, receivedIdBytes.length);
            final byte[] sentEntryBytes = writeEntries(this.sentEntries);
            store.addRecord(sentEntryBytes, 0, sentEntryBytes.length);
            final byte[] receivedEntryBytes = writeEntries(this.receivedEntries);
            store.addRecord(receivedEntryBytes, 0, receivedEntryBytes.length);
            final byte[] sentDeleteBytes = writeIdSet(this.sentDeletes);
            store.addRecord(sentDeleteBytes, 0, sentDeleteBytes.length);
            final byte[] receivedDeleteBytes = writeIdSet(this.receivedDeletes);
            store.addRecord(receivedDeleteBytes, 0, receivedDeleteBytes.length);
        }
        catch (Exception ex3) {
            throw new IOException(ex3.toString());
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex4) {}
            }
        }
    }
    
    /**
     * Writes version 1 and then lastSyncTime, matching what readSyncTime checks and reads.
     */
    private byte[] buildHeader() {
        final ByteStream dataStream;
        (dataStream = new ByteStream()).writeInt(1);
        dataStream.writeLong(this.lastSyncTime);
        return dataStream.toByteArray();
    }
    
    /**
     * Writes the size, then each element, in the form readIdSet expects.
     */
    private static byte[] writeIdSet(final IntList list) {
        final ByteStream dataStream;
        (dataStream = new ByteStream()).writeInt(list.size);
        final IntIterator iterator = list.iterator();
        while (iterator.hasMoreElements()) {
            dataStream.writeInt(iterator.nextInt());
        }
        return dataStream.toByteArray();
    }
    
    /**
     * Entries are written in Hashtable enumeration order; load rebuilds the map by id, so the
     * order does not matter.
     */
    private static byte[] writeEntries(final Hashtable hashtable) {
        final ByteStream dataStream;
        (dataStream = new ByteStream()).writeInt(hashtable.size());
        final Enumeration elements = hashtable.elements();
        while (elements.hasMoreElements()) {
            final IdExpiryEntry idExpiryEntry;
            final int slotIndex = (idExpiryEntry = (IdExpiryEntry)elements.nextElement()).slotIndex;
            final byte kind = idExpiryEntry.kind;
            final long expiry = idExpiryEntry.expiry;
            dataStream.writeInt(slotIndex);
            dataStream.writeByte(kind);
            dataStream.writeLong(expiry);
        }
        return dataStream.toByteArray();
    }
}
