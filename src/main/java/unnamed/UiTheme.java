/*
 * Lazily created singleton holding the UI's fonts, colour palette and session strings, plus a
 * static Hashtable for sharing objects by key. update records the screen size and rebuilds six
 * proportional fonts from how many lines of each size fit; setFont, getFont and getFontHeight map
 * size 1, size 2 and anything else to the small, medium and large sets. setStatus switches the
 * static palette that getColor reads. The constructor registers the instance with AppConfig, and
 * onEvent applies server settings to Localization and MenuBase when topic 901 arrives.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UiTheme implements PlayerListener2 {
    /**
     * Both palettes hold 25 entries indexed by getColor, and they differ only at indexes 7, 10 and
     * 24.
     */
    public static final int[] COLORS_LIGHT = new int[]{16777215, 15198183, 15198183, 15790320, 3355443, 6710886, 10066329, 16777215, 16777215, 16777215, 16777215, 0, 16777215, 9357311, 10066329, 15198183, 6710886, 9357311, 10066329, 16777215, 13421772, 9830400, 6710886, 11975870, 16777215};
    public static final int[] COLORS_DARK = new int[]{16777215, 15198183, 15198183, 15790320, 3355443, 6710886, 10066329, 0, 16777215, 16777215, 0, 0, 16777215, 9357311, 10066329, 15198183, 6710886, 9357311, 10066329, 16777215, 13421772, 9830400, 6710886, 11975870, 3026478};
    private boolean lightTheme;
    private boolean fontBold;
    private boolean preferBold;
    public boolean paused;
    public boolean offline;
    public int displayWidth;
    public int displayHeight;
    /**
     * Palette read by getColor and swapped by selectColors; it starts as COLORS_LIGHT.
     */
    private static int[] activeColors;
    private static Hashtable objectStore;
    private Font largeFont;
    private Font largeBoldFont;
    private Font mediumFont;
    private Font mediumBoldFont;
    private Font smallFont;
    private Font smallBoldFont;
    /**
     * Set by update; static, so isFullScreen can read it without an instance.
     */
    private static boolean fullScreen;
    /**
     * Last screen width passed to update; compared with the next width to decide whether the fonts
     * must be rebuilt.
     */
    private static int screenKey;
    /**
     * Last screen height; it stays 0 until update runs, and while it is 0 chooseFontSizes skips
     * line counting.
     */
    private static int screenHeight;
    private int fontSize;
    private static UiTheme instance;
    public int theme;
    public int sizeIndex;
    public MozartMidlet midlet;
    private static String locale;
    private static String version;
    private static String sessionId;
    private static String clientId;
    private static String userName;
    private static String userEmail;
    private static int pendingIndex;
    private static int defaultColor;

    static {
        activeColors = COLORS_LIGHT;
        screenKey = 0;
        screenHeight = 0;
        objectStore = new Hashtable();
        fullScreen = false;
        locale = "en-US";
        version = "0.3";
        defaultColor = 16777215;
    }

    private UiTheme() {
        lightTheme = false;
        preferBold = false;
        paused = false;
        offline = false;
        theme = 3;
        // Fonts are built here before update can have stored any screen size, so chooseFontSizes
        // takes its all-false branch on this first call.
        measureFonts();
        fontSize = 1;
        fontBold = true;
        AppConfig.getInstance().schedule(this);
    }

    private void measureFonts() {
        int a = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
        int m = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        int b = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        chooseFontSizes(a, m, b);
    }

    // Picks font sizes from how many lines of each face fit on the screen.
    private void chooseFontSizes(int a, int m, int b) {
        boolean fewLines;
        boolean manyLines;
        boolean manySmallLines;
        // screenKey holds the width, so a screen 1 to 179 pixels wide counts as cramped whatever
        // its height.
        if (screenKey > 0 && screenKey < 180) {
            fewLines = true;
            manyLines = false;
            manySmallLines = false;
        } else if (screenHeight != 0) {
            // Worked case: height 320 with large, medium and small font heights 20, 16 and 14
            // gives 16, 20 and 22 lines, so none of the three flags is set.
            int largeLines = screenHeight / a;
            int mediumLines = screenHeight / m;
            int smallLines = screenHeight / b;
            fewLines = largeLines < 15;
            manyLines = mediumLines > 30;
            manySmallLines = smallLines > 30;
            new StringBuffer().append("Fonts sizes: ").append(a).append(", ").append(m).append(", ").append(b).append(" nlines : ").append(largeLines).append(", ").append(mediumLines).append(", ").append(smallLines);
        } else {
            fewLines = false;
            manyLines = false;
            manySmallLines = false;
        }
        int largeSize;
        int smallSize;
        int mediumSize;
        // Sizes are assigned crosswise: with no flag set, the medium fonts use SIZE_LARGE, the
        // small fonts SIZE_MEDIUM and the large fonts SIZE_SMALL, which is where the worked case
        // above ends.
        if (fewLines) {
            largeSize = Font.SIZE_SMALL;
            smallSize = Font.SIZE_SMALL;
            mediumSize = Font.SIZE_MEDIUM;
        } else {
            mediumSize = Font.SIZE_LARGE;
            if (manyLines) {
                smallSize = Font.SIZE_LARGE;
                if (manySmallLines) {
                    largeSize = Font.SIZE_LARGE;
                } else {
                    largeSize = Font.SIZE_MEDIUM;
                }
            } else {
                smallSize = Font.SIZE_MEDIUM;
                largeSize = Font.SIZE_SMALL;
            }
        }
        mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, mediumSize);
        mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, mediumSize);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, smallSize);
        smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, smallSize);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, largeSize);
        // The large bold font falls back to the plain style only when the small and large sizes
        // are equal and preferBold is set.
        largeBoldFont = (smallSize != largeSize || !preferBold) ? Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, largeSize) : Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, largeSize);
    }

    public static UiTheme getInstance() {
        if (instance == null) {
            instance = new UiTheme();
        }
        return instance;
    }

    public static Holder getMidletItem(int index) {
        return ObjectCache.get(index);
    }

    public final void update(int width, int height, boolean keepFonts) {
        // Read before setScreenSize overwrites screenKey.
        boolean sameWidth = width == screenKey;
        setScreenSize(width, height);
        // Fonts are rebuilt when the width changed, when keepFonts is false, or while mediumFont
        // is still null.
        if (!sameWidth || !keepFonts || this.mediumFont == null) {
            this.measureFonts();
        }

        // Full screen needs keepFonts false and a width over 110% of the height: 320×240 gives 320
        // > 264 and qualifies, while 240×320 does not.
        setFullScreen(!keepFonts && width > height * 110 / 100);
    }

    private static void setFullScreen(boolean value) {
        fullScreen = value;
    }

    private static void setScreenSize(int width, int height) {
        screenKey = width;
        screenHeight = height;
    }

    public static int getBackColor() {
        return getInstance().lightTheme ? 16777215 : 14624548;
    }

    public final void setFont(Graphics g, int size, boolean bold) {
        // Size 1 selects the small fonts, 2 the medium ones and any other value the large ones;
        // getFont and getFontHeight use the same mapping.
        switch (size) {
            case 1:
                if (bold) {
                    g.setFont(this.smallBoldFont);
                    return;
                } else {
                    g.setFont(this.smallFont);
                    return;
                }
            case 2:
                if (bold) {
                    g.setFont(this.mediumBoldFont);
                    return;
                } else {
                    g.setFont(this.mediumFont);
                    return;
                }
            default:
                if (bold) {
                    g.setFont(this.largeBoldFont);
                    return;
                } else {
                    g.setFont(this.largeFont);
                    return;
                }
        }
    }

    public final Font getFont(int size, boolean bold) {
        switch (size) {
            case 1:
                if (bold) {
                    return this.smallBoldFont;
                }

                return this.smallFont;
            case 2:
                if (bold) {
                    return this.mediumBoldFont;
                }

                return this.mediumFont;
            default:
                return bold ? this.largeBoldFont : this.largeFont;
        }
    }

    public final int getFontHeight(int size, boolean bold) {
        switch (size) {
            case 1:
                if (bold) {
                    return this.smallBoldFont.getHeight();
                }

                return this.smallFont.getHeight();
            case 2:
                if (bold) {
                    return this.mediumBoldFont.getHeight();
                }

                return this.mediumFont.getHeight();
            default:
                return bold ? this.largeBoldFont.getHeight() : this.largeFont.getHeight();
        }
    }

    public static String drawFittedText(Graphics g, String text, int x, int y, int anchor, int maxWidth) {
        Font font = g.getFont();
        String result = text;
        // When TextUtils.isNotEmpty rejects the text, nothing is drawn and the input is returned
        // unchanged.
        if (TextUtils.isNotEmpty(text)) {
            int textWidth;
            // Drops one character at a time until the prefix plus the ellipsis fits; with maxWidth
            // 50 and an ellipsis 9 wide, the prefix must measure at most 41.
            if ((textWidth = font.stringWidth(text)) > maxWidth) {
                String ellipsis = "...";
                int ellipsisWidth = font.stringWidth(ellipsis);
                int length = text.length();

                for (; textWidth + ellipsisWidth > maxWidth; textWidth = font.substringWidth(text, 0, length)) {
                    --length;
                    // Returns null without drawing when not even one character fits beside the
                    // ellipsis.
                    if (length == 0) {
                        return null;
                    }
                }

                StringBuffer buffer = new StringBuffer();
                buffer.append(text.substring(0, length));
                buffer.append(ellipsis);
                result = buffer.toString();
            }

            g.drawString(result, x, y, anchor);
        }

        return result;
    }

    public static String drawTruncatedText(Graphics g, String text, int x, int y, int anchor, int maxWidth) {
        // Null or empty text draws nothing and yields null.
        if (text != null && text.length() >= 1) {
            Font font = g.getFont();
            String ellipsis;
            int textWidth;
            if ((textWidth = font.stringWidth(text)) > maxWidth) {
                ellipsis = "...";
                maxWidth -= font.stringWidth(ellipsis);
                // The result of fitTextLength is used as a character count for the prefix, so it
                // has to lie within the text's length.
                maxWidth = GraphicsUtil.fitTextLength(maxWidth, font, text, 0);
                StringBuffer buffer = new StringBuffer();
                buffer.append(text.substring(0, maxWidth));
                buffer.append(ellipsis);
                text = buffer.toString();
            }

            g.drawString(text, x, y, anchor);
            return text;
        } else {
            return null;
        }
    }

    public static boolean isPlayable(String path) {
        if (TextUtils.isNotEmpty(path)) {
            // The two listed stream prefixes and any path without a colon count as playable with
            // no extension check, so 'song.ogg' is accepted; a path with a colon needs an
            // extension, as FileUtils.getExtension reports it, equal to one of the five listed.
            if (!path.startsWith("rtsp://") && !path.startsWith("rhap://channel?") && path.indexOf(":") != -1) {
                String extension;
                return (extension = FileUtils.getExtension(path)).equals("3gp") || extension.equals("wav") || extension.equals("mp3") || extension.equals("rad") || extension.equals("wma");
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public final boolean isOnline() {
        return !this.offline;
    }

    public final void setStatus(boolean offlineMode, boolean light, boolean isPaused) {
        this.offline = offlineMode;
        this.lightTheme = light;
        this.paused = isPaused;
        // The palette follows the offline flag, not the light flag: online selects COLORS_LIGHT
        // and offline COLORS_DARK, and the light flag only changes getBackColor.
        selectColors(this.isOnline());
    }

    private static void selectColors(boolean online) {
        if (online) {
            activeColors = COLORS_LIGHT;
        } else {
            activeColors = COLORS_DARK;
        }

    }

    public final void setFontSize(int size, boolean bold) {
        fontSize = size;
        fontBold = bold;
    }

    public final Font getCurrentFont() {
        return getFont(fontSize, fontBold);
    }

    public static int getColor(int index) {
        // index must be 0 to 24, the length of both palettes.
        return activeColors[index];
    }

    public static String getLanguage() {
        // Takes the first two characters, so 'en-US' gives 'en'; a locale shorter than two
        // characters throws StringIndexOutOfBoundsException.
        return locale.substring(0, 2);
    }

    public static String getLocale() {
        return locale;
    }

    public static String getVersion() {
        return version;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String id) {
        sessionId = id;
    }

    public static void setClientId(String id) {
        clientId = id;
    }

    public static String getClientId() {
        return clientId;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static String getUserEmail() {
        return userEmail;
    }

    public static void setPendingIndex(int index) {
        pendingIndex = index;
    }

    public static int getPendingIndex() {
        return pendingIndex;
    }

    public static int getDefaultColor() {
        return defaultColor;
    }

    public static void putObject(String key, Object value) {
        // A null value removes the key, because Hashtable rejects null values with
        // NullPointerException.
        if (value == null) {
            objectStore.remove(key);
        } else {
            objectStore.put(key, value);
        }

    }

    public static Object getObject(String key) {
        return objectStore.get(key);
    }

    public static boolean isFullScreen() {
        return fullScreen;
    }

    public static boolean isSameTrack() {
        Integer currentId = (Integer) getObject("CURRENT_TRACK_ID");
        Integer pageId = (Integer) getObject("PAGE_TRACK_ID");
        // True only when both ids are stored and equal; a non-Integer stored under either key
        // throws ClassCastException.
        return currentId != null && pageId != null && pageId.intValue() == currentId.intValue();
    }

    public static String bracket(String text) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append(text);
        buffer.append("]");
        // 'abc' becomes '[abc]', and null becomes '[null]' because StringBuffer appends a null
        // string as that word.
        return buffer.toString();
    }

    private static void applyServerSettings(AppConfig settings) {
        String serverLocale = settings.get("server.locale");
        // Localization's locale changes only when the server sends a non-empty locale that differs
        // from the one stored here.
        if (TextUtils.isNotEmpty(serverLocale) && !serverLocale.equals(getLocale())) {
            Localization.setLocale(serverLocale);

        }
        Localization.applySettings(settings);
        Localization.assignMenuActions();
        // The user email is set to a localized string whose key comes from the menu.text setting,
        // with 39 passed as getInt's default.
        setUserEmail(Localization.getString(settings.getInt("menu.text", 39)));
        MenuBase.loadSettings();
    }

    /**
     * Any topic other than 901 is ignored.
     */
    public final void onEvent(int topic, Flag action, Object data, Object ref) {
        // For topic 901, ref must be the AppConfig instance.
        if (topic == 901) {
            applyServerSettings((AppConfig) ref);
        }

    }

    public static void setLocale(String value) {
        locale = value;
    }

    public static void setVersion(String value) {
        version = value;
    }
}
