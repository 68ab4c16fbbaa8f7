package unnamed;

public interface ItemComparator
{
	int compare(Object item1, Object item2);
}
