/*
 * A GraphicsItem that has no items and paints nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * NullPainter.java
 * 
 */
public final class NullPainter implements GraphicsItem
{
	@Override
	public final int getCount()
	{
		return 0;
	}

	@Override
	public final int getItemSize(final int index)
	{
		// Returns the index unchanged; with a count of zero, no valid index exists.
		return index;
	}

	@Override
	public final void paint(final Graphics g, final int index, final int offset)
	{
	}
}
