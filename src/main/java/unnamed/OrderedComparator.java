package unnamed;

/**
 * Orders records by one of their fields, ascending or descending.
 */
public final class OrderedComparator implements Comparator {
    private int column; // the field index to compare
    private boolean descending; // true for descending, false for ascending

    /**
     * Constructor with the specified sort field and direction.
     */
    public OrderedComparator(int column, boolean descending) {
        this.column = column;
        this.descending = descending;
    }

    /**
     * Compare two objects and return the relation between them.
     * @param a the first object
     * @param b the second object
     * @return a negative integer if {@code a < b},
     *         0 if {@code a == b}, or a positive integer if {@code a > b}
     */
    public final int compare(Object a, Object b) {
        // Both arguments must be StorableRecord, otherwise the cast throws ClassCastException.
        // Negating the field comparison reverses the order, so descending needs no second
        // comparison path.
        int result = ((StorableRecord) a).compareField((StorableRecord) b, column);
        if (descending) {
            result = -result;
        }
        return result;
    }
}
