/*
 * Orders boxed Float values ascending; equal values, and any pair involving NaN, compare as 0.
 */
package unnamed;

public final class FloatComparator implements Comparator {
    public final int compare(final Object arg1, final Object arg2) {
        final float da = (Float) arg1;
        final float db = (Float) arg2;

        if (da > db) {
            return 1;
        } else if (da < db) {
            return -1;
        } else {
            return 0;
        }
    }
}
