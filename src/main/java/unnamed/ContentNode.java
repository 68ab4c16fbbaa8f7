/*
 * Keeps one node of a content tree: a type, an id, a name, a state guarded by the node's monitor,
 * a timestamp set at construction and by touch, a parent link and a child Vector that is created
 * lazily. Values sit in two parallel arrays keyed by int. The arrays grow by doubling and never
 * shrink. A cleared entry keeps its key and points at a private marker, which getValue reports as
 * null. Equality and hashing rest on type and id, and one id-less type also compares two integer
 * values.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Tree node with a type, an id, a name and an integer-keyed value table.
 **/
public final class ContentNode {
	/**
	 * Sentinel for cleared slots, compared by identity, so a real stored value can never be
	 * mistaken for it.
	 */
	private static final Object removedMarker = new Object();

	private static final String nameTable[] = {
		"Root",
		"TYPE_HOTPLAYLIST_CONTAINER",
		"TYPE_HOTCHANNEL_CONTAINER",
		"TYPE_MYCHANNEL_CONTAINER",
		"TYPE_CATEGORIES_CONTAINER",
		"TYPE_MY_CHANNEL",
		"Invalid!",
		"TYPE_HOT_CHANNEL",
		"TYPE_HOT_PLAYLIST",
		"TYPE_LOGIN_CONTAINER",
		"TYPE_LOGIN_RESPONSE",
		"TYPE_TRACK",
	};

	public int		   type;
	public int		   id;
	public String	   name;

	/**
	 * Written only through setState, which restricts it to 0..3.
	 */
	public int			state;
	public long		   timestamp;

	public ContentNode(int t, String n, int i)
	{
		type = t;
		name = n;
		id   = i;
		touch();
	}

	public ContentNode(int t)
	{
		type = t;
		name = null;
		id   = -1;
		touch();
	}

	public void touch()
	{
		timestamp = System.currentTimeMillis();
	}

	// tree structure
	public ContentNode  parent;
	public Vector		children;

	/**
	 * Number of used slots in keys and values; it counts cleared entries too, because clearValue
	 * never decrements it.
	 */
	private int			 valueCount = 0;
	/**
	 * Parallel to values: the key at index i belongs to the value at index i; both are null until
	 * the first setValue.
	 */
	private int[]		   keys;
	private Object[]		values;
	private Vector		   observers;

	// primitive and crappy child tree
	public void addChild(ContentNode child)
	{
		if (children == null) {
			children = new Vector();
		}
		children.addElement(child);
		// The back link is what detachChild clears and what notifyObservers reads.
		child.parent = this;		
	}

	public void sortChildren()
	{
		if (children == null) {
			return;
		}

		// The comparator is built from key 6, the key getString maps to name, and false.
		HeapSort.sort(children,
				new SortComparator(6,
						false));
	}

	public void reverseChildren()
	{
		if (children == null) {
			return;
		}

		// Each element is inserted at index 0, so [a, b, c] becomes [c, b, a]; the field then
		// points at the new Vector, and enumerations already handed out keep the old order.
		Vector reverse = new Vector();
		Enumeration e = children.elements();
		while (e.hasMoreElements()) {
			reverse.insertElementAt(e.nextElement(), 0);
		}
		children = reverse;
	}

	public Enumeration getChildren()
	{
		// returns an empty enumeration when there are no children
		if (children == null) {
			return (new Vector()).elements();
		} else {
			return children.elements();
		}
	}

	/**
	 * Copies type, name and id, and gives the copy a fresh timestamp; children, parent, state and
	 * observers are not carried over.
	 */
	public ContentNode copy()
	{
		ContentNode dupe = new ContentNode(type, name, id);
		if (keys != null && valueCount > 0) {
			int[]	 kArray = new int[keys.length];
			Object[] vArray = new Object[values.length];
			// The arrays are new, but the value objects are shared between original and copy, and
			// cleared markers are copied as they are.
			System.arraycopy(keys, 0, kArray, 0, kArray.length);
			System.arraycopy(values, 0, vArray, 0, vArray.length);
			dupe.valueCount = valueCount;
			dupe.keys	= kArray;
			dupe.values = vArray; 
		}
		return dupe;
	}

	/**
	 * Zero both before the first child and after clearChildren.
	 */
	public int childCount()
	{
		return (children != null ? children.size() : 0);
	}

	// Determines equality of the specified object to this node. 
	public boolean equals(Object o)
	{
		// Nodes of differing type or id are never equal, and this keeps equal nodes on the same
		// hashCode of type ^ id.
		if (o == this) {
			return true;
		} else if (o instanceof ContentNode) {
			ContentNode other = (ContentNode)o;

			// type, id or lack thereof
			if (other.type != type || other.id != id) {
				return false;
			}

			// id-less nodes of type 10503 also compare values 40 and 35
			if (id == -1 && type == 10503) {
				Integer a = getIntegerValue(40);
				Integer b = other.getIntegerValue(40);
				// Both values absent counts as a match; one present and one absent does not.
				if ((a == null) != (b == null) || (a != null && a.intValue() != b.intValue())) {
					return false;
				}

				Integer t = getIntegerValue(35);
				Integer u = other.getIntegerValue(35);
				if (!((t == null) == (u == null)) || (t != null && u != null &&
					  (t.intValue() != u.intValue()))) {
					return false;
				}
			}

			return true;
		}
		return false;
	}

	public int hashCode()
	{
		return type ^ id;
	}

	// returns the first ContentNode instance of the specified id
	public ContentNode findChildById(int id)
	{
		// Children are scanned in order and the first match wins; null when none matches or there
		// are no children.
		if (children == null) {
			return null;
		}

		for (int i = 0; i < children.size(); ++i) {
			ContentNode node = (ContentNode)children.elementAt(i);
			if (node.id == id) {
				return node;
			}
		}

		return null;
	}

	// returns the first ContentNode instance of the specified type
	public ContentNode findChildByType(int type)
	{
		if (children == null) {
			return null;
		}

		for (int i = 0; i < children.size(); ++i) {
			ContentNode node = (ContentNode)children.elementAt(i);
			if (node.type == type) {
				return node;
			}
		}

		return null;
	}

	public ContentNode getChild(int index)
	{
		// Unlike the finders, an index out of range throws from Vector.elementAt instead of
		// returning null.
		return (children != null ? (ContentNode)children.elementAt(index) : null);
	}

	// value key table
	public String getString(int key)
	{
		// special case
		if (key == 6) {
			// Key 6 reads the name field, not the value table; other keys must hold a String or
			// the cast throws.
			return name;
		}

		return (String)getValue(key);
	}

	/**
	 * Returns null when the table is unallocated, when the key is absent and when the entry was
	 * cleared.
	 */
	public Object getValue(int key)
	{
		if (keys == null) {
			return null;
		}
		int i = indexOfKey(key);
		if (i > -1 && values[i] != removedMarker) {
			return values[i];
		}
		return null;
	}

	/**
	 * Parses the String stored under key, so it works on textual values; unparsable text gives
	 * null instead of an exception.
	 */
	public Integer getInteger(int key)
	{
		try {
			String string = getString(key);
			return (string != null ? new Integer(string) : null);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	/**
	 * Expects an Integer object stored directly; any other type makes the cast fail, and that is
	 * printed and turned into null.
	 */
	public Integer getIntegerValue(int key)
	{
		try {
			return (Integer)getValue(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private int indexOfKey(int key)
	{
		if (keys != null) {
			for (int i = 0; i < keys.length; ++i) {
				if (keys[i] == key) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * An existing key, cleared or not, is overwritten in place; a new key goes to slot valueCount.
	 */
	public void setValue(int key, Object value)
	{
		// this is just an absurdly small mimic of Hashtable in that it doesn't shrink
		if (keys == null) {
			keys   = new int[4];
			values = new Object[4];
		}

		int i = indexOfKey(key);
		if (i > -1) {
			values[i] = value;
			return;
		} else if (valueCount >= keys.length) {
			// double the size
			int[]	 newKeys   = new int[keys.length * 2];
			// Example: with 4 slots full, a fifth new key copies both arrays into 8-slot arrays
			// and lands at index 4.
			Object[] newValues = new Object[values.length * 2];
			System.arraycopy(keys, 0, newKeys, 0, keys.length);
			System.arraycopy(values, 0, newValues, 0, values.length);
			keys   = newKeys;
			values = newValues;
		}

		// insert it
		keys[valueCount]   = key;
		values[valueCount] = value;
		++valueCount;
	}

	/**
	 * Values outside 0..3 throw IllegalArgumentException and leave state unchanged; a valid value
	 * wakes every thread waiting on this node.
	 */
	public synchronized void setState(int s) {
		if (s >= 0 && s <= 3) {
			state = s;
			notifyAll();
		} else {
			throw new IllegalArgumentException();
		}
	}


	// walks the source's observers, lending it this node as parent if it has none
	public void refreshFrom(ContentNode source)
	{
		// The original parent is saved so it can be put back after notification, whether or not
		// this node was lent.
		ContentNode p = source.parent;
		if (p == null) {
			source.parent = this;
		}
		source.notifyObservers();
		source.parent = p;
	}

	// walks the parent's observers
	private void notifyObservers()
	{
		if (parent == null) {
			return;
		}

		Vector anchors = parent.observers;
		if (anchors == null) {
			return;
		}

		Enumeration o = anchors.elements();
		while (o.hasMoreElements()) {
			o.nextElement();
		}
	}

	public void clearChildren()
	{
		children = null;
	}

	/**
	 * Only the value slot changes; the key stays, so a later setValue for it reuses the slot.
	 */
	public void clearValue(int key)
	{
		int i = indexOfKey(key);
		if (i > -1) {
			values[i] = removedMarker;
		}
	}

	/**
	 * The next setValue allocates fresh 4-slot arrays.
	 */
	public void clearValues()
	{
		// gc
		keys   = null;
		values = null;
		valueCount = 0;
	}

	// remove without walking the observers
	public void removeChild(ContentNode node)
	{
		detachChild(node, false);
	}

	private void detachChild(ContentNode node, boolean replacing)
	{
		// removeElement matches with equals, so the first child equal by type and id, plus the
		// values it checks, is removed; parent is cleared only when something was removed.
		if (children != null && children.removeElement(node)) {
			if (replacing) {
				node.notifyObservers();
			}

			node.parent = null;
		}
	}
}
