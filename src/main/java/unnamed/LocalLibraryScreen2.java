/*
 * Builds the local library menu in one of two modes chosen by whether the media library holds any
 * tracks: mode 0 lists the category entries with live counts plus shuffle and refresh entries,
 * mode 1 shows only a setup entry. The constructor picks the mode once. onActiveChanged rechecks
 * it each time the screen becomes active, rebuilding the items when it has changed. In mode 0 it
 * also swaps the library header for a generated menu on first activation and replaces that menu
 * whenever the library's version moves past userId. Counts are refreshed through showItemPicker
 * after every rebuild and activation.
 */
package unnamed;

/**
 * Local library menu: lists the library categories (Artists/Albums/Tracks/Playlists)
 * with their counts, or a setup entry while the library holds no tracks.
*/
public final class LocalLibraryScreen2 extends LocalLibraryScreen {

    /**
     * Menu currently standing in the list in place of libraryHeader; replaced when the library
     * version changes.
     */
    private Menu                contentGroup;

    private LibrarySection      libraryHeader;

    private ListItem2           artistsItem;
    private ListItem2           albumsItem;
    private ListItem2           tracksItem;
    private ListItem2           playlistsItem;

    private LibrarySection      setupHeader;

    private ListItem2           setupItem;

    /**
     * Mode the current items were built for: 0 with tracks, 1 without.
     */
    private int                 mode;

    private ViewManager     host3;

    /**
     * True once libraryHeader has been replaced by a generated menu; reset whenever the items are
     * rebuilt so the new header is replaced again.
     */
    private boolean         contentLoaded = false;

    public LocalLibraryScreen2 (ViewManager display)
    {
        host3 = display;
        host = display;
        snapToCursor();
    }

    /**
     * Sets the title bar, then builds the items for the mode derived from the current track count.
     */
    private void snapToCursor ()
    {
        TitleBar bar;
        bar = new TitleBar();
        bar.title = LocaleResources.getString(60);
        scrollBar = bar;
        buildItems(hasNextSelectable());
    }

    /**
     * Appends the items for the given mode and records it. Mode 0 fills the counts immediately
     * through showItemPicker, because the category items are created with null labels.
     */
    private void buildItems (int mode)
    {
        if (mode == 0) {
            libraryHeader = new LibrarySection(this);
            libraryHeader.index = 0;
            libraryHeader.setTitle(LocaleResources.getString(16), 0);

            artistsItem = LocalLibraryScreen.createHeaderItem
                ("rn1://localLib/artists",
                 79, 80,
                 null);

            albumsItem = LocalLibraryScreen.createHeaderItem
                ("rn1://localLib/albums",
                 49, 50,
                 null);

            tracksItem = LocalLibraryScreen.createHeaderItem
                ("rn1://localLib/allTracks",
                 51, 52,
                 null);

            playlistsItem = LocalLibraryScreen.createHeaderItem
                ("rn1://localLib/playlists",
                 21, 22,
                 null);

            addItem(libraryHeader);
            addItem(new DetailText());
            addItem(artistsItem);
            addItem(albumsItem);
            addItem(tracksItem);
            addItem(playlistsItem);
            addItem(new DetailText());

            ListItem2 shuffle = LocalLibraryScreen.createHeaderItem
                ("rn1://localLib/shufflePlayAll",
                 53, 54,
                 LocaleResources.getString(59));

            ListItem2 refresh = LocalLibraryScreen.createHeaderItem
                ("rn1://localLib/refreshLibrary",
                 55, 56,
                 LocaleResources.getString(65));
            addItem(shuffle);
            addItem(refresh);

            showItemPicker();
        } else {
            setupHeader = new LibrarySection(this);
            setupHeader.setTitle(LocaleResources.getString(51), 0);

            setupItem = LocalLibraryScreen.createTitledItem
                ("rn1://localLib/askSetupNewPhone",
                "res:/Setup_Unsel.png",
                "res:/Setup_Sel.png",
                LocaleResources.getString(103));

            addItem(setupHeader);
            addItem(setupItem);
        }

        this.mode = mode;
    }

    /**
     * Labels an item with its count, e.g. label "Albums" and count 12 give "Albums (12)"; a zero
     * count also clears the item's hint.
     */
    private static void setItemLabel (ListItem2 item, int count, String label)
    {
        item.setText(new StringBuffer()
                .append(label)
                .append(" (")
                .append(count)
                .append(")")
                .toString(), 0);
        if (count == 0) {
            item.setHint(null);
        }

     }

    /**
     * Any exception from the library, or from items that were never built in mode 1, is swallowed
     * and leaves the labels unchanged.
     */
    public final void showItemPicker ()
    {
        try {
            MediaLibrary library = MediaLibrary.getInstance();

            setItemLabel(artistsItem, library.countArtists(),
                    LocaleResources.getString(42));
            setItemLabel(albumsItem, library.countAlbums(),
                    LocaleResources.getString(35));
            setItemLabel(tracksItem, library.countTracks(),
                    LocaleResources.getString(62));
            setItemLabel(playlistsItem, library.countPlaylists(),
                    LocaleResources.getString(56));

        } catch (Exception e) {
        }
    }

    /**
     * Returns true when the list was changed and needs relayout. The first call replaces
     * libraryHeader with a built menu. Later calls rebuild only when MediaLibrary.version exceeds
     * userId. A null menu from buildItemList leaves everything as it was, so a later call tries
     * again.
     */
    private boolean hasPrevSelectable ()
    {
        boolean build = false;
        Menu menu;

        int w = host3.width;
        int h = host3.height;
        if (!contentLoaded) {
            menu = buildItemList(w, h);

            if (menu != null) {
                replaceItem(this.libraryHeader, menu);

                libraryHeader = null;
                contentGroup = menu;
                build = true;
                contentLoaded = true;
            }
        } else {
            MediaLibrary mediaLibrary =
                MediaLibrary.getInstance();

            if (mediaLibrary.version > userId) {
                menu = buildItemList(w, h);

                if (menu != null) {
                    replaceItem(contentGroup, menu);
                    contentGroup = menu;
                    build = true;
                }
            }
        }
        return build;
    }

    /**
     * On activation, a mode change since the last build rebuilds the items and resets the cursor
     * to 0; otherwise the previous selection is restored. Any rebuild triggers moveTo with the
     * current size before the cursor is set, and the superclass is notified last in both cases.
     */
    public final void onActiveChanged (boolean active)
    {
        if (active) {
            boolean build = false;
            int selected = selectedIndex;

            int newMode = hasNextSelectable();
            if (newMode != mode) {
                startScroller();
                buildItems(newMode);
                // Must follow buildItems: the new libraryHeader has not been replaced yet, so the
                // next hasPrevSelectable call must take the first-load branch.
                contentLoaded = false;
                selected = 0;
                build = true;
            }

            if (mode == 0) {
                if (hasPrevSelectable()) build = true;
                showItemPicker();
            }

            if (build) {
                moveTo(width, height);
            }

            setCursor(selected);
        }

        super.onActiveChanged(active);
    }

    /**
     * Returns 0 when the library reports at least one track and 1 otherwise, including when
     * counting throws.
     */
    private static int hasNextSelectable ()
    {
        boolean result = true;
        int trackCount = 0;
        try {
            MediaLibrary mediaLibrary =
                MediaLibrary.getInstance();
            trackCount = mediaLibrary.countTracks();
        } catch (Exception e) {
        }
        
        if (trackCount > 0) result = false;

        return result ? 1 : 0;
    }
}
