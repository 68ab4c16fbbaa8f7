package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Only one session runs at a time, held in the static instance, and launch throws StatusException
 * while one is live. Mode 0 fetches the purchased list and scans storage for matching files. Mode
 * 1 fetches metadata for the tracks passed in. Both modes then download and end in finish().
 */
public final class DownloadSession implements ResultListener2, LoadListener2 {
    private static DownloadSession instance = null;
    private static Object lock = new Object();
    private static boolean offlineMode = false;
    private static String purchasedTracksPath = null;
    private static String metadataFilePath = null;
    private int mode;
    private String purchasedTracksUrl = AppSettings.getInstance().getString("server.wap.purchasedtracks.url");
    private String metadataUrl = AppSettings.getInstance().getString("server.metadata");
    private Hashtable pendingTracks = new Hashtable();
    private Hashtable tracksByHash = new Hashtable();
    private TagNames trackList = null;
    private ContentNode firstTrack = null;
    private ContentNode lastTrack = null;
    /**
     * 1 waits for the purchased list, 2 scans storage, 3 waits for metadata and 4 downloads.
     * onStreamLoaded dispatches on this value.
     */
    private int state = 0;
    /**
     * Keys are download requests and values are the track id each one fills.
     */
    private Hashtable activeRequests = null;
    private boolean cancelled = false;
    private int savedCount = 0;
    private CompletionListener listener = null;
    private LabeledRequest purchasedRequest = null;
    private LabeledRequest metadataRequest = null;
    private String fileExtension = ".dcf";
    private String rootDirPath = null;
    private String privateDirPath = null;

    private DownloadSession(CompletionListener completionListener, int i, Hashtable hashtable) {
        this.listener = completionListener;
        this.mode = i;
        if (hashtable != null) {
            // The caller's table is used as given, so the session adds and removes its entries as
            // it runs.
            this.pendingTracks = hashtable;
        }
        this.rootDirPath = StorageManager.getDbPath();
        this.privateDirPath = StorageManager.getCachePath();
        // With renaming on, the configured extension is used, or ".3gp" when that is empty.
        // Otherwise the extension stays ".dcf".
        if (AppSettings.getInstance().getBoolean("player.dcf.rename3gp", false)) {
            String string = AppSettings.getInstance().getString("player.dcf.fileextension");
            if (TextUtils.isNotEmpty(string)) {
                this.fileExtension = string;
            } else {
                this.fileExtension = ".3gp";
            }
        }
    }

    private void requestMetadata() {
        String str;
        String str2 = "";
        // When nothing was matched or passed in, completion is reported straight away.
        if (this.pendingTracks.size() == 0) {
            finish();
            return;
        }
        // Builds a query such as "trackIds=12,7,40" from the keys, in hashtable order.
        Enumeration keys = this.pendingTracks.keys();
        while (true) {
            str = str2;
            if (!keys.hasMoreElements()) {
                break;
            }
            Integer num = (Integer) keys.nextElement();
            if (str.length() > 0) {
                str = new StringBuffer().append(str).append(",").append(num).toString();
            } else {
                str = new StringBuffer().append("trackIds=").append(num).toString();
            }
            str2 = str;
        }
        // Set before the request goes out so the reply is parsed as metadata.
        this.state = 3;
        if (offlineMode) {
            InputStream inputStream = null;
            FileConnection fileConnection = null;
            try {
                fileConnection = (FileConnection) Connector.open(metadataFilePath, 1);
                inputStream = fileConnection.openInputStream();
                // Offline, the file is parsed on this thread with a null request, the same way a
                // network reply is.
                onStreamLoaded(null, inputStream, fileConnection.fileSize());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                FileUtil.closeQuietly(inputStream);
                FileUtil.closeQuietly((Connection) fileConnection);
            }
        } else {
            this.metadataRequest = new LabeledRequest(this.metadataUrl, this, null, 5, str.getBytes());
            this.metadataRequest.message = buildChargeMessage();
            this.metadataRequest.setRequestType(5);
            ConnectionManager connectionManager = (ConnectionManager) UiTheme.getMidletItem(1);
            connectionManager.submit(this.metadataRequest);
        }
    }

    private void requestPurchasedTracks() {
        this.firstTrack = null;
        this.state = 1;
        if (offlineMode) {
            InputStream inputStream = null;
            FileConnection fileConnection = null;
            try {
                fileConnection = (FileConnection) Connector.open(purchasedTracksPath, 1);
                inputStream = fileConnection.openInputStream();
                onStreamLoaded(null, inputStream, fileConnection.fileSize());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                FileUtil.closeQuietly(inputStream);
                FileUtil.closeQuietly((Connection) fileConnection);
            }
        } else {
            this.purchasedRequest = new LabeledRequest(this.purchasedTracksUrl, this, null, 5, null);
            this.purchasedRequest.message = buildChargeMessage();
            ConnectionManager connectionManager = (ConnectionManager) UiTheme.getMidletItem(1);
            connectionManager.submit(this.purchasedRequest);
        }
    }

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

    private void cancelRequests() {
        if (this.purchasedRequest != null) {
            this.purchasedRequest.cancel();
        }
        if (this.metadataRequest != null) {
            this.metadataRequest.cancel();
        }
        // Only the map keys are requests; the values are track ids.
        if (this.activeRequests != null) {
            Enumeration keys = this.activeRequests.keys();
            while (keys.hasMoreElements()) {
                ((ResourceRequest) keys.nextElement()).onRequest();
            }
        }
    }

    private void cancel() {
        this.cancelled = true;
        cancelRequests();
    }

    public static void stop() {
        shutdown(false);
    }

    /**
     * Blocks until finish() clears the instance and notifies. wait() releases the lock, which lets
     * the worker get into finish(). The inner branch runs only if the wait ends with the instance
     * still set.
     */
    private static void shutdown(boolean z) {
        Object obj = lock;
        synchronized (obj) {
            if (instance != null) {
                instance.cancel();
                try {
                    obj.wait();
                    if (instance != null) {
                        if (z && instance.worker != null) {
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

    public static void start(CompletionListener completionListener, Hashtable hashtable) {
        launch(completionListener, 1, hashtable);
    }

    public static void start(CompletionListener completionListener) {
        launch(completionListener, 0, null);
    }

    private static void launch(CompletionListener completionListener, int i, Hashtable hashtable) {
        Object obj = lock;
        synchronized (obj) {
            if (instance == null) {
                instance = new DownloadSession(completionListener, i, hashtable);
                instance.startThread();
            } else {
                throw new StatusException(60008);
            }
        }
    }

    public final void advance() {
        // Called by the parser when an element closes, moving back to the parent node.
        this.lastTrack = this.lastTrack.parent;
    }
    private Thread worker;
    private void startThread() {
        // A RuntimeException on the worker, including the cancellation one, cancels open requests
        // and ends the session under the lock.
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
     * Builds the parsed tree. The first node becomes the root, and each later node becomes a child
     * of the current node and then the current node itself.
     */
    public final void appendTrack(int i, String str) {
        ContentNode contentNode = new ContentNode(i, str, 0);
        if (this.firstTrack == null) {
            this.firstTrack = contentNode;
        } else {
            this.lastTrack.addChild(contentNode);
        }
        this.lastTrack = contentNode;
    }

    public final void setField(int i, String str) {
        // Field 6 is the node name and field 5 its id. A non-numeric id throws
        // NumberFormatException, which ends the session in onStreamLoaded.
        if (i == 6) {
            this.lastTrack.name = str;
            return;
        }
        if (i == 5) {
            this.lastTrack.id = Integer.parseInt(str);
            return;
        }
        this.lastTrack.setValue(i, str);
    }

    private void applyFileExtension(ContentNode contentNode) {
        // Tracks already in the history are dropped. The rest get the session extension appended
        // to field 24 so they match file names found on storage.
        MediaDatabase mediaDatabase = (MediaDatabase) UiTheme.getMidletItem(6);
        for (int i = 0; i < contentNode.childCount(); i++) {
            ContentNode child = contentNode.getChild(i);
            child.type = 64;
            int id = child.id;
            try {
                int entry = mediaDatabase.getHistoryEntry(id);
                if (entry >= 0) {
                    contentNode.removeChild(child);
                    i--;
                } else {
                    String string = child.getString(24);
                    child.setValue(24, new StringBuffer().append(string).append(this.fileExtension).toString());
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
    }

    private void matchFileToTrack(String str, String str2) {
        // Only files with the session extension count. The key is the trimmed base name plus the
        // extension, so " song .dcf" becomes "song.dcf", hashed into the buckets that indexTracks
        // built.
        int lastIndexOf = str2.lastIndexOf(46);
        if (lastIndexOf < 0) {
            return;
        }
        String substring = str2.substring(lastIndexOf);
        if (!this.fileExtension.equals(substring)) {
            return;
        }
        String trim = new StringBuffer().append(str2.substring(0, lastIndexOf).trim()).append(this.fileExtension).toString();
        Integer num = new Integer(trim.hashCode());
        MediaDatabase mediaDatabase = (MediaDatabase) UiTheme.getMidletItem(6);
        Vector vector = (Vector) this.tracksByHash.get(num);
        if (vector != null) {
            int size = vector.size();
            for (int i = size - 1; i >= 0; i--) {
                ContentNode contentNode = (ContentNode) vector.elementAt(i);
                String string = contentNode.getString(24);
                // A hash bucket can hold other names, so the full name must match.
                if (string.equals(trim)) {
                    String resolveSearchPath = StorageManager.resolveSearchPath(new StringBuffer().append(str).append(str2).toString());
                    // A file the database already knows is not queued again.
                    if (mediaDatabase.findTrack(resolveSearchPath) == null) {
                        int id = contentNode.id;
                        contentNode.setValue(24, resolveSearchPath);
                        this.pendingTracks.put(new Integer(id), contentNode);
                    }
                    // Removed either way so that a second file of the same name is not matched
                    // again.
                    vector.removeElement(contentNode);
                    return;
                }
            }
        }
    }

    private void checkCancelled() {
        // Runs under the lock so the flag set by cancel() is seen. The thrown exception unwinds
        // the scan, and finish() is a no-op when it is called again later.
        Object obj = lock;
        synchronized (obj) {
            if (this.cancelled) {
                finish();
                throw new RuntimeException("operation cancelled");
            }
        }
    }

    private void scanDirectory(String str) throws IOException {
        checkCancelled();
        // "/" stands for every storage root, each scanned in turn.
        if (str.equals("/")) {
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
            String normalizePath = FileUtils.normalizePath(str);
            // The session's own database and cache folders are skipped.
            if (normalizePath.equals(this.rootDirPath) || normalizePath.equals(this.privateDirPath)) {
                return;
            }
            FileConnection fileConnection = null;
            try {
                fileConnection = (FileConnection) Connector.open(normalizePath, 1);
                Enumeration list = fileConnection.list();
                while (list.hasMoreElements()) {
                    checkCancelled();
                    String str2 = (String) list.nextElement();
                    // Entries ending in '/' are folders and are scanned recursively.
                    if (str2.charAt(str2.length() - 1) == '/') {
                        scanDirectory(new StringBuffer().append(str).append(str2).toString());
                    } else {
                        try {
                            // A failure on one file is logged and the scan continues.
                            matchFileToTrack(normalizePath, str2);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                checkCancelled();
                return;
            } finally {
                FileUtil.closeQuietly((Connection) fileConnection);
            }
        }
    }

    private void indexTracks(ContentNode contentNode) {
        this.state = 2;
        if (contentNode.childCount() == 0) {
            finish();
            return;
        }
        for (int i = 0; i < contentNode.childCount(); i++) {
            ContentNode child = contentNode.getChild(i);
            String string = child.getString(24);
            // Tracks are bucketed by the hash of their file name in field 24, and equal hashes
            // share one Vector.
            Integer num = new Integer(string.hashCode());
            Vector vector = (Vector) this.tracksByHash.get(num);
            if (vector == null) {
                vector = new Vector();
                this.tracksByHash.put(num, vector);
            }
            vector.addElement(child);
        }
        try {
            scanDirectory("/");
        } catch (Exception e) {
            e.printStackTrace();
            checkCancelled();
        }
    }

    private void processParsed() {
        ContentNode contentNode = this.firstTrack;
        for (int i = 0; i < contentNode.childCount(); i++) {
            ContentNode child = contentNode.getChild(i);
            // Type 42 nodes hold the track lists.
            if (child.type == 42) {
                applyFileExtension(child);
                indexTracks(child);
            }
        }
        this.firstTrack = null;
        // Tracks matched on storage are now in pendingTracks and get their metadata next.
        requestMetadata();
    }

    private void refreshTrack(ContentNode contentNode) {
        checkCancelled();
        Integer num = new Integer(contentNode.id);
        // Only tracks queued earlier are refreshed. The metadata node replaces the queued one but
        // keeps its type and file path.
        ContentNode contentNode2 = (ContentNode) this.pendingTracks.get(num);
        if (contentNode2 == null) {
            return;
        }
        String str = contentNode2.getString(24);
        contentNode.type = contentNode2.type;
        this.pendingTracks.put(num, contentNode);
        contentNode.setValue(24, str);
        String str2 = contentNode.getString(44);
        // Without field 44 there is nothing to download, so the track is dropped.
        if (str2 == null) {
            this.pendingTracks.remove(num);
            return;
        }
        CacheLoader cacheLoader = (CacheLoader) UiTheme.getMidletItem(3);
        ResourceRequest resourceRequest = new ResourceRequest(str2, this, cacheLoader, 7, null);
        resourceRequest.setRequestType(1);
        this.activeRequests.put(resourceRequest, num);
    }

    private void processMetadata() {
        ContentNode contentNode = this.firstTrack;
        this.state = 4;
        // State 4 is set before any download can report back.
        this.activeRequests = new Hashtable(this.pendingTracks.size());
        for (int i = 0; i < contentNode.childCount(); i++) {
            ContentNode child = contentNode.getChild(i);
            if (child.type == 42) {
                ContentNode contentNode2 = child;
                // Queued tracks missing from the metadata reply are dropped.
                Enumeration keys = this.pendingTracks.keys();
                while (keys.hasMoreElements()) {
                    Integer num = (Integer) keys.nextElement();
                    if (contentNode2.findChildById(num.intValue()) == null) {
                        this.pendingTracks.remove(num);
                    }
                }
                for (int i2 = 0; i2 < contentNode2.childCount(); i2++) {
                    refreshTrack(contentNode2.getChild(i2));
                }
            }
        }
        this.firstTrack = null;
        if (this.activeRequests == null || this.activeRequests.size() == 0) {
            finish();
            return;
        }
        // Requests are submitted only after all of them are in the map. Otherwise an early
        // completion could bring the count to zero and finish the session too soon.
        Enumeration keys2 = this.activeRequests.keys();
        while (keys2.hasMoreElements()) {
            ResourceRequest resourceRequest = (ResourceRequest) keys2.nextElement();
            ConnectionManager connectionManager = (ConnectionManager) UiTheme.getMidletItem(1);
            connectionManager.submit(resourceRequest);
        }
    }

    private void storeDownload(ResourceRequest resourceRequest, InputStream inputStream, long j) {
        Integer num;
        ContentNode contentNode;
        ContentNode track;
        synchronized (this) {
            // Reads of the shared maps are synchronized with onLoadError and with other
            // completions.
            num = (Integer) this.activeRequests.get(resourceRequest);
            contentNode = (ContentNode) this.pendingTracks.get(num);
        }
        try {
            Integer sequenceNumber = contentNode.getInteger(35);
            contentNode.setValue(35, sequenceNumber);
            contentNode.setValue(40, num);
            MediaDatabase mediaDatabase = (MediaDatabase) UiTheme.getMidletItem(6);
            String[] buildFilePaths = mediaDatabase.buildFilePaths(contentNode);
            String str = buildFilePaths[1];
            // The file is written only when a path is given and nothing exists there yet. j bytes
            // are copied in 1024-byte chunks.
            if (TextUtils.isNotEmpty(str) && !FileUtil.fileExists(str)) {
                FileStore fileStore = new FileStore(str, 3, true);
                try {
                    fileStore.truncate(0);
                    byte[] bytes = new byte[1024];
                    int read;
                    for (int j2 = 0; j2 < j; j2 += read) {
                        read = inputStream.read(bytes);
                        if (read < 0) {
                            throw new IOException("unexpected end of stream");
                        }
                        fileStore.write(bytes, read, false);
                    }
                } finally {
                    fileStore.close2();
                }
            }
            String str2 = contentNode.name;
            String string = contentNode.getString(7);
            Integer integer = contentNode.getInteger(16);
            String string2 = contentNode.getString(25);
            String string3 = contentNode.getString(36);
            String string4 = contentNode.getString(10);
            String string5 = contentNode.getString(24);
            long fileSize2 = FileUtil.fileSize2(string5);
            String string6 = contentNode.getString(50);
            int i = -1;
            String string7 = contentNode.getString(11);
            String string8 = contentNode.getString(60);
            if (TextUtils.isNotEmpty(string6)) {
                try {
                    i = Integer.parseInt(string6);
                } catch (NumberFormatException nfe) {
                }
            }
            // Flag 2048 is always added, then 8 in mode 0 or 32 in mode 1.
            int i2 = contentNode.type | 2048;
            int flags;
            if (this.mode == 0) {
                flags = i2 | 8;
            } else {
                flags = i2 | 32;
            }
            // A track already in the history is replaced in place; otherwise a new one is created.
            int entry = mediaDatabase.getHistoryEntry(num.intValue());
            if (entry >= 0) {
                track = mediaDatabase.replaceTrack(entry, str2, string, string2, string3, string4, string5, str, flags, num.intValue(), sequenceNumber.intValue(), integer.intValue(), i, fileSize2);
            } else {
                track = mediaDatabase.createTrack(str2, string, string2, string3, string4, string5, str, flags, num.intValue(), sequenceNumber.intValue(), integer.intValue(), i, fileSize2);
            }
            long currentTimeMillis = System.currentTimeMillis();
            // Fields 11 and 60 are applied only when they parse as bytes, and other values are
            // ignored.
            if (string7 != null) {
                try {
                    byte parseByte = Byte.parseByte(string7);
                    track.setValue(11, new Byte(parseByte));
                    mediaDatabase.markSkipped(track, currentTimeMillis);
                } catch (NumberFormatException nfe) {
                }
            }
            if (string8 != null) {
                try {
                    byte parseByte = Byte.parseByte(string8);
                    track.setValue(60, new Byte(parseByte));
                    ContentNode contentNode2 = new ContentNode(10502);
                    contentNode2.id = track.getIntegerValue(65538);
                    mediaDatabase.markPlayed(contentNode2, currentTimeMillis);
                } catch (NumberFormatException nfe) {
                }
            }
            // Only fully stored tracks count toward the total passed to the listener.
            synchronized (this) {
                this.savedCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(inputStream);
        }
        // Whether or not storing succeeded, the request is retired, and the last one ends the
        // session.
        synchronized (this) {
            this.activeRequests.remove(resourceRequest);
            if (this.activeRequests.size() == 0) {
                finish();
            }
        }
    }

    @Override
    public final void onStreamLoaded(ResourceRequest resourceRequest, InputStream inputStream, long j) {
        try {
            // States 1 and 3 parse markup into firstTrack through the appendTrack, setField and
            // advance callbacks.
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
                    storeDownload(resourceRequest, inputStream, j);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            // Any failure while parsing or storing ends the session.
            finish();
        }
    }

    @Override
    public final void onLoadError(ResourceRequest resourceRequest, Exception exc) {
        synchronized (this) {
            // During downloads a failed request only drops its track. In any other state an error
            // ends the session.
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

    private void finish() {
        Object obj = lock;
        synchronized (obj) {
            // Returns early once finished, so repeat calls from cancellation and error paths
            // report only once.
            if (instance == null) {
                return;
            }
            if (this.listener != null) {
                // An exception from the listener does not stop the instance from being cleared or
                // the waiter in shutdown from waking.
                try {
                    this.listener.onComplete(this.savedCount, 0);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            instance = null;
            obj.notify();
        }
    }

    private static String buildChargeMessage() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(Localization.getString(8));
        stringBuffer.append("\n\n");
        // charge.user defaults to true.
        stringBuffer.append(Localization.getString(AppSettings.getInstance().getBoolean("charge.user", true) ? 9 : 10));
        return stringBuffer.toString();
    }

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
