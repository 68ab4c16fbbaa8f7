/*
 * Main library menu that shows one of two layouts, chosen by whether the open music library holds
 * any tracks. With tracks it has a header section, four category rows with counts, a spacer, and
 * shuffle and refresh rows; with none it has an intro section and a single setup row. populateMenu
 * builds the chosen layout and records it in menuType. Each time the menu becomes visible,
 * onActiveChanged checks the state again, rebuilds the layout when it has changed, swaps the
 * header for a list from buildLibraryMenu, and refreshes the counts. Library failures while
 * counting are swallowed, so the menu still shows.
 */
package unnamed;

/**
 * 主菜单
 */
public final class LibraryMenu2 extends LibraryMenu {

	/**
	 * 主菜单
	 */
	private LibrarySection rootMenu;

	/**
	 * 当前列表
	 */
	private Menu libraryMenu;

	/**
	 * 是否存在可用的 libraryMenu
	 */
	private boolean hasLibrary = false;

	/**
	 * 艺术家
	 */
	private TrackRow artistsItem;

	/**
	 * 专辑
	 */
	private TrackRow albumsItem;

	/**
	 * 所有歌曲
	 */
	private TrackRow tracksItem;

	/**
	 * 播放列表
	 */
	private TrackRow playlistsItem;

	/**
	 * 首页
	 */
	private LibrarySection introMenu;

	/**
	 * 设置 item
	 */
	private TrackRow introItem;

	/**
	 * 当前菜单
	 */
	private int menuType;

	/**
	 * 控制器
	 */
	private ViewManager host;

	public LibraryMenu2(ViewManager host) {
		this.host = host;
		// This class declares its own private host that hides the parent's field, so both must be
		// set for code in either class to see the controller.
		super.host = host;
		buildMenu();
	}

	private void buildMenu() {
		TitleBar titleBar = new TitleBar();
		titleBar.title = Localizer.getString(59);
		scrollBar = titleBar;
		populateMenu(getSetupState());
	}

	/**
	 * 添加菜单
	 * 
	 * @param state
	 */
	private void populateMenu(int state) {
		// State 0 comes from getSetupState when the library has at least one track; any other
		// value builds the intro layout.
		if (state == 0) {
			rootMenu = new LibrarySection(this);
			// Cleared so that the next refreshActiveList replaces this new header section with a
			// built list.
			hasLibrary = false;
			rootMenu.padding = 0;
			rootMenu.setText(Localizer.getString(16), 0);

			artistsItem = createSizedItem("rn1://localLib/artists", 79, 80, null);
			albumsItem = createSizedItem("rn1://localLib/albums", 49, 50, null);
			tracksItem = createSizedItem("rn1://localLib/allTracks", 51, 52, null);
			playlistsItem = createSizedItem("rn1://localLib/playlists", 21, 22, null);

			addItem(rootMenu);
			addItem(new DetailText());
			addItem(artistsItem);
			addItem(albumsItem);
			addItem(tracksItem);
			addItem(playlistsItem);
			addItem(new DetailText());
			TrackRow shuffle = createSizedItem("rn1://localLib/shufflePlayAll", 53, 54,
					Localizer.getString(58));
			TrackRow refresh = createSizedItem("rn1://localLib/refreshLibrary", 55, 56,
					Localizer.getString(64));
			addItem(shuffle);
			addItem(refresh);
			// Filled at once so the category rows show their counts and disabled state from the
			// start.
			refreshCounts();
		} else {
			introMenu = new LibrarySection(this);
			introMenu.setText(Localizer.getString(51), 0);
			introItem = createTextItem("rn1://localLib/askSetupNewPhone",
					"res:/Setup_Unsel.png", "res:/Setup_Sel.png", Localizer.getString(102));
			addItem(introMenu);
			addItem(introItem);
		}
		// Remembered so onActiveChanged can tell when the layout must be switched.
		menuType = state;
	}

	/**
	 * 设置项目文本
	 * 
	 * @param item
	 * @param count
	 * @param key
	 */
	private static void setItemCount(TrackRow item, int count, String key) {
		// For example, key "X" with count 12 gives the text "X (12)".
		item.setText((new StringBuffer()).append(key).append(" (").append(count).append(")")
				.toString(), 0);
		// A zero count disables the item, so an empty category cannot be opened until it fills.
		item.setDisabled(count == 0);
	}

	public final void refreshCounts() {
		try {
			MusicLibrary lib = MusicLibrary.getOpenInstance();
			setItemCount(artistsItem, lib.countArtists(), Localizer.getString(42));
			setItemCount(albumsItem, lib.countAlbums(), Localizer.getString(35));
			setItemCount(tracksItem, lib.countTracks(), Localizer.getString(61));
			setItemCount(playlistsItem, lib.countPlaylists(), Localizer.getString(55));
		} catch (Exception e) {
			// If one count call throws, the rows set before it keep their new text and the rest
			// keep their old text.
			return;
		}
	}

	/**
	 * Returns true when a list was put in place. The first successful call swaps the header
	 * section for the built list. Later calls rebuild only when the library has changed, and a
	 * null from buildLibraryMenu leaves the menu as it is.
	 */
	private boolean refreshActiveList() {
		boolean result = false;
		int hostWidth = host.width;
		int hostHeight = host.height;
		if (!hasLibrary) {
			Menu list;
			if ((list = buildLibraryMenu(hostWidth,
					hostHeight)) != null) {
				replaceItem(rootMenu, list);
				// Nulled and flagged so this swap happens once; later calls take the else branch
				// and replace libraryMenu instead.
				rootMenu = null;
				libraryMenu = list;
				result = true;
				hasLibrary = true;
			}
		} else {
			Menu list;
			// A rebuild happens only when the open library's historyVersion is greater than the
			// inherited storeId.
			if (MusicLibrary.getOpenInstance().historyVersion > storeId
					&& (list = buildLibraryMenu(hostWidth,
							hostHeight)) != null) {
				replaceItem(libraryMenu, list);
				libraryMenu = list;
				result = true;
			}
		}
		return result;
	}

	/**
	 * Only the visible case does work. The cursor position is kept unless the layout switched, in
	 * which case it goes back to the first item, since the old index belongs to a different item
	 * list.
	 */
	public final void onActiveChanged(boolean visible) {
		if (visible) {
			int changed = 0;
			int selection = cursorIndex;
			int state = getSetupState();
			if (state != menuType) {
				startScroller();
				populateMenu(state);
				changed = 1;
				selection = 0;
			}
			if (menuType == 0) {
				if (refreshActiveList()) {
					changed = 1;
				}
				refreshCounts();
			}
			if (changed != 0) {
				// Re-lays out at the current size only when items were rebuilt or replaced.
				moveTo(width, height);
			}
			setCursor(selection);
		}
		super.onActiveChanged(visible);
	}

	/**
	 * Returns 0 when the library counts more than zero tracks and 1 otherwise. A count that throws
	 * leaves trackCount at 0, so an unopened library gives the intro layout.
	 */
	private static int getSetupState() {
		int state = 1;
		int trackCount = 0;
		try {
			trackCount = MusicLibrary.getOpenInstance().countTracks();
		} catch (Exception e) {
		}
		if (trackCount > 0) {
			state = 0;
		}
		return state;
	}
}
