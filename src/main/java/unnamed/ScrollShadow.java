/*
 * Draws a gray shadow strip at the left and right edges of an area, each a prebuilt image that
 * lightens toward the inside and has its lower rows cut away in a stepped ramp. Both images and
 * the width are static, so every instance shares them and the latest construction sets them for
 * all; paint rebuilds the images when the height changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollShadow implements GraphicsItem {

    /**
     * Ramps of cut-away row counts; the first one with at least as many entries as the shadow
     * width is used, otherwise the last.
     */
    private static final int[][] SHADOW_STEPS = {
        {6, 4, 3, 2, 2, 1, 1},
        {11, 9, 7, 6, 5, 4, 3, 3, 2, 2, 1, 0, 0}
    };

    private static Image leftShadow = null;

    private static Image rightShadow = null;

    private static int shadowWidth;

    public ScrollShadow(int width, int height) {
        int w = 2 + ImageCache.imageWidth(142);
        // Width is an image width plus 2, kept at least 1 so the pixel arrays and images are never
        // empty.
        shadowWidth = w > 0 ? w : 1;
        UiTheme.setPendingIndex(shadowWidth);
        buildShadows(height);
    }

    public final void paint(Graphics graphics, int width, int height) {
        if (leftShadow.getHeight() != height || rightShadow.getHeight() != height) {
            buildShadows(height);
        }
        graphics.drawImage(leftShadow, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(rightShadow, width - shadowWidth, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static int grayRgb(int v) {
        return (v << 16) | (v << 8) | v;
    }

    private void buildShadows(int height) {
        int[] leftPixels = new int[height * shadowWidth];
        int[] rightPixels = new int[height * shadowWidth];
        int[] colors = new int[shadowWidth];
        int[] insets = new int[shadowWidth];

        int step = SHADOW_STEPS.length - 1;
        for (int i = 0; i < SHADOW_STEPS.length; i++) {
            if (SHADOW_STEPS[i].length >= shadowWidth) {
                step = i;
                break;
            }
        }
        int[] ramp = SHADOW_STEPS[step];
        for (int x = 0; x < shadowWidth; x++) {
            // Shade rises with x from 96 toward 255; for width 3, x=0 gives 135 and x=2 gives 215.
            colors[x] = grayRgb(96 + (159 * (x + 1)) / (shadowWidth + 1));
            // The ramp is sampled across the width and rescaled to it; for width 7 the first ramp
            // is used as is, so column 0 loses its bottom 6 rows.
            insets[x] = (ramp[(ramp.length * x) / shadowWidth] * shadowWidth) / ramp.length;
        }
        for (int y = 0; y < height; y++) {
            int offset = y * shadowWidth;
            for (int x = 0; x < shadowWidth; x++) {
                int col = colors[x];
                if (y < height - insets[x]) {
                    leftPixels[offset + x] = col;
                } else {
                    // Cut-away pixels are 0, which is opaque black because the images are built
                    // without alpha.
                    leftPixels[offset + x] = 0;
                }
                // The right image mirrors the left, so its darkest column is on the outer edge.
                int rev = shadowWidth - x - 1;
                col = colors[rev];
                if (y < height - insets[rev]) {
                    rightPixels[offset + x] = col;
                } else {
                    rightPixels[offset + x] = 0;
                }
            }
        }
        leftShadow = Image.createRGBImage(leftPixels, shadowWidth, height, false);
        rightShadow = Image.createRGBImage(rightPixels, shadowWidth, height, false);
    }

    public final int getCount() {
        return shadowWidth;
    }

    public final int getItemSize(int i) {
        // Subtracts both shadow widths from the given size.
        return i - 2 * shadowWidth;
    }

    public static final int getSharedShadowWidth() {
        return shadowWidth;
    }
}
