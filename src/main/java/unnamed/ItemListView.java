/*
 * List view of stored files that starts a DownloadTask for each item whose download record carries
 * a field 65569 value, and repaints that item's row when the task reports back. paintRow records
 * the graphics translation so refreshItem can post a repaint in the same coordinates. pendingItems
 * holds the started tasks; buildItems and setItems cancel them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemListView extends ItemList2 implements ItemUpdateListener
{
    /**
     * Translation seen by the last paintRow; refreshItem adds it to row positions.
     */
    private int translateX;
    private int translateY2;
    /**
     * Null until process first runs and again after buildItems; otherwise holds the tasks that
     * process started.
     */
    private Vector pendingItems;

    public ItemListView(ItemRenderer render) {
        super(render);
    }
    public final void paintRow(int index, Graphics g, int w, int h, 
                               int dx, boolean sel)
    {
        translateX = g.getTranslateX();
        translateY2 = g.getTranslateY();
        super.paintRow(index, g, w, h, dx, sel);
    }
    /**
     * Every element must be a StoredFile, or the cast fails. Tasks already started are cancelled
     * and restarted against the new items if the view is enabled.
     */
    public final void setItems(Vector newItems)
    {
        items = new Vector();

        StoredFile track;
        for (int i = 0; i < newItems.size(); i++)
        {
            track = (StoredFile)newItems.elementAt(i);
            items.addElement(track);
        }

        if (pendingItems != null) {
            cancel();
            pendingItems.removeAllElements();
            if (enabled) process();
        }
    }

    /**
     * Starts tasks only when none have been started since the last buildItems.
     */
    public final void onEnabledChanged(boolean enabled)
    {
        super.onEnabledChanged(enabled);
        if (enabled && pendingItems == null) process();
    }

    private void cancel()
    {
        if (pendingItems == null) return;
        DownloadTask task;
        for (int i = 0; i < pendingItems.size(); i++) {
            task = (DownloadTask)pendingItems.elementAt(i);
            task.cancel();
            if (task.finished)
            {
                pendingItems.removeElementAt(i);
                // Steps back so the element shifted into slot i is not skipped.
                i--;
            }
        }
    }

    /**
     * An item whose download lookup throws is skipped; one without a record or a field 65569 value
     * gets no task.
     */
    private void process()
    {
        if (pendingItems == null) pendingItems = new Vector();
        StoredFile track;
        Long plock = null;
        PlayerQueue app = (PlayerQueue) 
            (UiTheme.getMidletItem(0));
        MediaDatabase db = (MediaDatabase)
            (UiTheme.getMidletItem(6));
        StoredFile download = null;
        for (int i = 0; i < items.size(); i++)
        {
            track = (StoredFile)items.elementAt(i);
            download = null;
            Integer vcode = track.getIntegerValue(
                40
            );
            // video code specified
            if (vcode != null)
            {
                try {
                    download = db.getDownload(track.getIntegerValue(
                        40).intValue());
                } catch (Exception e) {continue;}
            }
            if (download != null)
                plock = (Long)download.getValue(
                    65569);
            else
                plock = null;
            if (plock != null) {
                DownloadTask task = new DownloadTask(app, plock, this, track);
                task.start();
                pendingItems.addElement(task);
            }
        }
    }

    /**
     * Dropping the list lets the next enable start tasks again.
     */
    public final void buildItems()
    {
        super.buildItems();
        cancel();
        if (pendingItems != null)
        {
            pendingItems.removeAllElements();
            pendingItems = null;
        }
    }

    /**
     * Runs on the dispatcher. Does nothing without a dispatcher or if the task's display item is
     * no longer shown.
     */
    public final void refreshItem(final DownloadTask task)
    {
        if (dispatcher == null) return;
        dispatcher.runOnDispatcher(new Runnable() {
            private final DownloadTask item = task;
            private final ItemListView view = ItemListView.this;
            public final void run()
            {
                int index = view.indexOfItem(item.display);
                if (index == -1) return;
                // Re-selecting the selected row refreshes its selection when the display item has
                // no field 65558.
                if (index == view.selectedIndex && 
                    item.display.getValue(65558) == null)
                {
                    view.setItemSelected(index, false);
                    view.setItemSelected(index, true);
                }
                // Assumes every row is itemHeight(0) tall: index 3, height 20 and scroll 10 give y
                // 50 before the translation.
                int ih = view.itemHeight(0);
                int ty = index * ih - view.scrollOffset;
                view.dispatcher.postRender(
                    getOffsetX(view), ty + getOffsetY(view),
                    view.width, ih);
            } 
        });
    }
    /**
     * When itemHeights is set, its entries are item indexes per row, and the first row holding idx
     * is returned. The scan gives up with -1 at the second entry equal to 0, e.g. {0,2,5,0} finds
     * 2 at row 1 but 7 at no row.
     */
    public final int indexOfItem(Object item)
    {
        int idx = items.indexOf(item);
        if (itemHeights == null) return idx;
        boolean flag = false;
        for (int i = 0; i < itemHeights.length; i++) {
            if (itemHeights[i] == idx) return i;
            if (itemHeights[i] == 0) {
                if (flag) return -1;
                else flag = true;
            }
        }
        return -1;
    }
    /**
     * Swaps in the given record at the position of an equal item, then reselects if visuals are
     * enabled.
     */
    public final void updateRecord(StoredFile record, int width)
    {
        int idx = items.indexOf(record);
        if (idx != -1) {
            items.setElementAt(record, idx);
        }
        if (visualsEnabled) selectNearestValid();
    }

    /**
     * Both return the translation from the view's last paintRow.
     */
    public static int getOffsetX(ItemListView view) {
        return view.translateX;
    }
    public static int getOffsetY(ItemListView view) {
        return view.translateY2;
    }
}
