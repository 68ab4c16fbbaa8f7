/*
 * Combines up to three list panes into one screen, along with a list of filter items, a property
 * table and a set of observers, and sends typed keys to a text field. The primary pane is created
 * lazily and added as a real child, and it receives all padding, layout and sizing calls. The
 * secondary and tertiary panes only get a host link and a style. onHidden links the panes into a
 * ring through prev and next, and findFilterPane walks that ring to find a Label2 for key input. A
 * filter dialog installed as the tertiary pane returns its text through handleCommand, either to
 * filter the primary pane or to load a URL built from it.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class FilterContainer extends Widget2 {
	private ListGroup primaryPane;
	public ListGroup secondaryPane;
	public ListGroup tertiaryPane;
	public ListGroup focusedPane;
	/**
	 * Filter items, with at most one per type except type 7 (see addFilter).
	 */
	public Vector filters = new Vector();
	private Hashtable properties;
	private OverlayPainter backgroundStyle;
	private OverlayPainter defaultStyle;
	/**
	 * Index of the primary pane item that activateSelected focuses; -1 or any out-of-range value
	 * falls back to item 0. getSelectedIndex does not read this field.
	 */
	public int selectedIndex = -1;
	public BrowserController host;
	public String url;
	public String caption;
	/**
	 * Written only by onHide, and only when canGoBack is true.
	 */
	public long lastShownTime;
	private Vector observers;
	/**
	 * Bit flags: 1 visible, 2 active, 4 set between onShow and onHide, 8 the goIn argument of
	 * onShow, 0x10 overlay shown, 0x20 modal, 0x40 collapsed, 0x80 expanded.
	 */
	public int flags2;
	public FilterContainer() {
		super(null);
		this.url = "";
		this.flags2 |= 2;
		// This must be assigned before setPadding, because that call goes through getPrimaryPane,
		// which creates the default pane and gives it this style when it has none.
		this.defaultStyle = Widget2.getDefaultStyle().getBackground(-1);
		setPadding(Widget2.getDefaultStyle().createOverlay(-18));
		this.setLayoutOnResize(true);
	}
	public final XmlDocument getModel() {
		// Creates the primary pane first if there is none yet.
		return getPrimaryPane().commands;
	}
	public final void setURL(String path) {
		if(path != null) this.url = path;
		else this.url = "";
	}
	public final boolean isExpanded() {
		return ((flags2 & 0x80) != 0)?true:false;
	}
	public final void setExpanded(boolean expanded) {
		if(expanded) flags2 |= 0x80;
		else flags2 &= (~0x80);
	}
	public final boolean isCollapsed() {
		return ((flags2 & 0x40) != 0)?true:false;
	}
	public final void setCollapsed(boolean collapsed) {
		if(collapsed) flags2 |= 0x40;
		else flags2 &= (~0x40);
	}
	public final boolean isVisibleFlag() {
		return ((flags2 & 1) != 0)?true:false;
	}
	public final void setVisibleFlag(boolean visible) {
		if(visible) flags2 |= 1;
		else flags2 &= (~1);
	}
	public final boolean isActiveFlag() {
		return ((flags2 & 2) != 0)?true:false;
	}
	public final void setActiveFlag(boolean active) {
		if(active) flags2 |= 2;
		else flags2 &= (~2);
	}
	public final ListGroup getPrimaryPane() {
		// Lazy creation, so callers of this getter never receive null.
		if(this.primaryPane == null) setPrimaryPane(createDefaultPane());
		return this.primaryPane;
	}
	public final void setPrimaryPane(ListGroup pane) {
		// The old pane is fully detached (child, focus, parent notification, host) before the new
		// one is attached; passing null only removes the current pane.
		if(this.primaryPane != pane) {
			if(this.primaryPane != null) {
				removeChild(this.primaryPane);
				if(this.focusedPane == this.primaryPane) this.focusedPane = null;
				this.primaryPane.setNotifiesParent(false);
				this.primaryPane.host = null;
			}
			this.primaryPane = pane;
			if(this.primaryPane != null) {
				this.primaryPane.host = this;
				this.primaryPane.setNotifiesParent(true);
				if(this.primaryPane.style == null) this.primaryPane.setStyle(this.defaultStyle);
				addChild(this.primaryPane);
			}
			invalidate();
		}
	}
	public final ListGroup createDefaultPane() {
		SeparatedList pane;
		WidgetFactory factory;
		pane = new SeparatedList();
		factory = Widget2.getDefaultStyle();
		pane.size = new Size(0, factory.getKeyPadding(-8));
		pane.setSpacing(factory.getKeyPadding(-9));
		return pane;
	}
	public final void setSecondaryPane(ListGroup pane) {
		// Unlike the primary pane, this pane is never passed to addChild here; it only receives
		// the host link and, if it has none, the default style.
		if(this.secondaryPane != pane) {
			if(this.secondaryPane != null) {
				if(this.focusedPane == this.secondaryPane) this.focusedPane = null;
				this.secondaryPane.host = null;
			}
			this.secondaryPane = pane;
			if(this.secondaryPane != null) {
				this.secondaryPane.host = this;
				if(this.secondaryPane.style == null) this.secondaryPane.setStyle(this.defaultStyle);
			}
			invalidate();
		}
	}
	public final void setTertiaryPane(ListGroup pane) {
		if(this.tertiaryPane != pane) {
			if(this.tertiaryPane != null) {
				if(this.focusedPane == this.tertiaryPane) this.focusedPane = null;
				this.tertiaryPane.host = null;
			}
			this.tertiaryPane = pane;
			if(this.tertiaryPane != null) {
				this.tertiaryPane.host = this;
				if(this.tertiaryPane.style == null) this.tertiaryPane.setStyle(this.defaultStyle);
			}
			invalidate();
		}
	}
	/**
	 * Unless the type is 7, the last filter of the same type is removed before the new one is
	 * appended. For example, [A(type 3), B(type 5)] plus C(type 3) gives [B, C]. Type 7 filters
	 * accumulate without replacement.
	 */
	public final void addFilter(MenuItem filter) {
		byte type;
		type = filter.type;
		if(type != 7) {
			for(int i = this.filters.size()-1; i >= 0; i--) {
				MenuItem mi;
				mi = (MenuItem)this.filters.elementAt(i);
				if(mi.type == type) {
					this.filters.removeElementAt(i);
					break;
				}
			}
		}
		this.filters.addElement(filter);
		setModal(true);
	}
	public final void removeFilter(MenuItem filter) {
		this.filters.removeElement(filter);
		setModal(true);
	}
	public final void clearFilters() {
		this.filters.removeAllElements();
		setModal(true);
	}
	public final void setFilters(Vector filterList) {
		clearFilters();
		// Walks the list from its end, so the result is in reverse order, and on a type clash the
		// earlier list entry wins. For example, [X(type 1), Y(type 1)]: Y is added first, then X
		// replaces it, leaving [X].
		for(int i = filterList.size()-1; i >= 0; i--) addFilter((MenuItem)filterList.elementAt(i));
		setModal(true);
	}
	public final MenuItem findFilterByType(int filterType) {
		MenuItem mi;
		byte type;
		// Scans from the end, so the most recently added filter of that type is returned.
		for(int i = this.filters.size()-1; i >= 0; i--) {
			mi = (MenuItem)this.filters.elementAt(i);
			type = mi.type;
			if(type == filterType) return mi;
		}
		return null;
	}
	public final boolean containsFilter(MenuItem filter) {
		MenuItem mi;
		for(int i = this.filters.size()-1; i >= 0; i--) {
			mi = (MenuItem)this.filters.elementAt(i);
			// Compares by identity, not by equals.
			if(mi == filter) return true;
		}
		return false;
	}
	public final Vector getChildren() {
		return this.filters;
	}
	public final void addObserver(MediaBar observer) {
		if(this.observers == null) this.observers = new Vector();
		// indexOf prevents the same observer from being registered twice.
		if(this.observers.indexOf(observer) == -1) this.observers.addElement(observer);
	}
	public final void removeObserver(MediaBar observer) {
		if(this.observers != null) this.observers.removeElement(observer);
	}
	public final Object getProperty(String key) {
		if(properties == null) return null;
		return properties.get(key);
	}
	public final void setProperty(String key, Object value) {
		Hashtable properties;
		properties = this.properties;
		if(properties == null) {
			properties = new Hashtable();
			this.properties = properties;
		}
		// A null value removes the key, so getProperty then returns null, as it does for a key
		// that was never set.
		if(value != null) properties.put(key, value);
		else properties.remove(key);
		if(this.observers == null) return;
		for(int i = 0, count = this.observers.size(); i < count; i++) {
			// Each syncState call has its own try, so an observer that throws does not stop the
			// remaining ones from being notified.
			try {
				((MediaBar)this.observers.elementAt(i)).syncState();
			} catch(Exception e) {}
		}
	}
	public final void refreshPanes() {
		if(this.primaryPane != null) this.primaryPane.updateEnabledStates();
		if(this.secondaryPane != null) this.secondaryPane.updateEnabledStates();
		if(this.tertiaryPane != null) this.tertiaryPane.updateEnabledStates();
	}
	public void onShow(boolean goIn) {
		// onShow and onHide pass their flag down to whichever panes exist; missing panes are
		// skipped.
		this.flags2 |= 4;
		if(goIn) this.flags2 |= 8;
		else this.flags2 &= (~8);
		if(this.primaryPane != null) this.primaryPane.setActive(goIn);
		if(this.secondaryPane != null) this.secondaryPane.setActive(goIn);
		if(this.tertiaryPane != null) this.tertiaryPane.setActive(goIn);
	}
	public void onHide(boolean canGoBack) {
		this.flags2 &= (~4);
		this.flags2 &= (~8);
		if(this.primaryPane != null) this.primaryPane.setOpened(canGoBack);
		if(this.secondaryPane != null) this.secondaryPane.setOpened(canGoBack);
		if(this.tertiaryPane != null) this.tertiaryPane.setOpened(canGoBack);
		// The time is recorded only when the screen is left with the option of going back.
		if(canGoBack) this.lastShownTime = System.currentTimeMillis();
	}
	public final void activateSelected(boolean force) {
		ListGroup pane;
		Vector children;
		Widget2 child;
		// An absent primary pane returns here instead of being created by getPrimaryPane.
		if(this.primaryPane == null) return;
		pane = getPrimaryPane();
		children = pane.getItems();
		int count = children.size();
		if(count == 0) return;
		int focusIndex = 0;
		if((this.selectedIndex >= 0) && (this.selectedIndex < count)) {
			focusIndex = this.selectedIndex;
		}
		child = (Widget2)children.elementAt(focusIndex);
		ListGroup p = pane;
		// When the chosen item cannot be selected, the next selectable one may sit in another
		// pane, so focus is given through that item's own parent. If findNext returns null, the
		// primary pane receives a null item.
		if(ListGroup.isSelectable(child) == false) {
			child = pane.findNext(child, null);
			if(child != null) p = (ListGroup)child.parent;
		}
		p.focusItemNotify(child, force, false);
	}
	public final Size constrainSize(Size hint) {
		// Without a primary pane the natural size is 0 by 0.
		if(this.primaryPane != null) return this.primaryPane.constrainSize(hint);
		return new Size(0, 0);
	}
	public final Padding getPadding() {
		return getPrimaryPane().getPadding();
	}
	public final void setPadding(Padding padding) {
		getPrimaryPane().setPadding(padding);
	}
	public final void requestLayout() {
		getPrimaryPane().requestLayout();
	}
	public final void performLayout() {
		getPrimaryPane().performLayout();
	}
	public final void layoutChildren(int width, int height) {
		if(this.primaryPane != null) {
			// Sizes the primary pane to this widget's own bounds; the width and height arguments
			// are not read.
			this.primaryPane.setSize(this.boundsWidth, this.boundsHeight);
		}
	}
	public final void refresh() {
		// The page lays out its panes again, so an item whose size changed is placed anew.
		requestLayout();
		if(this.parent != null) this.parent.refresh();
		else {
			requestLayout();
			invalidate();
		}
	}
	/**
	 * Measures the screen again after its items were shown or hidden, as ListGroup.setFilterString
	 * does: the width is kept and the height becomes the natural height of the items.
	 */
	public final void relayout() {
		setSize(constrainSize(new Size(this.boundsWidth, 0)));
		invalidate();
	}
	public final boolean shouldClip() {
		return false;
	}
	/**
	 * Links the existing panes into a ring through next and prev: primary, then tertiary, then
	 * secondary, then back to primary. With one pane missing the remaining two point at each
	 * other, and a lone primary pane points at itself. findFilterPane relies on this ring.
	 */
	public void onHidden() {
		if(this.primaryPane == null) return;
		// If the primary pane is already linked, the ring is left as it is.
		if((this.primaryPane.prev != null) || (this.primaryPane.next != null)) return;
		if(this.secondaryPane != null) {
			this.primaryPane.prev = this.secondaryPane;
			this.secondaryPane.next = this.primaryPane;
			if(this.tertiaryPane != null) {
				this.secondaryPane.prev = this.tertiaryPane;
				this.primaryPane.next = this.tertiaryPane;
				this.tertiaryPane.prev = this.primaryPane;
				this.tertiaryPane.next = this.secondaryPane;
			} else {
				this.secondaryPane.prev = this.primaryPane;
				this.primaryPane.next = this.secondaryPane;
			}
		} else if(this.tertiaryPane != null) {
			this.primaryPane.prev = this.tertiaryPane;
			this.tertiaryPane.prev = this.primaryPane;
			this.tertiaryPane.next = this.primaryPane;
			this.primaryPane.next = this.tertiaryPane;
		} else {
			this.primaryPane.prev = this.primaryPane;
			this.primaryPane.next = this.primaryPane;
		}
	}
	public final void setModalFlag(boolean modal) {
		if(modal) this.flags2 |= 0x20;
		else this.flags2 &= ~0x20;
	}
	/**
	 * Returns the first Label2 after the focused item, or null after a full lap.
	 */
	private Label2 findFilterPane() {
		Widget2 focusedChild;
		ListGroup owner;
		Widget2 pane;
		Label2 editor;
		editor = null;
		owner = null;
		pane = null;
		focusedChild = null;
		// The walk starts from the focused item of the focused pane, or from the start of the
		// primary pane if nothing is focused.
		if(this.focusedPane != null) focusedChild = this.focusedPane.focusedItem;
		if(focusedChild != null) owner = (ListGroup)focusedChild.parent;
		else owner = getPrimaryPane();
		Widget2 focused = pane = focusedChild;
		// walk the items of all linked panes, starting after the focused one
		while(true) {
			// Searches within the current owner pane; a null result means that pane is exhausted.
			pane = owner.findNext(pane, null);
			if(pane != null) {
				if(pane instanceof Label2) {
					editor = (Label2)pane;
					break;
				}
				// The item found may belong to a nested group, so the walk continues from its own
				// parent.
				owner = (ListGroup)pane.parent;
			} else {
				ListGroup nextPane = owner.next;
				// Stops when the pane links to itself and has nothing further, as in the
				// single-pane ring.
				if(owner == nextPane && pane == null) break;
				owner = nextPane;
			}
			// Stops once the walk comes back to the item it started from.
			if(pane == focused) break;
		}
		return editor;
	}
	private boolean routeKeyToFilter(UiCommand action) {
		Label2 editor;
		editor = findFilterPane();
		if(editor != null) {
			setFocusedChild(editor, true);
			editor.onBegin(action);
			return true;
		}
		return false;
	}
	public final void onBegin(UiCommand action) {
		// action.count is treated as a character; only characters that isSafeChar accepts are
		// candidates for a text field.
		if(StringUtil.isSafeChar((char)action.count)) {
			Widget2 focused;
			focused = getFocusedChild();
			// A Label2 that already has focus gets the key directly; otherwise the key moves focus
			// to the next Label2 if there is one, and falls back to default handling if not.
			if((focused != null) && (focused instanceof Label2)) super.onBegin(action);
			else if(routeKeyToFilter(action) == false) super.onBegin(action);
		} else super.onBegin(action);
	}
	public final void openFilterDialog(String hint, String label, String initialText) {
		WidgetFactory factory;
		SearchFieldView searchView;
		factory = Widget2.getDefaultStyle();
		searchView = factory.createImageView();
		// This action id is the one updateEnabled and handleCommand answer to, so the search
		// view's commands come back to this container.
		searchView.setAction("com.altarel.mobile.ui.filter.contents");
		searchView.setActionTarget(this);
		searchView.setHint(hint);
		searchView.setText(label);
		searchView.setSearchMode(true);
		searchView.listener = this;
		// With initial text, the view starts collapsed and keeps that text as its tag; without it,
		// the view starts expanded with no tag.
		if(StringUtil.isNotEmpty(initialText)) {
			searchView.setExpanded(false);
			searchView.setTag(initialText);
		} else {
			searchView.setExpanded(true);
			searchView.setTag((Object) null);
		}
		SeparatedList container;
		container = new SeparatedList();
		container.setPadding(Widget2.getDefaultStyle().createOverlay(-20));
		container.onAttach(searchView);
		// Replaces any earlier dialog, since setTertiaryPane clears focus and the host link of the
		// old pane.
		setTertiaryPane(container);
	}
	public boolean updateEnabled(String id, MenuItem2 action) {
		// Only the filter action is enabled and reported as handled; any other id returns false so
		// other handlers can try.
		if("com.altarel.mobile.ui.filter.contents".equals(id)) {
			action.setEnabled(true);
			return true;
		}
		return false;
	}
	public boolean handleCommand(String id, MenuItem2 action) {
		if("com.altarel.mobile.ui.filter.contents".equals(id)) {
			applyFilterString(action);
			return true;
		}
		return false;
	}
	private void applyFilterString(MenuItem2 action) {
		SearchFieldView searchView;
		Widget widget;
		String query;
		searchView = (SearchFieldView)action;
		widget = searchView;
		query = searchView.toDisplayString();
		// A non-empty string payload acts as a URL prefix: prefix "P" and query "a b" load "P"
		// followed by the encoded query. Without a payload, the query filters the primary pane in
		// place.
		String prefix = (String)widget.getPayload();
		if(StringUtil.isNotEmpty(prefix)) {
			String newUrl = prefix + Encoder.encode(query);
			this.host.loadUrl(newUrl, null);
		} else setFilterString(query);
	}
	public final OverlayPainter getBackground() {
		// The background is looked up once and cached.
		if(backgroundStyle == null) {
			backgroundStyle = Widget2.getDefaultStyle().getBackground(-16);
		}
		return backgroundStyle;
	}
	public final void paintOverlay(Graphics g, Rect dirtyRect, WidgetFactory theme) {
		OverlayPainter overlay;
		overlay = getBackground();
		if(overlay != null) overlay.paint(g, getContentBounds(), dirtyRect);
	}
	public final void show() {
		// Bit 0x10 makes repeated calls to show do nothing.
		if((this.flags2 & 0x10) != 0) return;
		this.flags2 |= 0x10;
		setOverlay(true);
		invalidate();
	}
	public final void hide(boolean goBackNow) {
		this.flags2 &= (~0x10);
		setOverlay(false);
		invalidate();
		// Goes back through the host only on request, after the overlay has been removed.
		if(goBackNow) this.host.goBack();
	}
	public final boolean canTakeFocus() {
		if(this.primaryPane != null) return this.primaryPane.canTakeFocus();
		return false;
	}
	public final boolean isActive() {
		// Switches the root's active screen to the primary pane as a side effect, and always
		// reports true.
		if(this.root != null) this.root.switchActiveScreen((DelegatingListener)this.primaryPane);
		return true;
	}
	public final void addToPrimaryPane(Widget2 item) {
		getPrimaryPane().onAttach(item);
	}
	public final void removeFromPrimaryPane(Widget2 item) {
		getPrimaryPane().onDetach(item);
	}
	public final void clearChildren() {
		getPrimaryPane().removeAllItems();
	}
	public final Vector getPrimaryPaneItems() {
		return getPrimaryPane().getItems();
	}
	public final Widget2 getFocusedChild() {
		if(this.focusedPane != null) return this.focusedPane.focusedItem;
		return null;
	}
	public final void setFocusedChild(Widget2 child, boolean force) {
		if(child != null) {
			ListGroup pane;
			pane = (ListGroup)child.parent;
			pane.focusItem(child, force);
		} else if(this.focusedPane != null) this.focusedPane.focusItem(null, false);
	}
	public final int getSelectedIndex() {
		// Reads the primary pane's focus index, not the selectedIndex field.
		return getPrimaryPane().getFocusIndex();
	}
	public final void setFilterString(String query) {
		getPrimaryPane().setFilterString(query);
	}
}
