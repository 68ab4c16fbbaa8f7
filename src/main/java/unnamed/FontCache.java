/*
 * Loads images by name on first request and keeps them in a synchronized table, so later requests
 * for the same name return the same instance. A name that fails to load maps to one shared 1x1
 * default image, which isDefaultFont detects by identity.
 */
package unnamed;

import java.util.Hashtable;

public final class FontCache {

    private static Hashtable        fontCache;
    private static final ImageHolder defaultFont;

    static {
        fontCache = new Hashtable();
        defaultFont = ImageHolder.createMutable(1, 1);
    }

    private FontCache() {
        /* prevent instantiation */
    }

    public static int getFontHeight(final String fontName) {
        return getFont(fontName).getHeight();
    }

    public static ImageHolder getFont(final String fontName) {

        synchronized (fontCache) {

            ImageHolder font = (ImageHolder) fontCache.get(fontName);

            if (font == null) {
                try {
                    font = ImageHolder.fromFile(fontName);
                }
                catch (final Exception e) {
                    // The default is also cached under the failing name, so later calls do not
                    // retry the load.
                    font = defaultFont;
                }

                fontCache.put(fontName, font);
            }

            return font;
        }
    }

    public static ImageHolder getDefaultFont() {
        return defaultFont;
    }

    public static boolean isDefaultFont(final ImageHolder fnt) {
        return fnt == defaultFont ? true : false;
    }
}
