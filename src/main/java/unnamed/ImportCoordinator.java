/*
 * Runs a library import as a chain of stages, with at most one coordinator active at a time. A
 * start call cancels any running import, builds a fresh coordinator, optionally shows a progress
 * popup, and launches a thread that performs the first stage while holding the shared lock. Each
 * stage hands its work to a Suspendable worker. When the worker reports back through onResult, the
 * counts are added and performNextStep moves on. After the last stage, or on cancel, showResults
 * shows a summary or follows the link, and finish reports the totals to the listener and clears
 * the singleton.
 */
package unnamed;

import java.util.Hashtable;

public final class ImportCoordinator implements ImportListener, ResultListener {

    /**
     * The active coordinator; finish sets it back to null, so it is non-null only while an import
     * is in progress.
     */
    private static ImportCoordinator instance;
    /**
     * Guards instance and the start of each chain; the start thread runs the first stage while
     * holding it, and finish calls notify on it when an import ends.
     */
    private static Object lock;
    private DisplayManager displayManager;
    /**
     * Current stage, one of the constants below; a full run starts at -1 so that the first
     * increment lands on CONNECT.
     */
    private int step;
    /**
     * Running totals summed over every onSizeChanged call and handed to the listener by finish.
     */
    private int addedCount;
    private int removedCount;
    private String screenName;
    private String summaryTitle;
    private String summaryDetail;
    private String summaryHint;
    /**
     * Set by cancel; it makes performNextStep return without starting a stage and makes
     * showResults skip following the link.
     */
    private boolean cancelled;
    /**
     * Step given at start: -1 runs every stage in order, and any other value runs only that stage
     * before jumping to SUMMARY.
     */
    private int initialStep;
    private String linkUrl;
    private ViewManager viewManager;
    /**
     * Receives the showDialog argument; when false, no popup is shown and showResults displays
     * nothing before finishing.
     */
    private boolean autoStart;
    private ImportListener listener;
    /**
     * Worker of the current stage, kept so that cancel can suspend it and TRACKS can read the
     * scanner's pendingErrors.
     */
    private Suspendable worker;
    private static final int CONNECT = 0;
    private static final int SCAN = 1;
    private static final int COVERS = 2;
    private static final int TRACKS = 3;
    private static final int SUMMARY = 4;

    static {
        lock = new Object();
    }

    private ImportCoordinator(final int step, final String link, final ViewManager viewManager, final boolean autoStart, final ImportListener listener) {
        this.displayManager = null;
        final StringBuffer sb = new StringBuffer();
        sb.append("ImportCoordinator(").append(step).append(") ");
        sb.append("linkUrl=").append(link);
        sb.append(" viewManager= ").append(viewManager);
        this.linkUrl = link;
        // keep only the part after the '|' separator
        if (this.linkUrl != null) {
            // indexOf finds the first '|', so "x|y|z" becomes "y|z"; a link with no '|' is kept
            // whole.
            final int index = this.linkUrl.indexOf('|');
            if (index >= 0) {
                this.linkUrl = this.linkUrl.substring(index + 1);
            }
        }
        this.initialStep = (this.step = step);
        this.viewManager = viewManager;
        this.autoStart = autoStart;
        this.listener = listener;
        // The popup title depends only on whether a link was given, tested on the raw argument
        // before trimming.
        this.screenName = Localizer.getString((link == null) ? 49 : 107);
        this.summaryTitle = Localizer.getString(48);
        this.summaryHint = Localizer.getString(66);
        this.summaryDetail = Localizer.getString(67);
        this.cancelled = false;
    }

    /**
     * Replaces whatever is on screen with a progress popup whose action cancels the scan; keeping
     * displayManager lets showResults dismiss the popup later.
     */
    private void showScanDialog(final String title) {
        DisplayManager.getInstance().dismissCurrent();
        this.displayManager = DisplayManager.getInstance();
        final ProgressPopupElement actionBox;
        (actionBox = new ProgressPopupElement(title, 1, 1, true, true)).onProgress(Localizer.getString(21), "rn1://localLib/cancelScan", 13);
        this.displayManager.appendElement(actionBox);
    }

    public static void start(final int firstStep, final boolean showDialog) {
        startImport(firstStep, null, null, showDialog, null);
    }

    public static void start(final boolean b, final String link, final ViewManager viewManager, final boolean showDialog) {
        startImport(-1, link, viewManager, showDialog, null);
    }

    public static void start(final boolean b, final String link, final ViewManager viewManager, final boolean showDialog, final ImportListener importListener) {
        startImport(-1, link, viewManager, showDialog, importListener);
    }

    /**
     * Holds the lock throughout so that a new import never overlaps an old one: cancel ends any
     * running coordinator, which leaves instance null, so a fresh one is always built.
     */
    private static void startImport(final int firstStep, final String link, final ViewManager viewManager, final boolean showDialog, final ImportListener importListener) {
        synchronized (ImportCoordinator.lock) {
            cancel();
            if (ImportCoordinator.instance == null) {
                ImportCoordinator.instance = new ImportCoordinator(firstStep, link, viewManager, showDialog, importListener);
            }
            if (ImportCoordinator.instance.autoStart) {
                ImportCoordinator.instance.showScanDialog(ImportCoordinator.instance.screenName);
            }
            // The first stage runs on its own thread under the same lock, so the caller returns at
            // once; the null check covers an import that was cancelled before the thread got the
            // lock.
            new Thread() {
                public final void run() {
                    synchronized (ImportCoordinator.getLock()) {
                        if (ImportCoordinator.getInstance() != null) {
                            ImportCoordinator.runStep(ImportCoordinator.getInstance());
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Dismisses the popup first, and then acts only when a dialog was requested: with no link or
     * no view manager it shows a form with the counts, otherwise it opens the link unless the
     * import was cancelled. finish runs in every case.
     */
    private void showResults() {
        if (this.displayManager != null) {
            this.displayManager.dismissCurrent();
        }
        if (this.autoStart) {
            if (this.linkUrl == null || this.viewManager == null) {
                final CommandForm commandForm = new CommandForm();
                // Stacks the title and the two counts on separate lines, e.g. the title, then "5 "
                // plus summaryHint, then "2 " plus summaryDetail.
                final ScrollText textBlock=new ScrollText(this.summaryTitle + "\n" + this.addedCount + " " + this.summaryHint + "\n" + this.removedCount + " " + this.summaryDetail, UiTheme.getInstance().getFont(1, true), 1, 100, 16777215, 0);
                commandForm.onProgress(Localizer.getString(28), "rn1://localLib/updateMyLibrary", 0);
                commandForm.addItem(textBlock);
                DisplayManager.getInstance().appendElement(commandForm);
            }
            else if (this.cancelled) {
                // import cancelled: don't follow the link
            }
            else {
                try {
                    this.viewManager.setProperty(this.linkUrl, null);
                }
                catch (AbortException ex) {
                    this.viewManager.handleError(ex);
                }
            }
        }
        finish();
    }

    private static boolean isStepDone() {
        return false;
    }

    /**
     * Each worker later calls onResult, which leads back here, so the stages run one after another
     * across worker callbacks rather than in a loop.
     */
    private void performNextStep() {
        try {
            new StringBuffer().append("performNextStep ").append(this.step);
            if (this.cancelled) {
                return;
            }
            // Only a full run increments. Trace: -1 goes to 0 CONNECT, then 1 SCAN, 2 COVERS, 3
            // TRACKS and 4 SUMMARY. A single-stage run keeps its fixed step and relies on
            // onSizeChanged to jump to SUMMARY.
            if (this.initialStep == -1) {
                ++this.step;
            }
            switch (this.step) {
                case CONNECT: {
                    (this.worker = new ContentDownloader(this)).resume();
                    break;
                }
                case SCAN: {
                    // isStepDone returns false, so this condition holds on every pass and the sync
                    // task starts.
                    if (!isStepDone() || this.initialStep != -1) {
                        (this.worker = new SyncTask(this, 0, null)).resume();
                        break;
                    }
                    this.performNextStep();
                    break;
                }
                case COVERS: {
                    (this.worker = new LibraryScanner(this)).resume();
                    break;
                }
                case TRACKS: {
                    if (isStepDone()) {
                        this.performNextStep();
                    }
                    final Hashtable pendingErrors;
                    // Reads the errors gathered by the LibraryScanner that COVERS left in worker,
                    // so this stage depends on COVERS having just run; a non-empty table starts a
                    // second sync pass over those entries.
                    if ((pendingErrors = ((LibraryScanner)this.worker).pendingErrors).size() > 0) {
                        (this.worker = new SyncTask(this, 1, pendingErrors)).resume();
                        break;
                    }
                    // With nothing to retry, the stage completes at once with zero counts, which
                    // moves a full run on to SUMMARY.
                    this.onSizeChanged(0, 0);
                    break;
                }
                // Any step beyond SUMMARY also ends the import.
                default: {
                    this.showResults();
                    break;
                }
                case SUMMARY: {
                    this.showResults();
                    break;
                }
            }
        }
        catch (RuntimeException ex) {
            new StringBuffer().append("ImportCoordinator caught exception ").append(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Marks the running import as cancelled, suspends its worker if it is in one of the four
     * working stages, and then shows the results and finishes. Does nothing when no import is
     * running.
     */
    public static void cancel() {
        synchronized (ImportCoordinator.lock) {
            new StringBuffer().append("cancel the ImportCoordinator ").append(ImportCoordinator.instance);
            if (ImportCoordinator.instance == null) {
                return;
            }
            ImportCoordinator.instance.cancelled = true;
            new StringBuffer().append("state=").append(ImportCoordinator.instance.step);
            switch (ImportCoordinator.instance.step) {
                case CONNECT: {
                    ImportCoordinator.instance.stopWorker();
                    break;
                }
                case SCAN: {
                    ImportCoordinator.instance.stopWorker();
                    break;
                }
                case COVERS: {
                    ImportCoordinator.instance.stopWorker();
                    break;
                }
                case TRACKS: {
                    ImportCoordinator.instance.stopWorker();
                    break;
                }
            }
            // showResults already calls finish, which clears instance, so the finish call below
            // returns at once.
            ImportCoordinator.instance.showResults();
            finish();
            new StringBuffer().append("cancelImport done").append(ImportCoordinator.instance);
        }
    }

    /**
     * Adds a stage's counts, tells the media store that the scan is finished, and advances. A
     * single-stage run is forced to SUMMARY here: start(2, ...) runs COVERS, the report sets step
     * to 4, and showResults follows.
     */
    public final synchronized void onSizeChanged(final int added, final int removed) {
        this.addedCount += added;
        this.removedCount += removed;
        ((MediaStore)ObjectCache.get(2)).finishScan();
        if (this.initialStep != -1) {
            this.step = SUMMARY;
        }
        this.performNextStep();
    }

    // The stage workers report their counts here when they end.
    public final void onResult(final Object o, final int added, final int removed, final boolean b) {
        this.onSizeChanged(added, removed);
    }

    public final void onDone() {
    }

    private void stopWorker() {
        if (this.worker != null) {
            this.worker.suspend();
        }
    }

    /**
     * Passes the totals to the listener, if there is one, before dropping the singleton; notify
     * wakes one thread waiting on lock, which this block holds as notify requires.
     */
    private static void finish() {
        synchronized (ImportCoordinator.lock) {
            if (ImportCoordinator.instance == null) {
                return;
            }
            new StringBuffer().append("coordinator added: ").append(ImportCoordinator.instance.addedCount).append(" removed: ").append(ImportCoordinator.instance.removedCount);
            if (ImportCoordinator.instance.listener != null) {
                ImportCoordinator.instance.listener.onSizeChanged(ImportCoordinator.instance.addedCount, ImportCoordinator.instance.removedCount);
            }
            ImportCoordinator.instance = null;
            ImportCoordinator.lock.notify();
        }
    }

    public static Object getLock() {
        return ImportCoordinator.lock;
    }

    public static ImportCoordinator getInstance() {
        return ImportCoordinator.instance;
    }

    /**
     * Entry point the start thread uses to run the current stage of the given coordinator.
     */
    public static void runStep(final ImportCoordinator importCoordinator) {
        importCoordinator.performNextStep();
    }

}
