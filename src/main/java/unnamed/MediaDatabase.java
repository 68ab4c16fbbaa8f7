/*
 * Stores a media library as serialized ContentNode records in nine RmsStore stores that open on
 * first use: tracks, the artist, album and genre records they point to, playlists, cache entries
 * and downloads. Lookups go through twelve in-memory Hashtables, each mapping an int key to a
 * Vector of record ids. open() must run before any store access: it loads the persisted indexes
 * from the Index store, rebuilds the cache and download indexes by scanning their stores, and
 * checks index sizes against record counts. Writes go through serialize and writeRecord and set
 * dirty; flushIndexes later writes the indexes back, and commitAll and closeStores trigger it.
 * Long scans call finishShutdown on each step, so a close requested from another thread makes the
 * scanning thread flush once while it holds the lock. Plain playlists are also written to and
 * imported from m3u files under the StorageManager pcmp path.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

public final class MediaDatabase implements StreamCallback {
    /**
     * Number of index slots, numbered 0 to 11; initIndexes fills every slot. Slots 0, 1 and 2 are
     * the name-hash indexes that findArtist, findAlbum and findGenre pass in. Each maps a name's
     * hashCode to the ids of matching artist, album or genre records.
     */
    private static final int INDEX_COUNT = 12;
    /**
     * Holds a single key, -2, whose list is the track ids that markTimestamp adds for favorite
     * tracks with flag byte -1; getOrphanIds returns that list.
     */
    private static final int INDEX_FAVORITE = 10;
    /**
     * INDEX_ALBUM, INDEX_GENRE and INDEX_ARTIST map an album, genre or artist record id to the ids
     * of the tracks that reference it. insertTrack fills them, and cleanupIndex deletes a record
     * once its list is empty.
     */
    private static final int INDEX_ALBUM = 3;
    private static final int INDEX_GENRE = 4;
    private static final int INDEX_ARTIST = 5;
    /**
     * INDEX_PATH maps the hashCode of a track's file-URL location to track ids, and
     * INDEX_CACHE_PATH maps the hashCode of a cache entry's name to cache record ids. Different
     * texts can share a hash, so findRecordByFilter checks the record bytes before accepting a
     * hit.
     */
    private static final int INDEX_PATH = 6;
    private static final int INDEX_CACHE_PATH = 7;
    /**
     * INDEX_HISTORY maps a track's field 40 value to track ids; insertTrack refuses a second track
     * with the same value unless it is -1. INDEX_DOWNLOAD_RANK maps a download's field 40 to
     * download record ids. It is rebuilt at open rather than persisted.
     */
    private static final int INDEX_HISTORY = 8;
    private static final int INDEX_DOWNLOAD_RANK = 9;
    /**
     * Maps a track's field 35 to track ids. removeTracks uses the list size to decide whether the
     * file named by field 32 belongs to that track alone.
     */
    private static final int INDEX_ALBUM_IMAGE = 11;
    /**
     * Store names in the order of the store constants below. openStore and deleteStore look a name
     * up by store number, and storeModes has one slot per name.
     */
    private static final String[] storeNames = {"Track", "Artist", "Album", "Genre", "Playlists", "Index", "Cache", "DwnLd", "Hst"};
    private static final int trackStore = 0;
    private static final int artistStore = 1;
    private static final int albumStore = 2;
    private static final int genreStore = 3;
    private static final int playlistStore = 4;
    private static final int indexStore = 5;
    private static final int cacheStore = 6;
    private static final int downloadStore = 7;
    private static final int historyStore = 8;
    /**
     * Stores lowered to mode 0 first when the file handle limit is moderate. With nine stores and
     * these three, applyHandleLimit's thresholds come to 12 and 18.
     */
    private final static int[] reducibleStoreIds = new int[]{
        cacheStore, downloadStore, historyStore
    };
    /**
     * Record layout version used by serialize. At 1, playlist headers carry the high bit, a
     * version byte and the real node type, and track and download records put 0x81 where version-0
     * records keep a frame size. deserialize works out the version of each record into a local
     * variable of the same name.
     */
    private static int formatVersion = 1;
    /**
     * Mode handed to RmsStore.open and RmsStore.deleteStore for each store. It is 1 by default and
     * 0 for stores that applyHandleLimit lowers.
     */
    private int[] storeModes;
    /**
     * True from the start of open() until closeStores; openStore throws StatusException 60000
     * while it is false.
     */
    private boolean open;
    /**
     * Store handles indexed by store number; a null slot is opened by the next openStore call for
     * it.
     */
    private RmsStore[] stores;
    private Hashtable[] indexes;
    /**
     * Track ids collected by findOrphans for purge. It is null until findOrphans runs and is set
     * back to null after purge.
     */
    private Vector orphanIds;
    private String dbPath;
    private String musicPath;
    private String albumArtPath;
    /**
     * Set whenever an index list changes and cleared once flushIndexes has written the indexes, so
     * an unchanged set of indexes is not rewritten.
     */
    private boolean dirty;
    /**
     * Number of recordPlayed calls since the last open().
     */
    private int playCount;
    /**
     * Byte budget from max.space.db, default 2,000,000, from which getFreeSpace subtracts
     * getTotalSize.
     */
    private long maxSpace;
    /**
     * Sum of the file sizes of all downloads, or -1 when unknown. open() resets it to -1;
     * getFreeSpace recomputes it on demand, and saveTrack and removeDownloads adjust it while it
     * is known.
     */
    private long trackBytes;
    /**
     * open() sets this to -1, and openPlaylist and deletePlaylist only change it while it is zero
     * or more.
     */
    private int openCount;
    /**
     * Set by closeStores before it takes the lock, so a thread that already holds the lock in a
     * scan sees it through finishShutdown; volatile so that thread reads the other thread's write.
     */
    private volatile boolean shutdownRequested; 
    /**
     * Makes finishShutdown flush only once per open.
     */
    private volatile boolean closing;
    /**
     * From ram.cache.only; when true, createPlaylist returns its node without storing or indexing
     * it.
     */
    private boolean ramCacheOnly;
    private static MediaDatabase instance = null;

    // The single database of the library screens, built on first use; open tells whether that
    // first build opens the stores.
    public synchronized static MediaDatabase getInstance(boolean open) {
        if (instance == null) {
            instance = new MediaDatabase(open);
        }
        return instance;
    }

    /**
     * Opens the stores if this call is the one that creates the instance.
     */
    public static MediaDatabase getInstance() {
        return getInstance(true);
    }
    
    /**
     * Reads limits from AppConfig and paths from StorageManager. With open false only this setup
     * runs, and open() must be called before any query.
     */
    public MediaDatabase(boolean open) {
        storeModes = new int[storeNames.length];
        this.open = false;
        stores = null;
        indexes = null;
        orphanIds = null;
        dbPath = null;
        musicPath = null;
        albumArtPath = null;
        dirty = false;
        
        // Every store starts in mode 1; applyHandleLimit may then lower some to 0.
        for (int i = 0; i < storeModes.length; i++) {
            storeModes[i] = 1;
        }
        // With the default of 20, which is at or above the upper threshold of 18, every store
        // stays in mode 1.
        int maxFileHandles = AppConfig.getInstance().getInt("db.mode.maxfilehandles", 20);
        applyHandleLimit(maxFileHandles);
        
        maxSpace = AppConfig.getInstance().getInt("max.space.db", 2000000);
        ramCacheOnly = AppConfig.getInstance().getBoolean("ram.cache.only", false);
        
        // Without a database path no store can be opened, so construction fails with
        // StatusException 60000.
        loadPaths();
        
        if (dbPath == null) {
            throw new StatusException(60000);
        }
        
        if (open) {
            open();
        }
    }

    /**
     * Returns 0 when the limit leaves every mode unchanged, 1 when all stores drop to mode 0, and
     * 2 when only the reducible ones do. lowThresh is twice the count of non-reducible stores and
     * highThresh twice the count of all stores. With nine stores: a limit of 10 is below 12,
     * giving 1; a limit of 15 gives 2 and sets stores 6, 7 and 8 to mode 0; a limit of 20 gives 0.
     */
    private int applyHandleLimit(int limit) {
        int mode = 0;
        int lowThresh = (storeModes.length - reducibleStoreIds.length) << 1;
        int highThresh = storeModes.length << 1;
        
        if (limit < lowThresh) {
            mode = 1;
            for (int i = 0; i < storeModes.length; i++) {
                storeModes[i] = 0;
            }
        } else if (limit >= lowThresh && limit < highThresh) {
            mode = 2;
            for (int i = 0; i < reducibleStoreIds.length; i++) {
                int storeId = reducibleStoreIds[i];
                storeModes[storeId] = 0;
            }
        }
        return mode;
    }
    
    /**
     * Encodes a node into bytes laid out by node type; the matching branch of deserialize must
     * read the same fields in the same order. Unknown types return null. Any failure while
     * writing, including a missing required field that causes a cast or null error, is reported as
     * StatusException 60005.
     */
    private static byte[] serialize(ContentNode node) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            switch (node.type) {
                case 10001:
                case 10510:
                case 10511:
                case 10512: {
                    String txt;
                    // A null playlist name is stored as empty text because writeUTF needs a
                    // string.
                    if ((txt = node.name) == null) {
                        txt = "";
                    }
                    dos.writeUTF(txt);
                    Vector items = (Vector)node.getValue(65536);
                    Vector timestamps = (Vector)node.getValue(65568);
                    int n;
                    n = items.size();
                    // Example: three items at version 1 give the header 0x80000003. deserialize
                    // sees the high bit, reads the version byte and the type, and masks the count
                    // back to 3. At version 0 the header is just the count, and the type reads
                    // back as 10001.
                    int header = n;
                    if (formatVersion == 1) {
                        header |= 0x80000000;
                    }
                    dos.writeInt(header);
                    if (formatVersion == 1) {
                        dos.writeByte(formatVersion);
                        dos.writeInt(node.type);
                    }
                    // Each entry is an item id, followed for the three timed list types by its
                    // timestamp. The timestamps vector must therefore run parallel to items and be
                    // at least as long.
                    for (int i = 0; i < n; i++) {
                        dos.writeInt(((Integer)items.elementAt(i)).intValue());
                        switch (node.type) {
                            case 10510:
                            case 10511:
                            case 10512:
                                dos.writeLong(((Long)timestamps.elementAt(i)).longValue());
                                break;
                            default:
                                break;
                        }
                    }
                    if (formatVersion == 1) {
                        Long lval;
                        long dateLastPlayed = 0;
                        if ((lval = (Long)node.getValue(65560)) != null) {
                            dateLastPlayed = lval.longValue();
                        }
                        dos.writeLong(dateLastPlayed);

                        // The Boolean in 65572 is stored in three states so that an absent value
                        // reads back as null rather than as false.
                        Boolean sequence;
                        int seq = 0; // 0=Null, 1=TRUE, 2=FALSE
                        if ((sequence = (Boolean)node.getValue(65572)) == null) {
                            seq = 0;
                        } else {
                            if (sequence.booleanValue()) {
                                seq = 1;
                            } else {
                                seq = 2;
                            }
                        }
                        dos.writeInt(seq);
                        
                        Integer uroot;
                        // An absent 65576 is written as -1, and deserialize leaves the field unset
                        // when it reads -1.
                        int unode = -1;
                        if ((uroot = (Integer)node.getValue(65576)) != null) {
                            unode = uroot.intValue();
                        }
                        dos.writeInt(unode);
                    }
                    break;
                }
                // Artist, album and genre records hold the name, then an int marker. If field 11
                // is set, the marker has the high bit and is followed by the flag byte and the
                // long in 65563, which must then be present. Otherwise the marker is 0 and nothing
                // follows.
                case 10502: {
                    dos.writeUTF(node.name);
                    if (formatVersion > 0) {
                        Byte val;
                        if ((val = (Byte)node.getValue(11)) != null) {
                            dos.writeInt(0x80000000);
                            dos.writeByte(val.byteValue());
                            dos.writeLong(((Long)node.getValue(65563)).longValue());
                        } else {
                            dos.writeInt(0);
                        }
                    } else {
                        dos.writeInt(0);
                    }
                    break;
                }
                // Track records. Fields 65537 to 65539 hold the artist, album and genre record
                // ids, and field 24 holds the location.
                case 10503: {
                    dos.writeUTF(node.name);
                    dos.writeInt(((Integer)node.getValue(65537)).intValue());
                    dos.writeInt(((Integer)node.getValue(65538)).intValue());
                    dos.writeInt(((Integer)node.getValue(65539)).intValue());
                    dos.writeUTF(node.getString(24));
                    dos.writeByte(((Byte)node.getValue(11)).byteValue());
                    // At version 0 the frame size sits in this byte and must fit in 7 bits, since
                    // a set high bit marks a versioned record. At version 1 the byte holds 0x81,
                    // and the full int of 65542 is written further on.
                    if (formatVersion == 0) {
                        byte framesize;
                        if (((framesize = (byte)((Integer)node.getValue(65542)).intValue()) & ~0x7f) != 0) {
                            throw new IllegalArgumentException();
                        }
                        dos.writeByte(framesize);
                    } else {
                        dos.writeByte((byte)(0x80 | (byte)formatVersion));
                    }
                    dos.writeInt(((Integer)node.getValue(40)).intValue());
                    dos.writeInt(((Integer)node.getValue(35)).intValue());
                    dos.writeInt(((Integer)node.getValue(16)).intValue());
                    dos.writeUTF(node.getString(32));
                    dos.writeInt(((Integer)node.getValue(50)).intValue());
                    // Version-1 extras: 65542 as an int, field 8 as a long, then three timestamps.
                    // An absent 65563 is written as -1, but 65566 and 65565 must be present.
                    if (formatVersion > 0) {
                        dos.writeInt(((Integer)node.getValue(65542)).intValue());
                        dos.writeLong(((Long)node.getValue(8)).longValue());
                        long lastplayed = -1;
                        Long val;
                        if ((val = (Long)node.getValue(65563)) != null) {
                            lastplayed = val.longValue();
                        }
                        dos.writeLong(lastplayed);
                        dos.writeLong(((Long)node.getValue(65566)).longValue());
                        dos.writeLong(((Long)node.getValue(65565)).longValue());
                    }
                    break;
                }
                // Cache entries. The fourth slot stores the node's timestamp member rather than a
                // field, and all six values are required.
                case 10504:
                    dos.writeUTF(node.name);
                    dos.writeLong(((Long)node.getValue(65543)).longValue());
                    dos.writeLong(((Long)node.getValue(65545)).longValue());
                    dos.writeInt(((Integer)node.getValue(65544)).intValue());
                    dos.writeLong(node.timestamp);
                    dos.writeInt(((Integer)node.getValue(8)).intValue());
                    dos.writeInt(((Integer)node.getValue(65557)).intValue());
                    break;
                // Download records. Fields 24, 34 and 8 are parallel arrays with one entry per
                // file. Element 0 is written among the base fields; at version 1 the other
                // elements follow after a short count of trackCount - 1.
                case 10509: {
                    dos.writeUTF(node.name);
                    dos.writeInt(((Integer)node.getValue(40)).intValue());
                    dos.writeInt(((Integer)node.getValue(16)).intValue());
                    dos.writeUTF(node.getString(7));
                    dos.writeInt(((Integer)node.getValue(65538)).intValue());
                    dos.writeUTF(node.getString(32));
                    dos.writeUTF(node.getString(10));
                    dos.writeUTF(node.getString(25));
                    dos.writeUTF(((String[])node.getValue(24))[0]);
                    dos.writeUTF(((String[])node.getValue(34))[0]);
                    dos.writeLong(((long[])node.getValue(8))[0]);
                    if (formatVersion == 0) {
                        dos.writeByte((byte)((Integer)node.getValue(65542)).intValue());
                    } else {
                        dos.writeByte((byte)(0x80 | (byte)formatVersion));
                    }
                    dos.writeInt(((Integer)node.getValue(65555)).intValue());
                    dos.writeInt(((Integer)node.getValue(65556)).intValue());
                    String s;
                    // Fields 65559 and 50 are optional and fall back to empty text and -1.
                    if ((s = node.getString(65559)) == null) {
                        s = "";
                    }
                    dos.writeUTF(s);
                    int rec = -1;
                    Integer rval;
                    if ((rval = node.getIntegerValue(50)) != null) {
                        rec = rval.intValue();
                    }                    
                    dos.writeInt(rec);
                    if (formatVersion > 0) {
                        dos.writeInt(((Integer)node.getValue(65542)).intValue());
                        dos.writeLong(((Long)node.getValue(65569)).longValue());
                        dos.writeUTF((String)node.getValue(57));
                        dos.writeShort(node.getIntegerValue(65570).intValue());
                        int trackCount = node.getIntegerValue(53).intValue();
                        // Example: field 53 of 3 writes the count 2 and then entries 1 and 2;
                        // deserialize adds 1 back to get three entries.
                        dos.writeShort(trackCount - 1);
                        for (int i = 1; i < trackCount; i++) {
                            dos.writeUTF(((String[])node.getValue(24))[i]);
                            dos.writeUTF(((String[])node.getValue(34))[i]);
                            dos.writeLong(((long[])node.getValue(8))[i]);
                        }
                        int plid = -1;
                        Integer lp;
                        if ((lp = node.getIntegerValue(65576)) != null) {
                            plid = lp.intValue();
                        }
                        dos.writeInt(plid);
                        long ltime = 0L;
                        Long xl;
                        if ((xl = (Long)node.getValue(76)) != null) {
                            ltime = xl.longValue();
                        }
                        dos.writeLong(ltime);
                        // The remaining version-1 fields are optional and are written as 0 when
                        // absent.
                        byte transBehav = 0x00;
                        Byte xb;
                        if ((xb = (Byte)node.getValue(11)) != null) {
                            transBehav = xb.byteValue();
                        }
                        dos.writeByte(transBehav);
                        long mulBehav = 0L;
                        if ((xl = (Long)node.getValue(65563)) != null) {
                            mulBehav = xl.longValue();
                        }
                        dos.writeLong(mulBehav);
                        byte ucBehav = 0;
                        if ((xb = (Byte)node.getValue(60)) != null) {
                            ucBehav = xb.byteValue();
                        }
                        dos.writeByte(ucBehav);
                        long usecount = 0L;
                        if ((xl = (Long)node.getValue(65564)) != null) {
                            usecount = xl.longValue();
                        }
                        dos.writeLong(usecount);
                    }
                    break;
                }
                default:
                    return null;
            }
        } catch (Exception e) {
            throw new StatusException(60005);
        }
        return baos.toByteArray();
    }

    /**
     * Runs on each step of a long scan while the lock is held. Once closeStores has set
     * shutdownRequested from another thread, the first call flushes the indexes and commits every
     * open store. closing then stops repeat flushes, and the scan itself carries on.
     */
    private void finishShutdown() {
        if (shutdownRequested && !closing) {
            closing = true;
            flushIndexes();
            commitAll();
        }
    }
    
    /**
     * Decodes stored bytes into a new node carrying the given id. For a 10001 record the node's
     * type is taken from the header, so a record read as 10001 may come back as 10510, 10511 or
     * 10512. Unknown types return null. A read error empties the node and throws StatusException
     * 60005.
     */
    public final ContentNode deserialize(int type, byte[] data, int id) {
        ContentNode node = new ContentNode(type);
        node.id = id;
        int mtype = type;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Version of this record alone. It is taken from the playlist header byte or from the
            // high bit of the frame-size byte, and stays 0 for version-0 records.
            int formatVersion = 0;
            switch (type) {
                case 10001:
                {
                    node.name = dis.readUTF();
                    int dsize = dis.readInt();
                    Vector items = new Vector();
                    Vector timestamps = new Vector();
                    node.setValue(65536, items);
                    // A set high bit means a versioned header: a version byte and the real type
                    // follow, and the low 31 bits are the item count. Otherwise the header is the
                    // plain count and the type stays 10001.
                    boolean mixed = (((dsize & 0x80000000) != 0) ? true : false);
                    if (mixed) {
                        formatVersion = dis.readByte();
                        dsize &= 0x7fffffff;
                        mtype = dis.readInt();
                    }
                    for (int i = 0; i < dsize; i++) {
                        items.addElement(new Integer(dis.readInt()));
                        switch (mtype) {
                            case 10510:
                            case 10511:
                            case 10512:
                                timestamps.addElement(new Long(dis.readLong()));
                                break;
                            default:
                                break;
                        }
                    }
                    // Only the timed list types get a timestamp vector. Plain playlists leave
                    // 65568 unset, which deleteTrack checks for before cutting timestamps.
                    switch (mtype) {
                        case 10510:
                        case 10511:
                        case 10512:
                            node.setValue(65568, timestamps);
                            break;
                        default:
                            break;
                    }
                    // Version-0 records get last-played 0 and no 65572 or 65576 value.
                    long lastDatePlayed = 0;
                    if (formatVersion == 1) {
                        lastDatePlayed = dis.readLong();
                        
                        int seq = dis.readInt(); // 0=Null, 1=TRUE, 2=FALSE
                        Boolean val;
                        switch (seq) {
                            case 1:
                                val = Boolean.TRUE;
                                break;
                            case 2:
                                val = Boolean.FALSE;
                                break;
                            default:
                                val = null;
                                break;
                        }
                        node.setValue(65572, val);
                        
                        int unode = dis.readInt();
                        if (unode != -1) {
                            node.setValue(65576, new Integer(unode));
                        }
                    }
                    node.type = mtype;                    
                    node.setValue(65560, new Long(lastDatePlayed));                    
                    break;
                }
                // A marker with the high bit set means the flag byte and the date follow;
                // otherwise the record holds just the name.
                case 10502:
                    node.name = dis.readUTF();
                    if ((dis.readInt() & 0x80000000) != 0) {
                        byte flags = dis.readByte();
                        node.setValue(11, (new Byte(flags)));
                        long date = dis.readLong();
                        node.setValue(65563, new Long(date));
                    }
                    break;

                case 10503:
                    node.name = dis.readUTF();
                    node.setValue(65537, new Integer(dis.readInt()));
                    node.setValue(65538, new Integer(dis.readInt()));
                    int genreId = dis.readInt();
                    node.setValue(65539, new Integer(genreId));
                    node.setValue(24, dis.readUTF());
                    node.setValue(11, new Byte(dis.readByte()));
                    byte frameSize;
                    // A byte with the high bit clear is a version-0 frame size. Otherwise its low
                    // 7 bits are the version; for example 0x81 gives version 1.
                    if (((frameSize = dis.readByte()) & ~0x7f) == 0) {
                        node.setValue(65542, new Integer(frameSize));                         
                    } else {
                        formatVersion = (byte)(frameSize & 0x7f);
                    }
                    node.setValue(40, new Integer(dis.readInt()));
                    node.setValue(35, new Integer(dis.readInt()));
                    node.setValue(16, new Integer(dis.readInt()));
                    node.setValue(32, dis.readUTF());
                    node.setValue(50, new Integer(dis.readInt()));
                    if (formatVersion >= 1) {
                        node.setValue(65542, new Integer(dis.readInt()));
                        node.setValue(8, new Long(dis.readLong()));
                        node.setValue(65563, new Long(dis.readLong()));
                        node.setValue(65566, new Long(dis.readLong()));
                        node.setValue(65565, new Long(dis.readLong()));
                    } else {
                        node.setValue(8, new Long(-1));
                        node.setValue(65563, new Long(0));
                        node.setValue(65566, new Long(0));
                        node.setValue(65565, new Long(-1));                        
                    }
                    break;

                case 10504:
                    node.name = dis.readUTF();
                    node.setValue(65543, new Long(dis.readLong()));
                    node.setValue(65545, new Long(dis.readLong()));
                    node.setValue(65544, new Integer(dis.readInt()));
                    node.timestamp = dis.readLong();
                    node.setValue(8, new Integer(dis.readInt()));
                    node.setValue(65557, new Integer(dis.readInt()));
                    break;

                // The type comes from the record, followed by a count and that many track ids.
                // Each id is loaded through getTrack with its names filled.
                case 10507: {
                    node.type = dis.readInt();
                    int count = dis.readInt();
                    for (int i = 0; i < count; i++) {
                        node.addChild(getTrack(dis.readInt(), false));
                    }
                    break;
                }

                case 10509: {
                    node.name = dis.readUTF();
                    node.setValue(40, new Integer(dis.readInt()));
                    node.setValue(16, new Integer(dis.readInt()));
                    node.setValue(7, dis.readUTF());
                    node.setValue(65538, new Integer(dis.readInt()));
                    node.setValue(32, dis.readUTF());
                    node.setValue(10, dis.readUTF());
                    node.setValue(25, dis.readUTF());
                    String trackName = dis.readUTF();
                    String displayName = dis.readUTF();
                    long fileSize = dis.readLong();
                    String[] trackNames = new String[1];
                    String[] displayNames = new String[1];
                    long[] fileSizes = new long[1];
                    int plid = -1;
                    long licenseTime = 0L;
                    int trno = 1;
                    trackNames[0] = trackName;
                    displayNames[0] = displayName;
                    fileSizes[0] = fileSize;
                    byte formatVersionByte;
                    if (((formatVersionByte = dis.readByte()) & ~0x7f) == 0) {
                        node.setValue(65542, new Integer(formatVersionByte));
                    } else {
                        formatVersion = formatVersionByte & 0x7f;
                    }
                    node.setValue(65555, new Integer(dis.readInt()));
                    node.setValue(65556, new Integer(dis.readInt()));
                    // Fields 65559 and 50 are read leniently: a record that ends early gets empty
                    // text and -1 instead of failing.
                    try {
                        node.setValue(65559, dis.readUTF());
                    } catch (Exception e) {
                        node.setValue(65559, "");
                    }
                    int cov = -1;
                    try {
                        cov = dis.readInt();
                    } catch (Exception e) {
                    }
                    node.setValue(50, new Integer(cov));
                    if (formatVersion >= 1) {
                        node.setValue(65542, new Integer(dis.readInt()));
                        node.setValue(65569, new Long(dis.readLong()));
                        node.setValue(57, dis.readUTF());
                        node.setValue(65570, new Integer(dis.readShort()));
                        short count;
                        // count is the number of extra files. The arrays hold count + 1 entries,
                        // with the base file at position 0.
                        trackNames = new String[((count = dis.readShort()) + 1)];
                        displayNames = new String[count + 1];
                        fileSizes = new long[count + 1];
                        trackNames[0] = trackName;
                        displayNames[0] = displayName;
                        fileSizes[0] = fileSize;
                        trno = 1 + count;
                        for (int i = 0; i < count; i++) {
                            trackNames[i + 1] = dis.readUTF();
                            displayNames[i + 1] = dis.readUTF();
                            fileSizes[i + 1] = dis.readLong();
                        }
                        plid = dis.readInt();
                        licenseTime = dis.readLong();
                        node.setValue(11, new Byte(dis.readByte()));
                        node.setValue(65563, new Long(dis.readLong()));
                        node.setValue(60, new Byte(dis.readByte()));
                        node.setValue(65564, new Long(dis.readLong()));
                    } else {
                        node.setValue(65569, new Long(((Integer)node.getValue(40)).longValue()));
                    }
                    // Field 53 holds the length of the three arrays: 1 for version-0 records, 1 +
                    // count otherwise.
                    node.setValue(53, new Integer(trno));
                    node.setValue(24, trackNames);
                    node.setValue(34, displayNames);
                    node.setValue(8, fileSizes);
                    node.setValue(65576, new Integer(plid));
                    node.setValue(76, new Long(licenseTime));
                    break;
                }
                default:
                    return null;
            }
        } catch (Exception e) {
            // The partly filled node is emptied before the failure is reported.
            node.name = null;
            node.clearValues();
            throw new StatusException(60005);
        }
        return node;
    }

    /**
     * Returns dbPath when at least one store is in mode 1, and empty text once applyHandleLimit
     * has put every store in mode 0.
     */
    public final String getPathIfOpen() {
        boolean someopen = false;
        for (int i = 0; i < storeModes.length; i++) {
            if (storeModes[i] == 1) {
                someopen = true;
                break;
            }
        }
        return (someopen ? dbPath : "");
    }
    
    /**
     * Builds a 10504 cache-entry node: 65543 is set to now, 65545 to dateAdded and 65544 to 1.
     * Unless ramCacheOnly is set, the node is added as a new record, which sets node.id. It is
     * then indexed under its name's hashCode so findCacheEntry can find it.
     */
    public final ContentNode createPlaylist(String name, long dateAdded, int userPlaylistNo, int userId) {
        ContentNode node = new ContentNode(10504, name, 0);
        node.setValue(65543, new Long(System.currentTimeMillis()));
        node.setValue(65545, new Long(dateAdded));
        node.setValue(65544, new Integer(1));
        node.setValue(8, new Integer(userPlaylistNo));
        node.setValue(65557, new Integer(userId));
        synchronized (this) {
            if (!ramCacheOnly) { 
                writeRecord(cacheStore, node, false);
                addToIndex(INDEX_CACHE_PATH, name.hashCode(), node.id);
            }
        }
        
        return node;
    }

    /**
     * Counts the keys of INDEX_ALBUM. A key whose list has been emptied is still counted until
     * cleanupIndex removes it.
     */
    public final int getAlbumCount() {
        synchronized (this) {
            return sizeOfIndex(INDEX_ALBUM);
        }
    }

    private int sizeOfIndex(int index) {
        Hashtable indexTable = getIndex(index);
        return indexTable.size();
    }

    /**
     * Record count of a store, opening the store if needed. A RecordStoreException from the store
     * yields 0.
     */
    private int getStoreSize(int store) {
        try {
            RmsStore storage = openStore(store);
            return storage.getNumRecords();
        } catch (RecordStoreException rse) {
            return 0;
        }
    }

    public final int getArtistCount() {
        synchronized (this) {
            return sizeOfIndex(INDEX_ARTIST);
        }
    }

    public final int getGenreCount() {
        synchronized (this) {
            return sizeOfIndex(INDEX_GENRE);
        }
    }

    /**
     * Counts records in the track store, whereas the other counts above read index keys.
     */
    public final int getTrackCount() {
        synchronized (this) {
            return getStoreSize(trackStore);
        }
    }

    /**
     * isnew is passed on as writeRecord's update flag. True overwrites the record at track.id.
     * False adds a new record, indexes it under field 40, and adds its file sizes to trackBytes if
     * that total is known. While trackBytes is -1 the sizes are skipped and getFreeSpace later
     * recounts them.
     */
    public final void saveTrack(ContentNode track, boolean isnew) {
        synchronized (this) {
            writeRecord(downloadStore, track, isnew);
            if (!isnew) {
                addToIndex(INDEX_DOWNLOAD_RANK, ((Integer)track.getValue(40)).intValue(), track.id);
                if (trackBytes >= 0) {
                    long[] sizes = (long[])track.getValue(8);
                    for (int i = 0; i < sizes.length; i++) {
                        trackBytes += sizes[i];
                    }
                }
            }
        }
    }

    /**
     * Inserts id into the list for hash, keeping each list sorted ascending. For the id-keyed
     * indexes listed first, a key of -1 stands for a missing value and is not indexed. Example:
     * list [2, 5, 9] and id 5 give [2, 5, 5, 9], since the loop passes ids equal to the new one;
     * duplicates are kept.
     */
    private void addToIndex(int index, int hash, int id) {
        switch (index) {
            case INDEX_ALBUM:
            case INDEX_GENRE:
            case INDEX_ARTIST:
            case INDEX_HISTORY:
            case INDEX_DOWNLOAD_RANK:
            case INDEX_ALBUM_IMAGE:
                if (hash == -1) {
                    return;
                }
                break;
            default:
                break;
        }
        synchronized (this) {
            // dirty is set even when a new key is created, so the next flushIndexes writes the
            // change.
            dirty = true;
            Hashtable indexTable = getIndex(index);
            Integer key = new Integer(hash);
            Integer val = new Integer(id);
            Vector list;
            if ((list = (Vector)indexTable.get(key)) == null) {
                list = new Vector();
                list.addElement(val);
                indexTable.put(key, list);
            } else {
                int i = 0;
                while (i < list.size() && ((Integer)list.elementAt(i)).intValue() <= id) {
                    i++;
                }
                list.insertElementAt(val, i);
            }
        }
    }

    /**
     * Inserts a new track: no fixed id, created timestamp -1, last-played now and download
     * timestamp -1. Indexing and the rule on duplicate maxBitrate values are handled in
     * insertTrack.
     */
    public final ContentNode createTrack(String name, String artist, String album,
            String disc, String genre, String location, String auxId,
            int frameSize, int maxBitrate, int trackNo, int flags, int trackRank, long bytesize) {

        return insertTrack(name, artist, album, disc, genre, location, auxId, frameSize, maxBitrate,
                trackNo, flags, trackRank, -1, bytesize, -1, System.currentTimeMillis(), -1);
    }

    /**
     * The index narrows the search to cache records whose name has the same hashCode. The filter
     * is then applied to each candidate's bytes, so a hash collision does not return another
     * entry. Returns null when nothing matches.
     */
    public final ContentNode findCacheEntry(String filePath) {
        Integer hash = new Integer(filePath.hashCode());
        RecordValueFilter filter = new RecordValueFilter(10504, filePath, 6, false);
        ContentNode result;
        synchronized (this) {
            result = findRecordByFilter(INDEX_CACHE_PATH, openStore(cacheStore), filter, hash, 10504);
        }
        return result;
    }

    public final ContentNode findTrack(String path) {
        // Locations are indexed as file URLs, so the path is converted the same way before it is
        // hashed.
        String key = FileUtils.toFileUrl(path);
        Integer hash = new Integer(key.hashCode());
        RecordValueFilter filter = new RecordValueFilter(10503, key, 24, false);
        ContentNode result;
        synchronized (this) {
            result = findRecordByFilter(INDEX_PATH, openStore(trackStore), filter, hash, 10503);
        }
        return result;
    }

    /**
     * Wipes the database: the stores are closed without flushing the indexes, every store is
     * deleted, and open() then starts from empty stores.
     */
    public final void reload() {
        synchronized (this) {
            resetStores();
            open();
        }
    }

    private void shutdown() {
        closeStores(true);
    }

    /**
     * shutdownRequested is set before the lock is taken, so a thread already in a locked scan
     * flushes through finishShutdown and then lets this one in. Every store is closed and its slot
     * cleared. With commit false, index changes made since the last flush are lost.
     */
    private void closeStores(boolean commit) {
        shutdownRequested = true;
        synchronized (this) {
            if (!open) {
                return;
            }
            if (commit) {
                flushIndexes();
            }
            for (int i = trackStore; i <= historyStore; i++) {
                closeStore(stores[i]);
                stores[i] = null;
            }
            open = false;
        }
    }

    private static void closeStore(RmsStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
        }
    }

    // The store deletes records by id list, so one id goes as a list of one.
    private static void deleteRecord(RmsStore store, int id) throws RecordStoreException {
        Vector ids = new Vector();
        ids.addElement(new Integer(id));
        store.prefetch(ids);
    }

    /**
     * Passes the flag to setAutoSave on each store that is open now. Stores opened later keep
     * their own setting, and nothing happens while the database is closed.
     */
    public final synchronized void setDeferredWrites(boolean deferredMode) {
        if (!open) {
            return;
        }
        for (int i = trackStore; i <= historyStore; i++) {
            if (stores[i] != null) {
                stores[i].setAutoSave(deferredMode);
            }
        }
    }

    /**
     * The cache index is not persisted, so open() rebuilds it by reading every cache record and
     * listing its id under the name's hashCode. Ids are appended in enumeration order rather than
     * sorted.
     */
    private void indexCache() throws RecordStoreException {
        synchronized (this) {
            Hashtable indexTable = getIndex(INDEX_CACHE_PATH);
            RmsStore storage;
            RecordEnumeration2 iter = (storage = openStore(cacheStore)).enumerate(null, null, false);
            while (iter.hasNextElement()) {
                finishShutdown();
                int nxt = iter.nextRecordId();
                ContentNode node = readRecord(storage, 10504, nxt);
                Integer key = new Integer(node.name.hashCode());
                Vector list;
                if ((list = (Vector)indexTable.get(key)) == null) {
                    list = new Vector();
                    indexTable.put(key, list);
                }
                list.addElement(new Integer(nxt));
            }
        }
    }

    /**
     * Rebuilds the download index the same way, keyed by field 40. verifyIndexes then expects one
     * key per download record, so two downloads that share a field 40 value make open() fail.
     */
    private void indexDownloads() throws RecordStoreException {
        synchronized (this) {
            Hashtable indexTable = getIndex(INDEX_DOWNLOAD_RANK);
            RmsStore stor;
            RecordEnumeration2 iter = (stor = openStore(downloadStore)).enumerate(null, null, false);
            while (iter.hasNextElement()) {
                finishShutdown();
                int nxt = iter.nextRecordId();
                ContentNode node = readRecord(stor, 10509, nxt);
                Integer key = (Integer)node.getValue(40);
                Vector indexData;
                if ((indexData = (Vector)indexTable.get(key)) == null) {
                    indexData = new Vector();
                    indexTable.put(key, indexData);
                }
                indexData.addElement(new Integer(nxt));
            }
        }
    }

    /**
     * Every slot gets an empty table, so getIndex finds a table after open; loadIndexes then
     * replaces the slots for which it finds stored records.
     */
    private void initIndexes() {
        indexes = new Hashtable[INDEX_COUNT];
        for (int i = 0; i <= INDEX_ALBUM_IMAGE; i++) {
            Hashtable tab;
            indexes[i] = (tab = new Hashtable());
        }
    }

    /**
     * Creates and stores a new, empty 10001 playlist named playlistName and returns it with state
     * 3. It does not look for an existing playlist, which is why parsePlaylist deletes a
     * same-named playlist first.
     */
    public final ContentNode openPlaylist(String playlistName) {
        ContentNode pl = loadRecordByName(10001, playlistName);
        if (openCount >= 0) {
            openCount++;
        }
        return pl;
    }

    /**
     * saveRecord with isnew true adds a record, which sets node.id.
     */
    private ContentNode loadRecordByName(int type, String name) {
        ContentNode node = new ContentNode(type, name, 0);
        node.setValue(65536, new Vector());
        synchronized (this) {
            saveRecord(node, true);
        }
        // State 3 is what sortChildren sets after loading children, so the empty playlist counts
        // as already loaded.
        node.setState(3);
        return node;
    }

    private void resetStores() {
        synchronized (this) {
            closeStores(false);
            for (int i = trackStore; i <= historyStore; i++) {
                deleteStore(i);
            }
        }
    }

    /**
     * Deletes the m3u file first, then the record. On success the node is detached from its parent
     * and the parent refreshed. Store failures become StatusException 60006.
     */
    public final void deletePlaylist(ContentNode playlist) {
        deletePlaylistFile(playlist);
        try {
            synchronized (this) {
                deleteRecord(openStore(playlistStore), playlist.id);
            }
            if (openCount >= 0) {
                openCount--;
            }
            ContentNode parent;
            if ((parent = playlist.parent) != null) {
                parent.removeChild(playlist);
                parent.refreshFrom(playlist);
            }
        } catch (RecordStoreException rse) {
            throw new StatusException(60006);
        }
    }

    /**
     * Errors are ignored, so reload can call this for every store whatever its state.
     */
    private void deleteStore(int store) {
        try {
            String nam = storeNames[store];
            RmsStore.deleteStore(dbPath, nam, storeModes[store]);
        } catch (RecordStoreException rse) {
        }
    }

    private void loadPaths() {
        dbPath = StorageManager.getDbPath();
        musicPath = StorageManager.getStorageRoot();
        albumArtPath = StorageManager.getCachePath();
    }

    /**
     * Finds or creates the artist, album and genre records by trimmed name, builds a 10503 node,
     * writes it, and adds the track id to six indexes. A non-negative id overwrites that record in
     * place and leaves the 10511 list alone; otherwise a new id is assigned. A maxBitrate other
     * than -1 that is already in INDEX_HISTORY throws StatusException 60006. That check comes
     * after the artist, album and genre lookups, which may already have created records.
     */
    private ContentNode insertTrack(String name, String artist, String album,
            String disc, String genre, String location, String auxId,
            int frameSize, int maxBitrate, int trackNo, int flags, int trackRank,
            int id, long filesize, long createdTimestamp, long lastPlayTimestamp, long downloadTimestamp) {

        // Disc text " 2 " gives 2; empty or non-numeric text leaves -1.
        int discNumber = -1;
        if (disc != null && disc.length() > 0) {
            try {
                discNumber = Integer.parseInt(disc.trim());
            } catch (NumberFormatException e) {
            }
        }
        ContentNode node;
        synchronized (this) {
            try {
                ContentNode artistNode;
                ContentNode albumNode;
                ContentNode genreNode;
                artistNode = findArtist(artist.trim(), true);
                albumNode = findAlbum(album.trim(), true);
                genreNode = findGenre(genre.trim(), true);

                // An empty trimmed title is replaced by the file name without directory and
                // extension, so "/music/a/Song.mp3" gives "Song". The directory part is cut only
                // when the last slash is past position 0.
                if ((node = new ContentNode(10503, name.trim(), 0)).name.length() == 0) {
                    String tn = location;
                    int okt;
                    if ((okt = location.lastIndexOf('/')) > 0) {
                        tn = tn.substring(okt + 1);
                    }
                    if ((okt = tn.lastIndexOf('.')) >= 0) {
                        tn = tn.substring(0, okt);
                    }
                    node.name = tn;
                }

                if (auxId == null) {
                    auxId = "";
                }

                if (auxId.length() > 0) {
                    auxId = FileUtils.toFileUrl(auxId);
                }

                // Location and auxId are stored as file URLs, so findTrack, which converts its
                // argument the same way, hashes the same text.
                if (location.length() > 0) {
                    location = FileUtils.toFileUrl(location);
                }

                node.setValue(65537, new Integer(artistNode.id));
                node.setValue(65538, new Integer(albumNode.id));
                node.setValue(65539, new Integer(genreNode.id));
                node.setValue(65540, new Integer(discNumber));
                node.setValue(24, location);
                node.setValue(11, new Byte((byte)0));
                node.setValue(65542, new Integer(frameSize));
                node.setValue(40, new Integer(maxBitrate));

                // Rejecting a second track with the same field 40 value keeps each INDEX_HISTORY
                // list to one entry; firstIndexValue returns only the first one.
                if (maxBitrate != -1) {
                    checkNotReferenced(INDEX_HISTORY, maxBitrate);
                }
                node.setValue(35, new Integer(trackNo));
                node.setValue(16, new Integer(flags));
                node.setValue(32, auxId);
                node.setValue(50, new Integer(trackRank));
                node.setValue(8, new Long(filesize));
                node.setValue(65563, new Long(createdTimestamp));
                node.setValue(65566, new Long(lastPlayTimestamp));
                node.setValue(65565, new Long(downloadTimestamp));

                boolean reload = false;
                if (id >= 0) {
                    node.id = id;
                    reload = true;
                }
                // For a given id, update is true and setRecord replaces that record. Otherwise
                // addRecord assigns node.id, which the next line reads back for the index entries.
                writeRecord(trackStore, node, (id >= 0 ? true : false));
                int recordId = node.id;

                addToIndex(INDEX_ALBUM, albumNode.id, recordId);
                addToIndex(INDEX_HISTORY, maxBitrate, recordId);
                addToIndex(INDEX_GENRE, genreNode.id, recordId);
                addToIndex(INDEX_ARTIST, artistNode.id, recordId);
                // Field 35 goes under INDEX_ALBUM_IMAGE and the location hash under INDEX_PATH.
                // addToIndex skips -1 keys for every index here except INDEX_PATH.
                addToIndex(INDEX_ALBUM_IMAGE, trackNo, recordId);
                addToIndex(INDEX_PATH, location.hashCode(), recordId);
                // New tracks join the 10511 list, keyed by the lastPlayTimestamp argument and kept
                // to 40 entries. A failure there does not undo the insert.
                if (!reload) {
                    try {
                        updateTimedIndex(node, 10511, lastPlayTimestamp, 40, 65566, true);
                    } catch (StatusException e) {
                    }
                }
            } catch (StatusException ise) {
                throw ise;
            }
        }
        return node;
    }

    /**
     * Passes when the key has no list or an empty one; any entry throws StatusException 60006.
     */
    private void checkNotReferenced(int index, int key) {
        Vector indexData;
        if (((indexData = (Vector)getIndex(index).get(new Integer(key))) == null) || (indexData.size() == 0)) {
            return;
        }
        throw new StatusException(60006);
    }

    /**
     * Returns the value of fieldKey on the first child that has it, or -1 when no child has it or
     * there are no children.
     */
    private static int getChildIntField(ContentNode parent, int fieldKey) {
        int len = parent.childCount();
        for (int i = 0; i < len; i++) {
            ContentNode child = parent.getChild(i);
            Integer idx;
            if ((idx = child.getIntegerValue(fieldKey)) != null) {
                return idx.intValue();
            }
        }
        return -1;
    }

    /**
     * Works on a container whose tracks are loaded. It takes the artist and genre ids from the
     * first child carrying each and stores the looked-up names in fields 7 and 10 of the container
     * itself.
     */
    public final void fillNames(ContentNode track, boolean hasArtist, boolean hasGenre) {
        int idx;
        if (hasArtist) {
            if ((idx = getChildIntField(track, 65537)) != -1) {
                ContentNode node = loadRecord(artistStore, idx);
                track.setValue(7, node.name);
            }
        }
        if (hasGenre) {
            if ((idx = getChildIntField(track, 65539)) != -1) {
                ContentNode node = loadRecord(genreStore, idx);
                track.setValue(10, node.name);
            }
        }
    }

    /**
     * Copies the artist, album and genre names into fields 7, 25 and 10, using the ids in 65537,
     * 65538 and 65539. Each id must be present when its flag is set. Every name costs one record
     * read.
     */
    private void fillAllNames(ContentNode track, boolean hasArtist, boolean hasAlbum, boolean hasGenre) {
        int idx;
        if (hasArtist) {
            idx = ((Integer)track.getValue(65537)).intValue();
            ContentNode node = loadRecord(artistStore, idx);
            track.setValue(7, node.name);
        }
        if (hasAlbum) {
            idx = ((Integer)track.getValue(65538)).intValue();
            ContentNode node = loadRecord(albumStore, idx);
            track.setValue(25, node.name);
        }
        if (hasGenre) {
            idx = ((Integer)track.getValue(65539)).intValue();
            ContentNode node = loadRecord(genreStore, idx);
            track.setValue(10, node.name);
        }
    }

    /**
     * A SecurityException counts as the file existing and an IOException as missing. The
     * connection is closed in either case.
     */
    public final boolean fileExists(String name) {
        boolean exists = false;
        FileConnection fc;
        fc = null;
        try {
            fc = (FileConnection)Connector.open(FileUtils.toFileUrl(name));
            exists = fc.exists();
        } catch (IOException ioe) {
            exists = false;
        } catch (SecurityException ioe) {
            exists = true;
        } finally {
            FileUtil.closeQuietly((Connection)fc);
        }
        return exists;
    }

    /**
     * Searches playlist records of every type, timed lists included, for an exact name; the first
     * match wins.
     */
    public final ContentNode findPlaylistByName(String name) {
        ContentNode root = loadPlaylists(-1);
        int sz = root.childCount();
        for (int i = 0; i < sz; i++) {
            ContentNode nd = root.getChild(i);
            if (name.equals(nd.name)) {
                return nd;
            }
        }
        return null;
    }


    /**
     * The index numbers passed below, 1 for albums, 0 for artists and 2 for genres, are the
     * name-hash indexes; compactStores pairs them the same way.
     */
    public final synchronized ContentNode findAlbum(String name, boolean getOrCreate) {
        return findOrCreateByName(name, 1, albumStore, getOrCreate);
    }

    private ContentNode findArtist(String name, boolean getOrCreate) {
        return findOrCreateByName(name, 0, artistStore, getOrCreate);
    }

    private ContentNode findGenre(String name, boolean getOrCreate) {
        return findOrCreateByName(name, 2, genreStore, getOrCreate);
    }

    /**
     * Looks up a 10502 record by name, using the hash index and then the byte filter. If it is
     * missing and getOrCreate is set, a record holding only the name is added and its new id is
     * indexed under the name hash. If it is missing and getOrCreate is false, returns null.
     */
    private ContentNode findOrCreateByName(String name, int index, int store, boolean getOrCreate) {
        RmsStore stor = openStore(store);
        ContentNode node;
        Integer hash = new Integer(name.hashCode());
        if ((node = findRecordByFilter(index, stor, new RecordValueFilter(10502, name, 6, false), hash, 10502)) == null && getOrCreate) {
            node = new ContentNode(10502, name, 0);
            try {
                byte[] data = serialize(node);
                int id = stor.addRecord(data, 0, data.length);
                node.id = id;
                addToIndex(index, hash.intValue(), id);
            } catch (RecordStoreException rse) {
                throw new StatusException(60006);
            }
        }
        return node;
    }

    /**
     * Dirty indexes are written first, so the flush that follows includes the Index store.
     * IOExceptions from individual stores are ignored.
     */
    public final void commitAll() {
        synchronized (this) {
            flushIndexes();
            for (int i = trackStore; i <= historyStore; i++) {
                RmsStore stor = stores[i];
                try {
                    if (stor != null) {
                        stor.flush();
                    }
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Sets or clears bit 0x400 in field 65542 of the stored track and copies the result onto the
     * caller's node. Clearing the bit also stamps 65566 with the current time. Example: 0x102 with
     * flag true becomes 0x502. Setting the bit removes the id from orphanIds, so a later purge
     * leaves the track.
     */
    public final void setFlagged(ContentNode track, boolean flag) {
        ContentNode stored = getTrack(track.id, true);
        int frameRate = stored.getIntegerValue(65542).intValue();
        if (flag) {
            frameRate |= 0x0400;
        } else {
            frameRate &= ~0x0400;
            stored.setValue(65566, new Long(System.currentTimeMillis()));
        }
        stored.setValue(65542, new Integer(frameRate));
        track.setValue(65542, new Integer(frameRate));
        writeRecord(trackStore, stored, true);
        if (flag && orphanIds != null) {
            orphanIds.removeElement(new Integer(track.id));
        }
    }

    /**
     * Deletes the track's file through StorageManager.deleteFile and returns the sum of what those
     * calls return. When bit 0x100 of 65542 is set, a second file under getEaPath, named by
     * ByteCodec.buildStoreName, is deleted as well. FileUtil.deletePathUpTo is then called on the
     * parent directory with musicPath as the limit. A null location returns 0 and touches no file.
     */
    public final long getTrackSize(ContentNode track) throws IOException {
        String fileName = track.getString(24);
        if (fileName == null) {
            return 0;
        }
        fileName = FileUtils.toFileUrl(fileName);
        long size;
        size = StorageManager.deleteFile(fileName);
        int flags;
        if (((flags = track.getIntegerValue(65542).intValue()) & 0x100) != 0x0) {
            size += StorageManager.deleteFile(StorageManager.getEaPath() + ByteCodec.buildStoreName(FileUtils.fileName(fileName)));
        }
        FileUtil.deletePathUpTo(FileUtils.getParentDir(fileName), musicPath);
        return size;
    }

    /**
     * Deletes each track's files, then either sets bit 0x400 on the tracks (when
     * setHiddenFlagIfShared) or erases their records. Returns the summed sizes. A failed deletion
     * is remembered: with throwIfInvalid that track's id is left out, and StatusException 60007 is
     * thrown after the remaining tracks have been handled.
     */
    public final long removeTracks(Vector tracks, boolean setHiddenFlagIfShared, boolean throwIfInvalid) {
        Vector trackIds = new Vector();
        Exception err = null;
        long total = 0;
        synchronized (this) {
            for (int i = 0; i < tracks.size(); i++) {
                ContentNode track = (ContentNode)tracks.elementAt(i);
                boolean first = true;
                try {
                    total += getTrackSize(track);
                    trackIds.addElement(new Integer(track.id));
                } catch (Exception e) {
                    if (!throwIfInvalid) {
                        trackIds.addElement(new Integer(track.id));
                    }
                    if (err == null) {
                        err = e;
                    }
                    first = false;
                }
                // The file named by field 32 is deleted only when this track is the only entry
                // under its field 35 key, so a file used by several tracks remains.
                boolean isShared = countIndexEntries(INDEX_ALBUM_IMAGE, track.getIntegerValue(35).intValue()) != 1;
                if (first && !isShared && !setHiddenFlagIfShared) {
                    String fileName = track.getString(32);
                    try {
                        total += StorageManager.deleteFile(fileName);
                    } catch (Exception e) {
                    }
                }
            }
            // When setHiddenFlagIfShared is true the records stay and carry bit 0x400, which
            // clearMarked later erases. Otherwise the records are erased and the affected
            // playlists rewritten.
            try {
                if (setHiddenFlagIfShared) {
                    for (int i = 0; i < trackIds.size(); i++) {
                        ContentNode nd = (ContentNode)tracks.elementAt(i);
                        setFlagged(nd, true);
                    }
                } else {
                    removeRecords(trackIds);
                }
            } catch (RecordStoreException ex) {
                throw new StatusException(60006);
            }
            if (throwIfInvalid && err != null) {
                throw new StatusException(60007);
            }
        }
        return total;
    }

    /**
     * Returns field 24, the location, when ItemFlags bit 2 is set and bit 0x40 is clear; otherwise
     * returns field 32. getAlbumImage uses the same test to choose how to load the image.
     */
    public final String getDisplayName(ContentNode track) {
        int flags;
        if (((flags = ItemFlags.getFlags(track)) & 0x40) == 0 && (flags & 2) != 0) {
            return track.getString(24);
        }
        return track.getString(32);
    }

    /**
     * In the location case, the image is taken from the media file itself through LibraryScanner.
     * Otherwise the whole file named by field 32 is read and decoded with Image.createImage. Any
     * failure, or an empty file, gives null.
     */
    public final Image getAlbumImage(ContentNode track) {
        Image image = null;
        int flags = ItemFlags.getFlags(track);
        String imageFileName = getDisplayName(track);
        new StringBuffer().append("getAlbumImage ").append(track.name).append(" ").append(track.type).append(" imageFileName").append(imageFileName);
        if (((flags & 0x40) == 0) && ((flags & 2) != 0)) {
            MediaItem info = null;
            try {
                if ((info = LibraryScanner.createMediaFile(imageFileName, true)) != null) {
                    info.prepare();
                    image = info.getImage();
                }
            } catch (Throwable th) {
                image = null;
            } finally {
                if (info != null) {
                    try {
                        info.close();
                    } catch (Exception ioe) {
                    }
                }
            }
        } else {
            if (imageFileName.length() > 0) {
                FileStore store = null;
                try {
                    int size = (store = new FileStore(imageFileName, 1, false)).size;
                    if (size != 0) {
                        byte[] buf = new byte[size];
                        store.read(buf);
                        int offset = 0;
                        image = Image.createImage(buf, 0, buf.length);
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    return null;
                } finally {
                    try {
                        if (store != null) {
                            store.closeFile();
                        }
                    } catch (IOException ioe) {
                    }
                }

            }
        }
        return image;
    }

    public final ContentNode getAlbumList() {
        return loadAllRecords(albumStore, true);
    }

    /**
     * Returns the distinct album records of the artist's tracks, sorted, or null when the lookup
     * fails.
     */
    public final ContentNode getArtistAlbums(ContentNode artist) {
        return collectChildren(artist, INDEX_ARTIST, albumStore, 65538);
    }

    public final ContentNode getArtistList() {
        return loadAllRecords(artistStore, true);
    }

    /**
     * Returns the distinct artist records among the tracks of the given genre.
     */
    public final ContentNode getAlbumArtists(ContentNode genre) {
        return collectChildren(genre, INDEX_GENRE, artistStore, 65537);
    }

    /**
     * Returns the albums that have tracks in the given genre. Each album gets its tracks through
     * populateChildren, then the artist name of its first track that carries an artist id.
     */
    public final ContentNode getTracksOfAlbum(ContentNode genre) {
        ContentNode result = collectChildren(genre, INDEX_GENRE, albumStore, 65538);
        if (result == null) {
            return null;
        }
        int sz = result.childCount();
        for (int i = 0; i < sz; i++) {
            ContentNode track = result.getChild(i);
            populateChildren(track);
            fillNames(track, true, false);
        }
        return result;
    }

    /**
     * Reads every cache-store record as a 10504 node under a new in-memory root. Store errors
     * become StatusException 60005.
     */
    public final ContentNode getAllTracks() {
        ContentNode node = new ContentNode(0);
        synchronized (this) {
            try {
                RmsStore stor = openStore(cacheStore);
                RecordEnumeration2 iter = stor.enumerate(null, null, false);
                while (iter.hasNextElement()) {
                    finishShutdown();
                    node.addChild(readRecord(stor, 10504, iter.nextRecordId()));
                }
            } catch (RecordStoreException rse) {
                throw new StatusException(60005);
            }
        }
        return node;
    }

    /**
     * Returns the first download id indexed under rank, or -1.
     */
    public final int findDownloadId(int rank) {
        return firstIndexValue(rank, INDEX_DOWNLOAD_RANK);
    }

    /**
     * Returns null when no id is indexed under rank or the id is not above 0.
     */
    public final ContentNode getDownload(int rank) {
        ContentNode node;
        synchronized (this) {
            ContentNode found = null;
            int id;
            if ((id = firstIndexValue(rank, INDEX_DOWNLOAD_RANK)) > 0) {
                found = readRecord(openStore(downloadStore), 10509, id);
            }
            node = found;
        }
        return node;
    }

    /**
     * getFreeSpace uses this list to total the download file sizes.
     */
    public final ContentNode getAllDownloads() {
        ContentNode node = new ContentNode(10508);
        synchronized (this) {
            try {
                RmsStore stor = openStore(downloadStore);
                RecordEnumeration2 iter = stor.enumerate(null, null, false);
                while (iter.hasNextElement()) {
                    finishShutdown();
                    node.addChild(readRecord(stor, 10509, iter.nextRecordId()));
                }
            } catch (RecordStoreException rse) {
                throw new StatusException(60005);
            }
        }
        return node;
    }

    /**
     * Reads the record as type 10502 whichever store it comes from, which matches the artist,
     * album and genre stores.
     */
    private ContentNode loadRecord(int store, int id) {
        RmsStore stor;
        stor = openStore(store);
        try {
            return deserialize(10502, stor.getRecord(id), id);
        } catch (RecordStoreException rse) {
            throw new StatusException(60005);
        }
    }

    /**
     * Reads every track record and groups the tracks by artist id. Each distinct artist is then
     * loaded once, in ascending id order, and its name is written into field 7 of that artist's
     * tracks. Tracks without an artist id are still added but get no name. The root's children are
     * sorted at the end.
     */
    public final ContentNode buildAlbumTree() {
        ContentNode tree = new ContentNode(0);
        Hashtable artistAlbums = new Hashtable();
        synchronized (this) {
            RmsStore alStr = openStore(trackStore);
            openStore(artistStore);
            try {
                RecordEnumeration2 iter = alStr.enumerate(null, null, false);
                while (iter.hasNextElement()) {
                    finishShutdown();
                    ContentNode album = readRecord(alStr, 10503, iter.nextRecordId());
                    fillAllNames(album, false, false, false);
                    tree.addChild(album);
                    Integer artistId;
                    if ((artistId = (Integer)album.getValue(65537)) == null) {
                        continue;
                    }
                    Vector children;
                    if ((children = (Vector)artistAlbums.get(artistId)) == null) {
                        children = new Vector();
                        artistAlbums.put(artistId, children);
                    }
                    children.addElement(album);
                }
            } catch (RecordStoreException rse) {
                throw new StatusException(60005);
            }
            Vector artistIds = new Vector();
            for (Enumeration e = artistAlbums.keys(); e.hasMoreElements();) {
                artistIds.addElement((Integer)e.nextElement());
            }
            HeapSort.sort(artistIds, new Ordering2());
            int idSize = artistIds.size();
            for (int i = 0; i < idSize; i++) {
                finishShutdown();
                Integer artistId = (Integer)artistIds.elementAt(i);
                ContentNode artist = loadRecord(artistStore, artistId.intValue());
                Vector children = (Vector)artistAlbums.get(artistId);
                for (int j = 0; j < children.size(); j++) {
                    ContentNode album = (ContentNode)children.elementAt(j);
                    album.setValue(7, artist.name);
                }
            }
        }
        tree.sortChildren();
        return tree;
    }

    /**
     * Unless the node already has children, loads its tracks from the INDEX_ALBUM list under
     * node.id. Any failure, such as the node having no list, is swallowed and keeps whatever was
     * added. Children are then reordered: those with field 50 at 0 or more come first, sorted by
     * that value, followed by the rest in sortChildren order. Example: values 3, -1 and 1 end as
     * 1, 3, -1.
     */
    public final void populateChildren(ContentNode node) {
        if (node.childCount() > 0) {
            return;
        }
        synchronized (this) {
            try {
                Vector list = (Vector)getIndex(INDEX_ALBUM).get(new Integer(node.id));
                for (int i = 0; i < list.size(); i++) {
                    finishShutdown();
                    int id = ((Integer)list.elementAt(i)).intValue();
                    ContentNode child;
                    // findChildById stops a duplicate id in the list from adding the same track
                    // twice.
                    if ((child = node.findChildById(id)) == null) {
                        child = readRecord(openStore(trackStore), 10503, id);
                        fillAllNames(child, true, true, true);
                        node.addChild(child);
                    }
                }
            } catch (Exception ex) {
            }
        }
        Vector withTrackNo = new Vector();
        Vector noTrackNo = new Vector();
        node.sortChildren();
        for (int i = 0; i < node.childCount(); i++) {
            ContentNode ndd = node.getChild(i);
            Integer rank;
            if (((rank = ndd.getIntegerValue(50)) != null) && (rank.intValue() >= 0)) {
                withTrackNo.addElement(ndd);
            } else {
                noTrackNo.addElement(ndd);
            }
        }
        node.clearChildren();
        HeapSort.sort(withTrackNo, new SortComparator(50, false));
        for (int i = 0; i < withTrackNo.size(); i++) {
            node.addChild((ContentNode)withTrackNo.elementAt(i));
        }
        for (int i = 0; i < noTrackNo.size(); i++) {
            node.addChild((ContentNode)noTrackNo.elementAt(i));
        }
    }

    /**
     * Walks the genre's tracks in index order and returns field 40 of the first track that has it,
     * or -1. Each step reads the track record and the genre name.
     */
    public final int getFirstTrackNo(ContentNode genre) {
        int result = -1;
        synchronized (this) {
            Vector list = (Vector)getIndex(INDEX_GENRE).get(new Integer(genre.id));
            for (int i = 0; i < list.size(); i++) {
                int trackId = ((Integer)list.elementAt(i)).intValue();
                ContentNode track = readRecord(openStore(trackStore), 10503, trackId);
                fillAllNames(track, false, false, true);
                Integer trackRank;
                if ((trackRank = track.getIntegerValue(40)) != null) {
                    result = trackRank.intValue();
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Returns the genre name that fillAllNames puts into field 10 of the first track, or null when
     * none has it.
     */
    public final String getFirstStringField(ContentNode genre) {
        String result = null;
        synchronized (this) {
            Vector list = (Vector)getIndex(INDEX_GENRE).get(new Integer(genre.id));
            for (int i = 0; i < list.size(); i++) {
                int trackId = ((Integer)list.elementAt(i)).intValue();
                ContentNode track = readRecord(openStore(trackStore), 10503, trackId);
                fillAllNames(track, false, false, true);
                String str;
                if ((str = (String)track.getValue(10)) != null) {
                    result = str;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Returns the first non-negative field 16 among the artist's tracks, or -1.
     */
    public final int getOrderValue(ContentNode artist) {
        int result = -1;
        synchronized (this) {
            Vector list = (Vector)getIndex(INDEX_ARTIST).get(new Integer(artist.id));
            for (int i = 0; i < list.size(); i++) {
                int trackId = ((Integer)list.elementAt(i)).intValue();
                ContentNode track = readRecord(openStore(trackStore), 10503, trackId);
                int num;
                if ((num = ((Integer)track.getValue(16)).intValue()) >= 0) {
                    result = num;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Returns all tracks of the genre with names filled, sorted. A genre with no index entry gives
     * an empty root.
     */
    public final ContentNode getChildrenOf(ContentNode genre) {
        return getGenreTracks(genre.id);
    }

    private ContentNode getGenreTracks(int genreId) {
        ContentNode result = new ContentNode(0);
        synchronized (this) {
            Vector trackIds;
            try {
                if ((trackIds = (Vector)getIndex(INDEX_GENRE).get(new Integer(genreId))) == null) {
                    return result;
                }
                appendTracks(result, trackIds);
            } catch (Exception e) {
            }
        }
        result.sortChildren();
        return result;
    }

    public final ContentNode getArtistChildren(ContentNode artist) {
        return getArtistTracks(artist.id);
    }

    /**
     * Returns the tracks listed under artistId in INDEX_ARTIST, with names filled and sorted. A
     * read failure ends the listing quietly.
     */
    public final ContentNode getArtistTracks(int artistId) {
        ContentNode result = new ContentNode(0);
        synchronized (this) {
            Vector trackIds;
            try {
                if ((trackIds = (Vector)getIndex(INDEX_ARTIST).get(new Integer(artistId))) == null) {
                    return result;
                }
                appendTracks(result, trackIds);
            } catch (Exception e) {
            }
        }
        result.sortChildren();
        return result;
    }

    /**
     * Each id costs four record reads: the track and its three names.
     */
    private void appendTracks(ContentNode parent, Vector trackIds) {
        for (int i = 0; i < trackIds.size(); i++) {
            finishShutdown();
            int trackId = ((Integer)trackIds.elementAt(i)).intValue();
            ContentNode track = readRecord(openStore(trackStore), 10503, trackId);
            fillAllNames(track, true, true, true);
            parent.addChild(track);
        }
    }

    /**
     * Loads a playlist's tracks the first time it is called; state 0 means not yet loaded, 1
     * loading and 3 loaded. Ids are read in ascending order, a duplicate read again with the last
     * copy kept, and children are then added in the playlist's own order. Example: items [7, 3, 7]
     * read 3, 7, 7 and add the nodes for 7, 3 and 7, where both 7s are the same node.
     */
    public final ContentNode sortChildren(ContentNode folder) {
        if (folder.state == 0) {
            Vector sortedIds = new Vector();
            folder.setState(1);
            Vector children;
            int sz = (children = (Vector)folder.getValue(65536)).size();
            for (int i = 0; i < sz; i++) {
                int id = ((Integer)children.elementAt(i)).intValue();
                sortedIds.addElement(new Integer(id));
            }
            HeapSort.sort(sortedIds, new Ordering2());
            Hashtable tracksById = new Hashtable();
            for (int i = 0; i < sortedIds.size(); i++) {
                finishShutdown();
                Integer trackId = (Integer)sortedIds.elementAt(i);
                tracksById.put(trackId, getTrack(trackId.intValue(), false));
            }
            for (int i = 0; i < sz; i++) {
                folder.addChild((ContentNode)tracksById.get((Integer)children.elementAt(i)));
            }
            folder.setState(3);
        }
        return folder;
    }

    public final ContentNode getGenreList() {
        return loadAllRecords(genreStore, true);
    }

    /**
     * Sums RmsStore.getLastModified over all nine stores. Stores that were closed are opened for
     * the call and closed again. getFreeSpace subtracts this total from maxSpace.
     */
    public final long getTotalSize() {
        boolean opened = false;
        long totalSize = 0;
        for (int i = trackStore; i <= historyStore; i++) {
            opened = stores[i] != null;
            RmsStore stor = openStore(i);
            totalSize += stor.getLastModified();
            if (!opened) {
                closeStore(stor);
                stores[i] = null;
            }
        }
        return totalSize;
    }

    /**
     * Returns maxSpace minus getTotalSize, floored at 0. With cache set, the download file sizes
     * are added on top. Example: a 2,000,000 budget, a total of 1,500,000 and 300,000 of downloads
     * give 800,000.
     */
    public final long getFreeSpace(boolean cache) {
        long left;
        synchronized (this) {
            left = maxSpace - getTotalSize();
            if (left < 0) {
                left = 0;
            }
            if (cache) {
                // -1 means the total is unknown, so it is summed over every download's field 8
                // array and kept for later calls.
                if (trackBytes < 0) {
                    ContentNode downloads = getAllDownloads();
                    long sum = 0L;
                    for (int i = 0; i < downloads.childCount(); i++) {
                        ContentNode dl = downloads.getChild(i);
                        long[] arr;
                        arr = (long[])dl.getValue(8);
                        for (int j = 0; j < arr.length; j++) {
                            sum += arr[j];
                        }
                    }
                    trackBytes = sum;
                    left += sum;
                } else {
                    left += trackBytes;
                }
            }
        }
        return left;
    }

    public final int getPlayCount() {
        return playCount;
    }

    /**
     * initIndexes fills slots 0 to 11 during open(); callers use the returned table without
     * checking for null.
     */
    private Hashtable getIndex(int i) {
        Hashtable table;
        if ((table = indexes[i]) == null) {
            throw new RuntimeException("index not found. programming error !");
        }
        return table;
    }

    /**
     * Reads every record of a name store as a 10502 node under a new root, sorted when asked.
     */
    private ContentNode loadAllRecords(int store, boolean sort) {
        ContentNode rec = new ContentNode(0);
        synchronized (this) {
            RmsStore stor = openStore(store);
            try {
                RecordEnumeration2 iter = stor.enumerate(null, null, false);
                while (iter.hasNextElement()) {
                    finishShutdown();
                    rec.addChild(readRecord(stor, 10502, iter.nextRecordId()));
                }
            } catch (RecordStoreException rse) {
                throw new StatusException(60005);
            }
        }
        if (sort) {
            rec.sortChildren();
        }
        return rec;
    }

    /**
     * Searches only plain 10001 playlists. The id compared is field 65576, not the record id.
     */
    public final ContentNode findPlaylistById(int playlistID) {
        synchronized (this) {
            ContentNode root = loadPlaylists(10001);
            for (int i = 0; i < root.childCount(); i++) {
                ContentNode nd = root.getChild(i);
                Integer id;
                if ((id = nd.getIntegerValue(65576)) != null && id.intValue() == playlistID) {
                    return nd;
                }
            }
            return null;
        }
    }
    
    /**
     * Matches both 65576 and 65560. A missing id counts as -1 and a missing date as 0, so (-1, 0)
     * matches a playlist that has neither.
     */
    public final ContentNode findPlaylistByIdTime(int playlistID, long dateModified) {
        synchronized (this) {
            ContentNode root = loadPlaylists(10001);
            for (int i = 0; i < root.childCount(); i++) {
                ContentNode nd = root.getChild(i);
                Integer id;
                Long pdateModified;
                id = nd.getIntegerValue(65576);
                pdateModified = (Long)nd.getValue(65560);
                int storedId = -1;
                long dateMod = 0L;
                if (id != null) {
                    storedId = id.intValue();
                }
                if (pdateModified != null) {
                    dateMod = pdateModified.longValue();
                }
                if (storedId == playlistID && dateMod == dateModified) {
                    return nd;
                }
            }
            return null;
        }
    }
    
    public final ContentNode findPlaylistByTitle(String title) {
        return findByName(10001, title);
    }

    /**
     * Returns the first playlist of type plc whose name is exactly name, or null.
     */
    private ContentNode findByName(int plc, String name) {
        synchronized (this) {
            ContentNode root = loadPlaylists(plc);
            for (int i = 0; i < root.childCount(); i++) {
                ContentNode nd = root.getChild(i);
                if (nd.name.equals(name)) {
                    return nd;
                }
            }
            return null;
        }
    }

    public final ContentNode getPlaylists() {
        return loadPlaylists(10001);
    }

    /**
     * Reads every playlist-store record and keeps those whose decoded type equals nodeType, or all
     * of them when nodeType is -1. Each kept node gets state 0 so that sortChildren loads its
     * tracks on demand. An unreadable record ends the load with a StatusException.
     */
    private ContentNode loadPlaylists(int nodeType) {
        ContentNode results = new ContentNode(10000, "Playlists", -1);
        synchronized (this) {
            try {
                RmsStore stor = openStore(playlistStore);
                RecordEnumeration2 iter = stor.enumerate(null, null, false);
                while (iter.hasNextElement()) {
                    finishShutdown();
                    ContentNode nd = readRecord(stor, 10001, iter.nextRecordId());
                    if (nd.type == nodeType || nodeType == -1) {
                        nd.setState(0);
                        results.addChild(nd);
                    }
                }
            } catch (RecordStoreException rse) {
                throw new StatusException(60005);
            }
        }
        return results;
    }

    /**
     * Opens a store on first use and keeps the handle in stores. The cache store passes 4096 where
     * the others pass -1. A store that opens but fails validate is closed and reported as 60005. A
     * failure to open is reported as 60000, as is any call while the database is closed.
     */
    private RmsStore openStore(int store) {
        new StringBuffer().append("getStore ").append(store);
        if (!open) {
            throw new StatusException(60000);
        }
        if (stores[store] == null) {
            try {
                RmsStore stor = null;
                if (store != cacheStore) {
                    stor = RmsStore.open(dbPath, storeNames[store],
                            true, -1, storeModes[store]);
                } else {
                    stor = RmsStore.open(dbPath, storeNames[store],
                            true, 4096, storeModes[store]);
                }
                try {
                    stor.validate();
                } catch (RecordStoreException skrs) {
                    closeStore(stor);
                    throw new StatusException(60005);
                }
                stores[store] = stor;
            } catch (RecordStoreException e) {
                throw new StatusException(60000);
            }
        }
        return stores[store];
    }

    /**
     * For each track listed under parent.id in the given index, reads the track and loads the
     * record in resultStore whose id is in its idField, once per distinct id. The records come
     * back sorted under a new root, or null when a step inside the lookup fails. An index with no
     * keys at all throws StatusException 60005 first.
     */
    private ContentNode collectChildren(ContentNode parent, int index,
            int resultStore, int idField) {
        ContentNode ff = null;
        synchronized (this) {
            Hashtable node;
            if ((node = getIndex(index)).size() == 0) {
                throw new StatusException(60005);
            }
            try {
                Vector indexRecords;
                if ((indexRecords = (Vector)node.get(
                        new Integer(parent.id))) == null || indexRecords.size() == 0) {
                    throw new StatusException(60005);
                }
                Hashtable allRecords = new Hashtable();
                for (int i = 0; i < indexRecords.size(); i++) {
                    finishShutdown();
                    int id = ((Integer)indexRecords.elementAt(i)).intValue();
                    ContentNode rec = readRecord(openStore(trackStore), 10503, id);
                    Integer idx = (Integer)rec.getValue(idField);
                    if (!allRecords.containsKey(idx)) {
                        allRecords.put(idx, loadRecord(resultStore, idx.intValue()));
                    }
                }
                Enumeration enumer = allRecords.elements();
                ff = new ContentNode(0);
                while (enumer.hasMoreElements()) {
                    ff.addChild((ContentNode)enumer.nextElement());
                }
                ff.sortChildren();
            } catch (Exception ex) {
            }
        }
        return ff;
    }

    /**
     * Returns the id of the track whose field 40 equals dbId, or -1.
     */
    public final int getHistoryEntry(int dbId) {
        return firstIndexValue(dbId, INDEX_HISTORY);
    }

    /**
     * Returns the first id listed under key in the index, or -1 when the key is absent or its list
     * is empty.
     */
    private int firstIndexValue(int key, int index) {
        synchronized (this) {
            Hashtable ht = getIndex(index);
            Vector v;
            if ((v = (Vector)ht.get(new Integer(key))) == null || v.size() == 0) {
                return -1;
            }
            return ((Integer)v.elementAt(0)).intValue();
        }
    }

    /**
     * Takes the first track listed under id in INDEX_ALBUM_IMAGE, which is keyed by field 35, and
     * returns that track's album record. Returns null when no track is listed.
     */
    public final synchronized ContentNode getFirstTrackForAlbum(int id) {
        Hashtable albumIndex = getIndex(INDEX_ALBUM_IMAGE);
        Vector tracks;
        ContentNode cache;
        if ((tracks = (Vector)albumIndex.get(new Integer(id))) == null || tracks.size() == 0) {
            return null;
        }
        Integer bId = (cache = getTrack(((Integer)tracks.elementAt(0)).intValue(), true)).getIntegerValue(65538);
        return readRecord(openStore(albumStore), 10502, bId.intValue());
    }

    /**
     * Returns the track indexed under dbId in INDEX_HISTORY with names filled, or null.
     */
    public final ContentNode getHistoryTrack(int dbId) {
        ContentNode h = null;
        synchronized (this) {
            int result;
            if ((result = firstIndexValue(dbId, INDEX_HISTORY)) >= 0) {
                h = getTrack(result, false);
            }
        }
        return h;
    }

    /**
     * With nameIds true the three name lookups are skipped, leaving only the ids in 65537 to
     * 65539. With false, fields 7, 25 and 10 are filled as well.
     */
    public final ContentNode getTrack(int id, boolean nameIds) {
        ContentNode track;
        synchronized (this) {
            track = readRecord(openStore(trackStore), 10503, id);
            fillAllNames(track, !nameIds, !nameIds, !nameIds);
        }
        return track;
    }

    /**
     * The candidates are the ids listed under key, and the first whose bytes pass the filter is
     * decoded as type. Returns null when none pass. A store error ends the search with
     * StatusException 60005.
     */
    private ContentNode findRecordByFilter(int index, RmsStore stor, RecordFilter filter, Object key, int type) {
        Hashtable records = getIndex(index);
        Vector recordIds = (Vector)records.get(key);
        if (recordIds != null) {
            for (Enumeration en = recordIds.elements(); en.hasMoreElements();) {
                int id = ((Integer)en.nextElement()).intValue();
                try {
                    byte[] record = stor.getRecord(id);
                    if (filter.matches(record)) {
                        return deserialize(type, record, id);
                    }
                } catch (RecordStoreException rse) {
                    throw new StatusException(60005);
                }
            }
        }
        return null;
    }
    
    /**
     * Takes the track out of orphanIds so purge keeps it; findOrphans must have run first.
     */
    public final void removeFromHistory(ContentNode track) {
        synchronized (this) {
            orphanIds.removeElement(new Integer(track.id));
        }
    }

    /**
     * open is set before loading because openStore refuses to work while it is false. The order
     * matters: loadIndexes replaces the tables, the cache and download indexes are rebuilt from
     * their stores, and verifyIndexes then compares the result with the stores. If any step fails
     * the stores are closed again; an ApiFault is rethrown as is, and anything else becomes
     * StatusException 60005.
     */
    public final void open() {
        synchronized (this) {
            if (open) {
                return;
            }
            shutdownRequested = false;
            closing = false;
            try {
                // -1 stops openCount from counting, trackBytes -1 makes getFreeSpace recompute,
                // and playCount restarts at 0.
                openCount = -1;
                open = true;
                trackBytes = -1;
                playCount = 0;
                stores = new RmsStore[storeNames.length];
                for (int i = trackStore; i <= historyStore; i++) {
                    stores[i] = null;
                }
                loadIndexes();
                indexCache();
                indexDownloads();
                verifyIndexes();
                return;
            } catch (Exception e) {
                shutdown();
                if (e instanceof ApiFault) {
                    throw (ApiFault)e;
                }
                throw new StatusException(60005);
            }
        }
    }

    /**
     * Total number of ids across all lists of an index, duplicates included.
     */
    private int countRecords(int index) {
        int count = 0;
        Hashtable ht;
        for (Enumeration enumer = (ht = getIndex(index)).elements(); enumer.hasMoreElements();) {
            Vector v;
            if ((v = (Vector)enumer.nextElement()) == null) {
                continue;
            }
            count += v.size();
        }
        return count;
    }

    /**
     * Consistency check run by open(). The total ids in INDEX_PATH, INDEX_ALBUM and INDEX_ARTIST
     * must each equal the track count. The key counts of INDEX_ALBUM and INDEX_ARTIST must equal
     * the album and artist record counts, and neither count may exceed the track count.
     * INDEX_DOWNLOAD_RANK needs one key per download. Example: 10 tracks on 3 albums need 3
     * INDEX_ALBUM keys holding 10 ids in total.
     */
    private void verifyIndexes() {
        boolean corrupted = false;
        int trackCount = getStoreSize(trackStore);
        int albumCount = getStoreSize(albumStore);
        int artistCount = getStoreSize(artistStore);
        if (countRecords(INDEX_PATH) != trackCount) {
            corrupted = true;
        }
        if (countRecords(INDEX_ALBUM) != trackCount) {
            corrupted = true;
        }
        if (countRecords(INDEX_ARTIST) != trackCount) {
            corrupted = true;
        }
        if (getIndex(INDEX_ALBUM).size() != albumCount) {
            corrupted = true;
        }
        if (getIndex(INDEX_ARTIST).size() != artistCount) {
            corrupted = true;
        }
        if (albumCount > trackCount) {
            corrupted = true;
        }
        if (artistCount > trackCount) {
            corrupted = true;
        }
        int downloadStoreCount = getStoreSize(downloadStore);
        if (getIndex(INDEX_DOWNLOAD_RANK).size() != downloadStoreCount) {
            corrupted = true;
        }
        // Decoding every playlist here makes an unreadable playlist record fail open() as well.
        loadPlaylists(-1);
        if (corrupted) {
            throw new StatusException(60005);
        }
    }

    /**
     * Serializes outside the lock, then either replaces the record at node.id or adds a record and
     * stores its new id in node.id. Store errors become StatusException 60006.
     */
    private void writeRecord(int store, ContentNode node, boolean update) {
        byte[] rec = serialize(node);
        synchronized (this) {
            try {
                RmsStore storage = openStore(store);
                if (update) {
                    storage.setRecord(node.id, rec, 0, rec.length);
                } else {
                    node.id = storage.addRecord(rec, 0, rec.length);
                }
            } catch (RecordStoreException rse) {
                throw new StatusException(60006);
            }
        }
    }

    /**
     * Writes to the playlist store: isnew true adds a record, false overwrites the one at node.id.
     */
    private void saveRecord(ContentNode node, boolean isnew) {
        writeRecord(playlistStore, node, !isnew);
    }

    /**
     * A missing record or a store error becomes StatusException 60004; decoding errors still come
     * out of deserialize as 60005.
     */
    private ContentNode readRecord(RmsStore store, int recordType,
            int id) {
        byte[] data;
        try {
            if ((data = store.getRecord(id)) == null) {
                throw new RecordStoreException("Record not found");
            }
            return deserialize(recordType, data, id);
        } catch (RecordStoreException rse) {
            throw new StatusException(60004);
        }
    }

    /**
     * Each Index-store record holds one index: its number, the key count, then for each key the
     * key, an id count and the ids, which is the layout flushIndexes writes. Keys with no ids are
     * dropped and index numbers above 11 are skipped. Any decoding error becomes a
     * RecordStoreException that makes open() fail. Slots with no stored record keep the empty
     * table from initIndexes.
     */
    private void loadIndexes() throws RecordStoreException {
        initIndexes();
        RmsStore storage;
        RecordEnumeration2 iter = (storage = openStore(indexStore)).enumerate(null, null, false);
        while (iter.hasNextElement()) {
            byte[] indexStoraged = storage.getRecord(iter.nextRecordId());
            Hashtable target = new Hashtable();
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(indexStoraged);
                DataInputStream dis = new DataInputStream(bais);
                int nodeType = dis.readInt();
                int usedSize = dis.readInt();
                for (int i = 0; i < usedSize; i++) {
                    int key = dis.readInt();
                    int idCount;
                    if ((idCount = dis.readInt()) > 0) {
                        Vector index = new Vector(idCount);
                        for (int j = 0; j < idCount; j++) {
                            index.addElement(new Integer(dis.readInt()));
                        }
                        target.put(new Integer(key), index);
                    }
                }
                if (nodeType > INDEX_ALBUM_IMAGE) {
                    continue;
                }
                indexes[nodeType] = target;
            } catch (Exception e) {
                throw new RecordStoreException("coult not read index.");
            }
        }
    }

    /**
     * Removes each given cache entry from INDEX_CACHE_PATH and then passes all their ids to
     * prefetch, the same call deleteRecord uses to delete records. Store errors become
     * StatusException 50000.
     */
    public final void addCacheEntries(Vector cacheEntries) {
        Vector recordIds = new Vector(cacheEntries.size());
        synchronized (this) {
            try {
                for (int i = 0; i < cacheEntries.size(); i++) {
                    ContentNode cache = (ContentNode)cacheEntries.elementAt(i);
                    removeIndexEntry(INDEX_CACHE_PATH, cache.name.hashCode(), cache.id);
                    recordIds.addElement(new Integer(cache.id));
                }
                openStore(cacheStore).prefetch(recordIds);
            } catch (RecordStoreException ex) {
                throw new StatusException(50000);
            }
        }
    }

    /**
     * Inside one beforeWrite/afterWrite pair, drops each download from INDEX_DOWNLOAD_RANK and
     * deletes its record. While trackBytes is known, the download's file sizes are subtracted from
     * it; a node without sizes sets trackBytes to -1 so getFreeSpace recounts.
     */
    public final void removeDownloads(Vector nodes) {
        synchronized (this) {
            try {
                RmsStore stor = openStore(downloadStore);
                stor.beforeWrite();
                for (int i = 0; i < nodes.size(); i++) {
                    finishShutdown();
                    ContentNode node = (ContentNode)nodes.elementAt(i);
                    int id = node.id;
                    removeIndexEntry(INDEX_DOWNLOAD_RANK,
                            ((Integer)node.getValue(40)).intValue(), id);
                    deleteRecord(stor, id);
                    if (trackBytes >= 0) {
                        long[] fileSizes;
                        if ((fileSizes = (long[])node.getValue(8)) == null) {
                            trackBytes = -1;
                        } else {
                            for (int j = 0; j < fileSizes.length; j++) {
                                trackBytes -= fileSizes[j];
                            }
                        }
                    }
                }
                stor.afterWrite();
            } catch (RecordStoreException ex) {
                throw new StatusException(60006);
            }
        }
    }

    public final void removeDownload(ContentNode node) {
        Vector nodes = new Vector();
        nodes.addElement(node);
        removeDownloads(nodes);
    }

    /**
     * Returns 0 when the key is absent.
     */
    private int countIndexEntries(int index, int key) {
        Vector list;
        if ((list = (Vector)getIndex(index).get(new Integer(key))) == null) {
            return 0;
        }
        return list.size();
    }

    /**
     * Removes one occurrence of value under key. The list stays in place even when it becomes
     * empty, which is what cleanupIndex looks for, and dirty is set only if something was removed.
     */
    private void removeIndexEntry(int index, int id, int value) {
        synchronized (this) {
            Hashtable indexTable = getIndex(index);
            Integer key = new Integer(id);
            Integer val = new Integer(value);
            Vector list;
            if ((list = (Vector)indexTable.get(key)) != null && list.removeElement(val)) {
                dirty = true;
            }
        }
    }

    /**
     * Removes a track from every index. A node without field 40 stands for a bare id, so the
     * stored track is read to get its keys. With erase, the id is also cut from every playlist in
     * root, compactStores deletes artist, album and genre records left without tracks, and the
     * track record is deleted. Without erase the record stays, as replaceTrack needs, and root may
     * be null.
     */
    private void deleteTrack(ContentNode root, ContentNode track, boolean erase) throws RecordStoreException {
        int id = track.id;
        Integer hist;
        ContentNode frame;
        if ((hist = (Integer)track.getValue(40)) == null) {
            hist = (Integer)(frame = getTrack(id, true)).getValue(40);
        } else {
            frame = track;
        }
        String localFile = frame.getString(24);
        if (erase) {
            for (int i = 0; i < root.childCount(); i++) {
                ContentNode nd = root.getChild(i);
                Vector items = (Vector)nd.getValue(65536);
                Vector timestamps = (Vector)nd.getValue(65568);
                // Walking backwards keeps the remaining positions valid during removal. The
                // timestamp vector, when present, is cut at the same position, and 65567 marks the
                // playlist for removeRecords to rewrite.
                for (int j = items.size() - 1; j >= 0; j--) {
                    int iTemp;
                    if ((iTemp = ((Integer)items.elementAt(j)).intValue()) == id) {
                        items.removeElementAt(j);
                        if (timestamps != null) {
                            timestamps.removeElementAt(j);
                        }
                        nd.setValue(65567, new Object());
                    }
                }
            }
        }
        Integer albumId = frame.getIntegerValue(65538);
        Integer genre = frame.getIntegerValue(65539);
        Integer artist = frame.getIntegerValue(65537);
        Integer img = frame.getIntegerValue(35);
        // A missing id becomes -1, under which these indexes hold nothing, so its removal is a
        // no-op.
        int albumIndex = -1;
        int genreIndex = -1;
        int artistIndex = -1;
        int imgIndex = -1;
        if (img != null) {
            imgIndex = img.intValue();
        }
        if (albumId != null) {
            albumIndex = albumId.intValue();
        }
        if (genre != null) {
            genreIndex = genre.intValue();
        }
        if (artist != null) {
            artistIndex = artist.intValue();
        }
        removeIndexEntry(INDEX_ALBUM, albumIndex, id);
        removeIndexEntry(INDEX_GENRE, genreIndex, id);
        removeIndexEntry(INDEX_ARTIST, artistIndex, id);
        removeIndexEntry(INDEX_HISTORY, hist.intValue(), id);
        removeIndexEntry(INDEX_PATH, localFile.hashCode(), id);
        removeIndexEntry(INDEX_ALBUM_IMAGE, imgIndex, id);
        // All favorites sit under the one key -2.
        removeIndexEntry(INDEX_FAVORITE, -2, id);
        if (erase) {
            // compactStores runs after the index entries are gone, so records left with empty
            // lists get deleted.
            compactStores();
            deleteRecord(openStore(trackStore), id);
        }
    }

    // Removes records whose index entry became empty and drops them from the parent index.
    private void cleanupIndex(int store, int index1, int index2) throws RecordStoreException {
        RmsStore stor = openStore(store);
        Hashtable index = getIndex(index1);
        Hashtable otherIndex = getIndex(index2);
        Vector toRemove = new Vector();
        for (Enumeration enumer = index.keys(); enumer.hasMoreElements();) {
            Integer i;
            Vector v;
            // Example: if album 12's INDEX_ALBUM list is empty, album 12 is deleted from the album
            // store and 12 is removed from every list of the name-hash index. Name hashes left
            // without ids are collected and dropped after the loop, so otherIndex is not changed
            // while its keys are being enumerated.
            if ((v = (Vector)index.get(i = (Integer)enumer.nextElement())).size() <= 0) {
                index.remove(i);
                int id = i.intValue();
                deleteRecord(stor, id);
                for (Enumeration otherKeys = otherIndex.keys(); otherKeys.hasMoreElements();) {
                    Object j = otherKeys.nextElement();
                    Vector list;
                    for (int k = (list = (Vector)otherIndex.get(j)).size() - 1; k >= 0; k--) {
                        int value;
                        if ((value = ((Integer)list.elementAt(k)).intValue()) == id) {
                            list.removeElementAt(k);
                        }
                    }
                    if (list.size() == 0) {
                        toRemove.addElement(j);
                    }
                }
            }
        }
        for (int i = 0; i < toRemove.size(); i++) {
            otherIndex.remove(toRemove.elementAt(i));
        }
    }

    /**
     * beforeWrite on the track, artist, album and genre stores opens the cleanup and afterWrite
     * closes it. Index numbers 1, 2 and 0 are the name-hash indexes of albums, genres and artists.
     */
    private void compactStores() {
        try {
            flushAll();
            cleanupIndex(albumStore, INDEX_ALBUM, 1);
            cleanupIndex(genreStore, INDEX_GENRE, 2);
            cleanupIndex(artistStore, INDEX_ARTIST, 0);
            syncAll();
        } catch (RecordStoreException ex) {
            throw new StatusException(60006);
        }
    }

    /**
     * Erases one track the way removeRecords does.
     */
    public final synchronized void removeById(int id) {
        try {
            Vector ids = new Vector();
            ids.addElement(new Integer(id));
            removeRecords(ids);
        } catch (RecordStoreException rse) {
            throw new StatusException(60006);
        }
    }

    /**
     * Erases tracks by id, then rewrites each playlist they were cut from. 65567 is first cleared
     * on every playlist, so only the playlists that deleteTrack marks are saved and have their m3u
     * files rewritten.
     */
    private synchronized void removeRecords(Vector ids) throws RecordStoreException {
        ContentNode root = loadPlaylists(-1);
        for (int i = 0; i < root.childCount(); i++) {
            ContentNode nd = root.getChild(i);
            nd.clearValue(65567);
        }
        flushAll();
        for (int i = 0; i < ids.size(); i++) {
            int id = ((Integer)ids.elementAt(i)).intValue();
            deleteTrack(root, new ContentNode(0, null, id), true);
        }
        syncAll();
        for (int i = 0; i < root.childCount(); i++) {
            ContentNode nd = root.getChild(i);
            if (nd.getValue(65567) != null) {
                updatePlaylist(nd, false, false, true);
            }
        }
    }
    
    /**
     * Closes the stores and flushes the indexes; mainThread is not consulted.
     */
    public final void dispose(boolean mainThread) {
        shutdown();
    }

    /**
     * Calls beforeWrite on the track, artist, album and genre stores; syncAll makes the matching
     * afterWrite calls.
     */
    private void flushAll() {
        openStore(trackStore).beforeWrite();
        openStore(artistStore).beforeWrite();
        openStore(albumStore).beforeWrite();
        openStore(genreStore).beforeWrite();
    }

    /**
     * Collects every track that ItemFlags does not report as hidden, reading tracks without names.
     * It then drops each track whose field 40 equals the key of a non-empty download list, leaving
     * candidates for purge. Store errors reset orphanIds to null and throw StatusException 60000.
     */
    public final void findOrphans() {
        synchronized (this) {
            try {
                orphanIds = new Vector();
                RmsStore stor = openStore(trackStore);
                RecordEnumeration2 iter = stor.enumerate(null, null, false);
                orphanIds = new Vector();
                while (iter.hasNextElement()) {
                    int id = iter.nextRecordId();
                    ContentNode node;
                    if (!ItemFlags.isHidden(node = getTrack(id, true))) {
                        orphanIds.addElement(new Integer(id));
                    }
                }
                Hashtable downloads = getIndex(INDEX_DOWNLOAD_RANK);
                Enumeration enumer = downloads.keys();
                while (enumer.hasMoreElements()) {
                    Integer rank = (Integer)enumer.nextElement();
                    Vector v;
                    int historyId;
                    // getHistoryEntry maps the download key to the track indexed under the same
                    // field 40 value.
                    if ((v = (Vector)downloads.get(rank)).size() > 0 && (historyId = getHistoryEntry(rank.intValue())) >= 0) {
                        orphanIds.removeElement(new Integer(historyId));
                    }
                }
            } catch (RecordStoreException rse) {
                orphanIds = null;
                throw new StatusException(60000);
            }
        }
    }

    private void syncAll() throws RecordStoreException {
        openStore(trackStore).afterWrite();
        openStore(artistStore).afterWrite();
        openStore(albumStore).afterWrite();
        openStore(genreStore).afterWrite();
    }

    /**
     * Erases the tracks collected by findOrphans, or none when noop is set, then commits and
     * clears orphanIds. Returns the number of ids it was given to erase. findOrphans must have run
     * first unless noop is set.
     */
    public final int purge(boolean noop) throws RecordStoreException {
        int count = 0;
        synchronized (this) {
            if (noop) {
                count = 0;
            } else {
                if ((count = orphanIds.size()) > 0) {
                    removeRecords(orphanIds);
                }
            }
            commitAll();
            orphanIds = null;
        }
        return count;
    }

    /**
     * Does nothing unless dirty. Otherwise it compacts the Index store and adds one record per
     * index in the layout loadIndexes reads. INDEX_CACHE_PATH and INDEX_DOWNLOAD_RANK are left out
     * because open() rebuilds them from their stores. Store errors become StatusException 60006
     * and leave dirty set.
     */
    private void flushIndexes() {
        byte[] indexByteArray;
        try {
            if (!dirty) {
                return;
            }
            RmsStore target;
            (target = openStore(indexStore)).compact();
            for (int i = 0; i < indexes.length; i++) {
                if (i == INDEX_CACHE_PATH || i == INDEX_DOWNLOAD_RANK) {
                    continue;
                }
                Hashtable index;
                if ((index = indexes[i]) == null) {
                    continue;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    dos.writeInt(i);
                    dos.writeInt(index.size());
                    for (Enumeration enumer = index.keys(); enumer.hasMoreElements();) {
                        Integer key;
                        Vector v;
                        v = (Vector)index.get(
                                key = (Integer)enumer.nextElement());
                        dos.writeInt(key.intValue());
                        int idCount = v.size();
                        dos.writeInt(idCount);
                        for (int j = 0; j < idCount; j++) {
                            int vle = ((Integer)v.elementAt(j)).intValue();
                            dos.writeInt(vle);
                        }
                    }
                } catch (IOException ioe) {
                }
                indexByteArray = baos.toByteArray();
                target.addRecord(indexByteArray, 0, indexByteArray.length);
            }
            dirty = false;
        } catch (RecordStoreException rse) {
            throw new StatusException(60006);
        }
    }

    /**
     * Reads the number between the last underscore and the next dot in the file name, so
     * "Song_12.mp3" gives 12. No underscore, no dot after it, or non-numeric text between them
     * gives -1.
     */
    public final int parseTrackNumber(String locationName) {
        String result = FileUtils.toFileUrl(locationName);
        String name = FileUtils.fileName(result);
        int strt;
        if ((strt = name.lastIndexOf('_')) < 0) {
            return -1;
        }
        name = name.substring(strt);
        if ((strt = name.indexOf('.')) < 0) {
            return -1;
        }
        String numbers = name.substring(1, strt);
        try {
            return Integer.parseInt(numbers);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Appends 'a' and the id to albumArtPath, so id 7 gives albumArtPath followed by "a7".
     */
    public final String getImageName(int id) {
        return new StringBuffer().append(albumArtPath).append('a').append(id).toString();
    }

    /**
     * Returns a media file path and an image path. If a track is already indexed under the
     * holder's field 40, that track's location without extension is reused, and so is its field 32
     * without extension, or the image name for field 35 when field 32 is empty. Both parent
     * directories are ensured, and null is returned if the location has no dot past the first
     * character. Otherwise the path is musicPath, then the artist and album folders if they fit,
     * then the holder's location.
     */
    public final String[] buildFilePaths(ContentNode holder) {
        int id = ((Integer)holder.getValue(40)).intValue();
        int idx = ((Integer)holder.getValue(35)).intValue();
        String[] paths = new String[2];
        ContentNode history;
        if ((history = getHistoryTrack(id)) != null) {
            String filename = history.getString(24);
            String intermal = history.getString(32);
            int okt;
            if ((okt = filename.lastIndexOf('.')) > 0) {
                paths[0] = filename.substring(0, okt);
                String mybext;
                if (!TextUtils.isNotEmpty(intermal)) {
                    mybext = getImageName(idx);
                } else {
                    mybext = FileUtils.replaceExtension(intermal, "");
                }
                paths[1] = mybext;
                StorageManager.ensureDirectory(FileUtils.getParentDir(paths[0]), false);
                StorageManager.ensureDirectory(FileUtils.getParentDir(paths[1]), false);
                return paths;
            }
            return null;
        }
        String artistPath;
        String capturedName;
        if (TextUtils.isNotEmpty(capturedName = getArtistPath(holder))) {
            if ((artistPath = FileUtils.sanitizeFileName(capturedName)).length() > 0) {
                artistPath = new StringBuffer().append(artistPath).append('/').toString();
            }
        } else {
            artistPath = "";
        }
        String albumPath;
        if (TextUtils.isNotEmpty(capturedName = getAlbumPath(holder))) {
            if ((albumPath = FileUtils.sanitizeFileName(capturedName)).length() > 0) {
                albumPath = new StringBuffer().append(albumPath).append('/').toString();
            }
        } else {
            albumPath = "";
        }
        String location = holder.getString(24);
        int maxSize;
        // A non-positive configured maximum means no limit.
        if ((maxSize = AppConfig.getInstance().getInt("player.max.filename.length", Integer.MAX_VALUE)) <= 0) {
            maxSize = Integer.MAX_VALUE;
        }
        // Example: a limit of 100, a 20-character musicPath and location "song.mp3", counted as
        // "song.xxx", leave 72 characters. The artist folder goes in if it fits in 72, and the
        // album folder only if both fit together.
        int available = maxSize - musicPath.length() - FileUtils.replaceExtension(location, ".xxx").length();
        StringBuffer result = new StringBuffer(musicPath);
        if (artistPath.length() <= available) {
            result.append(artistPath);
            if (artistPath.length() + albumPath.length() <= available) {
                result.append(albumPath);
            }
        }
        // If the folders cannot be created, the file goes straight under musicPath.
        if (!StorageManager.ensureDirectory(result.toString(), false)) {
            result = new StringBuffer(musicPath);
        }
        paths[0] = result.append(location).toString();
        paths[1] = getImageName(idx);
        return paths;
    }

    private static String getAlbumPath(ContentNode holder) {
        return holder.getString(25);
    }

    private static String getArtistPath(ContentNode holder) {
        return holder.getString(7);
    }

    /**
     * Overwrites the cache record at track.id; INDEX_CACHE_PATH is not updated here.
     */
    public final void updateCache(ContentNode track) {
        writeRecord(cacheStore, track, true);
    }
    
    public final ContentNode getRecentlyPlayed() {
        return getOrCreatePlaylistRecord(10510);
    }
    
    /**
     * Returns the stored list of that type or, if there is none, a new node with empty item and
     * timestamp vectors. updateTimedIndex adds such a node as a new record when its id is below
     * zero.
     */
    public final synchronized ContentNode getOrCreatePlaylistRecord(int nodeType) {
        ContentNode root = loadPlaylists(nodeType);
        ContentNode ff;
        if ((ff = root.findChildByType(nodeType)) == null) {
            ff = new ContentNode(nodeType);
            ff.setValue(65536, new Vector());
            ff.setValue(65568, new Vector());
        }
        return ff;
    }
    
    public final void refreshPlaylist(ContentNode nd) {
        updatePlaylist(nd, false, true, true);
    }

    /**
     * With updateTimestamps, rebuilds the item list from the loaded children, and for the three
     * timed types the timestamp list from each track's matching field: 65565 for 10510, 65566 for
     * 10511, 65563 for 10512. The record is then added when append is true or overwritten
     * otherwise, and the 65567 mark is cleared. With cleanup, the m3u file is rewritten, which
     * writePlaylistFile does only for type 10001.
     */
    private void updatePlaylist(ContentNode nd, boolean append, boolean updateTimestamps, boolean cleanup) {
        if (updateTimestamps) {
            Vector newItems = new Vector();
            Vector timestamps = new Vector();
            boolean hasTimestamps = true;
            for (int j = 0; j < nd.childCount(); j++) {
                ContentNode record = nd.getChild(j);
                long timeStamp;
                newItems.addElement(new Integer(record.id));
                switch (nd.type) {
                    case 10510:
                        timeStamp = ((Long)record.getValue(65565)).longValue();
                        timestamps.addElement(new Long(timeStamp));
                        break;
                    case 10511:
                        timeStamp = ((Long)record.getValue(65566)).longValue();
                        timestamps.addElement(new Long(timeStamp));
                        break;
                    case 10512:
                        timeStamp = ((Long)record.getValue(65563)).longValue();
                        timestamps.addElement(new Long(timeStamp));
                        break;
                    default:
                        hasTimestamps = false;
                        break;
                }
            }
            nd.setValue(65536, newItems);
            if (hasTimestamps) {
                nd.setValue(65568, timestamps);
            }
        }
        synchronized (this) {
            saveRecord(nd, append);
            nd.clearValue(65567);
            if (cleanup) {
                writePlaylistFile(nd);
            }
        }
    }

    public final void markPlayed(ContentNode f, long lastPlayTimestamp) {
        // Works on records in the album store.
        markTimestamp(f, albumStore, lastPlayTimestamp);
    }

    public final void markSkipped(ContentNode track, long lastSkipTimestamp) {
        markTimestamp(track, trackStore, lastSkipTimestamp);
    }

    /**
     * Reads the stored record of the node's type, sets 65563 to timestamp unless it is -1, and
     * copies the caller's flag byte 11. If the caller's own 65563 is newer than timestamp, it
     * returns without writing. For tracks, a favorite with flag byte -1 is added under
     * INDEX_FAVORITE key -2 and any other byte removes it. The 10512 list keeps the track only
     * when the byte is 4 or more. Tracks must carry field 11.
     */
    private void markTimestamp(ContentNode history, int storeId, long timestamp) {
        int id = history.id;
        synchronized (this) {
            ContentNode data = readRecord(openStore(storeId), history.type, id);
            Byte flg = (Byte)history.getValue(11);
            if (timestamp != -1) {
                data.setValue(65563, new Long(timestamp));
            }
            data.setValue(11, flg);
            long lastTimestamp = -1;
            Long lt;
            if ((lt = (Long)history.getValue(65563)) != null) {
                lastTimestamp = lt.longValue();
            }
            if (lastTimestamp > timestamp) {
                return;
            }
            if (storeId == trackStore) {
                byte b = flg.byteValue();
                if (ItemFlags.isFavorite(history)) {
                    if (b != -1) {
                        removeIndexEntry(INDEX_FAVORITE, -2, id);
                    } else if (b == -1) {
                        addToIndex(INDEX_FAVORITE, -2, id);
                    }
                }
                updateTimedIndex(history, 10512, timestamp, 40, 65563, b >= 4);
            }
            writeRecord(storeId, data, true);
        }
    }

    /**
     * Rewrites track id in place. Its index entries are removed without erasing the record, and
     * the new data is written under the same id. The old 65563 and 65565 values are kept and
     * last-played is set to now. compactStores then deletes artist, album or genre records no
     * longer referenced. Store errors become StatusException 60006.
     */
    public final ContentNode replaceTrack(int id, String name, String artist, String album,
            String disc, String genre, String location, String auxId,
            int frameSize, int maxBitrate, int trackNo, int flags, int trackRank, long filesize) {
        ContentNode result;
        synchronized (this) {
            try {
                ContentNode old = getTrack(id, true);
                syncAll();
                deleteTrack(null, old, false);
                result = insertTrack(name, artist, album, disc, genre, location, auxId, frameSize, maxBitrate,
                        trackNo, flags, trackRank, id, filesize, ((Long)old.getValue(65563)).longValue(),
                        System.currentTimeMillis(), ((Long)old.getValue(65565)).longValue());
                compactStores();
            } catch (RecordStoreException e) {
                throw new StatusException(60006);
            }
        }
        return result;
    }

    /**
     * Returns the track's album record, or null when its album id is -1; the track must carry
     * 65538.
     */
    public final ContentNode getAlbumOfTrack(ContentNode track) {
        ContentNode cP = null;
        int idx;
        if ((idx = track.getIntegerValue(65538).intValue()) != -1) {
            cP = readRecord(openStore(albumStore), 10502, idx);
        }
        return cP;
    }
    
    /**
     * Collects every track whose 65542 has any bit of type set and deletes them and their files
     * through removeTracks with throwIfInvalid on. Any failure is reported as StatusException
     * 60005.
     */
    private void setFlagOnTracks(int type) {
        synchronized (this) {
            try {
                Vector nodes = new Vector();
                RmsStore storage = openStore(trackStore);
                RecordEnumeration2 iter = storage.enumerate(null, null, false);
                while (iter.hasNextElement()) {
                    ContentNode node = readRecord(storage, 10503, iter.nextRecordId());
                    int flags;
                    if (((flags = ((Integer)node.getValue(65542)).intValue()) & type) != 0) {
                        nodes.addElement(node);
                    }
                }
                removeTracks(nodes, false, true);
            } catch (Exception e) {
                throw new StatusException(60005);
            }
        }
    }

    /**
     * 0x100 is the bit for which getTrackSize also deletes the companion file.
     */
    public final void clearHidden() {
        setFlagOnTracks(256);
    }
    
    /**
     * 0x400 is the bit setFlagged sets and removeTracks sets when hiding.
     */
    public final void clearMarked() {
        setFlagOnTracks(1024);
    }
    
    /**
     * Returns the record ids of the track store.
     */
    public final synchronized int[] getTrackIds() {
        Vector ids = null;
        try {
            return openStore(trackStore).getRecordIds();
        } catch (RecordStoreException rse) {
            throw new StatusException(60005);
        }
    }
    
    /**
     * Returns the ids under key -2 of INDEX_FAVORITE, which markTimestamp maintains, or an empty
     * array.
     */
    public final synchronized int[] getOrphanIds() {
        Hashtable favorites;
        if ((favorites = getIndex(INDEX_FAVORITE)) == null) {
            return new int[0];
        }
        Vector v;
        if ((v = (Vector)favorites.get(new Integer(-2))) == null) {
            return new int[0];
        }
        int[] itemList = new int[v.size()];
        for (int i = 0; i < v.size(); i++) {
            itemList[i] = ((Integer)v.elementAt(i)).intValue();
        }
        return itemList;
    }

    /**
     * Returns field 8 when it is a non-negative Long; insertTrack stores the file size there.
     * Otherwise FileUtil.sizeOf of the location is saved into field 8 of the stored track and
     * returned. A negative size gives 0.
     */
    public final long getDuration(ContentNode node) {
        Long bT;
        if ((bT = (Long)node.getValue(8)) != null && bT.longValue() >= 0) {
            return bT.longValue();
        }
        String name;
        long val;
        if ((val = FileUtil.sizeOf(name = node.getString(24))) >= 0) {
            synchronized (this) {
                ContentNode stored = getTrack(node.id, true);
                stored.setValue(8, new Long(val));
                writeRecord(trackStore, stored, true);
            }
            return val;
        }
        return 0;
    }
    
    /**
     * Stamps 65565 of the stored track with the current time, puts the track at the front of the
     * 10510 list and counts the play. updateTimedIndex also sets 65565 on the caller's node.
     */
    public final void recordPlayed(ContentNode track) {
        synchronized (this) {
            long timestamp = System.currentTimeMillis();
            ContentNode data = getTrack(track.id, true);
            data.setValue(65565, new Long(timestamp));
            writeRecord(trackStore, data, true);
            updateTimedIndex(track, 10510, timestamp, 40, 65565, true);
            playCount++;
        }
    }

    // Keeps a timestamp-ordered playlist of the given type in sync with the track.
    private void updateTimedIndex(ContentNode track, int playlistType, long timestamp, int maxEntries,
            int timestampKey, boolean insert) {
        ContentNode playlist = getOrCreatePlaylistRecord(playlistType);
        track.setValue(timestampKey, new Long(timestamp));
        Vector items = (Vector)playlist.getValue(65536);
        Vector timestamps = (Vector)playlist.getValue(65568);
        // Items and timestamps are parallel lists; a length mismatch is treated as a corrupt
        // record.
        if (items.size() != timestamps.size()) {
            throw new StatusException(60005);
        }
        boolean changed = false;
        // Every existing entry for the track is removed first, so the track appears at most once.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((Integer)items.elementAt(i)).intValue() == track.id) {
                items.removeElementAt(i);
                timestamps.removeElementAt(i);
                changed = true;
            }
        }
        if (insert) {
            changed = true;
            if (items.size() == 0) {
                items.addElement(new Integer(track.id));
                timestamps.addElement(new Long(timestamp));
            } else {
                // Timestamps are kept newest first, and the new entry goes before the first one
                // that is not newer. Example: [300, 200, 100] with 250 inserts at position 1,
                // giving [300, 250, 200, 100].
                int pos = 0;
                int size = items.size();
                while (pos < size && timestamp < ((Long)timestamps.elementAt(pos)).longValue()) {
                    pos++;
                }
                items.insertElementAt(new Integer(track.id), pos);
                timestamps.insertElementAt(new Long(timestamp), pos);
            }
            // When the list exceeds maxEntries, the last entry, the oldest, is dropped.
            if (items.size() > maxEntries) {
                items.removeElementAt(items.size() - 1);
                timestamps.removeElementAt(timestamps.size() - 1);
            }
        }
        if (changed) {
            // At format version 0 the record header carries no type, so a timed list would read
            // back as a plain playlist; saving is skipped.
            if (formatVersion == 0) {
                return;
            }
            // A node with an id below zero is added as a new record; otherwise its record is
            // overwritten.
            updatePlaylist(playlist, playlist.id < 0, false, true);
        }
    }

    /**
     * Copies the index's keys into a new Vector in Hashtable order, so callers can walk them
     * without holding the lock.
     */
    private synchronized Vector keysOf(int indexId) {
        Hashtable index = getIndex(indexId);
        Vector list = new Vector(index.size());
        Enumeration en = index.keys();
        while (en.hasMoreElements()) {
            list.addElement(en.nextElement());
        }
        return list;
    }

    /**
     * Returns the keys of INDEX_HISTORY, the field 40 values that tracks use.
     */
    public final Vector getAlbumIds() {
        return keysOf(INDEX_HISTORY);
    }

    /**
     * Returns the keys of INDEX_ALBUM_IMAGE, the field 35 values that tracks use.
     */
    public final Vector getGenreIds() {
        return keysOf(INDEX_ALBUM_IMAGE);
    }
    
    /**
     * Builds the pcmp root plus "playlist_", the record id and ".m3u", so id 4 gives
     * playlist_4.m3u. Returns null when there is no pcmp root.
     */
    private static String getPlaylistFile(ContentNode node) {
        String root;
        if ((root = StorageManager.getPcmpPath()) == null) {
            return null;
        }
        String playId = new StringBuffer().append("playlist_").append(node.id).toString();
        String filename = new StringBuffer().append(root).append(playId).append(".m3u").toString();
        return filename;
    }
    
    /**
     * Deletion errors are ignored.
     */
    private void deletePlaylistFile(ContentNode node) {
        String fileName = getPlaylistFile(node);

        if (fileName != null) {
            try {
                FileUtil.deleteAndGetSize(fileName);
            } catch (IOException ioe) {
            }
        }
    }
    
    /**
     * Writes a UTF-8 m3u copy of a plain 10001 playlist: the #EXTM3U header, the name, the 65576
     * id with the 65560 date, then one entry per item. Tracks are read in ascending id order into
     * a table before the file is opened. A failure to open abandons the write without a trace, and
     * a write error leaves a partial file.
     */
    private synchronized void writePlaylistFile(ContentNode node) {
        if (node.type != 10001) {
            return;
        }

        String fileName = getPlaylistFile(node);
        
        if (fileName == null) {
            return; 
        }
        
        Vector list = (Vector)node.getValue(65536);

        Vector toSave = new Vector(list.size());
        for (int i = 0; i < list.size(); i++) {
            toSave.addElement(list.elementAt(i));
        }
        HeapSort.sort(toSave, new Ordering2());

        Hashtable tracks = new Hashtable(toSave.size());
        for (int i = 0; i < toSave.size(); i++) {
            Integer id = (Integer)toSave.elementAt(i);
            tracks.put(id, getTrack(id.intValue(), true));
        }

        FileConnection fc = null;
        OutputStream stream;
        Writer writer = null;

        try {
            fc = (FileConnection)Connector.open(fileName, Connector.READ_WRITE);
            // An existing file is truncated so that a shorter list leaves no old lines behind.
            if (!fc.exists()) {
                fc.create();
            } else {
                fc.truncate(0L);
            }
            stream = fc.openOutputStream();
        } catch (Exception e) {
            FileUtil.closeQuietly((Connection)fc);
            return;
        }

        try {
            writer = new OutputStreamWriter(stream, "UTF-8");

            writer.write("#EXTM3U\r\n");
            writer.write(new StringBuffer().append("#EXTSUB:PLAYLIST:-1,").append(node.name).append("\r\n").toString());

            int plid = -1;
            Integer xi;
            if ((xi = node.getIntegerValue(65576)) != null) {
                plid = xi.intValue();
            }
            Long xl = (Long)node.getValue(65560);
            long dateModified = 0L;
            if (xl != null) {
                dateModified = xl.longValue();
            }
            writer.write(new StringBuffer().append("#EXTSUB:MMC-PLID:").append(plid).append(",").append(dateModified).append("\r\n").toString());

            for (int i = 0; i < list.size(); i++) {
                finishShutdown();
                
                writer.write("\r\n");
                ContentNode rec = (ContentNode)tracks.get(
                        (Integer)list.elementAt(i));
                String trackUrl = rec.getString(24);
                String url = FileUtils.relativePath(trackUrl);

                // Favorites and folders use the META, optional ELOC and RLOC lines; other tracks
                // use #EXTINF followed by the bare path. parsePlaylist reads the path back from
                // either the RLOC line or the bare line.
                if (ItemFlags.isFavorite(rec) || ItemFlags.isFolder(rec)) {
                    writer.write(new StringBuffer().append("#EXTSUB:META:-1,").append(rec.name).append("\r\n").toString());

                    String eloc;
                    if ((eloc = rec.getString(52)) != null) {
                        writer.write(new StringBuffer().append("#EXTSUB:ELOC:").append(eloc).append("\r\n").toString());
                    }

                    writer.write(new StringBuffer().append("#EXTSUB:RLOC:").append(url).append("\r\n").toString());
                } else {
                    writer.write(new StringBuffer().append("#EXTINF:-1,").append(rec.name).append("\r\n").toString());
                    writer.write(new StringBuffer().append(url).append("\r\n").toString());
                }
            }
        } catch (IOException e) {
        } finally {
            FileUtil.closeWriter(writer);
            FileUtil.closeOutput(stream);
            FileUtil.closeQuietly((Connection)fc);
        }
    }
    
    /**
     * Parses every .m3u file in the pcmp directory. An IOException from any file ends the whole
     * import quietly, and the files after it are not read.
     */
    public final synchronized void importPlaylists() {
        String root;
        if ((root = StorageManager.getPcmpPath()) != null) {
            FileConnection pcmpRoot = null;

            try {
                pcmpRoot = (FileConnection)Connector.open(root);
                for (Enumeration fileEnum = pcmpRoot.list("*.m3u", false); fileEnum.hasMoreElements(); ) {
                    readPlaylistFile(new StringBuffer().append(root).append((String)fileEnum.nextElement()).toString());
                }
            } catch (IOException e) {
            } finally {
                FileUtil.closeQuietly((Connection)pcmpRoot);
            }
        }
    }
    
    /**
     * Reads the file as UTF-8 and closes the reader and stream even when parsing throws.
     */
    private synchronized void readPlaylistFile(String playlistFile) throws IOException {
        InputStream stream = null;
        InputStreamReader reader = null;
        try {
            stream = Connector.openInputStream(playlistFile);
            reader = new InputStreamReader(stream, "UTF-8");
            parsePlaylist(reader);
        } finally {
            FileUtil.closeReader(reader);
            FileUtil.closeInput(stream);
        }
    }
    
    /**
     * Lines before #EXTM3U are ignored. A second #EXTM3U, a second name line, or a malformed
     * PLAYLIST or MMC-PLID line throws IOException. Each RLOC line or non-comment line is a track
     * path, kept only if findTrack knows it and the file exists. With no header or no name the
     * file is ignored; otherwise a playlist of the same name is deleted and a new one is stored
     * with the tracks found.
     */
    private synchronized void parsePlaylist(Reader reader) throws IOException {
        String rawLine;
        boolean started = false;

        Vector toSave = new Vector();
        ContentNode tracks = new ContentNode(11);
        int pId = -1;
        long pDateModified = 0;
        String playlistName = null;
        String path = null;
        
        while ((rawLine = readLine(reader)) != null) {
            String line = rawLine.trim();
            int i;
            if (line.startsWith("#EXTM3U")) {
                if (!started) {
                    started = true;
                    continue;
                }
                throw new IOException("#EXTM3U is multiply defined");
            }
            if (!started) {
                continue;
            }
            if (line.startsWith("#EXTSUB:NAME:")) {
                if (playlistName != null) {
                    throw new IOException("#EXTSUB:NAME is multiply defined");
                }
                playlistName = line.substring("#EXTSUB:NAME:".length(), line.length()).trim();
            } else if (line.startsWith("#EXTSUB:PLAYLIST:")) {
                if (playlistName != null) {
                    throw new IOException("#EXTSUB:PLAYLIST is multiply defined");
                }
                // NAME and PLAYLIST lines both set the name, so only one of them may appear. The
                // name is the text after the first comma: "#EXTSUB:PLAYLIST:-1,Road" gives "Road".
                if ((i = line.indexOf(",", "#EXTSUB:PLAYLIST:".length())) == -1) {
                    throw new IOException("#EXTSUB:PLAYLIST has incorrect format");
                }
                playlistName = line.substring(i + 1, line.length()).trim();
            } else if (line.startsWith("#EXTSUB:MMC-PLID:")) {
                try {
                    // "#EXTSUB:MMC-PLID:12,1000" gives id 12 and date 1000. Without a comma only
                    // the id is read, and the date stays 0.
                    if ((i = line.indexOf(",", "#EXTSUB:MMC-PLID:".length())) == -1) {
                        pId = Integer.parseInt(line.substring("#EXTSUB:MMC-PLID:".length(), line.length()).trim());
                    } else {
                        pId = Integer.parseInt(line.substring("#EXTSUB:MMC-PLID:".length(), i).trim());
                        pDateModified = Long.parseLong(line.substring(i + 1, line.length()).trim());
                    }
                } catch (NumberFormatException e) {
                    throw new IOException("#EXTSUB:MMC-PLID has incorrect format");
                }
            } else if (line.startsWith("#EXTSUB:RLOC:")) {
                path = line.substring("#EXTSUB:RLOC:".length(), line.length()).trim();
            } else if (line.length() > 0 && !line.startsWith("#")) {
                path = line;
            }
            // The path is cleared after it has been tried, so a later tag line does not reuse it.
            if (path != null) {
                ContentNode m;
                if ((m = findTrack(path)) != null && fileExists(path)) {
                    toSave.addElement(new Integer(m.id));
                    tracks.addChild(m);
                }
                path = null;
            }
        }

        if (!started || playlistName == null) {
            return;
        }

        ContentNode playlist;
        if ((playlist = findPlaylistByName(playlistName)) != null) {
            deletePlaylist(playlist);
        }

        playlist = openPlaylist(playlistName);
        for (int i = 0; i < tracks.childCount(); i++) {
            playlist.addChild(tracks.getChild(i));
        }
        playlist.setState(3);
        playlist.setValue(65560, new Long(pDateModified));
        if (pId >= 0) {
            playlist.setValue(65576, new Integer(pId));
        }
        // updateTimestamps rebuilds the item list from the children just added, append false
        // overwrites the record openPlaylist created, and cleanup false skips writing the m3u file
        // back.
        updatePlaylist(playlist, false, true, false);
    }


    /**
     * Carriage returns are dropped so CRLF and LF files read alike; null is returned at end of
     * stream.
     */
    private static String readLine(Reader reader) throws IOException {
        int n;
        StringBuffer lineBuffer = new StringBuffer();
        while ((n = reader.read()) >= 0) {
            if (n == '\r') continue;
            if (n == '\n') {
                return lineBuffer.toString();
            }
            lineBuffer.append((char) n);
        }
        return null;
    }
    
    /**
     * True when db.mode.maxfilehandles is below twice the number of reducible stores, which is 6
     * with the three listed; the default of 20 gives false.
     */
    public final boolean isLowHandleMode() {
        int handleLimit = AppConfig.getInstance().getInt("db.mode.maxfilehandles", 20);
        return (handleLimit < (reducibleStoreIds.length << 1));
    }
}
