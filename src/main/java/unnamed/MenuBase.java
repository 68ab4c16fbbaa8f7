/*
 * Implements a soft-key menu that keeps its items in three column vectors, picked by item kind
 * through mapGroup, and opens a scrollable submenu when a column holds more than one item. create
 * chooses the subclass from a setting, and the static font, screen metrics and key slots are
 * shared by every instance. layout must run before openSubmenu, because a zero contentHeight makes
 * openSubmenu return at once. handleKey and measure turn key and pointer events into a selection,
 * which is posted to navigator as the item's name and data. paint, scrolling and hit-testing are
 * split between this class and abstract methods that subclasses implement.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class MenuBase
implements SizeMeasurer
{
	// Physical positions of "yes" and "menu" keys.
	public static int yesPosition;
	/**
	 * Set by setYesPosition to 1 when yesPosition is 0 and to 0 otherwise; groupForKey falls back
	 * to this column.
	 */
	public static int altYesSlot;
	public static int menuPosition;
	/**
	 * Paired with menuPosition by setMenuPosition: 1 when menuPosition is 0, else 0.
	 */
	public static int altSlot;
	/**
	 * Shared by all instances and loaded by the first constructor that finds it null; textWidth
	 * throws a NullPointerException if called before any instance or loadMetrics.
	 */
	public static Font font;

	public static int fontHeight;
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * 0 means no gesture, 1 means the pointer began at or below bottomY, and 2 means it began
	 * inside the open submenu group; measure sets it and clears it on release.
	 */
	private int keyState = 0;

	/**
	 * May stay null; repaint, repaintView and openSubmenu then skip the view calls.
	 */
	public ViewListener view = null;
	
	// Submenu state variables

	public Store navigator;

	public boolean inSubmenu = false;
	/**
	 * Only meaningful while inSubmenu is true; it indexes columns directly.
	 */
	public int submenuColumn;

	public int width = 0;
	public int height = 0;

	/**
	 * Each slot is filled by addItem, using the index returned by mapGroup.
	 */
	public Vector[] columns = new Vector[3];

	/**
	 * Set by layout to 69 pixels above bottomY, and rounded down to whole rows by alignScroll.
	 */
	public int scrollBase = 0;
	/**
	 * Pixel scroll inside the submenu, kept between 0 and getMaxScroll(submenuColumn) by
	 * stepSelection and handleDrag.
	 */
	public int scrollOffset = 0;
	public int itemHeight;
	public int originX;
	public int bottomY;

	/**
	 * Index within submenuColumn; stepSelection sets it to -1 when no item qualifies.
	 */
	public int selectedItem = 0;
	public int contentHeight = 0;

	public boolean visible = false;

	/**
	 * Cleared by layout; while it is false, openSubmenu runs alignScroll before opening.
	 */
	public boolean layoutDone = false;

	public int labelX;
	public int labelY;

	/**
	 * One row above bottomY, set by alignScroll; paintItems and itemAtY measure item positions
	 * from it.
	 */
	private int clipTop;

	/**
	 * The "sk.blackberry" setting, false by default, picks MenuScreen, and otherwise MenuList is
	 * used.
	 */
	public static MenuBase create()
	{
		MenuBase menu;
		
		// Use blackberry style menu
		if (Settings.getInstance().getBoolean("sk.blackberry", false))
		{
			menu = new MenuScreen();
		}
		else
		{
			menu = new MenuList();
		}
		
		return menu;
	}

	public MenuBase()
	{
		for (int i = 0; i < columns.length; i++)
		{
			columns[i] = new Vector();
		}
		// Metrics are static, so only the first construction loads them.
		if (font == null)
		{
			loadMetrics();
		}
	}

	/**
	 * Because these fields are static, calling this again replaces the font and sizes for every
	 * menu.
	 */
	public static void loadMetrics()
	{
		final UiTheme l = UiTheme.getInstance();
		font = l.getCurrentFont();
		fontHeight = font.getHeight();
		screenWidth = l.displayWidth;
		screenHeight = l.displayHeight;
	}

	public abstract int computeContentHeight();
	public abstract int getMaxScroll(int col);

	/**
	 * @return Height of a row
	 */
	public abstract int getRowHeight();

	public static boolean isTextHidden()
	{
		return false;
	}
	
	public abstract int getGroupHeight(int col);

	/**
	 * Example: with height 320 and contentHeight 40, bottomY becomes 280 and scrollBase 211. With
	 * no content, bottomY keeps its old value and only scrollBase is reset.
	 */
	public void layout(int widthInput, int heightInput)
	{
		layoutDone = false;
		width = widthInput;
		height = heightInput;

		contentHeight = computeContentHeight();
		if (contentHeight == 0)
		{
			scrollBase = 0;
			return;
		}

		if (isBottomAligned())
		{
			bottomY = height - contentHeight;
			scrollBase = bottomY - 69;
		}
		else
		{
			bottomY = height;
			scrollBase = height - 69;
		}

		if (inSubmenu)
		{
			alignScroll();
		}
	}
	
	/**
	 * Integer division rounds scrollBase down to a whole number of rows; with a row of 20, 211
	 * becomes 200. A negative value rounds toward zero.
	 */
	private void alignScroll()
	{
		final int itemHeight = getRowHeight();
		scrollBase = (scrollBase / itemHeight) * itemHeight;
		clipTop = bottomY - getRowHeight();
		this.onLayoutChanged();
	}
	
	public abstract void onLayoutChanged();

	public final int getVisibleHeight()
	{
		return bottomY - scrollBase;
	}


	/**
	 * Returns the column for a key, or -1. The left and right soft keys map to 0 and 1. Key code 8
	 * prefers the yes column when it holds more than one item, then the alternate column. For
	 * example, with one item at yes 0 and three at 1, it returns 1. Otherwise it keeps the yes
	 * column.
	 */
	public final int groupForKey(int key, int keyCode)
	{
		if (key == BrowserCanvas.getLeftSoftKey())
			return 0;
		else if (key == BrowserCanvas.getRightSoftKey())
			return 1;

		switch(keyCode)
		{
			case 8:
			{
				final int place  = getYesPosition();
				final int altPos = altYesSlot;
				
				if (columns[place].size() > 1)
					return place;
				
				if (columns[altPos].size() > 1)
					return altPos;
				
				return place;
			}
			default:
				return -1;
		} 
	}

	/**
	 * The key goes through mapGroup, so a value outside 0..2 that is not a special code throws on
	 * the array index.
	 */
	public final int countGroupItems(int key)
	{
		final int place = mapGroup(key);
		if (columns != null && columns[place] != null)
		{
			return columns[place].size();
		}
		return 0;
	}


	/**
	 * Scans columns 0 to 2 in order and returns the first item whose kind matches, or null if none
	 * does.
	 */
	public final MenuItem findItemById(int kind)
	{
		for (int i = 0; i <= 2; i++)
		{
			final int size = columns[i].size();
			for (int j = 0; j < size; j++)
			{
				final MenuItem item = (MenuItem) columns[i].elementAt(j);
				if (item.kind == kind)
				{
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Each remaining item still passes through addItem, which drops items that are not visible.
	 */
	public final void addItemsExcept(Vector v, int exception)
	{
		for (final Enumeration e = v.elements(); e.hasMoreElements();) {
			final MenuItem item = (MenuItem) e.nextElement();
			if (item.kind != exception)
			{
				this.addItem(item);
			}
		}
	}

	public final MenuItem getItem(int col, int index)
	{
		return (MenuItem) columns[col].elementAt(index);
	}

	/**
	 * Returns whether the key was consumed. A chosen item has its name and data posted to
	 * navigator.
	 */
	public final boolean handleKey(int key, int virtualKey)
	{
		final int group = groupForKey(key, virtualKey);
		boolean handled = false;
		boolean select = false;
		boolean scroll = false;
		boolean scrollDown = false;
		// This local shadows the field; -1 means nothing was chosen, and the field's value is
		// copied in only on the select paths.
		int selectedItem = -1;
		int selectedGroup = -1;

		if (inSubmenu)
		{
			if (TextUtils.isSoftKeyConflict(virtualKey, key))
			{
				closeSubmenu();
				selectedGroup = submenuColumn;
				selectedItem = this.selectedItem; 
				select = true;
				handled = true;
			}
			else if (group > -1)
			{
				closeSubmenu();

				// A different column's key only closes the submenu without selecting anything.
				if (group == submenuColumn)
				{
					selectedGroup = submenuColumn;
					selectedItem = this.selectedItem; 
					select = true;
				}
				handled = true;
			}
			else if (TextUtils.isUpKey(virtualKey, key))
			{
				// paintItems draws higher indices further up, so the up key steps toward higher
				// indices.
				scroll = true;
				scrollDown = true;
				handled = true;
			}
			else if (TextUtils.isDownKey(virtualKey, key))
			{
				scroll = true;
				scrollDown = false;
				handled = true;
			}
			else if (TextUtils.isLeftKey(virtualKey, key) || TextUtils.isRightKey(virtualKey, key))
			{
				closeSubmenu();
				// Bring back main menu
				handled = true;
			}
		}
		else
		{
			if (group != -1)
			{
				// Outside a submenu, a single item is selected at once, several items open a
				// submenu, and an empty column 2 falls through to the menu column.
				final int count = columns[group].size();

				if (count == 1)
				{
					selectedItem = 0;
					selectedGroup = group;
					select = true;
					handled = true;
				}
				else if (count > 1)
				{
					this.openSubmenu(group);
					handled = true;
				}
				else if (count == 0 && group == 2 && columns[menuPosition].size() > 1)
				{
					// An empty group 2 opens the items of the menu position instead
					openSubmenu(menuPosition);
					handled = true;
				}
			}
		}

		// The field may be -1 after stepSelection found nothing, so selection needs a real index.
		if (select && selectedItem >= 0)
		{
			final MenuItem item = this.getItem(selectedGroup, selectedItem);
			navigator.putValue(item.name, item.data);
		}
		else if (scroll)
		{
			this.stepSelection(scrollDown);
		}

		return handled;
	}

	/**
	 * Moves one step at a time, wrapping at both ends, and tries at most count items. It stops on
	 * the first item whose isEnabled() returns false. Example: with 3 items, index 2 and down
	 * true, it lands on 0. If no item stops the loop, the index becomes -1.
	 */
	public final void stepSelection(boolean down)
	{
		final int old = this.selectedItem;
		int newSel   = 0;
		boolean found = false;
		int count = countColumnItems(submenuColumn);
		final int add = down ? 1 : -1;
		
		// Step through the items, wrapping around at both ends
		for (int i = 0; i < count; i++)
		{
			newSel = this.selectedItem + add;
			if (newSel >= count)
			{
				newSel = 0;
			}
			else if (newSel < 0)
			{
				newSel = count - 1;
			}
			this.selectedItem = newSel;

			final MenuItem nextItem = getItemAt(submenuColumn, this.selectedItem);
			if (!nextItem.isEnabled())
			{
				found = true;
				break;
			}
		}

		if (!found)
			this.selectedItem = -1;

		// Make scroll offset multiple of item height.
		scrollOffset = (scrollOffset / getRowHeight()) * getRowHeight();
		
		// Scroll until the selected item is visible
		while (true)
		{
			final int lastVisible = getLastVisible();
			final int firstVisible = getFirstVisible();
			if (selectedItem < lastVisible && selectedItem > firstVisible ||
				selectedItem == lastVisible && lastVisible == count - 1 ||
				selectedItem == firstVisible && firstVisible == 0)
			{
				break;  // done
			}
			if (selectedItem >= lastVisible)
			{
				scrollOffset += (getRowHeight());
				if (scrollOffset > getMaxScroll(submenuColumn))
				{
					scrollOffset = getMaxScroll(submenuColumn);
					break;
				}
			}
			else if (selectedItem <= firstVisible)
			{
				scrollOffset -= (getRowHeight());
				if (scrollOffset < 0)
				{
					scrollOffset = 0;
					break;
				}
			}
		}

		// Repaints only when the index changed.
		if (old != this.selectedItem)
			repaintView();
	}

	public abstract MenuItem getItemAt(int col, int previewIndex);
	public abstract int countColumnItems(int col);

	/** Close submenu */
	public final void closeSubmenu()
	{
		// Only the flag changes; scrollOffset and selectedItem are kept until the next
		// openSubmenu.
		inSubmenu = false;
		repaint();
	}

	/** Open submenu for col */
	public final void openSubmenu(int col)
	{
		// With no laid-out content there is nothing to show, so the state stays closed.
		if (contentHeight == 0)
			return;

		if (this.view != null)
		{
			this.view.setBusy(true);
		}
		if (!layoutDone)
		{
			alignScroll();
		}

		inSubmenu = true;
		submenuColumn  = col;
		this.selectedItem = 0;
		// Starting at index 0 and stepping with down false wraps to the last item; for 4 items, 0
		// - 1 becomes 3. Disabled-looking items are skipped in the same pass.
		this.scrollOffset = getMaxScroll(col);

		// Select the last item if there is one
		stepSelection(false);
		repaint();
	}

	/** Remove all items of a group */
	public void clearGroup(int group)
	{
		// Hides the menu before changing its contents, so paint draws nothing until visible is set
		// again.
		this.hide();
		final int place = mapGroup(group);
		for (int i = 0; i < columns[place].size(); i++)
		{
			MenuItem item = (MenuItem) columns[place].elementAt(i);
			// Only items that this menu owns are detached; items owned by another menu keep their
			// owner.
			if (item.owner == this)
			{
				item.owner = null;
			}
		}
		columns[place].removeAllElements();
		// The column's custom label goes with its items.
		groupLabels[place] = null;
	}

	/**
	 * The codes 10, 11, 13 and 14 map to the configured slots. Any other value is returned
	 * unchanged and must already be 0, 1 or 2 to index columns.
	 */
	public int mapGroup(int key)
	{
		int place = key;

		switch (key)
		{
			case 10: place = yesPosition; break;
			case 11: place = altSlot; break;
			case 13: place = altYesSlot; break;
			case 14: place = menuPosition; break;
		}
		return place;
	}

	/**
	 * The indices 0 to 2 are not special codes, so mapGroup leaves them as they are.
	 */
	public final void clearAll()
	{
		for (int i = 0; i < columns.length; i++)
		{
			this.clearGroup(i);
		}
	}

	/**
	 * The item's kind chooses the column; duplicates are not checked. Items that are not visible
	 * are ignored, and adding an item hides the menu.
	 */
	public final void addItem(MenuItem mi)
	{
		if (mi.isVisible())
		{
			this.hide();
			final int place = mapGroup(mi.kind);
			mi.owner = this;
			columns[place].addElement(mi);
		}
	}
	
	/**
	 * Empty hooks that subclasses may override.
	 */
	public void onItemAttached(MenuItem mi)
	{
	}

	public void onShow(Displayable d)
	{
	}
	
	public void onFocusChanged(boolean hasFocus)
	{
	}

	/**
	 * Nothing is drawn while the menu is hidden or empty. The submenu is painted before the
	 * content and the column bar, which are drawn over it.
	 */
	public final void paint(Graphics g)
	{
		if (!visible)
			return;

		if (contentHeight == 0)
		{
			return;
		}

		// Saved so paintSubmenu can restore the caller's clip after narrowing it.
		final int baseClipX = g.getClipX();
		final int baseClipY = g.getClipY();
		final int baseClipWidth = g.getClipWidth();
		final int baseClipHeight = g.getClipHeight();
		g.setFont(font);

		if (inSubmenu)
		{
			paintSubmenu(g, baseClipX, baseClipY, baseClipWidth, baseClipHeight);
		}
		
		final boolean offline = UiTheme.getInstance().offline;
		final int bg = offline ? 15 : 3;
		paintContent(g, offline);
		paintGroups(g, bg, baseClipX, baseClipY, baseClipHeight, baseClipWidth);
	}

	public abstract void paintContent(Graphics g, boolean offline);
	public abstract void paintGroups(Graphics g, int bg, int baseClipX, int baseClipY, int baseClipHeight, int baseClipWidth);
	
	/**
	 * Alignment 0 keeps x, 1 measures x from the right edge, and any other value centres and
	 * ignores x. For width 240 and x 4 these give 4, 236 and 120.
	 */
	public final int alignedX(int x, int align)
	{
		int alignedX;
		switch(align)
		{
			case 0:
				alignedX = x;
				break;
			case 1:
				alignedX = width-x;
				break;
			default:
				alignedX = width>>1;
				break;
		}
		return alignedX;
	}

	public static int textWidth(String text)
	{
		return font.stringWidth(text);
	}

	/**
	 * Compute the horizontal label layout.
	 *
	 * @return flag indicating if the label and softkey areas overlap.
	 */
	public final boolean layoutLabels(String[] labelText, int minSpacing)
	{
		// labelText needs at least three entries, because widths[2] is read; null labels count as
		// width 0.
		final int[] widths = new int[labelText.length];
		int labelWidth = 0;

		final int leftX = alignedX(minSpacing, 0);
		final int centerX = alignedX(minSpacing, 2);
		final int rightX = alignedX(minSpacing, 1);

		/* Sum up the widths of the labels */
		for (int i = 0; i < labelText.length; i++)
		{
			if (labelText[i] != null)
			{
				widths[i] = font.stringWidth(labelText[i]);
				labelWidth += widths[i];
			}
		}
		final int halfArrowWidth = widths[2] >> 1;

		// No center label
		if (labelText[2] == null)
		{
			// Example: with width 240, minSpacing 4 and widths 40 and 50 with no centre label,
			// centerSpace is 186 - 44 = 142, so labelX and labelY become 236 - 50 - 71 = 115.
			final int centerSpace = (rightX - widths[1]) - (leftX + widths[0]);
			labelY = labelX = rightX - widths[1] - (centerSpace >> 1);
		}
		else
		{
			final int leftCenterSpace = (centerX - halfArrowWidth) - (leftX + widths[0]);
			final int halfCenterSpace = leftCenterSpace >> 1;

			labelX = (centerX - halfArrowWidth) - halfCenterSpace;

			final int rightSpace = (rightX - widths[1]) - (centerX + halfArrowWidth);

			labelY = (rightX - widths[1]) - (rightSpace >> 1);
		}

		final boolean overlap;

		// Overlap is true when a side label comes within 6 pixels of the centre label, or when the
		// total label width exceeds the width minus 6 pixels per gap. In the example above, none
		// of these holds, so it returns false.
		if ((leftX + widths[0]) > (centerX - halfArrowWidth - 6))
		{
			overlap = true;
		}
		else if ((centerX + halfArrowWidth) > (rightX - widths[1] - 6))
		{
			overlap = true;
		}
		else
		{
			overlap = labelWidth > width - 6 * (labelText.length+1);
		}

		return overlap;
	}

	/**
	 * Draws the frame, then the items clipped to the group, then restores the caller's clip so the
	 * overlay and the later painting are not cut off.
	 */
	private void paintSubmenu(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight)
	{
		final int originY = getGroupTop(submenuColumn);
		final int groupH = getGroupHeight(submenuColumn);

		paintGroupFrame(g, originX, originY, itemHeight, groupH);
		
		// Draw menu items
		GraphicsUtil.intersectClip(g, originX, getGroupTop(submenuColumn) + 2, itemHeight - 2, getGroupHeight(submenuColumn));
		paintItems(g, originX, originY, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		g.setClip(clipX, clipY, clipWidth, clipHeight);

		paintGroupOverlay(g, originX, originY, itemHeight, groupH);
	}
	
	public abstract int getGroupTop(int col);
	public abstract void paintGroupFrame(Graphics g, int originX, int originY, int itemHeight, int groupH);
	public abstract void paintGroupOverlay(Graphics g, int originX, int originY, int itemHeight, int groupH);

	private void paintItems(Graphics g, int x, int y, final int minX, final int minY, final int width, final int height)
	{
		final int last = getLastVisible();
		final int first = getFirstVisible();

		// Item i is drawn at clipTop + scrollOffset - i * row. For example, clipTop 260, offset 40
		// and row 20 put item 2 at 260, and each later item sits one row higher.
		int itemTop   = clipTop + scrollOffset;
		itemTop  -= (getRowHeight() * first);
		
		for (int i = first; i <= last; i++)
		{
			final boolean selected = i == selectedItem;
			
			final MenuItem item = getItemAt(submenuColumn, i);
			
			paintItem(g, item, x, itemTop, selected);

			// Each label is clipped 6 pixels in from both sides of the item area.
			GraphicsUtil.intersectClip(g, originX + 6, y, itemHeight - 12, getGroupHeight(submenuColumn));
			paintItemLabel(g, item, x, itemTop);
			// Always reset the clip
			g.setClip(minX, minY, width, height);
			
			itemTop -= getRowHeight();
		}
	}
	
	public abstract void paintItem(Graphics g, MenuItem item, int x, int y, boolean selected);

	public abstract void paintItemLabel(Graphics g, MenuItem item, int x, int y);

	/**
	 * Example: 10 items, row 20, max scroll 100 and offset 40 give (100 - 40) / 20 = 3 rows
	 * hidden, so the last visible index is 6 and the first is 2.
	 */
	public final int getLastVisible()
	{
		int last;
		// If we don't have max scroll the whole item set is visible
		if (getMaxScroll(submenuColumn) == 0)
		{
			last = countColumnItems(submenuColumn) - 1;
		}
		else
		{
			final int overshot = (getMaxScroll(submenuColumn) - scrollOffset) / getRowHeight();
			last = countColumnItems(submenuColumn) - 1 - overshot;
		}
		return last;
	}

	public final int getFirstVisible()
	{
		return scrollOffset / getRowHeight();
	}

	/** Whether the pointer started at or below the bottom of the menu */
	public final boolean isAfterBottom(final MotionTracker tracker)
	{
		if (tracker.startY >= bottomY)
		{
			return true;
		}
		return false;
	}

	/**
	 * Both bounds are inclusive; the top is the submenu column's group top.
	 */
	private boolean isInView(final MotionTracker tracker)
	{
		if (tracker.startY >= getGroupTop(submenuColumn) && tracker.startY <= bottomY)
			return true;
		else 
			return false;
	}
	
	public abstract int getScrollStart();

	public abstract int handlePointer(MotionTracker tracker);

	public abstract int handleDragMove();

	/**
	 * Returns 1 when an item was hit and 0 otherwise; hits on items whose isEnabled() is true are
	 * refused. On press (spare 0) the item is only highlighted; on other phases the submenu closes
	 * and the item's name and data are posted.
	 */
	private int handleTapItem(MotionTracker tracker)
	{
		final int itemIndex = itemAtY(tracker.startY);
		// Tap starts in item
		if (itemIndex == -1)
		{
			return 0;
		}
		else
		{
			final MenuItem item = getItemAt(submenuColumn, itemIndex);

			if (item.isEnabled())
			{
				return 0;
			}

			if (tracker.spare == 0)
			{
				// Select hit item
				if (selectedItem != itemIndex)
				{
					selectedItem = itemIndex;
					repaintView();
				}
			}
			else
			{
				closeSubmenu();
				navigator.putValue(item.name, item.data);
			}
		}

		return 1;
	}

	/**
	 * Returns 0 when the tracker reports stopped while moving, and 1 otherwise. The total Y
	 * movement is added to the offset and clamped, and since items are drawn at clipTop +
	 * scrollOffset, the content moves with the pointer.
	 */
	private int handleDrag(MotionTracker tracker)
	{
		if (tracker.stopped && tracker.moving)
		{
			return 0;
		}

		if (tracker.getTotalY() == 0)
			return 1;

		// Adjust scrollOffset based on delta
		this.scrollOffset += tracker.getTotalY();
		if (scrollOffset < 0)
		{
			scrollOffset = 0;
		}
		else if (scrollOffset > getMaxScroll(submenuColumn))
		{
			scrollOffset = getMaxScroll(submenuColumn);
		}

		repaintView();

		return 1;
	}

	public abstract int handleRelease();

	/** Index of the submenu item at y, or -1 if there is none */
	private int itemAtY(int y)
	{
		// Tap under bar
		if (y >= bottomY)
			return -1;

		// Normalize coordinate in group
		// topY is at zero in this calculation
		final int topY = clipTop;
		
		// Example: clipTop 260, row 20 and offset 0. y 250 gives 10, which rounds up to index 1; y
		// 270 gives -10, which truncates to index 0.
		final int virtual = topY - y + scrollOffset;
		
		if (virtual < -getRowHeight())
			return -1;
			
		int index = virtual / getRowHeight();
		
		if (virtual > 0 && virtual % getRowHeight() != 0)
			index++;
		
		return index;
	}

	/**
	 * A release inside the submenu pulls the selection back inside the visible rows.
	 */
	public final int handleKeyRelease(MotionTracker tracker)
	{
		final int old = selectedItem;

		// Keep the selection inside the visible rows
		snapSelection();

		if (old != selectedItem)
			repaintView();
		return 1;
	}

	/**
	 * tracker.spare selects the phase. 0 classifies where the gesture began. 1 finishes it
	 * according to keyState. 2 drags, classifying late if no press was seen. 3 to 5 end the
	 * gesture and reset keyState. 6 reports 1 while a gesture is active. -1 is returned for
	 * presses outside both areas and for unknown phases.
	 */
	public final int measure(MotionTracker tracker)
	{
		switch (tracker.spare)
		{
			case 0:
			{
				if (this.isAfterBottom(tracker))
				{
					keyState = 1;
					return getScrollStart();
				}
				else if (inSubmenu && isInView(tracker))
				{
					keyState = 2;
					return handleTapItem(tracker);
				}
				else if (inSubmenu)
				{
					closeSubmenu();
					return 1;
				}
				return -1;
			}
			case 1:
			{
				switch (keyState)
				{
					case 1:
						keyState = 0;
						return handlePointer(tracker);
						
					case 2:
						keyState = 0;
						return handleTapItem(tracker);
						
					default:
						return 0;
				}
			}
			case 2:
			{
				// Unlike a press, this check does not require the submenu to be open.
				if (keyState == 0)
				{
					if (this.isAfterBottom(tracker))
					{
						keyState = 1;
					}
					else if (isInView(tracker))
					{
						keyState = 2;
					}
				}
				switch (keyState)
				{
					case 1:
						return handleDragMove();
					default:
						return handleDrag(tracker);
				}
			}
			case 3:
			case 4:
			case 5:
			{
				int ret;
				switch (keyState)
				{
					case 1:
						ret = handleRelease();
						break;
					case 2:
						ret = inSubmenu ? handleKeyRelease(tracker) : 0;
						break;
					default:
						ret = 1;
						break;
				}
				keyState = 0;
				return ret;
			}
			case 6:
			{
				switch (keyState)
				{
					case 1:
						return 1;
					case 2:
						return 1;
					default:
						return -1;
				}
			}
		}
		return -1;
	}
	
	/**
	 * When the selection sits on or beyond an edge row, it searches inward from the row next to
	 * that edge and takes the first item whose isEnabled() is false. Example: first 2, last 6 and
	 * selected 7 try 5, 4, 3 and 2. If none qualifies, the index is left unchanged.
	 */
	private void snapSelection()
	{
		final int last = getLastVisible();
		final int first = getFirstVisible();
		if (selectedItem < last && selectedItem > first)
		{
			return;
		}

		final int increasing;
		int start;
		final int limit;
		if (selectedItem >= last)
		{
			increasing = -1;
			start = last - 1;
			limit = first - 1;
		}
		else
		{
			increasing = 1;
			start = first + 1;
			limit = last + 1;
		}

		for (int i = start; i != limit; i += increasing)
		{
			if (!getItemAt(submenuColumn, i).isEnabled())
			{
				selectedItem = i;
				return;
			}
		}
	}

	/**
	 * Example: yes position 2 gives an alternate of 0, and 0 gives 1.
	 */
	public static void setYesPosition(int newYesPosition)
	{
		yesPosition = newYesPosition;
		if (yesPosition == 0)
		{
			altYesSlot = 1;
		}
		else
		{
			altYesSlot = 0;
		}
	}

	public static void setMenuPosition(int newMenuPosition)
	{
		menuPosition = newMenuPosition;
		if (menuPosition == 0)
		{
			altSlot = 1;
		}
		else
		{
			altSlot = 0;
		}
	}

	public static int getYesPosition()
	{
		return yesPosition;
	}
	
	public static boolean isBottomAligned()
	{
		return true;
	}

	/**
	 * No repaint is requested; callers trigger one separately.
	 */
	public final void hide()
	{
		this.visible = false;
	}

	private String getLabel(int group, int itemIndex)
	{
		return getItem(group, itemIndex).label;
	}
	
	private String[] groupLabels = new String[3];
	
	/**
	 * Inside a submenu, its column and the other of columns 0 and 1 get theme values, and the
	 * third column stays null. Otherwise, a single item shows its own label, several items show
	 * the column label or a theme fallback, and an empty column gets null.
	 */
	public final String[] getSoftKeyLabels()
	{
		final String[] labels = new String[3];
		if (inSubmenu)
		{
			labels[submenuColumn] = UiTheme.getClientId();
			labels[submenuColumn == 1 ? 0 : 1] = UiTheme.getUserName();
		}
		else
		{
			for (int i = 0; i < labels.length; i++)
			{
				final int size = columns[i].size();
				if (size == 1)
				{
					labels[i] = getLabel(i, 0);
				}
				else if (size > 1)
				{
					if (groupLabels[i] != null)
					{
						labels[i] = groupLabels[i];
					}
					else
					{
						labels[i] = UiTheme.getUserEmail();
					}
				}
				else 
				{
					labels[i] = null;
				}
			}
		}

		return labels;
	}
	
	public final void repaint()
	{
		if (view != null)
		{
			view.requestRepaint();
		}
	}

	private void invalidateRect(int x, int y, int w, int h)
	{
		if (view != null)
			view.invalidateRect(x, y, w, h);
	}

	/**
	 * Invalidates only the menu strip, which is scrollBase pixels tall and starts at bottomY -
	 * scrollBase.
	 */
	public final void repaintView()
	{
		invalidateRect(originX, bottomY - scrollBase, itemHeight, scrollBase);
	}

	/**
	 * Only items whose name equals setValue are set enabled, and every other item is cleared; null
	 * names never match.
	 */
	public final void updateChecked(final int place, final String setValue)
	{
		final int group = mapGroup(place);
		final int size = countGroupItems(place);
		for (int i = 0; i < size; i++)
		{
			final MenuItem item = getItem(group, i);
			final boolean checked = item.name != null && item.name.equals(setValue);
			item.setEnabled(checked);
		}
	}

	/**
	 * Both settings default to 0, and the alternate slots are derived from them.
	 */
	public static void loadSettings()
	{
		setYesPosition(Settings.getInstance().getInt("menu.yes.position", 0));
		setMenuPosition(Settings.getInstance().getInt("menu.position", 0));
	}

	/**
	 * Does nothing if layout left contentHeight at 0.
	 */
	public final void openDefault()
	{
		openSubmenu(menuPosition);
	}
}
