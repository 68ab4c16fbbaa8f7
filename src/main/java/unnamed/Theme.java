/*
 * Holds display-wide styling and session values: a lazily created singleton with six fonts chosen
 * from the device font sizes, mode flags and the current font, plus static palettes, text colors,
 * text-fitting draw helpers, a media-URL test, session strings and a property table. The size
 * argument in applyFont, getFont, getFontHeight and selectFont maps 1 to the medium tier, 2 to
 * large and any other value to small. isCurrentTrackPage compares two entries of the property
 * table, and NavigationController reads it when building its menu.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Theme {
   /**
    * Indexed by getPaletteColor; the two 21-entry palettes differ only at index 7.
    */
   public static final int[] NORMAL_COLORS = new int[]{16777215, 15198183, 15198183, 15790320, 3355443, 6710886, 10066329, 16777215, 16777215, 16777215, 0, 0, 16777215, 9357311, 10066329, 15198183, 6710886, 9357311, 10066329, 16777215, 13421772};
   public static final int[] DARK_COLORS = new int[]{16777215, 15198183, 15198183, 15790320, 3355443, 6710886, 10066329, 0, 16777215, 16777215, 0, 0, 16777215, 9357311, 10066329, 15198183, 6710886, 9357311, 10066329, 16777215, 13421772};
   private static Theme instance;
   /**
    * Shared by setProperty, getProperty and isCurrentTrackPage; a Hashtable holds no null keys or
    * values.
    */
   private static Hashtable properties = new Hashtable();
   /**
    * Set by updateFonts to whether the width exceeds the height.
    */
   private static boolean busy = false;
   public String errorMessage = null;
   private Font largeFont;
   private Font largeBoldFont;
   private Font mediumFont;
   private Font mediumBoldFont;
   private Font smallFont;
   private Font smallBoldFont;
   public boolean dark = false;
   public boolean enabled = false;
   public boolean monochrome = false;
   public boolean compact = false;
   public Font currentFont;
   public int marginX;
   public int marginY;
   /**
    * Static session values, independent of the instance; platform, deviceModel, carrier and
    * sessionId stay null until they are set.
    */
   private static String locale = "en-US";
   private static String platform;
   private static String deviceModel;
   private static String carrier;
   private static String sessionId;
   private static String protocolVersion = "0.3";
   public String label = null;
   public String hint = null;

   private Theme() {
      this.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      // A large font taller than 24 pixels shifts the large and medium tiers down one size; the
      // small tier stays small either way.
      if (this.largeFont.getHeight() > 24) {
         this.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
         this.largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         this.mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         this.mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
         this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         this.smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      } else {
         this.largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
         this.mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
         this.mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         this.smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      }

      // Needs the fonts above to be assigned first; currentFont starts as medium bold.
      this.currentFont = this.getFont(1, true);
   }

   /**
    * Creates the instance on the first call and returns that same instance afterwards.
    */
   public static Theme getInstance() {
      if (instance == null) {
         instance = new Theme();
      }

      return instance;
   }

   /**
    * Example: 176x208 moves large and medium down one size and clears busy, while 320x240 keeps
    * the fonts and sets busy. Fonts are never moved back up here.
    */
   public final void updateFonts(int width, int height) {
      if (width <= 180) {
         this.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
         this.largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         this.mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         this.mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      }

      setBusy(width > height);
   }

   /**
    * Monochrome returns one color for every level; otherwise level 2 and level 3 or above each get
    * their own color, and anything below 2 gets the default.
    */
   public static int getTextColor(int level) {
      if (getInstance().monochrome) {
         return 16777215;
      } else {
         int color = 3368601;
         if (level == 2) {
            color = 2774143;
         } else if (level >= 3) {
            color = 2114147;
         }

         return color;
      }
   }

   /**
    * Uses the same tiers as getFont and leaves currentFont unchanged.
    */
   public final void applyFont(Graphics graphics, int size, boolean bold) {
      switch(size) {
      case 1:
         if (bold) {
            graphics.setFont(this.mediumBoldFont);
         } else {
            graphics.setFont(this.mediumFont);
         }
         break;
      case 2:
         if (bold) {
            graphics.setFont(this.largeBoldFont);
         } else {
            graphics.setFont(this.largeFont);
         }
         break;
      default:
         if (bold) {
            graphics.setFont(this.smallBoldFont);
         } else {
            graphics.setFont(this.smallFont);
         }
      }

   }

   public final Font getFont(int size, boolean bold) {
      Font font = null;
      switch(size) {
      case 1:
         if (bold) {
            font = this.mediumBoldFont;
         } else {
            font = this.mediumFont;
         }
         break;
      case 2:
         if (bold) {
            font = this.largeBoldFont;
         } else {
            font = this.largeFont;
         }
         break;
      default:
         if (bold) {
            font = this.smallBoldFont;
         } else {
            font = this.smallFont;
         }
      }

      return font;
   }

   /**
    * Reads the height of the font that getFont would return.
    */
   public final int getFontHeight(int size, boolean bold) {
      int height = 0;
      switch(size) {
      case 1:
         if (bold) {
            height = this.mediumBoldFont.getHeight();
         } else {
            height = this.mediumFont.getHeight();
         }
         break;
      case 2:
         if (bold) {
            height = this.largeBoldFont.getHeight();
         } else {
            height = this.largeFont.getHeight();
         }
         break;
      default:
         if (bold) {
            height = this.smallBoldFont.getHeight();
         } else {
            height = this.smallFont.getHeight();
         }
      }

      return height;
   }

   /**
    * Draws the text, shortened with "..." when it is too wide, and returns the string drawn. It
    * returns the text unchanged without drawing when Utils.isNonEmpty rejects it, and returns null
    * without drawing when not even one character fits beside the ellipsis.
    */
   public static String drawTruncated(Graphics graphics, String text, int x, int y, int anchor, int maxWidth) {
      Font font = graphics.getFont();
      String shown = text;
      if (Utils.isNonEmpty(text)) {
         int width;
         String ellipsis;
         int ellipsisWidth;
         if ((width = font.stringWidth(text)) > maxWidth) {
            ellipsis = "...";
            ellipsisWidth = font.stringWidth(ellipsis);
            // The first length measured is one character short of the full text, because the full
            // text is already known not to fit.
            int length = text.length();

            // Example: ten 6-pixel characters (60) with a 9-pixel ellipsis and maxWidth 50:
            // lengths 9, 8 and 7 give 63, 57 and 51, then length 6 gives 45, so six characters
            // plus "..." are drawn.
            while(width + ellipsisWidth > maxWidth) {
               --length;
               if (length == 0) {
                  return null;
               }

               width = font.substringWidth(text, 0, length);
            }

            shown = (new StringBuffer()).append(text.substring(0, length)).append(ellipsis).toString();
         }

         graphics.drawString(shown, x, y, anchor);
      }

      return shown;
   }

   /**
    * Like drawTruncated, but GraphicsUtil.fitTextLength finds how many characters fit in maxWidth
    * minus the ellipsis width in one call instead of a loop; null or empty text draws nothing and
    * returns null.
    */
   public static String drawClipped(Graphics graphics, String text, int x, int y, int anchor, int maxWidth) {
      if (text != null && text.length() >= 1) {
         Font font;
         int width = (font = graphics.getFont()).stringWidth(text);
         String shown = text;
         if (width > maxWidth) {
            int available = maxWidth - font.stringWidth("...");
            int fitting = GraphicsUtil.fitTextLength(available, font, text, 0);
            shown = (new StringBuffer()).append(text.substring(0, fitting)).append("...").toString();
         }

         graphics.drawString(shown, x, y, anchor);
         return shown;
      } else {
         return null;
      }
   }

   public static boolean isMediaUrl(String url) {
      boolean media = false;
      if (Utils.isNonEmpty(url) && (url.startsWith("rtsp://") || url.endsWith(".3gp") || url.endsWith(".wav") || url.endsWith(".mp3") || url.endsWith(".RAD") || url.startsWith("rhap://channel?") || url.endsWith(".WMA") || url.endsWith(".wma") || url.indexOf(":") == -1)) {
         media = true;
      }

      return media;
   }

   /**
    * dark switches getPaletteColor to DARK_COLORS, and monochrome fixes the result of
    * getTextColor.
    */
   public final void setModes(boolean enabled, boolean dark, boolean monochrome, boolean compact) {
      this.enabled = enabled;
      this.dark = dark;
      this.monochrome = monochrome;
      this.compact = compact;
   }

   public final void selectFont(int size, boolean bold) {
      this.currentFont = this.getFont(size, bold);
   }

   /**
    * index must be 0 to 20, or the array access throws.
    */
   public static int getPaletteColor(int index) {
      Theme theme = getInstance();
      return theme.dark ? DARK_COLORS[index] : NORMAL_COLORS[index];
   }

   public static String getExitDialogUrl() {
      return "rn1://exitDialog";
   }

   public static String getLocale() {
      return locale;
   }

   public static void setLocale(String value) {
      locale = value;
   }

   public static void setProtocolVersion(String value) {
      protocolVersion = value;
   }

   public static String getProtocolVersion() {
      return protocolVersion;
   }

   public static String getPlatform() {
      return platform;
   }

   public static void setPlatform(String value) {
      platform = value;
   }

   public static void setDeviceModel(String value) {
      deviceModel = value;
   }

   public static String getDeviceModel() {
      return deviceModel;
   }

   public static void setCarrier(String value) {
      carrier = value;
   }

   public static String getCarrier() {
      return carrier;
   }

   public static void setSessionId(String value) {
      sessionId = value;
   }

   public static String getSessionId() {
      return sessionId;
   }

   // A null value removes the property.
   public static void setProperty(String key, Object value) {
      if (value == null) {
         properties.remove(key);
      } else {
         properties.put(key, value);
      }

   }

   public static Object getProperty(String key) {
      return properties.get(key);
   }

   public static boolean isBusy() {
      return busy;
   }

   public static void setBusy(boolean value) {
      busy = value;
   }

   /**
    * True only when both ids are set and equal; entries stored under these keys must be Integer,
    * or the casts throw.
    */
   public static boolean isCurrentTrackPage() {
      Integer currentTrackId = (Integer)getProperty("CURRENT_TRACK_ID");
      Integer pageTrackId = (Integer)getProperty("PAGE_TRACK_ID");
      if (currentTrackId != null && pageTrackId != null && pageTrackId.intValue() == currentTrackId.intValue()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Example: "abc" gives "[abc]", and null gives "[null]".
    */
   public static String bracket(String text) {
      return (new StringBuffer()).append("[").append(text).append("]").toString();
   }
}
