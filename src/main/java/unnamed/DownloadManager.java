/*
 * Handles download requests that a browser controller routes here under the rn1: prefix, and
 * reacts to events from the inherited queue. Requests arrive through accept, which picks by label
 * between adding, starting, resuming or space-checking downloads. The space check ends by loading
 * a continuation URL, loading a cleanup URL or showing a dialog. Queue events are re-posted
 * through callSerially, and dispatchEvent then collects short completion notices in
 * pendingNotices. The notices are shown together once the queue has a single task left. Dialog
 * handlers reach the controller through the static getManager.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class DownloadManager extends DownloadQueueController implements PlayerListener2, ItemFilter2 {

    /**
     * Controller given to the constructor; every URL load and stream hand-off in this class goes
     * through it.
     */
    private BrowserController bus;
    /**
     * Strings of the form "contentType - name" gathered by queueNotice and cleared each time
     * showPendingNotices displays them.
     */
    private Vector pendingNotices;

    /**
     * Registers with the controller for the rn1: prefix, then attaches to the inherited queue both
     * as listener and as handler so this object can receive its callbacks.
     */
    public DownloadManager(BrowserController bus) {
        this.bus = bus;
        bus.addListener(this, "rn1:");
        this.pendingNotices = new Vector();
        this.queue.addListener(this);
        this.queue.setHandler(this);
    }

    public final void onMessage(String message, Object source, Object data) {
        // Only the denied message is handled here; every other message falls through to the
        // superclass handler.
        if("com.altarel.mozart.online.denied" == message) {
            this.stopIfIdle();
        }
        else {
            super.onMessage(message, source, data);
        }
    }
    
    /**
     * Calls setPaused(false) only when the queue is not already paused and still has pending work;
     * otherwise does nothing.
     */
    private void stopIfIdle() {
        DownloadManager2 q = this.queue;
        if(!q.isPaused() && q.hasPending()) {
            this.setPaused(false);
        }
    }

    public final boolean accept(BrowserController bus, ItemInfo info) {
        String args = info.label;
        Object data = info.data;
        
        // Each known label returns true after handling, and any other label reaches the final
        // false. Playlist and track-list data are cast to Vector, and downloadCheck data is cast
        // to ContinuationInfo.
        if(args.equals("rn1://downloads/startPlaylistDownload")) {
            this.addDownloads((Vector)data);
            return true;
        }
        else if(args.equals("rn1://downloads/startTrackListDownload")) {
            this.startDownloads((Vector)data);
            return true;
        }
        else if(args.startsWith("rn1://downloads/startDownload?")) {
            this.startDownload(args);
            return true;
        }
        else if(args.equals("rn1://downloads/startupCheckForDownloads")) {
            this.promptResumeDownloads(true);
            return true;
        }
        else if(args.equals("rn1://downloads/downloadCheck")) {
            this.processDownloadRequest((ContinuationInfo)data);
            return true;
        }
        return false;
    }

    private void promptResumeDownloads(boolean flag) {
        // Tasks with maxRetries at or below zero are saved back by discardIdle, and only the rest
        // count toward the prompt. For example, 5 tasks with 2 such tasks give a count of 3.
        Vector tasks = this.queue.takeAll();
        int total = tasks.size();
        int pendingCount = total - this.discardIdle(tasks);
        // No dialog is built when nothing is left to resume or the app is terminating; control
        // then drops to the direct startup action below.
        if(pendingCount > 0 && !BaseMidlet.getInstance().terminating) {
            String message = Localizer.getFormattedString(117, Integer.toString(pendingCount));
            String yesLabel = Localizer.getString(87);
            String noLabel = Localizer.getString(81);
            final Dialog dialog = getUiFactory().createDialog();
            // The flag is boxed so it can travel as the dialog's data and come back as the third
            // argument of onDialogResult.
            final Boolean flagValue = flag ? Boolean.TRUE : Boolean.FALSE;

            dialog.setMessage(message);
            dialog.addCommand(yesLabel, 4, 0);
            dialog.addCommand(noLabel, 5, 1);
            dialog.listener = new ActionHandler() {
                private final DownloadManager outer;
                {
                    this.outer = DownloadManager.this;
                }
                public final void onDialogResult(Dialog dismissScreen, int commandId, Object flag) {
                    dismissScreen.dismiss();
                    // Command id 0 only restores the downloads; the other command first calls
                    // setPaused(false) and then restores.
                    if(commandId == 0) {
                        outer.restoreDownloads();
                    }
                    else {
                        DownloadManager mgr = outer;
                        mgr.setPaused(false);
                        mgr.restoreDownloads();
                    }
                    // The startup action waits for the user's answer, so it runs after the chosen
                    // restore path.
                    if(((Boolean)flag).booleanValue()) {
                        String url = "rn1://startupActionDone";
                        DownloadManager.getManager(outer).loadUrl(url, null);
                    }
                }
            };
            // The dialog is shown through callSerially with the boxed flag as its data, not
            // directly from this method.
            BaseMidlet.getInstance().callSerially(new Runnable() {
                private final Dialog alert;
                private final Boolean data;
                {
                    this.alert = dialog;
                    this.data = flagValue;
                }
                public final void run() {
                    this.alert.showWithData(this.data);
                }
            });
            return;
        }
        // Reached when no prompt was shown; the startup action still fires when requested.
        if(flag) {
            this.bus.loadUrl("rn1://startupActionDone", null);
        }
    }

    /**
     * Collects tasks whose maxRetries is zero or negative and hands them to saveAll in one call
     * when there are any. Returns how many there were; the Vector passed in is not modified.
     */
    private int discardIdle(Vector tasks) {
        Vector retries = new Vector();
        for(Enumeration e = tasks.elements(); e.hasMoreElements(); ) {
            DownloadState d = (DownloadState)e.nextElement();
            if(d.maxRetries <= 0) {
                retries.addElement(d);
            }
        }
        if(retries.size() > 0) {
            this.queue.saveAll(retries);
        }
        return retries.size();
    }

    private void startDownload(String url) {
        // Builds the request from the full rn1 URL and runs the same space check as the
        // downloadCheck route.
        ContinuationInfo info = new ContinuationInfo(url);
        this.processDownloadRequest(info);
    }

    private void processDownloadRequest(ContinuationInfo info) {
        // Starts from the space the request needs and subtracts the size of every listed track
        // already in the store with a supported file, never going below zero. For 10000 needed and
        // stored tracks of 3000 and 8000, this gives 7000 and then 0.
        long availableSpace = info.requiredSpace;
        boolean contextFlag = info.contextFlag;
        String continuationUrl = info.url;
        String warningMessage = info.title;
        int[] trackIds = info.numbers;

        MediaStore store = (MediaStore)ObjectCache.get(2);
        for(int i = 0; i < trackIds.length; i++) {
            ItemData track = store.getTrackById(trackIds[i]);
            if(track != null) {
                String trackName = track.getName();
                if(store.isSupportedFile(trackName)) {
                    long trackSize = track.fileSize;
                    long candidate = availableSpace - trackSize;
                    availableSpace = candidate > 0L ? candidate : 0L;
                }
            }
        }

        boolean enoughSpace = hasEnoughSpace(availableSpace);
        if(!enoughSpace) {
            // Without the context flag the user only gets an error dialog, and the continuation
            // URL is never loaded.
            if(!contextFlag) {
                this.showStorageError(warningMessage);
                return;
            }
            this.queue.pause(false);
            boolean autoEvict = AppConfig.getInstance().getBoolean("enable.cleanup.manager", false);
            boolean storeMode = AppConfig.getInstance().getBoolean("mode.store", false);
            // Store mode takes priority over the cleanup setting; the continuation URL is then
            // loaded only from the dialog's handler.
            if(storeMode) {
                this.showStoreDialog(warningMessage, continuationUrl);
                return;
            }
            // With automatic cleanup enabled the continuation is loaded as is. Otherwise the title
            // is cached under TRACK_NAME and a cleanup URL built from the continuation is loaded
            // instead.
            if(autoEvict) {
                this.bus.loadUrl(continuationUrl, null);
            }
            else {
                FontManager.putCache("TRACK_NAME", warningMessage);
                String cleanupUrl = CleanupScreen2.buildLowMemoryUrl(continuationUrl);
                this.bus.loadUrl(cleanupUrl, null);
            }
            return;
        }
        // Enough space, so the request's own continuation URL is loaded.
        this.bus.loadUrl(continuationUrl, null);
    }

    /**
     * Returns true only when the value from StringUtil.getElapsedTime strictly exceeds the needed
     * space; equality counts as not enough. Otherwise it asks RecencyScorer to select the deficit,
     * but only with cleanup enabled, ayce support on and store mode off, and succeeds when at
     * least the deficit is selected. For example, 5000 against 7000 needed is a deficit of 2000,
     * so selecting 2500 returns true and 1500 returns false.
     */
    private static boolean hasEnoughSpace(long availableSpace) {
        long existingTracksSize = StringUtil.getElapsedTime();
        long remainingSpace = existingTracksSize - availableSpace;
        if(remainingSpace > 0L) {
            return true;
        }
        boolean autoEvict = AppConfig.getInstance().getBoolean("enable.cleanup.manager", false);
        boolean ayce = AppConfig.getInstance().getBoolean("ayce.support", false);
        boolean storeMode = AppConfig.getInstance().getBoolean("mode.store", false);
        if(!autoEvict || !ayce || storeMode) {
            return false;
        }

        RecencyScorer cleanupManager = RecencyScorer.getInstance();
        long deficit = Math.abs(remainingSpace);
        long freed = cleanupManager.select(deficit);
        return !(freed < deficit);
    }

    private void showStorageError(String context) {
        // Three messages and a single command; no listener is attached, so nothing continues after
        // this dialog.
        Dialog dialog = getUiFactory().createDialog();
        String message = Localizer.getFormattedString(204, context);
        String clearTracksMessage = Localizer.getString(205);
        String storeLinkMessage = Localizer.getString(206);
        dialog.addMessage(message);
        dialog.addMessage(clearTracksMessage);
        dialog.addMessage(storeLinkMessage);
        dialog.addCommand(Localizer.getString(87), 4, 0);
        dialog.show();
    }

    private void showStoreDialog(String context, String continuationUrl) {
        Dialog dialog = getUiFactory().createDialog();
        // The formatted context line is added only for a non-empty context.
        if(StringUtil.isNotEmpty(context)) {
            String message = Localizer.getFormattedString(164, context);
            dialog.addMessage(message);
        }
        String loadStoreMessage = Localizer.getString(172);
        dialog.addMessage(loadStoreMessage);
        dialog.addCommand(Localizer.getString(87), 4, 0);
        dialog.listener = new ActionHandler() {
            private final DownloadManager outer;
            {
                this.outer = DownloadManager.this;
            }
            public final void onDialogResult(Dialog dismissScreen, int commandId, Object flag) {
                dismissScreen.dismiss();
                // The data here is the continuation URL given to showWithData below, loaded only
                // after the dialog is dismissed.
                String url = (String)flag;
                DownloadManager.getManager(outer).loadUrl(url, null);
            }
        };
        dialog.showWithData(continuationUrl);
    }

    /**
     * Off unless configured. When idle, true only with at least one notice collected and exactly
     * one task left.
     */
    private boolean isNotificationEnabled(boolean idle) {
        boolean configured = AppConfig.getInstance().getBoolean("download.show.notification", false);
        if(configured) {
            if(idle) {
                DownloadManager2 q = this.queue;
                Vector all = q.getAllTasks();
                if(this.pendingNotices.size() > 0 && all.size() == 1) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    private void showPendingNotices() {
        if(this.isNotificationEnabled(true)) {
            Dialog dialog = getUiFactory().createDialog();
            // Joins the notices with a newline between each pair and none after the last. The list
            // is cleared before showing so the next batch starts empty.
            StringBuffer holder = new StringBuffer();
            int count = this.pendingNotices.size();
            for(int i = 0; i < count; i++) {
                String notice = (String)this.pendingNotices.elementAt(i);
                holder.append(notice);
                if(i < count - 1) {
                    holder.append('\n');
                }
            }
            this.pendingNotices.removeAllElements();

            String title = Localizer.getString(7);
            String okLabel = Localizer.getString(87);
            dialog.addMessage(title);
            dialog.addMessage(holder.toString());
            dialog.addCommand(okLabel, 4, 0);
            dialog.show();
        }
    }

    private void queueNotice(DownloadTask task) {
        // With idle false the check passes whenever the setting is on, regardless of how many
        // tasks remain.
        if(this.isNotificationEnabled(false)) {
            DownloadState d = task.request;
            String itemName = d.contentType + " - " + d.name;
            this.pendingNotices.addElement(itemName);
        }
    }

    /**
     * Drops events from anything other than this manager's queue. The arguments are copied into a
     * Runnable so that dispatchEvent runs later through callSerially rather than in the caller's
     * context.
     */
    public final void onEvent(final int eventType, final Flag flag, final Object data, final Object context) {
        if(context != this.queue) {
            return;
        }

        BaseMidlet.getInstance().callSerially(new Runnable() {
            private final int eventCode;
            private final Flag eventFlag;
            private final Object eventData;
            private final Object eventSource;
            private final DownloadManager outer;
            {
                this.outer = DownloadManager.this;
                this.eventCode = eventType;
                this.eventFlag = flag;
                this.eventData = data;
                this.eventSource = context;
            }
            public final void run() {
                DownloadManager.forwardEvent(this.outer, this.eventCode, this.eventFlag, this.eventData, this.eventSource);
            }
        });
    }

    private void dispatchEvent(int eventType, Flag flag, Object data) {
        // 100 is accepted and ignored, 101 carries a DownloadTask to record, and 102 shows the
        // collected notices; any other code has no effect.
        switch(eventType)
        {
            case 100:
            {
                break;
            }
            case 101:
            {
                this.queueNotice((DownloadTask)data);
                break;
            }
            case 102:
            {
                this.showPendingNotices();
                break;
            }
        }
    }

    /**
     * Hands the stream to the controller with -1 as the third argument; any exception is reported
     * as Flag.OFF instead of propagating.
     */
    public final Flag storeStream(InputStream stream, String name) {
        try {
            this.bus.loadStream(stream, name, -1);
            return Flag.ON;
        }
        catch(Exception e) {
            return Flag.OFF;
        }
    }

    /**
     * Reports through the midlet's error handler, with details holding "contentType - name" and
     * the error code as text.
     */
    public final void showFailure(DownloadTask task, int errorCode) {
        DownloadState request = task.request;
        String contentType = request.contentType;
        String contextInfo = contentType + " - " + request.name;
        ErrorCodeException error = new ErrorCodeException(errorCode);
        String[] details = new String[2];
        details[0] = contextInfo;
        details[1] = Integer.toString(errorCode);
        error.details = details;
        BaseMidlet.getInstance().onError(error);
    }

    /**
     * Static accessor the anonymous dialog handlers use to reach the controller.
     */
    public static BrowserController getManager(DownloadManager _instance) {
        return _instance.bus;
    }

    /**
     * Static bridge that lets the deferred Runnable call the private dispatchEvent.
     */
    public static void forwardEvent(DownloadManager _instance, int eventType, Flag flag, Object data, Object context) {
        _instance.dispatchEvent(eventType, flag, data);
    }

}
