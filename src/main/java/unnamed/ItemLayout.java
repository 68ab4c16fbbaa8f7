package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of ListItems. offsets, sizes and visible are rebuilt by layout and cleared
 * whenever an item is appended.
 */
public final class ItemLayout implements SizeMeasurer {
	private Vector items;
	private int[] offsets;
	private int[] sizes;
	private boolean[] visible;
	private int scrollTop;
	public int height;
	private int focusIndex;
	private int lastY;
	private SizeMeasurer focusedItem;
	
	public ItemLayout() {
		this.focusedItem = null;
		this.items = new Vector();
	}
	
	/**
	 * n2 selects the mode: 16 stacks from the top, 2 centres around 0, and 32 stacks upward from
	 * n. Any other value throws, as do items together taller than n.
	 */
	public final void layout(final int focusX, final int n, final int n2, final LayoutContext layoutContext) {
		final int size = this.items.size();
		this.offsets = new int[size];
		this.sizes = new int[size];
		this.visible = new boolean[size];
		int n3;
		if (n2 != 16 && n2 != 2) {
			if (n2 != 32) {
				throw new IllegalArgumentException();
			}
			n3 = n;
		}
		else {
			n3 = 0;
		}
		int n4 = 0;
		for (int n5 = 0; n5 < size; ++n5) {
			int n6;
			switch (n2) {
			case 32: {
				// Bottom-up mode walks from the last item, so that item sits lowest.
				n6 = size - n5 - 1;
				break;
			}
			default: {
				n6 = n5;
				break;
			}
			}
			final ListItem listItem;
			(listItem = (ListItem)this.items.elementAt(n6)).layout(focusX, n - n4, layoutContext);
			final int height2 = listItem.getHeight2();
			if (n4 + height2 > n) {
				throw new IllegalArgumentException();
			}
			if (n2 == 32) {
				n3 -= height2;
			}
			this.sizes[n6] = height2;
			this.offsets[n6] = n3;
			this.visible[n6] = true;
			if (n2 == 16 || n2 == 2) {
				n3 += height2;
			}
			n4 += height2;
		}
		if (n2 == 2) {
			for (int i = 0; i < size; ++i) {
                // Shifts every offset up by half the total height. For example, heights 10 and 20
                // move offsets 0 and 10 to -15 and -5.
                this.offsets[i] -= n4 >> 1;
            }
		}
		if (n2 == 16) {
			this.scrollTop = 0;
			this.height = n3;
		}
		else {
			this.scrollTop = this.offsets[0];
			this.height = n;
		}
		// An empty list throws here. focusIndex must still be in range after items change.
		this.itemAt(this.focusIndex).setFocused(true);
	}
	
	public final void paint(final Graphics graphics, final int n, final int n2, final boolean b) {
		if (this.offsets == null) {
            return;
        }
		// Absolute top of the list, which measure uses to map touch y into list coordinates.
		this.lastY = n2 + graphics.getTranslateY();
		for (int i = 0; i < this.items.size(); ++i) {
			final ListItem listItem = (ListItem)this.items.elementAt(i);
			final int n3 = n2 + this.offsets[i];
			if (this.visible[i]) {
				listItem.paint(graphics, n, n3, this.offsets[i], b && this.focusIndex == i);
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
	 * Returns -1 when not laid out, outside scrollTop..height, or stopped without moving. Action 0
	 * focuses and captures the item under the point, and actions 1, 3 and 5 release it once it has
	 * handled the event.
	 */
	public final int measure(final MotionTracker motionTracker) {
		final int n = motionTracker.startY - this.lastY;
		final int action = motionTracker.spare;
		if (this.offsets == null || n < this.scrollTop || n > this.height) {
            return -1;
        }
		if (motionTracker.stopped && !motionTracker.moving) {
            return -1;
        }
		if (action == 0) {
			for (int i = 0; i < this.offsets.length; ++i) {
				final int n2;
				if ((n2 = this.offsets[i]) <= n && n2 + this.sizes[i] > n) {
					if (this.focusIndex != i) {
                        this.setFocus(i);
                    }
					this.focusedItem = this.itemAt(i);
				}
			}
		}
		int n3 = 0;
		if (this.focusedItem != null) {
			n3 = this.focusedItem.measure(motionTracker);
		}
		if (motionTracker.spare != 1 && motionTracker.spare != 5 && motionTracker.spare != 3) {
			return n3;
		}
		this.focusedItem = null;
		return n3;
	}
	
	private void setFocus(final int n) {
		this.itemAt(this.focusIndex).setFocused(false);
		this.focusIndex = n;
		this.itemAt(this.focusIndex).setFocused(true);
	}
	
	private ListItem itemAt(final int n) {
		return (ListItem)this.items.elementAt(n);
	}
	
	public final boolean handleInput(final int n, final int n2) {
		boolean handleTouch = false;
		handleTouch = this.itemAt(this.focusIndex).handleTouch(n, n2);
		return handleTouch;
	}
	
	public final boolean moveFocus(final int focusIndex, final int focusIndex2) {
		boolean handleEvent = false;
		int focusIndex3 = this.focusIndex;
		if (TextUtils.isNumSixKey(focusIndex2, focusIndex)) {
			// Focus stops at either end, and other keys go to the focused item. A prior layout is
			// required.
			if (this.focusIndex < this.offsets.length - 1) {
                focusIndex3 = this.focusIndex + 1;
            }
		}
		else if (TextUtils.isNumOneKey(focusIndex2, focusIndex)) {
			if (this.focusIndex > 0) {
                focusIndex3 = this.focusIndex - 1;
            }
		}
		else {
			handleEvent = this.itemAt(this.focusIndex).handleEvent(focusIndex, focusIndex2);
		}
		if (focusIndex3 != this.focusIndex) {
			this.setFocus(focusIndex3);
			handleEvent = true;
		}
		return handleEvent;
	}
	
	public final void focusLast() {
		this.setFocus(this.offsets.length - 1);
	}
	
	/**
	 * Valid only after layout, since sizes is null until then.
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
	 * Items after the match keep their focus state. With no match, all items are unfocused and
	 * focusIndex stays unchanged.
	 */
	public final void focus(final ListItem listItem) {
		for (int i = 0; i < this.items.size(); ++i) {
			final ListItem listItem2;
			if ((listItem2 = (ListItem)this.items.elementAt(i)) == listItem) {
				listItem2.setFocused(true);
				this.focusIndex = i;
				break;
			}
			listItem2.setFocused(false);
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
