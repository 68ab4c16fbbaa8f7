/*
 * Contract for items held in a PageStack container. An item paints itself, reports its preferred
 * height, takes a position and focus and selection state, and answers indexOf for a TouchState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract interface PageItem
{
	public abstract void paint(Graphics g);

	public abstract int getPreferredHeight();

	public abstract void setContainer(PageStack container);

	public abstract void setSelectedIndex(int i);

	public abstract boolean isFocusable();

	public abstract boolean isSelected();

	public abstract void setPosition(int x, int y);

	public abstract void setFocused(boolean flag);

	public abstract int indexOf(TouchState request);
}
