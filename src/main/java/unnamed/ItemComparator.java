/*
 * A Comparator whose compare takes two items as Objects.
 */
package unnamed;

public interface ItemComparator extends Comparator
{
	int compare(Object item1, Object item2);
}
