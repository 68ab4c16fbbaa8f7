package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * List page of the ViewManager browser that holds ListItem rows, with the row builders its library
 * screens share. A ListRow added as an item becomes the page's title band (the overlay). The
 * input bar filters the rows: itemHeights then holds the indexes of the matching rows and
 * position their count.
 */
public class PlaylistBuilder extends ListPanel {
    public Vector items = new Vector();

    private int[] heights = new int[0];
    private int[] tops = new int[0];
    private int[] offsets = new int[0];

    /**
     * The download queue whose events a page may listen to while it is shown.
     */
    public DownloadManager2 listenerRegistry;

    /**
     * A row count a subclass keeps from currentMode, -1 when none is kept.
     */
    public int savedMode = -1;

    public PlaylistBuilder(DownloadManager2 queue) {
        super();
        this.listenerRegistry = queue;
    }

    /**
     * A link row: url is the target, the two numbered images are the row image and the image shown
     * while the row is selected, and label, when given, is the first text.
     */
    public static TwoLineItem createItem(String url, int iconId, int selectedIconId, String label) {
        TwoLineItem item = new TwoLineItem();
        item.setName(url);
        item.setStyle(iconId);
        item.setValueStyle(selectedIconId);
        if (label != null) {
            item.addLabelKey(label, 0);
        }
        return item;
    }

    /** The same link row as createItem, under the names the track and library screens use. */
    public static TwoLineItem createButton(String url, int iconId, int selectedIconId, String label) {
        return createItem(url, iconId, selectedIconId, label);
    }

    public static TwoLineItem createLinkItem(String url, int iconId, int selectedIconId, String label) {
        return createItem(url, iconId, selectedIconId, label);
    }

    /**
     * A row that follows a download of this page: actions and labels are "|"-separated lists with
     * one entry per download state, and id is the download task shown, -1 while there is none.
     */
    public final ListItemView createItem(String actions, String labels, long id) {
        ListItemView item = new ListItemView();
        item.listener = this;
        item.setPrimaryLabels(actions);
        item.setSecondaryLabels(labels);
        if (id != -1L) {
            DownloadJob job = new DownloadJob();
            job.setId(id);
            item.data = job;
        }
        return item;
    }

    /**
     * Adds a row of the localized string stringId and returns it.
     */
    public final MenuRow addTextRow(int stringId) {
        MenuRow row = new MenuRow(this);
        row.addLabelKey(Localization.getString(stringId), 0);
        this.addItem(row);
        return row;
    }

    public final MenuRow addHeader(int stringId) {
        return this.addTextRow(stringId);
    }

    /**
     * When action is given, adds the row that opens the whole list, with node as its data. The
     * icon follows listType as in addTrackRows; track lists get none.
     */
    public final void addMediaList(String action, String label, ContentNode node, int listType) {
        if (action != null) {
            int iconId = -1;
            int selectedIconId = -1;
            switch (listType) {
                case 1:
                    iconId = 78;
                    selectedIconId = 77;
                    break;
                case 2:
                case 7:
                    iconId = 5;
                    selectedIconId = 4;
                    break;
                case 4:
                    iconId = 39;
                    selectedIconId = 38;
                    break;
                default:
                    break;
            }
            TwoLineItem row = createItem(action, iconId, selectedIconId, label);
            row.userData = node;
            this.addItem(row);
        }
    }

    /** addTrackRows under the name the playback menu uses. */
    public final int addPlayAction(String action, String downloadActions, Vector nodes, int listType, int excludedId) {
        return this.addTrackRows(action, downloadActions, nodes, listType, excludedId);
    }

    /**
     * Adds a row for each node except the one whose id is excludedId, with the node as its data,
     * and returns how many were added. listType picks icons and placeholder names: 1 artists, 2
     * and 7 albums, 4 playlists, 9 genres, any other tracks. A track with a download record gets
     * a row that follows the download, with the "|"-separated downloadActions; any other node
     * gets a link row to action.
     */
    public final int addTrackRows(String action, String downloadActions, Vector nodes, int listType, int excludedId) {
        MediaDatabase database = MediaDatabase.getInstance();
        int iconId = 80;
        int selectedIconId = 79;
        int placeholderId = -1;
        boolean tracks = false;
        switch (listType) {
            case 1:
                iconId = 78;
                selectedIconId = 77;
                placeholderId = 175;
                break;
            case 2:
            case 7:
                iconId = 5;
                selectedIconId = 4;
                placeholderId = 145;
                break;
            case 4:
                iconId = 39;
                selectedIconId = 38;
                break;
            case 9:
                iconId = 86;
                selectedIconId = 85;
                break;
            default:
                tracks = true;
                break;
        }
        int count = 0;
        for (int i = 0; i < nodes.size(); ++i) {
            ContentNode node = (ContentNode)nodes.elementAt(i);
            if (node.id == excludedId) {
                continue;
            }
            String name = node.name;
            if (placeholderId != -1 && !TextUtils.isNotEmpty(name)) {
                name = UiTheme.bracket(Localization.getString(placeholderId));
            }
            Integer trackId = tracks && downloadActions != null ? node.getIntegerValue(40) : null;
            ContentNode download = trackId != null ? database.getDownload(trackId.intValue()) : null;
            ListItem2 row;
            if (download != null) {
                ListItemView downloadRow = this.createItem(downloadActions, name, ((Long)download.getValue(65569)).longValue());
                downloadRow.data.setCode(trackId.intValue());
                downloadRow.showBadge = true;
                row = downloadRow;
            } else {
                row = createItem(action, iconId, selectedIconId, name);
            }
            row.userData = node;
            this.addItem(row);
            ++count;
        }
        return count;
    }

    /**
     * The database play count the last createView read.
     */
    public int lastPlayCount = -1;

    /**
     * The recently played tracks as one row that pages from track to track, each shown with its
     * cover at the row height for the screen size, or null when there are none or the database
     * cannot be read.
     */
    public final Playlist createView(int screenWidth, int screenHeight) {
        MediaDatabase database;
        ContentNode played;
        try {
            database = MediaDatabase.getInstance();
            played = database.sortChildren(database.getRecentlyPlayed());
        } catch (Exception e) {
            return null;
        }

        if (played == null || played.childCount() == 0) {
            return null;
        }

        // Records which play count this view was built at.
        this.lastPlayCount = database.getPlayCount();
        Playlist list = new Playlist();
        int rowHeight = LibraryMenu.computeRowHeight(screenWidth, screenHeight);
        int count = played.childCount();
        for (int i = 0; i < count; ++i) {
            ContentNode entry = played.getChild(i);
            TwoLineItem item = new TwoLineItem();
            item.addLabelKey(entry.name, 0);
            item.addLabelKey(entry.getString(7), 1);
            // The cover is sized to the row height on both axes, as setContent does for the other
            // library.
            item.textWidth = rowHeight;
            item.textHeight = rowHeight;
            item.selectedIcon = ImageCache.loadImage(110);
            item.titleLayout = TrackItem.createForTrack(entry, rowHeight, rowHeight, -1, item);
            item.setName("rn1://localLib/play");
            item.userData = entry;
            list.add(item);
        }

        list.setTitle(Localization.getString(105));
        return list;
    }

    public final synchronized void addItem(Object item) {
        if (item instanceof ListRow) {
            this.setOverlay((ListRow)item);
            return;
        }
        ((ListItem)item).setListener(this.dispatcher);
        this.items.addElement(item);
        if (this.enabled) {
            ((ListItem)item).setFocused(true);
        }
    }

    /**
     * Does nothing when old is not in the page.
     */
    public final synchronized void replaceItem(Object old, Object item) {
        int index;
        if ((index = this.items.indexOf(old)) == -1) {
            return;
        }
        ((ListItem)item).setListener(this.dispatcher);
        this.items.setElementAt(item, index);
        if (this.enabled) {
            ((ListItem)item).setFocused(true);
            ((ListItem)old).setFocused(false);
        }
        if (this.getCurrent() == item) {
            ((ListItem)item).setHighlighted(true);
            ((ListItem)old).setHighlighted(false);
        }
    }

    public final void addComponent(Object item) {
        this.addItem(item);
    }

    public final void clearComponents() {
        this.clearItems();
    }

    /**
     * The number of rows the page shows now (the matching rows while a filter is on).
     */
    public final int currentMode() {
        return this.size();
    }

    public final synchronized void clearItems() {
        for (int i = 0; i < this.items.size(); ++i) {
            ListItem item = (ListItem)this.items.elementAt(i);
            if (this.enabled) {
                item.setFocused(false);
            }
            if (this.getCurrent() == item) {
                item.setHighlighted(false);
            }
        }
        this.items.removeAllElements();
        this.itemHeights = null;
        this.position = 0;
        this.selectedIndex = -1;
    }

    public synchronized void buildItems() {
        for (int i = 0; i < this.items.size(); ++i) {
            ((ListItem)this.items.elementAt(i)).prepare();
        }
    }

    /**
     * A null input clears the filter. Otherwise only rows matching the lowercased input stay.
     */
    public final synchronized void onInputConfirmed(String input) {
        if (input == null) {
            this.itemHeights = null;
            this.position = 0;
        } else {
            String prefix = input.toLowerCase();
            int count = this.items.size();
            this.itemHeights = new short[count];
            this.position = 0;
            for (int i = 0; i < count; ++i) {
                if (((ListItem)this.items.elementAt(i)).matchesFilter(prefix)) {
                    this.itemHeights[this.position] = (short)i;
                    ++this.position;
                }
            }
        }
        this.reloadItems();
        this.selectedIndex = -1;
        this.reselectPending();
        this.scrollTo(0);
    }

    public final synchronized int size() {
        if (this.itemHeights == null) {
            return this.items.size();
        }
        return this.position;
    }

    public final synchronized Object getItem(int index) {
        if (this.itemHeights != null) {
            index = this.itemHeights[index];
        }
        return this.items.elementAt(index);
    }

    public final synchronized int indexOf(Object item) {
        int index = this.items.indexOf(item);
        if (this.itemHeights != null) {
            for (int i = 0; i < this.position; ++i) {
                if (this.itemHeights[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        return index;
    }

    public final int itemHeight(int index) {
        if (index >= 0 && index < this.heights.length) {
            return this.heights[index];
        }
        return 0;
    }

    public final int itemTop(int index) {
        if (index >= 0 && index < this.tops.length) {
            return this.tops[index];
        }
        return 0;
    }

    public final int itemOffset(int index) {
        if (index < 0 || index >= this.offsets.length) {
            return 0;
        }
        return this.offsets[index];
    }

    /**
     * The row whose scroll offset is closest to offset.
     */
    public final int nearestValid(int offset) {
        int count = this.size();
        if (count == 0) {
            return -1;
        }
        if (this.singleItemView) {
            return 0;
        }
        int nearest = 0;
        int distance = Math.abs(offset - this.offsets[0]);
        for (int i = 1; i < count; ++i) {
            int d = Math.abs(offset - this.offsets[i]);
            if (d < distance) {
                distance = d;
                nearest = i;
            }
        }
        return nearest;
    }

    public final Object getCurrent() {
        if (this.selectedIndex >= 0) {
            return this.getItem(this.selectedIndex);
        }
        return null;
    }

    public final boolean isSelectable(int index) {
        if (index < 0 || index >= this.size()) {
            return false;
        }
        return ((ListItem)this.getItem(index)).isSelectable();
    }

    /**
     * The row's name is the link it opens, with its value as the data.
     */
    public final void activate(int index) {
        ListItem item = (ListItem)this.getItem(index);
        String url;
        if ((url = item.getName()) != null && this.navigator != null) {
            this.navigator.putValue(url, item.getValue());
        }
    }

    /**
     * The scroller's step: the page scrolls to offset.
     */
    public final void select(int offset) {
        this.setScrollOffset(offset);
    }

    public final void onItemTransition(int key, int state, int index) {
        this.setItemSelected(index, true);
        this.scrollTo(this.itemOffset(index));
    }

    /**
     * Lays every row out at the page width. When all rows fit, every scroll offset is 0; otherwise
     * a row's offset moves it through the viewport in proportion to its place in the list.
     */
    public final synchronized void reloadItems() {
        int count = this.size();
        int total = 0;
        this.heights = new int[count];
        this.tops = new int[count];
        this.offsets = new int[count];
        for (int i = 0; i < count; ++i) {
            ListItem item = (ListItem)this.getItem(i);
            item.setListener(this.dispatcher);
            item.layout(this.width, this.height, this.changeListener);
            this.heights[i] = item.getHeight();
            this.tops[i] = total;
            total += this.heights[i];
        }
        this.singleItemView = total < this.viewportHeight;
        if (count == 0 || this.singleItemView) {
            return;
        }
        for (int i = 0; i < count; ++i) {
            if (this.heights[i] > this.viewportHeight) {
                this.offsets[i] = this.tops[i];
            } else {
                // 10-bit fixed point share of the row's centre in the whole list
                int share = ((this.tops[i] + (this.heights[i] >> 1)) << 10) / total;
                this.offsets[i] = this.tops[i] - (share * (this.viewportHeight - this.heights[i]) >> 10);
                if (i > 0 && this.offsets[i] < this.offsets[i - 1]) {
                    this.offsets[i] = this.offsets[i - 1];
                }
                if (this.offsets[i] < 0) {
                    this.offsets[i] = 0;
                }
                if (this.offsets[i] + this.viewportHeight > total) {
                    this.offsets[i] = total - this.viewportHeight;
                }
            }
        }
    }

    public final void paintRow(int index, Graphics g, int x, int y, int height, boolean selected) {
        ((ListItem)this.getItem(index)).paint(g, x, y, height, selected);
    }

    public final void setItemFocus(int index, boolean focused) {
        ((ListItem)this.getItem(index)).setFocused(focused);
    }

    public final void setItemSelected(int index, boolean selected) {
        ((ListItem)this.getItem(index)).setHighlighted(selected);
    }

    public final void setItemEnabled(int index, boolean enabled) {
        ((ListItem)this.getItem(index)).setEnabled(enabled);
    }

    public final boolean onItemKey(int index, int key, int state) {
        return ((ListItem)this.getItem(index)).handleEvent(key, state);
    }

    public final boolean onItemAction(int index, int key, int state) {
        return ((ListItem)this.getItem(index)).handleTouch(key, state);
    }

    public final int onItemTouch(int index, MotionTracker tracker) {
        return ((ListItem)this.getItem(index)).measure(tracker);
    }

    public final MenuItem getHeader(int index) {
        if (index < 0 || index >= this.size()) {
            return null;
        }
        return ((ListItem)this.getItem(index)).getImage();
    }

    /**
     * True when no row before the selection can be selected.
     */
    public final boolean isInputBarShown() {
        for (int i = 0; i < this.selectedIndex; ++i) {
            if (this.isSelectable(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no row after the selection can be selected.
     */
    public final boolean isLocked() {
        int count = this.size();
        for (int i = this.selectedIndex + 1; i < count; ++i) {
            if (this.isSelectable(i)) {
                return false;
            }
        }
        return true;
    }
}
