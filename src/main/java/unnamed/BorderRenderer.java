/*
 * Paints a panel with a black interior, one-pixel grey edges and a 2x2 corner image at each
 * corner, drawn relative to the Graphics origin using the clip rectangle's size. The four corner
 * images are built once, in a static block, by rotating one base image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BorderRenderer extends OverlayPainter {
	
	/**
	 * Read row by row into a 2x2 image, so the first two values form the top row.
	 */
	private static final int[] borderColors = {
		/*hicolor, mdcolor, mdshadowcolor, loshadowcolor;*/
		0xFFFFFFFF, 0xFFCFCFCF, 0xFFCFCFCF, 0xFF101010
	};

	private static Image[] borderImages = new Image[4]; 
	static {
		Image baseImage = Image.createRGBImage(borderColors, 2, 2, false);
		borderImages[0] = baseImage;
		// Each rotation moves the base's top-left value to the outer corner of the spot it is
		// drawn at: index 1 top-right, 2 bottom-left, 3 bottom-right.
		borderImages[1] = Image.createImage(baseImage, 0, 0, 2, 2, Sprite.TRANS_ROT90);
		borderImages[3] = Image.createImage(baseImage, 0, 0, 2, 2, Sprite.TRANS_ROT180);
		borderImages[2] = Image.createImage(baseImage, 0, 0, 2, 2, Sprite.TRANS_ROT270);		
	}
	
	public final void paint(Graphics g, Rect clipRect, Rect damageRect) {
		int w = clipRect.width;
		int h = clipRect.height;		
		
		// fill background
		g.setColor(0x00000000);
		g.fillRect(1, 1, w - 2, h - 2);
				
		// draw edge
		g.setColor(0x404040);
		g.drawLine(2, 0, w - 2, 0);
		g.setColor(0x808080);
		g.drawLine(2, h - 1, w - 2, h - 1);
		g.drawLine(0, h - 2, 0, 2);
		g.drawLine(w - 1, h - 2, w - 1, 0);
			
		g.drawImage(borderImages[0], 0, 0, Graphics.TOP|Graphics.LEFT);
		g.drawImage(borderImages[1], w - 2, 0, Graphics.TOP|Graphics.LEFT);
		g.drawImage(borderImages[2], 0, h - 2, Graphics.TOP|Graphics.LEFT);
		g.drawImage(borderImages[3], w - 2, h - 2, Graphics.TOP|Graphics.LEFT);
	}
			
}
