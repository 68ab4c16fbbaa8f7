package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Decoration painted around the page content of the list canvas: getCount is its left inset,
 * resolve gives the content width left of a screen width, and paint draws it for a screen width,
 * a screen height and the top offset of the content.
 */
public interface Renderable {
	int getCount();

	int resolve(int width);

	void paint(Graphics graphics, int width, int height, int offset);
}
