/*
 * Provides application settings from a persistent key-value store, backed by a built-in table of
 * defaults. The singleton is created on the first getInstance call. Its constructor opens and
 * loads the store and, when the defaults.loaded marker is absent, writes every default into the
 * store and saves it. Reads go to the store first and fall back to the defaults table, copying any
 * default found into the store. Typed getters parse the string values, and loadConfiguration
 * applies one key-value pair taken from an attribute list.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public final class Settings
{
    /**
     * Created lazily by getInstance; only the MIDlet passed on that first call is used when
     * building defaults.
     */
    private static Settings instance;
    private SettingsStore store;
    /**
     * Filled by buildDefaults and null until loadDefaults or fallbackValue first needs it.
     */
    private Hashtable defaults;
    /**
     * Base address prefixed to every server default in buildDefaults, so it must be set before the
     * defaults are built, as the constructor does.
     */
    private String serverUrl;
    
    private Settings(final MIDlet midlet) {
        this.serverUrl = "http://staging.musicstore.example/rcsa/";
        this.serverUrl = "http://musicstore.example/rcsa/";
        // The store must be loaded before loadDefaults, which checks it for the defaults.loaded
        // marker; if opening or loading throws RecordStoreException, defaults are not loaded.
        try {
            this.store = new SettingsStore("applicationconfiguration");
            this.store.load();
            this.loadDefaults(midlet);
        }
        catch (RecordStoreException ex) {}
    }
    
    /**
     * Writes to music.path are ignored, so that key is always served through fallbackValue from
     * the defaults table, which takes it from the platform's music directory property.
     */
    public final void setValue(final String key, final String value) {
        if (key.equals("music.path")) {
            return;
        }
        new StringBuffer().append("put ").append(key).append(" = ").append(value);
        this.store.put(key, value);
    }
    
    /**
     * Persists the store; a RecordStoreException is caught here and not passed on.
     */
    public final void save() {
        try {
            this.store.save();
        }
        catch (RecordStoreException ex) {}
    }
    
    /**
     * A value in the store wins, and only a missing key consults the defaults; returns null when
     * neither holds the key.
     */
    public final String getValue(final String key) {
        String value;
        if ((value = this.store.get(key)) == null) {
            value = this.fallbackValue(key);
        }
        return value;
    }
    
    /**
     * Matches "true" or "false" ignoring case; a missing key or any other text, such as "yes",
     * yields defaultValue.
     */
    public final boolean getBoolean(final String key, final boolean defaultValue) {
        final String value;
        if ("true".equalsIgnoreCase(value = this.getValue(key))) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }
    
    /**
     * A missing key or non-numeric text returns defaultValue, because trim on null or parseInt
     * throws and the exception is caught here.
     */
    public final int getInt(final String key, final int defaultValue) {
        final String value;
        int result;
        try {
            result = Integer.parseInt((value = this.getValue(key)).trim());
        }
        catch (Exception ex) {
            return defaultValue;
        }
        int mapped = 0;
        if ("menu.text".equalsIgnoreCase(key)) {
            // Only for menu.text, the parsed code is translated: a stored "3" parses to 3 and is
            // returned as 29, while a stored "7" returns defaultValue rather than 7.
            switch (result) {
                case 1: {
                    mapped = 24;
                    break;
                }
                case 2: {
                    mapped = 25;
                    break;
                }
                case 3: {
                    mapped = 29;
                    break;
                }
                default: {
                    mapped = defaultValue;
                    break;
                }
            }
            result = mapped;
        }
        return result;
    }
    
    /**
     * Scans every attribute, keeping the last one of kind 43 as the value and the last of kind 6
     * as the key, and stores the pair once after the loop. A null list does nothing, and a pair
     * missing either part is not stored.
     */
    public final void loadConfiguration(final AttributeList list) {
        String value = null;
        String key = null;
        if (list != null) {
            for (int i = 0; i < list.count; ++i) {
                final Attribute configEntry;
                switch ((configEntry = list.get(i)).kind) {
                    case 43: {
                        value = configEntry.value;
                        continue;
                    }
                    case 6: {
                        key = configEntry.value;
                        continue;
                    }
                }
            }
            if (key != null && value != null) {
                this.setValue(key, value);
            }
            else {
                new StringBuffer().append("invalid configuration: ").append(key).append("=").append(value);
            }
        }
    }
    
    /**
     * Creates the singleton with no MIDlet if it does not exist yet, in which case app properties
     * are not consulted for defaults.
     */
    public static Settings getInstance() {
        return getInstance(null);
    }
    
    /**
     * An exception escaping the constructor is printed and leaves instance null, so the next call
     * tries again.
     */
    public static Settings getInstance(final MIDlet midlet) {
        if (Settings.instance == null) {
            try {
                Settings.instance = new Settings(midlet);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return Settings.instance;
    }
    
    /**
     * Copies every default into the store only when the marker is absent, then sets the marker and
     * saves. Values already in the store are overwritten on that pass, but later launches keep
     * whatever is stored.
     */
    private void loadDefaults(final MIDlet midlet) {
        if (this.store.get("defaults.loaded") == null) {
            this.buildDefaults(midlet);
            if (this.defaults.size() > 0) {
                final Enumeration keys = this.defaults.keys();
                while (keys.hasMoreElements()) {
                    final String key;
                    this.setValue(key = (String)keys.nextElement(), (String)this.defaults.get(key));
                }
            }
            this.setValue("defaults.loaded", "true");
            this.save();
        }
        this.logConfiguration();
    }
    
    /**
     * Builds defaults without a MIDlet if none exist yet. A default that is found is written into
     * the store for later reads, but it is not saved here.
     */
    private String fallbackValue(final String key) {
        if (this.defaults == null) {
            this.buildDefaults(null);
        }
        String value;
        if ((value = this.lookupDefault(key)) != null) {
            this.setValue(key, value);
            return value;
        }
        return null;
    }
    
    private void logConfiguration() {
        final Enumeration keys = this.store.keys();
        while (keys.hasMoreElements()) {
            final String key;
            final String value = this.store.get(key = (String)keys.nextElement());
            new StringBuffer().append("current configuration: ").append(key).append(" = ").append(value);
        }
    }
    
    /**
     * Rebuilds the table from scratch. A given MIDlet can turn mode.store to false through its
     * StoreOnly property and charge.user to true through ChargeUser, both compared ignoring case.
     */
    private void buildDefaults(final MIDlet midlet) {
        this.defaults = new Hashtable();
        if (midlet == null) {
            this.defaults.put("mode.store", "true");
            this.defaults.put("charge.user", "false");
        }
        else {
            this.defaults.put("mode.store", "true");
            if ("false".equalsIgnoreCase(midlet.getAppProperty("StoreOnly"))) {
                this.defaults.put("mode.store", "false");
            }
            this.defaults.put("charge.user", "false");
            if ("true".equalsIgnoreCase(midlet.getAppProperty("ChargeUser"))) {
                this.defaults.put("charge.user", "true");
            }
        }
        this.defaults.put("connection.header.close", "true");
        this.defaults.put("resume.retries", "2");
        this.defaults.put("max.space.db", "2000000");
        this.defaults.put("max.space.cache", "1000000");
        this.defaults.put("max.space.cache.cleanup", "900000");
        this.defaults.put("online.dialog", "true");
        this.defaults.put("phone.memory.alias", "Phone memory");
        this.defaults.put("homepage.url", "rn1://localLib/homepage");
        this.defaults.put("first.time", "true");
        this.defaults.put("report.enabled", "false");
        this.defaults.put("max.ram.entries", "50");
        this.defaults.put("min.ram.memory", "100000");
        this.defaults.put("min.free.disk", "50000");
        this.defaults.put("min.free.disk.cleanup", "70000");
        this.defaults.put("auto.confirm.timer", "2000");
        this.defaults.put("scan.unprotected.content", "true");
        this.defaults.put("upgrade.type", "");
        this.defaults.put("max.page.timeout", "30000");
        this.defaults.put("player.shuffle.status", "false");
        this.defaults.put("player.repeat.status", "false");
        this.defaults.put("player.volume", "80");
        this.defaults.put("player.resume", "true");
        this.defaults.put("player.method", "locator");
        this.defaults.put("player.setmediatime", "true");
        this.defaults.put("player.special_locator", "false");
        this.defaults.put("player.dcf.rename3gp", "false");
        this.defaults.put("download.chunked", "false");
        this.defaults.put("download.ro.delay", "8000");
        this.defaults.put("download.show.notification", "false");
        this.defaults.put("volume.master_control", "false");
        String property;
        // Memory card and music entries come from optional file-connection system properties and
        // are omitted when a property is absent.
        if ((property = System.getProperty("fileconn.dir.memorycard.name")) != null) {
            this.defaults.put("memory_card.alias", property);
        }
        if ((property = System.getProperty("fileconn.dir.memorycard")) != null) {
            this.defaults.put("memory_card.path", property);
        }
        if ((property = System.getProperty("fileconn.dir.music")) != null) {
            this.defaults.put("music.path", property);
        }
        // Substrings of the platform string choose per-device key codes and behaviour flags. One
        // branch sets only the soft keys, so for it menu.* and the other flags have no default.
        final String platform = System.getProperty("microedition.platform");
        this.defaults.put("no.excp.missing.ro", "false");
        this.defaults.put("back.soft.key", "255");
        this.defaults.put("left.soft.key", "-6");
        this.defaults.put("right.soft.key", "-7");
        // The branches are tested in order, so a platform string containing more than one of these
        // names takes the first match.
        if (platform.indexOf("Nokia") != -1) {
            this.defaults.put("menu.position", String.valueOf(0));
            this.defaults.put("menu.text", String.valueOf(3));
            this.defaults.put("menu.yes.position", String.valueOf(0));
            this.defaults.put("inputstream.needs.reset", "true");
            this.defaults.put("supports.utf16", "true");
            this.defaults.put("qwerty.shiftcase.code", String.valueOf(35));
            this.defaults.put("qwerty.space.code", String.valueOf(48));
            this.defaults.put("drm.delete", "false");
            this.defaults.put("connection.keep.alive", "false");
        }
        else if (platform.indexOf("Sony") != -1) {
            this.defaults.put("menu.position", String.valueOf(1));
            this.defaults.put("menu.text", String.valueOf(2));
            this.defaults.put("menu.yes.position", String.valueOf(0));
            this.defaults.put("inputstream.needs.reset", "false");
            this.defaults.put("supports.utf16", "false");
            this.defaults.put("qwerty.shiftcase.code", String.valueOf(42));
            this.defaults.put("qwerty.space.code", String.valueOf(35));
            this.defaults.put("drm.delete", "true");
            this.defaults.put("connection.keep.alive", "true");
            // A model check inside this branch changes one flag for that model only.
            if (platform.indexOf("W910") != -1) {
                this.defaults.put("no.excp.missing.ro", "true");
            }
            this.defaults.put("back.soft.key", "-11");
        }
        else if (platform.indexOf("Motorola") != -1) {
            this.defaults.put("left.soft.key", "-21");
            this.defaults.put("right.soft.key", "-22");
        }
        else {
            this.defaults.put("menu.position", String.valueOf(0));
            this.defaults.put("menu.text", String.valueOf(1));
            this.defaults.put("menu.yes.position", String.valueOf(0));
            this.defaults.put("inputstream.needs.reset", "false");
            this.defaults.put("supports.utf16", "true");
            this.defaults.put("qwerty.shiftcase.code", String.valueOf(35));
            this.defaults.put("qwerty.space.code", String.valueOf(48));
            this.defaults.put("drm.delete", "true");
            this.defaults.put("connection.keep.alive", "false");
        }
        // These three are reset for every platform and then adjusted for specific models below;
        // that later pass can also override the qwerty.shiftcase.code set above.
        this.defaults.put("qwerty.canvas", "false");
        this.defaults.put("qwerty.lcdui", "false");
        this.defaults.put("use.native.call.serially", "true");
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
        this.defaults.put("screen.height", "320");
        this.defaults.put("screen.width", "240");
        this.defaults.put("pointer_events.available", "false");
        this.defaults.put("background.available", "true");
        this.defaults.put("platform.request.native.player", "false");
        this.defaults.put("content.handler.native.player", "false");
        this.defaults.put("use.native.file.skip", "true");
        this.defaults.put("max.filename.length", "22");
        this.defaults.put("player.contentype.audio/mpeg", "audio/mpeg");
        this.defaults.put("player.contentype.audio/3gpp", "audio/3gpp");
        // Per-digit character strings, with a lower and an upper variant for each key from 0
        // through 9.
        this.defaults.put("char.map.lower.0", "0");
        this.defaults.put("char.map.upper.0", "0");
        this.defaults.put("char.map.lower.1", ".,?!1@'-_():;&/%*#+<=>\"");
        this.defaults.put("char.map.upper.1", ".,?!1@'-_():;&/%*#+<=>\"");
        this.defaults.put("char.map.lower.2", "abc2äæåàáâãç");
        this.defaults.put("char.map.upper.2", "ABC2ÄÆÅÀÁÂÃÇ");
        this.defaults.put("char.map.lower.3", "def3èéêëð");
        this.defaults.put("char.map.upper.3", "DEF3ÈÉÊËÐ");
        this.defaults.put("char.map.lower.4", "ghi4ìíîï");
        this.defaults.put("char.map.upper.4", "GHI4ÌÍÎÏ");
        this.defaults.put("char.map.lower.5", "jkl5£");
        this.defaults.put("char.map.upper.5", "JKL5£");
        this.defaults.put("char.map.lower.6", "mno6öøòóôõñ");
        this.defaults.put("char.map.upper.6", "MNO6ÖØÒÓÔÕÑ");
        this.defaults.put("char.map.lower.7", "pqrs7ß$");
        this.defaults.put("char.map.upper.7", "PQRS7SS$");
        this.defaults.put("char.map.lower.8", "tuv8ùúûü");
        this.defaults.put("char.map.upper.8", "TUV8ÙÚÛÜ");
        this.defaults.put("char.map.lower.9", "wxyz9ýþ");
        this.defaults.put("char.map.upper.9", "WXYZ9ÝÞ");
        // Every server address is serverUrl plus a page name. Markers such as ##trackId## are
        // stored literally, and the two PlaybackFailed entries spell their markers in different
        // case.
        this.defaults.put("server.url", this.serverUrl);
        this.defaults.put("server.1st.url", new StringBuffer().append(this.serverUrl).append("Welcome.rcsa").toString());
        this.defaults.put("server.musicstore", new StringBuffer().append(this.serverUrl).append("MusicStore.rcsa").toString());
        this.defaults.put("server.root.artist", new StringBuffer().append(this.serverUrl).append("ArtistDetails.rcsa?artistId=").toString());
        this.defaults.put("server.root.album", new StringBuffer().append(this.serverUrl).append("AlbumDetails.rcsa?albumId=").toString());
        this.defaults.put("server.root.track", new StringBuffer().append(this.serverUrl).append("TrackDetails.rcsa?trackId=").toString());
        this.defaults.put("server.metadata", new StringBuffer().append(this.serverUrl).append("MetaData.rcsa").toString());
        this.defaults.put("server.wap.purchasedtracks.url", new StringBuffer().append(this.serverUrl).append("WapPurchasedTracks.rcsa").toString());
        this.defaults.put("server.promotions", new StringBuffer().append(this.serverUrl).append("Home.rcsa").toString());
        this.defaults.put("server.search.address", new StringBuffer().append(this.serverUrl).append("Search.rcsa?term=").toString());
        this.defaults.put("server.playback.error.address", new StringBuffer().append(this.serverUrl).append("PlaybackFailed.rcsa?trackId=##trackId##").append("&albumId=##albumId##").toString());
        this.defaults.put("server.help.address", new StringBuffer().append(this.serverUrl).append("Help.rcsa").toString());
        this.defaults.put("server.about.address", new StringBuffer().append(this.serverUrl).append("Help.rcsa?op=about").toString());
        this.defaults.put("cache.images", "false");
        this.defaults.put("server.reporting.address", new StringBuffer().append(this.serverUrl).append("UsageReport.rcsa").toString());
        this.defaults.put("server.retry.download.address", new StringBuffer().append(this.serverUrl).append("PlaybackFailed.rcsa?trackId=##TRACKID##").append("&albumId=##ALBUMID##").toString());
        this.defaults.put("server.setup.phone.address", new StringBuffer().append(this.serverUrl).append("SetupWizard.rcsa").toString());
        this.defaults.put("server.download.finished.address", new StringBuffer().append(this.serverUrl).append("SetupWizard.rcsa?downloadFinishedPage").toString());
        this.defaults.put("server.suggestions.address", new StringBuffer().append(this.serverUrl).append("Recommendations.rcsa?trackId=##trackId##").append("&source=RECOP").toString());
        this.defaults.put("server.myaccount.address", "");
        this.defaults.put("cache.history.cache", "5");
    }
    
    /**
     * Returns null for unknown keys; defaults must already be built, as fallbackValue ensures.
     */
    private String lookupDefault(final String key) {
        return (String)this.defaults.get(key);
    }
}
