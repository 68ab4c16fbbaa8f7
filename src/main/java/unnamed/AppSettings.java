/*
 * Holds the application's key/value settings in a record store, backed by defaults that depend on
 * the platform. initialize creates the single instance, opens the applicationconfiguration store
 * and, on the first run only, copies a built table of defaults into it and saves it. Reads check
 * the store first and fall back to the defaults table, writing any default they find back into the
 * store. The typed getters and setters convert to and from strings. Writes stay in the store
 * object until flush saves them, and registered handlers hear from the class only through
 * notifyReady.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public final class AppSettings {
    /**
     * Assigned only by initialize. It stays null before that call, and also when initialize's
     * setup throws.
     */
    private static AppSettings instance = null;
    private RecordPreferences store;
    /**
     * Built lazily and null until buildDefaults runs, either from loadDefaults at startup or from
     * the first getOrDefault that finds it missing.
     */
    private Hashtable defaults;
    /**
     * Base that the server and download URL defaults append their paths to. openStore assigns a
     * new value before defaults are built at startup.
     */
    private String serverUrl = "http://disp-lit.music.example/rcsa/";
    private final ListenerList listeners = new ListenerList();

    private AppSettings() {
    }

    /**
     * Runs once from initialize. Only RecordStoreException is swallowed here, so the instance is
     * still published after that failure. Other exceptions propagate to initialize, which then
     * leaves instance null.
     */
    private void openStore(MIDlet midlet) {
        // Assigned before loadDefaults so that the URL defaults built during this call use this
        // base.
        this.serverUrl = "http://disp.music.example/rcsa/";
        try {
            this.store = new RecordPreferences("applicationconfiguration");
            this.store.open();
            loadDefaults(midlet);
        } catch (RecordStoreException unused) {
        }
    }

    /**
     * Stored as the text true or false, which getBoolean reads back without regard to case.
     */
    public final void setBoolean(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public final void setInt(String key, int value) {
        setString(key, Integer.toString(value));
    }

    /**
     * A null value deletes the key instead of storing it, so a later getString falls back to the
     * defaults table. Nothing is persisted until flush.
     */
    public final void setString(String key, String value) {
        if (value != null) {
            this.store.put(key, value);
            return;
        }
        remove(key);
    }

    public final void remove(String key) {
        this.store.remove(key);
    }

    /**
     * Persists pending puts and removes. A RecordStoreException is dropped, so callers get no sign
     * that the save failed.
     */
    public final void flush() {
        try {
            this.store.save();
        } catch (RecordStoreException unused) {
        }
    }

    /**
     * The store value wins. On a miss, getOrDefault is consulted, and it also writes the default
     * into the store. Returns null only when neither the store nor the defaults have the key.
     */
    public final String getString(String key) {
        String value = this.store.get(key);
        return value == null ? getOrDefault(key) : value;
    }

    /**
     * Accepts true or false in any letter case. Anything else, including a missing key, yields
     * defaultValue: TRUE gives true, and yes gives the default.
     */
    public final boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        return "true".equalsIgnoreCase(value) ? true : "false".equalsIgnoreCase(value) ? false : defaultValue;
    }

    /**
     * A missing key makes getString return null, and the exception raised by trim is caught so
     * defaultValue is returned. Non-numeric text ends the same way. Surrounding spaces are
     * allowed, so " 42 " gives 42.
     */
    public final int getInt(String key, int defaultValue) {
        try {
            int parseInt = Integer.parseInt(getString(key).trim());
            if (!"menu.text".equalsIgnoreCase(key)) {
                return parseInt;
            }
            // menu.text values 1-3 are translated to internal codes
            switch (parseInt) {
                case 1:
                    return 34;
                case 2:
                    return 35;
                case 3:
                    return 39;
                // Any other menu.text number, such as 0 or 4, returns defaultValue rather than the
                // parsed value. A stored 2, for example, returns 35.
                default:
                    return defaultValue;
            }
        } catch (Exception unused) {
            return defaultValue;
        }
    }

    /**
     * Returns null before initialize has run or when it failed, so callers cannot assume a value.
     */
    public static AppSettings getInstance() {
        return instance;
    }

    /**
     * A second call after a successful one throws RuntimeException, but after a failed attempt
     * instance is still null and the call may be repeated. The instance is published only after
     * openStore returns, and any exception during setup is swallowed.
     */
    public static void initialize(MIDlet midlet) {
        if (instance != null) {
            throw new RuntimeException();
        }
        try {
            AppSettings appSettings = new AppSettings();
            appSettings.openStore(midlet);
            instance = appSettings;
        } catch (Exception unused) {
        }
    }

    /**
     * Uses defaults.loaded as a marker. Every default string is written with setString, then the
     * marker, and one flush saves them together. Because the marker is written last, a run that
     * stops before flush writes the defaults again next time.
     */
    private void loadDefaults(MIDlet midlet) {
        // Defaults are copied into the record store only once
        if (!this.store.contains("defaults.loaded")) {
            buildDefaults(midlet);
            if (this.defaults.size() > 0) {
                Enumeration keys = this.defaults.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    setString(key, (String) this.defaults.get(key));
                }
            }
            setBoolean("defaults.loaded", true);
            flush();
        }
    }

    /**
     * Builds the table with no MIDlet if it is missing, so descriptor properties are ignored:
     * mode.store is true and charge.user is false. A found default is written into the store,
     * unsaved until flush, so later getString calls hit the store directly. An unknown key returns
     * null and writes nothing.
     */
    public final String getOrDefault(String key) {
        if (this.defaults == null) {
            buildDefaults(null);
        }
        String value = readDefault(key);
        if (value != null) {
            setString(key, value);
            return value;
        }
        return null;
    }

    /**
     * Creates a fresh table on each call, replacing any earlier one. Entries are layered: common
     * values first, then one platform branch, then checks that run for any platform and can
     * override that branch, and finally the URL entries built from serverUrl. A later put for the
     * same key wins.
     */
    private void buildDefaults(MIDlet midlet) {
        this.defaults = new Hashtable();
        String platform = getPlatform();
        // With no MIDlet, which is the getOrDefault path, the two descriptor-driven keys keep
        // fixed values.
        if (midlet == null) {
            this.defaults.put("mode.store", "true");
            this.defaults.put("charge.user", "false");
        } else {
            String storeOnlyProperty = "StoreOnly";
            this.defaults.put("mode.store", "true");
            // Only an exact true or false, ignoring case, changes mode.store. A missing or other
            // value keeps true.
            String appProperty = midlet.getAppProperty(storeOnlyProperty);
            if ("true".equalsIgnoreCase(appProperty)) {
                this.defaults.put("mode.store", "true");
            } else if ("false".equalsIgnoreCase(appProperty)) {
                this.defaults.put("mode.store", "false");
            }
            this.defaults.put("charge.user", "false");
            // charge.user becomes true only when the ChargeUser property equals true, ignoring
            // case.
            if ("true".equalsIgnoreCase(midlet.getAppProperty("ChargeUser"))) {
                this.defaults.put("charge.user", "true");
            }
            midlet.getAppProperty("ProxyServer");
        }
        this.defaults.put("connection.header.close", "true");
        this.defaults.put("resume.retries", "2");
        this.defaults.put("max.space.db", "2000000");
        this.defaults.put("max.space.cache", "1000000");
        this.defaults.put("max.space.cache.cleanup", "900000");
        this.defaults.put("drm.support.dcf", "false");
        this.defaults.put("drm.support.odf", "false");
        this.defaults.put("ftmd.support", "true");
        this.defaults.put("ayce.support", "true");
        this.defaults.put("phone.activated", "false");
        this.defaults.put("online.dialog", "true");
        this.defaults.put("homepage.url", "rn1://localLib/homepage");
        this.defaults.put("first.time", "true");
        this.defaults.put("report.enabled", "false");
        this.defaults.put("max.ram.entries", "50");
        this.defaults.put("min.ram.memory", "100000");
        this.defaults.put("min.free.disk", "50000");
        this.defaults.put("min.free.disk.cleanup", "70000");
        this.defaults.put("auto.confirm.timer", "2000");
        this.defaults.put("auto.confirm.minimum.characters", "2");
        this.defaults.put("scan.unprotected.content", "true");
        this.defaults.put("upgrade.type", "");
        this.defaults.put("max.page.timeout", "30000");
        this.defaults.put("player.shuffle.status", "false");
        this.defaults.put("player.repeat.status", "false");
        this.defaults.put("player.volume", "80");
        this.defaults.put("player.resume", "true");
        this.defaults.put("player.method", "locator");
        this.defaults.put("datasource.supports.streaming.3gp", "false");
        this.defaults.put("player.setmediatime", "true");
        this.defaults.put("player.special_locator", "false");
        this.defaults.put("player.dcf.rename3gp", "false");
        this.defaults.put("player.dcf.fileextension", ".3gp");
        this.defaults.put("download.chunked", "false");
        this.defaults.put("download.ro.delay", "8000");
        this.defaults.put("download.show.notification", "false");
        this.defaults.put("volume.master_control", "false");
        this.defaults.put("item.navigation", "true");
        this.defaults.put("no.excp.missing.ro", "false");
        this.defaults.put("back.soft.key", "255");
        this.defaults.put("left.soft.key", "-6");
        this.defaults.put("right.soft.key", "-7");
        this.defaults.put("filename.charset", "alphanum");
        this.defaults.put("enable.settings.menu", "true");
        this.defaults.put("enable.back.menu", "true");
        this.defaults.put("enable.exit.menu", "true");
        this.defaults.put("enable.exit.command", "false");
        this.defaults.put("enable.back.command", "false");
        this.defaults.put("enable.nowplaying.menu", "true");
        this.defaults.put("enable.mylibrary.link", "false");
        String myLibraryKey = "mylibrary.url";
        this.defaults.put(myLibraryKey, "rn1://localLib/myLibrary");
        this.defaults.put("qwerty.backspace.code", "-8");
        this.defaults.put("qwerty.space.code", "10");
        this.defaults.put("up.key", "-2");
        this.defaults.put("down.key", "-1");
        this.defaults.put("right.key", "-4");
        this.defaults.put("left.key", "-3");
        this.defaults.put("center.key", "-5");
        // Device specific overrides keyed on the platform name
        if (platform.indexOf("Nokia") != -1) {
            this.defaults.put("menu.position", String.valueOf(0));
            this.defaults.put("menu.text", String.valueOf(3));
            this.defaults.put("menu.yes.position", String.valueOf(0));
            this.defaults.put("inputstream.needs.reset", "true");
            this.defaults.put("qwerty.shiftcase.code", String.valueOf(35));
            this.defaults.put("qwerty.space.code", String.valueOf(48));
            this.defaults.put("drm.delete", "false");
            this.defaults.put("connection.keep.alive", "false");
            this.defaults.put("filename.charset", "unicode");
        } else if (platform.indexOf("Sony") != -1) {
            // Uses > 0, so the model substring counts only when it does not start the platform
            // string.
            if (platform.indexOf("W910") > 0) {
                this.defaults.put("no.excp.missing.ro", "true");
            }
            this.defaults.put("menu.position", String.valueOf(1));
            this.defaults.put("menu.text", String.valueOf(2));
            this.defaults.put("menu.yes.position", String.valueOf(0));
            this.defaults.put("inputstream.needs.reset", "false");
            this.defaults.put("qwerty.shiftcase.code", String.valueOf(42));
            this.defaults.put("qwerty.space.code", String.valueOf(35));
            this.defaults.put("drm.delete", "true");
            this.defaults.put("connection.keep.alive", "true");
            this.defaults.put("back.soft.key", "-11");
            this.defaults.put("drm.support.dcf", "true");
            this.defaults.put("datasource.supports.streaming.3gp", "true");
            this.defaults.put("datasource.contentype.3gp", FileUtils.getContentType("dummy.3gp"));
            this.defaults.put("filename.charset", "unicode");
        } else if (platform.indexOf("Motorola") != -1) {
            this.defaults.put("left.soft.key", "-21");
            this.defaults.put("right.soft.key", "-22");
        } else if (platform.startsWith("RIM ")) {
            // These soft-key entries are set to empty text, so getInt fails to parse them and
            // returns the caller's default.
            this.defaults.put("left.soft.key", "");
            this.defaults.put("right.soft.key", "");
            this.defaults.put("back.soft.key", "27");
            this.defaults.put("qwerty.space.code", "32");
            this.defaults.put("qwerty.backspace.code", "8");
            this.defaults.put("up.key", "1");
            this.defaults.put("down.key", "6");
            this.defaults.put("right.key", "5");
            this.defaults.put("left.key", "2");
            this.defaults.put("center.key", "-8");
            this.defaults.put("inputstream.needs.reset", "false");
            this.defaults.put("storage.ignore.extension", ".rem");
            this.defaults.put("sk.blackberry", "true");
            this.defaults.put("content.handler.native.player", "true");
            this.defaults.put("drm.support.dcf", "true");
            this.defaults.put("datasource.supports.streaming.3gp", "true");
            this.defaults.put("volume.up.key", "-150");
            this.defaults.put("volume.down.key", "-151");
            this.defaults.put("content.handler.native.player", "true");
            this.defaults.put("qwerty.canvas", "true");
        } else if (platform.indexOf("SamsungSGH-I900") != -1) {
            this.defaults.put("player.dcf.rename3gp", "true");
            this.defaults.put("player.dcf.fileextension", ".m4a");
            this.defaults.put("inputstream.needs.reset", "false");
            this.defaults.put("qwerty.canvas", "false");
            this.defaults.put("qwerty.lcdui", "true");
            this.defaults.put("pointer_events.available", "true");
        } else if (platform.indexOf("HTC_Touch") != -1) {
            this.defaults.put("player.dcf.rename3gp", "false");
            this.defaults.put("player.dcf.fileextension", ".dcf");
            this.defaults.put("inputstream.needs.reset", "false");
            this.defaults.put("qwerty.canvas", "false");
            this.defaults.put("qwerty.lcdui", "true");
            this.defaults.put("pointer_events.available", "true");
        } else {
            this.defaults.put("menu.position", String.valueOf(0));
            this.defaults.put("menu.text", String.valueOf(1));
            this.defaults.put("menu.yes.position", String.valueOf(0));
            this.defaults.put("inputstream.needs.reset", "false");
            this.defaults.put("qwerty.shiftcase.code", String.valueOf(35));
            this.defaults.put("qwerty.space.code", String.valueOf(48));
            this.defaults.put("drm.delete", "true");
            this.defaults.put("connection.keep.alive", "false");
        }
        // These fill-ins apply only when the branch above did not set the key, so a branch's true
        // value survives.
        if (!this.defaults.containsKey("qwerty.canvas")) {
            this.defaults.put("qwerty.canvas", "false");
        }
        if (!this.defaults.containsKey("qwerty.lcdui")) {
            this.defaults.put("qwerty.lcdui", "false");
        }
        this.defaults.put("use.native.call.serially", "true");
        // These checks run after the chain and the fill-ins, so their values override both. A
        // matching model string here forces both qwerty flags to true even though the fill-ins may
        // have just set them to false.
        if (platform.indexOf("Nokia") != -1) {
            if (platform.indexOf("E61") != -1) {
                this.defaults.put("qwerty.canvas", "true");
                this.defaults.put("qwerty.lcdui", "true");
                this.defaults.put("qwerty.shiftcase.code", String.valueOf(-50));
            }
            if (platform.indexOf("N70") != -1 || platform.indexOf("N90") != -1) {
                this.defaults.put("use.native.call.serially", "false");
            }
        }
        // These prefix checks are independent of the chain and case-sensitive, so a platform that
        // matched a branch above can still receive these overrides.
        if (platform.startsWith("SAMSUNG") || platform.startsWith("SGH-")) {
            this.defaults.put("player.setmediatime2", Integer.toString(400));
            this.defaults.put("inputstream.needs.reset", "true");
        }
        if (platform.startsWith("LG-") || platform.startsWith("LG/")) {
            this.defaults.put("inputstream.needs.reset", "true");
        }
        this.defaults.put("screen.height", "320");
        this.defaults.put("screen.width", "240");
        this.defaults.put("album.cover.height", "140");
        this.defaults.put("album.cover.width", "140");
        // As with the qwerty keys, only a platform whose branch did not set
        // pointer_events.available gets false.
        if (!this.defaults.containsKey("pointer_events.available")) {
            this.defaults.put("pointer_events.available", "false");
        }
        this.defaults.put("background.available", "true");
        this.defaults.put("platform.request.native.player", "false");
        if (!this.defaults.containsKey("content.handler.native.player")) {
            this.defaults.put("content.handler.native.player", "false");
        }
        this.defaults.put("use.native.file.skip", "true");
        this.defaults.put("max.filename.length", "22");
        // Each content type is looked up through FileUtils with a sample file name.
        this.defaults.put("player.contentype.audio/mpeg", FileUtils.getContentType("dummy.mp3"));
        this.defaults.put("player.contentype.audio/3gpp", FileUtils.getContentType("dummy.3gp"));
        // Each pair holds the characters listed for one digit key from 0 to 9, in a lower-case
        // form and an upper-case form.
        this.defaults.put("char.map.lower.0", "0");
        this.defaults.put("char.map.upper.0", "0");
        this.defaults.put("char.map.lower.1", ".,?!1@'-_():;&/%*#+<=>\"");
        this.defaults.put("char.map.upper.1", ".,?!1@'-_():;&/%*#+<=>\"");
        this.defaults.put("char.map.lower.2", "abc2\u00e4\u00e6\u00e5\u00e0\u00e1\u00e2\u00e3\u00e7");
        this.defaults.put("char.map.upper.2", "ABC2\u00c4\u00c6\u00c5\u00c0\u00c1\u00c2\u00c3\u00c7");
        this.defaults.put("char.map.lower.3", "def3\u00e8\u00e9\u00ea\u00eb\u00f0");
        this.defaults.put("char.map.upper.3", "DEF3\u00c8\u00c9\u00ca\u00cb\u00d0");
        this.defaults.put("char.map.lower.4", "ghi4\u00ec\u00ed\u00ee\u00ef");
        this.defaults.put("char.map.upper.4", "GHI4\u00cc\u00cd\u00ce\u00cf");
        this.defaults.put("char.map.lower.5", "jkl5\u00a3");
        this.defaults.put("char.map.upper.5", "JKL5\u00a3");
        this.defaults.put("char.map.lower.6", "mno6\u00f6\u00f8\u00f2\u00f3\u00f4\u00f5\u00f1");
        this.defaults.put("char.map.upper.6", "MNO6\u00d6\u00d8\u00d2\u00d3\u00d4\u00d5\u00d1");
        this.defaults.put("char.map.lower.7", "pqrs7\u00df$");
        this.defaults.put("char.map.upper.7", "PQRS7SS$");
        this.defaults.put("char.map.lower.8", "tuv8\u00f9\u00fa\u00fb\u00fc");
        this.defaults.put("char.map.upper.8", "TUV8\u00d9\u00da\u00db\u00dc");
        this.defaults.put("char.map.lower.9", "wxyz9\u00fd\u00fe");
        this.defaults.put("char.map.upper.9", "WXYZ9\u00dd\u00de");
        // Each URL assembled below is serverUrl followed by a fixed path; the welcome entry, for
        // example, is serverUrl plus Welcome.rcsa. Tokens such as ##TRACKID## and ##ALBUMID## stay
        // in the text and are not replaced here.
        String serverUrlKey = "server.url";
        this.defaults.put(serverUrlKey, this.serverUrl);
        Hashtable welcomeTable = this.defaults;
        String welcomeKey = "server.1st.url";
        StringBuffer welcomeUrl = new StringBuffer();
        welcomeUrl.append(this.serverUrl);
        welcomeUrl.append("Welcome.rcsa");
        welcomeTable.put(welcomeKey, welcomeUrl.toString());
        Hashtable musicStoreTable = this.defaults;
        String musicStoreKey = "server.musicstore";
        StringBuffer musicStoreUrl = new StringBuffer();
        musicStoreUrl.append(this.serverUrl);
        musicStoreUrl.append("MusicStore.rcsa");
        musicStoreTable.put(musicStoreKey, musicStoreUrl.toString());
        Hashtable artistTable = this.defaults;
        String artistKey = "server.root.artist";
        StringBuffer artistUrl = new StringBuffer();
        artistUrl.append(this.serverUrl);
        artistUrl.append("ArtistDetails.rcsa?artistId=");
        artistTable.put(artistKey, artistUrl.toString());
        Hashtable albumTable = this.defaults;
        String albumKey = "server.root.album";
        StringBuffer albumUrl = new StringBuffer();
        albumUrl.append(this.serverUrl);
        albumUrl.append("AlbumDetails.rcsa?albumId=");
        albumTable.put(albumKey, albumUrl.toString());
        Hashtable trackTable = this.defaults;
        String trackKey = "server.root.track";
        StringBuffer trackUrl = new StringBuffer();
        trackUrl.append(this.serverUrl);
        trackUrl.append("TrackDetails.rcsa?trackId=");
        trackTable.put(trackKey, trackUrl.toString());
        Hashtable genreTable = this.defaults;
        String genreKey = "server.root.genre";
        StringBuffer genreUrl = new StringBuffer();
        genreUrl.append(this.serverUrl);
        genreUrl.append("GenreDetails.rcsa?trackId=##TRACKID##&genreName=##GENRENAME##");
        genreTable.put(genreKey, genreUrl.toString());
        Hashtable metadataTable = this.defaults;
        String metadataKey = "server.metadata";
        StringBuffer metadataUrl = new StringBuffer();
        metadataUrl.append(this.serverUrl);
        metadataUrl.append("MetaData.rcsa");
        metadataTable.put(metadataKey, metadataUrl.toString());
        Hashtable purchasedTracksTable = this.defaults;
        String purchasedTracksKey = "server.wap.purchasedtracks.url";
        StringBuffer purchasedTracksUrl = new StringBuffer();
        purchasedTracksUrl.append(this.serverUrl);
        purchasedTracksUrl.append("WapPurchasedTracks.rcsa");
        purchasedTracksTable.put(purchasedTracksKey, purchasedTracksUrl.toString());
        Hashtable promotionsTable = this.defaults;
        String promotionsKey = "server.promotions";
        StringBuffer promotionsUrl = new StringBuffer();
        promotionsUrl.append(this.serverUrl);
        promotionsUrl.append("Home.rcsa");
        promotionsTable.put(promotionsKey, promotionsUrl.toString());
        Hashtable searchTable = this.defaults;
        String searchKey = "server.search.address";
        StringBuffer searchUrl = new StringBuffer();
        searchUrl.append(this.serverUrl);
        searchUrl.append("Search.rcsa?term=");
        searchTable.put(searchKey, searchUrl.toString());
        Hashtable playbackErrorTable = this.defaults;
        String playbackErrorKey = "server.playback.error.address";
        StringBuffer playbackErrorUrl = new StringBuffer();
        playbackErrorUrl.append(this.serverUrl);
        playbackErrorUrl.append("PlaybackFailed.rcsa?trackId=##TRACKID##");
        playbackErrorUrl.append("&albumId=##ALBUMID##");
        playbackErrorTable.put(playbackErrorKey, playbackErrorUrl.toString());
        Hashtable helpTable = this.defaults;
        String helpKey = "server.help.address";
        StringBuffer helpUrl = new StringBuffer();
        helpUrl.append(this.serverUrl);
        helpUrl.append("Help.rcsa");
        helpTable.put(helpKey, helpUrl.toString());
        Hashtable aboutTable = this.defaults;
        String aboutKey = "server.about.address";
        StringBuffer aboutUrl = new StringBuffer();
        aboutUrl.append(this.serverUrl);
        aboutUrl.append("Help.rcsa?op=about");
        aboutTable.put(aboutKey, aboutUrl.toString());
        this.defaults.put("cache.images", "false");
        Hashtable reportingTable = this.defaults;
        String reportingKey = "server.reporting.address";
        StringBuffer reportingUrl = new StringBuffer();
        reportingUrl.append(this.serverUrl);
        reportingUrl.append("UsageReport.rcsa");
        reportingTable.put(reportingKey, reportingUrl.toString());
        Hashtable meteringTable = this.defaults;
        String meteringKey = "server.metering.address";
        StringBuffer meteringUrl = new StringBuffer();
        meteringUrl.append(this.serverUrl);
        meteringUrl.append("Metering.rcsa");
        meteringTable.put(meteringKey, meteringUrl.toString());
        Hashtable licenseRequestTable = this.defaults;
        String licenseRequestKey = "license.request.url";
        StringBuffer licenseRequestUrl = new StringBuffer();
        licenseRequestUrl.append(this.serverUrl);
        licenseRequestUrl.append("License.rcsa");
        licenseRequestTable.put(licenseRequestKey, licenseRequestUrl.toString());
        Hashtable licenseNotificationTable = this.defaults;
        String licenseNotificationKey = "license.request.notification.url";
        StringBuffer licenseNotificationUrl = new StringBuffer();
        licenseNotificationUrl.append(this.serverUrl);
        licenseNotificationUrl.append("LicenseRequestNotification.rcsa");
        licenseNotificationTable.put(licenseNotificationKey, licenseNotificationUrl.toString());
        Hashtable licenseErrorTable = this.defaults;
        String licenseErrorKey = "license.error.url";
        StringBuffer licenseErrorUrl = new StringBuffer();
        licenseErrorUrl.append(this.serverUrl);
        licenseErrorUrl.append("LicenseError.rcsa?trackId=##TRACKID##");
        licenseErrorUrl.append("&albumId=##ALBUMID##");
        licenseErrorTable.put(licenseErrorKey, licenseErrorUrl.toString());
        Hashtable radTable = this.defaults;
        String radKey = "rad.url";
        StringBuffer radUrl = new StringBuffer();
        radUrl.append(this.serverUrl);
        // Each download entry joins three pieces into one query string that carries two
        // placeholders.
        radUrl.append("Download.rcsa?downloadMediaObject&type=RAD&");
        radUrl.append("trackId=##TRACKID##&albumId=##ALBUMID##&");
        radUrl.append("remotePlayback=true");
        radTable.put(radKey, radUrl.toString());
        Hashtable eaTable = this.defaults;
        String eaKey = "ea.url";
        StringBuffer eaUrl = new StringBuffer();
        eaUrl.append(this.serverUrl);
        eaUrl.append("Download.rcsa?downloadMediaObject&type=EA&");
        eaUrl.append("trackId=##TRACKID##&albumId=##ALBUMID##&");
        eaUrl.append("remotePlayback=true");
        eaTable.put(eaKey, eaUrl.toString());
        Hashtable retryDownloadTable = this.defaults;
        String retryDownloadKey = "server.retry.download.address";
        StringBuffer retryDownloadUrl = new StringBuffer();
        retryDownloadUrl.append(this.serverUrl);
        retryDownloadUrl.append("PlaybackFailed.rcsa?trackId=##TRACKID##");
        retryDownloadUrl.append("&albumId=##ALBUMID##");
        retryDownloadTable.put(retryDownloadKey, retryDownloadUrl.toString());
        Hashtable redownloadTable = this.defaults;
        String redownloadKey = "server.redownload.address";
        StringBuffer redownloadUrl = new StringBuffer();
        redownloadUrl.append(this.serverUrl);
        redownloadUrl.append("Download.rcsa?reDownload");
        redownloadTable.put(redownloadKey, redownloadUrl.toString());
        Hashtable setupPhoneTable = this.defaults;
        String setupPhoneKey = "server.setup.phone.address";
        StringBuffer setupPhoneUrl = new StringBuffer();
        setupPhoneUrl.append(this.serverUrl);
        setupPhoneUrl.append("SetupWizard.rcsa");
        setupPhoneTable.put(setupPhoneKey, setupPhoneUrl.toString());
        Hashtable downloadFinishedTable = this.defaults;
        String downloadFinishedKey = "server.download.finished.address";
        StringBuffer downloadFinishedUrl = new StringBuffer();
        downloadFinishedUrl.append(this.serverUrl);
        downloadFinishedUrl.append("SetupWizard.rcsa?downloadFinishedPage");
        downloadFinishedTable.put(downloadFinishedKey, downloadFinishedUrl.toString());
        Hashtable suggestionsTable = this.defaults;
        String suggestionsKey = "server.suggestions.address";
        StringBuffer suggestionsUrl = new StringBuffer();
        suggestionsUrl.append(this.serverUrl);
        suggestionsUrl.append("Recommendations.rcsa?trackId=##TRACKID##");
        suggestionsUrl.append("&albumId=##ALBUMID##&source=RECOP");
        suggestionsTable.put(suggestionsKey, suggestionsUrl.toString());
        Hashtable myOnlineLibTable = this.defaults;
        String myOnlineLibKey = "server.myonlinelib.address";
        StringBuffer myOnlineLibUrl = new StringBuffer();
        myOnlineLibUrl.append(this.serverUrl);
        myOnlineLibUrl.append("myonlinelibrary/MyOnlineLibrary.rcsa?showMyOnlineLibrary");
        myOnlineLibTable.put(myOnlineLibKey, myOnlineLibUrl.toString());
        Hashtable syncTable = this.defaults;
        String syncKey = "server.sync.address";
        StringBuffer syncUrl = new StringBuffer();
        syncUrl.append(this.serverUrl);
        syncUrl.append("Synchronisation.rcsa");
        syncTable.put(syncKey, syncUrl.toString());
        // server.myaccount.address is an empty string, unlike the URL entries built above.
        this.defaults.put("enable.cleanup.manager", "false");
        this.defaults.put("server.myaccount.address", "");
        this.defaults.put("cache.history.cache", "5");
        this.defaults.put(serverUrlKey, this.serverUrl);
        this.defaults.put("rating.support", "true");
        String scrollerKey = "scroller.callserially";
        this.defaults.put(scrollerKey, "false");
        this.defaults.put("highlight.stays", "false");
    }

    /**
     * System.getProperty returns null when the device does not define microedition.platform.
     */
    public static String getPlatform() {
        return System.getProperty("microedition.platform");
    }

    /**
     * Plain lookup with no store write. Returns null when the key has no default, and expects
     * defaults to be built already.
     */
    private String readDefault(String key) {
        return (String) this.defaults.get(key);
    }

    /**
     * Handlers are kept in ListenerList and hear from this class only through notifyReady; the
     * setters do not notify.
     */
    public final void addListener(MessageHandler messageHandler) {
        this.listeners.add(messageHandler);
    }

    public final void removeListener(MessageHandler messageHandler) {
        this.listeners.remove(messageHandler);
    }

    /**
     * Sends event code 901 with Switch.ON, and this object as the last argument, through
     * ListenerList.dispatch.
     */
    public final void notifyReady() {
        this.listeners.dispatch(901, Switch.ON, null, this);
    }
}
