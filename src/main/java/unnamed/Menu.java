/*
 * Menu keeps a Vector of child items and delegates most calls to the one at index current, so
 * labels, hints, tags, focus and selection all follow the page that is shown. process lays out
 * every child, not just the shown one, and keeps the tallest. paint records the row's absolute
 * position, which onPointerPressed later uses to repaint only this row after paging. The listener
 * is shared: each child gets it when added and again whenever setListener runs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A page row of the list that holds a group of items and shows one of them at a time under a
 * title line. Left and right, when the shown item does not use them, page to the previous and
 * next item. The title line shows the title and, unless the counter is turned off, the position
 * as "2/5". Everything else goes to the shown item.
 */
public final class Menu implements Item {
	private String title;
	private boolean counterVisible = true;
	private final Vector items = new Vector();
	/**
	 * Index of the shown item; only paging changes it and items are never removed, so it stays in
	 * range, and 0 while the list is empty.
	 */
	private int current = 0;
	private ViewManager listener;
	private Font titleFont;
	private int titleHeight;
	private int width;
	private int height;
	/**
	 * absX and absY are screen coordinates including the Graphics translation, captured in paint;
	 * they stay 0 until the first paint.
	 */
	private int absX;
	private int absY;

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setCounterVisible(boolean visible) {
		this.counterVisible = visible;
	}

	public final void addSpecialItem(Item item) {
		this.items.addElement(item);
		// An item added before setListener gets null here; the later setListener call hands it the
		// real listener.
		item.setListener(this.listener);
	}

	private Item getCurrent() {
		return this.items.isEmpty() ? null : (Item)this.items.elementAt(this.current);
	}

	private String getCounter() {
		if (!this.counterVisible || this.items.isEmpty()) {
			return null;
		}

		// For example, current 1 with five items gives "2/5".
		return new StringBuffer().append(this.current + 1).append('/').append(this.items.size()).toString();
	}

	public final void reset() {
		for (int i = 0; i < this.items.size(); ++i) {
			((Item)this.items.elementAt(i)).reset();
		}
	}

	public final int getIndex() {
		return this.height;
	}

	/** The row is as tall as the title line plus the tallest item, so paging keeps its height. */
	public final void process(int width, int height, LayoutContext ctx) {
		this.width = width;
		this.titleFont = UiTheme.getInstance().getFont(1, true);
		// The title line exists when there is a title or a counter; a 16 pixel font gives a 20
		// pixel line.
		this.titleHeight = this.title != null || this.getCounter() != null ? this.titleFont.getHeight() + 4 : 0;
		this.height = this.titleHeight;
		int itemHeight = 0;
		for (int i = 0; i < this.items.size(); ++i) {
			Item item = (Item)this.items.elementAt(i);
			item.process(width, height, ctx);
			itemHeight = Math.max(itemHeight, item.getIndex());
		}

		this.height += itemHeight;
	}

	public final void paint(Graphics g, int x, int y, int width, boolean selected) {
		this.absX = x + g.getTranslateX();
		this.absY = y + g.getTranslateY();
		if (this.titleHeight > 0) {
			g.setFont(this.titleFont);
			String counter = this.getCounter();
			int counterWidth = 0;
			if (counter != null) {
				g.setColor(UiTheme.getColor(10));
				// The 4 extra pixels are a gap, so the title's width is this.width - 8 -
				// counterWidth: width 240 and a 30 pixel counter leave 198.
				counterWidth = this.titleFont.stringWidth(counter) + 4;
				g.drawString(counter, x + this.width - 4, y + 2, Graphics.TOP | Graphics.RIGHT);
			}

			if (this.title != null) {
				g.setColor(UiTheme.getColor(22));
				UiTheme.drawTruncatedText(g, this.title, x + 4, y + 2, Graphics.TOP | Graphics.LEFT, this.width - 8 - counterWidth);
			}
		}

		Item item = this.getCurrent();
		if (item != null) {
			// The item is drawn under the title line, with the width passed in rather than the
			// width stored by process.
			item.paint(g, x, y + this.titleHeight, width, selected);
		}
	}

	public final String getLabel() {
		Item item = this.getCurrent();
		return item != null ? item.getLabel() : null;
	}

	public final void setHint(String s) {
		Item item = this.getCurrent();
		if (item != null) {
			item.setHint(s);
		}
	}

	public final String getHint() {
		Item item = this.getCurrent();
		return item != null ? item.getHint() : null;
	}

	public final Object getTag() {
		Item item = this.getCurrent();
		return item != null ? item.getTag() : null;
	}

	public final String toTagString() {
		Item item = this.getCurrent();
		return item != null ? item.toTagString() : null;
	}

	/** Index 0 is the title. */
	public final void setText(String text, int i) {
		if (i == 0) {
			this.title = text;
		}
	}

	public final String getText(int i) {
		return i == 0 ? this.title : null;
	}

	public final void handleKey(int i) {
		Item item = this.getCurrent();
		if (item != null) {
			item.handleKey(i);
		}
	}

	public final void setListener(ViewManager viewManager) {
		this.listener = viewManager;
		for (int i = 0; i < this.items.size(); ++i) {
			((Item)this.items.elementAt(i)).setListener(viewManager);
		}
	}

	/** Keys: the shown item first, then left and right page. */
	public final boolean onPointerPressed(int keyCode, int gameAction) {
		Item item = this.getCurrent();
		if (item != null && item.onPointerPressed(keyCode, gameAction)) {
			return true;
		}

		int page = this.current;
		if (Utils.isDpadRight(gameAction, keyCode)) {
			++page;
		} else if (Utils.isDpadLeft(gameAction, keyCode)) {
			--page;
		} else {
			return false;
		}

		// There is no wrap at either end; returning false leaves the key unconsumed.
		if (page < 0 || page >= this.items.size()) {
			return false;
		}

		// item is not null here, because an in-range page means the list is not empty; focus moves
		// from the old page to the new one.
		item.updateFocus(false);
		this.current = page;
		this.getCurrent().updateFocus(true);
		if (this.listener != null) {
			// The repaint covers the area recorded by the last paint, at the full row height.
			this.listener.repaintWith(this, this.absX, this.absY, this.width, this.height);
		}

		return true;
	}

	public final boolean containsPoint(int x, int y) {
		Item item = this.getCurrent();
		// y is shifted by the title height, so the item tests coordinates that start below the
		// title line.
		return item != null && item.containsPoint(x, y - this.titleHeight);
	}

	public final boolean isHintAvailable() {
		Item item = this.getCurrent();
		return item != null && item.isHintAvailable();
	}

	public final void updateFocus(boolean focus) {
		Item item = this.getCurrent();
		if (item != null) {
			item.updateFocus(focus);
		}
	}

	public final void setSelected(boolean isSelected) {
		Item item = this.getCurrent();
		if (item != null) {
			item.setSelected(isSelected);
		}
	}

	public final void onVisibilityChanged(boolean show) {
		for (int i = 0; i < this.items.size(); ++i) {
			((Item)this.items.elementAt(i)).onVisibilityChanged(show);
		}
	}

	public final boolean matchesQuery(String query) {
		// Only the title is lowercased, so the query is matched as given; any item matches, not
		// just the shown one.
		if (this.title != null && this.title.toLowerCase().indexOf(query) >= 0) {
			return true;
		}

		for (int i = 0; i < this.items.size(); ++i) {
			if (((Item)this.items.elementAt(i)).matchesQuery(query)) {
				return true;
			}
		}

		return false;
	}

	public final int getCommandPriority(TouchState command) {
		Item item = this.getCurrent();
		return item != null ? item.getCommandPriority(command) : 0;
	}

	public final MenuEntry getDetail() {
		Item item = this.getCurrent();
		return item != null ? item.getDetail() : null;
	}
}
