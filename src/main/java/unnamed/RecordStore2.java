/*
 * Keeps records in two files. name_store holds record bytes back to back, and name_lookup holds
 * one 12-byte entry per record: its tag, data offset and size. Adding appends to both files. Reads
 * go through a RecordCursor that walks the lookup entries. Resizing a record shifts the data
 * behind it and rewrites the affected offsets. Deleting compacts both files. Two cached cursors
 * speed up repeated reads, and they are dropped whenever offsets change.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

public final class RecordStore2 {
    public String name;
    /**
     * Because each lookup entry is 12 bytes, lookup.size / 12 is the record count.
     */
    private FileBuffer store = null;
    private FileBuffer lookup = null;

    /**
     * Highest tag handed out so far. The value -1 means unknown, so the first addRecord scans
     * lookup to find it.
     */
    private int nextId = -1;
    /**
     * lastRecord is the cursor from enumerateRecords, and cursor serves findRecord and setRecord.
     * Offsets in both go stale when data moves, so clearCaches drops them.
     */
    private RecordCursor lastRecord = null;
    private RecordCursor cursor = null;

    private Vector pendingDeletes = null;

    private RecordStore2(String storeName, boolean create, boolean forDelete, int bufferSize) throws RecordStoreException {
        this.open(storeName, create, forDelete, bufferSize);
    }

    private void clearCaches() {
        this.lastRecord = null;
        this.cursor = null;
    }

    private void open(String storeName, boolean create, boolean forDelete, int bufferSize) throws RecordStoreException {
        this.name = storeName;
        // The only difference between a normal open and an open made for deletion is this mode
        // passed to FileBuffer.
        byte openMode = 3;
        if (forDelete) {
            openMode = 2;
        }

        try {
            this.store = new FileBuffer(this.name + "_store", openMode, create);
            this.store.setHidden(true);
            this.store.bufferSize = bufferSize;
            this.store.setMode(2);
            this.lookup = new FileBuffer(this.name + "_lookup", openMode, create);
            this.lookup.setHidden(true);
            // The lookup file always gets a 300-byte buffer, whatever size the caller asked for.
            this.lookup.bufferSize = 300;
            this.lookup.setMode(2);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RecordStoreException("could not open file " + this.name);
        }
    }

    public final long getSize() {
        long total = this.lookup.size + this.store.size;
        String message = "m_name " + this.lookup.size + " " + this.store.size;
        return total;
    }

    public static RecordStore2 openStore(String storeName, boolean create, int bufferSize) throws RecordStoreException {
        // A negative size falls back to 300. Zero is passed on unchanged.
        if (bufferSize < 0) {
            bufferSize = 300;
        }

        RecordStore2 recordStore = null;
        recordStore = new RecordStore2(storeName, create, false, bufferSize);
        return recordStore;
    }

    public static void deleteStore(String storeName) throws RecordStoreException {
        RecordStore2 recordStore = new RecordStore2(storeName, false, true, 300);
        recordStore.destroy();
    }

    private void destroy() throws RecordStoreException {
        // Both deletes are attempted even if the first one fails, and any failure becomes one
        // exception at the end.
        boolean failed = false;

        try {
            this.lookup.delete();
            this.lookup = null;
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }

        try {
            this.store.delete();
            this.store = null;
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }

        if (failed) {
            throw new RecordStoreException("could not delete db " + this.name);
        }
    }

    public final void close() throws RecordStoreException {
        String message = "closeRecordStore " + this.name;
        boolean failed = false;

        // Buffered writes are flushed before each file is reloaded and its reference dropped.
        // Every step runs even after an earlier failure, and a single exception reports them all.
        try {
            this.flush();
        } catch (IOException e) {
            failed = true;
            e.printStackTrace();
        }

        try {
            this.lookup.reload();
            this.lookup = null;
        } catch (IOException e) {
            failed = true;
            e.printStackTrace();
        }

        try {
            this.store.reload();
            this.store = null;
        } catch (IOException e) {
            failed = true;
            e.printStackTrace();
        }

        if (failed) {
            throw new RecordStoreException("could not close store " + this.name);
        }
    }

    public final byte[] readBytes(int offset, int length) throws IOException {
        this.store.seek(offset);
        byte[] bytes = new byte[length];
        this.store.read(bytes);
        return bytes;
    }

    public final void flush() throws IOException {
        this.store.flushBuffer();
        this.lookup.flushBuffer();
    }

    /**
     * A hit on the cached cursor's current tag returns its data without any I/O. Otherwise the
     * cursor seeks to the tag, and a null result or an exhausted cursor becomes an exception. The
     * cursor is left on the found record, and setRecord relies on that for the record's offset.
     */
    private byte[] findRecord(int recordId, boolean forUpdate, RecordFilter filter) throws RecordStoreException {
        try {
            if (this.cursor == null) {
                this.cursor = new RecordCursor(this.lookup, this, false, recordId, filter);
            }

            if (this.cursor.recordTag == recordId) {
                return this.cursor.data;
            }

            this.cursor.seek(recordId, false);
            if (this.cursor.hasNext()) {
                byte[] data = this.cursor.data;
                if (data == null) {
                    throw new RecordStoreException("record " + recordId + " not found");
                } else {
                    return data;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RecordStoreException("invalid record id " + recordId);
        }

        String message = "not found, throw an exception";
        System.out.println(message);
        throw new RecordStoreException("invalid record id " + recordId);
    }

    public final byte[] getRecord(int recordId) throws RecordStoreException {
        String message = "[" + this.name + "] getRecord " + recordId;
        // The enumeration cursor is checked first, so reading the record it has just reached costs
        // nothing.
        return this.lastRecord != null && this.lastRecord.recordTag == recordId ? this.lastRecord.data : this.findRecord(recordId, false, (RecordFilter)null);
    }

    public final int getNumRecords() {
        // For example, a 36-byte lookup file holds 3 records.
        return this.lookup.size / 12;
    }

    /**
     * Keeps the cached cursor's data in step with the file, so a later findRecord hit returns the
     * new bytes.
     */
    private void writeRecordData(int offset, byte[] data) throws IOException {
        this.store.seek(offset);
        this.store.writeAll(data);
        if (this.cursor != null) {
            this.cursor.data = data;
        }

    }

    /**
     * Rewrites the changed record's entry at the cursor position with its new size. It then resets
     * the cursor with wantedTag -2 and adds delta to the stored offset of each entry the cursor
     * yields.
     */
    private void shiftRecords(int delta, int recordTag, int offset, int size) throws IOException {
        this.writeHeader(this.cursor.currentOffset, recordTag, offset, size);
        this.cursor.wantedTag = -2;

        for(this.cursor.reset(); this.cursor.hasNext(); this.writeHeader(this.cursor.currentOffset, this.cursor.recordTag, this.cursor.recordId + delta, this.cursor.recordSize)) {
            ;
        }

    }

    // Writes a grown record in place and moves the data behind it towards the end of the file.
    private void shiftData(FileBuffer file, int offset, int growBy, byte[] data, int newLength, int minBufferSize) throws IOException {
        // The buffer is at least growBy bytes long. Each chunk is written growBy bytes past where
        // it was read, so every write only covers bytes that are already held in the two buffers.
        int bufferSize = growBy;
        if (growBy < minBufferSize) {
            bufferSize = minBufferSize;
        }

        byte[] current = new byte[bufferSize];
        byte[] next = new byte[bufferSize];
        // writePos is where the tail must end up and readPos is where it lies now. For example,
        // offset 100, new length 50 and growBy 20 give writePos 150 and readPos 130.
        int writePos = offset + newLength;
        int readPos = writePos - growBy;
        int fileSize = file.size;
        int end = fileSize + growBy;
        boolean hasTail = readPos < fileSize;
        int currentLength = 0;
        int nextLength;
        // The first chunk is read before the new data is written, because that write covers the
        // first growBy bytes of the tail.
        if (hasTail) {
            file.seek(readPos);
            currentLength = file.read(current);
            readPos += currentLength;
        }

        // The store write goes through writeRecordData so that the cached cursor sees the new
        // bytes.
        if (file == this.store) {
            this.writeRecordData(offset, data);
        } else if (file == this.lookup) {
            this.lookup.seek(offset);
            this.lookup.writeAll(data);
        }

        if (hasTail) {
            // The two buffers alternate: the next chunk is read before the current one is written,
            // and then they swap. The loop ends when writing reaches the old size plus growBy.
            while(writePos < end) {
                if (readPos < fileSize) {
                    file.seek(readPos);
                    nextLength = file.read(next);
                } else {
                    // Past the old end there is nothing left to read, so the last pass only writes
                    // the chunk still held.
                    nextLength = 0;
                }

                readPos += nextLength;
                file.seek(writePos);
                file.write(current, currentLength);
                writePos += currentLength;
                currentLength = nextLength;
                byte[] swap = current;
                current = next;
                next = swap;
            }
        }

    }

    public final void setRecord(int recordId, byte[] data, int length) throws RecordStoreException {
        try {
            String message = "[" + this.name + "] setRecord called " + recordId;
            byte[] oldData = this.findRecord(recordId, true, (RecordFilter)null);
            int oldLength = oldData.length;
            int shrinkBy = oldLength - length;
            // findRecord has left this.cursor on the record, and its recordId field supplies the
            // record's data offset.
            int offset = this.cursor.recordId;
            int writePos;
            // To shrink, the new bytes are written first. Everything after the old end is then
            // copied down by shrinkBy in 300-byte chunks, the offsets are lowered, and the file is
            // cut. For example, old length 40 and new length 30 move the tail 10 bytes left.
            if (shrinkBy > 0) {
                this.writeRecordData(offset, data);
                int readPos = offset + oldLength;
                writePos = offset + length;
                byte[] buffer = new byte[300];

                while(readPos < this.store.size) {
                    this.store.seek(readPos);
                    int read = this.store.read(buffer);
                    readPos += read;
                    this.store.seek(writePos);
                    this.store.write(buffer, read);
                    writePos += read;
                }

                this.shiftRecords(-shrinkBy, recordId, offset, length);
                this.store.truncate(this.store.size - shrinkBy);
                this.cursor = null;
            } else if (shrinkBy < 0) {
                this.shiftData(this.store, offset, -shrinkBy, data, length, 300);
                this.shiftRecords(-shrinkBy, recordId, offset, length);
            } else {
                // When the length is unchanged the data is overwritten in place and no offsets
                // move. lastRecord is dropped so that getRecord cannot return the old bytes.
                this.writeRecordData(offset, data);
                this.lastRecord = null;
            }

            if (shrinkBy != 0) {
                this.clearCaches();
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new RecordStoreException("setRecord failed");
        }
    }

    // A lookup entry holds the record tag, the data offset and the data size as three ints.
    private static byte[] encodeHeader(int recordTag, int offset, int size) throws IOException {
        // DataOutputStream writes each int as 4 bytes, so the entry is always 12 bytes, the size
        // assumed by getNumRecords and deleteRecords.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        dataStream.writeInt(recordTag);
        dataStream.writeInt(offset);
        dataStream.writeInt(size);
        byte[] header = byteStream.toByteArray();
        return header;
    }

    /**
     * addRecord passes the current lookup size here to place a new entry at the end.
     */
    private void writeHeader(int position, int recordTag, int offset, int size) throws IOException {
        byte[] header = encodeHeader(recordTag, offset, size);
        this.lookup.seek(position);
        this.lookup.writeAll(header);
    }

    public final int addRecord(byte[] data, int length) throws RecordStoreException {
        this.cursor = null;

        try {
            if (this.nextId >= 0) {
                ++this.nextId;
            } else {
                // On the first call the id is the tag of the last entry the scan visits, plus one.
                // Tags 1, 2, 5 in file order give 6, and an empty lookup gives 1.
                this.nextId = 0;
                RecordCursor scan = new RecordCursor(this.lookup, this, true, -2, (RecordFilter)null);

                while(scan.hasNext()) {
                    this.nextId = scan.recordTag;
                }

                ++this.nextId;
            }

            String message = "[" + this.name + "] addRecord append " + this.nextId;
            int storeEnd = this.store.size;
            int lookupEnd = this.lookup.size;
            this.store.seek(storeEnd);
            this.store.writeAll(data);
            this.writeHeader(lookupEnd, this.nextId, storeEnd, length);
            return this.nextId;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RecordStoreException(e.toString());
        }
    }

    public final RecordCursor enumerateRecords(RecordFilter filter, Object comparator) throws RecordStoreException {
        // Only unsorted enumeration is supported, and a non-null comparator throws. The new cursor
        // also becomes lastRecord, so getRecord can reuse the record it has reached.
        if (comparator != null) {
            throw new RecordStoreException("not implemented.");
        } else {
            this.lastRecord = null;

            try {
                this.lastRecord = new RecordCursor(this.lookup, this, false, -1, filter);
                return this.lastRecord;
            } catch (IOException e) {
                e.printStackTrace();
                throw new RecordStoreException("cannot enumerate records");
            }
        }
    }

    public final void deleteAllRecords() throws RecordStoreException {
        // nextId is not reset, so ids added afterwards continue from the old highest tag.
        this.clearCaches();
        try {
            this.lookup.truncate(0);
            this.store.truncate(0);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RecordStoreException(this.name + ":could not delete records");
        }
    }

    public final void deleteRecord(int recordId) throws RecordStoreException {
        // If a pending vector exists, the id is only added to it. Otherwise the record is removed
        // at once through deleteRecords.
        if (this.pendingDeletes != null) {
            String message = "[" + this.name + "] mark " + recordId + " for deletion";
            this.pendingDeletes.addElement(new Integer(recordId));
        } else {
            Vector recordIds = new Vector();
            recordIds.addElement(new Integer(recordId));
            this.deleteRecords(recordIds);
        }

    }

    // Compacts both files, leaving out the records whose ids are in the vector.
    public final void deleteRecords(Vector recordIds) throws RecordStoreException {
        if (recordIds.size() <= 0) {
            return;
        }

        this.clearCaches();
        // The current modes are saved so they can be restored after the compaction, which runs in
        // mode 1 with buffered writes.
        int storeMode = this.store.mode;
        int lookupMode = this.lookup.mode;

        try {
            this.store.setMode(1);
            this.lookup.setMode(1);
            // Each id that is found is removed from the vector, so the caller's vector is changed
            // by this call.
            HeapSort.sort(recordIds, new IdComparator());
            byte[] header = new byte[12];
            int lookupWritePos = 0;
            int lookupSize = this.lookup.size;
            int storeWritePos = 0;
            int headerLength;

            // Entries are read in file order and kept ones slide forward. The write positions
            // never pass the read positions, so each copy lands on space already read. For
            // example, with tags 1, 2 and 3 sized 10, 20 and 30 and tag 2 deleted, tag 3's data
            // moves from 30 to 10 and its entry moves from 24 to 12.
            for(int lookupReadPos = 0; lookupReadPos < lookupSize; lookupReadPos += headerLength) {
                this.lookup.seek(lookupReadPos);
                headerLength = this.lookup.read(header);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(header, 0, 12);
                DataInputStream dataStream = new DataInputStream(byteStream);
                Integer recordTag = new Integer(dataStream.readInt());
                int dataOffset = dataStream.readInt();
                int dataSize = dataStream.readInt();
                int index;
                if ((index = recordIds.indexOf(recordTag)) >= 0) {
                    recordIds.removeElementAt(index);
                } else {
                    header = encodeHeader(recordTag.intValue(), storeWritePos, dataSize);
                    this.store.seek(dataOffset);
                    byte[] data = new byte[dataSize];
                    int read = this.store.read(data);
                    this.store.seek(storeWritePos);
                    this.store.writeBuffered(data, read, false);
                    storeWritePos += dataSize;
                    this.lookup.seek(lookupWritePos);
                    this.lookup.writeBuffered(header, header.length, false);
                    lookupWritePos += headerLength;
                }
            }

            // Buffers are flushed before the modes are restored and the files are cut to their
            // compacted lengths.
            this.store.flushBuffer();
            this.lookup.flushBuffer();
            this.store.setMode(storeMode);
            this.lookup.setMode(lookupMode);
            this.store.truncate(storeWritePos);
            this.lookup.truncate(lookupWritePos);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RecordStoreException("could not delete record");
        }
    }

    public final void resetPending() {
        // An existing pending vector is replaced with an empty one, and nothing happens when there
        // is none.
        if (this.pendingDeletes != null) {
            this.pendingDeletes = new Vector();
        }

    }

    public final void commitPending() throws RecordStoreException {
        // Queued ids are removed in one compaction. The queue then becomes null, so later
        // deleteRecord calls delete at once.
        if (this.pendingDeletes != null) {
            HeapSort.sort(this.pendingDeletes, new IdComparator());
            this.deleteRecords(this.pendingDeletes);
            this.pendingDeletes = null;
        }

    }

    public final void setSyncMode(boolean sync) {
        // sync selects mode 2, otherwise mode 0. A failure on one file is printed and the other
        // file is still set.
        byte mode = 0;
        if (sync) {
            mode = 2;
        }

        try {
            this.lookup.setMode(mode);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            this.store.setMode(mode);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
