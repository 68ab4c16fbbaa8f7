/*
 * Draws and drives a soft-key bar at the bottom of the screen with three columns of MenuEntry
 * items (left, right and centre), plus a pop-up list for a column that holds more than one entry.
 * Entries arrive through addEntry, addItem and concatItems, which route column ids through
 * mapColumn and record each column's widest title; paint then draws the bar labels and, while
 * expanded, the list box above the bar. handleKey and handlePointer change the expanded state,
 * cursor and scroll window, and pass a chosen entry's subtitle to the selection listener. The
 * soft-key position settings are static and shared by every instance, so the most recent layout
 * call decides how ids 10, 11, 13 and 14 map. The visible-row count is cached in visibleCount and
 * cleared whenever the selected column's contents change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupMenu {
	public int height = 0;
	public int width = 0;
	public Font font = null;
	public int lineHeight = 0;
	/**
	 * itemSpan is the bar height and itemHeight one list row; layout sets both to the font height
	 * plus 4, so a 16-pixel font gives 20 for each.
	 */
	public int itemHeight = 0;
	public boolean expanded = false;
	public ViewManager host = null;
	/**
	 * Receives setProperty(subtitle, null) when an entry is chosen by key or touch.
	 */
	public Attributes selectionListener;
	public int selectedColumn;
	/**
	 * Index into the selected column's Vector; -1 when that column has no entry whose enabled flag
	 * is false, and then fire or soft key only collapse the list.
	 */
	public int selectedIndex = 0;

	public int textColor = 0;
	public int highlightColor = 0;

	public int menuY = 0;
	public Image icon = null;
	/**
	 * Index of the lowest entry in the visible window; -1 is a marker that paintItems replaces
	 * with size minus visibleCount, so a freshly opened list shows its last entries.
	 */
	public int scrollOffset;
	public int itemSpan = 0;

	/**
	 * These four statics are shared by all instances, rewritten on every layout call and read by
	 * mapColumn.
	 */
	static private int yesEnabled;
	static private int yesPosition = 0;

	static private int menuPosition = 0;
	static private int menuEnabled;

	private Vector[] columns = new Vector[3];
	/**
	 * Widest fitted title per column in pixels, capped at width minus 18; clearColumn resets a
	 * column to 40 percent of the width.
	 */
	private int[] columnWidths = {0, 0, 0};

	/**
	 * Rows the open list can show; 0 means not yet computed, so computeVisibleCount recalculates
	 * on its next call.
	 */
	private int visibleCount;

	/**
	 * Set once fitTitle caps a title; paint then clips rows and the left label. Nothing in this
	 * class sets it back to false.
	 */
	private boolean truncated = false;

	/**
	 * Width stays 0 here, so no gradient image exists until reset supplies a positive width; paint
	 * draws that image unconditionally.
	 */
	public PopupMenu() {
		layout();
		initColumns();
	}

	public PopupMenu(int width, int height, ViewManager host, Attributes selectionListener) {
		this.host = host;
		this.selectionListener = selectionListener;
		this.width = width;
		this.height = height;
		layout();
		initColumns();
	}

	/**
	 * Recomputes font metrics, colours, bar position and the static soft-key positions; items and
	 * column widths are left as they are.
	 */
	private void layout() {
		if (width > 0) {
			this.icon = DetailText.createGradient(this.width);
		}

		UiTheme theme;
		this.font = (theme = UiTheme.getInstance()).getCurrentFont();
		this.lineHeight = this.font.getHeight();
		this.itemSpan = this.lineHeight + 4;
		this.itemHeight = this.lineHeight + 4;
		this.textColor = theme.displayWidth;
		this.highlightColor = theme.displayHeight;
		this.menuY = this.height - this.itemSpan + 1;
		// Both settings default to 0, and because the targets are static, every other instance's
		// column mapping changes as well.
		int menuPos = AppConfig.getInstance().getInt("menu.position", 0);
		setYesPosition(AppConfig.getInstance().getInt("menu.yes.position", 0));
		setMenuPosition(menuPos);
	}

	private void initColumns() {
		for (int i = 0; i < this.columns.length; ++i) {
			this.columns[i] = new Vector();
		}
	}

	/**
	 * Soft-key codes are tested before the key group, so a soft key wins even if its group is 8.
	 */
	private static int columnIndex(int keyCode, int keyGroup) {
		if (keyCode == ViewManager.getLeftSoftKey()) {
			return 0;
		} else if (keyCode == ViewManager.getRightSoftKey()) {
			return 1;
		} else {
			switch (keyGroup) {
				case 8:
					return 2;
				default:
					return -1;
			}
		}
	}

	public final int itemCount(int column) {
		int index = mapColumn(column);
		return this.columns != null && this.columns[index] != null ? this.columns[index]
				.size() : 0;
	}

	/**
	 * Copies the other menu's columns index by index without mapColumn, widening each column for
	 * the new titles; visibleCount is cleared because the selected column may have grown.
	 */
	public final void concatItems(PopupMenu popupmenu) {
		Vector[] src = popupmenu.columns;
		new StringBuffer().append(this).append(".concatItem from ")
				.append(popupmenu).toString();

		for (int i = 0; i < src.length; ++i) {
			Utils.appendAll(this.columns[i], src[i]);
			for (int j = 0; j < src[i].size(); ++j) {
				this.fitTitle(i, ((MenuEntry) src[i].elementAt(j)).title);
			}
		}

		this.visibleCount = 0;
	}

	private MenuEntry itemAt(int column, int index) {
		return (MenuEntry) this.columns[column].elementAt(index);
	}

	private String labelAt(int column, int index) {
		return this.itemAt(column, index).subtitle;
	}

	private String valueAt(int column, int index) {
		return this.itemAt(column, index).title;
	}

	public final void handleKey(int keyCode, int keyGroup) {
		String label = null;
		boolean selected = false;
		int itemIndex = columnIndex(keyCode, keyGroup);
		// A closed column with one entry fires it immediately; a column with several entries opens
		// as a list instead.
		if (!this.expanded && itemIndex != -1) {
			int size;
			if ((size = this.columns[itemIndex].size()) == 1) {
				label = this.labelAt(itemIndex, 0);
				selected = true;
			} else if (size > 1) {
				this.expanded = true;
				this.selectedColumn = itemIndex;
				this.visibleCount = 0;
				int start = -1;

				// The cursor starts at the highest index whose enabled flag is false, which
				// paintItems draws at the top of the window; entries with enabled true are skipped
				// here and by the arrow keys.
				for (int idx = size - 1; idx >= 0; --idx) {
					MenuEntry item;
					if (!(item = this.itemAt(itemIndex, idx)).enabled) {
						start = idx;
						break;
					}
				}

				this.selectedIndex = start;
				this.scrollOffset = -1;
			}
		} else if (this.expanded) {
			int size = this.columns[this.selectedColumn].size();
			if (Utils.isDpadFire(keyGroup, keyCode)) {
				this.expanded = false;
				if (this.selectedIndex >= 0) {
					label = this.labelAt(this.selectedColumn, this.selectedIndex);
					selected = true;
				}
			} else if (itemIndex > -1) {
				this.expanded = false;
				// Pressing the open column's own soft key confirms the cursor; a different soft
				// key only closes the list.
				if (itemIndex == this.selectedColumn && this.selectedIndex >= 0) {
					label = this.labelAt(this.selectedColumn, this.selectedIndex);
					selected = true;
				}
			} else if (Utils.isDpadUp(keyGroup, keyCode)) {
				// Up raises the index because higher indices are drawn nearer the top; counting
				// steps limits the search to one lap, so a column with no selectable entry cannot
				// loop forever.
				int steps = 0;

				while (steps < size) {
					++this.selectedIndex;
					if (this.selectedIndex >= size) {
						this.selectedIndex = 0;
					}

					if (!this
							.itemAt(this.selectedColumn, this.selectedIndex).enabled) {
						break;
					}

					++steps;
				}
			} else if (Utils.isDpadDown(keyGroup, keyCode)) {
				// Mirror of the up case, wrapping from 0 to size minus 1.
				int steps = 0;

				while (steps < size) {
					--this.selectedIndex;
					if (this.selectedIndex < 0) {
						this.selectedIndex = size - 1;
					}

					if (!this
							.itemAt(this.selectedColumn, this.selectedIndex).enabled) {
						break;
					}

					++steps;
				}
			} else if (Utils.isDpadLeft(keyGroup, keyCode)
					|| Utils.isDpadRight(keyGroup, keyCode)) {
				this.expanded = false;
			}
		}

		if (selected) {
			this.selectionListener.setProperty(label, (Object) null);
		} else {
			// Keeps selectedIndex inside scrollOffset to scrollOffset plus visibleCount minus 1,
			// first moving a whole page, then clamping. Example: 10 entries, 4 visible, window at
			// 6, cursor wraps to 0: 6 minus 4 gives 2, still above 0, so the offset becomes 0.
			this.computeVisibleCount();
			if (this.selectedIndex < this.scrollOffset) {
				this.scrollOffset -= this.visibleCount;
				if (this.scrollOffset > this.selectedIndex) {
					this.scrollOffset = this.selectedIndex;
				}
				if (this.scrollOffset < 0) {
					this.scrollOffset = 0;
				}
			} else if (this.selectedIndex >= this.scrollOffset
					+ this.visibleCount) {
				// On first opening with offset -1, 10 entries, 4 visible and cursor 9: offset
				// becomes 3, 9 is still past 3 plus 4, so it becomes 6, which equals the maximum
				// 10 minus 4.
				this.scrollOffset += this.visibleCount;
				if (this.selectedIndex >= this.scrollOffset + this.visibleCount) {
					this.scrollOffset = this.selectedIndex - this.visibleCount + 1;
				}
				int maxOffset = this.columns[this.selectedColumn].size()
						- this.visibleCount;
				if (this.scrollOffset > maxOffset) {
					this.scrollOffset = maxOffset;
				}
			}
		}

		if (this.host != null) {
			this.host.requestRepaint();
		}

	}

	public final void clearColumn(int column) {
		int index = mapColumn(column);
		this.columns[index].removeAllElements();
		// Example: a width of 240 gives a starting column width of 96.
		this.columnWidths[index] = this.width * 40 / 100;
		if (index == this.selectedColumn) {
			this.visibleCount = 0;
		}
	}

	public final void clearAll() {
		for (int i = 0; i < this.columns.length; ++i) {
			clearColumn(i);
		}
	}

	public final void addItem(String title, String subtitle, int column) {
		// Entries added here have enabled false, so the cursor and touch can select them.
		addEntry(new MenuEntry(title, subtitle, column, false));
	}

	public final void addEntry(MenuEntry entry) {
		// The entry's iconIndex field picks the column, so it must be 0 to 2 or one of the ids
		// mapColumn translates.
		int column = this.mapColumn(entry.iconIndex);
		this.fitTitle(column, entry.title);
		this.columns[column].addElement(entry);
		if (column == this.selectedColumn) {
			this.visibleCount = 0;
		}

	}

	/** A title wider than the menu marks it truncated; the column keeps its widest title. */
	private void fitTitle(int column, String title) {
		int textWidth = this.font.stringWidth(title);
		// The 18 matches the 12 plus 6 that paintItems adds, so the list box is never wider than
		// the menu; a width of 240 caps titles at 222.
		if (textWidth > this.width - 18) {
			this.truncated = true;
			textWidth = this.width - 18;
		}

		if (textWidth > this.columnWidths[column]) {
			this.columnWidths[column] = textWidth;
		}
	}

	public final void paint(Graphics g) {
		int g_clipX = 0;
		int g_clipY = 0;
		int g_clipW = 0;
		int g_clipH = 0;
		boolean saveClip;
		// The clip height is stored in g_clipW and the width in g_clipH; every restore passes them
		// back in swapped order, so setClip still gets width then height, and changing one call
		// without the others breaks the restore.
		if (saveClip = this.truncated) {
			g_clipX = g.getClipX();
			g_clipY = g.getClipY();
			g_clipW = g.getClipHeight();
			g_clipH = g.getClipWidth();
		}

		boolean highlighted = false;
		int paintColor;
		int labelMargin;
		// The theme's offline flag switches to the inset background style and pushes the side
		// labels 12 pixels further in.
		if (!(highlighted = UiTheme.getInstance().offline)) {
			paintColor = 15658734;
			labelMargin = 3;
		} else {
			paintColor = 16777215;
			labelMargin = 3 + 12;
		}

		this.paintBackground(g, paintColor, highlighted);
		g.drawImage(this.icon, 14, this.menuY, Graphics.TOP | Graphics.LEFT);
		g.setFont(this.font);
		if (this.expanded) {
			this.paintItems(g, paintColor, saveClip, g_clipX, g_clipY, g_clipW,
					g_clipH);
		}

		this.paintButtons(g, labelMargin, saveClip, g_clipX, g_clipY, g_clipW,
				g_clipH);
		if (saveClip) {
			g.setClip(g_clipX, g_clipY, g_clipH, g_clipW);
		}

	}

	/**
	 * Normal style draws two one-pixel rules at the top of the bar and fills the rest; the other
	 * style fills an inset strip 7 pixels from each edge.
	 */
	private void paintBackground(Graphics g, int color, boolean highlighted) {
		if (!highlighted) {
			g.setColor(6974058);
			g.drawLine(0, this.height - this.itemSpan, this.width, this.height
					- this.itemSpan);
			g.setColor(16777215);
			g.drawLine(0, this.height - this.itemSpan + 1, this.width,
					this.height - this.itemSpan + 1);
			g.setColor(color);
			g.fillRect(0, this.height - this.itemSpan + 2, this.width,
					this.itemSpan - 2);
		} else {
			g.setColor(color);
			g.fillRect(7, this.height - this.itemSpan, this.width - 14,
					this.itemSpan + 1);
		}

	}

	/**
	 * flag is true when paint has already saved the clip; given the order paint passes them, clipH
	 * holds the clip height and clipW the width.
	 */
	private void paintButtons(Graphics graphics, int offset, boolean flag,
			int clipX, int clipY, int clipH, int clipW) {
		String[] labels = this.currentLabels();
		graphics.setColor(this.textColor);
		boolean overlap;
		int savedX;
		int savedY;
		int savedWidth;
		int savedHeight;
		// fitsLabels returns true when labels collide, and only then is the clip saved and
		// adjusted.
		if (overlap = fitsLabels(labels, offset)) {
			if (flag) {
				savedX = clipX;
				savedY = clipY;
				savedWidth = clipW;
				savedHeight = clipH;
			} else {
				savedX = graphics.getClipX();
				savedY = graphics.getClipY();
				savedHeight = graphics.getClipHeight();
				savedWidth = graphics.getClipWidth();
			}
		} else {
			savedX = 0;
			savedY = 0;
			savedHeight = 0;
			savedWidth = 0;
		}

		graphics.setColor(this.textColor);

		for (int index = 0; index < labels.length; ++index) {
			if (labels[index] != null) {
				int x = alignX(offset, index);
				int anchor;
				switch (index) {
					case 0:
						anchor = Graphics.LEFT;
						break;
					case 1:
						anchor = Graphics.RIGHT;
						break;
					default:
						anchor = Graphics.HCENTER;
				}

				// Overlapping labels: clip the left one before the right one and skip the middle one.
				if (overlap && index == 0) {
					int rightWidth = labels[1] != null ? this.font.stringWidth(labels[1]) : 0;
					// Example: width 240, margin 3 and a 60-pixel right label leave a 174-pixel
					// clip for the left label.
					graphics.setClip(0, this.height - this.itemSpan, this.width
							- offset - rightWidth - 3, this.itemSpan);
				}

				if (!overlap || index != 2) {
					graphics.drawString(labels[index], x, this.height - 1,
							Graphics.BOTTOM | anchor);
				}

				if (overlap && index == 0) {
					graphics.setClip(savedX, savedY, savedWidth, savedHeight);
				}
			}
		}

	}

	/**
	 * Left labels anchor at the margin, right labels at width minus the margin, the centre label
	 * at half the width.
	 */
	private int alignX(int offset, int column) {
		int x;
		switch (column) {
			case 0:
				x = offset;
				break;
			case 1:
				x = this.width - offset;
				break;
			default:
				x = this.width / 2;
		}

		return x;
	}

	/**
	 * Reports a collision when the left label comes within 6 pixels of the centre label, the
	 * centre within 6 of the right, or the three widths exceed the width minus 6 per gap. Example:
	 * width 240, margin 3, left 100 and centre 40: 103 exceeds 120 minus 20 minus 6, so true.
	 */
	private boolean fitsLabels(String[] labels, int offset) {
		int[] widths = new int[labels.length];
		int total = 0;
		int leftX = this.alignX(offset, 0);
		int midX = this.alignX(offset, 2);
		int rightX = this.alignX(offset, 1);

		for (int index = 0; index < labels.length; ++index) {
			if (labels[index] != null) {
				widths[index] = this.font.stringWidth(labels[index]);
				total += widths[index];
			}
		}

		if (leftX + widths[0] > midX - widths[2] / 2 - 6) {
			return true;
		} else if (midX + widths[2] / 2 > rightX - widths[1] - 6) {
			return true;
		} else {
			return total > this.width - 6 * (labels.length + 1);
		}
	}

	private String[] currentLabels() {
		String[] labels = new String[3];
		if (this.expanded) {
			// While open, the open column shows one theme text and the opposite soft key another;
			// an open centre column uses the right soft key, and the remaining slot stays null and
			// is not drawn.
			labels[this.selectedColumn] = UiTheme.getClientId();
			int other;
			switch (this.selectedColumn) {
				case 0:
					other = 1;
					break;
				case 1:
					other = 0;
					break;
				default:
					other = 1;
			}

			labels[other] = UiTheme.getUserName();
		} else {
			// Closed columns show their single entry's title, although choosing it sends the
			// subtitle; empty columns give null and are skipped.
			for (int column = 0; column < labels.length; ++column) {
				int size;
				if ((size = this.columns[column].size()) == 1) {
					labels[column] = this.valueAt(column, 0);
				} else if (size > 1) {
					labels[column] = UiTheme.getUserEmail();
				} else {
					labels[column] = null;
				}
			}
		}

		return labels;
	}

	private void paintItems(Graphics g, int color, boolean saveClip,
			int g_clipX, int g_clipY, int g_clipW, int g_clipH) {
		// vcount is the box height in pixels, while visibleCount is the row count.
		int vcount = this.computeVisibleCount();
		int offset = this.visibleCount;
		int boxWidth = this.columnWidths[this.selectedColumn] + 12 + 6;
		// The box rests directly on top of the bar.
		int boxY = this.height - this.itemSpan - vcount;
		int x = this.alignOffset(this.selectedColumn, boxWidth);
		int y = boxY;
		this.paintFrame(g, vcount, boxWidth, x, boxY);
		// The frame is 3 pixels thick and rows start one pixel further in, matching the 8 extra
		// pixels in rowsHeight.
		x += 3;
		y += 3;
		this.fillBox(g, color, vcount, boxWidth, x, y);
		++x;
		++y;
		if (this.scrollOffset == -1) {
			this.scrollOffset = this.columns[this.selectedColumn].size()
					- this.visibleCount;
		}

		int index = this.scrollOffset;

		// Rows are drawn from the bottom of the visible window upwards in list order.
		for (int row = offset - 1; row >= 0; --row) {
			int entryIndex = row + index;
			MenuEntry entry = this.itemAt(this.selectedColumn, entryIndex);
			// The cursor row gets a bevel and white text; entries with enabled true use theme
			// colour 20, others highlightColor.
			if (entryIndex == this.selectedIndex) {
				BevelPainter.drawFrame(g, x, y, boxWidth - 2 - 6,
						this.lineHeight + 4);
				g.setColor(16777215);
			} else if (entry.enabled) {
				g.setColor(UiTheme.getColor(20));
			} else {
				g.setColor(this.highlightColor);
			}

			if (saveClip) {
				// With long titles present, each row is clipped to the column width so text cannot
				// spill past the box.
				g.setClip(x, boxY, this.columnWidths[this.selectedColumn],
						this.height - this.itemSpan);
			}

			g.drawString(entry.title, x + 6, y + 2, Graphics.TOP | Graphics.LEFT);
			y += this.lineHeight + 4;
			if (saveClip) {
				g.setClip(g_clipX, g_clipY, g_clipH, g_clipW);
			}
		}

	}

	/**
	 * Returns the box height for the cached row count, or fills the cache first. An empty column
	 * leaves visibleCount 0, so it is recomputed on each call.
	 */
	private int computeVisibleCount() {
		int itemCount = this.columns[this.selectedColumn].size();
		int visible = this.visibleCount;
		int listHeight = 0;
		if (visible > 0) {
			return this.rowsHeight(this.visibleCount);
		}

		// Drop rows until the list fits above the soft-key bar.
		int rowsTotal;
		// Example: height 320 and 20-pixel rows give a limit of 300; 20 entries need 408, so rows
		// are dropped until 14 remain at 288.
		for (rowsTotal = this.rowsHeight(itemCount); rowsTotal > this.height
				- this.itemSpan; rowsTotal -= this.itemHeight) {
			--itemCount;
		}

		this.visibleCount = itemCount;
		return rowsTotal;
	}

	private int rowsHeight(int rowCount) {
		return this.itemHeight * rowCount + 6 + 2;
	}

	/**
	 * Fills the box interior, 6 pixels narrower and shorter than the frame.
	 */
	private static void fillBox(Graphics g, int color, int boxHeight,
			int boxWidth, int x, int y) {
		g.setColor(color);
		boxWidth -= 6;
		boxHeight -= 6;
		g.fillRect(x, y, boxWidth, boxHeight);
	}

	/**
	 * Four black 3-pixel strips leave 2-pixel corners for BevelPainter.drawCorners.
	 */
	private static void paintFrame(Graphics g, int frameHeight, int frameWidth,
			int x, int y) {
		int innerX = x + 2;
		int innerY = y + 2;
		int innerWidth = frameWidth - 4;
		int innerHeight = frameHeight - 4;
		g.setColor(0);
		g.fillRect(innerX, y, innerWidth, 3);
		g.fillRect(innerX, y + frameHeight - 3, innerWidth, 3);
		g.fillRect(x, innerY, 3, innerHeight);
		g.fillRect(x + frameWidth - 3, innerY, 3, innerHeight);
		BevelPainter.drawCorners(g, x, y, frameWidth, frameHeight);
	}

	/**
	 * The left column is inset by 7 pixels in the offline style, matching the inset background.
	 */
	private int alignOffset(int columnIndex, int columnWidth) {
		int offset;
		if (columnIndex == 0) {
			if (UiTheme.getInstance().offline) {
				offset = 7;
			} else {
				offset = 0;
			}
		} else if (columnIndex == 1) {
			offset = this.width - columnWidth;
		} else {
			offset = (this.width - columnWidth) / 2;
		}

		return offset;
	}

	/**
	 * Returns 1 when the touch lands outside the open list or on a selectable row, 0 when it is
	 * ignored; a touch with state 1 outside the list closes it.
	 */
	public final int handlePointer(TouchState touchState) {
		int columnWidth = this.columnWidths[this.selectedColumn] + 12 + 6;
		int listBottom = this.height - this.itemSpan;
		int offset = this.alignOffset(this.selectedColumn, columnWidth);
		if (touchState.startX < offset || touchState.startX > offset + columnWidth) {
			if (touchState.state == 1) {
				this.expanded = false;
			}

			return 1;
		} else {
			int rowsHeight = this.computeVisibleCount();
			// The 3 skips the top frame strip.
			int listTop = listBottom - rowsHeight + 3;
			if (touchState.startY < listTop || touchState.startY >= listBottom) {
				if (touchState.state == 1) {
					this.expanded = false;
				}

				return 1;
			} else if (touchState.marked && touchState.horizontal) {
				return 0;
			} else if (this.columns[this.selectedColumn].size() == 0) {
				return 0;
			} else {
				// The frame pixels are spread over the rows; 288 over 14 rows gives 20.
				int rowHeight = rowsHeight
						/ this.visibleCount;
				int row = (touchState.getStartY() - listTop) / rowHeight;
				// The top row shows the highest index, so the row number is subtracted from the
				// window's last index.
				int index = this.scrollOffset + this.visibleCount
						- 1 - row;
				MenuEntry entry;
				if ((entry = this.itemAt(this.selectedColumn, index)).enabled) {
					return 0;
				} else {
					// Any other state only moves the cursor; state 1 also closes the list and
					// fires the entry.
					this.selectedIndex = index;
					if (touchState.state == 1) {
						this.expanded = false;
						String label = this.labelAt(this.selectedColumn,
								this.selectedIndex);
						this.selectionListener.setProperty(label, (Object) null);
					}

					if (this.host != null) {
						this.host.requestRepaint();
					}

					return 1;
				}
			}
		}
	}

	public final boolean isEmpty() {
		for (int i = 0; i < this.columns.length; ++i) {
			if (this.columns[i].size() > 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Items and column widths are kept; only size-derived values and the static settings are
	 * refreshed.
	 */
	public final void reset(int width, int height) {
		this.width = width;
		this.height = height;
		this.layout();
	}

	public static int getMenuFlag() {
		// 1 when menu.position is 0, otherwise 0.
		return PopupMenu.menuEnabled;
	}

	public final MenuEntry getItem(int column, int index) {
		// Vector.elementAt throws for an index out of range rather than returning null.
		int mapped = mapColumn(column);
		return this.columns != null && this.columns[mapped] != null ? (MenuEntry) this.columns[mapped]
				.elementAt(index) : null;
	}

	public static void setYesPosition(int position) {
		PopupMenu.yesPosition = position;
		// yesEnabled is 1 only for position 0, so id 13 then maps to column 1 while id 11 maps to
		// column 0.
		if (PopupMenu.yesPosition == 0) {
			PopupMenu.yesEnabled = 1;
		} else {
			PopupMenu.yesEnabled = 0;
		}

	}

	public static void setMenuPosition(int position) {
		PopupMenu.menuPosition = position;
		if (PopupMenu.menuPosition == 0) {
			PopupMenu.menuEnabled = 1;
		} else {
			PopupMenu.menuEnabled = 0;
		}

	}

	// Maps the configurable soft-key ids 10, 11, 13 and 14 to column indices.
	private static int mapColumn(int column) {
		// Example: with menu.position 1, id 10 maps to column 1 and id 14 to column 0; ids other
		// than these four pass through unchanged.
		int mapped = column;
		switch (column) {
			case 10:
				mapped = PopupMenu.menuPosition;
				break;
			case 11:
				mapped = PopupMenu.yesPosition;
				break;
			case 13:
				mapped = PopupMenu.yesEnabled;
				break;
			case 14:
				mapped = PopupMenu.menuEnabled;
		}

		return mapped;
	}
}
