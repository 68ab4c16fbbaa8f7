/*
 * Scroll bar whose thumb, end caps and track colour are chosen by colour scheme at construction.
 * computeThumbRect places the thumb along the bar's length from the inherited position, and
 * paintTrack fills the track, draws its edges and caps both ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends Slider2 {
	private ImageHolder thumbImage;
	private ImageHolder topImage;
	private ImageHolder bottomImage;
	private int trackColor;

	/**
	 * The thumb spans the full cross size and slides over the length minus its own size; for
	 * example, height 100, thumb 20 and position 0.5 give y 40.
	 */
	public final Rect computeThumbRect() {
		Rect bounds = new Rect();
		int width = this.boundsWidth;
		int height = this.boundsHeight;
		if (this.isVertical()) {
			float cursorSize = (float) height;
			float thumbSize = (float) this.thumbImage.getHeight();
			float offset = this.position * (cursorSize - thumbSize);
			bounds.x = 0;
			bounds.y = (int) offset;
			bounds.width = width;
			bounds.height = (int) thumbSize;
		} else {
			float cursorSizex = (float) width;
			float trackSizex = (float) this.thumbImage.getWidth();
			bounds.x = (int) (this.position * (cursorSizex - trackSizex));
			bounds.y = 0;
			bounds.width = (int) trackSizex;
			bounds.height = height;
		}

		return bounds;
	}

	public final void paintThumb(Graphics graphics, Rect bounds, WidgetFactory style) {
		this.thumbImage.drawAt(graphics, bounds.x, bounds.y);
	}

	/**
	 * Fills with the scheme colour, then draws one-pixel lines at the left and right edges in two
	 * fixed colours. The top image is drawn at the top and the bottom image is aligned to the
	 * bottom edge.
	 */
	public final void paintTrack(Graphics graphics, Rect bounds, Rect clip, WidgetFactory style) {
		graphics.setColor(this.trackColor);
		graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		graphics.setStrokeStyle(0);
		graphics.setColor(-8750470);
		graphics.drawLine(bounds.x, bounds.y, bounds.x, bounds.y + bounds.height);
		graphics.setColor(-14935012);
		graphics.drawLine(bounds.x + bounds.width - 1, bounds.y, bounds.x + bounds.width - 1, bounds.y + bounds.height);
		this.topImage.drawAt(graphics, bounds.x, bounds.y);
		this.bottomImage.drawAt(graphics, bounds.x, bounds.y + bounds.height - this.bottomImage.getHeight());
	}

	/**
	 * lightscheme picks the plain image set and trackColor -16777216; otherwise the msgbox set and
	 * -1 are used. The minimum size comes from FontCache.getFontHeight applied to the thumb path.
	 */
	public ScrollBar(Rect bounds, boolean lightscheme) {
		super(bounds);
		String thumbPath;
		String topPath;
		String bottomPath;
		if (lightscheme) {
			thumbPath = "/scrollbar_cursor.png";
			topPath = "/scrollbar_top.png";
			bottomPath = "/scrollbar_bottom.png";
			this.trackColor = -16777216;
		} else {
			thumbPath = "/scrollbar_msgbox_cursor.png";
			topPath = "/scrollbar_msgbox_top.png";
			bottomPath = "/scrollbar_msgbox_bottom.png";
			this.trackColor = -1;
		}

		this.setMinSize(FontCache.getFontHeight(thumbPath));
		this.thumbImage = WidgetFactory.loadImage(thumbPath);
		this.topImage = WidgetFactory.loadImage(topPath);
		this.bottomImage = WidgetFactory.loadImage(bottomPath);
	}
}
