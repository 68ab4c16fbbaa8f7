/*
 * Implements an abstract scrollable list for a MIDP canvas: subclasses supply the rows through the
 * abstract size, itemTop, itemHeight, paintRow, selection and touch hooks, and this class turns
 * keys and touch gestures into selection changes and scroll offsets. Most operations share a few
 * fields: scrollOffset, selectedIndex, maxScroll, viewportHeight and pageStep. layout computes the
 * viewport and page step, computeContentSize derives maxScroll, scrollBy and the touch handlers
 * pick a target, and scrollTo hands it to a Scroller animation. paint draws nothing until layout
 * has run, then paints an optional overlay, the visible rows, an optional text input bar and a
 * scroll bar. The input bar can confirm its text from a repeating timer, either to the subclass or
 * to the navigator store.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ListPanel implements Selectable, PlayerListener2 {

    /**
     * Each of these three tables has one entry per scroll bar style 0 and 1, and paintScrollBar
     * indexes them directly with scrollBarStyle; style 2 returns before they are read.
     */
    private static final int[] trackLeftColors = new int[] { 8026746, 1842204 };

    private static final int[] trackRightColors = new int[] { 1842204, 8026746 };

    private static final int[] trackFillColors = new int[] { 0, 16777215 };

    /**
     * Read only by scrollBy, where a true value makes some wrapping moves return early instead of
     * jumping to the other end of the list.
     */
    private static boolean wrapAround = false;

    /**
     * Maps the digit string from TextUtils.keyToDigit to an Integer row index; handleKey uses it
     * to jump the selection straight to that row when no row consumed the key.
     */
    public Hashtable itemsByKey = null;

    public int width;

    public int height;

    /**
     * Height left for rows: height minus topMargin minus bottomBarHeight, set by layout and by
     * resize.
     */
    public int viewportHeight;

    /**
     * Row that reselectPending selects when validateSelection finds the current selection
     * unusable; -1 means there is none, and then the selection is left as it is.
     */
    public int pendingIndex = -1;

    /**
     * When true, every row counts as visible, paintRows draws all rows from the top margin,
     * scrollBy keeps the target at 0 and no scroll bar is painted.
     */
    public boolean singleItemView = false;

    /**
     * Content pixels scrolled above the viewport; scrollTo and the drag code clamp it to
     * 0..maxScroll, while setScrollOffset and relayout store it as given.
     */
    public int scrollOffset = 0;

    /**
     * Pixels above the first row: 1 without an overlay, otherwise the overlay's getIndex value
     * after layout.
     */
    public int topMargin = 0;

    public short[] itemHeights = null;

    /**
     * Only read in paint, where a value of 0 together with confirmOnTimer shows the hint panel
     * below the rows.
     */
    public int position = -1;

    /**
     * Height of the input field when hasInputBar is set, else 0; subtracted from the row area in
     * layout, paint and isInInputArea.
     */
    public int bottomBarHeight = 0;

    /**
     * Index of the highlighted row, or -1 for none; most code checks it against -1 before calling
     * row hooks.
     */
    public int selectedIndex = -1;

    /**
     * While true, handleKey offers each key to the input field before anything else.
     */
    public boolean editing = false;

    public LayoutContext changeListener;

    public ViewListener dispatcher = null;

    /**
     * Visibility cache for the selected row: lastDrawnIndex holds the scroll offset of the last
     * check (not a row index), cachedIndex the row and cachedVisible the result, all refreshed in
     * isItemVisibleAt.
     */
    public int lastDrawnIndex = -1;

    public boolean cachedVisible = false;

    public MenuItem header = Localization.getMenuItem(10);

    /**
     * The pending repeating auto-confirm task; while it is non-null, paint also dims the rows
     * above the input bar.
     */
    public TimerTask autoConfirm = null;

    public ListRow overlay = null;

    public Scroller scroller = null;

    /**
     * Set by keys and movement; the touch paths clear it only when shouldHighlightStay returns
     * true.
     */
    public boolean userActive;

    /**
     * Content height in pixels, the bottom edge of the last row, from computeContentSize;
     * handleTouch ignores taps between it and the viewport bottom.
     */
    public int contentSize;

    /**
     * Color that cachedImage was built with; onColorChanged drops the image when backgroundColor
     * differs so the next dim pass rebuilds it.
     */
    private int fillColor = -1;

    private Image cachedImage = null;

    private Image thumbImage;

    private int thumbWidth;

    private int thumbHeight;

    private int bottomArrowHeight;

    private Image topArrowImage;

    private Image bottomArrowImage;

    private int scrollBarX;

    /**
     * 0 and 1 pick a resource set and color entries for the scroll bar; 2 disables loading and
     * painting it.
     */
    private int scrollBarStyle;

    /**
     * Reused menu entry that updateHeader refreshes from getHeader(selectedIndex) and that
     * getItems returns when no other items are registered.
     */
    private final MenuItem emptyHeader = new MenuItem(null, null, 2);

    /**
     * Two thirds of viewportHeight, the largest jump scrollBy makes in one move; for a viewport of
     * 240 it is 160.
     */
    private int pageStep;

    public Store navigator = null;

    public boolean hasInputBar = false;

    private T9FormItem inputField = null;

    /**
     * True when setInputMode received a null hint; then confirming calls onInputConfirmed,
     * otherwise the text from getInputText goes to navigator.putValue.
     */
    private boolean confirmOnTimer = false;

    /**
     * When set, getData wraps the rows' descriptions in an element of this name.
     */
    public String xmlTag = null;

    private int initialFocus = -1;

    public int backgroundColor = 16777215;

    /**
     * Cleared by clearLayoutFlag and set at the end of layout; paint returns at once and
     * setPendingSelection still takes effect while it is false.
     */
    private boolean laidOut = false;

    private boolean highlightEnabled = true;

    public boolean enabled;

    /**
     * Consulted by scrollBy only on moves that wrap; accept returning true cancels the move.
     */
    private Filter edgeHandler;

    public boolean paused = false;

    public boolean touchEnabled = true;

    /**
     * scrollOffset at the moment the current drag started or reversed; drag offsets are computed
     * relative to it.
     */
    private int dragStartOffset = 0;

    private boolean dragging = false;

    /**
     * Graphics translation captured in paint so handleTouch can convert the tracker's screen
     * startY into panel coordinates.
     */
    private int translateY = 0;

    private Image inputIcon = null;

    private DualLabelItem hintPanel = null;

    private int cachedIndex = -1;

    /**
     * True after a fling starts; while it stays true, each setScrollOffset also reselects the row
     * nearest the new offset.
     */
    private boolean flinging = false;

    /**
     * Largest scrollOffset, contentSize minus viewportHeight (0 in single-item view); it goes
     * negative when the content is shorter than the viewport, and scrollTo then maps every target
     * to 0.
     */
    private int maxScroll;

    public boolean visualsEnabled;

    /**
     * Menu items added by onItemChosen without duplicates; once non-null, getItems returns this
     * vector instead of the default header entry.
     */
    private Vector listeners;

    /**
     * Receives event 301 with the selected item, or null, after every selectItem call.
     */
    public PlayerListener2 parentListener;

    public ListPanel() {
        this.userActive = true;
    }

    /**
     * Tears down transient state: invalidates the overlay, drops the dim image, cancels any
     * pending auto-confirm, lets the subclass rebuild its items and disposes the scroller, so the
     * next scrollTo creates a fresh one.
     */
    public final void release() {
        if (this.overlay != null) {
            this.overlay.invalidate();
        }

        this.cachedImage = null;
        this.cancelAutoConfirm();
        this.buildItems();
        this.stopScroller();
    }

    public abstract void buildItems();

    /**
     * Runs the task on the dispatcher's UI thread when a dispatcher is attached; without one it
     * runs immediately on the calling thread.
     */
    public final void runOnDispatcher(Runnable runnable) {
        if (this.dispatcher != null) {
            this.dispatcher.runOnUiThread(runnable);
            return;
        }
        runnable.run();
    }

    public final void setNavigator(Store navigator) {
        this.navigator = navigator;
        this.onNavigatorSet();
    }

    public void onNavigatorSet() {}

    public void onAttached() {}

    public final Store getNavigator() {
        return this.navigator;
    }

    /**
     * Wires the overlay to the dispatcher now if one is attached; setModel does the same later
     * otherwise, so the two setters can be called in either order.
     */
    public final void setOverlay(ListRow overlay) {
        this.overlay = overlay;
        if (this.dispatcher != null) {
            this.overlay.setObserver(this.dispatcher);
        }

    }

    /**
     * Hands the new color to the overlay through its setWidth method, then lets onColorChanged
     * invalidate the cached dim image.
     */
    public final void setBackgroundColor(int color) {
        this.backgroundColor = color;
        if (this.overlay != null) {
            this.overlay.setWidth(this.backgroundColor);
        }

        this.onColorChanged();
    }

    /**
     * Rebuilds only on an actual change, so repeated calls with the same color keep the cached
     * 40x40 image.
     */
    public void onColorChanged() {
        if (this.fillColor != this.backgroundColor) {
            this.fillColor = this.backgroundColor;
            this.cachedImage = null;
        }

    }

    public final void setInitialFocus(int index) {
        this.initialFocus = index;
    }

    /**
     * Concatenates each row's description inside the tag, skipping null descriptions; with tag
     * "list" and descriptions "<a/>" and null the result is the bytes of "<list><a/></list>" in
     * the platform default encoding. Every row must be a ListItem or the cast fails. Returns null
     * when no tag is set.
     */
    public final byte[] getData() {
        if (this.xmlTag != null) {
            StringBuffer sb = new StringBuffer();
            sb.append('<');
            sb.append(this.xmlTag);
            sb.append('>');

            for(int i = 0; i < this.size(); ++i) {
                ListItem item = (ListItem)this.getItem(i);
                String desc = item.getDescription();
                if (desc != null) {
                    sb.append(desc);
                }
            }

            sb.append("</");
            sb.append(this.xmlTag);
            sb.append('>');
            return sb.toString().getBytes();
        } else {
            return null;
        }
    }

    /**
     * Attaches the dispatcher, passes it on to the overlay, then calls the onAttached hook so
     * subclasses can react once the dispatcher is available.
     */
    public final void setModel(ViewListener model) {
        this.dispatcher = model;
        if (this.overlay != null) {
            this.overlay.setObserver(this.dispatcher);
        }

        this.onAttached();
    }

    /**
     * Builds a new input bar field on every call, replacing any earlier one. value becomes both
     * the editor text and the field's defaultValue, and getInputText reads the field's name, which
     * is set from hint. A null hint selects the timer-confirm mode used by handleKey and
     * autoConfirm. The bar is laid out only on the next layout.
     */
    public final void setInputMode(String initial, String value, String hint, MozartMidlet midlet) {
        this.hasInputBar = true;
        this.inputField = new T9FormItem();
        this.inputField.setEditorText(value);
        this.inputField.setDefaultText(initial);
        this.inputField.setName(hint);
        this.inputField.defaultValue = value;
        this.inputField.setMidlet(midlet);
        this.inputField.setHandler(this);
        if (hint == null) {
            this.confirmOnTimer = true;
        } else {
            this.confirmOnTimer = false;
        }

    }

    public abstract void onInputConfirmed(String input);

    public final void setParent(LayoutContext host) {
        this.changeListener = host;
    }

    /**
     * Takes effect only before the first layout; after that, selection must change through
     * selectItem so rows and listeners are updated.
     */
    public final void setPendingSelection(int index) {
        if (!this.laidOut) {
            this.selectedIndex = index;
        }
    }

    /**
     * Clears the old row's selected state and unregisters its item from changeListener only when
     * it is a valid index different from the new one. The header refresh and the parent
     * notification run on every call, even when nothing changed.
     */
    public final void selectItem(int index) {
        if (this.selectedIndex != index && this.selectedIndex >= 0 && this.selectedIndex < this.size()) {
            this.setItemSelected(this.selectedIndex, false);
            if (this.changeListener != null) {
                Object previous = this.getItem(this.selectedIndex);
                this.changeListener.unregister(previous);
            }
        }

        if (index != this.selectedIndex && index >= 0 && index < this.size()) {
            this.selectedIndex = index;
            this.setItemSelected(this.selectedIndex, true);
        }

        this.updateHeader();
        this.notifySelection();
    }

    public void notifySelection() {
        if (this.parentListener != null) {
            Object selection = null;
            if (this.selectedIndex != -1) {
                selection = this.getItem(this.selectedIndex);
            }

            this.parentListener.onEvent(301, Flag.ON, selection, this);
        }

    }

    /**
     * Gives the selected row a chance at an action key, but only while that row is on screen at
     * the current offset.
     */
    public final boolean handleItemKey(int key, int state) {
        if (this.selectedIndex != -1 && this.isItemVisibleAt(this.selectedIndex, this.scrollOffset)) {
            return this.onItemAction(this.selectedIndex, key, state);
        }
        return false;
    }

    /**
     * Offers a key to handlers in a fixed order: the input field while editing, the selected
     * visible row, the digit shortcut table, then list navigation. Each later step runs only if no
     * earlier one handled the key. Returns whether the key was consumed.
     */
    public final boolean handleKey(int key, int state) {
        boolean result = false;
        if (!TextUtils.isSoftKeyConflict(state, key)) {
            this.userActive = true;
        }

        if (this.editing) {
            result = this.inputField.handleEvent(key, state);
            // The field ignored a key for which TextUtils.isSoftKeyConflict reports true, so that
            // key confirms the text; in timer mode it goes to onInputConfirmed, otherwise
            // getInputText goes to the navigator.
            if (!result && TextUtils.isSoftKeyConflict(state, key)) {
                if (this.confirmOnTimer) {
                    this.onInputConfirmed(this.inputField.getEditorText());
                    this.dispatcher.requestRepaint();
                } else {
                    String input = this.getInputText();
                    if (this.navigator != null && input != null) {
                        this.navigator.putValue(input, null);
                    }
                }

                result = true;
            } else {
                // Any other key while editing, consumed or not, restarts the auto-confirm
                // countdown, so the timer fires only after a pause in typing.
                this.scheduleAutoConfirm();
            }

            if (result) {
                return true;
            }
        }

        boolean wasItemKey = false;
        if (this.selectedIndex != -1 && this.isItemVisibleAt(this.selectedIndex, this.scrollOffset)) {
            result = this.onItemKey(this.selectedIndex, key, state);
            wasItemKey = true;
        }

        String digit;
        Integer targetIndex;
        // The shortcut writes selectedIndex directly rather than through selectItem, so no row
        // selection state, header or listener is updated here; onItemTransition receives the key
        // and the new index.
        if (!result && this.itemsByKey != null && (digit = TextUtils.keyToDigit(key)) != null && (targetIndex = (Integer)this.itemsByKey.get(digit)) != null) {
            result = true;
            this.selectedIndex = targetIndex.intValue();
            this.onItemTransition(key, state, this.selectedIndex);
        }

        if (!result) {
            boolean isNumSix = TextUtils.isDownKey(state, key);
            boolean isNumOne = TextUtils.isUpKey(state, key);
            boolean isUp = TextUtils.isLeftKey(state, key);
            boolean isFire = TextUtils.isRightKey(state, key);
            // When isUp or isFire is set (from TextUtils.isLeftKey and isRightKey) and the
            // item.navigation setting is true, which is the default, the key is returned unhandled
            // to the caller.
            if ((isUp || isFire) && AppConfig.getInstance().getBoolean("item.navigation", true)) {
                return false;
            }

            if (!isNumSix && !isNumOne) {
                if (TextUtils.isSoftKeyConflict(state, key)) {
                    // Activates the selected row only when a navigator is attached and the
                    // selected row was visible and already saw the key.
                    if (this.navigator != null && wasItemKey) {
                        this.activate(this.selectedIndex);
                        result = true;
                    }
                } else if (isUp) {
                    result = true;
                } else {
                    // Any other key goes first to the closest visible input row, which becomes
                    // selected if it accepts the key; failing that, the input bar field may take
                    // it and switch the panel into editing with a fresh timer.
                    int inputIndex;
                    if ((inputIndex = this.findNearestInput()) != -1 && this.onItemKey(inputIndex, key, state)) {
                        this.selectItem(inputIndex);
                        result = true;
                    }

                    if (this.hasInputBar && !result && (result = this.inputField.handleEvent(key, state))) {
                        this.setInputMode(true);
                        this.scheduleAutoConfirm();
                    }
                }
            } else if (this.editing) {
                this.setInputMode(false);
                this.cancelAutoConfirm();
            } else {
                this.scrollBy(isNumOne ? -1 : 1);
            }
        }

        return result;
    }

    /**
     * Disposes the scroller and drops it, unlike pauseScroller, which only stops the running
     * animation and keeps the instance for reuse.
     */
    private void stopScroller() {
        if (this.scroller != null) {
            this.scroller.dispose();
            this.scroller = null;
        }

    }

    private void pauseScroller() {
        if (this.scroller != null) {
            this.scroller.stop();
        }

    }

    // Moves the selection one selectable row in the given direction, paging the view when the row is far away.
    public final synchronized void scrollBy(int direction) {
        // Plans from the running animation's destination, so repeated presses build on the pending
        // target instead of the mid-animation offset.
        int offset = this.scrollOffset;
        if (this.scroller != null && this.scroller.running) {
            offset = this.scroller.target;
        }

        int start = this.selectedIndex;
        // When the selection has scrolled out of view, the search starts from the row nearestValid
        // gives for the offset rather than from the stale selection.
        if (!this.singleItemView && !this.isItemVisibleAt(this.selectedIndex, offset)) {
            start = this.nearestValid(offset);
        }

        int next = start;
        // Tries at most count - 1 other rows and wraps at both ends; for 5 rows, starting at 4
        // with direction +1 gives next 0 and wrapped true. With one row, or no selectable row,
        // found stays false and next becomes -1.
        int count = this.size();
        int remaining = count - 1;
        boolean found = false;
        boolean wrapped = false;
        while (!found && remaining > 0) {
            next += direction;
            if (next > count - 1) {
                next = 0;
                wrapped = true;
            }

            if (next < 0) {
                next = count - 1;
                wrapped = true;
            }

            if (this.isSelectable(next)) {
                found = true;
            } else {
                remaining--;
            }
        }

        if (!found) {
            next = -1;
        }

        // Wrapping past an end while an input bar exists also switches the bar into editing.
        if (wrapped && this.hasInputBar) {
            this.setInputMode(true);
        }

        if (wrapAround && wrapped && found && next < start && next != -1) {
            return;
        }

        int target = 0;
        if (!this.singleItemView) {
            // A wrap only jumps the view to the other end when it is already at the edge;
            // otherwise it pages toward that edge and cancels the wrap. Going back from offset 300
            // with pageStep 160 gives 140, and from 100 gives 0.
            if (wrapped) {
                if (direction < 0) {
                    if (offset == 0) {
                        target = this.maxScroll;
                    } else {
                        target = 0;
                        if (0 - offset < -this.pageStep) {
                            target = offset - this.pageStep;
                        }

                        next = -1;
                        wrapped = false;
                    }
                } else if (offset >= this.maxScroll) {
                    target = 0;
                } else {
                    target = this.maxScroll;
                    if (target - offset > this.pageStep) {
                        target = offset + this.pageStep;
                    }

                    next = -1;
                    wrapped = false;
                }
            } else if (found) {
                target = this.itemOffset(next);
                int delta = target - offset;
                if ((delta > this.pageStep || delta < -this.pageStep) && (!this.isItemVisibleAt(next, offset) || !this.isItemVisibleAt(start, offset))) {
                    if (delta > 0) {
                        target = offset + this.pageStep;
                    } else {
                        target = offset - this.pageStep;
                    }

                    if (!this.isItemVisibleAt(next, target)) {
                        next = -1;
                    }
                }
            } else if (direction > 0) {
                if (offset == this.maxScroll) {
                    target = 0;
                } else if ((target = offset + this.pageStep) > this.maxScroll) {
                    target = this.maxScroll;
                }
            } else if (offset == 0) {
                target = this.maxScroll;
            } else if ((target = offset - this.pageStep) < 0) {
                target = 0;
            }
        }

        if (wrapAround && next == -1) {
            if (direction > 0 && wrapped) {
                return;
            }

            if (direction < 0) {
                wrapped = true;
            }
        }

        boolean proceed = true;
        // The edge handler learns whether the wrap landed on a row other than 0; returning true
        // vetoes both the selection change and the scroll.
        if (wrapped && this.edgeHandler != null && this.edgeHandler.accept(this, next != 0)) {
            proceed = false;
        }

        if (proceed) {
            // next is -1 when only the view should move, so the selection is kept.
            if (next != -1) {
                this.selectItem(next);
            }

            this.scrollTo(target);
        }
    }

    /**
     * An unchanged offset only stops any animation and repaints. Otherwise the scroller is created
     * on first use and the target clamped to 0..maxScroll before animating from the current
     * offset; -20 becomes 0.
     */
    public final void scrollTo(int offset) {
        if (this.scrollOffset == offset) {
            this.pauseScroller();
            if (this.dispatcher != null) {
                this.dispatcher.requestRepaint();
            }
        } else {
            if (this.scroller == null) {
                this.scroller = new Scroller(this, this.dispatcher);
            }

            int finalScroll;
            if (offset < 0) {
                finalScroll = 0;
            } else if (offset > this.maxScroll) {
                finalScroll = this.maxScroll;
            } else {
                finalScroll = offset;
            }

            this.scroller.scrollTo(this.scrollOffset, finalScroll, 500L, false);
        }
    }

    /**
     * Repaints one row in place; an item not in the list falls back to a full paint. The row's y
     * is itemTop - scrollOffset + topMargin, so top 120, offset 80 and margin 20 give 60. The
     * caller's clip is restored at the end.
     */
    public final void paintItem(Graphics g, Object item) {
        int index;
        if ((index = this.indexOf(item)) == -1) {
            this.paint(g);
            return;
        }

        if (this.overlay != null && !UiTheme.getInstance().paused) {
            this.overlay.paint(g);
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int top = this.topMargin;
        int visibleHeight = this.height - top;
        if (this.hasInputBar) {
            visibleHeight -= this.bottomBarHeight;
        }

        // Clips to the row area only, so a partly scrolled row cannot draw over the overlay or the
        // input bar.
        g.setClip(0, top, this.width, visibleHeight);
        int y = this.itemTop(index) - this.scrollOffset + top;
        int rowHeight = this.itemHeight(index);
        if (index >= 0) {
            this.paintRow(index, g, 0, y, rowHeight, index == this.selectedIndex && this.highlightEnabled);
        }

        if (this.hasInputBar && this.editing) {
            g.setClip(0, top, this.width, visibleHeight);
            this.paintDimOverlay(g);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void paint(Graphics g) {
        if (!this.laidOut) {
            return;
        }

        // Records the translation for touch hit testing before any drawing.
        this.translateY = g.getTranslateY();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int visibleHeight = this.height - this.topMargin;
        int clipRight = this.width;
        // Shrinks the row area to the caller's clip; with height 300, topMargin 20 and a clip
        // ending at y 200, visibleHeight becomes 180.
        if (clipY + clipHeight < visibleHeight + this.topMargin) {
            visibleHeight = clipY + clipHeight - this.topMargin;
        }

        if (clipX + clipWidth < this.width) {
            clipRight = clipX + clipWidth;
        }

        g.setClip(0, 0, clipRight, visibleHeight + this.topMargin);
        if (this.overlay != null) {
            this.overlay.paint(g);
        }

        g.setClip(0, this.topMargin, clipRight, visibleHeight);
        int rowsBottom = this.paintRows(g);
        int barHeight = this.bottomBarHeight;
        // Fills the space below the last row with the background color, stopping at the input bar
        // when one is shown.
        if (rowsBottom < this.height) {
            int fillBottom = this.height;
            if (this.hasInputBar) {
                fillBottom -= barHeight;
            }

            if (rowsBottom < fillBottom) {
                g.setColor(this.backgroundColor);
                g.fillRect(0, rowsBottom, this.width, fillBottom);
            }
        }

        if (this.hasInputBar) {
            if (this.autoConfirm != null) {
                this.paintDimOverlay(g);
            }

            // The bar background starts one pixel above the bar and is one pixel taller, covering
            // the boundary with the rows.
            int barY = this.height - this.bottomBarHeight - 1;
            g.setColor(this.backgroundColor);
            g.fillRect(0, barY, this.width, barHeight + 1);
            g.drawImage(this.inputIcon, 14, barY, Graphics.TOP | Graphics.LEFT);
            this.inputField.paint(g, 0, barY, this.height, this.editing);
            if (this.position == 0 && this.confirmOnTimer) {
                // The hint panel is created and laid out once, on first need, then reused.
                if (this.hintPanel == null) {
                    this.hintPanel = new DualLabelItem();
                    this.hintPanel.addLabelKey(Localization.getString(1), 0);
                    this.hintPanel.layout(this.width, this.height, this.changeListener);
                }

                this.hintPanel.paint(g, 0, rowsBottom, this.height, false);
            }
        }

        // The scroll bar lives in a strip to the right of width, as wide as
        // UiTheme.getPendingIndex(), matching the scrollBarX chosen in relayoutBackground.
        if (!this.singleItemView && this.visualsEnabled) {
            int top = this.topMargin;
            g.setClip(this.width, top, UiTheme.getPendingIndex(), this.viewportHeight);
            this.paintScrollBar(g);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Paints every row in single-item view, otherwise only rows from firstVisibleIndex to
     * lastVisibleIndex, stacking each below the previous by its height, so rows are taken to be
     * contiguous. Returns the y just below the last painted row, which paint uses to fill the
     * rest.
     */
    private synchronized int paintRows(Graphics g) {
        int first;
        int last;
        int y;
        if (this.singleItemView) {
            first = 0;
            last = this.size() - 1;
            y = this.topMargin;
        } else {
            int offset = this.scrollOffset;
            first = this.firstVisibleIndex(offset);
            last = this.lastVisibleIndex(offset);
            y = this.itemTop(first) + this.topMargin - offset;
            // A positive gap means the first painted row starts below the top margin; that strip
            // is cleared to the background.
            int gap = y - this.topMargin;
            if (gap > 0) {
                g.setColor(this.backgroundColor);
                g.fillRect(0, this.topMargin, this.width, gap);
            }
        }

        if (first >= 0) {
            for(int i = first; i <= last; ++i) {
                boolean selected = this.highlightEnabled && i == this.selectedIndex;
                int rowHeight = this.itemHeight(i);
                this.paintRow(i, g, 0, y, rowHeight, selected);
                y += rowHeight;
            }
        }

        return y;
    }

    public final synchronized void setSize(int width, int height, boolean keepPosition) {
        this.width = width;
        this.height = height;
        this.relayout(keepPosition);
    }

    /**
     * Lays out, fixes the selection, then either scrolls the selected row to its own offset or
     * resets to the top. With keepPosition set, validateSelection skips its visibility test.
     */
    public final synchronized void relayout(boolean keepPosition) {
        this.layout();
        this.validateSelection(keepPosition);
        if (keepPosition) {
            this.scrollOffset = this.itemOffset(this.selectedIndex);
        } else {
            this.scrollOffset = 0;
        }
    }

    /**
     * Stops any animation first, since the offsets it targets are about to change. With height
     * 320, an overlay of 20 and a bar of 40, the viewport is 260 and pageStep is 520 / 3 = 173.
     * reloadItems runs before laidOut is set and before the scroll bar images are loaded.
     */
    public final void layout() {
        this.pauseScroller();
        this.topMargin = 1;
        if (this.overlay != null) {
            this.overlay.setIndex(this.width);
            this.topMargin = this.overlay.getIndex();
        }

        if (this.hasInputBar) {
            this.inputField.setListener(this.dispatcher);
            this.inputField.layout(this.width, this.height, this.changeListener);
            this.inputField.setWidth(this.backgroundColor);
            this.inputField.setCaseMode(0);
            this.bottomBarHeight = this.inputField.height;
            this.inputIcon = GradientBarRenderer.createShade(this.width);
        } else {
            this.bottomBarHeight = 0;
        }

        this.viewportHeight = this.height - this.topMargin - this.bottomBarHeight;
        this.pageStep = (this.viewportHeight << 1) / 3;
        this.reloadItems();
        this.laidOut = true;
        this.relayoutBackground();
    }

    /**
     * Returns true without changing anything when the content fitting into newHeight disagrees
     * with singleItemView; with the last row ending at 200, margins of 20 and newHeight 300, a
     * scrolling list gets true. Otherwise it applies the height, with only a cheap viewport update
     * for single-item view without an input bar.
     */
    public final boolean resize(int newHeight) {
        int lastIndex = this.size() - 1;
        int contentBottom = this.itemTop(lastIndex) + this.itemHeight(lastIndex);
        if (contentBottom + this.topMargin + this.bottomBarHeight < newHeight != this.singleItemView) {
            return true;
        } else {
            this.height = newHeight;
            if (this.singleItemView && !this.hasInputBar) {
                this.viewportHeight = newHeight - this.topMargin - this.bottomBarHeight;
                this.pageStep = (this.viewportHeight << 1) / 3;
            } else {
                this.layout();
            }
            return false;
        }
    }

    /**
     * Loads the thumb and arrow images for the chosen style and caches their sizes; paintScrollBar
     * uses bottomArrowHeight for both arrows. The bar's x puts the thumb one pixel inside the
     * right edge of the strip beyond width.
     */
    public final void relayoutBackground() {
        if (this.scrollBarStyle != 2) {
            int thumbResId;
            int arrowUpResId;
            int arrowDownResId;
            if (this.scrollBarStyle == 0) {
                thumbResId = 143;
                arrowUpResId = 147;
                arrowDownResId = 142;
            } else {
                thumbResId = 145;
                arrowUpResId = 146;
                arrowDownResId = 144;
            }

            this.thumbImage = ImageCache.loadImage(thumbResId);
            this.thumbWidth = this.thumbImage.getWidth();
            this.thumbHeight = this.thumbImage.getHeight();
            this.topArrowImage = ImageCache.loadImage(arrowUpResId);
            this.bottomArrowImage = ImageCache.loadImage(arrowDownResId);
            this.bottomArrowHeight = this.bottomArrowImage.getHeight();
            this.scrollBarX = this.width + UiTheme.getPendingIndex() - this.thumbWidth - 1;
        }
    }

    public final void reselectPending() {
        int index;
        if ((index = this.pendingIndex) != -1) {
            this.selectItem(index);
        }

    }

    public final void scrollToSelected() {
        this.scrollTo(this.itemOffset(this.selectedIndex));
    }

    /**
     * With the last row at top 400 and height 50 and a viewport of 260, contentSize is 450 and
     * maxScroll 190; an empty list gives 0 for both.
     */
    public final void computeContentSize() {
        this.maxScroll = 0;
        int lastIndex = this.size() - 1;
        if (lastIndex >= 0) {
            this.contentSize = this.itemTop(lastIndex) + this.itemHeight(lastIndex);
            if (!this.singleItemView) {
                this.maxScroll = this.contentSize - this.viewportHeight;
            }
        } else {
            this.contentSize = 0;
        }

    }

    /**
     * Stores the offset without clamping, then queues a task on the UI thread that, while a fling
     * is in progress, selects the row nearest the new offset. Needs a dispatcher attached.
     */
    public final void setScrollOffset(int offset) {
        this.scrollOffset = offset;
        this.dispatcher.runOnUiThread(new Runnable() {
            private final ListPanel panel;

            {
                this.panel = ListPanel.this;
            }

            public final void run() {
                if (ListPanel.isFlinging(this.panel)) {
                    ListPanel.runSelectNearest(this.panel);
                }

            }
        });
        this.dispatcher.requestRepaint();
    }

    /**
     * Selects the row nearestValid gives for the current offset, and only if that row is
     * selectable.
     */
    private void selectNearestValid() {
        int idx = this.nearestValid(this.scrollOffset);
        if (this.isSelectable(idx)) {
            this.selectItem(idx);
        }

    }

    /**
     * Ends any drag or fling, so later offset updates stop reselecting rows.
     */
    public final void refresh() {
        this.flinging = false;
        this.dragging = false;
    }

    public final void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
        // Turning highlighting on scrolls to the top when the selection is the pending row (other
        // than row 0), otherwise to the selected row. Turning it off, or having no selection,
        // scrolls to the top only when the input bar is shown.
        if (enabled && this.selectedIndex >= 0) {
            if (this.selectedIndex == this.pendingIndex && this.pendingIndex != 0) {
                this.scrollTo(0);
            } else {
                this.scrollTo(this.itemOffset(this.selectedIndex));
            }
        } else if (this.isInputBarShown()) {
            this.scrollTo(0);
        }

    }

    public final void setEdgeHandler(Filter edgeHandler) {
        this.edgeHandler = edgeHandler;
    }

    public final boolean isHighlightEnabled() {
        return this.highlightEnabled;
    }

    /**
     * Acts only on an actual change, so repeated calls with the same value do nothing.
     */
    public final synchronized void setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
            this.enabled = enabled;
            this.onEnabledChanged(enabled);
            UiTheme.getMidletItem(13);
        }

    }

    /**
     * Puts every row in the new focus state; when disabling, each item is also unregistered from
     * changeListener, which must then be set, and the timer and animation stop. Re-enabling
     * validates the selection with the visibility test, so an off-screen selection falls back to
     * pendingIndex.
     */
    public void onEnabledChanged(boolean enabled) {
        if (this.overlay != null) {
            this.overlay.setSelected(enabled);
        }

        int size = this.size();

        for(int i = 0; i < size; ++i) {
            this.setItemFocus(i, enabled);
            if (!enabled) {
                Object item = this.getItem(i);
                this.changeListener.unregister(item);
            }
        }

        if (!enabled) {
            this.cancelAutoConfirm();
            if (this.isScrolling()) {
                this.pauseScroller();
            }
        }

        if (this.inputField != null) {
            this.inputField.setHighlighted(enabled);
        }

        if (enabled) {
            this.validateSelection(false);
        }

    }

    /**
     * Falls back to pendingIndex when the selection is out of range, not selectable or, unless
     * keepPosition is set, off screen at the current offset.
     */
    private void validateSelection(boolean keepPosition) {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.size() || !this.isSelectable(this.selectedIndex) || !keepPosition && !this.isItemVisibleAt(this.selectedIndex, this.scrollOffset)) {
            this.reselectPending();
        }

    }

    public final boolean isTouchEnabled() {
        return this.touchEnabled;
    }

    public abstract int size();

    public abstract int indexOf(Object item);

    /**
     * itemTop and itemHeight give each row's position in content pixels; paintRows and itemAt
     * stack rows by height, so rows are expected to follow each other without gaps.
     */
    public abstract int itemHeight(int index);

    public abstract int itemOffset(int index);

    public abstract int nearestValid(int offset);

    public abstract Object getCurrent();

    public abstract boolean isSelectable(int index);

    public abstract void activate(int index);

    public abstract void onItemTransition(int key, int state, int index);

    public abstract void reloadItems();

    public abstract void paintRow(int index, Graphics g, int x, int y, int height, boolean selected);

    public abstract void setItemFocus(int index, boolean focused);

    public abstract void setItemSelected(int index, boolean selected);

    public abstract void setItemEnabled(int index, boolean enabled);

    public abstract boolean onItemKey(int index, int key, int state);

    public abstract boolean onItemAction(int index, int key, int state);

    public final ListRow getOverlay() {
        return this.overlay;
    }

    /**
     * As used here, a result of 1 ends touch handling in the fling and drag paths, and 4 marks a
     * touch that sets userActive: handleTouch reports it as 2 and handleDrag reselects the nearest
     * row.
     */
    public abstract int onItemTouch(int index, MotionTracker tracker);

    /**
     * Maps a panel y to a row index, or -1. With an overlay, y inside it misses and rows start
     * below it. From the first visible row it adds heights until passing y: overlay 20, offset 30
     * and row 0 of height 50 put row 0's bottom at 40, so y 35 hits row 0.
     */
    public final int itemAt(int pos) {
        int size = this.size();
        int min = 0;
        if (this.size() == 0) {
            return -1;
        } else {
            if (this.overlay != null) {
                int overlayBottom = 0 + this.overlay.getIndex();
                if (pos > 0 && pos < overlayBottom) {
                    return -1;
                }

                min = overlayBottom;
            }

            int index;
            int currentMax;
            if (this.singleItemView) {
                index = 0;
                currentMax = min + this.itemHeight(0);
            } else {
                index = this.firstVisibleIndex(this.scrollOffset);
                if (index == -1) {
                    return -1;
                }

                currentMax = min + (this.itemTop(index) + this.itemHeight(index) - this.scrollOffset);
            }

            if (currentMax > pos) {
                return index;
            } else if (index + 1 == size) {
                return -1;
            } else {
                for(int i = index + 1; i < size; ++i) {
                    currentMax += this.itemHeight(i);
                    if (currentMax > pos) {
                        return i;
                    }
                }

                return size - 1;
            }
        }
    }

    /**
     * tracker.spare selects the path: 0, 1 and 6 hit-test the touch point, 4 starts a fling and
     * any other value goes to handleDrag. Returns the row's or input bar's result, 0 for an
     * ignored touch and -1 when nothing was hit.
     */
    public final int handleTouch(MotionTracker tracker) {
        int action;
        if ((action = tracker.spare) != 0 && action != 1 && action != 6) {
            if (action == 3 || action == 4) {
                if (shouldHighlightStay()) {
                    this.userActive = false;
                }

                if (this.selectedIndex != -1 && !tracker.moving && tracker.stopped) {
                    this.setItemSelected(this.selectedIndex, false);
                }

                if (this.dispatcher != null) {
                    this.dispatcher.requestRepaint();
                }
            } else if (!tracker.moving) {
                if (shouldHighlightStay()) {
                    this.userActive = false;
                }
            } else {
                this.userActive = true;
            }

            if (action == 4) {
                if (this.selectedIndex != -1 && this.onItemTouch(this.selectedIndex, tracker) == 1) {
                    return 1;
                }

                this.dragging = true;
                this.flinging = true;
                this.dragStartOffset = this.scrollOffset;
                int base;
                if (this.isScrolling()) {
                    base = this.scroller.target;
                } else {
                    base = this.scrollOffset;
                }

                // Projects half the vertical velocity onto the current or pending offset: offset
                // 100 with velocity -400 gives 100 + 200 = 300, then it is clamped to
                // 0..maxScroll.
                base -= 500 * tracker.getVelocityY() / 1000;
                if (base > this.maxScroll) {
                    base = this.maxScroll;
                }

                if (base < 0) {
                    base = 0;
                }

                this.scrollTo(base);
                return 1;
            } else {
                this.flinging = false;
                return this.handleDrag(tracker);
            }
        } else {
            this.flinging = false;
            if (action == 0 && this.isScrolling()) {
                this.pauseScroller();
            }

            // Taps between the end of the content and the viewport bottom are swallowed with 0.
            int y = tracker.startY - this.translateY;
            if (y > this.contentSize && y < this.viewportHeight) {
                return 0;
            } else {
                int hit;
                if ((hit = this.handleTouchOverlay(tracker, y)) != -1) {
                    return hit;
                } else {
                    int index;
                    if ((index = this.itemAt(y)) == -1) {
                        return -1;
                    } else if (!this.isSelectable(index)) {
                        return 0;
                    } else {
                        // Only action 0 moves the selection; the row's touch handler always gets
                        // the selected index.
                        if (action == 0) {
                            this.selectItem(index);
                        }

                        int result;
                        if ((result = this.onItemTouch(this.selectedIndex, tracker)) == 4) {
                            this.userActive = true;
                            result = 2;
                        } else if ((action == 6 || action == 1) && shouldHighlightStay()) {
                            this.userActive = false;
                        }

                        if (this.dispatcher != null) {
                            this.dispatcher.requestRepaint();
                        }

                        return result;
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when the input bar did not handle the touch. A touch outside the bar leaves edit
     * mode. The field's result 3 becomes 0, 4 enters edit mode and becomes 0, and other values
     * pass through.
     */
    private int handleTouchOverlay(MotionTracker tracker, int sy) {
        int result = -1;
        if (this.hasInputBar) {
            if (this.isInInputArea(sy)) {
                result = this.inputField.measure(tracker);
            } else {
                this.setInputMode(false);
            }

            switch(result) {
                case 0:
                case 1:
                    return result;
                case 3:
                    return 0;
                case 4:
                    this.setInputMode(true);
                    this.userActive = true;
                    return 0;
                default:
                    break;
            }
        }
        return result;
    }

    private boolean isInInputArea(int sy) {
        // Strictly between the bar's top and the panel bottom: with height 320 and bar 40, y 281
        // to 319.
        return sy < this.height && sy > this.height - this.bottomBarHeight;
    }

    public final boolean isScrolling() {
        return this.scroller != null && this.scroller.running;
    }

    /**
     * Follows a finger drag: the selected row may consume it first, then the offset is set
     * directly without animation.
     */
    private int handleDrag(MotionTracker tracker) {
        if (shouldHighlightStay()) {
            this.userActive = false;
        }

        boolean handled = false;
        boolean validated = false;
        if (this.selectedIndex != -1) {
            int result = this.onItemTouch(this.selectedIndex, tracker);
            if (result == 4) {
                validated = true;
            }

            handled = result == 1;
        }

        if (handled) {
            return 1;
        } else if (tracker.spare == 3) {
            this.dragging = false;
            return 1;
        } else {
            if (!this.dragging) {
                this.dragging = true;
                this.dragStartOffset = this.scrollOffset;
            }

            if (tracker.stopped && tracker.moving) {
                return 0;
            }

            // In single-item view a drag longer than the row switches to the previous or next row.
            if (this.singleItemView) {
                if (tracker.getSpeedX() > this.itemHeight(this.selectedIndex)) {
                    if (!this.hasSelectableBefore()) {
                        return 1;
                    }

                    tracker.deltaY = 0;
                    tracker.totalY = 0;
                    // Feeds a synthetic key event through handleKey instead of changing the
                    // selection here; the tracker's vertical totals are zeroed first so the same
                    // drag does not trigger again.
                    this.handleKey(0, 1);
                    return 1;
                }

                if (tracker.getSpeedX() < -this.itemHeight(this.selectedIndex)) {
                    if (!this.hasSelectableAfter()) {
                        return 1;
                    }

                    tracker.deltaY = 0;
                    tracker.totalY = 0;
                    this.handleKey(0, 6);
                    return 1;
                }

                return -1;
            }

            if (tracker.getTotalY() == 0) {
                return 1;
            } else {
                // When getSpeedX and getTotalY have opposite signs, the drag is rebased on the
                // current offset so the view follows the new direction without a jump.
                if (tracker.getSpeedX() < 0 && tracker.getTotalY() > 0 || tracker.getSpeedX() > 0 && tracker.getTotalY() < 0) {
                    tracker.deltaY = tracker.getTotalY();
                    this.dragStartOffset = this.scrollOffset;
                }

                // dragStartOffset 100 with getSpeedX 30 gives offset 70; past maxScroll the
                // tracker's deltaY absorbs the excess and edgeReached is set, while below 0 the
                // offset is only clamped.
                int offset = this.dragStartOffset - tracker.getSpeedX();
                boolean edgeReached = false;
                if (offset > this.maxScroll) {
                    tracker.deltaY = tracker.getSpeedX() - this.maxScroll - offset;
                    offset = this.maxScroll;
                    edgeReached = true;
                }

                if (offset < 0) {
                    offset = 0;
                }

                this.scrollOffset = offset;
                int selected = this.selectedIndex;
                if (validated) {
                    this.userActive = true;
                    this.selectNearestValid();
                }

                // At the bottom edge, if the selection did not move upward, it advances to the
                // first selectable row after the previous one.
                if (edgeReached && selected >= this.selectedIndex && this.selectedIndex < this.size() - 1) {
                    for(int i = selected + 1; i < this.size(); ++i) {
                        if (this.isSelectable(i)) {
                            this.selectItem(i);
                            break;
                        }
                    }
                }

                // At the edge, a selection that moved upward during a drag with negative total
                // movement is put back on the previous row.
                if (edgeReached && this.selectedIndex < selected && tracker.getTotalY() < 0) {
                    this.selectItem(selected);
                }

                if (this.dispatcher != null) {
                    this.dispatcher.requestRepaint();
                }

                return 1;
            }
        }
    }

    /**
     * Negates the highlight.stays setting, which defaults to true, so by default this returns
     * false and touch handling leaves userActive unchanged.
     */
    public static boolean shouldHighlightStay() {
        return !AppConfig.getInstance().getBoolean("highlight.stays", true);
    }

    private boolean hasSelectableBefore() {
        for(int i = this.selectedIndex - 1; i >= 0; --i) {
            if (this.isSelectable(i)) {
                return true;
            }
        }

        return false;
    }

    private boolean hasSelectableAfter() {
        for(int i = this.selectedIndex + 1; i < this.size(); ++i) {
            if (this.isSelectable(i)) {
                return true;
            }
        }

        return false;
    }

    public abstract Object getItem(int index);

    /**
     * Leaves editing, stops the timer and resets the field; onInputConfirmed(null) is called only
     * if the field held text, telling the subclass the entry was discarded.
     */
    public final void cancelInput() {
        this.setInputMode(false);
        this.cancelAutoConfirm();
        if (this.inputField != null) {
            String input = this.inputField.getEditorText();
            this.inputField.resetToDefault();
            this.inputField.setHighlighted(false);
            if (input != null && input.length() != 0) {
                this.onInputConfirmed((String)null);
            }
        }

    }

    public abstract boolean isInputBarShown();

    public abstract boolean isLocked();

    private void cancelAutoConfirm() {
        if (this.autoConfirm != null) {
            this.autoConfirm.cancel();
            this.autoConfirm = null;
        }

    }

    public final void scheduleAutoConfirm() {
        this.cancelAutoConfirm();
        // The delay comes from auto.confirm.timer, default 2500, and is also the repeat period, so
        // a task that has not cancelled itself fires again.
        int delay = AppConfig.getInstance().getInt("auto.confirm.timer", 2500);
        this.autoConfirm = new TimerTask() {
            private final ListPanel panel;

            {
                this.panel = ListPanel.this;
            }

            // The timer thread posts the work to the UI thread. There, only the task still
            // pending cancels itself and confirms, so the repeating schedule acts only once.
            public final void run() {
                final TimerTask task = this;
                this.panel.runOnDispatcher(new Runnable() {
                    public final void run() {
                        if (ListPanel.this.autoConfirm == task) {
                            ListPanel.runCancelAutoConfirm(ListPanel.this);
                            ListPanel.this.autoConfirm();
                        }
                    }
                });
            }
        };
        BrowserCanvas.getTimer().schedule(this.autoConfirm, (long)delay, (long)delay);
    }

    /**
     * In timer mode the raw editor text goes to the subclass. Otherwise getInputText goes to the
     * navigator only once the text reaches auto.confirm.minimum.characters, default 2; a single
     * character "a" sends nothing.
     */
    public final void autoConfirm() {
        String input = this.inputField.getEditorText();
        if (this.confirmOnTimer) {
            this.onInputConfirmed(input);
            this.dispatcher.requestRepaint();
        } else {
            int min = AppConfig.getInstance().getInt("auto.confirm.minimum.characters", 2);
            if (input.length() >= min) {
                String dataToBroadcast = this.getInputText();
                if (this.navigator != null && dataToBroadcast != null) {
                    this.navigator.putValue(dataToBroadcast, null);
                }
            }
        }

    }

    /**
     * Also gates the scroll bar through visualsEnabled; losing focus discards any input in
     * progress and stops the animation.
     */
    public final void setFocused(boolean isFocused) {
        this.visualsEnabled = isFocused;
        int size = this.size();

        for(int i = 0; i < size; ++i) {
            this.setItemEnabled(i, isFocused);
        }

        if (!isFocused) {
            if (this.hasInputBar) {
                this.cancelInput();
            }

            if (this.scroller != null) {
                this.scroller.stop();
            }
        }

    }

    public void onShow(boolean show) {}

    public void onHide(boolean hide) {}

    public abstract int itemTop(int index);

    /**
     * Returns the first row that reaches ypos. Rows 0..50 and 50..100 with ypos 60 give 1, and a
     * row ending exactly at ypos still counts. Returns -1 for an empty list or when every row ends
     * above ypos.
     */
    public final int firstVisibleIndex(int ypos) {
        int size;
        if ((size = this.size()) == 0) {
            return -1;
        } else if (this.singleItemView) {
            return 0;
        } else {
            for(int i = 0; i < size; ++i) {
                int top = this.itemTop(i);
                if (top >= ypos) {
                    return i;
                }

                int bottom = top + this.itemHeight(i);
                if (bottom >= ypos) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Returns the last row whose top lies above ypos + viewportHeight; with ypos 60 and viewport
     * 100, a row at top 150 is included.
     */
    public final int lastVisibleIndex(int ypos) {
        int entryPos = ypos + this.viewportHeight;

        for(int i = this.size() - 1; i >= 0; --i) {
            if (this.itemTop(i) < entryPos) {
                return i;
            }
        }

        return -1;
    }

    public final boolean isItemVisible(Object item) {
        return this.isItemVisibleAt(this.indexOf(item), this.scrollOffset);
    }

    /**
     * A row is visible when it overlaps the window at the given offset: top 100, height 40, offset
     * 120 and viewport 200 give 140 > 120 and 100 < 320, so it is visible. The cache is read and
     * written only for the selected row, and written only at the current scrollOffset.
     */
    public final boolean isItemVisibleAt(int index, int offset) {
        if (this.singleItemView) {
            return true;
        } else if (index == -1) {
            return false;
        } else {
            if (index == this.selectedIndex && this.selectedIndex == this.cachedIndex && this.lastDrawnIndex == offset) {
                return this.cachedVisible;
            } else {
                int top = this.itemTop(index);
                boolean vis = top + this.itemHeight(index) > offset && top < offset + this.viewportHeight;
                if (index == this.selectedIndex && offset == this.scrollOffset) {
                    this.cachedVisible = vis;
                    this.lastDrawnIndex = offset;
                    this.cachedIndex = this.selectedIndex;
                }

                return vis;
            }
        }
    }

    public final String getInputText() {
        return this.inputField == null ? null : this.inputField.getName();
    }

    /**
     * Requires an input field. The dispatcher is told it is not busy and asked to repaint only
     * when the mode actually changes.
     */
    public void setInputMode(boolean mode) {
        boolean changed = this.editing != mode;
        this.inputField.setFocused(mode);
        this.editing = mode;
        if (mode) {
            this.inputField.setHighlighted(true);
        }

        this.inputField.setFocused(mode);
        if (changed && this.dispatcher != null) {
            this.dispatcher.setBusy(false);
            this.dispatcher.requestRepaint();
        }

    }

    public void onItemChosen(MenuItem item) {
        if (this.listeners == null) {
            this.listeners = new Vector();
        }

        if (!this.listeners.contains(item)) {
            this.listeners.addElement(item);
        }

    }

    /**
     * While editing in timer mode, the menu is localized item 8 plus the header; otherwise
     * registered items if any, else the single emptyHeader freshly synced to the selected row.
     */
    public final Vector getItems() {
        if (this.editing && this.confirmOnTimer) {
            Vector firstTwo = new Vector();
            firstTwo.addElement(Localization.getMenuItem(8));
            firstTwo.addElement(this.header);
            return firstTwo;
        } else if (this.listeners != null) {
            return this.listeners;
        } else {
            this.updateHeader();
            Vector defaultList = new Vector();
            defaultList.addElement(this.emptyHeader);
            return defaultList;
        }
    }

    private void updateHeader() {
        MenuItem headerItem;
        if ((headerItem = this.getHeader(this.selectedIndex)) == null) {
            this.emptyHeader.reset();
        } else {
            this.emptyHeader.copyFrom(headerItem);
        }

    }

    public abstract MenuItem getHeader(int index);

    /**
     * Replaces the header entry shown in the editing menu.
     */
    public final void setHeaderText(String text) {
        this.header = new MenuItem(text, "", 2);
    }

    /**
     * Tiles the cached 40x40 translucent image over the whole panel, one tile past each edge;
     * width 240 gives columns at 0, 40, ..., 240.
     */
    private void paintDimOverlay(Graphics g) {
        Image bgImg = this.createBackgroundImage();

        for(int y = 0; y <= this.height; y += bgImg.getHeight()) {
            for(int x = 0; x <= this.width; x += bgImg.getWidth()) {
                g.drawImage(bgImg, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void paintScrollBar(Graphics g) {
        if (this.scrollBarStyle == 2) {
            return;
        }

        int top;
        // Style 0 starts the bar at 10 pixels unless there is a positive top margin; style 1
        // always starts at the margin.
        if (this.scrollBarStyle == 0) {
            top = 10;
            if (this.topMargin > 0) {
                top = this.topMargin;
            }
        } else {
            top = this.topMargin;
        }

        int bottom = this.viewportHeight + this.topMargin;
        int thumbMax = bottom - this.thumbHeight;
        int thumbMin = top + 1;
        int rightX = this.scrollBarX + this.thumbWidth;
        int trackTop = top + this.bottomArrowHeight;
        int trackBottom = bottom - this.bottomArrowHeight;
        g.drawImage(this.topArrowImage, this.scrollBarX, top, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.bottomArrowImage, this.scrollBarX, trackBottom, Graphics.TOP | Graphics.LEFT);
        g.setColor(trackLeftColors[this.scrollBarStyle]);
        g.drawLine(this.scrollBarX - 1, trackTop, this.scrollBarX - 1, trackBottom);
        g.setColor(trackRightColors[this.scrollBarStyle]);
        g.drawLine(rightX, thumbMin, rightX, bottom);
        g.setColor(trackFillColors[this.scrollBarStyle]);
        g.fillRect(this.scrollBarX, trackTop, this.thumbWidth, trackBottom - trackTop);
        int thumbPos = 0;
        int range = thumbMax - thumbMin;
        if (this.maxScroll > 0) {
            // Scales offset to thumb travel: with top 20, bottom 280, thumb height 20, offset 95
            // and maxScroll 190, range is 260 - 21 = 239 and the thumb sits at 119 + 20 = 139,
            // clamped to 21..260.
            thumbPos = range * this.scrollOffset / this.maxScroll + top;
            if (thumbPos < thumbMin) {
                thumbPos = thumbMin;
            }

            if (thumbPos > thumbMax) {
                thumbPos = thumbMax;
            }
        }

        g.drawImage(this.thumbImage, this.scrollBarX, thumbPos, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Builds the dim tile once in fillColor and reuses it until onColorChanged or release drops
     * it.
     */
    private Image createBackgroundImage() {
        if (this.cachedImage != null) {
            return this.cachedImage;
        } else {
            int size = 40;
            int[] pixelData = createGradientPixels(this.fillColor, size, size);
            Image bgImage = Image.createRGBImage(pixelData, size, size, true);
            this.cachedImage = bgImage;
            return bgImage;
        }
    }

    // Fills a width x height block with the given color at a fixed translucent alpha.
    private static int[] createGradientPixels(int baseColor, int width, int height) {
        int[] pixels = new int[width * height];

        for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
                pixels[y * width + x] = 0xb4000000 | baseColor;
            }
        }

        return pixels;
    }

    public final void activateCurrent() {
        int index;
        if ((index = this.findNearestInput()) != -1) {
            this.userActive = true;
            this.selectItem(index);
            this.scrollToSelected();
        }

    }

    // Finds the visible input row closest to the current selection.
    private int findNearestInput() {
        int before = -1;
        int after = -1;

        for(int i = this.selectedIndex; i >= 0; --i) {
            Object item = this.getItem(i);
            if (item instanceof T9FormItem && this.isItemVisibleAt(i, this.scrollOffset)) {
                before = i;
                break;
            }
        }

        int size = this.size();

        for(int i = this.selectedIndex + 1; i < size; ++i) {
            Object item = this.getItem(i);
            if (item instanceof T9FormItem && this.isItemVisibleAt(i, this.scrollOffset)) {
                after = i;
                break;
            }
        }

        // Picks the closer of the two rows, with ties going to the later one: selected 5, rows at
        // 3 and 7 give 7. With no selection only the forward scan from row 0 runs.
        if (before >= 0 && after >= 0) {
            return this.selectedIndex - before < after - this.selectedIndex ? before : after;
        } else {
            return before >= 0 ? before : after;
        }
    }

    public boolean hasOverlay() {
        return false;
    }

    public final void setScrollBarStyle(int style) {
        this.scrollBarStyle = style;
        this.relayoutBackground();
    }

    public final void clearLayoutFlag() {
        this.laidOut = false;
    }

    public final void clearParentListener() {
        this.parentListener = null;
    }

    /**
     * Only message 701 is handled: it opens the input bar for editing, or without a bar selects
     * and scrolls to the nearest visible input row.
     */
    public void onEvent(int messageType, Flag flag, Object payload, Object source) {
        if (messageType == 701) {
            if (this.hasInputBar) {
                this.userActive = true;
                this.setInputMode(true);
            } else {
                this.activateCurrent();
            }
        }

    }

    /**
     * These helpers are called by the anonymous tasks in setScrollOffset and scheduleAutoConfirm.
     */
    public static boolean isFlinging(ListPanel listPanel) {
        return listPanel.flinging;
    }

    public static void runSelectNearest(ListPanel listPanel) {
        listPanel.selectNearestValid();
    }

    public static void runCancelAutoConfirm(ListPanel listPanel) {
        listPanel.cancelAutoConfirm();
    }
}
