/*
 * Reads the list's slot array directly, so values come in table order rather than in the order
 * they were added. The constructor and nextInt both step past empty slots, which lets
 * hasMoreElements compare only index with length.
 */
package unnamed;

/**
 * Walks the slots of an IntList, skipping the ones that hold its empty value.
 */
public final class IntIterator implements IntEnumeration {
    private final int[] values;
    private final int emptyValue;
    private int index;

    public IntIterator(int[] values, int emptyValue) {
        this.values = values;
        this.emptyValue = emptyValue;
        this.index = 0;
        this.skipEmpty();
    }

    private void skipEmpty() {
        while (this.index < this.values.length && this.values[this.index] == this.emptyValue) {
            ++this.index;
        }
    }

    public final boolean hasMoreElements() {
        return this.index < this.values.length;
    }

    /**
     * There is no bounds check, so calling this after hasMoreElements returns false throws
     * ArrayIndexOutOfBoundsException.
     */
    public final int nextInt() {
        final int value = this.values[this.index++];
        this.skipEmpty();
        return value;
    }
}
