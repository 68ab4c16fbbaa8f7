/*
 * Holds a type byte, a value and an extra int, which the constructor leaves at 0.
 */
package unnamed;

public final class ValuePair {
   public byte type;
   public int value;
   public int extra;

   public ValuePair(int unused, byte type, int value) {
      this.type = type;
      this.value = value;
   }
}
