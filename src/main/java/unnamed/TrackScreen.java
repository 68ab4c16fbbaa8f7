/*
 * Shows one track's details and actions, and keeps them in step with the player and the download
 * manager. onTitleChanged picks the track and its list, either from the player or from a library
 * lookup by the "oid" parameter. setTrack then reads the list's metadata from its queue under keys
 * 10001 to 10003 and runs every update method to show or hide the menu items built once in onLoad.
 * Player and download events are handed to BaseMidlet.callSerially. Deleting the playing track is
 * put off until the player reports event 606.
 */
package unnamed;

import java.util.Vector;

/**
 * Acts as command handler for its own menu items (updateEnabled/handleCommand), as dialog listener
 * for the delete confirmation, and as listener on both the player and the download manager while
 * shown.
 */
public final class TrackScreen extends BrowserMenuScreen implements EventHandler, PlayerListener2 {
    /**
     * Taken from ObjectCache slot 6 and read only in onShow, to save the media time when the
     * screen is hidden.
     */
    private final MediaPlayerController mediaPlayer;
    private PlayerController player;
    private DownloadManager2 downloads;
    private MediaStore library;

    private ItemData track;
    private PlaylistSource trackList;
    /**
     * trackId, trackTitle and trackType mirror the queue keys 10002, 10001 and 10003 of trackList;
     * trackTitle holds the URL of the list, not a song name.
     */
    private int trackId = -1;
    private String trackTitle = null;
    private String trackType;
    /**
     * Resume point passed to playTrack; it is reset to 0 whenever a different track is set, so it
     * only carries over for the same track.
     */
    private long position;

    /**
     * When true, the next onShow starts playback instead of only refreshing, and clears the flag
     * before doing so, so it fires once per set.
     */
    public volatile boolean reloadPending;


    /**
     * Created in onLoad; being non-null is also the guard that stops onLoad from building the menu
     * twice.
     */
    private TitledItemPanel infoPanel;


    /**
     * All items below are created hidden in onLoad; the update methods called from setTrack decide
     * which ones become visible.
     */
    private ChoiceItem trackMenu;
    private TextLabel downloadsLabel;
    private DialogScreen downloadItem;
    private ArrowButton deleteItem;
    private DialogScreen relatedItem;
    private DialogScreen artistItem;
    private DialogScreen tracklistItem;
    private DialogScreen playlistItem;
    private DividerItem trackSeparator;
    private DividerItem tracklistSeparator;
    private DividerItem deleteSeparator;
    


    public static String buildTrackUrl(String trackType, int trackId, int oid) {
        return "rn1://localLib/showTrack?tltype=" + trackType + "&tlid=" + trackId + "&oid=" + oid;
    }

    /**
     * Shared services are looked up by cache slot: 6 media player, 5 player controller, 0 download
     * manager, 2 media store.
     */
    public TrackScreen(String name) {
        super(name);
        mediaPlayer = (MediaPlayerController) ObjectCache.get(6);
        player = (PlayerController) ObjectCache.get(5);
        downloads = (DownloadManager2) ObjectCache.get(0);
        library = (MediaStore) ObjectCache.get(2);
        setActiveFlag(false);
    }

    /**
     * With no usable oid the screen follows the player's current track and playlist; with an oid
     * it loads that track from the library and rebuilds its list from tltype and tlid. In both
     * branches position is kept only when the new track equals the old one.
     */
    public final void onTitleChanged(String title) {
        ItemData t;

        // A missing oid yields the default -1, which selects the player branch.
        int oid = FileTypes.getIntParam(title, "oid", -1);
        if (oid < 0) {
            t = this.player.getCurrentTrack();
            if (this.track == null || !this.track.equals(t)) {
                this.position = 0;
            }

            this.track = t;
            this.trackList = this.player.getPlaylist();
            this.trackTitle = this.trackList.getQueue().getString(10001);
            this.trackId = this.trackList.getQueue().getInt(10002, -1);
            this.trackType = this.trackList.getQueue().getString(10003);
        } else {
            t = this.library.getTrack(oid, false);
            if (this.track == null || !this.track.equals(t)) {
                this.position = 0;
            }

            this.track = t;

            this.trackType = FileTypes.getParam(title, "tltype");
            this.trackId = FileTypes.getIntParam(title, "tlid", -1);
            // trackTitle must be set before createTrackList, because that method copies it into
            // the new list's queue.
            this.trackTitle= buildListUrl(this.trackType, this.trackId);
            this.trackList = createTrackList(this.trackType, this.trackId);
        }
    }

    /**
     * Maps the list type to a library source: album (a single-track wrapper when id is -1),
     * playlist by slot, all tracks, genre or artist. It then stamps the queue with title, id and
     * type under 10001 to 10003, the same keys setTrack reads, so the metadata travels with the
     * list once it is handed to the player.
     */
    private PlaylistSource createTrackList(String type, int id) {

        PlaylistSource list = null;

        if ("album".equals(type)) {
            if(id == -1) {
                // Reads this.track, so the caller has to assign the track first, as onTitleChanged
                // does.
                list = ItemList2.wrapItem(this.track);
            } else {
                list = this.library.getAlbumById(id);
            }
        } else if ("playlist".equals(type)) {
            list = this.library.getPlaylistBySlot(id);
        } else if ("allTracks".equals(type)) {
            list = ItemList2.wrapList(this.library.getAllTracks());
        } else if ("genre".equals(type)) {
            list = ItemList2.wrapList(this.library.getTracksOfGenre(this.library.getGenreById(id)));
        } else if ("artist".equals(type)) {
            list = ItemList2.wrapList(this.library.getTracksOfArtist(this.library.getArtistById(id)));
        }

        list.getQueue().put(10001, this.trackTitle);
        list.getQueue().put(10002, new Integer(this.trackId));
        list.getQueue().put(10003, this.trackType);

        return list;
    }

    /**
     * Runs its build only once, and the order of the add calls fixes the on-screen order of the
     * items. Everything starts hidden; nothing is shown until setTrack runs the update methods.
     */
    public final void onLoad() {
        if (this.infoPanel != null) {
            return;
        }
        
        this.infoPanel = createInfoPanel();

        this.downloadsLabel = new TextLabel(null);
        this.downloadsLabel.setString(Localizer.getString(196));
        this.downloadsLabel.setHidden(true);

        this.trackSeparator = addPlaceholder();
        this.trackSeparator.setHidden(true);
        // The download entry stays hidden and unselected until updateTrackMenu finds a download
        // task for the track.
        this.trackMenu = addDownloadItem(null, -1, -1L, "/Track_Unsel.png", "/Track_Sel.png", null, false);
        this.trackMenu.setHidden(true);
        this.trackMenu.setSelected(false);
        this.downloadItem = addNamedItem(null, "/download.png", "/download_Highlight.png", (short) 136);
        this.downloadItem.setHidden(true);
        this.tracklistItem = addNamedItem(null, "/view_tracklist.png", "/view_tracklist_h.png", (short) 149);
        this.tracklistItem.setHidden(true);
        this.tracklistSeparator = addPlaceholder();
        this.tracklistSeparator.setHidden(true);
        // The command strings set on playlistItem and deleteItem are the ones updateEnabled and
        // handleCommand match, with this screen as their target.
        this.playlistItem = addNamedItem("rn1://localLib/playlist&builtin=mobile", "/addToPlaylist_Unsel.png", "/addToPlaylist_Sel.png", (short) 112);
        this.playlistItem.setAction("com.altarel.mozart.track.playlist.addedit");
        this.playlistItem.setActionTarget(this);
        this.playlistItem.setHidden(true);
        this.deleteItem = addSimpleItem("/Delete_Unsel.png", "/Delete_Sel.png", 0x34, "com.altarel.mozart.track.delete", this);
        this.deleteItem.setTitle(Localizer.getString(36));
        this.deleteItem.setHidden(true);
        this.deleteSeparator = addPlaceholder();
        this.deleteSeparator.setHidden(true);
        this.artistItem = addNamedItem(null, "/Artist_Unsel.png", "/Artist_Sel.png", (short) 202);
        this.artistItem.setHidden(true);
        this.relatedItem = addNamedItem(null, "/you_may_also_like_unsel.png", "/you_may_also_like_sel.png", (short) 30);
        this.relatedItem.setHidden(true);
        addTextItem((short) 33);
    }

    /**
     * The panel is made non-focusable, flagged with relayoutPending, and added to the primary pane
     * before it is returned.
     */
    private TitledItemPanel createInfoPanel() {
        TitledItemPanel infoPanel = Widget2.getDefaultStyle().createScrollPanel();
        infoPanel.setFocusable(false);
        infoPanel.relayoutPending = true;
        addToPrimaryPane(infoPanel);
        return infoPanel;
    }

    /**
     * Both track commands are enabled only while a track is set; any other command falls through
     * to the base class.
     */
    public final boolean updateEnabled(String cmd, MenuItem2 data) {
        if ("com.altarel.mozart.track.delete" == cmd || "com.altarel.mozart.track.playlist.addedit" == cmd) {
            data.setEnabled(this.track != null);
            return true;
        }

        return super.updateEnabled(cmd, data);
    }

    /**
     * Each of the two track commands is consumed here and returns true; anything else goes to the
     * base class.
     */
    public final boolean handleCommand(String cmd, MenuItem2 data) {
        if ("com.altarel.mozart.track.delete" == cmd) {
            confirmDelete();
            return true;
        }

        if ("com.altarel.mozart.track.playlist.addedit" == cmd) {
            addToPlaylist();
            return true;
        }

        return super.handleCommand(cmd, data);
    }

    /**
     * Plain-file or special tracks get a confirmation dialog first; any other track is removed at
     * once with deleteFiles false.
     */
    private void confirmDelete() {
        boolean isLocal = this.track.isPlainFile();
        boolean isSpecial = this.track.isSpecial();
        if (isLocal || isSpecial) {
            showDeleteDialog(isSpecial);
        } else {
            removeTrack(this.track, false);
        }
    }

    /**
     * The "drm.delete" setting (default true) is passed as the dialog's data and comes back in
     * onDialogResult as the deleteFiles flag. The extra message is added only when that setting is
     * false and the track is special.
     */
    private void showDeleteDialog(boolean isSpecial) {
        boolean check = AppConfig.getInstance().getBoolean("drm.delete", true);

        Dialog dialog = Widget2.getDefaultStyle().createDialog();
        dialog.listener = this;
        dialog.setTitle(Localizer.getString(161));

        if (!check && isSpecial) {
            dialog.addMessage(Localizer.getString(189));
        }

        dialog.addMessage(Localizer.getString(170));
        dialog.addCommand(Localizer.getString(87), 4, 0);
        dialog.addCommand(Localizer.getString(88), 5, 1);
        dialog.showWithData(check ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Removes the track only when action is 0, unboxing the Boolean passed to showWithData as the
     * deleteFiles flag; the dialog is dismissed in every case.
     */
    public final void onDialogResult(Dialog dialog, int action, Object data) {
        if (action == 0) {
            boolean remove = ((Boolean)data).booleanValue();
            removeTrack(this.track, remove);
        }

        dialog.dismiss();
    }

    /**
     * A player state of 0 counts as not playing; in any other state the track is compared with the
     * player's request tag.
     */
    private static boolean isPlayingTrack(ItemData track, MediaPlayerController activePlayer) {
        int playbackState = activePlayer.getState();
        if (playbackState == 0) {
            return false;
        }
        return track.equals((ItemData) activePlayer.getRequestTag());
    }

    /**
     * A track that is in the player cannot be removed straight away. A listener is registered
     * that, on event 606, removes itself, deletes the track and navigates. The player is then
     * either moved to the next track or stopped. Any other track is removed and navigated away
     * from at once.
     */
    private void removeTrack(final ItemData track, final boolean deleteFiles) {
        final MediaPlayerController activePlayer = (MediaPlayerController) ObjectCache.get(6);

        if (isPlayingTrack(track, activePlayer)) {
            // Defer the removal until the player reports event 606 for the playing track
            activePlayer.addListener(new PlayerListener2() {
                private final MediaPlayerController playerRef;
                private final ItemData trackRef;
                private final boolean deleteRef;
                private final TrackScreen screen;
                {
                    this.screen = TrackScreen.this;
                    this.playerRef = activePlayer;
                    this.trackRef = track;
                    this.deleteRef = deleteFiles;
                }

                public final void onEvent(int event, Flag flag, Object info, Object userData) {
                    if (event == 606) {
                        // Unregistering first makes the listener act at most once.
                        this.playerRef.removeListener(this);
                        this.screen.removeFromLibrary(this.trackRef, this.deleteRef);
                        TrackScreen.forwardNavigate(this.screen, this.trackRef);
                    }
                }
            });
            // For example, with 5 tracks loaded and a state other than 3 it skips to the next
            // track; with a single track, or in state 3, it stops playback.
            if (player.getTrackCount() > 1 && activePlayer.getState() != 3) {
                player.skipNext(true);
                return;
            }
            player.stopPlayback();
            return;
        } 
        removeFromLibrary(track, deleteFiles);
        navigateToLibrary(track);
        
    }

    /**
     * Clears the browser history and rebuilds a back stack before opening a page. The track's
     * album is used if it still has entries; failing that, the albums of the artist whose name
     * matches track.artist; failing that, the library itself. In the first two cases the stack is
     * homepage then library; in the last it is homepage only.
     */
    private void navigateToLibrary(ItemData track) {
        MediaStore library = (MediaStore) ObjectCache.get(2);
        BrowserController browserCtrl = this.host;
        browserCtrl.clearHistory(true);

        int albumId = track.parentId;
        ItemRecord album = library.getAlbumByParentId(albumId);
        // The album is used only while it still has at least one entry, since the deleted track
        // may have been its last one.
        if (album != null && album.getSize() > 0) {
            browserCtrl.pushHistory(UrlBuilder.getHomepageUrl());
            browserCtrl.pushHistory("rn1://localLib/myLibrary");
            browserCtrl.queueRequest(AlbumScreen.getAlbumSidUri(albumId), null, 1);
            return;
        }

        String artistName = track.artist;
        Vector artists = library.getArtists();
        Vector albums = null;
        int artistId = -1;
        // Matches track.artist by name, scanning from the end, so the last entry with that
        // name wins.
        for (int i = artists.size() - 1; i >= 0; --i) {
            ProtoObject artist = (ProtoObject) artists.elementAt(i);
            if (artistName != null && artistName.equals(artist.name)) {
                albums = library.getAlbumsOfArtist(artist);
                artistId = artist.recordId;
                break;
            }
        }

        // Covers both no artist with that name (albums stays null) and an artist with no albums
        // left.
        if (albums == null || albums.size() <= 0) {
            browserCtrl.pushHistory(UrlBuilder.getHomepageUrl());
            browserCtrl.queueRequest("rn1://localLib/myLibrary", null, 1);
            return;
        }

        browserCtrl.pushHistory(UrlBuilder.getHomepageUrl());
        browserCtrl.pushHistory("rn1://localLib/myLibrary");
        browserCtrl.queueRequest("rn1://localLib/artistAlbums&oid=" + artistId, null, 1);
    }

    /**
     * Any download entry for the track is found by its id; its task is looked up by
     * desc.lastModified, removed from the manager, and the descriptor is added again; exceptions
     * there are ignored. The track is then deleted from the store. A failure there is reported
     * through onError with code 69999 and leaves the return value at 0.
     */
    public final long removeFromLibrary(ItemData track, boolean deleteFiles) {
        DownloadManager2 downloadManager = (DownloadManager2) ObjectCache.get(0);
        long startTime = 0L;

        DownloadState desc = downloadManager.getItem(track.id);
        if (desc != null) {
            DownloadTask task = downloadManager.findTaskById(desc.lastModified);
            if (task != null) {
                try {
                    downloadManager.remove(task, false);
                    downloadManager.addItem(desc);
                } catch (Exception e) {
                }
            }
        }

        try {
            // Files are removed for every non-special track, and for special ones only when
            // deleteFiles is true: special with false keeps files, special with true removes them.
            boolean removeFiles = deleteFiles || !track.isSpecial();
            Vector toRemove = new Vector();
            toRemove.addElement(track);
            startTime = this.library.deleteTracks(toRemove, false, removeFiles);
        } catch (Exception e) {
            BaseMidlet.getInstance().onError(new ErrorCodeException(69999));
        }
        return startTime;
    }

    /**
     * If the track is already in the playlist, the playlist page is opened instead of adding it
     * twice. Otherwise the track is added, the playlist is saved, and the item label is refreshed.
     */
    private void addToPlaylist() {
        ItemList playlist = findPlaylist();
        if (playlist.contains(this.track)) {
            BrowserController browser = this.host;
            browser.loadUrl("rn1://localLib/playlist&builtin=mobile", null);
            return;
        }

        playlist.add(this.track);
        this.library.savePlaylist(playlist);
        updatePlaylistItem();
    }

    /**
     * Returns the browse URL for a list type. An album with id -1 and any unknown type give null,
     * which makes updateTracklistItem hide the view-tracklist item.
     */
    private static String buildListUrl(String type, int id) {
        if ("album".equals(type)) {
            return id != -1 ? AlbumScreen.getAlbumUri(id) : null;
        }

        if ("playlist".equals(type)) {
            return PlaylistMenu.playlistUrl(id);
        }

        if ("allTracks".equals(type)) {
            return "rn1://localLib/tracks";
        }

        if ("genre".equals(type)) {
            return LibraryMenuScreen.genreTracksUrl(id);
        }

        if ("artist".equals(type)) {
            return LibraryMenuScreen.artistTracksUrl(id);
        }

        return null;
    }

    /**
     * Looks up the download task keyed by the track id and returns its request, or null when there
     * is no track or no task.
     */
    private DownloadState getDownloadedTrack() {
        DownloadState download = null;

        if (this.track == null) {
            return null;
        }

        int trackId = this.track.id;
        DownloadTask downloadTask = this.downloads.findTaskByKey((long) trackId);

        if (downloadTask != null) {
            download = downloadTask.request;
        }

        return download;
    }

    /**
     * The count is 1-based: player index 2 of 7 tracks gives "3/7"; an index of -1 or an empty
     * queue gives null.
     */
    private String getPositionText() {
        int count = this.player.getCurrentIndex() + 1;
        int total = this.player.getTrackCount();

        if (count <= 0 || total <= 0) {
            return null;
        }

        return String.valueOf(count) + "/" + String.valueOf(total);
    }

    /**
     * Central refresh. It needs onLoad to have run, since the update methods use the items built
     * there, and it needs a non-null list, since it reads getQueue. It reloads the metadata from
     * the list's queue, updates every item, and calls relayout last, after all visibility changes.
     */
    private void setTrack(ItemData track, PlaylistSource tracks) {
        if (this.track == null || !this.track.equals(track)) {
            this.position = 0;
        }

        this.track = track;
        this.trackList = tracks;
        this.trackType = this.trackList.getQueue().getString(10003);
        this.trackId = this.trackList.getQueue().getInt(10002, -1);
        this.trackTitle = this.trackList.getQueue().getString(10001);

        updateInfoPanel();
        updatePlaylistItem();
        updateTrackMenu();
        updateDownloadItem();
        updateTracklistItem();
        updateArtistItem();
        updateRelatedItem();
        updateDownloadsVisibility();
        updateDeleteItem();
        relayout();
    }

    /**
     * With no playlist, or with the track not in it, the item shows string 111 and no right image.
     * When the track is already in the playlist it shows string 112 with the done image.
     */
    private void updatePlaylistItem() {
        if (this.track == null) {
            this.playlistItem.setHidden(true);
            return;
        }

        ItemList playlist = BrowserMenuScreen.getPlaylist(false);
        if (playlist != null && playlist.contains(this.track))  {
            this.playlistItem.setTitle(Localizer.getString(112));
            this.playlistItem.setRightCommand(WidgetFactory.loadImage("/download_done.png"));
        } else {
            this.playlistItem.setTitle(Localizer.getString(111));
            this.playlistItem.setRightCommand((ImageHolder) null);
        }

        this.playlistItem.setHidden(false);
    }

    /**
     * The track's rank field is used as the artist id, and a negative value hides the item. When
     * shown, its tag is set to the artist URL.
     */
    private void updateArtistItem() {
        boolean hidden = true;
        if (this.track != null) {
            this.artistItem.setHidden(false);
            int artistId = this.track.rank;
            hidden = artistId < 0;
            if (!hidden) {
                this.artistItem.setTag(UrlBuilder.buildArtistUrl(artistId));
            }
        }

        this.artistItem.setHidden(hidden);
    }

    /**
     * The item's tag is the list URL; the item and its separator are hidden together when that URL
     * is null or empty.
     */
    private void updateTracklistItem() {
        boolean hide = !StringUtil.isNotEmpty(this.trackTitle);

        this.tracklistItem.setTag(this.trackTitle);
        this.tracklistItem.setHidden(hide);
        this.tracklistSeparator.setHidden(hide);
    }

    /**
     * The download button is shown only for a read-only track that has no download task, and only
     * when the retry URL built from album id, track id and isSystem is not null.
     */
    private void updateDownloadItem() {
        if (this.track != null && this.track.isReadOnly()) {

            DownloadState desc = getDownloadedTrack();

            if (desc != null) {
                this.downloadItem.setHidden(true);
                return;
            }

            String downloadUrl = UrlBuilder.buildRetryDownloadUrl(this.track.parentId, this.track.id, this.track.isSystem());

            this.downloadItem.setTag(downloadUrl);
            this.downloadItem.setHidden(downloadUrl == null);
            return;
        }
        this.downloadItem.setHidden(true);
    }

    /**
     * Shown only when the track has a download task. Its five entries are then rebuilt and tied to
     * the task through the download's lastModified and downloadId.
     */
    private void updateTrackMenu() {
        if (this.track == null) {
            this.trackMenu.setHidden(true);
            this.trackMenu.setSelected(false);
            return;
        }

        DownloadState download = getDownloadedTrack();
        if (download != null) {

            // Entries 1 to 5 are rebuilt each time. Entry 1 hits no case and stays empty, entry 3
            // is filled only when the track has a non-negative album id, and entries 4 and 5 get
            // labels but no value.
            for (int i = 1; i < 6; ++i) {
                BrowserMenuScreen.Slot item = new BrowserMenuScreen.Slot();

                switch (i) {
                case 2:
                    item.label = Localizer.getString(1);
                    item.value = this.trackTitle;
                    break;

                case 3:
                    int albumId = this.track.parentId;
                    if (albumId >= 0) {
                        item.label = Localizer.getString(35);
                        item.value = AlbumScreen.getAlbumUri(albumId);
                    }
                    break;

                case 4:
                    item.label = Localizer.getString(153);
                    break;

                case 5:
                    item.label = Localizer.getString(106);
                    break;

                default:
                    break;
                }

                this.trackMenu.setEntry(i, item);
            }

            this.trackMenu.setId(download.lastModified);
            this.trackMenu.setIndex(download.downloadId);
            this.trackMenu.setSelected(true);
            this.trackMenu.setHidden(false);
            return;
        }
        
        this.trackMenu.setHidden(true);
        this.trackMenu.setSelected(false);
    }

    /**
     * Empty artist or title values fall back to a bracketed localized placeholder. The cover is
     * sized from "album.cover.width" and "album.cover.height" (140 by 140 by default), and its
     * load is started before it is put in the panel.
     */
    private void updateInfoPanel() {
        if (this.track == null) {
            this.infoPanel.setHidden(true);
            return;
        }

        String artist = this.track.artist;
        String title = this.track.name;

        if (!StringUtil.isNotEmpty(artist)) {
            artist = FontManager.wrapInBrackets(Localizer.getString(3));
        }
        if (!StringUtil.isNotEmpty(title)) {
            title = FontManager.wrapInBrackets(Localizer.getString(2));
        }

        this.infoPanel.setHeader(0, artist);
        this.infoPanel.setHeader(1, title);
        this.infoPanel.setHeader(2, getPositionText());


        AppConfig config = AppConfig.getInstance();
        int width = config.getInt("album.cover.width", 140);
        int height = config.getInt("album.cover.height", 140);

        ImageHolder image = ImageHolder.fromDataSource(this.track, width, height, 0);

        image.startLoad();

        this.infoPanel.setItem(1, image);
        this.infoPanel.setTrack(this.track, this.trackList);
        this.infoPanel.refresh();
        this.infoPanel.setHidden(false);
    }

    /**
     * A negative track id leaves the item visible but with a null tag; otherwise the tag is the
     * suggestions URL for the album and track.
     */
    private void updateRelatedItem() {
        if (this.track == null) {
            this.relatedItem.setHidden(true);
            return;
        }

        int trackId = this.track.id;
        if (trackId < 0) {
            this.relatedItem.setTag((Object) null);
        } else {
            int albumId = this.track.parentId;
            String relatedUrl = UrlBuilder.buildSuggestionsUrl(albumId, trackId);
            this.relatedItem.setTag(relatedUrl);
        }

        this.relatedItem.setHidden(false);
    }

    /**
     * The downloads label and the track separator appear together, only for read-only tracks.
     */
    private void updateDownloadsVisibility() {
        boolean hide = this.track == null || !this.track.isReadOnly();

        this.downloadsLabel.setHidden(hide);
        this.trackSeparator.setHidden(hide);
    }

    private void updateDeleteItem() {
        boolean hide = this.track == null;

        this.deleteItem.setHidden(hide);
        this.deleteSeparator.setHidden(hide);
    }

    /**
     * If this track is already playing, the screen re-syncs to the player's track and list. If it
     * has a download task, the screen only refreshes and nothing starts. Otherwise the list is
     * loaded at the track's index, repeat and shuffle come from config, and playback starts at the
     * saved position. A track not in its list only prints to the console.
     */
    private void startPlayback() {
        if (isCurrentlyPlaying()) {
            setTrack(this.player.getCurrentTrack(), this.player.getPlaylist());
            return;
        }

        if (isDownloaded()) {
            setTrack(this.track, this.trackList);
            return;
        }

        int trackIndex = this.trackList.indexOf(this.track);

        if (trackIndex >= 0) {
            AppConfig config = AppConfig.getInstance();
            boolean repeat = false;
            boolean shuffle = false;
            
            if (this.trackList.getSize() > 0) {
                repeat = config.getBoolean("player.repeat.status", false);
                shuffle = config.getBoolean("player.shuffle.status", false);
            }

            // Playback is stopped before the new list is loaded, and repeat and shuffle are
            // applied before playTrack resumes from this.position.
            this.player.stopPlayback();
            this.player.load(this.trackList, trackIndex, false);
            this.player.setRepeat(repeat);
            this.player.setShuffle(shuffle);
            this.player.playTrack(true, this.position);
        } else {
            System.out.println("WTF");
        }


    }

    /**
     * True only when the player is playing, has a current track, and that track equals this one.
     */
    private boolean isCurrentlyPlaying() {
        if (this.track == null) {
            return false;
        }

        boolean playing = this.player.isPlaying();
        
        if (!playing) {
            return false;
        }

        ItemData track = this.player.getCurrentTrack();

        if (track == null) {
            return false;
        }

        return this.track.equals(track);
    }

    /**
     * Any existing task keyed by the track id counts, whatever its progress.
     */
    private boolean isDownloaded() {
        if (this.track == null) {
            return false;
        }

        int id = this.track.id;
        DownloadTask download = this.downloads.findTaskByKey((long) id);

        if (download != null) {
            return true;
        }

        return false;
    }

    /**
     * Refreshes the download items only when the task's total size equals the id that
     * updateTrackMenu stored on trackMenu.
     */
    public final void onDownloadChanged(DownloadTask downloadTask) {
        if (downloadTask.getTotalSize() == this.trackMenu.getId()) {
            updateTrackMenu();
            updateDownloadItem();
        }
    }

    public final void refreshMenu() {
        updateTrackMenu();
        updateDownloadItem();
    }

    /**
     * Only events 100, 102, 1201 and 1203 are acted on; their arguments are captured and handled
     * in a Runnable passed to callSerially. For 102, info is a DownloadTask. For 1201 and 1203,
     * info is the new track and userData the PlayerController whose playlist is used.
     */
    public final void onEvent(final int event, final Flag flag, final Object info, final Object userData) {
        if (event == 100 || event == 102 || event == 1201 || event == 1203) {
            BaseMidlet midlet = BaseMidlet.getInstance();
            midlet.callSerially(new Runnable() {
                private final int capturedEvent;
                private final Object capturedInfo;
                private final Flag capturedFlag;
                private final Object capturedUserData;
                private final TrackScreen screen;
                {
                    this.screen = TrackScreen.this;
                    this.capturedEvent = event;
                    this.capturedInfo = info;
                    this.capturedFlag = flag;
                    this.capturedUserData = userData;
                }

                public final void run() {
                    switch (this.capturedEvent) {
                    case 100:
                        this.screen.refreshMenu();
                        return;

                    case 102:
                        this.screen.onDownloadChanged((DownloadTask) this.capturedInfo);
                        return;

                    case 1201:
                    case 1203:
                        PlayerController playerCtrl = (PlayerController) this.capturedUserData;
                        forwardSetTrack(this.screen, (ItemData)this.capturedInfo, playerCtrl.getPlaylist());
                        return;
                    }
                }
            });
        }
    }

    /**
     * Listeners are registered only while the screen is shown. On show, a pending reload starts
     * playback; otherwise the screen refreshes from its current track. On hide, the media time is
     * saved as the resume position before the listeners are removed.
     */
    public final void onShow(boolean show) {
        super.onShow(show);
        if (show) {
            this.player.addListener(this);
            this.downloads.addListener(this);
            if (this.reloadPending) {
                this.reloadPending = false;
                startPlayback();
            } else {
                setTrack(this.track, this.trackList);
            }
        } else {
            this.position = this.mediaPlayer.getMediaTime();
            this.player.removeListener(this);
            this.downloads.removeListener(this);
        }
    }


    /**
     * Static forwarders let the anonymous listener and Runnable reach the private setTrack and
     * navigateToLibrary.
     */
    public static void forwardSetTrack(TrackScreen screen, ItemData track, PlaylistSource tracks) {
        screen.setTrack(track, tracks);
    }

    public static void forwardNavigate(TrackScreen screen, ItemData track) {
        screen.navigateToLibrary(track);
    }
}
