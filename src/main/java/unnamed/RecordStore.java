/*
 * Keeps variable-length records in two files: "<name>_store" holds the record bytes back to back,
 * and "<name>_lookup" holds one 12-byte entry per record (id, byte offset in the store file, size)
 * written as three big-endian ints. addRecord appends to both files. getRecord and setRecord find
 * entries through a cached RecordEnumerator over the lookup file; setRecord shifts the following
 * bytes and rewrites offsets when a record changes size. Deletions run either at once or, between
 * beginDeferredDeletes and commitDeferredDeletes, are queued and applied in one compaction pass by
 * deleteRecords. The cached enumerators are cleared whenever offsets move.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordFilter;

public final class RecordStore {
	/**
	 * whether the store is open
	 */
	public boolean isOpen = false;

	/**
	 * cursor
	 */
	private RecordEnumerator enumerator = null;

	/**
	 * pendingDeletion
	 */
	private Vector pendingDeletes = null;

	/**
	 * name
	 */
	public String name;

	/**
	 * reset
	 */
	public final void resetCursors() {
		// Dropping both caches makes the next lookup scan the index again, which is needed after
		// offsets have moved.
		enumerator = null;
		recordCursor = null;
	}


	/**
	 * m_lastRecordId
	 */
	private int lastRecordId = -1;

	/**
	 * record file
	 */
	private FileAccess recordStore;

	/**
	 * lookup file
	 */
	private FileAccess lookupStore;

	/**
	 * cache
	 */
	private RecordEnumerator recordCursor = null;



	/**
	 * Both files are opened with the same mode and exclusivity. The record file gets the caller's
	 * cache size and the lookup file a fixed 300. If the lookup file fails to open, the record
	 * file already opened is closed and the IOException becomes a LibraryException.
	 */
	private RecordStore(String libraryName, boolean exclusive, boolean create, int cacheSize) throws LibraryException {
		name = libraryName;
		int mode;
		if (create) {
			mode = 2;
		} else {
			mode = 3;
		}
		try {
			recordStore = new FileAccess(name + "_store", mode, exclusive);
			recordStore.cacheSize = cacheSize;
			recordStore.setMode(2);
			lookupStore = new FileAccess(name + "_lookup", mode, exclusive);
			lookupStore.cacheSize = 300;
			lookupStore.setMode(2);
			isOpen = true;
		} catch (IOException e) {
			e.printStackTrace();
			if (recordStore != null) {
				try {
					recordStore.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				recordStore = null;
			}
			throw new LibraryException("could not open file " + name);
		}
	}

	/**
	 * @return size
	 */
	public final long getTotalSize() {
		long size;
		int lookupSize = lookupStore.size, storeSize = recordStore.size;
		size = lookupSize + storeSize;
		new StringBuffer().append("m_name ").append(lookupSize).append(" ").append(storeSize)
				.toString();
		return size;
	}

	/**
	 * 
	 * @param libraryName
	 * @param exclusive
	 * @param cacheSize
	 * @return store
	 * @throws LibraryException
	 */
	public static RecordStore open(String libraryName, boolean exclusive,
			int cacheSize) throws LibraryException {
		// Opens without the create flag; the two-argument form below uses a record-file cache of
		// 300.
		return new RecordStore(libraryName, exclusive, false, cacheSize);
	}

	/**
	 * @param libraryName
	 * @param exclusive
	 * @return store
	 * @throws LibraryException
	 */
	public static RecordStore open(String libraryName, boolean exclusive)
			throws LibraryException {
		return new RecordStore(libraryName, exclusive, false, 300);
	}

	/**
	 * Delete recordstore.
	 * 
	 * @param libraryName
	 * @throws LibraryException
	 */
	public static void delete(String libraryName) throws LibraryException {
		// Opens the pair with the create flag only so that both files can then be deleted.
		RecordStore store = new RecordStore(libraryName, false, true, 300);
		store.deleteStores();
	}

	/**
	 * Delete sub stores.
	 * 
	 * @throws LibraryException
	 */
	private void deleteStores() throws LibraryException {
		boolean isErrorOccured = false;
		try {
			lookupStore.delete();
			lookupStore = null;
		} catch (IOException e) {
			e.printStackTrace();
			isErrorOccured = true;
		}
		try {
			recordStore.delete();
			recordStore = null;
		} catch (IOException e) {
			e.printStackTrace();
			isErrorOccured = true;
		}
		if (isErrorOccured) {
			throw new LibraryException("could not delete db " + name);
		}
		isOpen = false;
	}

	/**
	 * @throws LibraryException
	 */
	public final void close() throws LibraryException {
		new StringBuffer().append("closeRecordStore ").append(name).toString();
		// The store is marked closed before the flush, and a failed flush is logged, the close
		// goes on and the failure is reported at its end.
		isOpen = false;
		boolean isErrorOccurred = false;
		try {
			flush();
		} catch (IOException e) {
			isErrorOccurred = true;
			e.printStackTrace();
		}
		try {
			// Both files are closed even if the other fails; a field is nulled only when its close
			// succeeded.
			lookupStore.close();
			lookupStore = null;
		} catch (IOException e2) {
			isErrorOccurred = true;
			e2.printStackTrace();
		}
		try {
			recordStore.close();
			recordStore = null;
		} catch (IOException e1) {
			isErrorOccurred = true;
			e1.printStackTrace();
		}
		if (isErrorOccurred) {
			throw new LibraryException("could not close store " + name);
		}
	}

	/**
	 * @param offset
	 * @param length
	 * @return data
	 * @throws IOException
	 */
	public final byte[] readBytes(int offset, int length) throws IOException {
		recordStore.seek(offset);
		byte data[] = new byte[length];
		recordStore.read(data);
		return data;
	}

	/**
	 * @throws IOException
	 */
	public final void flush() throws IOException {
		recordStore.flush();
		lookupStore.flush();
	}

	/**
	 * @param recordId
	 * @param newRecord
	 * @param filter
	 * @return record
	 * @throws LibraryException
	 */
	private byte[] findRecord(int recordId, boolean newRecord,
			RecordFilter filter) throws LibraryException {
		try {
			byte[] data = null;
			if (recordCursor == null) {
				recordCursor = new RecordEnumerator(lookupStore, this,
						false, recordId, filter);
			}
			if (recordCursor.recordId == recordId) {
				data = recordCursor.data;
				return data;
			} else {
				recordCursor.moveTo(recordId, false);
			}
			if (recordCursor.next()) {
				data = recordCursor.data;
				if (data == null) {
					throw new LibraryException("record " + recordId
							+ " not found");
				}
			} else {
				System.out.println("not found, throw an exception");
				throw new LibraryException("invalid record id " + recordId);
			}
			return data;
		} catch (IOException e) {
			e.printStackTrace();
		}
		throw new LibraryException("invalid record id " + recordId);
	}

	/**
	 * @param recordId
	 * @return record
	 * @throws LibraryException
	 */
	public final byte[] getRecord(int recordId) throws LibraryException {
		new StringBuffer().append("[").append(name).append("] getRecord ").append(recordId)
				.toString();
		// Serves a record that is current in an ongoing enumeration without disturbing
		// recordCursor.
		if (enumerator != null) {
			if (enumerator.recordId == recordId) {
				return enumerator.data;
			}
		}
		return findRecord(recordId, false, null);
	}

	/**
	 * @return number of records
	 */
	public final int getNumRecords() {
		int numRecords;
		// For example, a 120-byte lookup file holds 10 records.
		numRecords = lookupStore.size / 12;
		return numRecords;
	}

	/**
	 * @param p
	 * @param record
	 * @throws IOException
	 */
	private void writeRecord(int p, byte[] record) throws IOException {
		recordStore.seek(p);
		recordStore.write(record);
		// Keeps the cursor's cached bytes in step, so a repeated findRecord returns the new
		// content.
		if (recordCursor != null) {
			recordCursor.data = record;
		}
	}

	/**
	 * @param delta
	 * @param recordId
	 * @param p
	 * @param actualSize
	 */
	private void updateIndexOffsets(int delta, int recordId, int p,
			int actualSize) throws IOException {
		writeIndexEntry(recordCursor.entryOffset, recordId, p, actualSize);
		recordCursor.targetId = -2;
		recordCursor.reset();
		while (recordCursor.next()) {
			int entryOffset = recordCursor.entryOffset;
			int recordOffset = recordCursor.offset;
			writeIndexEntry(entryOffset, recordCursor.recordId, recordOffset
					+ delta, recordCursor.size);
		}
	}

	/**
	 * @param file
	 * @param p
	 * @param oldSize
	 * @param record
	 * @param newSize
	 * @param blockSize
	 * @throws IOException
	 */
	private void moveData(FileAccess file, int p, int oldSize, byte[] record,
			int newSize, int blockSize) throws IOException {
		int length = oldSize;
		if (length < blockSize) {
			// Buffers at least as long as the shift keep each written chunk from reaching bytes
			// that have not been read yet.
			length = blockSize;
		}
		byte[] buffer0 = new byte[length];
		byte[] buffer1 = new byte[length];
		byte[] t;
		int q = p + newSize;
		int r = q - oldSize;
		int size = file.size;
		int rLimit = size + oldSize;
		boolean readBuffers = r < size;
		int count = 0;
		// The first chunk after the old record is read before the new record is written over it;
		// when the record ends the file, nothing follows and only the record is written.
		if (readBuffers) {
			file.seek(r);
			count = file.read(buffer0);
			r += count;
		}
		// The record file goes through writeRecord so the cursor's cached data is updated too.
		if (file == recordStore) {
			writeRecord(p, record);
		} else if (file == lookupStore) {
			lookupStore.seek(p);
			lookupStore.write(record);
		}
		if (readBuffers) {
			while (q < rLimit) {
				int numRead;
				// The next chunk is read before the current one is written, swapping the two
				// buffers; past the end of file the read count is 0, which ends the last write.
				if (r < size) {
					file.seek(r);
					numRead = file.read(buffer1);
				} else {
					numRead = 0;
				}
				r += numRead;
				file.seek(q);
				file.write(buffer0, count);
				q += count;
				count = numRead;
				t = buffer0;
				buffer0 = buffer1;
				buffer1 = t;
			}
		}
	}

	/**
	 * @param recordId
	 * @param newRecord
	 * @param actualSize
	 * @throws LibraryException
	 */
	public final void setRecord(int recordId, byte[] newRecord,
			int actualSize) throws LibraryException {
		try {
			new StringBuffer().append("[").append(name).append("] setRecord called ")
					.append(recordId).toString();
			byte[] oldRecord = findRecord(recordId, true, null);
			int oldSize = oldRecord.length;
			int delta = oldSize - actualSize;
			int p = recordCursor.offset;
			if (delta > 0) {
				writeRecord(p, newRecord);
				int q = p + oldSize, r = p + actualSize;
				byte[] buffer = new byte[300];
				while (q < recordStore.size) {
					recordStore.seek(q);
					int numRead = recordStore.read(buffer);
					q += numRead;
					recordStore.seek(r);
					recordStore.write(buffer, numRead);
					r += numRead;
				}
				// Offsets are fixed before truncating; the cursor is then dropped because the
				// positions it holds are stale.
				updateIndexOffsets(-delta, recordId, p, actualSize);
				recordStore.setLength(recordStore.size - delta);
				recordCursor = null;
			} else if (delta < 0) {
				moveData(recordStore, p, -delta, newRecord, actualSize,
						300);
				updateIndexOffsets(-delta, recordId, p, actualSize);
			} else {
				writeRecord(p, newRecord);
				// An equal size leaves every offset valid, so recordCursor is kept and only the
				// enumeration cache is cleared.
				enumerator = null;
			}
			if (delta != 0) {
				resetCursors();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new LibraryException("setRecord failed");
		}
	}

	/**
	 * @param recordId
	 * @param p
	 * @param size
	 * @return entry
	 * @throws IOException
	 */
	private static byte[] packIndexEntry(int recordId, int p, int size)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(recordId);
		out.writeInt(p);
		out.writeInt(size);
		byte[] newLookupEntry = bytes.toByteArray();
		return newLookupEntry;
	}

	/**
	 * @param q
	 * @param recordId
	 * @param p
	 * @param newSize
	 * @throws IOException
	 */
	private void writeIndexEntry(int q, int recordId, int p, int newSize)
			throws IOException {
		byte[] newLookupEntry = packIndexEntry(recordId, p, newSize);
		lookupStore.seek(q);
		lookupStore.write(newLookupEntry);
	}

	/**
	 * @param recordData
	 * @param numBytes
	 * @return recordId
	 * @throws LibraryException
	 */
	public final int addRecord(byte[] recordData, int numBytes)
			throws LibraryException {
		recordCursor = null;
		try {
			int start = 0;
			// The first add takes the id of the last entry visited plus one, so an empty index
			// gives 0 and a last id of 4 gives 5.
			if (lastRecordId >= 0) {
				lastRecordId++;
			} else {
				lastRecordId = 0;
				RecordEnumerator enumerator = new RecordEnumerator(
						lookupStore, this, true, -2, null);
				while (enumerator.next()) {
					lastRecordId = enumerator.recordId;
				}
				lastRecordId++;
			}
			new StringBuffer().append("[").append(name).append("] addRecord append ")
					.append(lastRecordId).toString();
			start = recordStore.size;

			int indexEnd = lookupStore.size;
			recordStore.seek(start);
			recordStore.write(recordData);
			// Both writes go to the current ends of the files, and the entry stores numBytes as
			// the record size.
			writeIndexEntry(indexEnd, lastRecordId, start, numBytes);
		} catch (IOException e) {
			e.printStackTrace();
			throw new LibraryException(e.toString());
		}
		return lastRecordId;
	}

	/**
	 * @param filter
	 * @param comp
	 * @return enumerator
	 */
	public final RecordEnumerator enumerate(RecordFilter filter, Object comp)
			throws LibraryException {
		// Only filtering is supported; any comparator object is rejected.
		if (comp != null) {
			throw new LibraryException("not implemented.");
		}
		enumerator = null;
		try {
			enumerator = new RecordEnumerator(lookupStore, this,
					false, -1, filter);
		} catch (IOException e) {
			e.printStackTrace();
			throw new LibraryException("cannot enumerate records");
		}
		return enumerator;
	}

	/**
	 * Clear records file.
	 * 
	 * @throws LibraryException
	 */
	public final void clearRecords() throws LibraryException {
		try {
			// Both files are truncated to zero and flushed; lastRecordId is left as it is.
			lookupStore.setLength(0);
			lookupStore.flush();
			recordStore.setLength(0);
			recordStore.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw new LibraryException(name + ":could not delete records");
		}
	}

	/**
	 * @param recordId
	 * @throws LibraryException
	 */
	public final void markForDeletion(int recordId) throws LibraryException {
		// With deferred deletion active the id is only queued; otherwise it is deleted at once
		// through a one-element vector.
		if (pendingDeletes != null) {
			new StringBuffer().append("[").append(name).append("] mark ").append(recordId).append(" for deletion")
					.toString();

			pendingDeletes.addElement(new Integer(recordId));
			return;
		}
		Vector pendingDeletes = new Vector();
		pendingDeletes.addElement(new Integer(recordId));
		deleteRecords(pendingDeletes);
	}

	/**
	 * @param pendingDeletes
	 * @throws LibraryException
	 */
	public final void deleteRecords(Vector pendingDeletes)
			throws LibraryException {
		if (pendingDeletes.size() <= 0) {
			return;
		}
		resetCursors();
		int origStoreMode = recordStore.mode;
		int origIndexMode = lookupStore.mode;

		try {
			recordStore.setMode(1);
			lookupStore.setMode(1);
			SortUtil.sort(pendingDeletes, new IdComparator());
			DataInputStream dataInputStream;
			ByteArrayInputStream byteArrayInputStream;
			byte[] entry = new byte[12];
			int newLookupPos = 0;
			int moveTarget = 0;
			int lookupFileSize = lookupStore.size;
			for (int lookupReadOffset = 0; lookupReadOffset < lookupFileSize; ) {
				// read entry
				lookupStore.seek(lookupReadOffset);
				int bytesRead = lookupStore.read(entry);
				lookupReadOffset += bytesRead;
				byteArrayInputStream = new ByteArrayInputStream(entry, 0,
						12);
				dataInputStream = new DataInputStream(
						byteArrayInputStream);
				// remove entries from the pending deletes vector
				Integer recordId = new Integer(dataInputStream.readInt());
				int offset = dataInputStream.readInt();
				int size = dataInputStream.readInt();
				int pendingDeletesIndex;
				// Removing each matched id from the vector means a duplicate entry for the same id
				// is deleted only as often as the id was queued.
				if ((pendingDeletesIndex = pendingDeletes.indexOf(recordId)) >= 0) {
					pendingDeletes.removeElementAt(pendingDeletesIndex);
				} else {
					// move record and index entry
					entry = packIndexEntry(recordId.intValue(),
							newLookupPos, size);
					recordStore.seek(offset);
					byte[] record = new byte[size];
					int numRead = recordStore.read(record);
					recordStore.seek(newLookupPos);
					recordStore.write(record, numRead, false);
					newLookupPos += size;
					lookupStore.seek(moveTarget);
					lookupStore.write(entry, entry.length, false);
					// moveTarget never passes lookupReadOffset, so each entry is read before its
					// slot can be overwritten.
					moveTarget += bytesRead;
				}
			}
			recordStore.flush();
			lookupStore.flush();
			// Data is flushed and the original modes restored before both files are cut to their
			// compacted lengths.
			recordStore.setMode(origStoreMode);
			lookupStore.setMode(origIndexMode);
			recordStore.setLength(newLookupPos);
			lookupStore.setLength(moveTarget);
		} catch (IOException e) {
			e.printStackTrace();
			throw new LibraryException("could not delete record");
		}
	}

	/**
	 * 
	 */
	public final void beginDeferredDeletes() {
		// Calling this again starts a new queue and discards ids already queued.
		pendingDeletes = new Vector();
	}


	/**
	 * @throws LibraryException
	 */
	public final void commitDeferredDeletes() throws LibraryException {
		// Does nothing unless deferred deletion is active; afterwards markForDeletion deletes
		// immediately again.
		if (pendingDeletes != null) {
			SortUtil.sort(pendingDeletes, new IdComparator());
			deleteRecords(pendingDeletes);
			pendingDeletes = null;
		}
	}

	/**
	 * @param doSync
	 */
	public final void setSyncMode(boolean doSync) {
		// Both files get the same mode, and a failure on one is printed without stopping the
		// other.
		int mode = doSync ? 2 : 0;
		try {
			lookupStore.setMode(mode);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			recordStore.setMode(mode);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
