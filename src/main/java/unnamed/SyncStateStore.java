/*
 * Holds pending sync state in memory: a sync time, sets of added, removed, played and rated ids,
 * and maps of added and removed records keyed by id. The state is persisted in the RMS store
 * "SyncStore". save deletes that store and writes seven records in a fixed order: a versioned
 * header with the time, the added and removed id sets, the two record maps, and the played and
 * rating sets. load reads records 1 to 7 back in that order. reset and clearStore return to empty
 * collections with time -1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SyncStateStore {
   public long syncTime;
   private IntSet addedIds;
   private IntSet removedIds;
   /**
    * Maps an Integer id to a TaggedValue; putAdded replaces any earlier entry for the same id.
    */
   private Hashtable addedRecords;
   private Hashtable removedRecords;
   private IntSet playedIds;
   private IntSet ratings;

   public SyncStateStore() {
      this.reset(-1L);
   }

   /**
    * Replaces every collection with a new empty one rather than clearing the existing ones.
    */
   public final void reset(long syncTime) {
      this.syncTime = syncTime;
      this.addedIds = new IntSet(8, -1);
      this.removedIds = new IntSet(8, -1);
      this.addedRecords = new Hashtable();
      this.removedRecords = new Hashtable();
      this.playedIds = new IntSet(2, -1);
      this.ratings = new IntSet(2, -1);
   }

   /**
    * An id counts as added when it is in the id set or has a record entry. hasRemoved checks its
    * two collections the same way.
    */
   public final boolean hasAdded(int id) {
      if(!this.addedIds.contains(id) && !this.addedRecords.containsKey(new Integer(id))) {
         return false;
      } else {
         return true;
      }
   }

   public final boolean hasRemoved(int id) {
      if(!this.removedIds.contains(id) && !this.removedRecords.containsKey(new Integer(id))) {
         return false;
      } else {
         return true;
      }
   }

   public final void markAdded(int id) {
      this.addedIds.add(id);
   }

   public final IntSet.IntIterator addedIterator() {
      return this.addedIds.iterator();
   }

   public final void markRemoved(int id) {
      this.removedIds.add(id);
   }

   public final IntSet.IntIterator removedIterator() {
      return this.removedIds.iterator();
   }

   public final void putAdded(int id, byte kind, long expiry) {
      // The id is stored in the TaggedValue's type field, which writeRecordMap later writes out as
      // the id.
      this.addedRecords.put(new Integer(id), new TaggedValue(id, kind, expiry));
   }

   public final Enumeration addedRecordsEnum() {
      return this.addedRecords.elements();
   }

   public final void putRemoved(int id, byte kind, long expiry) {
      this.removedRecords.put(new Integer(id), new TaggedValue(id, kind, expiry));
   }

   public final Enumeration removedRecordsEnum() {
      return this.removedRecords.elements();
   }

   public final void markPlayed(int id) {
      this.playedIds.add(id);
   }

   public final IntSet.IntIterator playedIterator() {
      return this.playedIds.iterator();
   }

   public final boolean hasPlayed() {
      if(this.playedIds.size > 0) {
         return true;
      } else {
         return false;
      }
   }

   public final IntSet.IntIterator ratingsIterator() {
      return this.ratings.iterator();
   }

   public final boolean hasRatings() {
      if(this.ratings.size > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * A missing store and any other store error are both ignored, and memory is reset either way.
    */
   public final void clearStore() {
      try {
         RecordStore.deleteRecordStore("SyncStore");
      } catch (RecordStoreNotFoundException e) {
         ;
      } catch (RecordStoreException e) {
         ;
      }

      this.reset(-1L);
   }

   /**
    * A store that cannot be opened, for example one never saved, leaves the in-memory state
    * unchanged.
    */
   public final void load() throws IOException {
      RecordStore store;
      try {
         store = RecordStore.openRecordStore("SyncStore", false);
      } catch (Exception e) {
         return;
      }

      try {
         try {
            long syncTime = readSyncTime(store.getRecord(1));
            IntSet added = readIdSet(store.getRecord(2));
            IntSet removed = readIdSet(store.getRecord(3));
            Hashtable addedMap = readRecordMap(store.getRecord(4));
            Hashtable removedMap = readRecordMap(store.getRecord(5));
            IntSet played = readIdSet(store.getRecord(6));
            IntSet rated = readIdSet(store.getRecord(7));
            // All seven records are parsed into locals before any field is assigned, so a bad
            // record throws without changing the current state.
            this.syncTime = syncTime;
            this.addedIds = added;
            this.removedIds = removed;
            this.addedRecords = addedMap;
            this.removedRecords = removedMap;
            this.playedIds = played;
            this.ratings = rated;
         } catch (Exception e) {
            // Any failure, including a missing record or a wrong version, surfaces as IOException
            // carrying the cause's text.
            throw new IOException(e.toString());
         }
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
               ;
            }
         }

      }

   }

   /**
    * The header holds an int version, which must be 1, followed by the long time.
    */
   private static long readSyncTime(byte[] bytes) throws IOException {
      DataInputStream stream = null;
      long result = 0L;

      try {
         ByteArrayInputStream input = new ByteArrayInputStream(bytes);
         stream = new DataInputStream(input);
         if(stream.readInt() != 1) {
            throw new IOException("Unsupported sync store version");
         } else {
            long value = stream.readLong();
            stream.close();
            result = value;
            return result;
         }
      } catch (IOException e) {
         FileUtil.closeQuietly(stream);
         throw e;
      }
   }

   /**
    * The format is an int count followed by that many ints. A count larger than the data raises
    * EOFException, which is an IOException.
    */
   private static IntSet readIdSet(byte[] bytes) throws IOException {
      DataInputStream stream = null;
      IntSet set = new IntSet(8, -1);

      try {
         ByteArrayInputStream input = new ByteArrayInputStream(bytes);
         stream = new DataInputStream(input);
         int count = stream.readInt();

         for(int i = 0; i < count; ++i) {
            set.add(stream.readInt());
         }

         stream.close();
         return set;
      } catch (IOException e) {
         FileUtil.closeQuietly(stream);
         throw e;
      }
   }

   /**
    * After an int count, each entry is an int id, a byte kind and a long expiry, 13 bytes in all.
    * A later entry with the same id replaces an earlier one.
    */
   private static Hashtable readRecordMap(byte[] bytes) throws IOException {
      DataInputStream stream = null;
      Hashtable hashtable = new Hashtable();

      try {
         ByteArrayInputStream input = new ByteArrayInputStream(bytes);
         stream = new DataInputStream(input);
         int count = stream.readInt();

         for(int i = 0; i < count; ++i) {
            int id = stream.readInt();
            byte kind = stream.readByte();
            long expiry = stream.readLong();
            hashtable.put(new Integer(id), new TaggedValue(id, kind, expiry));
         }

         stream.close();
         return hashtable;
      } catch (IOException e) {
         FileUtil.closeQuietly(stream);
         throw e;
      }
   }

   /**
    * The old store is deleted first so that the new records get ids 1 to 7 in write order,
    * matching what load reads. A missing store is fine, but other delete errors abort before
    * anything is written. If writing stops part way, only the records already added remain, and a
    * later load throws IOException.
    */
   public final void save() throws IOException {
      RecordStore store = null;

      try {
         RecordStore.deleteRecordStore("SyncStore");
      } catch (RecordStoreNotFoundException e) {
         ;
      } catch (RecordStoreException e) {
         throw new IOException(e.toString());
      }

      try {
         try {
            store = RecordStore.openRecordStore("SyncStore", true);
            byte[] header = this.writeHeader();
            store.addRecord(header, 0, header.length);
            byte[] addedIdsBytes = writeIdSet(this.addedIds);
            store.addRecord(addedIdsBytes, 0, addedIdsBytes.length);
            byte[] removedIdsBytes = writeIdSet(this.removedIds);
            store.addRecord(removedIdsBytes, 0, removedIdsBytes.length);
            byte[] addedRecordsBytes = writeRecordMap(this.addedRecords);
            store.addRecord(addedRecordsBytes, 0, addedRecordsBytes.length);
            byte[] removedRecordsBytes = writeRecordMap(this.removedRecords);
            store.addRecord(removedRecordsBytes, 0, removedRecordsBytes.length);
            byte[] playedIdsBytes = writeIdSet(this.playedIds);
            store.addRecord(playedIdsBytes, 0, playedIdsBytes.length);
            byte[] ratingsBytes = writeIdSet(this.ratings);
            store.addRecord(ratingsBytes, 0, ratingsBytes.length);
         } catch (Exception e) {
            throw new IOException(e.toString());
         }
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
               ;
            }
         }

      }

   }

   private byte[] writeHeader() throws IOException {
      DataOutputStream stream = null;

      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         stream = new DataOutputStream(output);
         // Version 1 must match the check in readSyncTime.
         stream.writeInt(1);
         stream.writeLong(this.syncTime);
         stream.close();
         // Set to null after closing so that the catch block does not close it a second time.
         stream = null;
         return output.toByteArray();
      } catch (IOException e) {
         FileUtil.closeQuietly(stream);
         throw e;
      }
   }

   private static byte[] writeIdSet(IntSet bucketQueue) throws IOException {
      DataOutputStream stream = null;

      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         stream = new DataOutputStream(output);
         // The size written must equal the number of ints the iterator yields, because readIdSet
         // reads exactly that many.
         stream.writeInt(bucketQueue.size);
         IntSet.IntIterator iterator = bucketQueue.iterator();

         while(iterator.hasNext()) {
            stream.writeInt(iterator.next());
         }

         stream.close();
         stream = null;
         return output.toByteArray();
      } catch (IOException e) {
         FileUtil.closeQuietly(stream);
         throw e;
      }
   }

   private static byte[] writeRecordMap(Hashtable map) throws IOException {
      DataOutputStream stream = null;

      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         stream = new DataOutputStream(output);
         stream.writeInt(map.size());
         // Entries are written in Hashtable enumeration order. readRecordMap rebuilds the map by
         // id, so that order does not matter.
         Enumeration enumeration = map.elements();

         while(enumeration.hasMoreElements()) {
            TaggedValue entry;
            int id = (entry = (TaggedValue)enumeration.nextElement()).type;
            byte kind = entry.kind;
            long expiry = entry.expiry;
            stream.writeInt(id);
            stream.writeByte(kind);
            stream.writeLong(expiry);
         }

         stream.close();
         stream = null;
         return output.toByteArray();
      } catch (IOException e) {
         FileUtil.closeQuietly(stream);
         throw e;
      }
   }
}
