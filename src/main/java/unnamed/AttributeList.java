/*
 * Growable array of attributes that callers fill with add and read by index below the public
 * count.
 */
package unnamed;

/**
 * AttributeList.java
 * 
 */
public final class AttributeList
{
	private Attribute[] items = new Attribute[12];

	public int count = 0;

	public final Attribute get(final int index)
	{
		// Only the upper bound is checked here; a negative index fails on the array access itself.
		if (index >= count)
		{
			throw new ArrayIndexOutOfBoundsException();
		}

		return items[index];
	}

	public final void add(final Attribute newItem)
	{
		// When full, the capacity doubles (12, 24, 48…) and existing items are copied across.
		if (count == items.length)
		{
			final Attribute[] newArray = new Attribute[count * 2];
			System.arraycopy(items, 0, newArray, 0, count);
			items = newArray;
		}

		items[count++] = newItem;
	}

	public final void addAttribute(final int kind, final String name, final String value)
	{
		add(new Attribute(name, value, kind));
	}
}
