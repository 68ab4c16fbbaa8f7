/*
 * Drives music downloads for the UI: a string-keyed setField dispatcher starts single downloads,
 * aborts active ones, and offers to resume downloads left pending in the library's downloads tree.
 * Starting a download writes a history entry and a download record, then registers the task and
 * this controller as listener with ConnectionManager, whose item callbacks refresh the
 * now-downloading menu entry and queue finished titles for a combined popup. Resuming walks the
 * stored download records on a low-priority thread, rebuilds a track node from each and feeds it
 * back through the startDownload path. The started flag links pauseAll and resumePendingDownloads
 * so that a resume runs once until the next pause.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class DownloadController extends AbstractRequestHandler implements ItemEventListener
{
    /*
     * Entries ("category - title") of finished downloads that have not
     * yet been shown to the user.
     */
    private Vector /* String */ pendingNotifications = new Vector(); 
    /**
     * Set by resumePendingDownloads and cleared only by pauseAll; while true, further resume
     * requests return at once.
     */
    private boolean started = false;

    public DownloadController(ViewManager initialUi) {
        super(initialUi);
    }
    
    public void bindData(String screen, PageStack source, PopupMenu videoManager, boolean setFocus) {
    }

    /**
     * Dispatches on the path string; unknown paths are ignored. The value argument is read only
     * for startDownload (a Vector of parameters) and pauseDownloads (an optional Boolean).
     */
    public void setField(String path, Object value, PageTransition source) {
        if ("checkForPending".equals(path)) {
            checkPending(false);
        }
        else if ("firstTimeCheckForPending".equals(path)) {
            // The first-time variant also leads to the startupActionDone property being cleared,
            // either right away when nothing is pending or through the dialog's actions.
            checkPending(true);
        }
        else if ("event://browserGoingOnline".equals(path) ||
                path.startsWith("startPending"))
        {
            // The resume is attempted before the flag is cleared, and resumePendingDownloads skips
            // it if a resume is already marked as started.
            resumePendingDownloads();
            // The part after the first '|' names an owner property to clear; for example
            // "startPending|startupActionDone" yields two parts and clears startupActionDone,
            // while a bare "startPending" yields one part and clears nothing.
            Vector urlComponents = Utils.splitTrimmed(path, '|');
            if (urlComponents.size() > 1) {
                String actionFlag = (String) urlComponents.elementAt(1);
                this.owner.clearProperty(actionFlag, null);
            }
        }
        else if ("startDownload".equals(path)) {
            Vector parts = (Vector) value;
            if (parts != null && parts.size() > 0) {
                // Null or empty vectors are dropped; startDownload reads four elements, so a
                // caller must supply at least that many.
                startDownload(parts);
            }
        }
        else if ("pauseDownloads".equals(path)) {
            // A null value means abort only, without the second pass in pauseAll.
            if (value != null) {
                pauseAll(((Boolean) value).booleanValue());
            }
            else {
                pauseAll(false);
            }
        }
        else if ("event://appExit".equals(path)) {
            // On exit the second pass over the remaining requests also runs.
            pauseAll(true);
        }
    }

    /*
     * Pauses all active downloads. When justPause is true (on exit),
     * the downloads are also joined afterwards.
     */
    private void pauseAll(boolean justPause)
    {
        
        // Pending downloads may be resumed again
        started = false;

        // Fetched before restoreListeners is called; each request in this Vector is aborted below.
        Vector reqs = ConnectionManager.getInstance().getActiveFileRequests();
        ConnectionManager.getInstance().restoreListeners();
        
        for (Enumeration e = reqs.elements(); e.hasMoreElements();) {
            FileDownloader req = (DownloadOperation) e.nextElement();
            new StringBuffer().append("Pausing download: ").append(req.url).toString();
            req.abortNow();
        }

        // Callers passing false stop here, so the nextDownloadId pass below is reached only on the
        // appExit path or an explicit true.
        if (justPause == false) {
            return;
        }

        // The active list is fetched again, so only requests still registered after the aborts are
        // visited.
        for (Enumeration e = ConnectionManager.getInstance().getActiveFileRequests().elements();
                e.hasMoreElements();) {
            DownloadOperation task = (DownloadOperation) e.nextElement();
            new StringBuffer().append("Joining download: ").append(task.url).toString();
            task.nextDownloadId();
        }
        
        new StringBuffer().append("#dOperations: ")
                .append(ConnectionManager.getInstance().getActiveFileRequests().size())
                .append(" #reqQueue: ")
                .append(((ConnectionManager) ObjectCache.get(1)).pendingTasks.size())
                .append(" #processQueue: ")
                .append(((ConnectionManager) ObjectCache.get(1)).activeTasks.size()).toString();
    }

    /**
     * <p>
     * Restarts all pending downloads on a background thread.
     * Does nothing while a previous resume is still marked as started.
     * </p>
     */
    private void resumePendingDownloads()
    {
        // The flag stays set after the thread ends, so only pauseAll allows another resume.
        if (started) {
            return;
        }

        started = true;

        // Create thread for resuming pending downloads
        Thread actionThread = new Thread() {
            public void run() {

                // Run this thread with lowered priority
                setPriority(3);

                MusicLibrary store = MusicLibrary.getInstance();
                MediaNode tree = store.getDownloads();
                Enumeration dwnItems = tree.childrenEnumeration();
                MediaNode dwnItem;
                while (dwnItems.hasMoreElements()) {
                    dwnItem = (MediaNode) dwnItems.nextElement();

                    int status = dwnItem.getInteger(65556)
                                                    .intValue();
                    // Records whose attribute 65556 is zero or below are skipped here;
                    // countPending removes such records from the store.
                    if (status > 0) {
                        restartDownload(dwnItem);
                        // Yields after each restart so other threads, including the newly
                        // registered tasks, can run between restarts.
                        Thread.yield();
                    }
                }
            }
        };
        actionThread.start();
    }

    private void checkPending(boolean checkIfTriedBefore)
    {
        String downloadNotify = LocaleResources.getString(87);
        String yesLabel = LocaleResources.getString(28);
        String noLabel = LocaleResources.getString(21);

        // countPending also removes non-pending records from the store, so this check prunes the
        // downloads tree as a side effect.
        int count = countPending();
        if (count > 0) {
            // Display ask dialog
            String msg = LocaleResources.formatString(downloadNotify,
                new String[] { new StringBuffer().append("").append(count).toString() });
            CommandForm panel = new CommandForm();
            PopupComponent dlg = panel;
            ScrollText titleMsg = panel.addNewItem(msg);
            titleMsg.setFont(UiTheme.getInstance().getFont(1, false));
            String onSucces = "rn1://downloads/startPending";
            String onCancel = null;
            // On the first-time check both buttons carry startupActionDone: Yes appends it after
            // '|' so setField clears it after resuming, and No uses it as its whole action.
            if (checkIfTriedBefore) {
                onSucces += "|startupActionDone";
                onCancel = "startupActionDone";
            }

            dlg.onProgress(yesLabel, onSucces, 11);
            dlg.onProgress(noLabel, onCancel, 13);

            DisplayManager.getInstance().appendElement(dlg);
        } else {
            if (checkIfTriedBefore) {
                // Nothing pending: clear the flag here, since no dialog will do it.
                this.owner.clearProperty("startupActionDone", null);
            }
        }
    }

    /**
     * Starts a download. The vector holds the track node, the parent title,
     * the parent id, the parent code and optionally a resumable flag.
     */
    private void startDownload(Vector parms)
    {
        // Element order must match what restartDownload builds: track, parent title, parent id,
        // and parent code as a Long.
        MediaNode track = (MediaNode) parms.elementAt(0);
        String parentTitle = (String) parms.elementAt(1);
        String parentId = (String) parms.elementAt(2);
        long parentCode = ((Long) parms.elementAt(3)).longValue();
        
        boolean addToDwn = false;
        // Optional last element: resumable flag
        if (parms.size() > 4) {
            // Any fifth or later element makes the last one the resumable flag; restartDownload
            // always passes true, other callers may omit it.
            addToDwn = ((Boolean) parms.lastElement()).booleanValue();
        }
        
        //Calculate suggested filenames.
        String[] files = null;
        try {
            files = MusicLibrary.getInstance().suggestFilenames(track);
        }
        catch (Exception e) {
            // No file names; the download is skipped below
        }
        // Without suggested filenames, whether from a null result or an exception, nothing is
        // recorded or registered.
        if (files == null) {
            return;
        }

        //Build a new download task
        DownloadOperation action = new DownloadOperation(
                parentTitle, parentId, parentCode, track, files);
        // User owns the message(s)
        action.browser = this.owner;
        action.resultSink = this.owner;
        action.resumeAllowed = addToDwn;
        action.setPriority(Thread.MAX_PRIORITY);

        // History entry first, then the download record; each skips its write when its lookup
        // already finds the track.
        saveTask(track, action);
        createDownloadRecord(track, parentTitle, parentId, parentCode);

        ConnectionManager manager = ConnectionManager.getInstance();
        // Registration comes last; the controller is added as listener on every start.
        manager.addListener(this);
        manager.registerPendingListeners(action);
    }

    /**
     * Add download request to history.
     */
    private static void saveTask(MediaNode track, DownloadOperation action)
    {
        try {
            // Looks up by the task's objectId and adds a track only if none is found; any
            // exception is swallowed.
            MediaNode histTrack = MusicLibrary.getInstance()
                     .findByKey(action.objectId);
            if (null == histTrack) {
                MusicLibrary.getInstance().addTrack(
                        action.title,
                        action.description,
                        action.artist,
                        "0",
                        track.getString(10),
                        action.targetPath,
                        action.albumPath,
                        action.flags,
                        action.objectId,
                        action.sourceType,
                        action.flags, -1);
            }
        } catch (Exception e) {
        }
    }

    private static void createDownloadRecord(MediaNode track, String parentTitle,
                                    String parentId, long parentCode)
    {
        MusicLibrary store = MusicLibrary.getInstance();
        // A record already found under the track's attribute 40 stops the write.
        if (store.findTrackByKey(track.getInteger(40).intValue()) != null) {
            // Track was already saved by previous download request
            return;
        }

        //Add download history record 
        MediaNode downloadHistNode = new MediaNode(10509);
        downloadHistNode.name = track.name;
        downloadHistNode.setAttribute(40,
                track.getAttribute(40));

        downloadHistNode.setAttribute(16,
                track.getAttribute(16));

        downloadHistNode.setAttribute(7,
                track.getAttribute(7));

        downloadHistNode.setAttribute(65538,
                track.getAttribute(35));

        downloadHistNode.setAttribute(32,
                track.getAttribute(44));

        downloadHistNode.setAttribute(10,
                track.getAttribute(10));

        downloadHistNode.setAttribute(25,
                track.getAttribute(25));

        downloadHistNode.setAttribute(24,
                parentTitle);

        downloadHistNode.setAttribute(34,
        		parentId);

        downloadHistNode.setAttribute(8, 
                new Long(parentCode));

        downloadHistNode.setAttribute(65559,
                        track.getAttribute(24));

        // A missing flag byte on the track is stored as 0.
        byte attrib = 0;
        Object v = track.getAttribute(65542);
        if (v != null) {
            attrib |= ((Byte) v).byteValue();
        }
        downloadHistNode.setAttribute(65542, new Byte(attrib));

        downloadHistNode.setAttribute(65555,
                        new Integer(-1));

        // New records start with 65556 at 2 and 65555 at -1, the values resumePendingDownloads and
        // restartDownload later test.
        downloadHistNode.setAttribute(65556, new Integer(2));
        try {
            // Save failures are ignored, and startDownload goes on to register the task.
            store.saveDownload(downloadHistNode, false);
        } catch (Exception ignore) {
        }
    }

    private void restartDownload(MediaNode nwTrack)
    {
        int trackId = nwTrack.getInteger(40).intValue();
        int status = nwTrack.getInteger(65555).intValue();
        // Only when 65555 is not -1 is the 65556 counter decremented and 65555 reset to -1, then
        // saved; for example 2 becomes 1. A fresh record from createDownloadRecord holds -1 and
        // keeps its counter.
        if (status != -1) {
            int fgFlags = nwTrack.getInteger(65556)
                                     .intValue();
            nwTrack.setAttribute(65556, 
                    new Integer(--fgFlags));

            nwTrack.setAttribute(65555, new Integer(-1));
            MusicLibrary.getInstance().saveDownload(nwTrack, true);
        }

        // Create new track node with the stored details
        MediaNode trackNode = new MediaNode(10503);
        trackNode.setAttribute(40, new Integer(trackId));
        trackNode.name = nwTrack.name;
        trackNode.setAttribute(7, nwTrack.getString(7));
        trackNode.setAttribute(35, nwTrack.getInteger(65538));
        trackNode.setAttribute(44, nwTrack.getString(32));
        trackNode.setAttribute(10, nwTrack.getString(10));
        trackNode.setAttribute(25, nwTrack.getString(25));
        trackNode.setAttribute(16, nwTrack.getInteger(16));
        trackNode.setAttribute(24, nwTrack.getString(65559));
        
        // Only bit 4 of the stored flag byte is carried to the new node; other bits are dropped.
        // The cast needs the record to hold this attribute, which createDownloadRecord always
        // writes.
        byte attrib = ((Byte) nwTrack.getAttribute(65542)).byteValue();
        if ((attrib & 4) != 0) {
            trackNode.setAttribute(65542, new Byte((byte) 4));
        } else {
            trackNode.setAttribute(65542, null);
        }

        // Parameters go in the order startDownload reads; element 3 is the stored Long parent
        // code.
        Vector parms = new Vector(4);
        parms.insertElementAt(trackNode, 0);
        parms.insertElementAt(nwTrack.getString(24), 1);
        parms.insertElementAt(nwTrack.getString(34), 2);
        parms.insertElementAt(nwTrack.getAttribute(8), 3);
        // Set resumable flag
        parms.addElement(new Boolean(true));
        // Runs through the normal startDownload path on the resume thread, which is the only
        // caller shown.
        setField("startDownload", parms, null);
    }

    /**
     * Auxiliary function that counts all pending downloads
     */
    private static int countPending()
    {
        // Check if there are any pending download requests
        MusicLibrary store = MusicLibrary.getInstance();
        MediaNode downloadNode = store.getDownloads();
        Enumeration downloads = downloadNode.childrenEnumeration();

        int count = 0;
        MediaNode nwTrack;
        while (downloads.hasMoreElements()) {
            nwTrack = (MediaNode) downloads.nextElement();
            // A positive 65556 counts as pending; anything else is removed from the store during
            // the walk.
            if (nwTrack.getInteger(65556)
                       .intValue() > 0) {
                // Pending download
                int trackId = nwTrack.getInteger(40)
                                     .intValue();
                new StringBuffer().append("Pending download found. Track id=").append(trackId).toString();
                count++;
            } 
            else {
                // Not pending: drop it from the downloads
                store.removeDownloadEntry(nwTrack);
            }
        }
        return count;
    }

    /*
     * Called when download status of individual files changes
     */
    public void onItemChanged(final FileDownloader task)
    {
        // Work is posted through the owner's callOnUi; the task argument is not read.
        owner.callOnUi(new Runnable() {
            public void run() {

                // Refresh the now-downloading menu entry for the current screen
                String currPath = null;
                PageStack page = owner.content;
                if (page != null) {
                    currPath = page.getTitle();
                }
                DownloadController.updateNowDownloadingState(currPath);

                // With the check flag, the popup shows only when more than one title is queued and
                // exactly one download remains active.
                if (shouldShowNotification(true)) {
                    // Show combined popup
                    CommandForm dlg = new CommandForm();
                    ScrollText msg = dlg.addNewItem(LocaleResources.getString(3));
                    msg.setFont(UiTheme.getInstance().getFont(1, true));

                    // Reading and clearing under the same lock that onItemRemoved uses keeps a
                    // title added during the copy from being cleared unseen.
                    synchronized (pendingNotifications) {
                        // Append other pending alerts
                        Enumeration e = pendingNotifications.elements();
                        while (e.hasMoreElements()) {
                            dlg.addNewItem((String) e.nextElement());
                        }

                        pendingNotifications.removeAllElements();
                    }
                                                               
                    dlg.onProgress(LocaleResources.getString(28), null, 11);
                    
                    DisplayManager.getInstance().appendElement(dlg);
                }
            }
        });
    }

    /* 
     * Called when a new download task is registered with ConnectionManager.
     */
    public void onItemAdded(FileDownloader task)
    {
        // Refresh the now-downloading menu entry for the current screen
        String currPath = null;
        PageStack page = this.owner.content;
        if (page != null) {
            currPath = page.getTitle();
        }
        DownloadController.updateNowDownloadingState(currPath);
    }

    /*
     * Called when an item is removed from ConnectionManager.
     */
    public void onItemRemoved(FileDownloader task)
    {
        DownloadOperation downloadTask = (DownloadOperation) task;
        // Queues the title whenever the setting is on, without the active-count check;
        // onItemChanged later shows the queue.
        if (shouldShowNotification(false)) {
            // Append each item to the list
            synchronized (pendingNotifications) {
                pendingNotifications.addElement(
                        new StringBuffer().append(downloadTask.description)
                        .append(" - ")
                        .append(downloadTask.title).toString());
            }
        }
    }

    /*
     * Tests for both, user setting and current state of download
     */
    private boolean shouldShowNotification(boolean checkActive)
    {
        // The setting is compared case-insensitively, so "TRUE" also enables it.
        boolean isNotificationOn = AppConfig.getInstance().get("download.show.notification")
                .equalsIgnoreCase("true");
        if (isNotificationOn == false) {
            return false;
        } else if (checkActive == false) {
            return true;
        }

        // Display item list when more than one notification is pending
        // and exactly one download is active.
        Vector downloads = ConnectionManager.getInstance().getActiveFileRequests();
        boolean result = false;
        synchronized (pendingNotifications) {
            result = pendingNotifications.size() > 1;
        }
        // For example two queued titles and one active request give true; one queued title, or two
        // active requests, give false.
        if (!result || downloads.size() != 1) {
            return false;
        }

        return true;
    }

    public static boolean isDownloadActive(MediaNode track)
    {
        // Returns true whenever the library finds a track under attribute 40, whatever the state
        // of its transfer.
        int id = track.getInteger(40).intValue();
        MusicLibrary lib = MusicLibrary.getInstance();
        if (lib.findTrackByKey(id) == null) {
            return false;
        } else {
            return true;
        }
    }

    /*
     * While downloads are active, the now-downloading menu entry is
     * enabled only on the now-downloading screen.
     */
    public static void updateNowDownloadingState(String activeScreen)
    {
        Vector downloads = ConnectionManager.getInstance().getActiveFileRequests();
        // No active requests: the entry is always enabled.
        if (downloads == null || downloads.size() <= 0) {
            // Enable original label
            MenuEntry currEntry = LocaleResources.getMenuItem(9);
            currEntry.enabled = true;
            return;
        }

        MenuEntry currEntry = LocaleResources.getMenuItem(9);
        // A null screen never matches, so the entry is disabled.
        if (!"rn1://localLib/nowDownloading".equals(activeScreen)) {
            currEntry.enabled = false;
            return;
        }
        currEntry.enabled = true;
    }
}
