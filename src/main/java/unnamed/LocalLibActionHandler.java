package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.io.Connection;
import javax.microedition.io.InputConnection;

/**
 * Handles the {@code rn1://localLib/} actions, the startup deep links and
 * {@code vfmusic:} links; also receives item and player events.
 */
public final class LocalLibActionHandler extends BaseScreen implements ItemFilter2, PlayerListener2 {

    /**
     * Target of every loadUrl call here; the inner callbacks reach it through getController.
     */
    private BrowserController controller;
    private MozartMidlet midlet;
    /**
     * Last entry of the registry's handler queue, kept by fetchStartupDeepLinks until
     * processStartupDeepLinks loads it and sets it back to null.
     */
    private String startupLink;
    /**
     * Set by playItem so that only the next player event 400 advances the queue; onEvent clears it
     * after one use.
     */
    private boolean launchPending;

    // route-id prefix -> config key of the server root url
    private static final String[][] ROUTE_PREFIXES = {
        {"track/id=", "server.root.track"},
        {"album/id=", "server.root.album"},
        {"artist/id=", "server.root.artist"},
        {"playlist/id=", "server.root.playlist"},
        {"genre/id=", "server.root.genre2"},
        {"promotion/id=", "server.root.promotion"},
    };

    /**
     * Creates a new handler bound to the main application controller and
     * subscribes to "rn1:" urls.
     *
     * @param controller the main controller.
     * @param midlet the live application instance.
     */
    public LocalLibActionHandler(final BrowserController controller, final MozartMidlet midlet) {
        this.controller = controller;
        this.controller.addListener(this, "rn1:");
        this.midlet = midlet;
        // The license store may be absent from the cache, so it is null-checked; the player
        // controller fetched next is used without a check.
        LicenseStore ls = (LicenseStore) ObjectCache.get(7);
        if (ls != null) ls.addListener(this);
        PlayerController pc = (PlayerController) ObjectCache.get(5);
        pc.setListener(this);
    }

    // ---- Browser commands (function path -> action) ----
    public final boolean accept(final BrowserController controller, final ItemInfo item) {
        final String fp = item.label;
        // Paths that may carry a '|' parameter are matched by prefix, the others by exact
        // equality; any unmatched path returns false and is left unhandled here.
        if (fp.startsWith("rn1://localLib/setupNewPhone")) {
            setupNewPhone(fp);
        } else if ("rn1://localLib/refreshLibrary".equals(fp)) {
            refreshLibrary();
        } else if (fp.startsWith("rn1://localLib/recover")) {
            recover(fp);
        } else if (fp.startsWith("rn1://localLib/launchNativePlayer")) {
            launchNativePlayer(fp);
        } else if (fp.startsWith("rn1://localLib/startupSideload")) {
            startupSideload();
        } else if ("rn1://localLib/fetchStartupDeepLinks".equals(fp)) {
            fetchStartupDeepLinks();
        } else if ("rn1://localLib/processStartupDeepLinks".equals(fp)) {
            processStartupDeepLinks();
        } else {
            return false;
        }
        return true;
    }

    // ---- setupNewPhone: launch Importer with optional param ----
    private void setupNewPhone(String fp) {
        String param = null;
        int i = fp.indexOf('|');
        if (i >= 0) param = fp.substring(i + 1);
        Importer importer = (Importer) ObjectCache.get(11);
        importer.startImportWithParam(false, param, new SetupCallback());
    }

    // ---- refreshLibrary: launch Importer with no param ----
    private void refreshLibrary() {
        Importer importer = (Importer) ObjectCache.get(11);
        importer.startImportWithParam(false, null, new RefreshCallback());
    }

    // ---- startupSideload: launch sideload import ----
    private void startupSideload() {
        // Skips the import while terminating is set, which fetchStartupDeepLinks does when a deep
        // link is waiting; startupActionDone is loaded in either case so startup continues.
        if (!BaseMidlet.getInstance().terminating) {
            Importer importer = (Importer) ObjectCache.get(11);
            importer.startImport(0, null);
        }
        controller.loadUrl("rn1://startupActionDone", null);
    }

    // ---- recover: clear local state, then launch recover import ----
    private void recover(String fp) {
        // Recovery clears caches, promos and sync state before importing, and passes true as the
        // first import argument where setup and refresh pass false.
        if (midlet != null) {
            midlet.clearCaches();
        }
        PromoLoader.getInstance().removeAllPromos();
        SyncManager sync = (SyncManager) ObjectCache.get(8);
        sync.reset();
        // launch recover import
        String param = null;
        int i = fp.indexOf('|');
        if (i >= 0) param = fp.substring(i + 1);
        Importer importer = (Importer) ObjectCache.get(11);
        importer.startImportWithParam(true, param, new RecoverCallback());
    }

    // ---- launchNativePlayer ----
    private void launchNativePlayer(String fp) {
        MediaStore ms = (MediaStore) ObjectCache.get(2);
        // peek is used here, so stopping playback is skipped when it returns null.
        PlayerController pc = (PlayerController) ObjectCache.peek(5);
        if (pc != null) pc.stopPlayback();
        String trackId = FileTypes.getParam(fp, "trackid");
        // With no trackid parameter the method returns quietly when isMultiTouch() is true, and
        // otherwise throws error 29999.
        if (trackId == null) {
            DeviceIdProvider dp = (DeviceIdProvider) ObjectCache.get(10);
            if (dp.isMultiTouch()) return;
            throw new ErrorEvent(29999, "Cannot launch native player", null);
        }
        ItemData track = null;
        String uri = null;
        try {
            // A non-numeric id or a lookup failure is swallowed, leaving uri null so the method
            // returns without an error.
            track = ms.getTrackById(Integer.parseInt(trackId));
            uri = track.getName();
        } catch (Exception ignore) {}
        if (uri == null) return;

        AppConfig config = AppConfig.getInstance();
        // With platform.request.native.player, a false platformRequest result returns quietly, a
        // true one loads "exit", and any Throwable falls through to error 29992. With only
        // content.handler.native.player, the method returns when the registry reports the uri
        // available. In every other case error 29992 is thrown with the track attached.
        if (config.getBoolean("platform.request.native.player", false)) {
            try {
                BaseMidlet midlet = BaseMidlet.getInstance();
                if (!midlet.platformRequest(uri)) {
                    return;
                }
                controller.loadUrl("exit", null);
                return;
            } catch (Throwable ignore) {}
        } else if (config.getBoolean("content.handler.native.player", false)
                && ContentRegistry.getInstance().isAvailable(uri)) {
            return;
        }

        throw new ErrorEvent(29992, "Cannot launch native player", track);
    }

    // ---- showStartup dialog ----
    public static void showStartup(final BrowserController controller, final Runnable runnable) {
        BaseMidlet midlet = BaseMidlet.getInstance();
        // Clears terminating before asking, so a pending deep link from fetchStartupDeepLinks is
        // dropped and processStartupDeepLinks falls back to the homepage.
        midlet.terminating = false;
        final Dialog dialog = midlet.screenFactory.createDialog();
        dialog.addMessage(Localizer.getString(229));
        dialog.addCommand(Localizer.getString(87), 0x04, 0);
        dialog.addCommand(Localizer.getString(86), 0x01, 1);
        dialog.listener = new ActionHandler() {
            public final void onDialogResult(Dialog sender, int cmdId, Object data) {
                sender.dismiss();
                // Command id 0 continues startup, with the runnable when one was given, otherwise
                // with startupActionDone; command id 1 asks the midlet to exit.
                if (cmdId == 0) {
                    if (runnable == null) {
                        controller.loadUrl("rn1://startupActionDone", null);
                    } else {
                        runnable.run();
                    }
                } else {
                    BaseMidlet.getInstance().exitIfConfirmed();
                }
            }
        };
        // The dialog is shown through callSerially rather than directly on the calling thread.
        BaseMidlet.getInstance().callSerially(new Runnable() {
            public final void run() {
                dialog.show();
            }
        });
    }

    // ---- fetchStartupDeepLinks ----
    private void fetchStartupDeepLinks() {
        final ContentRegistry registry = ContentRegistry.getInstance();
        RingQueue ids = registry.findHandler(this);
        boolean first = AppConfig.getInstance().getBoolean("first.time", true);
        // On a first run with a non-empty queue the startup dialog is shown and the method returns
        // without loading startupActionDone; the dialog's command 0 loads it instead.
        if (ids != null && !ids.isEmpty()) {
            if (first) {
                showStartup(controller, null);
                return;
            }
            // Otherwise the newest queued link is kept and terminating is set, which also makes
            // startupSideload skip its import.
            startupLink = (String) ids.get(ids.size() - 1);
            BaseMidlet.getInstance().terminating = true;
        }
        // Registration happens only when findHandler returned null; an empty queue skips both
        // branches.
        if (ids == null) {
            registry.registerHandler(
                "com.altarel.mobile.client.mozart.MozartMidlet",
                new String[]{"audio/rad", "application/x-vfmusic", "vfmusic:"},
                new String[]{".rad", ".vfm"},
                new String[]{"open"},
                new String[]{"en", "de"},
                new String[][]{
                    new String[]{"open"},
                    new String[]{"\u00f6ffnen"}
                });
        }
        controller.loadUrl("rn1://startupActionDone", null);
    }

    // ---- processStartupDeepLinks ----
    private void processStartupDeepLinks() {
        BaseMidlet midlet = BaseMidlet.getInstance();
        String fp;
        if (midlet.terminating && startupLink != null) {
            fp = startupLink;
        } else {
            fp = "rn1://gotoHomepage";
        }
        // Both are cleared before loading, so a repeated call goes to the homepage.
        startupLink = null;
        midlet.terminating = false;
        controller.loadUrl(fp, null);
        ContentRegistry.getInstance().dispatch(this, controller);
        controller.loadUrl("rn1://startupActionDone", null);
    }

    // ---- Item events: navigate to the url built for the item ----
    public final void openItem(ItemData item) {
        final String fp = UrlBuilder.buildNativePlayerUrl(item.id);
        controller.loadUrl(fp, null);
    }

    public final void playItem(ItemData item) {
        final String fp = UrlBuilder.buildLicenseErrorUrl(item.parentId, item.id);
        // Marks that the player event 400 following this navigation should advance the queue.
        launchPending = true;
        controller.loadUrl(fp, null);
    }

    public final void openDetail(ItemData item) {
        final String fp = UrlBuilder.buildPlaybackErrorUrl(item.parentId, item.id);
        controller.loadUrl(fp, null);
    }

    // ---- PlayerListener2: handle event 400 after playItem ----
    public final void onError(Exception e) {
        BaseMidlet.getInstance().onError(e);
    }

    public final void onEvent(final int evt, final Flag flag, final Object info, final Object param) {
        switch (evt) {
            case 400:
                // Events other than 400, and a 400 without a preceding playItem, are ignored; the
                // queue advances with the flag's on state.
                if (launchPending) {
                    PlayerController pc = (PlayerController) ObjectCache.get(5);
                    pc.advanceQueue(flag.isOn());
                    launchPending = false;
                }
                break;
        }
    }

    // ---- resolve an incoming deep link, optionally read from a content handler invocation ----
    public final String resolveUrl(String link, Object deepLink) {
        AppConfig config = AppConfig.getInstance();
        // No link is resolved while first.time is true, its default when unset.
        if (config.getBoolean("first.time", true)) return null;

        // local .rad file: map to the album url of the matching track
        if (link != null && StringUtil.startsWithIgnoreCase(link, "file://") && "rad".equals(FileUtils.getExtension(link))) {
                String path;
                    try {
                        path = StorageLocator.toStoragePath(FileUtils.toFileUrl(link));
                    } catch (Exception e) {
                        return null;
                    }
                    MediaStore ms = (MediaStore) ObjectCache.get(2);
                    ItemData item = ms.findTrackByPath(path);
                    if (item == null) return null;
                    ItemRecord album = ms.getAlbumByParentId(item.parentId);
                    return TrackScreen.buildTrackUrl("album", album.recordId, item.recordId);
        }

        // The vfmusic: prefix is matched and stripped case-insensitively; "home" maps straight to
        // the configured homepage.url.
        if (link != null && StringUtil.startsWithIgnoreCase(link, "vfmusic:")) {
            link = link.substring("vfmusic:".length());

            if (link.equalsIgnoreCase("home")) {
                return config.get("homepage.url");
            }

            // route id mapping
            for (int i = 0; i < ROUTE_PREFIXES.length; i++) {
                // The first matching route prefix decides the result; a malformed id returns null
                // without trying search or goto.
                final String idPrefix = ROUTE_PREFIXES[i][0];
                if (!StringUtil.startsWithIgnoreCase(link, idPrefix)) continue;
                link = link.substring(idPrefix.length());
                int dash = link.indexOf('-');
                // The id must begin with a two-letter country code and a dash. For
                // "vfmusic:album/id=DE-123&x=1" the rest is "DE-123&x=1": dash at 2, '&' at 6,
                // serialNum "123", query "&x=1".
                if (dash != 2) return null;
                String serialNum;
                String query;
                int amp = link.indexOf('&', dash + 1);
                if (amp >= 0) {
                    serialNum = link.substring(3, amp);
                    query = link.substring(amp);
                } else {
                    serialNum = link.substring(3);
                    query = "";
                }
                int id = StringUtil.parseIntOr(serialNum, -1);
                if (id < 0) return null;
                String cc = config.get("server.country");
                // When server.country is set it must equal the link's two-letter code, ignoring
                // case, e.g. "DE"; the example then yields the server.root.album value followed by
                // "123&x=1".
                if (StringUtil.isNotEmpty(cc) && !cc.equalsIgnoreCase(link.substring(0, 2))) {
                    return null;
                }
                return new StringBuffer().append(config.get(ROUTE_PREFIXES[i][1]))
                    .append(serialNum).append(query).toString();
            }
            // Search
            if (StringUtil.startsWithIgnoreCase(link, "search/")) {
                // The query runs from after the first '=' to the next '&', e.g. "search/q=abc&p=2"
                // gives "abc"; a link without '=' gives null.
                int eq = link.indexOf('=');
                if (eq < 0) return null;
                String q;
                int startAt = eq + 1;
                int amp = link.indexOf('&', startAt);
                if (amp > eq) {
                    q = link.substring(startAt, amp);
                } else {
                    q = link.substring(startAt);
                }
                return new StringBuffer()
                    .append(config.get("server.search.address"))
                    .append(q).toString();
            }
            // Goto
            if (StringUtil.startsWithIgnoreCase(link, "goto/")) {
                // Everything after "goto/" is appended to server.url unchanged.
                return new StringBuffer()
                    .append(config.get("server.url"))
                    .append(link.substring("goto/".length())).toString();
            }
            // Any other vfmusic: route is not resolved.
            return null;
        }

        // Resolve the query part as a vfmusic: link
        int q = link != null ? link.indexOf('?') : -1;
        if (q >= 0) {
            String routeStr = "vfmusic:".concat(link.substring(q + 1));
            String result = resolveUrl(routeStr, null);
            if (result != null) return result;
        }

        // extract URL behind deep link
        if (deepLink != null) {
            String cb = fetchText(deepLink);
            return resolveUrl(cb, null);
        }

        return null;
    }

    // ---- fetchText: open deep link and read first non-empty line ----
    private static String fetchText(Object deepLink) {
        Connection conn = null;
        ReadBuffer is = null;
        InputStreamReader isr = null;
        try {
            ContentRegistry registry = ContentRegistry.getInstance();
            conn = registry.openConnection(deepLink);
            // Only an InputConnection is read; any other connection type gives null.
            if (conn instanceof InputConnection) {
                is = new ReadBuffer(((InputConnection) conn).openInputStream());
                isr = new InputStreamReader(is, "UTF-8");
                String line;
                // Reads lines until the first one that is non-empty after trimming; reaching the
                // end of the stream first returns null.
                do {
                    line = StringUtil.readLine(isr);
                    if (line == null) break;
                    line = line.trim();
                } while (!StringUtil.isNotEmpty(line));
                return line;
            }
        } catch (IOException ignore) {
        } catch (RuntimeException ignore) {
        } finally {
            // Reader, buffer and connection are closed in that order on every path, including the
            // swallowed IO and runtime failures that return null.
            FileUtil.closeReader(isr);
            FileUtil.closeInput(is);
            FileUtil.closeQuietly(conn);
        }
        return null;
    }

    // ---- RecoverCallback: after recover import done ----
    private final class RecoverCallback implements ResultListener, EventHandler {
        public final void onResult(final Object sender, final int type, final int status, final boolean error) {
            // load the url delivered by the import
            final String fp = (String) sender;
            BaseMidlet.getInstance().refreshDisplay();
            MediaStore ms = (MediaStore) ObjectCache.get(2);
            ms.loadPlaylists();
            BrowserController controller = getController(LocalLibActionHandler.this);
            controller.loadUrl(fp, null);
        }

        public final void onDone() {
            // Passes this callback along, whose onDialogResult cancels the running import.
            BaseMidlet.getInstance().runLater(null, null, this);
        }

        public final void onDialogResult(final Dialog sender, final int cmdId, final Object data) {
            Importer importer = (Importer) ObjectCache.get(11);
            importer.cancel();
        }
    }

    // ---- RefreshCallback: after refresh import done/cancelled or error ----
    private final class RefreshCallback implements ResultListener, EventHandler {
        public final void onResult(final Object sender, final int type, final int status, final boolean error) {
            BaseMidlet.getInstance().refreshDisplay();
            // On error only the display is refreshed; no counts are shown.
            if (error) return;

            // On success type and status carry the numbers of new and deleted items shown to the
            // user.
            final int count = type;
            final int other = status;
            // success: refresh My Library then show dialog
            BaseMidlet.getInstance().callSerially(new Runnable() {
                public final void run() {
                    refreshMyLibrary();
                    showCounts(count, other);
                }
            });
        }

        public final void onDone() {
            BaseMidlet.getInstance().runLater(Localizer.getString(40), null, this);
        }

        private void refreshMyLibrary() {
            BrowserController controller = getController(LocalLibActionHandler.this);
            FilterContainer screen = controller.currentPage;
            // Counts are refreshed only when the current page is the My Library screen, which is
            // then cast to LibraryScreen.
            if (screen != null && "rn1://localLib/myLibrary".equals(screen.url)) {
                ((LibraryScreen) screen).refreshCounts();
            }
        }

        private void showCounts(final int newCount, final int deletedCount) {
            Dialog dialog = LocalLibActionHandler.this.getUiFactory().createDialog();
            // When both counts are zero or less, message 187 alone is shown; otherwise message 41
            // plus a two-line summary such as "5 <string 42>" and "2 <string 37>".
            if (newCount <= 0 && deletedCount <= 0) {
                dialog.addMessage(Localizer.getString(187));
            } else {
                dialog.addMessage(Localizer.getString(41));
                dialog.addMessage(
                    new StringBuffer()
                    .append(newCount).append(" ").append(Localizer.getString(42)).append("\n")
                    .append(deletedCount).append(" ").append(Localizer.getString(37)).toString());
            }
            dialog.addCommand(Localizer.getString(87), 4, 0);
            dialog.show();
        }

        public final void onDialogResult(final Dialog sender, final int cmdId, final Object data) {
            Importer importer = (Importer) ObjectCache.get(11);
            importer.cancel();
        }
    }

    // ---- SetupCallback: after setup import done ----
    private final class SetupCallback implements ResultListener, EventHandler {
        public final void onResult(final Object sender, final int type, final int status, final boolean error) {
            final String fp = (String) sender;
            BaseMidlet.getInstance().refreshDisplay();
            String homepage = fp;
            if (!StringUtil.isNotEmpty(homepage)) {
                homepage = "rn1://localLib/homepage";
            }
            BrowserController controller = getController(LocalLibActionHandler.this);
            controller.loadUrl(homepage, null);
        }

        public final void onDone() {
            BaseMidlet.getInstance().runLater(Localizer.getString(105), null, this);
        }

        public final void onDialogResult(final Dialog sender, final int cmdId, final Object data) {
            // cancel
            final Importer importer = (Importer) ObjectCache.get(11);
            importer.cancel();
        }
    }

    // ---- Accessor for inner classes of LocalLibActionHandler ----
    public static BrowserController getController(LocalLibActionHandler handler) {
        // Lets the inner callback classes reach the controller of their enclosing handler.
        return handler.controller;
    }
}
