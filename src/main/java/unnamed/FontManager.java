/*
 * Builds a shared set of proportional fonts in three size classes, each in plain and bold style.
 * It picks MIDP font sizes from the device's font heights and the stored screen size, and getFont
 * hands the fonts out by size code. The class is also a static holder for process-wide values: a
 * session value, the version, a server URL, a client id and a string-keyed Hashtable cache. The
 * font set is created lazily on the first getInstance call. The static initializer sets up the
 * cache when the class is first used.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class FontManager
{
    /**
     * Screen size in pixels read by chooseFontSizes; a zero width skips the width test, and a zero
     * height skips the line-count tests.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static FontManager instance;
    private static Hashtable cache;
    private static String sessionValue;
    private static String version;
    private static String serverUrl;
    private static String clientId;
    private Font smallFont;
    private Font smallBoldFont;
    private Font mediumFont;
    private Font mediumBoldFont;
    private Font largeFont;
    private Font largeBoldFont;
    /**
     * When true and the medium and large classes resolve to the same MIDP size, largeBoldFont is
     * taken in plain style.
     */
    private boolean preferBoldLarge;
    
    private FontManager() {
        preferBoldLarge = false;
        loadFontMetrics();
    }
    
    /**
     * Measures the heights of the device's large, medium and small proportional fonts and passes
     * them to chooseFontSizes.
     */
    private void loadFontMetrics() {
        this.chooseFontSizes(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight(), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight(), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight());
    }
    
    private void chooseFontSizes(final int largeHeight, final int mediumHeight, final int smallHeight) {
        boolean forceSmall = false;
        boolean verySmall = false;
        boolean manyMediumLines = false;
        // A known width under 180 px forces small sizes without looking at line counts.
        if (FontManager.screenWidth > 0 && FontManager.screenWidth < 180) {
            forceSmall = true;
        }
        else if (FontManager.screenHeight != 0) {
            final int largeLines;
            // Example: a 200 px tall screen with 16 px large fonts fits 12 lines, fewer than 15,
            // so forceSmall is set.
            forceSmall = ((largeLines = FontManager.screenHeight / largeHeight) < 15);
            // verySmall needs both medium and small fonts to fit more than 30 lines; for example,
            // 400 px with 12 px medium and 10 px small fonts gives 33 and 40.
            verySmall = ((manyMediumLines = (FontManager.screenHeight / mediumHeight > 30)) && FontManager.screenHeight / smallHeight > 30);
            // Diagnostic message of font heights and line counts; the result is discarded.
            new StringBuffer().append("Fonts sizes: ").append(largeHeight).append(", ").append(mediumHeight).append(", ").append(smallHeight).append(" nlines : ").append(largeLines).append(", ").append(FontManager.screenHeight / mediumHeight).append(", ").append(FontManager.screenHeight / smallHeight);
        }
        int largeFontSize = Font.SIZE_MEDIUM;
        int mediumFontSize = Font.SIZE_MEDIUM;
        int smallFontSize = Font.SIZE_MEDIUM;
        if (forceSmall) {
            mediumFontSize = (largeFontSize = Font.SIZE_SMALL);
        }
        else {
            // When small sizes are not forced, the small class gets SIZE_LARGE. With at most 30
            // medium lines the large class drops to SIZE_SMALL; for example, 320 px over 16 px
            // medium fonts gives 20 lines.
            smallFontSize = Font.SIZE_LARGE;
            if (manyMediumLines) {
                mediumFontSize = Font.SIZE_LARGE;
                if (verySmall) {
                    largeFontSize = Font.SIZE_LARGE;
                }
            }
            else {
                largeFontSize = Font.SIZE_SMALL;
            }
        }
        this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, smallFontSize);
        this.smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, smallFontSize);
        this.mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, mediumFontSize);
        this.mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, mediumFontSize);
        this.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, largeFontSize);
        if (mediumFontSize == largeFontSize && this.preferBoldLarge) {
            this.largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, largeFontSize);
            return;
        }
        this.largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, largeFontSize);
    }
    
    public static FontManager getInstance() {
        if (FontManager.instance == null) {
            FontManager.instance = new FontManager();
        }
        return FontManager.instance;
    }
    
    /**
     * Maps size code 1 to the medium fonts, 2 to the small fonts and any other value to the large
     * fonts.
     */
    public final Font getFont(final int size, final boolean bold) {
        Font font = null;
        switch (size) {
            case 1: {
                if (bold) {
                    font = this.mediumBoldFont;
                    break;
                }
                font = this.mediumFont;
                break;
            }
            case 2: {
                if (bold) {
                    font = this.smallBoldFont;
                    break;
                }
                font = this.smallFont;
                break;
            }
            default: {
                if (bold) {
                    font = this.largeBoldFont;
                    break;
                }
                font = this.largeFont;
                break;
            }
        }
        return font;
    }
    
    public static void setVersion(final String version) {
        FontManager.version = version;
    }
    
    public static String getVersion() {
        return FontManager.version;
    }
    
    public static String getSessionValue() {
        return FontManager.sessionValue;
    }
    
    public static void setSessionValue(final String sessionValue) {
        FontManager.sessionValue = sessionValue;
    }
    
    /**
     * A null value removes the key instead, because Hashtable rejects null values; a null key
     * fails on both paths.
     */
    public static void putCache(final String key, final Object value) {
        if (value == null) {
            FontManager.cache.remove(key);
            return;
        }
        FontManager.cache.put(key, value);
    }
    
    /**
     * Returns null for a key that is not present.
     */
    public static Object getCache(final String key) {
        return FontManager.cache.get(key);
    }
    
    /**
     * For example, "abc" gives "[abc]" and a null string gives "[null]".
     */
    public static String wrapInBrackets(final String str) {
        return new StringBuffer().append("[").append(str).append("]").toString();
    }
    
    public static String getClientId() {
        return FontManager.clientId;
    }
    
    public static void setClientId(final String clientId) {
        FontManager.clientId = clientId;
    }
    
    public static String getServerUrl() {
        return FontManager.serverUrl;
    }
    
    public static void setServerUrl(final String serverUrl) {
        FontManager.serverUrl = serverUrl;
    }
    
    static {
        FontManager.instance = null;
        // Creating the cache here ensures it exists before any putCache or getCache call.
        FontManager.cache = new Hashtable();
        FontManager.version = "0.3";
    }
}
