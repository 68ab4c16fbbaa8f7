/*
 * Shared stateless comparator that orders Integer objects in ascending order by value.
 */
package unnamed;

public final class IntegerComparator implements Comparator
{
    public static final IntegerComparator INSTANCE;
    
    private IntegerComparator() {
    }
    
    public final int compare(final Object o, final Object o2) {
        final int first;
        // Returns 1, -1 or 0 instead of a difference, which could overflow.
        if ((first = (Integer)o) > (Integer)o2) {
            return 1;
        }
        if (first < (Integer)o2) {
            return -1;
        }
        return 0;
    }
    
    static {
        INSTANCE = new IntegerComparator();
    }
}
