/*
 * Combines unsigned bytes into a long with the last byte lowest; each earlier byte is shifted by a
 * further bits places, so {1, 2} with bits 8 gives 258.
 */
package unnamed;

public final class ByteReader {
   private ByteReader() {
   }

   public static long readUnsignedBytes(byte[] data, int offset, int length, int bits) {
      long result = 0L;
      int shift = 0;

      for(int index = length - 1; index >= 0; --index) {
         long value = (long)data[offset + index];
         if (value < 0L) {
            value += 256L;
         }

         result += value * (1L << shift * bits);
         ++shift;
      }

      return result;
   }
}
