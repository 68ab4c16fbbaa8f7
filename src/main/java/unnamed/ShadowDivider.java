/*
 * Builds and paints a thin horizontal divider whose two pixel rows fade in from transparent at the
 * left, peak near the middle and fade out again. createGradient builds the image and keeps it in
 * the static gradientCache, which every instance shares. onPlace reuses the cached image when its
 * width still fits, or rebuilds it otherwise. onPaint draws nothing until onPlace has set
 * gradientImage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Widget used to represent a divider with a gradient
 * 
 */
public final class ShadowDivider extends Widget {
    private static Image gradientCache = null;
    private Image gradientImage = null;


    public ShadowDivider() {
        super.enabled = false;
    }

    public static Image createGradient(int width) {
        // The 28 pixels are a 14-pixel margin on each side, matching the left + 14 offset in
        // onPaint; a width of 28 or less leaves no pixels.
        width -= 28;
        
        if (gradientCache != null) {
            if (gradientCache.getWidth() == width) {
                return gradientCache;
            }
        }

        int w = 250;
        int r = 148;
        int g = 149;
        int b = 151;
        int color = 0x00000000;
        // Row 0 fills indices 0 to width-1 and row 1 fills width to 2*width-1.
        int[] rgbData = new int[width * 2];
        int halfW = width >> 1;
        int i;

        // Create grad from 0 to half width
        for (i = 0; i < halfW; i++) {
            // go from alpha of 0 to max
            w = i * 250 / halfW;
        
            // For example, a width of 228 gives 200 pixels and halfW 100, so i = 50 gets alpha
            // 50*250/100 = 125.
            color = (w << 24) | (r << 16) | (g << 8) | b;
            rgbData[i] = color;
            
            color = (w << 24) |(0xdd + 3) << 16 | (0xdd + 4) << 8 | (0xdd + 5);
            rgbData[i + width] = color;
        }

        // Create grad from half width to last pixel
        for (i = halfW; i < width; i++) {
            // go from alpha of 0 to max (backwards)
            w = (width - i) * 250 / halfW;
            
            // This mirrors the first loop: i = 150 gets (200-150)*250/100 = 125.
            color = (w << 24) | (r << 16) | (g << 8) | b;
            rgbData[i] = color;
            
            color = (w << 24) |(0xdd + 3) << 16 | (0xdd + 4) << 8 | (0xdd + 5);
            rgbData[i + width] = color;
        }

        gradientCache = Image.createRGBImage(rgbData, width, 2, true);

        return gradientCache;
    }

    public void onPaint(Graphics g, int left, int top, int widgetWidth, boolean isParentFocused) {
        if (this.gradientImage != null) {
            g.drawImage(this.gradientImage, left + 14, top + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void onPlace(int widgetWidth, int widgetHeight, Layout layout) {
        this.top = 4;

        if (gradientCache != null) {
            // This is the same width test createGradient makes, so a match skips the call.
            if (gradientCache.getWidth() == widgetWidth - 28) {
                this.gradientImage = gradientCache;
                return;
            }
        }

        gradientImage = createGradient(widgetWidth);
    }

    public boolean matchesSearch(String searchText) {
        return true;
    }

    public String getContent() {
        return null;
    }

    public int measure (PointerTracker pointerTracker) {
        return 0;
    }

}
