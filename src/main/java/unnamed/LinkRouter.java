package unnamed;

import java.util.Vector;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Front link handler for the app; it runs its own checks on each link before anything reaches the
 * per-path handlers.
 */
public final class LinkRouter extends BaseLinkHandler {
    /**
     * Prefixes given to dispatch together with handlers; index 0 is "browser/" and handlers[0] is
     * the browser handler, index 1 is "localLib/" and handlers[1] is the library handler.
     */
    private static final String[] pathPrefixes = {"browser/", "localLib/", "downloads/"};
    /**
     * Always three entries once the constructor finishes: browser, local library, fallback.
     */
    private ActionHandler[] handlers;
    /**
     * The handler argument cast to NavigationController; handleLink writes its hideStoreEntries
     * flag on every link it gets.
     */
    private final NavigationController startState;

    /**
     * The same handler argument goes to the BrowserActionHandler and is also cast to
     * NavigationController, so it must be both; any other type throws ClassCastException here.
     */
    public LinkRouter(final MIDlet midlet, ViewManager vm, ActionHandler handler) {
        super(vm);
        this.startState = (NavigationController) handler;
        this.handlers = new ActionHandler[3];
        this.handlers[0] = new BrowserActionHandler(vm, handler);
        // Local-library handler. It captures the MIDlet for native-player requests, and its state
        // lives as long as the router.
        BaseLinkHandler handlerObj = new BaseLinkHandler(vm) {
            private MIDlet midletInstance;
            // Set by "resume/ask" and read by "resume/resume" and "showPlayer"; it keeps its value
            // until the next "resume/ask", so those two links replay whatever track was stored
            // last.
            private CacheEntry pendingTrack;
            public PromoManager promoManager;
            public ReportService reportService;
            // Created on the first now-playing request and reused after that; see
            // showNowPlayingScreen.
            private NowPlayingScreen nowPlayingScreen = null;

            {
                this.midletInstance = midlet;
                // "report.enabled" defaults to true. When it is false, reportService stays null,
                // and both "exitNotification" and close check for that.
                if (AppConfig.getInstance().getBoolean("report.enabled", true)) {
                    this.reportService = new ReportService();
                    this.reportService.start();
                }

                this.promoManager = new PromoManager();
                // The handler registers itself as the promo listener before any cached promos are
                // committed.
                this.promoManager.listener = this;
                if (this.promoManager.hasCachedPromos()) {
                    this.promoManager.commitPromos();
                }
            }

            public final void handleLink(String url, Object data, ScreenTransition screen) {
                if (!StringUtil.isEmpty(url)) {
                    String errorMsg = "Invalid link url:" + url;
                    return;
                }

                // "recover" resets the library and then runs a full import. With "recover|target",
                // the text after the first '|' ("target") is where each import progress callback
                // navigates.
                if (url.startsWith("recover")) {
                    MusicLibrary.getInstance().reset();
                    int index;
                    ImportListener importListener = null;
                    if ((index = url.indexOf('|')) >= 0) {
                        final String recoverParam = url.substring(index + 1);
                        importListener = new ImportListener() {
                            public final void onProgress(int totalCount, int duplicateCount) {
                                viewManager.navigate(recoverParam, null);
                            }
                        };
                    }

                    // The listener is null when the link has no '|'. The early return keeps the
                    // list-building code from running.
                    ImportCoordinator.startImport(true, null, null, true, importListener);
                    return;
                } else if ("exitNotification".equals(url)) {
                    if (this.reportService != null) {
                        this.reportService.flush();
                        this.reportService.close();
                    }

                    return;
                }

                // Every branch below uses the already open library; "recover" above uses
                // getInstance because it resets the library first.
                MusicLibrary musicLibrary = MusicLibrary.getOpenInstance();
                // Only the branches that assign result produce the shared list screen; every other
                // branch leaves it null.
                CacheEntry result = null;
                String title = null;
                String subtitle = null;
                String playUrl = null;
                String addUrl = null;
                String addTitle = null;
                CacheEntry artistData = null;
                boolean showPlayAll = false;
                // Chooses icons and row types in addTrackItems and addNavItem: 1 artists, 2
                // albums, 3 artist tracks, 4 playlists, and 0 (genres) gives plain ListItems.
                int itemType = 0;
                UiItem artistTextItem = null;
                // Playlists get no add-url row and no play-all items, only the list entries.
                if ("playlists".equals(url)) {
                    result = musicLibrary.loadPlaylists();
                    title = Localizer.getString(56);
                    playUrl = "rn1://localLib/expandPlaylist";
                    itemType = 4;
                } else if ("albums".equals(url)) {
                    result = musicLibrary.getAlbums();
                    title = Localizer.getString(37);
                    playUrl = "rn1://localLib/expandAlbum";
                    addUrl = "rn1://localLib/allTracks";
                    addTitle = Localizer.getString(36);
                    showPlayAll = true;
                    itemType = 2;
                } else if (url.startsWith("expandPlaylist")) {
                    this.openTrackList(url, data, screen, musicLibrary, true);
                } else if (url.startsWith("expandAlbum")) {
                    this.openTrackList(url, data, screen, musicLibrary, false);
                } else if (url.startsWith("launchNativePlayer")) {
                    this.launchNativePlayer(url, musicLibrary);
                } else if ("allTracks".equals(url)) {
                    showAllTracks(musicLibrary.getAllTracks(), screen);
                } else if ("artists".equals(url)) {
                    result = musicLibrary.getArtists();
                    title = Localizer.getString(44);
                    playUrl = "rn1://localLib/expandArtist";
                    addUrl = "rn1://localLib/albums";
                    addTitle = Localizer.getString(43);
                    showPlayAll = true;
                    itemType = 1;
                } else if ("expandArtist".equals(url)) {
                    if (data == null) {
                        throw new IllegalArgumentException("data object can't be null");
                    }
                    CacheEntry artistEntry;
                    artistEntry = (CacheEntry) data;

                    String artistName = artistEntry.name;
                    if (!StringUtil.isEmpty(artistName)) {
                        artistName = Localizer.getString(82);
                        artistName = Theme.wrapInBrackets(artistName);
                    }

                    result = musicLibrary.getAlbumsByArtist(artistEntry);
                    // Replaces the name on the entry returned by getAlbumsByArtist with the
                    // display name computed above.
                    result.name = artistName;
                    playUrl = "rn1://localLib/expandAlbum";
                    title = Localizer.getString(37);
                    subtitle = artistName;
                    addTitle = Localizer.getString(40);
                    addUrl = "rn1://localLib/allTracksOfArtist";
                    artistData = artistEntry;
                    itemType = 2;
                    artistTextItem = new UiItem();
                    artistTextItem.setIconId(37);
                    artistTextItem.setTitleId(38);
                    artistTextItem.setText(Localizer.getString(41), 0);
                    int artistId;
                    // A negative id disables the info item. Otherwise its subtitle is the
                    // configured "server.root.artist" root followed by the id, so id 512 gives
                    // root + "512".
                    if ((artistId = musicLibrary.getArtistId(artistEntry)) >= 0) {
                        String serverUrl = AppConfig.getInstance().getString("server.root.artist");
                        artistTextItem.setSubtitle(serverUrl + artistId);
                    } else {
                        artistTextItem.setEnabled(false);
                    }
                } else if ("genres".equals(url)) {
                    result = musicLibrary.getGenres();
                    playUrl = "rn1://localLib/expandGenre";
                } else if ("expandGenre".equals(url)) {
                    if (data == null) {
                        throw new IllegalArgumentException("data object can't be null");
                    }

                    result = musicLibrary.getArtistsByGenre((CacheEntry) data);
                    playUrl = "rn1://localLib/expandArtist";
                } else if ("play".equals(url)) {
                    if (data == null) {
                        throw new IllegalArgumentException("data object can't be null");
                    }
                    this.playTrack(screen, (CacheEntry) data);
                } else if (url.startsWith("resume/ask")) {
                    this.pendingTrack = (CacheEntry) data;
                    this.showResumePrompt();
                } else if (url.startsWith("resume/resume")) {
                    this.viewManager.navigate("rn1://downloads/startPending", null);
                    this.startPlayback(screen, this.pendingTrack);
                } else if ("showPlayer".equals(url)) {
                    this.startPlayback(screen, this.pendingTrack);
                } else if ("delete".equals(url)) {
                    this.removeTrack((CacheEntry) data);
                } else if ("Clear".equals(url)) {
                    MusicLibrary.getOpenInstance().reset();
                } else if ("pcmpSideload".equals(url)) {
                    ImportCoordinator.startImport(0, true);
                } else if ("wapSideload".equals(url)) {
                    ImportCoordinator.startImport(1, true);
                } else if ("scanDrive".equals(url)) {
                    ImportCoordinator.startImport(2, true);
                } else if ("refreshLibrary".equals(url)) {
                    // Refreshes without the library reset that "recover" does first.
                    ImportCoordinator.startImport(false, null, null, true);
                } else if ("cancelScan".equals(url)) {
                    ImportCoordinator.cancelImport();
                } else if ("cancelFilter".equals(url)) {
                    this.clearFilter();
                } else if ("homepage".equals(url)) {
                    this.showHomepage(screen);
                } else if ("event://browserGoingOnline".equals(url)) {
                    this.promoManager.fetchPromos();
                } else if ("myLibrary".equals(url)) {
                    this.showMyLibrary(screen);
                } else if ("shufflePlayAll".equals(url)) {
                    // Shuffle is switched on before play so the new order takes effect. The screen
                    // then shows the entry whose key matches the controller's current id.
                    PlaybackController playback = PlaybackController.getInstance();
                    playback.setShuffle(true);
                    playback.play(musicLibrary.getAllTracks(), 0);
                    this.showNowPlayingScreen(screen, musicLibrary.findByKey(playback.getCurrentId()));
                } else if ("nowDownloading".equals(url)) {
                    // The screen gets its view manager before load() and is loaded before it is
                    // started.
                    DownloadScreen downloadScreen = new DownloadScreen();
                    downloadScreen.viewManager = this.viewManager;
                    downloadScreen.load();
                    screen.start(downloadScreen, "rn1://localLib/nowDownloading");
                } else if ("nowPlaying".equals(url)) {
                    // Only controller states 5 and 6 do anything here: state 5 shows the cached
                    // now-playing screen, state 6 shows the controller's player view. Any other
                    // state ignores the link.
                    if (PlaybackController.getInstance().state == 5) {
                        this.showNowPlayingScreen(screen, (CacheEntry) data);
                    } else if (PlaybackController.getInstance().state == 6) {
                        screen.isSimpleScreen(PlaybackController.getInstance().getPlayerView((CacheEntry) null));
                    }
                } else if ("settings".equals(url)) {
                    this.showSettings(screen);
                } else if ("repeat".equals(url)) {
                    // data must be a ToggleState. The view is refreshed so the toggle shows the
                    // new value.
                    ToggleState toggleState = (ToggleState) data;
                    PlaybackController.getInstance().setRepeat(toggleState.enabled);
                    this.viewManager.refresh();
                } else if ("shuffle".equals(url)) {
                    ToggleState toggleState = (ToggleState) data;
                    PlaybackController.getInstance().setShuffle(toggleState.enabled);
                    this.viewManager.refresh();
                } else if ("updateMyLibrary".equals(url)) {
                    this.refreshMyLibrary();
                } else if ("allTracksOfArtist".equals(url)) {
                    if (data == null) {
                        throw new IllegalArgumentException("data object can't be null");
                    }
                    CacheEntry artistEntry = (CacheEntry) data;
                    result = musicLibrary.getTracksByArtist(artistEntry);
                    playUrl = "rn1://localLib/play";
                    title = Localizer.getString(45);
                    subtitle = artistEntry.name;
                    showPlayAll = true;
                    itemType = 3;
                } else if ("myAccount".equals(url)) {
                    this.showAccountMenu();
                } else if ("gotoMyAccount".equals(url)) {
                    this.openMyAccount();
                } else if ("about".equals(url)) {
                    screen.start(buildAboutMenu(), "rn1://localLib/about");
                } else if ("askSetupNewPhone".equals(url)) {
                    // Loads the configured setup address into the screen and also prints it to
                    // standard output.
                    String serverUrl = AppConfig.getInstance().getString("server.setup.phone.address");
                    System.out.println("SETUP=" + serverUrl);
                    screen.loadFromName(serverUrl);
                } else if (url.startsWith("setupNewPhone")) {
                    // Passes the full link and the view manager to the import, which the other
                    // import branches do not do.
                    ImportCoordinator.startImport(false, url, this.viewManager, true);
                }

                // Shared list building: header, optional subtitle, add-url row, play-all items,
                // entries, then the optional artist info item, in that order.
                if (result != null) {
                    BaseScreen listScreen = new BaseScreen();
                    listScreen.viewManager = this.viewManager;

                    if (title != null) {
                        HeaderInfo header = new HeaderInfo();
                        header.text = title;
                        listScreen.header = header;

                        // A subtitle is only added when a title was set; among the list branches,
                        // expandArtist and allTracksOfArtist set both.
                        if (subtitle != null) {
                            TextItem subtitleItem = new TextItem();
                            subtitleItem.setText(subtitle, 0);
                            subtitleItem.alignment = 1;
                            listScreen.addItem(subtitleItem);
                        }
                    }

                    Vector children;
                    // With null children the screen holds one text item, and the add row, play-all
                    // items and entries are all skipped.
                    if ((children = result.children) == null) {
                        TextItem errorItem = new TextItem();
                        errorItem.setText("Children is null", 0);
                        listScreen.addItem(errorItem);
                    } else {
                        // addNavItem adds nothing when addUrl is null, as it is for playlists,
                        // genres and artist tracks.
                        addNavItem(addUrl, addTitle, artistData, listScreen, itemType);
                        if (showPlayAll) {
                            listScreen.addDefaultItems(null, null, null);
                        }

                        addTrackItems(playUrl, listScreen, children, itemType);
                    }

                    if (artistTextItem != null) {
                        listScreen.addItem(new SeparatorItem());
                        listScreen.addItem(artistTextItem);
                    }

                    String dest = "rn1://localLib/" + url;
                    screen.start(listScreen, dest);
                }

            }

            // Two-choice resume dialog. The screen info is cleared before the menu is shown.
            private void showResumePrompt() {
                ScreenInfo screenInfo = ScreenInfo.getInstance();
                int width = ((Displayable) this.viewManager).getWidth();
                ScrollableList menu = new ScrollableList();
                ListItem2 prompt;
                (prompt = ScreenInfo.createItem(Localizer.getString(70))).setWidth(width);
                menu.addItem(prompt);
                menu.addAction(Localizer.getString(28), "rn1://localLib/resume/resume", 11);
                menu.addAction(Localizer.getString(21), "rn1://localLib/showPlayer", 13);
                screenInfo.clear();
                screenInfo.show(menu);
            }

            // Builds one row per child entry; the elements must be CacheEntry. itemType picks the
            // title id, icon id and fallback label: for example, type 2 gives title 42, icon 41
            // and string 62. Type 0 makes ListItems, type 3 makes StatefulImageItems or
            // TrackItems, and every other type makes icon UiItems. Each row that does not skip
            // ahead gets the url as subtitle and its entry as data.
            private static void addTrackItems(String url, BaseScreen screen, Vector tracks, int itemType) {
                int count = tracks.size();
                int primary = -1;
                int secondary = -1;
                String fallbackName = "";
                switch (itemType) {
                    case 1:
                        primary = 38;
                        secondary = 37;
                        fallbackName = Localizer.getString(82);
                        break;
                    case 2:
                        primary = 42;
                        secondary = 41;
                        fallbackName = Localizer.getString(62);
                        break;
                    case 3:
                        primary = 44;
                        secondary = 43;
                        fallbackName = Localizer.getString(83);
                        break;
                    case 4:
                        primary = 22;
                        secondary = 21;
                        fallbackName = Localizer.getString(63);
                        break;
                    default:
                        break;
                }

                for (int i = 0; i < count; ++i) {
                    FormItem artista = null;
                    CacheEntry item = (CacheEntry) tracks.elementAt(i);
                    CacheEntry browser;
                    if (itemType == 0) {
                        artista = new ListItem();
                    } else if (itemType == 3) {
                        // For artist tracks, the int at field 40 is the track key. When the
                        // library resolves it, the resolved track's string 24 becomes the observed
                        // URL, and the row is added at once; the continue skips the naming code
                        // below.
                        int trackId = item.getInt(40);
                        if ((browser = MusicLibrary.getOpenInstance().findTrackByKey(trackId)) != null) {
                            String trackUrl = browser.getString(24);
                            artista = new StatefulImageItem();
                            StatefulImageItem stateful = (StatefulImageItem) artista;
                            stateful.setAltLabels(item.name);
                            stateful.setLabels(url);
                            stateful.setObservedUrls(trackUrl);
                            stateful.setTrackIds(trackId + "");
                            artista.data = item;
                            artista.setActive(true);
                            stateful.pressed = true;
                            screen.addItem(artista);
                            continue;
                        }

                        // When the key does not resolve, a TrackItem is titled with the entry id
                        // instead, and the shared naming below still runs.
                        TrackItem trackItem = new TrackItem();
                        artista = trackItem;
                        trackItem.setTitle(item.id, 0);
                        trackItem.showArtwork = true;
                    }

                    // Reached for types 1, 2 and 4, and for any other type not handled above,
                    // which keeps ids of -1.
                    if (artista == null) {
                        artista = new UiItem();
                        ((UiItem) artista).setIconId(secondary);
                        ((UiItem) artista).setTitleId(primary);
                    }

                    String itemName = item.name;
                    if (!StringUtil.isEmpty(itemName)) {
                        itemName = fallbackName;
                        itemName = Theme.wrapInBrackets(itemName);
                    }

                    // Every row gets the same url as subtitle; the entry in data tells the rows
                    // apart when the link is followed.
                    artista.setText(itemName, 0);
                    artista.setSubtitle(url);
                    artista.data = item;

                    screen.addItem(artista);
                }
            }

            // Adds one icon row to the given url, carrying data such as the artist entry, which
            // "allTracksOfArtist" needs. A null url adds nothing. Types without a case, for
            // example 3, keep ids of -1.
            private static void addNavItem(String url, String text, Object data, BaseScreen screen, int itemType) {
                if (url != null) {
                    int primary = -1;
                    int secondary = -1;
                    switch (itemType) {
                        case 1:
                            primary = 80;
                            secondary = 79;
                            break;
                        case 2:
                            primary = 50;
                            secondary = 49;
                            break;
                        case 4:
                            primary = 22;
                            secondary = 21;
                    }

                    UiItem item = new UiItem();
                    item.setIconId(secondary);
                    item.setTitleId(primary);
                    item.setText(text, 0);
                    item.setSubtitle(url);
                    item.data = data;
                    screen.addItem(item);
                }
            }

            // The home screen gets this handler's PromoManager, so it sees the promos fetched and
            // committed here.
            private void showHomepage(ScreenTransition screen) {
                HomeScreen homeScreen = new HomeScreen(this.promoManager, this.viewManager);
                screen.start(homeScreen, "rn1://localLib/homepage");
            }

            // The settings screen is loaded before it is started.
            private void showSettings(ScreenTransition screen) {
                SettingsScreen settingsScreen = new SettingsScreen();
                settingsScreen.viewManager = this.viewManager;
                settingsScreen.load();
                screen.start(settingsScreen, "rn1://localLib/settings");
            }

            private void showMyLibrary(ScreenTransition screen) {
                LibraryMenu2 libraryMenu = new LibraryMenu2(this.viewManager);
                screen.start(libraryMenu, "rn1://localLib/myLibrary");
            }

            // Needs a "trackid" query parameter that names a library track with a string 24. The
            // platform request is tried first when "platform.request.native.player" is set and a
            // MIDlet is present; otherwise a JSR 211 "open" invocation runs if
            // "content.handler.native.player" is set. Both flags default to false, so by default
            // nothing happens.
            private void launchNativePlayer(String url, MusicLibrary musicLibrary) {
                String trackId = BaseLinkHandler.getQueryParam(url, "trackid");
                if (trackId == null) {
                    return;
                }

                String urlStr = null;

                // A non-numeric id throws NumberFormatException, and a missing track makes
                // getString fail; either way urlStr stays null and the method returns.
                try {
                    CacheEntry track;
                    track = musicLibrary.findByKey(Integer.parseInt(trackId));
                    urlStr = track.getString(24);
                } catch (Exception exception) {
                }

                if (urlStr == null) {
                    return;
                }

                boolean enablePlatformRequest = AppConfig.getInstance().getBoolean("platform.request.native.player", false);
                boolean enableContentHandler = AppConfig.getInstance().getBoolean("content.handler.native.player", false);
                if (enablePlatformRequest && this.midletInstance != null) {
                    String debugInfo = "Executing platform request " + urlStr;
                    try {
                        this.midletInstance.platformRequest(urlStr);
                    } catch (Exception requestException) {
                        requestException.printStackTrace();
                    }
                } else if (enableContentHandler) {
                    try {
                        Invocation invocation;
                        (invocation = new Invocation(urlStr)).setAction("open");
                        // The content handler registry is looked up by the MIDlet's class name,
                        // which serves as the application ID.
                        Registry registry = Registry.getRegistry(((Object) this.midletInstance).getClass().getName());
                        // Registry.invoke returns true when the calling MIDlet has to exit before
                        // the handler can run, so the app exits in that case.
                        if (registry.invoke(invocation)) {
                            this.viewManager.exitApp();
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }

            // data must be non-null. A CacheEntry is used directly; any other object makes the
            // list be looked up from the link's "name" parameter, and that lookup can return null.
            private void openTrackList(String url, Object data, ScreenTransition screen, MusicLibrary musicLibrary,
                                       boolean isPlaylist) {
                if (data == null) {
                    throw new IllegalArgumentException("data object can't be null");
                }

                CacheEntry list = null;
                if (data instanceof CacheEntry) {
                    list = (CacheEntry) data;
                } else {
                    list = findList(url, musicLibrary, isPlaylist);
                }

                TrackListScreen trackListScreen;
                (trackListScreen = new TrackListScreen(list, isPlaylist)).host = this.viewManager;
                trackListScreen.viewManager = this.viewManager;
                trackListScreen.buildScreen();
                screen.start(trackListScreen, url);
            }

            // Returns null when the "name" parameter is missing or nothing matches. Playlists are
            // looked up by name; albums go through updateAlbumRef with 0.
            private static CacheEntry findList(String url, MusicLibrary musicLibrary, boolean isPlaylist) {
                String name;
                if ((name = BaseLinkHandler.getQueryParam(url, "name")) == null) {
                    return null;
                }

                CacheEntry result;
                if (isPlaylist) {
                    result = musicLibrary.findPlaylistByName(name);
                } else {
                    result = musicLibrary.updateAlbumRef(name, 0);
                }

                if (result == null) {
                    String errorMsg = "Error looking up list(" + isPlaylist + ") by name: " + name;
                    return null;
                } else {
                    return result;
                }
            }

            // Events need no action from this handler.
            public final void onEvent(String event, Screen screen, Region region, boolean value) {
            }

            // Entries of type 10001 are deleted as playlists. For anything else, when the download
            // manager is in state 1 or 2 and its active id equals the entry's value 24, deletion
            // waits for state 3; otherwise it happens now. The view is set busy in every case.
            private void removeTrack(final CacheEntry track) {
                final MusicLibrary library = MusicLibrary.getOpenInstance();
                if (track.type == 10001) {
                    library.deletePlaylist(track);
                } else {
                    final DownloadManager downloadManager = DownloadManager.getInstance();
                    String ownerKey = (String) track.getValue(24);
                    int state;
                    if (((state = downloadManager.getState()) == 1 || state == 2) && ownerKey.equals(downloadManager.getActiveId())) {
                        // The track is being downloaded: delete it once the download manager reports state 3
                        downloadManager.addStateListener(new DownloadStateListener() {
                            // The listener removes itself after the one deletion, so later state-3
                            // changes do not repeat it.
                            public final void onStateChanged(int newState) {
                                if (newState == 3) {
                                    deleteEntry(library, track);
                                    downloadManager.removeStateListener(this);
                                }
                            }
                        });
                        downloadManager.resumeWhenIdle();
                    } else {
                        this.deleteEntry(library, track);
                    }
                }

                this.viewManager.setBusy(true);
            }

            // Entries of type 10503 are deleted one by one. Any other entry is treated as an
            // album, and all its tracks are deleted. The &= does not short-circuit, so every track
            // is still tried: with 3 tracks where the second fails, the third is still deleted and
            // the result is false. An album with no tracks gives false, and any exception shows
            // error 69999 and gives false.
            public final boolean deleteEntry(MusicLibrary musicLibrary, CacheEntry item) {
                boolean result = false;

                try {
                    if (item.type == 10503) {
                        result = musicLibrary.deleteFromLibrary(item);
                    } else {
                        CacheEntry tracks;
                        int trackCount = (tracks = musicLibrary.getTracksByAlbum(item)).getChildCount();
                        result = trackCount > 0;

                        for (int i = 0; i < trackCount; ++i) {
                            result &= musicLibrary.deleteFromLibrary(tracks.getChild(i));
                        }
                    }
                } catch (Exception deleteException) {
                    this.viewManager.showError(new AlreadyRunningException(69999));
                    result = false;
                }

                return result;
            }

            // Finds the track's position among its parent's children by id, or -1 when no child
            // matches; the track must have a parent.
            private static int indexOfTrack(CacheEntry track) {
                CacheEntry parent = track.parent;
                Vector children = parent.children;
                int id = track.id;

                for (int i = 0; i < children.size(); ++i) {
                    if (((CacheEntry) children.elementAt(i)).id == id) {
                        return i;
                    }
                }

                return -1;
            }

            // When the download manager is in state 1 and the theme's CURRENT_TRACK_ID equals this
            // track's id, only the now-playing screen is shown and nothing restarts. Otherwise, a
            // track that needs resuming goes back through handleLink as "resume/ask", which stores
            // it and shows the prompt.
            private void playTrack(ScreenTransition screen, CacheEntry item) {
                if (DownloadManager.getInstance().getState() == 1) {
                    Integer currentId = null;
                    if ((currentId = (Integer) Theme.getProperty("CURRENT_TRACK_ID")) != null && currentId.intValue() == item.id) {
                        this.showNowPlayingScreen(screen, item);
                        return;
                    }
                }

                if (FallbackLinkHandler.needsResume(item)) {
                    this.handleLink("resume/ask", item, screen);
                } else {
                    this.startPlayback(screen, item);
                }
            }

            // Shows the player before starting play. The whole parent list is queued from the
            // track's index, which can be -1 when the track is not among its parent's children.
            private void startPlayback(ScreenTransition screen, CacheEntry item) {
                this.showNowPlayingScreen(screen, item);
                CacheEntry parent = item.parent;
                int index = indexOfTrack(item);
                PlaybackController.getInstance().play(parent, index);
            }

            // setTrack and the header are only applied when the screen is first created; later
            // calls show the cached screen with whatever track it was given first.
            private void showNowPlayingScreen(ScreenTransition screen, CacheEntry track) {
                if (this.nowPlayingScreen == null) {
                    this.nowPlayingScreen = new NowPlayingScreen();
                    this.nowPlayingScreen.viewManager = this.viewManager;
                    this.nowPlayingScreen.setTrack(track);
                    HeaderInfo header = new HeaderInfo();
                    header.text = Localizer.getString(81);
                    this.nowPlayingScreen.header = header;
                }

                screen.start(this.nowPlayingScreen, "rn1://localLib/nowPlaying");
            }

            // Acts only when the current screen's content is a PlayerScreen; otherwise the link
            // does nothing.
            private void clearFilter() {
                Screen topScreen;
                PlayerView content;
                if ((topScreen = this.viewManager.currentScreen) instanceof Screen && (content = topScreen.getContent()) instanceof PlayerScreen) {
                    ((PlayerScreen) content).clearFilter();
                }

            }

            // Same guard as clearFilter, but for a LibraryMenu2, whose counts are refreshed.
            private void refreshMyLibrary() {
                Screen topScreen;
                PlayerView content;
                if ((topScreen = this.viewManager.currentScreen) instanceof Screen && (content = topScreen.getContent()) instanceof LibraryMenu2) {
                    ((LibraryMenu2) content).refreshCounts();
                }

            }

            // Does nothing when the entry or its children are null. Each row opens "play", and the
            // default play-all items are added.
            private static void showAllTracks(CacheEntry allTracks, ScreenTransition screen) {
                if (allTracks != null && allTracks.children != null) {
                    ListModel model = new ListModelImpl();
                    model.primaryIcon = ImageLoader.loadImage(43);
                    model.secondaryIcon = ImageLoader.loadImage(44);
                    DownloadList downloadList = new DownloadList(model);
                    downloadList.setDownloads(allTracks.children);
                    downloadList.playUrl = "rn1://localLib/play";
                    HeaderInfo header = new HeaderInfo();
                    header.text = Localizer.getString(38);
                    downloadList.header = header;
                    downloadList.addDefaultItems(null, null, null);
                    screen.start(downloadList, "rn1://localLib/allTracks");
                }
            }

            // The confirm action opens "gotoMyAccount"; the cancel action has no link.
            private static void showAccountMenu() {
                ScrollableList menu = new ScrollableList();
                ListItem2 item;
                (item = ScreenInfo.createItem(Localizer.getString(100))).setWidth(Theme.getInstance().getColor(1, true));
                menu.addItem(item);
                menu.addAction(Localizer.getString(28), "rn1://localLib/gotoMyAccount", 11);
                menu.addAction(Localizer.getString(21), null, 13);
                ScreenInfo.getInstance().show(menu);
            }

            // Opens the configured "server.myaccount.address".
            private void openMyAccount() {
                AppConfig config = AppConfig.getInstance();
                String myAccount = config.getString("server.myaccount.address");
                this.viewManager.openUrl(myAccount, false);
            }

            // "mode.store" defaults to true and picks string 94; false picks string 93. Items are
            // added in this order: logo, mode text, a row linking to "server.about.address",
            // version line.
            private static PlayerView buildAboutMenu() {
                AppConfig config = AppConfig.getInstance();
                boolean isStore = config.getBoolean("mode.store", true);
                LibraryMenu menu = new LibraryMenu();
                IconItem image = new IconItem(ImageLoader.loadImage(66));
                image.alignment = 1;
                FormItem modeText = new TextItem();
                if (!isStore) {
                    modeText.setText(Localizer.getString(93), 0);
                } else {
                    modeText.setText(Localizer.getString(94), 0);
                }

                String aboutUrl = config.getString("server.about.address");
                UiItem about = LibraryMenu.createSizedItem(aboutUrl, 47, 48, Localizer.getString(92));
                TextItem version;
                (version = new TextItem()).setText(Localizer.getString(96) + " " + Theme.getAppVersion(), 0);
                HeaderInfo header;
                (header = new HeaderInfo()).text = Localizer.getString(95);
                menu.header = header;
                menu.addItem(image);
                menu.addItem(modeText);
                menu.addItem(about);
                menu.addItem(version);
                return menu;
            }

            // Stops the report service only if it was started.
            public final void close() {
                if (this.reportService != null) {
                    this.reportService.stop();
                }

            }
        };
        // Index 1 pairs with the "localLib/" prefix.
        this.handlers[1] = handlerObj;
        this.handlers[2] = new FallbackLinkHandler(vm);
    }

    public final void handleLink(String linkFullUrl, Object linkData, ScreenTransition screen) {
        boolean isFirstTimeURL = false;
        if (AppConfig.getInstance().getBoolean("first.time", true)) {
            isFirstTimeURL = true;
        }

        this.startState.hideStoreEntries = isFirstTimeURL;

        int prefixLen = "rn1://".length();
        String exitDialogPath = Theme.getExitDialogUrl().substring(prefixLen);
        if (exitDialogPath.equals(linkFullUrl)) {
            this.showExitPrompt();
        } else if (linkFullUrl.startsWith("event://")) {
            dispatchEvent(linkFullUrl, linkData, this.handlers);
        } else {
            int delimIndex;
            String upgradeType;
            String upgradeUrl;
            // For "scheduleUpgrade/mandatory&url=X" the type is "mandatory", the text up to the
            // first '&', and the url parameter is X. Without an '&', indexOf gives -1 and
            // substring throws. The type, the current app version and the address are stored; a
            // type starting with "mandatory" shows the dialog at once, with exit as its cancel
            // action.
            if (linkFullUrl.startsWith("scheduleUpgrade/")) {
                delimIndex = "scheduleUpgrade/".length();
                upgradeType = linkFullUrl.substring(delimIndex, linkFullUrl.indexOf('&', delimIndex));
                upgradeUrl = getQueryParam(linkFullUrl, "url");
                AppConfig.getInstance().setValue("upgrade.type", upgradeType);
                AppConfig.getInstance().setValue("upgrade.version", Theme.getAppVersion());
                AppConfig.getInstance().setValue("upgrade.address", upgradeUrl);
                if(upgradeType.startsWith("mandatory")) {
                    this.showUpgradeDialog(false, false);
                }
            } else if ("upgrade".equals(linkFullUrl)) {
                this.startPendingUpgrade(false);
            } else if ("firstTimeUpgradeCheck".equals(linkFullUrl)) {
                if (!this.startPendingUpgrade(true)) {
                    this.viewManager.navigate("startupActionDone", null);
                }
            } else if ("gotoHomepage".equals(linkFullUrl)) {
                // The homepage is opened before startup is marked done.
                this.openHomepage();
                this.viewManager.navigate("startupActionDone", null);
            } else {
                dispatch(pathPrefixes, this.handlers, linkFullUrl, linkData, screen);
            }

        }
    }

    /**
     * Asks for confirmation only while downloads are running; otherwise the app exits at once. The
     * confirm action is "exit" and cancel has no link.
     */
    private void showExitPrompt() {
        String exitTitle = Localizer.getString(4);
        String exitOk = Localizer.getString(32);
        String exitCancel = Localizer.getString(27);
        if (ConnectionManager.getInstance().hasDownloads()) {
            ScrollableList menu = new ScrollableList();
            ListItem2 item;
            (item = menu.addItemByKey(exitTitle)).setWidth(Theme.getInstance().getColor(1, false));
            menu.addAction(exitOk, "exit", 11);
            menu.addAction(exitCancel, null, 13);
            ScreenInfo.getInstance().show(menu);
        } else {
            this.viewManager.exitApp();
        }

    }

    /**
     * Returns true only when it shows the upgrade dialog. The type stored by scheduleUpgrade makes
     * the dialog optional unless it equals "mandatory".
     */
    private boolean startPendingUpgrade(boolean noNetworkNavigate) {
        String hasPendingVersion = Theme.getAppVersion();
        AppConfig config = AppConfig.getInstance();
        if (StringUtil.isEmpty(hasPendingVersion) && !hasPendingVersion.equals(config.getString("upgrade.version"))) {
            return false;
        } else {
            String upgradeType = config.getString("upgrade.type");
            boolean shouldShow = false;
            if (StringUtil.isEmpty(upgradeType)) {
                boolean isOptional = !"mandatory".equals(upgradeType);
                this.showUpgradeDialog(isOptional, noNetworkNavigate);
                shouldShow = true;
            }

            return shouldShow;
        }
    }

    /**
     * Mandatory dialogs use title 68, cancel label 22 and cancel action "exit". Optional ones use
     * 69, 23 and an empty cancel action, or "startupActionDone" during the first-time check.
     * Confirm opens the stored "upgrade.address" through the browser's "openWapAndClose:" link.
     */
    private void showUpgradeDialog(boolean isOptional, boolean noNetworkNavigate) {
        int title = 68;
        int cancel = 22;
        String cancelAction = "exit";
        if (isOptional) {
            title = 69;
            cancel = 23;
            cancelAction = "";
            if (noNetworkNavigate) {
                cancelAction = "startupActionDone";
            }
        }

        ScreenInfo screenInfo = ScreenInfo.getInstance();
        int width = ((Displayable) this.viewManager).getWidth();
        ScrollableList menu = new ScrollableList();
        ListItem2 item;
        (item = ScreenInfo.createItem(Localizer.getString(title))).setWidth(width);
        menu.addItem(item);
        menu.addAction(Localizer.getString(32), "rn1://browser/openWapAndClose:" + AppConfig.getInstance().getString("upgrade.address"), 11);
        menu.addAction(Localizer.getString(cancel), cancelAction, 13);
        screenInfo.clear();
        screenInfo.show(menu);
    }

    /**
     * The router itself ignores events.
     */
    public final void onEvent(String event, Screen screen, Region region, boolean value) {
    }

    private void openHomepage() {
        AppConfig config = AppConfig.getInstance();
        boolean isFirstTime = false;
        String url = config.getString("homepage.url");
        String startUrl;
        // On first start the dedicated first-run page is used when configured
        if (!(isFirstTime = config.getBoolean("first.time", true))) {
            startUrl = url;
        } else if (!StringUtil.isEmpty(startUrl = config.getString("server.1st.url"))) {
            startUrl = url;
        }

        // The library is opened before the URL loads; any exception from either step shows error
        // 68888 instead.
        try {
            MusicLibrary.getOpenInstance();
            this.viewManager.loadUrl(startUrl, null);
        } catch (Exception runningException) {
            AlreadyRunningException notificationException = new AlreadyRunningException(68888);
            this.viewManager.showError(notificationException);
        }

    }
}
