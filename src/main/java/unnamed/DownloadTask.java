/*
 * Runs one queued download as a state machine. step() calls runDownload from IDLE or ERROR, turns
 * any thrown exception into a failure code, then moves to DONE, ERROR, PAUSED or WAIT and returns
 * whether attempts remain. Each transfer is handed to the ConnectionManager, and the step thread
 * blocks on completionLatch until a callback (onComplete, onFailure or onResult) releases it. The
 * callbacks pass errors back through pendingError and byte counts through currentBytes. After each
 * file, a result code is sent by requesting that file's report URL with the code appended, and
 * completedMask records which files were reported. cancel and pause set volatile flags and close
 * the current connection so the blocked step() can unwind.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;

/*
 * Processes a download queue task and keeps track of its state.
 */
public final class DownloadTask
        implements LoadListener, DownloadListener {

    /**
     * Queue store holding this request. It is checked with contains/getItem before anything is
     * stored, so a download deleted meanwhile is not written back.
     */
    public DownloadManager2 queue;
    /**
     * Bytes of finished files plus the temp file, recomputed from disk at the start of every
     * runDownload. currentBytes is added to it after each transfer.
     */
    public long downloadedBytes = 0;
    /**
     * Bytes of the transfer in progress, set by onTime or writeStream. It is folded into
     * downloadedBytes and reset to 0 once startConnection returns.
     */
    private long currentBytes = 0;
    private String currentName; // URL of the current file
    private String pathHint; // file path of the overall download
    private String[] filePaths; // files to download
    private String tempFilePath; // temporary download file
    /**
     * Bit set built in the constructor, passed to the media store, and tested by
     * isExternalStorage, isPersistent and isStreaming.
     */
    private int flags;
    /**
     * May be null; every use checks it first.
     */
    public DownloadManager2 listener;
    /**
     * retryCount goes up by one per attempt in runDownload, and step() keeps the task alive while
     * it is below maxRetries. Entering DONE or WAIT, or a non-retryable failure, sets it to
     * maxRetries. onError and onStream decrement it to grant an extra attempt.
     */
    private int maxRetries = 3;
    private int retryCount = 0;
    /**
     * Request in flight, closed by cancel or pause. It is cleared by clearConnection and by
     * writeStream.
     */
    private volatile HttpRequest currentConnection;
    /**
     * Set by callbacks before they release the latch, then rethrown by startConnection on the
     * waiting thread.
     */
    private volatile Exception pendingError;
    /**
     * Set by resume(). step() copies and clears it, so only the next attempt counts as a resume.
     */
    private boolean resumed = false;
    /**
     * Once cleared, every later DownloadTask3 is created without resume.
     */
    private boolean resumeAllowed = true; // no resume after HTTP 416

    public int state = STATE_IDLE;
    /**
     * Both flags are set by cancel and pause. hardCancel true leads step() to WAIT, which deletes
     * files; false leads to PAUSED and keeps the parts.
     */
    private volatile boolean cancelled = false;
    private volatile boolean hardCancel = false;
    /**
     * While true, onComplete skips writing to the temp file and onFailure keeps the original
     * error.
     */
    private boolean fromLocal = false; // result report request, no data to write
    /**
     * Set when a wbxml stream arrives while the manager reports state 3. It suppresses the
     * per-file result report in downloadFile.
     */
    private boolean wbxmlRetry;
    /**
     * Bit i is set once file i's result was sent; for example, files 0 and 2 reported gives 5.
     * lastMask is the value last persisted, so persistMask writes only on change.
     */
    private int completedMask; // bit mask of reported files
    private int lastMask;

    // Semaphore for synchronous calls
    // to ConnectionManager.enqueue()
    private Semaphore completionLatch = new Semaphore();

    public DownloadState request;

    /**
     * Example: a hidden request with flags 0 and only isOmaDrm1 true gives 32|0x200|0x40 = 0x260
     * (608).
     */
    public DownloadTask(DownloadState request) {
        this.request = request;
        this.request.validate();

        flags = 32 | request.flags;

        // Media type attributes
        if (request.hidden) {
            flags |= 0x200;
        } else {
            flags |= 0x800;
        }

        if (request.isMradea())
            flags |= 0x100;

        if (request.isOmaDrm1())
            flags |= 0x40;

        if (request.isOmaDrm2())
            flags |= 0x2000;

        // File paths share indexes with getUrls and getNextUrls in runDownload.
        filePaths = request.getFileNames();
        pathHint = request.getFileName();
        tempFilePath = request.getTempName();
        // Restored from the stored item, so files reported in an earlier run are not reported
        // again.
        completedMask = request.fileCount;
        lastMask = completedMask;
    }

    /*
     * Processes the download task
     *
     * @return {@code true} if the task is to continue
     */
    public final boolean step() {
        // -1 means no failure.
        int failureCode = -1;
        int httpStatus = -1;
        // Captured before resumed is cleared, so a resume affects only this attempt.
        boolean wasResumed = resumed;

        try {
            // Run the download
            switch (state) {
            case STATE_IDLE: // initial download start
                resumed = false;
                runDownload(wasResumed);
                break;
            case STATE_ERROR: // retry after an error
                resumed = false;
                runDownload(wasResumed);
                break;
            // Any other state means a run is in progress or finished. The exception is caught
            // below and reported as a failure.
            default:
                throw new ErrorCodeException(
                        70001,
                        "Wrong download start state");
            }
        } catch (HttpErrorException e) {
            failureCode = e.errorCode;
            // 100002 is the code onStream throws for a rejected content type; it is mapped to the
            // general code 70001.
            if (failureCode == 100002) {
                failureCode = 70001;
            }
            httpStatus = e.httpStatus;
        } catch (ConnectionNotFoundException e) {
            // Code 1 when the connection could not be opened.
            failureCode = 1;
        } catch (java.io.IOException e) {
            // Any other IOException becomes 100001, the only code that is retried silently.
            failureCode = 100001;
        } catch (Exception e) {
            failureCode = 70001;
        }

        try {
            // Checked first, so an error thrown while cancelled is not reported as a failure.
            if (cancelled) {
                if (hardCancel) {
                    setState(STATE_WAIT); // remove broken file
                } else {
                    setState(STATE_PAUSED);
                }
            } else if (failureCode > -1) {
                /* Download failed */
                if ((failureCode == 100001)
                        && retryCount >= maxRetries) {
                    failureCode = 70001;
                }

                // Trigger the download failure notification
                // and don't retry the download
                if (failureCode != 100001) {
                    retryCount = maxRetries;
                    notifyFailure(failureCode, httpStatus);
                }
                setState(STATE_ERROR);
            } else {
                setState(STATE_DONE);
            }
        } catch (Exception e) {
            retryCount = maxRetries;
            notifyFailure(70001, -1);
        }

        return retryCount < maxRetries;
    }

    /*
     * Deletes the downloaded files or their parts
     */
    private void deleteTempFiles() {
        // For each file, deletes the complete file, or else its part file named by
        // DownloadTask3.partPathOf. Errors are ignored per file so the rest are still tried.
        for (int i = 0; i < filePaths.length; i++) {
            try {
                String path = filePaths[i];
                String pathPart = DownloadTask3.partPathOf(path);
                if (FileUtil.exists(path)) {
                    FileUtil.deleteAndGetSize(path);
                } else if (FileUtil.exists(pathPart)) {
                    FileUtil.deleteAndGetSize(pathPart);
                }
            } catch (Exception e) {
                // we could at least try
                ;
            }
        }
    }

    /**
     * Re-adds the request only while the queue still holds its id, so a removed download is not
     * re-created.
     */
    private void updateQueue() {
        // Store the latest state
        if (queue.contains(request.downloadId)) {
            queue.addItem(request);
        }
    }

    /**
     * Writes the media record for the finished download. With no track for the id, it creates one
     * and applies the sync store's attribute and setting values only when they are nonzero.
     * Otherwise it rewrites the existing record under its recordId and restores the request's own
     * values unless the sync store holds them.
     */
    private void saveRecords() {
        SyncManager sync =
            (SyncManager) ObjectCache.get(8);
        MediaStore media =
            (MediaStore) ObjectCache.get(2);

        long ts = System.currentTimeMillis();
        int downloadId = request.downloadId;
        ItemData track = media.getTrackById(downloadId);

        String name = request.name;
        String contentType = request.contentType;
        String mimeType  = request.mimeType;

        // Defaults from the request; they are replaced by sync values only on the create path.
        byte attributes = request.priority;
        byte settings = request.state;

        if (track == null) {
            attributes = sync.getAttributeValue(downloadId, attributes,
                    request.totalBytes);
            settings = sync.getSettingValue(request.startType, settings,
                    request.doneBytes);

            track = media.createTrack(name, contentType,
                    mimeType, request.description, pathHint,
                    tempFilePath, flags, downloadId,
                    request.startType, request.parentId,
                    request.errorCode, downloadedBytes);

            if (attributes != 0) {
                track.mode = attributes;
                media.setTrackTime(track, ts);
            }

            if (settings != 0) {
                ItemRecord album = media.getAlbumOf(track);
                album.flags = settings;
                media.setAlbumTime(album, ts);
            }
            return;
        }

        // The old files are removed only when the old track had bit 0x100 and the new flags carry
        // none of 0x100, 0x2000 or 0x40. Deletion errors are ignored.
        if (((track.flags & 0x100) != 0)
                && ((flags & 0x100) == 0)
                && ((flags & 0x2000) == 0)
                && ((flags & 0x40) == 0)) {
            try {
                // Also delete any previous files
                media.deleteTrackFiles(track);
            } catch (java.io.IOException e) {
                ;
            }
        }

        media.createTrackWithId(track.recordId, name, contentType,
                mimeType, request.description, pathHint,
                tempFilePath, flags, downloadId,
                request.startType, request.parentId,
                request.errorCode, downloadedBytes);

        // Restore attributes & settings
        if (!sync.isAttributeStored(downloadId)) {
            track.mode = attributes;
            media.setTrackTime(track, ts);
        }

        int groupId = request.startType;

        if (!sync.isSettingStored(groupId)) {
            ItemRecord album = media.getAlbumByParentId(groupId);
            album.flags = settings;
            media.setAlbumTime(album, ts);
        }
    }

    /*
     * Adds the track to the playlist of its download slot, at the
     * position given by the ordered segment list if there is one.
     */
    private void updateIndexPositions() {
        // Looks up the playlist with media.getTrackById and saves it with media.savePlaylist.
        MediaStore media =
            (MediaStore) ObjectCache.get(2);

        /* Load the playlist for the download slot */
        ItemList items;
        // No playlist for this slot means there is nothing to update.
        if ((items = media.findPlaylistBySlot(request.segmentCount,
                request.progress)) == null) {
            return;
        }

        int downloadId = request.downloadId;

        // Collect the existing entries, stop if the track is listed
        ItemList loaded = media.loadPlaylistItems(items);
        Hashtable<Integer, ItemData> existing
                = new Hashtable<Integer, ItemData>(loaded.getSize());

        // Maps existing entries by id and returns early when the track is already listed, so it is
        // never added twice.
        for (int i = 0; i < loaded.getSize(); i++) {
            ItemData track = loaded.getTrack(i);
            int id = track.id;
            existing.put(new Integer(id),  track);

            if (id == downloadId) {
                return;
            }
        }

        ItemData track = media.getTrackById(downloadId);
        int[] predecessors = request.segments;
        if (predecessors == null) {
            // No ordered download queue, just append
            items.add(track);
        } else {
            // Keeps the segment order but only ids already in the playlist plus this track. The
            // track's index there is its insert position. Example: segments {4,7,9} with 4 and 9
            // listed and track 7 gives group [4,7,9] and pos 1, after 4.
            Vector<Integer> group =
                new Vector<Integer>(predecessors.length);
            for (int i = 0; i < predecessors.length; i++) {
                Integer key = new Integer(predecessors[i]);
                ItemData pred = existing.get(key);
                if ((pred != null) || (predecessors[i] == downloadId)) {
                    group.addElement(key);
                }
            }

            int pos = group.indexOf(new Integer(downloadId));
            items.insert(track, pos);
        }
        media.savePlaylist(items);
    }

    /**
     * Copies completedMask into the stored item's fileCount only when it changed. If the item is
     * gone, nothing is stored, but lastMask still advances.
     */
    private void persistMask() {
        if (completedMask == lastMask) {
            return;
        }

        DownloadState desc =
                queue.getItem(request.downloadId);

        if (desc != null) {
            desc.fileCount = completedMask;
            queue.storeItem(desc, true);
        }
        lastMask = completedMask;
    }

    /*
     * Starts the download, downloads all missing files sequentially.
     * The data download waits for the current download to finish
     */
    private void runDownload(boolean resumed)
            throws Exception {
        // The three arrays are indexed alike. thumbnails[ix] is the URL that markPartDone appends
        // the result code to.
        String[] urls = request.getUrls();
        boolean[] done = new boolean[urls.length];
        String[] thumbnails = request.getNextUrls();

        boolean checkDescriptor = false;
        boolean allDone = true;

        // Increase the retry count where appropriate
        if (!resumed || (retryCount == 0)) {
            // continue with retries on resume
            retryCount++;
        }

        // Returns early if a cancel arrived before the run started.
        setState(STATE_START);
        if (cancelled) {
            return;
        }

        long size;

        // Initialize the total number of bytes already complete
        downloadedBytes = 0L;

        // An existing temp file adds its size. A missing one (negative size) marks the descriptor
        // for fetching again below.
        if (StringUtil.isNotEmpty(request.getDecodedName()) &&
                StringUtil.isNotEmpty(tempFilePath)) {
            if ((size = FileUtil.sizeOf(tempFilePath)) >= 0) {
                downloadedBytes += size;
            } else {
                checkDescriptor = true;
            }
        }

        // Determine the total number of bytes already complete
        for (int ix = 0; ix < done.length; ix++) {
            if ((size = FileUtil.sizeOf(filePaths[ix])) >= 0L) {
                done[ix] = true;
                downloadedBytes += size;
            } else {
                done[ix] = false;
                allDone = false;
            }
        }

        // Fill file status from mask and avoid
        // duplicate calls for completed files
        for (int ix = 0; ix < done.length; ix++) {
            boolean maskedDone = ((completedMask & (1 << ix)) != 0);
            if (done[ix] && !maskedDone) {
                // Report the already complete file
                markPartDone(ix, thumbnails[ix], 899);
            }
        }

        // Failures of the descriptor fetch are ignored so the file downloads still run.
        if (checkDescriptor) {
            try {
                // Fetch the descriptor again
                fetchDescriptor(request.getDecodedName());
            } catch (Exception e) {
                ;
            }
        }

        // return on pause or cancel
        if (cancelled) {
            return;
        }

        // When every file exists, it returns without the final progress call or the delay.
        if (allDone) {
            return;
        }

        // Check free space for the remaining bytes
        long freeSize = request.getTotalSize() - downloadedBytes;
        if (!hasSpace(freeSize)) {
            queue.pause(false);
            FontManager.putCache("SPACE_AVAILABLE",
                    Boolean.valueOf(true));
            FontManager.putCache("TRACK_NAME", request.name);
            return;
        }

        // Reset space available cache entries
        FontManager.putCache("SPACE_AVAILABLE",
                Boolean.FALSE);
        FontManager.putCache("TRACK_NAME", null);

        // Downloads missing files in index order. An exception from downloadFile ends the loop and
        // reaches step().
        for (int ix = 0; ix < urls.length; ix++) {
            if (done[ix]) {
                continue;
            }

            downloadFile(ix, urls[ix], filePaths[ix],
                    thumbnails[ix], resumed);
            if (cancelled) {
                return;
            }
        }

        // Final progress reports completed equal to expected.
        notifyProgress(downloadedBytes, downloadedBytes);
        // Downloads flagged 0x40 or 0x2000 wait the configured delay before finishing.
        if (isPersistent() || isStreaming()) {
            waitDelay();
        }
    }

    /**
     * Returns true when the value from StringUtil.getElapsedTime exceeds length. Otherwise it
     * returns true only if the cleanup manager and ayce support are on, store mode is off, and the
     * scorer's budget covers the shortfall. Example: 100 against 150 gives a shortfall of 50, so
     * it needs select(50) >= 50.
     */
    private static boolean hasSpace(long length) {
        long freeSpace = StringUtil.getElapsedTime();
        long available = freeSpace - length;
        if (available <= 0) {
            boolean bg_mgr =
                AppConfig.getInstance().getBoolean("enable.cleanup.manager", false);
            boolean is_ayce =
                AppConfig.getInstance().getBoolean("ayce.support", false);
            boolean store_mode = AppConfig.getInstance().getBoolean("mode.store", false);

            if (!bg_mgr || !is_ayce || store_mode) {
                return false;
            }

            RecencyScorer scorer = RecencyScorer.getInstance();
            long budget = scorer.select(
                    Math.abs(freeSpace - length));
            if (budget >= Math.abs(freeSpace - length)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /*
     * Downloads the file to a temporary name
     *
     * @param url the url to fetch
     */
    private void fetchDescriptor(String url)
            throws Exception {
        ResponseCache cache =
            (ResponseCache) ObjectCache.get(3);
        ResourceRequest resource = new ResourceRequest(
                url, this, cache, 8, null);

        resource.setContentType(1);
        resource.setCacheEnabled(true);

        // fromLocal false makes onComplete write the body to tempFilePath through writeStream.
        DownloadTask.this.fromLocal = false;
        currentBytes = 0L;
        // Blocks until a callback releases the latch; a pending error is rethrown here.
        DownloadTask.this.startConnection(resource, true);

        downloadedBytes += currentBytes; // count the transferred bytes
        currentBytes = 0;
    }

    /* Writes a bufferable HTTP or file stream */
    private void writeStream(InputStream is, long fileSize) {
        // The file size counts as the transferred bytes. IOException is ignored so onComplete
        // still reaches clearConnection.
        currentConnection = null;
        currentBytes = fileSize;
        try {
            FileUtil.writeStream(tempFilePath, is, fileSize, false);
        } catch (IOException e) {
            // ignored
            ;
        }
    }

    private void downloadFile(int index, String url, String fileName,
            String thumbnailUrl, boolean resumed)
            throws Exception {

        Exception error = null;

        // Resumes partial data only if this attempt is a resume and no HTTP 416 disabled resume.
        DownloadTask3 download = new DownloadTask3(url,
                this, fileName, resumed && resumeAllowed);

        // With drm.delete set to false, files flagged 0x40 or 0x2000 are written as part files.
        boolean keepdrm =
            (AppConfig.getInstance().getBoolean("drm.delete", true) == false);
        if ((isPersistent() || isStreaming()) && keepdrm) {
            // Download DRM files to part files
            download.partial = true;
        }

        try {
            currentBytes = 0;
            currentName = url;
            // Reset per file; onStream sets it during the transfer.
            wbxmlRetry = false;
            startConnection(download, true);
        } catch (Exception e) {
            error = e;
        }

        // Counted even on failure, since the bytes were received.
        downloadedBytes += currentBytes; // count the transferred bytes
        currentBytes = 0;

        // A cancelled file is not reported; PAUSED or WAIT handles it.
        if (cancelled) {
            return;
        }

        // Reports the mapped failure code unless a wbxml retry is pending, then rethrows so step()
        // records the failure. Success reports 900.
        if (error != null) {
            if (!wbxmlRetry) {
                markPartDone(index, thumbnailUrl, errorCode(error));
            }
            throw error;
        } else {
            markPartDone(index, thumbnailUrl, 900);
        }
    }

    /*
     * Enqueues the request at the ConnectionManager and optionally
     * waits until the request has been handled.
     *
     * @param connection HttpRequest to enqueue
     * @param background waits for the request to complete
     */
    private boolean startConnection(HttpRequest connection,
                boolean background)
        throws Exception {
        boolean canceled = false;
        // Report requests leave the state as it is and still go out after a cancel: the cancel
        // reports are sent from WAIT.
        if (background) {
            setState(STATE_DOWNLOAD);
            if (cancelled) {
                return true;
            }
        }

        // Clear any error from a previous download
        pendingError = null;
        currentConnection = connection;
        ConnectionManager manager = (ConnectionManager)
                ObjectCache.get(1);
        manager.enqueue(connection);
        if (!background) {
            return canceled;
        }
        // Released by clearConnection from onComplete, onFailure or onResult codes 3, 4 and 5.
        completionLatch.acquire();
        if (pendingError != null) {
            Exception e = pendingError;
            pendingError = null;
            throw e;
        }

        return canceled;
    }

    /**
     * Called once by each terminal callback; the release wakes startConnection.
     */
    private void clearConnection() {
        currentConnection = null;
        completionLatch.release();
    }

    /* Cancels the running download */
    private void closeConnection() {
        // Reads the volatile field once so a concurrent clear cannot null it between check and
        // close.
        HttpRequest connection = currentConnection;
        if (connection != null) {
            connection.close();
        }
    }

    /* Stops the current download and keeps the file parts */
    private void abortConnection() {
        // setKeepFiles(true) leaves the part files on disk so a later resume can continue them.
        HttpRequest connection = currentConnection;
        if (connection != null) {
            if (connection instanceof DownloadTask3) {
                ((DownloadTask3) connection)
                    .setKeepFiles(true);
            }
            connection.close();
        }
    }

    /*
     * Reports the result code of a file and marks the file as reported.
     *
     * @param url the url to open
     */
    private void markPartDone(int index, String url, int errorCode)
            throws Exception {
        // An empty report URL means nothing is sent and the bit stays clear.
        if (!StringUtil.isNotEmpty(url)) {
            return;
        }

        try {
            // Request the URL with the result code appended
            String pseudo = new StringBuffer()
                .append(url).append(Integer.toString(errorCode))
                .toString();

            ResourceRequest resourceRequest =
                new ResourceRequest(pseudo, null, null,
                    9, null);

            resourceRequest.setCacheEnabled(true);

            // Marks the request as a report, so onComplete writes no data.
            fromLocal = true;
            startConnection(resourceRequest, false);
            // Set once the report is enqueued, not when it is answered. An exception leaves the
            // bit clear, so the file is reported on a later attempt.
            completedMask |= 1 << index;
        } catch (Exception e) {
            ;
        }
    }

    /* Reports the result code for all files */
    private void downloadFiles(int errorCode) throws Exception {
        // Sends the code for every file, continuing past failures, then rethrows the first one.
        // setState uses it with 902 when entering WAIT.
        String[] files = request.getNextUrls();
        Exception e = null;

        for (int i = 0; i < files.length; i++) {
            try {
                markPartDone(i, files[i], errorCode);
            } catch (Exception ex) {
                if (e == null) e = ex;
            }
        }

        if (e != null) {
            throw e;
        }
    }

    /**
     * Maps an error to a report code: 100002 gives 953, other HttpErrorExceptions give 1000 plus
     * the status clamped at 0, and anything else gives 954. Example: status 404 gives 1404, and
     * status -1 gives 1000.
     */
    private static int errorCode(Exception e) {
        if (e instanceof HttpErrorException) {
            HttpErrorException httpError =
                (HttpErrorException) e;
            int errorCode = httpError.errorCode;
            int httpStatus = Math.max(
                    httpError.httpStatus, 0);

            if (errorCode == 100002) {
                return 953;
            }
            return 1000 + httpStatus; // 1000 plus the HTTP status
        }
        return 954;
    }

    /* Waits the configured delay before finishing DRM downloads */
    private void waitDelay() {
        // Enters SCHEDULED, then polls every 500 ms until download.ro.delay ms have passed,
        // returning early on cancel. A delay of 0 skips the loop.
        AppConfig config = AppConfig.getInstance();
        int delay = config.getInt("download.ro.delay", 0);
        setState(STATE_SCHEDULED);
        if (cancelled) {
            return;
        }

        long waitMillis = System.currentTimeMillis()
                + delay;

        while (System.currentTimeMillis() < waitMillis) {
            if (cancelled) {
                return;
            }
            StringUtil.sleep(500);
        }
    }

    /* Cancels the download */
    public final void cancel() {
        // Queued or paused tasks go straight to WAIT, which deletes files and reports 902. A
        // running task gets a hard cancel, and step() then enters WAIT.
        switch (state) {
            case STATE_IDLE:
            case STATE_PAUSED:
                setState(STATE_WAIT);
                break;
            case STATE_DONE:
            case STATE_WAIT:
            case STATE_ERROR:
                break;  // nothing else to do here
            default: // cancel the running download
                hardCancel = true;
                cancelled = true;
                closeConnection();
        }
    }

    /* Pauses a queued or a running download */
    public final void pause() {
        // A queued task becomes PAUSED at once. A running one is soft-cancelled with its part
        // files kept, and step() then enters PAUSED.
        switch (state) {
            case STATE_IDLE:
                setState(STATE_PAUSED); // switches
                break;
            case STATE_PAUSED:
            case STATE_DONE:
            case STATE_WAIT:
            case STATE_ERROR:
                break; // nothing else to do here
            default: // pause the current download
                hardCancel = false; // just abort the connection
                cancelled = true;
                abortConnection();
        }
    }

    /* Resumes a paused download  */
    public final void resume() {
        // Returns the task to IDLE so the next step() starts it. resumed makes that attempt reuse
        // part files and avoid counting a second retry.
        switch (state) {
            case STATE_IDLE:
            case STATE_PAUSED:
                resumed = true;
                hardCancel = false;
                cancelled = false;
                state = STATE_IDLE; // "hasn't started yet"
                break;
            default:  // not paused
                break;
        }
    }

    public final boolean isWaiting() {
        if (state == STATE_PAUSED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only IDLE and ERROR are accepted by step(); DONE and WAIT set retryCount to maxRetries,
     * ending the task.
     */
    private static final int STATE_IDLE =       0;
    private static final int STATE_START =      1;
    private static final int STATE_DOWNLOAD =   2;
    private static final int STATE_SCHEDULED =  3;
    private static final int STATE_PAUSED =     4;

    private static final int STATE_DONE =       5;
    private static final int STATE_ERROR =      6;
    private static final int STATE_WAIT =       7;

    private void setState(int state) {
        // Ignoring repeated states makes each entry's side effects run once per transition.
        if (this.state == state) {
            return;
        }

        this.state = state;
        // Persists the reported-file mask so a paused or failed task does not repeat reports
        // later.
        if (this.state == STATE_PAUSED || this.state == STATE_ERROR) {
            try {
                persistMask();
            } catch (Exception e) {
                ;
            }
        }

        Exception failure = null;
        switch (this.state) {
        case STATE_DONE:
            retryCount = maxRetries;
            try {
                saveRecords();
            } catch (Exception e) {
                failure = e;
            }
            // The queue is updated only if both the record save and the playlist update succeeded.
            try { // re-add for media queue position
                if (request.segmentCount != -1)
                    updateIndexPositions();
            } catch (Exception e) {
                if (failure == null) failure = e;
            }
            if (failure == null) {
                try { // both succeeded
                    updateQueue();
                } catch (Exception e) {
                    failure = e;
                }
            }
            break;
        case STATE_WAIT:
            retryCount = maxRetries;

            // Delete the downloaded files on abort
            if (!queue.isTerminated()) {
                deleteTempFiles();
                try {
                    updateQueue();
                } catch (Exception e) {
                    failure = e;
                }
                try { // report the cancellation
                    downloadFiles(902);
                } catch (Exception e) {
                    ;
                }
            }
            break;
        default:
            // nothing else to do here
            break;
        }

        // On failure the state is forced to ERROR without notifying the listener. The failure is
        // rethrown, with non-ErrorCodeException failures replaced by 70001.
        if (failure != null) {
            this.state = STATE_ERROR;
            if (failure instanceof ErrorCodeException) {
                throw (ErrorCodeException)failure;
            }
            throw new ErrorCodeException(70001);
        }

        // The listener gets the new state and the number of attempts left.
        if (listener != null) {
            listener.notifyTaskEvent(this, this.state,
                   maxRetries - retryCount);
        }
    }

    public final long getTotalSize() {
        return request.lastModified;
    }

    public final boolean isExternalStorage() {
        // Tests bit 0x200, which the constructor sets for hidden requests.
        return ((flags & 0x200) == 512);
    }

    private boolean isPersistent() {
        // Tests bit 0x40, which the constructor sets when isOmaDrm1 is true.
        return ((flags & 0x40) == 64);
    }

    private boolean isStreaming() {
        // Tests bit 0x2000, which the constructor sets when isOmaDrm2 is true.
        return ((flags & 0x2000) == 8192);
    }

    private void notifyProgress(long completed, long expected) {
        if (listener != null) {
            listener.notifyProgress(DownloadTask.this,
                    completed, expected);
        }
    }

    /* ConnectionManager callback */

    public final void onTime(long inc) {
        // Assigned, not added, so inc is used as the running total for the current file.
        currentBytes = inc;
        // Include the bytes in the current download file
        notifyProgress(downloadedBytes + currentBytes,
                request.getTotalSize());
    }

    public final void onError(Exception error) {
        // Stored for startConnection to rethrow; this callback does not release the latch.
        pendingError = error;

        if ((error instanceof HttpErrorException) &&
                (((HttpErrorException) error).errorCode
                        == 100001)) {
            HttpErrorException httpError =
                (HttpErrorException) error;
            // Retry without resume
            if (httpError.httpStatus == HttpConnection.HTTP_UNSUPPORTED_RANGE) {
                // HTTP 416 with code 100001 grants one extra attempt and disables resume, so the
                // next attempt restarts the file. Example: retryCount 1 becomes 0, and the next
                // runDownload raises it back to 1.
                --retryCount; // try again
                resumeAllowed = false;
            }
        }
    }

    public final void onResult(DownloadTask3 task, int code) {
        // Code 3 records a retryable error unless cancelled. Codes 4 and 5 release without an
        // error. Other codes leave the latch held.
        switch (code) {
            case 3:
                if (!cancelled) {
                    pendingError = new HttpErrorException(
                            100001);
                }
                clearConnection();
                break;
            case 4:
            case 5:
                clearConnection();
                return;
        }
    }

    public final boolean onStream(String type, InputStream is) {
        ConnectionManager manager = (ConnectionManager)
                ObjectCache.get(1);

        // Only types with the listed prefixes are accepted; anything else, including null or
        // empty, throws 100002.
        if (type == null || type.length() == 0 || !((
                type.startsWith("application/vnd.wap.wbxml") ||
                type.startsWith("application/vnd.oma") ||
                type.startsWith("application/x-binary") ||
                type.startsWith("audio")))) {
            throw new HttpErrorException(
                    100002);
        }

        // A wbxml body goes to the listener with the current URL, and Flag.OFF rejects it. When
        // the manager's state is 3, an extra attempt is granted and the file report is suppressed.
        // It returns false.
        if (type.startsWith("application/vnd.wap.wbxml")) {
            if (listener == null) {
                throw new HttpErrorException(
                        100002);
            }

            Flag status = listener.onStream(
                    DownloadTask.this, is, currentName);
            if (status == Flag.OFF) {
                throw new HttpErrorException(
                        100002);
            }

            if (manager.getState() == 3) {
                --retryCount;
                wbxmlRetry = true;
            }
            return false;
        }

        // Other accepted types resume the manager if idle and return true.
        manager.resumeIfIdle();
        return true;
    }

    public final void onComplete(ResourceRequest request,
            InputStream inputStream, long streamLength) {

        // report requests carry no data to write
        if (!fromLocal) {
            writeStream(inputStream, streamLength);
        }
        clearConnection();
    }

    public final void onFailure(ResourceRequest request, Exception error) {

        // A failed data request that was not cancelled becomes the retryable 100001. Cancelled or
        // report requests keep the original error.
        if (!cancelled && !fromLocal) {
            pendingError = new HttpErrorException(
                    100001);
        } else {
            pendingError = error;
        }
        clearConnection();
    }

    /**
     * Stores the error code in the stored item's retryCount field, only if the item still exists.
     * Errors there are ignored so the listener is still told, with the URL of the last file.
     */
    private void notifyFailure(int errorCode, int httpStatus) {
        try {
            DownloadState desc =
                    queue.getItem(request.downloadId);
            if (desc != null) {
                desc.retryCount = errorCode;
                queue.storeItem(desc,
                        true);
            } // update only if the item isn't deleted
        } catch (Exception e) {
            ;
        }
        // Report the error
        if (listener != null) {
            listener.notifyEvent(DownloadTask.this,
                    currentName, errorCode, httpStatus);
        }
    }

}
