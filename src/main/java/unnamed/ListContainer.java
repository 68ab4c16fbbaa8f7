package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the rows of a TrackListPanel, one MediaNode per row, the way TrackRow paints its row.
 */
public class ListContainer {
    /** Icon of an unselected row. */
    public Image activeIcon;
    /** Icon of the selected row. */
    public Image inactiveIcon;
    /** Icons of a row whose track is being downloaded (DownloadRowRenderer), selected and not. */
    public Image selectedIcon;
    public Image defaultIcon;
    int width;
    int rowHeight;
    private String action;
    LayoutContext listener;

    /**
     * A track is marked while the player plays it: its id is CURRENT_TRACK_ID.
     */
    public static boolean isMarked(MediaNode node) {
        if (AudioPlayer.getInstance().getState() != 1) {
            return false;
        }
        Integer current = (Integer)Theme.getProperty("CURRENT_TRACK_ID");
        return current != null && current.intValue() == node.id;
    }

    public final int getRowHeight() {
        return this.rowHeight;
    }

    /**
     * Takes the list width, the link of every row and the layout context, and sets the row height.
     */
    public final void load(int width, String action, String filter, LayoutContext listener) {
        this.width = width;
        this.action = action;
        this.listener = listener;
        this.rowHeight = TrackRow.layout(null);
    }

    public boolean paintItem(Object item, Graphics g, int x, int y, int height, boolean selected) {
        TrackRow.paintWithLayout(g, this.listener, ((MediaNode)item).name, null, x, y, this.width, selected, this.action == null, this);
        return true;
    }

    public boolean paintItemUnselected(Object item, Graphics g, int x, int y, int height, boolean selected) {
        TrackRow.paint(((MediaNode)item).name, null, this.action, this.activeIcon, this.inactiveIcon, g, x, y, this.width, this.rowHeight, height, selected);
        return true;
    }

    public final boolean isItemEnabled(Object item) {
        return true;
    }
}
