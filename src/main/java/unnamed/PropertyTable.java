/*
 * Ordered string map kept as two parallel Vectors, where index i of keys pairs with index i of
 * values; every method synchronizes on the table.
 */
package unnamed;

import java.util.Vector;

public final class PropertyTable {
	private final Vector keys;
	private final Vector values;

	/**
	 * Appends without checking for an existing key, so duplicates can arise, and setProperty and
	 * getProperty then see only the first one.
	 */
	public final synchronized void addProperty( String key, String value) {
		keys.addElement(key);
		values.addElement(value);
	}

	/**
	 * Returns the previous value, or null when the key was new.
	 */
	public final synchronized String setProperty( String key, String value) {
		String previous = null;
		int index;
		if ((index = keys.indexOf(key)) == -1) {
			keys.addElement(key);
			values.addElement(value);
		} else {
			previous = (String) values.elementAt(index);
			values.setElementAt(value, index);
		}

		return previous;
	}

	public final synchronized String setPropertyAt(int index,  String value) {
		String previous = (String) values.elementAt(index);
		values.setElementAt(value, index);
		return previous;
	}

	public final synchronized String getProperty( String key) {
		// A null key throws instead of being searched for.
		if (key == null) {
			throw new NullPointerException();
		} else {
			int index;
			return (index = keys.indexOf(key)) > -1 ? (String) values.elementAt(index) : null;
		}
	}

	/**
	 * Like the mutators, this read is synchronized.
	 */
	public final synchronized String getValueAt(int index) {
		return (String) values.elementAt(index);
	}

	public final synchronized String getKeyAt(int index) {
		return (String) keys.elementAt(index);
	}

	public final synchronized int size() {
		return keys.size();
	}

	public PropertyTable() {
		keys = new Vector(10);
		values = new Vector(10);
	}
}
