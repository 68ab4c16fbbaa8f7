/*
 * Holds the application's configuration as string key/value pairs, with typed int and boolean
 * accessors on top. A singleton created by init() combines two layers: values kept in a
 * SettingsStore, which take precedence, and a defaults table built once from the
 * microedition.platform property and the MIDlet's application properties. The defaults start from
 * a common base, and at most one vendor-specific branch, chosen by matching the platform string,
 * then overwrites part of it. Writes go to the store, and a null write removes the stored value so
 * the default shows through again. Listeners can be registered to receive a refresh event fired on
 * request.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public final class AppConfig {

    /**
     * Prefix for every server, license and download URL default; buildDefaults concatenates it
     * once while building the table, so a change here moves all of those defaults together.
     */
    private static final String RCSA_BASE_URL = "http://music.example/rcsa/";

    /**
     * Stays null until init() runs, so getInstance() returns null before that.
     */
    private static AppConfig instance = null;
    /**
     * Per-instance listener registry filled by schedule and emptied by unschedule; requestRefresh
     * fires through it.
     */
    private final ListenerList dispatcher = new ListenerList();
    /**
     * Stored overrides; get consults this before the defaults table.
     */
    private final SettingsStore store;
    /**
     * Built once in the constructor from platform and MIDlet properties; it never changes
     * afterwards and is only read as the fallback layer.
     */
    private final Hashtable defaults;

    /**
     * Defaults are built before the store is opened and loaded. A RecordStoreException from load
     * is swallowed, so construction still succeeds and reads fall back on the defaults for any key
     * the store does not supply.
     */
    private AppConfig() {
        this.defaults = buildDefaults();
        this.store = new SettingsStore("applicationconfiguration");
        try {
            this.store.load();
        }
        catch (RecordStoreException rse) {
        }
    }

    /**
     * Single access point for the URL prefix used by buildDefaults.
     */
    private static String rcsaBaseUrl() {
        return RCSA_BASE_URL;
    }

    /**
     * Stores the text "true" or "false", which getBoolean later matches case-insensitively.
     */
    public final void setBoolean(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    /**
     * Stores decimal text; for example setInt(key, 80) stores "80", which getInt parses back to
     * 80.
     */
    public final void setInt(String key, int value) {
        put(key, Integer.toString(value));
    }

    /**
     * A null value is treated as a removal rather than stored, so a later get falls back on the
     * default for that key.
     */
    public final void put(String key, String value) {
        if (value != null) {
            store.put(key, value);
        }
        else {
            remove(key);
        }
    }

    /**
     * Drops only the stored override; the defaults table is untouched, so get afterwards returns
     * the default value, or null if the key has none.
     */
    public final void remove(String key) {
        store.remove(key);
    }

    /**
     * Calls save on the store and discards any RecordStoreException, so the caller gets no signal
     * when saving fails.
     */
    public final void clearStore() {
        try {
            store.save();
        }
        catch (RecordStoreException rse) {
        }
    }

    /**
     * Lookup order is the store first, then the defaults; null comes back only when neither has
     * the key. For example, "player.volume" with nothing stored yields the default "80".
     */
    public final String get(String key) {
        String value = store.get(key);
        if (value != null) {
            return value;
        }
        return (String) defaults.get(key);
    }

    /**
     * Only "true" or "false" in any letter case are recognised: a stored "TRUE" gives true, while
     * null, "yes" or "1" all return defaultValue.
     */
    public final boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * The value is trimmed before parsing, so " 42 " gives 42; a missing key or non-numeric text
     * such as "abc" returns defaultValue instead of throwing.
     */
    public final int getInt(String key, int defaultValue) {
        String value = get(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            }
            catch (NumberFormatException nfe) {
            }
        }
        return defaultValue;
    }

    /**
     * Returns null until init() has been called.
     */
    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Each call builds a new instance, rebuilding the defaults and reloading the store; listeners
     * registered on the previous instance stay with it and no longer receive refresh events from
     * the new one.
     */
    public static void init() {
        instance = new AppConfig();
    }

    /**
     * Fallback lookup from the device name to a platform code. It tries each entry in table order
     * and each model in that entry, and returns the code of the first entry whose vendor text plus
     * model is a prefix of platformString. The codes match those that putNokiaDefaults assigns
     * from explicit version fields. It returns 0 when nothing matches.
     */
    private static int detectPlatformCode(String platformString) {
        // @formatter:off
        Object[][] ENTRIES = {
            {
                new Integer(6030),
                "Nokia",
                new String[] {
                    "3250", "5500", "E50", "E60", "E61", "E62", "E65", "E70", "N71", "N73",
                    "N75", "N77", "N80", "N91", "N92", "N93",
                }
            },
            {
                new Integer(6031),
                "Nokia",
                new String[] {
                    "5700", "6110", "6120", "6121", "6124", "6290", "E51", "E63", "E66", "E71",
                    "E90", "N76", "N81", "N82", "N95",
                }
            },
            {
                new Integer(6032),
                "Nokia",
                new String[] {
                    "5320", "5630", "5730", "6210", "6220", "6650", "6710", "6720", "6730", "E52",
                    "E55", "E75", "N78", "N79", "N85", "N86", "N96",
                }
            },
            {
                new Integer(6050),
                "Nokia",
                new String[] {
                    "5800", "N97",
                }
            },
        };
        // @formatter:on

        for (int i = 0; i < ENTRIES.length; i++) {
            // Each entry holds the code at index 0, the vendor text at 1 and the model names at 2.
            String vendor = (String) ENTRIES[i][1];
            String[] names = (String[]) ENTRIES[i][2];
            for (int j = 0; j < names.length; j++) {
                // The prefix is the vendor text directly followed by the model, with no separator;
                // a device name that begins with the vendor text and then "N95" therefore matches
                // the N95 model and yields 6031.
                String prefix = new StringBuffer(vendor).append(names[j]).toString();
                // This is a prefix test, so the first listed model that the name starts with
                // decides the result.
                if (platformString.startsWith(prefix)) {
                    return ((Integer) ENTRIES[i][0]).intValue();
                }
            }
        }

        // 0 means unknown: none of the version-specific puts in putNokiaDefaults apply, and the
        // chunker preparation mode falls into the 200 case.
        return 0;
    }

    /**
     * Overwrites base defaults for one vendor family. The platform string is split on '/': the
     * first part names the device, and the third part, if present, carries configuration fields.
     * An explicit sw_platform_version there decides the platform code; the model table is
     * consulted only when that gives nothing.
     */
    private static void putNokiaDefaults(Hashtable defaults, String platformString) {
        Vector parts = StringUtil.splitTrimmed(platformString, '/');
        String platform = (String) parts.firstElement();
        // Strings with fewer than three '/'-separated parts have no configuration part; for
        // example, "X/1.0" leaves configuration null, so the code must come from
        // detectPlatformCode.
        String configuration = (parts.size() > 2) ? (String) parts.elementAt(2) : null;
        int platformCode = 0;
        // The version fields are checked only when the sw_platform marker is also present in the
        // same part.
        if ((configuration != null) && (configuration.indexOf("sw_platform=S60") >= 0)) {
            if (configuration.indexOf("sw_platform_version=3.0") >= 0) {
                platformCode = 6030;
            }
            else if (configuration.indexOf("sw_platform_version=3.1") >= 0) {
                platformCode = 6031;
            }
            else if (configuration.indexOf("sw_platform_version=3.2") >= 0) {
                platformCode = 6032;
            }
            else if (configuration.indexOf("sw_platform_version=5.0") >= 0) {
                platformCode = 6050;
            }
        }
        // Still 0 means no recognised version field, so the device-name table is the only
        // remaining source.
        if (platformCode == 0) {
            platformCode = detectPlatformCode(platform);
        }

        defaults.put("char.map.lower.*", "+*");
        defaults.put("char.map.upper.*", "+*");
        defaults.put("qwerty.shiftcase.code", Integer.toString(35));

        defaults.put("menu.position", String.valueOf(0));
        defaults.put("menu.text", String.valueOf(3));
        defaults.put("inputstream.needs.reset", "true");
        defaults.put("outputstream.mode", String.valueOf(1));
        defaults.put("drm.delete", "false");
        defaults.put("filename.charset", "unicode");
        // Codes of 6050 and above give 300; everything lower, including an unknown 0, gives 200.
        // For example, a version field of 5.0 sets 6050, which gives "300".
        defaults.put("player.chunker.preparation.mode", String.valueOf(platformCode >= 6050 ? 300 : 200));
        defaults.put("player.setmediatime2", Integer.toString(300));
        defaults.put("mobile.ui.copyonscroll", "false");

        // These version-dependent keys are written only for the listed codes; other codes keep the
        // base values, such as use.native.file.skip "true".
        if ((platformCode == 6030) || (platformCode == 6031)) {
            defaults.put("use.native.file.skip", "false");
        }
        if ((platformCode == 6031) || (platformCode == 6032)) {
            defaults.put("player.resume.workaround.s60.3.1", "true");
        }
        if (platformCode == 6031) {
            defaults.put("player.max.filename.length", "93");
        }

        // Model-specific puts come after the general ones on purpose: for this model, "-50"
        // replaces the 35 written above for qwerty.shiftcase.code.
        if (platform.startsWith("NokiaE61")) {
            defaults.put("qwerty.canvas", "true");
            defaults.put("qwerty.lcdui", "true");
            defaults.put("qwerty.shiftcase.code", "-50");
        }
        if (platform.startsWith("NokiaN70") || platform.startsWith("NokiaN90")) {
            defaults.put("use.native.call.serially", "false");
        }
    }

    /**
     * Vendor branch driven by a second system property: a platform value starting with "JP-8"
     * selects the menu layout 3/0 instead of 2/1. When the property is absent, value is null and
     * the non-JP-8 layout is used.
     */
    private static void putSonyDefaults(Hashtable defaults, String platformString) {
        boolean isJP8 = false;
        String value = System.getProperty("com.sonyericsson.java.platform");
        if ((value != null) && value.startsWith("JP-8")) {
            isJP8 = true;
        }

        defaults.put("char.map.lower.0", "+0");
        defaults.put("char.map.upper.0", "+0");
        defaults.put("char.map.lower.#", " #");
        defaults.put("char.map.upper.#", " #");

        defaults.put("qwerty.shiftcase.code", Integer.toString(42));
        defaults.put("qwerty.space.code", "35");

        defaults.put("connection.keep.alive", "true");
        defaults.put("back.soft.key", "-11");

        defaults.put("drm.support.dcf", "true");
        defaults.put("datasource.supports.streaming.3gp", "true");
        // The content type is whatever FileUtils returns for a file name with a .3gp extension,
        // the same call used for the base player.contentype.audio/3gpp default.
        defaults.put("datasource.contentype.3gp", FileUtils.getAudioContentType("dummy.3gp"));

        defaults.put("player.type.prelisten", Integer.toString(8));
        defaults.put("player.type.localradea", Integer.toString(8));
        defaults.put("player.type.remoteradea", Integer.toString(8));

        defaults.put("player.chunker.preparation.mode", String.valueOf(300));
        defaults.put("player.setmediatime2", "1");

        defaults.put("filename.charset", "unicode");

        if (isJP8) {
            defaults.put("menu.text", String.valueOf(3));
            defaults.put("menu.position", String.valueOf(0));
        }
        else {
            defaults.put("menu.text", String.valueOf(2));
            defaults.put("menu.position", String.valueOf(1));
        }

        // A substring match anywhere in the platform string, not a prefix match.
        if (platformString.indexOf("W910") >= 0) {
            defaults.put("no.excp.missing.ro", "true");
        }
    }

    /**
     * Fixed overrides that do not look at the platform string; they replace the base navigation
     * and soft-key codes and switch several player and menu flags.
     */
    private static void putRimDefaults(Hashtable defaults) {
        defaults.put("left.soft.key", "0");
        defaults.put("right.soft.key", "0");
        defaults.put("back.soft.key", "27");
        defaults.put("qwerty.backspace.code", "8");
        defaults.put("qwerty.space.code", "32");
        defaults.put("up.key", "1");
        defaults.put("down.key", "6");
        defaults.put("right.key", "5");
        defaults.put("left.key", "2");
        defaults.put("center.key", "-8");
        defaults.put("storage.ignore.extension", ".rem");
        defaults.put("sk.blackberry", "true");
        defaults.put("enable.back.menu", "false");
        defaults.put("content.handler.native.player", "true");
        defaults.put("drm.support.dcf", "true");
        defaults.put("datasource.supports.streaming.3gp", "true");
        defaults.put("player.type.prelisten", Integer.toString(14));
        defaults.put("player.type.localradea", Integer.toString(14));
        defaults.put("player.type.remoteradea", Integer.toString(14));
        defaults.put("player.setmediatime2", Integer.toString(400));
        defaults.put("volume.up.key", "-150");
        defaults.put("volume.down.key", "-151");
        defaults.put("qwerty.canvas", "true");
    }

    /**
     * Builds the full defaults table: common base values first, then at most one vendor branch
     * that overwrites part of them, so later puts win. The initial capacity of 201 only sizes the
     * Hashtable and does not limit its entries.
     */
    private static Hashtable buildDefaults() {
        Hashtable table = new Hashtable(201);

        String platform = getPlatform();

        MIDlet midlet = BaseMidlet.getInstance();

        String rcsaBaseUrl = rcsaBaseUrl();

        // Without a MIDlet instance, store mode stays on and user charging stays off.
        boolean modeStore = true;
        boolean chargeUser = false;
        if (midlet != null) {
            // Only an explicit "false" (any case) turns store mode off, so a missing StoreOnly
            // property leaves it on; by contrast, ChargeUser needs an explicit "true" to turn on.
            modeStore = !"false".equalsIgnoreCase(midlet.getAppProperty("StoreOnly"));
            chargeUser = "true".equalsIgnoreCase(midlet.getAppProperty("ChargeUser"));
        }
        table.put("mode.store", String.valueOf(modeStore));
        table.put("charge.user", String.valueOf(chargeUser));

        table.put("connection.header.close", "true");
        table.put("resume.retries", "2");

        table.put("max.space.db", "2000000");
        table.put("max.space.cache", "1000000");
        table.put("max.space.cache.cleanup", "900000");

        table.put("drm.support.dcf", "false");
        table.put("drm.support.odf", "false");
        table.put("ftmd.support", "true");
        table.put("ayce.support", "true");
        table.put("phone.activated", "false");
        table.put("online.dialog", "true");

        table.put("homepage.url", "rn1://localLib/homepage");

        table.put("first.time", "true");
        table.put("report.enabled", "false");

        table.put("max.ram.entries", "50");
        table.put("min.ram.memory", "100000");
        table.put("min.free.disk", "50000");
        table.put("min.free.disk.cleanup", "70000");
        table.put("auto.confirm.timer", "2000");
        table.put("auto.confirm.minimum.characters", "2");
        table.put("scan.unprotected.content", "true");
        table.put("max.page.timeout", "30000");

        table.put("player.shuffle.status", "false");
        table.put("player.repeat.status", "false");
        table.put("player.volume", String.valueOf(80));
        table.put("player.type.prelisten", Integer.toString(0));
        table.put("player.type.oma", Integer.toString(1));
        table.put("player.type.localradea", Integer.toString(0));
        table.put("player.type.remoteradea", Integer.toString(24));
        table.put("player.type.local", Integer.toString(1));
        table.put("player.type.remote", Integer.toString(1));
        table.put("player.resume", "true");
        table.put("player.method", "locator");
        table.put("datasource.supports.streaming.3gp", "false");
        table.put("player.setmediatime", "true");
        table.put("player.special_locator", "false");
        table.put("player.dcf.rename3gp", "false");
        table.put("player.chunker.preparation.mode", "-1");
        table.put("player.dcf.fileextension", ".3gp");

        table.put("download.chunked", "false");
        table.put("download.ro.delay", "8000");
        table.put("download.show.notification", "false");
        table.put("volume.master_control", "false");
        table.put("item.navigation", "true");
        table.put("no.excp.missing.ro", "false");

        table.put("back.soft.key", "0");
        table.put("qwerty.backspace.code", "-8");
        table.put("qwerty.space.code", "48");
        table.put("up.key", "-2");
        table.put("down.key", "-1");
        table.put("right.key", "-4");
        table.put("left.key", "-3");
        table.put("center.key", "-5");
        table.put("left.soft.key", "-6");
        table.put("right.soft.key", "-7");
        table.put("qwerty.canvas", "false");
        table.put("qwerty.lcdui", "false");

        table.put("menu.position", String.valueOf(0));
        table.put("menu.text", String.valueOf(1));
        table.put("menu.yes.position", String.valueOf(0));
        table.put("filename.charset", "alphanum");
        table.put("enable.settings.menu", "true");
        table.put("enable.back.menu", "true");
        table.put("enable.exit.menu", "true");
        table.put("enable.exit.command", "false");
        table.put("enable.back.command", "false");
        table.put("enable.nowplaying.menu", "true");

        table.put("enable.mylibrary.link", "false");
        table.put("mylibrary.url", "rn1://localLib/myLibrary");

        table.put("lastfm.support", "false");
        table.put("lastfm.nowplaying.support", "true");
        table.put("lastfm.submission.support", "true");
        table.put("lastfm.api.address", "http://ws.audioscrobbler.com/2.0/");
        table.put("lastfm.handshake.address", "http://post.audioscrobbler.com/");

        table.put("char.map.lower.0", " 0");
        table.put("char.map.upper.0", " 0");
        table.put("char.map.lower.1", ".,?!1@'-_():;&/%*#+<=>\"");
        table.put("char.map.upper.1", ".,?!1@'-_():;&/%*#+<=>\"");
        table.put("char.map.lower.2", "abc2äæåàáâãç");
        table.put("char.map.upper.2", "ABC2ÄÆÅÀÁÂÃÇ");
        table.put("char.map.lower.3", "def3èéêëð");
        table.put("char.map.upper.3", "DEF3ÈÉÊËÐ");
        table.put("char.map.lower.4", "ghi4ìíîï");
        table.put("char.map.upper.4", "GHI4ÌÍÎÏ");
        table.put("char.map.lower.5", "jkl5£");
        table.put("char.map.upper.5", "JKL5£");
        table.put("char.map.lower.6", "mno6öøòóôõñ");
        table.put("char.map.upper.6", "MNO6ÖØÒÓÔÕÑ");
        table.put("char.map.lower.7", "pqrs7ß$");
        table.put("char.map.upper.7", "PQRS7$");
        table.put("char.map.lower.8", "tuv8ùúûü");
        table.put("char.map.upper.8", "TUV8ÙÚÛÜ");
        table.put("char.map.lower.9", "wxyz9ýþ");
        table.put("char.map.upper.9", "WXYZ9ÝÞ");
        table.put("char.map.lower.*", "*");
        table.put("char.map.upper.*", "*");
        table.put("char.map.lower.#", "#");
        table.put("char.map.upper.#", "#");

        table.put("qwerty.shiftcase.code", Integer.toString(35));

        table.put("mobile.ui.copyonscroll", "false");
        table.put("screen.height", "320");
        table.put("screen.width", "240");
        table.put("album.cover.height", "140");
        table.put("album.cover.width", "140");
        table.put("pointer_events.available", "false");
        table.put("use.native.call.serially", "true");
        table.put("scroller.callserially", "false");
        table.put("highlight.stays", "false");

        table.put("background.available", "true");
        table.put("platform.request.native.player", "false");
        table.put("content.handler.native.player", "false");
        table.put("use.native.file.skip", "true");
        table.put("inputstream.needs.reset", "false");
        table.put("max.filename.length", String.valueOf(22));
        table.put("player.contentype.audio/mpeg", FileUtils.getAudioContentType("dummy.mp3"));
        table.put("player.contentype.audio/3gpp", FileUtils.getAudioContentType("dummy.3gp"));
        table.put("cache.history.cache", "5");
        table.put("rating.support", "true");

        // remote URLs

        table.put("server.url", rcsaBaseUrl);
        // Each server URL is the prefix plus a fixed path; tokens such as ##TRACKID## and
        // ##ALBUMID## are kept literally in the stored default.
        table.put("server.1st.url", rcsaBaseUrl + "Welcome.rcsa");
        table.put("server.musicstore", rcsaBaseUrl + "MusicStore.rcsa");
        table.put("server.root.artist", rcsaBaseUrl + "ArtistDetails.rcsa?artistId=");
        table.put("server.root.album", rcsaBaseUrl + "AlbumDetails.rcsa?albumId=");
        table.put("server.root.track", rcsaBaseUrl + "TrackDetails.rcsa?trackId=");
        table.put("server.root.promotion", rcsaBaseUrl + "PromotionDetails.rcsa?promotionId=");
        table.put("server.root.playlist", rcsaBaseUrl + "PlaylistDetails.rcsa?playlistId=");
        table.put("server.root.genre2", rcsaBaseUrl + "GenreDetails.rcsa?genreId=");
        table.put("server.root.genre", rcsaBaseUrl + "GenreDetails.rcsa?trackId=##TRACKID##&genreName=##GENRENAME##");
        table.put("server.metadata", rcsaBaseUrl + "MetaData.rcsa");
        table.put("server.wap.purchasedtracks.url", rcsaBaseUrl + "WapPurchasedTracks.rcsa");
        table.put("server.promotions", rcsaBaseUrl + "Home.rcsa");
        table.put("server.search.address", rcsaBaseUrl + "Search.rcsa?term=");
        table.put("server.playback.error.address", rcsaBaseUrl + "PlaybackFailed.rcsa?trackId=##TRACKID##" + "&albumId=##ALBUMID##");
        table.put("server.help.address", rcsaBaseUrl + "Help.rcsa");
        table.put("server.about.address", rcsaBaseUrl + "Help.rcsa?op=about");
        table.put("cache.images", "false");

        table.put("server.reporting.address", rcsaBaseUrl + "UsageReport.rcsa");
        table.put("server.metering.address", rcsaBaseUrl + "Metering.rcsa");
        table.put("license.request.url", rcsaBaseUrl + "License.rcsa");
        table.put("license.request.notification.url", rcsaBaseUrl + "LicenseRequestNotification.rcsa");
        table.put("license.error.url", rcsaBaseUrl + "LicenseError.rcsa?trackId=##TRACKID##" + "&albumId=##ALBUMID##");

        // The string pieces are concatenated into one query string; the line break in the source
        // does not add any separator.
        table.put("rad.url", rcsaBaseUrl + "Download.rcsa?downloadMediaObject&type=RAD&"
                + "trackId=##TRACKID##&albumId=##ALBUMID##&" + "remotePlayback=true");
        table.put("ea.url", rcsaBaseUrl + "Download.rcsa?downloadMediaObject&type=EA&"
                + "trackId=##TRACKID##&albumId=##ALBUMID##&" + "remotePlayback=true");
        table.put("server.retry.download.address", rcsaBaseUrl
                + "Download.rcsa?retryDownload&trackId=##TRACKID##&albumId=##ALBUMID##&contextType=##CONTEXTTYPE##");
        table.put("server.redownload.address", rcsaBaseUrl + "Download.rcsa?reDownload");

        table.put("server.setup.phone.address", rcsaBaseUrl + "SetupWizard.rcsa");
        table.put("server.download.finished.address", rcsaBaseUrl + "SetupWizard.rcsa?downloadFinishedPage");
        table.put("server.suggestions.address", rcsaBaseUrl + "Recommendations.rcsa?trackId=##TRACKID##"
                + "&albumId=##ALBUMID##&source=RECOP");
        table.put("server.myonlinelib.address", rcsaBaseUrl + "myonlinelibrary/MyOnlineLibrary.rcsa?showMyOnlineLibrary");
        table.put("server.sync.address", rcsaBaseUrl + "Synchronisation.rcsa");

        table.put("enable.cleanup.manager", "false");
        table.put("server.myaccount.address", "");

        table.put("mobile.ui.menu.collapsedInLandscape", "false");

        // The first matching branch wins. This branch is also taken when the sw_platform marker
        // appears anywhere in the string, even without the vendor prefix.
        if (platform.startsWith("Nokia") || (platform.indexOf("sw_platform=S60") >= 0)) {
            putNokiaDefaults(table, platform);
            // Applied after putNokiaDefaults so that it adds to that branch's values rather than
            // being replaced by them.
            if (platform.startsWith("Nokia6760")) {
                table.put("mobile.ui.menu.collapsedInLandscape", "true");
            }
        }
        else if (platform.startsWith("Sony")) {
            putSonyDefaults(table, platform);
        }
        else if (platform.startsWith("RIM ")) {
            putRimDefaults(table);
        }
        else if (platform.indexOf("Motorola") != -1) {
            table.put("left.soft.key", "-21");
            table.put("right.soft.key", "-22");
            table.put("qwerty.space.code", "10");
        }
        else if ((platform.indexOf("SamsungSGH-I900") != -1) || (platform.indexOf("HTC_Touch") != -1)) {
            table.put("qwerty.space.code", "10");
            table.put("pointer_events.available", "true");
        }
        else if (platform.startsWith("SAMSUNG") || platform.startsWith("SGH-")) {
            table.put("player.setmediatime2", Integer.toString(400));
        }

        return table;
    }

    /**
     * Returns null when the property is not defined.
     */
    public static String getPlatform() {
        return System.getProperty("microedition.platform");
    }

    /**
     * Registers a listener for the refresh event; the registry belongs to the current instance.
     */
    public final void schedule(PlayerListener2 listener) {
        dispatcher.add(listener);
    }

    /**
     * Removes a listener added through schedule.
     */
    public final void unschedule(PlayerListener2 listener) {
        dispatcher.remove(listener);
    }

    /**
     * Fires the refresh event through the dispatcher with this configuration as one of the
     * arguments, reaching the listeners registered on this instance.
     */
    public final void requestRefresh() {
        dispatcher.fire(901, Flag.ON, null, this, 21);
    }

}
