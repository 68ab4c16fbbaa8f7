/*
 * Drives one page request for a BrowserCanvas: start resets it, load or loadStream hand a URL or
 * stream to a new PageBuilder with this as listener, and play or resume begin the transition to
 * the viewer. status moves from -1 through 0 while loading to mode 5 or 6 during the transition,
 * and to 1000 in refresh or when fail reports an error. update sizes the viewer, swaps page
 * activity and scrolls position with a Scroller, or goes straight to refresh; fail, seekAndPlay
 * and refresh do their work on the UI thread. After dispose sets closed, the guarded entry points
 * return without work.
 */
package unnamed;

import java.io.InputStream;

/**
 * Loads content into a viewer and animates the transition to it.
 */
public final class PlaybackController implements Listener, Selectable {
    /**
     * Public and read by isDone, isLoading and isStarted.
     */
    public int status = -1;
    private boolean preview;
    public PageViewer playback;
    public String name;
    public Object data;
    private BrowserCanvas dispatcher;
    public String mimeType;
    /**
     * update chooses its start value, and select replaces it.
     */
    public int position;
    private Scroller timer = null;
    /**
     * With ignoreOverlays true in update, this sends the transition straight to refresh without a
     * scroll.
     */
    private boolean stopRequested;
    private boolean restarted;
    /**
     * When set, refresh does not call pushCurrentPage before switching pages.
     */
    private boolean ready;
    private long startTime;
    /**
     * True while a default screen shown by load or loadStream is up; releaseCache pops its overlay
     * and clears this.
     */
    private boolean cacheActive;
    /**
     * Makes refresh clear the dispatcher's history first.
     */
    private boolean forced;
    /**
     * Once dispose sets this, load, play, loadStream, resume, select, update and refresh return
     * without work; start does not clear it.
     */
    private boolean closed = false;

    public PlaybackController(BrowserCanvas dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Resets the state for a new request shown in the given viewer.
     */
    public final void start(boolean type, PageViewer view) {
        this.preview = type;
        this.playback = view;
        stopRequested = false;
        restarted = false;
        ready = false;
        forced = false;
        name = null;
        data = null;
        // Compared by isNewerThan.
        startTime = System.currentTimeMillis();
    }

    public final void requestStop() {
        stopRequested = true;
    }

    public final void markPrepared() {
        ready = true;
    }

    public final void forceReady() {
        forced = true;
        ready = true;
    }

    /** Sets the name and data handed to the viewer. */
    public final void setNameAndData(String name, Object data) {
        this.name = name;
        this.data = data;
    }

    /**
     * Starts loading the given URL with an optional request body.
     */
    public final void load(String url, byte[] postData) {
        if (this.closed) {
            return;
        }
        PageBuilder loader = this.getLoader();
        // Only a remote URL shows the default screen and sets cacheActive, undone later by
        // releaseCache from fail or dispose.
        if (loader.isRemote(url)) {
            ScreenManager.getInstance().showDefault();
            this.cacheActive = true;
        }
        status = 0;
        loader.openUrl(url, postData, this.mimeType);
        this.name = url;
    }

    private PageBuilder getLoader() {
        // Each call creates a fresh PageBuilder from the factory UiTheme returns for 4, with this
        // controller as its listener.
        ContextBuilder factory = (ContextBuilder)UiTheme.getMidletItem(4);
        PageBuilder loader = factory.create();
        loader.setListener(this);
        return loader;
    }

    /** Adds an already loaded page and starts the transition. */
    public final void play(ListPanel widget, String url) {
        if (this.closed) {
            return;
        }
        this.playback.addPage(widget, true);
        this.name = url;
        // The widget's overlay flag serves as ignoreOverlays, so with stopRequested set the scroll
        // is skipped.
        this.update(widget.hasOverlay());
    }

    /** Starts loading content from a stream. */
    public final void loadStream(InputStream stream, String url) {
        if (this.closed) {
            return;
        }
        ScreenManager.getInstance().showDefault();
        this.cacheActive = true;
        status = 0;
        PageBuilder loader = this.getLoader();
        loader.loadStream(stream);
        this.name = url;
    }

    /** Starts the transition for the current viewer. */
    public final void resume() {
        if (this.closed) {
            return;
        }
        // Here the viewer's hasMenu result serves as ignoreOverlays.
        this.update(this.playback.hasMenu());
    }

    private int getMode() {
        // Only 5 or 6 come from here: 6 for a preview, 5 otherwise.
        int mode = 5;
        if (this.preview) {
            mode = 6;
        }
        return mode;
    }

    private void notifyError() {
        // Every failure caught in the UI-thread Runnables ends here as one fixed StatusException.
        this.dispatcher.handleException(new StatusException(89999));
    }

    /** Called when loading has ended, with the error if it failed. */
    public final void fail(final Exception error) {
        this.dispatcher.runOnUiThread(new Runnable(){

            public final void run() {
                try {
                    // The overlay is popped before any outcome is handled.
                    PlaybackController.releaseCacheOf(PlaybackController.this);
                    PlaybackController.playbackOf(PlaybackController.this).onError(error);
                    // A non-null error is reported and ends the request with status 1000; without
                    // one, a viewer with no page is destroyed and one with a page starts its
                    // transition.
                    if (error != null) {
                        PlaybackController.dispatcherOf(PlaybackController.this).handleException(error);
                        PlaybackController.this.status = 1000;
                    } else if (PlaybackController.playbackOf(PlaybackController.this).getCurrentPage() == null) {
                        PlaybackController.playbackOf(PlaybackController.this).destroy();
                    } else {
                        PlaybackController.updateOf(PlaybackController.this, PlaybackController.playbackOf(PlaybackController.this).hasMenu());
                    }
                }
                catch (Throwable t) {
                    PlaybackController.failOf(PlaybackController.this, t);
                }
            }

        });
    }

    /** Adds a loaded page to the viewer on the UI thread. */
    public final void seekAndPlay(final ListPanel page, final boolean autoPlay) {
        this.dispatcher.runOnUiThread(new Runnable(){

            public final void run() {
                try {
                    // The dispatcher, cast to ViewListener, becomes the page's model before the
                    // page joins the viewer.
                    page.setModel((ViewListener)PlaybackController.dispatcherOf(PlaybackController.this));
                    PlaybackController.playbackOf(PlaybackController.this).addPage(page, autoPlay);
                }
                catch (Throwable t) {
                    PlaybackController.failOf(PlaybackController.this, t);
                }
            }

        });
    }

    /** Makes the viewer current and finishes the transition. */
    public final void refresh() {
        this.dispatcher.runOnUiThread(new Runnable(){

            public final void run() {
                try {
                    // isDoneOf reports closed, so a disposed controller stops here.
                    if (PlaybackController.isDoneOf(PlaybackController.this)) {
                        return;
                    }
                    if (PlaybackController.isForcedOf(PlaybackController.this)) {
                        PlaybackController.dispatcherOf(PlaybackController.this).clearHistory();
                    }
                    if (PlaybackController.playbackOf(PlaybackController.this).getCurrentPage() != null) {
                        PlaybackController.playbackOf(PlaybackController.this).label = PlaybackController.nameOf(PlaybackController.this);
                        PlaybackController.playbackOf(PlaybackController.this).tag = PlaybackController.dataOf(PlaybackController.this);
                        // The old page is pushed only for a request that is neither a preview nor
                        // marked ready.
                        if (!(PlaybackController.isPreviewOf(PlaybackController.this) || PlaybackController.isReadyOf(PlaybackController.this))) {
                            PlaybackController.dispatcherOf(PlaybackController.this).pushCurrentPage();
                        }
                        PlaybackController.dispatcherOf(PlaybackController.this).setCurrentPage(PlaybackController.playbackOf(PlaybackController.this), PlaybackController.isPreviewOf(PlaybackController.this));
                    }
                    // As in update, getContentHeight goes to the viewer's width and
                    // getAvailableHeight to its height.
                    int w = PlaybackController.dispatcherOf(PlaybackController.this).getContentHeight();
                    int h = PlaybackController.dispatcherOf(PlaybackController.this).getAvailableHeight();
                    PlaybackController.setDimensionsOf(PlaybackController.this, w, h);
                    PlaybackController.playbackOf(PlaybackController.this).setPageOn(true);
                    PlaybackController.playbackOf(PlaybackController.this).setPageSelected(true);
                    // status is set before the repaint, so isDone and isLoading already report the
                    // end.
                    PlaybackController.this.status = 1000;
                    PlaybackController.dispatcherOf(PlaybackController.this).setBusy(true);
                    PlaybackController.dispatcherOf(PlaybackController.this).requestRepaint();
                }
                catch (Throwable t) {
                    PlaybackController.failOf(PlaybackController.this, t);
                }
            }

        });
    }

    /** Returns true once the request has finished. */
    public final boolean isDone() {
        return this.status == 1000;
    }

    /** Returns true while the transition animation runs. */
    public final boolean isLoading() {
        // True only for statuses other than -1, 0 and 1000, which here means 5 or 6.
        return !(this.isDone() || this.status == -1 || this.status == 0);
    }

    /** Returns true once a request has been started. */
    public final boolean isStarted() {
        return this.status != -1;
    }

    public final void select(int m) {
        if (this.closed) {
            return;
        }
        // If the Scroller is still running when update next runs, this value is where that scroll
        // starts.
        this.position = m;
        this.dispatcher.requestRepaint();
    }

    private void update(boolean ignoreOverlays) {
        if (this.closed) {
            return;
        }
        // A refused transition releases the controller and destroys its viewer.
        if (!this.dispatcher.applyTransition(this)) {
            this.release();
            return;
        }
        int contentWidth = this.dispatcher.getContentHeight();
        int availableHeight = this.dispatcher.getAvailableHeight();
        this.setDimensions(contentWidth, availableHeight);
        // Both paths below start with the viewer paused and active and the dispatcher's current
        // page inactive.
        this.playback.setPaused(true);
        this.playback.setPageActive(true);
        this.dispatcher.currentPage.setPageActive(false);
        // && binds tighter than ||, so this is restarted || (ignoreOverlays && stopRequested).
        if (this.restarted || ignoreOverlays && this.stopRequested) {
            this.refresh();
            return;
        }
        this.dispatcher.currentPage.setPageOn(false);
        int lifecycleState = this.getMode();
        int toY = 0;
        // a still running scroll keeps the current position as start
        if (!this.isBusy()) {
            // getMode returns only 5 or 6, so position starts at contentWidth and toY is 0.
            switch (lifecycleState) {
                case 1:
                case 2:
                case 4: {
                    this.position = 0;
                    toY = availableHeight;
                    break;
                }
                case 5:
                case 6: {
                    this.position = contentWidth;
                    toY = 0;
                    break;
                }
                default: {
                    this.position = availableHeight;
                    toY = 0;
                }
            }
        }
        this.status = lifecycleState;
        // One Scroller is made lazily and reused; isBusy above has already stopped any earlier
        // scroll.
        if (this.timer == null) {
            this.timer = new Scroller(this, this.dispatcher);
        }
        // status already holds the mode, so isLoading is true while this scroll runs.
        this.timer.scrollTo(this.position, toY, 600L, false);
    }

    private void setDimensions(int w, int h) {
        // layoutPage runs only when either dimension changed.
        if (this.playback.width != w || this.playback.height != h) {
            this.playback.width = w;
            this.playback.height = h;
            this.playback.layoutPage(false);
        }
    }

    /** Stops any pending scroll timer and returns its running state. */
    public final boolean isBusy() {
        boolean wasBusy = false;
        if (this.timer != null) {
            // Calling isBusy always halts the timer; the result tells whether it was running
            // before.
            wasBusy = this.timer.running;
            this.timer.stop();
        }
        return wasBusy;
    }

    /** Fully releases the controller, its timer, and underlying playback widget. */
    public final void release() {
        // dispose runs first, so closed is set and the overlay and timer are gone before the
        // viewer is destroyed.
        this.dispose();
        if (this.playback != null) {
            this.playback.destroy();
            this.playback = null;
        }
    }

    /** Releases timer and cache without destroying the playback widget. */
    public final void dispose() {
        this.closed = true;
        this.releaseCache();
        if (this.timer != null) {
            this.timer.dispose();
            this.timer = null;
        }
    }

    /** The page's parse events reach the page builder, not this controller: nothing to do here. */
    public final void textChanged(String text) {}

    public final void itemChanged(int index, StringPairList values) {}

    public final void indexChanged(int index) {}

    /** Marks this controller as a preview session. */
    public final void setPreview() {
        this.preview = true;
    }

    public final boolean isNewerThan(PlaybackController o) {
        // Equal start times count as newer, so a controller is newer than itself.
        return this.startTime >= o.startTime;
    }

    private void releaseCache() {
        // The flag makes the overlay pop at most once per show.
        if (this.cacheActive) {
            ScreenManager.getInstance().popOverlay();
            this.cacheActive = false;
        }
    }

    /**
     * The Runnables in fail, seekAndPlay and refresh reach private state and methods through these
     * static helpers.
     */
    public static void releaseCacheOf(PlaybackController controller) {
        controller.releaseCache();
    }

    public static PageViewer playbackOf(PlaybackController controller) {
        return controller.playback;
    }

    public static BrowserCanvas dispatcherOf(PlaybackController controller) {
        return controller.dispatcher;
    }

    public static void updateOf(PlaybackController controller, boolean ignoreOverlays) {
        controller.update(ignoreOverlays);
    }

    public static void failOf(PlaybackController controller, Throwable t) {
        // The Throwable is ignored; every failure is reported the same way.
        controller.notifyError();
    }

    public static boolean isDoneOf(PlaybackController controller) {
        return controller.closed;
    }

    public static boolean isForcedOf(PlaybackController controller) {
        return controller.forced;
    }

    public static String nameOf(PlaybackController controller) {
        return controller.name;
    }

    public static Object dataOf(PlaybackController controller) {
        return controller.data;
    }

    public static boolean isPreviewOf(PlaybackController controller) {
        return controller.preview;
    }

    public static boolean isReadyOf(PlaybackController controller) {
        return controller.ready;
    }

    public static void setDimensionsOf(PlaybackController controller, int w, int h) {
        controller.setDimensions(w, h);
    }
}
