/*
 * Keeps the windows in an array sorted by ascending priority, so the last entry is topmost, and
 * drives their painting and input. markDirty and markPendingDirty each grow a bounding rectangle
 * clipped to the screen; flushDirty paints the windows bottom to top over the first and flushes
 * the union of both to the Surface. Events are routed by kind to a key-handler table, the focused
 * window, or a captured window chosen by hit-testing. setCanvas must run first: until then the
 * screen size is 0, so every dirty mark is discarded and flushDirty does nothing.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/** Screen widgets manager and dispatcher. Keeps a list of
  * windows ordered by priority, tracks dirty regions and paints
  * them, and dispatches key and pointer events to the windows.
  * Supports an alert dialog popup and a busy overlay.
  */
public final class WindowManager {

  public ScreenWidget pointerWindow;
  public ScreenWidget focusedWindow;
  private ScreenWidget capturedWindow;
  private ScreenWidget[] windows;
  private int windowCount;
  private DeviceIdProvider scalePolicy;
  private boolean lowDetailMode;
  public Graphics graphics;
  private Surface canvas;
  private Hashtable entries;
  private Hashtable keyHandlers;
  private WidgetFactory factory;
  private ContentHolder alertEntry;
  private MenuPanel alertForm;
  /**
   * Nesting count of showAlert calls; only the first call shows the form and only the matching
   * last hideAlert hides it.
   */
  private int alertDepth;
  private DockedPanel busyOverlay;
  /**
   * The overlay is hidden while this count is above 0 and shown when it drops to 0.
   */
  private int busyCount;
  private int screenArea = 0;
  public boolean resizing;
  private ContentHolder currentEntry;
  private Rect dirtyRect;
  private Rect pendingDirtyRect;
  private Rect clipRect;
  private Rect screenRect;

  private void updateCacheSize() {
    // Integer division comes first: a 240x320 screen gives 320/100*5 = 15, and the result is
    // clamped to 5..30 before being passed to UiCommand.setVolumeLevel.
    int cacheSize = Math.max(this.screenRect.width, this.screenRect.height) / 100 * 5;
    if (cacheSize < 5) cacheSize = 5;
    if (cacheSize > 30) cacheSize = 30;
    UiCommand.setVolumeLevel(cacheSize);
  }

  public final void repaintAll() {
    this.markDirty(this.screenRect.x, this.screenRect.y, this.screenRect.width, this.screenRect.height);
  }

  /**
    * @param Surface c
    */
  public final void setCanvas(Surface c) {
    int screenFlags;
    this.screenRect.x = screenFlags = 0;
    this.screenRect.y = screenFlags;
    this.screenRect.width = c.getWidth();
    this.screenRect.height = c.getHeight();
    // The first canvas's area seeds screenArea, the baseline for the low-detail test on later
    // resizes.
    this.screenArea = this.screenRect.getArea();
    this.graphics = c.getGraphics();
    this.canvas = c;
    this.updateCacheSize();
  }

  /**
    * @param int off
    * @param int off2
    * @param int count
    * @param int ht2
    */
  public final void markDirty(int off, int off2, int count, int ht2) {
    if (off < 0) off = 0;
    if (off2 < 0) off2 = 0;
    // Clips to the screen, drops empty or fully off-screen rectangles, and otherwise grows
    // dirtyRect to the bounding box of both: (0,0,10,10) plus (20,5,5,5) gives (0,0,25,10).
    if (off + count > this.screenRect.width) count = this.screenRect.width - off;
    if (off2 + ht2 > this.screenRect.height) ht2 = this.screenRect.height - off2;
    if (count <= 0 || ht2 <= 0) return;
    if (this.dirtyRect.width <= 0 || this.dirtyRect.height <= 0) {
      this.dirtyRect.x = off;
      this.dirtyRect.y = off2;
      this.dirtyRect.width = count;
      this.dirtyRect.height = ht2;
      return;
    }
    int left = Math.min(this.dirtyRect.x, off);
    int top = Math.min(this.dirtyRect.y, off2);
    int right = Math.max(this.dirtyRect.x + this.dirtyRect.width, off + count);
    int bottom = Math.max(this.dirtyRect.y + this.dirtyRect.height, off2 + ht2);
    this.dirtyRect.x = left;
    this.dirtyRect.y = top;
    this.dirtyRect.width = right - left;
    this.dirtyRect.height = bottom - top;
  }

  /**
    * @returns ContentHolder
    * @param CenteredPopup c
    */
  public final ContentHolder registerScreen(CenteredPopup c) {
    ContentHolder e;
    (e = new ContentHolder()).content = c;
    this.entries.put(c, e);
    // The newest registered screen becomes the current entry, which receives pointer events that
    // hit unclipped windows.
    this.currentEntry = e;
    c.showWindow();
    return e;
  }

  public static void hideEntry(ContentHolder e) {
    // Only hides the window; its entry stays in the entries table.
    e.content.setHidden(true);
  }

  /**
    * @returns ContentHolder
    * @param ScreenWidget c
    */
  private ContentHolder entryOf(ScreenWidget c) {
    return (ContentHolder)this.entries.get(c);
  }

  /**
    * @param String title
    * @param String msg
    * @param EventHandler cb
    */
  public final void showAlert(String title, String msg, EventHandler cb) {
    ++this.alertDepth;
    if (this.alertDepth > 1) return;
    if (this.alertForm == null) this.alertForm = this.factory .createHighlightPanel();
    this.alertForm.setTitle(title);
    this.alertForm.setMessage(msg);
    if (cb != null) {
      this.alertForm.addCommand(this.factory.getKeyLabel(-3), 5 , 0);
      this.alertForm.listener = cb;
    } else {
      this.alertForm.listener = null;
      // Without a callback, commands left from an earlier alert are cleared, so the reused form
      // shows none.
      this.alertForm.clearCommands();
    }
    this.alertForm.applyCenteredBounds();
    this.alertEntry = this.registerScreen(this.alertForm);
  }

  public final void hideAlert() {
    --this.alertDepth;
    if (this.alertDepth > 0) return;
    hideEntry(this.alertEntry);
    this.alertEntry = null;
  }

  /**
    * @returns DockedPanel
    */
  public final DockedPanel getBusyOverlay() {
    if (this.busyOverlay == null) {
      this.busyOverlay = this.factory.createListLayout();
      // A newly created overlay is positioned and shown only when busyCount is already 0;
      // otherwise it stays hidden until endBusy.
      if (this.busyCount == 0) {
        int cols = this.currentLayerId();
        this.busyOverlay.setPosition(cols);
        this.busyOverlay.updateBounds();
        this.busyOverlay.setHidden(false);
      }
    }
    return this.busyOverlay;
  }

  public final void endBusy() {
    --this.busyCount;
    // Only the call that brings the count to 0 or below shows the overlay; resetting to 0 keeps
    // surplus calls from leaving the count negative.
    if (this.busyCount > 0) return;
    this.busyCount = 0;
    int cols = this.currentLayerId();
    this.getBusyOverlay() .setPosition(cols);
    this.busyOverlay.updateBounds();
    this.busyOverlay.setHidden(false);
    ScreenLayout.getInstance() .computeLayout(cols, true);
  }

  private void beginBusy() {
    ++this.busyCount;
    // Only the step from 0 to 1 hides an existing overlay and redoes the layout without it; deeper
    // nesting just counts.
    if (this.busyCount != 1 || this.busyOverlay == null) return;
    int cols = this.currentLayerId();
    this.busyOverlay.setHidden(true);
    ScreenLayout.getInstance() .computeLayout(cols, false);
  }

  private int currentLayerId() {
    return WidgetFactory.getDisplayType();
  }

  private ScreenWidget findTopFocusable() {
    ScreenWidget c = null;
    // Scans from the end of the array, so the highest-priority showable window wins; the result is
    // null when none qualifies.
    for (int i = this.windowCount - 1; i >= 0; --i) {
      if (this.windows[i].isShowable()) {
        c = this.windows[i];
        break;
      }
    }
    return c;
  }

  private ScreenWidget findTopSelectable() {
    ScreenWidget c = null;
    for (int i = this.windowCount - 1; i >= 0; --i) {
      if (this.windows[i].isInteractive()) {
        c = this.windows[i];
        break;
      }
    }
    return c;
  }

  /**
    * @param ScreenWidget e
    */
  public final void setFocusedWindow(ScreenWidget e) {
    // The old window is deactivated before the new one is activated; passing the current window
    // does nothing.
    if (this.focusedWindow == e) return;
    if (this.focusedWindow != null) this.focusedWindow.deactivate();
    this.focusedWindow = e;
    if (this.focusedWindow != null) this.focusedWindow .activate();
  }

  /**
    * @param ScreenWidget e
    */
  public final void setPointerWindow(ScreenWidget e) {
    if (this.pointerWindow == e) return;
    if (this.pointerWindow != null) this.pointerWindow.disableInput();
    this.pointerWindow = e;
    if (this.pointerWindow != null) this.pointerWindow.enableInput();
  }

  /**
    * @param ScreenWidget c
    */
  public final void addWindow(ScreenWidget c) {
    if (this.windowCount == this.windows.length) {
      int capacity;
      // Grows by doubling, starting from 4 if the array is empty; the copy keeps the existing
      // order.
      if (this.windows.length == 0) {
        capacity = 4;
      } else {
        capacity = 2 * this.windows.length;
      }
      ScreenWidget[] nv = new ScreenWidget[capacity];
      if (this.windows.length > 0) {
        System.arraycopy(this.windows, 0, nv, 0, this.windows.length);
      }
      this.windows = nv;
    }
    int index = 0;
    short cp = c.priority;
    while ((index < this.windowCount) && (this.windows[index] .priority <= cp)) ++index;
    if (index < this.windowCount) {
      // The array always has a spare slot here, so shifting the whole tail by one drops only a
      // null.
      System.arraycopy(this.windows, index, this.windows, index + 1, this.windows.length - (index + 1));
    }
    this.windows[index] = c;
    ++this.windowCount;
    this.markDirty(c.boundsX, c.boundsY, c.boundsWidth, c.boundsHeight);
  }

  /**
    * @returns int
    * @param ScreenWidget c
    */
  private int indexOfWindow(ScreenWidget c) {
    int r = -1;
    for (int i = 0; i < this.windowCount; ++i) {
      if (this.windows[i] == c) return i;
    }
    return r;
  }

  /**
    * @param ScreenWidget c
    */
  public final void removeWindow(ScreenWidget c) {
    int i = this.indexOfWindow(c);
    if (i == -1) return;
    // The old area is marked before compaction so that the uncovered region gets repainted.
    this.markDirty(c.boundsX, c.boundsY, c.boundsWidth, c.boundsHeight);
    System.arraycopy(this.windows, i + 1, this.windows, i, this.windowCount - (i + 1));
    --this.windowCount;
    // Clears the freed slot so that no stale reference stays past windowCount.
    this.windows[this.windowCount] = null;
    if (this.capturedWindow == c) this.capturedWindow = null;
    ContentHolder toActivate = null;
    // Focus and pointer move to the topmost qualifying windows. When the current entry was empty
    // or belonged to the removed window, the focused window's entry replaces it, else the pointer
    // window's entry. entryOf gives null for windows never passed to registerScreen.
    if (this.focusedWindow == c) {
      ScreenWidget cc = this.findTopFocusable();
      this.setFocusedWindow(cc);
      if (cc != null) toActivate = this.entryOf(cc);
    }
    if (this.pointerWindow == c) {
      ScreenWidget cc = this.findTopSelectable();
      this.setPointerWindow(cc);
      if (toActivate == null && cc != null) toActivate = this.entryOf(cc);
    }
    if (this.currentEntry == null || this.currentEntry.content == c) {
      this.currentEntry = toActivate;
    }
  }

  /**
    * @param Widget2 cb
    * @param char keyCode
    */
  public final void addKeyHandler(Widget2 cb, char keyCode) {
    // The table is created on first use; a second handler for the same character replaces the
    // first.
    if (this.keyHandlers == null) this.keyHandlers = new Hashtable();
    Character ch = new Character(keyCode);
    this.keyHandlers.put(ch, cb);
  }

  /**
    * @param char keyCode
    */
  public final void removeKeyHandler(char keyCode) {
    if (this.keyHandlers == null) return;
    this.keyHandlers.remove(new Character(keyCode));
    // Dropping the empty table lets dispatchKeyEvent skip the lookup.
    if (this.keyHandlers.size() == 0) this.keyHandlers = null;
  }

  /** Key events go to a registered key handler first, otherwise
    * to the focused window; pointer events go to the window under
    * the pointer and later pointer events to the captured window.
    *
    * @param UiCommand e
    */
  public final void dispatchEvent(UiCommand e) {
    // Kinds not listed below fall through and are ignored.
    switch (e.kind) {
      case 0:
      case 1:
        this.dispatchKeyEvent(e); break;
      case 2:
        this.dispatchPointerEvent(e); break;
      case 4:
      case 5:
        // Kinds 4 and 5 end a capture after delivering the event to the captured window; kinds 3,
        // 6 and 7 are delivered and keep the capture. With no capture, these events are dropped.
        if (this.capturedWindow != null) {
          this.capturedWindow.dispatchEvent(e);
          this.capturedWindow = null;
        }
        break;
      case 3:
      case 6:
      case 7:
        if (this.capturedWindow != null)
          this.capturedWindow.dispatchEvent(e);
        break;
      case 10:
        this.repaintAll(); break;
      case 11:
        this.onScreenSizeChanged(e.getPayloadItem().width, e.getPayloadItem().height); break;
      case 12:
        // Runs the payload synchronously on the dispatching thread.
        e.getPayloadRunnable().run();
        break;
    }
  }

  /**
    * @param UiCommand e
    */
  private void dispatchKeyEvent(UiCommand e) {
    Widget2 cb;
    if (this.keyHandlers != null) {
      Character ch = new Character((char)e.count);
      // A handler registered for the event's count, taken as a character, consumes the event, and
      // the focused window never sees it.
      if ((cb = (Widget2)this.keyHandlers.get(ch)) != null) {
        cb.handlesEvent(e);
        return;
      }
    }
    if (this.focusedWindow != null) this.focusedWindow.dispatchEvent(e);
  }

  /**
    * @param UiCommand e
    */
  private void dispatchPointerEvent(UiCommand e) {
    ScreenWidget c = null;
    for (int i = this.windowCount - 1; i >= 0; --i) {
      ScreenWidget cc = this.windows[i];
      // Hit-tests from the top down, skipping windows that ignore input; a miss drops the event
      // and leaves any earlier capture in place.
      if (!cc.isInputIgnored() && cc .containsPoint(e.target)) {
        c = cc;
        break;
      }
    }
    if (c == null) return;
    if (this.currentEntry == null) {
      this.capturedWindow = c;
    } else if (c.isClipped()) {
      this.capturedWindow = c;
    } else {
      this.capturedWindow = this.currentEntry.content;
    }
    this.capturedWindow.dispatchEvent(e);
  }

  /**
    * @param int wd
    * @param int ht
    */
  public final void onScreenSizeChanged(int wd, int ht) {
    if (this.canvas == null) return;
    Graphics g = this.canvas.getGraphics();
    if (wd == this.screenRect.width && ht == this.screenRect.height) return;
    this.resizing = true;
    ScreenLayout screenLayout = ScreenLayout.getInstance();
    screenLayout.setSize(wd, ht);
    int cols = this.currentLayerId();
    boolean lowDetail;
    switch (this.scalePolicy.getInputHints()) {
      case 0:
        lowDetail = false; break;
      case 1:
        lowDetail = true; break;
      // Hint 0 forces normal detail and hint 1 low detail; otherwise low detail applies when the
      // new area is under 3/4 of the largest seen. With 240x320 (76800) as the largest, 320x176
      // (56320) is below 57600 and switches it on.
      default:
        lowDetail = wd * ht < (this.screenArea * 3) / 4; break;
    }
    // Only a change of mode touches the busy counter, so each beginBusy here is matched by one
    // endBusy when the mode flips back.
    if (lowDetail != this.lowDetailMode) {
      if (lowDetail) {
        this.beginBusy();
      } else {
        this.endBusy();
      }
      this.lowDetailMode = lowDetail;
    }
    boolean layerVisible = false;
    if ((this.busyOverlay == null) || (this.busyOverlay.hidden)) {
      layerVisible = false;
    } else {
      layerVisible = true;
      this.busyOverlay.setPosition(cols);
    }
    // Layout runs before screenRect takes the new size; the windows are repainted afterwards, each
    // against the full new screen.
    screenLayout.computeLayout(cols, layerVisible);
    this.screenRect.width = wd;
    this.screenRect.height = ht;
    this.updateCacheSize();
    // screenArea only grows, so a shrink followed by a regrow is compared against the largest area
    // ever used.
    this.screenArea = Math.max(this.screenArea, this.screenRect.getArea());
    this.graphics = g;

    ScreenWidget cc;
    for (int i = 0; i < this.windowCount; ++i) {
      cc = this.windows[i];
      try {
        // A window that throws is skipped so the remaining windows still get the new size.
        cc.repaint(this.screenRect);
      } catch (Exception ex) {
        new StringBuffer().append("WM.screenSizeDidChange(").append(this.screenRect.width) .append(", ").append(this.screenRect.height) .append(")");
      }
    }
    this.resizing = false;
  }

  public final void refreshLayout() {
    // Skipped during onScreenSizeChanged, which does its own layout and repaint.
    if (this.resizing) return;
    int cols = this.currentLayerId();
    boolean layerVisible = false;
    if ((this.busyOverlay == null) || (this.busyOverlay.hidden)) {
      layerVisible = false;
    } else {
      layerVisible = true;
    }
    ScreenLayout.getInstance() .computeLayout(cols, layerVisible);
    ScreenWidget cc;
    for (int i = 0; i < this.windowCount; ++i) {
      cc = this.windows[i];
      try {
        cc.repaint(this.screenRect);
      } catch (Exception e) { }
    }
  }

  /** Paints the dirty region and flushes it to the screen.
    * Returns true if anything has been painted, otherwise false.
    *
    * @returns boolean
    */
  public final boolean flushDirty() {
    int dx = this.dirtyRect.x;
    int dy = this.dirtyRect.y;
    int dw = this.dirtyRect.width;
    int dh = this.dirtyRect.height;
    int rx = dx;
    int ry = dy;
    int rw = dw;
    int rh = dh;
    boolean updated = false;
    if (this.canvas == null) return updated;
    // The flushed area is the union of the dirty and pending regions, but only the dirty part is
    // painted; pending regions are flushed without repainting.
    if ((this.pendingDirtyRect.width > 0) && (this.pendingDirtyRect.height > 0)) {
      rx = Math.min(this.pendingDirtyRect.x, dx);
      ry = Math.min(this.pendingDirtyRect.y, dy);
      rw = Math.max(this.pendingDirtyRect.x + this.pendingDirtyRect.width, dx + dw) - rx;
      rh = Math.max(this.pendingDirtyRect.y + this.pendingDirtyRect.height, dy + dh) - ry;
    }
    // Both rectangles are emptied before painting, so marks that windows make while they paint
    // collect for the next flush.
    this.dirtyRect.x = 0;
    this.dirtyRect.y = 0;
    this.dirtyRect.width = 0;
    this.dirtyRect.height = 0;
    this.pendingDirtyRect.x = 0;
    this.pendingDirtyRect.y = 0;
    this.pendingDirtyRect.width = 0;
    this.pendingDirtyRect.height = 0;
    if (dw > 0 && dh > 0) {
      this.paintWindows(dx, dy, dw, dh);
      updated = true;
    }
    // Flushes even when only pending regions were marked; the return value reports only whether
    // windows were painted.
    this.canvas.flushGraphics(rx, ry, rw, rh);
    return updated;
  }

  /**
    * @param int x
    * @param int y
    * @param int wd
    * @param int ht
    */
  private void paintWindows(int x, int y, int wd, int ht) {
    ScreenWidget cc;
    // Paints in array order, lowest priority first, so higher windows draw over lower ones.
    for (int i = 0; i < this.windowCount; ++i) {
      cc = this.windows[i];
      try {
        cc.paint(this.graphics, x, y, wd, ht, this.clipRect, this.factory);
      } catch (Throwable e) {
        // After a failed paint, the translation and clip are reset to the whole screen so the next
        // window starts from a known Graphics state.
        this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics .getTranslateY());
        this.graphics.setClip(0, 0, this.screenRect.width, this.screenRect.height);
      }
    }
  }

  /**
    * @param AppConfig o
    */
  public final void onRepaintRequested(AppConfig o) {
    if (this.busyOverlay != null) {
      // Forwards only once the overlay exists; it is not created here.
      this.busyOverlay.onHidden2();
    }
  }

  /**
    * @param WidgetFactory factory
    */
  public WindowManager(WidgetFactory factory) {
    this.factory = factory;
    this.windows = new ScreenWidget[2];
    this.windowCount = 0;
    // Starting at 1 keeps the busy overlay hidden until the first endBusy.
    this.busyCount = 1;
    this.entries = new Hashtable();
    this.pendingDirtyRect = new Rect();
    this.dirtyRect = new Rect();
    this.clipRect = new Rect();
    this.screenRect = new Rect();
    // The policy object comes from ObjectCache; its input hints choose the low-detail mode in
    // onScreenSizeChanged.
    this.scalePolicy = (DeviceIdProvider)ObjectCache .get(10 );
    this.lowDetailMode = false;
  }

  /**
    * @param int x
    * @param int y
    * @param int wd
    * @param int ht
    */
  public final void markPendingDirty(int x, int y, int wd, int ht) {
    // Same clipping and union as markDirty, but into pendingDirtyRect, which flushDirty flushes
    // without painting.
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (x + wd > this.screenRect.width) wd = this.screenRect.width - x;
    if (y + ht > this.screenRect.height) ht = this.screenRect.height - y;
    if (wd <= 0 || ht <= 0) return;
    if (this.pendingDirtyRect.width <= 0 || this.pendingDirtyRect.height <= 0) {
      this.pendingDirtyRect.x = x;
      this.pendingDirtyRect.y = y;
      this.pendingDirtyRect.width = wd;
      this.pendingDirtyRect.height = ht;
      return;
    }
    int left = Math.min(this.pendingDirtyRect.x, x);
    int top = Math.min(this.pendingDirtyRect.y, y);
    int right = Math.max(this.pendingDirtyRect.x + this.pendingDirtyRect.width, x + wd);
    int bottom = Math.max(this.pendingDirtyRect.y + this.pendingDirtyRect.height, y + ht);
    this.pendingDirtyRect.x = left;
    this.pendingDirtyRect.y = top;
    this.pendingDirtyRect.width = right - left;
    this.pendingDirtyRect.height = bottom - top;
  }

}
