/*
 * Declares a comparison of two objects that returns an int.
 */
package unnamed;

public interface Comparator {
	public int compare(Object first, Object second);
}
