/*
 * Lays out child list items in a fixed columns-by-rows table and moves a selection cursor through
 * it by arrow keys, digit keys or a pointer. Callers set rows and columns, add cells with addCell
 * in row-major order, then call arrange, which sizes the columns from columnSpec and lays out each
 * cell. Painting and pointer hit-testing rely on the column widths and the origin that arrange and
 * paintContent store. The selectedCol and selectedRow pair is first the fill cursor for addCell
 * and, after arrange resets it, the focus position.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Grid extends ListItem2 {
	/**
	 * Keys are one-character strings taken from cell texts and values are "col,row" strings; a
	 * character shared by several cells points at the last cell added.
	 */
	public Hashtable charIndex = null;
	public int columns = 0;
	/**
	 * Both rows and columns must be non-zero before the first addCell, which sizes the cells array
	 * from them once.
	 */
	public int rows = 0;
	private LayoutContext layoutContext = null;
	/**
	 * Indexed [column][row]; it stays null until the first addCell, and slots after the last added
	 * cell in the final row stay null.
	 */
	private ListItem2[][] cells = (ListItem2[][]) null;
	/**
	 * Fill cursor while cells are added and selection afterwards; arrange resets it to 0,0, so an
	 * addCell after arrange overwrites from the top-left.
	 */
	private int selectedCol = 0;
	private int selectedRow = 0;
	/**
	 * Absolute screen position of the grid, including the Graphics translation, recorded on each
	 * paint so measure can make pointer coordinates grid-relative.
	 */
	private int originX;
	private int originY;
	public String columnSpec = null;
	/**
	 * Null until arrange runs, and both paintContent and measure index it.
	 */
	private int[] columnWidths = null;

	public final void setFocused(boolean hasFocus) {
		this.focused = hasFocus;
		if (this.cells[this.selectedCol][this.selectedRow] != null) {
			if (this.focused) {
				this.cells[this.selectedCol][this.selectedRow].onFocusGained();
			} else {
				this.cells[this.selectedCol][this.selectedRow].onFocusLost();
			}
		}
	}

	public final boolean isSelectable() {
		return this.cells != null ? true : false;
	}

	public final String getName() {
		return this.cells != null ? this.cells[this.selectedCol][this.selectedRow].getName() : null;
	}

	public final String getText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < this.rows; ++i) {
			for (int j = 0; j < this.columns; ++j) {
				if (this.cells[j][i] != null && this.cells[j][i].getText() != null) {
					sb.append(this.cells[j][i].getText());
				}
			}
		}
		return sb.toString();
	}

	public final void addCell(ListItem2 cell) {
		if (this.rows == 0 || this.columns == 0) {
			throw new IllegalArgumentException();
		}
		// Rejects additions once the cursor has passed the last row, that is after rows * columns
		// cells.
		if (this.selectedRow >= this.rows) {
			throw new IllegalArgumentException();
		}
		if (this.cells == null) {
			this.cells = new ListItem2[this.columns][this.rows];
		}
		this.indexChar(cell.getText(), this.selectedCol, this.selectedRow);
		this.cells[this.selectedCol][this.selectedRow] = cell;
		// Advances row-major: with 3 columns the cursor goes (0,0), (1,0), (2,0), then (0,1).
		++this.selectedCol;
		if (this.selectedCol >= this.columns) {
			this.selectedCol = 0;
			++this.selectedRow;
		}
	}

	// Maps every character of the cell text to its "col,row" position
	private void indexChar(String text, int col, final int row) {
		if (text != null) {
			if (this.charIndex == null) {
				this.charIndex = new Hashtable();
			}
			for (int i = 0; i < text.length(); ++i) {
				this.charIndex.put(text.substring(i, i + 1), new StringBuffer().append(col).append(",").append(row).toString());
			}
		}
	}

	public final String getContent() {
		return null;
	}

	public final void paintContent(final Graphics graphics, final int x, final int y, final int extra, final boolean selected) {
		this.originX = x + graphics.getTranslateX();
		this.originY = y + graphics.getTranslateY();
		graphics.setColor(16777215);
		graphics.fillRect(x, y, this.position, this.height);
		int cellX = x;
		int cellY = y;
		for (int i = 0; i < this.rows; ++i) {
			int max = 0;
			for (int j = 0; j < this.columns; ++j) {
				// Only the cursor's cell is drawn highlighted, and only while the grid itself is
				// selected.
				final boolean cellSelected = this.selectedCol == j && this.selectedRow == i && selected;
				if (this.cells[j][i] != null) {
					this.cells[j][i].paint(graphics, cellX, cellY, this.height, cellSelected);
					max = Math.max(max, this.cells[j][i].height);
				}
				// The x position advances by the column width even past an empty slot, which keeps
				// later cells aligned.
				cellX += this.columnWidths[j];
			}
			// Each row advances by the height of its tallest cell.
			cellY += max;
			cellX = x;
		}
	}

	public final void arrange(int width, final int extra, final LayoutContext layoutContext) {
		this.layoutContext = layoutContext;
		// Height is rebuilt from zero as the sum of each row's tallest cell after layout.
		this.height = 0;
		this.columnWidths = this.computeColumnWidths();
		for (int i = 0; i < this.rows; ++i) {
			int max = 0;
			for (int j = 0; j < this.columns; ++j) {
				if (this.cells[j][i] != null) {
					this.cells[j][i].depth = 16777215;
					this.cells[j][i].setEnabled(true);
					this.cells[j][i].layout(this.columnWidths[j], extra, this.layoutContext);
					max = Math.max(max, this.cells[j][i].height);
				}
			}
			this.height += max;
		}
		this.selectedCol = 0;
		this.selectedRow = 0;
	}

	// Column widths come from percentages in columnSpec; falls back to equal widths
	private int[] computeColumnWidths() {
		final int[] widths = new int[this.columns];
		boolean useSpec = false;
		if (TextUtils.isNotEmpty(this.columnSpec)) {
			try {
				final Vector percents = TextUtils.splitTrimmed(this.columnSpec, ',');
				int percentSum = 0;
				int n = 0;
				// The spec is used only with exactly one entry per column that together total 100;
				// a wrong count, a bad total or a parse failure falls back to equal widths.
				if (percents.size() == this.columns) {
					for (int i = 0; i < this.columns; ++i) {
						widths[i] = Integer.parseInt((String) percents.elementAt(i));
						percentSum += widths[i];
						widths[i] = widths[i] * this.position / 100;
						n += widths[i];
						// The last column takes the loss from integer division: with position 101
						// and spec "50,50" both widths are 50, then the last grows to 51 so the
						// total is 101.
						if (i == this.columns - 1 && n < this.position) {
							widths[i] += this.position - n;
						}
					}
					if (percentSum == 100) {
						useSpec = true;
					}
				}
			} catch (Exception ex) {
			}
		}
		if (!useSpec) {
			for (int i = 0; i < this.columns; ++i) {
				// The equal split also truncates: position 101 over 2 columns gives 50 each.
				widths[i] = this.position / this.columns;
			}
		}
		return widths;
	}

	public final boolean handleEvent(int keyCode, int action) {
		boolean handled = true;
		if (this.cells == null) {
			return false;
		}
		final int oldCol = this.selectedCol;
		final int oldRow = this.selectedRow;
		String digit;
		String s;
		// A key mapping to a digit found in some cell's text jumps straight to that cell and
		// returns false, without the focus callbacks below.
		if (this.charIndex != null && (digit = TextUtils.keyToDigit(keyCode)) != null && (s = (String) this.charIndex.get(digit)) != null) {
			final int comma = s.indexOf(',');
			this.selectedCol = Integer.parseInt(s.substring(0, comma));
			this.selectedRow = Integer.parseInt(s.substring(comma + 1));
			return false;
		}
		// Down and right check that the target exists because the last row may be partly filled;
		// row-major filling means every slot above or left of a filled cell is filled too.
		if (TextUtils.isDownKey(action, keyCode) && this.selectedRow < this.rows - 1 && this.cells[this.selectedCol][this.selectedRow + 1] != null) {
			++this.selectedRow;
		} else if (TextUtils.isUpKey(action, keyCode) && this.selectedRow > 0) {
			--this.selectedRow;
		} else if (TextUtils.isRightKey(action, keyCode) && this.selectedCol < this.columns - 1 && this.cells[this.selectedCol + 1][this.selectedRow] != null) {
			++this.selectedCol;
		} else if (TextUtils.isLeftKey(action, keyCode) && this.selectedCol > 0) {
			--this.selectedCol;
		} else {
			handled = false;
		}
		if (oldCol != this.selectedCol || oldRow != this.selectedRow) {
			this.cells[oldCol][oldRow].onFocusLost();
			this.cells[this.selectedCol][this.selectedRow].onFocusGained();
		}
		return handled;
	}

	public final int measure(final MotionTracker motion) {
		final int x = motion.startX - this.originX;
		final int y = motion.startY - this.originY;
		int i = 0;
		int row = 0;
		// Walks column edges: with widths 50 and 50 and x = 70, edge 50 fails and edge 100
		// matches, so the column is 1; x at or past the total width leaves found at 0.
		int right = this.columnWidths[0];
		int found = 0;
		while (found == 0) {
			if (x < right) {
				found = 1;
			} else {
				++i;
				if (i >= this.columns) {
					break;
				}
				right += this.columnWidths[i];
			}
		}
		if (found != 0) {
			// Every row is assumed to be as tall as cell (0,0) when locating the row.
			int bottom = this.cells[0][0].height;
			found = 0;
			while (found == 0) {
				if (y < bottom) {
					found = 1;
				} else {
					++row;
					if (row >= this.rows) {
						break;
					}
					bottom += this.cells[0][0].height;
				}
			}
		}
		// A hit selects the cell and hands the motion to it; a miss or an empty slot returns 0 and
		// leaves the selection unchanged.
		if (found != 0 && this.cells[i][row] != null) {
			this.selectedCol = i;
			this.selectedRow = row;
			return this.cells[this.selectedCol][this.selectedRow].measure(motion);
		}
		return 0;
	}
}
