/*
 * Holds one named, indexed entry together with per-part offsets, sizes and two flag arrays, plus a
 * type byte, an owning record, and a parts array that is allocated later. The arrays are stored by
 * reference. Each getter indexes into them directly, so an index out of range throws
 * ArrayIndexOutOfBoundsException.
 */
package unnamed;

public final class TrackEntry
{
	public String name;
	public int index;
	public StorableRecord[] parts;
	public int[] offsets;
	private int[] sizes;
	public int selected = -1;
	public byte type;
	public StorableRecord owner;
	public int selectedIndex = -1;

	private boolean[] firstFlags;
	private boolean[] secondFlags;

	public TrackEntry(String name, int index, int[] offsets, int[] sizes, boolean[] firstFlags, boolean[] secondFlags, int type, StorableRecord owner)
	{
		this.name = name;
		this.index = index;
		this.offsets = offsets;
		this.sizes = sizes;
		this.secondFlags = secondFlags;
		this.firstFlags = firstFlags;
		// The cast keeps only the low eight bits of type, so values above 127 come out negative.
		this.type = (byte) type;
		this.owner = owner;
	}

	public final int getSize(int index)
	{
		return sizes[index];
	}

	public final void setSelected(int index)
	{
		// The index is cast to byte before it is stored, so setSelected(200) stores -56.
		this.selected = (byte) index;
	}

	public final boolean isFirstFlagged(int index)
	{
		return firstFlags[index];
	}

	public final boolean isSecondFlagged(int index)
	{
		return secondFlags[index];
	}

	/**
	 * Each call replaces parts with a new array of nulls, dropping any records held before.
	 */
	public final void allocateParts(int size)
	{
		this.parts = new StorableRecord[size];
	}
}
