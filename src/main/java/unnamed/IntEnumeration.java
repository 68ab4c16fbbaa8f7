package unnamed;

/**
 * Enumeration of the ints held by an IntList.
 */
public interface IntEnumeration {
    boolean hasMoreElements();

    int nextInt();
}
