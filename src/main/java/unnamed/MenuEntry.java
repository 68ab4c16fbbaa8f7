/*
 * Holds one menu entry's title, subtitle, icon index and enabled flag, all set once by the
 * constructor.
 */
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

	public MenuEntry(String titleText, String subtitleText, int icon, boolean flag)
	{
		title=titleText;
		subtitle=subtitleText;
		iconIndex=icon;
		enabled=flag;
	}
}
