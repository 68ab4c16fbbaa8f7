/*
 * Keeps an ordered list of Item children and exposes them to ListPageBase by visible index,
 * optionally through a text filter. While a filter is set, shortBuffer holds the child indexes of
 * matching items and anchorIndex counts them, so getItem, indexOf and getItemCount translate
 * between visible and child positions; with no filter both positions are the same. computeLayout
 * must run after the visible set changes, because it fills heights, starts and offsets, which the
 * height, top, scroll and nearest-offset queries read. Adding, replacing and removing children
 * carries the host listener, focus, visibility and selection across, and each method that changes
 * the children or the filter is synchronized.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemContainer extends ListPageBase
{
    /**
     * Height of each visible item, indexed by visible position and rebuilt by computeLayout from
     * each item's getIndex value.
     */
    public int[] heights;

    /**
     * Every child in insertion order, unfiltered; filtering never removes entries from here.
     */
    public Vector children = null;
    
    /**
     * Scroll position to use when each visible item is current; all zeros when the whole list fits
     * in the view.
     */
    private int[] offsets = null;
    /**
     * Top of each visible item within the full list height, i.e. the running sum of the heights
     * before it.
     */
    private int[] starts = null;
    // Index of the first selectable item, set by computeLayout; -1 when none is.
    private int firstSelectable = -1;

    public ItemContainer() {
        super();
        this.children = new Vector();
    }
    
    /**
     * Resets every child, then calls the overridable stopScroller hook, which does nothing in this
     * class.
     */
    public final synchronized void buildItems() {
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); ++i) {
                final Item item;
                (item = (Item)this.children.elementAt(i)).reset();
            }
        }
        this.stopScroller();
    }
    
    public void stopScroller() {
    }
    
    /**
     * The parent refreshes its cache first, then this.bgColor is handed to each child through
     * handleKey.
     */
    public final synchronized void updateBgCache() {
        super.updateBgCache();
        if (this.children != null) {
            final int bgColor = this.bgColor;
            for (int i = 0; i < this.children.size(); ++i) {
                ((Item)this.children.elementAt(i)).handleKey(bgColor);
            }
        }
    }
    
    /**
     * n is a visible index; the item's hint and tag go to the text host together with the item
     * itself.
     */
    public final void onItemActivated(final int n) {
        final Item item = (Item)this.getItem(n);
        this.textHost.processUrlWithCallback(item.getHint(), item.getTag(), item);
    }
    
    /**
     * The new item joins the end of the children and picks up the container's current active and
     * tracking states, so it matches its siblings at once.
     */
    public synchronized void addItem(final Item item) {
        item.setListener(this.host);
        this.children.addElement(item);
        if (this.active) {
            item.updateFocus(true);
        }
        if (this.tracking) {
            item.onVisibilityChanged(true);
        }
    }
    
    /**
     * n is a position in the unfiltered children list, not a visible index.
     */
    public final synchronized void insertItem(final Item item, final int n) {
        item.setListener(this.host);
        this.children.insertElementAt(item, n);
        if (this.active) {
            item.updateFocus(true);
        }
        if (this.tracking) {
            item.onVisibilityChanged(true);
        }
    }
    
    /**
     * Inserting before removing puts newItem exactly at oldItem's former position, so any filter
     * entry holding that child index now points at newItem.
     */
    public final synchronized void replaceItem(final Item oldItem, final Item newItem) {
        final int index;
        if ((index = this.children.indexOf(oldItem)) == -1) {
            return;
        }
        newItem.setListener(this.host);
        this.children.insertElementAt(newItem, index);
        this.children.removeElement(oldItem);
        if (this.active) {
            newItem.updateFocus(true);
            oldItem.updateFocus(false);
        }
        if (this.tracking) {
            newItem.onVisibilityChanged(true);
            oldItem.onVisibilityChanged(false);
        }
        // The cursor holds a visible index, so selection moves only when newItem occupies the slot
        // the cursor is on.
        if (this.cursorIndex >= 0 && this.cursorIndex == this.indexOf(newItem)) {
            newItem.setSelected(true);
            oldItem.setSelected(false);
        }
    }
    
    /**
     * The visible index is taken before removal, because afterwards the item can no longer be
     * found.
     */
    public final synchronized void removeItem(final Item item) {
        final int visibleIndex = this.indexOf(item);
        if (this.active) {
            item.updateFocus(false);
        }
        if (this.tracking) {
            item.onVisibilityChanged(false);
        }
        if (this.shortBuffer == null) {
            this.children.removeElement(item);
            final int size;
            if ((size = this.children.size()) > 0) {
                // Unfiltered case: a cursor at or after the removed slot moves back one, never
                // below 0; otherwise it is clamped to the new last index.
                if (this.cursorIndex >= visibleIndex) {
                    this.setCursor(Math.max(0, this.cursorIndex - 1));
                } else if (this.cursorIndex >= size - 1) {
                    this.setCursor(size - 1);
                }
            }
            return;
        }
        final int index;
        // Filtered case: child indexes above the removed one shift down by one to match the
        // Vector, and the removed item's entry is marked -1.
        if ((index = this.children.indexOf(item)) >= 0) {
            int wasShown = 0;
            for (int j = 0; j < this.anchorIndex; ++j) {
                if (this.shortBuffer[j] > index) {
                    --this.shortBuffer[j];
                }
                else if (this.shortBuffer[j] == index) {
                    wasShown = 1;
                    this.shortBuffer[j] = -1;
                }
            }
            if (visibleIndex >= 0 && this.cursorIndex >= visibleIndex) {
                this.setCursor(this.cursorIndex - 1);
            }
            this.children.removeElementAt(index);
            // Compacts the filter without the -1 entry; the new array is one shorter, so this
            // expects the item to appear once in the filter.
            if (wasShown != 0) {
                final short[] oldBuffer = this.shortBuffer;
                this.shortBuffer = new short[this.anchorIndex - 1];
                int count = 0;
                for (int i = 0; i < this.anchorIndex; ++i) {
                    if (oldBuffer[i] < 0) {
                        continue;
                    }
                    this.shortBuffer[count++] = oldBuffer[i];
                }
                this.anchorIndex = count;
                if (this.cursorIndex >= this.anchorIndex) {
                    this.setCursor(this.anchorIndex - 1);
                }
            }
        }
    }
    
    /**
     * Clears the container: each child loses focus, visibility and, at the cursor, selection
     * before all children, the filter and the cursor are dropped.
     */
    public final synchronized void startScroller() {
        final boolean active = this.active;
        final boolean tracking = this.tracking;
        final int cursorIndex = this.cursorIndex;
        for (int i = 0; i < this.children.size(); ++i) {
            final Item item = (Item)this.children.elementAt(i);
            if (active) {
                item.updateFocus(false);
            }
            if (tracking) {
                item.onVisibilityChanged(false);
            }
            if (cursorIndex == i) {
                item.setSelected(false);
            }
        }
        this.children.removeAllElements();
        this.shortBuffer = null;
        this.anchorIndex = 0;
        this.cursorIndex = -1;
    }
    
    /**
     * With a filter, anchorIndex is the number of matches, not the length of shortBuffer.
     */
    public final synchronized int getItemCount() {
        if (this.shortBuffer == null) {
            return this.children.size();
        }
        return this.anchorIndex;
    }
    
    public final boolean isItemSelectable(int n) {
        return ((Item)this.getItem(n)).isHintAvailable();
    }
    
    public final String getItemUrl(int n) {
        return ((Item)this.getItem(n)).getHint();
    }
    
    public final String getItemLabel(int n, final int textIndex) {
        return ((Item)this.getItem(n)).getText(textIndex);
    }
    
    /**
     * Maps a child to its visible position; with a filter this is -1 when the item is filtered
     * out.
     */
    public final synchronized int indexOf(final Item item) {
        final int index = this.children.indexOf(item);
        if (this.shortBuffer != null) {
            for (int i = 0; i < this.anchorIndex; ++i) {
                if (this.shortBuffer[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        return index;
    }
    
    /**
     * Returns the index whose scroll offset is closest to pos, searching only between
     * findFirstVisible and findLastVisible; when everything fits, index 0 is returned. For
     * adjacent candidates a tie goes to high.
     */
    public final int getNearestSelectable(final int pos) {
        if (this.showAll) {
            return 0;
        }
        int low;
        if ((low = this.findFirstVisible(pos)) == -1) {
            return -1;
        }
        int high;
        if ((high = this.findLastVisible(pos)) == -1) {
            return -1;
        }
        if (low == high) {
            return low;
        }
        int span = high - low;
        int nearest = -1;
        if (span == 1) {
            if (Math.abs(pos - this.offsets[low]) < Math.abs(pos - this.offsets[high])) {
                return low;
            }
            return high;
        }
        // binary search over the scroll offsets, then pick the closest one
        int diff = 0;
        // Bisects on (low + high) >> 1, since + binds before >>. Example: offsets 0, 100, 250, 400
        // with pos 260 moves low to 1 and then to 2, stopping with span 1 and diff 10.
        for (; span > 1; span = high - low) {
            nearest = low + high >> 1;
            if ((diff = pos - this.offsets[nearest]) > 0) {
                low = nearest;
            }
            else {
                if (diff >= 0) {
                    break;
                }
                high = nearest;
            }
        }
        // Without an exact hit, scans from high down to low; >= lets ties go to the lower index.
        // In the example, index 3 is 140 away and index 2 is 10 away, so 2 is returned.
        if (diff != 0) {
            int abs = Math.abs(diff);
            for (int i = high; i >= low; --i) {
                final int distance = pos - this.offsets[i];
                if (abs >= Math.abs(distance)) {
                    abs = Math.abs(distance);
                    nearest = i;
                }
            }
        }
        return nearest;
    }
    
    public final Object getModel() {
        if (this.cursorIndex >= 0) {
            return this.getItem(this.cursorIndex);
        }
        return null;
    }
    
    /**
     * Out-of-range indexes give height 0 instead of throwing.
     */
    public final int getItemHeight(final int n) {
        if (n >= 0 && n < this.heights.length) {
            return this.heights[n];
        }
        return 0;
    }
    
    /**
     * A negative index maps to position 0; other indexes must be below the count from the last
     * computeLayout.
     */
    public final int getItemScrollPos(final int n) {
        if (n < 0) {
            return 0;
        }
        return this.offsets[n];
    }
    
    /**
     * Returns the same getIndex value that computeLayout stores as the item's height.
     */
    public final int getItemPadding(final int n) {
        return ((Item)this.getItem(n)).getIndex();
    }
    
    public final void paintItemAt(final int n, final Graphics graphics, final int x, final int y, final int itemHeight, final boolean focused) {
        ((Item)this.getItem(n)).paint(graphics, x, y, itemHeight, focused);
    }
    
    /**
     * Lays out the visible items: each is processed at the container size, its height recorded and
     * its top accumulated, and the first item with isHintAvailable becomes firstSelectable.
     */
    public final void computeLayout() {
        int total = 0;
        final int itemCount = this.getItemCount();
        this.firstSelectable = -1;
        this.offsets = new int[itemCount];
        this.starts = new int[itemCount];
        this.heights = new int[itemCount];
        this.showAll = true;
        if (itemCount <= 0) {
            this.computeTotalHeight();
            return;
        }
        for (int i = 0; i < itemCount; ++i) {
            final Item item;
            (item = (Item)this.getItem(i)).setListener(this.host);
            item.process(this.width, this.height, this.listener);
            if (this.firstSelectable == -1 && item.isHintAvailable()) {
                this.firstSelectable = i;
            }
            this.heights[i] = item.getIndex();
            this.starts[i] = total;
            total += this.heights[i];
        }
        // showAll is true only when the total height is strictly less than viewHeight.
        this.showAll = (total < this.viewHeight);
        if (this.showAll) {
            for (int j = 0; j < itemCount; ++j) {
                this.offsets[j] = 0;
            }
        }
        else {
            // scroll offsets are shifted proportionally (10-bit fixed point) to each item's position in the whole list
            this.offsets[0] = this.starts[0];
            for (int k = 1; k < itemCount - 1; ++k) {
                if (this.heights[k] > this.viewHeight) {
                    this.offsets[k] = this.starts[k];
                }
                else {
                    // Puts an item at a point of the view proportional to its centre's place in
                    // the list. Example: total 1000, viewHeight 200, start 500, height 100: centre
                    // 550, ratio 563, shift 563*100>>10 = 54, offset 446.
                    final int start = this.starts[k];
                    final int center = start + (this.heights[k] >> 1);
                    final int ratio = (center << 10) / total;
                    this.offsets[k] = this.starts[k] - (ratio * (this.viewHeight - this.heights[k]) >> 10);
                    // Offsets never decrease from one item to the next and never scroll past the
                    // end of the list.
                    if (this.offsets[k] < this.offsets[k - 1]) {
                        this.offsets[k] = this.offsets[k - 1];
                    }
                    if (this.offsets[k] + this.viewHeight > total) {
                        this.offsets[k] = total - this.viewHeight;
                    }
                }
            }
            // The last item either starts the view when taller than it, or is aligned to the
            // bottom of the list.
            if (this.heights[this.heights.length - 1] > this.viewHeight) {
                this.offsets[this.heights.length - 1] = this.starts[this.heights.length - 1];
            }
            else {
                this.offsets[this.heights.length - 1] = total - this.viewHeight;
            }
        }
        this.computeTotalHeight();
    }
    
    public final void setItemFocused(final int n, final boolean b) {
        ((Item)this.getItem(n)).updateFocus(b);
    }
    
    public final void setItemSelected(final int n, final boolean b) {
        ((Item)this.getItem(n)).setSelected(b);
    }
    
    public final void setItemActive(final int n, final boolean b) {
        ((Item)this.getItem(n)).onVisibilityChanged(b);
    }
    
    public final boolean onItemKey(final int n, final int n2, final int n3) {
        return ((Item)this.getItem(n)).onPointerPressed(n2, n3);
    }
    
    public final boolean onItemAction(final int n, final int n2, final int n3) {
        return ((Item)this.getItem(n)).containsPoint(n2, n3);
    }
    
    /**
     * A null text drops the filter; otherwise each child is matched against the lower-cased text
     * and shortBuffer is sized for all children, with only its first anchorIndex entries used.
     */
    public final synchronized void setText(final String text) {
        if (text == null) {
            this.shortBuffer = null;
            this.anchorIndex = -1;
        }
        else {
            final String lowerCase = text.toLowerCase();
            final int size = this.children.size();
            this.shortBuffer = new short[size];
            this.anchorIndex = 0;
            for (int i = 0; i < size; ++i) {
                final Item item;
                if ((item = (Item)this.children.elementAt(i)).matchesQuery(lowerCase)) {
                    this.shortBuffer[this.anchorIndex] = (short)i;
                    ++this.anchorIndex;
                }
            }
        }
        // Layout must run before the cursor is set, since it recomputes firstSelectable for the
        // new visible set.
        this.computeLayout();
        this.cursorIndex = this.firstSelectable;
        this.animateScrollTo(0);
    }
    
    public final int onItemEvent(final int n, final TouchState event) {
        return ((Item)this.getItem(n)).getCommandPriority(event);
    }
    
    /**
     * n is a visible index; with a filter it passes through shortBuffer to find the child.
     */
    public final synchronized Object getItem(final int n) {
        int index = n;
        if (this.shortBuffer != null) {
            index = this.shortBuffer[n];
        }
        return this.children.elementAt(index);
    }
    
    /**
     * Brings the items menu in line with the current state and returns true only when it had to
     * change it; nothing changes while locked.
     */
    public final boolean hasExtras() {
        if (this.locked) {
            return false;
        }
        int changed = 0;
        // While editing, the menu must be exactly menu item 8 plus the title; otherwise it holds
        // only the cursor item's detail, or nothing.
        if (this.editing) {
            final MenuEntry entry = LocaleResources.getMenuItem(8);
            final MenuEntry title = this.title;
            if (this.items.size() != 2 || !(this.items.contains(entry) && this.items.contains(title))) {
                changed = 1;
                this.items.removeAllElements();
                this.items.addElement(entry);
                this.items.addElement(title);
            }
        }
        else {
            MenuEntry detail = null;
            if (this.cursorIndex != -1) {
                detail = ((Item)this.getItem(this.cursorIndex)).getDetail();
            }
            if (detail == null) {
                if (this.items.size() != 0) {
                    changed = 1;
                    this.items.removeAllElements();
                }
            }
            else if (this.items.size() != 1 || !this.items.contains(detail)) {
                changed = 1;
                this.items.removeAllElements();
                this.items.addElement(detail);
            }
        }
        return changed != 0;
    }
    
    /**
     * True when no item before the cursor is selectable, including when the cursor is 0 or -1.
     */
    public final boolean isAtStart() {
        for (int i = 0; i < this.cursorIndex; ++i) {
            if (((Item)this.getItem(i)).isHintAvailable()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * With no cursor (-1) the scan covers every visible item.
     */
    public final boolean isAtEnd() {
        final int itemCount = this.getItemCount();
        for (int i = this.cursorIndex + 1; i < itemCount; ++i) {
            if (((Item)this.getItem(i)).isHintAvailable()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Out-of-range indexes give top 0.
     */
    public final int getItemTop(final int n) {
        if (n >= 0 && n < this.starts.length) {
            return this.starts[n];
        }
        return 0;
    }
    
    /**
     * The cursor item is deselected while text editing is on and reselected when it ends, then the
     * host repaints.
     */
    public final void setTextEditing(final boolean b) {
        super.setTextEditing(b);
        if (this.cursorIndex >= 0) {
            ((Item)this.getItem(this.cursorIndex)).setSelected(!b);
            if (this.host != null) {
                this.host.requestRepaint();
            }
        }
    }
    
    /**
     * Only the first TrackCell among the visible items decides: true if its itemType is 0 or 1,
     * false otherwise; with no TrackCell the result is false.
     */
    public boolean isEmpty() {
        for (int itemCount = this.getItemCount(), i = 0; i < itemCount; ++i) {
            final Object item;
            if ((item = this.getItem(i)) instanceof TrackCell) {
                final TrackCell trackCell;
                final int itemType;
                if ((itemType = (trackCell = (TrackCell)item).itemType) != 0 && itemType != 1) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
}
