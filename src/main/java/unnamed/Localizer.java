/*
 * Keeps the app's locale and its two string bundles, ui and error, in static state, with a per-id
 * cache for ui strings and one slot per bundle for an update download in flight. setLocale matches
 * a requested locale against the ui bundle's supported list, loads both bundles and layers a
 * record-store copy keyed by the requested locale over each, then feeds id 0 of each bundle to
 * FontManager. The single instance that init creates is registered with AppConfig, and event 901
 * re-applies the server's locale. applyUpdate compares version strings and downloads a newer
 * bundle, which is swapped in on the UI thread through callSerially.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

// Localized string store, locale detection, and UI/error bundle update handling.
public final class Localizer implements PlayerListener2 {
    private static StringBundle uiStore;
    private static StringBundle errorStore;
    private static String[] stringCache;
    private static DownloadListener uiLoader = null;
    private static DownloadListener errorLoader;
    private static String locale;

    /**
     * Registering with AppConfig.schedule is what routes config events to onEvent; init is the
     * only caller.
     */
    private Localizer() {
        AppConfig config = AppConfig.getInstance();
        config.schedule(this);
    }

    /**
     * The locale is set before the listener is registered, so an event arriving right away already
     * finds both stores loaded.
     */
    public static void init(String requestedLocale) {
        setLocale(requestedLocale);
        new Localizer();
    }

    /**
     * Tries language-country first, then a supported entry found by country, then language with
     * its default country, and finally "en-GB". Example: "de-AT" with supported {"de-DE", "en-GB"}
     * gives "de-AT", which is absent; if the country search finds nothing, defaultCountry("de")
     * yields "de-DE", which is kept. A bare "en" takes country "GB" from defaultCountry and so
     * becomes "en-GB" directly.
     */
    private static String matchLocale(String requestedLocale, String[] supportedLocales) {
        Vector parts = StringUtil.splitTrimmed(requestedLocale, '-');
        String language = null;
        String country = null;

        if (parts.size() >= 1) {
            language = (String) parts.firstElement();
        }
        if (parts.size() >= 2) {
            country = (String) parts.elementAt(1);
        } else {
            country = defaultCountry(language);
        }

        String candidate = language + "-" + country;
        if (!containsLocale(candidate, supportedLocales)) {
            String fallback = findLocaleByLanguage(country, supportedLocales);
            if (StringUtil.isNotEmpty(fallback)) {
                candidate = fallback;
            } else {
                String languageDefaultCountry = defaultCountry(language);
                candidate = language + "-" + languageDefaultCountry;
            }
        }
        if (!containsLocale(candidate, supportedLocales)) {
            candidate = "en-GB";
        }
        return candidate;
    }

    /**
     * Each match on "-" plus the country is remembered, but the loop goes on past it unless that
     * entry's language has this country as its default. Example: with {"en-DE", "de-DE"} and
     * country "DE", "en-DE" is passed over because "en" defaults to "GB", and the loop stops on
     * "de-DE". The result is that preferred entry, else the last match found, else null.
     */
    private static String findLocaleByLanguage(String country, String[] supportedLocales) {
        String matched = null;
        int searchIndex = 0;
        while (searchIndex < supportedLocales.length) {
            // A negative index from StringUtil.indexOfString means there are no more matches and
            // ends the loop through the else branch.
            searchIndex = StringUtil.indexOfString("-" + country, supportedLocales, searchIndex, false);
            if (searchIndex >= 0) {
                String locale = supportedLocales[searchIndex];
                matched = locale;
                Vector parts = StringUtil.splitTrimmed(locale, '-');
                String language = (String) parts.firstElement();
                if (country.equals(defaultCountry(language))) {
                    break;
                }
                searchIndex++;
            } else {
                break;
            }
        }
        return matched;
    }

    /**
     * The matched locale picks which packaged bundles load, but the record-store layers are keyed
     * by the caller's exact request. If the ui layer can be built for that request, locale becomes
     * the request itself, even when matching had chosen another entry.
     */
    public static String setLocale(String requestedLocale) {
        String[] supportedLocales = StringBundle.getSupportedLocales("ui");
        locale = matchLocale(requestedLocale, supportedLocales);
        setUiStore(StringBundle.load("ui", locale));
        setErrorStore(StringBundle.load("error", locale));

        String uiVersion = "0";
        String errorVersion = "0";

        // Id 0 of each bundle holds its version string; a bundle that cannot supply it counts as
        // version "0".
        try {
            uiVersion = uiStore.getStringWithFallback(0, true);
        } catch (AppException2 ignored) {
        }
        try {
            errorVersion = errorStore.getStringWithFallback(0, true);
        } catch (AppException2 ignored) {
        }

        boolean exactUiMatch = loadUiBundle(requestedLocale, uiVersion, uiStore);
        if (exactUiMatch) {
            locale = requestedLocale;
        }
        loadErrorBundle(requestedLocale, errorVersion, errorStore);

        String providerCode = "0";
        String clientType = "0";
        // The values at id 0 reach FontManager only when the final locale is exactly the requested
        // one; otherwise both settings receive "0".
        if (locale.equals(requestedLocale)) {
            try {
                providerCode = getString(0);
            } catch (AppException2 ignored) {
                providerCode = "0";
            }
            try {
                clientType = getErrorString(0);
            } catch (AppException2 ignored) {
                clientType = "0";
            }
        }
        FontManager.setServerUrl(providerCode);
        FontManager.setClientId(clientType);
        return locale;
    }

    /**
     * Returns the first two characters of the current locale; setLocale must have run first, since
     * locale is null until then.
     */
    public static String getLanguage() {
        return locale.substring(0, 2);
    }

    public static String getLocale() {
        return locale;
    }

    /**
     * Uses case-sensitive equality, so "en-gb" does not match "en-GB". A null list simply finds
     * nothing.
     */
    private static boolean containsLocale(String candidate, String[] supportedLocales) {
        boolean found = false;
        if (supportedLocales != null) {
            for (int i = 0; i < supportedLocales.length; i++) {
                if (candidate.equals(supportedLocales[i])) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Errors from closing the old store are swallowed, and the cache is always reset because its
     * entries came from the previous store.
     */
    private static void setUiStore(StringBundle newStore) {
        if (uiStore != null && uiStore != newStore) {
            try {
                uiStore.close();
            } catch (Exception ignored) {
            }
        }
        uiStore = newStore;
        resetCache();
    }

    /**
     * Ids at or beyond the array's length are never cached and are read from the store on every
     * call.
     */
    private static void resetCache() {
        stringCache = new String[267];
    }

    /**
     * Unlike setUiStore, this does not reset any cache, and an exception thrown by close reaches
     * the caller.
     */
    private static void setErrorStore(StringBundle newStore) {
        if (errorStore != null && errorStore != newStore) {
            errorStore.close();
        }
        errorStore = newStore;
    }

    /**
     * An empty slot counts as not yet loaded. The store is read while synchronized on it, so
     * concurrent readers of the same bundle are serialized. With no ui store loaded,
     * AppException2(-1) is thrown.
     */
    private static String getCachedString(int resourceId) {
        String value;
        if (uiStore != null) {
            if (resourceId >= stringCache.length || stringCache[resourceId] == null) {
                synchronized (uiStore) {
                    value = uiStore.getString(resourceId);
                    if (resourceId < stringCache.length) {
                        stringCache[resourceId] = value;
                    }
                }
            } else {
                value = stringCache[resourceId];
            }
        } else {
            throw new AppException2(-1);
        }
        return value;
    }

    /**
     * A lookup failure becomes a visible placeholder instead of an exception; for example, id 42
     * yields "{[42]}".
     */
    public static String getString(int resourceId) {
        String value;
        try {
            value = getCachedString(resourceId);
        } catch (AppException2 ignored) {
            value = "{[" + resourceId + "]}";
        }
        return value;
    }

    /**
     * Error strings are not cached; each call reads the store under its lock, and
     * AppException2(-1) is thrown when no error store is loaded.
     */
    public static String getErrorString(int resourceId) {
        if (errorStore != null) {
            synchronized (errorStore) {
                return errorStore.getString(resourceId);
            }
        }
        throw new AppException2(-1);
    }

    /**
     * Precedence: the Override-Locale app property, then the config's server.locale, then the
     * device's microedition.locale, then the Default-Locale property, then "en-GB".
     */
    public static String detectLocale(MIDlet midlet) {
        String overrideLocale = midlet.getAppProperty("Override-Locale");
        if (overrideLocale != null) {
            return overrideLocale;
        }

        AppConfig config = AppConfig.getInstance();
        String serverLocale = config.get("server.locale");
        if (StringUtil.isNotEmpty(serverLocale)) {
            return serverLocale;
        }

        String locale = System.getProperty("microedition.locale");
        if (StringUtil.isNotEmpty(locale)) {
            // Only the device's language is kept. Its country comes from server.country, then from
            // Default-Locale, then from defaultCountry, then "GB". Example: device "fr-CA" with
            // Default-Locale "en-GB" gives "fr-GB".
            String language = locale.substring(0, 2);
            String country = AppConfig.getInstance().get("server.country");
            if (!StringUtil.isNotEmpty(country)) {
                country = defaultCountryFromProperty(midlet);
            }
            if (!StringUtil.isNotEmpty(country)) {
                country = defaultCountry(language);
            }
            if (!StringUtil.isNotEmpty(country)) {
                country = "GB";
            }
            locale = language + "-" + country;
        }
        if (!StringUtil.isNotEmpty(locale)) {
            locale = midlet.getAppProperty("Default-Locale");
            if (!StringUtil.isNotEmpty(locale)) {
                locale = "en-GB";
            }
        }
        return locale;
    }

    /**
     * Returns null for any language not listed here; the argument must be non-null, because equals
     * is called on it.
     */
    private static String defaultCountry(String language) {
        String country = null;
        if (language.equals("de")) {
            country = "DE";
        } else if (language.equals("en")) {
            country = "GB";
        } else if (language.equals("fr")) {
            country = "FR";
        } else if (language.equals("pt")) {
            country = "PT";
        } else if (language.equals("du")) {
            country = "DE";
        } else if (language.equals("tu")) {
            country = "DE";
        } else if (language.equals("ro")) {
            country = "RO";
        } else if (language.equals("es")) {
            country = "ES";
        } else if (language.equals("it")) {
            country = "IT";
        } else if (language.equals("el")) {
            country = "GR";
        } else if (language.equals("nl")) {
            country = "NL";
        }
        return country;
    }

    /**
     * Takes the text after the first '-', so "en-GB" gives "GB". The result is null when the
     * property is missing or has no '-'.
     */
    private static String defaultCountryFromProperty(MIDlet midlet) {
        String country = null;
        String propertyLocale = midlet.getAppProperty("Default-Locale");
        if (propertyLocale != null && propertyLocale.indexOf('-') != -1) {
            country = propertyLocale.substring(propertyLocale.indexOf('-') + 1);
        }
        return country;
    }

    /**
     * Replaces every "{i}" with values[i], in index order. Each pass rescans from the start,
     * skipping text just inserted, so a later marker inside a value is itself substituted. For
     * example, "{1}" inside values[0] is filled in on pass 1. Example: "{0} of {1}" with
     * {"2", "5"} gives "2 of 5". A null array returns the message unchanged.
     */
    public static String formatMessage(String message, String[] values) {
        String formatted;
        if (values == null) {
            formatted = message;
        } else {
            formatted = message;
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < values.length; i++) {
                String marker = "{" + i + "}";
                int markerIndex;
                int searchFrom = 0;
                for (markerIndex = formatted.indexOf(marker); markerIndex > -1; markerIndex = formatted.indexOf(marker, searchFrom)) {
                    buffer.append(formatted.substring(0, markerIndex));
                    buffer.append(values[i]);
                    // Setting searchFrom to the end of the inserted value keeps a value that
                    // contains its own marker, such as "{0}", from being replaced again without
                    // end.
                    searchFrom = buffer.length();
                    buffer.append(formatted.substring(markerIndex + marker.length()));
                    formatted = buffer.toString();
                    buffer.delete(0, buffer.length());
                }
            }
        }
        return formatted;
    }

    /**
     * The single value fills "{0}". If the resource is missing, the placeholder text has no "{0}"
     * marker and is returned unchanged.
     */
    public static String getFormattedString(int resourceId, String value) {
        String[] values = { value };
        return formatMessage(getString(resourceId), values);
    }

    /**
     * Reloading happens only when the server names a non-empty locale that differs from the
     * current one, so a repeated config event with the same value costs nothing.
     */
    private static void applyServerLocale(AppConfig config) {
        String serverLocale = config.get("server.locale");
        if (StringUtil.isNotEmpty(serverLocale) && !serverLocale.equals(locale)) {
            setLocale(serverLocale);
        }
    }

    /**
     * Other event codes are ignored. For event 901 the second data argument must be an AppConfig,
     * or the cast throws.
     */
    public final void onEvent(int event, Flag sender, Object data1, Object data2) {
        if (event == 901) {
            AppConfig config = (AppConfig) data2;
            applyServerLocale(config);
        }
    }

    private static void loadErrorBundle(String requestedLocale, String version, StringBundle bundle) {
        try {
            // The old layer is dropped before the new one is built, so a failed build leaves the
            // bundle with no layer rather than a stale one.
            bundle.cache = null;
            bundle.cache = new RecordStoreResource("error", requestedLocale, version);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when the record-store layer was built without an exception; setLocale uses
     * this to decide whether the exact requested locale is in effect.
     */
    private static boolean loadUiBundle(String requestedLocale, String version, StringBundle bundle) {
        try {
            // Also clears the shared ui string cache when bundle is the current ui store.
            if (bundle == uiStore) {
                resetCache();
            }
            bundle.cache = null;
            bundle.cache = new RecordStoreResource("ui", requestedLocale, version);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * For the current locale the caller's stored version is compared. For any other locale, that
     * locale's bundle is loaded with a fresh layer and its resourceId string is read, and a
     * missing value counts as 0. Example: server "12" against local "10" gives true; "10" against
     * "10" gives false; a non-numeric server version gives false.
     */
    private static boolean isUpdateAvailable(String bundleName, String requestedLocale, String serverVersion, String storedVersion, int resourceId) {
        try {
            long serverValue = Long.parseLong(serverVersion);
            long localValue;
            if (requestedLocale.equals(locale)) {
                localValue = Long.parseLong(storedVersion);
            } else {
                try {
                    StringBundle bundle = StringBundle.load(bundleName, requestedLocale);
                    if ("ui".equals(bundleName)) {
                        loadUiBundle(requestedLocale, "0", bundle);
                    } else {
                        loadErrorBundle(requestedLocale, "0", bundle);
                    }
                    localValue = Long.parseLong(bundle.getStringWithFallback(resourceId, true));
                } catch (AppException2 ignored) {
                    localValue = 0L;
                }
            }
            return localValue < serverValue;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Reads url, type, locale, version, deferred and flushPageCache from the descriptor with
     * FileTypes.getParam. Without a locale it does nothing. Only a case-insensitive "true" turns
     * on either flag. At most one download per bundle runs at a time, because a non-null uiLoader
     * or errorLoader blocks a new one.
     */
    public static void applyUpdate(String descriptor, BrowserController controller) {
        String updateUrl = FileTypes.getParam(descriptor, "url");
        String bundleName = FileTypes.getParam(descriptor, "type");
        String requestedLocale = FileTypes.getParam(descriptor, "locale");
        if (requestedLocale == null) {
            return;
        }

        String serverVersion = FileTypes.getParam(descriptor, "version");
        String deferredFlag = FileTypes.getParam(descriptor, "deferred");
        String flushCacheFlag = FileTypes.getParam(descriptor, "flushPageCache");
        boolean deferred = false;
        boolean flushPageCache = false;
        if (deferredFlag != null && "true".equalsIgnoreCase(deferredFlag)) {
            deferred = true;
        }
        if (flushCacheFlag != null && "true".equalsIgnoreCase(flushCacheFlag)) {
            flushPageCache = true;
        }

        ConnectionManager connectionManager = (ConnectionManager) ObjectCache.get(1);
        DownloadListener loader;
        if ("ui".equals(bundleName) && uiLoader == null) {
            String storedUiVersion = "0";
            try {
                // When no ui store is loaded or id 0 cannot be read, the stored version stays "0",
                // so any positive server version counts as newer.
                storedUiVersion = uiStore.getStringFromSource(0, true);
            } catch (AppException2 ignored) {
            }
            if (!isUpdateAvailable("ui", requestedLocale, serverVersion, storedUiVersion, 0)) {
                return;
            }

            // The anonymous listener reads these final copies into its own fields, keeping the
            // values as they were when applyUpdate ran.
            final boolean finalDeferred = deferred;
            final boolean finalFlushPageCache = flushPageCache;
            final int resourceVersion = 0;
            final String finalBundleName = "ui";
            final BrowserController finalController = controller;
            final String finalLocale = requestedLocale;
            // Assigning the listener to uiLoader before the request is queued is what makes a
            // second ui update return early while this one is running.
            uiLoader = loader = new DownloadListener() {
                private boolean deferred = finalDeferred;
                private int version = resourceVersion;
                private String bundleName = finalBundleName;
                private BrowserController listener = finalController;
                private boolean flushPageCache = finalFlushPageCache;
                private String bundleLocale = finalLocale;

                public final void onComplete(ResourceRequest request, InputStream responseData, long contentLength) {
                    // Drops a callback from a listener that is no longer registered in either
                    // slot, such as one already cleared after a failure.
                    if (this != Localizer.getUiLoader() && this != errorLoader) {
                        return;
                    }

                    RecordStoreResource incomingResource;
                    try {
                        // If the response cannot be turned into a record-store resource, the slot
                        // is freed so that a later update can try again.
                        incomingResource = new RecordStoreResource(bundleName, bundleLocale, responseData, contentLength);
                    } catch (Exception ignored) {
                        if (this == Localizer.getUiLoader()) {
                            Localizer.setUiLoader(null);
                        } else if (this == Localizer.getErrorLoader()) {
                            Localizer.setErrorLoader(null);
                        }
                        return;
                    }

                    final RecordStoreResource downloadedResource = incomingResource;
                    BaseMidlet midlet = BaseMidlet.getInstance();
                    // The locale to reload is worked out on the callback's thread, before the
                    // handoff to the UI thread.
                    final String appLocale = detectLocale(midlet);
                    final DownloadListener owner = this;
                    // callSerially runs the swap on the UI event thread, so UI code that reads
                    // strings sees either the old bundle or the new one.
                    midlet.callSerially(new Runnable() {
                        public final void run() {
                            RecordStoreResource resource = downloadedResource;
                            try {
                                String newVersion = (String) resource.getRecord(version, true);
                                StringBundle currentBundle = StringBundle.load(bundleName, bundleLocale);

                                // oldValue holds the downloaded version read from id 0 of the new
                                // resource; currentValue is the installed one, taken as 0 when it
                                // is unreadable.
                                long oldValue = Long.parseLong(newVersion);
                                long currentValue = 0L;

                                try {
                                    String currentVersion = currentBundle.getStringFromSource(version, true);
                                    currentValue = Long.parseLong(currentVersion);
                                } catch (Exception ignoredX) {
                                    currentValue = 0L;
                                }

                                // Installs only a strictly newer download. Downloaded "12" over
                                // installed "10" is installed; equal versions are discarded. The
                                // download becomes the bundle's layer, the bundle is trimmed, and
                                // the resource is stored.
                                if (oldValue > currentValue) {
                                    currentBundle.cache = resource;
                                    currentBundle.trimCache(version);
                                    resource.store();

                                    // A deferred update leaves the live stores in place until the
                                    // next setLocale; otherwise the locale is reloaded at once so
                                    // the new strings take effect.
                                    if (!deferred) {
                                        setLocale(appLocale);
                                    }

                                    if (listener != null) {
                                        listener.onCacheReset(flushPageCache);
                                    }

                                    // Every exit path frees this listener's slot. A Throwable that
                                    // is not an Exception is rethrown after its slot is freed.
                                    if (owner == getUiLoader()) {
                                        setUiLoader(null);
                                    } else if (owner == getErrorLoader()) {
                                        setErrorLoader(null);
                                    }
                                } else {
                                    if (owner == getUiLoader()) {
                                        setUiLoader(null);
                                    } else if (owner == getErrorLoader()) {
                                        setErrorLoader(null);
                                    }
                                }
                            } catch (Exception ignoredX) {
                                if (owner == getUiLoader()) {
                                    setUiLoader(null);
                                } else if (owner == getErrorLoader()) {
                                    setErrorLoader(null);
                                }
                            } catch (Throwable thrown) {
                                if (owner == getUiLoader()) {
                                    setUiLoader(null);
                                } else if (owner == getErrorLoader()) {
                                    setErrorLoader(null);
                                }
                                throw thrown;
                            }
                        }
                    });
                }

                // A failed download only frees the slot; the current bundles are untouched.
                public final void onFailure(ResourceRequest request, Exception error) {
                    if (this == Localizer.getUiLoader()) {
                        Localizer.setUiLoader(null);
                    } else if (this == Localizer.getErrorLoader()) {
                        Localizer.setErrorLoader(null);
                    }
                }
            };
        } else {
            // Reached for every type other than "ui" and for "ui" while a ui download is running.
            // Only the type "err" with no error download pending goes on; the bundle itself is
            // named "error".
            if (!"err".equals(bundleName) || errorLoader != null) {
                return;
            }

            String storedErrorVersion = "0";
            try {
                storedErrorVersion = errorStore.getStringFromSource(0, true);
            } catch (AppException2 ignored) {
            }
            if (!isUpdateAvailable("error", requestedLocale, serverVersion, storedErrorVersion, 0)) {
                return;
            }

            final boolean finalDeferred = deferred;
            final boolean finalFlushPageCache = flushPageCache;
            final int resourceVersion = 0;
            final String finalBundleName = "error";
            final BrowserController finalController = controller;
            final String finalLocale = requestedLocale;
            // Mirrors the ui listener, but builds and installs the "error" bundle and holds the
            // errorLoader slot.
            errorLoader = loader = new DownloadListener() {
                private boolean deferred = finalDeferred;
                private int version = resourceVersion;
                private String bundleName = finalBundleName;
                private BrowserController listener = finalController;
                private boolean flushPageCache = finalFlushPageCache;
                private String bundleLocale = finalLocale;

                public final void onComplete(ResourceRequest request, InputStream responseData, long contentLength) {
                    // Only the slot check differs from the ui listener, and it reads errorLoader
                    // directly, which is the same value getErrorLoader returns.
                    if (this != Localizer.getUiLoader() && this != errorLoader) {
                        return;
                    }

                    RecordStoreResource incomingResource;
                    try {
                        incomingResource = new RecordStoreResource(bundleName, bundleLocale, responseData, contentLength);
                    } catch (Exception ignored) {
                        if (this == Localizer.getUiLoader()) {
                            Localizer.setUiLoader(null);
                        } else if (this == Localizer.getErrorLoader()) {
                            Localizer.setErrorLoader(null);
                        }
                        return;
                    }

                    final RecordStoreResource downloadedResource = incomingResource;
                    BaseMidlet midlet = BaseMidlet.getInstance();
                    final String appLocale = detectLocale(midlet);
                    final DownloadListener owner = this;
                    // The swap runs on the UI thread, in the same steps as the ui listener:
                    // compare versions, install, optionally reload the locale, notify the
                    // controller, free the slot.
                    midlet.callSerially(new Runnable() {
                        public final void run() {
                            RecordStoreResource resource = downloadedResource;
                            try {
                                String newVersion = (String) resource.getRecord(version, true);
                                StringBundle currentBundle = StringBundle.load(bundleName, bundleLocale);

                                long oldValue = Long.parseLong(newVersion);
                                long currentValue = 0L;

                                try {
                                    String currentVersion = currentBundle.getStringFromSource(version, true);
                                    currentValue = Long.parseLong(currentVersion);
                                } catch (Exception ignoredX) {
                                    currentValue = 0L;
                                }

                                if (oldValue > currentValue) {
                                    currentBundle.cache = resource;
                                    currentBundle.trimCache(version);
                                    resource.store();

                                    if (!deferred) {
                                        setLocale(appLocale);
                                    }

                                    if (listener != null) {
                                        listener.onCacheReset(flushPageCache);
                                    }

                                    if (owner == getUiLoader()) {
                                        setUiLoader(null);
                                    } else if (owner == getErrorLoader()) {
                                        setErrorLoader(null);
                                    }
                                } else {
                                    if (owner == getUiLoader()) {
                                        setUiLoader(null);
                                    } else if (owner == getErrorLoader()) {
                                        setErrorLoader(null);
                                    }
                                }
                            } catch (Exception ignoredX) {
                                if (owner == getUiLoader()) {
                                    setUiLoader(null);
                                } else if (owner == getErrorLoader()) {
                                    setErrorLoader(null);
                                }
                            } catch (Throwable thrown) {
                                if (owner == getUiLoader()) {
                                    setUiLoader(null);
                                } else if (owner == getErrorLoader()) {
                                    setErrorLoader(null);
                                }
                                throw thrown;
                            }
                        }
                    });
                }

                public final void onFailure(ResourceRequest request, Exception error) {
                    if (this == Localizer.getUiLoader()) {
                        Localizer.setUiLoader(null);
                    } else if (this == Localizer.getErrorLoader()) {
                        Localizer.setErrorLoader(null);
                    }
                }
            };
        }

        // One request is queued with whichever listener was just created; the controller from
        // ObjectCache.get(1) must be a ConnectionManager, or the cast throws.
        connectionManager.enqueue(new ResourceRequest(updateUrl, loader, null, 4, null));
    }

    public static DownloadListener getUiLoader() {
        return uiLoader;
    }

    public static DownloadListener getErrorLoader() {
        return errorLoader;
    }

    /**
     * The listeners call this with null to free their slot; the argument is returned unchanged.
     */
    public static DownloadListener setUiLoader(DownloadListener loader) {
        uiLoader = loader;
        return loader;
    }

    public static DownloadListener setErrorLoader(DownloadListener loader) {
        errorLoader = loader;
        return loader;
    }
}
