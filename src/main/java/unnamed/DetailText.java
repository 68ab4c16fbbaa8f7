/*
 * Builds and draws a thin horizontal divider: a two-row translucent image whose opacity rises from
 * the left edge to the middle and falls again towards the right. process sizes the divider from
 * the layout width and reuses the one static cached image when the width matches. paint draws it
 * 14 pixels in from x and 1 pixel below y. The constructor clears enabled, and the query, priority
 * and content methods return fixed values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DetailText extends ItemBase {

    private static Image gradientCache = null;
    private Image gradientImage = null;

    public DetailText() {
        enabled = false;
    }

    /**
     * The image is width minus 28 pixels wide, leaving 14 on each side. Row 0 is a darker grey and
     * row 1 a lighter one. Alpha is i*250/hW on the left half and (cW-i)*250/hW on the right; with
     * cW=100, i=25 gives 125, i=50 peaks at 250, and i=75 gives 125 again.
     */
    public static Image createGradient(int width) {
        int cW = width - 28;

        // Only the most recent width is cached, so each change of width rebuilds the image and
        // replaces the shared cache.
        if ((gradientCache != null) && (gradientCache.getWidth() == cW)) {
            return gradientCache;
        }

        int[] rgb = new int[cW * 2];
        int hW = cW >> 1;
        for (int i = 0; i < hW; ++i) {
            rgb[i] = (0x94 << 16) | (0x95 << 8) | 0x97;
            rgb[i] |= (i * 250 / hW) << 24;
            rgb[cW + i] = (0xe0 << 16) | (0xe1 << 8) | 0xe2;
            rgb[cW + i] |= (i * 250 / hW) << 24;
        }
        for (int i = hW; i < cW; ++i) {
            rgb[i] = (0x94 << 16) | (0x95 << 8) | 0x97;
            rgb[i] |= ((cW - i) * 250 / hW) << 24;
            rgb[cW + i] = (0xe0 << 16) | (0xe1 << 8) | 0xe2;
            rgb[cW + i] |= ((cW - i) * 250 / hW) << 24;
        }

        gradientCache = Image.createRGBImage(rgb, cW, 2, true);
        return gradientCache;
    }

    public final void paint(Graphics g, int x, int y, int paintWidth, boolean selected) {
        g.drawImage(gradientImage, x + 14, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    public final void process(int width, int commitCount, LayoutContext context) {
        kind = width;
        index = 4;

        int cW = width - 28;

        if ((gradientCache != null) && (gradientCache.getWidth() == cW)) {
            gradientImage = gradientCache;
        } else {
            gradientImage = createGradient(width);
        }
    }

    public final boolean matchesQuery(String sl) {
        return true;
    }

    public final int getCommandPriority(TouchState request) {
        return 0;
    }

    public final String getContent() {
        return null;
    }
}
