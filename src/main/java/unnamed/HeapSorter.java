package unnamed;

import java.util.Vector;

/**
 * Implements a heap sort algorithm of objects.
 */
public final class HeapSorter {
    private HeapSorter() {}

    /**
     * Sorts the elements specified in the {@code Vector}.
     * 
     * @param v the vector of objects
     * @param comp the comparator instance
     */
    public static void sort(Vector v, Comparator comp) {
        // Sorts a copy in an array, then writes the elements back over the vector's originals.
        int size = v.size();
        Object[] array = new Object[size];
        v.copyInto(array);
        sort(array, comp);
        for (int i = 0; i < size; i++) {
            v.setElementAt(array[i], i);
        }
    }

    /**
     * Sorts the elements specified in the array.
     * 
     * @param array the object array
     * @param comp the comparator instance
     */
    public static void sort(Object[] array, Comparator comp) {
        buildHeap(array, comp);
        // Moves the current maximum to the end, then restores the heap on the shorter prefix. The
        // result is ascending by comp and not stable.
        for (int i = array.length-1; i >= 0; i--) {
            swap(array, i, 0);
            siftDown(array, 0, i, comp);
        }
    }

    /**
     * Builds a heap based on the comparator logic.
     * 
     * @param array the object array
     * @param comp the comparator instance
     */
    private static void buildHeap(Object[] array, Comparator comp) {
        // Max-heap with 0-based indexes. The last node with a child is length / 2 - 1, e.g. 10
        // elements start at 4.
        for (int i = array.length / 2 - 1; i >= 0; i--) {
            siftDown(array, i, array.length, comp);
        }
    }

    /**
     * "Sifts down" the element at {@code top} within the first {@code bottom} elements.
     * 
     * @param array the object array
     * @param top the index of the element to sift down
     * @param bottom the number of elements in the heap
     * @param comp the comparator instance
     */
    private static void siftDown(Object[] array, int top, int bottom, Comparator comp) {
        int max = top;
        // Loops while max still has a child within the first bottom elements.
        while (max <= bottom / 2 - 1) {
            // The children of max are 2 * max + 1 and 2 * max + 2, e.g. node 1 has 3 and 4. The
            // larger one by comp is chosen.
            int source = (max + 1) * 2 - 1;
            if (source+1 <= bottom-1 && comp.compare(array[source], array[source+1]) < 0) {
                source++;
            }
            if (comp.compare(array[max], array[source]) < 0) {
                swap(array, max, source);
                max = source;
            } else {
                break;
            }
        }
    }

    /**
     * Swaps two {@code Object} elements in a heap.
     * 
     * @param array the object array
     * @param i the first element
     * @param j the second element
     */
    private static void swap(Object[] array, int i, int j) {
        Object temp = array[i];
        array[i] = array[j];
        array[j] = temp;
    }
}
