/*
 * Wraps an InputStream in a 1024-byte buffer that is refilled only once it is empty, and serves
 * single-byte and bulk reads from it. bufferCount holds the unread bytes left in the buffer and
 * bufferPos the next index to hand out; fillBuffer resets both, and a count of -1 means the last
 * refill got nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BufferedInput extends InputStream {
   private InputStream source;
   private byte[] buffer = new byte[1024];
   // -1 once the source has no more data
   private int bufferCount;
   private int bufferPos = 0;

   public BufferedInput(InputStream source) {
      this.source = source;
      this.bufferCount = -1;
   }

   private void fillBuffer() throws IOException {
      this.bufferPos = 0;
      int filled = 0;

      int added;
      // Keeps reading until the buffer is full or read returns zero or less, so it may wait for
      // more data. bufferCount ends as the total read, e.g. a read of 300 followed by end of
      // stream gives 300, or -1 if the first read got nothing.
      for(this.bufferCount = -1; filled < this.buffer.length; this.bufferCount += added) {
         int count = this.source.read(this.buffer, filled, this.buffer.length - filled);
         if(count <= 0) {
            break;
         }

         filled += count;
         if(this.bufferCount < 0) {
            this.bufferCount = 0;
         }

         added = count;
      }

   }

   public final int read() throws IOException {
      if(this.bufferCount <= 0) {
         this.fillBuffer();
      }

      if(this.bufferCount > 0) {
         --this.bufferCount;
         // Masking gives 0..255, so a byte of -1 comes back as 255 and is not taken for the end
         // marker.
         return this.buffer[this.bufferPos++] & 255;
      } else {
         return -1;
      }
   }

   public final int available() {
      // Counts only the bytes left in the buffer, without asking the source; this is -1 before the
      // first fill and after the end.
      return this.bufferCount;
   }

   public final void close() throws IOException {
      this.source.close();
   }

   public final int read(byte[] data, int offset, int length) throws IOException {
      // Stays -1 until a byte is copied, so a source already at its end yields -1; otherwise,
      // e.g., length 1500 with 1024 buffered and 200 more before the end returns 1224.
      int total = -1;
      if(length == 0) {
         return 0;
      } else {
         while(total < length) {
            if(this.bufferCount <= 0) {
               this.fillBuffer();
            }

            if(this.bufferCount < 0) {
               break;
            }

            if(total == -1) {
               total = 0;
            }

            int chunk = length - total;
            if(chunk > this.bufferCount) {
               chunk = this.bufferCount;
            }

            System.arraycopy(this.buffer, this.bufferPos, data, offset + total, chunk);
            this.bufferPos += chunk;
            this.bufferCount -= chunk;
            total += chunk;
         }

         return total;
      }
   }
}
