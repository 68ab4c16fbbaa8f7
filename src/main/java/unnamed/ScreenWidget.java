/*
 * Top-level window widget that is its own root. It joins and leaves the midlet's window manager as
 * it is shown or hidden, and routes each UiCommand either to its current focus holder or to the
 * shared input router, with its own handlers as fallback. It also runs a timer-driven cycle that
 * scrolls registered TextLabels one at a time. activate sets the active bit, applies any pending
 * focus and turns the cycle on through setReadyState, and deactivate reverses this. The fields
 * focusItems, focusIndex, timerState and focusTimer stay in step: the fast timer advances the
 * current label until it finishes, a slow pause then moves to the next label, and requestFocusItem
 * jumps to a label behind a medium pause.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;


public class ScreenWidget extends Widget2 {

    /**
     * Both collaborators are taken from the midlet singleton when the window is built. inputRouter
     * gets first chance at pointer commands in dispatchEvent.
     */
    private WindowManager display;
    private PointerController inputRouter;
    /**
     * The current focus holder, which receives begin and end commands. It starts as this window
     * and falls back to it when switchActiveScreen is given null.
     */
    public DelegatingListener activeScreen;
    /**
     * The focus target to apply on the next activate(), which then clears it.
     */
    public Widget2 pendingFocus;
    /**
     * The scheduled timer, or null when none is running. Callers cancel the old timer before
     * starting a new one; startFocusCycle relies on stopFocusCycle having done so.
     */
    private ScheduledEvent focusTimer;
    /**
     * Kept in ascending packed-size order by addFocusItem, and null rather than empty once the
     * last item is removed.
     */
    private Vector focusItems;
    /**
     * Index of the label being scrolled. It is -1 after the list empties and reset to 0 whenever
     * the cycle starts.
     */
    private int focusIndex;
    /**
     * Selects what onFocusTimer does: 0 means scrolling, 1 the slow pause, 2 the medium pause.
     */
    private short timerState;
    public short priority;

    private short stateFlags;
    private static final short STATE_ACTIVE   = (short) (1 << 0);
    private static final short STATE_INPUT    = (short) (1 << 1);
    private static final short STATE_READY    = (short) (1 << 2);
    private static final short STATE_CYCLING  = (short) (1 << 3);
    // bounds follow the screen rectangle
    private static final short STATE_LAYOUT   = (short) (1 << 4);

    /**
     * Bit 1 makes setModal a no-op.
     */
    private short styleFlags;

    /**
     * Every window starts hidden, so the first showWindow() or setHidden(false) actually registers
     * it with the display.
     */
    public ScreenWidget(Rect rect, int styleFlags, int priority) {
        super(rect);
        this.root = this;
        this.activeScreen = this;
        this.styleFlags = (short) styleFlags;
        this.priority = (short) priority;
        this.display = BaseMidlet.getInstance().displayManager;
        this.inputRouter = BaseMidlet.getInstance().resourceLoader;
        this.hidden = true;
    }

    public ScreenWidget(int styleFlags, int priority) {
        super(ScreenLayout.getInstance().getScreenRect());
        this.root = this;
        this.activeScreen = this;
        this.styleFlags = (short) styleFlags;
        this.priority = (short) priority;
        this.display = BaseMidlet.getInstance().displayManager;
        this.inputRouter = BaseMidlet.getInstance().resourceLoader;
        this.hidden = true;
        // Lets repaint(Rect) resize this window when the screen rectangle changes.
        this.stateFlags |= STATE_LAYOUT;
    }

    public boolean isOpaque() {
        return false;
    }

    public boolean isClipped() {
        return false;
    }

    public final Graphics getGraphics() {
        return this.display.graphics;
    }

    /**
     * Its only effect is to flag a pending update on the midlet. That happens only when modal is
     * true, style bit 1 is clear, the root is active and the display is not resizing.
     */
    public final void setModal(boolean modal) {
        if ((this.styleFlags & 1) != 0) {
            return;
        }
        if (!(this.root == null || !this.root.isActivated())) {
            if (this.display.resizing) {
                return;
            }
            if (modal) {
                BaseMidlet.getInstance().hasPendingUpdate = true;
            }
            return;
        }
    }

    public boolean canTakeFocus() {
        return true;
    }

    public boolean isShowable() {
        return true;
    }

    /**
     * The active bit is set first so the isActivated checks inside switchActiveScreen and setModal
     * see this screen as active.
     */
    public final void activate() {
        this.stateFlags |= STATE_ACTIVE;
        // The pending focus is used once. It is cleared even if switchActiveScreen refuses the
        // change.
        if (this.pendingFocus != null) {
            switchActiveScreen((DelegatingListener) this.pendingFocus);
            this.pendingFocus = null;
        } else {
            // With nothing pending, the current focus holder is notified again through isActive.
            this.activeScreen.isActive();
        }
        this.setModal(true);
        this.setReadyState(true);
    }

    public final void deactivate() {
        // The bit is cleared before the calls below, so any isActivated check in them already sees
        // the window as inactive.
        this.stateFlags &= ~STATE_ACTIVE;
        this.setModal(true);
        this.setReadyState(false);
        // Lets the focus holder react to losing activation; the return value is ignored here.
        this.activeScreen.checkSupported();
    }

    /**
     * Becomes the focused window only while inactive, shown and showable.
     */
    public final void addToDisplay() {
        if ((this.stateFlags & STATE_ACTIVE) == 0 && !this.hidden
            && this.isShowable())
        {
            this.display.setFocusedWindow(this);
        }
    }

    public boolean isInteractive() {
        return true;
    }

    /**
     * Setting the input bit stops removeFromDisplay from making this the pointer window.
     */
    public final void enableInput() {
        this.stateFlags |= STATE_INPUT;
    }
    public final void disableInput() {
        this.stateFlags &= (short) ~STATE_INPUT;
    }
    /**
     * Despite its name, this sets the window as the display's pointer window. It does so only when
     * the input bit is clear, the window is shown and it is interactive.
     */
    public final void removeFromDisplay() {
        if ((this.stateFlags & STATE_INPUT) == 0 && !this.hidden
            && this.isInteractive())
        {
            this.display.setPointerWindow(this);
        }
    }

    public final void showWindow() {
        this.setVisibility(false, true);
    }
    public final void setHidden(boolean hidden) {
        this.setVisibility(hidden, false);
    }
    /**
     * Acts only on a real change, so repeated calls do nothing. Only showWindow() passes routerReset,
     * which also calls addToDisplay.
     */
    private void setVisibility(boolean hide, boolean routerReset) {
        if (hide) {
            if (!this.hidden) {
                // Hiding notifies and clears the pending-show mark before leaving the display, and
                // the flag is set last.
                this.notifyShown();
                this.clearPendingShow();
                this.display.removeWindow(this);
                this.hidden = true;
            }
        } else {
            if (this.hidden) {
                // hidden must be false before removeFromDisplay and addToDisplay run, because both
                // return without acting on a hidden window.
                this.display.addWindow(this);
                this.hidden = false;
                this.removeFromDisplay();
                if (routerReset) {
                    this.addToDisplay();
                }
                this.notifyHidden();
                this.markPendingShow();
            }
        }
    }

    /**
     * Only a size change marks the old area dirty. Moving from (0,0,100,50) to (10,10,100,50)
     * repaints nothing here.
     */
    public final void setViewport(int x, int y, int width, int height) {
        int odx = this.boundsX;
        int ody = this.boundsY;
        int odw = this.boundsWidth;
        int odh = this.boundsHeight;
        super.setViewport(x, y, width, height);
        if (odw != width || odh != height) {
            if (!this.hidden) {
                this.display.markDirty(odx, ody, odw, odh);
                this.invalidate();
            }
        }
    }

    /**
     * Unlike setViewport, any change marks the old rectangle dirty while the window is shown.
     */
    public final void setBounds(int x, int y, int width, int height) {
        int odx = this.boundsX;
        int ody = this.boundsY;
        int odw = this.boundsWidth;
        int odh = this.boundsHeight;
        super.setBounds(x, y, width, height);
        if (!this.hidden) {
            this.display.markDirty(odx, ody, odw, odh);
            this.invalidate();
        }
    }

    public void repaint(Rect rect) {
        if ((this.stateFlags & STATE_LAYOUT) != 0) {
            this.setBounds(rect);
            this.invalidate();
        }
    }

    /**
     * The cases are checked in order. Asking for the current holder only re-notifies it. A current
     * holder whose checkSupported returns false blocks every change. Null hands focus back to this
     * window. Any other target is assigned first, so its isActive callback already sees it as
     * focused, and the previous holder is restored if that callback returns false.
     */
    public final boolean switchActiveScreen(DelegatingListener wantsFocus) {
        if (this.activeScreen == wantsFocus) {
            if (this.activeScreen != null) {
                this.activeScreen.isActive();
            }
            return true;
        }
        if (this.activeScreen != null
            && !this.activeScreen.checkSupported())
        {
            return false;
        }
        if (wantsFocus == null) {
            this.isActive();
            this.activeScreen = this;
            if (this.isActivated()) {
                this.setModal(true);
            }
            return true;
        }
        DelegatingListener previous = this.activeScreen;
        this.activeScreen = wantsFocus;
        if (!wantsFocus.isActive()) {
            this.activeScreen = previous;
            return false;
        }
        // activeScreen is read again in case the isActive callback moved focus elsewhere.
        if (this.activeScreen == wantsFocus && this.isActivated()) {
            if (isFocusChangeNeeded(previous, wantsFocus)) {
                this.setModal(true);
            }
        }
        return true;
    }
    /**
     * Returns false when next is previous's parent and next has no children. Otherwise it returns
     * true when the parents differ, or when the getChildren results are different objects. Two
     * siblings whose children are both null need no change.
     */
    private static boolean isFocusChangeNeeded(DelegatingListener previous,
                                               DelegatingListener next)
    {
        DelegatingListener nextParent = next.getParent();
        DelegatingListener prevParent;
        if ((prevParent = previous.getParent()) == next && next.getChildren() == null) {
            return false;
        }
        if (prevParent != nextParent) {
            return true;
        }
        Object prevChildren = previous.getChildren();
        Object nextChildren = next.getChildren();
        if (prevChildren != nextChildren) {
            return true;
        }
        return false;
    }

    public final void setPendingFocus(Widget2 widget) {
        if (widget != this) {
            this.pendingFocus = widget;
        } else {
            this.pendingFocus = null;
        }
    }

    /**
     * Kinds 0 and 1 go to the focus holder, and kind 2 does hit-testing first. Kinds 3 to 7 go to
     * the input router first and fall back to this window's handler only when the router returns
     * false. Any other kind is ignored.
     */
    public final void dispatchEvent(UiCommand uiCommand) {
        boolean result;
        switch (uiCommand.kind) {
            case 0:
                this.activeScreen.onBegin(uiCommand);
                break;
            case 1:
                this.activeScreen.onEnd(uiCommand);
                break;
            case 2:
                this.handleSelect(uiCommand);
                break;
            case 3:
                result = inputRouter.pointerDragged(uiCommand);
                if (!result) {
                    this.onResume(uiCommand);
                }
                break;
            case 4:
                result = inputRouter.pointerReleased(uiCommand);
                if (!result) {
                    this.onShow(uiCommand);
                }
                break;
            case 5:
                result = inputRouter.pointerCancelled(uiCommand);
                if (result) {
                    return;
                }
                this.onHide(uiCommand);
                break;
            case 6:
                result = inputRouter.pointerMoved(uiCommand);
                if (!result) {
                    this.onClose(uiCommand);
                }
                break;
            case 7: {
                result = inputRouter.pointerHovered(uiCommand);
                if (!result) {
                    this.onDispose(uiCommand);
                }
                break;
            }
        }
    }

    private void handleSelect(UiCommand e) {
        // The router is told the hit widget even when the hit is null.
        Widget2 hit = this.hitTest(e.target, e);
        this.inputRouter.setDisplay(hit);
        // A focusable hit is cast to DelegatingListener, so any widget that accepts focus here
        // must also be one.
        if (this.isActivated() && hit != null && hit.canTakeFocus()) {
            this.switchActiveScreen((DelegatingListener) hit);
        }
        if (!this.inputRouter.pointerPressed(e)) {
            this.onPause(e);
        }
    }

    /**
     * These handlers forward the command to the screen returned by getDisplayState while that
     * screen is shown; otherwise the command is dropped.
     */
    public void onBegin(UiCommand inputEvent) {
        ScreenWidget active;
        if (!(active = BaseMidlet.getInstance().getDisplayState()).hidden) {
            active.onBegin(inputEvent);
        }
    }
    public void onEnd(UiCommand inputEvent) {
        ScreenWidget active;
        if (!(active = BaseMidlet.getInstance().getDisplayState()).hidden) {
            active.onEnd(inputEvent);
        }
    }
    public void onPause(UiCommand inputEvent) {
        ScreenWidget active;
        if (!(active = BaseMidlet.getInstance().getDisplayState()).hidden) {
            active.onPause(inputEvent);
        }
    }
    public void onShow(UiCommand inputEvent) {
        ScreenWidget active;
        if (!(active = BaseMidlet.getInstance().getDisplayState()).hidden) {
            active.onShow(inputEvent);
        }
    }
    public void onResume(UiCommand inputEvent) {
        ScreenWidget active;
        if (!(active = BaseMidlet.getInstance().getDisplayState()).hidden) {
            active.onResume(inputEvent);
        }
    }

    public final boolean isActivated() {
        if ((this.stateFlags & STATE_ACTIVE) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clamps the region to the visible scroll window, then shifts it from content coordinates to
     * display coordinates. Example: bounds (10,20,100,50), scroll (0,30), region (0,0,200,10). dy
     * is raised to 30, dw is cut to 100, and dh stays 10. The offsets then give
     * markDirty(10,20,100,10).
     */
    public final void repaintRegion(int dx, int dy, int dw, int dh) {
        if (this.display != null && !this.hidden) {
            // A window with zero width or height has nothing to repaint.
            if (this.boundsWidth == 0 || this.boundsHeight == 0) {
                return;
            }
            if (dx < this.scrollX) dx = this.scrollX;
            if (dy < this.scrollY) dy = this.scrollY;
            if (dx + dw > this.scrollX+this.boundsWidth) {
                dw = this.scrollX+this.boundsWidth - dx;
            }
            if (dy + dh > this.scrollY+this.boundsHeight) {
                dh = this.scrollY+this.boundsHeight - dy;
            }
            dx += (this.boundsX-this.scrollX);
            dy += (this.boundsY-this.scrollY);
            this.display.markDirty(dx, dy, dw, dh);
        }
    }

    public final void addFocusItem(TextLabel wid) {
        if (this.focusItems == null) {
            this.focusItems = new Vector();
        }
        // Inserts before the first item with a larger packed size, so equal sizes keep their
        // arrival order. Example: sizes [2,5,5,9] and a new 5 go in at index 3.
        int density = wid.getPackedSize();
        int i, size = i = this.focusItems.size();
        for (int j = 0; j < size; j++) {
            TextLabel target = (TextLabel) this.focusItems.elementAt(j);
            int targetSize = target.getPackedSize();
            if (targetSize > density) {
                i = j;
                break;
            }
        }
        this.focusItems.insertElementAt(wid, i);
        // This starts the cycle only if it is not already running.
        this.startFocusCycle();
    }
    public final void removeFocusItem(TextLabel wid) {
        if (this.focusItems == null) {
            return;
        }
        int widOffset = this.focusItems.indexOf(wid);
        if (widOffset == -1) {
            return;
        }
        this.focusItems.removeElement(wid);
        if (this.focusItems.size() == 0) {
            this.focusItems = null;
            this.focusIndex = -1;
            this.stopFocusCycle();
        }
        // Removing an item before the current one shifts the list down. Decrementing keeps the
        // index on the same label: with A B C and C current, removing A moves the index from 2 to
        // 1.
        if (this.focusIndex > widOffset) {
            this.focusIndex--;
            return;
        }
        if ((this.stateFlags & STATE_CYCLING) == 0) {
            return;
        }
        // Removing the current item leaves the next item at the same index, wrapping to 0, and
        // restarts with the slow timer.
        if (this.focusIndex == widOffset) {
            if (this.focusIndex >= this.focusItems.size()) {
                this.focusIndex = 0;
            }
            this.cancelFocusTimer();
            this.startSlowFocusTimer();
        }
    }

    /**
     * refreshText runs even when the cycle is idle. It returns false when the cycle is not running
     * or the label is not registered, and TextPairItem uses that false to try its other field.
     */
    public final boolean requestFocusItem(TextLabel node) {
        if (node == null) {
            return false;
        }
        node.refreshText();
        if ((this.stateFlags & STATE_CYCLING) == 0) {
            return false;
        }
        int index = this.focusItems.indexOf(node);
        if (index == -1) {
            return false;
        }
        this.cancelFocusTimer();
        this.focusIndex = index;
        // After the medium pause, onFocusTimer resumes fast scrolling from the chosen label.
        this.startMediumFocusTimer();
        return true;
    }

    /**
     * Ties the cycle to activation: activate passes true and deactivate passes false.
     */
    public final void setReadyState(boolean ready) {
        if (ready) {
            this.stateFlags |= STATE_READY;
            this.startFocusCycle();
        } else {
            this.stateFlags &= ~STATE_READY;
            this.stopFocusCycle();
        }
    }

    private boolean isFocusListEmpty() {
        if (this.focusItems != null && this.focusItems.size() != 0) {
            return false;
        }
        return true;
    }

    private void startFocusCycle() {
        if ((this.stateFlags & STATE_CYCLING) != 0) {
            return;
        }
        if (this.isFocusListEmpty()) {
            return;
        }
        // Each restart begins again at the first label. The cycling flag is set only after the
        // timer is scheduled.
        this.focusIndex = 0;
        this.startFastFocusTimer();
        this.stateFlags |= STATE_CYCLING;
    }

    private void stopFocusCycle() {
        if ((this.stateFlags & STATE_CYCLING) == 0) {
            return;
        }
        this.cancelFocusTimer();
        this.stateFlags &= ~STATE_CYCLING;
    }

    /**
     * Each starter records its phase in timerState before scheduling, so onFocusTimer can tell
     * scrolling ticks from pauses.
     */
    private void startFastFocusTimer() {
        this.timerState = 0;
        this.focusTimer = new ScheduledEvent(0L,
        110L, this.timerListener);
        BaseMidlet.getInstance().scheduleEvent(this.focusTimer);
    }
    private void startSlowFocusTimer() {
        this.timerState = 1;
        this.focusTimer = new ScheduledEvent(1000L, this.timerListener);
        BaseMidlet.getInstance().scheduleEvent(this.focusTimer);
    }
    private void startMediumFocusTimer() {
        this.timerState = 2;
        this.focusTimer = new ScheduledEvent(500L, this.timerListener);
        BaseMidlet.getInstance().scheduleEvent(this.focusTimer);
    }

    /**
     * Invalidates the old event so its listener stops driving this window.
     */
    private void cancelFocusTimer() {
        if (this.focusTimer != null) {
            this.focusTimer.invalidate();
            this.focusTimer = null;
        }
    }

    // state 0 scrolls the current item; states 1 and 2 are pauses before scrolling resumes
    private void onFocusTimer() {
        // Each scroll tick advances the current label. When advanceScroll reports that it is done,
        // the index moves on, wrapping from the last label to 0 (with 3 labels, index 2 wraps to
        // 0), and a slow pause follows. After either pause, fast scrolling restarts if any labels
        // remain. Other states do nothing.
        boolean completed = false;
        TextLabel node = null;
        switch (this.timerState) {
            case 0: {
                if (this.isFocusListEmpty()) {
                    return;
                }
                node = (TextLabel) this.focusItems.elementAt(this.focusIndex);
                completed = node.advanceScroll();
                if (completed) {
                    this.focusIndex++;
                    if (this.focusIndex >= this.focusItems.size()) {
                        this.focusIndex = 0;
                    }
                    this.cancelFocusTimer();
                    this.startSlowFocusTimer();
                }
                break;
            }
            case 1:
            case 2:
                this.cancelFocusTimer();
                if (!this.isFocusListEmpty()) {
                    this.startFastFocusTimer();
                }
                break;
        }
    }
    /**
     * Forwards every progress callback to onFocusTimer and ignores timeLeft. As a field
     * initializer it is set before any constructor body runs, so it exists before any timer can
     * start.
     */
    private final ProgressListener timerListener =
    new ProgressListener() {
        public final void onProgress(ScheduledEvent evt,
                                     long timeLeft)
        {
            ScreenWidget.this.onFocusTimer();
        }
    };

}
