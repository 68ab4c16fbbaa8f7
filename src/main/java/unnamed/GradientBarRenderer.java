/*
 * List item that is never enabled and paints a 4-pixel-high divider: a two-row shaded image 28
 * pixels narrower than the row, drawn 14 pixels in from the left. The most recent shade is kept in
 * a static cache and reused whenever the row width matches.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GradientBarRenderer extends ListItem2 {
    private Image shadeImage = null;
    private static Image cachedShade = null;

    public GradientBarRenderer() {
        enabled = false;
    }

    // Two-row image whose alpha rises towards the middle and falls again towards the ends.
    public static Image createShade(int width) {
        // A width below 28 throws IllegalArgumentException. For width 38 the image is 10 wide with
        // halfSegment 5, and alpha runs 0, 50, 100, 150, 200, then 250, 200, 150, 100, 50.
        width -= 28;
        if (cachedShade != null && cachedShade.getWidth() == width) {
            return cachedShade;
        }
        if (width >= 0) {
            int[] rgbData = new int[width * 2];
            int halfSegment = width >> 1;
            for (int i = 0; i < halfSegment; i++) {
                rgbData[i] = ((i * 250) / halfSegment) << 24 | 0x949597;
                rgbData[width + i] = ((i * 250) / halfSegment) << 24 | 0xe0e1e2;
            }
            for (int i = halfSegment; i < width; i++) {
                rgbData[i] = ((width - i) * 250 / halfSegment) << 24 | 0x949597;
                rgbData[width + i] = ((width - i) * 250 / halfSegment) << 24 | 0xe0e1e2;
            }
            Image createRGBImage = Image.createRGBImage(rgbData, width, 2, true);
            cachedShade = createRGBImage;
            return createRGBImage;
        }
        throw new IllegalArgumentException();
    }

    public final void paintContent(Graphics g, int x, int y, int w, boolean selected) {
        if (this.shadeImage != null) {
            g.drawImage(this.shadeImage, x + 14, y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void arrange(int width, int height, LayoutContext context) {
        // Fixed height, whatever the height argument is.
        this.height = 4;
        if (cachedShade != null && cachedShade.getWidth() == width - 28) {
            shadeImage = cachedShade;
        } else {
            shadeImage = createShade(width);
        }
    }

    public final int measure(MotionTracker status) {
        return 0;
    }

    public final String getContent() {
        return null;
    }

    /**
     * Always true, so filtering never hides the divider.
     */
    public final boolean matchesFilter(String filterKey) {
        return true;
    }
}
