/*
 * Keeps a list of item widgets as one group in a chain of groups linked through prev and next. All
 * groups in the chain share a host whose focusedPane names the group that currently holds focus.
 * applyFocus moves focus: it releases the item held by the owning group, marks the new item fixed
 * and pressed, and updates the root's active screen. findNext and findPrevious walk across the
 * chain to pick a selectable item, and child change notifications use them to move focus off items
 * that become hidden or disabled, unless a bulk update is running.
 */
package unnamed;

import java.util.Vector;

public abstract class ListGroup extends Widget {
	/**
	 * Shared with nested groups through attachChild; its focusedPane decides which group's
	 * focusedItem is live.
	 */
	public FilterContainer host;
	public Size size;
	public ListGroup prev;
	public ListGroup next;
	public XmlDocument commands;
	/**
	 * The item marked fixed and pressed while this group owns focus; null when nothing here is
	 * focused.
	 */
	public Widget focusedItem;
	public OverlayPainter style = Widget2.getDefaultStyle().getBackground(-1);
	/**
	 * Holder of focus before requestFocus ran, put back by restoreFocus and dropped by
	 * clearSavedFocus.
	 */
	private Widget savedFocus;
	public String filterString;
	/**
	 * Widgets the filter has touched, so the next filter change can unhide them first.
	 */
	private Vector filteredItems = new Vector();
	/**
	 * True during bulk filter or enable updates, so onChildChanged ignores the notifications those
	 * updates trigger.
	 */
	private boolean updating;

	public ListGroup() {
		super(null);
		// Only the items take focus, not the group itself.
		setFocusable(false);
	}

	public final PlaybackPanel getPanel() {
		ScrollPane container;
		// Null when the nearest container is not a PlaybackPanel.
		return (container = this.findContainer()) instanceof PlaybackPanel ? (PlaybackPanel) container : null;
	}

	public abstract void onAttach(Widget2 item);

	public abstract void onDetach(Widget2 item);

	/**
	 * A nested group inherits this host and keeps its own style; a plain widget gets the group
	 * style and event flag 8, and is filtered at once when a filter is active, so late additions
	 * match it.
	 */
	public final void attachChild(Widget2 item) {
		if (item instanceof ListGroup) {
			ListGroup pane;
			(pane = (ListGroup) item).host = this.host;
			return;
		}
		if (item instanceof Widget) {
			Widget widget;
			(widget = (Widget) item).setContent(this.style);
			widget.setEventFlags(8, 8);
			if (StringUtil.isNotEmpty(this.filterString)) {
				this.applyFilter(this.filterString, item);
			}
		}
	}

	public final void detachChild(Widget2 item) {
		if (item instanceof ListGroup) {
			ListGroup pane;
			(pane = (ListGroup) item).host = null;
		}
		// Keeps a later setFilterString from unhiding an item no longer in the group.
		this.filteredItems.removeElement(item);
	}

	public abstract void removeAllItems();

	public abstract Vector getItems();

	public final void setStyle(OverlayPainter style) {
		// Same instance means nothing to restyle and no repaint.
		if (this.style != style) {
			int size;
			Vector items;
			size = (items = this.getItems()).size();
			this.style = style;
			for (int i = 0; i < size; ++i) {
				Widget2 item;
				if ((item = (Widget2) items.elementAt(i)) instanceof Widget) {
					Widget widget;
					(widget = (Widget) item).setContent(this.style);
				}
			}
			this.invalidate();
		}
	}

	/**
	 * Only a visible Widget that is both focusable and enabled qualifies; null and non-Widget
	 * items never do.
	 */
	public static boolean isSelectable(Widget2 item) {
		if (item == null) {
			return false;
		}
		if (item.hidden) {
			return false;
		}
		if (item instanceof Widget) {
			Widget widget;
			if ((widget = (Widget) item).isFocusable() && widget.isEnabled()) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Walks backward through this group and then earlier groups. An item not found here, including
	 * null, starts the search at the end. Reaching the starting item, or this group's last item
	 * when item is null, ends the search with null. That bounds the walk if prev links form a
	 * cycle. crossedGroup[0] becomes true once the search has moved into another group.
	 */
	public final Widget2 findPrevious(Widget2 item, boolean[] crossedGroup) {
		ListGroup pane = this;
		Widget2 stop = item;
		Vector items;
		int n;
		if ((n = (items = this.getItems()).indexOf(item)) == -1) {
			n = items.size();
		}
		if (crossedGroup != null) {
			crossedGroup[0] = false;
		}

		do {
			for (int i = n - 1; i >= 0; --i) {
				Widget2 candidate;
				if ((candidate = (Widget2) items.elementAt(i)) == stop) {
					return null;
				}
				if (isSelectable(candidate)) {
					return candidate;
				}
			}

			// With no start item, this group's last item becomes the stop marker after the first
			// scan, so coming back to this group around a cycle ends on null instead of looping.
			if (item == null && stop == null && !items.isEmpty()) {
				stop = (Widget2) items.elementAt(items.size() - 1);
			}

			if ((pane = pane.prev) != null) {
				n = (items = pane.getItems()).size();
				if (crossedGroup != null) {
					crossedGroup[0] = true;
				}
			}
		} while (pane != null && (pane != this || stop != null));

		return null;
	}

	/**
	 * Mirrors findPrevious forward through next links: indexOf gives -1 for an item not in this
	 * group, so the scan starts at index 0, and a null start makes the first item the stop marker.
	 * Example: items a, b, c with b disabled and start a checks b, then returns c.
	 */
	public final Widget2 findNext(Widget2 item, boolean[] crossedGroup) {
		ListGroup pane = this;
		Widget2 stop = item;
		Vector items;
		int n = (items = this.getItems()).indexOf(item);
		int size = items.size();
		if (crossedGroup != null) {
			crossedGroup[0] = false;
		}

		do {
			for (int i = n + 1; i < size; ++i) {
				Widget2 candidate;
				if ((candidate = (Widget2) items.elementAt(i)) == stop) {
					return null;
				}
				if (isSelectable(candidate)) {
					return candidate;
				}
			}

			if (item == null && stop == null && !items.isEmpty()) {
				stop = (Widget2) items.elementAt(0);
			}

			if ((pane = pane.next) != null) {
				items = pane.getItems();
				// Minus one so the loop starts at index 0 of the next group.
				n = 0 - 1;
				size = items.size();
				if (crossedGroup != null) {
					crossedGroup[0] = true;
				}
			}
		} while (pane != null && (pane != this || stop != null));

		return null;
	}

	public final void focusItem(Widget2 child, boolean animate) {
		this.applyFocus(this.host.focusedPane, child, 0, true, animate);
	}

	public final void focusItemNotify(Widget2 child, boolean scroll, boolean animate) {
		this.applyFocus(this.host.focusedPane, child, 0, scroll, animate);
	}

	/**
	 * pane is the group that currently owns focus. When scroll is true, the new item is laid out and
	 * scrolled into view, and animate is passed through to ensureVisible.
	 */
	public final void applyFocus(ListGroup pane, Widget2 child, int n, boolean scroll, boolean animate) {
		Widget widget;
		// child must be a Widget or null.
		widget = (Widget) child;
		Widget previous = null;
		if (pane != null) {
			previous = pane.focusedItem;
		}
		// Refocusing the same item only re-scrolls; pressed and fixed states and the active screen
		// stay as they are.
		if (previous == widget) {
			if (widget != null && scroll) {
				this.performLayout();
				this.ensureVisible(widget.getBounds(), animate);
			}
			return;
		}
		// The previous item may belong to another group in the chain; clearing that group's
		// focusedItem leaves one focused item per host.
		if (previous != null) {
			previous.setPressed(false);
			previous.setFixed(false);
			pane.focusedItem = null;
		}

		this.focusedItem = widget;
		if (widget != null) {
			this.host.focusedPane = this;
		} else {
			this.host.focusedPane = null;
		}

		// If the item cannot become the active screen the group takes it; when focus is cleared,
		// the group takes it back only if the active screen lies inside this group.
		if (this.root != null) {
			if (widget != null) {
				if (!this.root.switchActiveScreen((DelegatingListener) widget)) {
					this.root.switchActiveScreen((DelegatingListener) this);
				}
			} else {
				Widget2 panelContent;
				if ((panelContent = (Widget2) this.root.activeScreen) != null && panelContent.hasAncestor(this)) {
					this.root.switchActiveScreen((DelegatingListener) this);
				}
			}
		}

		if (widget != null) {
			widget.setFixed(true);
			widget.setPressed(true);
			if (scroll) {
				// Layout first, so getBounds gives current positions before scrolling.
				this.performLayout();
				this.ensureVisible(widget.getBounds(), animate);
			}
		}
	}

	/**
	 * -1 when nothing here is focused.
	 */
	public final int getFocusIndex() {
		return this.getItems().indexOf(this.focusedItem);
	}

	/**
	 * Each visible Widget child whose action target dispatchCommand rejects is disabled; none is
	 * re-enabled here. The updating flag stops the resulting notifications from moving focus one
	 * item at a time.
	 */
	public final void updateEnabledStates() {
		BaseMidlet midlet = BaseMidlet.getInstance();
		Widget2 child;
		Widget widget;
		short count = this.childCount;
		updating = true;
		for (int i = 0; i < count; ++i) {
			if ((child = getChild(i)) instanceof Widget && !child.hidden && !midlet.dispatchCommand((widget = (Widget) child).getActionTarget(), widget)) {
				widget.setEnabled(false);
			}
		}

		updating = false;
	}

	public final Vector getChildren() {
		return null;
	}

	public final boolean handleCommand(String s, MenuItem2 uiEntry) {
		return false;
	}

	public final boolean updateEnabled(String s, MenuItem2 uiEntry) {
		Vector children;
		// uiEntry is enabled and true returned only when it is among the commands document's
		// elements; otherwise it is left unchanged.
		if (this.commands != null && (children = this.commands.elements).contains(uiEntry)) {
			uiEntry.setEnabled(true);
			return true;
		}
		return false;
	}

	public final void setActive(boolean active) {
		if (!active) {
			clearPendingShow();
		}
	}

	public final void setOpened(boolean opened) {
		if (opened) {
			markPendingShow();
		}
	}

	/** After an item's size changed: the page that holds the list lays it out again. */
	public final void relayout() {
		refresh();
	}

	public final void setFilterString(String filterString) {
		// Reference comparison, so an equal string in a new object still refilters.
		if (this.filterString == filterString) {
			return;
		}
		this.filterString = filterString;
		this.updating = true;
		int size = this.filteredItems.size();
		for (int i = 0; i < size; ++i) {
			Widget widget;
			(widget = (Widget) this.filteredItems.elementAt(i)).setHidden(false);
		}
		// A null or empty filter leaves every item shown after the unhide loop above.
		if (StringUtil.isNotEmpty(filterString)) {
			Vector items;
			size = (items = this.getItems()).size();
			for (int j = 0; j < size; ++j) {
				this.applyFilter(filterString, (Widget2) items.elementAt(j));
			}
		}
		this.updating = false;
		// Done once after the bulk update, since the filter hid items without per-item focus
		// rerouting.
		if (this.focusedItem != null && this.focusedItem.hidden) {
			this.moveFocusAway(this.focusedItem);
		}
		// Width stays at the current bounds; height 0 lets constrainSize compute the filtered
		// height, which is pushed to the parent.
		Size constrainSize = new Size(this.boundsWidth, 0);
		constrainSize = this.constrainSize(constrainSize);
		parent.setSize(constrainSize);
		this.getPanel().content.invalidate();
		this.invalidate();
	}

	private void applyFilter(String filter, Widget2 item) {
		if (item instanceof Widget) {
			Widget widget;
			(widget = (Widget) item).setHidden(!widget.handleMessage(filter, 1));
			this.filteredItems.addElement(widget);
		}
	}

	public final void refresh() {
		// Layout requests climb to the top group, which lays out and repaints itself.
		if (this.parent != null) {
			this.parent.refresh();
		} else {
			this.requestLayout();
			this.invalidate();
		}
	}

	public final void onChildChanged(Widget2 item, int changeType) {
		if (this.updating) {
			return;
		}
		switch (changeType) {
			case 1: {
				// Type 1 moves focus off an item that is now hidden before relayout.
				if (item.hidden) {
					this.moveFocusAway(item);
				}
				this.requestLayout();
				this.invalidate();
				break;
			}
			case 2: {
				Widget widget;
				if (!(widget = (Widget) item).isEnabled()) {
					this.moveFocusAway(item);
				}

				// Only items with bit 0 of eventFlags set cause a relayout on this change.
				if ((widget.eventFlags & 0x1) != 0x0) {
					this.requestLayout();
					this.invalidate();
				}

				break;
			}
			case 3: {
				this.requestFocus(item);
				break;
			}
			case 4: {
				this.clearSavedFocus();
				break;
			}
			case 5: {
				this.restoreFocus();
				break;
			}
		}
	}

	private void requestFocus(Widget2 child) {
		ListGroup pane;
		// Nothing happens when this group already owns focus on that item, so savedFocus is not
		// overwritten.
		if ((pane = this.host.focusedPane) != this || this.focusedItem != child) {
			this.savedFocus = this.focusedItem;

			if (pane != null && pane.focusedItem != null) {
				pane.focusedItem.setFixed(false);
				pane.focusedItem.setPressed(false);
			}

			// Unlike applyFocus, the item is marked pressed but not fixed, the root's active
			// screen is untouched and nothing scrolls.
			this.focusedItem = (Widget) child;
			this.focusedItem.setPressed(true);
			this.host.focusedPane = this;
		}
	}

	private void clearSavedFocus() {
		this.savedFocus = null;
	}

	private void restoreFocus() {
		if (this.savedFocus == null) {
			return;
		}
		// The item that took the focus on the press is released, and no scroll is done.
		this.applyFocus(this.host.focusedPane, this.savedFocus, 0, false, false);
		this.savedFocus = null;
	}

	private void moveFocusAway(Widget2 item) {
		// Focus goes to the next selectable item across the chain, or is cleared when findNext
		// returns null.
		if (this.focusedItem == item) {
			Widget2 next = this.findNext(item, null);
			this.applyFocus(this.host.focusedPane, next, 1, true, true);
		}
	}

	public final boolean canTakeFocus() {
		if (!this.hidden) {
			return true;
		}

		return false;
	}

	public final boolean isActive() {
		if (this.canTakeFocus()) {
			// Besides reporting visibility, hands the root's active screen to the focused item as
			// a side effect.
			if (this.root != null && this.focusedItem != null) {
				this.root.switchActiveScreen((DelegatingListener) this.focusedItem);
			}
			return true;
		}

		return false;
	}
}
