/*
 * Sorts in place with heapsort, ascending by the given Comparator. buildHeap arranges a max-heap,
 * then sort repeatedly swaps the root to the end and sifts the new root down over the shrinking
 * prefix. The Vector overload copies the elements into an array, sorts it, and writes them back
 * into the same slots.
 */
package unnamed;

import java.util.Vector;

public final class HeapSort {
   private HeapSort() {}

   public static void sort(Vector vector, Comparator ordering) {
      int size = vector.size();
      Object[] items;
      int count = (items = new Object[size]).length;

      int index;
      for(index = 0; index < count; ++index) {
         items[index] = vector.elementAt(index);
      }

      sort(items, ordering);
      count = items.length;

      for(index = 0; index < count; ++index) {
         vector.setElementAt(items[index], index);
      }

   }

   public static void sort(Object[] items, Comparator ordering) {
      buildHeap(items, ordering);

      // Reaches end 0, where the swap is a no-op and siftDown returns at once.
      for(int end = items.length - 1; end >= 0; --end) {
         swap(items, end, 0);
         siftDown(items, 0, end, ordering);
      }

   }

   private static void buildHeap(Object[] items, Comparator ordering) {
      for(int index = items.length / 2 - 1; index >= 0; --index) {
         siftDown(items, index, items.length, ordering);
      }

   }

   /**
    * Children of index i are at 2i+1 and 2i+2 below length. The larger child swaps up while the
    * parent compares smaller, and sifting stops once index passes length/2-1. Example: index 0 in
    * length 5 compares slots 1 and 2, and slot 2 stops at once since 2 > 1.
    */
   private static void siftDown(Object[] items, int index, int length, Comparator ordering) {
      while(true) {
         int lastParent = length / 2 - 1;
         if(index > lastParent) {
            return;
         }

         int child;
         int rightChild = (child = (index + 1) * 2 - 1) + 1;
         int lastIndex = length - 1;
         Object parentItem;
         Object childItem;
         if(rightChild <= lastIndex && ordering.compare(items[child], items[child + 1]) < 0) {
            ++child;
            childItem = items[child];
            parentItem = items[index];
            if(ordering.compare(parentItem, childItem) < 0) {
               swap(items, index, child);
               index = child;
               continue;
            } else {
               return;
            }
         } else {
            parentItem = items[index];
            childItem = items[child];
            if(ordering.compare(parentItem, childItem) < 0) {
               swap(items, index, child);
               index = child;
            } else {
               return;
            }
         }
      }
   }

   private static void swap(Object[] items, int first, int second) {
      Object temp = items[first];
      items[first] = items[second];
      items[second] = temp;
   }
}
