/*
 * Shows a modal menu for the low-memory cleanup setting, with two items that share one toggle
 * command and start from the stored "enable.cleanup.manager" value. The screen's URL carries a
 * next token after a fixed prefix, and onTitleChanged saves it. On the toggle command the new
 * value is written to AppConfig at once. Enabling also resumes the shared DownloadManager2. A
 * confirmation dialog then shows, and choosing any of its commands loads the saved token as a URL.
 */
package unnamed;

public final class CleanupScreen2 extends BrowserMenuScreen implements EventHandler
{
	private String nextToken;
	private StatefulButton cleanupToggle;

	/**
	 * This builds the same prefix that onTitleChanged strips, so the two literals must stay
	 * identical.
	 */
	public static String buildLowMemoryUrl(String next)
	{
		return "rn1://downloads/lowmemory&next=" + next;
	}

	public CleanupScreen2(String url)
	{
		super(url);
	}

	public final void onTitleChanged(String url)
	{
		int prefixLen = "rn1://downloads/lowmemory&next=".length();
		this.nextToken = url.substring(prefixLen);
	}

	public final void onLoad()
	{
		this.setModal(true);
		this.addResText(173);
		this.addResText(162);
		// Both items post the same label, so handleCommand cannot tell them apart by label and
		// reads the enable item's state instead.
		StatefulButton itemDisable = this.addRangeItem(-1, -1, 129, "com.altarel.mozart.cleanup.toggle", this);
		StatefulButton itemEnable = this.addRangeItem(-1, -1, 127, "com.altarel.mozart.cleanup.toggle", this);

		ExclusiveSelector toggleSelector = new ExclusiveSelector();
		toggleSelector.addItem(itemDisable);
		toggleSelector.addItem(itemEnable);
		// Only the enable item is kept; its state 1 is what handleCommand reads as "enabled".
		this.cleanupToggle = itemEnable;

		// A missing key counts as false, so the disable item starts selected.
		boolean enabled = AppConfig.getInstance().getBoolean("enable.cleanup.manager", false);
		if (enabled)
		{
			itemEnable.setState(1);
		}
		else
		{
			itemDisable.setState(1);
		}

		this.addResText(163);
		this.addTextItem(54);
	}

	public final void onRefresh()
	{
		this.clearFilters();
		// Each refresh replaces every filter with a single back item.
		this.addFilter(new MenuItem(Localizer.getString(90), 0, 0, "com.altarel.mobile.ui.browser.back", null));
	}

	private void showConfirmDisable(String trackName, String nextToken)
	{
		Dialog dialog = Widget2.getDefaultStyle().createDialog();
		dialog.addMessage(Localizer.getFormattedString(164, trackName));
		dialog.addMessage(Localizer.getString(172));
		dialog.addCommand(Localizer.getString(87), 4, 0);
		// With this screen as listener, onDialogResult receives the next token that showWithData
		// attaches.
		dialog.listener = this;
		dialog.showWithData(nextToken);
	}

	private void showConfirmEnable(String trackName, String nextToken)
	{
		Dialog dialog = Widget2.getDefaultStyle().createDialog();
		dialog.addMessage(Localizer.getString(165));
		dialog.addMessage(Localizer.getFormattedString(171, trackName));
		dialog.addCommand(Localizer.getString(87), 4, 0);
		dialog.listener = this;
		dialog.showWithData(nextToken);
	}

	public final void onDialogResult(Dialog dialog, int index, Object data)
	{
		// The command index is not checked, so every command of the dialog navigates to the token.
		dialog.dismiss();
		String dataString = (String) data;
		this.host.loadUrl(dataString, null);
	}

	public final boolean updateEnabled(String label, MenuItem2 item)
	{
		boolean mark = false;
		// The labels are compared with ==, which is reference equality. It matches here because
		// both sides are the same interned string literal; a label built at run time would not
		// match.
		if ("com.altarel.mozart.cleanup.toggle" == label)
		{
			item.setEnabled(true);
			mark = true;
		}

		if (!mark)
		{
			mark = super.updateEnabled(label, item);
		}

		return mark;
	}

	public final boolean handleCommand(String label, MenuItem2 item)
	{
		boolean handled = true;

		if ("com.altarel.mozart.cleanup.toggle" == label)
		{
			// The enable item is read after the selector has updated it, so state 1 means the user
			// picked enable.
			boolean enabled = this.cleanupToggle.getState() == 1;
			this.setCleanupEnabled(enabled);
		}
		else
		{
			handled = super.handleCommand(label, item);
		}

		return handled;
	}

	private void setCleanupEnabled(boolean enabled)
	{
		// The setting is saved before either dialog shows, so it stays saved whatever the user
		// does in the dialog.
		String trackName = (String) FontManager.getCache("TRACK_NAME");
		AppConfig config = AppConfig.getInstance();
		config.setBoolean("enable.cleanup.manager", enabled);

		if (!enabled)
		{
			this.showConfirmDisable(trackName, this.nextToken);
			return;
		}

		// Slot 0 of ObjectCache is the same DownloadManager2 that LibraryScanner reads.
		DownloadManager2 settings = (DownloadManager2) ObjectCache.get(0);
		// Enabling also calls resume on the shared DownloadManager2.
		settings.resume();
		this.showConfirmEnable(trackName, this.nextToken);
	}
}
