/*
 * Runs one library sync at a time as a chain of stages on a background thread. Each stage hands
 * work to a Suspendable worker, which reports back through onResult and onSizeChanged; those add
 * to the counts and re-enter runStages for the next stage. The static lock guards the static
 * instance. launch cancels any running sync, builds a fresh instance and starts a thread that runs
 * the first stage while holding the lock. When the chain ends, completeFlow closes the progress
 * overlay and, for blocking runs, either hands the reference URL to the canvas or shows a summary.
 * completeAndRelease then reports the totals, clears the instance and notifies a waiter on the
 * lock.
 */
package unnamed;

import java.util.Hashtable;

public final class LibrarySync implements ImportListener, ResultListener {
    /**
     * Monitor guarding instance, exposed through getLock and notified each time an instance is
     * released.
     */
    private static Object lock;
    private static LibrarySync instance;
    
    /**
     * Text up to and including the first '|' is dropped from the stored URL, while the progress
     * message depends only on whether a URL was passed at all. stage and phase start equal.
     */
    private LibrarySync(int stage, String referenceUrl, BrowserCanvas uiCanvas, boolean blocking, ImportListener listener) {
        this.controller = null;
        this.referenceUrl = referenceUrl;
        if (this.referenceUrl != null) {
            int pipePos = this.referenceUrl.indexOf('|');
            if (pipePos >= 0) {
                this.referenceUrl = this.referenceUrl.substring(pipePos + 1);
            }
        }
        this.stage = stage;
        this.phase = stage;
        this.uiCanvas = uiCanvas;
        this.blocking = blocking;
        this.listener = listener;
        this.progressMsg = Localization.getString((referenceUrl != null) ? 201 : 83);
        this.finalTitle = Localization.getString(73);
        this.unitLabel = Localization.getString(150);
        this.itemLabel = Localization.getString(149);
        this.cancelled = false;
        this.scanEnabled = Settings.getInstance().getBoolean("ftmd.support", true);
    }
    
    private void startScan(final String msg) {
        ScreenManager.getInstance().pop();
        this.controller = ScreenManager.getInstance();
        final ProgressIndicator dialog = new ProgressIndicator(msg, 1, 1, true, true);
        dialog.onItemChosen(new MenuItem(Localization.getString(25), "rn1://localLib/cancelScan", 13));
        this.controller.push(dialog);
    }
    
    /**
     * Single-stage run: phase equals stage, so only that stage executes before completion.
     */
    public static void start(final int stage, final boolean blockingRun) {
        launch(stage, null, null, blockingRun, null);
    }
    
    /**
     * Full run: stage and phase -1, so runStages steps through stages 0 to 4.
     */
    public static void start(final boolean b, final String refUrl, final BrowserCanvas uiCanvas, final boolean blockingRun) {
        launch(-1, refUrl, uiCanvas, blockingRun, null);
    }
    
    public static void start(final boolean b, final String refUrl, final BrowserCanvas uiCanvas, final boolean blockingRun, final ImportListener completionListener) {
        launch(-1, refUrl, uiCanvas, blockingRun, completionListener);
    }
    
    /**
     * The old instance's listener is cleared first so the cancelled run does not report to it.
     * stop(false) always leaves instance null, so a new instance is created every time.
     */
    private static void launch(final int stage, final String refUrl, final BrowserCanvas browserCanvas, final boolean blockingRun, final ImportListener completionListener) {
        synchronized (LibrarySync.lock) {
            if (LibrarySync.instance != null) {
                LibrarySync.instance.listener = null;
            }
            stop(false);
            if (LibrarySync.instance == null) {
                LibrarySync.instance = new LibrarySync(stage, refUrl, browserCanvas, blockingRun, completionListener);
            }
            if (LibrarySync.instance.blocking) {
                LibrarySync.instance.startScan(LibrarySync.instance.progressMsg);
            }
            // The thread needs lock, so it cannot begin before launch returns. If a stop arrives
            // in between, it finds instance null and does nothing.
            final Thread thread = new Thread() {
                @Override
                public final void run() {
                    synchronized (LibrarySync.lock) {
                        if (LibrarySync.instance != null) {
                            LibrarySync.instance.runStages();
                        }
                    }
                }
            };
            thread.start();
        }
    }
    
    /**
     * referenceUrl is cleared before putValue, so the URL is handed over at most once. A cancelled
     * run skips the hand-over. Runs without a URL or canvas show the summary even when cancelled,
     * unless mode.store is true.
     */
    private void completeFlow() {
        if (this.controller != null) {
            this.controller.popOverlay();
        }
        if (this.blocking) {
            if (this.referenceUrl != null && this.uiCanvas != null) {
                if (!this.cancelled) {
                    try {
                        final String url = this.referenceUrl;
                        this.referenceUrl = null;
                        this.uiCanvas.putValue(url, null);
                    }
                    catch (ApiFault apiFault) {
                        this.uiCanvas.handleException(apiFault);
                    }
                }
            }
            else if (!Settings.getInstance().getBoolean("mode.store", false)) {
                final ScrollPanel summary = buildSummaryScreen();
                ScreenManager.getInstance().push(summary);
            }
        }
        else {
            completeAndRelease();
            return;
        }
        completeAndRelease();
    }
    
    /**
     * With 3 added and 1 skipped, the details read "3 itemLabel", a newline, then "1 unitLabel".
     * When both counts are zero, one title line replaces them.
     */
    private ScrollPanel buildSummaryScreen() {
        final ScrollPanel screen = ScreenManager.createDialog();
        String title;
        String details;
        if (this.addedCount == 0 && this.skippedCount == 0) {
            title = Localization.getString(151);
            details = null;
        }
        else {
            title = this.finalTitle;
            details = new StringBuffer().append(this.addedCount).append(" ").append(this.itemLabel).append("\n").append(this.skippedCount).append(" ").append(this.unitLabel).toString();
        }
        screen.addItem(new ScrollText(title, UiTheme.getInstance().getFont(1, true), 0, 0, 16777215, 0));
        if (details != null) {
            screen.addItem(new ScrollText(details, UiTheme.getInstance().getFont(1, false), 0, 0, 16777215, 0));
        }
        screen.onItemChosen(new MenuItem(Localization.getString(38), "rn1://localLib/updateMyLibrary", 10));
        return screen;
    }

    private static boolean isDrmRestricted() {
        return false;
    }
    
    /**
     * Each stage starts asynchronous work that calls onComplete, which calls back here for the
     * next stage. A cancelled run stops without advancing. A runtime exception here ends the run.
     */
    private void runStages() {
        try {
            if (this.cancelled) {
                return;
            }
            // phase -1 walks through every stage in turn; otherwise only the given stage runs
            if (this.phase == -1) {
                ++this.stage;
            }
            // Full run: stage -1 becomes 0 and starts ContentDownloader, and each reported result
            // re-enters here with 1, 2, 3 and then 4. A single-stage run of stage 2 starts
            // LibraryScanner, and onSizeChanged then sets stage 4, so the next pass completes.
            switch (this.stage) {
                case 0: {
                    (this.worker = new ContentDownloader(this)).resume();
                    return;
                }
                case 1: {
                    // SyncTask mode 0 runs when scanning is enabled, or whenever this stage was
                    // requested alone; otherwise a full run recurses straight into stage 2.
                    if (!isDrmRestricted() && this.scanEnabled || this.phase != -1) {
                        (this.worker = new SyncTask(this, 0, null)).resume();
                        return;
                    }
                    this.runStages();
                    return;
                }
                case 2: {
                    (this.worker = new LibraryScanner(this)).resume();
                    return;
                }
                case 3: {
                    if ((isDrmRestricted() || !this.scanEnabled) && this.phase == -1) {
                        this.runStages();
                        return;
                    }
                    // Reads the pending errors left by the stage-2 LibraryScanner. When there are
                    // none, onSizeChanged(0, 0) advances the chain as if a worker had finished.
                    final Hashtable entries = (this.worker instanceof LibraryScanner) ? ((LibraryScanner)this.worker).pendingErrors : null;
                    if (entries != null && entries.size() > 0) {
                        (this.worker = new SyncTask(this, 1, entries)).resume();
                        return;
                    }
                    this.onSizeChanged(0, 0);
                    return;
                }
                case 4: {
                    this.completeFlow();
                    return;
                }
                // Any stage past 4, such as a single-stage run given an out-of-range stage,
                // completes.
                default: {
                    this.completeFlow();
                    return;
                }
            }
        }
        catch (RuntimeException ex) {
            this.completeFlow();
        }
    }
    
    /**
     * cancelled is set before the worker is suspended, so any later runStages call returns at
     * once. With runCompletion, completeFlow already releases the instance, and the
     * completeAndRelease that follows finds it null.
     */
    private static void stop(final boolean runCompletion) {
        synchronized (LibrarySync.lock) {
            if (LibrarySync.instance == null) {
                return;
            }
            LibrarySync.instance.cancelled = true;
            switch (LibrarySync.instance.stage) {
                case 0: {
                    LibrarySync.instance.stopWorker();
                    break;
                }
                case 1: {
                    LibrarySync.instance.stopWorker();
                    break;
                }
                case 2: {
                    LibrarySync.instance.stopWorker();
                    break;
                }
                case 3: {
                    LibrarySync.instance.stopWorker();
                    break;
                }
            }
            if (runCompletion) {
                LibrarySync.instance.completeFlow();
            }
            completeAndRelease();
        }
    }
    
    public static void stop() {
        stop(true);
    }
    
    /**
     * The listener receives the accumulated totals. notify wakes one thread waiting on lock and is
     * legal only because lock is held here.
     */
    private static void completeAndRelease() {
        synchronized (LibrarySync.lock) {
            if (LibrarySync.instance == null) {
                return;
            }
            if (LibrarySync.instance.listener != null) {
                LibrarySync.instance.listener.onSizeChanged(LibrarySync.instance.addedCount, LibrarySync.instance.skippedCount);
            }
            LibrarySync.instance = null;
            LibrarySync.lock.notify();
        }
    }
    
    static {
        LibrarySync.lock = new Object();
        LibrarySync.instance = null;
    }
    
    /**
     * Synchronized on the instance, not on lock. Each call also tells the MediaStore in
     * ObjectCache slot 2 that the scan finished, then moves single-stage runs to stage 4.
     */
    public final synchronized void onSizeChanged(final int added, final int skipped) {
        this.addedCount += added;
        this.skippedCount += skipped;
        ((MediaStore)ObjectCache.get(2)).finishScan();
        if (this.phase != -1) {
            this.stage = 4;
        }
        this.runStages();
    }
    
    // The stage workers report their counts here when they end.
    public final void onResult(final Object o, final int added, final int skipped, final boolean b) {
        this.onSizeChanged(added, skipped);
    }

    public final void onDone() {
    }

    /**
     * Only the most recent worker is suspended; before the first stage the field is null.
     */
    private void stopWorker() {
        if (this.worker != null) {
            this.worker.suspend();
        }
    }

    public static Object getLock() {
        return LibrarySync.lock;
    }
    
    public static LibrarySync getInstance() {
        return LibrarySync.instance;
    }
    
    /**
     * Runs the next stage on the caller's thread without taking lock.
     */
    public static void runTask(final LibrarySync sync) {
        sync.runStages();
    }
    
    private BrowserCanvas uiCanvas;
    private ScreenManager controller;
    private ImportListener listener;
    /**
     * Current stage 0-4, or -1 before a full run takes its first step.
     */
    private int stage;
    /**
     * -1 for a full run, otherwise the single requested stage; never changed after construction.
     */
    private int phase;
    private boolean cancelled;
    private boolean blocking;
    private boolean scanEnabled;
    private String referenceUrl;
    private String progressMsg;
    private String finalTitle;
    private String unitLabel;
    private String itemLabel;
    /**
     * Totals summed over every stage that reported.
     */
    private int addedCount;
    private int skippedCount;
    /**
     * Latest stage worker; stage 3 reads the stage-2 LibraryScanner's pendingErrors through it.
     */
    private Suspendable worker;
}
