/*
 * Finds the device's file system roots and picks where the application stores its data. getRoots
 * lists the FileSystemRegistry roots and caches them until a root-change event clears the list.
 * initRoots is called by every storage getter and runs once: it locates the memory card and music
 * directory, chooses the storage root by ranking StorageRoot candidates, then derives the cache,
 * ea, db and pcmp directories from it. The root signature and the chosen drive are saved in
 * AppConfig so the next start can reuse the drive. Free space is cached per slot for five seconds,
 * and toStoragePath restores the exact letter case of paths under known roots unless file names
 * are configured case-sensitive.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Locates storage roots, memory card, music library and database directories
 * across many device quirks.
 */
public final class StorageLocator implements FileSystemListener, PlayerListener2 {

    /**
     * Suffixes that endsWithAny matches, ignoring case, against root URLs to find a memory card
     * root when the fileconn.dir.memorycard property is missing or is not a directory.
     */
    private static final String[] memoryCardPrefixes = {
        "/Mmc/", "/SD/", "/SDMusics/", "/SDMusic/", "/SDCard/",
        "/Storage Card/", "/E:/"
    };

    /**
     * Root suffixes that mark a root as a music volume; such a root is used directly as a storage
     * directory and searched directly for pcmp/.
     */
    private static final String[] musicDirNames = {
        "/Music/", "/Sounds/", "/SDMusics/", "/SDMusic/"
    };

    /**
     * Relative music folders tried in this order under each root; the first existing one becomes a
     * StorageRoot's musicSubdir, and each one is probed for a pcmp/ child.
     */
    private static final String[] musicSubdirs = {
        "Music/", "predefgallery/predefmusic/",
        "Sounds/Digital/", "Sounds/",
        "Data/Sounds/Digital/", "Data/Sounds/",
        "Nokia/Sounds/Digital/", "Nokia/Sounds/",
        "BlackBerry/music/", "home/user/music/",
        "audio/", "My Documents/My Music/"
    };

    /**
     * Cached result of getRoots, with rootSizes holding each root's total size at the same index;
     * null means the list must be rebuilt.
     */
    private static String[] roots = null;
    private static long[] rootSizes = null;
    /**
     * Guards the one-time registration of a FileSystemListener, so that root mount and unmount
     * events reach rootChanged.
     */
    private static boolean listenerRegistered = false;

    private static String memoryCardRoot;
    private static String musicRoot;
    private static String musicRootNormalized;
    private static String privateRoot;
    /**
     * Set during initRoots; once it is non-null, later initRoots calls return at once, so the
     * derived directories are computed only once.
     */
    private static String storageRoot = null;
    private static String dbRoot;
    private static String eaRoot;
    private static String cacheRoot;
    private static String pcmpRoot;
    private static String[] pcmpDirs;
    private static String[] searchRoots;
    /**
     * True when the cache directory has a different root URL from the db directory, which gives
     * getFreeSpace a second free-space slot.
     */
    private static boolean separateCache;

    /**
     * Per-slot free-space cache: slot 0 tracks storageRoot, and slot 1 exists only with
     * separateCache and tracks cacheRoot; a null lastSpaceCheck also means the slots are not
     * allocated yet.
     */
    private static long[] cachedFreeSpace = null;
    private static long[] lastSpaceCheck = null;
    private static Object[] spaceLocks = null;

    /**
     * Set once toStoragePath has registered an instance with AppConfig for configuration events.
     */
    private static boolean listenerAdded = false;
    /**
     * Read by toStoragePath; when false, path prefixes are rewritten to the casing of the known
     * roots.
     */
    private static boolean caseSensitive;

    private StorageLocator() {
    }

    /**
     * Adding or removing a root only drops the cached root list; storageRoot and the directories
     * derived from it keep their values.
     */
    public final void rootChanged(int type, String root) {
        clearRootCache();
    }

    /**
     * Event 901 carrying an AppConfig reloads filename.casesensitive with a default of false, so
     * prefix rewriting in toStoragePath stays on unless it is configured off.
     */
    public final void onEvent(int type, Flag interrupt, Object target, Object data) {
        if (type == 901 && data instanceof AppConfig) {
            AppConfig config = (AppConfig) data;
            boolean value = config.getBoolean("filename.casesensitive", false);
            setCaseSensitive(value);
        }
    }

    /**
     * A Comparator that reverse() switches from free-space order to rank order.
     */
    private static abstract class RankComparator implements Comparator {
        public abstract void reverse();
    }

    private static synchronized void setCaseSensitive(boolean value) {
        caseSensitive = value;
    }

    private static synchronized void clearRootCache() {
        roots = null;
    }

    private static boolean isDriveRoot(String path) {
        int len;
        if ((len = path.length()) >= "/X:/".length()) {
            if (path.charAt(len - 4) == '/' && path.charAt(len - 2) == ':' && path.charAt(len - 1) == '/') {
                return true;
            }
        }
        return false;
    }

    /**
     * Each array is {totalSize, availableSize} from getVolumeSizes; two roots count as one volume
     * when their totals are equal and their free space differs by less than 262144 bytes (256 KB).
     */
    private static boolean sameVolume(long[] volumeA, long[] volumeB) {
        if (volumeA[0] == volumeB[0] && Math.abs(volumeA[1] - volumeB[1]) < 262144L) {
            return true;
        }
        return false;
    }

    public static synchronized String[] getRoots() {
        String path;
        if (roots != null) {
            return roots;
        }
        if (!listenerRegistered) {
            listenerRegistered = true;
            FileSystemRegistry.addFileSystemListener(new StorageLocator());
        }
        boolean hasDrives = false;
        Vector found = new Vector();
        String privateDir = normalizeDir(System.getProperty("fileconn.dir.private"));
        if (privateDir == null) {
            privateDir = "file:///Private/";
        }
        Enumeration rootsEnum = FileSystemRegistry.listRoots();
        while (rootsEnum.hasMoreElements()) {
            path = normalizeDir((String) rootsEnum.nextElement());
            if (!path.equalsIgnoreCase(privateDir) && !path.equalsIgnoreCase("file:///system/")) {
                if (isDriveRoot(path)) {
                    hasDrives = true;
                }
                found.addElement(path);
            }
        }
        int count = found.size();
        long[][] volumes = null;
        if (hasDrives) {
            // Drop roots that are only aliases of a drive-letter root on the same volume
            volumes = new long[count][];
            boolean[] isDrive = new boolean[count];
            for (int irx = 0; irx < count; irx++) {
                path = (String) found.elementAt(irx);
                volumes[irx] = getVolumeSizes(path);
                isDrive[irx] = isDriveRoot(path);
            }
            for (int i = 0; i < volumes.length; i++) {
                long[] volA = volumes[i];
                if (!isDrive[i] && volA[0] > 0L) {
                    for (int j = 0; j < volumes.length; j++) {
                        if (j != i && isDrive[j] && sameVolume(volA, volumes[j])) {
                            found.setElementAt(null, i);
                            count--;
                            break;
                        }
                    }
                }
            }
        }
        // count was lowered once for each dropped alias, so the arrays fit the remaining entries
        // exactly; sizes come from the volume probe when it ran, and from getTotalSize otherwise.
        roots = new String[count];
        rootSizes = new long[count];
        int idx = 0;
        for (int pos = 0; pos < found.size(); pos++) {
            path = (String) found.elementAt(pos);
            if (path != null) {
                long size = (volumes != null) ? volumes[pos][0] : getTotalSize(path);
                roots[idx] = path;
                rootSizes[idx] = size;
                idx++;
            }
        }
        return roots;
    }

    private static String rootsSignature() {
        getRoots();
        StringBuffer buf = new StringBuffer();
        for (int idx = 0; idx < roots.length; idx++) {
            if (idx != 0) {
                buf.append('-');
            }
            buf.append(roots[idx]);
            buf.append('-');
            buf.append(rootSizes[idx]);
        }
        return buf.toString();
    }

    /**
     * Prefers the fileconn.dir.memorycard directory when it exists; otherwise returns the first
     * root, in getRoots order, that has a memory-card suffix and is a directory, or null.
     */
    private static String findMemoryCard() {
        String mmc = normalizeDir(System.getProperty("fileconn.dir.memorycard"));
        if (mmc != null && getPathStatus(mmc) == 1) {
            return mmc;
        }
        String[] all = getRoots();
        for (int idx = 0; idx < all.length; idx++) {
            String candidate = all[idx];
            if (endsWithAny(candidate, memoryCardPrefixes) && getPathStatus(candidate) == 1) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Reuses the remembered drive only when the root signature matches the stored one and the
     * drive is still a directory. A drive reporting more than 0 and less than 10485760 bytes (10
     * MB) free is skipped; 0, which getAvailableSize also returns on error, still passes.
     */
    private static String findLastDrive() {
        AppConfig cfg = AppConfig.getInstance();
        String sig = rootsSignature();
        String stored = cfg.get("storage.last.memory.configuration");
        if (stored != null && stored.equals(sig)) {
            String drive = normalizeDir(cfg.get("storage.last.drive"));
            if (drive != null && getPathStatus(drive) == 1) {
                long avail;
                if ((avail = getAvailableSize(drive)) > 0L && avail < 10485760L) {
                    return null;
                }
                return drive;
            }
            return null;
        }
        // When the signature has changed, the new one is stored and no drive is reused, so a later
        // start with the same volumes can reuse the drive that initRoots saves.
        cfg.put("storage.last.memory.configuration", sig);
        return null;
    }

    /**
     * Tries, in order, the configured storage.drive, the drive remembered by findLastDrive, then
     * every root ranked by free space and music traits. It returns the first directory that
     * StorageRoot.findUsableDir yields, creating it if needed.
     */
    private static String chooseStorageRoot() {
        AppConfig cfg = AppConfig.getInstance();
        String forced;
        String dir;
        if ((forced = normalizeDir(cfg.get("storage.drive"))) != null
                && (dir = new StorageRoot(forced).findUsableDir(true)) != null) {
            return dir;
        }
        String last;
        String rememberedDir;
        if ((last = findLastDrive()) != null
                && (rememberedDir = new StorageRoot(last).findUsableDir(true)) != null) {
            return rememberedDir;
        }
        String[] all;
        StorageRoot[] entries = new StorageRoot[(all = getRoots()).length];
        for (int i = 0; i < all.length; i++) {
            StorageRoot r = new StorageRoot(all[i]);
            r.loadFreeSpace();
            entries[i] = r;
        }
        // Starts in free-space order for the first sort; reverse() makes the same instance compare
        // by rank and music traits for the second sort.
        RankComparator cmp = new RankComparator() {
            private boolean ascending = true;

            public final int compare(Object a, Object b) {
                StorageRoot ra = (StorageRoot) a;
                StorageRoot rb = (StorageRoot) b;
                return this.ascending ? ra.compareBySize(rb) : ra.compareByRank(rb);
            }

            public final void reverse() {
                this.ascending = false;
            }
        };
        // compareBySize puts the largest free space first.
        HeapSorter.sort(entries, cmp);
        // Roots whose free space differs by less than 256 KB share a rank
        long prevFree = Long.MAX_VALUE;
        int rank = 0;
        for (int j = 0; j < entries.length; j++) {
            StorageRoot r = entries[j];
            long free = r.freeSpace;
            // With free spaces of 10 MB, 9.9 MB and 5 MB, the first entry gets rank 1, the second
            // keeps rank 1 because it is within 256 KB of its predecessor, and the third gets rank
            // 2. Each entry is compared only with the one before it, so a run of small steps can
            // share one rank.
            if (free + 262144L < prevFree) {
                rank++;
            }
            r.rank = rank;
            prevFree = free;
        }
        // The second sort puts the lower rank first; ties go to the music root, then a music
        // alias, then a music suffix, then an existing music subdirectory.
        cmp.reverse();
        HeapSorter.sort(entries, cmp);
        for (int k = 0; k < entries.length; k++) {
            StorageRoot r = entries[k];
            String d;
            if ((d = r.findUsableDir(true)) != null) {
                return d;
            }
        }
        // Reached when no root yields a usable directory, including when there are no roots at
        // all.
        throw new ErrorCodeException(70000);
    }

    /**
     * Returns the fileconn.dir.private directory only when it exists as a directory, and null
     * otherwise.
     */
    private static String findPrivateRoot() {
        String privateRoot = normalizeDir(System.getProperty("fileconn.dir.private"));
        if (privateRoot != null && getPathStatus(privateRoot) == 1) {
            return privateRoot;
        }
        return null;
    }

    /**
     * Decides whether ea/ and db/ may go under the private directory. It is false when there is
     * none or storage.no.private.dir is set. It is true when the private directory shares the
     * storage root's root URL, or when the two match a listed pair and report the same volume.
     */
    private static boolean isPrivateRootUsable() {
        if (privateRoot == null) {
            return false;
        }
        String lower;
        String profiles;
        // A MIDlet scratch directory on a MIDP-2.0 device is never used
        if ((lower = privateRoot.toLowerCase()).indexOf("/private/") < 0 && lower.indexOf("/system/") < 0
                || lower.indexOf("/midlets/") < 0 || !lower.endsWith("/scratch/")
                || (profiles = System.getProperty("microedition.profiles")) != null
                && profiles.toUpperCase().indexOf("MIDP-2.0") < 0) {
            AppConfig cfg = AppConfig.getInstance();
            if (cfg.getBoolean("storage.no.private.dir", false)) {
                return false;
            }
            if (FileUtils.getRootUrl(storageRoot).equalsIgnoreCase(FileUtils.getRootUrl(privateRoot))) {
                return true;
            }
            // Pairs of {storage root, private root}, compared ignoring case with the full URLs;
            // only the first matching pair is checked, and the loop stops whether or not the
            // volumes match.
            String[][] rules = {
                {"file:///Music/", "file:///filesystem/"},
                {"file:///Sounds/", "file:///Private/"},
                {"file:///Music/", "file:///Private/"},
                {"file:///SDMusics/", "file:///Private/"}
            };
            for (int i = 0; i < rules.length; i++) {
                String[] rule = rules[i];
                if (rule[0].equalsIgnoreCase(storageRoot) && rule[1].equalsIgnoreCase(privateRoot)) {
                    long[] volStorage = getVolumeSizes(storageRoot);
                    long[] volPrivate = getVolumeSizes(privateRoot);
                    if (sameVolume(volStorage, volPrivate)) {
                        return true;
                    }
                    break;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Picks the directory for name ("cache/", "ea/" or "db/") by trying, in order: the configured
     * db.cache.root.path under the storage root's root URL, the private directory, system/ on
     * SonyEricsson platforms, the storage root itself, and SDOthers beside SDMusics.
     * ensureDirectory creates each candidate hidden. Falls back to storageRoot itself.
     */
    private static String resolveSubdir(boolean privateOk, String name) {
        AppConfig cfg = AppConfig.getInstance();
        String configured;
        String dir;
        if ((configured = cfg.get("db.cache.root.path")) != null
                && ensureDirectory(dir = new StringBuffer().append(FileUtils.getRootUrl(storageRoot)).append(configured).append(name).toString(), true)) {
            return dir;
        }
        boolean isCache;
        // The private directory is tried for the cache whenever one exists, but for ea/ and db/
        // only when isPrivateRootUsable allowed it.
        if (((isCache = name.equals("cache/")) && privateRoot != null || !isCache && privateOk) && ensureDirectory(dir = new StringBuffer().append(privateRoot).append(name).toString(), true)) {
            return dir;
        }
        String platform;
        if ((platform = System.getProperty("microedition.platform")) != null && platform.startsWith("SonyEricsson") && ensureDirectory(dir = new StringBuffer().append(FileUtils.getRootUrl(storageRoot)).append("system/").append(name).toString(), true)) {
            return dir;
        }
        if (ensureDirectory(dir = new StringBuffer().append(storageRoot).append(name).toString(), true)) {
            return dir;
        }
        if (storageRoot.equalsIgnoreCase("file:///SDMusics/") && ensureDirectory(dir = new StringBuffer().append("file:///SDOthers/").append(name).toString(), true)) {
            return dir;
        }
        return storageRoot;
    }

    /**
     * Collects existing pcmp/ directories on all roots without creating any. It looks directly
     * under a root with a music suffix, or otherwise under each existing music subdirectory, so
     * one root can contribute several entries.
     */
    private static String[] findPcmpDirs() {
        Vector vPcmpDirs = new Vector();
        String[] all = getRoots();
        for (int i = 0; i < all.length; i++) {
            String root = all[i];
            String sub;
            if (endsWithAny(root, musicDirNames)
                    && getPathStatus(sub = new StringBuffer().append(root).append("pcmp/").toString()) == 1) {
                vPcmpDirs.addElement(new StringBuffer().append(root).append("pcmp/").toString());
            } else {
                for (int p = 0; p < musicSubdirs.length; p++) {
                    String full;
                    if (getPathStatus(full = new StringBuffer().append(root).append(musicSubdirs[p]).append("pcmp/").toString()) == 1) {
                        vPcmpDirs.addElement(full);
                    }
                }
            }
        }
        // The music root's pcmp/ and then the memory card's pcmp/ are added when they exist; a
        // match already found ignoring case is overwritten with the spelling built here rather
        // than added a second time.
        if (musicRoot != null) {
            String full;
            int idx;
            int pos = 0;
            full = new StringBuffer().append(musicRoot).append("pcmp/").toString();
            for (idx = 0; idx < vPcmpDirs.size(); idx++) {
                String existing = (String) vPcmpDirs.elementAt(idx);
                if (full.equalsIgnoreCase(existing)) {
                    pos = 1;
                    vPcmpDirs.setElementAt(full, idx);
                    break;
                }
            }
            if (pos == 0 && getPathStatus(full) == 1) {
                vPcmpDirs.addElement(full);
            }
        }
        if (memoryCardRoot != null) {
            String full;
            int idx;
            int pos = 0;
            full = new StringBuffer().append(memoryCardRoot).append("pcmp/").toString();
            for (idx = 0; idx < vPcmpDirs.size(); idx++) {
                String existing = (String) vPcmpDirs.elementAt(idx);
                if (full.equalsIgnoreCase(existing)) {
                    pos = 1;
                    vPcmpDirs.setElementAt(full, idx);
                    break;
                }
            }
            if (pos == 0 && getPathStatus(full) == 1) {
                vPcmpDirs.addElement(full);
            }
        }
        // Entries under the storage root are rewritten to start with storageRoot's exact spelling,
        // because toStoragePath uses these entries as canonical prefixes.
        String[] result = new String[vPcmpDirs.size()];
        for (int i = 0; i < result.length; i++) {
            String p = (String) vPcmpDirs.elementAt(i);
            if (StringUtil.startsWithIgnoreCase(p, storageRoot)) {
                p = new StringBuffer().append(storageRoot).append(p.substring(storageRoot.length())).toString();
            }
            result[i] = p;
        }
        return result;
    }

    /**
     * Finds or creates a visible pcmp/ directory: first under the music root, then for each root
     * except the memory card, either directly under a music-suffix root or under its first
     * existing music subdirectory; returns null if none can be made.
     */
    private static String findPcmpRoot() {
        String candidate;
        if (musicRoot != null && ensureDirectory(candidate = new StringBuffer().append(musicRoot).append("pcmp/").toString(), false)) {
            return candidate;
        }
        String[] all = getRoots();
        for (int i = 0; i < all.length; i++) {
            String root = all[i];
            if (root.equals(memoryCardRoot)) {
                continue;
            }
            if (endsWithAny(root, musicDirNames) && ensureDirectory(candidate = new StringBuffer().append(root).append("pcmp/").toString(), false)) {
                return candidate;
            }
            String sub;
            if ((sub = findExistingChild(root, musicSubdirs)) != null
                    && ensureDirectory(candidate = new StringBuffer().append(sub).append("pcmp/").toString(), false)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Order matters here. musicRoot and musicRootNormalized must be set before chooseStorageRoot,
     * because StorageRoot reads them. storageRoot and privateRoot must be set before
     * resolveSubdir, and musicRoot, memoryCardRoot and storageRoot before the pcmp lookups.
     */
    private static synchronized void initRoots() {
        if (storageRoot != null) {
            return;
        }
        memoryCardRoot = findMemoryCard();
        musicRoot = normalizeDir(System.getProperty("fileconn.dir.music"));
        if (musicRoot != null) {
            musicRootNormalized = FileUtils.getRootUrl(musicRoot);
        } else {
            musicRootNormalized = null;
        }
        privateRoot = findPrivateRoot();
        storageRoot = chooseStorageRoot();
        boolean privateOk = isPrivateRootUsable();
        cacheRoot = resolveSubdir(privateOk, "cache/");
        eaRoot = resolveSubdir(privateOk, "ea/");
        dbRoot = resolveSubdir(privateOk, "db/");
        separateCache = !FileUtils.getRootUrl(cacheRoot).equals(FileUtils.getRootUrl(dbRoot));
        pcmpRoot = findPcmpRoot();
        pcmpDirs = findPcmpDirs();
        // searchRoots holds storageRoot first, then every pcmp directory, and toStoragePath tries
        // them in that order.
        searchRoots = new String[pcmpDirs.length + 1];
        searchRoots[0] = storageRoot;
        for (int s = 0; s < pcmpDirs.length; s++) {
            searchRoots[s + 1] = pcmpDirs[s];
        }
        // Saves the chosen drive's root URL so findLastDrive can offer it at the next start if the
        // signature is unchanged.
        AppConfig.getInstance().put("storage.last.drive", FileUtils.getRootUrl(storageRoot));
        // From here on getMusicRootNormalized returns null, so StorageRoot instances built later,
        // such as in findDbPath, have isMusicRoot false.
        musicRootNormalized = null;
        privateRoot = null;
    }

    /**
     * After initRoots, looks for an existing db/ directory under, in order, the configured drive,
     * the memory card, the music root and the last listed root. It uses findUsableDir(false), so
     * it creates nothing itself, and returns null when none exists.
     */
    public static String findDbPath() {
        initRoots();
        AppConfig cfg = AppConfig.getInstance();
        String drive;
        String base;
        String db;
        if ((drive = normalizeDir(cfg.get("storage.drive"))) != null
                && (base = new StorageRoot(drive).findUsableDir(false)) != null
                && getPathStatus(db = new StringBuffer().append(base).append("db/").toString()) == 1) {
            return db;
        }
        String dirMmc;
        String dbMmc;
        if (memoryCardRoot != null
                && (dirMmc = new StorageRoot(memoryCardRoot).findUsableDir(false)) != null
                && getPathStatus(dbMmc = new StringBuffer().append(dirMmc).append("db/").toString()) == 1) {
            return dbMmc;
        }
        String musicDb;
        if (musicRoot != null && getPathStatus(musicDb = new StringBuffer().append(musicRoot).append("db/").toString()) == 1) {
            return musicDb;
        }
        String[] all;
        String dirLast;
        String dbLast;
        if ((all = getRoots()).length > 0
                && (dirLast = new StorageRoot(all[all.length - 1]).findUsableDir(false)) != null
                && getPathStatus(dbLast = new StringBuffer().append(dirLast).append("db/").toString()) == 1) {
            return dbLast;
        }
        return null;
    }

    /**
     * Returns {totalSize, availableSize}; {-1, 0} means the root could not be read at all.
     */
    private static long[] getVolumeSizes(String path) {
        long[] sizes = {-1L, 0L};
        FileConnection conn = null;
        try {
            conn = FileUtil.openConnection(path, Connector.READ);
            sizes[0] = conn.totalSize();
            sizes[1] = conn.availableSize();
        } catch (Exception e) {
            // sizes keeps whatever could be read
        } finally {
            FileUtil.closeQuietly((Connection) conn);
        }
        return sizes;
    }

    /**
     * Returns -1 on any failure, whereas getAvailableSize reports failure as 0.
     */
    public static long getTotalSize(String path) {
        FileConnection conn = null;
        long result = -1L;
        try {
            conn = FileUtil.openConnection(path, Connector.READ);
            result = conn.totalSize();
        } catch (Exception e) {
        } finally {
            FileUtil.closeQuietly((Connection) conn);
        }
        return result;
    }

    public static long getAvailableSize(String path) {
        FileConnection conn = null;
        long result = 0L;
        try {
            conn = FileUtil.openConnection(path, Connector.READ);
            result = conn.availableSize();
        } catch (Exception e) {
        } finally {
            FileUtil.closeQuietly((Connection) conn);
        }
        return result;
    }

    // Free space of the given slot, re-read at most every five seconds
    private static long cachedAvailableSize(int slot, String path) {
        // lastSpaceCheck starts at 0, so the first call on a slot always reads; each slot has its
        // own lock, so the storage and cache volumes are probed independently.
        synchronized (spaceLocks[slot]) {
            long now = System.currentTimeMillis();
            if (now - lastSpaceCheck[slot] > 5000L) {
                cachedFreeSpace[slot] = getAvailableSize(path);
                lastSpaceCheck[slot] = now;
            }
        }
        return cachedFreeSpace[slot];
    }

    /**
     * Allocates the slots lazily after initRoots, two of them when separateCache holds. The cache
     * slot is read only when useCacheSlot is set and the cache has a separate root URL; otherwise
     * the storage root's free space is returned.
     */
    public static long getFreeSpace(boolean useCacheSlot) {
        synchronized (StorageLocator.class) {
            if (lastSpaceCheck == null) {
                initRoots();
                int count;
                lastSpaceCheck = new long[count = separateCache ? 2 : 1];
                cachedFreeSpace = new long[count];
                spaceLocks = new Object[count];
                for (int i = 0; i < count; i++) {
                    lastSpaceCheck[i] = 0L;
                    spaceLocks[i] = new Object();
                }
            }
            return (!useCacheSlot || !separateCache) ? cachedAvailableSize(0, storageRoot) : cachedAvailableSize(1, cacheRoot);
        }
    }

    /**
     * Nulling lastSpaceCheck makes the next getFreeSpace call reallocate the slots and read fresh
     * values.
     */
    public static void resetSpaceCache() {
        synchronized (StorageLocator.class) {
            lastSpaceCheck = null;
        }
    }

    /**
     * Returns the first subdirectory, in array order, that exists as a directory under root, or
     * null.
     */
    private static String findExistingChild(String root, String[] subdirs) {
        for (int idx = 0; idx < subdirs.length; idx++) {
            String full;
            if (getPathStatus(full = new StringBuffer().append(root).append(subdirs[idx]).toString()) == 1) {
                return full;
            }
        }
        return null;
    }

    public static String getStorageRoot() {
        initRoots();
        return storageRoot;
    }

    public static String getDbRoot() {
        initRoots();
        return dbRoot;
    }

    public static String getEaRoot() {
        initRoots();
        return eaRoot;
    }

    public static String getCacheRoot() {
        initRoots();
        return cacheRoot;
    }

    public static String getPcmpRoot() {
        initRoots();
        return pcmpRoot;
    }

    public static String[] getPcmpDirs() {
        initRoots();
        return pcmpDirs;
    }

    /**
     * On first use, registers an instance for configuration events and passes it the current
     * AppConfig at once, so caseSensitive is set before it is read.
     */
    public static String toStoragePath(String path) {
        boolean ignoreCase;
        synchronized (StorageLocator.class) {
            if (!listenerAdded) {
                listenerAdded = true;
                AppConfig cfg = AppConfig.getInstance();
                StorageLocator watcher = new StorageLocator();
                cfg.schedule(watcher);
                watcher.onEvent(901, Flag.ON, null, cfg);
            }
            ignoreCase = !caseSensitive;
        }
        if (ignoreCase) {
            initRoots();
            for (int idx = 0; idx < searchRoots.length; idx++) {
                String rootPath = searchRoots[idx];
                if (StringUtil.startsWithIgnoreCase(path, rootPath)) {
                    return new StringBuffer().append(rootPath).append(path.substring(rootPath.length())).toString();
                }
            }
        }
        return path;
    }

    /**
     * Tests each suffix ignoring case; a suffix longer than the value is skipped.
     */
    private static boolean endsWithAny(String value, String[] suffixes) {
        int plen = value.length();
        for (int idx = 0; idx < suffixes.length; idx++) {
            String appSuffix = suffixes[idx];
            if (plen >= appSuffix.length()) {
                String tail = value.substring(plen - appSuffix.length(), plen);
                if (tail.equalsIgnoreCase(appSuffix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates path and any missing parents, recursing upward until it reaches an existing
     * directory; with isCache, every directory created on the way is hidden. An existing
     * non-directory (-1), an error (-2) or any exception gives false.
     */
    public static boolean ensureDirectory(String path, boolean isCache) {
        try {
            int type;
            if ((type = getPathStatus(path)) == 1) {
                return true;
            }
            if (type != 0) {
                return false;
            }
            String parent;
            // A parent that cannot be made stops the recursion, so nothing is created below it.
            if (!ensureDirectory(parent = FileUtils.parentUrl(path), isCache)) {
                return false;
            }
            createDirectory(path, isCache);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static String normalizeDir(String path) {
        if (path == null) {
            return null;
        }
        String normalized;
        if (path.length() > 0 && path.charAt(path.length() - 1) == '/') {
            normalized = path;
        } else {
            normalized = new StringBuffer().append(path).append('/').toString();
        }
        return FileUtils.toFileUrl(normalized);
    }

    /**
     * Returns 1 for a directory or a listed root, 0 if missing or not permitted,
     * -1 for any other existing entry and -2 on error.
     */
    private static int getPathStatus(String path) {
        FileConnection conn;
        try {
            conn = FileUtil.openConnection(path, Connector.READ);
        } catch (Exception e) {
            return -2;
        }
        try {
            int result;
            if (!conn.exists()) {
                result = 0;
            } else if (conn.isDirectory()) {
                result = 1;
            } else {
                // An existing entry not reported as a directory still counts as one when it
                // exactly equals a listed root.
                result = -1;
                String[] all = getRoots();
                for (int idx = 0; idx < all.length; idx++) {
                    if (all[idx].equals(path)) {
                        result = 1;
                        break;
                    }
                }
            }
            return result;
        } catch (SecurityException e) {
            return 0;
        } catch (Exception e) {
            return -2;
        } finally {
            FileUtil.closeQuietly((Connection) conn);
        }
    }

    /**
     * Opens the path read-write and calls mkdir only if the entry is still absent, hiding it on
     * request; a failure to open propagates to ensureDirectory.
     */
    private static void createDirectory(String path, boolean hidden) throws IOException {
        FileConnection conn;
        conn = FileUtil.openReadWrite(path);
        try {
            if (!conn.exists()) {
                conn.mkdir();
                if (hidden) {
                    FileUtil.hideFile(conn);
                }
            }
        } finally {
            FileUtil.closeQuietly((Connection) conn);
        }
    }

    public static String rebase(String path, String newBase) {
        String oldBase;
        // Replaces the root of path, as returned by FileUtils.getRootUrl, with newBase.
        String result = new StringBuffer().append(newBase).append(path.substring((oldBase = FileUtils.getRootUrl(path)).length())).toString();
        return result;
    }

    /**
     * Maps a path's root to its display name in the semicolon-separated fileconn.dir.roots.names
     * property, using the root's position in FileSystemRegistry.listRoots.
     */
    public static String getRootName(String path) {
        Vector names;
        if ((names = StringUtil.splitTrimmed(System.getProperty("fileconn.dir.roots.names"), ';')) == null || names.size() == 0) {
            return null;
        }
        String fileRoot = FileUtils.relativePath(FileUtils.getRootUrl(path));
        int targetIdx = -1;
        int idx = 0;
        Enumeration rootsEnum = FileSystemRegistry.listRoots();
        while (rootsEnum.hasMoreElements()) {
            if (rootsEnum.nextElement().equals(fileRoot)) {
                targetIdx = idx;
            }
            idx++;
        }
        // Names are used only when their count equals the number of roots, or exceeds it by one
        // with a non-null last element; a root not found in the listing also gives null.
        if (targetIdx == -1 || names.size() != idx && (names.size() != idx + 1 || names.lastElement() == null)) {
            return null;
        }
        String name;
        if (!StringUtil.isNotEmpty(name = (String) names.elementAt(targetIdx))) {
            return null;
        }
        // A trailing slash is dropped, so "Memory card/" becomes "Memory card".
        if (name.charAt(name.length() - 1) == '/') {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }

    /**
     * Null again once initRoots has finished.
     */
    public static String getMusicRootNormalized() {
        return musicRootNormalized;
    }

    public static String getMusicRoot() {
        return musicRoot;
    }

    /**
     * These wrappers expose the private helpers and arrays to StorageRoot; the arrays are returned
     * as the same objects the class uses.
     */
    public static int pathStatus(String path) {
        return getPathStatus(path);
    }

    public static String[] getMusicSuffixes() {
        return musicDirNames;
    }

    public static boolean hasSuffix(String path, String[] suffixes) {
        return endsWithAny(path, suffixes);
    }

    public static String[] getMusicSubdirs() {
        return musicSubdirs;
    }

    public static String findExistingSubdir(String root, String[] subdirs) {
        return findExistingChild(root, subdirs);
    }
}
