/*
 * Plain holder pairing a bounds rectangle with a value and a dirty flag.
 */
package unnamed;

public final class ItemSlot {
    public Rect bounds;
    public Object value;
    public boolean dirty;

}
