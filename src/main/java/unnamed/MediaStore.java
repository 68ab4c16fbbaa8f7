/*
 * Keeps a media library's tracks, playlists and recent-activity lists on top of a record layer
 * that subclasses supply through the abstract methods. Playlists of type 10001 are mirrored as
 * UTF-8 M3U files under the pcmp root: exportPlaylist queues a file in fileCache, and
 * loadPlaylists reads every such file back through parsePlaylist. Tracks go through upsertTrack,
 * replaceTrack and deleteTracks; deletion reaches the files, every list holding the track, and
 * listeners via events 300 to 303. Lists 10510, 10511 and 10512 hold ids and a parallel extras
 * vector of times, newest first. Nearly every step synchronizes on the shared lock field, so it
 * must be set before use.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public abstract class MediaStore implements Holder {
    public static final ToggleBarFactory genreRegistry = new ToggleBarFactory();
    public static final ProtoObject artistRegistry = new ProtoObject();
    public static final ItemRecord albumRegistry = new ItemRecord();
    public static final ItemData emptyTrack = new ItemData();
    public static final ItemList emptyPlaylist = new ItemList();

    /**
     * Root under which new track folders are built, and the point where deleteTrackFiles stops
     * removing emptied parent folders.
     */
    public String basePath;
    /**
     * Prefix for temporary names: tempFileName(7) gives tempPrefix + "a7".
     */
    public String tempPrefix;
    /**
     * Monitor for every synchronized block here. Nothing in this class assigns it, so it must be
     * set before any of those methods run, since synchronizing on null throws
     * NullPointerException.
     */
    public Object lock;
    /**
     * Holds exported playlist bytes keyed by path. loadPlaylists flushes it before reading the
     * directory, so queued exports are on storage first.
     */
    public WriteBehindQueue fileCache = new WriteBehindQueue();
    /**
     * Starts at -1, which createPlaylist takes to mean not counted yet. It only counts up once
     * something has set it to 0 or more.
     */
    public int playlistCount;
    /**
     * Raised by markPlayed and by each entry unlinkTrack removes from list 10510. It is read
     * through getChangeCount.
     */
    public int changeCount;

    private ListenerList eventDispatcher;
    /**
     * Null until snapshotPending fills it with the ids of tracks that are not read-only. The scan
     * then removes ids as it finds them, and flushPending deletes the ones left.
     */
    private Vector pendingIds;

    public MediaStore() {
        eventDispatcher = new ListenerList();
        playlistCount = -1;
        changeCount = 0;
        basePath = StorageLocator.getStorageRoot();
        tempPrefix = StorageLocator.getCacheRoot();
    }

    public abstract void writeRecord(ItemList playlist, boolean existing);

    public abstract void saveTrack(ItemData track, boolean existing) throws RecordStoreException;

    public abstract void refreshCache();

    public abstract boolean isAborted();

    public abstract int countTracksByParentId(int parentId);

    public abstract Vector getTracksByArtistId(int artistId);

    public abstract ItemList getPlaylist(int mode, String name);

    public abstract Vector getRecords(int type);

    public abstract ProtoObject getArtistByName(String name, boolean create);

    public abstract ToggleBarFactory getGenreByName(String name, boolean create);

    public abstract void ensureIdUnused(int id);

    public abstract void storeTrack(ItemData track, boolean fireEvent);

    public final void addListener(PlayerListener2 listener) {
        eventDispatcher.add(listener);
    }

    public final void removeListener(PlayerListener2 listener) {
        eventDispatcher.remove(listener);
    }

    /**
     * Passes this store as the source and a fixed 29 to every listener. This class fires event
     * types 300, 301, 302 and 303.
     */
    public final void dispatchEvent(int eventType, Object value, Flag callback) {
        eventDispatcher.fire(eventType, callback, value, this, 29);
    }

    /**
     * Returns without writing unless the list has type 10001 and a pcmp root is available. Nothing
     * is written to storage here: the finished bytes go to fileCache.
     */
    public final void exportPlaylist(ItemList playlist) {
        String exportPath;
        ByteArrayOutputStream byteStream;
        Writer writer;

        if (playlist.type != 10001) {
            return;
        }
        if ((exportPath = getPlaylistPath(playlist)) == null) {
            return;
        }

        Vector itemIds = playlist.ids;
        Vector sortedIds = new Vector(itemIds.size());
        for (int i = 0; i < itemIds.size(); i++) {
            sortedIds.addElement(itemIds.elementAt(i));
        }
        // Tracks are fetched once each, in ascending id order, and then written in playlist order.
        // An id that appears twice shares one map entry.
        HeapSorter.sort(sortedIds, IntegerComparator.INSTANCE);

        Hashtable trackMap = new Hashtable(sortedIds.size());
        for (int i = 0; i < sortedIds.size(); i++) {
            Integer key = (Integer) sortedIds.elementAt(i);
            trackMap.put(key, getTrack(key.intValue(), true));
        }

        // The whole file is built in memory with CRLF line ends before it is queued.
        byteStream = new ByteArrayOutputStream();
        writer = null;
        try {
            writer = new OutputStreamWriter(byteStream, "UTF-8");
            writer.write("#EXTM3U\r\n");
            writer.write("#EXTSUB:PLAYLIST:-1," + playlist.name + "\r\n");

            int playlistSlot = playlist.position;
            long playlistTimestamp = playlist.timestamp;
            // Writes the position and timestamp as one pair, for example position 3 and timestamp
            // 1000 give "#EXTSUB:MMC-PLID:3,1000". parsePlaylist reads this back into playlistSlot
            // and modifiedTimestamp.
            writer.write("#EXTSUB:MMC-PLID:" + playlistSlot + "," + playlistTimestamp + "\r\n");

            for (int i = 0; i < itemIds.size(); i++) {
                synchronized (lock) {
                    isAborted();
                }
                writer.write("\r\n");
                ItemData track;
                String displayPath;
                track = (ItemData) trackMap.get((Integer) itemIds.elementAt(i));
                displayPath = track.getName();
                String uriPath = FileUtils.relativePath(displayPath);

                // System and link tracks are written as a META line plus an RLOC line, and others
                // as the plain EXTINF line plus a bare path. parsePlaylist accepts both an RLOC
                // value and a bare line as a path.
                if (track.isSystem() || track.isLink()) {
                    writer.write("#EXTSUB:META:-1," + track.name + "\r\n");
                    writer.write("#EXTSUB:RLOC:" + uriPath + "\r\n");
                } else {
                    writer.write("#EXTINF:-1," + track.name + "\r\n");
                    writer.write(uriPath + "\r\n");
                }
            }
            writer.flush();
            // Only reached when every write succeeded. On an IOException nothing is queued and the
            // export is dropped without notice.
            fileCache.enqueue(exportPath, byteStream.toByteArray());
        } catch (IOException e) {
        } finally {
            FileUtil.closeWriter(writer);
            FileUtil.closeOutput(byteStream);
        }
    }

    /**
     * Deletes the exported file at the same derived path. A missing pcmp root or a failed delete
     * is ignored.
     */
    public final void deletePlaylistFile(ItemList playlist) {
        String exportPath;
        if ((exportPath = getPlaylistPath(playlist)) != null) {
            try {
                FileUtil.deleteAndGetSize(exportPath);
            } catch (IOException e) {
            }
        }
    }

    /**
     * The file name comes from recordId and is appended to the root with no separator added:
     * recordId 12 gives root + "playlist_12.m3u". Returns null when no pcmp root is available.
     */
    public static String getPlaylistPath(ItemList playlist) {
        String root;
        if ((root = StorageLocator.getPcmpRoot()) == null) {
            return null;
        }
        String fileName = "playlist_" + playlist.recordId;
        return root + fileName + ".m3u";
    }

    public final String tempFileName(int index) {
        return tempPrefix + 'a' + index;
    }

    /**
     * State 0 means no header seen yet, and lines before the header are skipped. A second header,
     * a second name tag or a PLAYLIST tag without a comma throws IOException. That exception
     * passes through loadPlaylistFile and ends the loop in loadPlaylists.
     */
    private void parsePlaylist(Reader reader) throws IOException {
        String displayName;
        int state;
        Vector playlistPaths;
        String pendingPath;
        int playlistSlot;
        long modifiedTimestamp;
        String trimmed;
        ItemList playlist;
        String line;

        state = 0;
        playlistPaths = new Vector();
        playlistSlot = -1;
        modifiedTimestamp = 0;
        displayName = null;
        pendingPath = null;

        while ((line = StringUtil.readLine(reader)) != null) {
            trimmed = line.trim();
            String tag;
            int nameStart;
            int commaIndex;
            if (trimmed.startsWith("#EXTM3U")) {
                // the header may appear only once
                if (state == 0) {
                    state = 1;
                } else {
                    throw new IOException();
                }
            } else {
                if (state == 0) {
                    continue;
                }
                // NAME and PLAYLIST both set displayName, so a file may carry only one of them.
                if (trimmed.startsWith("#EXTSUB:NAME:")) {
                    tag = "#EXTSUB:NAME:";
                    nameStart = tag.length();
                    if (displayName != null) {
                        throw new IOException();
                    }
                    displayName = trimmed.substring(nameStart, trimmed.length()).trim();
                } else if (trimmed.startsWith("#EXTSUB:PLAYLIST:")) {
                    tag = "#EXTSUB:PLAYLIST:";
                    nameStart = tag.length();
                    if (displayName != null) {
                        throw new IOException();
                    }
                    // The name is whatever follows the first comma after the tag:
                    // "#EXTSUB:PLAYLIST:-1,Road" gives "Road".
                    if ((commaIndex = trimmed.indexOf(",", nameStart)) == -1) {
                        throw new IOException();
                    }
                    displayName = trimmed.substring(commaIndex + 1, trimmed.length()).trim();
                } else if (trimmed.startsWith("#EXTSUB:MMC-PLID:")) {
                    tag = "#EXTSUB:MMC-PLID:";
                    int valueStart = tag.length();
                    // Accepts either a slot alone or a slot and timestamp. Without a comma the
                    // timestamp stays 0.
                    if ((commaIndex = trimmed.indexOf(",", valueStart)) == -1) {
                        playlistSlot = Integer.parseInt(trimmed.substring(tag.length(), trimmed.length()).trim());
                    } else {
                        playlistSlot = Integer.parseInt(trimmed.substring(tag.length(), commaIndex).trim());
                        modifiedTimestamp = Long.parseLong(trimmed.substring(commaIndex + 1, trimmed.length()).trim());
                    }
                } else if (trimmed.startsWith("#EXTSUB:RLOC:")) {
                    tag = "#EXTSUB:RLOC:";
                    pendingPath = trimmed.substring(tag.length(), trimmed.length()).trim();
                } else if (trimmed.length() > 0 && !trimmed.startsWith("#")) {
                    pendingPath = trimmed;
                }

                // Each path is resolved at once. It is kept only when a stored track has that path
                // and the file still exists; otherwise it is dropped without error. Repeated paths
                // are kept as repeats.
                if (pendingPath != null) {
                    ItemData track;
                    if ((track = findTrackByPath(pendingPath)) != null && isSupportedFile(pendingPath)) {
                        playlistPaths.addElement(track);
                    }
                    pendingPath = null;
                }
            }
        }

        // A file with no header or no name adds no playlist.
        if (state == 0 || displayName == null) {
            return;
        }
        // An existing playlist with the same name is removed and a new record is made, so an
        // imported file replaces it rather than merging.
        if ((playlist = findPlaylistByName(displayName)) != null) {
            removePlaylist(playlist);
        }
        playlist = createPlaylist(displayName);
        for (int i = 0; i < playlistPaths.size(); i++) {
            playlist.add((ItemData) playlistPaths.elementAt(i));
        }
        // The timestamp always comes from the file and is 0 when it had none. The position is
        // copied only when a slot of 0 or more was read.
        playlist.state = 3;
        playlist.timestamp = modifiedTimestamp;
        if (playlistSlot >= 0) {
            playlist.position = playlistSlot;
        }
        // Sort true rebuilds ids from the added items before writing. deferExport false keeps the
        // list from being exported straight back.
        updatePlaylist(playlist, false, true, false);
    }

    /**
     * Holds the lock for the whole directory scan. Any IOException, whether from the listing or
     * from one file, ends the scan, so later files are not read.
     */
    public final void loadPlaylists() {
        FileConnection directory;
        String pcmpRoot;
        Enumeration files;

        synchronized (lock) {
            fileCache.flush();
            if ((pcmpRoot = StorageLocator.getPcmpRoot()) == null) {
                return;
            }
            directory = null;
            try {
                directory = FileUtil.openConnection(pcmpRoot, Connector.READ);
                // The second argument of FileConnection.list excludes hidden files. Returned names
                // are relative, so they are joined to the root.
                files = directory.list("*.m3u", false);
                while (files.hasMoreElements()) {
                    loadPlaylistFile(pcmpRoot + (String) files.nextElement());
                }
            } catch (IOException e) {
            } finally {
                FileUtil.closeQuietly(directory);
            }
        }
    }

    /**
     * The reader is closed before the stream it wraps. Exceptions from parsing pass to the caller
     * after both are closed.
     */
    private void loadPlaylistFile(String filePath) throws IOException {
        ReadBuffer input;
        InputStreamReader reader;

        input = null;
        reader = null;
        try {
            input = new ReadBuffer(Connector.openInputStream(filePath));
            reader = new InputStreamReader(input, "UTF-8");
            parsePlaylist(reader);
        } finally {
            FileUtil.closeReader(reader);
            FileUtil.closeInput(input);
        }
    }

    /**
     * Reads the number between the last underscore and the next dot: "track_12.mp3" gives
     * "_12.mp3", then "12", then 12. It returns -1 when there is no underscore, no dot after it,
     * or digits that do not parse, as in "file_.mp3".
     */
    public final int parseFileIndex(String filePath) {
        String fileName;
        String dotPart;
        String digits;
        int underscoreIndex;
        int dotIndex;
        int value;

        fileName = FileUtils.fileName(filePath);
        if ((underscoreIndex = fileName.lastIndexOf('_')) < 0) {
            return -1;
        }
        dotPart = fileName.substring(underscoreIndex);
        if ((dotIndex = dotPart.indexOf('.')) < 0) {
            return -1;
        }
        digits = dotPart.substring(1, dotIndex);
        value = 0;
        try {
            value = Integer.parseInt(digits);
            return value;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * With sort set, itemIds is rebuilt from the current items in their current order. For types
     * 10512, 10510 and 10511, extras is rebuilt in step and holds timestamp, created or accessed
     * per entry. Other types keep their extras, but an empty list of any type gets an empty extras.
     */
    public final void updatePlaylist(ItemList playlist, boolean markFlagged, boolean sort, boolean deferExport) {
        int sortKey;
        ItemData item;
        Vector itemIds;
        Vector sortKeys;
        int i;
        long sortValue;

        if (sort) {
            itemIds = new Vector();
            sortKeys = new Vector();
            // stays set only for record lists that keep a time per entry
            sortKey = 1;
            for (i = 0; i < playlist.getSize(); i++) {
                item = playlist.itemAt(i);
                itemIds.addElement(new Integer(item.recordId));
                switch (playlist.type) {
                    case 10512:
                        sortKeys.addElement(new Long(item.timestamp));
                        break;
                    case 10510:
                        sortValue = item.created;
                        sortKeys.addElement(new Long(sortValue));
                        break;
                    case 10511:
                        sortValue = item.accessed;
                        sortKeys.addElement(new Long(sortValue));
                        break;
                    default:
                        sortKey = 0;
                        break;
                }
            }
            // ids is replaced for every type when sort is set. extras is replaced only when every
            // item hit a timed case.
            playlist.ids = itemIds;
            if (sortKey != 0) {
                playlist.extras = sortKeys;
            }
        }

        // writeRecord gets markFlagged, and the flag is cleared after the write. exportPlaylist
        // runs only when deferExport is true, and it returns at once for any type other than
        // 10001.
        synchronized (lock) {
            writeRecord(playlist, markFlagged);
            playlist.flagged = false;
            if (deferExport) {
                exportPlaylist(playlist);
            }
            return;
        }
    }

    /**
     * Converts the path to a file URL before the existence check, so both plain paths and URLs can
     * be passed.
     */
    public final boolean isSupportedFile(String filePath) {
        String normalizedPath;
        normalizedPath = FileUtils.toFileUrl(filePath);
        return FileUtil.exists(normalizedPath);
    }

    /**
     * State 0 means the items are not loaded. It is set to 1 while loading under the lock and to 3
     * afterwards. Any other state returns the list untouched, and null returns null.
     */
    public final ItemList loadPlaylistItems(ItemList playlist) {
        if (playlist == null) {
            return null;
        }
        if (playlist.state == 0) {
            synchronized (lock) {
                Vector sortedIds = new Vector();
                playlist.state = 1;
                Vector itemIds = playlist.ids;
                playlist.setItems(new Vector());
                int size = itemIds.size();
                for (int i = 0; i < size; i++) {
                    int trackId = ((Integer) itemIds.elementAt(i)).intValue();
                    sortedIds.addElement(new Integer(trackId));
                }
                // tracks are fetched in id order, then added in playlist order
                HeapSorter.sort(sortedIds, IntegerComparator.INSTANCE);
                Hashtable trackMap = new Hashtable();
                for (int i = 0; i < sortedIds.size(); i++) {
                    // isAborted is checked once per distinct track fetched.
                    isAborted();
                    Integer key = (Integer) sortedIds.elementAt(i);
                    trackMap.put(key, getTrack(key.intValue(), false));
                }
                for (int i = 0; i < size; i++) {
                    playlist.add((ItemData) trackMap.get((Integer) itemIds.elementAt(i)));
                }
            }
            // Set outside the lock, after the items have been added.
            playlist.state = 3;
        }
        return playlist;
    }

    /**
     * The fileSize field serves as the cached length, and a negative value means unknown. The file
     * size is then stored on the persisted record. When the size cannot be read, 0 is returned and
     * nothing is stored.
     */
    public final long getTrackLength(ItemData track) {
        String trackPath;
        long fileSize;
        long cachedSize;

        if ((cachedSize = track.fileSize) >= 0) {
            return cachedSize;
        }
        trackPath = track.getName();
        if ((fileSize = FileUtil.sizeOf(trackPath)) >= 0) {
            synchronized (lock) {
                ItemData persistedTrack;
                // The size is written to a freshly fetched record and stored with an event. The
                // track object that was passed in has its fileSize left unchanged here.
                persistedTrack = getTrack(track.recordId, true);
                persistedTrack.fileSize = fileSize;
                storeTrack(persistedTrack, true);
            }
            return fileSize;
        }
        return 0;
    }

    /**
     * Null is ignored. The list is sorted in place.
     */
    public static void sortItems(Vector items) {
        if (items == null) {
            return;
        }
        HeapSorter.sort(items, new OrderedComparator(1, false));
    }

    /**
     * When flag 0x40 is clear and 0x02 is set, the image comes from the media file's own data.
     * Otherwise the whole file at the display name is read and decoded as an image. Any failure,
     * an empty path or a zero-length file gives null.
     */
    public final Image loadArtwork(ItemData track) {
        String trackPath;
        int flags;
        Image image;

        flags = track.flags;
        image = null;
        trackPath = track.getDisplayName();

        FileBuffer fileStream = null;
        if ((flags & 0x40) == 0 && (flags & 0x02) != 0) {
            MediaItem mediaFile = null;
            try {
                if ((mediaFile = LibraryScanner.createMediaFile(trackPath, true)) != null) {
                    mediaFile.prepare();
                    image = mediaFile.getImage();
                }
            } catch (Throwable t) {
                image = null;
            } finally {
                if (mediaFile != null) {
                    try {
                        mediaFile.close();
                    } catch (Exception e) {
                    }
                }
            }
        } else if (trackPath.length() > 0) {
            // The whole file is read into one array, so its size bounds the memory used.
            try {
                fileStream = new FileBuffer(trackPath, 1, false);
                int n;
                if ((n = fileStream.fileSize) != 0) {
                    byte[] b;
                    b = new byte[n];
                    fileStream.read(b);
                    image = Image.createImage(b, 0, b.length);
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (fileStream != null) {
                        fileStream.close();
                    }
                } catch (IOException ex) {
                }
            }
        }

        return image;
    }

    /**
     * First loop: deletes each track's files and adds up the bytes freed. A failed delete still
     * queues the id for record removal unless throwOnError is set, and the first exception is
     * kept. Track files are deleted even for system tracks that will keep their records.
     */
    public final long deleteTracks(Vector tracks, boolean skipDeleteOnResume, boolean throwOnError) {
        Vector deletedTrackIds = new Vector();
        Exception deletionFailure = null;
        long freed = 0L;
        for (int i = 0; i < tracks.size(); i++) {
            ItemData track = (ItemData) tracks.elementAt(i);
            // Only decides whether the shared parent file is deleted; the record itself is kept in
            // the second loop.
            boolean keepRecord = skipDeleteOnResume && track.isSystem();
            boolean deleted = true;
            try {
                freed += deleteTrackFiles(track);
                deletedTrackIds.addElement(new Integer(track.recordId));
            } catch (Exception e) {
                if (!throwOnError) {
                    deletedTrackIds.addElement(new Integer(track.recordId));
                }
                if (deletionFailure == null) {
                    deletionFailure = e;
                }
                deleted = false;
            }
            // When no other track has its parentId, the file at getPath is deleted too and event
            // 301 is sent, unless the record is being kept.
            int tracksWithParentId = countTracksByParentId(track.parentId);
            if (deleted && tracksWithParentId == 1 && !keepRecord) {
                String path = track.getPath();
                try {
                    freed += FileUtil.deleteAndGetSize(path);
                } catch (Exception e) {
                }
                // Fired only after a successful delete of the last track under that parent.
                dispatchEvent(301, track, Flag.ON);
            }
        }
        // Second loop: system tracks kept under skipDeleteOnResume are flagged and taken out of
        // the removal list. Then the rest are removed from the records and from every list. A
        // RecordStoreException here is ignored.
        try {
            synchronized (lock) {
                for (int i = 0; i < tracks.size(); i++) {
                    ItemData track = (ItemData) tracks.elementAt(i);
                    if (skipDeleteOnResume && track.isSystem()) {
                        setTrackFlag(track, true);
                        deletedTrackIds.removeElement(new Integer(track.recordId));
                    }
                }
                removeTracks(deletedTrackIds);
            }
        } catch (RecordStoreException e) {
        }
        // Thrown only after all tracks are handled and the records removed. For example, if the
        // second of three deletes fails, tracks one and three are still removed, and the caller
        // gets 60007 instead of the freed count.
        if (throwOnError && deletionFailure != null) {
            throw new ErrorCodeException(60007);
        }
        return freed;
    }

    /**
     * throwOnError is true, so any file failure becomes ErrorCodeException 60007 after the records
     * are updated.
     */
    public final long deleteTrack(ItemData track, boolean skipDeleteOnResume) {
        Vector tracks;
        tracks = new Vector();
        tracks.addElement(track);
        return deleteTracks(tracks, skipDeleteOnResume, true);
    }

    /**
     * Returns 0 when the track has no name. A failed main delete throws IOException before
     * anything else is removed.
     */
    public final long deleteTrackFiles(ItemData track) throws IOException {
        String path;
        long size;
        if ((path = track.getName()) == null) {
            return 0;
        }

        size = FileUtil.deleteAndGetSize(path);
        try {
            // Removes emptied folders upward but not past basePath. Failures here do not change
            // the result.
            FileUtil.deletePathUpTo(FileUtils.getParentDir(path), basePath);
        } catch (Exception e) {
        }
        // Link tracks also have a companion file under the EA root, named from the track's file
        // name. Its size is added to the total.
        if (track.isLink()) {
            size += FileUtil.deleteAndGetSize(StorageLocator.getEaRoot() + ByteCodec.buildStoreName(FileUtils.fileName(path)));
        }
        return size;
    }

    /**
     * Returns the final path stem and a second path. For a stored track, "/m/a/song.mp3" gives
     * "/m/a/song" first, and the second is the track path with its extension replaced, or a temp
     * name when that path is empty. It returns null when the stored name has no dot after its
     * first character.
     */
    public final String[] buildStoragePaths(int trackId, int tempIndex, String artist, String album, String fileName) {
        String[] paths = new String[2];
        ItemData track;
        // Both parent folders are created before returning.
        if ((track = getTrackById(trackId)) != null) {
            String name = track.getName();
            String path = track.getPath();
            int dotIndex;
            if ((dotIndex = name.lastIndexOf('.')) > 0) {
                paths[0] = name.substring(0, dotIndex);
                String secondary;
                if (!StringUtil.isNotEmpty(path)) {
                    secondary = tempFileName(tempIndex);
                } else {
                    secondary = FileUtils.replaceExtension(path, "");
                }
                paths[1] = secondary;
                StorageLocator.ensureDirectory(FileUtils.getParentDir(paths[0]), false);
                StorageLocator.ensureDirectory(FileUtils.getParentDir(paths[1]), false);
                return paths;
            }
            return null;
        }
        // New tracks go under basePath/artist/album/, with each name made safe for a file name. A
        // name that becomes empty adds no folder.
        String artistDir;
        if (StringUtil.isNotEmpty(artist)) {
            if ((artistDir = StringUtil.toSafeFileName(artist)).length() > 0) {
                artistDir = artistDir + '/';
            }
        } else {
            artistDir = "";
        }
        String albumDir;
        if (StringUtil.isNotEmpty(album)) {
            if ((albumDir = StringUtil.toSafeFileName(album)).length() > 0) {
                albumDir = albumDir + '/';
            }
        } else {
            albumDir = "";
        }
        int maxLength;
        // A missing or non-positive setting means no length limit.
        if ((maxLength = AppConfig.getInstance().getInt("player.max.filename.length", Integer.MAX_VALUE)) <= 0) {
            maxLength = Integer.MAX_VALUE;
        }
        // room left for the artist and album folders
        int available = maxLength - basePath.length() - PathUtil.replaceExtension(fileName, ".xxx").length();
        StringBuffer buffer = new StringBuffer(basePath);
        // The artist folder is added only if it fits, and the album folder only if both fit. For
        // example, limit 100, a 30-character basePath and a 20-character file name leave 50;
        // artist "Abc/" (4) fits, but with a 50-character album the total of 54 does not, so the
        // album is dropped.
        if (artistDir.length() <= available) {
            buffer.append(artistDir);
            if (artistDir.length() + albumDir.length() <= available) {
                buffer.append(albumDir);
            }
        }
        // When the folder cannot be made, the file goes straight under basePath.
        if (!StorageLocator.ensureDirectory(buffer.toString(), false)) {
            buffer = new StringBuffer(basePath);
        }
        paths[0] = buffer.append(fileName).toString();
        // New tracks always get a temp name as the second path.
        paths[1] = tempFileName(tempIndex);
        return paths;
    }

    public final Vector getAllPlaylists() {
        return getRecords(10001);
    }

    public final ItemList findPlaylistByName(String name) {
        return getPlaylist(-1, name);
    }

    /**
     * Matches on position only and returns the first match, or null.
     */
    public final ItemList findPlaylistById(int position) {
        Vector playlists;
        ItemList playlist;
        int i;

        playlists = getRecords(10001);
        for (i = 0; i < playlists.size(); i++) {
            if ((playlist = (ItemList) playlists.elementAt(i)).position == position) {
                return playlist;
            }
        }
        return null;
    }

    /**
     * Matches the position and timestamp pair that MMC-PLID lines carry.
     */
    public final ItemList findPlaylistBySlot(int position, long timestamp) {
        Vector playlists;
        ItemList playlist;
        int i;

        playlists = getRecords(10001);
        for (i = 0; i < playlists.size(); i++) {
            playlist = (ItemList) playlists.elementAt(i);
            if (playlist.position == position && playlist.timestamp == timestamp) {
                return playlist;
            }
        }
        return null;
    }

    /**
     * The record is written at once by newPlaylist, and the list starts empty and loaded.
     */
    public final ItemList createPlaylist(String name) {
        ItemList playlist;
        playlist = newPlaylist(10001, name);
        if (playlistCount >= 0) {
            playlistCount++;
        }
        playlist.setItems(new Vector());
        playlist.state = 3;
        return playlist;
    }

    /**
     * writeRecord is called with true here, and the record type is chosen by the caller.
     */
    private ItemList newPlaylist(int recordType, String name) {
        ItemList playlist;
        synchronized (lock) {
            playlist = new ItemList(recordType, name);
            playlist.ids = new Vector();
            writeRecord(playlist, true);
            playlist.state = 3;
        }
        return playlist;
    }

    private static ItemList findRecordByType(Vector records, int type) {
        ItemList playlist;
        int i;

        if (records == null) {
            return null;
        }
        for (i = 0; i < records.size(); i++) {
            if ((playlist = (ItemList) records.elementAt(i)).type == type) {
                return playlist;
            }
        }
        return null;
    }

    /**
     * A list not found among the stored records is built in memory and not written. Its first save
     * happens later through updateRecordEntry.
     */
    public final ItemList getOrCreateRecord(int type) {
        ItemList playlist;
        Vector records;
        Vector itemIds;
        Vector extras;

        synchronized (lock) {
            records = getRecords(type);
            playlist = findRecordByType(records, type);
            if (playlist == null) {
                playlist = new ItemList(type);
                playlist.setItems(new Vector());
                playlist.extras = new Vector();
            }
            itemIds = playlist.ids;
            extras = playlist.extras;
            // ids and extras must stay the same length, since entries are paired by index;
            // otherwise ErrorCodeException 60005 is thrown.
            if (itemIds.size() != extras.size()) {
                throw new ErrorCodeException(60005);
            }
        }
        return playlist;
    }

    public final void savePlaylist(ItemList playlist) {
        updatePlaylist(playlist, false, true, true);
    }

    public final ItemList getPlayedList() {
        return getOrCreateRecord(10510);
    }

    public final ItemList getModifiedList() {
        return getOrCreateRecord(10512);
    }

    public final ItemList getAddedList() {
        return getOrCreateRecord(10511);
    }

    /**
     * Every entry for the track is removed first, so the track appears at most once. With changed
     * set, it is put back at its time position.
     */
    public final void updateRecordEntry(ItemData track, int type, long sortKey, int limit, boolean changed) {
        ItemList playlist;
        Vector itemIds;
        Vector extras;
        int i;
        int itemId;
        boolean modified;

        modified = false;
        playlist = getOrCreateRecord(type);
        itemIds = playlist.ids;
        extras = playlist.extras;
        // Walks backwards so removals do not shift entries not yet checked.
        for (i = itemIds.size() - 1; i >= 0; i--) {
            itemId = ((Integer) itemIds.elementAt(i)).intValue();
            if (itemId == track.recordId) {
                itemIds.removeElementAt(i);
                extras.removeElementAt(i);
                modified = true;
            }
        }
        if (changed) {
            modified = true;
            if (itemIds.isEmpty()) {
                itemIds.addElement(new Integer(track.recordId));
                extras.addElement(new Long(sortKey));
            } else {
                // entries are kept newest first
                int insertIndex;
                // Inserts before the first entry whose time is not newer. With extras [300, 200,
                // 100] and key 250 the index is 1, giving [300, 250, 200, 100], and with limit 3
                // the 100 is then dropped.
                insertIndex = 0;
                int size;
                size = itemIds.size();
                for (; insertIndex < size; insertIndex++) {
                    if (sortKey >= ((Long) extras.elementAt(insertIndex)).longValue()) {
                        break;
                    }
                }
                itemIds.insertElementAt(new Integer(track.recordId), insertIndex);
                extras.insertElementAt(new Long(sortKey), insertIndex);
            }
            // Trims one entry per call, which is enough to keep the list at the limit when it
            // already was.
            if (itemIds.size() > limit) {
                itemIds.removeElementAt(itemIds.size() - 1);
                extras.removeElementAt(extras.size() - 1);
            }
        }
        // Saved only while RecordStoreCache reports a non-zero version. A list with a negative
        // recordId is passed as flagged, and sort false keeps the ids and extras exactly as
        // edited.
        if (modified) {
            if (RecordStoreCache.getVersion() != 0) {
                updatePlaylist(playlist, playlist.recordId < 0, false, true);
            }
        }
    }

    public final int getChangeCount() {
        return changeCount;
    }

    public abstract void beginUpdate();

    public abstract void endUpdate();

    /**
     * Clears every record's flag, unlinks each track from all lists inside beginUpdate and
     * endUpdate and fires 302, then saves only the lists that unlinkTrack flagged.
     */
    public final void removeTracks(Vector trackIds) throws RecordStoreException {
        Vector playlists;
        int i;
        ItemData track;

        synchronized (lock) {
            try {
                playlists = getRecords(-1);
                for (i = 0; i < playlists.size(); i++) {
                    ((ItemList) playlists.elementAt(i)).flagged = false;
                }

                // endUpdate runs in the finally block, so it is paired even when unlinking fails.
                beginUpdate();
                i = 0;
                try {
                    for (; i < trackIds.size(); i++) {
                        track = getTrack(((Integer) trackIds.elementAt(i)).intValue(), true);
                        unlinkTrack(playlists, track, true);
                        dispatchEvent(302, track, Flag.ON);
                    }
                } finally {
                    endUpdate();
                }

                for (i = 0; i < playlists.size(); i++) {
                    if (((ItemList) playlists.elementAt(i)).flagged) {
                        updatePlaylist((ItemList) playlists.elementAt(i), false, false, true);
                    }
                }
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * With the first flag, read-only tracks are selected; with the second, link tracks. Errors
     * from deleteTracks are ignored.
     */
    private void pruneTracks(boolean deleteSystemOnly, boolean fileOnly) {
        Vector tracksToDelete;
        int[] trackIds;
        int i;

        synchronized (lock) {
            tracksToDelete = new Vector();
            trackIds = getTrackIds();
            for (i = 0; i < trackIds.length; i++) {
                ItemData track;
                track = getTrack(trackIds[i], true);
                if ((deleteSystemOnly && track.isReadOnly()) || (fileOnly && track.isLink())) {
                    tracksToDelete.addElement(track);
                }
            }
            try {
                deleteTracks(tracksToDelete, false, true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Selects link tracks only.
     */
    public final void pruneMissing() {
        pruneTracks(false, true);
    }

    /**
     * Trims the artist, album and genre names and links the track to each, creating them as
     * needed. The track counts as new when recordId is negative. Only then is storeTrack told not
     * to fire an event, and the track entered in list 10511, capped at 40. An ErrorCodeException
     * from that list is ignored.
     */
    public final ItemData upsertTrack(ItemData newTrack) {
        String artistName;
        String albumName;
        String genreName;
        boolean isNewTrack;
        ProtoObject artist;
        ItemRecord album;
        ToggleBarFactory genre;

        // Stays false when a lookup throws. ErrorCodeException is rethrown after the lock is
        // released.
        isNewTrack = false;
        artistName = newTrack.artist.trim();
        albumName = newTrack.album.trim();
        genreName = newTrack.genre.trim();

        synchronized (lock) {
            try {
                artist = getArtistByName(artistName, true);
                album = getAlbumByName(albumName, true);
                genre = getGenreByName(genreName, true);
                newTrack.name = newTrack.name.trim();
                if (newTrack.name.length() == 0) {
                    // fall back to the file name without folder and extension
                    String base = newTrack.getName();
                    int slashIndex;
                    // A slash at index 0 is kept: "/x.mp3" gives "/x", while "/m/Song.mp3" gives
                    // "Song".
                    if ((slashIndex = base.lastIndexOf('/')) > 0) {
                        base = base.substring(slashIndex + 1);
                    }
                    int dotIndex;
                    if ((dotIndex = base.lastIndexOf('.')) >= 0) {
                        base = base.substring(0, dotIndex);
                    }
                    newTrack.name = base;
                }
                // A null path becomes "". A non-empty one and the name are both stored as file
                // URLs.
                String path = newTrack.getPath();
                if (path == null) {
                    path = "";
                }
                if (path.length() > 0) {
                    path = FileUtils.toFileUrl(path);
                }
                newTrack.setPath(path);
                String fullPath = newTrack.getName();
                if (fullPath.length() > 0) {
                    fullPath = FileUtils.toFileUrl(fullPath);
                }
                newTrack.setName(fullPath);
                newTrack.artistIndex = artist.recordId;
                newTrack.albumIndex = album.recordId;
                newTrack.genreIndex = genre.recordId;
                newTrack.artist = artistName;
                newTrack.album = albumName;
                newTrack.setName(fullPath);
                newTrack.genre = genreName;

                // An id of -1 means none. Any other id is passed to ensureIdUnused before the
                // track is stored.
                int existingId = newTrack.id;
                if (existingId != -1) {
                    ensureIdUnused(existingId);
                }
                // The same time is stored as accessed and used as the sort key in list 10511.
                long now = System.currentTimeMillis();
                newTrack.accessed = now;
                isNewTrack = newTrack.recordId < 0;
                storeTrack(newTrack, !isNewTrack);
                if (isNewTrack) {
                    try {
                        updateRecordEntry(newTrack, 10511, now, 40, true);
                    } catch (ErrorCodeException e) {
                    }
                }
            } catch (ErrorCodeException e) {
                throw e;
            }
        }
        return newTrack;
    }

    /**
     * Must run before dropPending and flushPending, which expect pendingIds to be set. Only tracks
     * that are not read-only are tracked.
     */
    public final void snapshotPending() {
        synchronized (lock) {
            int[] trackIds = getTrackIds();
            pendingIds = new Vector();
            for (int i = 0; i < trackIds.length; i++) {
                int trackId = trackIds[i];
                if (!getTrack(trackId, true).isReadOnly()) {
                    pendingIds.addElement(new Integer(trackId));
                }
            }
        }
    }

    /**
     * Unlike cancelPending, this takes the lock and has no null check, so it needs a snapshot in
     * progress.
     */
    public final void dropPending(ItemData track) {
        track.getName();
        synchronized (lock) {
            pendingIds.removeElement(new Integer(track.recordId));
        }
    }

    /**
     * Has no effect when no snapshot is in progress, and does not take the lock.
     */
    public final void cancelPending(ItemData track) {
        if (pendingIds != null) {
            pendingIds.removeElement(new Integer(track.recordId));
        }
    }

    /**
     * With skipDeleteOnResume set, nothing is removed and 0 is returned. finishScan always runs,
     * and the snapshot is cleared in both cases.
     */
    public final int flushPending(boolean skipDeleteOnResume) throws RecordStoreException {
        int deletedCount;
        synchronized (lock) {
            deletedCount = 0;
            if (!skipDeleteOnResume) {
                if ((deletedCount = pendingIds.size()) > 0) {
                    removeTracks(pendingIds);
                }
            }
            finishScan();
            pendingIds = null;
            return deletedCount;
        }
    }

    /**
     * created and timestamp are carried over from the stored record. The unlink leaves playlists
     * alone because saveTrack is false, so null is allowed for them. A RecordStoreException
     * becomes ErrorCodeException 60006.
     */
    public final ItemData replaceTrack(ItemData track) {
        ItemData replacedTrack;
        boolean isSystemTrack;
        synchronized (lock) {
            try {
                replacedTrack = getTrack(track.recordId, true);
                isSystemTrack = replacedTrack.isReadOnly();
                endUpdate();
                unlinkTrack(null, replacedTrack, false);
                long timestamp;
                timestamp = replacedTrack.timestamp;
                track.created = replacedTrack.created;
                track.timestamp = timestamp;
                track = upsertTrack(track);
                refreshCache();
            } catch (RecordStoreException ex) {
                throw new ErrorCodeException(60006);
            }
        }

        // Event 300 fires only when the read-only state changed between the old and new record.
        // Event 303 always fires.
        boolean isSystem = track.isReadOnly();
        if (isSystem != isSystemTrack) {
            dispatchEvent(300, track, Flag.ON);
        }
        dispatchEvent(303, track, Flag.ON);
        return track;
    }

    /**
     * Sets created to now on both the stored record and the passed object, then records the play
     * in list 10510, capped at 40.
     */
    public final void markPlayed(ItemData track) {
        ItemData persistedTrack;
        long now;
        synchronized (lock) {
            now = System.currentTimeMillis();
            persistedTrack = getTrack(track.recordId, true);
            persistedTrack.created = now;
            storeTrack(persistedTrack, true);
            track.created = now;
            int limit;
            limit = 40;
            updateRecordEntry(track, 10510, now, limit, true);
            changeCount++;
        }
    }

    public final Vector getTracksOfArtist(ProtoObject artist) {
        return getTracksByArtistId(artist.recordId);
    }

    /**
     * Returns the first non-null Integer value of the field across the source, or -1 when every
     * track lacks it.
     */
    private static int findFirstValue(PlaylistSource source, int field) {
        int i;
        int size;
        ItemData track;
        Integer value;
        size = source.getSize();
        for (i = 0; i < size; i++) {
            if ((value = (Integer) (track = source.getTrack(i)).getField(field)) != null) {
                return value.intValue();
            }
        }
        return -1;
    }

    /**
     * The album key becomes the name of the artist taken from the first track that has field 2.
     * The genre is looked up from the first track that has field 4.
     */
    public final void applyAlbumLinks(ItemRecord album, boolean updateArtist, boolean updateGenre) {
        synchronized (lock) {
            int artistIndex;
            if (updateArtist && (artistIndex = findFirstValue((PlaylistSource) album, 2)) != -1) {
                album.key = getArtistById(artistIndex).name;
            }
            int genreIndex;
            if (updateGenre && (genreIndex = findFirstValue((PlaylistSource) album, 4)) != -1) {
                getGenreById(genreIndex);
            }
        }
    }

    /**
     * Tracks with a sortOrder of 0 or more are sorted and placed first. Tracks with a negative
     * sortOrder follow in their existing order.
     */
    public static void sortAlbumTracks(ItemRecord album) {
        ItemData track;
        int sortOrder;
        Vector orderedTracks;
        Vector unorderedTracks;
        Vector albumTracks;
        int i;

        orderedTracks = new Vector();
        unorderedTracks = new Vector();
        albumTracks = album.getTrackList();
        for (i = 0; i < album.getSize(); i++) {
            track = (ItemData) albumTracks.elementAt(i);
            if ((sortOrder = track.sortOrder) >= 0) {
                orderedTracks.addElement(track);
            } else {
                unorderedTracks.addElement(track);
            }
        }

        // Items are cleared only after both groups are copied out of albumTracks.
        album.setItems((Vector) null);
        HeapSorter.sort(orderedTracks, new OrderedComparator(10, false));
        for (i = 0; i < orderedTracks.size(); i++) {
            album.addItem((ItemData) orderedTracks.elementAt(i));
        }
        for (i = 0; i < unorderedTracks.size(); i++) {
            album.addItem((ItemData) unorderedTracks.elementAt(i));
        }
    }

    /**
     * With saveTrack true, playlists must not be null. Every copy of the track is removed from
     * each list, and from its extras when present, and the list is flagged. saveTrack runs either
     * way.
     */
    public final void unlinkTrack(Vector playlists, ItemData track, boolean saveTrack) throws RecordStoreException {
        Vector itemIds;
        Vector extras;
        int i;
        int itemId;
        int trackId;
        ItemList playlist;

        synchronized (lock) {
            trackId = track.recordId;
            if (saveTrack) {
                for (i = 0; i < playlists.size(); i++) {
                    playlist = (ItemList) playlists.elementAt(i);
                    itemIds = playlist.ids;
                    extras = playlist.extras;
                    int j;
                    j = itemIds.size() - 1;
                    // Walks backwards so removing a repeated id does not skip the next copy.
                    for (; j >= 0; j--) {
                        itemId = ((Integer) itemIds.elementAt(j)).intValue();
                        if (itemId == trackId) {
                            itemIds.removeElementAt(j);
                            if (extras != null) {
                                extras.removeElementAt(j);
                            }
                            if (playlist.type == 10510) {
                                changeCount++;
                            }
                            playlist.flagged = true;
                        }
                    }
                }
            }
            // Receives the same flag, so a call with false only saves the track.
            saveTrack(track, saveTrack);
        }
    }

    /**
     * The recordId comes from ItemData.create, and upsertTrack treats a negative one as a new
     * track.
     */
    public final ItemData createTrack(String title, String artist, String album, String genre,
            String fileName, String path, int flags,
            int id, int parentId, int rank, int sortOrder, long fileSize) {
        ItemData track;
        track = ItemData.create(title, artist, album, genre, fileName, path, id, parentId, rank, sortOrder, fileSize);
        track.flags = flags;
        return upsertTrack(track);
    }

    /**
     * Forces the given recordId and goes through replaceTrack, which reads the stored record with
     * that id for created and timestamp.
     */
    public final ItemData createTrackWithId(int trackId, String title, String artist,
            String album, String genre, String fileName, String path, int flags,
            int id, int parentId, int rank, int sortOrder, long fileSize) {
        ItemData track;
        track = ItemData.create(title, artist, album, genre, fileName, path, id, parentId, rank, sortOrder, fileSize);
        track.recordId = trackId;
        track.flags = flags;
        return replaceTrack(track);
    }

    public abstract boolean isTrackValid(int trackId);

    public abstract PersistentStringIndex getQuery();

    public abstract int countAlbumTracks(ItemRecord album);

    public abstract Vector getParentIds();

    public abstract void finishScan();

    public abstract void clear();

    public abstract int[] getTrackIds();

    public abstract int[] getPendingIds();

    public abstract int getArtistRank(ProtoObject artist);

    public abstract void removeTrack(int trackId);

    public abstract Vector getArtistsOfGenre(ToggleBarFactory genre);

    public abstract Vector getTracksOfGenre(ToggleBarFactory genre);

    public abstract Vector getAlbumsOfArtist(ProtoObject artist);

    public abstract void setAlbumTime(ItemRecord albumList, long created);

    public abstract void setTrackTime(ItemData track, long time);

    public abstract int getTrackIdOfGenre(ToggleBarFactory genre);

    public abstract ItemRecord getAlbumOf(ItemData track);

    public abstract Vector getAlbumsOfGenre(ToggleBarFactory genre);

    public abstract Vector getAlbums();

    public abstract Vector getAllTracks();

    public abstract Vector getArtists();

    public abstract Vector getIds();

    public abstract void setTrackFlag(ItemData track, boolean flag);

    public abstract ItemData findTrackByPath(String path);

    public abstract boolean hasTrackPath(String path);

    public abstract String getGenreName(ToggleBarFactory genre);

    public abstract Vector getGenres();

    public abstract void loadAlbumTracks(ItemRecord album);

    public abstract int getTrackIndex(int trackId);

    public abstract ItemData getTrackById(int trackId);

    public abstract ItemData getTrack(int trackId, boolean loadDetails);

    public abstract ToggleBarFactory getGenreById(int genreId);

    public abstract ProtoObject getArtistById(int artistId);

    public abstract int countAlbums();

    public abstract int getSize();

    public abstract int countGenres();

    public abstract int countArtists();

    public abstract ItemRecord getAlbumById(int albumId);

    public abstract ItemRecord getAlbumByParentId(int parentId);

    public abstract ItemRecord getAlbumByName(String name, boolean groupTracks);

    public abstract void removePlaylist(ItemList playlist);

    public abstract ItemList getPlaylistBySlot(int position);

    public abstract void dispose(boolean state);
}
