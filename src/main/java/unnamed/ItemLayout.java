/*
 * Holds a vertical list of ListItem objects and lays them out into per-item offset and height
 * arrays. paint, pointer hit-testing and focus moves all read those arrays. append clears the
 * arrays, so layout must run again before they are used. paint and measure return early when there
 * is no layout, but moveFocus, focusLast and contentHeight do not check for it. focusIndex picks
 * the item that gets keys, touches and the focused flag. During a pointer gesture, measure also
 * keeps the item under the press in focusedItem.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemLayout implements SizeMeasurer {
	private Vector items;
	/**
	 * Top of each item relative to the y given to paint, indexed like items; null until layout
	 * runs.
	 */
	private int[] offsets;
	private int[] sizes;
	private boolean[] visible;
	/**
	 * Together with height, sets the y range that measure accepts; offsets[0] is the topmost item
	 * in every mode.
	 */
	private int scrollTop;
	public int height;
	private int focusIndex;
	/**
	 * Screen y of the last paint, including the graphics translation, so measure can turn pointer
	 * y into a layout offset.
	 */
	private int lastY;
	/**
	 * Item that receives the current pointer gesture; null between gestures.
	 */
	private SizeMeasurer focusedItem;
	
	public ItemLayout() {
		this.focusedItem = null;
		this.items = new Vector();
	}
	
	/**
	 * mode selects the layout: 16 stacks from the top, 2 centres around 0, and 32 stacks upward from
	 * maxHeight. Any other value throws, as do items together taller than maxHeight.
	 */
	public final void layout(final int focusX, final int maxHeight, final int mode, final LayoutContext layoutContext) {
		final int size = this.items.size();
		this.offsets = new int[size];
		this.sizes = new int[size];
		this.visible = new boolean[size];
		int offset;
		if (mode != 16 && mode != 2) {
			if (mode != 32) {
				throw new IllegalArgumentException();
			}
			offset = maxHeight;
		}
		else {
			offset = 0;
		}
		int usedHeight = 0;
		for (int i = 0; i < size; ++i) {
			int index;
			switch (mode) {
			case 32: {
				// Mode 32 walks from the last item so each one is placed above the one after it.
				index = size - i - 1;
				break;
			}
			default: {
				index = i;
				break;
			}
			}
			final ListItem listItem;
			(listItem = (ListItem)this.items.elementAt(index)).layout(focusX, maxHeight - usedHeight, layoutContext);
			final int itemHeight = listItem.getHeight();
			if (usedHeight + itemHeight > maxHeight) {
				throw new IllegalArgumentException();
			}
			if (mode == 32) {
				// Lowered before storing so the stored offset is the item's top edge.
				offset -= itemHeight;
			}
			this.sizes[index] = itemHeight;
			this.offsets[index] = offset;
			this.visible[index] = true;
			if (mode == 16 || mode == 2) {
				offset += itemHeight;
			}
			usedHeight += itemHeight;
		}
		if (mode == 2) {
			for (int i = 0; i < size; ++i) {
                // Centres the stack: items 10 and 20 high get offsets 0 and 10, which shift by 15
                // to -15 and -5.
                this.offsets[i] -= usedHeight >> 1;
            }
		}
		if (mode == 16) {
			this.scrollTop = 0;
			// In mode 16, height equals the total content height.
			this.height = offset;
		}
		else {
			this.scrollTop = this.offsets[0];
			this.height = maxHeight;
		}
		// An empty list throws here or at offsets[0] above; focusIndex keeps its value from before
		// the layout.
		this.itemAt(this.focusIndex).setFocused(true);
	}
	
	public final void paint(final Graphics graphics, final int x, final int y, final boolean hasFocus) {
		if (this.offsets == null) {
            return;
        }
		this.lastY = y + graphics.getTranslateY();
		for (int i = 0; i < this.items.size(); ++i) {
			final ListItem listItem = (ListItem)this.items.elementAt(i);
			final int itemY = y + this.offsets[i];
			if (this.visible[i]) {
				// Only the item at focusIndex gets hasFocus true.
				listItem.paint(graphics, x, itemY, this.offsets[i], hasFocus && this.focusIndex == i);
			}
		}
	}
	
	public final void append(final ListItem e) {
		this.items.addElement(e);
		this.reset();
	}
	
	public final boolean containsType(final Class clazz) {
		Enumeration enumeration = this.items.elements();
		while (enumeration.hasMoreElements()) {
			if (clazz.isInstance(enumeration.nextElement())) {
				return true;
			}
		}
		return false;
	}
	
	public final boolean contains(final ListItem listItem) {
		return this.items.contains(listItem);
	}
	
	private void reset() {
		this.offsets = null;
		this.sizes = null;
		this.scrollTop = 0;
		this.height = 0;
	}
	
	/**
	 * Returns -1 when there is no layout, when y is outside scrollTop..height, or when tracking
	 * has stopped without movement. Otherwise it returns the captured item's own result, or 0 if
	 * no item was captured.
	 */
	public final int measure(final MotionTracker motionTracker) {
		final int y = motionTracker.startY - this.lastY;
		final int action = motionTracker.spare;
		if (this.offsets == null || y < this.scrollTop || y > this.height) {
            return -1;
        }
		if (motionTracker.stopped && !motionTracker.moving) {
            return -1;
        }
		// Only when spare is 0 is the item under y found and focused; later events go to that same
		// item.
		if (action == 0) {
			for (int i = 0; i < this.offsets.length; ++i) {
				final int top;
				if ((top = this.offsets[i]) <= y && top + this.sizes[i] > y) {
					if (this.focusIndex != i) {
                        this.setFocus(i);
                    }
					this.focusedItem = this.itemAt(i);
				}
			}
		}
		int result = 0;
		if (this.focusedItem != null) {
			result = this.focusedItem.measure(motionTracker);
		}
		if (motionTracker.spare != 1 && motionTracker.spare != 5 && motionTracker.spare != 3) {
			return result;
		}
		// spare values 1, 3 and 5 end the capture.
		this.focusedItem = null;
		return result;
	}
	
	private void setFocus(final int n) {
		this.itemAt(this.focusIndex).setFocused(false);
		this.focusIndex = n;
		this.itemAt(this.focusIndex).setFocused(true);
	}
	
	private ListItem itemAt(final int n) {
		return (ListItem)this.items.elementAt(n);
	}
	
	public final boolean handleInput(final int x, final int y) {
		boolean handleTouch = false;
		handleTouch = this.itemAt(this.focusIndex).handleTouch(x, y);
		return handleTouch;
	}
	
	/**
	 * Down and up keys move focus one step and stop at either end; other keys go to the focused
	 * item. Returns true if focus moved or the item took the key.
	 */
	public final boolean moveFocus(final int keyCode, final int action) {
		boolean handled = false;
		int newIndex = this.focusIndex;
		if (TextUtils.isDownKey(action, keyCode)) {
			if (this.focusIndex < this.offsets.length - 1) {
                newIndex = this.focusIndex + 1;
            }
		}
		else if (TextUtils.isUpKey(action, keyCode)) {
			if (this.focusIndex > 0) {
                newIndex = this.focusIndex - 1;
            }
		}
		else {
			handled = this.itemAt(this.focusIndex).handleEvent(keyCode, action);
		}
		if (newIndex != this.focusIndex) {
			this.setFocus(newIndex);
			handled = true;
		}
		return handled;
	}
	
	public final void focusLast() {
		this.setFocus(this.offsets.length - 1);
	}
	
	/**
	 * Sum of the laid-out heights; throws if layout has not run since the last append.
	 */
	public final int contentHeight() {
		int n = 0;
		for (int i = 0; i < this.sizes.length; ++i) {
            n += this.sizes[i];
		}
		return n;
	}
	
	public final int size() {
		return this.items.size();
	}
	
	public final void applyStyle(final ViewListener viewListener) {
		for (int size = this.items.size(), i = 0; i < size; ++i) {
            this.itemAt(i).setListener(viewListener);
		}
	}
	
	public final void setAllFocusable(final boolean highlighted) {
		for (int size = this.items.size(), i = 0; i < size; ++i) {
            this.itemAt(i).setHighlighted(highlighted);
		}
	}
	
	public final void setFocused(final boolean focused) {
		((ListItem)this.items.elementAt(this.focusIndex)).setFocused(focused);
	}
	
	public final ListItem getFocused() {
		return (ListItem)this.items.elementAt(this.focusIndex);
	}
	
	/**
	 * Items before the match are unfocused and those after it keep their flag. If listItem is
	 * absent, every item is unfocused and focusIndex stays the same.
	 */
	public final void focus(final ListItem listItem) {
		for (int i = 0; i < this.items.size(); ++i) {
			final ListItem item;
			if ((item = (ListItem)this.items.elementAt(i)) == listItem) {
				item.setFocused(true);
				this.focusIndex = i;
				break;
			}
			item.setFocused(false);
		}
	}
	
	public final boolean hasFocusable() {
		for (int size = this.items.size(), i = 0; i < size; ++i) {
			if (this.itemAt(i).isSelectable()) {
                return true;
            }
		}
		return false;
	}
}
