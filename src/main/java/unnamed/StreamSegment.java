/*
 * Parses a segment in order: seek to offset, read the size field, skip any flag bytes, cap the
 * length, then call readData, which subclasses may override. An offset below 0 skips all reading
 * and leaves data null.
 */
package unnamed;

import java.io.IOException;

/**
 * A length-prefixed block in a FileStore stream. The header is read at the given offset, and the
 * length is then capped so it never runs past end.
 */
public class StreamSegment {
   public int type;
   public byte[] data;
   public FileStore stream;
   private long offset = 0L;
   private long end = 0L;
   private long length = 0L;

   public StreamSegment(FileStore stream, long offset, long end, byte[] buffer, byte type) throws IOException {
      this.type = type;
      this.stream = stream;
      this.offset = offset;
      this.end = end;
      if (offset > -1L) {
         this.readHeader(type);
         this.readData((int)this.length);
      }

   }

   /**
    * Type 2 has a 3-byte size field and other types 4 bytes; types above 3 use 7 bits per size
    * byte, and types up to 3 use 8.
    */
   private void readHeader(int type) throws IOException {
      int bitsPerByte = 7;
      if (type <= 3) {
         bitsPerByte = 8;
      }

      this.stream.seek((int)this.offset);
      int sizeBytes = 4;
      if (type == 2) {
         sizeBytes = 3;
      }

      byte[] sizeField = new byte[sizeBytes];
      this.stream.read(sizeField);
      this.length = ByteUtil.readBigEndian(sizeField, 0, sizeField.length, bitsPerByte);
      if (type > 2) {
         // skip the two flag bytes
         byte[] flags = new byte[2];
         this.stream.read(flags);
      }

      long remaining;
      // Example: with end 100, position 90 after the header and a declared length of 20, the
      // length becomes 10.
      if ((remaining = this.end - this.stream.position) < this.length) {
         (new StringBuffer()).append("this should not happen  ").append(this.length).append(" ").append(remaining).toString();
         this.length = remaining;
      }

   }

   public void readData(int size) throws IOException {
      if (size <= 0) {
         this.data = new byte[0];
      } else {
         this.data = new byte[size];
         this.stream.read(this.data);
      }
   }
}
