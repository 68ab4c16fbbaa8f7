package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * List row that fills its width with a background color and centers an optional text label on it.
 * setIndex must run before paint, and text changes take effect only then.
 */
public final class BannerItem implements ListRow {
	public String title;       // returned as the row label
	public String text;  // label drawn in banner slot if set

	private int color;
	private int width;
	private int height;

	private DualLabelItem renderer;  // text renderer, if text is set
	private int textWidth;        // width of the centered label


	public BannerItem()  {
		title = null;
		color = 0xffffff;

		text = null;
		renderer = null;
		textWidth = 0;
	}

	public void setObserver(ViewListener observer) {
	}

	public void setSelected(boolean hasFocus) {
	}

	public void invalidate() {
	}

	/**
	 * Lays the banner out for the given width and computes its height.
	 */
	public void setIndex(int dlw) {
		width = dlw;
		if (text != null) {
			textWidth = TextUtils.stringWidth(UiTheme.getInstance().getFont(1, true), text);
			// Clamping keeps the centering offset (width-textWidth)>>1 non-negative. E.g. width
			// 100 with a 60 px label draws at x = 20.
			if (textWidth > width)
				textWidth = width;
			renderer = new DualLabelItem();
			renderer.addLabelKey(text, 0);
			renderer.arrange(textWidth, -1, null);
			height = renderer.height;
			// The extra pixel matches the label's y offset of 1 in paint.
			++height;
		}
		else
			height = 1; // just draw a single px line otherwise
	}

	/**
	 * Sets the background color.
	 */
	public void setWidth(int color) {
		this.color = color;
	}

	public int getIndex() {
		return height;
	}

	public void paint(Graphics brush) {
		brush.setColor(color);
		brush.fillRect(0, 0, width, height);

		// draw label over background
		if (renderer != null)
			renderer.paintContent(brush, (width-textWidth) >> 1, 1, 0, false);
	}

	// --------------------------------------------------------------------
	// ListRow
	// --------------------------------------------------------------------

	public String getLabel() {
		return title;
	}
}
