/*
 * A list row that wraps primaryText into a label beside an optional image and left/right arrow
 * icons, and turns keys or pointer zones into actions. arrange builds the label and sizes the row;
 * paintContent draws nothing until it has run, and activateCenter requires it too. Side actions go
 * to the navigator's putValue, and the centre opens a dialog with the full text only when the
 * label was truncated. loadImage shows placeholder image 110 and starts an ImageRequest that
 * reports through setIcon; both synchronize on the row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list row with wrapped text, an optional image and optional left/right actions.
 */
public final class MenuRow extends ListItem2 implements ImageCallback {

	private ListPanel navigator;
	private ScrollText label2 = null;
	private Image iconOn = null;
	private Image iconOff = null;
	public int screenX;
	public int spacing = 5;
	public Image image;
	public int imageWidth = 0;
	public int imageHeight = 0;
	public ImageRequest marquee;
	public String leftAction;
	public String rightAction;
	private boolean disabled = false;
	private boolean imagePending = false;

	public MenuRow(ListPanel menu) {
		navigator = menu;
	}

	private void activateCenter() {

		if (label2.truncated) {

			ScrollPanel detailView = ScreenManager.createDialog();
			ScrollText detailText = new ScrollText(getStringAt(0), UiTheme.getInstance().getFont(
				1, false), 0, 0, UiTheme.getColor(9), UiTheme.getColor(4));

			detailView.addItem(detailText);
			detailView.onItemChosen(new MenuItem(Localization.getString(24), null, 11));
			ScreenManager.getInstance().push(detailView);
		}
	}

	private boolean hasContent() {

		boolean result = true;

		// A row has content when it has a name or its label did not fit; before arrange, only the
		// name counts.
		if ((name == null) && ((label2 == null) || !label2.truncated)) {
			result = false;
		}

		return result;
	}

	public final boolean isSelectable() {

		boolean result = true;

		// && binds tighter than ||, so disabled alone rules the row out; otherwise a row with
		// neither content nor actions is skipped.
		if (disabled || !hasContent() && (leftAction == null) && (rightAction == null)) {
			result = false;
		}

		return result;
	}

	public final boolean handleEvent(int keyMask, int keyState) {

		boolean consumed = false;

		if (TextUtils.isLeftKey(keyState, keyMask)) {

			consumed = true;

			activateLeft();
		} else if (TextUtils.isRightKey(keyState, keyMask)) {

			consumed = true;

			activateRight();
		} else if ( TextUtils.isSoftKeyConflict(keyState, keyMask) && !TextUtils.isNotEmpty(name) ) {

			consumed = true;

			activateCenter();
		}

		return consumed;
	}

	private void activateRight() {

		if (rightAction != null) {
			navigator.getNavigator().putValue(rightAction, null);
		}
	}

	private void activateLeft() {

		if (leftAction != null) {
			navigator.getNavigator().putValue(leftAction, null);
		}
	}

	public final boolean handleTouch(int phase, int action) {
		return false;
	}

	public final void arrange(int width, int height, LayoutContext context) {

		int measuredHeight = 0;

		label2 = new ScrollText(primaryText);
		label2.setFont(UiTheme.getInstance().getFont(1, false));
		label2.textColor = UiTheme.getColor(24);
		label2.highlightColor = UiTheme.getColor(9);
		label2.maxLines = spacing;
		// Label width is the row width less 8 pixels of margin, less imageWidth + 10 for an image,
		// and less both arrow widths when actions exist; e.g. 240 with a 40-pixel image and no
		// actions leaves 182.
		width -= 4 + 4;

		if (imageWidth > 0) {
			width -= imageWidth + 10;
		}

		if (hasActions()) {
			width -= ImageCache.imageWidth(50);
			width -= ImageCache.imageWidth(24);
		}

		label2.setWidth(width);
		// Height is 3 plus the label height, then a font line plus 3 more when there is content,
		// then a final 3, but never less than imageHeight + 6.
		measuredHeight += 3 + label2.contentHeight;

		if (hasContent()) {

			iconOn = ImageCache.loadImage(55);
			iconOff = ImageCache.loadImage(56);
			measuredHeight += 3;
			measuredHeight += UiTheme.getInstance().getFontHeight(1, true);
		}

		measuredHeight += 3;
		measuredHeight = Math.max(measuredHeight, imageHeight + 6);
		this.height = ListItem2.identity(measuredHeight);
	}

	private boolean hasActions() {

		boolean actions = true;

		if ( (leftAction == null) && (rightAction == null) ) {
			actions = false;
		}

		return actions;
	}

	public final void paintContent(Graphics graphics, int screenX, int screenY, int extra, boolean focused) {

		int iconWidth;
		int iconHeight;
		int translation = graphics.getTranslateX();
		int availableWidth = 0;
		boolean selected = focused;
		int iconPad = 4;

		// Stored before the early return and including the graphics translation, so pointerRegion
		// can turn pointer x into a row-relative x.
		this.screenX = screenX + translation;

		if ((extra <= 0) || (label2 == null)) {
			return;
		}

		if (selected) {

			iconHeight = ImageCache.imageHeight(24);
			availableWidth = height - iconHeight;

			int iconY = (availableWidth >> 1) + screenY;

			if (leftAction != null) {

				Image leftArrow = ImageCache.loadImage(24);
				iconWidth = screenX + 2;

				graphics.drawImage(leftArrow, iconWidth, iconY, Graphics.TOP | Graphics.LEFT);
			}

			if (rightAction != null) {

				Image rightArrow = ImageCache.loadImage(50);
				iconWidth = (screenX + position) - 2;

				graphics.drawImage(rightArrow, iconWidth, iconY, Graphics.TOP | Graphics.RIGHT);
			}
		}

		if (hasActions()) {
			iconPad += ImageCache.imageWidth(50);
		}

		availableWidth = iconPad;

		if (image != null) {

			// The image is centred in a box that starts at iconPad, and a frame of imageWidth by
			// imageHeight is drawn around it in a colour chosen by focus.
			int imageY = (height >> 1) + screenY;

			iconWidth = screenX + iconPad + (imageWidth >> 1);

			graphics.drawImage(image, iconWidth, imageY, Graphics.VCENTER | Graphics.HCENTER);

			if (focused) {
				graphics.setColor(16711680);
			} else {
				graphics.setColor(10263967);
			}

			iconWidth = screenX + iconPad;
			iconHeight = imageY - (imageHeight >> 1);
			graphics.drawRect(iconWidth, iconHeight, imageWidth, imageHeight);
		}

		if (imageWidth > 0) {
			availableWidth += imageWidth + 10;
		}

		label2.paint(graphics, screenX + availableWidth, screenY + 1, focused);

		if (hasContent()) {

			Image detailIcon = focused ? iconOn : iconOff;

			graphics.drawImage(detailIcon, (screenX + position) - 4, ((screenY + height) - 2), Graphics.BOTTOM
				| Graphics.RIGHT);
		}
	}

	public final void setHighlighted(boolean selected) {}

	/**
	 * Only enabling does anything: it restores the placeholder when setIcon left a retry pending,
	 * calls load() on any current request, and repaints only if the placeholder came back.
	 */
	public final void setEnabled(boolean on) {

		if (on) {

			boolean dirty = false;

			synchronized (this) {

				if (imagePending) {

					dirty = true;
					imagePending = false;
					image = ImageCache.loadImage(110);
				}

				stopMarquee();
			}

			if ((dirty) && (parent != null)) {
				parent.requestRepaint();
			}
		}
	}

	private void stopMarquee() {

		if (marquee != null) {
			marquee.load();
		}
	}

	/**
	 * A null url is ignored; otherwise the placeholder shows until setIcon receives the result for
	 * this request.
	 */
	public final synchronized void loadImage(String url, int w, int h) {

		if (url != null) {

			imageWidth = w;
			imageHeight = h;
			imagePending = false;
			image = ImageCache.loadImage(110);
			marquee = ImageRequest.create(url, imageWidth, imageHeight, this);
		}
	}

	/**
	 * Splits the row into left (1), middle (2) and right (3) zones using the width of image 51
	 * plus 25 pixels; with a 16-pixel icon, a touch 30 pixels in is left.
	 */
	private int pointerRegion(MotionTracker pointer) {

		int result = -1;
		int localX = pointer.startX - screenX;
		int iconWidth = ImageCache.loadImage(51).getWidth();

		if (localX < (iconWidth + 25)) {
			result = 1;
		} else if (localX > ((position - iconWidth) - 25)) {
			result = 3;
		} else {
			result = 2;
		}

		return result;
	}

	public final int measure(MotionTracker pointer) {

		int result;
		// spare 0 returns 4; spare 1 runs the side action of its zone and returns 1, or 3 in the
		// middle; any other value returns 1.
		int act = pointer.spare;

		if (act == 0) {

			pointerRegion(pointer);

			result = 4;
		} else if (act == 1) {

			switch (pointerRegion(pointer)) {
				case 1:

					activateLeft();
					result = 1;

					break;
				case 2:
					result = 3;

					break;
				case 3:

					activateRight();
					result = 1;

					break;
				default:
					result = -1;

					break;
			}
		} else {
			result = 1;
		}

		return result;
	}

	public final synchronized void setIcon(ImageRequest task, Image image) {

		// Results from any request other than the current one are not shown, but they still
		// trigger a repaint.
		if (task == marquee) {

			this.image = image;

			// State 3 is reset to 0 and marked pending so the next setEnabled(true) retries; any
			// other state ends the request.
			if (task.state == 3) {

				task.state = 0;
				imagePending = true;
			} else {

				imagePending = false;
				marquee = null;
			}
		}

		if (parent != null) {
			parent.requestRepaint();
		}
	}

	public final String getContent() {
		return null;
	}
}
