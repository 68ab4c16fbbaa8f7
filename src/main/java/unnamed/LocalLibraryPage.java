/*
 * Browser controller for the local music library. It maps "rn1:" URLs to library, playlist,
 * download and settings screens, and builds the menu items and soft keys for each page. Menu
 * actions are turned into URLs through a key/value table, which loadUrls refreshes from
 * configuration at construction and again on hide. handleCommand queues those URLs for loading,
 * and URLs with the "rn1:" scheme reach accept, which chooses a screen. accept can also start
 * rating sync, license messages and a one-time database-location check as side effects.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class LocalLibraryPage extends BrowserController {
	/**
	 * The actions of the six navigation items are also keys of urlTable, so handleCommand and
	 * updateEnabled look them up there to get their URLs.
	 */
	private MenuItem homeItem, storeItem, nowPlayingItem, localLibItem,
			downloadingItem, settingsItem, exitItem;
	/**
	 * Appended last by buildMenuItems; its mask is set to 0 when configuration turns the back menu
	 * off.
	 */
	public MenuItem backItem;
	private MenuItem defaultItem, fallbackItem;
	/**
	 * Volatile so that a write made from the sync callback on another thread is seen by the check
	 * in openRatingSync.
	 */
	private volatile boolean syncingRatings = false;
	/**
	 * Set the first time openNowDownloading redirects to the low-memory screen, so that redirect
	 * happens at most once per instance.
	 */
	private boolean downloadStarted = false;
	/**
	 * Makes checkDbLocation do its work at most once per instance.
	 */
	private boolean dbLocChecked = false;
	/**
	 * May be null; checkDbLocation then neither searches for a database path nor raises the
	 * mismatch error.
	 */
	public MozartMidlet midlet;
	/**
	 * Flat key/value table: each even index holds a menu action key and the next index its URL.
	 * loadUrls overwrites the home, store and library values with configured ones, so a lookup can
	 * return null when configuration gives none.
	 */
	private String[] urlTable = { 
		"com.altarel.mozart.home", "rn1://localLib/homepage", 
		"com.altarel.mozart.store", null,
		"com.altarel.mozart.locallib", "rn1://localLib/myLibrary", 
		"com.altarel.mozart.settings", "rn1://localLib/settings",
		"com.altarel.mozart.downloading", "rn1://downloads/nowDownloading",
		"com.altarel.mozart.nowplaying", "rn1://localLib/nowPlaying" };

	/**
	 * A single track screen shared by every track and now-playing page; see getBrowserPage.
	 */
	private TrackScreen browserPage = null;

	public LocalLibraryPage() {
		// The controller registers itself as navigation listener, then fills the URL table before
		// the menu items are created.
		navigationListener = this;
		loadUrls();
		createMenuItems();
	}

	private void createMenuItems() {
		// Each navigation item targets this controller and uses its urlTable key as action, so
		// selecting it ends up in handleCommand.
		homeItem = new MenuItem(Localizer.getString(65), 7, -80);
		homeItem.action = "com.altarel.mozart.home";
		homeItem.actionTarget = this;
		storeItem = new MenuItem(Localizer.getString(201), 7, -60);
		storeItem.action = "com.altarel.mozart.store";
		storeItem.actionTarget = this;
		nowPlayingItem = new MenuItem(Localizer.getString(66), 7, -100);
		nowPlayingItem.action = "com.altarel.mozart.nowplaying";
		nowPlayingItem.actionTarget = this;
		localLibItem = new MenuItem(Localizer.getString(74), 7, -70);
		localLibItem.action = "com.altarel.mozart.locallib";
		localLibItem.actionTarget = this;
		downloadingItem = new MenuItem(Localizer.getString(54), 7, -90);
		downloadingItem.action = "com.altarel.mozart.downloading";
		downloadingItem.actionTarget = this;
		settingsItem = new MenuItem(Localizer.getString(64), 7, -30);
		settingsItem.action = "com.altarel.mozart.settings";
		settingsItem.actionTarget = this;
		// Exit entries are sent to core rather than to this controller.
		exitItem = new MenuItem(Localizer.getString(86), 7,
				1, "com.altarel.mobile.ui.exit", core);
		backItem = new MenuItem(Localizer.getString(90), 0,
				-200, "com.altarel.mobile.ui.browser.back",
				this);
		if (!AppConfig.getInstance().getBoolean("enable.back.menu", true))
			backItem.setMask(0);
		// defaultItem is the soft key added on home pages, and fallbackItem the one added on any
		// page still lacking a soft key; they differ only in the mask that fallbackItem gets.
		defaultItem = new MenuItem(Localizer.getString(86), 1,
				-10, "com.altarel.mobile.ui.exit", core);
		fallbackItem = new MenuItem(Localizer.getString(86), 1,
				-10, "com.altarel.mobile.ui.exit", core);
		fallbackItem.setMask(1);
	}

	public final void initialize() {
		// Default schemes are registered first; the rn1: listener then routes those URLs to
		// accept.
		super.registerDefaultSchemes();
		addListener(this, "rn1:");
	}

	/**
	 * Builds the playback panel used as the page model. It is padded by the factory's key padding,
	 * skinned by this controller and set to lay itself out again on resize.
	 */
	public final Widget2 createModel() {
		WidgetFactory fac = getUiFactory();
		int keyPadding = fac.getKeyPadding(0);
		Padding padding = new Padding(0, keyPadding, 0, 0);
		PlaybackPanel panel = new PlaybackPanel(null);
		panel.setLayoutOnResize(true);
		panel.setPropagatesLayout(true);
		panel.setPadding(padding);
		panel.setConstraints(6);
		panel.skin = this;
		return panel;
	}

	public final boolean accept(BrowserController controller,
			ItemInfo itemInfo) {
		// Schemes handled by the superclass take priority; only otherwise is the URL matched
		// below.
		if (super.accept(controller, itemInfo))
			return true;
		String url = itemInfo.label;
		int mode = itemInfo.kind;
		if ("rn1://localLib/homepage".equals(url))
			this.openHomepage(url, mode);
		else if ("rn1://localLib/settings".equals(url))
			this.showScreen(new SettingsMenu(url), mode);
		else if ("rn1://localLib/help".equals(url))
			this.showScreen(new HelpScreen(url), mode);
		else if ("rn1://localLib/myLibrary".equals(url))
			this.showScreen(new LibraryScreen(url), mode);
		else if ("rn1://localLib/about".equals(url))
			this.showScreen(new AboutScreen(url), mode);
		else if ("rn1://downloads/nowDownloading".equals(url))
			this.openNowDownloading(url, mode);
		else if (url.startsWith("rn1://localLib/showTrack"))
			this.openTrack(url, mode);
		else if (url.equals("rn1://localLib/nowPlaying"))
			this.openNowPlaying("rn1://localLib/nowPlaying");
		else if ("rn1://localLib/cleanUpSettings".equals(url))
			this.showScreen(new CleanupScreen(url), mode);
		else if ("rn1://localLib/memoryUsage".equals(url))
			this.showScreen(new StorageSizeScreen(url), mode);
		else if ("rn1://localLib/playlists".equals(url))
			this.showScreen(new LibraryMenuScreen(url,
					9), mode);
		else if (url.startsWith("rn1://localLib/playlist&oid=")
				|| url.startsWith("rn1://localLib/expandPlaylist&name="))
			this.showScreen(new PlaylistMenu(url), mode);
		else if ("rn1://localLib/playlist&builtin=mobile".equals(url))
			this.showScreen(new PlaylistMenu(url), mode);
		else if ("rn1://localLib/playlist&auto=rate".equals(url))
			this.showScreen(new PlaylistMenu(url), mode);
		else if ("rn1://localLib/playlist&auto=play".equals(url))
			this.showScreen(new PlaylistMenu(url), mode);
		else if ("rn1://localLib/playlist&auto=add".equals(url))
			this.showScreen(new PlaylistMenu(url), mode);
		else if ("rn1://localLib/playlist/addTracks&builtin=mobile".equals(url))
			this.showScreen(new PlaylistCommand(url, 0), mode);
		else if ("rn1://localLib/playlist/removeTracks&builtin=mobile".equals(url))
			this.showScreen(new PlaylistCommand(url, 1), mode);
		else if ("rn1://localLib/tracks".equals(url))
			this.showScreen(new LibraryMenuScreen(url,
					8), mode);
		else if ("rn1://localLib/artists".equals(url))
			this.showScreen(new LibraryMenuScreen(url,
					0), mode);
		else if (url.startsWith("rn1://localLib/artistAlbums&oid="))
			this.showScreen(new LibraryMenuScreen(url,
					1), mode);
		else if (url.startsWith("rn1://localLib/artistTracks&oid="))
			this.showScreen(new LibraryMenuScreen(url,
					2), mode);
		else if ("rn1://localLib/albums".equals(url))
			this.showScreen(new LibraryMenuScreen(url,
					3), mode);
		else if ("rn1://localLib/genres".equals(url))
			this.showScreen(new LibraryMenuScreen(url,
					4), mode);
		else if (url.startsWith("rn1://localLib/genreArtists&oid="))
			this.showScreen(new LibraryMenuScreen(url,
					5), mode);
		else if (url.startsWith("rn1://localLib/genreAlbums&oid="))
			this.showScreen(new LibraryMenuScreen(url,
					6), mode);
		else if (url.startsWith("rn1://localLib/genreTracks&oid="))
			this.showScreen(new LibraryMenuScreen(url,
					7), mode);
		else if (url.startsWith("rn1://localLib/album&oid=")
				|| url.startsWith("rn1://localLib/album&sid=")
				|| url.startsWith("rn1://localLib/expandAlbum&name="))
			this.showScreen(new AlbumScreen(url), mode);
		else if (url.startsWith("rn1://downloads/lowmemory&next="))
			this.showScreen(new CleanupScreen2(url), mode);
		else if (url.startsWith("rn1://browser/licenseUpdate?url="))
			this.openLicenseUpdate(url);
		else if (url.startsWith("rn1://browser/revokeLicense?id="))
			this.openLicenseRevoke(url);
		else {
			// Any other URL returns false and stays unhandled here; only a rating-sync URL with
			// wait=true is still taken.
			if (!url.startsWith("rn1://browser/syncRatings?wait=true"))
				return false;
			this.openRatingSync(url);
		}
		// True means the URL was consumed, including the background actions that show no screen.
		return true;
	}

	/**
	 * Lazily creates the shared TrackScreen and later only retargets it with setURL, so each call
	 * returns the same instance.
	 */
	private TrackScreen getBrowserPage(String url) {
		if (browserPage == null)
			browserPage = new TrackScreen(url);
		else
			browserPage.setURL(url);
		return browserPage;
	}

	private void openHomepage(String url, int mode) {
		BrowserMenuScreen browserMenuScreen = new StoreScreen(url);
		this.showScreen(browserMenuScreen, mode);
		// Runs after the home screen is shown; checkDbLocation does its work only on its first
		// call.
		checkDbLocation();
	}

	private void openTrack(String url, int mode) {
		TrackScreen trackScreen = this.getBrowserPage(url);
		// Mode 1 keeps the reused screen's content as it is; every other mode marks it for reload.
		trackScreen.reloadPending = (mode != 1);
		this.showScreen(trackScreen, mode);
	}

	private void openNowPlaying(String url) {
		TrackScreen trackScreen = this.getBrowserPage(url);
		// Playback mode 0 shows the shared track screen with mode -1, modes 1 and 2 load the
		// current track's URL, and any other mode throws.
		PlayerController playerController = (PlayerController) ObjectCache
				.get(5);
		ItemData nowPlaying = playerController.getCurrentTrack();
		switch (playerController.getPlaybackMode()) {
		case 0:
			this.showScreen(trackScreen, -1);
			break;
		case 1:
		case 2:
			this.loadUrl(UrlBuilder.buildTrackUrl(nowPlaying.id), null);
			break;
		default:
			throw new IllegalArgumentException("unknown tracklist type");
		}
	}

	private void openNowDownloading(String url, int mode) {
		// The redirect to the cleanup screen happens only when all of these hold: the cached
		// SPACE_AVAILABLE value is a true Boolean, store mode and the cleanup manager are both
		// off, and no redirect has happened yet. The low-memory URL is built from the downloads
		// URL. Every other case opens the downloads screen directly.
		Object avail = FontManager.getCache("SPACE_AVAILABLE");
		if (avail != null && ((Boolean) avail).booleanValue()) {
			boolean storeMode = AppConfig.getInstance().getBoolean("mode.store",
					false);
			boolean cleanupEnabled = AppConfig.getInstance().getBoolean(
					"enable.cleanup.manager", false);
			if (!storeMode && !cleanupEnabled && !downloadStarted) {
				downloadStarted = true;
				url = CleanupScreen2
						.buildLowMemoryUrl("rn1://downloads/nowDownloading");
				this.showScreen(new CleanupScreen2(url), mode);
			} else
				this.showScreen(new DownloadsScreen(url), mode);
		} else
			this.showScreen(new DownloadsScreen(url), mode);
	}

	private static void openLicenseUpdate(String url) {
		// The text after the prefix is passed unchanged to the license checker taken from the
		// object cache.
		String licenseUrl = url.substring("rn1://browser/licenseUpdate?url="
				.length());
		LicenseChecker licenseChecker = (LicenseChecker) ObjectCache.get(9);
		licenseChecker.postMessage(licenseUrl);
	}

	private static void openLicenseRevoke(String url) {
		String licenseId = url.substring("rn1://browser/revokeLicense?id="
				.length());
		AppConfig config = AppConfig.getInstance();
		// Acts only when ayce.support is on, which is the default. A non-empty id returns at once,
		// while an empty id purges expired licenses from the store.
		if (config.getBoolean("ayce.support", true)) {
			if (StringUtil.isNotEmpty(licenseId))
				return;
			LicenseStore licenseStore = (LicenseStore) ObjectCache.get(7);
			licenseStore.purgeExpired();
		}
	}

	private void openRatingSync(String url) {
		// New requests are dropped while a sync is running. The callback clears the flag when the
		// sync completes, or it is cleared straight away when rating support is off.
		if (syncingRatings)
			return;
		syncingRatings = true;
		// Text after '|' is the page to load once the sync is done.
		final String target;
		int split = url.indexOf('|');
		if (split >= 0)
			target = url.substring(split + 1);
		else
			target = null;
		if (AppConfig.getInstance().getBoolean("rating.support", true)) {
			SyncManager mgr = (SyncManager) ObjectCache.get(8);
			// beginLoad pairs with the endLoad inside refresh, which the callback calls on
			// completion.
			this.beginLoad();
			mgr.startSync(new SyncCallback() {
				private final String targetUrl;

				private final LocalLibraryPage page;
				{
					// The enclosing page and the target URL are copied into fields when the
					// callback is created.
					this.page = LocalLibraryPage.this;
					this.targetUrl = target;
				}

				public final void onComplete() {
					// Order: reset the browser, load the target, end the loading state, and only
					// then clear the flag. This way a new sync cannot start before the page has
					// been reloaded.
					this.page.resetBrowser();
					this.page.loadUrl(this.targetUrl, null);
					LocalLibraryPage.refresh(this.page);
					LocalLibraryPage.setSyncingRatings(this.page, false);
				}

			});
		} else {
			// Without rating support the target is loaded directly and no sync takes place.
			syncingRatings = false;
			this.loadUrl(target, null);
		}
	}

	private void showScreen(final BrowserMenuScreen _screen, final int mode) {
		// Uses this controller as the screen's skin.
		showScreen(_screen, mode, this);
	}

	public final void showScreen(final BrowserMenuScreen _screen, int mode,
			BaseScreen screen) {
		// The host is set first, so reload and refreshView run with the controller attached. The
		// page is queued with showPageLater only after the filters from getSpecialItems(1) and the
		// skin are in place.
		_screen.host = this;
		_screen.reload();
		_screen.setFilters(getSpecialItems(1));
		_screen.refreshView();
		_screen.skin = screen;
		showPageLater(_screen, mode);
	}

	public final PageBuilder newLoader() {
		// Tags the loader's input with the search action, which handleCommand turns into runSearch
		// and updateEnabled enables.
		PageBuilder loaderJob = super.newLoader();
		loaderJob.inputAction = "com.altarel.mozart.store.search";
		return loaderJob;
	}

	public final void onPageChanged(BrowserController browserController,
			FilterContainer filterContainer) {
		FilterContainer fc = currentPage;
		String url = FileTypes.normalizeType(filterContainer.url);
		String homeUrl = "rn1://localLib/homepage";
		AppConfig config = AppConfig.getInstance();
		String storeUrl = config.get("server.musicstore");
		boolean storeMode = config.getBoolean("mode.store", false);
		// A page counts as home when it is the local homepage, the store URL in store mode, the
		// first page shown, or when there is no history. The URL is normalised before these
		// comparisons.
		boolean toHome = url.equals(homeUrl)
				|| (storeMode && url.equals(storeUrl)) || fc == null
				|| !hasHistory();
		// The soft key is the page's type-1 filter, or else its first filter that
		// isNavigationEvent accepts.
		MenuItem softKey = filterContainer
				.findFilterByType(1);
		if (softKey == null) {
			Enumeration el = filterContainer.filters.elements();
			while (el.hasMoreElements()) {
				MenuItem mi = (MenuItem) el.nextElement();
				if (BrowserController.isNavigationEvent(mi)) {
					softKey = mi;
					break;
				}
			}
		}
		// Home pages lose their back filter and, when no soft key was found, get defaultItem.
		if (toHome) {
			MenuItem backItem = filterContainer.findFilterByType(0);
			if (backItem != null) {
				filterContainer.removeFilter(backItem);
			}
			if (softKey == null) {
				softKey = defaultItem;
				filterContainer.addFilter(softKey);
			}
		} else if (filterContainer.containsFilter(settingsItem)) {
			// On other pages that contain the settings item, exit becomes the soft key when the
			// exit menu is enabled, no soft key was found and exit is not already present.
			if (config.getBoolean("enable.exit.menu", true) && softKey == null
					&& !filterContainer.containsFilter(exitItem)) {
				softKey = exitItem;
				filterContainer.addFilter(softKey);
			}
		}
		// Every page ends up with a soft key: fallbackItem is added when none of the steps above
		// supplied one.
		if (softKey == null)
			filterContainer.addFilter(fallbackItem);
		// The back filter is looked up again because the home branch may have removed it. Its mask
		// is cleared when the menu is collapsed and the back menu is turned off.
		MenuItem backItem = filterContainer.findFilterByType(0);
		if (backItem != null && !filterContainer.isExpanded()
				&& !config.getBoolean("enable.back.menu", true))
			backItem.setMask(0);
		super.onPageChanged(browserController, filterContainer);
	}

	public final void onFrameChanged(BrowserController browserController,
			MainScreen2 mainScreen) {
		// Same guarantee as in onPageChanged: a frame without a type-1 filter gets fallbackItem.
		MenuItem item = mainScreen
				.findFilterByType(1);
		if (item == null)
			mainScreen.addFilter(fallbackItem);
		super.onFrameChanged(browserController, mainScreen);
	}

	public final Vector buildMenuItems(int n) {
		Vector items = new Vector();
		// Bit 1 of n adds the navigation items in this order: now playing, downloading, home,
		// library, store, settings. Example: with store mode on and the library link off, the
		// result is downloading, home, then store and settings if enabled, then back.
		if ((n & 1) != 0) {
			AppConfig config = AppConfig.getInstance();
			boolean storeMode = config.getBoolean("mode.store", false);
			boolean locallib = config.getBoolean("enable.mylibrary.link", false);
			boolean nowplaying = config
					.getBoolean("enable.nowplaying.menu", true);
			if (!storeMode && nowplaying)
				items.addElement(nowPlayingItem);
			items.addElement(downloadingItem);
			items.addElement(homeItem);
			if (!storeMode || locallib)
				items.addElement(localLibItem);
			// The store entry is added only when the home and store URLs differ.
			if (!getUrl("com.altarel.mozart.home").equals(
					getUrl("com.altarel.mozart.store")))
				items.addElement(storeItem);
			if (config.getBoolean("enable.settings.menu", true))
				items.addElement(settingsItem);
		}

		// Back is appended whatever the bits of n are, so the vector is never empty.
		items.addElement(backItem);
		return items;
	}

	public final int getMenuLayout(int n) {
		// Layout 1 for menu 1, layout 0 for every other value.
		switch (n) {
		case 1:
			return 1;
		default:
			return 0;
		}
	}

	public final boolean updateEnabled(String action, MenuItem2 menuItem) {
		String url = getUrl(action);
		FilterContainer fc = currentPage;
		// Back is enabled when the current page has no type-1 filter, that filter is disabled, or
		// its mask lacks bit 2. When no page is shown, the item is left unchanged.
		if ("com.altarel.mobile.ui.browser.back" == menuItem.getAction()) {
			if (fc != null) {
				MenuItem navItem = fc
						.findFilterByType(1);
				menuItem.setEnabled(navItem == null || !navItem.enabled
						|| (navItem.mask & 2) == 0);
			}
		} else if ("com.altarel.mozart.nowplaying" == menuItem.getAction()) {
			// Now playing is disabled when no page is shown or the player state is neither 1 nor
			// 2. Otherwise it is enabled unless the page's PAGE_TRACK is the player's current
			// track.
			MediaPlayerController mediaPlayerController = (MediaPlayerController) ObjectCache
					.get(6);
			PlayerController playerController = (PlayerController) ObjectCache
					.get(5);
			int state = mediaPlayerController.getState();
			if (fc == null || (state != 1 && state != 2)) {
				menuItem.setEnabled(false);
				return true;
			}
			ItemData pathEntry = (ItemData) fc.getProperty("PAGE_TRACK");
			if (pathEntry == null
					|| !pathEntry.equals(playerController.getCurrentTrack())) {
				menuItem.setEnabled(true);
				return true;
			}
			menuItem.setEnabled(false);
		} else if ("com.altarel.mozart.downloading" == menuItem.getAction()) {
			// Downloading is enabled only when the download manager has entries and the downloads
			// page is not the current one.
			DownloadManager2 downloadManager = (DownloadManager2) ObjectCache
					.get(0);
			boolean sel = url.equals(getCurrentUrl());
			menuItem.setEnabled(downloadManager.takeAll().size() > 0 && !sel);
		} else if (url != null) {
			// Any other mapped action is enabled unless its URL is already the current one.
			boolean selected = url.equals(getCurrentUrl());
			menuItem.setEnabled(!selected);
		} else if ("com.altarel.mozart.store.search" == action) {
			// Search is enabled when the item's payload or the configured search address is
			// non-empty.
			String searchUrl = (String) menuItem.getPayload();
			if (!StringUtil.isNotEmpty(searchUrl))
				searchUrl = AppConfig.getInstance().get("server.search.address");
			menuItem.setEnabled(StringUtil.isNotEmpty(searchUrl));
		} else {
			// The music.nav action is always enabled; unknown actions fall through to the
			// superclass.
			if ("com.altarel.mozart.music.nav" != action)
				return super.updateEnabled(action, menuItem);
			menuItem.setEnabled(true);
		}
		return true;
	}

	public final boolean handleCommand(String command, MenuItem2 item) {
		// Actions with a URL in urlTable are queued for loading, the search action runs a search,
		// and anything else goes to the superclass.
		String url = getUrl(command);
		if (url != null)
			queueRequest(url, null, 0);
		else {
			if ("com.altarel.mozart.store.search" != command)
				return super.handleCommand(command, item);
			this.runSearch(item);
		}
		return true;
	}

	private void runSearch(MenuItem2 menuItem) {
		// The base address is the item's payload, or the configured search address when the
		// payload is empty. The URL-encoded text of the search field is appended to it with no
		// separator.
		String searchUrl = (String) menuItem.getPayload();
		if (!StringUtil.isNotEmpty(searchUrl))
			searchUrl = AppConfig.getInstance().get("server.search.address");
		String query = ((SearchFieldView) menuItem).toDisplayString();
		StringBuffer stringBuffer = new StringBuffer().append(searchUrl);
		String encodedQuery = Encoder.encode(query);
		searchUrl = stringBuffer.append(encodedQuery).toString();
		this.loadUrl(searchUrl, null);
	}

	public final void showOnlineDialog(String message) {
		AppConfig config = AppConfig.getInstance();
		// An empty message falls back to a localized default, which depends on whether the user is
		// charged.
		int defaultMessage = 93;
		if (!config.getBoolean("charge.user", true))
			defaultMessage = 94;
		String text;
		if (StringUtil.isNotEmpty(message))
			text = message;
		else
			text = Localizer.getString(defaultMessage);
		Dialog dialog = getUiFactory().createDialog();
		dialog.listener = this;
		dialog.setMessage(text);
		dialog.addCommand(Localizer.getString(87), 4, 2);
		dialog.addCommand(Localizer.getString(95), 7, 1);
		// The third command gets a different label and type depending on whether a page is
		// currently shown.
		if (currentPage == null)
			dialog.addCommand(Localizer.getString(86), 1, 0);
		else
			dialog.addCommand(Localizer.getString(88), 5, 0);
		dialog.show();
	}

	public final void openMusicStore() {
		BaseMidlet.getInstance().exitIfConfirmed();
	}

	public final void openPlaylists() {
		String homeUrl = UrlBuilder.getHomepageUrl();
		this.loadUrl(homeUrl, null);
	}

	public final void onHide() {
		// Re-reads the configured URLs and clears the cache, so configuration changes apply the
		// next time the page is shown.
		loadUrls();
		this.clearCache();
	}

	private void setUrl(String key, String url) {
		// Replaces the value of the first matching key; an unknown key is ignored.
		for (int i = 0; i < urlTable.length; i += 2) {
			if (urlTable[i].equals(key)) {
				urlTable[i + 1] = url;
				return;
			}
		}
	}

	private String getUrl(String key) {
		// Returns null both for an unknown key and for a key whose value is null.
		for (int i = 0; i < urlTable.length; i += 2) {
			if (urlTable[i].equals(key))
				return urlTable[i + 1];
		}
		return null;
	}

	private void loadUrls() {
		// Only home, store and library come from configuration; settings, downloading and now
		// playing keep their built-in URLs.
		AppConfig config = AppConfig.getInstance();
		String homeUrl = config.get("homepage.url");
		String storeUrl = config.get("server.musicstore");
		String libUrl = config.get("mylibrary.url");
		setUrl("com.altarel.mozart.home", homeUrl);
		setUrl("com.altarel.mozart.store", storeUrl);
		setUrl("com.altarel.mozart.locallib", libUrl);
	}

	// True if the directory holds an entry starting with a letter, other than "dbtest/".
	private static boolean hasLocalLibraryData(String dbPath) {
		// Example: entries "a", "9x/", "dbtest/" and "Music/" give true only because of "Music/".
		// A missing path, a plain file or an IOException gives false, and the connection is closed
		// in every case.
		FileConnection fc = null;
		boolean found = false;
		try {
			fc = FileUtil.openConnection(dbPath, Connector.READ);
			if (fc.exists() && fc.isDirectory()) {
				Enumeration children = fc.list();
				while (children.hasMoreElements()) {
					String child = (String) children.nextElement();
					if (child.length() > 1) {
						if (!Character.isLowerCase(child.charAt(0))
								&& !Character.isUpperCase(child.charAt(0)))
							continue;
					} else
						continue;
					if (!child.equalsIgnoreCase("dbtest/")) {
						found = true;
						break;
					}
				}
			}
		} catch (IOException e) {
			found = false;
		} finally {
			FileUtil.closeQuietly(fc);
		}
		return found;
	}

	private void checkDbLocation() {
		if (dbLocChecked)
			return;
		// The flag is set before any work, so a failure below does not cause a retry.
		dbLocChecked = true;
		AppConfig config = AppConfig.getInstance();
		String storedDbLoc = config.get("db.loc");
		String loadedDbLoc = null;
		if (midlet != null)
			loadedDbLoc = midlet.getCurrentUrl();
		// With no stored location, a running midlet that is past startup searches for a database
		// path and stores it, but only if that directory holds library data.
		if (storedDbLoc == null && midlet != null && !midlet.isStarting()) {
			String foundDbLoc = StorageLocator.findDbPath();
			if (StringUtil.isNotEmpty(foundDbLoc)
					&& hasLocalLibraryData(foundDbLoc)) {
				AppConfig.getInstance().put("db.loc", foundDbLoc);
				storedDbLoc = foundDbLoc;
			}
		}

		if (storedDbLoc != null) {
			// A stored location that differs, ignoring case, from the one the midlet reports
			// raises error 60009 once the midlet is past startup. A null reported location also
			// counts as different.
			if (!storedDbLoc.equalsIgnoreCase(loadedDbLoc)) {
				if (midlet != null && !midlet.isStarting()) {
					ErrorCodeException err = new ErrorCodeException(60009);
					BaseMidlet.getInstance().onError(err);
				}
			}
		}
		// The location reported by the midlet, when known, overwrites the stored one in
		// configuration.
		if (loadedDbLoc != null)
			config.put("db.loc", loadedDbLoc);
	}

	public static void refresh(final LocalLibraryPage _page) {
		// Ends the loading state begun in openRatingSync; called from the sync callback.
		_page.endLoad();
	}

	public static boolean setSyncingRatings(final LocalLibraryPage _page,
			final boolean _syncingRatings) {
		// Returns the value just assigned.
		return _page.syncingRatings = _syncingRatings;
	}

}
