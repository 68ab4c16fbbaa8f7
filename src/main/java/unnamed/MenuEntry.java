package unnamed;

/**
 * Represents a single menu entry.
 */
public final class MenuEntry
{
	public String title;

	public String subtitle;

	public boolean enabled;

	public int iconIndex;

	public MenuEntry(String str, String str2, int icon, boolean flag)
	{
		title=str;
		subtitle=str2;
		iconIndex=icon;
		enabled=flag;
	}
}
