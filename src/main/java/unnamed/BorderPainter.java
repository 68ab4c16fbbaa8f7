/*
 * Paints framed rectangles whose four corners are 2×2 images, built at class load from three
 * colour sets and rotated into each corner orientation. draw fills the inside with two horizontal
 * bands and uses corner set 0, while drawTiled repeats a loaded image across the inside under a
 * temporary clip and uses corner set 1. drawLines stops each edge two pixels short of every
 * corner, and the corner images fill those gaps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BorderPainter {
    /**
     * One row per corner set; each row's four ARGB values become one 2×2 image, created with alpha
     * processing off.
     */
    private static final int[][] gradientColors = {new int[]{-3289651, -11645362, -1624231888, -15198184}, new int[]{-10987432, -11579569, -12763843, -13290187}, new int[]{-1, -3158065, -3158065, -15724528}};
    private static final Image tileImage;
    private static Image[][] cornerImages = ((Image[][]) null);

    static {
        cornerImages = new Image[gradientColors.length][];
        for (int i = 0; i < gradientColors.length; i++) {
            cornerImages[i] = new Image[4];
            Image img = Image.createRGBImage(gradientColors[i], 2, 2, false);
            cornerImages[i][0] = img;
            // Slot order matches drawCorners: 0 top-left, 1 top-right, 2 bottom-left, 3
            // bottom-right, so bottom-right takes the 180° turn and bottom-left the 270° one.
            cornerImages[i][1] = Image.createImage(img, 0, 0, 2, 2, Sprite.TRANS_ROT90);
            cornerImages[i][3] = Image.createImage(img, 0, 0, 2, 2, Sprite.TRANS_ROT180);
            cornerImages[i][2] = Image.createImage(img, 0, 0, 2, 2, Sprite.TRANS_ROT270);
        }
        tileImage = ImageCache.loadImage(61);
    }

    private BorderPainter() {
    }

    public static void draw(Graphics g, int x, int y, int w, int h) {
        drawSolid(g, x, y, w, h);
    }

    private static void drawSolid(Graphics g, int dx, int dy, int w, int h) {
        // The upper band gets h2 - 1 rows and the lower band the odd row; for h = 9 they cover
        // dy+1..dy+3 and dy+4..dy+7, leaving dy+8 for the outline.
        int h2 = h >> 1;
        int y1 = dy + h2;
        g.setColor(5000268);
        g.fillRect(dx + 1, dy + 1, w - 2, h2 - 1);
        g.setColor(0);
        g.fillRect(dx + 1, y1, w - 2, (h2 + (h % 2)) - 1);
        drawBorder(g, dx, dy, w, h, 0, 0);
    }

    public static void drawTiled(Graphics g, int x, int y, int w, int h) {
        drawLines(g, x, y, w, h, 0);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int clipY2 = y + 1;
        int clipH2 = h - 2;
        // Narrows the vertical extent of the tile clip to the caller's clip so tiling cannot paint
        // above or below it.
        if (clipY2 < clipY) {
            clipH2 -= clipY - clipY2;
            clipY2 = clipY;
        }
        if (clipY2 + clipH2 > clipY + clipH) {
            clipH2 = (clipY + clipH) - clipY2;
        }
        g.setClip(x + 1, clipY2, w - 2, clipH2);
        int dx = x + 1;
        int dy = y + 1;
        int endX = dx + w - 2;
        int endY = dy + h - 2;
        int iw = tileImage.getWidth();
        int ih = tileImage.getHeight();
        while (dy < endY) {
            for (; dx < endX; dx += iw) {
                g.drawImage(tileImage, dx, dy, Graphics.TOP | Graphics.LEFT);
            }
            dy += ih;
            dx = x + 1;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        drawCorners(g, x, y, w, h, 1);
    }

    private static void drawLines(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        // For w = 10 the top and bottom edges run from x+2 to x+7, leaving x..x+1 and x+8..x+9 to
        // the corner images.
        int x1 = x + 2;
        int x2 = (x + w) - 3;
        int x3 = (x + w) - 1;
        int y1 = (y + h) - 3;
        int y2 = y + 2;
        int y3 = (y + h) - 1;
        g.drawLine(x1, y, x2, y);
        g.drawLine(x1, y3, x2, y3);
        g.drawLine(x, y2, x, y1);
        g.drawLine(x3, y2, x3, y1);
    }

    public static void drawCorners(Graphics g, int x, int y, int w, int h, int scheme) {
        // scheme picks a corner set, so only 0 to 2 are valid; any other value throws
        // ArrayIndexOutOfBoundsException.
        Image[] img = cornerImages[scheme];
        g.drawImage(img[0], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(img[1], (x + w) - 2, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(img[2], x, (y + h) - 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(img[3], (x + w) - 2, (y + h) - 2, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawBorder(Graphics g, int x, int y, int w, int h, int color, int scheme) {
        drawLines(g, x, y, w, h, color);
        drawCorners(g, x, y, w, h, scheme);
    }
}
