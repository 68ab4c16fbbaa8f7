/*
 * Holds three fixed string tables used for markup: tag names and value names per instance, and
 * attribute names shared through a static accessor. Each table is a plain array, so code that
 * indexes it depends on each name keeping its position.
 */
package unnamed;

public final class MarkupNames
{
    public String[] tagNames;
    public final String[] valueNames;
    private static final String[] attributeNames;
    
    static {
        // Shared by all instances and returned as the same array, so writing into it changes it
        // for every caller.
        attributeNames = new String[] { "id", "name", "artistName", "len", "text", "genre", "rate", "des1", "longtext", "title", "artist", "artistId", "href", "params", "src", "align", "border", "type", "priority", "url", "albumName", "max", "height", "width", "lines", "number", "form", "albumImage", "prevUrl", "nextUrl", "albumId", "year", "version", "prevImg", "nextImg", "trackId", "explicit", "mode", "value", "image", "shortTitle", "subTitle", "specialTitle", "expires", "size", "trackNumber", "data" };
    }
    
    public MarkupNames() {
        // tagNames is not final, so the whole table can be replaced after construction; valueNames
        // can only have its elements changed.
        this.tagNames = new String[] { "panel", "row", "image", "track", "album", "messagebox", "divider", "link", "action", "command", "coverflow", "ratingbox", "rhapData", "page", "pageTitle", "rhapTitle", "title", "subtitle", "item", "url", "textItem", "special", "specialTitle", "entry", "checkItem", "header", "shortTitle", "downloadObserver", "download", "import", "addTrack", "addPlaylist", "config", "playerinfo", "imageSlider", "text", "volumectrl", "metadata", "tracklist", "artistlist", "artist", "promolist", "form" };
        this.valueNames = new String[] { "1", "QR", "center", "user", "static", "prelisten", "back", "item", "ok", "exit", "protected", "unprotected", "left", "right", "small", "medium", "large", "noHistory", "localFilter", "remoteFilter", "normal", "bold", "cancel", "select", "options", "grey" };
    }
    
    public static String[] getAttributeNames() {
        return MarkupNames.attributeNames;
    }
}
