/*
 * Keeps a record store in two files: a data file holds each record's bytes back to back, and a
 * lookup file holds one 12-byte entry per record (id, data offset, length), appended in step with
 * the data. Single-record reads go through a RecordEnumerator over the lookup file, kept in
 * cachedEnumeration. The enumerator handed out by enumerate is kept in currentEnumeration, and
 * getRecord checks it first. Adding appends to both files. Resizing a record moves the rest of the
 * data file and rewrites the offsets of later entries, and prefetch deletes entries by compacting
 * both files in one pass. After data moves, both cursors are dropped so no stale offset is read.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

public final class DualRecordStore extends RmsStore
{
  /**
   * Used only in compact's error message; file names are built from storePrefix plus this name.
   */
  private String storeName;
  /**
   * Prepended to each file name; null becomes "", so the files are named name + "_store" and name
   * + "_lookup".
   */
  private String storePrefix;

  /**
   * Holds every record's bytes back to back; lookupFile holds the 12-byte entries that index it.
   */
  private FileBuffer dataFile;
  private FileBuffer lookupFile;

  /**
   * Id given to the last added record; -1 means not yet known, so the next addRecord scans the
   * lookup file once to find it.
   */
  private int lastRecordId = -1;

  /**
   * The enumerator handed out by enumerate; getRecord reads from it first when it sits on the
   * requested id.
   */
  private RecordEnumerator currentEnumeration = null;
  /**
   * Internal cursor that findRecord creates lazily and setRecord uses for the found entry's offset
   * and position; set to null whenever a change may have moved entries.
   */
  private RecordEnumerator cachedEnumeration = null;
  /**
   * Ids collected for afterWrite, which deletes them in one prefetch pass; null means nothing is
   * pending.
   */
  private Vector pendingRecords = null;

  public DualRecordStore(String prefix, String name, boolean autoSave, int cacheSize) throws RecordStoreException
  {
    this.dataFile = null;
    this.lookupFile = null;

    this.storeName = name;
    this.storePrefix = prefix;
    if(this.storePrefix == null)
    {
      this.storePrefix = "";
    }

    // A negative size selects 300 for the data file's cache; the lookup file always uses 300.
    int storeCacheSize = cacheSize;
    if(cacheSize < 0)
    {
      storeCacheSize = 300;
    }

    try
    {
      // Both files are opened with mode 3 and then set to cache mode 2, the same mode
      // setAutoSave(true) selects.
      this.dataFile = new FileBuffer(this.storePrefix + this.storeName + "_store", 3, autoSave);
      this.dataFile.release();
      this.dataFile.cacheSize = storeCacheSize;
      this.dataFile.setCacheMode(2);

      this.lookupFile = new FileBuffer(this.storePrefix + this.storeName + "_lookup", 3, autoSave);
      this.lookupFile.release();
      this.lookupFile.cacheSize = 300;
      this.lookupFile.setCacheMode(2);
      return;
    }
    catch(Exception e)
    {
      // Whichever file was opened before the failure is closed, close errors are ignored, and a
      // RecordStoreException replaces the cause.
      if(this.dataFile != null)
      {
        try
        {
          this.dataFile.close();
        }
        catch(Exception e2) {}
      }

      if(this.lookupFile != null)
      {
        try
        {
          this.lookupFile.close();
        }
        catch(Exception e2) {}
      }

      throw new RecordStoreException();
    }
  }

  /**
   * Closes the store before throwing on any mismatch or read error, so a failed check leaves it
   * unusable; with no records only an empty data file passes.
   */
  public final void validate() throws RecordStoreException
  {
    try
    {
      // getNumRecords throws ErrorCodeException when the lookup size is not a multiple of 12; the
      // generic catch turns that into a RecordStoreException as well.
      int numRecords = getNumRecords();
      if(numRecords == 0)
      {
        if(this.dataFile.fileSize != 0)
        {
          throw new RecordStoreException();
        }
      }
      else
      {
        // The last lookup entry must end exactly at the end of the data file
        byte[] lookupEntryBytes = new byte[12];
        this.lookupFile.seek(this.lookupFile.fileSize - 12);
        this.lookupFile.read(lookupEntryBytes);

        ByteStream lookupStream = new ByteStream(lookupEntryBytes);
        lookupStream.readInt();
        // The first int is the id and is skipped; for example offset 90 plus length 10 gives 100,
        // which must equal the data file size.
        int dataEnd = lookupStream.readInt() + lookupStream.readInt();

        if(dataEnd != this.dataFile.fileSize)
        {
          throw new RecordStoreException();
        }
      }
    }
    catch(RecordStoreException rs)
    {
      closeRecordStore();
      throw new RecordStoreException();
    }
    catch(Exception e)
    {
      closeRecordStore();
      throw new RecordStoreException();
    }
  }

  /**
   * Drops both cursors so the next lookup starts a fresh enumerator; setRecord and prefetch call
   * it after moving data.
   */
  public final void onOpened()
  {
    this.currentEnumeration = null;
    this.cachedEnumeration = null;
  }

  // Sum of the lookup and data file sizes
  public final long getLastModified()
  {
    // A same-length update in setRecord leaves this value unchanged.
    long lastModified = this.lookupFile.fileSize + this.dataFile.fileSize;
    return lastModified;
  }

  /**
   * Attempts both deletions even if the first fails, then throws once if either failed.
   */
  public static void deleteRecordStore(String name) throws RecordStoreException
  {
    boolean failed = false;
    name = PathUtil.toFileUrl(name);

    try
    {
      String target = name + "_store";
      FileUtil.deleteAndGetSize(target);
    }
    catch(Exception e) { failed = true; }

    try
    {
      String target = name + "_lookup";
      FileUtil.deleteAndGetSize(target);
    }
    catch(Exception e) { failed = true; }

    if(failed) throw new RecordStoreException();
  }

  public final void closeRecordStore() throws RecordStoreException
  {
    try
    {
      // Flush errors are ignored so the files still get closed.
      flush();
    }
    catch(IOException e) {}

    // Each field is set to null only when its close succeeds; after a full close, any further call
    // on this store meets null files.
    boolean failed = false;
    try
    {
      this.lookupFile.close();
      this.lookupFile = null;
    }
    catch(IOException e) { failed = true; }

    try
    {
      this.dataFile.close();
      this.dataFile = null;
    }
    catch(IOException e) { failed = true; }

    if(failed) throw new RecordStoreException();
  }

  public final byte[] readBytes(int position, int length) throws IOException
  {
    this.dataFile.seek(position);
    byte[] data = new byte[length];
    this.dataFile.read(data);
    return data;
  }

  public final void flush() throws IOException
  {
    this.dataFile.flush();
    this.lookupFile.flush();
  }

  /**
   * An already matching cursor answers without I/O; otherwise it is repositioned and its next
   * element's data is returned. No element, null data or an I/O error all throw, so the result is
   * never null.
   */
  private byte[] findRecord(int recordId, boolean flag, RecordFilter filter) throws RecordStoreException
  {
    try
    {
      if(this.cachedEnumeration == null)
      {
        this.cachedEnumeration = new RecordEnumerator(this.lookupFile, this, false, recordId, filter);
      }

      if(this.cachedEnumeration.recordId == recordId)
      {
        return this.cachedEnumeration.data;
      }

      this.cachedEnumeration.reposition(recordId, false);
      if(this.cachedEnumeration.hasNextElement())
      {
        byte[] data = this.cachedEnumeration.data;
        if(data == null) throw new RecordStoreException();
        return data;
      }
    }
    catch(IOException e)
    {
      throw new RecordStoreException();
    }

    throw new RecordStoreException();
  }

  /**
   * Prefers the enumerate cursor's data when it sits on recordId, otherwise searches with
   * findRecord; a zero-length record comes back as null rather than an empty array.
   */
  public final byte[] getRecord(int recordId) throws RecordStoreException
  {
    byte[] data = null;

    if(this.currentEnumeration != null && this.currentEnumeration.recordId == recordId)
    {
      data = this.currentEnumeration.data;
    }

    if(data == null)
    {
      data = findRecord(recordId, false, null);
    }

    if(data != null && data.length == 0)
    {
      return null;
    }

    return data;
  }

  public final int getNumRecords()
  {
    // Each entry is 12 bytes, so a 36-byte lookup file holds 3 records; any remainder means a
    // damaged file and raises error 60005.
    int size = this.lookupFile.fileSize;
    int count = size / 12;

    if(count * 12 != size)
    {
      throw new ErrorCodeException(60005);
    }

    return count;
  }

  /**
   * Besides writing, the cached cursor's data is replaced so findRecord returns the new bytes
   * without rereading.
   */
  private void writeRecordData(int position, byte[] data) throws IOException
  {
    this.dataFile.seek(position);
    this.dataFile.write(data);

    if(this.cachedEnumeration != null)
    {
      this.cachedEnumeration.data = data;
    }
  }

  // Rewrites the current entry, then shifts the data offsets of all following entries by delta
  private void updateLookupChain(int delta, int recordId, int offset, int length) throws IOException
  {
    // cachedEnumeration must still sit on the changed entry found by findRecord, since its
    // recordPosition says where the rewritten entry goes.
    writeLookupEntry(this.cachedEnumeration.recordPosition, recordId, offset, length);

    // After the rewind with target -2, the loop rewrites each entry the cursor yields with its
    // offset moved by delta; for example a delta of 10 moves 120 to 130.
    this.cachedEnumeration.targetId = -2;
    this.cachedEnumeration.rewind();

    while(this.cachedEnumeration.hasNextElement())
    {
      int pos = this.cachedEnumeration.recordPosition;
      int newOffset = this.cachedEnumeration.dataOffset + delta;
      writeLookupEntry(pos, this.cachedEnumeration.recordId, newOffset, this.cachedEnumeration.dataLength);
    }
  }

  // Writes data at start and moves the tail of the file back by length bytes to make room
  private void shiftData(FileBuffer file, int start, int length, byte[] data, int dataStart, int chunk) throws IOException
  {
    // Buffers are at least length bytes, so each chunk written at writePos ends before the next
    // unread byte; growth of 10 with chunk 300 uses 300-byte buffers.
    int bufSize = length;
    if(bufSize < chunk)
      bufSize = chunk;

    byte[] readBuf = new byte[bufSize];
    byte[] writeBuf = new byte[bufSize];

    // readPos is the record's old end and writePos is where that byte must go. Example: a record
    // at 100 growing from 20 to 30 bytes in a 200-byte file gives writePos 130, readPos 120 and
    // endPos 210.
    int writePos = start + dataStart;
    int readPos = writePos - length;
    int fileSize = file.fileSize;
    int endPos = fileSize + length;
    // When the record is last, readPos equals fileSize and only the new bytes are written.
    boolean needsMove = readPos < fileSize;
    int bytesRead = 0;
    int bytesWritten = 0;
    int available = Math.min(readBuf.length, fileSize - readPos);

    // The first tail chunk is read before the new bytes are written, because those bytes overwrite
    // it; in the example bytes 120 to 199 are saved.
    if(needsMove)
    {
      file.seek(readPos);
      bytesWritten = file.read(readBuf, 0, available);
      readPos += bytesWritten;
    }

    if(file == this.dataFile)
    {
      writeRecordData(start, data);
    }
    else if(file == this.lookupFile)
    {
      this.lookupFile.seek(start);
      this.lookupFile.write(data);
    }

    if(needsMove)
    {
      // Each pass reads the next chunk before writing the previous one, then swaps buffers; in the
      // example the second pass reads nothing and writes the saved 80 bytes at 130, reaching 210.
      while(writePos < endPos)
      {
        if(readPos < fileSize)
        {
          file.seek(readPos);
          bytesRead = file.read(writeBuf, 0, Math.min(writeBuf.length, fileSize - readPos));
        }
        else
        {
          bytesRead = 0;
        }

        readPos += bytesRead;
        file.seek(writePos);
        file.write(readBuf, bytesWritten);

        writePos += bytesWritten;
        bytesWritten = bytesRead;

        byte[] tmp = readBuf;
        readBuf = writeBuf;
        writeBuf = tmp;
      }
    }
  }

  /**
   * Replaces record recordId with newLength bytes taken from data at dataStart, keeping later
   * records contiguous by moving the data file's tail and fixing later offsets.
   */
  public final void setRecord(int recordId, byte[] data, int dataStart, int newLength) throws RecordStoreException
  {
    try
    {
      data = copyRange(data, dataStart, newLength);
      byte[] oldData = findRecord(recordId, true, null);
      int oldLength = oldData.length;
      // A positive delta shrinks the record, a negative one grows it; for example old 20 and new
      // 12 give 8.
      int delta = oldLength - newLength;
      int recordOffset = this.cachedEnumeration.dataOffset;

      if(delta > 0)
      {
        writeRecordData(recordOffset, data);

        // The tail is copied down from the old end to the new end in 300-byte chunks, with reads
        // staying ahead of writes; in the example every later record moves down 8 bytes.
        int readPos = recordOffset + oldLength;
        int writePos = recordOffset + newLength;
        byte[] shiftBuf = new byte[300];

        while(true)
        {
          if(readPos >= this.dataFile.fileSize)
            break;
          this.dataFile.seek(readPos);
          int bytesRead = this.dataFile.read(shiftBuf);
          readPos += bytesRead;
          this.dataFile.seek(writePos);
          this.dataFile.write(shiftBuf, bytesRead);

          writePos += bytesRead;
        }

        // Offsets move by -8 in the example, then the file is cut by 8 so its end matches the last
        // entry, as validate expects.
        updateLookupChain(-delta, recordId, recordOffset, newLength);
        this.dataFile.setLength(this.dataFile.fileSize - delta);
        // Dropped because updateLookupChain has walked the cursor through the entries.
        this.cachedEnumeration = null;
      }
      else if(delta < 0)
      {
        // Growth: the tail moves up by -delta bytes and the new bytes go in at recordOffset.
        shiftData(this.dataFile, recordOffset, -delta, data, newLength, 300);
        updateLookupChain(-delta, recordId, recordOffset, newLength);
      }
      else
      {
        writeRecordData(recordOffset, data);
        // With no bytes moved, the enumerate cursor keeps its place and only its data is
        // refreshed.
        if(this.currentEnumeration != null && this.currentEnumeration.recordId == recordId)
        {
          this.currentEnumeration.data = data;
        }
      }

      // Any size change moves later data, so both cursors are cleared.
      if(delta != 0)
      {
        onOpened();
      }
    }
    catch(IOException e)
    {
      throw new RecordStoreException();
    }
  }

  // A lookup entry is 12 bytes: record id, data offset, data length
  private static byte[] encodeLookupEntry(int recordId, int offset, int length)
  {
    ByteStream stream = new ByteStream(12);
    stream.writeInt(recordId);
    stream.writeInt(offset);
    stream.writeInt(length);
    return stream.toByteArray();
  }

  // Returns length bytes of data starting at offset
  private static byte[] copyRange(byte[] data, int offset, int length)
  {
    byte[] result = new byte[length];
    // With length 0, data is not touched and an empty array results.
    if(length > 0)
    {
      System.arraycopy(data, offset, result, 0, length);
    }
    return result;
  }

  private void writeLookupEntry(int position, int recordId, int offset, int length) throws IOException
  {
    byte[] data = encodeLookupEntry(recordId, offset, length);
    this.lookupFile.seek(position);
    this.lookupFile.write(data);
  }

  /**
   * Appends the bytes at the end of the data file and a matching entry at the end of the lookup
   * file, and returns the new id.
   */
  public final int addRecord(byte[] data, int offset, int length) throws RecordStoreException
  {
    // The lookup file grows, so the cached cursor is dropped.
    this.cachedEnumeration = null;

    try
    {
      if(this.lastRecordId >= 0)
      {
        this.lastRecordId++;
      }
      else
      {
        // First add since opening or compact: the id is the last id the scan yields plus one, so
        // an empty store gives 1.
        this.lastRecordId = 0;
        RecordEnumerator enumeration = new RecordEnumerator(this.lookupFile, this, true, -2, null);
        while(enumeration.hasNextElement())
        {
          this.lastRecordId = enumeration.recordId;
        }
        this.lastRecordId++;
      }

      // Both positions are the current file ends, so the entry records the data's own offset.
      int dataPos = this.dataFile.fileSize;
      int lookupPos = this.lookupFile.fileSize;

      this.dataFile.seek(dataPos);
      this.dataFile.write(copyRange(data, offset, length));

      writeLookupEntry(lookupPos, this.lastRecordId, dataPos, length);
    }
    catch(IOException e)
    {
      throw new RecordStoreException(e.toString());
    }

    return this.lastRecordId;
  }

  /**
   * Only unsorted enumeration is served, and any sort object throws; the new enumerator also
   * becomes the cursor that getRecord checks first.
   */
  public final RecordEnumeration2 enumerate(RecordFilter filter, Object sort, boolean forward) throws RecordStoreException
  {
    if(sort != null)
    {
      throw new RecordStoreException();
    }

    // Cleared first so a failed creation leaves no stale cursor.
    this.currentEnumeration = null;

    try
    {
      this.currentEnumeration = new RecordEnumerator(this.lookupFile, this, false, -1, filter);
    }
    catch(IOException e)
    {
      throw new RecordStoreException();
    }

    return this.currentEnumeration;
  }

  /**
   * Truncates both files, removing every record; resetting lastRecordId makes the next add rescan
   * and start ids at 1.
   */
  public final void compact() throws RecordStoreException
  {
    try
    {
      this.lookupFile.setLength(0);
      this.dataFile.setLength(0);
      this.lastRecordId = -1;
    }
    catch(IOException e)
    {
      throw new RecordStoreException("could not delete all records, store: " + this.storeName);
    }
  }

  // Removes the given record ids, copying the remaining records down in both files
  public final void prefetch(Vector ids) throws RecordStoreException
  {
    if(ids.size() <= 0) return;

    // Works on a copy so the caller's vector is left unchanged; each matched id is removed from
    // the copy, so ids left over afterwards were not found.
    Vector remaining = new Vector();
    for(int i = 0; i < ids.size(); i++)
    {
      remaining.addElement(ids.elementAt(i));
    }

    // Entries and data move, so the cursors are dropped; both files switch to cache mode 1 for the
    // pass and get their modes back after the flush.
    onOpened();
    int savedDataMode = this.dataFile.mode;
    int savedLookupMode = this.lookupFile.mode;

    try
    {
      this.dataFile.setCacheMode(1);
      this.lookupFile.setCacheMode(1);

      HeapSorter.sort(remaining, IntegerComparator.INSTANCE);

      int lookupReadPos = 0;
      int lookupWritePos = 0;
      int dataWritePos = 0;
      int lookupFileSize = this.lookupFile.fileSize;
      byte[] entryBuf = new byte[12];

      // One pass with separate read and write positions lets kept entries slide down over deleted
      // ones. Example: ids 1 (0,10), 2 (10,5), 3 (15,8); deleting 2 puts 3 at offset 10, for a
      // data size of 18 and a lookup size of 24.
      while(lookupReadPos < lookupFileSize)
      {
        this.lookupFile.seek(lookupReadPos);
        int bytesRead = this.lookupFile.read(entryBuf);
        lookupReadPos += bytesRead;

        ByteStream entryStream = new ByteStream(entryBuf);
        Integer id = Integer.valueOf(entryStream.readInt());
        int dataOffset = entryStream.readInt();
        int length = entryStream.readInt();

        // Only one occurrence is removed from the copy per match, so each listed id deletes one
        // entry.
        int idx = remaining.indexOf(id);
        if(idx >= 0)
        {
          remaining.removeElementAt(idx);
          continue;
        }

        entryBuf = encodeLookupEntry(id.intValue(), dataWritePos, length);
        this.dataFile.seek(dataOffset);
        byte[] dataBuf = new byte[length];
        int dataRead = this.dataFile.read(dataBuf);

        this.dataFile.seek(dataWritePos);
        this.dataFile.writeBuffered(dataBuf, dataRead, false);
        dataWritePos += length;

        this.lookupFile.seek(lookupWritePos);
        this.lookupFile.writeBuffered(entryBuf, entryBuf.length, false);
        lookupWritePos += bytesRead;
      }

      this.dataFile.flush();
      this.lookupFile.flush();
      this.dataFile.setCacheMode(savedDataMode);
      this.lookupFile.setCacheMode(savedLookupMode);

      // The files are cut to the compacted sizes after flushing.
      this.dataFile.setLength(dataWritePos);
      this.lookupFile.setLength(lookupWritePos);
    }
    catch(IOException e)
    {
      throw new RecordStoreException();
    }

    // Found ids are already deleted when this throws for the ones that were not found.
    if(remaining.size() > 0)
    {
      throw new InvalidRecordIDException("not all records deleted");
    }
  }

  public final void beforeWrite()
  {
    if(this.pendingRecords != null)
      this.pendingRecords = new Vector();
  }

  /**
   * Sorts the collected ids, deletes them in one prefetch pass, then clears the list.
   */
  public final void afterWrite() throws RecordStoreException
  {
    if(this.pendingRecords != null)
    {
      HeapSorter.sort(this.pendingRecords, IntegerComparator.INSTANCE);
      prefetch(this.pendingRecords);
      this.pendingRecords = null;
    }
  }

  /**
   * Uses mode 2 when autoSave is set and 0 otherwise; a failure on one file is ignored and the
   * other is still set.
   */
  public final void setAutoSave(boolean autoSave)
  {
    int cacheMode = 0;
    if(autoSave)
    {
      cacheMode = 2;
    }

    try
    {
      this.lookupFile.setCacheMode(cacheMode);
    }
    catch(IOException e) {}

    try
    {
      this.dataFile.setCacheMode(cacheMode);
    }
    catch(IOException e) {}
  }

  /**
   * Reads only the 4-byte id at the start of each 12-byte entry, in lookup file order.
   */
  public final int[] getRecordIds() throws RecordStoreException
  {
    int numRecords = getNumRecords();
    int[] ids = new int[numRecords];
    int readPos = 0;
    byte[] buf = new byte[4];

    try
    {
      for(int i = 0; i < ids.length; i++)
      {
        this.lookupFile.seek(readPos);
        this.lookupFile.read(buf);

        ByteStream stream = new ByteStream(buf);
        ids[i] = stream.readInt();

        readPos += 12;
      }
    }
    catch(IOException e)
    {
      throw new RecordStoreException();
    }

    return ids;
  }
}
