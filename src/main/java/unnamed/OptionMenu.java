/*
 * Holds a vertical menu of MainScreen items shown in a popup window, with one focused index that
 * the event callbacks act on. submitRequest syncs enabled states, opens the popup and keeps the
 * view it creates in pendingTask. Activation either passes the index to handler or dispatches the
 * item's action, then cancelPendingTask shows that view and detaches the menu. constrainSize and
 * onLayout stack items top to bottom with itemSpacing between them, and paintOverlay draws a
 * divider above each visible child.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class OptionMenu extends Widget2 implements EventListener {
	/**
	 * Told of title, ticker and enabled-state changes through updateItemEnabled.
	 */
	public SoftKeyMenu listener;
	/**
	 * When set, receives activation through runSubItem instead of the item's action being
	 * dispatched.
	 */
	public SoftKeyMenu handler;
	public String title = "";
	public ImageHolder ticker;
	public String action;
	public CommandHandler label;
	public Object payload;
	private int mode;
	private Vector items = new Vector();
	private OverlayPainter style;
	/**
	 * Index into items of the focused item, or -1 for none.
	 */
	public int focusIndex = -1;
	private int minWidth;
	/**
	 * Bit 0 is the enabled state read by isEnabled; bit 1 makes syncEnabledStates run before the
	 * popup opens. Both start set.
	 */
	private short flags7 = (short) 0 | 0x1 | 0x2;
	/**
	 * View returned by createView while the popup is open; non-null means cancelPendingTask has
	 * work to do.
	 */
	private ContentHolder pendingTask;
	private int itemSpacing = 0;
	private boolean visible;

	public OptionMenu() {
		super(null);
		this.setPadding(Widget2.getDefaultStyle().createOverlay(-15));
		this.style = Widget2.getDefaultStyle().getBackground(-2);
	}

	public final int getIndex() {
		return this.mode;
	}

	public final void setTitle(String title) {
		this.title = title;
		this.notifyChanged();
	}

	public final void setTitleAt(String title, int mode) {
		this.title = title;
		this.notifyChanged();
	}

	public final void setTicker(ImageHolder ticker) {
		this.ticker = ticker;
		this.notifyChanged();
	}

	public final String getAction() {
		return this.action;
	}

	public final boolean isEnabled() {
		return (this.flags7 & 0x1) != 0x0;
	}

	public final void setEnabled(boolean enabled) {
		short n;
		if (enabled) {
			n = (short) (this.flags7 | 0x1);
		} else {
			// Clears only bit 0, keeping bit 1.
			n = (short) (this.flags7 & 0xFFFFFFFE);
		}

		// The listener hears only of an actual change.
		if ((n ^ this.flags7) != 0x0) {
			this.flags7 = n;
			this.notifyChanged();
		}
	}

	public final Object getPayload() {
		return this.payload;
	}

	private void styleItem(MainScreen item) {
		item.setContent(this.style);
	}

	private static void disposeItem(MainScreen item) {
		item.removeFromParent();
	}

	public final int getItemCount() {
		return this.items.size();
	}

	public final MainScreen getItem(int index) {
		return (MainScreen) this.items.elementAt(index);
	}

	private void insertItem(MainScreen item, int index) {
		this.items.insertElementAt(item, index);
		this.styleItem(item);
		this.requestLayout();
		this.invalidate();
	}

	public final void addItem(MainScreen item) {
		this.insertItem(item, this.items.size());
	}

	public final void removeItem(MainScreen item) {
		int n;
		if ((n = this.items.indexOf(item)) == -1) {
			return;
		}

		disposeItem(item);
		this.items.removeElement(item);
		// Keeps focusIndex on the same item: with focus 3, removing index 1 makes it 2, and
		// removing index 3 clears it to -1.
		if (n == this.focusIndex) {
			this.focusIndex = -1;
		} else if (n < this.focusIndex) {
			--this.focusIndex;
		}
		this.requestLayout();
		this.invalidate();
	}

	public final void clearItems() {
		for (int i = this.items.size() - 1; i >= 0; --i) {
			disposeItem((MainScreen) this.items.elementAt(i));
		}

		this.items.removeAllElements();
		this.focusIndex = -1;
		this.requestLayout();
		this.invalidate();
	}

	public final void submitRequest(Point point) {
		// Enabled states are refreshed before the popup reads the model, and pendingTask is
		// recorded only after the popup is shown.
		PopupWindow popup = new PopupWindow();
		this.syncEnabledStates();
		popup.setModel(this);
		popup.showAt(point);
		this.pendingTask = BaseMidlet.getInstance().createView(popup);
	}

	private boolean hasPendingTask() {
		if (this.pendingTask != null) {
			return true;
		}

		return false;
	}

	public final void cancelPendingTask() {
		if (this.hasPendingTask()) {
			BaseMidlet.getInstance().showView(this.pendingTask);
			this.pendingTask = null;
			this.parent.removeChild(this);
		}
	}

	private void notifyChanged() {
		if (this.listener != null) {
			this.listener.updateItemEnabled(this);
		}
	}

	public final boolean canTakeFocus() {
		return true;
	}

	@Override
	public final void onBegin(UiCommand command) {
		// moveSelection subtracts its step, so code -1 moves toward lower indices and -2 toward
		// higher ones; -10004 and -10003 activate with the -1 sentinel for handler.
		switch (command.count) {
			case -10004:
			case -10003: {
				this.activateItem(true);
				break;
			}
			case -5: {
				this.activateItem(false);
				break;
			}
			case -1: {
				this.moveSelection(1);
				break;
			}
			case -2: {
				this.moveSelection(-1);
				break;
			}
			default: {
				super.onBegin(command);
				break;
			}
		}
	}

	@Override
	public final void onPause(UiCommand command) {
		if (!this.isEnabled()) {
			return;
		}

		int index;
		// The target is converted into this menu's coordinates before the hit test; a miss does
		// nothing.
		if ((index = this.indexOfKey(this.convertPointFrom(command.target, null))) == -1) {
			return;
		}

		if (((MainScreen) this.items.elementAt(index)).isEnabled()) {
			// Marks the hit item fixed without scrolling; onResume also scrolls it into view with
			// animation.
			this.selectIndex(index, false, false, true);
		}
	}

	@Override
	public final void onResume(UiCommand command) {
		if (!this.isEnabled()) {
			return;
		}

		int index;
		if ((index = this.indexOfKey(this.convertPointFrom(command.target, null))) == -1) {
			return;
		}

		if (((MainScreen) this.items.elementAt(index)).isEnabled()) {
			this.selectIndex(index, true, true, true);
		}
	}

	@Override
	public final void onShow(UiCommand command) {
		if (!this.isEnabled()) {
			return;
		}

		// When the static check passes this is handled as onDispose, activating the focused item
		// if the point lies on it.
		if (UiCommand.isEnabled()) {
			this.onDispose(command);
		}
	}

	@Override
	public final void onHide(UiCommand command) {
		if (!this.isEnabled()) {
			return;
		}

		// Reselecting the same index with fixed false clears the item's fixed mark but keeps
		// focusIndex.
		this.selectIndex(this.focusIndex, false, false, false);
	}

	@Override
	public final void onDispose(UiCommand command) {
		if (!this.isEnabled()) {
			return;
		}

		if (this.focusIndex != -1) {
			Point point = this.convertPointFrom(command.target, null);
			MainScreen item;
			// Activation needs the point to still be over the focused item.
			if ((item = (MainScreen) this.items.elementAt(this.focusIndex)).containsPoint(point)) {
				this.activateItem(false);
			}
		}
	}

	@Override
	public final Size constrainSize(Size size) {
		Size result = new Size(0, 0);
		int count = this.items.size();
		int maxWidth = 0;
		int n = 0;
		// Every item counts at least this tall. Example: heights 10, 30 and 20, minimum 24,
		// spacing 2 and margins 3 each give 24+2+30+2+24 = 82, so height 88, cut to size.height
		// when that is positive and smaller.
		int minHeight = Widget2.getDefaultStyle().getKeyPadding(-10);
		for (int i = 0; i < count; ++i) {
			Size itemSize;
			int width;
			if ((width = (itemSize = ((MainScreen) this.items.elementAt(i)).constrainSize(size)).width) > maxWidth) {
				maxWidth = width;
			}
			if (i < count - 1) {
				n += this.itemSpacing;
			}
			n += Math.max(itemSize.height, minHeight);
		}

		// Zero width means unconstrained: margins plus the widest item, at least minWidth.
		if (size.width == 0) {
			result.width += this.marginLeft;
			result.width += this.marginRight;
			result.width += maxWidth;
			result.width = Math.max(result.width, this.minWidth);
		} else {
			result.width = size.width;
		}

		result.height += this.marginTop;
		result.height += n;
		result.height += this.marginBottom;
		if (size.height > 0 && result.height > size.height) {
			result.height = size.height;
		}

		return result;
	}

	@Override
	public final void onLayout() {
		Size size = new Size(this.boundsWidth - this.marginLeft - this.marginRight, 0);
		Rect rect = new Rect();
		int count = this.items.size();
		int y = this.marginTop;
		int keyPadding = Widget2.getDefaultStyle().getKeyPadding(-10);
		// Children are rebuilt from items each layout, so only non-hidden items become children
		// and child indices can differ from item indices.
		this.removeAllChildren();
		for (int i = 0; i < count; ++i) {
			MainScreen item;
			if (!(item = (MainScreen) this.items.elementAt(i)).hidden) {
				Size itemSize = item.constrainSize(size);
				rect.x = this.marginLeft;
				rect.y = y;
				rect.width = size.width;
				int height;
				// Items that propagate layout keep their own height; the others get at least the
				// key padding height, as in constrainSize.
				if (item.propagatesLayout()) {
					height = itemSize.height;
				} else {
					height = Math.max(itemSize.height, keyPadding);
				}
				rect.height = height;
				item.setBounds(rect);
				this.addChild(item);
				y += height + this.itemSpacing;
			}
		}
	}

	@Override
	public final void paintOverlay(Graphics g, Rect bounds, WidgetFactory widgetFactory) {
		if (!this.visible) {
			return;
		}

		short count;
		if ((count = this.childCount) == 0) {
			return;
		}

		int color = widgetFactory.getColor(-35);
		short x = this.marginLeft;
		int innerWidth = this.getInnerWidth();
		int halfSpacing = this.itemSpacing / 2;
		int y = this.marginTop;
		for (int i = 0; i < count; ++i) {
			Widget2 child;
			if (!(child = this.getChild(i)).hidden) {
				// Each line sits in the gap above its child: with marginTop 4, itemSpacing 6 and a
				// first child 20 high, lines fall at y 0 and y 26, matching onLayout's positions.
				drawDivider(g, x, y - halfSpacing - 1, innerWidth, color);
				y += child.boundsHeight + this.itemSpacing;
			}
		}
	}

	private int indexOfKey(Point point) {
		int size = this.items.size();
		for (int i = 0; i < size; ++i) {
			Widget widget;
			Rect rect = (widget = (MainScreen) this.items.elementAt(i)).getBounds();
			// Returns the first enabled item whose bounds contain the point, or -1.
			if (widget.isEnabled() && rect.contains(point)) {
				return i;
			}
		}

		return -1;
	}

	public final void activateItem(boolean b) {
		if (this.handler != null) {
			// With a handler, b true passes -1 instead of the focus index.
			int n = b ? -1 : this.focusIndex;
			this.handler.runSubItem(this, n);
		} else {
			// Without a handler, b true or no focus returns before cancelPendingTask, so the popup
			// stays open; a disabled focused item is skipped but the popup still closes.
			if (b || this.focusIndex == -1) {
				return;
			}
			Widget item;
			if ((item = this.getItem(this.focusIndex)).isEnabled()) {
				BaseMidlet.getInstance().dispatchAction(item.getAction(), item.getActionTarget(), item);
			}
		}

		this.cancelPendingTask();
	}

	private void moveSelection(int step) {
		int size = this.items.size();
		int index = this.focusIndex;
		boolean found = false;
		// No focus means nothing to move from.
		if (this.focusIndex == -1) {
			return;
		}

		for (int i = 0; i < size; ++i) {
			// Wraps at both ends. Example: four items, focus 0, step 1 and item 3 disabled tries
			// 3, then 2, and selects 2; after size tries the last candidate is the current item
			// itself.
			if ((index -= step) == size) {
				index = 0;
			} else if (index < 0) {
				index = size - 1;
			}

			if (((MainScreen) this.items.elementAt(index)).isEnabled()) {
				found = true;
				break;
			}
		}

		if (found) {
			this.selectIndex(index, true, true, true);
		}
	}

	private void selectIndex(int focusIndex, boolean scroll, boolean animate, boolean fixed) {
		// An empty list leaves focusIndex untouched.
		if (this.items.size() == 0) {
			return;
		}

		// The old item's fixed mark is cleared first, so at most one item carries it.
		if (this.focusIndex != -1) {
			((MainScreen) this.items.elementAt(this.focusIndex)).setFixed(false);
		}

		this.focusIndex = focusIndex;
		if (this.focusIndex != -1) {
			MainScreen item;
			(item = (MainScreen) this.items.elementAt(this.focusIndex)).setFixed(fixed ? true : false);
			if (scroll) {
				Rect bounds;
				(bounds = item.getBounds()).shrink(0, -bounds.height);
				this.ensureVisible(bounds, animate);
			}
		}
	}

	private int findFirstEnabled() {
		int size = this.items.size();
		for (int i = 0; i < size; ++i) {
			if (((MainScreen) this.items.elementAt(i)).isEnabled()) {
				return i;
			}
		}

		return -1;
	}

	public final void onHidden() {
		// With no enabled item, focusIndex becomes -1.
		this.selectIndex(this.findFirstEnabled(), true, false, true);
	}

	private void syncEnabledStates() {
		// Items whose action target dispatchCommand rejects are disabled; none is re-enabled here.
		if ((this.flags7 & 0x2) != 0) {
			BaseMidlet mainRef = BaseMidlet.getInstance();
			int size = this.items.size();
			for (int i = 0; i < size; ++i) {
				Widget widget;
				if (!mainRef.dispatchCommand((widget = (MainScreen) this.items.elementAt(i)).getActionTarget(), widget)) {
					widget.setEnabled(false);
				}
			}
		}
	}

	private static void drawDivider(Graphics g, int x, int y, int width, int color) {
		g.setColor(color);
		g.drawLine(x, y, x + width, y);
	}
}
