/*
 * Keeps objects in three groups of equal size within one array and turns a packed index into an
 * array position through per-group offsets held in layout. putSlot and getSlot share that mapping,
 * and getSlot can fall back to group 0 or slot 0 when the slot found is empty.
 */
package unnamed;

public class SlotTable
{
    public Object[] slots;
    // Packed per-group slot offsets, one byte per group
    public int layout;
        
    /**
     * For size 4 the array has 12 slots and the group offsets are 0, 4 and 8; offsets are kept to
     * one byte, so size*2 wraps above 127. Size 0 still gives a one-slot array.
     */
    public SlotTable(int size)
    {
        slots = new Object[Math.max(size * 3, 1)];
        layout = 0;
        layout |= ((size & 255) << 8);
        layout |= (((size * 2) & 255) << 16);
        layout |= ((size & 255) << 24);
    }

    /**
     * With bits 5 to 7 clear, bits 0 to 3 pick the slot within a group and bits 8 and 9 pick the
     * group: 0x000 uses offset 0, 0x100 uses size, and 0x200 and 0x300 both use size*2. With size
     * 4, index 0x102 maps to slot 6. The low nibble must stay below size, or the position lands in
     * another group or past the array.
     */
    public final Object getSlot(int index, boolean fallback)
    {
        Object result;
        int actualIndex;
        if((index & 768) == 768)
        {
            // Index 0x300 becomes 0x200, so groups 2 and 3 share the same slots.
            index = index ^ 256;
        }

        actualIndex = index;
        actualIndex &= 15;
        int baseIndex = actualIndex;
        index = index >>> 5;
        index = (this.layout >>> index) & 255;
        actualIndex += index;
        if(((result = this.slots[actualIndex]) == null) && (fallback))
        {
            // Fall back to the slot of the first group, then to slot 0
            if((result = this.slots[baseIndex]) != null)
            {
                return result;
            }

            return this.slots[0];
        }

        return result;
    }

    /**
     * Uses the same index mapping as getSlot, so a value stored under an index is read back under
     * that index.
     */
    public final void putSlot(Object data, int index)
    {
        if((index & 768) == 768)
        {
            index = index ^ 256;
        }

        int slot = index & 15;
        index = index >>> 5;
        index = (this.layout >>> index) & 255;
        slot += index;
        this.slots[slot] = data;
    }

    public final void clearSlots()
    {
        for(int i = 0; i < this.slots.length; ++i)
        {
            this.slots[i] = null;
        }
    }

    public final void copyFrom(SlotTable copy)
    {
        int min = Math.min(this.slots.length, copy.slots.length);
        int i;
        for(i = 0; i < min; ++i)
        {
            this.slots[i] = copy.slots[i];
        }

        // Target slots beyond the source length repeat source slots 0, 1, 2 in turn. A one-slot
        // source repeats slot 0.
        while(i < this.slots.length)
        {
            this.slots[i] = copy.slots[i % Math.min(3, copy.slots.length)];
            ++i;
        }
    }
}
