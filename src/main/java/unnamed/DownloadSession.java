/*
 * Runs at most one background session that brings purchased tracks into the local media database.
 * launch creates the single instance under the shared lock and starts a worker thread. In mode 0
 * the worker fetches the purchased-track list, which the parser turns into a ContentNode tree
 * through the appendTrack, setField and advance callbacks; it then scans storage for matching
 * files and requests metadata for the matched ids. Mode 1 goes straight to the metadata request
 * for a caller-supplied id table. The state field steers onStreamLoaded through the list (1), scan
 * (2), metadata (3) and download (4) stages, and storeDownload writes and records each file.
 * finish reports the saved count, clears the instance and wakes any thread blocked in shutdown.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class DownloadSession implements ResultListener2, LoadListener2 {
    /**
     * The running session: launch sets it and finish clears it, both while holding lock.
     */
    private static DownloadSession instance = null;
    /**
     * Monitor for instance: launch, finish and checkCancelled synchronize on it, and shutdown
     * waits on it until finish calls notify.
     */
    private static Object lock = new Object();
    /**
     * When set, both requests read their response from the local files at purchasedTracksPath and
     * metadataFilePath instead of going over the network.
     */
    private static boolean offlineMode = false;
    private static String purchasedTracksPath = null;
    private static String metadataFilePath = null;
    /**
     * 0 starts from the purchased-track list and 1 from the supplied track table; the mode also
     * picks the flag bit stored with each track.
     */
    private int mode;
    private String purchasedTracksUrl = AppSettings.getInstance().getString("server.wap.purchasedtracks.url");
    private String metadataUrl = AppSettings.getInstance().getString("server.metadata");
    /**
     * Maps a track id (Integer) to a ContentNode for each track still to be fetched; it is filled
     * by matchFileToTrack or by the caller and pruned in processMetadata.
     */
    private Hashtable pendingTracks = new Hashtable();
    /**
     * Buckets of listed track nodes, keyed by the hashCode of their field-24 file name, so that
     * each file on disk is compared against only a few candidates.
     */
    private Hashtable tracksByHash = new Hashtable();
    /**
     * Tag table handed to MarkupParser2; execute recreates it.
     */
    private TagNames trackList = null;
    /**
     * Root and current node of the tree that the parser builds through appendTrack, setField and
     * advance.
     */
    private ContentNode firstTrack = null;
    private ContentNode lastTrack = null;
    /**
     * Stage marker read by onStreamLoaded and onLoadError: 1 list request, 2 disk scan, 3 metadata
     * request, 4 downloads.
     */
    private int state = 0;
    /**
     * Maps each running ResourceRequest to its track id; the session finishes when this table
     * becomes empty.
     */
    private Hashtable activeRequests = null;
    private boolean cancelled = false;
    /**
     * Number of tracks stored successfully, reported to the listener by finish.
     */
    private int savedCount = 0;
    private CompletionListener listener = null;
    private LabeledRequest purchasedRequest = null;
    private LabeledRequest metadataRequest = null;
    /**
     * Extension appended to listed file names and required of files found on disk.
     */
    private String fileExtension = ".dcf";
    /**
     * Database and cache directories, which scanDirectory skips.
     */
    private String rootDirPath = null;
    private String privateDirPath = null;

    /**
     * A non-null tracks table replaces the empty pendingTracks. With player.dcf.rename3gp on, the
     * extension becomes the configured one, or ".3gp" when that setting is empty; otherwise it
     * stays ".dcf".
     */
    private DownloadSession(CompletionListener completionListener, int sessionMode, Hashtable tracks) {
        this.listener = completionListener;
        this.mode = sessionMode;
        if (tracks != null) {
            this.pendingTracks = tracks;
        }
        this.rootDirPath = StorageManager.getDbPath();
        this.privateDirPath = StorageManager.getCachePath();
        if (AppSettings.getInstance().getBoolean("player.dcf.rename3gp", false)) {
            String extension = AppSettings.getInstance().getString("player.dcf.fileextension");
            if (TextUtils.isNotEmpty(extension)) {
                this.fileExtension = extension;
            } else {
                this.fileExtension = ".3gp";
            }
        }
    }

    /**
     * Sends all pending track ids as one comma-separated request body and moves to state 3; with
     * nothing pending the session ends at once. For ids 12 and 40 the body is "trackIds=12,40", in
     * the Hashtable's enumeration order.
     */
    private void requestMetadata() {
        String query;
        String partial = "";
        if (this.pendingTracks.size() == 0) {
            finish();
            return;
        }
        Enumeration keys = this.pendingTracks.keys();
        while (true) {
            // query lags partial by one step, so when the keys run out it holds the complete list.
            query = partial;
            if (!keys.hasMoreElements()) {
                break;
            }
            Integer trackId = (Integer) keys.nextElement();
            if (query.length() > 0) {
                query = new StringBuffer().append(query).append(",").append(trackId).toString();
            } else {
                query = new StringBuffer().append("trackIds=").append(trackId).toString();
            }
            partial = query;
        }
        this.state = 3;
        // Offline, the file is parsed synchronously on this thread by calling onStreamLoaded
        // directly.
        if (offlineMode) {
            InputStream inputStream = null;
            FileConnection fileConnection = null;
            try {
                fileConnection = (FileConnection) Connector.open(metadataFilePath, Connector.READ);
                inputStream = fileConnection.openInputStream();
                onStreamLoaded(null, inputStream, fileConnection.fileSize());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                FileUtil.closeQuietly(inputStream);
                FileUtil.closeQuietly(fileConnection);
            }
        } else {
            this.metadataRequest = new LabeledRequest(this.metadataUrl, this, null, 5, query.getBytes());
            // The ids travel as the request body, and the charge text is attached as the request's
            // message.
            this.metadataRequest.message = buildChargeMessage();
            this.metadataRequest.setRequestType(5);
            ConnectionManager connectionManager = (ConnectionManager) UiTheme.getMidletItem(1);
            connectionManager.submit(this.metadataRequest);
        }
    }

    /**
     * Moves to state 1 and fetches the purchased-track list, either from the offline file or
     * through the connection manager; the response arrives in onStreamLoaded.
     */
    private void requestPurchasedTracks() {
        this.firstTrack = null;
        this.state = 1;
        if (offlineMode) {
            InputStream inputStream = null;
            FileConnection fileConnection = null;
            try {
                fileConnection = (FileConnection) Connector.open(purchasedTracksPath, Connector.READ);
                inputStream = fileConnection.openInputStream();
                onStreamLoaded(null, inputStream, fileConnection.fileSize());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                FileUtil.closeQuietly(inputStream);
                FileUtil.closeQuietly(fileConnection);
            }
        } else {
            this.purchasedRequest = new LabeledRequest(this.purchasedTracksUrl, this, null, 5, null);
            this.purchasedRequest.message = buildChargeMessage();
            ConnectionManager connectionManager = (ConnectionManager) UiTheme.getMidletItem(1);
            connectionManager.submit(this.purchasedRequest);
        }
    }

    /**
     * Runs on the worker thread with a fresh tag table; a mode other than 0 or 1 does nothing and
     * leaves the session open.
     */
    private void execute() {
        this.trackList = new TagNames();
        this.firstTrack = null;
        switch (this.mode) {
            case 0:
                requestPurchasedTracks();
                return;
            case 1:
                requestMetadata();
                return;
            default:
                return;
        }
    }

    /**
     * Stops whatever is in flight at any stage; the downloads are reached through the keys of
     * activeRequests.
     */
    private void cancelRequests() {
        if (this.purchasedRequest != null) {
            this.purchasedRequest.cancel();
        }
        if (this.metadataRequest != null) {
            this.metadataRequest.cancel();
        }
        if (this.activeRequests != null) {
            Enumeration keys = this.activeRequests.keys();
            while (keys.hasMoreElements()) {
                ((ResourceRequest) keys.nextElement()).onRequest();
            }
        }
    }

    private void cancel() {
        // The flag makes the next checkCancelled on the worker end the session and unwind the
        // scan.
        this.cancelled = true;
        cancelRequests();
    }

    public static void stop() {
        shutdown(false);
    }

    /**
     * Cancels the running session and blocks until it ends. wait releases lock, so that finish,
     * which also needs lock, can run on another thread and call notify. finish clears instance, so
     * the follow-up branch runs only if instance is still set after waking; it can join the worker
     * first and then finishes the session directly. stop passes false, so it never joins.
     */
    private static void shutdown(boolean joinWorker) {
        Object monitor = lock;
        synchronized (monitor) {
            if (instance != null) {
                instance.cancel();
                try {
                    monitor.wait();
                    if (instance != null) {
                        if (joinWorker && instance.worker != null) {
                            try {
                                instance.worker.join();
                            } catch (InterruptedException unused) {
                            }
                        }
                        instance.finish();
                    }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

    public static void start(CompletionListener completionListener, Hashtable tracks) {
        launch(completionListener, 1, tracks);
    }

    public static void start(CompletionListener completionListener) {
        launch(completionListener, 0, null);
    }

    /**
     * Only one session can run at a time: a second launch while one runs throws StatusException
     * 60008 instead of replacing it.
     */
    private static void launch(CompletionListener completionListener, int sessionMode, Hashtable tracks) {
        Object monitor = lock;
        synchronized (monitor) {
            if (instance == null) {
                instance = new DownloadSession(completionListener, sessionMode, tracks);
                instance.startThread();
            } else {
                throw new StatusException(60008);
            }
        }
    }

    /**
     * Parser callback for a closing element: steps the current node back to its parent.
     */
    public final void advance() {
        this.lastTrack = this.lastTrack.parent;
    }
    private Thread worker;
    /**
     * Runs the session off the caller's thread. A RuntimeException, including the one
     * checkCancelled throws, cancels outstanding requests and finishes under lock; finish returns
     * at once if the session has already ended.
     */
    private void startThread() {
        this.worker =
                new Thread() {
                    @Override
                    public final void run() {
                        try {
                            executeSession(DownloadSession.this);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            synchronized (DownloadSession.getLock()) {
                                cancelOnWorker(DownloadSession.this);
                                finishOnWorker(DownloadSession.this);
                            }
                        }
                    }
                };
        this.worker.start();
    }

    /**
     * Parser callback for an opening element: the first node becomes the root, later nodes are
     * added under the current node, and the new node becomes current. The calls appendTrack(a),
     * appendTrack(b), advance(), appendTrack(c), advance() give a root a with children b and c.
     */
    public final void appendTrack(int type, String name) {
        ContentNode contentNode = new ContentNode(type, name, 0);
        if (this.firstTrack == null) {
            this.firstTrack = contentNode;
        } else {
            this.lastTrack.addChild(contentNode);
        }
        this.lastTrack = contentNode;
    }

    /**
     * Sets a field on the current node: field 6 is its name and field 5 its integer id, where a
     * non-numeric value throws NumberFormatException; any other field goes through setValue.
     */
    public final void setField(int field, String value) {
        if (field == 6) {
            this.lastTrack.name = value;
            return;
        }
        if (field == 5) {
            this.lastTrack.id = Integer.parseInt(value);
            return;
        }
        this.lastTrack.setValue(field, value);
    }

    /**
     * Prepares each listed track. It marks the track type 64 and drops it if its id already has a
     * history entry; otherwise it appends fileExtension to the field-24 file name, which is the
     * name that indexTracks and matchFileToTrack compare.
     */
    private void applyFileExtension(ContentNode contentNode) {
        MediaDatabase mediaDatabase = (MediaDatabase) UiTheme.getMidletItem(6);
        for (int i = 0; i < contentNode.childCount(); i++) {
            ContentNode child = contentNode.getChild(i);
            child.type = 64;
            int id = child.id;
            try {
                int entry = mediaDatabase.getHistoryEntry(id);
                if (entry >= 0) {
                    contentNode.removeChild(child);
                    // Steps back so that the child which slid into this index is not skipped.
                    i--;
                } else {
                    String fileName = child.getString(24);
                    child.setValue(24, new StringBuffer().append(fileName).append(this.fileExtension).toString());
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
    }

    /**
     * Links a file on disk to a listed track with the same name. "Song .dcf" gives the key
     * "Song.dcf", and the bucket for its hash is searched. On an exact match the track gets the
     * resolved full path in field 24 and is queued in pendingTracks, unless the database already
     * knows that path.
     */
    private void matchFileToTrack(String dirPath, String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return;
        }
        String extension = fileName.substring(dot);
        // Files with another extension, or with none, are ignored.
        if (!this.fileExtension.equals(extension)) {
            return;
        }
        String key = new StringBuffer().append(fileName.substring(0, dot).trim()).append(this.fileExtension).toString();
        Integer hash = new Integer(key.hashCode());
        MediaDatabase mediaDatabase = (MediaDatabase) UiTheme.getMidletItem(6);
        Vector bucket = (Vector) this.tracksByHash.get(hash);
        if (bucket != null) {
            int size = bucket.size();
            for (int i = size - 1; i >= 0; i--) {
                ContentNode contentNode = (ContentNode) bucket.elementAt(i);
                String name = contentNode.getString(24);
                if (name.equals(key)) {
                    String path = StorageManager.resolveSearchPath(new StringBuffer().append(dirPath).append(fileName).toString());
                    if (mediaDatabase.findTrack(path) == null) {
                        int id = contentNode.id;
                        contentNode.setValue(24, path);
                        this.pendingTracks.put(new Integer(id), contentNode);
                    }
                    // The matched node leaves its bucket even when it is not queued, so one track
                    // matches at most one file.
                    bucket.removeElement(contentNode);
                    return;
                }
            }
        }
    }

    /**
     * Called from the worker between steps: after cancel, it ends the session and throws, so the
     * recursive scan unwinds to the thread's catch.
     */
    private void checkCancelled() {
        Object monitor = lock;
        synchronized (monitor) {
            if (this.cancelled) {
                finish();
                throw new RuntimeException("operation cancelled");
            }
        }
    }

    /**
     * Walks a directory tree depth first. "/" stands for every storage root, and the database and
     * cache directories are skipped.
     */
    private void scanDirectory(String path) throws IOException {
        checkCancelled();
        if (path.equals("/")) {
            String[] storageRoots = StorageManager.getStorageRoots();
            int i = 0;
            while (true) {
                int i2 = i;
                if (i2 >= storageRoots.length) {
                    return;
                }
                scanDirectory(storageRoots[i2]);
                i = i2 + 1;
            }
        } else {
            String dirPath = FileUtils.normalizePath(path);
            if (dirPath.equals(this.rootDirPath) || dirPath.equals(this.privateDirPath)) {
                return;
            }
            FileConnection fileConnection = null;
            try {
                fileConnection = (FileConnection) Connector.open(dirPath, Connector.READ);
                Enumeration entries = fileConnection.list();
                while (entries.hasMoreElements()) {
                    checkCancelled();
                    String entry = (String) entries.nextElement();
                    // Entries ending in '/' are subdirectories; they are joined to the
                    // unnormalized path and scanned recursively.
                    if (entry.charAt(entry.length() - 1) == '/') {
                        scanDirectory(new StringBuffer().append(path).append(entry).toString());
                    } else {
                        try {
                            matchFileToTrack(dirPath, entry);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // An unreadable directory is skipped. A cancellation thrown inside the loop also
                // lands here, and this second check throws it again, so it still escapes.
                checkCancelled();
                return;
            } finally {
                FileUtil.closeQuietly(fileConnection);
            }
        }
    }

    /**
     * In state 2, files every listed track into a hash bucket by its field-24 name, then scans all
     * storage to fill pendingTracks. An empty list ends the session. Scan errors are logged, and
     * only a cancellation escapes.
     */
    private void indexTracks(ContentNode contentNode) {
        this.state = 2;
        if (contentNode.childCount() == 0) {
            finish();
            return;
        }
        for (int i = 0; i < contentNode.childCount(); i++) {
            ContentNode child = contentNode.getChild(i);
            String fileName = child.getString(24);
            Integer hash = new Integer(fileName.hashCode());
            Vector bucket = (Vector) this.tracksByHash.get(hash);
            if (bucket == null) {
                bucket = new Vector();
                this.tracksByHash.put(hash, bucket);
            }
            bucket.addElement(child);
        }
        try {
            scanDirectory("/");
        } catch (Exception e) {
            e.printStackTrace();
            checkCancelled();
        }
    }

    /**
     * Handles the parsed purchase list: the tracks under each type-42 child of the root are
     * filtered and matched on disk, and then the metadata request for the queued ids follows.
     */
    private void processParsed() {
        ContentNode contentNode = this.firstTrack;
        for (int i = 0; i < contentNode.childCount(); i++) {
            ContentNode child = contentNode.getChild(i);
            if (child.type == 42) {
                applyFileExtension(child);
                indexTracks(child);
            }
        }
        this.firstTrack = null;
        requestMetadata();
    }

    /**
     * Replaces a queued track with its fresh metadata node, carrying over the local path (field
     * 24) and the type. A node without a download URL in field 44 is removed from the queue;
     * otherwise a download request is registered in activeRequests but not yet submitted.
     */
    private void refreshTrack(ContentNode contentNode) {
        checkCancelled();
        Integer trackId = new Integer(contentNode.id);
        ContentNode queued = (ContentNode) this.pendingTracks.get(trackId);
        if (queued == null) {
            return;
        }
        String filePath = queued.getString(24);
        contentNode.type = queued.type;
        this.pendingTracks.put(trackId, contentNode);
        contentNode.setValue(24, filePath);
        String url = contentNode.getString(44);
        if (url == null) {
            this.pendingTracks.remove(trackId);
            return;
        }
        CacheLoader cacheLoader = (CacheLoader) UiTheme.getMidletItem(3);
        ResourceRequest resourceRequest = new ResourceRequest(url, this, cacheLoader, 7, null);
        resourceRequest.setRequestType(1);
        this.activeRequests.put(resourceRequest, trackId);
    }

    /**
     * In state 4, for each type-42 child, drops the pending ids the response does not list and
     * refreshes the listed tracks. Only after that are all downloads submitted, so activeRequests
     * is complete before any response can remove an entry. If there are no downloads, the session
     * ends here.
     */
    private void processMetadata() {
        ContentNode contentNode = this.firstTrack;
        this.state = 4;
        this.activeRequests = new Hashtable(this.pendingTracks.size());
        for (int i = 0; i < contentNode.childCount(); i++) {
            ContentNode child = contentNode.getChild(i);
            if (child.type == 42) {
                ContentNode tracksNode = child;
                Enumeration keys = this.pendingTracks.keys();
                while (keys.hasMoreElements()) {
                    Integer trackId = (Integer) keys.nextElement();
                    if (tracksNode.findChildById(trackId.intValue()) == null) {
                        this.pendingTracks.remove(trackId);
                    }
                }
                for (int j = 0; j < tracksNode.childCount(); j++) {
                    refreshTrack(tracksNode.getChild(j));
                }
            }
        }
        this.firstTrack = null;
        if (this.activeRequests == null || this.activeRequests.size() == 0) {
            finish();
            return;
        }
        Enumeration requests = this.activeRequests.keys();
        while (requests.hasMoreElements()) {
            ResourceRequest resourceRequest = (ResourceRequest) requests.nextElement();
            ConnectionManager connectionManager = (ConnectionManager) UiTheme.getMidletItem(1);
            connectionManager.submit(resourceRequest);
        }
    }

    /**
     * Writes one downloaded file and records the track. The request's track id and node are read
     * under this lock, which onLoadError shares. Field 40 takes the id, and buildFilePaths
     * supplies the store path as element 1.
     */
    private void storeDownload(ResourceRequest resourceRequest, InputStream inputStream, long length) {
        Integer trackId;
        ContentNode contentNode;
        ContentNode track;
        synchronized (this) {
            trackId = (Integer) this.activeRequests.get(resourceRequest);
            contentNode = (ContentNode) this.pendingTracks.get(trackId);
        }
        try {
            Integer sequenceNumber = contentNode.getInteger(35);
            contentNode.setValue(35, sequenceNumber);
            contentNode.setValue(40, trackId);
            MediaDatabase mediaDatabase = (MediaDatabase) UiTheme.getMidletItem(6);
            String[] paths = mediaDatabase.buildFilePaths(contentNode);
            String storePath = paths[1];
            // The file is written only when a path is given and nothing exists there yet. length
            // bytes are copied in 1024-byte chunks.
            if (TextUtils.isNotEmpty(storePath) && !FileUtil.fileExists(storePath)) {
                FileStore fileStore = new FileStore(storePath, 3, true);
                try {
                    fileStore.truncate(0);
                    byte[] bytes = new byte[1024];
                    int read;
                    // Copies until length bytes are in; for example, a 2500-byte body is done
                    // after reads of 1024, 1024 and 452 bytes. A stream that ends early raises
                    // IOException.
                    for (int copied = 0; copied < length; copied += read) {
                        read = inputStream.read(bytes);
                        if (read < 0) {
                            throw new IOException("unexpected end of stream");
                        }
                        fileStore.write(bytes, read, false);
                    }
                } finally {
                    fileStore.closeFile();
                }
            }
            String name = contentNode.name;
            String string = contentNode.getString(7);
            Integer integer = contentNode.getInteger(16);
            String string2 = contentNode.getString(25);
            String string3 = contentNode.getString(36);
            String string4 = contentNode.getString(10);
            String trackPath = contentNode.getString(24);
            long fileSize = FileUtil.fileSize2(trackPath);
            String trackCountText = contentNode.getString(50);
            // Stays -1 when field 50 is empty or not a number.
            int trackCount = -1;
            String string7 = contentNode.getString(11);
            String string8 = contentNode.getString(60);
            if (TextUtils.isNotEmpty(trackCountText)) {
                try {
                    trackCount = Integer.parseInt(trackCountText);
                } catch (NumberFormatException nfe) {
                }
            }
            // Bit 2048 is set on every stored track, plus 8 in mode 0 or 32 in mode 1.
            int baseFlags = contentNode.type | 2048;
            int flags;
            if (this.mode == 0) {
                flags = baseFlags | 8;
            } else {
                flags = baseFlags | 32;
            }
            // A track that already has a history entry is replaced in place; otherwise a new one
            // is created.
            int entry = mediaDatabase.getHistoryEntry(trackId.intValue());
            if (entry >= 0) {
                track = mediaDatabase.replaceTrack(entry, name, string, string2, string3, string4, trackPath, storePath, flags, trackId.intValue(), sequenceNumber.intValue(), integer.intValue(), trackCount, fileSize);
            } else {
                track = mediaDatabase.createTrack(name, string, string2, string3, string4, trackPath, storePath, flags, trackId.intValue(), sequenceNumber.intValue(), integer.intValue(), trackCount, fileSize);
            }
            long now = System.currentTimeMillis();
            // A byte-valued field 11 is copied to the track and marks it skipped at the current
            // time. Field 60 likewise marks it played, through a type-10502 node that carries the
            // track's 65538 value as its id. Values that fail to parse are ignored.
            if (string7 != null) {
                try {
                    byte parseByte = Byte.parseByte(string7);
                    track.setValue(11, new Byte(parseByte));
                    mediaDatabase.markSkipped(track, now);
                } catch (NumberFormatException nfe) {
                }
            }
            if (string8 != null) {
                try {
                    byte parseByte = Byte.parseByte(string8);
                    track.setValue(60, new Byte(parseByte));
                    ContentNode playedNode = new ContentNode(10502);
                    playedNode.id = track.getIntegerValue(65538);
                    mediaDatabase.markPlayed(playedNode, now);
                } catch (NumberFormatException nfe) {
                }
            }
            // A track is counted only when every step above succeeded; any failure is logged and
            // leaves it uncounted.
            synchronized (this) {
                this.savedCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(inputStream);
        }
        // Each finished download leaves activeRequests whether or not it was stored, and the last
        // one ends the session.
        synchronized (this) {
            this.activeRequests.remove(resourceRequest);
            if (this.activeRequests.size() == 0) {
                finish();
            }
        }
    }

    /**
     * Dispatches each response by state. In states 1 and 3 the node tree is rebuilt from the
     * stream with this session as the parser callback, and work continues with processParsed or
     * processMetadata; in state 4 a download is stored. Any exception ends the session.
     */
    @Override
    public final void onStreamLoaded(ResourceRequest resourceRequest, InputStream inputStream, long length) {
        try {
            switch (this.state) {
                case 1:
                case 3:
                    this.firstTrack = null;
                    this.lastTrack = null;
                    new MarkupParser2(this.trackList).parse(inputStream, this, null);
                    this.lastTrack = null;
                    if (this.state == 1) {
                        this.purchasedRequest = null;
                        processParsed();
                    } else if (this.state == 3) {
                        processMetadata();
                    }
                    return;
                case 4:
                    storeDownload(resourceRequest, inputStream, length);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * During downloads, a failed request is only dropped and the session ends with the last one; a
     * failure at any other stage ends the session at once.
     */
    @Override
    public final void onLoadError(ResourceRequest resourceRequest, Exception exc) {
        synchronized (this) {
            if (this.state == 4) {
                this.activeRequests.remove(resourceRequest);
                if (this.activeRequests.size() == 0) {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * The first call reports savedCount to the listener, clears instance and wakes shutdown; a
     * later call finds instance null and returns. A listener exception is logged, so the cleanup
     * still happens.
     */
    private void finish() {
        Object monitor = lock;
        synchronized (monitor) {
            if (instance == null) {
                return;
            }
            if (this.listener != null) {
                try {
                    this.listener.onComplete(this.savedCount, 0);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            instance = null;
            monitor.notify();
        }
    }

    /**
     * Builds the request message from localized string 8, a blank line, and string 9 or 10
     * depending on charge.user, which defaults to true.
     */
    private static String buildChargeMessage() {
        StringBuffer sb = new StringBuffer();
        sb.append(Localization.getString(8));
        sb.append("\n\n");
        sb.append(Localization.getString(AppSettings.getInstance().getBoolean("charge.user", true) ? 9 : 10));
        return sb.toString();
    }

    /**
     * Static bridges that give the worker thread access to the lock and to the private execute,
     * cancelRequests and finish.
     */
    public static void executeSession(DownloadSession session) {
        session.execute();
    }

    public static Object getLock() {
        return lock;
    }

    public static void cancelOnWorker(DownloadSession session) {
        session.cancelRequests();
    }

    public static void finishOnWorker(DownloadSession session) {
        session.finish();
    }

}
