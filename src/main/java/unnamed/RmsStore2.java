/*
 * Adapts a RecordDatabase to the RecordStorage API with one database call per method, though
 * several map to a differently named call: read adds a record, flush deletes all records,
 * setFilters passes its vector to deleteRecords, and compact runs a consistency check.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

/** Record storage that delegates to a {@link RecordDatabase}. */
public final class RmsStore2 extends RecordStorage
{
    /**
     * Opened once in the constructor with the given name, flag and size; every method here
     * forwards to it.
     */
    private RecordDatabase store;

    public RmsStore2(final String name, boolean enabled, int size) throws RecordStoreException
    {
        this.store = new RecordDatabase(name, enabled, size);
    }

    public final int read(byte[] data, int delta, int size) throws RecordStoreException
    {
        return this.store.addRecord(data, size);
    }

    public final RecordIterator enumerate(RecordFilter filter, Object state, boolean state2) throws RecordStoreException
    {
        RecordEnumerator enumerator = this.store.enumerate(filter, state);
        // The adapter lets the database's enumerator be returned as the RecordIterator this method
        // declares.
        return new RecordEnumeratorAdapter(enumerator);
    }

    public final void delete(int r) throws RecordStoreException
    {
        this.store.markForDeletion(r);
    }

    public final byte[] getRecord(int r) throws RecordStoreException
    {
        return this.store.getRecord(r);
    }

    public final void flush() throws RecordStoreException
    {
        this.store.deleteAllRecords();
    }

    public final void write(int record, byte[] data, int offset, int size) throws RecordStoreException
    {
        this.store.setRecord(record, data, size);
    }

    public final int getSize() throws RecordStoreException
    {
        return this.store.getNumRecords();
    }

    public final void close() throws IOException
    {
        // Calls flush on the database rather than closing it; closeStore is the method that
        // performs the close.
        this.store.flush();
    }

    public final void setWritable(boolean writable)
    {
        this.store.setSyncMode(writable);
    }

    public final void closeStore() throws RecordStoreException
    {
        this.store.close();
    }

    public final long getLastModified()
    {
        return this.store.getDataSize();
    }

    public final void setFilters(Vector filters) throws RecordStoreException
    {
        this.store.deleteRecords(filters);
    }

    public final void reopen()
    {
        // Begins a batch on the database that sync later commits.
        this.store.beginBatch();
    }

    public final void sync() throws RecordStoreException
    {
        this.store.commitBatch();
    }

    public final int[] listIds() throws RecordStoreException
    {
        return this.store.getRecordIds();
    }

    public final void compact() throws RecordStoreException
    {
        this.store.checkConsistency();
    }
}
