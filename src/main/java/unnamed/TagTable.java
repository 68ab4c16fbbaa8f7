/*
 * Supplies the string tables the stream parser is built with: getTable(0) returns the element
 * names and getTable(1) an empty array, so getTableCount returns 2. values is a public list of
 * attribute value strings, and getConstants returns a static list of attribute names shared by all
 * instances.
 */
package unnamed;

public final class TagTable {
   private String[] names = new String[]{"downloadCheck", "unused2", "image", "track", "album", "messagebox", "divider", "unused3", "action", "command", "coverflow", "ratingbox", "rmml", "page", "pageTitle", "unused4", "unused5", "unused6", "item", "unused7", "textItem", "special", "unused8", "entry", "checkItem", "header", "unused9", "downloadObserver", "download", "import", "addTrack", "addPlaylist", "config", "playerinfo", "imageSlider", "text", "volumectrl", "metadata", "unused10", "unused11", "unused12", "promolist", "form", "banner", "licenseUpdate", "license", "userKey", "multidownload", "mediaobject", "playlist", "revoke", "syncData", "ratings", "requested", "contextDisplay", "contextEntry", "grid", "inlinePlay", "downloadContext"};
   private String[] emptyNames = new String[0];
   private String[][] tables;
   public final String[] values = new String[]{"1", "QR", "center", "user", "static", "prelisten", "back", "item", "ok", "exit", "protected", "unprotected", "left", "right", "small", "medium", "large", "noHistory", "localFilter", "remoteFilter", "normal", "bold", "cancel", "select", "options", "grey", "ayce", "ftmd", "omadrm1", "omadrm2", "omadrm21", "mradea", "true", "false", "pc", "copy"};
   private static final String[] constants;

   public TagTable() {
      // Each instance builds its own names and values arrays, while the constants array is one
      // static array.
      this.tables = new String[][]{this.names, this.emptyNames};
   }

   public final int getTableCount() {
      return this.tables.length;
   }

   /**
    * tableId must be 0 or 1; any other id throws ArrayIndexOutOfBoundsException.
    */
   public final String[] getTable(int tableId) {
      return this.tables[tableId];
   }

   public static String[] getConstants() {
      return constants;
   }

   static {
      int[] codes = new int[]{5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, -1, -1, -1, -1, -1, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78};
      // Names line up with codes position by position; the five nulls sit where codes holds -1,
      // and for example "key" pairs with 70.
      String[] names = new String[]{"id", "name", "artistName", "len", "unused13", "genre", "rate", "unused14", "unused15", "title", "artist", "artistId", "href", "params", "unused16", "align", "unused17", "type", "unused18", "url", "albumName", "unused19", "height", "width", "lines", "unused20", "form", "albumImage", "prevUrl", "nextUrl", "albumId", "year", "version", "prevImg", "nextImg", "trackId", "explicit", "mode", "value", "image", "shortTitle", "subTitle", "specialTitle", "expires", "size", "trackNumber", "data", "eaUrl", "count", "context", "downloadid", "drmType", "containerType", "tooManyElements", "timeStamp", "albumRate", "containerid", "buyOnly", "itemId", null, null, null, null, null, "unused21", "key", "rows", "columns", "playKey", "stopKey", "autoStart", "modificationDate", "downloadContextId", "requiredSpace"};
      constants = names;
   }
}
