/*
 * Draws list rows for ContentNode items, each with a state indicator image and the item's text,
 * and toggles items in and out of a Vector that the caller shares. handleAction sets the callback,
 * widths, offsets and row height that paintItem reads, so it has to run before painting. Items in
 * marked are drawn as marked, are reported as not selectable, and are never added to or removed
 * from the selected Vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckRenderer implements ItemRenderer {

	public int rowWidth;
	public int rowHeight;
	private int textX = 0;
	private int iconX = 0;
	private LayoutContext callback;
	/**
	 * The constructor stores this Vector, and toggleSelection adds to and removes from it
	 * directly, so the caller sees every change.
	 */
	private Vector selected;
	public Vector marked = new Vector();
	public int stateMask = 0;

	public CheckRenderer(Vector selected) {
		this.selected = selected;
	}

	public final int getCount() {
		return this.rowHeight;
	}

	/**
	 * w and h are used as the x and y origin of the row. Items that are not ContentNode get only
	 * the background and return false.
	 */
	public final boolean paintItem(Object item, Graphics g, int w, int h, int off, boolean isSelected) {
		ListItem2.paintBackground(g, w, h, isSelected, this.rowWidth, this.rowHeight, 16777215, 2);
		if (item instanceof ContentNode) {
			ContentNode mediaItem;
			mediaItem = (ContentNode)item;
			boolean isSelectedItem;
			isSelectedItem = this.selected.contains(item);
			boolean isMarked;
			isMarked = this.marked.contains(item);
			Image icon;
			// The indicator image id depends on three things: whether the row has focus, whether
			// the item is in selected, and stateMask.
			icon = ImageCache.loadImage(RadioItem.getIndicatorImageId(isSelected, isSelectedItem, stateMask));
			g.drawImage(icon, w + this.iconX, h + 1 + (this.rowHeight >> 1), Graphics.VCENTER | Graphics.LEFT);

			ItemRenderer2.drawMediaItem(g, this.callback, mediaItem, w + this.textX, h + (this.rowHeight >> 1), this.rowWidth - this.textX, isSelected, isMarked, this.isSelectable(item), this);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Row height is the larger of image 13's height and the font height, passed through
	 * ListItem2.identity.
	 */
	public final void handleAction(int width, String label, String hint, LayoutContext listener) {
		this.callback = listener;
		this.rowWidth = width;
		int minHeight = ImageCache.imageHeight(13);
		int fontHeight = UiTheme.getInstance().getFontHeight(1, false);
		minHeight = Math.max(minHeight, fontHeight);
		this.textX = 8 + ImageCache.imageWidth(13);
		// Example with image 13 10 wide and image 39 14 wide: textX = 18, iconX = 18 - 6 - 10 = 2,
		// and then 2 - ((14 - 10) >> 1) = 0. This centres the wider image on the narrower one's
		// column.
		this.iconX = this.textX - 6 - ImageCache.imageWidth(13);
		this.iconX -= (ImageCache.imageWidth(39) - ImageCache.imageWidth(13) >> 1);
		this.rowHeight = ListItem2.identity(minHeight);
	}

	/**
	 * Acts only when isSoftKeyConflict accepts the key and command. In that case it returns true
	 * even for a marked item that it leaves unchanged, and otherwise it flips whether the item is
	 * in selected.
	 */
	public final boolean toggleSelection(Object item, int commandId, int keyCode) {
		if (TextUtils.isSoftKeyConflict(keyCode, commandId)) {
			if (!this.marked.contains(item)) {
				boolean selectedItem;
				selectedItem = this.selected.contains(item);
				if (!selectedItem) {
					this.selected.addElement(item);
				} else {
					this.selected.removeElement(item);
				}
			}

			return true;
		}
		return false;
	}

	public final boolean isDragging() {
		return false;
	}

	public final boolean isSelectable(Object item) {
		boolean marked = this.marked.contains(item);
		return !marked;
	}

	public final String describe(Object item) {
		return LocalLibraryController.formatTrackLabel((ContentNode)item);
	}

}
