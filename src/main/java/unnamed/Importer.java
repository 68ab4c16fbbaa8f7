/*
 * Runs a staged import with one worker at a time and reports to a single listener. A start aborts
 * any earlier run and resets the counters. It then spawns a thread that calls the listener's
 * onDone and then advance. Advance builds the worker for the current state and gives it this
 * importer as its listener. onResult adds up the byte counts and advances again. Mode -1 steps
 * through states 0 to 3 in turn; any other mode runs one state and then jumps to 4. The end of the
 * run, a cancel or an exception wakes waiters and delivers the final result once.
 */
package unnamed;

import java.util.Hashtable;

public final class Importer implements ResultListener, Holder {
    private Object lock = new Object();

    /**
     * Set by abort and passed to the listener; while it is set, advance returns at once.
     */
    private boolean cancelled = false;
    private Suspendable worker;
    private ResultListener listener;
    /**
     * Makes notifyListener deliver at most once per run; each start resets it.
     */
    private boolean finished;
    private int state;
    private int bytesRead;
    private int totalBytes;
    private int mode;
    private Object param;
    /**
     * Read once from config with a default of true; when it is false, a full run skips stages 1
     * and 3.
     */
    private boolean ftmdSupported = AppConfig.getInstance().getBoolean("ftmd.support", true);

    public final void startImport(final int mode, final ResultListener listener) {
        this.startImportInternal(mode, null, listener);
    }

    /**
     * Runs a full import (mode -1) and hands param back in the final result.
     */
    public final void startImportWithParam(final boolean flag, final Object param, final ResultListener listener) {
        this.startImportInternal(-1, param, listener);
    }

    /**
     * Sends the running totals, param and the cancel flag; later calls return early until the next
     * start resets finished.
     */
    private void notifyListener() {
        if (this.finished) {
            return;
        }
        this.finished = true;
        if (this.listener != null) {
            this.listener.onResult(this.param, this.bytesRead, this.totalBytes, this.cancelled);
        }
    }

    private void startImportInternal(final int mode, final Object param, final ResultListener listener) {
        synchronized (this.lock) {
            // Aborting first suspends any running worker and gives the previous listener its final
            // result, marked cancelled, before the fields are overwritten.
            this.abort();
            this.mode = mode;
            this.listener = listener;
            this.param = param;
            this.cancelled = false;
            this.finished = false;
            this.state = mode;
            this.bytesRead = 0;
            this.totalBytes = 0;
            // The thread only calls finish, so stage setup runs off the caller's thread and under
            // the lock.
            final Thread thread = new Thread("Importer") {
                private final Importer outer;

                {
                    this.outer = Importer.this;
                }

                @Override
                public final void run() {
                    Importer.runImport(this.outer);
                }
            };
            thread.start();
        }
    }

    private void finish() {
        synchronized (this.lock) {
            if (this.listener != null) {
                this.listener.onDone();
            }
            this.advance();
        }
    }

    private static boolean shouldSkipFtmd() {
        return false;
    }

    // A mode of -1 runs every stage in turn; any other mode runs only that stage.
    private void advance() {
        try {
            if (this.cancelled) {
                return;
            }
            // The stage-2 scanner must be captured before worker is cleared, because stage 3 reads
            // its pending errors.
            LibraryScanner scanner = null;
            if (this.state == 2) {
                scanner = (LibraryScanner)this.worker;
            }
            this.worker = null;
            if (this.mode == -1) {
                // In a full run state starts at -1, so the first advance moves it to 0.
                ++this.state;
            }
            switch (this.state) {
                case 0: {
                    this.worker = new ContentDownloader(this);
                    this.worker.resume();
                    return;
                }
                case 1: {
                    // Single-stage mode runs stage 1 even when ftmd is off.
                    if (!Importer.shouldSkipFtmd() && this.ftmdSupported || this.mode != -1) {
                        this.worker = new SyncTask(this, 0, null);
                        this.worker.resume();
                        return;
                    }
                    // Here mode is -1, so this recursion increments state and moves on to stage 2.
                    this.advance();
                    return;
                }
                case 2: {
                    this.worker = new LibraryScanner(this);
                    this.worker.resume();
                    return;
                }
                case 3: {
                    if (Importer.shouldSkipFtmd() || !this.ftmdSupported) {
                        this.advance();
                        return;
                    }
                    final Hashtable pendingErrors = scanner != null ? scanner.pendingErrors : null;
                    // With no pending errors, stage 3 completes at once through onResult with zero
                    // counts, and that call advances to the end.
                    if (pendingErrors == null || pendingErrors.size() <= 0) {
                        this.onResult(null, 0, 0, false);
                        return;
                    }
                    this.worker = new SyncTask(this, 1, pendingErrors);
                    this.worker.resume();
                    return;
                }
                // Any state past 3, including the 4 that onResult sets in single-stage mode, ends
                // the run.
                default: {
                    this.wakeWaiters();
                    break;
                }
            }
        }
        catch (Exception ex) {
            this.wakeWaiters();
        }
    }

    /**
     * Suspends and drops the current worker, then reports the result with the cancel flag set.
     */
    private void abort() {
        this.cancelled = true;
        if (this.worker != null) {
            this.worker.suspend();
            this.worker = null;
        }
        this.wakeWaiters();
    }

    public final void cancel() {
        synchronized (this.lock) {
            this.abort();
        }
    }

    /**
     * Called after each stage. It adds that stage's counts to the totals and makes the media store
     * finish its scan. A single-stage run jumps to state 4, so the advance that follows ends it.
     */
    public final void onResult(final Object result, final int read, final int total, final boolean isFinal) {
        this.bytesRead += read;
        this.totalBytes += total;

        final MediaStore mediaStore = (MediaStore)ObjectCache.get(2);
        mediaStore.finishScan();

        if (this.mode != -1) {
            this.state = 4;
        }
        this.advance();
    }

    private void wakeWaiters() {
        synchronized (this.lock) {
            this.notifyListener();
            // Wakes one thread waiting on the lock, if there is one; the monitor is reentrant, so
            // calling this from inside the lock works.
            this.lock.notify();
        }
    }

    public final void onDone() {
    }

    public final void dispose(final boolean b) {
        this.abort();
    }

    public static void runImport(final Importer importer) {
        importer.finish();
    }
}
