/*
 * Stores ints in three groups of slots laid end to end, each as long as the constructor's count,
 * with a parallel flag array marking written slots. getInt and setInt fold a key to a slot the
 * same way; getInt may fall back to group 0 or to slot 0 for unwritten slots, and copy duplicates
 * both arrays.
 */
package unnamed;

public final class IntTable {
   private final int[] values;
   private final boolean[] valid;
   // Byte-packed base offsets of the groups, selected by bits 5 and up of a key
   private final int shifts;

   public IntTable(int keys) {
      int size = Math.max(keys * 3, 1);
      this.values = new int[size];
      this.valid = new boolean[size];
      // With 16 keys, byte 1 holds 16 and byte 2 holds 32, so key 0x105 maps to slot 5 + 16 = 21
      // of 48.
      this.shifts = keys << 8 | keys * 2 << 16 | keys << 24;
   }

   private IntTable(IntTable other) {
      this.shifts = other.shifts;
      this.values = new int[other.values.length];
      System.arraycopy(other.values, 0, this.values, 0, this.values.length);
      this.valid = new boolean[other.valid.length];
      System.arraycopy(other.valid, 0, this.valid, 0, this.valid.length);
   }

   public final IntTable copy() {
      return new IntTable(this);
   }

   public final int getSize() {
      return Math.max(1, this.values.length / 3);
   }

   public final int getInt(int key, boolean nonzero) {
      // Keys with bits 8 and 9 both set drop bit 8, so 0x305 reads the same slot as 0x205.
      if ((key & 768) == 768) {
         key ^= 256;
      }

      int idx = key & 15;
      int sha = this.shifts >>> (key >>> 5) & 255;
      boolean ok;
      if (!(ok = this.valid[idx + sha]) && nonzero) {
         boolean flag;
         if (flag = this.valid[idx]) {
            return this.values[idx];
         } else {
            return this.values[0];
         }
      } else {
         return this.values[idx + sha];
      }
   }

   public final void setInt(int value, int key) {
      if ((key & 768) == 768) {
         key ^= 256;
      }
      int idx = key & 15;
      int sha = this.shifts >>> (key >>> 5) & 255;
      // A slot is flagged only when the stored value changes, so writing 0 to an untouched slot
      // leaves it unflagged.
      if (this.values[idx + sha] != value) {
         this.values[idx + sha] = value;
         this.valid[idx + sha] = true;
      }

   }
}
