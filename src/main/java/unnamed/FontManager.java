package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class FontManager
{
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
    private boolean preferBoldLarge;
    
    private FontManager() {
        preferBoldLarge = false;
        loadFontMetrics();
    }
    
    private void loadFontMetrics() {
        this.chooseFontSizes(Font.getFont(64, 0, 16).getHeight(), Font.getFont(64, 0, 0).getHeight(), Font.getFont(64, 0, 8).getHeight());
    }
    
    private void chooseFontSizes(final int n, final int n2, final int n3) {
        boolean forceSmall = false;
        boolean verySmall = false;
        boolean b = false;
        if (FontManager.screenWidth > 0 && FontManager.screenWidth < 180) {
            forceSmall = true;
        }
        else if (FontManager.screenHeight != 0) {
            final int n4;
            forceSmall = ((n4 = FontManager.screenHeight / n) < 15);
            verySmall = ((b = (FontManager.screenHeight / n2 > 30)) && FontManager.screenHeight / n3 > 30);
            // Diagnostic message of font heights and line counts; the result is discarded.
            new StringBuffer().append("Fonts sizes: ").append(n).append(", ").append(n2).append(", ").append(n3).append(" nlines : ").append(n4).append(", ").append(FontManager.screenHeight / n2).append(", ").append(FontManager.screenHeight / n3);
        }
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        if (forceSmall) {
            n5 = (n4 = 8);
        }
        else {
            n6 = 16;
            if (b) {
                n5 = 16;
                if (verySmall) {
                    n4 = 16;
                }
            }
            else {
                n4 = 8;
            }
        }
        this.smallFont = Font.getFont(64, 0, n6);
        this.smallBoldFont = Font.getFont(64, 1, n6);
        this.mediumFont = Font.getFont(64, 0, n5);
        this.mediumBoldFont = Font.getFont(64, 1, n5);
        this.largeFont = Font.getFont(64, 0, n4);
        if (n5 == n4 && this.preferBoldLarge) {
            this.largeBoldFont = Font.getFont(64, 0, n4);
            return;
        }
        this.largeBoldFont = Font.getFont(64, 1, n4);
    }
    
    public static FontManager getInstance() {
        if (FontManager.instance == null) {
            FontManager.instance = new FontManager();
        }
        return FontManager.instance;
    }
    
    public final Font getFont(final int n, final boolean b) {
        final Font font = null;
        Font font2 = null;
        switch (n) {
            case 1: {
                if (b) {
                    font2 = this.mediumBoldFont;
                    break;
                }
                font2 = this.mediumFont;
                break;
            }
            case 2: {
                if (b) {
                    font2 = this.smallBoldFont;
                    break;
                }
                font2 = this.smallFont;
                break;
            }
            default: {
                if (b) {
                    font2 = this.largeBoldFont;
                    break;
                }
                font2 = this.largeFont;
                break;
            }
        }
        return font2;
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
    
    public static void putCache(final String key, final Object value) {
        if (value == null) {
            FontManager.cache.remove(key);
            return;
        }
        FontManager.cache.put(key, value);
    }
    
    public static Object getCache(final String key) {
        return FontManager.cache.get(key);
    }
    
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
        FontManager.cache = new Hashtable();
        FontManager.version = "0.3";
    }
}
