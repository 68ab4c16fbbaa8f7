/*
 * Stores a music library in nine record stores under a root directory: tracks, reference-counted
 * artist, album and genre entries, playlists, cache and download records, and play history. Stores
 * open lazily through openStore, which refuses until openStores has loaded the saved indexes and
 * rebuilt the cache URL index, so openStores must run first, as getOpenInstance does.
 * serializeEntry and deserializeEntry turn MediaNode objects into record bytes by type code and
 * must stay field-for-field in step. In-memory Hashtable indexes map integer keys, often name or
 * path hashes, to record-id lists; changes set a dirty flag, and saveIndexes writes them back on
 * sync or close.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

public final class MusicLibrary {

    /**
     * Record store names.
     */
    private static final String[] storeNames = {"Album", "Artist", "Genre",
                                                "Index", "Playlists", "Track",
                                                "Cache", "Hst", "DwnLd"
    };

    /**
     * Placeholder that updateRef returns when a name has no entry and the count change is not
     * positive; getTracksByAlbum, getArtistId and getTracksByArtist compare against it by identity
     * and return nothing for it.
     */
    private static final MediaNode emptyEntry = new MediaNode(10502, "", -1);

    /**
     * Singleton set by getInstance and cleared by releaseInstance, so the next getInstance after a
     * release builds a new library with freshly loaded paths and closed stores.
     */
    private static MusicLibrary instance = null;

    /**
     * True when the stores are open.
     */
    private boolean open = false;

    /**
     * The record stores.
     */
    private DualRecordStore[] stores = null;

    /**
     * Record indexes.
     */
    private Hashtable[] indexes = null;

    /**
     * List of record IDs which have not been accessed during an update.
     */
    private Vector pendingIds = null;

    /**
     * File URLs built by loadPaths; rootPath is passed with each store name when stores are opened
     * and deleted, while mediaPath and coverPath prefix the names suggestFilenames builds for new
     * downloads.
     */
    private String rootPath = null;
    private String mediaPath = null;
    private String coverPath = null;
    /**
     * Set whenever addIndexEntry or removeIndexEntry changes an index and cleared after
     * saveIndexes writes them, so an unchanged library skips rewriting the index store on sync and
     * close; buildCacheIndex does not set it.
     */
    private boolean dirty = false;

    /**
     * Incremented each time the history is persisted.
     */
    public int historyVersion;

    /**
     * Writes an entry's name and the attributes its type code keeps, in a fixed order per type, to
     * a byte array; deserializeEntry must read the same order. Each attribute is cast to a
     * specific wrapper type and unboxed, so a missing attribute or one of another type throws at
     * runtime instead of writing a default. Types not listed return null.
     */
    private static byte[] serializeEntry(MediaNode entry) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            switch (entry.type) {
            case 10502:
                String name = entry.name;
                // Type 10502, which updateRef uses for artist, album and genre entries, holds just
                // the name and the count kept under 65541.
                int refCount = ((Integer) entry.getAttribute(65541)).
                        intValue();
                dos.writeUTF(name);
                dos.writeInt(refCount);
                break;
            case 10503:
                dos.writeUTF(entry.name);
                dos.writeInt(((Integer) entry.getAttribute(65537)).
                             intValue());
                dos.writeInt(((Integer) entry.getAttribute(65538)).
                             intValue());
                dos.writeInt(((Integer) entry.getAttribute(65539)).
                             intValue());
                dos.writeUTF(entry.getString(24));
                dos.writeByte(((Byte) entry.getAttribute(11)).
                              byteValue());
                dos.writeByte(((Byte) entry.getAttribute(65542)).
                              byteValue());
                dos.writeInt(((Integer) entry.getAttribute(40)).
                             intValue());
                dos.writeInt(((Integer) entry.getAttribute(35)).
                             intValue());
                dos.writeInt(((Integer) entry.getAttribute(16)).
                             intValue());
                dos.writeUTF(entry.getString(32));
                dos.writeInt(((Integer) entry.getAttribute(50)).
                             intValue());
                break;
            // Type 10001, used by createPlaylist, holds the name, then the number of ids in the
            // 65536 vector followed by each id: a playlist with ids 4 and 9 writes its name and
            // then the ints 2, 4, 9.
            case 10001:
                Vector ids;
                dos.writeUTF(entry.name);
                ids = (Vector) entry.getAttribute(65536);
                int n = ids.size();
                dos.writeInt(n);
                for (int i = 0; i < n; i++) {
                    dos.writeInt(((Integer) ids.elementAt(i)).intValue());
                }
                break;
            case 10504:
                dos.writeUTF(entry.name);
                dos.writeLong(((Long) entry.getAttribute(65543)).
                              longValue());
                dos.writeLong(((Long) entry.getAttribute(65545)).
                              longValue());
                dos.writeInt(((Integer) entry.getAttribute(65544)).
                             intValue());
                dos.writeLong(entry.timestamp);
                dos.writeInt(((Integer) entry.getAttribute(8)).
                             intValue());
                dos.writeInt(((Integer) entry.getAttribute(65557)).
                             intValue());
                break;
            case 10505:
            case 10506:
                // Both history list types share one layout: the node's own type code, the child
                // count and each child's id. The type is written first because loadHistory reads
                // every history record through one type code and deserializeEntry takes the real
                // type from this int.
                dos.writeInt(entry.type);
                dos.writeInt(entry.childCount());
                for (int i = 0; i < entry.childCount(); i++) {
                    MediaNode historyEntry = entry.childAt(i);
                    String log = "history track id = " + historyEntry.id;
                    dos.writeInt(historyEntry.id);
                }
                break;
            case 10509:
                dos.writeUTF(entry.name);
                dos.writeInt(((Integer) entry.getAttribute(40)).
                             intValue());
                dos.writeInt(((Integer) entry.getAttribute(16)).
                             intValue());
                dos.writeUTF(entry.getString(7));
                dos.writeInt(((Integer) entry.getAttribute(65538)).
                             intValue());
                dos.writeUTF(entry.getString(32));
                dos.writeUTF(entry.getString(10));
                dos.writeUTF(entry.getString(25));
                dos.writeUTF(entry.getString(24));
                dos.writeUTF(entry.getString(34));
                dos.writeLong(((Long) entry.getAttribute(8)).
                              longValue());
                dos.writeByte(((Byte) entry.getAttribute(65542)).
                              byteValue());
                dos.writeInt(((Integer) entry.getAttribute(65555)).
                             intValue());
                dos.writeInt(((Integer) entry.getAttribute(65556)).
                             intValue());
                // writeUTF throws NullPointerException on null, so a missing 65559 string is
                // stored as empty; deserializeEntry likewise falls back to empty when this
                // trailing field is absent.
                String authData = entry.getString(65559);
                if (authData == null) {
                    authData = new String();
                }
                dos.writeUTF(authData);
                break;
            default:
                return null;
            }
        } catch (IOException ex) {
            // A DataOutputStream over a ByteArrayOutputStream does no device I/O; if an exception
            // does occur, the bytes written so far are still returned.
            ex.printStackTrace();
        }
        return baos.toByteArray();
    }

    // PUBLIC API

    /**
     * Returns a MusicLibrary singleton instance
     *
     * @return the single MusicLibrary object
     */
    public synchronized static MusicLibrary getInstance() {
        // Creates the instance without opening stores; the constructor fails with 60000 when no
        // database directory is configured, which leaves instance null so a later call tries
        // again.
        if (instance == null) {
            instance = new MusicLibrary(false);
        }
        return instance;
    }

    /**
     * Returns a MusicLibrary singleton instance.
     * This version also opens the record stores.
     *
     * @return the single MusicLibrary object
     */
    public static MusicLibrary getOpenInstance() {
        // The stores are opened outside the class lock: loadHistory holds the instance lock and
        // comes back here through deserializeEntry.
        MusicLibrary library = getInstance();
        // openStores returns at once when the stores are already open, so repeated calls only cost
        // that check.
        library.openStores();
        return library;
    }

    /**
     * Rebuilds an entry from a record; the reads must mirror serializeEntry. An unknown type
     * returns null. A truncated record throws ErrorCodeException(60005) after the partial
     * entry has been cleared.
     */
    public static MediaNode deserializeEntry(int type, byte[] buf, int id) {
        MediaNode ce = new MediaNode(type);
        ce.id = id;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            DataInputStream dis = new DataInputStream(bais);
            switch (type) {
            case 10502:
                ce.name = dis.readUTF();
                int refCount = dis.readInt();
                ce.setAttribute(65541, new Integer(refCount));
                break;
            case 10503:
                ce.name = dis.readUTF();
                ce.setAttribute(65537, new Integer(dis.readInt()));
                ce.setAttribute(65538, new Integer(dis.readInt()));
                int genreId = dis.readInt();
                ce.setAttribute(65539, new Integer(genreId));
                ce.setAttribute(24, dis.readUTF());
                ce.setAttribute(11, new Byte(dis.readByte()));
                ce.setAttribute(65542, new Byte(dis.readByte()));
                ce.setAttribute(40, new Integer(dis.readInt()));
                ce.setAttribute(35, new Integer(dis.readInt()));
                ce.setAttribute(16, new Integer(dis.readInt()));
                ce.setAttribute(32, dis.readUTF());
                ce.setAttribute(50, new Integer(dis.readInt()));
                break;
            case 10001: {
                ce.name = dis.readUTF();
                int n = dis.readInt();
                Vector ids = new Vector();
                ce.setAttribute(65536, ids);
                for (int i = 0; i < n; i++) {
                    ids.addElement(new Integer(dis.readInt()));
                }
                break;
            }
            case 10504:
                ce.name = dis.readUTF();
                ce.setAttribute(65543, new Long(dis.readLong()));
                ce.setAttribute(65545, new Long(dis.readLong()));
                ce.setAttribute(65544, new Integer(dis.readInt()));
                ce.timestamp = dis.readLong();
                ce.setAttribute(8, new Integer(dis.readInt()));
                ce.setAttribute(65557, new Integer(dis.readInt()));
                break;
            case 10507:
                // Reads history records: the stored int replaces the requested type, so records
                // written from 10505 and 10506 nodes come back with those types even though
                // loadHistory asks for 10507.
                ce.type = dis.readInt();
                int n = dis.readInt();
                for (int i = 0; i < n; i++) {
                    int trackId = dis.readInt();
                    String log = "internalize history track id = " + trackId;
                    // Each stored id is a track record id; loading it resolves artist, album and
                    // genre names, and a missing record raises 60004 through readRecord, which
                    // fails the whole history load.
                    MediaNode track = MusicLibrary.getOpenInstance().loadTrackEntry(
                            trackId, false);
                    ce.addChild(track);
                }
                break;
            case 10509:
                ce.name = dis.readUTF();
                ce.setAttribute(40, new Integer(dis.readInt()));
                ce.setAttribute(16, new Integer(dis.readInt()));
                ce.setAttribute(7, dis.readUTF());
                ce.setAttribute(65538, new Integer(dis.readInt()));
                ce.setAttribute(32, dis.readUTF());
                ce.setAttribute(10, dis.readUTF());
                ce.setAttribute(25, dis.readUTF());
                ce.setAttribute(24, dis.readUTF());
                ce.setAttribute(34, dis.readUTF());
                ce.setAttribute(8, new Long(dis.readLong()));
                ce.setAttribute(65542, new Byte(dis.readByte()));
                ce.setAttribute(65555, new Integer(dis.readInt()));
                ce.setAttribute(65556, new Integer(dis.readInt()));
                // The last field gets its own try so records that end before it still load, with
                // an empty string in its place instead of the 60005 failure the outer catch would
                // raise.
                try {
                    ce.setAttribute(65559, dis.readUTF());
                } catch (Exception ex) {
                    ce.setAttribute(65559, new String());
                    ex.printStackTrace();
                }
                break;
            default:
                return null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            ce.name = null;
            ce.clearAttributes();
            throw new ErrorCodeException(60005);
        }
        return ce;
    }

    /**
     * Creates the library and optionally opens the record stores.
     */
    private MusicLibrary(boolean openStores) {
        // Paths are loaded under the instance lock before anything else; without a database
        // directory rootPath stays null and construction fails with 60000. getInstance passes
        // false, so stores then open only through openStores.
        synchronized (this) {
            loadPaths();

            // Check if have got the correct Root Path.
            String root = "ROOT=" + this.rootPath;
            if (this.rootPath == null) {
                throw new ErrorCodeException(60000);
            }
            if (openStores) {
                openStores();
            }
        }
    }

    /**
     * Creates a 10504 record for a URL: creation time under 65543, the size limit under 65545, 1
     * under 65544 and the two ids under 8 and 65557. It is added to the cache store as a new
     * record and indexed by the URL's hash so getCacheEntry can find it.
     */
    public final MediaNode addDownload(String location, long sizeLimit, int trackId, int albumId) {
        MediaNode downloadEntry = new MediaNode(10504, location, 0);
        downloadEntry.setAttribute(65543,
                                  new Long(System.currentTimeMillis()));
        downloadEntry.setAttribute(65545, new Long(sizeLimit));
        downloadEntry.setAttribute(65544, new Integer(1));
        downloadEntry.setAttribute(8, new Integer(trackId));
        downloadEntry.setAttribute(65557, new Integer(albumId));
        synchronized (this) {
            // false makes saveRecord add a new record and write the assigned id into
            // downloadEntry.id, which the index entry needs, so the save must come before the
            // index update.
            saveRecord(STORE_CACHE, downloadEntry, false);
            addIndexEntry(INDEX_CACHE_URL, location.hashCode(),
                          downloadEntry.id);
        }
        return downloadEntry;
    }

    public final int countAlbums() {
        int num;
        synchronized (this) {
            num = countRecords(STORE_ALBUM);
        }
        return num;
    }

    /**
     * Returns number of records in a store.
     */
    private int countRecords(int itemType) {
        // Opens the store if needed, reads its record count, then calls onOpened on it; the public
        // count methods wrap this in the instance lock.
        DualRecordStore store = openStore(itemType);
        int numOfItems = store.getNumRecords();
        store.onOpened();
        return numOfItems;
    }

    public final int countArtists() {
        int num;
        synchronized (this) {
            num = countRecords(STORE_ARTIST);
        }
        return num;
    }

    public final int countTracks() {
        int num;
        synchronized (this) {
            num = countRecords(STORE_TRACK);
        }
        return num;
    }

    public final int countPlaylists() {
        int num;
        synchronized (this) {
            num = countRecords(STORE_PLAYLIST);
        }
        return num;
    }

    public final void saveDownload(MediaNode download, boolean existing) {
        synchronized (this) {
            saveRecord(STORE_DOWNLOAD, download, existing);
        }
    }

    /**
     * Adds recordId to the list under key in the chosen index, creating the list on first use, and
     * marks the indexes dirty. A key of -1 is ignored, so a track id of -1 or a path whose hash
     * happens to be -1 gets no entry.
     */
    private void addIndexEntry(int itemType, int key, int recordId) {
        synchronized (this) {
            if (key == -1) {
                return;
            }
            dirty = true;
            Hashtable index = getIndex(itemType);
            Integer keyKey = new Integer(key);

            Integer rid = new Integer(recordId);
            Vector records;
            if ((records = (Vector) index.get(keyKey)) == null) {
                records = new Vector();
                records.addElement(rid);
                index.put(keyKey, records);
            } else {
                // Keep the record ids sorted
                int i = 0;
                // Insertion goes after every id less than or equal to recordId, keeping the list
                // ascending: inserting 7 into [3, 7, 9] stops at position 2 and gives [3, 7, 7,
                // 9]. Duplicates are kept.
                while (i < records.size() &&
                       ((Integer) records.elementAt(i)).intValue() <= recordId) {
                    i++;
                }
                records.insertElementAt(rid, i);
            }
        }
    }

    public final void addTrack(String name, String artistName, String albumName,
                               String track, String genre, String location,
                               String localFileName, byte flags, int trackId,
                               int albumId, int artistId, int trackNo) {
        // Passing -1 as recordId makes addTrackInternal add a new track record instead of
        // overwriting an existing one.
        addTrackInternal(name, artistName, albumName, track, genre, location,
                         localFileName, flags, trackId, albumId, artistId, trackNo,
                         -1);
    }

    /**
     * Store slots, used both as positions in storeNames and in the stores array; STORE_DOWNLOAD is
     * the last slot and serves as the loop bound for every per-store loop.
     */
    private static final int STORE_ALBUM = 0;
    private static final int STORE_ARTIST = 1;
    private static final int STORE_GENRE = 2;
    private static final int STORE_INDEX = 3;
    private static final int STORE_PLAYLIST = 4;
    private static final int STORE_TRACK = 5;
    private static final int STORE_CACHE = 6;
    private static final int STORE_HISTORY = 7;
    private static final int STORE_DOWNLOAD = 8;

    /**
     * Index slots in the indexes array, numbered separately from the store slots; the array is
     * sized from STORE_DOWNLOAD, whose value equals the last index slot, INDEX_TRACK_ID.
     */
    private static final int INDEX_ARTIST_NAME = 0;
    private static final int INDEX_ALBUM_NAME = 1;
    private static final int INDEX_GENRE_NAME = 2;
    private static final int INDEX_ALBUM_TRACKS = 3;
    private static final int INDEX_GENRE_TRACKS = 4;
    private static final int INDEX_ARTIST_TRACKS = 5;
    private static final int INDEX_SONG_LOCATION = 6;
    private static final int INDEX_CACHE_URL = 7;
    private static final int INDEX_TRACK_ID = 8;

    /**
     * Finds a cache record by URL: the hash picks candidate record ids from the cache URL index
     * and the filter, given the full URL, decides which candidate matches, so two URLs with equal
     * hashes can be told apart. Returns null when none matches.
     */
    public final MediaNode getCacheEntry(String url) {
        Integer key = new Integer(url.hashCode());
        RecordFilter filter = new IndexFilter(10504, url,
                                            6, false);
        synchronized (this) {
            return findRecord(INDEX_CACHE_URL, openStore(STORE_CACHE), filter, key,
                              10504);
        }
    }

    public final MediaNode getTrackByPath(String path) {
        // The path is turned into a file URL first because addTrackInternal indexes the converted
        // location; hashing the raw path would miss tracks stored under the converted form.
        path = PathUtil.toFileUrl(path);
        Integer key = new Integer(path.hashCode());
        RecordFilter filter = new IndexFilter(10503, path,
                                            24, false);
        synchronized (this) {
            return findRecord(INDEX_SONG_LOCATION, openStore(STORE_TRACK), filter, key,
                              10503);
        }
    }

    public final void reset() {
        // Deletes every store and reopens, so the library comes back empty with freshly
        // initialised indexes. The stores are closed without saving first, so the indexes are not
        // written into a store that is about to be deleted.
        synchronized (this) {
            deleteStores();
            openStores();
        }
    }

    private void closeWithSave() {
        closeStores(true);
    }

    private void closeStores(boolean doSave) {
        synchronized (this) {
            if (!open) {
                return;
            }

            // Indexes are saved before the stores close because saveIndexes writes through
            // openStore, which still needs open to be true.
            if (doSave) {
                saveIndexes();
            }

            for (int i = 0; i <= STORE_DOWNLOAD; i++) {
                closeStore(stores[i]);
                stores[i] = null;
            }
            open = false;
        }
    }

    private static void closeStore(DualRecordStore store) {
        try {
            if (store != null) {
                String msg2 = "close " + store;
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    // The store deletes records by id list, so one id goes as a list of one.
    private static void deleteRecord(DualRecordStore store, int recordId) throws RecordStoreException {
        Vector ids = new Vector();
        ids.addElement(new Integer(recordId));
        store.prefetch(ids);
    }

    /**
     * Calls setAutoSave(false) on each store that is currently open; closed slots are skipped and
     * the library stays open.
     */
    public final synchronized void flushStores() {
        if (!open) {
            return;
        }
        for (int i = 0; i <= STORE_DOWNLOAD; i++) {
            if (stores[i] != null) {
                stores[i].setAutoSave(false);
            }
        }
    }

    /**
     * Rebuilds the cache URL index from the cache store on every open, which is why saveIndexes
     * never writes this index. Ids are appended in enumeration order instead of being inserted
     * sorted, and dirty is left unchanged.
     */
    private void buildCacheIndex() throws RecordStoreException {
        synchronized (this) {
            Hashtable index = getIndex(INDEX_CACHE_URL);
            DualRecordStore cacheStore = openStore(STORE_CACHE);
            RecordEnumerator re = (RecordEnumerator) cacheStore.
                                  enumerate(null, null, false);
            while (re.hasNextElement()) {
                int recordId = re.recordId;
                MediaNode entry = readRecord(cacheStore,
                                              10504, recordId);
                Integer key = new Integer(entry.name.hashCode());
                Vector records;
                if ((records = (Vector) index.get(key)) == null) {
                    records = new Vector();
                    index.put(key, records);
                }
                records.addElement(new Integer(recordId));
            }
        }
    }

    private void initIndexes() {
        // Creates one empty Hashtable for each of the nine index slots, 0 to 8, so getIndex finds
        // every slot filled; readIndexes then replaces the slots for which a saved record exists.
        this.indexes = new Hashtable[STORE_DOWNLOAD + 1];
        for (int i = 0; i <= STORE_DOWNLOAD; i++) {
            Hashtable index = new Hashtable();
            indexes[i] = index;
        }
    }

    public final MediaNode createPlaylist(String name) {
        String msg = "createPlaylist(" + name + ")";
        // The empty id vector is set before saving because serializeEntry reads 65536 for a
        // playlist and would throw without it.
        MediaNode entry = new MediaNode(10001, name,
                                          0);
        entry.setAttribute(65536, new Vector());
        synchronized (this) {
            // savePlaylist inverts its flag, so true here means a new record is added and entry.id
            // takes the assigned id.
            savePlaylist(entry, true);
        }
        // State 3 makes a later updatePlaylist rebuild the id list from the children, which start
        // out empty.
        entry.setState(3);
        return entry;
    }

    private void deleteStores() {
        synchronized (this) {
            // Closing without saving before deleting keeps the soon-deleted index store from being
            // written; closeStores also clears every store slot and the open flag.
            closeStores(false);
            for (int i = 0; i <= STORE_DOWNLOAD; i++) {
                deleteStore(storeNames[i]);
            }
        }
    }

    public final void deletePlaylist(MediaNode playlistEntry) {
        try {
            synchronized (this) {
                // Only the playlist record is deleted; tracks listed in it stay in the library,
                // and a store error becomes 60006 before the node is touched.
                deleteRecord(openStore(STORE_PLAYLIST), playlistEntry.id);
            }
            // A node without a parent skips the in-memory removeChild and attachChild calls on the
            // parent.
            MediaNode parent = playlistEntry.parent;
            if (parent != null) {
                parent.removeChild(playlistEntry);
                parent.attachChild(playlistEntry);
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            throw new ErrorCodeException(60006);
        }
    }

    private void deleteStore(String storeName) {
        try {
            String msg2 = "delete  " + storeName;
            DualRecordStore.deleteRecordStore(rootPath + storeName);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    private void loadPaths() {
        // Each directory is optional and a missing one leaves its path null. The database
        // directory is created if needed before its URL is kept, and its absence makes the
        // constructor fail.
        String path = StoragePaths.getDbDir();
        if (path != null) {
            StoragePaths.createDirectories(path, true);
            this.rootPath = PathUtil.toFileUrl(path);
        }

        path = StorageManager.getMusicDir();
        if (path != null) {
            this.mediaPath = PathUtil.toFileUrl(path);
        }

        path = StoragePaths.getCacheDir();
        if (path != null) {
            this.coverPath = PathUtil.toFileUrl(path);
        }
    }

    /**
     * Loads the tracks for the given track ids. Ids with no or more than one
     * matching record give a null element.
     *
     * @param ids Vector of track ids
     * @param shallRemove boolean
     * @return MediaNode[]
     */
    public final MediaNode[] getEntriesForIds(Vector ids, boolean shallRemove) {
        if (ids == null) {
            return null;
        }
        // Maps each track id to its record id through the track id index, loads the found records
        // in IdComparator order, then puts each loaded track back at its caller's position.
        // Example: ids [10, 11, 12] where 11 has no record and 12 has two give [track for 10,
        // null, null]. shallRemove is passed to loadTrackEntry as skipFileName, so true skips name
        // resolution.
        Hashtable index = getIndex(INDEX_TRACK_ID);
        int numOfEntries = ids.size();
        Integer[] usedKeys = new Integer[numOfEntries];
        // Setting up sort array
        Vector sortKeys = new Vector(numOfEntries);
        for (int i = 0; i < numOfEntries; i++) {
            Vector records;
            if (((records = (Vector) index.get((Integer) ids.elementAt(i))) !=
                 null) &&
                records.size() == 1) {
                Integer key = (Integer) records.elementAt(0);
                usedKeys[i] = key;
                sortKeys.addElement(key);
            } else {
                // No entry or multiple entries found.
                usedKeys[i] = null;
            }
        }
        // Records are loaded in sorted record-id order instead of the caller's order; the
        // temporary root node lets the results be looked up again by record id afterwards.
        HeapSort.sort(sortKeys, new IdComparator());
        MediaNode rootEntry = new MediaNode(0);
        for (int i = 0; i < sortKeys.size(); i++) {
            int recId = ((Integer) sortKeys.elementAt(i)).intValue();
            MediaNode entry = loadTrackEntry(recId, shallRemove);
            rootEntry.addChild(entry);
        }
        // Positions whose id had no single match stay null; the others are found under the root by
        // the record id kept in usedKeys.
        MediaNode[] entries = new MediaNode[numOfEntries];
        for (int i = 0; i < numOfEntries; i++) {
            Integer usedKey = usedKeys[i];
            if (usedKey != null) {
                entries[i] = rootEntry.findChildById(usedKey.intValue());
            }
        }
        return entries;
    }

    private void addTrackInternal(String name, String artistName,
                                  String albumName,
                                  String track, String genre, String location,
                                  String localFileName, byte flags, int trackId,
                                  int albumId, int artistId, int trackNo,
                                  int recordId) {
        // A missing or unparsable track string leaves -1; only surrounding whitespace is trimmed
        // before parsing, so 03 gives 3 while 3/12 gives -1.
        int trackNumber = -1;
        if (track != null && track.length() > 0) {
            try {
                trackNumber = Integer.parseInt(track.trim());
            } catch (NumberFormatException ex) {
            }
        }

        MediaNode newTrack;
        int trackRecordId = 0;
        int albumRecordId = 0;
        synchronized (this) {
            // Each name's reference count rises by one, creating the entry on first use; the
            // returned entries supply the record ids stored with the track and used as index keys.
            // artistName, albumName and genre must not be null because they are trimmed.
            MediaNode artist = updateArtistRef(artistName.trim(), 1);
            MediaNode album = updateAlbumRef(albumName.trim(), 1);
            MediaNode genreAlbum = updateGenreRef(genre.trim(), 1);

            newTrack = new MediaNode(10503, name.trim(), 0);
            // An empty title falls back to the file name of the location without its extension: a
            // location ending in /m/Song.mp3 gives Song. A slash at position 0 is not cut, and a
            // file name without a dot is kept whole.
            if (newTrack.name.length() == 0) {
                String link = location;
                int idx = location.lastIndexOf('/');
                if (idx > 0) {
                    link = link.substring(idx + 1);
                }
                idx = link.lastIndexOf('.');
                if (idx >= 0) {
                    link = link.substring(0, idx);
                }
                newTrack.name = link;
            }
            if (localFileName == null) {
                localFileName = new String();
            }
            if (localFileName.length() > 0) {
                localFileName = PathUtil.toFileUrl(localFileName);
            }
            if (location.length() > 0) {
                location = PathUtil.toFileUrl(location);
            }
            newTrack.setAttribute(65537, new Integer(artist.id));
            newTrack.setAttribute(65538, new Integer(album.id));
            newTrack.setAttribute(65539, new Integer(genreAlbum.id));
            newTrack.setAttribute(65540, new Integer(trackNumber));
            newTrack.setAttribute(24, location);
            newTrack.setAttribute(11, new Byte((byte) 0));
            newTrack.setAttribute(65542, new Byte(flags));
            newTrack.setAttribute(40, new Integer(trackId));
            // Throws 60006 when the track id index already lists a record for trackId, so each
            // track id maps to one track record; replaceTrack removes the old entries first so the
            // same id can be added again.
            checkNotIndexed(INDEX_TRACK_ID, trackId);
            newTrack.setAttribute(35, new Integer(albumId));
            newTrack.setAttribute(16, new Integer(artistId));
            newTrack.setAttribute(32, localFileName);
            newTrack.setAttribute(50,
                                 new Integer(trackNo));

            // Reuse recordId if is given
            if (recordId >= 0) {
                newTrack.id = recordId;
            }
            // With recordId given, saveRecord overwrites that record in place; otherwise it adds
            // one and writes the new id into newTrack.id, which the index entries below use.
            saveRecord(STORE_TRACK, newTrack, recordId >= 0);
            trackRecordId = newTrack.id;
            // Five index entries make the track reachable by album, track id, genre, artist and
            // location hash; removeTrack removes the same five.
            addIndexEntry(INDEX_ALBUM_TRACKS, album.id, trackRecordId);
            addIndexEntry(INDEX_TRACK_ID, trackId, trackRecordId);
            addIndexEntry(INDEX_GENRE_TRACKS, genreAlbum.id, trackRecordId);
            addIndexEntry(INDEX_ARTIST_TRACKS, artist.id, trackRecordId);
            addIndexEntry(INDEX_SONG_LOCATION, location.hashCode(), trackRecordId);
        }
    }

    /**
     * A key whose list exists but is empty counts as not indexed, just like a missing key.
     */
    private void checkNotIndexed(int indexType, int trackKey) {
        Vector records;
        Hashtable index = getIndex(indexType);
        if (((records = (Vector) index.get(new Integer(trackKey))) != null) &&
            records.size() != 0) {
            throw new ErrorCodeException(60006);
        }
    }

    /**
     * Looks up the artist, album and genre entries by the record ids stored with the track and
     * copies their names into attributes 7, 25 and 10; each flag turns one lookup on. removeTrack
     * depends on these names to find the entries whose counts it lowers.
     */
    private void resolveNames(MediaNode file, boolean resolveArtist,
                              boolean resolveAlbum, boolean resolveGenre) {
        if (resolveArtist) {
            int artistId = ((Integer) file.getAttribute(65537)).
                           intValue();
            MediaNode artist = loadEntry(STORE_ARTIST, artistId);
            file.setAttribute(7, artist.name);
        }
        if (resolveAlbum) {
            int albumId = ((Integer) file.getAttribute(65538)).
                          intValue();
            MediaNode album = loadEntry(STORE_ALBUM, albumId);
            file.setAttribute(25, album.name);
        }
        if (resolveGenre) {
            int genreId = ((Integer) file.getAttribute(65539)).
                          intValue();
            MediaNode genre = loadEntry(STORE_GENRE, genreId);
            file.setAttribute(10, genre.name);
        }
    }

    /**
     * Checks whether a file exists. Returns true when access to the file
     * is not permitted.
     *
     * @return boolean
     * @param path The URL to the file as text.
     */
    public static boolean fileExists(String path) {
        boolean rc = false;
        FileConnection conn = null;

        try {
            String msg1 = "check if filePhysicallyExists " + path;
            path = PathUtil.toFileUrl(path);
            // The path is normalized before opening; an IOException from opening or checking
            // yields false, and a connection that was opened is closed in the finally block.
            conn = (FileConnection) Connector.open(path);
            rc = conn.exists();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (SecurityException ex) {
            // This condition can happen when application rights are not allowing
            // for access of the file.
            rc = true;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        String msg2 = "check if filePhysicallyExists result=" + rc;
        return rc;
    }

    /**
     * Loads every playlist record and returns the first whose name equals name exactly, or null;
     * the returned playlist has state 0 and no children until expandPlaylist fills it.
     */
    public final MediaNode findPlaylistByName(final String name) {
        MediaNode entry = null;
        MediaNode playlists = loadPlaylists();
        int n = playlists.childCount();
        for (int i = 0; i < n; i++) {
            MediaNode playlist = playlists.childAt(i);
            if (name.equals(playlist.name)) {
                entry = playlist;
                break;
            }
        }
        return entry;
    }

    /**
     * Public entry to the album reference count; dir is added to the count, so 1 registers a use
     * and -1 releases one.
     */
    public final synchronized MediaNode updateAlbumRef(String key, int dir) {
        return updateRef(key, dir, INDEX_ALBUM_NAME, STORE_ALBUM);
    }

    private MediaNode updateArtistRef(String key, int dir) {
        return updateRef(key, dir, INDEX_ARTIST_NAME, STORE_ARTIST);
    }

    /**
     * Finds the 10502 entry for name through the name-hash index and adds dir to its count. A
     * count that reaches zero or below deletes the record and its index entry; a missing name with
     * positive dir gets a new record with count dir; a missing name otherwise returns emptyEntry;
     * dir 0 only looks the entry up. Example: count 2 with dir -1 rewrites the record with 1,
     * count 1 with dir -1 deletes it.
     */
    private MediaNode updateRef(String name, int dir, int indexId, int storeId) {
        MediaNode entry;
        DualRecordStore store = openStore(storeId);
        Integer key = new Integer(name.hashCode());
        if ((entry =
             findRecord(indexId, store,
                        new IndexFilter(10502,
                                      name, 6, false),
                        key, 10502)) != null) {
            int recordId = entry.id;
            // Reference exist
            if (dir != 0) {
                int totalRef = ((Integer) entry.getAttribute(65541)).
                               intValue();
                totalRef += dir;
                entry.setAttribute(65541, new Integer(totalRef));
                try {
                    if (totalRef > 0) {
                        byte[] itemData = serializeEntry(entry);
                        store.setRecord(entry.id, itemData, 0, itemData.length);
                    } else if (totalRef <= 0) {
                        // Delete the reference when it is no longer used
                        String log = "dump  " + recordId;
                        // The returned entry keeps its old id after deletion, and removeTrack
                        // still uses that id as the key when it removes the track's index entries.
                        deleteRecord(store, recordId);
                        removeIndexEntry(indexId, key.intValue(), entry.id);
                    }
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                    throw new ErrorCodeException(60006);
                }
            }
        } else {
            if (dir <= 0) {
                // Skip if reference does not exist and will be removed.
                return emptyEntry;
            } else {
                // The record is added before indexing because addRecord supplies the id the index
                // entry points to.
                entry = new MediaNode(10502, name, 0);
                entry.setAttribute(65541, new Integer(dir));
                try {
                    byte[] itemData = serializeEntry(entry);
                    int refId = store.addRecord(itemData, 0, itemData.length);
                    entry.id = refId;
                    addIndexEntry(indexId, key.intValue(), refId);
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                    throw new ErrorCodeException(60006);
                }
            }
        }
        return entry;
    }

    private MediaNode updateGenreRef(String key, int dir) {
        MediaNode entry = updateRef(key, dir, INDEX_GENRE_NAME, STORE_GENRE);
        return entry;
    }

    /**
     * Saves the indexes and flushes all open stores.
     */
    public final void syncStores() {
        // Writes the indexes first, then flushes every open store; a flush failure is printed and
        // the remaining stores are still flushed. Closed slots are skipped, so nothing is opened
        // here.
        synchronized (this) {
            saveIndexes();
            for (int i = 0; i <= STORE_DOWNLOAD; i++) {
                DualRecordStore store = stores[i];
                try {
                    if (store != null) {
                        store.flush();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes the file of a track and removes the track from the library.
     * @param file MediaNode
     * @return boolean true if the file was deleted; the library is cleaned
     * in any case.
     */
    public final boolean deleteFromLibrary(MediaNode file) {
        FileConnection conn = null;
        boolean success = false;
        // Without a location in attribute 24 nothing is deleted and the library entry stays;
        // otherwise the file is deleted if it exists, and any I/O or security error just leaves
        // success false.
        String path = file.getString(24);
        if (path == null) {
            String msg = "deleteFromLibrary failed: url is null for " + file;
            return success;
        } else {
            path = PathUtil.toFileUrl(path);
        }
        try {
            String log = "check if file exists " + path;
            conn = (FileConnection) Connector.open(path);

            if (conn.exists()) {
                conn.delete(); // Delete file from storage
                success = true;
            }
        } catch (IOException ex) {
        } catch (SecurityException ex) {
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException ex) {
                }
            }
        }
        String msg2 = "Delete attempt " + path + " success: " + success;
        Vector ids = new Vector();
        ids.addElement(new Integer(file.id));
        try {
            synchronized (this) {
                // The track is removed from the library even when the file could not be deleted;
                // the history is then reloaded and persisted again, and a RecordStoreException
                // here is dropped, so the result reflects only the file deletion.
                removeTracks(ids);
                MediaNode q = loadHistory();
                persistHistory(q);
            }
        } catch (RecordStoreException ex) {
        }
        return success;
    }

    /**
     * Chooses between the two stored locations by two flag bits: with bit 0x40 clear and bit 0x02
     * set the 24 attribute is used, otherwise the 32 attribute. Flags 0x02 pick 24; 0x42 and 0x00
     * pick 32.
     */
    public final String getLocation(MediaNode entry) {
        byte flags = getFlags(entry);
        String url;
        if (((flags & 0x40) == 0) &&
            (flags & 2) != 0) {
            url = entry.getString(24);
        } else {
            url = entry.getString(32);
        }
        return url;
    }

    public final Image getArtwork(MediaNode entry) {
        Image coverImg = null;

        byte flags = getFlags(entry);
        String url = getLocation(entry);
        // The same flag test as getLocation decides the source: when it passes, the image is taken
        // from the media file at the 24 location through LibraryScanner; otherwise the whole file
        // at the 32 location is read and decoded as an image.
        if ((flags & 0x40) == 0 &&
            (flags & 2) != 0) {
            // Open this file and read the image
            String msg1 = "image should be parsed from " + url;
            try {
                MediaItem media =
                        LibraryScanner.createMediaFile(url, true);
                if (media != null) {
                    coverImg = media.getImage();
                    String log = "image=" + coverImg;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            // Load artwork from the library location
            if (url.length() > 0) {
                FileStore file = null;
                byte[] buf;
                try {
                    file = new FileStore(url,
                                          Connector.READ,
                                          false);
                    int size = file.size;
                    if (size != 0) {
                        buf = new byte[size];
                        file.read(buf);
                        // Image.createImage throws IllegalArgumentException for data it cannot
                        // decode; the RuntimeException catch turns that into a null result. A
                        // zero-size file also gives null.
                        coverImg = Image.createImage(buf, 0, buf.length);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if (file != null) {
                            file.closeFile();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return coverImg;
    }

    public final MediaNode getAlbums() {
        return loadAll(STORE_ALBUM, true);
    }

    /**
     * Reads every track listed under the artist in the artist-tracks index and loads the album
     * named by each track's 65538 id once; the albums come back sorted.
     */
    public final MediaNode getAlbumsByArtist(MediaNode artist) {
        String msg = "getAlbumsByArtistNode " + artist.name;
        int storeId = STORE_ALBUM;
        int indexId = INDEX_ARTIST_TRACKS;
        int fileField = 65538;
        return collectEntries(artist, indexId, storeId, fileField);
    }

    public final MediaNode getArtists() {
        return loadAll(STORE_ARTIST, true);
    }

    /**
     * Same walk over the genre-tracks index, collecting the distinct artists named by each track's
     * 65537 id.
     */
    public final MediaNode getArtistsByGenre(MediaNode genre) {
        String msg = "getArtistsByGenreNode " + genre.name;
        int storeId = STORE_ARTIST;
        int indexId = INDEX_GENRE_TRACKS;
        int fileField = 65537;
        return collectEntries(genre, indexId, storeId,
                              fileField);
    }

    /**
     * Reads every cache record as type 10504 into a node in enumeration order, without sorting;
     * store errors become 60005.
     */
    public final MediaNode getCacheEntries() {
        MediaNode entries = new MediaNode(0);
        synchronized (this) {
            try {
                DualRecordStore store = openStore(STORE_CACHE);
                RecordEnumerator re = (RecordEnumerator) store.enumerate(
                        null, null, false);
                while (re.hasNextElement()) {
                    int recordId = re.recordId;
                    MediaNode entry = readRecord(store, 10504,
                                                  recordId);
                    entries.addChild(entry);
                }
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
                throw new ErrorCodeException(60005);
            }
        }
        return entries;
    }

    /**
     * Linear scan of all download records for one whose attribute 40 equals key, so each call
     * reads the whole download store. Returns null when none matches.
     */
    public final MediaNode findTrackByKey(int key) {
        synchronized (this) {
            MediaNode downloads = getDownloads();
            for (int i = 0; i < downloads.childCount(); i++) {
                MediaNode download = downloads.childAt(i);
                Integer id = (Integer) download.getAttribute(
                        40);
                if (id.intValue() == key) {
                    return download;
                }
            }
            return null;
        }
    }

    public final MediaNode getDownloads() {
        // Download records are read as type 10509 under a 10508 root; saveDownload and
        // removeDownloadEntry write and delete them.
        MediaNode entries = new MediaNode(10508);
        synchronized (this) {
            try {
                DualRecordStore store = openStore(STORE_DOWNLOAD);
                RecordEnumerator re = (RecordEnumerator) store.enumerate(
                        null, null, false);
                while (re.hasNextElement()) {
                    int recordId = re.recordId;
                    MediaNode entry = readRecord(store, 10509,
                                                  recordId);
                    entries.addChild(entry);
                }
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
                throw new ErrorCodeException(60005);
            }
        }
        return entries;
    }

    /**
     * Decodes as type 10502 whatever the store, which fits because updateRef writes every artist,
     * album and genre record in that type; callers choose the store.
     */
    private MediaNode loadEntry(int storeId, int entryId) {
        DualRecordStore store = openStore(storeId);
        try {
            byte[] buf = store.getRecord(entryId);
            return deserializeEntry(10502, buf, entryId);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            throw new ErrorCodeException(60005);
        }
    }

    /**
     * Collects every track with its artist name. Tracks are grouped by artist id first so each
     * artist record is read once: 100 tracks by 3 artists cost 3 artist reads instead of 100.
     * Tracks without an artist id stay in the result without a name.
     */
    public final MediaNode getAllTracks() {
        MediaNode result = new MediaNode(0);

        Hashtable artistIds = new Hashtable();
        synchronized (this) {
            DualRecordStore trackStore = openStore(STORE_TRACK);
            DualRecordStore artistStore = openStore(STORE_ARTIST);

            // fetch all tracks and connect to artist ids
            try {
                RecordEnumerator e = (RecordEnumerator) trackStore.
                                     enumerate(null, null, false);
                while (e.hasNextElement()) {
                    int recordId = e.recordId;
                    MediaNode track = readRecord(trackStore, 10503,
                                                  recordId);
                    // All three flags are false, so no names are looked up here; the artist name
                    // is filled in after the grouping below.
                    resolveNames(track, false, false, false);
                    result.addChild(track);
                    Integer artistId = (Integer) track.getAttribute(
                            65537);
                    if (artistId == null) {
                        continue;
                    }
                    Vector tracks = (Vector) artistIds.get(artistId);
                    if (tracks == null) {
                        tracks = new Vector();
                        artistIds.put(artistId, tracks);
                    }
                    tracks.addElement(track);
                }
                trackStore.onOpened();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
                throw new ErrorCodeException(60005);
            }

            // Fetch unique artist ids
            Vector uniqueArtistIds = new Vector();
            Enumeration e = artistIds.keys();
            while (e.hasMoreElements()) {
                uniqueArtistIds.addElement((Integer) e.nextElement());
            }
            // Sorting the ids makes artist records load in IdComparator order instead of the
            // Hashtable's arbitrary key order.
            HeapSort.sort(uniqueArtistIds, new IdComparator());

            // Fetch all artists and resolve names
            int size = uniqueArtistIds.size();
            for (int i = 0; i < size; i++) {
                Integer artistId = (Integer) uniqueArtistIds.elementAt(i);
                MediaNode artist = loadEntry(STORE_ARTIST, artistId.intValue());
                Vector tracks = (Vector) artistIds.get(artistId);
                for (int j = 0; j < tracks.size(); j++) {
                    MediaNode track = (MediaNode) tracks.elementAt(j);
                    track.setAttribute(7, artist.name);
                }
            }
            artistStore.onOpened();
            trackStore.onOpened();
        }

        result.sortChildren();
        return result;
    }

    public final MediaNode getTracksByAlbum(MediaNode album) {
        String msg = "getFilesByAlbumNode " + album.name;
        MediaNode result = new MediaNode(0);
        synchronized (this) {
            try {
                // Any failure inside, such as an album with no track list in the index, is printed
                // and leaves the tracks read so far; the emptyEntry placeholder gives an empty
                // result.
                if (album != emptyEntry) {
                    Vector recordIds =
                            (Vector) getIndex(INDEX_ALBUM_TRACKS).get(new Integer(album.
                            id));
                    for (int i = 0; i < recordIds.size(); i++) {
                        int recordId = ((Integer) recordIds.elementAt(i)).intValue();
                        MediaNode track = readRecord(openStore(STORE_TRACK),
                                                      10503, recordId);

                        // load names of the artist, album and genre
                        resolveNames(track, true, true, true);
                        result.addChild(track);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Group tracks with a track number and sort these
        Vector tracks = new Vector();
        Vector others = new Vector();
        // After a general sort, tracks with a non-negative number under attribute 50 are sorted by
        // that number and placed first, followed by the rest in their general order. Numbers 3, 1
        // and none give 1, 3, then the unnumbered track.
        result.sortChildren();
        for (int i = 0; i < result.childCount(); i++) {
            MediaNode track = result.childAt(i);
            Integer trackNumber = track.getInteger(
                    50);
            boolean usable = (trackNumber != null) &
                             (trackNumber.intValue() >= 0);
            if (usable) {
                String useInfo = "have track number " + trackNumber.intValue();
                tracks.addElement(track);
            } else {
                others.addElement(track);
            }
        }
        result.clearChildren();
        ColumnComparator trackSort =
                new ColumnComparator(50,
                                    false);
        HeapSort.sort(tracks, trackSort);
        for (int i = 0; i < tracks.size(); i++) {
            result.addChild((MediaNode) tracks.elementAt(i));
        }
        for (int i = 0; i < others.size(); i++) {
            result.addChild((MediaNode) others.elementAt(i));
        }
        return result;
    }

    /**
     * Returns the first non-negative attribute 16 found among the artist's tracks in index order,
     * or -1 when none has one or the artist is the placeholder.
     */
    public final int getArtistId(MediaNode artist) {
        String msg = "getArtistId for " + artist.name;
        int artistId = -1;
        if (artist != emptyEntry) {
            synchronized (this) {
                Vector recordIds =
                        (Vector) getIndex(INDEX_ARTIST_TRACKS).get(new Integer(artist.id));
                for (int i = 0; i < recordIds.size(); i++) {
                    int recordId = ((Integer) recordIds.elementAt(i)).intValue();
                    MediaNode track = readRecord(openStore(STORE_TRACK), 10503,
                                                  recordId);
                    int id = ((Integer) track.getAttribute(16)).intValue();
                    if (id >= 0) {
                        artistId = id;
                        break;
                    }
                }
            }
        }
        String msg2 = "artistId=" + artistId;
        return artistId;
    }

    /**
     * Loads the artist's tracks through the artist-tracks index with all names resolved; failures
     * are printed and give the tracks read so far.
     */
    public final MediaNode getTracksByArtist(MediaNode artist) {
        MediaNode result = new MediaNode(0);
        synchronized (this) {
            try {
                if (artist != emptyEntry) {
                    Vector recordIds =
                            (Vector) getIndex(INDEX_ARTIST_TRACKS).get(new Integer(
                            artist.id));
                    for (int i = 0; i < recordIds.size(); i++) {
                        int recordId = ((Integer) recordIds.elementAt(i)).intValue();
                        MediaNode track = readRecord(openStore(STORE_TRACK),
                                                      10503, recordId);

                        // load names of the artist, album and genre
                        resolveNames(track, true, true, true);
                        result.addChild(track);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        result.sortChildren();
        return result;
    }

    public final MediaNode expandPlaylist(MediaNode playlist) {
        String msg = "getting files for playlist " +
                     playlist.id + " " + playlist.name;

        // If state is not empty, then do not bother
        if (playlist.state == 0) {
            playlist.setState(1);

            Vector ids = (Vector) playlist.getAttribute(65536);
            int n = ids.size();
            for (int i = 0; i < n; i++) {
                int id = ((Integer) ids.elementAt(i)).intValue();
                String msg2 = "getFilesForPlaylist id=" + id;
                MediaNode entry = loadTrackEntry(id, false);
                playlist.addChild(entry);
            }
            playlist.setState(3);
        }
        return playlist;
    }

    public final MediaNode getGenres() {
        return loadAll(STORE_GENRE, true);
    }

    /**
     * Remaining record storage space in bytes.
     */
    public final long getStoreSize() {
        // Sums the getLastModified value of every store, opening closed stores and closing them
        // again so the call leaves the open set as it found it. The result is the max.space.db
        // setting, default 2,000,000, minus that sum and never below zero: a sum of 1,500,000
        // leaves 500,000 and a sum of 2,100,000 leaves 0.
        long space = 0;
        long remaining;
        synchronized (this) {
            boolean wasOpen;
            for (int i = 0; i <= STORE_DOWNLOAD; i++) {
                wasOpen = stores[i] != null;
                String msg2 = "wasOpen=" + wasOpen;
                DualRecordStore s = openStore(i);
                space += s.getLastModified();
                if (!wasOpen) {
                    closeStore(s);
                    stores[i] = null;
                }
            }
            String msg3 = "total size=" + space;
            long maxStoreSize = AppConfig.getInstance().getInt("max.space.db",
                    2 * 1000 * 1000); // Two megabytes
            remaining = maxStoreSize - space;
            if (remaining < 0) {
                remaining = 0;
            }
            String msg4 = "total size=" + space +
                          " max size=" + maxStoreSize +
                          " remaining=" + remaining;
        }
        return remaining;
    }

    /**
     * Adds an empty child of the given type only when none exists, so loadHistory returns both
     * list types even for an empty store.
     */
    private static void addEmptyChild(MediaNode history, int type) {
        if (history.findChildByType(type) == null) {
            history.addChild(new MediaNode(type));
        }
    }

    /**
     * Reads each history record into the 10507 root; each child takes its type from the record and
     * its tracks from the track store. Store errors become 60005.
     */
    public synchronized final MediaNode loadHistory() {
        DualRecordStore store = openStore(STORE_HISTORY);
        MediaNode queueEntry = new MediaNode(10507);
        try {
            RecordEnumerator re = (RecordEnumerator) store.enumerate(null, null, false);
            while (re.hasNextElement()) {
                int recordId = re.recordId;
                MediaNode entry = readRecord(store, 10507,
                                              recordId);
                queueEntry.addChild(entry);
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            throw new ErrorCodeException(60005);
        }
        addEmptyChild(queueEntry, 10506);
        addEmptyChild(queueEntry, 10505);
        return queueEntry;
    }

    private Hashtable getIndex(int type) {
        Hashtable index;
        // initIndexes fills all nine slots during openStores, so a null slot here is reported as a
        // programming error.
        if ((index = indexes[type]) == null) {
            throw new RuntimeException("index not found. programming error !");
        }
        return index;
    }

    /**
     * Reads every record of a store as a 10502 entry; lock only decides whether the children are
     * sorted, while the store access itself runs under the instance lock in every case.
     */
    private MediaNode loadAll(int storeId, boolean lock) {
        DualRecordStore store;
        MediaNode entries = new MediaNode(0);
        synchronized (this) {
            store = openStore(storeId);
            try {
                RecordEnumerator re = (RecordEnumerator) store.
                                      enumerate(null, null, false);
                String batchMsg = "numrecords=" + store.getNumRecords();
                while (re.hasNextElement()) {
                    int trackId = re.recordId;
                    MediaNode track = readRecord(store, 10502,
                                                  trackId);
                    entries.addChild(track);
                }
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
                throw new ErrorCodeException(60005);
            }
        }
        if (lock) {
            entries.sortChildren();
        }
        return entries;
    }

    public final MediaNode loadPlaylists() {
        MediaNode playlists = new MediaNode(10000,
                                              "Playlists", -1);
        DualRecordStore store;
        synchronized (this) {
            try {
                store = openStore(STORE_PLAYLIST);
                RecordEnumerator re = (RecordEnumerator) store.enumerate(
                        null, null, false);
                while (re.hasNextElement()) {
                    int recordId = re.recordId;
                    MediaNode playlist = readRecord(store, 10001,
                                                     recordId);
                    // State 0 marks the playlist as not expanded, which expandPlaylist needs and
                    // which makes updatePlaylist save the stored id vector as is.
                    playlist.setState(0);
                    playlists.addChild(playlist);
                }
                // The playlist store is closed after each full read, as savePlaylist does after
                // each write, so it is open only while in use.
                closeStoreAt(STORE_PLAYLIST);
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
                throw new ErrorCodeException(60005);
            }
        }
        return playlists;
    }

    /**
     * Opens a store on first use and keeps it in its slot until closed; every store read and write
     * goes through here, so nothing works before openStores sets open. An open failure becomes
     * 60000.
     */
    private DualRecordStore openStore(int storeId) {
        if (!open) {
            throw new ErrorCodeException(60000);
        }
        if (stores[storeId] == null) {
            try {
                DualRecordStore s;
                // The cache store is created with a different last constructor argument than the
                // other stores.
                if (storeId != STORE_CACHE) {
                    s = new DualRecordStore(rootPath, storeNames[storeId],
                            true, 300);
                } else {
                    s = new DualRecordStore(rootPath, storeNames[storeId],
                            true,
                            4096);
                }
                stores[storeId] = s;
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
                String msg2 = "could not open record store: " + rootPath +
                              storeNames[storeId];
                throw new ErrorCodeException(60000);
            }
        }
        return stores[storeId];
    }

    /**
     * Walks the track ids listed under the given entry's id in the given index, loads the entry
     * each track names in fileField from storeId once per distinct id, and returns them sorted. A
     * failure is printed and ends the walk early.
     */
    private MediaNode collectEntries(MediaNode album, int indexId,
                                      int storeId, int fileField) {
        MediaNode artistEntries = null;
        synchronized (this) {
            try {
                // Get all tracks for the given entry
                Vector recordIds =
                        (Vector) getIndex(indexId).get(new Integer(album.id));
                Hashtable entries = new Hashtable();
                for (int i = 0; i < recordIds.size(); i++) {
                    int recordId = ((Integer) recordIds.elementAt(i)).intValue();
                    MediaNode track = readRecord(openStore(STORE_TRACK),
                                                  10503, recordId);
                    Integer key = (Integer) track.getAttribute(fileField);

                    // Load each referenced entry only once
                    if (!entries.containsKey(key)) {
                        // The Hashtable keyed by referenced id keeps each album or artist once,
                        // however many tracks share it; its element order is arbitrary, hence the
                        // final sort.
                        MediaNode albumEntry = loadEntry(storeId,
                                                          key.intValue());
                        entries.put(key, albumEntry);
                    }
                }
                Enumeration e = entries.elements();
                artistEntries = new MediaNode(0);
                while (e.hasMoreElements()) {
                    artistEntries.addChild((MediaNode) e.nextElement());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        artistEntries.sortChildren();
        return artistEntries;
    }

    /**
     * Returns the first record id listed under a track id, or -1. Lists built by addIndexEntry are
     * ascending, so this is then the lowest such record id.
     */
    public final int getFirstIdForKey(int key) {
        Hashtable index;
        synchronized (this) {
            Vector recordIds =
                    (Vector) (index = getIndex(INDEX_TRACK_ID)).get(new Integer(
                    key));
            String recsInfo = "recordIds=" + recordIds;
            if (recordIds == null || recordIds.size() == 0) {
                return -1;
            } else {
                int numberOfTracks = recordIds.size();
                return ((Integer) recordIds.elementAt(0)).intValue();
            }
        }
    }

    /**
     * Loads the track for a track id with names resolved, or returns null when the id is not in
     * the track id index.
     */
    public final MediaNode findByKey(int key) {
        MediaNode entry = null;
        synchronized (this) {
            int recordId = getFirstIdForKey(key);
            if (recordId >= 0) {
                entry = loadTrackEntry(recordId, false);
            }
        }
        return entry;
    }

    /**
     * Reads a track record and, unless skipFileName is true, resolves its artist, album and genre
     * names; skipFileName turns off all three lookups.
     */
    private MediaNode loadTrackEntry(int recordId, boolean skipFileName) {
        MediaNode track;
        synchronized (this) {
            // Load record
            track = readRecord(openStore(STORE_TRACK), 10503,
                               recordId);

            // Resolve names if not skipFileName is set
            resolveNames(track, !skipFileName, !skipFileName, !skipFileName);
        }
        return track;
    }

    /**
     * Throws if attribute 65542 is missing or not a Byte; getLocation and getArtwork both branch
     * on this value.
     */
    private static byte getFlags(MediaNode file) {
        Byte flags = (Byte) file.getAttribute(65542);
        return flags.byteValue();
    }

    /**
     * Looks up the record ids stored under key and reads each until the filter accepts one, then
     * decodes that record as dataType. Returns null when the key is absent or no candidate
     * matches; a read error becomes 60005.
     */
    private MediaNode findRecord(int indexId, DualRecordStore store,
                                  RecordFilter filter, Object key, int dataType) {
        Vector recordIds;
        Hashtable index;
        MediaNode file = null;
        int n = 0;

        if ((recordIds = (Vector) (index = getIndex(indexId)).get(key)) !=
            null) {
            Enumeration e = recordIds.elements();
            while (e.hasMoreElements()) {
                int recordId = ((Integer) e.nextElement()).intValue();
                try {
                    byte[] data = store.getRecord(recordId);
                    if (filter.matches(data)) {
                        file = deserializeEntry(dataType, data, recordId);
                        break;
                    }
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                    throw new ErrorCodeException(60005);
                }
            }
        }
        return file;
    }

    /**
     * Drops the entry's record id from pendingIds so stopUpdate will not remove that track.
     * loadPendingIdsFromTracks must have run first, since pendingIds is null otherwise.
     */
    public final void markForDeletion(MediaNode entry) {
        String path = entry.getString(24);
        String msg = "mark " + entry.id + " " + path;
        synchronized (this) {
            pendingIds.removeElement(new Integer(entry.id));
        }
    }

    private void openStores() {
        synchronized (this) {
            if (open) {
                return;
            }
            try {
                // open is set before any store is touched because openStore refuses while it is
                // false, and readIndexes and buildCacheIndex both open stores. historyVersion
                // restarts at 0 on each open.
                open = true;
                historyVersion = 0;

                // Start loading stores
                stores = new DualRecordStore[STORE_DOWNLOAD + 1];
                for (int i = 0; i <= STORE_DOWNLOAD; i++) {
                    stores[i] = null;
                }
                readIndexes();
                buildCacheIndex();
            } catch (Exception ex) {
                ex.printStackTrace();
                // On failure the stores opened so far are closed, saving indexes only if something
                // already set dirty, and open returns to false so a later call tries again.
                closeWithSave();
                if (ex instanceof AppException) {
                    throw (AppException) ex;
                } else {
                    throw new ErrorCodeException(60005);
                }
            }
        }
    }

    /**
     * isCreated true overwrites the record at entry.id; false adds a record and stores the new id
     * in entry.id. The entry is serialized before the lock is taken, and store errors become
     * 60006.
     */
    private void saveRecord(int storeId, MediaNode entry, boolean isCreated) {
        byte[] data = serializeEntry(entry);
        synchronized (this) {
            try {
                DualRecordStore store = openStore(storeId);
                if (isCreated) {
                    store.setRecord(entry.id, data, 0, data.length);
                } else {
                    entry.id = store.addRecord(data, 0, data.length);
                }
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
                throw new ErrorCodeException(60006);
            }
        }
    }

    /**
     * The flag is inverted for saveRecord: a new playlist (isCreated true) is added, an existing
     * one overwritten. The playlist store is closed afterwards either way.
     */
    private void savePlaylist(MediaNode playlist, boolean isCreated) {
        saveRecord(STORE_PLAYLIST, playlist, !isCreated);
        closeStoreAt(STORE_PLAYLIST);
    }

    /**
     * A null record buffer is treated like a missing record; both become 60004, unlike findRecord,
     * which reports read errors as 60005.
     */
    private static MediaNode readRecord(DualRecordStore store, int type, int recordId) {
        MediaNode entry;
        try {
            byte[] bbuf = store.getRecord(recordId);
            if (bbuf == null) {
                throw new RecordStoreException("record " + recordId + " not found!");
            }
            entry = deserializeEntry(type, bbuf, recordId);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            throw new ErrorCodeException(60004);
        }
        return entry;
    }

    /**
     * Each index record holds the index slot, the key count, then per key the key, its id count
     * and the ids: slot 3 with key 42 holding ids 5 and 9 is the ints 3, 1, 42, 2, 5, 9. A later
     * record for the same slot replaces an earlier one.
     */
    private void readIndexes() throws RecordStoreException {
        initIndexes();
        DualRecordStore indexStore = openStore(STORE_INDEX);
        RecordEnumerator re = (RecordEnumerator) indexStore.
                              enumerate(null, null, false);
        while (re.hasNextElement()) {
            int recordId = re.recordId;
            byte[] buf = indexStore.getRecord(recordId);

            Hashtable index = new Hashtable();
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                int type = dis.readInt();
                int keys = dis.readInt();
                for (int i = 0; i < keys; i++) {
                    Integer j = new Integer(dis.readInt());
                    int refs = dis.readInt();
                    Vector entries = new Vector();
                    for (int k = 0; k < refs; k++) {
                        entries.addElement(new Integer(dis.readInt()));
                    }
                    index.put(j, entries);
                }
                // Records whose slot number is above the last slot are read and then dropped;
                // slots without a record keep the empty table from initIndexes.
                if (type <= STORE_DOWNLOAD) {
                    indexes[type] = index;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RecordStoreException("coult not read index.");
            }
        }
    }

    /**
     * Closes the store with the given id if it is open.
     *
     * @param storeId int
     */
    private void closeStoreAt(int storeId) {
        // Closing clears the slot so the next openStore opens the store again.
        synchronized (this) {
            if (stores[storeId] != null) {
                if (stores[storeId] != null) {
                    closeStore(stores[storeId]);
                    stores[storeId] = null;
                }
            }
        }
    }

    /**
     * Removes the given entries from the cache store and its index.
     */
    public final void saveCacheList(Vector entries) {
        // Each entry's index entry is removed using the hash of its name, the URL it was indexed
        // under, and all records are then deleted in one call; a failure becomes 50000.
        Vector ids = new Vector(entries.size());
        synchronized (this) {
            try {
                // Remove from index and collect the ids
                for (int i = 0; i < entries.size(); i++) {
                    MediaNode entry = (MediaNode) entries.elementAt(i);
                    removeIndexEntry(INDEX_CACHE_URL, entry.name.hashCode(), entry.id);
                    ids.addElement(new Integer(entry.id));
                }
                // Delete the records
                openStore(STORE_CACHE).prefetch(ids);
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
                throw new ErrorCodeException(50000);
            }
        }
    }

    /**
     * Deletes only the download record; no index holds download records, so nothing else is
     * updated here.
     */
    public final void removeDownloadEntry(MediaNode download) {
        String log = "removeFromDownloadList " + download.id + " " + download.name;
        synchronized (this) {
            int recordId = download.id;
            try {
                deleteRecord(openStore(STORE_DOWNLOAD), recordId);
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
                throw new ErrorCodeException(60006);
            }
        }
    }

    /**
     * Removes every child with the track's record id from each history list and rewrites the whole
     * history.
     */
    private void removeFromHistory(MediaNode track) {
        int trackId = track.id;
        MediaNode history = loadHistory();

        // Remove all references to this track
        for (int i = 0; i < history.childCount(); i++) {
            MediaNode list = history.childAt(i);
            // The inner loop runs backwards so a removal does not shift the next child into the
            // slot just checked: ids [4, 4, 7] with 4 removed keep only 7.
            for (int j = list.childCount() - 1; j >= 0; j--) {
                MediaNode entry = list.childAt(j);
                if (entry.id == trackId) {
                    list.removeChild(entry);
                }
            }
        }
        persistHistory(history);
    }

    /**
     * Removes one record id from a key's list and drops the key when its list becomes empty; dirty
     * is set whenever the key exists, and an unknown key changes nothing.
     */
    private void removeIndexEntry(int type, int key, int recordId) {
        synchronized (this) {
            Vector records;
            Hashtable index = getIndex(type);
            Integer keyKey = new Integer(key);
            Integer rid = new Integer(recordId);
            if ((records = (Vector) index.get(keyKey)) != null) {
                dirty = true;
                records.removeElement(rid);
                if (records.size() <= 0) {
                    index.remove(keyKey);
                }
            }
        }
    }

    /**
     * Undoes addTrackInternal for one record: loads the track with its names, lowers the artist,
     * album and genre counts by name, and removes the five index entries using the returned
     * entries' ids. Only with deleteFile are the playlists' id vectors edited, the history cleaned
     * and the record deleted; without it the record stays so replaceTrack can overwrite it in
     * place.
     */
    private void removeTrack(MediaNode playlists, int recordId,
                             boolean deleteFile) throws RecordStoreException {
        MediaNode track = loadTrackEntry(recordId, false);
        String path = track.getString(24);
        String log = "remove track=" + recordId + " " + path;
        String albumName = track.getString(25);
        String artistName = track.getString(7);
        String genreName = track.getString(10);
        Integer trackId = (Integer) track.getAttribute(40);
        // Names must come from the loaded track because updateRef finds entries by name; the
        // returned entries keep their ids even when a count drops to zero and the record is
        // deleted.
        MediaNode album = updateAlbumRef(albumName, -1);
        MediaNode artist = updateArtistRef(artistName, -1);
        MediaNode genre = updateGenreRef(genreName, -1);
        // playlists is read only in this branch, so callers passing deleteFile false may pass
        // null.
        if (deleteFile) {
            for (int i = 0; i < playlists.childCount(); i++) {
                MediaNode p = playlists.childAt(i);
                Vector entries = (Vector) p.getAttribute(65536);
                entries.removeElement(new Integer(recordId));
            }
        }

        // Remove index entries for this track
        removeIndexEntry(INDEX_ALBUM_TRACKS, album.id, recordId);
        removeIndexEntry(INDEX_GENRE_TRACKS, genre.id, recordId);
        removeIndexEntry(INDEX_ARTIST_TRACKS, artist.id, recordId);
        removeIndexEntry(INDEX_TRACK_ID, trackId.intValue(), recordId);
        removeIndexEntry(INDEX_SONG_LOCATION, path.hashCode(), recordId);

        if (deleteFile) {
            // Remove all history references to this track
            removeFromHistory(track);
            deleteRecord(openStore(STORE_TRACK), recordId);
        }
    }

    /**
     * Removes a batch of tracks between reserveIndexes and releaseIndexes, editing the id vectors
     * of all playlists in memory, then saves every playlist. The loaded playlists are in state 0,
     * so updatePlaylist keeps these edited vectors instead of rebuilding them from children. An
     * exception stops the batch before releaseIndexes.
     */
    private synchronized void removeTracks(Vector ids) throws RecordStoreException {
        MediaNode playlists = loadPlaylists();
        Vector removedIds = new Vector();
        reserveIndexes();
        for (int i = 0; i < ids.size(); i++) {
            int recordId = ((Integer) ids.elementAt(i)).intValue();
            removeTrack(playlists, recordId, true);
            removedIds.addElement(new Integer(recordId));
        }
        releaseIndexes();
        for (int i = 0; i < playlists.childCount(); i++) {
            updatePlaylist(playlists.childAt(i));
        }
    }

    /**
     * Releases the singleton instance, saving the indexes and closing the
     * stores.
     */
    public synchronized static void releaseInstance() {
        // instance is cleared before closing so a later getInstance builds a new object instead of
        // returning the closed one.
        if (instance != null) {
            MusicLibrary lib = instance;
            instance = null;
            lib.closeWithSave();
        }
    }

    /**
     * Calls beforeWrite on the track, artist, album and genre stores, opening them if needed;
     * releaseIndexes calls afterWrite on the same four.
     */
    private void reserveIndexes() {
        openStore(STORE_TRACK).beforeWrite();
        openStore(STORE_ARTIST).beforeWrite();
        openStore(STORE_ALBUM).beforeWrite();
        openStore(STORE_GENRE).beforeWrite();
    }

    /**
     * Starts an update pass: pendingIds receives the record id of every track, markForDeletion
     * drops ids one at a time, and stopUpdate removes whatever is left. A store error clears the
     * list and raises 60000.
     */
    public final void loadPendingIdsFromTracks() {
        synchronized (this) {
            try {
                DualRecordStore store = openStore(STORE_TRACK);
                RecordEnumerator enumerator =
                        (RecordEnumerator) store.enumerate(null, null, false);
                pendingIds = new Vector();
                while (enumerator.hasNextElement()) {
                    int recordId = enumerator.recordId;
                    pendingIds.addElement(new Integer(recordId));
                }
            } catch (RecordStoreException ex) {
                pendingIds = null;
                ex.printStackTrace();
                throw new ErrorCodeException(60000);
            }
        }
    }

    private void releaseIndexes() throws RecordStoreException {
        openStore(STORE_TRACK).afterWrite();
        openStore(STORE_ARTIST).afterWrite();
        openStore(STORE_ALBUM).afterWrite();
        openStore(STORE_GENRE).afterWrite();
    }

    /**
     * Ends an update pass. With stopped true nothing is removed; otherwise every track still in
     * pendingIds is removed and their count returned. Either way the stores are synced and
     * pendingIds cleared, so a new pass needs loadPendingIdsFromTracks again.
     */
    public final int stopUpdate(boolean stopped) throws RecordStoreException {
        int noOfRemovedIds = 0;
        synchronized (this) {
            if (stopped) {
                String msg1 = "stopUpdate, wasCanceleld=" + stopped;
            } else {
                if ((noOfRemovedIds = pendingIds.size()) > 0) {
                    removeTracks(pendingIds);
                }
            }
            syncStores();
            pendingIds = null;
        }
        return noOfRemovedIds;
    }

    /**
     * Rewrites the index store with all indexes except the cache URL index,
     * if any index has changed.
     */
    private void saveIndexes() {
        // Runs only when dirty: the index store is compacted and one record per index is appended,
        // except the cache URL index that buildCacheIndex rebuilds on open. A write error inside
        // one index is printed and the bytes written so far are still stored.
        try {
            if (!dirty) {
                return;
            }
            DualRecordStore indexStore = openStore(STORE_INDEX);
            indexStore.compact();
            for (int type = 0; type < indexes.length; type++) {
                if (type == INDEX_CACHE_URL) {
                    continue;
                }
                Hashtable index;
                if ((index = indexes[type]) != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        // The layout matches what readIndexes parses: slot, key count, then for
                        // each key the key, its id count and the ids.
                        dos.writeInt(type);
                        dos.writeInt(index.size());
                        Enumeration e = index.keys();
                        while (e.hasMoreElements()) {
                            Integer key = (Integer) e.nextElement();
                            Vector recordIds = (Vector) index.get(key);
                            dos.writeInt(key.intValue());
                            int n = recordIds.size();
                            dos.writeInt(n);
                            for (int i = 0; i < n; i++) {
                                int recordId = ((Integer) recordIds.elementAt(
                                        i)).intValue();
                                dos.writeInt(recordId);
                            }
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    byte[] buf = baos.toByteArray();
                    indexStore.addRecord(buf, 0, buf.length);
                }
            }
            dirty = false;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            throw new ErrorCodeException(60006);
        }
    }

    /**
     * Guesses the track id from a file name ending in _id.3gp or _id.dcf.
     * @return int track id, or -1 if none was found
     * @param url String file URL
     */
    public static int guessTrackId(String url) {
        // Returns the number between the last underscore and the first dot after it when the text
        // after that dot is exactly 3gp or dcf: a name ending in track_1234.3gp gives 1234, while
        // x_12.v.3gp gives -1 because the extension starts at the first dot. No underscore, no
        // dot, a non-numeric part, another extension or a failure to open the path also give -1.
        int trackNumber = -1;
        FileConnection conn = null;
        try {
            String path = PathUtil.toFileUrl(url);
            String logPath = "guessTrackIdForFile " + path;
            conn = (FileConnection) Connector.open(
                    path);
            String filename = conn.getName();
            int trackIdx = filename.lastIndexOf('_');
            if (trackIdx >= 0) {
                filename = filename.substring(trackIdx);
            } else {
                return -1;
            }
            int extensionIdx = filename.indexOf('.');
            if (extensionIdx >= 0) {
                String extension = filename.substring(extensionIdx + 1);
                if ("3gp".equals(extension) || "dcf".equals(extension)) {
                    String track = filename.substring(1, extensionIdx);
                    try {
                        trackNumber = Integer.parseInt(track);
                        String trackInfo = "guessTrackIdForFile : Track number=" +
                                           Integer.parseInt(track);
                    } catch (Exception ex) {
                        return -1;
                    }
                }
            } else {
                return -1;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return trackNumber;
    }

    /**
     * Return file names for a media file to be downloaded.
     * @param entry Store record for download.
     * @return String[] media file name and cover file name, or null
     */
    public final String[] suggestFilenames(MediaNode entry) {
        String log = "trackId=" + entry.getAttribute(40);
        log = "albumId=" + entry.getAttribute(35);
        // Throws if attribute 40 or 35 is missing, since both are cast and unboxed.
        int trackId = ((Integer) entry.getAttribute(40)).
                      intValue();
        int albumId = ((Integer) entry.getAttribute(35)).
                      intValue();
        String[] names = new String[2];
        MediaNode sprungEntry;
        // A track already in the library with this track id supplies both names, each cut before
        // its last dot; a location without a dot past position 0 gives null, while a cache name
        // without one is used whole.
        if ((sprungEntry = findByKey(trackId)) != null) {
            // Use the names of the track already in the library
            String file = sprungEntry.getString(
                    24);
            String cacheName = sprungEntry.getString(
                    32);
            int idx;
            if ((idx = file.lastIndexOf('.')) > 0) {
                names[0] = file.substring(0, idx);
                if ((idx = cacheName.lastIndexOf('.')) > 0) {
                    names[1] = cacheName.substring(0, idx);
                } else {
                    names[1] = cacheName;
                }
                return names;
            } else {
                return null;
            }
        }
        // Otherwise the names come from the library paths: the entry's 24 string after mediaPath,
        // and coverPath followed by the letter a and the album id, so album 77 gives coverPath
        // plus a77.
        names[0] = mediaPath + entry.getString(24);
        names[1] = coverPath + 'a' + albumId;

        String log2 = "suggestFilenameForTrack {" + names[0] + "," + names[1] + "}";
        return names;
    }

    /**
     * Overwrites the existing cache record at cacheEntry.id; the cache URL index is left as is, so
     * it still points at the hash of the name the record was first indexed with.
     */
    public final void updateCache(MediaNode cacheEntry) {
        saveRecord(STORE_CACHE, cacheEntry, true);
    }

    /**
     * Replaces the stored history with the given one.
     * @param history MediaNode
     */
    public final void persistHistory(MediaNode history) {
        // Compacts the history store before writing, then adds one record per child in child order
        // and increments historyVersion, so readers comparing the counter can tell that the
        // history was rewritten.
        synchronized (this) {
            DualRecordStore historyStore = openStore(STORE_HISTORY);
            try {
                // Remove old records
                historyStore.compact();
                // Persists history
                for (int i = 0; i < history.childCount(); i++) {
                    String hs = "persist History " + history.childAt(i).type;
                    byte[] rd = serializeEntry(history.childAt(i));
                    historyStore.addRecord(rd, 0, rd.length);
                }
                ++historyVersion;
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
                throw new ErrorCodeException(60006);
            }
        }
    }

    /**
     * When the playlist was expanded (state 3) the id vector is rebuilt from its children, so
     * reordering or removing children takes effect; in other states the stored 65536 vector is
     * saved as is. The record is overwritten at its existing id.
     */
    public final void updatePlaylist(MediaNode playlistEntry) {
        String msg = "updatePlaylist(" + playlistEntry + ")";

        // Take the track ids from the loaded children
        if (playlistEntry.state == 3) {
            Vector entries = new Vector();
            for (int i = 0; i < playlistEntry.childCount(); i++) {
                MediaNode fileEntry = playlistEntry.childAt(i);
                entries.addElement(new Integer(fileEntry.id));
            }
            playlistEntry.setAttribute(65536, entries);
        }
        synchronized (this) {
            savePlaylist(playlistEntry, false);
        }
    }

    public final void replaceTrack(int id, String name, String artistName,
                                   String albumName, String track, String genre,
                                   String location, String localFileName,
                                   byte flags, int trackId, int albumId, int artistId,
                                   int trackNo) {
        synchronized (this) {
            try {
                // The old track is removed with deleteFile false, keeping its record and leaving
                // playlists and history untouched, then re-added under the same record id;
                // removing first clears its track id entry so checkNotIndexed accepts the same id
                // again.
                releaseIndexes();
                removeTrack(null, id, false);
                addTrackInternal(name, artistName, albumName, track,
                                 genre, location, localFileName, flags,
                                 trackId, albumId, artistId, trackNo, id);
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
                throw new ErrorCodeException(60006);
            }
        }
    }
}
