/*
 * Shows a single FilterContainer centred inside a locked scroll pane and keeps its own list of
 * filter items. onLayout sizes the container to its natural height at the inner width. If that
 * height does not fit, it measures again at the width left after a vertical bar and turns the bar
 * on. onShown2 focuses and refreshes the container and creates a view handle, and onHidden3 shows
 * that handle and drops it.
 */
package unnamed;

import java.util.Vector;

public final class MainScreen2 extends CenteredPopup {
	private ScrollPane rootPane;
	private ContentHolder licenseHandle;
	public FilterContainer currentFilter;
	private Vector filters = new Vector();
	public MainScreen2() {
		super(null, 0);
		rootPane = createRootPane();
		addChild(rootPane);
	}
	public final void setCurrentFilter(FilterContainer filter) {
		// Setting the same container again does nothing.
		if(this.currentFilter == filter) return;
		if(this.currentFilter != null) {
			// Removes all children when the previous container is replaced or cleared.
			removeAllChildren();
			this.currentFilter = null;
		}
		this.currentFilter = filter;
		if(this.currentFilter != null) this.currentFilter.setHasPainter(false);
		requestLayout();
		invalidate();
	}
	public final void addFilter(MenuItem filter) {
		MenuItem mi;
		byte type;
		type = filter.type;
		// Unlike FilterContainer.addFilter, this replaces an existing filter of the same type in
		// its original position. For example, [A(type 3), B(type 5)] plus C(type 3) gives [C, B].
		// Type 7 is always appended.
		if(type != 7) {
			for(int i = this.filters.size()-1; i >= 0; i--) {
				mi = (MenuItem)this.filters.elementAt(i);
				if(mi.type == type) {
					this.filters.setElementAt(filter, i);
					return;
				}
			}
		}
		this.filters.addElement(filter);
	}
	public final void onShown2() {
		setPendingFocus(this.currentFilter);
		this.applyCenteredBounds();
		// currentFilter must be set before the screen is shown.
		this.currentFilter.activateSelected(false);
		this.currentFilter.refreshPanes();
		this.licenseHandle = BaseMidlet.getInstance().createView(this);
	}
	public final void onHidden3() {
		BaseMidlet.getInstance().showView(this.licenseHandle);
		this.licenseHandle = null;
	}
	public final Vector getChildren() {
		return this.filters;
	}
	public final MenuItem findFilterByType(int filterType) {
		MenuItem mi;
		byte type;
		for(int i = this.filters.size()-1; i >= 0; i--) {
			mi = (MenuItem)this.filters.elementAt(i);
			type = mi.type;
			if(type == filterType) return mi;
		}
		return null;
	}
	private static ScrollPane createRootPane() {
		ScrollPane rootPane;
		rootPane = new ScrollPane(null);
		rootPane.setLocked(true);
		rootPane.setContentEnabled(true);
		return rootPane;
	}
	public final void onLayout() {
		int innerWidth;
		int innerHeight;
		innerWidth = this.getInnerWidth();
		innerHeight = this.getInnerHeight();
		// The scroll pane is detached from its content and its bar turned off first, so early
		// returns leave it empty.
		this.rootPane.setContentParent((Widget2)null);
		this.rootPane.setVerticalBarEnabled(false);
		this.rootPane.setBounds(marginLeft, marginTop, innerWidth, innerHeight);
		if((this.currentFilter == null) || (innerWidth == 0) || (innerHeight == 0)) return;
		Padding padding = getPadding();
		this.currentFilter.setPadding(padding);
		Size size = this.currentFilter.constrainSize(new Size(innerWidth, 0));
		if(size.height == 0) return;
		// Example: an inner height of 200 and a natural height of 300 lead to a narrower measure
		// to make room for the vertical bar.
		if(size.height > innerHeight) {
			Size adjusted = ScrollPane.shrinkForBars(new Size(getInnerWidth(), getInnerHeight()), false, true, null);
			size = this.currentFilter.constrainSize(new Size(adjusted.width, 0));
			if(size.height == 0) return;
			this.currentFilter.setBounds(0, 0, size.width, size.height);
			this.rootPane.setVerticalBarEnabled(true);
		} else {
			this.currentFilter.setBounds(0, 0, size.width, size.height);
		}
		// The container becomes the scroll content only after bounds are set successfully.
		this.rootPane.setContentParent((Widget2)this.currentFilter);
	}
}
