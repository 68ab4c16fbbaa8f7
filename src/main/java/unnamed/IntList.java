package unnamed;

/**
 * Growable set of ints kept in an open-addressed table. Free slots hold emptyValue, so that value
 * itself cannot be stored. Adding an int already present changes nothing.
 */
public final class IntList {
    private int[] values;
    private final int emptyValue;
    public int size;

    public IntList(int capacity, int emptyValue) {
        this.emptyValue = emptyValue;
        this.size = 0;
        this.values = newTable(capacity < 1 ? 1 : capacity, emptyValue);
    }

    private static int[] newTable(int length, int emptyValue) {
        final int[] table = new int[length];
        for (int i = 0; i < length; ++i) {
            table[i] = emptyValue;
        }
        return table;
    }

    // Slot holding value, or the free slot where it would go.
    private static int slotOf(int[] table, int value, int emptyValue) {
        int i = (value & 0x7fffffff) % table.length;
        while (table[i] != emptyValue && table[i] != value) {
            i = (i + 1) % table.length;
        }
        return i;
    }

    public final void add(int value) {
        int slot = slotOf(this.values, value, this.emptyValue);
        if (this.values[slot] == value) {
            return;
        }
        // The table is kept at most three quarters full.
        if ((this.size + 1) * 4 > this.values.length * 3) {
            final int[] old = this.values;
            this.values = newTable(old.length * 2, this.emptyValue);
            for (int i = 0; i < old.length; ++i) {
                if (old[i] != this.emptyValue) {
                    this.values[slotOf(this.values, old[i], this.emptyValue)] = old[i];
                }
            }
            slot = slotOf(this.values, value, this.emptyValue);
        }
        this.values[slot] = value;
        ++this.size;
    }

    public final boolean contains(int value) {
        return value != this.emptyValue && this.values[slotOf(this.values, value, this.emptyValue)] == value;
    }

    public final IntIterator iterator() {
        return new IntIterator(this.values, this.emptyValue);
    }

    public final IntEnumeration elements() {
        return this.iterator();
    }
}
