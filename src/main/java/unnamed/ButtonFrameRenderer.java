/*
 * Paints a button frame inside the given bounds: a dark grey upper half and a black lower half,
 * then a one-pixel black border, then four 2x2 corner images. All four corner images are rotations
 * of one image built from frameColors in the static initializer. paint passes only the bounds
 * rectangle on to paintFrame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ButtonFrameRenderer extends OverlayPainter
{
	/**
	 * Four pixels of a 2x2 image in row order. createRGBImage is called with processAlpha false,
	 * so the alpha bytes are ignored and every pixel draws opaque.
	 */
	private static final int[] frameColors = {
		0xffcdcdcd,
		0xff4e4e4e,
		0x9f303030,
		0xff181818
	};
	private static Image[] cornerImages;

	static
	{
		cornerImages = null;
		cornerImages = new Image[4];
		// Each rotated copy gives one corner its own orientation. Indices 2 and 3 are filled out
		// of order so that each index matches the position drawCorners places it at: 1 top-right,
		// 2 bottom-left, 3 bottom-right.
		Image colorImg = Image.createRGBImage(frameColors, 2, 2, false);
		cornerImages[0] = colorImg;
		cornerImages[1] = Image.createImage(colorImg, 0, 0, 2, 2, Sprite.TRANS_ROT90);
		cornerImages[3] = Image.createImage(colorImg, 0, 0, 2, 2, Sprite.TRANS_ROT180);
		cornerImages[2] = Image.createImage(colorImg, 0, 0, 2, 2, Sprite.TRANS_ROT270);
	}

	public final void paint(Graphics gc, Rect bounds, Rect clip)
	{
		this.paintFrame(gc, bounds.x, bounds.y, bounds.width, bounds.height);
	}

	private void paintFrame(Graphics gc, int x, int y, int width, int height)
	{
		// For an odd height the spare row goes to the lower half. Height 11 gives halfHeight 5 and
		// halfDiff 1, so the grey fill covers y+1..y+4, the black fill covers y+5..y+9, and y+10
		// is left for the border.
		int halfHeight = height >>> 1;
		int halfDiff = height % 2;

		int y2 = y + halfHeight;
		gc.setColor(0x4c4c4c);
		gc.fillRect(x + 1, y + 1, width - 2, halfHeight - 1);

		gc.setColor(0x000000);
		gc.fillRect(x + 1, y2, width - 2, halfHeight + halfDiff - 1);

		// The edges are drawn before the corners so the corner images overlap them.
		drawEdges(gc, x, y, width, height, 0x000000);

		drawCorners(gc, x, y, width, height);
	}

	/**
	 * Each edge stops two pixels short of both ends (x+2 to x+width-3, y+2 to y+height-3). The 2x2
	 * corner images fill exactly those gaps.
	 */
	private static void drawEdges(Graphics gc, int x, int y, int width, int height, int color)
	{
		gc.setColor(color);
		int x2 = x + 2;
		int x3 = x + width - 3;
		int x4 = x + width - 1;
		int y2 = y + height - 3;
		int y3 = y + 2;
		int y4 = y + height - 1;

		gc.drawLine(x2, y, x3, y);
		gc.drawLine(x2, y4, x3, y4);
		gc.drawLine(x, y3, x, y2);
		gc.drawLine(x4, y3, x4, y2);
	}

	private static void drawCorners(Graphics gc, int x, int y, int width, int height)
	{
		gc.drawImage(cornerImages[0], x, y, Graphics.TOP | Graphics.LEFT);
		gc.drawImage(cornerImages[1], x + width - 2, y, Graphics.TOP | Graphics.LEFT);
		gc.drawImage(cornerImages[2], x, y + height - 2, Graphics.TOP | Graphics.LEFT);
		gc.drawImage(cornerImages[3], x + width - 2, y + height - 2, Graphics.TOP | Graphics.LEFT);
	}
}
