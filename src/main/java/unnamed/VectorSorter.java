/*
 * Sorts a Vector in place by copying it to an array, merge-sorting that array without an extra
 * buffer, and writing the result back. Each merge step inserts a smaller right-hand element by
 * shifting the left run one place, so one merge can take time quadratic in its length.
 */
package unnamed;

import java.util.Vector;

public final class VectorSorter {

    private VectorSorter() {
        /* prevent instantiation */
    }

    public static void sort(final Vector vector, final Comparator comparator) {

        final int size = vector.size();

        final Object[  ] objects = new Object[size];
        vector.copyInto(objects);

        mergeSort(objects, 0, objects.length - 1, comparator);

        for (int i = 0; i < size; i++)
            vector.setElementAt(objects[i], i);
    }

    private static void mergeSort(final Object objects[], final int low0, final int high0, final Comparator c) {
        int low = low0;
        int high = high0;

        if (low >= high)
            return;

        final int middle = (low + high) / 2;

        mergeSort(objects, low, middle, c);
        mergeSort(objects, middle + 1, high, c);

        int end_low = middle;
        int start_high = middle + 1;

        while (low <= end_low && start_high <= high) {

            // Only a strictly smaller left element stays first. On a tie the right element moves
            // ahead, so equal a1 and a2 end up as a2, a1.
            if (c.compare(objects[low], objects[start_high]) < 0)
                low++;
            else {
                final Object Temp = objects[start_high];
                for (int k = start_high - 1; k >= low; k--) {
                    objects[k + 1] = objects[k];
                }
                objects[low] = Temp;
                low++;
                end_low++;
                start_high++;
            }
        }
    }
}
