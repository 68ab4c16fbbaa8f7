/*
 * Reads a packed resource stream of keyed records and returns them on demand. load checks a header
 * int and reads an index table into entries, then records the stream position just past the table.
 * getRecord skips forward to a record's absolute offset and reads its bytes. If the stream is
 * already past that offset, it rewinds with mark and reset when supported, otherwise it reopens
 * the stream from resourcePath. Records of kind 1 come back as UTF-8 strings and the rest as byte
 * arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class ResourceStore implements RecordAccess {
   // ChunkHeader entries keyed by record id
   private final Hashtable entries;
   private DataInputStream input;
   private boolean markable;
   private String resourcePath;
   /**
    * Absolute byte offset of the stream; MAX_VALUE until loaded, so any read first rewinds or
    * reopens.
    */
   private int streamPos;
   private int markPos;

   public ResourceStore() {
      this.entries = new Hashtable();
      this.markable = false;
      this.streamPos = Integer.MAX_VALUE;
      this.markPos = 0;
   }

   public ResourceStore(String path, InputStream stream) {
      this.entries = new Hashtable();
      this.markable = false;
      this.streamPos = Integer.MAX_VALUE;
      this.markPos = 0;
      this.resourcePath = path;
      this.load(stream);
   }

   public final void load(InputStream stream) {
      try {
         input = StringUtil.toDataInput(stream);
         int magic;
         // The top three bytes of the header must match a fixed value, and the high nibble of its
         // low byte is the format version, which must be 1.
         if (((magic = input.readInt()) & ~255) != -296924928) {
            throw new AppException2(5);
         }

         byte version;
         if ((version = (byte)(((byte)(magic & 255) & 240) >> 4)) != 1) {
            throw new AppException2(5);
         }

         int length;
         // length is the table's size in bytes, and each entry is two ints (8 bytes), so 24 bytes
         // hold 3 entries.
         int count = (length = input.readInt()) / 8;
         ChunkHeader chunk = null;

         for(int i = 0; i < count; ++i) {
            int id = input.readInt();
            int header;
            // The entry int packs the record kind in its top byte and a 24-bit absolute offset
            // below it.
            byte kind = (byte)((header = input.readInt()) >> 24);
            int len = header & 16777215;
            if (chunk != null) {
               // A record's size is taken as the gap to the next entry's offset. For example,
               // offsets 40 and 100 give the first record 60 bytes. The previous chunk may already
               // be stored in entries and is updated through the same reference.
               chunk.flags = len - chunk.length;
            }

            if ((chunk = new ChunkHeader(id, kind, len)).isValid()) {
               this.entries.put(new Integer(id), chunk);
            }
         }

         // After the 4-byte magic, the 4-byte length and the table, the stream sits at 8 + length.
         // That position is where the mark is placed.
         this.streamPos = 8 + length;
         this.markPos = this.streamPos;
         if (!input.markSupported()) {
            return;
         }

         try {
            input.mark(Integer.MAX_VALUE);
            this.markable = true;
         } catch (Throwable e) {
         }
      } catch (Exception e) {
         throw new AppException2(5);
      }
   }

   public final Object getRecord(int id, boolean b) {
      ChunkHeader chunk;
      if ((chunk = (ChunkHeader)this.entries.get(new Integer(id))) == null) {
         throw new AppException2(1);
      } else {
         try {
            int length = chunk.length;
            // Streams can only skip forward, so a target behind the current position needs a
            // rewind. It tries reset first and falls back to reopening the resource, which starts
            // again at offset 0.
            if (this.streamPos > length) {
               if (this.markable) {
                  try {
                     this.input.reset();
                     this.streamPos = this.markPos;
                  } catch (IOException e) {
                  }
               }

               if (this.streamPos > length) {
                  this.input.close();
                  this.input = StringUtil.toDataInput(StringUtil.getResourceAsStream(this.resourcePath));
                  this.streamPos = 0;
               }
            }

            StringUtil.skipFully(this.input, length - this.streamPos, true);
            int size;
            byte[] data = new byte[size = chunk.flags];
            this.input.readFully(data);
            // Remembers where the read stopped, so a later record further on needs only a forward
            // skip.
            this.streamPos = length + size;
            switch (chunk.kind) {
               case 1:
                  return StringUtil.utf8ToString(data, 0, data.length);
               default:
                  return data;
            }
         } catch (Exception e) {
            throw new AppException2(5);
         }
      }
   }

   public final Enumeration getRecordIds() {
      return this.entries.keys();
   }

   /**
    * Only drops the index entry; the record's bytes stay in the stream, and getRecord for that id
    * then throws.
    */
   public final void deleteRecord(int id) {
      this.entries.remove(new Integer(id));
   }

   public final void close() {
      if (this.input != null) {
         try {
            this.input.close();
         } catch (IOException e) {
            throw new AppException2(0);
         }

         this.input = null;
      }
   }
}
