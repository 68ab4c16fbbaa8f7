package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Imports the numbered .pcmp catalog files found on the device. Tracks are
 * added to or updated in the media store, playlists are rebuilt from the
 * tracks they list. Parsed files are deleted unless the import was cancelled.
 * 
 * @see DownloadCallback
 */
public final class ContentDownloader implements Comparator, DownloadCallback, Suspendable {
    /** The listener told about the start and the result of the import. */
    private ResultListener listener;
    /** The root node of the catalog being parsed. */
    private TreeNode rootNode;
    /** The node currently being filled by the parser. */
    private TreeNode currentNode;
    /** The number of new items added. */
    private int addedCount = 0;
    /** Whether the current operation was cancelled.  */
    private boolean cancelled;
    /** Whether the current operation finished executing. */
    private boolean finished;
    /** The tag table used by the parser. */
    private TagTable contentTree;
    /** True if {@code AYCE} content is supported. */
    private boolean ayceEnabled;
    /** True if {@code FTMD} content is supported. */
    private boolean ftmdEnabled;
    /**  The synchronization object for this import.  */
    private Object lock = new Object();
    /** The processed tracks. The key is the storage path
     *  and the value is the item's index. */
    private Hashtable seenKeys;

    /**
     * Constructor
     * 
     * @param listener the result listener of this import.
     */
    public ContentDownloader(ResultListener listener) {
        this.listener = listener;

        // Both support flags are read once per instance, so config changes during an import have
        // no effect.
        this.ayceEnabled = AppConfig.getInstance().getBoolean("ayce.support", true);
        this.ftmdEnabled = AppConfig.getInstance().getBoolean("ftmd.support", true);
    }

    /**
     * Whether the item utilizes a DRM scheme supported by this device. 
     *
     * @param node The node of the item under inspection.
     * @return True if supported.
     */
    private static boolean isDrmAllowed(TreeNode node) {
        // A missing DRM attribute means no DRM and is allowed. An unknown scheme is refused.
        String value = node.getAttributes().getString(56);
        if (value == null) {
            return true;
        } else if ("mradea".equals(value)) {
            return true;
        } else if ("omadrm1".equals(value)) {
            return AppConfig.getInstance().getBoolean("drm.support.dcf", true);
        } else if ("omadrm2".equals(value) || "omadrm21".equals(value)) {
            return AppConfig.getInstance().getBoolean("drm.support.odf", true);
        } else {
            return false;
        }
    }

    /**
     * Moves the file of an mradea protected item into the EA root folder.
     *
     * @param node The item node associated with this file.
     * @param path The folder of the catalog.
     * @return True if the file existed and was moved.
     */
    private static boolean copyDrmFile(TreeNode node, String path) {
        String conPath = node.getAttributes().getString(52);
        IntObjectMap attribs = node.getAttributes();

        String key = attribs.getString(24);
        // The stored file name comes from the base name of path attribute 24. The source file is
        // looked up under content path 52, relative to the catalog folder.
        String conFile = ByteCodec.buildStoreName(FileUtils.fileName(key));
        String fullPath = FileUtils.resolveUrl(path, conPath);
        String target = (fullPath + conFile);

        // A missing file, like a failed move below, returns false, and processTrack then drops the
        // item.
        if (!FileUtil.exists(target)) 
        {
            return false;
        }

        String root = StorageLocator.getEaRoot();
        String targetFull = (root + conFile);

        try {
            FileUtil.moveFile(target, targetFull);
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Process a track item accordingly.
     *
     * @param node The item node to store.
     * @param root The parent folder.
     */
    private void processTrack(TreeNode node, String root) {
        ItemData item = null;
        String value;
        String value7;
        String value10;
        String value22;
        String value25;
        String value50;
        String value56;
        Integer value11;
        Integer value16;
        Integer value35;
        Integer value41;

        // Stays -1 when attribute 50 is empty or not a number.
        int trackCount = -1;
        String trackNo = node.label;
        IntObjectMap attribs = node.getAttributes();
        value22 = attribs.getString(22);

        String fullPath = FileUtils.resolveUrl(root, attribs.getString(24));
        // Items whose resolved path is invalid or whose media type is unsupported are skipped
        // without touching the store.
        if (!FileUtil.exists(fullPath)) {
            return;
        }

        // Check if the file is a supported media.
        String storeKey = StorageLocator.toStoragePath(fullPath);
        MediaStore mStore = (MediaStore)ObjectCache.get(2);
        if (!mStore.isSupportedFile(storeKey)) {
            return;
        }

        // Get the cover art path.
        value = FileUtils.resolveUrl(root, node.getAttributes().getString(32));
        if (value != null) {
            value = StorageLocator.toStoragePath(value);
        }

        value7 = attribs.getString(7);
        value25 = attribs.getString(25);
        value10 = attribs.getString(10);
        value50 = attribs.getString(50);

        value11 = attribs.getInteger(11);

        int playCount = 0;
        if (value11 != null) {
            playCount = value11.intValue();
        }
        
        if (TextUtils.isNotEmpty(value50)) {
            try {
                trackCount = Integer.parseInt(value50);
            } catch (NumberFormatException e) {}
        }

        int itemIndex = node.index;
        // storedRecord is the record already stored under this path, if any. When the track is
        // rewritten it keeps storedRecord's record id.
        StorableRecord storedRecord = mStore.findTrackByPath(storeKey);
        long size = FileUtil.sizeOf(storeKey);
        boolean passAllowed = isDrmAllowed(node);

        // If not allowed remove it from store.
        if ((storedRecord != null) && passAllowed == false) {
            mStore.removeTrack(storedRecord.recordId);
            return;
        }

        // An unprotected item with a negative index is stored as a plain file with flags 16 and no
        // index, expiry or activation values. An unprotected item with an index takes the indexed
        // branch with type 0.
        if ("unprotected".equals(value22) && (itemIndex < 0)) {
            if (storedRecord != null) {
                item = (passAllowed == true) ? mStore.createTrackWithId(storedRecord.recordId, trackNo, value7, value25, value10, storeKey, value, 16, -1, -1, -1, trackCount, size) : null;
            } else if (passAllowed) {
                item = mStore.createTrack(trackNo, value7, value25, value10, storeKey, value, 16, -1, -1, -1, trackCount, size);
                addedCount++;
            }

        } else if (("protected".equals(value22) || "ayce".equals(value22)) || ("unprotected".equals(value22) && (itemIndex >= 0))) {
            boolean ayceOnly = false;
            boolean ftmd = false;
            int type;

            if ("ayce".equals(value22)) {
                ayceOnly = true;
                if (this.ayceEnabled == false) {
                    return;
                }
                // Flag examples: ayce starts at 528 and protected at 80. With omadrm2, protected
                // becomes 80 | 0x2000 = 8272; with mradea, ayce becomes 528 | 0x100 = 784.
                type = 528;
                
            } else if ("protected".equals(value22)) {
                if (this.ftmdEnabled == false) {
                    return;
                }

                ftmd = true;
                type = 80;
            } else {
                type = 0;
            }

            value56 = attribs.getString(56);

            // DRM bits are added only for ayce or protected items. An mradea item whose file
            // cannot be moved is dropped.
            if (type != 0 && value56 != null) {
                if ("omadrm1".equals(value56)) {
                    type |= 0x40;
                } else if ("omadrm2".equals(value56) || "omadrm21".equals(value56)) {
                    type |= 0x2000;
                } else if ("mradea".equals(value56)) {
                    type |= 0x100;
                    if (copyDrmFile(node, root) == false) {
                        return;
                    }
                }
            }

            int actVal = -1;
            int expVal = -1;

            value16 = attribs.getInteger(16);
            value35 = attribs.getInteger(35);
            value41 = attribs.getInteger(41);

            // the flags without the demo bit, used when deleting files
            int baseType = type;
            
            if (value41 != null && value41.intValue() == 1) {
                type |= 4;
            }

            if (value16 != null) {
                actVal = value16.intValue();
            }

            if (value35 != null) {
                expVal = value35.intValue();
            }

            // We try to get an existing item instead of calling create item.
            item = mStore.getTrackById(itemIndex);
            // This is recorded before the lookup so that playlists in this import find the track
            // by its index. It is keyed by the catalog path even when storeKey is later replaced
            // by the old path.
            seenKeys.put(storeKey, new Integer(itemIndex));
            
            if (item != null) {
                String oldPath = item.getName();
                // useNew means the catalog gives a different path and the item passes the DRM
                // check.
                boolean useNew = (oldPath.equals(storeKey) == false && passAllowed) ? true : false;

                try {
                    // When the new path already belongs to another record, nothing is written. For
                    // ayce items the newly delivered file is deleted first.
                    if ((storedRecord != null) && item.recordId != storedRecord.recordId) {
                        // The path matches a different item in the store.
                        if (ayceOnly && useNew) {
                            removeTrackFile(storeKey, baseType);
                        }
                        return;
                    }
                    if (ayceOnly && useNew) {
                        removeTrackFile(storeKey, baseType);
                        storeKey = oldPath;
                    } else if (ftmd) {
                        if (passAllowed && useNew) {
                            // A system ftmd item gets its old file deleted and the new path
                            // stored. Otherwise the new file is deleted and the old path kept.
                            if (item.isSystem()) {
                                removeTrackFile(item.getName(), item.flags);
                            } else {
                                removeTrackFile(storeKey, baseType);
                                storeKey = oldPath;
                            }
                        } else {
                            // Keep the old relative path.
                            storeKey = oldPath;
                        }
                    } else if (useNew && item.isPlainFile() && !item.isSystem()) {
                        removeTrackFile(storeKey, baseType);
                        storeKey = oldPath;
                    } else {
                        // Fallback: the old file, if at another path, is deleted and the catalog path is stored.
                        if (!oldPath.equals(storeKey)) {
                            removeTrackFile(item.getName(), item.flags);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while deleting files is reported as error 60007, and parseFile
                    // then skips just this track.
                    throw new ErrorCodeException(60007);
                }
                item = mStore.createTrackWithId(item.recordId, trackNo, value7, value25, value10, storeKey, value, type, itemIndex, expVal, actVal, trackCount, size);
            } else {
                // A new record is created only when DRM allows it, and is counted in addedCount. A
                // record already stored under this path is rewritten under its own id.
                if (storedRecord == null) {
                    if (passAllowed) {
                        item = mStore.createTrack(trackNo, value7, value25, value10, storeKey, value, type, itemIndex, expVal, actVal, trackCount, size);
                        addedCount++;
                    }
                } else {
                    item = mStore.createTrackWithId(storedRecord.recordId, trackNo, value7, value25, value10, storeKey, value, type, itemIndex, expVal, actVal, trackCount, size);
                }
            }
        }

        // We now have a valid item: set the play count and last played time.
        if (item != null) {
            // A play count of 0 leaves mode and play time untouched.
            if (playCount != 0) {
                item.mode = (byte) playCount;
                mStore.setTrackTime(item, System.currentTimeMillis());
            }
            // Remove the item's entry from the sync manager.
            SyncManager syncMgr = (SyncManager) ObjectCache.get(8);
            // Runs for every stored item, including plain ones with a negative index.
            syncMgr.removeEntry(itemIndex);        
        }        
    }

    /**
     * Removes an existing track file.
     * @param key the storage key
     * @param flags the file flags
     */
    private static void removeTrackFile(String key, int flags) throws IOException {
        MediaStore store;
        ItemData item;
        store = (MediaStore) ObjectCache.get(2);
        // A transient Item carries the name and flags passed to deleteTrackFiles.
        item = new ItemData();
        item.flags = flags;
        item.setName(key);
        store.deleteTrackFiles(item);
    }

    /**
     * Process a playlist item.
     *
     * @param node The item to store.
     * @param root The parent package folder.
     */
    private void processPlaylist(TreeNode node, String root) {
        // Check if this playlist is known.
        String playlistName = node.label;
        MediaStore mStore = (MediaStore) ObjectCache.get(2);
        Vector col = mStore.getAllPlaylists();
        ItemList lst = null;

        // Identify playlist.
        for (int i = 0; i < col.size(); i++) {
            ItemList tmp = (ItemList) col.elementAt(i);
            // An existing playlist of the same name is emptied and refilled, so the catalog
            // replaces its contents. The first match wins.
            if (tmp.name.equals(playlistName)) {
                lst = tmp;
                lst.clear();
                break;
            }
        }

        // Add a new playlist.
        if (lst == null) {
            lst = mStore.createPlaylist(playlistName);
        }

        // Add all tracks. Tracks processed in this import are looked up by
        // their index, all others by their storage path.
        for (int i = 0; i < node.childCount(); i++) {
            // Check the track we wish to add
            TreeNode n = node.getChild(i);
            String fullPath = FileUtils.resolveUrl(root, n.getAttributes().getString(24));
            String storePath = StorageLocator.toStoragePath(fullPath);
            // seenKeys is filled by processTrack earlier in this import, so a track must come
            // before the playlists that list it, in the same or an earlier file.
            Integer intObj = (Integer) seenKeys.get(storePath);
            ItemData track = null;

            // Are we matching an added or existing store item?
            if (intObj != null) {
                track = mStore.getTrackById(intObj.intValue());
            } else {
                track = mStore.findTrackByPath(storePath);
            }

            // Add the track if exists.
            boolean passSupport = (track != null) && mStore.isSupportedFile(track.getName());
            if (passSupport) {
                lst.add(track);
            }
        }
        lst.state = 3;
        mStore.savePlaylist(lst);
    }

    /**
     * If this import was cancelled, it is finished and aborted.
     */
    private void checkCancelled() {
        synchronized (lock) {
            if (this.cancelled) {
                // signalDone runs before throwing so that a thread in suspend is woken. The
                // exception ends the walk of the current file, and cancelled keeps the file from
                // being deleted.
                this.signalDone();
                throw new RuntimeException("operation cancelled");
            }
        }
    }

    /**
     * Parses a catalog file and stores its tracks and playlists in the media
     * store. Once opened, the file is deleted afterwards unless the import was
     * cancelled.
     *
     * @param path The full path to the catalog file.
     * @see StreamParser
     */
    private void parseFile(String path) {
        // Reset system content and start parsing the new input stream.
        rootNode = null;
        // Tree state is reset per file; the parser callbacks rebuild rootNode from scratch.
        contentTree = new TagTable();

        InputStream in = null;
        StreamParser parser = new StreamParser(contentTree);

        try {
            // Paths in the catalog are relative to its folder.
            String root = FileUtils.getParentDir(path);
            in = Connector.openInputStream(path);
            // The parser drives onError, onWarning and onFinish on this object to build the tree.
            parser.parse(in, this, null);
            in.close();

            // The root node holds all content. We walk the tree, handing each
            // item to the track or playlist handler.
            if (rootNode != null && rootNode.childCount() > 0) {
                TreeNode catalogRoot;
                // Only a root with id 34 is walked. Children with id 35 are tracks and 36 are
                // playlists; any other id is ignored.
                if ((catalogRoot = rootNode).id == 34) {
                    for (int i = 0; i < catalogRoot.childCount(); i++) {
                        checkCancelled();
                        TreeNode n = catalogRoot.getChild(i);
                        switch (n.id) {
                            case 35:
                                // A failing track is skipped on its own, while a failing playlist
                                // ends the walk of this file through the outer catch.
                                try {
                                    processTrack(n, root);
                                } catch (Exception e) {
                                    continue;
                                }
                                break;
                            case 36:
                                processPlaylist(n, root);
                                break;
                        } // end switch
                    }
                }
            }
        } catch (Exception ex) {
            // a broken catalog file is skipped
        } finally {
            FileUtil.closeInput(in);
            // in is non-null once the file was opened, so a file that opened but failed to parse
            // is still deleted unless the import was cancelled.
            if (in != null) {
                // Delete parsed file on disk, but not if we just cancelled.
                try {
                    if (!cancelled) {
                        FileUtil.deleteAndGetSize(path);
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Collects the numbered .pcmp catalog files from all catalog folders,
     * sorts them by number and parses each in turn.
     */
    private void processAllFiles() {
        Vector fileScene = new Vector();
        // seenKeys spans all files of one import, so a playlist can name a track from an earlier
        // file.
        seenKeys = new Hashtable();

        String systemPath;
        String[] pathScene = StorageLocator.getPcmpDirs();
        for (int i = 0; i < pathScene.length; i++) {
            systemPath = pathScene[i];
            collectFiles(systemPath, fileScene);
        }

        try {
            if (fileScene.size() > 0) {
                // Sorted ascending by hex number, e.g. a.pcmp (10) comes before 1f.pcmp (31)
                // although string order is the reverse.
                HeapSorter.sort(fileScene, this);
                String show = "";
                for (int j = 0; j < fileScene.size(); j++) {
                    show = (String) fileScene.elementAt(j);
                }
                for (int i = 0; i < fileScene.size(); i++) {
                    systemPath = (String) fileScene.elementAt(i);
                    parseFile(systemPath);
                }
            }

        } catch (Exception e) {
            // The import must not stop on error.
        }
    }

    /**
     * Adds the .pcmp files of the folder whose names are hex numbers.
     *
     * @param pathName The folder path.
     * @param scene    The vector to append to.
     */
    private void collectFiles(String pathName, Vector scene) {
        FileConnection dir = null;
        try {
            String filePath;
            // pathName must end with a separator, because the listed names are appended directly.
            dir = FileUtil.openConnection(pathName, Connector.READ);

            // Only files whose name is a hex number are kept.
            Enumeration en = dir.list("*.pcmp", false);
            while (en.hasMoreElements()) {
                filePath = pathName + (String) en.nextElement();
                try {
                    // Only names that parse as base-16 longs are kept, e.g. 0A3.pcmp is kept and
                    // notes.pcmp is dropped. A folder that cannot be opened or listed is skipped.
                    Long.parseLong(fileName(stripExtension(filePath)), 16);
                    scene.addElement(filePath);
                } catch (NumberFormatException ne) {}
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(dir);
        }
    }

    /**
     * Marks the operation finished, reports the number of added items to the
     * listener and wakes a thread waiting in {@link #suspend()}.
     */
    private void signalDone() {
        synchronized (this.lock) {
            // Checking finished under the lock means the listener hears the result once, although
            // checkCancelled and resume both call this.
            if (this.finished) {
                return;
            } else {
                finished = true;
            }
        }

        // The listener is called outside the lock, and its exceptions are swallowed so the waiter
        // is still notified.
        if (this.listener != null) {
            try {
                this.listener.onResult(null, addedCount, 0, false);
            } catch (Exception e) {}
        }

        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    /**
     * The entry point.
     */
    public final void resume() {
        try {
            this.notifyStart();
            this.processAllFiles();
        } catch (Exception e) {
        }
        finally {
            // Running in finally guarantees that a thread blocked in suspend is released even
            // after a failure.
            this.signalDone();
        }
    }

    /**
     * Signal the listener that the operation is beginning.
     */
    private void notifyStart() {
        if (this.listener != null) {
            // listener.onDone marks the start of the import here.
            this.listener.onDone();
        }
    }

    /**
     * Strips the file extension from a path.
     */
    private static String stripExtension(String path) {
        int end = path.lastIndexOf('.');
        if (end >= 0) {
            return path.substring(0, end);
        }
        return path;
    }

    /**
     * Strips the path from a filename.
     */
    private static String fileName(String path) {
        int start = path.lastIndexOf('/');
        if (start >= 0) {
            return path.substring(start + 1);
        }
        return path;
    }

    /**
     * Orders catalog file paths by the hex number in their file names.
     */
    public final int compare(Object a, Object b) {
        String pathA = (String) a;
        String pathB = (String) b;

        pathA = stripExtension(pathA);
        pathB = stripExtension(pathB);

        pathA = fileName(pathA);
        pathB = fileName(pathB);

        try {
            // Returns 1 when A's number is at least B's, else -1; e.g. 1f against a gives 1.
            // Unparsable names compare as 0, but collectFiles keeps only parsable ones.
            if (Long.parseLong(pathA, 16) >= Long.parseLong(pathB, 16)) {
                return 1;
            }
        } catch (NumberFormatException ne) {
            ne.printStackTrace();
            return 0;
        }

        return -1;
    }

    /**
     * Called at the end of an element; moves back to the parent node.
     * @see TreeNode
     */
    public final void onFinish() {
        // Closing an element makes its parent current again, so later values and children attach
        // to the parent.
        currentNode = currentNode.parent;
    }

    /**
     * Called at the start of an element. The first node becomes the root
     * node, later ones are added as children of the current node. The new
     * node becomes the current node.
     *
     * @param value The node id.
     * @param key The node key.
     */
    public final void onError(int value, String key) {
        TreeNode node = new TreeNode(value, key, -1);

        // Assume first node is root (scene).
        if (rootNode == null) {
            // The first element opened becomes the root; later ones nest under the element
            // currently open.
            rootNode = node;
        } // The subsequent nodes are held by the root node.
        else {
            currentNode.addChild(node);
        }

        currentNode = node;
    }

    /**
     * Called for each value of the current node. Value 6 sets the label,
     * value 5 the index, any other is stored as an attribute.
     *
     * @param value The value id.
     * @param key The value text.
     */
    public final void onWarning(int value, String key) {
        // Ids 6 and 5 set the label and index. All other ids are kept as attributes under their
        // id, which getString and getInteger read later.
        if (value == 6) {
            currentNode.label = key;
        } else if (value == 5) {
            try {
                currentNode.index = Integer.parseInt(key);
            } catch (NumberFormatException ne) {
                // not a number; the index stays unset
            }
        } else {
            currentNode.putAttribute(value, key);
        }
    }

    /**
     * Cancels the operation and blocks the calling thread until it has
     * finished.
     */
    public final void suspend() {
        synchronized (this.lock) {
            // Returns at once if the import has already finished.
            if (this.finished) {
                return;
            } else {
                // cancelled is set under the same lock that checkCancelled reads, so the import
                // sees it at its next check.
                cancelled = true;
            }

            try {
                // Waits in a loop until signalDone sets finished. An interrupt ends the wait
                // early, before the import has finished.
                while (!this.finished) {
                    this.lock.wait();
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }
}
