package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Cells are stored as cells[column][row]. selectedCol and selectedRow are the fill cursor for
 * addCell and, after arrange resets them, the focused cell.
 */
public final class Grid extends ListItem2 {
	public Hashtable charIndex = null;
	public int columns = 0;
	public int rows = 0;
	private LayoutContext layoutContext = null;
	private ListItem2[][] cells = (ListItem2[][]) null;
	private int selectedCol = 0;
	private int selectedRow = 0;
	private int originX;
	private int originY;
	public String columnSpec = null;
	private int[] columnWidths = null;

	/**
	 * Only the currently selected cell is told about the focus change.
	 */
	public final void setFocused(boolean b) {
		this.focused = b;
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
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < this.rows; ++i) {
			for (int j = 0; j < this.columns; ++j) {
				if (this.cells[j][i] != null && this.cells[j][i].getText() != null) {
					stringBuffer.append(this.cells[j][i].getText());
				}
			}
		}
		return stringBuffer.toString();
	}

	/**
	 * Cells fill left to right, row by row. rows and columns must be set first, and adding more
	 * than rows times columns cells throws IllegalArgumentException.
	 */
	public final void addCell(ListItem2 listItem2) {
		if (this.rows == 0 || this.columns == 0) {
			throw new IllegalArgumentException();
		}
		if (this.selectedRow >= this.rows) {
			throw new IllegalArgumentException();
		}
		// The array is sized on the first add, so later changes to rows or columns do not resize
		// it.
		if (this.cells == null) {
			this.cells = new ListItem2[this.columns][this.rows];
		}
		this.indexChar(listItem2.getText(), this.selectedCol, this.selectedRow);
		this.cells[this.selectedCol][this.selectedRow] = listItem2;
		++this.selectedCol;
		if (this.selectedCol >= this.columns) {
			this.selectedCol = 0;
			++this.selectedRow;
		}
	}

	// Maps every character of the cell text to its "col,row" position
	private void indexChar(String string, int selectedCol, final int n) {
		if (string != null) {
			if (this.charIndex == null) {
				this.charIndex = new Hashtable();
			}
			// A character that appears in several cells keeps the position of the last cell added.
			for (int i = 0; i < string.length(); ++i) {
				this.charIndex.put(string.substring(i, i + 1), new StringBuffer().append(selectedCol).append(",").append(n).toString());
			}
		}
	}

	public final String getContent() {
		return null;
	}

	public final void paintContent(final Graphics graphics, final int n, final int n2, final int n3, final boolean b) {
		this.originX = n + graphics.getTranslateX();
		this.originY = n2 + graphics.getTranslateY();
		graphics.setColor(16777215);
		// position is the grid's width here and in computeColumnWidths. size is the total height
		// set by arrange.
		graphics.fillRect(n, n2, this.position, this.height);
		int n4 = n;
		int n5 = n2;
		for (int i = 0; i < this.rows; ++i) {
			int max = 0;
			for (int j = 0; j < this.columns; ++j) {
				// Only the selected cell is painted highlighted, and only when the grid itself is.
				final boolean b2 = this.selectedCol == j && this.selectedRow == i && b;
				if (this.cells[j][i] != null) {
					this.cells[j][i].paint(graphics, n4, n5, this.height, b2);
					max = Math.max(max, this.cells[j][i].height);
				}
				n4 += this.columnWidths[j];
			}
			// Each row advances by the height of its tallest cell.
			n5 += max;
			n4 = n;
		}
	}

	public final void arrange(int n, final int n2, final LayoutContext layoutContext) {
		this.layoutContext = layoutContext;
		this.height = 0;
		// Widths must exist before layout because each cell is laid out to its column width.
		this.columnWidths = this.computeColumnWidths();
		for (int i = 0; i < this.rows; ++i) {
			int max = 0;
			for (int j = 0; j < this.columns; ++j) {
				if (this.cells[j][i] != null) {
					this.cells[j][i].depth = 16777215;
					this.cells[j][i].setEnabled(true);
					this.cells[j][i].layout(this.columnWidths[j], n2, this.layoutContext);
					max = Math.max(max, this.cells[j][i].height);
				}
			}
			// A row is as tall as its tallest cell, and size is the sum over all rows.
			this.height += max;
		}
		// Selection restarts at the top-left cell after every layout.
		this.selectedCol = 0;
		this.selectedRow = 0;
	}

	// Column widths come from percentages in columnSpec; falls back to equal widths
	private int[] computeColumnWidths() {
		final int[] array = new int[this.columns];
		boolean b = false;
		if (TextUtils.isNotEmpty(this.columnSpec)) {
			try {
				final Vector splitTrimmed = TextUtils.splitTrimmed(this.columnSpec, ',');
				int percentSum = 0;
				int n = 0;
				// Example: spec "25,25,50" with position 101 gives 25, 25 and 50. The rounding
				// loss of 1 goes to the last column, which becomes 51.
				if (splitTrimmed.size() == this.columns) {
					for (int i = 0; i < this.columns; ++i) {
						array[i] = Integer.parseInt((String) splitTrimmed.elementAt(i));
						percentSum += array[i];
						array[i] = array[i] * this.position / 100;
						n += array[i];
						if (i == this.columns - 1 && n < this.position) {
							array[i] += this.position - n;
						}
					}
					// The spec is used only when its count matches columns and its percentages
					// total exactly 100. Otherwise, or if parsing fails, each column gets position
					// / columns, e.g. 100 / 3 = 33, with the remainder unused.
					if (percentSum == 100) {
						b = true;
					}
				}
			} catch (Exception ex) {
			}
		}
		if (!b) {
			for (int i = 0; i < this.columns; ++i) {
				array[i] = this.position / this.columns;
			}
		}
		return array;
	}

	public final boolean handleEvent(int n, int n2) {
		boolean b = true;
		if (this.cells == null) {
			return false;
		}
		final int selectedCol = this.selectedCol;
		final int selectedRow = this.selectedRow;
		String digit;
		String s;
		// A key whose digit appears in a cell's text jumps straight to that cell. That jump makes
		// no focus callbacks and returns false.
		if (this.charIndex != null && (digit = TextUtils.keyToDigit(n)) != null && (s = (String) this.charIndex.get(digit)) != null) {
			// s has the "col,row" form written by indexChar.
			final int comma = s.indexOf(',');
			this.selectedCol = Integer.parseInt(s.substring(0, comma));
			this.selectedRow = Integer.parseInt(s.substring(comma + 1));
			return false;
		}
		// Forward moves require the target cell to exist; backward moves only check the bound.
		if (TextUtils.isNumSixKey(n2, n) && this.selectedRow < this.rows - 1 && this.cells[this.selectedCol][this.selectedRow + 1] != null) {
			++this.selectedRow;
		} else if (TextUtils.isNumOneKey(n2, n) && this.selectedRow > 0) {
			--this.selectedRow;
		} else if (TextUtils.isFireKey(n2, n) && this.selectedCol < this.columns - 1 && this.cells[this.selectedCol + 1][this.selectedRow] != null) {
			++this.selectedCol;
		} else if (TextUtils.isUpKey(n2, n) && this.selectedCol > 0) {
			--this.selectedCol;
		} else {
			b = false;
		}
		// Focus passes from the old cell to the new one only when the selection changed.
		if (selectedCol != this.selectedCol || selectedRow != this.selectedRow) {
			this.cells[selectedCol][selectedRow].onFocusLost();
			this.cells[this.selectedCol][this.selectedRow].onFocusGained();
		}
		return b;
	}

	/**
	 * Hit test against the origin stored by the last paintContent and the widths from arrange.
	 * Every row is assumed as tall as cell 0,0. A point past the right or bottom edge returns 0
	 * and keeps the selection.
	 */
	public final int measure(final MotionTracker motion) {
		final int n = motion.startX - this.originX;
		final int n2 = motion.startY - this.originY;
		int i = 0;
		int n3 = 0;
		int n4 = this.columnWidths[0];
		int n5 = 0;
		while (n5 == 0) {
			if (n < n4) {
				n5 = 1;
			} else {
				++i;
				if (i >= this.columns) {
					break;
				}
				n4 += this.columnWidths[i];
			}
		}
		if (n5 != 0) {
			int size = this.cells[0][0].height;
			n5 = 0;
			while (n5 == 0) {
				if (n2 < size) {
					n5 = 1;
				} else {
					++n3;
					if (n3 >= this.rows) {
						break;
					}
					size += this.cells[0][0].height;
				}
			}
		}
		if (n5 != 0 && this.cells[i][n3] != null) {
			this.selectedCol = i;
			this.selectedRow = n3;
			return this.cells[this.selectedCol][this.selectedRow].measure(motion);
		}
		return 0;
	}
}
