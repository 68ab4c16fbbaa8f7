/*
 * Builds a memory status screen. pauseScroller creates a SizeCalculator, a locked usage item with
 * its detail row, and labelled rows for used, free and two fixed sizes, kept in a vector so their
 * value columns line up. Once the screen is enabled it listens to the calculator, and each size
 * update rewrites the used and free rows, then repaints. pauseScroller must run before enabling or
 * events, because both read the calculator field.
 */
package unnamed;

import java.util.Vector;

public final class StatusScreen extends PlaylistBuilder implements PlayerListener2{
	
	private TwoLineItem usedSizeItem;
	
	private TwoLineItem freeSizeItem;
	
	private MemoryUsageItem iMemoryUsageItem1;

	private Vector iMemoryItems2;

	private SizeCalculator clock;

	public StatusScreen() {
        super(null);
    }

    public final void pauseScroller() {

        clock = new SizeCalculator();
        long final_base_size = clock.getInitialSize();
        long currentCount = clock.maxSize;
        iMemoryUsageItem1 = new MemoryUsageItem(clock);
        iMemoryUsageItem1.setLocked(true);

        this.addItem(iMemoryUsageItem1.buildDetail());

		this.addItem(iMemoryUsageItem1);

        this.addItem(new GradientBarRenderer());
        
        iMemoryItems2 = new Vector();
		// When "mode.store" is true, the used-size row takes title key 134 instead of 133.
		boolean storage = AppConfig.getInstance().getBoolean("mode.store", false);
		int f = 133;
		if (storage) {
			f = 134;
		}
        usedSizeItem = createItem(this, 161, f, "");
        iMemoryItems2.addElement(usedSizeItem);
        freeSizeItem = createItem(this, 162, 135, "");
        iMemoryItems2.addElement(freeSizeItem);
        

        TwoLineItem currentCountItem = createItem(this, 160, 127, formatSize(currentCount));
        iMemoryItems2.addElement(currentCountItem);
        
        this.addItem(new GradientBarRenderer());

        TwoLineItem baseSizeItem = createItem(this, -1, 136, formatSize(final_base_size));
        iMemoryItems2.addElement(baseSizeItem);

        TwoLineItem.alignValueColumns(iMemoryItems2, false);
    }

	/**
	 * Adds the item to the parent as well as returning it; a negative icon skips setStyle, as the
	 * base-size row does with -1.
	 */
	private static TwoLineItem createItem(PlaylistBuilder parent, int icon, int titleText, String valueText) {

		TwoLineItem item = new TwoLineItem();

		if(icon >= 0) {

			item.setStyle(icon);
		}

		item.addLabelKey(Localization.getString(titleText), 0);

		item.addLabelKey(valueText, 1);

		item.enabled2 = true;

		parent.addItem(item);

		return item;
	}

	private static String formatSize(final long size) {

		// A negative size, such as a negative free-space result, shows as "?".
		if(size < 0) return "?";

		int[] resIds = { 139, 137 };

		float finalSize = size / (1024.0f * 1024.0f);

		int index = 0;

		// Example: 2147483648 bytes is 2048.0 MiB, which exceeds 999, so it divides once to 2.0
		// and uses resIds[1]; the loop never moves past the last unit.
		while(finalSize > 999.0f && index < resIds.length - 1) {

			finalSize /= 1024.0f;

			index++;
		}

		StringBuffer final_sb = new StringBuffer();

		int digit3 = (int)finalSize;

		final_sb.append(digit3);
		final_sb.append('.');
		// Keeps one decimal digit by truncating, so 1.99 shows as "1.9".
		final_sb.append((int)((finalSize - digit3) * 10.0f));
		final_sb.append(' ');
		final_sb.append(Localization.getString(resIds[index]));

		return final_sb.toString();
	}

	public final void onEvent(int code, Flag message, Object dataObject, Object source) {
		boolean on = message.isOn();

		if (!on) {
			return;
		}

		if (code == SizeCalculator.SIZE_UPDATE_COMPLETE || code == SizeCalculator.SIZE_UPDATE) {
			long final_base_size = clock.getInitialSize();
			long currentCount = clock.maxSize;

			// dataObject must be a Long holding the used byte count; the cast unboxes it.
			long final_used_size = (Long)dataObject;
			long final_used_withcache_size = final_used_size;
			this.usedSizeItem.addLabelKey(formatSize(final_used_size), 1);
			// Free space is the base size minus maxSize minus the used size.
			this.freeSizeItem.addLabelKey(formatSize(final_base_size - currentCount - final_used_withcache_size), 1);

			TwoLineItem.alignValueColumns(iMemoryItems2, false);

			this.dispatcher.requestRepaint();

			iMemoryUsageItem1.onEvent(code, message, dataObject, source);
		}

		return;
	}

	public final void onEnabledChanged(boolean enable) {

		super.onEnabledChanged(enable);

		if (enable) {
			clock.addListener(this);
		}

		return;
	}
}
