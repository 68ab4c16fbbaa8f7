/*
 * A Renderable with no items: its count is zero, resolve returns the index unchanged, and paint
 * draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EmptyRenderable implements Renderable {
	public final int getCount() {
		return 0;
	}

	public final int resolve(int index) {
		return index;
	}

	public final void paint(Graphics graphics, int x, int y, int width) {
	}
}
