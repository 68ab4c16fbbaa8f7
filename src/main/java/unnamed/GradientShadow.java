/*
 * Paints a thin gradient divider from a two-colour pixel strip, sized to the widget's bounds width
 * and shared through ImageCache. getShadow looks the strip up or builds it on the first paint and
 * keeps it in cachedShadow. Layout, parent and root changes release it, so the next paint fetches
 * one for the current width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GradientShadow extends DividerItem
{
    private ImageHolder cachedShadow;

    public GradientShadow(Rect bounds)
    {
        super(bounds);
        setInputIgnored(true);
    }

    public final int getGap()
    {
        return 1;
    }

    /**
     * Builds two ramps of height entries each, the first in style colour 7 and the second in
     * colour 8. Alpha rises from 0 toward 250 and falls back; for height 10 the alphas are 0, 50,
     * 100, 150, 200, 250, 200, 150, 100, 50.
     */
    private ImageHolder buildShadowImage(int height) {
        int[] pixels = new int[height * 2];
        int half = height >> 1;
        int startColor = Widget2.getDefaultStyle().getColor(7);
        int endColor = Widget2.getDefaultStyle().getColor(8);

        for (int i = 0; i < half; i++) {
            int alpha = i * 250 / half;
            // Alpha is ORed into the top byte; its maximum of 250 fits in 8 bits.
            pixels[i] = startColor | (alpha << 24);
            pixels[height + i] = endColor | (alpha << 24);
        }
        for (int i = half; i < height; i++) {
            int alpha = (height - i) * 250 / half;
            pixels[i] = startColor | (alpha << 24);
            pixels[height + i] = endColor | (alpha << 24);
        }
        return ImageHolder.createFromRgb(pixels, height, 2, true);
    }

    private void releaseShadow() {
        if (cachedShadow == null)
            return;
        // Releases the entry under the strip's own dimensions.
        ImageCache.releaseImage(-1, cachedShadow.getWidth(), cachedShadow.getHeight());
        cachedShadow = null;
    }

    private ImageHolder getShadow() {
        ImageHolder image;
        if (cachedShadow == null) {
            int width = this.boundsWidth;
            // Lookup is keyed by -1, the width and 1, so dividers of equal width share one strip;
            // on a miss, a new strip is built and registered.
            image = ImageCache.getCachedImage(-1, width, 1);
            if (image == null) {
                cachedShadow = buildShadowImage(width);
                ImageCache.cacheImage(-1, cachedShadow);
            } else {
                cachedShadow = image;
            }
        }
        return cachedShadow;
    }

    public final void onLayout() {
        releaseShadow();
        super.onLayout();
    }

    public final void onParentChanged(Widget2 parent) {
        releaseShadow();
    }

    public final void onRootChanged(ScreenWidget root) {
        releaseShadow();
    }

    public final void paintContent(Graphics g, Rect clip, WidgetFactory painter)
    {
        ImageHolder image = getShadow();
        int width = this.boundsWidth;
        // Centres the strip horizontally and draws it at marginTop.
        int leftPad = width - image.getWidth();
        image.drawAt(g, leftPad / 2, marginTop);
    }
}
