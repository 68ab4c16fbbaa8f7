/*
 * Builds the rows of a menu for a library node and refreshes the now-playing row when one of that
 * node's children changes. Mode -1 shows a single node with a TrackItem header, a cover image from
 * its first child, and discography and suggestions links; the other modes show a banner and a
 * title over a sorted child list, with modes 2 and 4 reversing the order. Both views then add a
 * play action over the children, an optional delete row, a redownload row when any child is hidden
 * and a mode-dependent footnote, with gradient bars between groups.
 */
package unnamed;

import java.util.Vector;

public final class PlaybackMenu extends PlaylistBuilder implements ItemUpdateListener {

	/**
	 * -1 selects the single-node view; 0, 1, 2 and 4 choose the list title and footnote, and any
	 * other value gets the list layout with no title text and no footnote.
	 */
	private int mode;
	private ContentNode source = null;

    public PlaybackMenu(ContentNode root, int mode, DownloadManager2 player) {
        super(player);
        this.source = root;
        this.mode = mode;
    }

    /**
     * Appends every row in display order, so moving an addItem call moves that row in the menu.
     */
    public final void pauseScroller() {
        String title = null;
        MediaDatabase db = MediaDatabase.getInstance();
        TrackItem select = null;
        ContentNode node = source;

        // List modes work on the sorted node returned by the database, while mode -1 fills
        // source's own children and keeps using source.
        if (mode != -1) {
            node = db.sortChildren(source);
        } else {
            db.populateChildren(source);
        }

        int index;
        if (mode != -1) {
            BannerItem banner = new BannerItem();
            banner.title = Localization.getString(141);
            addItem(banner);

            switch (mode) {
                case 0:
                    title = source.name;
                    break;
                case 1:
                    title = Localization.getString(103);
                    break;
                case 2:
                    // The reverse is applied to source after sorting, flipping its child order for
                    // modes 2 and 4 only.
                    source.reverseChildren();
                    title = Localization.getString(105);
                    break;
                case 4:
                    source.reverseChildren();
                    title = Localization.getString(104);
                    break;
                default:
                    break;
            }
            DualLabelItem dual = new DualLabelItem();
            dual.textAlignment = 1;
            dual.addLabelKey(title, 0);
            addItem(dual);
            addItem(new GradientBarRenderer());
            index = 5;
        } else {
            BannerItem banner = new BannerItem();
            banner.title = Localization.getString(47);
            addItem(banner);

            select = new TrackItem(this);
            select.enabled3 = false;
            select.setSize(140, 140);
            select.mode = 1;
            select.setPlaylist(node);
            select.setPageIndex(source.id);

            // Requires source to have at least one child; the title comes from that child's field
            // 7 and falls back to a bracketed placeholder string when empty.
            ContentNode firstChild = source.getChild(0);
            title = (String) firstChild.getValue(7);
            if (!TextUtils.isNotEmpty(title)) {
                title = UiTheme.bracket(Localization.getString(175));
            }
            select.setPrimaryText(title);

            String name = source.name;
            if (!TextUtils.isNotEmpty(name)) {
                name = UiTheme.bracket(Localization.getString(145));
            }
            select.addLabelKey(name, 1);

            addItem(select);
            index = 6;
        }

        int firstAlbumId = -1;
        Vector children = node.children;
        boolean hasHidden = false;
        boolean hasItems = false;

        if (children != null) {
            addPlayAction("rn1://localLib/play",
                          "|rn1://downloads/startPending|rn1://localLib/play",
                          children, index, -1);
            int size = children.size();
            // One pass gathers three things: whether any child is hidden, the first non-negative
            // field 35 value (which becomes firstAlbumId), and, in mode -1, the cover image from
            // the first child. E.g. field 35 values null, -1, 12, 30 give firstAlbumId 12.
            for (int i = 0; i < size; i++) {
                ContentNode candidate = (ContentNode) children.elementAt(i);
                hasHidden |= ItemFlags.isHidden(candidate);

                Integer albumId;
                if (firstAlbumId == -1 && (albumId = candidate.getIntegerValue(35)) != null && albumId.intValue() >= 0) {
                    firstAlbumId = albumId.intValue();
                }

                if (i == 0 && mode == -1) {
                    select.setImage(candidate, 1);
                }
            }
            hasItems = size > 0;
        }

        // List modes drop the delete row for the three types isRestrictedType matches; the
        // single-node view always offers it.
        boolean allowDelete;
        if (mode != -1) {
            allowDelete = !isRestrictedType(source);
        } else {
            allowDelete = true;
        }

        if (allowDelete) {
            addItem(new GradientBarRenderer());
            String deleteLabel;
            if (mode != -1) {
                deleteLabel = Localization.getString(68);
            } else {
                deleteLabel = Localization.getString(63);
            }
            TwoLineItem deleteItem = createItem("rn1://localLib/delete", 19, 18, deleteLabel);
            deleteItem.userData = source;
            addItem(deleteItem);
            // Counted as content so the footnote below gets a separator bar even when the node has
            // no children.
            hasItems = true;
        }

        if (mode == -1) {
            addItem(new GradientBarRenderer());

            // Discography is added only when both an album id and its base URL exist; e.g. base X
            // and id 42 give X42. Suggestions, by contrast, is always added but locked when its
            // URL cannot be built.
            ListItem2 discographyItem = createItem(null, 3, 2, Localization.getString(48));
            String discographyUrl = null;
            if (firstAlbumId != -1) {
                String baseUrl = AppConfig.getInstance().get("server.root.album");
                if (TextUtils.isNotEmpty(baseUrl)) {
                    discographyUrl = baseUrl + firstAlbumId;
                }
            }
            if (discographyUrl != null) {
                discographyItem.setName(discographyUrl);
                addItem(discographyItem);
            }

            ListItem2 suggestionsItem = createItem(null, 170, 169, Localization.getString(169));
            String suggestionsUrl = null;
            if (firstAlbumId != -1) {
                String baseUrl = AppConfig.getInstance().get("server.suggestions.address");
                if (TextUtils.isNotEmpty(baseUrl)) {
                    suggestionsUrl = TextUtils.fillAlbumUrl(firstAlbumId, baseUrl);
                }
            }
            if (suggestionsUrl == null) {
                suggestionsItem.setLocked(true);
            } else {
                suggestionsItem.setName(suggestionsUrl);
            }
            addItem(suggestionsItem);
        }

        if (hasHidden) {
            addItem(new GradientBarRenderer());
            addHeader(144);

            TwoLineItem redownloadItem = createItem("rn1://localLib/redownload", 81, 82, Localization.getString(114));
            // userData is the whole child vector, hidden children and visible ones alike.
            redownloadItem.userData = children;
            addItem(redownloadItem);
        }

        String footnote = null;
        // Mode 0 shows a footnote only when source holds a Boolean in field 65572, choosing one of
        // two strings by its value; a null leaves no footnote.
        switch (mode) {
            case 0: {
                Boolean flag = (Boolean) source.getValue(65572);
                if (flag != null) {
                    if (flag.booleanValue()) {
                        footnote = Localization.getString(112);
                    } else {
                        footnote = Localization.getString(107);
                    }
                }
                break;
            }
            case 1:
                footnote = Localization.getString(110);
                break;
            case 2:
                footnote = Localization.getString(109);
                break;
            case 4:
                footnote = Localization.getString(108);
                break;
        }

        if (footnote != null) {
            // A separator goes above the footnote only when a child or the delete row came
            // earlier.
            if (hasItems) {
                addItem(new GradientBarRenderer());
            }
            MenuRow footnoteRow = new MenuRow(this);
            footnoteRow.addLabelKey(footnote, 0);
            addItem(footnoteRow);
        }
    }

    /**
     * Types 10510 to 10512 match; used only to drop the delete row in the list modes.
     */
    private static boolean isRestrictedType(ContentNode node) {
        switch (node.type) {
            case 10510:
            case 10511:
            case 10512:
                return true;
            default:
                return false;
        }
    }

    /**
     * When the menu becomes enabled, the superclass handles the change first, then selection moves
     * to row 1 if that row accepts it.
     */
    public final void onEnabledChanged(boolean flag) {
        super.onEnabledChanged(flag);
        if (flag && isSelectable(1)) {
            selectItem(1);
        }
    }

    /**
     * Reacts only to nodes found among source's children; returns early when source or its child
     * list is null.
     */
    public final void updateRecord(ContentNode updated, int field) {
        if (source == null || source.children == null) {
            return;
        }

        int index = source.children.indexOf(updated);
        if (index == -1) {
            return;
        }

        // Holds this object's monitor while scanning, refreshes the first NowPlayingItem whose
        // trackId equals the node's id, and stops there; items of other types are skipped.
        synchronized (this) {
            int n = size();
            int recordId = updated.id;

            for (int i = 0; i < n; i++) {
                Object c = getItem(i);
                if (c instanceof NowPlayingItem) {
                    NowPlayingItem btn = (NowPlayingItem) c;
                    if (btn.trackId == recordId) {
                        btn.refreshPlaying();
                        break;
                    }
                }
            }
        }
    }
}
