/*
 * Imports track and playlist records from numbered .pcmp files on a background thread, with at
 * most one loader at a time. install creates the singleton and its worker. loadAll gathers the
 * files, sorts them by their hexadecimal names and hands each one to parseFile, whose markup
 * parser calls pushNode, setValue and popNode to build a node tree. Entry nodes become tracks in
 * the media database through importEntry, group nodes become playlists through mergeGroup, and the
 * offsets table carries ids from the first to the second. Each processed file is then deleted, and
 * shutdown reports the number of newly created tracks and releases any thread waiting in
 * waitForCompletion.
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

public final class ProgramLoader implements Ordering, ResultListener2 {
    /**
     * Guarded by lock; the worker compares itself with this field to decide whether shutdown is
     * still due.
     */
    private static ProgramLoader instance;
    private static Object lock = new Object();

    private TagNames root;
    /**
     * The first node pushed by the parser for the current file, which is the tree root; current is
     * the node that the next setValue call or child belongs to.
     */
    private ContentNode head;
    private ContentNode current;
    /**
     * Counts the tracks created, not replaced, across all files; shutdown reports it to the
     * listener.
     */
    private int pendingCount = 0;
    private CompletionListener listener;
    private boolean cancelled;
    /**
     * Maps each resolved entry path to the id read from its entry, so mergeGroup can find the
     * track by id. It is created in loadAll and kept across files, so groups can refer to entries
     * imported from earlier files.
     */
    private Hashtable offsets;
    /**
     * Read from the settings once per loader, defaulting to true; when false, entries with the
     * matching method are skipped.
     */
    private boolean ayceSupported;
    private boolean ftmdSupported;

    private ProgramLoader(CompletionListener listener) {
        this.listener = listener;
        this.ayceSupported = AppSettings.getInstance().getBoolean("ayce.support", true);
        this.ftmdSupported = AppSettings.getInstance().getBoolean("ftmd.support", true);
    }

    private static boolean checkDrmSupport(ContentNode item) {
        // Decides from the scheme in field 56 whether protected content may be kept. No scheme and
        // mradea always pass, omadrm1 and omadrm2 or omadrm21 depend on their settings (default
        // true), and any other scheme is refused.
        String drm = item.getString(56);
        if (drm == null) {
            return true;
        }
        if ("mradea".equals(drm)) {
            return true;
        }
        if ("omadrm1".equals(drm)) {
            return AppSettings.getInstance().getBoolean("drm.support.dcf", true);
        }
        if ("omadrm2".equals(drm) || "omadrm21".equals(drm)) {
            return AppSettings.getInstance().getBoolean("drm.support.odf", true);
        }
        return false;
    }

    private static boolean copyToTemp(ContentNode item, String baseDir) {
        // Moves the entry's file into the EA directory. The file is found under baseDir, plus the
        // source folder from field 52, plus the cache file name derived from field 24. Returns
        // false when the file is absent or the move throws.
        String source = item.getString(52);
        String name = item.getString(24);
        // Appends the separator so the folder joins as a path element; an empty folder stays
        // empty.
        if (source.length() > 0 && !source.endsWith("/")) {
            source = source + "/";
        }
        name = ByteUtil2.cacheFileName(FileUtils.baseName(name));
        source = FileUtils.joinPath(baseDir, source);
        source = source + name;
        if (!FileUtil.fileExists(source)) {
            return false;
        }
        String tempDir = StorageManager.getEaPath();
        String tempFile = tempDir + name;
        try {
            FileUtil.moveFile(source, tempFile);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void importEntry(ContentNode item, String baseDir) {
        // Writes one entry into the media database by creating or replacing a track. Nothing is
        // written when the resolved file is unknown to the database, or when the method in field
        // 22 matches none of the branches below.
        String artistRaw = item.getString(6);
        String drmMethod = item.getString(22);
        String entryPath = FileUtils.joinPath(baseDir, item.getString(24));
        entryPath = StorageManager.resolveSearchPath(entryPath);
        // The resolved path is written back, so later lookups on this node see it.
        item.setValue(24, entryPath);
        MediaDatabase db = (MediaDatabase) UiTheme.getMidletItem(6);
        if (!db.fileExists(entryPath)) {
            return;
        }

        String coverPath = FileUtils.joinPath(baseDir, item.getString(32));
        if (coverPath != null) {
            coverPath = StorageManager.resolveSearchPath(coverPath);
        }

        String artist = item.getString(7);
        String trackName = item.getString(25);
        String genre = item.getString(36);
        String albumArtist = item.getString(10);
        String trackNoStr = item.getString(50);

        Integer tempInt = item.getInteger(11);
        int rating = 0;
        if (tempInt != null) {
            rating = tempInt.intValue();
        }
        // Stays -1 when field 50 is empty or is not a decimal number.
        int trackNo = -1;
        if (TextUtils.isNotEmpty(trackNoStr)) {
            try { trackNo = Integer.parseInt(trackNoStr); } catch (NumberFormatException e) {}
        }

        int drmFlags = 0;
        // Comes from the entry's id tag, or is -1 from pushNode when the entry had none; the
        // branches below depend on it.
        int offsetId = item.id;
        ContentNode existingFile = db.findTrack(entryPath);
        long fileSize = FileUtil.fileSize2(entryPath);
        ContentNode resultNode = null;

        boolean drmAllowed = checkDrmSupport(item);

        // A track already stored at this path is removed when its DRM scheme is refused.
        if (existingFile != null && !drmAllowed) {
            db.removeById(existingFile.id);
            return;
        }

        // Unprotected entries without an id get flag value 16 and no history or sort data; only
        // newly created tracks are counted.
        if ("unprotected".equals(drmMethod) && offsetId < 0) {
            drmFlags = 16;
            if (existingFile != null) {
                if (drmAllowed) {
                    resultNode = db.replaceTrack(existingFile.id, artistRaw, artist, trackName, genre, albumArtist, entryPath, coverPath, drmFlags, -1, -1, -1, trackNo, fileSize);
                }
            } else {
                if (drmAllowed) {
                    resultNode = db.createTrack(artistRaw, artist, trackName, genre, albumArtist, entryPath, coverPath, drmFlags, -1, -1, -1, trackNo, fileSize);
                    pendingCount++;
                }
            }
        } else if ("protected".equals(drmMethod) || "ayce".equals(drmMethod) || ("unprotected".equals(drmMethod) && offsetId >= 0)) {
            // Protected entries, ayce entries and unprotected entries with an id all come here.
            // Only ayce and protected set a base flag, so an unprotected entry keeps 0 and skips
            // the scheme bits below.
            boolean isAyce = false;
            boolean isFtmd = false;
            if ("ayce".equals(drmMethod)) {
                isAyce = true;
                if (!ayceSupported) {
                    return;
                }
                drmFlags = 528;
            } else if ("protected".equals(drmMethod)) {
                isFtmd = true;
                if (!ftmdSupported) {
                    return;
                }
                drmFlags = 80;
            }
            String drmVersion = item.getString(56);
            // Scheme bits are added to the base flag. Ayce with omadrm2 gives 528 | 8192 = 8720,
            // and protected with mradea gives 80 | 256 = 336, the latter only after copyToTemp has
            // moved the file.
            if (drmFlags != 0 && drmVersion != null) {
                if ("omadrm1".equals(drmVersion)) {
                    drmFlags |= 64;
                } else if ("omadrm2".equals(drmVersion) || "omadrm21".equals(drmVersion)) {
                    drmFlags |= 8192;
                } else if ("mradea".equals(drmVersion)) {
                    drmFlags |= 256;
                    boolean ok = copyToTemp(item, baseDir);
                    if (!ok) {
                        return;
                    }
                }
            }
            // The value is stored on the entry before field 41 can add bit 4, so this stored value
            // does not include that bit.
            item.setValue(65542, new Integer(drmFlags));

            int sortKey = -1;
            int rgVolume = -1;
            Integer tempVal = item.getInteger(16);
            Integer tempRg = item.getInteger(35);
            Integer ftmdFlag = item.getInteger(41);
            if (ftmdFlag != null && ftmdFlag.intValue() == 1) {
                drmFlags |= 4;
            }
            if (tempVal != null) {
                sortKey = tempVal.intValue();
            }
            if (tempRg != null) {
                rgVolume = tempRg.intValue();
            }

            // A history track with the entry's id takes precedence over the one found by path;
            // recording the id lets mergeGroup resolve this path to it.
            ContentNode originalFile = db.getHistoryTrack(offsetId);
            this.offsets.put(entryPath, new Integer(offsetId));

            if (originalFile != null) {
                String origPath = originalFile.getString(24);
                // True when the history track lives at a different path and DRM is allowed.
                boolean origMissing = !origPath.equals(entryPath) && drmAllowed;
                try {
                    // When another record already occupies the new path, nothing is written; an
                    // ayce entry at a moved path still gets its getTrackSize call.
                    if (existingFile != null && originalFile.id != existingFile.id) {
                        if (isAyce && origMissing) {
                            db.getTrackSize(item);
                        }
                        return;
                    }
                    // Protected entries keep the new path only when the paths differ and the
                    // history track is a favorite; otherwise they take the history path. Ayce or
                    // unprotected entries at a different path take the history path and pass the
                    // entry, except an unprotected one whose history track is unavailable or a
                    // favorite.
                    if (isAyce && origMissing) {
                        db.getTrackSize(item);
                        entryPath = origPath;
                    } else if (isFtmd) {
                        if (drmAllowed && origMissing) {
                            if (TrackStatus.isFavorite(originalFile)) {
                                db.getTrackSize(originalFile);
                            } else {
                                db.getTrackSize(item);
                                entryPath = origPath;
                            }
                        } else {
                            entryPath = origPath;
                        }
                    } else if (origMissing && TrackStatus.isAvailable(originalFile) && !TrackStatus.isFavorite(originalFile)) {
                        db.getTrackSize(item);
                        entryPath = origPath;
                    } else {
                        db.getTrackSize(originalFile);
                    }
                } catch (Exception e) {
                    // Any failure in this decision aborts the entry with status 60007, which
                    // parseFile's per-entry handler then swallows.
                    throw new StatusException(60007);
                }
                // The history record is rewritten in place, so its id survives even when the file
                // moved.
                resultNode = db.replaceTrack(originalFile.id, artistRaw, artist, trackName, genre, albumArtist, entryPath, coverPath, drmFlags, offsetId, rgVolume, sortKey, trackNo, fileSize);
            } else if (existingFile == null) {
                if (drmAllowed) {
                    resultNode = db.createTrack(artistRaw, artist, trackName, genre, albumArtist, entryPath, coverPath, drmFlags, offsetId, rgVolume, sortKey, trackNo, fileSize);
                    pendingCount++;
                }
            } else {
                resultNode = db.replaceTrack(existingFile.id, artistRaw, artist, trackName, genre, albumArtist, entryPath, coverPath, drmFlags, offsetId, rgVolume, sortKey, trackNo, fileSize);
            }
        }

        if (resultNode != null) {
            // A nonzero rating is narrowed to a byte, so values above 127 wrap, and the track is
            // marked with the current time.
            if (rating != 0) {
                resultNode.setValue(11, new Byte((byte) rating));
                db.markSkipped(resultNode, System.currentTimeMillis());
            }
            RatingSync ratingSync = (RatingSync) UiTheme.getMidletItem(10);
            // Any pending rating for the id is cleared once a track has been written; for
            // unprotected entries without an id, the id passed is -1.
            ratingSync.clearRating(offsetId);
        }
    }

    private void mergeGroup(ContentNode group, String pathBase) {
        // Rebuilds the playlist named after the group: an existing playlist with that name is
        // emptied and refilled, and otherwise a new one is opened.
        String groupName = group.name;
        int i = 0;
        MediaDatabase db = (MediaDatabase) UiTheme.getMidletItem(6);
        ContentNode existingList = db.getPlaylists();
        ContentNode existingGroup = null;
        while (i < existingList.childCount()) {
            ContentNode item = existingList.getChild(i);
            if (item.name.equals(groupName)) {
                existingGroup = item;
                item.clearChildren();
                break;
            }
            i++;
        }
        if (existingGroup == null) {
            existingGroup = db.openPlaylist(groupName);
        }
        i = 0;
        while (i < group.childCount()) {
            ContentNode subItem = group.getChild(i);
            String itemPath = subItem.getString(24);
            // Paths are resolved exactly as in importEntry so they match the keys in offsets;
            // entries that appear after this group in the same file are not yet recorded there.
            itemPath = FileUtils.joinPath(pathBase, itemPath);
            itemPath = StorageManager.resolveSearchPath(itemPath);
            Integer offset = (Integer) this.offsets.get(itemPath);
            // A recorded id finds the history track, and otherwise the path finds the track;
            // members whose stored file the database does not know are dropped.
            ContentNode track = offset != null ? db.getHistoryTrack(offset.intValue()) : db.findTrack(itemPath);
            if (track != null) {
                String trackPath = track.getString(24);
                boolean available = db.fileExists(trackPath);
                if (available) {
                    existingGroup.addChild(track);
                }
            }
            i++;
        }
        existingGroup.setState(3);
        db.refreshPlaylist(existingGroup);
    }

    private void checkCancelled() {
        // Runs between entries. On cancellation the listener is told at once and the exception
        // leaves the loop, but parseFile's own handler catches it. The file is therefore kept, and
        // loadAll goes on to the next file, which stops again at its first entry.
        synchronized (lock) {
            if (cancelled) {
                shutdown();
                throw new RuntimeException("operation cancelled");
            }
        }
    }

    /**
     * Each call starts a fresh tree, which the parser callbacks fill through head and current.
     */
    private void parseFile(String filePath) {
        head = null;
        root = new TagNames();
        MarkupParser2 parser = new MarkupParser2(root);
        FileConnection conn = null;
        InputStream stream = null;
        try {
            conn = (FileConnection) Connector.open(filePath, Connector.READ);
            // getPath gives the file's directory, which serves as the base for every relative path
            // in the file.
            String baseDir = FileUtils.normalizePath(conn.getPath());
            stream = conn.openInputStream();
            parser.parse(stream, this, null);
            stream.close();
            // An empty file returns early, but the finally block still deletes it.
            if (head == null || head.childCount() <= 0) {
                return;
            }
            ContentNode node = head;
            // Only a root of type 34 is processed; among its children, type 35 goes to
            // importEntry, type 36 to mergeGroup, and other types are ignored.
            if (node.type == 34) {
                int i = 0;
                while (true) {
                    if (i >= node.childCount()) {
                        break;
                    }
                    checkCancelled();
                    ContentNode item = node.getChild(i);
                    switch (item.type) {
                        case 35:
                            // A failing entry is skipped on its own, whereas a failing group
                            // aborts the rest of the file through the outer handler.
                            try { importEntry(item, baseDir); } catch (Exception e) {}
                            break;
                        case 36:
                            mergeGroup(item, baseDir);
                            break;
                    }
                    i++;
                }
            }
        } catch (Exception e) {
        } finally {
            // the processed file is removed unless the import was cancelled
            FileUtil.closeQuietly(stream);
            if (conn != null) {
                try {
                    conn.close();
                    if (!cancelled) {
                        FileStore store = new FileStore(filePath, 2);
                        store.delete();
                        store.closeFile();
                    }
                } catch (Exception e2) {}
            }
        }
    }

    private void loadAll() {
        Vector files = new Vector();
        // Offsets start empty for each run; collectFiles has already dropped names that are not
        // hexadecimal.
        this.offsets = new Hashtable();
        String[] dirs = StorageManager.getPcmpDirectories();
        for (int i = 0; i < dirs.length; i++) {
            collectFiles(dirs[i], files);
        }
        try {
            if (files.size() > 0) {
                // Sorted with compareVersions, so files are processed by their hexadecimal numbers
                // rather than in directory order.
                HeapSort.sort(files, this);
                for (int i = 0; i < files.size(); i++) {
                    files.elementAt(i);
                }
                for (int i = 0; i < files.size(); i++) {
                    String file = (String) files.elementAt(i);
                    parseFile(file);
                }
            }
        } catch (Exception e) {}
    }

    private void collectFiles(String dirPath, Vector result) {
        // Adds to result every non-hidden *.pcmp entry of the directory whose name without
        // extension parses as hexadecimal, such as 1F0.pcmp. A null directory is skipped, and a
        // listing error only loses this directory.
        if (dirPath == null) {
            return;
        }
        FileConnection conn = null;
        try {
            dirPath = FileUtils.normalizePath(dirPath);
            conn = (FileConnection) Connector.open(dirPath);
            Enumeration entries = conn.list("*.pcmp", false);
            while (entries.hasMoreElements()) {
                String name = (String) entries.nextElement();
                String fullPath = dirPath + name;
                try {
                    // only files named by a hexadecimal number are accepted
                    String base = stripExtension(fullPath);
                    String num = baseName(base);
                    Long.parseLong(num, 16);
                    result.addElement(fullPath);
                } catch (NumberFormatException e) {}
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly((Connection) conn);
        }
    }

    /**
     * Notifies the listener with the number of created tracks, clears the singleton and wakes a
     * thread blocked in waitForCompletion. A later call finds instance no longer this loader and
     * does nothing, so the listener is told once.
     */
    private void shutdown() {
        synchronized (lock) {
            if (instance != this) {
                return;
            }
            if (this.listener != null) {
                // A throwing listener is only logged, so the singleton is still cleared and the
                // waiting thread is still woken.
                try { this.listener.notifyComplete(this.pendingCount, 0); } catch (RuntimeException e) { e.printStackTrace(); }
            }
            instance = null;
            lock.notify();
        }
    }

    /**
     * However loadAll ends, shutdown runs under the lock if this loader is still the singleton.
     * Any other throwable is rethrown after that.
     */
    private void startWorker() {
        final ProgramLoader loader = this;
        Thread worker = new Thread() {
            public final void run() {
                try {
                    try {
                        ProgramLoader.runLoad(loader);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        synchronized (ProgramLoader.getLock()) {
                            if (ProgramLoader.getInstance() == loader) {
                                ProgramLoader.runShutdown(loader);
                            }
                            return;
                        }
                    }
                    synchronized (ProgramLoader.getLock()) {
                        if (ProgramLoader.getInstance() == loader) {
                            ProgramLoader.runShutdown(loader);
                        }
                    }
                } catch (Throwable th) {
                    synchronized (ProgramLoader.getLock()) {
                        if (ProgramLoader.getInstance() == loader) {
                            ProgramLoader.runShutdown(loader);
                        }
                        throw th;
                    }
                }
            }
        };
        worker.start();
    }

    /**
     * Throws status 60008 when a load is current and either it already has a listener or none is
     * given; a current load without one gets the listener. Otherwise a new instance becomes the
     * singleton and starts its own worker thread.
     */
    public static synchronized void install(CompletionListener listener) {
        synchronized (lock) {
            if (instance != null) {
                if (instance.listener != null || listener == null) {
                    throw new StatusException(60008);
                }
                instance.listener = listener;
                return;
            }
            instance = new ProgramLoader(listener);
            instance.startWorker();
        }
    }

    private static String stripExtension(String value) {
        int idx = value.lastIndexOf('.');
        if (idx >= 0) {
            return value.substring(0, idx);
        }
        return value;
    }

    private static String baseName(String value) {
        int idx = value.lastIndexOf('/');
        if (idx >= 0) {
            return value.substring(idx + 1);
        }
        return value;
    }

    public final int compareVersions(Object a, Object b) {
        // Compares the names as hexadecimal numbers after stripping folder and extension; equal
        // numbers give 1 and unparseable names give 0. For example, 1a.pcmp against ff.pcmp
        // compares 26 with 255 and returns -1.
        String fileA = stripExtension((String) a);
        String fileB = stripExtension((String) b);
        fileA = baseName(fileA);
        fileB = baseName(fileB);
        try {
            long ver1 = Long.parseLong(fileA, 16);
            long ver2 = Long.parseLong(fileB, 16);
            if (ver1 >= ver2) {
                return 1;
            }
            return -1;
        } catch (NumberFormatException e) {
            new StringBuffer().append("compare ").append(fileA).append(" ").append(fileB);
            return 0;
        }
    }

    public final void popNode() {
        // Returns to the parent as the parser closes an element.
        current = current.parent;
    }

    public final void pushNode(int type, String name) {
        // The first node becomes head, later nodes become children of current, and the new node
        // stays current until popNode.
        ContentNode node = new ContentNode(type, name, -1);
        if (head == null) {
            head = node;
        } else {
            current.addChild(node);
        }
        current = node;
    }

    public final void setValue(int tagId, String value) {
        // Tag 6 sets the node name and tag 5 sets its id, which must be a decimal integer or the
        // whole file is abandoned; other tags are stored as string values.
        if (tagId == 6) {
            current.name = value;
        } else if (tagId == 5) {
            current.id = Integer.parseInt(value);
        } else {
            current.setValue(tagId, value);
        }
    }

    public static void waitForCompletion() {
        // Requests cancellation and blocks until shutdown notifies, returning at once when no load
        // is running. lock.wait releases the lock so the worker can take it in checkCancelled and
        // shutdown.
        synchronized (lock) {
            if (instance == null) {
                return;
            }
            instance.cancelled = true;
            try { lock.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
        }
    }

    /**
     * Static accessors used by the worker thread.
     */
    public static ProgramLoader getInstance() { return instance; }
    public static void runLoad(ProgramLoader p) { p.loadAll(); }
    public static Object getLock() { return lock; }
    public static void runShutdown(ProgramLoader p) { p.shutdown(); }
}
