/*
 * Hosts a stack of page views, a soft-key menu screen, a player overlay bar and a global screen
 * manager on one full-screen canvas, and routes key, pointer and command input among them.
 * Navigation runs through putValue and popPagesAndShow: each builds a PlaybackController, then
 * either hands it to navigationListener or replays a page still cached in the history stack, and
 * applyTransition swaps in a controller only if it is newer than the current one. paint first
 * reconciles size and layout changes. It then either redraws one dirty item inside a clip recorded
 * by setRowBounds, or paints a full frame through paintTransition, topped by the screen manager
 * and the soft-key screen. repaintLock guards the dirty item, clip and repaint counter shared
 * between repaint requests and paint, and runnableLock guards the task queue that paint drains
 * when native callSerially is disabled.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

public final class BrowserCanvas extends GameCanvasBase implements ViewListener, CommandListener, Filter, Store, PlayerListener2 {
	/**
	 * Soft-key codes start at -6 and -7 and are replaced by loadKeySettings when the configuration
	 * event arrives.
	 */
	private static int leftSoftKey = -6;
	private static int rightSoftKey = -7;
	/**
	 * Integer.MAX_VALUE means the key is unset; dispatchKey checks this before treating a code as
	 * the back key.
	 */
	private static int backSoftKey = Integer.MAX_VALUE;
	private static int volumeUpKey = Integer.MAX_VALUE;
	private static int volumeDownKey = Integer.MAX_VALUE;
	/**
	 * When set, goBack navigates here before trying the soft-key back item or popping history, and
	 * a BACK command goes through goBack.
	 */
	private static String backKeyUrl = null;
	private static Timer timer = new Timer();
	/**
	 * Controller for the navigation in progress or last started; painting, key dispatch and
	 * pointer drags consult isDone and isLoading on it.
	 */
	public PlaybackController transition;
	/**
	 * Pages left behind, newest on top; index 0 is the oldest and the first one setHistorySize
	 * drops.
	 */
	public Stack history = new Stack();
	public PageViewer currentPage = null;
	/**
	 * The blank page built in the constructor; isAtInitialPage compares both the current page and
	 * the transition target against it.
	 */
	public PageViewer initialPage = null;
	public MenuBase softKeyScreen = null;
	public int width;
	public int height;
	private int bottomInset;
	private MozartMidlet midlet = null;
	/**
	 * Replaced by setTransition; each frame paints it first, its getCount gives the horizontal
	 * offset for page drawing and its getItemSize gives the base content width.
	 */
	private GraphicsItem scroller = new NullPainter();
	public PlayerBar overlay;
	/**
	 * Sizes seen by the previous paint; a change in any of them makes paint relayout and redraw
	 * the whole canvas, and setCurrentPage sets the overlay height to -1 to force that.
	 */
	private int lastOverlayHeight;
	private int lastAvailableHeight;
	private int lastContentWidth;
	private boolean debugKeys;
	private LayoutContext layoutContext = new LayoutContext(this);
	/**
	 * The one item a partial repaint may redraw; null means the next paint draws the full frame.
	 */
	private Object dirtyItem;
	private Object repaintLock = new Object();
	/**
	 * Repaint requests since the last paint, which resets it to 0; setRowBounds narrows the
	 * repaint to one item only while this is 0.
	 */
	private int repaintCount;
	public RouteHandler navigationListener;
	private boolean transitioning = false;
	public MozartMidlet appMidlet;
	/**
	 * Destination saved while the online dialog is open; setOnline writes it back into the
	 * transition and clears both fields.
	 */
	private String pendingUrl;
	private Object pendingState;
	private MotionTracker pointerState = new MotionTracker();
	private ErrorHandler errorHandler;
	private Display display;
	private boolean activateOnResume;
	/**
	 * Tasks queued by runOnUiThread when callSerially is off; paint replaces the vector and runs
	 * the old one.
	 */
	private Vector pendingRunnables = new Vector();
	private final Object runnableLock = new Object();
	private final boolean useCallSerially;
	/**
	 * At least 1; the number of newest history entries whose content is kept, the rest are
	 * destroyed in createPage.
	 */
	private final int historyCacheSize;
	private MenuBase activeScreen = null;
	/**
	 * Last pressed key, or Integer.MIN_VALUE after a release; keyRepeated ignores repeats of any
	 * other key.
	 */
	private int lastKeyCode;
	/**
	 * Clip rectangle used by the partial repaint path in paint.
	 */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	/**
	 * Order matters here: full-screen mode is set before the size is read, the theme is sized
	 * before the soft-key screen lays out, and the overlay is attached before the blank page is
	 * sized, because getAvailableHeight subtracts the overlay's preferred height.
	 */
	public BrowserCanvas(Display display, MozartMidlet midlet, MozartMidlet componentSource, PlayerBar playerBar) {
		super(false);
		AppConfig settings = AppConfig.getInstance();
		this.display = display;
		this.midlet = midlet;
		this.useCallSerially = settings.getBoolean("use.native.call.serially", true);
		// A configured value of 0 or below becomes 1; the default is 2.
		this.historyCacheSize = Math.max(1, settings.getInt("cache.history.cache", 2));
		this.setFullScreenMode(true);
		this.width = this.getWidth();
		this.height = this.getHeight();
		UiTheme theme = UiTheme.getInstance();
		theme.update(this.width, this.height, false);
		this.softKeyScreen = MenuBase.create();
		// Only a soft-key screen that can take LCDUI commands gets this canvas as command
		// listener, and it is activated and focused at once.
		if (this.softKeyScreen instanceof CommandListener) {
			this.setCommandListener(this);
			this.activateScreen(true);
		}

		this.softKeyScreen.view = this;
		this.softKeyScreen.navigator = this;
		this.softKeyScreen.layout(this.width, this.height);
		if (playerBar != null) {
			this.overlay = playerBar;
			this.overlay.setController(this.layoutContext);
			this.overlay.setNavigator(this);
			this.overlay.setActionListener(this);
			this.overlay.setObserver(this);
			// getContentHeight returns a horizontal size, which becomes the overlay width.
			this.overlay.setWidth(this.getContentHeight());
		}

		ScreenManager screenManager;
		(screenManager = ScreenManager.getInstance()).eventHandler = this;
		screenManager.parentListener = this;
		screenManager.displayManager = this;
		screenManager.setSize(this.width, this.height);
		screenManager.menuOwner = this.layoutContext;
		PageViewer blankPage;
		(blankPage = new PageViewer(0, 0, null)).label = "";
		blankPage.setFocused(true);
		this.currentPage = blankPage;
		this.initialPage = blankPage;
		int availableHeight = this.getAvailableHeight();
		this.currentPage.setHeight(availableHeight);
		this.currentPage.layoutPage(false);
		// A forward controller on the blank page means the transition field is never null once
		// paint or key handling starts.
		this.transition = this.createTransition(false, blankPage);
		loadDebugSettings();
		ConnectionManager connectionManager;
		(connectionManager = (ConnectionManager)componentSource.getComponent(1)).setListener(this);
		TrackItem.computeCoverSizes(availableHeight);
		this.errorHandler = new ErrorHandler(this);
		PlayerController player;
		if ((player = (PlayerController)UiTheme.getMidletItem(5)) != null) {
			player.setErrorListener(this);
			player.setViewListener(this);
		}

		// Registers with AppConfig; releaseResources undoes this with unschedule.
		settings.schedule(this);
	}

	// Reads the device type from the "debug" record store; the parsed value is not applied.
	private static void loadDebugSettings() {
		try {
			RecordPreferences prefs;
			(prefs = new RecordPreferences("debug")).load();
			String deviceType;
			if ((deviceType = prefs.get("deviceType")) != null) {
				Integer.parseInt(deviceType);
				UiTheme.getInstance();
			}
		} catch (RecordStoreException e) {
		}

	}

	/**
	 * Back priority: close an open submenu; when the screen manager is shown, activate the first
	 * of its items 11, 13 or 10, else the back URL; otherwise the back URL, then soft-key item 11,
	 * then pop one page. An empty history makes popPagesAndShow throw, and the app begins
	 * shutdown.
	 */
	public final void goBack() {
		ScreenManager screenManager = ScreenManager.getInstance();
		MenuBase menuBase;
		if ((menuBase = this.getActiveScreen()).inSubmenu) {
			menuBase.closeSubmenu();
		} else {
			if (screenManager.shown) {
				boolean handled = false;
				MenuBase commands;
				if ((commands = screenManager.getCurrentCommands()) != null) {
					// The array order is the priority, and the first id found wins.
					int[] itemIds = new int[]{11, 13, 10};

					for(int i = 0; i < itemIds.length; ++i) {
						MenuItem item;
						if ((item = commands.findItemById(itemIds[i])) != null) {
							handled = true;
							screenManager.putValue(item.name, item.data);
							break;
						}
					}
				}

				if (backKeyUrl != null && !handled) {
					this.putValue(backKeyUrl, (Object)null);
				}

			} else {
				if (backKeyUrl != null) {
					this.putValue(backKeyUrl, (Object)null);
				} else {
					MenuItem backItem;
					if ((backItem = this.softKeyScreen.findItemById(11)) != null) {
						this.putValue(backItem.name, backItem.data);
					} else {
						try {
							this.popPagesAndShow(1, false);
						} catch (StatusException e) {
							this.beginShutdown();
						}
					}
				}

			}
		}
	}

	/**
	 * Pops count pages and shows the last one popped. With history [A, B, C] and count 2, C and B
	 * are popped, B is shown and A remains. Throws StatusException 30062 when fewer than count
	 * pages exist, before anything is popped.
	 */
	public final void popPagesAndShow(int count, boolean destroyPage) {
		if (this.history.size() < count) {
			throw new StatusException(30062);
		} else {
			try {
				PageViewer page = null;

				for(int i = 0; i < count; ++i) {
					page = (PageViewer)this.history.pop();
				}

				PlaybackController controller = this.createTransition(true, page);
				String label = page.label;
				Object tag = page.tag;
				controller.setNameAndData(label, tag);
				if (this.currentPage.hasMenu()) {
					controller.requestStop();
				}

				if (destroyPage) {
					page.destroy();
				}

				// A page that is not busy is requested again through navigationListener with its
				// label and tag; a busy page is resumed directly by the controller.
				if (!page.busy) {
					this.navigationListener.handle(label, tag, controller);
				} else {
					controller.resume();
				}

			} catch (ApiFault fault) {
				this.handleException(fault);
			}
		}
	}

	/**
	 * Destroys every stored page but leaves them on the stack; clearHistory is what empties it.
	 */
	public final void releaseHistory() {
		for(int i = 0; i < this.history.size(); ++i) {
			PageViewer page;
			(page = (PageViewer)this.history.elementAt(i)).destroy();
		}

	}

	public final void clearHistory() {
		this.history.removeAllElements();
	}

	public final void trimHistory() {
		this.setHistorySize(1);
	}

	/**
	 * Removes from the bottom, so the newest entries survive; trimHistory keeps only the top one.
	 */
	private void setHistorySize(int size) {
		while(this.history.size() > size) {
			this.history.removeElementAt(0);
		}

	}

	/**
	 * Pops at most count entries and does nothing further once the stack is empty.
	 */
	public final void popHistory(int count) {
		for(int i = 0; i < count; ++i) {
			if (!this.history.empty()) {
				this.history.pop();
			}
		}

	}

	/**
	 * The shutdown action goes to navigationListener through putDefault with a null value.
	 */
	public final void beginShutdown() {
		this.putDefault("beginShutdownActions", null);
	}

	public final void destroy() {
		// Resources are released before the midlet is told it is destroyed.
		this.releaseResources();
		this.midlet.notifyDestroyedSafely();
	}

	private void releaseResources() {
		if (!this.transition.isDone()) {
			this.transition.isBusy();
		}

		if (this.currentPage != null) {
			this.currentPage.destroy();
		}

		this.transition.release();
		this.layoutContext.release();
		AppConfig.getInstance().unschedule(this);
	}

	public final void platformRequest(String url, boolean exit) {
		this.midlet.openUrl(url, exit);
	}

	public final void paint(Graphics g)
	{
		try {
			// With callSerially off, queued tasks run here at the start of each paint, on the UI
			// thread.
			if (!this.useCallSerially) {
				this.runPendingTasks();
			}

			// A clip shorter than the canvas marks this as a possible partial repaint.
			boolean partial = g.getClipHeight() < this.height;

			Object dirty;
			// The dirty item and counter are taken and cleared under the lock, so requests made
			// while painting start a new cycle.
			synchronized(this.repaintLock) {
				if (partial) {
					dirty = this.dirtyItem;
				} else {
					dirty = null;
				}

				this.dirtyItem = null;
				this.repaintCount = 0;
			}

			resetTranslate(g);
			int newWidth = this.getWidth();
			int newHeight = this.getHeight() - this.bottomInset;
			boolean resized = false;
			if (newWidth != this.width || newHeight != this.height) {
				this.resize(newWidth, newHeight);
				partial = false;
				resized = true;
			}

			int availableHeight = this.getAvailableHeight();
			int contentWidth = this.getContentHeight();
			int overlayHeight = this.overlay.getPreferredHeight();
			boolean widthChanged = contentWidth != this.lastContentWidth;
			// A change in content width, overlay height or available height triggers relayout. A
			// width change relays out everything; otherwise the page's handleCommand with the new
			// height decides whether the page is resized. A resize already relaid out, so both are
			// skipped.
			if (widthChanged || overlayHeight != this.lastOverlayHeight || availableHeight != this.lastAvailableHeight) {
				if (!resized) {
					if (widthChanged) {
						this.relayout();
					} else if (this.currentPage.handleCommand(this.getAvailableHeight())) {
						this.updatePageSize();
					}
				}

				this.dirtyItem = null;
				partial = false;
				// After a layout change the whole canvas is redrawn, and the sizes are read again
				// because relayout can change them.
				g.setClip(0, 0, this.width, this.height);
				overlayHeight = this.overlay.getPreferredHeight();
				int newContentWidth = this.getContentHeight();
				availableHeight = this.getAvailableHeight();
				this.lastOverlayHeight = overlayHeight;
				this.lastAvailableHeight = availableHeight;
				this.lastContentWidth = newContentWidth;
			}

			boolean overlayActive = this.isOverlayActive();
			MenuBase screen = this.getActiveScreen();
			int paintWidth = this.width;
			// When text is hidden, the soft-key screen is a column on the right, so the scroller
			// paints that much narrower.
			if (MenuBase.isTextHidden()) {
				paintWidth -= screen.width;
			}

			this.scroller.paint(g, paintWidth, this.height);
			// Takes the partial path only when no transition is running and one item is dirty:
			// either the overlay alone or the dirty item of the current page, inside the stored
			// clip.
			if (partial && this.transition.isDone() && dirty != null) {
				g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
				if (dirty == this.overlay) {
					this.overlay.paint(g);
				} else {
					// Page content is offset horizontally by the scroller and vertically by the
					// overlay bar height.
					g.translate(this.scroller.getCount(), overlayHeight);
					paintPage(g, this.currentPage, dirty);
				}

				resetTranslate(g);
				g.setClip(0, 0, this.width, this.height);
			} else {
				this.paintTransition(g, overlayHeight, availableHeight, dirty);
				g.setClip(0, 0, this.width, this.height);
			}

			// The screen manager paints over the pages, and the soft-key screen paints last unless
			// native soft keys are in use.
			if (ScreenManager.getInstance().shown) {
				ScreenManager.getInstance().paint(g);
			}

			if (!overlayActive) {
				screen.paint(g);
			}

		} catch (Throwable e) {
		}
	}

	/**
	 * True only when the screen manager is hidden and native soft keys are in use; the in-canvas
	 * soft-key screen then neither paints nor takes space from the page or the pointer.
	 */
	private boolean isOverlayActive() {
		ScreenManager screenManager;
		if ((screenManager = ScreenManager.getInstance()).shown) {
			return false;
		}
		return this.usesNativeSoftKeys();
	}

	private boolean usesNativeSoftKeys() {
		boolean blackberry;
		// Native soft keys are used when the configuration flag is set or the device reports it
		// has no soft keys.
		if (!(blackberry = AppConfig.getInstance().getBoolean("sk.blackberry", false)) && !isDeviceFeatureActive()) {
			return false;
		}
		return true;
	}

	private static boolean isDeviceFeatureActive() {
		return ((DeviceCapabilities)UiTheme.getMidletItem(13)).isSoftKeyless();
	}

	/**
	 * The mode comes from the transition status and is 0 once it is done. Modes 1 to 6 slide the
	 * next page over or out from under the current one by offset pixels. In mode 3 with a page
	 * height of 300 and an offset of 100, the current page shows rows 0 to 99 and the next page is
	 * drawn from row 100 down. Any other mode paints only the current page.
	 */
	private void paintTransition(Graphics g, int top, int pageHeight, Object dirty) {
		PageViewer current = this.currentPage;
		PageViewer next = null;
		int offset = 0;
		int mode;
		if (!this.transition.isDone()) {
			mode = this.transition.status;
			next = this.transition.playback;
			offset = this.transition.position;
		} else {
			mode = 0;
		}

		g.translate(this.scroller.getCount(), top);
		if (mode == 1) {
			// Mode 1 draws the current page below the offset and the next page ending at the
			// offset, so the next page comes down from the top.
			g.setClip(0, offset, this.width, pageHeight - offset);
			current.paint(g);
			g.translate(0, offset - pageHeight);
			g.setClip(0, 0, this.width, pageHeight);
			next.paint(g);
		} else if (mode == 2) {
			g.setClip(0, 0, this.width, pageHeight);
			next.paint(g);
			g.translate(0, -offset);
			g.setClip(0, 0, this.width, pageHeight);
			current.paint(g);
		} else if (mode == 5) {
			current.paint(g);
			// Mode 5 draws the next page shifted right by the offset over the current page.
			g.translate(offset, 0);
			g.setClip(0, 0, this.width - offset, pageHeight);
			next.paint(g);
		} else if (mode == 3) {
			current.paint(g);
			g.translate(0, offset);
			g.setClip(0, 0, this.width, pageHeight - offset);
			next.paint(g);
		} else if (mode == 4) {
			g.setClip(0, 0, this.width, offset);
			next.paint(g);
			g.translate(0, offset);
			g.setClip(0, 0, this.width, pageHeight - offset);
			current.paint(g);
		} else if (mode == 6) {
			current.paint(g);
			// Mode 6 draws the next page shifted left by the offset over the current page, leaving
			// the current page visible in the rightmost offset pixels.
			g.translate(-offset, 0);
			g.setClip(0, 0, this.width, pageHeight);
			next.paint(g);
		} else {
			paintPage(g, this.currentPage, dirty);
		}

		resetTranslate(g);
		g.setClip(0, 0, this.width, this.height);
		// The overlay bar is painted last with the translation reset, so page drawing never covers
		// it.
		this.overlay.paint(g);
	}

	private static void resetTranslate(Graphics g) {
		// Cancels whatever translation has built up, returning the origin to the canvas corner.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}

	private static void paintPage(Graphics g, PageViewer page, Object dirty) {
		// A full repaint, or a clip starting at or above the top, redraws the whole page;
		// otherwise only the dirty item is drawn.
		if (dirty == null || g.getClipY() <= 0) {
			page.paint(g);
		} else if (page instanceof PageViewer) {
			PageViewer viewer;
			(viewer = page).paintOverlay(g, dirty);
		}

	}

	/**
	 * Canvas height minus the overlay bar, minus a bottom soft-key bar when it is drawn in-canvas;
	 * with a height of 320, an overlay of 40 and a bar of 30, the result is 250.
	 */
	public final int getAvailableHeight() {
		int available = this.height - this.overlay.getPreferredHeight();
		if (!this.isOverlayActive()) {
			if (MenuBase.isBottomAligned()) {
				available -= this.softKeyScreen.contentHeight;
			}
		}

		return available;
	}

	public final void keyRepeated(int keyCode) {
		// Repeats are honoured only for the key currently held.
		if (keyCode == this.lastKeyCode) {
			this.lastKeyCode = keyCode;
			this.dispatchKey(keyCode, this.getGameAction(keyCode));
		}

	}

	public final void keyReleased(int keyCode)
	{
		if (this.lastKeyCode == Integer.MIN_VALUE && this.lastKeyCode != keyCode) {
			this.keyPressed(keyCode);
		}

		// The release goes only to the current page, and lastKeyCode is then cleared so stray
		// repeats are ignored.
		this.dispatchKeyUp(keyCode, this.getGameAction(keyCode));
		this.lastKeyCode = Integer.MIN_VALUE;
	}

	public final void keyPressed(int keyCode) {
		this.lastKeyCode = keyCode;
		// Key code 10 maps to FIRE; pointer taps call dispatchKey(10, 8), 8 being Canvas.FIRE, so
		// taps reuse this path.
		int action = keyCode == 10 ? Canvas.FIRE : this.getGameAction(keyCode);
		this.dispatchKey(keyCode, action);
	}

	private void dispatchKeyUp(int keyCode, int action) {
		// Releases reach the page only when no transition runs, the screen manager is hidden and
		// the overlay is not selected.
		if (this.transition.isDone() && !ScreenManager.getInstance().shown && !this.overlay.isSelected()) {
			this.currentPage.handleRelease(keyCode, action);
		}

	}

	/**
	 * Routing order: volume keys are consumed first; all keys are dropped during a transition
	 * unless the screen manager is active; the back key fires its action and the same code still
	 * continues below; the screen manager takes everything when active; soft keys and keys inside
	 * an open submenu go to the active screen; the rest go to the overlay or the page, followed by
	 * a repaint.
	 */
	private void dispatchKey(int keyCode, int action) {
		if (!handleVolumeKey(keyCode)) {
			ScreenManager screenManager = ScreenManager.getInstance();
			if (this.transition.isDone() || screenManager.isActive()) {
				int code = keyCode;
				if (this.debugKeys) {
					screenManager.showMessage((new StringBuffer()).append("got key code: ").append(code).append(", action: ").append(action).toString(), 2000);
				}

				if (code == backSoftKey && backSoftKey != Integer.MAX_VALUE) {
					// On devices without soft keys, back sends the current page's label and tag
					// through putValue; otherwise it runs goBack.
					if (isDeviceFeatureActive()) {
						this.putValue(this.currentPage.getLabel(), this.currentPage.getTag());
					} else {
						this.goBack();
					}
				}

				MenuBase screen = this.getActiveScreen();
				if (screenManager.isActive()) {
					screenManager.handlePress(code, action);
					return;
				}

				if (!screen.inSubmenu && (code == getLeftSoftKey() || code == getRightSoftKey())) {
					screen.handleKey(code, action);
					return;
				}

				if (screen.inSubmenu) {
					screen.handleKey(code, action);
					return;
				}

				if (this.overlay.isSelected()) {
					this.overlay.onKeyPressed(code, action);
				} else {
					this.currentPage.handleKey(code, action);
				}

				this.repaint();
			}

		}
	}

	/**
	 * Consumed only while ObjectCache slot 6 holds a player: the up key calls seekBy(10), the down
	 * key seekBy(-10), and true stops further dispatch.
	 */
	private static boolean handleVolumeKey(int keyCode) {
		MediaPlayerController playback;
		if ((playback = (MediaPlayerController)ObjectCache.get(6)) != null) {
			int unused = 0;
			if (keyCode == volumeUpKey || keyCode == volumeDownKey) {
				int step = 10;
				if (keyCode == volumeDownKey) {
					step = -10;
				}

				playback.seekBy(step);
				return true;
			}
		}

		return false;
	}

	public final void requestRepaint() {
		synchronized(this.repaintLock) {
			this.dirtyItem = null;
			// A count of 1 stops setRowBounds from narrowing this repaint to one item before paint
			// runs.
			this.repaintCount = 1;
			this.repaint();
		}
	}

	public final void invalidateRect(int x, int y, int w, int h) {
		synchronized(this.repaintLock) {
			// The dirty item stays null, so paint takes the full-frame path even though only this
			// rectangle is requested.
			this.dirtyItem = null;
			this.repaintCount = 1;
			this.clipX = x;
			this.clipY = y;
			this.clipWidth = w;
			this.clipHeight = h;
			this.repaint(x, y, w, h);
		}
	}

	/**
	 * The first call in a repaint cycle records the item and its clip. A call for a different item
	 * while one is pending falls back to a full repaint, and repeats for the same item only bump
	 * the count. A null item throws IllegalArgumentException.
	 */
	public final void setRowBounds(Object item, int x, int y, int w, int h) {
		if (item == null) {
			throw new IllegalArgumentException();
		} else {
			synchronized(this.repaintLock) {
				if (this.repaintCount == 0) {
					this.dirtyItem = item;
					int top;
					if (item instanceof ListItem) {
						top = this.overlay.getPreferredHeight();
					} else {
						top = 0;
					}

					// For a list item at y 10 with height 50 and an overlay of 40, the clip
					// becomes y 40 with height 20.
					int clippedY = y;
					int clippedHeight = h;
					// Keep list items from repainting over the overlay bar.
					if (y < top) {
						clippedHeight -= top - y;
						clippedY = top;
					}

					this.clipX = x;
					this.clipY = clippedY;
					this.clipWidth = w;
					this.clipHeight = clippedHeight;
					this.repaint(x, clippedY, w, clippedHeight);
				} else if (this.dirtyItem != null && this.dirtyItem != item) {
					this.dirtyItem = null;
					this.repaint();
				}

				++this.repaintCount;
			}
		}
	}

	public final void setModel(Object model) {
		// A selected overlay that is not buffering hands focus back to the page; a change from the
		// player bar redraws everything.
		if (!this.overlay.isBuffering() && this.overlay.isSelected()) {
			this.setOverlayVisible(false);
		}

		if (model instanceof PlayerBar) {
			this.requestRepaint();
		}

	}

	private void updatePageSize() {
		if (this.currentPage != null) {
			int contentWidth = this.getContentHeight();
			int availableHeight = this.getAvailableHeight();
			// The page is laid out again only when its size differs; consumePointer then makes
			// pointerDragged and handlePointerRelease ignore the gesture in progress.
			if (contentWidth != this.currentPage.getWidth() || availableHeight != this.currentPage.getHeight()) {
				this.currentPage.setWidth(contentWidth);
				this.currentPage.setHeight(availableHeight);
				this.currentPage.layoutPage(true);
				this.consumePointer();
			}
		}

	}

	private void consumePointer() {
		this.pointerState.released = true;
	}

	/**
	 * A null url does nothing, and a payload from the current page replaces value. The history is
	 * searched from the bottom for a page with the same label whose panel is a TrackListScreen or
	 * whose tag is the same object, by identity. A match is replayed with controller.play;
	 * otherwise navigationListener loads the url. A Throwable that is not an Exception becomes a
	 * plain Exception, which handleException ignores.
	 */
	public final void putValue(String url, Object value) {
		try {
			if (url == null) {
				return;
			}

			Object data = value;
			byte[] payload;
			if ((payload = this.currentPage.getPayload()) != null) {
				data = payload;
			}

			ListPanel found = null;
			int size = this.history.size();

			for(int i = 0; i < size; ++i) {
				PageViewer page;
				ListPanel widget = (page = (PageViewer)this.history.elementAt(i)).getCurrentPage();
				Object tag = page.getTag();
				if (page.getLabel().equals(url) && (widget instanceof TrackListScreen || tag == data)) {
					found = widget;
					break;
				}
			}

			PlaybackController controller;
			(controller = this.createTransition(false, this.createPage())).mimeType = this.currentPage.getLabel();
			controller.setNameAndData(url, data);
			if (this.currentPage.hasMenu()) {
				controller.requestStop();
			}

			if (found == null) {
				this.navigationListener.handle(url, data, controller);
			} else {
				controller.play(found, url);
			}

		} catch (Throwable e) {
			this.handleException(e instanceof Exception ? (Exception)e : new Exception());
		}
	}

	public final void putDefault(String url, Object value) {
		try {
			// The expand-menu url opens the active screen's default menu and is still passed on to
			// navigationListener.
			if ("canvas://expandMenu".equals(url)) {
				this.showExpandedMenu();
			}
			if (this.navigationListener == null) {
				return;
			} else {
				try {
					this.navigationListener.handle(url, value, null);
				} catch (ApiFault fault) {
					this.handleException(fault);
				}
			}
		} catch (Throwable e) {
			// Failures other than ApiFault are replaced by a plain Exception, which
			// handleException does not report.
			this.handleException(new Exception());
		}
	}

	public final void pushCurrentPage() {
		// The current page is pushed unless it is finished or has a null label.
		if ((!(this.currentPage instanceof PageViewer) || !this.currentPage.isFinished()) && this.currentPage.getLabel() != null) {
			this.history.push(this.currentPage);
		}
	}

	private PageViewer createPage() {
		// Sized to the content width and available height; borderWidth records the history depth
		// plus one.
		PageViewer pageViewer = new PageViewer(this.getContentHeight(), this.getAvailableHeight(), this.layoutContext);
		pageViewer.borderWidth = this.history.size() + 1;
		pageViewer.backgroundColor = UiTheme.getBackColor();
		pageViewer.repainter = this;
		pageViewer.theme = this;
		pageViewer.interceptor = this;
		pageViewer.setFocused(true);

		// Release pages that fell out of the history cache.
		for(int index = this.history.size() - this.historyCacheSize; index >= 0; --index) {
			PageViewer oldPage = (PageViewer)this.history.elementAt(index);
			if (!this.isPageInHistory(oldPage.getCurrentPage())) {
				oldPage.destroy();
			}
		}

		return pageViewer;
	}

	/**
	 * Counts a panel as in use only if the current page or a page in the cached window shows it; a
	 * null panel is never in use.
	 */
	private boolean isPageInHistory(ListPanel page) {
		if (page == null) {
			return false;
		} else if (this.currentPage instanceof PageViewer && this.currentPage.getCurrentPage() == page) {
			return true;
		} else {
			int index;
			int size = this.history.size();

			for(index = this.getHistoryStart(size); index < size; ++index) {
				if (page == ((PageViewer)this.history.elementAt(index)).getCurrentPage()) {
					return true;
				}
			}

			return false;
		}
	}

	public final void setTransition(GraphicsItem item) {
		this.scroller = item;
		// Content width depends on the scroller, so the current page is resized to match.
		this.currentPage.setWidth(this.getContentHeight());
	}

	/**
	 * transitioning blocks re-entry while the page handles the synthetic key. From the overlay,
	 * moving up closes a shown input bar and moving down acts on a locked panel, then focus goes
	 * to the page. From any other source the request is accepted only while the overlay is
	 * buffering, and the overlay is then selected. Both cases rebuild the soft-key menu and
	 * repaint.
	 */
	public final boolean accept(Object source, boolean up) {
		if (this.transitioning) {
			return false;
		} else {
			boolean fromOverlay;
			if (source == this.overlay) {
				fromOverlay = true;
				this.transitioning = true;
				int direction = up ? Canvas.DOWN : Canvas.UP;
				PageViewer page;
				ListPanel panel = (page = this.currentPage).getCurrentPage();
				if (direction == Canvas.UP && panel.isInputBarShown()) {
					this.currentPage.handleKey(0, Canvas.UP);
				} else if (direction == Canvas.DOWN && panel.isLocked()) {
					this.currentPage.handleKey(0, Canvas.DOWN);
				}

				this.transitioning = false;
			} else {
				if (!this.overlay.isBuffering()) {
					return false;
				}

				fromOverlay = false;
			}

			this.setOverlayVisible(!fromOverlay);
			this.setBusy(false);
			this.repaint();
			return true;
		}

	}

	/**
	 * The screen manager's command screen while it is shown and has one, else the soft-key screen.
	 */
	private MenuBase getActiveScreen() {
		ScreenManager screenManager = ScreenManager.getInstance();
		MenuBase screen = null;
		if (screenManager.shown) {
			screen = screenManager.getCurrentCommands();
		}

		return screen == null ? this.softKeyScreen : screen;
	}

	public final void showOnlineDialog(final String message) {
		AppConfig settings;
		// With the dialog disabled, the current destination is saved and the app goes online at
		// once. Otherwise, on the UI thread, the destination is saved and the dialog url is routed
		// with the message, and setOnline later restores the destination.
		if (!(settings = AppConfig.getInstance()).getBoolean("online.dialog", true)) {
			this.pendingUrl = this.transition.name;
			this.pendingState = this.transition.data;
			this.setOnline(true);
		} else {
			this.runOnUiThread(new Runnable() {
				public void run() {
					BrowserCanvas.setPendingUrl(BrowserCanvas.this, BrowserCanvas.this.transition.name);
					BrowserCanvas.setPendingState(BrowserCanvas.this, BrowserCanvas.this.transition.data);
					BrowserCanvas.this.putDefault("rn1://browser/dialog/online", message);
				}
			});
		}
	}

	public final void setOnline(boolean online) {
		ConnectionManager connectionManager;
		(connectionManager = (ConnectionManager)UiTheme.getMidletItem(1)).setAcceptCookies(online);
		this.transition.setNameAndData(this.pendingUrl, this.pendingState);
		this.pendingUrl = null;
		this.pendingState = null;
	}

	public final void notifyGoingOnline() {
		if (this.navigationListener != null) {
			this.navigationListener.handle("event://browserGoingOnline", (Object)null, (PlaybackController)null);
		}

	}

	/**
	 * clearAll empties every soft-key item; otherwise only groups 11 and 2 are cleared. The page
	 * then adds its menu, navigationListener may adjust it, the layout is redone and the screen is
	 * re-activated with force.
	 */
	private void showPage(PageViewer page, boolean clearAll) {
		if (clearAll) {
			this.softKeyScreen.clearAll();
		} else {
			this.softKeyScreen.clearGroup(11);
			this.softKeyScreen.clearGroup(2);
		}

		page.showMenu(this.softKeyScreen, clearAll);
		this.navigationListener.handleRequest(page.label, page, this.softKeyScreen);
		this.softKeyScreen.layout(this.width, this.height);
		this.overlay.onStateChanged(page);
		if (!this.overlay.isBuffering() && this.overlay.isSelected()) {
			this.setOverlayVisible(false);
		}

		this.activateScreen(true);
		this.repaint();
	}

	public final void pointerPressed(int x, int y) {
		// A press arriving while a drag is still marked finishes that drag as a release first.
		if (this.pointerState.pressed) {
			this.pointerReleased(x, y);
		}

		this.pointerState.reset();
		this.pointerState.fillSamples(x, y);
		// spare carries the gesture phase to measure calls: 0 on press, 2 while dragging, 1 on
		// release, and 3 or 4 when a drag ends within or beyond 2 pixels.
		this.pointerState.spare = 0;

		MenuBase screen = this.getActiveScreen();
		int result;
		// Press targets in order: the soft-key screen if it claims the point, then the screen
		// manager unless the press lies in the soft-key region, then the overlay for region 0 or
		// the page for region 1.
		if (!this.isOverlayActive() && screen != null && MotionTracker.isValid(result = screen.measure(this.pointerState))) {
			this.pointerState.target = screen;
			return;
		}

		int region;
		if ((region = this.hitTestRegion(x, y)) != 2 && ScreenManager.getInstance().shown) {
			ScreenManager.getInstance().measure(this.pointerState);
			this.pointerState.target = ScreenManager.getInstance();
			return;
		}

		switch(region) {
			case 0:
				this.pointerState.target = this.overlay;
				// The overlay takes part only while buffering; a press selects it and takes focus
				// from the page.
				if (!this.overlay.isBuffering()) {
					break;
				}

				if (!this.overlay.isSelected()) {
					this.setOverlayVisible(true);
				}

				this.overlay.measure(this.pointerState);
				break;
			case 2:
				break;
			default:
				if (isPageTouchEnabled()) {
					if (!this.currentPage.isFocused()) {
						this.setOverlayVisible(false);
					}

					this.currentPage.measure(this.pointerState);
					this.pointerState.target = this.currentPage;
				}
		}

		this.repaint();
	}

	private static boolean isPageTouchEnabled() {
		return true;
	}

	/**
	 * Overlay selection and page focus are always set opposite to each other.
	 */
	private void setOverlayVisible(boolean visible) {
		this.overlay.setSelected(visible);
		this.currentPage.setFocused(!visible);
	}

	public final void pointerReleased(int x, int y) {
		// Coordinates of -1, -1 are replaced by the gesture's starting X.
		this.handlePointerRelease(x == -1 && y == -1 ? this.pointerState.startX : x, true);
	}

	private void handlePointerRelease(int x, boolean released) {
		// A consumed gesture is reset and otherwise ignored.
		if (this.pointerState.released) {
			this.pointerState.reset();
			return;
		}

		if (this.pointerState.pressed) {
			// A drag whose total movement is within 2 pixels on both axes counts as a tap (3),
			// otherwise as a drag end (4); totals of 1 and -2 give 3.
			if (Math.abs(this.pointerState.getTotalX()) <= 2 && Math.abs(this.pointerState.getTotalY()) <= 2) {
				this.pointerState.spare = 3;
			} else {
				this.pointerState.spare = 4;
			}

			if (!this.transition.isLoading()) {
				this.handleDragGesture();
			}

			this.pointerState.pressed = false;
			return;
		}

		if (released) {
			this.pointerState.spare = 1;
		} else {
			this.pointerState.spare = 6;
		}

		MenuBase screen = this.getActiveScreen();
		int result;
		// A release goes only to the target captured on press, and a measure result of 3 triggers
		// FIRE through dispatchKey.
		if (!this.isOverlayActive() && screen != null && screen == this.pointerState.target && MotionTracker.isValid(result = screen.measure(this.pointerState))) {
			if (result == 3) {
				this.dispatchKey(10, 8);
			}

			return;
		}

		if (this.pointerState.target == ScreenManager.getInstance()) {
			if (ScreenManager.getInstance().shown) {
				ScreenManager.getInstance().measure(this.pointerState);
			}

			return;
		}

		if (this.pointerState.target == this.overlay) {
			if (!this.overlay.isBuffering()) {
				return;
			}

			if ((result = this.overlay.measure(this.pointerState)) == 3) {
				this.dispatchKey(10, 8);
			}

			return;
		}

		if (this.pointerState.target == this.currentPage && isPageTouchEnabled() && (result = this.currentPage.measure(this.pointerState)) == 3) {
			this.dispatchKey(10, 8);
		}

		this.pointerState.reset();
	}

	/**
	 * Returns 2 for the in-canvas soft-key area (the right column when text is hidden, else the
	 * bottom band), 0 above the overlay height and 1 for the page; with a height of 320 and a band
	 * of 30, y 300 gives 2.
	 */
	private int hitTestRegion(int x, int y) {
		MenuBase screen = this.getActiveScreen();
		if (!this.isOverlayActive()) {
			if (MenuBase.isTextHidden()) {
				if (x > this.width - screen.width) {
					return 2;
				}
			} else if (y > this.height - screen.contentHeight) {
				return 2;
			}
		}

		return y < this.overlay.getPreferredHeight() ? 0 : 1;
	}

	public final void pointerDragged(int x, int y) {
		if (!this.pointerState.released) {
			this.pointerState.moveBy(x, y);
			this.pointerState.setTotal(x, y);
			boolean dragging = false;
			// Movement becomes a drag once isFlicking reports it; from then on every sample is
			// handled as a drag.
			if (!this.pointerState.pressed && !this.pointerState.dragged) {
				if (this.pointerState.isFlicking()) {
					this.pointerState.pressed = true;
					this.pointerState.stopped = true;
					this.pointerState.markActive();
					dragging = true;
				}
			} else {
				dragging = true;
			}

			this.pointerState.addSample(x, y);
			this.pointerState.spare = 2;
			if (dragging && !this.transition.isLoading()) {
				this.handleDragGesture();
			}

		}
	}

	/**
	 * The target captured on press gets the drag. Without one, the fallback order is soft-key
	 * screen, screen manager, overlay, page, and a tap end on the page fires FIRE unless measure
	 * returned 1.
	 */
	private void handleDragGesture() {
		if (this.pointerState.target != null) {
			SizeMeasurer target;
			int result;
			if ((result = (target = this.pointerState.target).measure(this.pointerState)) == 3) {
				this.dispatchKey(10, 8);
			}

			return;
		}

		MenuBase screen = this.getActiveScreen();
		int result;
		if (!this.isOverlayActive() && screen != null && MotionTracker.isValid(result = screen.measure(this.pointerState))) {
			return;
		}

		if (ScreenManager.getInstance().shown) {
			ScreenManager.getInstance().measure(this.pointerState);
			return;
		}

		if (this.overlay.isSelected()) {
			this.overlay.measure(this.pointerState);
			return;
		}

		if (isPageTouchEnabled()) {
			result = this.currentPage.measure(this.pointerState);
		} else {
			result = 0;
		}

		if (result != 1 && this.pointerState.spare == 3) {
			this.dispatchKey(10, 8);
		}
	}

	public final void handleException(Exception e) {
		// Only ApiFault is reported; other exceptions are dropped.
		if (e instanceof ApiFault) {
			this.errorHandler.report((ApiFault)e);
		}

	}

	public final void setBusy(boolean clearAll) {
		// Rebuilds the soft-key menu for the current page; clearAll is passed to showPage.
		if (this.currentPage instanceof PageViewer) {
			this.showPage(this.currentPage, clearAll);
		}

	}

	/**
	 * Focus moves to the new page and the previous page is deselected. The previous page is
	 * destroyed only on request and only if no cached history entry shows its panel. A height
	 * mismatch forces the layout branch on the next paint.
	 */
	public final void setCurrentPage(PageViewer page, boolean destroyPrevious) {
		PageViewer previous = this.currentPage;
		this.currentPage = page;
		this.setOverlayVisible(false);
		previous.setPaused(false);
		previous.setPageOn(false);
		previous.setPageSelected(false);
		page.setPageSelected(true);
		if (destroyPrevious && !this.isPageInHistory(previous.getCurrentPage())) {
			previous.destroy();
		}

		if (page.getHeight() != this.getAvailableHeight()) {
			this.lastOverlayHeight = -1;
		}

		this.softKeyScreen.closeSubmenu();
	}

	private PlaybackController createTransition(boolean backward, PageViewer page) {
		PlaybackController controller;
		(controller = new PlaybackController(this)).start(backward, page);
		return controller;
	}

	public final int getHistorySize() {
		return this.history.size();
	}

	private int getHistoryStart(int size) {
		int start;
		// First history index in the cache window: size 5 with cache 2 gives 4; negative results
		// clamp to 0.
		if ((start = size - this.historyCacheSize + 1) < 0) {
			start = 0;
		}

		return start;
	}

	/**
	 * Returns a horizontal size: the scroller's item size minus the side soft-key column when that
	 * column is drawn. An item size of 240 with a 40-pixel column gives 200.
	 */
	public final int getContentHeight() {
		int size = this.scroller.getItemSize(this.width);
		if (this.isOverlayActive()) {
			return size;
		} else {
			MenuBase screen;
			if ((screen = this.getActiveScreen()) != null && !MenuBase.isBottomAligned()) {
				size -= screen.width;
			}

			return size;
		}
	}

	public final void updateFocus(boolean focused, boolean previous) {
		// Acts only when focus actually changes and no transition runs; losing focus also hides
		// the overlay. The screen is re-activated without force either way.
		if (this.transition.isDone() && previous != focused) {
			this.currentPage.setPaused(!focused);
			if (!focused) {
				this.setOverlayVisible(false);
			}
		}

		this.activateScreen(false);
	}

	private void resize(int newWidth, int newHeight) {
		// The theme receives the soft-key-less flag with the new size, and menu metrics are
		// reloaded before relayout.
		boolean featureActive = isDeviceFeatureActive();
		this.width = newWidth;
		this.height = newHeight;
		UiTheme.getInstance().update(this.width, this.height, featureActive);
		MenuBase.loadMetrics();
		this.relayout();
	}

	private void relayout() {
		int fullWidth = this.width;
		this.softKeyScreen.layout(this.width, this.height);
		if (!this.isOverlayActive() && !MenuBase.isBottomAligned()) {
			// The overlay narrows by the soft-key column when that column sits on the side.
			this.overlay.setWidth(fullWidth - this.softKeyScreen.width);
		} else {
			this.overlay.setWidth(fullWidth);
		}

		ScreenManager.getInstance().setSize(this.width, this.height);
		this.updatePageSize();
		TrackItem.computeCoverSizes(this.getAvailableHeight());
	}

	public final void runOnUiThread(Runnable runnable) {
		// Without callSerially the task is queued and a full repaint is requested so paint drains
		// the queue.
		if (this.useCallSerially) {
			this.display.callSerially(runnable);
		} else {
			synchronized(this.runnableLock) {
				this.pendingRunnables.addElement(runnable);
			}

			this.requestRepaint();
		}

	}

	private void runPendingTasks() {
		Vector tasks;
		synchronized(this.runnableLock) {
			if ((tasks = this.pendingRunnables).isEmpty()) {
				return;
			}

			// The vector is swapped under the lock, so tasks run outside it and tasks queued
			// meanwhile wait for the next paint; a failing task does not stop the rest.
			this.pendingRunnables = new Vector();
		}

		for(int i = 0; i < tasks.size(); ++i) {
			Runnable task = (Runnable)tasks.elementAt(i);

			try {
				task.run();
			} catch (Exception e) {
			}
		}

	}

	public final void pauseScreen() {
		// Records isPaused for resumeScreen, which passes true to setPaused again only when it was
		// recorded true.
		boolean paused = this.currentPage.isPaused();
		this.activateOnResume = paused;
		this.currentPage.setPaused(false);
	}

	public final void resumeScreen() {
		(new StringBuffer()).append("Midlet resume m_activateContentOnResume = ").append(this.activateOnResume);
		if (this.activateOnResume) {
			this.currentPage.setPaused(true);
		}

	}

	public final boolean applyTransition(PlaybackController controller) {
		this.activateOnResume = true;
		MenuBase screen;
		if ((screen = this.getActiveScreen()) != null) {
			screen.closeSubmenu();
		}

		// Only a controller newer than the current one replaces it, disposing the old; the return
		// value says whether it was installed.
		if (controller.isNewerThan(this.transition)) {
			this.transition.dispose();
			this.transition = controller;
			return true;
		} else {
			return false;
		}
	}

	public static final int getLeftSoftKey() {
		return leftSoftKey;
	}

	public static final int getRightSoftKey() {
		return rightSoftKey;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		MenuBase screen = this.getActiveScreen();
		// BACK records the back key code; with a back URL it runs goBack and stops, otherwise it
		// is forwarded like any other command.
		if (command.getCommandType() == Command.BACK) {
			this.lastKeyCode = backSoftKey;
			if (backKeyUrl != null) {
				this.goBack();
				return;
			}
		}

		if (screen instanceof CommandListener) {
			CommandListener listener;
			(listener = (CommandListener)screen).commandAction(command, displayable);
		}

	}

	private void activateScreen(boolean force) {
		this.setActiveScreen(this.getActiveScreen(), force);
	}

	/**
	 * Focus moves from the previous screen to the new one; with force, the same screen gets onShow
	 * and focus again.
	 */
	private void setActiveScreen(MenuBase screen, boolean force) {
		if (force || screen != this.activeScreen) {
			if (this.activeScreen != null) {
				this.activeScreen.onFocusChanged(false);
			}

			screen.onShow(this);
			screen.onFocusChanged(true);
			this.activeScreen = screen;
		}
	}

	private static void loadKeySettings(AppConfig settings) {
		// Absent keys fall back to the defaults, and an absent back URL becomes null.
		backSoftKey = settings.getInt("back.soft.key", Integer.MAX_VALUE);
		backKeyUrl = settings.get("back.key.url");
		leftSoftKey = settings.getInt("left.soft.key", -6);
		rightSoftKey = settings.getInt("right.soft.key", -7);
		volumeUpKey = settings.getInt("volume.up.key", Integer.MAX_VALUE);
		volumeDownKey = settings.getInt("volume.down.key", Integer.MAX_VALUE);
	}

	public final void onEvent(int messageId, Flag source, Object arg, Object payload) {
		// Message 901 carries AppConfig. Until it arrives, the key fields keep their static
		// defaults.
		if (messageId == 901) {
			loadKeySettings((AppConfig)payload);
		}

	}

	private void showExpandedMenu() {
		this.getActiveScreen().openDefault();
	}

	public final void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);
	}

	public final boolean isAtInitialPage() {
		// True only while both the shown page and the transition target are the blank page.
		return this.currentPage == this.initialPage && this.transition.playback == this.initialPage;
	}

	public static Timer getTimer() {
		return timer;
	}

	/**
	 * Static setters let the anonymous Runnable in showOnlineDialog write the private fields; each
	 * returns the value assigned.
	 */
	public static String setPendingUrl(BrowserCanvas canvas, String url) {
		return canvas.pendingUrl = url;
	}

	public static Object setPendingState(BrowserCanvas canvas, Object state) {
		return canvas.pendingState = state;
	}
}
