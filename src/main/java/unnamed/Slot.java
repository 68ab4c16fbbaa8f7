/*
 * Mutable holder pairing a byte kind with start and count integers.
 */
package unnamed;

public final class Slot {
    public byte kind;
    public int start;
    public int count;
    
    public Slot(int count, byte prefix, int length) {
        this.kind = prefix;
        this.start = length;
    }
}
