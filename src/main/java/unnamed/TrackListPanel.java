/*
 * A list page over a vector of MediaNode tracks whose rows all share the model's row height.
 * setText keeps, in a short array, the indices of tracks whose lowercased name starts with the
 * query or has a word starting with it. getItem and getItemCount then go through that array
 * instead of the full vector. The model loads and paints the rows and decides which menu entry
 * hasExtras offers. While active, the page repaints its host on field changes and on some player
 * state changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TrackListPanel extends ListPageBase implements FieldListener, StateListener {
    public Vector tracks = new Vector(1);
    private ListContainer model;
    private FlagChecker flagChecker;
    public String title2;
    private String filter;
    /**
     * Holds -1 before any action, so the first tracked action can trigger a repaint.
     */
    private int lastAction = -1;

    public TrackListPanel(ListContainer model) {
        this.model = model;
    }

    public final int getItemCount() {
        // While a filter is active, anchorIndex holds the number of matches rather than the track
        // count.
        return this.shortBuffer == null ? this.tracks.size() : this.anchorIndex;
    }

    public final int getItemHeight(int index) {
        return this.model.getRowHeight();
    }

    public final int indexOf(Item item) {
        return this.cursorIndex;
    }

    /**
     * Binary search for the row whose scroll position equals position. Without an exact hit, rows
     * low through high are compared with the last probe's distance. With fewer than two rows the
     * loop never runs and -1 is returned, and when all rows fit the result is 0.
     */
    public final int getNearestSelectable(int position) {
        if (this.showAll) {
            return 0;
        } else {
            int low = 0;
            int high = this.getItemCount();
            int span = high - low;
            int nearest = -1;
            int distance = 0;

            while(span > 1) {
                // Here + binds tighter than >>, so this is (low + high) / 2.
                nearest = low + high >> 1;
                distance = position - this.getItemScrollPos(nearest);
                if (distance > 0) {
                    low = nearest;
                } else {
                    if (distance >= 0) {
                        break;
                    }

                    high = nearest;
                }

                span = high - low;
            }

            if (distance != 0) {
                int bestDistance = Math.abs(distance);

                for(int index = low; index <= high; ++index) {
                    if (bestDistance > Math.abs(position - this.getItemScrollPos(index))) {
                        nearest = index;
                    }
                }
            }

            return nearest;
        }
    }

    public final Object getModel() {
        return this.cursorIndex >= 0 ? this.getItem(this.cursorIndex) : null;
    }

    /**
     * Spreads the rows over the scroll range so that the first row sits at 0 and the last at
     * content height minus view height. With row height 20, 10 rows and view height 100, range is
     * 180 and scrollable is 100, so row 9 maps to 100 and row 4 maps to 80 * 100 / 180 = 44.
     */
    public final int getItemScrollPos(int index) {
        if (this.showAll) {
            return 0;
        } else {
            int rowHeight = this.model.getRowHeight();
            int offset = rowHeight * index;
            int total = rowHeight * this.getItemCount();
            int range = total - rowHeight;
            int scrollable = total - this.viewHeight;
            offset = scrollable * offset / range;
            return offset;
        }
    }

    public final int getItemPadding(int index) {
        return this.model.getRowHeight();
    }

    public final String getItemLabel(int index, int column) {
        return ((MediaNode)this.getItem(index)).name;
    }

    public final String getItemUrl(int index) {
        return this.title2;
    }

    public final boolean isItemSelectable(int index) {
        return true;
    }

    public final void computeLayout() {
        // The model is loaded and pendingIndex set to 0 only when there are rows. showAll means
        // every row fits in the height left after the bottom bar and top margin; for example, 8
        // rows of 20 need 160.
        int count = this.getItemCount();
        this.pendingIndex = -1;
        if (count > 0) {
            this.model.load(this.width, this.title2, this.filter, this.listener);
            this.pendingIndex = 0;
        }

        int contentHeight = this.model.getRowHeight() * count;
        if (contentHeight <= this.height - this.bottomBarHeight - this.topMargin) {
            this.showAll = true;
        } else {
            this.showAll = false;
        }

        this.computeTotalHeight();
    }

    public void paintItemAt(int index, Graphics g, int x, int y, int itemWidth, boolean highlighted) {
        // The theme flag picks which of the model's two paint methods draws the row.
        if (Theme.getInstance().enabled) {
            this.model.paintItem(this.getItem(index), g, x, y, itemWidth, highlighted);
        } else {
            this.model.paintItemUnselected(this.getItem(index), g, x, y, itemWidth, highlighted);
        }

    }

    public final void onItemActivated(int index) {
        ViewManager host = this.textHost;
        MediaNode track = (MediaNode)this.getItem(index);
        // The selected track is passed in two argument positions, together with title2.
        host.processUrlWithCallback(this.title2, track, track);
    }

    public final void setItemFocused(int index, boolean focused) {
        this.getItem(index);
    }

    /**
     * Deselecting unregisters the model from the listener. Selecting lays out the track name in a
     * theme font at width minus 8 and registers the model again.
     */
    public final void setItemSelected(int index, boolean selected) {
        if (!selected) {
            this.listener.unregister(this.model);
        } else {
            MediaNode track;
            if ((track = (MediaNode)this.getItem(index)) != null) {
                this.listener.layoutText(track.name, this.model, Theme.getInstance().getFont(1, true), this.width - 8);
                this.listener.register(this.model);
            }
        }

    }

    public final void setItemActive(int index, boolean active) {
    }

    public final boolean onItemKey(int index, int keyCode, int gameAction) {
        if (this.flagChecker != null) {
            this.getItem(index);
            return this.flagChecker.isEnabled();
        } else {
            return false;
        }
    }

    public final boolean onItemAction(int index, int keyCode, int gameAction) {
        if (this.flagChecker != null) {
            this.getItem(index);
            return this.flagChecker.isVisible();
        } else {
            return false;
        }
    }

    /**
     * A null query removes the filter. Otherwise a name matches if it starts with query or
     * contains a space followed by query. Only names are lowercased, so the query must already be
     * lowercase; "rock" matches "classic rock" but not "bedrock".
     */
    public final void setText(String query) {
        if (query == null) {
            this.shortBuffer = null;
            this.anchorIndex = -1;
        } else {
            int size = this.tracks.size();
            this.shortBuffer = new short[size];
            this.anchorIndex = 0;
            String wordStart = " " + query;

            for(int index = 0; index < size; ++index) {
                MediaNode track = (MediaNode)this.tracks.elementAt(index);
                String trackName = track.name.toLowerCase();
                if (trackName.indexOf(query) == 0 || trackName.indexOf(wordStart) > 0) {
                    // Indices are stored as shorts in list order, and anchorIndex counts the
                    // filled slots.
                    this.shortBuffer[this.anchorIndex] = (short)index;
                    ++this.anchorIndex;
                }
            }
        }

        // Every filter change moves the cursor, layout and scroll back to the top.
        this.setCursor(0);
        this.computeLayout();
        this.animateScrollTo(0);
    }

    public final Object getItem(int index) {
        // When a filter is active, index is a position in the filtered list and is mapped back to
        // the tracks vector.
        index = this.shortBuffer != null ? this.shortBuffer[index] : index;
        return this.tracks.elementAt(index);
    }

    public final boolean hasExtras() {
        // When locked, nothing changes. In editing mode the entries must be exactly menu item 8
        // and the title, and they are rebuilt only if they differ. Otherwise the entries are
        // always cleared, true is returned, and menu item 2 is added only when the model enables
        // the focused track.
        if (this.locked) {
            return false;
        } else {
            boolean changed = false;
            if (this.editing) {
                MenuEntry editEntry = LocaleResources.getMenuItem(8);
                MenuEntry titleEntry = this.title;
                if (this.items.size() != 2 || !(this.items.contains(editEntry) && this.items.contains(titleEntry))) {
                    changed = true;
                    this.items.removeAllElements();
                    this.items.addElement(editEntry);
                    this.items.addElement(titleEntry);
                }
            } else {
                this.items.removeAllElements();
                changed = true;
                if (this.cursorIndex != -1) {
                    MediaNode track = (MediaNode)this.getItem(this.cursorIndex);
                    System.out.println("Index: " + this.cursorIndex + " track name: " + track.name + " isEnabled: " + this.model.isItemEnabled(track));
                    if (this.model.isItemEnabled(track)) {
                        MenuEntry entry = LocaleResources.getMenuItem(2);
                        this.items.addElement(entry);
                    }
                }
            }

            return changed;
        }
    }

    public final int onItemEvent(int index, TouchState touch) {
        return touch.state == 1 ? 3 : (touch.state == 0 ? 2 : 0);
    }

    public void buildItems() {
        this.tracks = null;
    }

    public final boolean isAtStart() {
        return this.cursorIndex == 0;
    }

    public final boolean isAtEnd() {
        // With no items this compares against -1, so it is true while the cursor is -1.
        return this.cursorIndex == this.getItemCount() - 1;
    }

    public final void onFieldUpdate(Object source, int from, int to) {
    }

    public final void onFieldChanged(Object source) {
        if (this.host != null) {
            this.host.requestRepaint();
        }

    }

    public final void onDismiss() {
    }

    public final int getItemTop(int index) {
        return this.model.getRowHeight() * index;
    }

    /**
     * Registers with the metadata listener and the audio player when the page becomes active, and
     * removes itself when it becomes inactive.
     */
    public void onActiveChanged(boolean active) {
        super.onActiveChanged(active);
        if (active) {
            MetaDataListener.getInstance().addListener(this);
            AudioPlayer.getInstance().addListener(this);
        } else {
            MetaDataListener.getInstance().removeListener(this);
            AudioPlayer.getInstance().removeListener(this);
        }

    }

    public final void onStateChanged(int action) {

        // Only actions 1, 2, 3 and 6 are tracked, and a repeat of the last tracked action does not
        // repaint.
        if (action == 1 || action == 3 || action == 2 || action == 6) {
            if (action != this.lastAction && this.host != null) {
                this.host.requestRepaint();
            }

            this.lastAction = action;
        }

    }

    public final void setTextEditing(boolean editing) {
        // Starting to edit deselects the current row, which unregisters the model. Stopping
        // selects the row again before the base class switches mode.
        if (this.cursorIndex >= 0) {
            this.setItemSelected(this.cursorIndex, !editing);
        }

        super.setTextEditing(editing);
    }
}
