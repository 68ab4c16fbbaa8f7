/*
 * Presents a Vector of ItemData as a PlaylistSource, built either from a single item or from a
 * caller's vector. That vector is stored as given, so later changes to it show through here.
 */
package unnamed;

import java.util.Vector;

/**
 * Playlist source backed by a vector of entries.
 */
public final class ItemList2 implements PlaylistSource {
    private final Vector elements;
    private IntObjectMap extras;

    @SuppressWarnings("unchecked")
	private ItemList2(final Vector elements) {
        this.elements = elements;
    }

    @SuppressWarnings("unchecked")
	private ItemList2(final ItemData item) {
        this.elements = new Vector();
        this.elements.addElement(item);
    }

    public static PlaylistSource wrapItem(final ItemData anItem) {
        return new ItemList2(anItem);
    }
    
    public static PlaylistSource wrapList(final Vector someItems) {
        return new ItemList2(someItems);
    }
    
    /**
     * The index must lie within 0 to getSize() - 1, since Vector.elementAt throws otherwise.
     */
    public final ItemData getTrack(final int at) {
    	return (ItemData) this.elements.elementAt(at);
    }
    
    /**
     * A null vector, which only wrapList can supply, counts as size 0.
     */
    public final int getSize() {
        int result;
        if (elements != null) {
            result = elements.size();
        } else {
            result = 0;
        }
        return result;
    }
    
    public final int indexOf(final ItemData item) {
        // Returns -1 when the item is absent; Vector.indexOf matches using equals.
        final int result = this.elements.indexOf(item);
        return result;
    }
    
    public final Vector getTrackList() {
        return this.elements;
    }

    // created on first access
    public final IntObjectMap getQueue() {
        IntObjectMap result;
        if (this.extras == null) {
        	this.extras = new IntObjectMap();
        }
        result = this.extras;
        return result;
    }
}
