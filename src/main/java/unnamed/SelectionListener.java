/*
 * Callback invoked with an object and a flag that returns a boolean.
 */
package unnamed;

public interface SelectionListener {
    boolean onSelect(final Object continuation, final boolean b);
}
