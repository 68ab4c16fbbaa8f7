/*
 * Builds a browser menu screen whose items depend on store mode, which is read from the mode.store
 * setting with true as the default. Outside store mode it adds a hidden paged album list filled
 * from the catalogue's played list. In both modes it adds a hidden promo list filled from the
 * promo loader. onLoad creates the widgets. Each onShow(true) refreshes a list only when its
 * source's change counter has passed the value saved at that list's last refresh.
 */
package unnamed;

import java.util.Vector;

public final class StoreScreen extends BrowserMenuScreen
{
    private SlidingPanel libraryList;
    private TextLabel2 emptyNotice;
    /**
     * Catalogue change count at the last album refresh; the starting value of -1 makes the first
     * show refresh whenever the count is zero or more.
     */
    private int lastAlbumCount;
    private PageNav recentList;
    /**
     * Promo loader update count at the last promo refresh; it starts at -1 like lastAlbumCount.
     */
    private int lastUpdateCount;
    private PromoLoader userData;
    private MediaStore catalog;
    private boolean storeMode;
    
    public StoreScreen(final String s) {
        super(s);
        lastAlbumCount = -1;
        lastUpdateCount = -1;
        storeMode = false;
        setActiveFlag(true);
        userData = PromoLoader.getInstance();
        catalog = (MediaStore)ObjectCache.get(2);
        storeMode = AppConfig.getInstance().getBoolean("mode.store", true);
    }
    
    public final void onLoad() {
        final AppConfig instance = AppConfig.getInstance();
        final boolean libraryLinkEnabled = instance.getBoolean("enable.mylibrary.link", false);
        final String libraryUrl = instance.get("mylibrary.url");
        final WidgetFactory defaultStyle = Widget2.getDefaultStyle();
        this.addTextItem(73);
        if (this.storeMode && libraryLinkEnabled) {
            this.addResText(102);
            this.addNamedItem(libraryUrl, "/My_Purchase_Unsel.png", "/My_Purchase_Sel.png", 74);
            this.addPlaceholder();
        }
        else if (!this.storeMode) {
            this.libraryList = defaultStyle.createCheckBox();
            this.libraryList.setHidden(true);
            this.libraryList.setAction("com.altarel.mobile.ui.browser.goto");
            this.addToPrimaryPane(this.libraryList);
            this.addNamedItem(libraryUrl, "/My_Purchase_Unsel.png", "/My_Purchase_Sel.png", 74);
            this.emptyNotice = this.addResText(76);
            this.addPlaceholder();
        }
        else {
            this.addResText(102);
        }
        int n = 201;
        if (this.storeMode) {
            n = 200;
        }
        this.addSimpleItem("/Buy_Unsel.png", "/Buy_Sel.png", n, "com.altarel.mozart.store", null);
        this.addSearchField(61);
        this.recentList = defaultStyle.createIconButton();
        this.recentList.setHidden(true);
        this.addToPrimaryPane(this.recentList);
        this.addPlaceholder();
        this.addNamedItem("rn1://localLib/settings", "/Setup_Unsel.png", "/Setup_Sel.png", 64);
    }
    
    private void refreshRecentItems() {
        final TrackInfo2 readCurrentPromos = this.userData.readCurrentPromos();
        boolean b = false;
        // A null or empty result returns before lastUpdateCount is updated, so the next show tries
        // again.
        if (readCurrentPromos == null) {
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        Vector vector = readCurrentPromos.tracks;
        long expiry = 0L;
        // With no current tracks, expiry stays at 0, so the extra tracks are always chosen.
        if (vector.size() > 0) {
            expiry = readCurrentPromos.duration;
        }
        // Once the current promos have expired, the extra tracks are shown instead.
        if (expiry <= currentTimeMillis) {
            vector = readCurrentPromos.extraTracks;
            b = true;
        }
        if (vector.size() == 0) {
            return;
        }
        this.lastUpdateCount = this.userData.updateCount;
        this.recentList.clearItems();
        for (int i = 0; i < vector.size(); ++i) {
            final Record record = (Record)vector.elementAt(i);
            // Each record becomes one entry: its value is the title, its key, type and flags build
            // the image, and its label is the payload.
            final OptionMenu entry = new OptionMenu();
            entry.title = record.value;
            entry.ticker = ImageHolder.fromSource(record.key, record.type, record.flags, 1);
            entry.payload = record.label;
            this.recentList.addItem(entry);
        }
        String title;
        // Extra tracks take their title from format and current tracks from name; an empty value
        // falls back to a localized string.
        if (b) {
            if (!StringUtil.isNotEmpty(title = readCurrentPromos.format)) {
                title = Localizer.getString(63);
            }
        }
        else if (!StringUtil.isNotEmpty(title = readCurrentPromos.name)) {
            title = Localizer.getString(62);
        }
        this.recentList.setTitle(title);
        this.recentList.setAction("com.altarel.mobile.ui.browser.goto");
        this.recentList.setHidden(false);
        this.refresh();
    }
    
    private void refreshAlbumItems() {
        final ItemList playedList = this.catalog.getPlayedList();
        if (playedList == null) {
            return;
        }
        this.lastAlbumCount = this.catalog.getChangeCount();
        final ScreenLayout instance = ScreenLayout.getInstance();
        final Rect rect = instance.getScreenRect();
        // The thumbnail side grows with the shorter screen edge; for example, 240 x 320 gives 240
        // / 8 + 20 = 50 px.
        final int min = Math.min(rect.width, rect.height);
        final int n = min / 8 + 20;
        final Vector trackList = playedList.getTrackList();
        final int min2 = Math.min(10, trackList.size());
        this.libraryList.removeAllPages();
        for (int i = 0; i < min2; ++i) {
            final ItemData itemData = (ItemData)trackList.elementAt(i);
            final StorableRecord album = this.catalog.getAlbumByParentId(itemData.parentId);
            final DialogScreen screen;
            (screen = Widget2.getDefaultStyle().createPanel()).setAction("com.altarel.mobile.ui.browser.goto");
            screen.setTitleFont(MediaBar.timeFont);
            // When no album is found for the track's parent id, the link uses -1 as the album id.
            screen.setTag(TrackScreen.buildTrackUrl("album", (album == null) ? -1 : album.recordId, itemData.recordId));
            screen.setTitle(itemData.name);
            screen.setBottomText(itemData.artist);
            screen.setLeftCommand(ImageHolder.fromDataSource(itemData, n, n, 0));
            this.libraryList.addPage(screen);
        }
        this.libraryList.setTitle(Localizer.getString(75));
        // Visibility follows the played list's full size, not the number of pages built, and the
        // empty notice always takes the opposite state.
        final boolean hidden = playedList.getSize() == 0;
        this.libraryList.setHidden(hidden);
        this.emptyNotice.setHidden(!hidden);
        this.refresh();
    }
    
    public final void onShow(final boolean b) {
        if (b) {
            // The album refresh runs only outside store mode, where its widgets exist.
            if (!this.storeMode && this.catalog.getChangeCount() > this.lastAlbumCount) {
                try {
                    this.refreshAlbumItems();
                }
                catch (Exception ex) {
                    BaseMidlet.getInstance().onError(ex);
                }
            }
            if (this.userData.updateCount > this.lastUpdateCount) {
                try {
                    this.refreshRecentItems();
                }
                catch (Exception ex2) {
                    BaseMidlet.getInstance().onError(ex2);
                }
            }
        }
        // The parent's onShow runs for both true and false, after any refresh.
        super.onShow(b);
    }
}
