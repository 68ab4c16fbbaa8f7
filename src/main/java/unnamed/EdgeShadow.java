/*
 * Builds and draws a 7-pixel shadow strip down the left and right edges of an area. Both strips
 * are RGB images in static fields shared by every instance, and paint rebuilds them when the
 * requested height differs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EdgeShadow
        {

    private static Image leftEdge = null;

    private static Image rightEdge = null;

    public EdgeShadow(int width, int height) {
        buildImages(height);
    }

    /**
     * Rebuilds both strips if their height differs, then copies rows y to the bottom onto the same
     * screen rows, the left strip at x 0 and the right at width minus 7.
     */
    public final void paint(Graphics g, int width, int height, int y) {
        if (leftEdge.getHeight() != height || rightEdge.getHeight() != height) {
            buildImages(height);
        }
        int visibleHeight = leftEdge.getHeight() - y;
        g.drawRegion(leftEdge, 0, y, 7, visibleHeight, 0, 0, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(rightEdge, 0, y, 7, visibleHeight, 0, width - 7, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int size() {
        return 7;
    }

    // Builds the 7-pixel-wide left and right shadow strips; the right one is the mirrored gradient.
    private static void buildImages(int height) {
        int leftPixels[] = new int[height * 7];
        int rightPixels[] = new int[height * 7];
        for (int j = 0; j < height; j++) {
            int k = j * 7;
            for (int l = 0; l < 7; l++) {
                int leftColor = SHADE_COLORS[l];
                // A column is colored only above height minus its offset; with height 10, column 0
                // (offset 6) is colored in rows 0 to 3 and 0 in rows 4 to 9.
                if (j < height - SHADE_OFFSETS[l]) {
                    leftPixels[k + l] = leftColor;
                } else {
                    leftPixels[k + l] = 0;
                }
                // Right column 0 takes left column 6's color and offset, right column 1 takes
                // column 5's, and so on.
                int mirrored = 7 - l - 1;
                int rightColor = SHADE_COLORS[mirrored];
                if (j < height - SHADE_OFFSETS[mirrored]) {
                    rightPixels[k + l] = rightColor;
                } else {
                    rightPixels[k + l] = 0;
                }
            }

        }

        // With processAlpha false every pixel is opaque, so the 0 entries are drawn as well.
        leftEdge = Image.createRGBImage(leftPixels, 7, height, false);
        rightEdge = Image.createRGBImage(rightPixels, 7, height, false);
    }

    /**
     * Removes both 7-pixel strips, so 176 becomes 162.
     */
    public final int getWidth(int width) {
        return width - 14;
    }

    private static final int[] SHADE_COLORS = {
            7249602, 6395581, 8826828, 11126491, 13097703, 14871795, 16185851
    };

    private static final int[] SHADE_OFFSETS = {
            6, 4, 3, 2, 2, 1, 1
    };

}
