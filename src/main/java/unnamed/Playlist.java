package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list row that holds a group of rows and shows one of them at a time under a title line, as
 * Menu does on the item pages. Left and right, when the shown row does not use them, page to the
 * previous and next row. The title line shows the title and the position as "2/5". Everything
 * else goes to the shown row.
 */
public final class Playlist extends ListItem2 {
	private String title;
	private final Vector items = new Vector();
	private int current = 0;
	private Font titleFont;
	private int titleHeight;

	public Playlist() {
		// The shown row draws its own background.
		this.alignment = 5;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void add(ListItem2 item) {
		this.items.addElement(item);
		item.setListener(this.parent);
	}

	private ListItem2 getCurrent() {
		return this.items.isEmpty() ? null : (ListItem2)this.items.elementAt(this.current);
	}

	public final String getContent() {
		return null;
	}

	/** The row is as tall as the title line plus the tallest row, so paging keeps its height. */
	public final void arrange(int width, int extra, LayoutContext context) {
		this.titleFont = UiTheme.getInstance().getFont(1, true);
		this.titleHeight = this.titleFont.getHeight() + 4;
		int itemHeight = 0;
		for (int i = 0; i < this.items.size(); ++i) {
			ListItem2 item = (ListItem2)this.items.elementAt(i);
			item.layout(width, extra, context);
			itemHeight = Math.max(itemHeight, item.getHeight());
		}

		this.height = this.titleHeight + itemHeight;
	}

	public final void paintContent(Graphics g, int x, int y, int extra, boolean selected) {
		g.setFont(this.titleFont);
		String counter = new StringBuffer().append(this.current + 1).append('/').append(this.items.size()).toString();
		int counterWidth = this.titleFont.stringWidth(counter) + 4;
		g.setColor(UiTheme.getColor(10));
		g.drawString(counter, x + this.position - 4, y + 2, Graphics.TOP | Graphics.RIGHT);
		if (this.title != null) {
			g.setColor(UiTheme.getColor(22));
			UiTheme.drawTruncatedText(g, this.title, x + 4, y + 2, Graphics.TOP | Graphics.LEFT, this.position - 8 - counterWidth);
		}

		ListItem2 item = this.getCurrent();
		if (item != null) {
			item.paint(g, x, y + this.titleHeight, extra, selected);
		}
	}

	/** Keys: the shown row first, then left and right page. */
	public final boolean handleEvent(int key, int state) {
		ListItem2 item = this.getCurrent();
		if (item == null || item.handleEvent(key, state)) {
			return item != null;
		}

		int page = this.current;
		if (TextUtils.isLeftKey(state, key)) {
			--page;
		} else if (TextUtils.isRightKey(state, key)) {
			++page;
		} else {
			return false;
		}

		if (page < 0 || page >= this.items.size()) {
			return false;
		}

		item.setHighlighted(false);
		this.current = page;
		this.getCurrent().setHighlighted(true);
		if (this.parent != null) {
			this.parent.requestRepaint();
		}

		return true;
	}

	public final void setListener(ViewListener listener) {
		super.setListener(listener);
		for (int i = 0; i < this.items.size(); ++i) {
			((ListItem2)this.items.elementAt(i)).setListener(listener);
		}
	}

	public final void prepare() {
		for (int i = 0; i < this.items.size(); ++i) {
			((ListItem2)this.items.elementAt(i)).prepare();
		}
	}

	public final void setEnabled(boolean enabled) {
		for (int i = 0; i < this.items.size(); ++i) {
			((ListItem2)this.items.elementAt(i)).setEnabled(enabled);
		}
	}

	public final void setFocused(boolean focused) {
		for (int i = 0; i < this.items.size(); ++i) {
			((ListItem2)this.items.elementAt(i)).setFocused(focused);
		}
	}

	public final void setHighlighted(boolean highlighted) {
		ListItem2 item = this.getCurrent();
		if (item != null) {
			item.setHighlighted(highlighted);
		}
	}

	public final boolean isSelectable() {
		ListItem2 item = this.getCurrent();
		return item != null && item.isSelectable();
	}

	public final String getName() {
		ListItem2 item = this.getCurrent();
		return item != null ? item.getName() : null;
	}

	public final Object getValue() {
		ListItem2 item = this.getCurrent();
		return item != null ? item.getValue() : null;
	}

	public final MenuItem getImage() {
		ListItem2 item = this.getCurrent();
		return item != null ? item.getImage() : null;
	}

	public final boolean matchesFilter(String prefix) {
		for (int i = 0; i < this.items.size(); ++i) {
			if (((ListItem2)this.items.elementAt(i)).matchesFilter(prefix)) {
				return true;
			}
		}

		return false;
	}
}
