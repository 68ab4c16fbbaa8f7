/*
 * Adapts the RmsStore operations to a single MIDP RecordStore opened by name. Most calls forward
 * directly and let RecordStoreException propagate. The name and the create flag are kept so that
 * compact can delete the store and open it again under the same name.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreWrapper extends RmsStore {
    private RecordStore store;
    private boolean writable;
    private String name;

    public RecordStoreWrapper(String name, boolean createIfNecessary)
            throws RecordStoreException {
        this.name = name;
        // Kept so that compact reopens the store with the same create flag.
        this.writable = createIfNecessary;

        try {
            this.store = RecordStore.openRecordStore(name, createIfNecessary);
        } catch (RecordStoreException e) {
            throw e;
        }
    }

    public int addRecord(byte[] data, int offset, int length)
            throws RecordStoreException {
        int recordId = this.store.addRecord(data, offset, length);
        return recordId;
    }

    public void closeRecordStore() throws RecordStoreException {
        this.store.closeRecordStore();
    }

    /**
     * Closes, deletes and reopens the store under the same name, so every record is gone
     * afterwards. If the wrapper was opened with createIfNecessary false, the reopen throws
     * because the store no longer exists.
     */
    public void compact() throws RecordStoreException {
        this.closeRecordStore();
        RecordStore.deleteRecordStore(this.name);
        this.store = RecordStore.openRecordStore(this.name, this.writable);
    }

    /**
     * Deletes each record whose Integer id is in the vector, in order. An id that is not in the
     * store makes deleteRecord throw, which stops the loop after the earlier deletions are already
     * done.
     */
    public void prefetch(Vector ids) throws RecordStoreException {
        for (int i = 0; i < ids.size(); ++i) {
            Integer id = (Integer) ids.elementAt(i);
            this.store.deleteRecord(id.intValue());
        }
    }

    /**
     * Wraps the store's enumeration in a RecordCursor. The filter and the keepUpdated flag are
     * passed to enumerateRecords.
     */
    public RecordEnumeration2 enumerate(RecordFilter filter, Object comparator,
            boolean keepUpdated) throws RecordStoreException {
        RecordEnumeration enumeration = this.store.enumerateRecords(filter,
                null, keepUpdated);
        RecordEnumeration2 enumeration2 = new RecordCursor(enumeration);
        return enumeration2;
    }

    public int getNumRecords() throws RecordStoreException {
        int numRecords = this.store.getNumRecords();
        return numRecords;
    }

    public byte[] getRecord(int recordId) throws RecordStoreException {
        byte[] record = this.store.getRecord(recordId);
        return record;
    }

    /**
     * Returns the store's size in bytes as RecordStore.getSize reports it, or 0 if that call
     * throws.
     */
    public long getLastModified() {
        try {
            return this.store.getSize();
        } catch (RecordStoreException e) {
            return 0;
        }
    }

    public void setRecord(int recordId, byte[] data, int offset, int length)
            throws RecordStoreException {
        this.store.setRecord(recordId, data, offset, length);
    }

    public int[] getRecordIds()
    throws RecordStoreException {
        // The array is sized from the record count read before the enumeration is made.
        int[] ids = new int[this.store.getNumRecords()];
        int index = 0;
        RecordEnumeration e = this.store.enumerateRecords((RecordFilter)null, (RecordComparator)null, false);
        try {
            while(e.hasNextElement()) {
                ids[index] = e.nextRecordId();
                ++index;
            }
        } finally {
            // Destroying the enumeration in finally releases it even when reading an id throws.
            e.destroy();
        }
        return ids;
    }
}
