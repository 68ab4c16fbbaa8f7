package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Container for helpers that draw bevel panels.
 */
public final class BevelPainter
{
	/**
	 * For drawing corners.
	 */
	private static final int[] colors;

	private static Image[] images = null;


	private BevelPainter()
	{
		// Static functions only.
	}

	/**
	 * Draw a "bevel panel" (black border with small corner images). The upper
	 * half of the interior is filled dark gray, the lower half black.
	 * 
	 * @param graphics
	 *            The graphics object to draw with.
	 * @param x
	 *            X offset.
	 * @param y
	 *            Y offset.
	 * @param w
	 *            Width.
	 * @param h
	 *            Height.
	 */
	public static void drawFrame(Graphics graphics, int x, int y, int w, int h)
	{
		graphics.setColor(0);

		int xLeft = x + 2;
		int xRight = (x + w) - 3;
		int xOutRight = (x + w) - 1;
		int yBelow = (y + h) - 3;
		int yOutAbove = (y + h) - 1;
		int yTop = y + 2;

		
		int wHalf;

		graphics.drawLine(xLeft, y, xRight, y);
		graphics.drawLine(xLeft, yOutAbove, xRight, yOutAbove);
		graphics.drawLine(x, yTop, x, yBelow);
		graphics.drawLine(xOutRight, yTop, xOutRight, yBelow);

		wHalf = (h >> 1);
		y += wHalf;
		graphics.setColor(0x4c4c4c);
		graphics.fillRect(x + 1, y - wHalf + 1, w - 2, wHalf - 1);
		graphics.setColor(0);
		graphics.fillRect(x + 1, y, w - 2, (wHalf + (h % 2)) - 1);

		drawCorners(graphics, x, y - wHalf, w, h);
	}

	/**
	 * Paints small images (two by two) at the corners of a rectangle on the
	 * screen. The specified point is upper left.
	 * 
	 * @param g
	 *            The graphics to draw with.
	 * @param x
	 *            X offset.
	 * @param y
	 *            Y offset.
	 * @param w
	 *            Rectangle width.
	 * @param h
	 *            Rectangle height.
	 */
	public static void drawCorners(Graphics g, int x, int y, int w, int h)
	{
		if (images == null)
		{
			images = new Image[4];
			Image top = Image.createRGBImage(colors, 2, 2, true);

			images[0] = top;
			images[1] = Image.createImage(top, 0, 0, 2, 2, Sprite.TRANS_ROT90);
			images[3] = Image.createImage(top, 0, 0, 2, 2, Sprite.TRANS_ROT180);
			images[2] = Image.createImage(top, 0, 0, 2, 2, Sprite.TRANS_ROT270);
		}

		g.drawImage(images[0], x, y, Graphics.LEFT | Graphics.TOP);

		x += w;
		x -= 2;
		g.drawImage(images[1], x, y, Graphics.LEFT | Graphics.TOP);

		y += h;
		y -= 2;
		g.drawImage(images[2], x - w + 2, y, Graphics.LEFT | Graphics.TOP);

		g.drawImage(images[3], x, y, Graphics.LEFT | Graphics.TOP);
	}

	static
	{
		colors = (new int[] { 0xff00, 0x8f000000, 0x9f000000, 0xff1c1c1c });
	}


}
