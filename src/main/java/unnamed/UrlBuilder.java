/*
 * Static helpers that build server and local URLs from configured addresses. Most builders read an
 * address from AppConfig and return null when it is empty or an id is -1. They then fill its
 * ##NAME## marks from a Hashtable of parameters, and return null if encoding fails. The artist,
 * track and redownload builders instead append ids directly to a configured root.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public final class UrlBuilder
{
    private UrlBuilder()
    {
        //not meant for instantiation
    }

    /** Fills each ##NAME## mark of url with params' value for NAME, or "" when it has none. */
    private static String appendParams(String url, final Hashtable params)
    {
        return TextUtils.fillPlaceholders(url, new StringResolver() {
            public String resolve(String key) {
                final Object value = params.get(key);
                return value != null ? value.toString() : "";
            }
        });
    }

    /**
     * Same template as buildSuggestionsUrl with TRACKID fixed to -1; returns null when the address
     * is empty or albumId is -1.
     */
    public static String buildAlbumSuggestionsUrl(int albumId)
    {
        final AppConfig config = AppConfig.getInstance();

        // Get the associated server address.
        final String address = config.get("server.suggestions.address");
        if (!StringUtil.isNotEmpty(address) || albumId == -1) {
            return null;
        }

        try {
            final Hashtable params = new Hashtable();
            params.put("ALBUMID", Integer.toString(albumId));
            params.put("TRACKID", "-1");

            // The address is URL-encoded before the ##NAME## marks are filled, so the inserted
            // values do not pass through urlEncode.
            return appendParams(Encoder.urlEncode(address), params);
        } catch (UnsupportedEncodingException ex) {
            // fall through and return null
        }

        return null;
    }

    /**
     * Only albumId is checked against -1; a trackId of -1 is inserted as text.
     */
    public static String buildSuggestionsUrl(int albumId, int trackId)
    {
        final AppConfig config = AppConfig.getInstance();

        // Get the associated server address.
        final String address = config.get("server.suggestions.address");
        if (!StringUtil.isNotEmpty(address) || albumId == -1) {
            return null;
        }

        try {
            final Hashtable params = new Hashtable();
            params.put("ALBUMID", Integer.toString(albumId));
            params.put("TRACKID", Integer.toString(trackId));

            return appendParams(Encoder.urlEncode(address), params);
        } catch (UnsupportedEncodingException ex) {
            // fall through and return null
        }

        return null;
    }

    /**
     * Plain concatenation with no encoding: a root R and id 7 give R followed by 7.
     */
    public static String buildArtistUrl(int id)
    {
        final AppConfig config = AppConfig.getInstance();

        // Get the associated server address.
        final String rootUrl = config.get("server.root.artist");
        if (!StringUtil.isNotEmpty(rootUrl) || id == -1) {
            return null;
        }

        // Append the record's id to the root URL.
        String url = rootUrl;
        url += Integer.toString(id);
        return url;
    }

    /**
     * The genre name is encoded separately with Encoder.encode before insertion, and TRACKID
     * carries the id parameter. Returns null when the root URL or the genre is empty or id is -1.
     */
    public static String buildGenreUrl(int id, String genre)
    {
        final AppConfig config = AppConfig.getInstance();

        // Get the associated server address.
        final String rootUrl = config.get("server.root.genre");
        if (!StringUtil.isNotEmpty(rootUrl) || id == -1 ||
            !StringUtil.isNotEmpty(genre))
        {
            return null;
        }

        try {
            final Hashtable params = new Hashtable();
            params.put("TRACKID", Integer.toString(id));
            params.put("GENRENAME", Encoder.encode(genre));

            return appendParams(Encoder.urlEncode(rootUrl), params);
        } catch (UnsupportedEncodingException ex) {
            // fall through and return null
        }

        return null;
    }

    /**
     * Puts recordId under ALBUMID and recordType under TRACKID; CONTEXTTYPE takes one of two fixed
     * values chosen by isDemo.
     */
    public static String buildRetryDownloadUrl(int recordId, int recordType, boolean isDemo)
    {
        final AppConfig config = AppConfig.getInstance();

        final String address = config.get("server.retry.download.address");
        if (!StringUtil.isNotEmpty(address) || recordId == -1 || recordType == -1) {
            return null;
        }

        try {
            final Hashtable params = new Hashtable();
            params.put("ALBUMID", Integer.toString(recordId));
            params.put("TRACKID", Integer.toString(recordType));
            params.put("CONTEXTTYPE", isDemo ? "ayce" : "ftmd");

            return appendParams(Encoder.urlEncode(address), params);
        } catch (UnsupportedEncodingException ex) {
            // fall through and return null
        }

        return null;
    }

    /**
     * Lists only the ids of read-only tracks after the configured address, which is appended
     * unencoded. The first id is preceded by &trackIds= and later ones by a comma, so ids 4 and 9
     * give the address followed by &trackIds=4,9. Returns null when no track qualifies.
     */
    public static String buildRedownloadUrl(final Vector tracks)
    {
        final AppConfig config = AppConfig.getInstance();
        final String address = config.get("server.redownload.address");

        final StringBuffer ids = new StringBuffer();
        ids.append(address);
        int count = 0;

        for (int i = 0, size = tracks.size(); i < size; i++) {
            final ItemData track = (ItemData)tracks.elementAt(i);
            final int id = track.id;

            if (track.isReadOnly()) {
                if (count > 0) {
                    ids.append(",");
                    ids.append(id);
                } else {
                    ids.append("&trackIds=");
                    ids.append(id);
                }

                ++count;
            }
        }

        return (count > 0 ? ids.toString() : null);
    }

    /**
     * Same pattern as buildPlaybackErrorUrl, but reads the address from license.error.url.
     */
    public static String buildLicenseErrorUrl(int recordId, int recordType)
    {
        final AppConfig config = AppConfig.getInstance();

        final String address = config.get("license.error.url");
        if (!StringUtil.isNotEmpty(address) || recordId == -1 || recordType == -1) {
            return null;
        }

        try {
            final Hashtable params = new Hashtable();
            params.put("ALBUMID", Integer.toString(recordId));
            params.put("TRACKID", Integer.toString(recordType));

            return appendParams(Encoder.urlEncode(address), params);
        } catch (UnsupportedEncodingException ex) {
            // fall through and return null
        }

        return null;
    }

    /**
     * ALBUMID gets id and TRACKID gets type; returns null on an empty address, an id or type of
     * -1, or an encoding failure.
     */
    public static String buildPlaybackErrorUrl(int id, int type)
    {
        final AppConfig config = AppConfig.getInstance();

        final String address = config.get("server.playback.error.address");
        if (!StringUtil.isNotEmpty(address) || id == -1 || type == -1) {
            return null;
        }

        try {
            final Hashtable params = new Hashtable();
            params.put("ALBUMID", Integer.toString(id));
            params.put("TRACKID", Integer.toString(type));

            return appendParams(Encoder.urlEncode(address), params);
        } catch (UnsupportedEncodingException ex) {
            // fall through and return null
        }

        return null;
    }

    /**
     * Joins root, id and suffix with no checks, so id 12 gives the root followed by 12.csa.
     */
    public static String buildTrackUrl(int id)
    {
        final AppConfig config = AppConfig.getInstance();
        final String rootUrl = config.get("server.root.track");

        // Append the record's ID and ".csa" to the root URL.
        String url = rootUrl;
        url += Integer.toString(id);
        url += ".csa";
        return url;
    }

    /**
     * A negative trackId leaves the parameter out; 5 appends &trackid=5.
     */
    public static String buildNativePlayerUrl(final int trackId)
    {
        StringBuffer buf = new StringBuffer();
        buf.append("rn1://localLib/launchNativePlayer");
        if (trackId >= 0) {
            buf.append("&trackid=").append(trackId);
        }
        return buf.toString();
    }

    /**
     * Store mode, on by default, picks homepage.url, and otherwise a fixed local address is used.
     * While first.time is true, which is also the default, a non-empty server.1st.url overrides
     * either choice.
     */
    public static String getHomepageUrl()
    {
        String url = null;
        final AppConfig config = AppConfig.getInstance();
        if (config.getBoolean("mode.store", true)) {
            url = config.get("homepage.url");
        } else {
            url = "rn1://localLib/homepage";
        }

        if (config.getBoolean("first.time", true)) {
            final String welcome_url = config.get("server.1st.url");
            if (StringUtil.isNotEmpty(welcome_url)) {
                url = welcome_url;
            }
        }
        return url;
    }
}
