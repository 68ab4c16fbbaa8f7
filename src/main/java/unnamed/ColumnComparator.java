/*
 * Orders MediaNode items by one chosen column for VectorSorter, optionally reversed; CacheManager
 * uses it on 65554 to sort entries by score.
 */
package unnamed;

final public class ColumnComparator implements ItemComparator {
  private int col;
  private boolean reverse;

  /** Creates a new instance of ColumnComparator */
  public ColumnComparator(int col, boolean reverse) {
    this.col = col;
    this.reverse = reverse;
  }

  // column 6 compares names, 5 ids, 65554 and 50 integer attributes
  public final int compare(Object a, Object b) {
    int result = 0;
    MediaNode na = (MediaNode)a;
    MediaNode nb = (MediaNode)b;

    if (col == 6) {
      String nameA = na.name;
      String nameB = nb.name;
      // Case-insensitive name order.
      result = nameA.toLowerCase().compareTo(nameB.toLowerCase());
    }
    else if (col == 5) {
      if (na.id > nb.id) {
        result = 1;
      }
      else if (na.id < nb.id) {
        result = -1;
      }
    }
    else if (col == 65554 || col == 50) {
      int valueA = ((Integer)na.getAttribute(col)).intValue();
      int valueB = ((Integer)nb.getAttribute(col)).intValue();
      if (valueA > valueB) {
        result = 1;
      }
      else if (valueA < valueB) {
        result =  -1;
      }
    }
    // Any other column leaves result 0, so every pair compares equal. Reverse negates the result,
    // turning ascending order into descending.
    if (reverse) {
      result=-result;
    }
    return result;
  }
}
