/*
 * Builds the local library menu. When the media store in ObjectCache slot 2 has tracks, it shows
 * section buttons and a recent-albums panel; when the store is empty, it shows setup prompts. Each
 * onShow rebuilds the layout if availability changed since the last onLoad, refills the recent
 * panel when the store's change count has risen, and writes counts into the section button titles.
 * Menu commands for phone setup and shuffle-play-all are handled here; the superclass handles the
 * rest.
 */
package unnamed;

import java.util.Vector;

public final class LibraryScreen extends BrowserMenuScreen {
	private DialogScreen artistsButton;
	private DialogScreen albumsButton;
	private DialogScreen tracksButton;
	private DialogScreen genresButton;
	private DialogScreen playlistsButton;
	private SlidingPanel recentAlbums;
	private TextLabel2 emptyLabel;
	private MediaStore library;
	/**
	 * The store change count at the last populateAlbums; -1 forces a refill on the next show.
	 */
	private int lastAlbumCount;
	/**
	 * Availability seen by the last onLoad, compared on each show to decide on a reset.
	 */
	private boolean wasLibraryAvailable;

	public LibraryScreen(String title) {
		super(title);
		lastAlbumCount = -1;
		setActiveFlag(true);
		library = (MediaStore)ObjectCache.get(2);
	}

	public final void onLoad() {
		boolean libraryAvailable = isLibraryAvailable();
		addTextItem(67);
		// Only this branch creates the section buttons, recentAlbums and emptyLabel; refreshCounts
		// and populateAlbums rely on that.
		if(libraryAvailable) {
			recentAlbums = Widget2.getDefaultStyle().createCheckBox();
			recentAlbums.setHidden(true);
			addToPrimaryPane(recentAlbums);
			emptyLabel = addResText(76);
			addPlaceholder();
			artistsButton = addNamedItem("rn1://localLib/artists", "/all_artists_Unsel.png", "/all_artists_Sel.png", 0);
			albumsButton = addNamedItem("rn1://localLib/albums", "/All_Albums_Unsel.png", "/All_Albums_Sel.png", 0);
			tracksButton = addNamedItem("rn1://localLib/tracks", "/all_tracks_unsel.png", "/all_tracks_sel.png", 0);
			genresButton = addNamedItem("rn1://localLib/genres", "/genres_unsel.png", "/genres_sel.png", 0);
			playlistsButton = addNamedItem("rn1://localLib/playlists", "/Playlist_Unsel.png", "/Playlist_Sel.png", 0);
			addPlaceholder();
			addSimpleItem("/shuffle_play_all_unsel.png", "/shuffle_play_all_sel.png", 72, "com.altarel.mozart.shuffle.play.all", this);
			addNamedItem("rn1://localLib/refreshLibrary", "/Update_Unsel.png", "/Update_Sel.png", 59);
			addPlaceholder();
		} else {
			addResText(178);
			addResText(179);
			addNamedItem("rn1://localLib/refreshLibrary", "/Update_Unsel.png", "/Update_Sel.png", 59);
			addPlaceholder();
			// The setup-phone entry appears only until the phone.activated flag is set.
			if(!AppConfig.getInstance().getBoolean("phone.activated", false)) {
				addResText(180);
				addSimpleItem("/Setup_Unsel.png", "/Setup_Sel.png", 19, "com.altarel.mozart.setupphone", this);
				addPlaceholder();
			}
		}
		boolean showLibrary;
		// Defaults to true when the setting is missing.
		if(showLibrary = AppConfig.getInstance().getBoolean("ayce.support", true)) {
			addNamedItem(AppConfig.getInstance().get("server.myonlinelib.address"), "/show_my_library.png", "/show_my_library_Highlight.png", 143);
		}
		wasLibraryAvailable = libraryAvailable;
	}

	private static void setCountTitle(DialogScreen screen, int count, String title) {
		// For title "Albums" and count 12 this gives "Albums (12)"; the button is enabled only
		// when the count is positive and it has a non-empty payload.
		screen.setTitle((new StringBuffer()).append(title).append(" (").append(count).append(")").toString());
		screen.setEnabled(count > 0 && StringUtil.isNotEmpty((String)screen.getPayload()));
	}

	/**
	 * Starts at 4 (3 plus 1) and adds one for each playlist whose track list is non-empty and for
	 * which normalizePlaylist returns false. With two playlists of which one qualifies, the result
	 * is 5.
	 */
	private int countNonEmptySections() {
		int n = 0;
		n += 3;
		n++;
		MediaStore mediaStore = (MediaStore)ObjectCache.get(2);
		Vector playlists = mediaStore.getAllPlaylists();
		for(int i = 0; i < playlists.size(); i++) {
			ItemList playlist = (ItemList)playlists.elementAt(i);
			Vector tracks = playlist.getTrackList();
			if(!normalizePlaylist(playlist) && tracks.size() > 0) {
				n++;
			}
		}

		return n;
	}

	private void reset() {
		// Buttons are nulled and lastAlbumCount reset so refreshCounts and onShow treat the
		// rebuilt layout as new.
		clearChildren();
		artistsButton = albumsButton = tracksButton = genresButton = playlistsButton = null;
		lastAlbumCount = -1;
		onLoad();
		activateSelected(false);
	}

	public final void refreshCounts() {
		boolean isLibraryAvailable = isLibraryAvailable();
		// artistsButton exists only in the available layout, so a mismatch with current
		// availability forces a rebuild first.
		if(null == artistsButton && isLibraryAvailable || artistsButton != null && !isLibraryAvailable) {
			reset();
		}
		if(artistsButton != null) {
			try {
				MediaStore mediaStore = (MediaStore)ObjectCache.get(2);
				setCountTitle(artistsButton, mediaStore.countArtists(), Localizer.getString(68));
				setCountTitle(albumsButton, mediaStore.countAlbums(), Localizer.getString(69));
				setCountTitle(tracksButton, mediaStore.getSize(), Localizer.getString(70));
				setCountTitle(genresButton, mediaStore.countGenres(), Localizer.getString(181));
				// Any count failure is passed to the midlet's onError rather than thrown.
				setCountTitle(playlistsButton, countNonEmptySections(), Localizer.getString(71));
			} catch(Exception e) {
				BaseMidlet.getInstance().onError(e);
			}
			return;
		}
	}

	private void populateAlbums() {
		ItemList playedList;
		// Without a played list nothing changes, including lastAlbumCount, so the next show tries
		// again.
		if((playedList = library.getPlayedList()) == null) {
			return;
		}
		lastAlbumCount = library.getChangeCount();
		ScreenLayout layout;
		Rect screenRect;
		int coverSize;
		// Cover size is an eighth of the shorter screen side plus 20, used for both dimensions: a
		// 240x320 screen gives 240 / 8 + 20 = 50.
		int listSize = coverSize = Math.min((screenRect = (layout = ScreenLayout.getInstance()).getScreenRect()).width, screenRect.height) / 8 + 20;
		Vector tracks = playedList.getTrackList();
		// At most the first ten played tracks become pages. Each opens the track's album URL
		// through the host, using -1 when the album is not found.
		int trackCount = Math.min(10, tracks.size());
		recentAlbums.removeAllPages();
		for(int i = 0; i < trackCount; i++) {
			ItemData track = (ItemData)tracks.elementAt(i);
			StorableRecord parent = library.getAlbumByParentId(track.parentId);
			DialogScreen dialogScreen = Widget2.getDefaultStyle().createPanel();
			dialogScreen.setAction("com.altarel.mobile.ui.browser.goto");
			dialogScreen.setActionTarget(this.host);
			dialogScreen.setTag(TrackScreen.buildTrackUrl("album", parent == null ? -1 : parent.recordId, track.recordId));
			dialogScreen.setTitle(track.name);
			dialogScreen.setBottomText(track.artist);
			dialogScreen.setLeftCommand(ImageHolder.fromDataSource(track, coverSize, listSize, 0));
			recentAlbums.addPage(dialogScreen);
		}
		recentAlbums.setTitle(Localizer.getString(75));
		// Visibility follows the played list's own size and shows either the panel or the empty
		// label.
		boolean isAlbumListEmpty = playedList.getSize() == 0;
		recentAlbums.setHidden(isAlbumListEmpty);
		emptyLabel.setHidden(!isAlbumListEmpty);
		refresh();
	}

	private static boolean isLibraryAvailable() {
		int size = 0;
		try {
			size = ((MediaStore)ObjectCache.get(2)).getSize();
		} catch(Exception e) {}
		// A store that throws counts as empty.
		if(size > 0) {
			return true;
		}
		return false;
	}

	public final void onShow(boolean _willDraw) {
		if(_willDraw) {
			boolean isLibraryAvailable;
			// The reset must come before populateAlbums so the panel being filled belongs to the
			// current layout.
			if((isLibraryAvailable = isLibraryAvailable()) != wasLibraryAvailable) {
				reset();
			}
			if(isLibraryAvailable && library.getChangeCount() > lastAlbumCount) {
				try {
					populateAlbums();
				} catch(Exception e) {
					BaseMidlet.getInstance().onError(e);
				}
			}
			refreshCounts();
		}
		super.onShow(_willDraw);
	}

	public final boolean updateEnabled(String command, MenuItem2 item) {
		if("com.altarel.mozart.setupphone" == command) {
			item.setEnabled(StringUtil.isNotEmpty(AppConfig.getInstance().get("server.setup.phone.address")));
		} else if("com.altarel.mozart.shuffle.play.all" == command) {
			item.setEnabled(true);
		} else if(item == albumsButton || item == artistsButton || item == genresButton || item == playlistsButton || item == tracksButton) {
			// Section buttons keep the enabled state set by setCountTitle.
			return true;
		} else {
			return super.updateEnabled(command, item);
		}
		return true;
	}

	public final boolean handleCommand(String command, MenuItem2 item) {
		if("com.altarel.mozart.setupphone" == command) {
			openSetupPhone();
		} else if("com.altarel.mozart.shuffle.play.all" == command) {
			playAllTracks();
		} else {
			return super.handleCommand(command, item);
		}
		return true;
	}

	private void openSetupPhone() {
		String url = AppConfig.getInstance().get("server.setup.phone.address");
		this.host.navigate(url, null);
	}

	private void playAllTracks() {
		PlayerController playerController = (PlayerController)ObjectCache.get(5);
		MediaStore mediaStore = (MediaStore)ObjectCache.get(2);
		// Playback stops before the new source is loaded. The wrapped list of all tracks is tagged
		// under key 10001 with the tracks URI and loaded from index 0. It then plays in shuffle
		// without repeat, and the screen moves to now playing.
		playerController.stopPlayback();
		PlaylistSource playlistSource;
		(playlistSource = ItemList2.wrapList(mediaStore.getAllTracks())).getQueue().put(10001, "rn1://localLib/tracks");
		playerController.load(playlistSource, 0, false);
		playerController.setShuffle(true);
		playerController.setRepeat(false);
		playerController.play(true);
		this.host.navigate("rn1://localLib/nowPlaying", null);
	}
}
