/*
 * Accumulates bytes into a 4-byte block and passes each full block to processBlock, counting every
 * byte fed. finish pads with 0x80 and then zeros up to a block boundary, then reports the data
 * length in bits and finishes.
 */
package unnamed;

public abstract class BlockDigest {
   private byte[] block = new byte[4];
   private int blockPos = 0;
   private long byteCount;

   public final void updateByte(byte value) {
      this.block[this.blockPos++] = value;
      if (this.blockPos == this.block.length) {
         this.processBlock(this.block, 0);
         this.blockPos = 0;
      }

      ++this.byteCount;
   }

   public final void update(byte[] data, int offset, int length) {
      int pos = offset;

      int remaining;
      for(remaining = length; this.blockPos != 0 && remaining > 0; --remaining) {
         this.updateByte(data[pos]);
         ++pos;
      }

      // Strictly greater, so an exact last block goes through updateByte instead. Example: 10
      // bytes at blockPos 0 send two blocks directly and buffer 2.
      while(remaining > this.block.length) {
         this.processBlock(data, pos);
         pos += this.block.length;
         remaining -= this.block.length;
         this.byteCount += (long)this.block.length;
      }

      while(remaining > 0) {
         this.updateByte(data[pos]);
         ++pos;
         --remaining;
      }

   }

   public final void finish() {
      // Read before padding, so only data bytes are counted; 6 bytes give 48 bits.
      long bitLength = this.byteCount << 3;
      this.updateByte((byte)-128);

      while(this.blockPos != 0) {
         this.updateByte((byte)0);
      }

      this.processLength(bitLength);
      this.processFinal();
   }

   public void reset() {
      this.byteCount = 0L;
      this.blockPos = 0;

      for(int i = 0; i < this.block.length; ++i) {
         this.block[i] = 0;
      }

   }

   public abstract void processBlock(byte[] data, int offset);

   public abstract void processLength(long bitLength);

   public abstract void processFinal();
}
