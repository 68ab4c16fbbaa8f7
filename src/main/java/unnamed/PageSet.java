/*
 * A list row that stores ListItems in a Hashtable keyed by group label and paints only the one
 * whose key is current. While selected, it registers itself as the panel's parentListener and
 * takes its key from the panel's current item. Event 301 then switches to the label of the item it
 * carries. Every key change asks the renderer to recompute the row bounds. setIndex lays out each
 * stored page and grows height to the tallest one, so pages are added before it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * PageSets are ListRows that display one of several items, chosen by the label of the
 * currently focused item.
 */
public final class PageSet implements ListRow, PlayerListener2 {
	private ViewListener renderer;
	private ListPanel context;
	private Hashtable pages;
	private String currentKey, defaultKey;
	
	private String name;
	private int scrollY;
	private boolean shown;
	public int height;

	public PageSet(ListPanel context) {		
		this.context = context;
		name = this.context.overlay.getLabel();
		pages = new Hashtable();
	}

	public final void putPage(String group, ListItem item) {
		pages.put(group, item);
	}

	public final void invalidate() {
		pages = null;
	}

	public final int getIndex() {
		return height;
	}

	public final String getLabel() {
		return name;
	}

	public final void paint(Graphics g) {
		ListItem item;
		// With no key, or no page stored under it, nothing is painted.
		if (currentKey == null || (item = (ListItem)pages.get(currentKey)) == null) return;
		item.paint(g, 0, 0, height, false);
	}

	public final void setSelected(boolean selected) {
		// Repeated calls with the same value do nothing, so the listener is not registered twice.
		if (shown == selected) return;
		shown = selected;
		if (selected) {
			context.parentListener = this;
			showPage((ListItem)context.getCurrent());
		} else {
			context.clearParentListener();
		}
	}
	
	private void showPage(ListItem item) {
		String key = null;
		// A null item falls back to defaultKey.
		if (item != null) key = item.getLabel(); else key = defaultKey;
		// Compares references, so an equal label held in a different String object still resets
		// the key.
		if (currentKey == key) return; // -- will use the current one
		setCurrentKey(key);
	}

	private void setCurrentKey(String key) {
		currentKey = key;
		// Bounds are only redone while shown and once an observer is set.
		if (shown && renderer != null) renderer.setRowBounds(this, 0, 0, scrollY, height);
	}

	public final void setWidth(int width) {}

	public final void setObserver(ViewListener observer) {
		renderer = observer;
	}

	public final void setIndex(int start) {
		scrollY = start;
		ListItem item;
		Enumeration e = pages.elements();
		if (e == null) return;
		while (e.hasMoreElements()) {
			item = (ListItem)e.nextElement();
			item.setWidth(UiTheme.getDefaultColor());
			item.setEnabled(true);
			item.setListener(renderer);
			item.layout(scrollY, height, context.changeListener);
			// Height only grows: pages 40 and 60 high, starting from 0, leave 60.
			height = Math.max(height, item.getHeight());
		}
	}

	public final void onEvent(int id, Flag source, Object parameter1, Object parameter2) {
		switch (id) {
			// Other event ids are ignored.
			case 301: showPage((ListItem)parameter1); break;
		}
	}
}
