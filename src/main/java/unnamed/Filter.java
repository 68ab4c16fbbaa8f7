/*
 * Single-method predicate deciding whether an item passes, given a flag.
 */
package unnamed;

public interface Filter {
   boolean accept(Object item, boolean flag);
}
