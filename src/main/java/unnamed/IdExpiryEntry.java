/*
 * Plain record pairing a slot index and a kind byte with an expiry. The two-argument constructor
 * sets the expiry to -1.
 */
package unnamed;

public final class IdExpiryEntry
{
    public int slotIndex;
    public long expiry;
    public byte kind;

    public IdExpiryEntry(int slotIndex, byte kind) {
        this.slotIndex = slotIndex;
        this.kind = kind;
        this.expiry = -1;
    }

    public IdExpiryEntry(int slotIndex, byte kind, long expiry) {
        this.slotIndex = slotIndex;
        this.kind = kind;
        this.expiry = expiry;
    }
}
