package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class LocalLibraryController extends AbstractRouter implements ItemUpdateListener, PlayerListener2 {
    /**
     * Set by the first call of syncDbLocation, so the database location check runs only once per
     * controller.
     */
    private boolean homepageLoaded;
    /**
     * Fetched when the browser goes online and handed to the homepage menu.
     */
    public PromoManager sessionTracker;
    /**
     * Stays null when "report.enabled" is false, and every later use checks for that.
     */
    public SessionLogger reporter;
    private DownloadManager resumeChecker;
    /**
     * Built on the first now-playing request and reused afterwards, so its banner is added only
     * once.
     */
    private TrackListScreen nowPlayingScreen = null;
    private SyncManager libraryCache;
    /**
     * Stored by "resume/ask" and queued later by "resume/resume" or "showPlayer". Those two
     * actions use whichever track was stored last.
     */
    private ContentNode resumeTrack;
    private MIDlet midlet;
    private PlayerController player;
    /**
     * The playlist that showEditPlaylistAdd opened for editing, refreshed when
     * "playlistEditDoneAdd" arrives.
     */
    private ContentNode editingPlaylist;

    public LocalLibraryController(BrowserCanvas canvas, DownloadManager downloadManager, MIDlet midlet) {
        super(canvas);
        this.libraryCache = null;
        this.homepageLoaded = false;
        this.midlet = midlet;
        this.resumeChecker = downloadManager;
        MozartMidlet mozartMidlet = UiTheme.getInstance().midlet;
        // Slots 5, 0 and 8 of ObjectCache are cast to the player controller, the download queue
        // and the sync manager. isPlayingFromSameSource reads slot 5 again to get the current
        // track.
        this.player = (PlayerController)ObjectCache.get(5);
        this.player.addListener(this);
        // The controller listens to both the player and the download queue. It is the listener
        // that receives event 102 in onEvent.
        DownloadManager2 queue;
        (queue = (DownloadManager2)ObjectCache.get(0)).addListener(this);
        this.libraryCache = (SyncManager)ObjectCache.get(8);
        // Reporting defaults to on; when the setting is false no session is started and reporter
        // stays null.
        if (AppConfig.getInstance().getBoolean("report.enabled", true)) {
            (this.reporter = new SessionLogger()).markSessionStart();
        }

        this.sessionTracker = new PromoManager();
        // A temp file the promo manager already holds is cleaned up before the controller is used.
        if (this.sessionTracker.hasTempFile()) {
            this.sessionTracker.cleanup();
        }

        this.libraryCache.flushStore();
    }

    /**
     * Actions are matched either exactly or by prefix (startsWith). Prefix-matched actions such as
     * "expandPlaylist?name=x" or "deleteTrack?id=17" can carry parameters after the name. A null
     * or empty action does nothing. The "recover" prefix and the app-exit event are handled before
     * the database is touched.
     */
    public final void handle(String handleAction, Object data, PlaybackController view) {
        if (TextUtils.isNotEmpty(handleAction)) {
            if (handleAction.startsWith("recover")) {
                this.recoverFromError(handleAction);
            } else if ("event://appExit".equals(handleAction)) {
                this.onAppExit();
            } else {
                AppConfig settings = AppConfig.getInstance();
                MediaDatabase database = MediaDatabase.getInstance();
                // Browse branches only set these locals. The block after the chain builds a page
                // only when list is non-null, so branches that act directly leave list null and
                // show nothing from the tail.
                ContentNode list = null;
                String title = null;
                String subtitle = null;
                String rowAction = null;
                String headerAction = null;
                String headerLabel = null;
                ContentNode headerItem = null;
                boolean showFilter = false;
                int listType = 0;
                TwoLineItem link = null;
                if ("wipe".equals(handleAction)) {
                    ((DownloadManager2)UiTheme.getMidletItem(0)).cancelAll(true);
                    UiTheme.getMidletItem(3);
                } else if ("playlists".equals(handleAction)) {
                    this.showPlaylists(view, database);
                } else if ("albums".equals(handleAction)) {
                    // Each album gets its children and names loaded before the list is drawn, so
                    // its rows have data to show.
                    int count = (list = database.getAlbumList()).childCount();

                    for(int index = 0; index < count; ++index) {
                        ContentNode album = list.getChild(index);
                        database.populateChildren(album);
                        database.fillNames(album, true, false);
                    }

                    title = Localization.getString(52);
                    rowAction = "rn1://localLib/expandAlbum";
                    headerAction = "rn1://localLib/allTracks";
                    headerLabel = Localization.getString(50);
                    showFilter = true;
                    listType = 7;
                } else if (handleAction.startsWith("expandPlaylist")) {
                    // A "name" parameter in the action takes precedence over the node payload. The
                    // playlist is then looked up by title, and that lookup may give null.
                    String playlistName = AbstractRouter.extractParam(handleAction, "name");
                    ContentNode playlist = (ContentNode)data;
                    if (TextUtils.isNotEmpty(playlistName)) {
                        playlist = database.findPlaylistByTitle(playlistName);
                    }

                    this.openTrackList(handleAction, playlist, view, database, 0);
                } else if (handleAction.startsWith("expandAutoPlaylist")) {
                    // The payload must be an Integer playlist type. Types 10510, 10511 and 10512
                    // map to track-list modes 2, 4 and 1; any other type keeps mode 1. For
                    // example, 10511 opens its playlist record in mode 4.
                    int playlistType = (Integer)data;
                    int mode = 1;
                    switch(playlistType) {
                        case 10510:
                            mode = 2;
                            break;
                        case 10511:
                            mode = 4;
                            break;
                        case 10512:
                            mode = 1;
                            break;
                        default:
                            break;
                    }

                    this.openTrackList(handleAction, database.getOrCreatePlaylistRecord(playlistType), view, database, mode);
                } else if (handleAction.startsWith("expandTracklist")) {
                    this.handle(((String)((ContentNode)data).getValue(65574)).substring("rn1://localLib/".length()), data, view);
                    return;
                } else if (handleAction.startsWith("expandAlbum")) {
                    // Mode -1 selects the album path in openTrackList.
                    this.openTrackList(handleAction, data, view, database, -1);
                } else if (handleAction.startsWith("launchNativePlayer")) {
                    // A String payload is taken as the URL to open. Otherwise the track id comes
                    // from the action's "trackid" parameter and is resolved through the play
                    // history.
                    if (data instanceof String) {
                        this.launchNativePlayer((String)data);
                    } else {
                        this.launchTrackInNativePlayer(handleAction, database);
                    }
                } else if ("allTracks".equals(handleAction)) {
                    this.showAlbumTracks(database.buildAlbumTree(), view);
                } else if ("artists".equals(handleAction)) {
                    list = database.getArtistList();
                    title = Localization.getString(60);
                    rowAction = "rn1://localLib/expandArtist";
                    headerAction = "rn1://localLib/albums";
                    headerLabel = Localization.getString(58);
                    showFilter = true;
                    listType = 1;
                } else if ("expandArtist".equals(handleAction)) {
                    // The artist, genre and play branches need a node payload and throw
                    // IllegalArgumentException when it is null.
                    if (data == null) {
                        throw new IllegalArgumentException();
                    }

                    ContentNode artist = (ContentNode)data;
                    String artistName;
                    // An artist with no name gets a bracketed localized placeholder. That text
                    // serves as the subtitle and also as the name of the album list.
                    if (!TextUtils.isNotEmpty(artistName = artist.name)) {
                        artistName = UiTheme.bracket(Localization.getString(175));
                    }

                    if ((list = database.getArtistAlbums(artist)) != null) {
                        list.name = artistName;
                    }

                    rowAction = "rn1://localLib/expandAlbum";
                    title = Localization.getString(52);
                    subtitle = artistName;
                    headerLabel = Localization.getString(55);
                    headerAction = "rn1://localLib/allTracksOfArtist";
                    headerItem = artist;
                    listType = 2;
                    link = new TwoLineItem();
                    link.setStyle(7);
                    link.setValueStyle(6);
                    link.addLabelKey(Localization.getString(56), 0);
                    int artistOrder;
                    // A negative order value leaves the link locked. Otherwise the link is the
                    // artist root with the order appended; root "R" and order 7 give "R7".
                    if ((artistOrder = database.getOrderValue(artist)) >= 0) {
                        String artistRoot = settings.get("server.root.artist");
                        link.setName(artistRoot + artistOrder);
                    } else {
                        link.setLocked(true);
                    }
                } else if ("genres".equals(handleAction)) {
                    list = database.getGenreList();
                    rowAction = "rn1://localLib/expandGenre";
                    listType = 9;
                    title = Localization.getString(140);
                    subtitle = Localization.getString(82);
                } else if ("expandGenre".equals(handleAction)) {
                    if (data == null) {
                        throw new IllegalArgumentException();
                    }

                    ContentNode genre = (ContentNode)data;
                    title = Localization.getString(140);
                    subtitle = Localization.getFormattedString(59, genre.name);
                    headerLabel = Localization.getString(58);
                    headerAction = "rn1://localLib/allAlbumsByGenre";
                    headerItem = genre;
                    listType = 1;
                    link = new BlankStringChecker();
                    link.setStyle(86);
                    link.setValueStyle(85);
                    link.addLabelKey(Localization.getString(81), 0);
                    // The genre link needs the genre's first string field as its name. The first
                    // track number fills the TRACKID placeholder.
                    final String genreName = database.getFirstStringField(genre);
                    final int trackNo = database.getFirstTrackNo(genre);
                    if (genreName != null) {
                        String genreRoot = settings.get("server.root.genre");
                        String genreUrl = null;

                        try {
                            // The template read from the genre root has TRACKID replaced by the
                            // track number and GENRENAME by the encoded genre name. Any other
                            // placeholder becomes an empty string. With trackNo 42, TRACKID
                            // resolves to "42".
                            String template = Encoder.readTemplate(genreRoot);
                            genreUrl = TextUtils.fillPlaceholders(template, new StringResolver() {
                                private final int trackId = trackNo;
                                private final String name = genreName;

                                public final String resolve(String key) {
                                    if ("TRACKID".equals(key)) {
                                        return Integer.toString(this.trackId);
                                    } else if ("GENRENAME".equals(key)) {
                                        return Encoder.encode(this.name);
                                    } else {
                                        return "";
                                    }
                                }
                            });
                        } catch (UnsupportedEncodingException e) {
                        }

                        link.setName(genreUrl);
                    } else {
                        link.setLocked(true);
                    }

                    showFilter = true;
                    // The rows of the genre page are album artists, so a selected row opens the
                    // artist action.
                    list = database.getAlbumArtists(genre);
                    rowAction = "rn1://localLib/expandArtist";
                } else if ("allAlbumsByGenre".equals(handleAction)) {
                    if (data == null) {
                        throw new IllegalArgumentException();
                    }

                    ContentNode genre = (ContentNode)data;
                    title = Localization.getString(140);
                    subtitle = Localization.getFormattedString(51, genre.name);
                    headerLabel = Localization.getString(53);
                    headerAction = "rn1://localLib/allTracksByGenre";
                    headerItem = genre;
                    listType = 7;
                    showFilter = true;
                    list = database.getTracksOfAlbum(genre);
                    rowAction = "rn1://localLib/expandAlbum";
                } else if ("allTracksByGenre".equals(handleAction)) {
                    if (data == null) {
                        throw new IllegalArgumentException();
                    }

                    ContentNode genre = (ContentNode)data;
                    title = Localization.getString(140);
                    subtitle = Localization.getFormattedString(143, genre.name);
                    listType = 8;
                    showFilter = true;
                    // The rows of this list play directly, and the list has no header action.
                    list = database.getChildrenOf(genre);
                    rowAction = "rn1://localLib/play";
                } else if ("play".equals(handleAction)) {
                    if (data == null) {
                        throw new IllegalArgumentException();
                    }

                    this.playTrack(view, (ContentNode)data);
                } else if (handleAction.startsWith("resume/ask")) {
                    // The payload is stored so that the prompt's two choices can act on it later.
                    this.resumeTrack = (ContentNode)data;
                    showResumePrompt();
                } else if (handleAction.startsWith("resume/resume")) {
                    // The pending-downloads action is stored through putDefault before the stored
                    // track is queued. The "showPlayer" branch only queues the track.
                    this.errorHandler.putDefault("rn1://downloads/startPending", null);
                    this.queueTrack(view, this.resumeTrack);
                } else if ("showPlayer".equals(handleAction)) {
                    this.queueTrack(view, this.resumeTrack);
                } else if ("delete".equals(handleAction)) {
                    // An unconfirmed delete goes through the confirmation check in deleteTrack.
                    this.deleteTrack(view, (ContentNode)data, false, false);
                } else if (handleAction.startsWith("deleteTrack")) {
                    this.deleteTrackById(view, handleAction);
                } else if ("deleteConfirmed".equals(handleAction)) {
                    // The user confirmed the delete, so filtered tracks are included.
                    this.deleteTrack(view, (ContentNode)data, true, true);
                } else if ("deleteNonDrm".equals(handleAction)) {
                    // The user confirmed, but filtered tracks are kept.
                    this.deleteTrack(view, (ContentNode)data, true, false);
                } else if ("Clear".equals(handleAction)) {
                    database.reload();
                } else if ("redownload".equals(handleAction)) {
                    // The payload must be a Vector of track nodes.
                    this.redownloadTracks((Vector)data);
                } else if ("clearRadeas".equals(handleAction)) {
                    database.clearHidden();
                } else if ("clearBookmarked".equals(handleAction)) {
                    database.clearMarked();
                } else if ("pcmpSideload".equals(handleAction)) {
                    LibrarySync.start(0, true);
                } else if ("pcmpStartupSideload".equals(handleAction)) {
                    // The startup variant passes false where the manual one passes true. It also
                    // records "startupActionDone" through putDefault.
                    LibrarySync.start(0, false);
                    this.errorHandler.putDefault("startupActionDone", null);
                } else if ("wapSideload".equals(handleAction)) {
                    LibrarySync.start(1, true);
                } else if ("scanDrive".equals(handleAction)) {
                    LibrarySync.start(2, true);
                } else if ("refreshLibrary".equals(handleAction)) {
                    LibrarySync.start(false, null, null, true);
                } else if ("cancelScan".equals(handleAction)) {
                    LibrarySync.stop();
                } else if ("cancelFilter".equals(handleAction)) {
                    this.clearFilterSearch();
                } else if ("homepage".equals(handleAction)) {
                    // Showing the homepage also runs the one-time database location check.
                    this.showHomepage(view);
                    this.syncDbLocation();
                } else if ("event://browserGoingOnline".equals(handleAction)) {
                    this.onBrowserOnline();
                } else if ("myLibrary".equals(handleAction)) {
                    this.showMyLibrary(view);
                } else if ("shufflePlayAll".equals(handleAction)) {
                    // Shuffle is turned on before playback starts. The full album tree is tagged
                    // with the allTracks URL, and playback begins at the first child that has a
                    // track id but no download record, or at 0.
                    this.player.setShuffle(true);
                    ContentNode allTracks;
                    (allTracks = database.buildAlbumTree()).setValue(65574, "rn1://localLib/allTracks");
                    this.player.playTrack(allTracks, firstMissingTrackIndex(database, allTracks), allTracks.id, false);
                    this.showNowPlaying(view, database.getHistoryTrack(this.player.getCurrentTrack().id));
                } else if ("nowPlaying".equals(handleAction)) {
                    int playbackMode;
                    // In mode 0 the local now-playing page is shown. In modes 1 and 2 the current
                    // track's server URL from trackUrl is opened instead. Any other mode does
                    // nothing.
                    if ((playbackMode = this.player.getPlaybackMode()) == 0) {
                        this.showNowPlaying(view, (ContentNode)data);
                    } else if (playbackMode == 1 || playbackMode == 2) {
                        view.setNameAndData(trackUrl(this.player.getCurrentTrack()), null);
                    }
                } else if ("settings".equals(handleAction)) {
                    this.showSettings(view);
                } else if ("repeat".equals(handleAction)) {
                    RadioItem option = (RadioItem)data;
                    // Repeat and shuffle follow the radio item's selected state, and a repaint
                    // then shows the change.
                    this.player.setRepeat(option.selected);
                    this.errorHandler.requestRepaint();
                } else if ("shuffle".equals(handleAction)) {
                    RadioItem option = (RadioItem)data;
                    this.player.setShuffle(option.selected);
                    this.errorHandler.requestRepaint();
                } else if ("updateMyLibrary".equals(handleAction)) {
                    this.refreshMyLibrary(view);
                } else if ("allTracksOfArtist".equals(handleAction)) {
                    if (data == null) {
                        throw new IllegalArgumentException();
                    }

                    ContentNode artist = (ContentNode)data;
                    (list = database.getArtistChildren(artist)).setValue(65574, "rn1://localLib/allTracksOfArtist");
                    list.setValue(65575, artist);
                    rowAction = "rn1://localLib/play";
                    title = Localization.getString(61);
                    subtitle = artist.name;
                    showFilter = true;
                    listType = 3;
                } else if ("about".equals(handleAction)) {
                    // The about page is rebuilt on every request from the current store-mode
                    // setting.
                    view.play(buildAboutScreen(), "rn1://localLib/about");
                } else if ("askSetupNewPhone".equals(handleAction)) {
                    view.setNameAndData(settings.get("server.setup.phone.address"), null);
                } else if (handleAction.startsWith("setupNewPhone")) {
                    LibrarySync.start(false, handleAction, this.errorHandler, true);
                } else if ("switchToFullClient".equals(handleAction)) {
                    settings.setBoolean("mode.store", false);
                } else if ("switchToStoreOnly".equals(handleAction)) {
                    settings.setBoolean("mode.store", true);
                } else if ("addToPlaylist".equals(handleAction)) {
                    // The mobile playlist is sorted, gets the database track for the payload's id,
                    // and is refreshed. If the visible page is a track list, its playlist button
                    // is refreshed as well.
                    ContentNode playlist = getMobilePlaylist();
                    database.sortChildren(playlist);
                    playlist.addChild(database.getTrack(((ContentNode)data).id, true));
                    database.refreshPlaylist(playlist);
                    PageViewer page;
                    ListPanel current;
                    // Only a TrackListScreen shown as the current page of a PageViewer is updated.
                    if ((page = this.errorHandler.currentPage) instanceof PageViewer && (current = page.getCurrentPage()) instanceof TrackListScreen) {
                        ((TrackListScreen)current).refreshPlaylistButton(database);
                    }
                } else if ("editPlaylist".equals(handleAction)) {
                    this.showEditPlaylist(view, database);
                } else if ("editPlaylistAdd".equals(handleAction)) {
                    this.showEditPlaylistAdd(database, database.buildAlbumTree(), view);
                } else if ("editPlaylistRemove".equals(handleAction)) {
                    showRemoveFromPlaylist(view, database);
                } else if ("editPlaylistRemoveAll".equals(handleAction)) {
                    // Every child of the mobile playlist is removed before it is refreshed and the
                    // edit page is shown again.
                    ContentNode playlist = getMobilePlaylist();
                    database.sortChildren(playlist);
                    playlist.clearChildren();
                    database.refreshPlaylist(playlist);
                    view.setPreview();
                    this.showEditPlaylist(view, database);
                } else if ("playlistEditDoneAdd".equals(handleAction)) {
                    // Refreshes the playlist that showEditPlaylistAdd set aside when it opened the
                    // check list.
                    database.refreshPlaylist(this.editingPlaylist);
                    view.setPreview();
                    this.showEditPlaylist(view, database);
                } else if ("playlistEditDoneRemove".equals(handleAction)) {
                    this.finishRemovingFromPlaylist(view, database);
                } else if ("memoryUsage".equals(handleAction)) {
                    showMemoryUsage(view);
                } else if ("cleanUpSettings".equals(handleAction)) {
                    showCleanUpSettings(view);
                } else if ("cleanUpOn".equals(handleAction)) {
                    setCleanupManagerEnabled(true);
                } else if ("cleanUpOff".equals(handleAction)) {
                    setCleanupManagerEnabled(false);
                } else if ("goUpHierarchically".equals(handleAction)) {
                    // The payload must be a track node; the same page choice is used after a
                    // deletion.
                    this.showAlbumOrArtistOfTrack(view, (ContentNode)data);
                }

                // The tail builds the page in a fixed order: optional banner, optional subtitle,
                // header row and rows, then an optional separator and link. A list whose children
                // vector is null gets one error row in place of the header and rows.
                if (list != null) {
                    PlaylistBuilder menu;
                    (menu = new PlaylistBuilder(getMainController())).setModel((ViewListener)this.errorHandler);
                    if (title != null) {
                        BannerItem banner;
                        (banner = new BannerItem()).title = title;
                        menu.addItem(banner);
                    }

                    if (subtitle != null) {
                        DualLabelItem subtitleItem;
                        (subtitleItem = new DualLabelItem()).addLabelKey(subtitle, 0);
                        subtitleItem.textAlignment = 4;
                        menu.addItem(subtitleItem);
                    }

                    Vector children;
                    if ((children = list.children) == null) {
                        DualLabelItem errorItem;
                        (errorItem = new DualLabelItem()).addLabelKey("Children is null", 0);
                        menu.addItem(errorItem);
                    } else {
                        menu.addMediaList(headerAction, headerLabel, headerItem, listType);
                        if (showFilter) {
                            // Only lists flagged showFilter accept typed filter input.
                            menu.setInputMode(null, null, null, this.errorHandler.appMidlet);
                        }

                        // The same action is passed for both row actions.
                        menu.addTrackRows(rowAction, rowAction, children, listType, -1);
                    }

                    if (link != null) {
                        menu.addItem(new GradientBarRenderer());
                        menu.addItem(link);
                    }

                    view.play(menu, "rn1://localLib/" + handleAction);
                }

            }
        }
    }

    /**
     * Returns the index of the first child whose value 40 is not -1 and has no download record, or
     * 0 when no child qualifies or there are no children. For children with ids -1, 5 and 9 where
     * only 9 lacks a record, the result is 2.
     */
    private static int firstMissingTrackIndex(MediaDatabase database, ContentNode parent) {
        Vector children;
        if ((children = parent.children) != null) {
            for(int index = 0; index < children.size(); ++index) {
                ContentNode item;
                Integer trackId;
                if ((trackId = (Integer)(item = (ContentNode)children.elementAt(index)).getValue(40)).intValue() != -1 && database.getDownload(trackId.intValue()) == null) {
                    return index;
                }
            }
        }

        return 0;
    }

    /**
     * Returns null for a null track. A root "R" and a track id 123 give "R123.csa".
     */
    private static String trackUrl(ItemData track) {
        String url = null;
        if (track != null) {
            String trackRoot = AppConfig.getInstance().get("server.root.track");
            url = trackRoot + track.id + ".csa";
        }

        return url;
    }

    /**
     * Runs only on the first homepage. With no saved location, a scanned database directory is
     * adopted if it holds a database, unless the database is in low-handle mode. A saved location
     * that differs, ignoring case, from the open one raises status 60009, again unless in
     * low-handle mode. Saved "E:/db" and open "e:/DB" count as equal.
     */
    private void syncDbLocation() {
        if (!this.homepageLoaded) {
            this.homepageLoaded = true;
            MediaDatabase database = MediaDatabase.getInstance();
            AppConfig settings;
            String savedLocation = (settings = AppConfig.getInstance()).get("db.loc");
            String openLocation = database.getPathIfOpen();
            String dbDirectory;
            if (savedLocation == null && !database.isLowHandleMode() && TextUtils.isNotEmpty(dbDirectory = StorageManager.getDbDirectory()) && hasDatabaseAt(dbDirectory)) {
                AppConfig.getInstance().put("db.loc", dbDirectory);
                savedLocation = dbDirectory;
            }

            if (savedLocation != null && !savedLocation.equalsIgnoreCase(openLocation) && !database.isLowHandleMode()) {
                this.errorHandler.handleException(new StatusException(60009));
            }

            // The open location, when there is one, overwrites the saved value, so the next check
            // compares against it.
            if (openLocation != null) {
                settings.put("db.loc", openLocation);
            }

        }
    }

    /**
     * A path holds a database when it is a directory with an entry longer than one character that
     * starts with an upper or lower case letter, other than "dbtest/" in any case. Among entries
     * "a", "DBTEST/" and "Music/", only "Music/" counts.
     */
    private static boolean hasDatabaseAt(String path) {
        FileManager file;
        (file = new FileManager()).open(path);
        if (!file.isDirectory()) {
            return false;
        } else {
            Enumeration entries = file.list();
            boolean found = false;

            while(entries.hasMoreElements()) {
                String entry;
                if ((entry = (String)entries.nextElement()).length() > 1 && (Character.isLowerCase(entry.charAt(0)) || Character.isUpperCase(entry.charAt(0))) && !entry.equalsIgnoreCase("dbtest/")) {
                    found = true;
                    break;
                }
            }

            return found;
        }
    }

    /**
     * Resets the sync cache, reloads the database and starts a sync. Text after the first '|' in
     * the action is a follow-up action; for "recover|homepage" it is "homepage". With no '|' there
     * is no follow-up.
     */
    private void recoverFromError(String action) {
        MediaDatabase database = MediaDatabase.getInstance();
        this.libraryCache.reset();
        database.reload();
        int separator;
        final String nextAction = (separator = action.indexOf(124)) >= 0 ? action.substring(separator + 1) : null;
        ImportListener listener = new ImportListener() {
            private final String target = nextAction;

            // The arguments are not read. Each notification imports playlists and then stores the
            // follow-up action through putDefault.
            public final void onSizeChanged(int first, int second) {
                MediaDatabase reloaded;
                (reloaded = MediaDatabase.getInstance()).importPlaylists();
                if (this.target != null) {
                    LocalLibraryController.this.errorHandler.putDefault(this.target, null);
                }

            }
        };
        LibrarySync.start(true, null, null, true, listener);
    }

    /**
     * The sync store is persisted first. Then, if reporting is on, the session is ended and saved.
     */
    private void onAppExit() {
        this.libraryCache.persistStore();
        if (this.reporter != null) {
            this.reporter.markSessionEnd();
            this.reporter.saveSession();
        }

    }

    /**
     * Promo data is fetched first. The session log is sent only when reporting is on.
     */
    private void onBrowserOnline() {
        this.sessionTracker.fetch();
        if (this.reporter != null) {
            this.reporter.sendLog();
        }

    }

    /**
     * Builds one request from the redownload address, then "&trackIds=" and a comma-separated list
     * of the value 40 ids of tracks that ItemFlags reports hidden. Tracks 11 (hidden), 12 and 13
     * (hidden) give address + "&trackIds=11,13". With no hidden track nothing is passed to
     * putValue.
     */
    private void redownloadTracks(Vector tracks) {
        MediaDatabase.getInstance();
        String address = AppConfig.getInstance().get("server.redownload.address");
        StringBuffer buffer = new StringBuffer();
        int size = tracks.size();
        int added = 0;
        buffer.append(address);

        for(int index = 0; index < size; ++index) {
            ContentNode track = (ContentNode)tracks.elementAt(index);
            int trackId = track.getIntegerValue(40);
            if (ItemFlags.isHidden(track)) {
                if (added > 0) {
                    buffer.append(",");
                    buffer.append(trackId);
                } else {
                    buffer.append("&trackIds=");
                    buffer.append(trackId);
                }

                ++added;
            }
        }

        if (added > 0) {
            this.errorHandler.putValue(buffer.toString(), null);
        }

    }

    /**
     * The dialog offers "resume/resume" and "showPlayer". The current overlay is popped before the
     * dialog is pushed, so the dialog replaces it.
     */
    private static void showResumePrompt() {
        ScreenManager screens = ScreenManager.getInstance();
        ScrollPanel dialog;
        (dialog = ScreenManager.createDialog()).createButton(Localization.getString(157));
        dialog.onItemChosen(new MenuItem(Localization.getString(38), "rn1://localLib/resume/resume", 10));
        dialog.onItemChosen(new MenuItem(Localization.getString(25), "rn1://localLib/showPlayer", 13));
        screens.popOverlay();
        screens.push(dialog);
    }

    private void showHomepage(PlaybackController view) {
        view.play(new MusicStoreMenu(this.sessionTracker, this.errorHandler), "rn1://localLib/homepage");
    }

    private void showSettings(PlaybackController view) {
        MainMenu menu;
        (menu = new MainMenu()).setModel((ViewListener)this.errorHandler);
        menu.pauseScroller();
        view.play(menu, "rn1://localLib/settings");
    }

    private void showMyLibrary(PlaybackController view) {
        LocalLibraryScreen screen = new LocalLibraryScreen(this.errorHandler);
        // The result is discarded, but the mobile playlist is looked up, or opened, before the
        // library page is shown.
        getMobilePlaylist();
        view.play(screen, "rn1://localLib/myLibrary");
    }

    private void launchTrackInNativePlayer(String action, MediaDatabase database) {
        this.launchNativePlayerWithTrack(AbstractRouter.extractParam(action, "trackid"), database);
    }

    /**
     * A null id, a number that does not parse, or a track missing from the history all leave url
     * null. That null is passed on to launchNativePlayer.
     */
    private void launchNativePlayerWithTrack(String trackId, MediaDatabase database) {
        String url = null;
        if (trackId != null) {
            try {
                ContentNode track;
                url = (track = database.getHistoryTrack(Integer.parseInt(trackId))).getString(24);
            } catch (Exception e) {
            }
        }

        this.launchNativePlayer(url);
    }

    /**
     * Returns without action when url is null and canUseNativePlayer is true. Otherwise
     * platformRequest is tried only if "platform.request.native.player" is on and a MIDlet is
     * present. When that is skipped or throws, ServiceException 29992 is thrown.
     */
    private void launchNativePlayer(String url) {
        if (url != null || !canUseNativePlayer()) {
            boolean usePlatformRequest = AppConfig.getInstance().getBoolean("platform.request.native.player", false);
            AppConfig.getInstance().getBoolean("content.handler.native.player", false);
            if (usePlatformRequest && this.midlet != null) {
                try {
                    this.midlet.platformRequest(url);
                    return;
                } catch (Throwable e) {
                }
            }

            throw new ServiceException(29992, "Cannot launch native player", null);
        }
    }

    /**
     * The soft-keyless flag of the device capabilities object in MIDlet slot 13 decides the
     * result.
     */
    private static boolean canUseNativePlayer() {
        DeviceCapabilities capabilities;
        return (capabilities = (DeviceCapabilities)UiTheme.getMidletItem(13)).isSoftKeyless();
    }

    /**
     * Mode -1 is the album path: a ContentNode with children is replaced by the album of its first
     * child, a childless item is used as it is, and anything else is looked up by name. Inside
     * that branch mode != -1 is false, so the lookup is always by album. A null result falls back
     * to My Library.
     */
    private void openTrackList(String action, Object data, PlaybackController view, MediaDatabase database, int mode) {
        ContentNode trackList;
        if (mode == -1) {
            if (data instanceof ContentNode) {
                trackList = (ContentNode)data;
                if (trackList.childCount() > 0) {
                    trackList = database.getAlbumOfTrack(trackList.getChild(0));
                }
            } else {
                trackList = findTrackByName(action, database, mode != -1);
            }
        } else {
            trackList = (ContentNode)data;
        }

        if (trackList == null) {
            this.showMyLibrary(view);
        } else {
            String url = "rn1://localLib/" + action;
            trackList.setValue(65574, url);
            DownloadManager2 queue = (DownloadManager2)UiTheme.getMidletItem(0);
            PlaybackMenu menu;
            (menu = new PlaybackMenu(trackList, mode, queue)).pauseScroller();
            view.play(menu, url);
        }
    }

    /**
     * Returns null when the action has no "name" parameter. Otherwise it returns the playlist or
     * the album with that name, as isPlaylist selects.
     */
    private static ContentNode findTrackByName(String action, MediaDatabase database, boolean isPlaylist) {
        String name;
        if ((name = AbstractRouter.extractParam(action, "name")) == null) {
            return null;
        } else {
            ContentNode found;
            if (isPlaylist) {
                found = database.findPlaylistByName(name);
            } else {
                found = database.findAlbum(name, false);
            }

            return found == null ? null : found;
        }
    }

    /**
     * For the add, remove and clean-up pages, group 11 is cleared and a single Done item is added.
     * The add and remove pages send their done actions, and the clean-up page sends "back". Any
     * other URL leaves the menu unchanged.
     */
    public final void handleRequest(String url, PageViewer page, MenuBase menu) {
        MenuItem doneItem = null;
        if ("rn1://localLib/editPlaylistAdd".equals(url)) {
            doneItem = new MenuItem(Localization.getString(31), "rn1://localLib/playlistEditDoneAdd", 11);
        } else if ("rn1://localLib/editPlaylistRemove".equals(url)) {
            doneItem = new MenuItem(Localization.getString(31), "rn1://localLib/playlistEditDoneRemove", 11);
        } else if ("rn1://localLib/cleanUpSettings".equals(url)) {
            doneItem = new MenuItem(Localization.getString(31), "back", 11);
        }

        if (doneItem != null) {
            menu.clearGroup(11);
            menu.addItem(doneItem);
        }
    }

    /**
     * An item of type 10503 is a leaf and counts when it is filtered or available. Any other item
     * has its children loaded and is searched depth-first, stopping at the first match.
     */
    private boolean containsDrmTrack(ContentNode item, MediaDatabase database) {
        if (item.type == 10503) {
            if (ItemFlags.isFiltered(item) || ItemFlags.isAvailable(item)) {
                return true;
            }
        } else {
            database.populateChildren(item);
            int count = item.childCount();

            for(int index = 0; index < count; ++index) {
                if (this.containsDrmTrack(item.getChild(index), database)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Parses everything after "?id=" as the track id. A missing marker, a non-numeric id or an id
     * unknown to the history ends quietly. "deleteTrack?id=17" deletes history track 17 as
     * confirmed, with filtered tracks kept.
     */
    private void deleteTrackById(PlaybackController view, String action) {
        int idStart;
        if ((idStart = action.indexOf("?id=")) > -1) {
            String idText = action.substring(idStart + 4);

            int trackId;
            try {
                trackId = Integer.parseInt(idText);
            } catch (Exception e) {
                return;
            }

            MediaDatabase database = MediaDatabase.getInstance();
            ContentNode track;
            if ((track = database.getHistoryTrack(trackId)) != null) {
                this.deleteTrack(view, track, true, false);
            }

        }
    }

    /**
     * Items of type 10001 are deleted as playlists at once. An unconfirmed delete of an item that
     * holds a filtered or available track opens a confirmation dialog. Other deletes run now, or
     * after playback leaves the item when it is playing.
     */
    private void deleteTrack(PlaybackController view, ContentNode item, boolean confirmed, boolean includeFiltered) {
        MediaDatabase database = MediaDatabase.getInstance();
        ScrollPanel dialog;
        if (item.type == 10001) {
            database.deletePlaylist(item);
            this.showAlbumOrArtistOfTrack(view, item);
        } else if (!confirmed && this.containsDrmTrack(item, database)) {
            // When "drm.delete" is off, an extra notice is placed before the main message.
            boolean drmDelete = AppConfig.getInstance().getBoolean("drm.delete", true);
            ScreenManager screens = ScreenManager.getInstance();
            (dialog = ScreenManager.createDialog()).onItemChosen(new MenuItem(Localization.getString(25), null, 13));
            StringBuffer message = new StringBuffer();
            int titleKey;
            MenuItem choice;
            // A single leaf offers one confirm choice. A group also offers "deleteNonDrm", which
            // deletes it with filtered tracks kept.
            if (item.type == 10503) {
                titleKey = 69;
                message.append("\n");
                if (!drmDelete) {
                    message.append(Localization.getString(72));
                    message.append("\n\n");
                }

                message.append(Localization.getString(70));
                (choice = new MenuItem(Localization.getString(38), "rn1://localLib/deleteConfirmed", 10)).data = item;
                dialog.onItemChosen(choice);
            } else {
                titleKey = 64;
                message.append("\n");
                if (!drmDelete) {
                    message.append(Localization.getString(67));
                    message.append("\n\n");
                }

                message.append(Localization.getString(65));
                (choice = new MenuItem(Localization.getString(27), "rn1://localLib/deleteConfirmed", 10)).data = item;
                dialog.onItemChosen(choice);
                MenuItem nonDrmChoice;
                (nonDrmChoice = new MenuItem(Localization.getString(26), "rn1://localLib/deleteNonDrm", 10)).data = item;
                dialog.onItemChosen(nonDrmChoice);
            }

            dialog.createButton(Localization.getString(titleKey));
            dialog.createUnselectedButton(message.toString());
            // The current overlay is popped before the dialog is pushed.
            screens.popOverlay();
            screens.push(dialog);
        } else {
            MediaPlayerController playback = (MediaPlayerController)UiTheme.getMidletItem(6);
            if (isPlayingFromSameSource(item, database, playback)) {
                // Deletion waits until playback of the track has stopped.
                playback.addListener(new DeleteTrackListener(this, playback, database, item, includeFiltered, view));
                // With one track or none in the player, playback stops; otherwise the player skips
                // to the next track.
                if (this.player.getTrackCount() <= 1) {
                    this.player.stopPlayback();
                } else {
                    this.player.skipNext(false);
                }
            } else {
                this.deleteTracksFromLibrary(database, item, includeFiltered);
                this.showAlbumOrArtistOfTrack(view, item);
            }
        }

    }

    /**
     * Picks the page after a deletion or a go-up: the track's album (value 65538) if it still
     * holds another track, otherwise its artist (value 65537) under the same test, otherwise My
     * Library. Only type 10503 items supply these ids. An exception in either step falls through
     * to the next step.
     */
    private void showAlbumOrArtistOfTrack(PlaybackController view, ContentNode track) {
        MediaDatabase database = MediaDatabase.getInstance();
        view.setPreview();

        try {
            Integer albumId = null;
            if (track.type == 10503) {
                albumId = track.getIntegerValue(65538);
            }

            ContentNode albums;
            ContentNode album;
            if (albumId != null && (album = (albums = database.getAlbumList()).findChildById(albumId.intValue())) != null) {
                database.populateChildren(album);
                if (hasOtherTrack(album, track) && album != null) {
                    this.handle("expandAlbum", album, view);
                    return;
                }
            }
        } catch (Exception e) {
        }

        try {
            Integer artistId = null;
            if (track.type == 10503) {
                artistId = track.getIntegerValue(65537);
            }

            ContentNode artists;
            ContentNode artist;
            if (artistId != null && hasOtherTrack(database.getArtistTracks(artistId.intValue()), track) && (artist = (artists = database.getArtistList()).findChildById(artistId.intValue())) != null) {
                this.handle("expandArtist", artist, view);
                return;
            }
        } catch (Exception e) {
        }

        this.showMyLibrary(view);
    }

    /**
     * Returns true for a parent with two or more children, or with one child whose id differs from
     * the track's. A null parent, no children, or a single child with the track's id give false.
     */
    private static boolean hasOtherTrack(ContentNode parent, ContentNode track) {
        if (parent == null) {
            return false;
        } else {
            int count;
            if ((count = parent.childCount()) > 1) {
                return true;
            } else if (count == 1) {
                ContentNode child;
                return (child = parent.getChild(0)) != null && child.id != track.id;
            } else {
                return false;
            }
        }
    }

    /**
     * Only player states 2 and 3 are checked. The item's value 24 is compared with the current
     * track's name. An item without value 24 is treated as a group, and its children's value 24
     * are compared instead.
     */
    private static boolean isPlayingFromSameSource(ContentNode item, MediaDatabase database, MediaPlayerController playback) {
        String itemUrl = (String)item.getValue(24);
        boolean playing = false;
        int state;
        if ((state = playback.getState()) == 2 || state == 3) {
            String playingName = ((PlayerController)ObjectCache.get(5)).getCurrentTrack().getName();
            if (itemUrl == null) {
                database.populateChildren(item);
                int count = item.childCount();

                for(int index = 0; index < count; ++index) {
                    ContentNode child;
                    if (playingName.equals((String)(child = item.getChild(index)).getValue(24))) {
                        playing = true;
                        break;
                    }
                }
            } else {
                playing = itemUrl.equals(playingName);
            }
        }

        return playing;
    }

    /**
     * Returns the sum of what removeTracks reports for the tracks it deletes. Filtered tracks are
     * skipped unless includeFiltered is set. A group's direct children are each tried even after a
     * failure, and only the first exception is kept. Any failure is reported as status 69999, and
     * the sum reached so far is still returned.
     */
    public final long deleteTracksFromLibrary(MediaDatabase database, ContentNode item, boolean includeFiltered) {
        long freed = 0L;

        try {
            if (item.type == 10503) {
                if (includeFiltered || !ItemFlags.isFiltered(item)) {
                    freed += deleteSingleTrack(database, item);
                }
            } else {
                Exception firstError = null;
                database.populateChildren(item);
                int count = item.childCount();

                for(int index = 0; index < count; ++index) {
                    ContentNode child = item.getChild(index);
                    if (includeFiltered || !ItemFlags.isFiltered(child)) {
                        try {
                            freed += deleteSingleTrack(database, child);
                        } catch (Exception e) {
                            if (firstError == null) {
                                firstError = e;
                            }
                        }
                    }
                }

                if (firstError != null) {
                    throw firstError;
                }
            }
        } catch (Exception e) {
            this.errorHandler.handleException(new StatusException(69999));
        }

        PageViewer page;
        ListPanel current;
        // Afterwards hasSelectableAfter is called on a visible track list page.
        if ((page = this.errorHandler.currentPage) instanceof PageViewer && (current = page.getCurrentPage()) instanceof TrackListScreen) {
            ((TrackListScreen)current).hasSelectableAfter();
        }

        return freed;
    }

    /**
     * If the track has a download record and the queue holds its task (id in value 65569), the
     * task is removed and the record dropped, with failures there ignored. The file is deleted
     * unless the track is filtered and "drm.delete" is off.
     */
    private static long deleteSingleTrack(MediaDatabase database, ContentNode track) {
        ContentNode download;
        if ((download = database.getDownload(track.getIntegerValue(40).intValue())) != null) {
            DownloadManager2 queue = (DownloadManager2)UiTheme.getMidletItem(0);
            DownloadTask task;
            if ((task = queue.findTaskById(((Long)download.getValue(65569)).longValue())) != null) {
                try {
                    queue.remove(task, false);
                    database.removeDownload(download);
                } catch (Exception e) {
                }
            }
        }

        boolean deleteFile = true;
        if (ItemFlags.isFiltered(track)) {
            deleteFile = AppConfig.getInstance().getBoolean("drm.delete", true);
        }

        Vector tracks;
        (tracks = new Vector()).addElement(track);
        return database.removeTracks(tracks, false, deleteFile);
    }

    /**
     * Matches siblings by id rather than by identity and returns the first match. Returns -1 when
     * the item has no parent or no sibling matches.
     */
    private static int indexInParent(ContentNode item) {
        ContentNode parent;
        if ((parent = item.parent) == null) {
            return -1;
        } else {
            Vector siblings = parent.children;
            int id = item.id;

            for(int index = 0; index < siblings.size(); ++index) {
                if (((ContentNode)siblings.elementAt(index)).id == id) {
                    return index;
                }
            }

            return -1;
        }
    }

    /**
     * When player state is 2 and CURRENT_TRACK_ID equals the track's id, only the now-playing page
     * is shown. When a download task already exists for the track, the user is asked to resume.
     * Otherwise the track is queued.
     */
    private void playTrack(PlaybackController view, ContentNode track) {
        MediaPlayerController playback;
        Integer currentId;
        if ((playback = (MediaPlayerController)UiTheme.getMidletItem(6)).getState() == 2 && (currentId = (Integer)UiTheme.getObject("CURRENT_TRACK_ID")) != null && currentId.intValue() == track.id) {
            this.showNowPlaying(view, track);
        } else if (isAlreadyQueued(track)) {
            this.handle("resume/ask", track, view);
        } else {
            this.queueTrack(view, track);
        }
    }

    /**
     * The track must have a parent. The parent list is played from the track's position, and the
     * parent's id is passed as the list id.
     */
    private void queueTrack(PlaybackController view, ContentNode track) {
        this.showNowPlaying(view, track);
        ContentNode parent = track.parent;
        int index = indexInParent(track);
        this.player.playTrack(parent, index, parent.id, false);
    }

    private void showNowPlaying(PlaybackController view, ContentNode track) {
        if (this.nowPlayingScreen == null) {
            // The screen uses the shared download queue and gets its banner only here, when it is
            // first built.
            this.nowPlayingScreen = new TrackListScreen(getMainController());
            this.nowPlayingScreen.setModel((ViewListener)this.errorHandler);
            this.nowPlayingScreen.pauseScroller();
            BannerItem banner;
            (banner = new BannerItem()).title = Localization.getString(173);
            this.nowPlayingScreen.addItem(banner);
        }

        view.play(this.nowPlayingScreen, "rn1://localLib/nowPlaying");
    }

    private static DownloadManager2 getMainController() {
        return (DownloadManager2)UiTheme.getMidletItem(0);
    }

    /**
     * True when the download queue holds a task for the track's value 40 id.
     */
    private static boolean isAlreadyQueued(ContentNode track) {
        // The track's value 40 must be set, because intValue is called on it.
        return getMainController().findTaskByKey(track.getIntegerValue(40).intValue()) != null;
    }

    private void clearFilterSearch() {
        PageViewer page;
        ListPanel current;
        // The current page cancels its filter input.
        if ((page = this.errorHandler.currentPage) instanceof PageViewer && (current = page.getCurrentPage()) instanceof ListPanel) {
            current.cancelInput();
        }

    }

    /**
     * If there is a current page, the scroller of a visible library page is paused and library
     * pages are popped from history. With no current page, or one with an empty label, the
     * homepage is shown.
     */
    private void refreshMyLibrary(PlaybackController view) {
        PageViewer page;
        if ((page = this.errorHandler.currentPage) instanceof PageViewer) {
            ListPanel current;
            if ((current = page.getCurrentPage()) instanceof LocalLibraryScreen) {
                ((LocalLibraryScreen)current).pauseScroller();
            }

            this.popLibraryPages();
        }

        if (page == null || !TextUtils.isNotEmpty(page.getLabel())) {
            this.handle("homepage", null, view);
        }

    }

    private void showAlbumTracks(ContentNode tracks, PlaybackController view) {
        if (tracks != null && tracks.children != null) {
            tracks.setValue(65574, "rn1://localLib/allTracks");
            TrackRowRenderer renderer;
            (renderer = new TrackRowRenderer()).normalImage = ImageCache.loadImage(60);
            renderer.focusedImage = ImageCache.loadImage(59);
            RendererList listView = new RendererList(renderer);
            listView.setItems(tracks.children);
            listView.label = "rn1://localLib/play";
            BannerItem banner;
            (banner = new BannerItem()).title = Localization.getString(53);
            listView.addItem(banner);
            listView.setInputMode(null, null, null, this.errorHandler.appMidlet);
            view.play(listView, "rn1://localLib/allTracks");
        }

    }

    /**
     * Store mode, on by default, selects text key 187; key 186 is used otherwise. Items are added
     * in the order banner, logo, description, about link, version.
     */
    private static ListPanel buildAboutScreen() {
        AppConfig settings;
        boolean storeMode = (settings = AppConfig.getInstance()).getBoolean("mode.store", true);
        PlaylistBuilder menu = new PlaylistBuilder((DownloadManager2)null);
        ImageItem logo;
        (logo = new ImageItem(ImageCache.loadImage(29))).alignment4 = 1;
        MenuRow description = new MenuRow(menu);
        if (!storeMode) {
            description.addLabelKey(Localization.getString(186), 0);
        } else {
            description.addLabelKey(Localization.getString(187), 0);
        }

        description.spacing = 0;
        TwoLineItem aboutLink = PlaylistBuilder.createItem(settings.get("server.about.address"), 56, 55, Localization.getString(185));
        MenuRow version;
        (version = new MenuRow(menu)).addLabelKey(Localization.getString(189) + " " + UiTheme.getVersion(), 0);
        BannerItem banner;
        (banner = new BannerItem()).title = Localization.getString(188);
        menu.addItem(banner);
        menu.addItem(logo);
        menu.addItem(description);
        menu.addItem(aboutLink);
        menu.addItem(version);
        return menu;
    }

    /**
     * Looks up the playlist by its fixed internal name, then by the localized name. Only when both
     * lookups fail is one opened under the internal name.
     */
    public static ContentNode getMobilePlaylist() {
        MediaDatabase database = MediaDatabase.getInstance();
        ContentNode playlist;
        if ((playlist = database.findPlaylistByName("\r\n_MOBILE_PLAYLIST_\b")) != null) {
            return playlist;
        } else {
            ContentNode namedPlaylist;
            if ((namedPlaylist = database.findPlaylistByName(Localization.getString(89))) != null) {
                return namedPlaylist;
            } else {
                return database.openPlaylist("\r\n_MOBILE_PLAYLIST_\b");
            }
        }
    }

    /**
     * Shows the whole library as check rows. The CheckRenderer gets the mobile playlist's sorted
     * tracks, plus a copy of them as its marked set. Nothing is shown when the source tree or its
     * children vector is null.
     */
    private void showEditPlaylistAdd(MediaDatabase database, ContentNode source, PlaybackController view) {
        if (source != null && source.children != null) {
            ContentNode playlist = getMobilePlaylist();
            Vector tracks = null;
            ContentNode sorted;
            if ((sorted = database.sortChildren(playlist)) != null && sorted.childCount() > 0) {
                tracks = sorted.children;
            }

            if (tracks == null) {
                // Adding and removing a placeholder makes the playlist create its children vector.
                ContentNode placeholder = new ContentNode(0);
                playlist.addChild(placeholder);
                playlist.removeChild(placeholder);
                tracks = playlist.children;
            }

            this.editingPlaylist = playlist;
            CheckRenderer renderer;
            (renderer = new CheckRenderer(tracks)).marked = copyVector(tracks);
            ImageCache.loadImage(60);
            ImageCache.loadImage(59);
            renderer.stateMask = 0;
            RendererList list;
            (list = new RendererList(renderer)).renderer = renderer;
            DualLabelItem hint = new DualLabelItem();
            hint.textAlignment = 1;
            hint.addLabelKey(Localization.getString(119), 0);
            list.addItem(hint);
            list.setItems(source.children);
            BannerItem banner;
            (banner = new BannerItem()).title = Localization.getString(53);
            list.addItem(banner);
            list.setInputMode(null, null, null, this.errorHandler.appMidlet);
            view.markPrepared();
            view.play(list, "rn1://localLib/editPlaylistAdd");
        }

    }

    /**
     * Shallow copy: the copy holds the same element objects in a new vector of the same size.
     */
    private static Vector copyVector(Vector source) {
        int size = source.size();
        Vector copy = new Vector(size);

        for(int index = 0; index < size; ++index) {
            copy.addElement(source.elementAt(index));
        }

        return copy;
    }

    /**
     * The editable mobile playlist entry comes first, then the stored playlists; the mobile
     * playlist's id is passed to addTrackRows. A second separator is added only when at least one
     * row was added. The three auto playlists follow.
     */
    private void showPlaylists(PlaybackController view, MediaDatabase database) {
        PlaylistBuilder menu = new PlaylistBuilder(getMainController());
        BannerItem banner;
        (banner = new BannerItem()).title = Localization.getString(111);
        menu.addItem(banner);
        String rowAction = "rn1://localLib/expandPlaylist";
        TwoLineItem mobilePlaylistItem;
        (mobilePlaylistItem = new TwoLineItem()).setStyle(95);
        mobilePlaylistItem.setValueStyle(96);
        mobilePlaylistItem.addLabelKey(Localization.getString(89), 0);
        mobilePlaylistItem.setName("rn1://localLib/editPlaylist");
        menu.addItem(mobilePlaylistItem);
        menu.addItem(new GradientBarRenderer());
        if (menu.addTrackRows(rowAction, null, database.getPlaylists().children, 4, getMobilePlaylist().id) > 0) {
            menu.addItem(new GradientBarRenderer());
        }

        addAutoPlaylistItem(menu, 90, 123, 10512);
        addAutoPlaylistItem(menu, 105, 127, 10510);
        addAutoPlaylistItem(menu, 104, 125, 10511);
        view.play(menu, "rn1://localLib/playlists");
    }

    /**
     * The value style is always commandId + 1, so 123 gives 124. The playlist type is stored as an
     * Integer in userData; expandAutoPlaylist casts its payload to Integer.
     */
    private static void addAutoPlaylistItem(PlaylistBuilder list, int labelKey, int commandId, int playlistType) {
        TwoLineItem item;
        (item = new TwoLineItem()).setStyle(commandId);
        item.setValueStyle(commandId + 1);
        item.addLabelKey(Localization.getString(labelKey), 0);
        item.setName("rn1://localLib/expandAutoPlaylist");
        item.userData = new Integer(playlistType);
        list.addItem(item);
    }

    /**
     * An empty children vector is treated like a missing one: no track rows, and a locked
     * empty-state row in place of the remove entry. The sorted playlist is tagged with the
     * editPlaylist URL.
     */
    private void showEditPlaylist(PlaybackController view, MediaDatabase database) {
        PlaylistBuilder menu = new PlaylistBuilder(getMainController());
        BannerItem banner;
        (banner = new BannerItem()).title = Localization.getString(141);
        menu.addItem(banner);
        DualLabelItem heading = new DualLabelItem();
        heading.textAlignment = 1;
        heading.addLabelKey(Localization.getString(89), 0);
        menu.addItem(heading);
        menu.addItem(new GradientBarRenderer());
        Vector tracks = null;
        ContentNode playlist;
        if ((playlist = database.sortChildren(getMobilePlaylist())) != null) {
            if ((tracks = playlist.children) != null && tracks.size() == 0) {
                tracks = null;
            }

            playlist.setValue(65574, "rn1://localLib/editPlaylist");
        }

        if (tracks != null) {
            menu.addTrackRows("rn1://localLib/play", "rn1://localLib/play", tracks, 5, -1);
            menu.addItem(new GradientBarRenderer());
        }

        TwoLineItem addItem;
        (addItem = new TwoLineItem()).setStyle(76);
        addItem.setValueStyle(75);
        addItem.addLabelKey(Localization.getString(46), 0);
        addItem.setName("rn1://localLib/editPlaylistAdd");
        menu.addItem(addItem);
        if (tracks == null) {
            TwoLineItem emptyItem;
            (emptyItem = new TwoLineItem()).addLabelKey(Localization.getString(102), 0);
            emptyItem.setLocked(true);
            menu.addItem(emptyItem);
        } else {
            TwoLineItem removeItem;
            (removeItem = new TwoLineItem()).setStyle(19);
            removeItem.setValueStyle(18);
            removeItem.addLabelKey(Localization.getString(117), 0);
            removeItem.setName("rn1://localLib/editPlaylistRemove");
            menu.addItem(removeItem);
        }

        view.play(menu, "rn1://localLib/editPlaylist");
    }

    /**
     * Each track becomes a numbered radio item that holds the track as userData. Track "Song" by
     * "Band" in first place reads "1 Song - Band". finishRemovingFromPlaylist reads the selected
     * items back.
     */
    private static void showRemoveFromPlaylist(PlaybackController view, MediaDatabase database) {
        PlaylistBuilder list = new PlaylistBuilder(null);
        BannerItem banner;
        (banner = new BannerItem()).title = Localization.getString(117);
        list.addItem(banner);
        DualLabelItem hint = new DualLabelItem();
        hint.textAlignment = 1;
        hint.addLabelKey(Localization.getString(120), 0);
        list.addItem(hint);
        list.addItem(new GradientBarRenderer());
        TwoLineItem removeAllItem;
        (removeAllItem = new TwoLineItem()).setStyle(19);
        removeAllItem.setValueStyle(18);
        removeAllItem.addLabelKey(Localization.getString(115), 0);
        removeAllItem.setName("rn1://localLib/editPlaylistRemoveAll");
        list.addItem(removeAllItem);
        list.addItem(new GradientBarRenderer());
        Vector tracks = null;
        ContentNode playlist;
        if ((playlist = database.sortChildren(getMobilePlaylist())) != null && (tracks = playlist.children) != null && tracks.size() == 0) {
            tracks = null;
        }

        if (tracks != null) {
            int size = tracks.size();

            for(int index = 0; index < size; ++index) {
                ContentNode track = (ContentNode)tracks.elementAt(index);
                String label = index + 1 + " " + formatTrackLabel(track);
                RadioItem option;
                (option = new RadioItem()).userData = track;
                option.addLabelKey(label, 0);
                option.flags = 1;
                list.addItem(option);
            }
        }

        view.markPrepared();
        view.play(list, "rn1://localLib/editPlaylistRemove");
    }

    /**
     * The current page must be the PlaylistBuilder from showRemoveFromPlaylist, because it is cast
     * without a check. The node returned by getValue of each selected radio item is removed from
     * the mobile playlist. The playlist is then refreshed and the edit page shown again.
     */
    private void finishRemovingFromPlaylist(PlaybackController view, MediaDatabase database) {
        ContentNode playlist = getMobilePlaylist();
        database.sortChildren(playlist);
        PlaylistBuilder list;
        int count = (list = (PlaylistBuilder)this.errorHandler.currentPage.getCurrentPage()).size();

        for(int index = 0; index < count; ++index) {
            Object entry;
            if ((entry = list.getItem(index)) instanceof RadioItem) {
                RadioItem option = (RadioItem)entry;
                if (option.selected) {
                    playlist.removeChild((ContentNode)option.getValue());
                }
            }
        }

        view.setPreview();
        database.refreshPlaylist(playlist);
        this.showEditPlaylist(view, database);
    }

    private static void showMemoryUsage(PlaybackController view) {
        StatusScreen screen;
        (screen = new StatusScreen()).pauseScroller();
        view.play(screen, "rn1://localLib/memoryUsage");
    }

    private static void setCleanupManagerEnabled(boolean enabled) {
        AppConfig.getInstance().setBoolean("enable.cleanup.manager", enabled);
    }

    /**
     * Both radio items are added to one group vector. The stored setting, off by default, picks
     * which one starts selected, and each item's name sends "cleanUpOn" or "cleanUpOff".
     */
    private static void showCleanUpSettings(PlaybackController view) {
        PlaylistBuilder menu = new PlaylistBuilder((DownloadManager2)null);
        BannerItem banner;
        (banner = new BannerItem()).title = Localization.getString(132);
        menu.addItem(banner);
        MemoryUsageItem usage = new MemoryUsageItem();
        menu.addItem(usage.buildDetail());
        menu.addItem(usage);
        menu.addItem(new GradientBarRenderer());
        DualLabelItem description = new DualLabelItem();
        description.maxLines = 15;
        description.addLabelKey(Localization.getString(128), 0);
        menu.addItem(description);
        RadioItem offOption;
        (offOption = new RadioItem()).addLabelKey(Localization.getString(130), 0);
        RadioItem onOption;
        (onOption = new RadioItem()).addLabelKey(Localization.getString(131), 0);
        onOption.flags = 18;
        offOption.flags = 18;
        Vector group = new Vector();
        offOption.addToGroup(group);
        onOption.addToGroup(group);
        menu.addItem(offOption);
        menu.addItem(onOption);
        boolean enabled;
        if (enabled = AppConfig.getInstance().getBoolean("enable.cleanup.manager", false)) {
            onOption.setSelected(true);
        } else {
            offOption.setSelected(true);
        }

        onOption.setName("rn1://localLib/cleanUpOn");
        offOption.setName("rn1://localLib/cleanUpOff");
        menu.addTextRow(129);
        view.play(menu, "rn1://localLib/cleanUpSettings");
    }

    /**
     * Walks history from newest to oldest and destroys busy pages whose label starts with the
     * library prefix. It stops at the first page that is not busy. Entries that are not
     * PageViewers are skipped.
     */
    private void popLibraryPages() {
        Vector history;
        int size = (history = this.errorHandler.history).size();

        for(int index = size - 1; index >= 0; --index) {
            Object entry;
            if ((entry = history.elementAt(index)) instanceof PageViewer) {
                PageViewer page;
                if (!(page = (PageViewer)entry).busy) {
                    return;
                }

                if (page.label.startsWith("rn1://localLib/")) {
                    page.destroy();
                }
            }
        }

    }

    /**
     * Uses the same newest-first walk, stopping at the first page that is not busy. Each busy
     * page's current page that implements ItemUpdateListener receives the change.
     */
    public final void updateRecord(ContentNode item, int change) {
        Vector history;
        int size = (history = this.errorHandler.history).size();

        for(int index = size - 1; index >= 0; --index) {
            Object entry;
            if ((entry = history.elementAt(index)) instanceof PageViewer) {
                PageViewer page;
                if (!(page = (PageViewer)entry).busy) {
                    return;
                }

                ListPanel current;
                if ((current = page.getCurrentPage()) instanceof ItemUpdateListener) {
                    ItemUpdateListener listener = (ItemUpdateListener)current;
                    listener.updateRecord(item, change);
                }
            }
        }

    }

    /**
     * The label is cached in value 65573 on first use. Name "Song" and value 7 "Band" give "Song -
     * Band". Without a name the label is " - Band", and with neither value it is an empty string.
     */
    public static String formatTrackLabel(ContentNode track) {
        String cached;
        if ((cached = (String)track.getValue(65573)) != null) {
            return cached;
        } else {
            String name = track.name;
            StringBuffer buffer = new StringBuffer();
            if (TextUtils.isNotEmpty(name)) {
                buffer.append(name);
            }

            String artist;
            if (TextUtils.isNotEmpty(artist = (String)track.getValue(7))) {
                buffer.append(" - ");
                buffer.append(artist);
            }

            track.setValue(65573, buffer.toString());
            return (String)track.getValue(65573);
        }
    }

    /**
     * Only event 102 is handled, by popping library pages from history.
     */
    public final void onEvent(int msgId, Flag source, Object arg1, Object arg2) {
        switch (msgId) {
            case 102:
                this.popLibraryPages();
                break;
            default:
                break;
        }
    }

    /**
     * Static entry point that lets DeleteTrackListener reach the private page choice after its
     * deletion.
     */
    public static void showTrackDetails(LocalLibraryController controller, PlaybackController view, ContentNode track) {
        controller.showAlbumOrArtistOfTrack(view, track);
    }

    /**
     * A list page whose rows are drawn by a renderer: each node of setItems becomes a row that the
     * renderer paints, and selecting a row sends label with the node. When renderer is set, the
     * keys it takes toggle the row's node.
     */
    private static final class RendererList extends PlaylistBuilder {
        public CheckRenderer renderer;
        public String label;
        private final ItemRenderer itemRenderer;

        public RendererList(ItemRenderer itemRenderer) {
            super((DownloadManager2)null);
            this.itemRenderer = itemRenderer;
        }

        /**
         * Each node becomes one RendererRow appended after any items already in the list, such as
         * a hint row.
         */
        public final void setItems(Vector nodes) {
            for(int index = 0; index < nodes.size(); ++index) {
                this.addItem(new RendererRow(this, nodes.elementAt(index)));
            }

        }
    }

    /**
     * One node of a RendererList. The renderer draws the whole row, background included, at the
     * row height it sets, and describes the node for the filter.
     */
    private static final class RendererRow extends ListItem2 {
        private final RendererList list;
        private final Object node;

        public RendererRow(RendererList list, Object node) {
            this.list = list;
            this.node = node;
            this.alignment = 5;
            this.addLabelKey(list.itemRenderer.describe(node), 0);
        }

        public final String getContent() {
            return null;
        }

        /**
         * The renderer is laid out with the width and the list's label, and its getCount becomes
         * the row height.
         */
        public final void arrange(int width, int extra, LayoutContext context) {
            this.list.itemRenderer.handleAction(width, this.list.label, null, context);
            this.height = this.list.itemRenderer.getCount();
        }

        public final void paintContent(Graphics g, int x, int y, int extra, boolean selected) {
            this.list.itemRenderer.paintItem(this.node, g, x, y, extra, selected);
        }

        public final String getName() {
            return this.list.label;
        }

        public final Object getValue() {
            return this.node;
        }

        public final boolean isSelectable() {
            return this.list.itemRenderer.isSelectable(this.node);
        }

        /**
         * The key is consumed only when the list has a CheckRenderer and that renderer toggles the
         * node. The parent then repaints. Otherwise the key passes on.
         */
        public final boolean handleEvent(int key, int state) {
            if (this.list.renderer != null && this.list.renderer.toggleSelection(this.node, key, state)) {
                if (this.parent != null) {
                    this.parent.requestRepaint();
                }

                return true;
            }

            return false;
        }
    }
}
