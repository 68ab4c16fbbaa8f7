/*
 * A StreamSegment whose constructor still parses the header but leaves data null.
 */
package unnamed;

import java.io.IOException;

public final class SkippableSegment extends StreamSegment {
   public SkippableSegment(FileStore stream, long offset, long end, byte[] buffer, byte type) throws IOException {
      super(stream, offset, end, buffer, type);
   }

   // Skips the segment's data instead of reading it.
   public final void readData(int size) throws IOException {
      if (size > 0) {
         long position = this.stream.position;
         // The stream position advances by size; a non-positive size leaves it where it is.
         this.stream.seek((int)(position + size));
      }
   }
}
