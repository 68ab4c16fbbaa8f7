/*
 * Keeps numbered byte records in two files: name_store holds the record bytes back to back and
 * name_lookup holds one 12-byte entry per record, three big-endian ints giving id, offset into the
 * data file and length. The record count is the lookup size divided by 12. Reads go through a
 * shared RecordEnumerator cursor that caches the current record's position and bytes; changes that
 * move offsets drop that cursor so the next lookup rebuilds it. Resizing a record shifts the data
 * after it and rewrites entries, and deletions compact both files in one pass, optionally batched
 * between beginBatch and commitBatch.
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

public final class RecordDatabase {
    private String baseName;
    private FileStore recordStore = null;
    private FileStore lookupStore = null;
    /**
     * Last id handed out; -1 until the first addRecord scans the index. It is never decreased, so
     * ids are not reused while this instance lives.
     */
    private int nextRecordId = -1;
    /**
     * Enumerator returned by enumerate; dropped whenever a record changes length.
     */
    private RecordEnumerator enumerator = null;
    /**
     * Cursor used by findRecord and setRecord; its recordStart, dataOffset and recordData describe
     * the record found last.
     */
    private RecordEnumerator lookupCursor = null;
    /**
     * Non-null only between beginBatch and commitBatch, holding the ids queued for deletion.
     */
    private Vector pendingIds = null;

    public RecordDatabase(String dbName, boolean appendMode, int preferredBufferSize) throws RecordStoreException {
        this.baseName = dbName;
        int bufSize = preferredBufferSize;
        // Any negative size selects the 300-byte default for the data file; the index file always
        // uses 300.
        if (preferredBufferSize < 0) {
            bufSize = 300;
        }

        try {
            this.recordStore = new FileStore(new StringBuffer().append(this.baseName).append("_store").toString(), 3, appendMode);
            this.recordStore.dispose();
            this.recordStore.bufferSize = bufSize;
            this.recordStore.setMode(2);
            this.lookupStore = new FileStore(new StringBuffer().append(this.baseName).append("_lookup").toString(), 3, appendMode);
            this.lookupStore.dispose();
            this.lookupStore.bufferSize = 300;
            this.lookupStore.setMode(2);
        } catch (Exception e) {
            if (this.recordStore != null) {
                try {
                    this.recordStore.closeFile();
                } catch (Exception ignored) {
                }
            }
            if (this.lookupStore != null) {
                try {
                    this.lookupStore.closeFile();
                } catch (Exception ignored) {
                }
            }
            throw new RecordStoreException("cannot not open file");
        }
    }

    public final void checkConsistency() throws RecordStoreException {
        DataInputStream dataInput = null;
        try {
            int count;
            if ((count = this.getNumRecords()) == 0) {
                if (this.recordStore.size != 0) {
                    throw new RecordStoreException();
                }
            } else {
                // Reads the last index entry; its offset plus length must equal the data file
                // size, e.g. offset 200 and length 50 need exactly 250 bytes of data.
                byte[] buffer = new byte[12];
                this.lookupStore.seek(this.lookupStore.size - 12);
                this.lookupStore.read(buffer);
                ByteArrayInputStream buffStream = new ByteArrayInputStream(buffer);
                dataInput = new DataInputStream(buffStream);
                // Skips the id.
                dataInput.readInt();
                if (dataInput.readInt() + dataInput.readInt() != this.recordStore.size) {
                    throw new RecordStoreException();
                }
            }
        } catch (Exception e) {
            // Any failure, including a size mismatch, closes the database before reporting.
            this.close();
            throw new RecordStoreException("inconsistent");
        } finally {
            FileUtil.closeQuietly(dataInput);
        }
    }

    private void clearCursors() {
        this.enumerator = null;
        this.lookupCursor = null;
    }

    public final long getDataSize() {
        return this.lookupStore.size + this.recordStore.size;
    }

    /**
     * Tries both deletions even when the first fails, then reports a single error.
     */
    public static void deleteStores(String dbName) throws RecordStoreException {
        String baseName = FileUtils.normalizeName(dbName);
        boolean errorOccurred = false;
        try {
            FileUtil.deleteFile(new StringBuffer().append(baseName).append("_store").toString());
        } catch (Exception e) {
            errorOccurred = true;
        }

        try {
            FileUtil.deleteFile(new StringBuffer().append(baseName).append("_lookup").toString());
        } catch (Exception e) {
            errorOccurred = true;
        }

        if (errorOccurred) {
            throw new RecordStoreException("cannot delete db");
        }
    }

    public final void close() throws RecordStoreException {
        // Flush errors are ignored so the files still get closed.
        try {
            this.flush();
        } catch (IOException ignored) {
        }

        boolean errorOccurred = false;

        try {
            this.lookupStore.closeFile();
            // Fields are cleared only on success; after close the instance cannot be used again.
            this.lookupStore = null;
        } catch (IOException e) {
            errorOccurred = true;
        }

        try {
            this.recordStore.closeFile();
            this.recordStore = null;
        } catch (IOException e) {
            errorOccurred = true;
        }

        if (errorOccurred) {
            throw new RecordStoreException("cannot close store");
        }
    }

    public final byte[] readBytes(int offset, int length) throws IOException {
        this.recordStore.seek(offset);
        byte[] data = new byte[length];
        this.recordStore.read(data);
        return data;
    }

    public final void flush() throws IOException {
        this.recordStore.flushBuffer();
        this.lookupStore.flushBuffer();
    }

    /**
     * Reuses the cached cursor when it already sits on recordId, otherwise moves it there. The
     * filter only takes effect when the cursor is first created. A found entry with null data
     * counts as not found.
     */
    private byte[] findRecord(int recordId, boolean findFirst, RecordFilter filter) throws RecordStoreException {
        try {
            if (this.lookupCursor == null) {
                this.lookupCursor = new RecordEnumerator(this.lookupStore, this, false, recordId, filter);
            }

            if (this.lookupCursor.recordId == recordId) {
                return this.lookupCursor.recordData;
            }

            this.lookupCursor.setTarget(recordId, false);
            if (this.lookupCursor.hasNext()) {
                byte[] result;
                if ((result = this.lookupCursor.recordData) == null) {
                    throw new RecordStoreException("record not found");
                }
                return result;
            } else {
                throw new RecordStoreException("invalid record id");
            }
        } catch (IOException e) {
            throw new RecordStoreException("invalid record id");
        }
    }

    public final byte[] getRecord(int recordId) throws RecordStoreException {
        byte[] data = null;
        // A zero-length record is returned as null.
        if ((data = this.findRecord(recordId, false, null)) != null && data.length == 0) {
            return null;
        }
        return data;
    }

    public final int getNumRecords() {
        int indexSize;
        int count;
        // The index must be a whole number of 12-byte entries; a 30-byte index, say, raises
        // StatusException.
        if ((count = (indexSize = this.lookupStore.size) / 12) * 12 != indexSize) {
            throw new StatusException(60005);
        }
        return count;
    }

    private void writeRecordData(int offset, byte[] data) throws IOException {
        this.recordStore.seek(offset);
        this.recordStore.write(data);
        // Keeps the cursor's cached bytes in step with the file so a repeat findRecord returns the
        // new data.
        if (this.lookupCursor != null) {
            this.lookupCursor.recordData = data;
        }
    }

    /**
     * Rewrites the changed record's own entry with its new length, then runs the cursor again with
     * target -2 and rewrites each entry it yields with its offset moved by moveBy.
     */
    private void shiftRecordsAfter(int moveBy, int skipRecordId, int insertOffset, int insertedSize) throws IOException {
        this.writeLookup(this.lookupCursor.recordStart, skipRecordId, insertOffset, insertedSize);
        this.lookupCursor.targetId = -2;
        this.lookupCursor.reset();
        while (this.lookupCursor.hasNext()) {
            int startPos = this.lookupCursor.recordStart;
            int offset = this.lookupCursor.dataOffset;
            this.writeLookup(startPos, this.lookupCursor.recordId, offset + moveBy, this.lookupCursor.dataLength);
        }
    }

    // Writes the grown record and shifts the following data forward, reading each chunk before it is overwritten.
    private void moveData(FileStore file, int destPos, int srcPos, byte[] srcData, int srcLen, int minChunkSize) throws IOException {
        int chunkSize;
        // A chunk must be at least as large as the growth srcPos: each chunk write reaches srcPos
        // bytes past the next read position, and those bytes must already be buffered.
        if ((chunkSize = srcPos) < minChunkSize) {
            chunkSize = minChunkSize;
        }

        byte[] bufferA = new byte[chunkSize];
        byte[] bufferB = new byte[chunkSize];
        int writePos;
        // writePos is the record's new end and readPos its old end; e.g. a 50-byte record at 100
        // growing to 80 gives srcPos 30, writePos 180, readPos 150, and the tail ends 30 bytes
        // past the old file size.
        int readPos = (writePos = destPos + srcLen) - srcPos;
        int endPos;
        int fileEnd = file.size;
        endPos = fileEnd + srcPos;
        // False when the record is last in the file, so only the new bytes need writing.
        boolean overlapping = readPos < fileEnd;
        int nextFill = 0;
        byte[] currentBuffer = bufferA;
        int prevChunkLen = 0;
        int chunkLen = Math.min(bufferA.length, fileEnd - readPos);
        // The first chunk after the record is read before srcData overwrites part of it.
        if (overlapping) {
            file.seek(readPos);
            prevChunkLen = file.read(bufferA, 0, chunkLen);
            readPos += prevChunkLen;
        }

        if (file == this.recordStore) {
            this.writeRecordData(destPos, srcData);
        } else if (file == this.lookupStore) {
            this.lookupStore.seek(destPos);
            this.lookupStore.write(srcData);
        }

        if (overlapping) {
            Object temp = null;

            // Each pass reads the next chunk ahead, then writes the previous one srcPos bytes
            // further on and swaps the two buffers.
            while (writePos < endPos) {
                int activeLen;
                if (readPos < fileEnd) {
                    file.seek(readPos);
                    activeLen = file.read(bufferB, 0, Math.min(bufferB.length, fileEnd - readPos));
                } else {
                    activeLen = 0;
                }

                readPos += activeLen;
                file.seek(writePos);
                file.write(currentBuffer, prevChunkLen);
                writePos += prevChunkLen;
                prevChunkLen = activeLen;
                temp = currentBuffer;
                currentBuffer = bufferB;
                bufferB = (byte[]) temp;
            }
        }
    }

    /**
     * Assumes newData has exactly newDataLength bytes, since the whole array is written while
     * offsets use the length. findRecord leaves lookupCursor on the record, which supplies its
     * offset.
     */
    public final void setRecord(int recordId, byte[] newData, int newDataLength) throws RecordStoreException {
        try {
            byte[] data;
            int dataLength;
            int sizeDelta = (dataLength = (data = this.findRecord(recordId, true, null)).length) - newDataLength;
            int dataOffset = this.lookupCursor.dataOffset;
            // Shrinking: e.g. a 50-byte record at 100 cut to 20 gives sizeDelta 30; bytes from 150
            // on are copied down to 120 in 300-byte steps, entries move by -30 and the file loses
            // 30 bytes. Copying forward works because the destination lies before the source.
            if (sizeDelta > 0) {
                this.writeRecordData(dataOffset, newData);
                int src = dataOffset + dataLength;
                int moveDest = dataOffset + newDataLength;

                byte[] buffer = new byte[300];
                while (src < this.recordStore.size) {
                    this.recordStore.seek(src);
                    int count = this.recordStore.read(buffer);
                    src += count;
                    this.recordStore.seek(moveDest);
                    this.recordStore.write(buffer, count);
                    moveDest += count;
                }

                this.shiftRecordsAfter(-sizeDelta, recordId, dataOffset, newDataLength);
                this.recordStore.truncate(this.recordStore.size - sizeDelta);
                this.lookupCursor = null;
            } else if (sizeDelta < 0) {
                this.moveData(this.recordStore, dataOffset, -sizeDelta, newData, newDataLength, 300);
                this.shiftRecordsAfter(-sizeDelta, recordId, dataOffset, newDataLength);
            } else {
                this.writeRecordData(dataOffset, newData);
            }

            // Cached offsets are stale after any length change.
            if (sizeDelta != 0) {
                this.clearCursors();
            }
        } catch (IOException e) {
            throw new RecordStoreException("setRecord failed");
        }
    }

    /**
     * Produces the 12-byte index entry: id, offset and length as big-endian ints.
     */
    private static byte[] encodeLookup(int recordId, int offset, int size) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut;
        (dataOut = new DataOutputStream(byteOut)).writeInt(recordId);
        dataOut.writeInt(offset);
        dataOut.writeInt(size);
        return byteOut.toByteArray();
    }

    private void writeLookup(int lookupOffset, int recordId, int offset, int size) throws IOException {
        byte[] lookupData = encodeLookup(recordId, offset, size);
        this.lookupStore.seek(lookupOffset);
        this.lookupStore.write(lookupData);
    }

    /**
     * Appends the bytes at the end of the data file and an entry at the end of the index; the
     * whole array is written while length is what the entry records.
     */
    public final int addRecord(byte[] data, int length) throws RecordStoreException {
        this.lookupCursor = null;
        try {
            // The first call scans every entry with target -2 and keeps the last id seen, so with
            // an empty index the first id is 1.
            if (this.nextRecordId >= 0) {
                ++this.nextRecordId;
            } else {
                this.nextRecordId = 0;
                RecordEnumerator tempEnum = new RecordEnumerator(this.lookupStore, this, true, -2, null);
                while (tempEnum.hasNext()) {
                    this.nextRecordId = tempEnum.recordId;
                }
                ++this.nextRecordId;
            }

            int dataOffset = this.recordStore.size;
            int lookupOffset = this.lookupStore.size;
            this.recordStore.seek(dataOffset);
            this.recordStore.write(data);

            this.writeLookup(lookupOffset, this.nextRecordId, dataOffset, length);
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }

        return this.nextRecordId;
    }

    public final RecordEnumerator enumerate(RecordFilter filter, Object unused) throws RecordStoreException {
        // Only a null second argument is accepted.
        if (unused != null) {
            throw new RecordStoreException("not implemented.");
        }
        this.enumerator = null;
        try {
            this.enumerator = new RecordEnumerator(this.lookupStore, this, false, -1, filter);
        } catch (IOException e) {
            throw new RecordStoreException("cannot enumerate records");
        }
        return this.enumerator;
    }

    /**
     * nextRecordId is kept, so later ids continue from the earlier ones.
     */
    public final void deleteAllRecords() throws RecordStoreException {
        this.lookupCursor = null;
        try {
            this.lookupStore.truncate(0);
            this.recordStore.truncate(0);
        } catch (IOException e) {
            throw new RecordStoreException("could not delete all records");
        }
    }

    /**
     * Inside a batch the id is only queued; otherwise it is deleted at once.
     */
    public final void markForDeletion(int recordId) throws RecordStoreException {
        Vector idVector;
        if (this.pendingIds != null) {
            (idVector = this.pendingIds).addElement(new Integer(recordId));
        } else {
            (idVector = new Vector()).addElement(new Integer(recordId));
            this.deleteRecords(idVector);
        }
    }

    /**
     * Compacts both files in one pass, copying each kept record and entry down to the next free
     * position and skipping listed ids. A matched id is removed from the caller's vector, so each
     * listing drops at most one entry, and ids with no entry remain in the vector.
     */
    public final void deleteRecords(Vector recordIds) throws RecordStoreException {
        if (recordIds.size() <= 0) {
            return;
        }
        this.lookupCursor = null;

        int prevDataMode = this.recordStore.mode;
        int prevLookupMode = this.lookupStore.mode;

        try {
            this.recordStore.setMode(1);
            this.lookupStore.setMode(1);
            HeapSort.sort(recordIds, new Ordering2());

            byte[] headerBuffer = new byte[12];
            int readPos = 0;
            int writePos = 0;
            int destDataPos = 0;
            int totalSize = this.lookupStore.size;

            while (readPos < totalSize) {
                this.lookupStore.seek(readPos);
                int bytesRead;
                bytesRead = this.lookupStore.read(headerBuffer);
                ByteArrayInputStream headerStream = new ByteArrayInputStream(headerBuffer, 0, 12);
                DataInputStream headerData = new DataInputStream(headerStream);
                Integer idObj = new Integer(headerData.readInt());
                int srcDataOffset = headerData.readInt();
                int dataLen = headerData.readInt();
                int index;
                // E.g. entries 1, 2, 3 of 10 bytes at 0, 10, 20 with 2 listed: entry 3 is
                // rewritten with offset 10 at index position 12, and the files end at 20 and 24
                // bytes.
                if ((index = recordIds.indexOf(idObj)) >= 0) {
                    recordIds.removeElementAt(index);
                } else {
                    headerBuffer = encodeLookup(idObj.intValue(), destDataPos, dataLen);
                    this.recordStore.seek(srcDataOffset);
                    byte[] tempBuf = new byte[dataLen];
                    int actualRead = this.recordStore.read(tempBuf);

                    this.recordStore.seek(destDataPos);
                    this.recordStore.write(tempBuf, actualRead, false);
                    destDataPos += dataLen;

                    this.lookupStore.seek(writePos);
                    this.lookupStore.write(headerBuffer, headerBuffer.length, false);
                    writePos += bytesRead;
                }
                readPos += bytesRead;
            }

            // Buffered writes are flushed and the previous modes restored before truncating to the
            // compacted sizes.
            this.recordStore.flushBuffer();
            this.lookupStore.flushBuffer();
            this.recordStore.setMode(prevDataMode);
            this.lookupStore.setMode(prevLookupMode);
            this.recordStore.truncate(destDataPos);
            this.lookupStore.truncate(writePos);
        } catch (IOException e) {
            throw new RecordStoreException("could not delete record");
        }
    }

    /**
     * A second call keeps the existing queue.
     */
    public final void beginBatch() {
        if (this.pendingIds != null) return;
        this.pendingIds = new Vector();
    }

    /**
     * Does nothing outside a batch; the queue is cleared only after deletion succeeds, so a
     * failure leaves the batch open.
     */
    public final void commitBatch() throws RecordStoreException {
        if (this.pendingIds != null) {
            HeapSort.sort(this.pendingIds, new Ordering2());
            this.deleteRecords(this.pendingIds);
            this.pendingIds = null;
        }
    }

    /**
     * Sets both files to mode 2 when sync is true and 0 otherwise; a failure on one file does not
     * stop the other.
     */
    public final void setSyncMode(boolean sync) {
        int mode = 0;
        if (sync) {
            mode = 2;
        }

        try {
            this.lookupStore.setMode(mode);
        } catch (IOException ignored) {
        }

        try {
            this.recordStore.setMode(mode);
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads only the first 4 bytes of each 12-byte entry, returning ids in index order.
     */
    public final int[] getRecordIds() throws RecordStoreException {
        int[] ids = new int[this.getNumRecords()];
        byte[] headerBytes = new byte[4];
        int pos = 0;
        int index = 0;

        try {
            while (index < ids.length) {
                this.lookupStore.seek(pos);
                this.lookupStore.read(headerBytes);
                ByteArrayInputStream baIn = new ByteArrayInputStream(headerBytes, 0, headerBytes.length);
                DataInputStream dataIn = new DataInputStream(baIn);
                ids[index] = dataIn.readInt();
                pos += 12;
                index++;
            }
        } catch (IOException e) {
            throw new RecordStoreException("could not compile list of record ids");
        }
        return ids;
    }
}
