package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Utility class with static methods used to draw shadow frames.
 * 
 */
public final class FrameDrawer {

    /**
     * 2x2 pixel data of the upper left corner image, one row per corner
     * type. The other corners are rotations of it.
     */
    private static final int[][] borderColors = {
            {0xFFCDCDCD, 0xFF4E4E4E, 0x9F303030, 0xFF181818},
            {0xFF585858, 0xFF4F4F4F, 0xFF3D3D3D, 0xFF353535},
            {0xFFFFFFFF, 0xFFCFCFCF, 0xFFCFCFCF, 0xFF101010}
    };

    /**
     * Corners of frames.
     * Indexes as follows:
     * - 0 - upper left,
     * - 1 - upper right,
     * - 2 - lower left,
     * - 3 - lower right.
     */
    private static Image[][] borderImages;
    
    /**
     * Shadow image.
     */
    private static Image shadowImage;
    
    static {
        borderImages = null;
        
        borderImages = new Image[borderColors.length][];
        for (int i=0; i<borderColors.length; ++i) {
            borderImages[i] = new Image[4];
            // Alpha is not processed, so the 0x9F entry is drawn opaque. Rotations fill slots 1
            // (90), 3 (180) and 2 (270) to match the corner indexes.
            Image upperLeftImage = Image.createRGBImage(borderColors[i], 2, 2, false);
            borderImages[i][0] = upperLeftImage;
            borderImages[i][1] = Image.createImage(upperLeftImage, 0, 0, 2, 2, Sprite.TRANS_ROT90);
            borderImages[i][3] = Image.createImage(upperLeftImage, 0, 0, 2, 2, Sprite.TRANS_ROT180);
            borderImages[i][2] = Image.createImage(upperLeftImage, 0, 0, 2, 2, Sprite.TRANS_ROT270);
        }
               
        
        // Loaded once, when the class is initialised.
        shadowImage = ImageCache.loadImage(63);
    }
    
    /**
     * Private constructor needs to prevent instantiation.
     */
    private FrameDrawer() {
    }
    
    /**
     * Draws a frame.
     * 
     * @param g Graphics.
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param width Frame width.
     * @param height Frame height.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        drawPanelBackground(g, x, y, width, height);
    }

    /**
     * The top half is grey and the bottom half black. For an odd height the extra row goes to the
     * bottom half. For example, with height 11, rows 1-4 are grey, rows 5-9 black, and rows 0 and
     * 10 border.
     */
    private static void drawPanelBackground(Graphics g, int x, int y, int width, int height) {
        int halfHeight = height >> 1;
        int midwayY = y + halfHeight;

        g.setColor(0x004c4c4c);
        g.fillRect(x + 1, y + 1, width - 2, halfHeight - 1);

        g.setColor(0x00000000);
        g.fillRect(x + 1, midwayY, width - 2, halfHeight + (height % 2) - 1);

        drawFrameParts(g, x, y, width, height, 0x00000000, 0);

    }
    
    /**
     * Draws a filled frame.
     * 
     * @param g Graphics.
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param width Frame width.
     * @param height Frame height.
     */
    public static void drawFilledFrame(Graphics g, int x, int y, int width, int height) {
        drawBorderLines(g, x, y, width, height, 0x00000000);
        
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        int innerY = y + 1;
        int innerHeight = height - 2;
        
        // Only the vertical range is narrowed to the caller's clip. Horizontally the clip is set
        // to the interior.
        if (innerY < clipY) { 
            innerHeight -= (clipY - innerY);
            innerY = clipY;
        }
        if (innerHeight + innerY > clipHeight + clipY) {
            innerHeight = clipY + clipHeight - innerY;
        }
        
        g.setClip(x + 1, innerY, width - 2, innerHeight);
        
        int tmpX = x + 1;
        int tmpY = y + 1;
        int endX = tmpX + width - 2;
        int endY = tmpY + height - 2;
        
        int widthShadowImage = shadowImage.getWidth();
        int heightShadowImage = shadowImage.getHeight();
        
        // Tiles start at the interior's top-left. Tiles that overhang the edge are cut by the
        // clip.
        while (tmpY < endY) {
            while (tmpX < endX) {
                g.drawImage(shadowImage, tmpX, tmpY, Graphics.LEFT | Graphics.TOP);
                
                tmpX += widthShadowImage;
            }
            
            tmpY += heightShadowImage;
            tmpX = x + 1;
        }
        
        // The caller's clip is restored before the corners are drawn over the tiles.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        
        drawCorners(g, x, y, width, height, 1);
    }
    
    /**
     * Draws border lines.
     * 
     * @param g Graphics.
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param width Frame width.
     * @param height Frame height.
     * @param color Border color.
     */
    private static void drawBorderLines(Graphics g, int x, int y, int width, int height, int color) {
        // Lines stop 2 px short of each end, leaving 2x2 squares for the corner images. For
        // example, with x = 0 and width = 10, the top line runs from 2 to 7.
        g.setColor(color);
        
        int offsetSx = x + 2;
        int endSx = x + width - 3;
        int endDx = x + width - 1;
        int offsetSy = y + 2;
        int endSy = y + height - 3;
        int endDy = y + height - 1;
        
        g.drawLine(offsetSx, y, endSx, y);
        g.drawLine(offsetSx, endDy, endSx, endDy);
        g.drawLine(x, offsetSy, x, endSy);
        g.drawLine(endDx, offsetSy, endDx, endSy);
    }

    /**
     * Draws corners.
     * 
     * @param g Graphics.
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param width Frame width.
     * @param height Frame height.
     * @param type image type.
     */
    
    public static void drawCorners(Graphics g, int x, int y, int width, int height, int type) {
        // type selects a row of borderImages, 0 to 2. Other values throw
        // ArrayIndexOutOfBoundsException.
        Image[] cornerImages = borderImages[type];
        
        g.drawImage(cornerImages[0], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(cornerImages[1], x + width - 2, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(cornerImages[2], x, y + height - 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(cornerImages[3], x + width - 2, y + height - 2, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws frame parts.
     * 
     * @param g Graphics.
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param width Frame width.
     * @param height Frame height.
     * @param color Border color.
     * @param type image type.
     */
    private static void drawFrameParts(Graphics g, int x, int y, int width, int height, int color, int type) {
        drawBorderLines(g, x, y, width, height, color);
        drawCorners(g, x, y, width, height, type);
    }
    
}
