/*
 * Something that can refresh itself and select an entry by index.
 */
package unnamed;

public interface Selectable {
    void refresh();

    void select(int index);
}
