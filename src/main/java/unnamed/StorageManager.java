/*
 * Finds and caches the storage locations the application uses: a data drive, cache, ea and db
 * directories, and pcmp folders inside music locations. initStorage runs under the class lock and
 * fills the static fields from system properties, FileSystemRegistry roots and AppConfig settings.
 * The public path getters call it first. The root list stays cached until a file system change
 * clears it, and free space is cached per root for five seconds. Configuration event 901 sets case
 * sensitivity, which resolveSearchPath uses to rewrite paths to the known roots' spelling.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;

public final class StorageManager implements FileSystemListener, PlayerListener2 {

  /**
   * Root name endings that mark a memory card, matched case-insensitively by endsWithAny.
   */
  private static final String[] MEMORY_CARD_PREFIXES = {
    "/Mmc/",
    "/SD/",
    "/SDMusics/",
    "/SDMusic/",
    "/SDCard/",
    "/Storage Card/",
    "/E:/"
  };

  private static final String[] RINGTONE_DIRS = {
    "predefgallery/tones/",
    "BlackBerry/ringtones/",
    "home/user/ringtones/",
    "Ringtones/",
    "Default sounds/Ring tones/"
  };
  /**
   * Root endings meaning the root itself is a music location; pcmp/ is then looked for directly
   * under it.
   */
  private static final String[] MUSIC_DIRS = {
    "/Music/",
    "/Sounds/",
    "/SDMusics/",
    "/SDMusic/"
  };
  /**
   * Music folders tried under a root in this order; findWithSuffix returns the first one that
   * exists.
   */
  private static final String[] MUSIC_SUBFOLDERS = {
    "Music/",
    "predefgallery/predefmusic/",
    "Sounds/Digital/",
    "Sounds/",
    "Data/Sounds/Digital/",
    "Data/Sounds/",
    "Nokia/Sounds/Digital/",
    "Nokia/Sounds/",
    "BlackBerry/music/",
    "home/user/music/",
    "audio/",
    "My Documents/My Music/"
  };

  /**
   * cachedRoots and rootSizes are parallel arrays rebuilt together by getStorageRoots.
   * rootsScanned ensures the file system listener is registered once.
   */
  private static String[] cachedRoots = null;
  private static long[] rootSizes = null;
  private static boolean rootsScanned = false;

  private static String memoryCardRoot;
  private static String musicDirectory;
  private static String musicRootName;
  private static String privateDirectory;
  private static String storageRoot = null;
  private static String dbDirectory;
  private static String eaDirectory;
  private static String cacheDirectory;
  private static String pcmpDirectory;
  private static String[] pcmpDirectories;
  private static String[] searchRoots;
  private static boolean separateCacheRoots;
  /**
   * Index 0 caches the storage root's free space and index 1 the cache directory's when it is on
   * another root. A null lastCheckTimes means the slots must be rebuilt.
   */
  private static long[] freeSpaceCache = null;
  private static long[] lastCheckTimes = null;
  private static Object[] cacheLocks = null;
  /**
   * listenerRegistered guards the one-time AppConfig subscription in resolveSearchPath;
   * caseSensitive holds the last value it delivered.
   */
  private static boolean listenerRegistered = false;
  private static boolean caseSensitive;

  private StorageManager() {
  }

  /**
   * The storage root ordering: a Comparator that can switch to its second pass.
   */
  private static abstract class Ordering implements Comparator {
    public abstract void nextPass();
  }

  /**
   * Only the root list is dropped here; storageRoot and the derived directories keep their values.
   */
  @Override
  public final void rootChanged(int state, String root) {
    clearRootCache();
  }

  @Override
  public final void onEvent(int type, Flag event, Object from, Object data) {
    // Only message 901 carrying AppConfig updates the flag that resolveSearchPath reads.
    if (type == 901 && data instanceof AppConfig) {
      boolean caseSensitive = ((AppConfig) data).getBoolean("filename.casesensitive", false);
      setCaseSensitive(caseSensitive);
    }
  }

  private static synchronized void setCaseSensitive(boolean isCaseSensitive) {
    caseSensitive = isCaseSensitive;
  }

  private static synchronized void clearRootCache() {
    cachedRoots = null;
  }

  private static boolean isDriveRoot(String root) {
    int length = root.length();
    String drivePrefix = "/X:/";
    if (length >= drivePrefix.length()
        && root.charAt(length - drivePrefix.length()) == '/'
        && root.charAt(length - 2) == ':'
        && root.charAt(length - 1) == '/') {
      return true;
    }
    return false;
  }

  /**
   * Arrays are {total, available}. For example, equal totals with available 500000 and 400000
   * differ by 100000, which is below 262144 (256 KiB), so the result is true.
   */
  private static boolean sameVolume(long[] sizesA, long[] sizesB) {
    long total = 256L * 1024L;
    if (sizesA[0] == sizesB[0] && Math.abs(sizesA[1] - sizesB[1]) < total) {
      return true;
    }
    return false;
  }

  public static synchronized String[] getStorageRoots() {
    int i;
    if (cachedRoots != null) {
      return cachedRoots;
    }
    if (!rootsScanned) {
      rootsScanned = true;
      FileSystemRegistry.addFileSystemListener(new StorageManager());
    }
    boolean hasDriveRoot = false;
    Vector roots = new Vector();
    String privateRoot = normalizeDir(System.getProperty("fileconn.dir.private"));
    if (privateRoot == null) {
      privateRoot = "file:///Private/";
    }
    Enumeration enumeration = FileSystemRegistry.listRoots();
    while (enumeration.hasMoreElements()) {
      String root = normalizeDir((String) enumeration.nextElement());
      if (root.equalsIgnoreCase(privateRoot) || root.equalsIgnoreCase("file:///system/")) {
        continue;
      }
      if (isDriveRoot(root)) {
        hasDriveRoot = true;
      }
      roots.addElement(root);
    }
    int aliasCount = roots.size();
    long[][] volumeInfo;
    // Volume sizes are read up front only when a drive-letter root exists, because the alias
    // removal below can only drop a root in favour of a drive root.
    if (!hasDriveRoot) {
      volumeInfo = null;
    } else {
      volumeInfo = new long[aliasCount][];
      boolean[] isDrive = new boolean[aliasCount];

      int j;
      for (j = 0; j < aliasCount; ++j) {
        String entry = (String) roots.elementAt(j);
        volumeInfo[j] = getVolumeSizes(entry);
        isDrive[j] = isDriveRoot(entry);
      }

      // Drop non-drive roots that alias the same volume as a drive-letter root
      for (j = 0; j < volumeInfo.length; ++j) {
        long[] base = volumeInfo[j];
        if (!isDrive[j] && base[0] > 0L) {
          for (i = 0; i < volumeInfo.length; ++i) {
            if (i != j && isDrive[i] && StorageManager.sameVolume(base, volumeInfo[i])) {
              roots.setElementAt(null, j);
              --aliasCount;
              break;
            }
          }
        }
      }
    }

    cachedRoots = new String[aliasCount];
    rootSizes = new long[aliasCount];
    i = 0;

    // Non-null roots are copied in order, keeping cachedRoots[i] paired with rootSizes[i]. A size
    // of -1 means the total could not be read.
    for (int j = 0; j < roots.size(); ++j) {
      String current = (String) roots.elementAt(j);
      if (current != null) {
        long totalSize;
        if (volumeInfo != null) {
          totalSize = volumeInfo[j][0];
        } else {
          totalSize = getTotalSize(current);
        }

        cachedRoots[i] = current;
        rootSizes[i] = totalSize;
        ++i;
      }
    }

    return cachedRoots;
  }

  private static String buildRootSignature() {
    getStorageRoots();
    StringBuffer signature = new StringBuffer();

    for (int i = 0; i < cachedRoots.length; ++i) {
      if (i != 0) {
        signature.append('-');
      }

      signature.append(cachedRoots[i]);
      signature.append('-');
      signature.append(rootSizes[i]);
    }

    return signature.toString();
  }

  /**
   * The memory card property wins if it names an existing directory. Otherwise the first listed
   * root with a memory card ending that exists is used, or null.
   */
  private static String findMemoryCard() {
    String path = normalizeDir(System.getProperty("fileconn.dir.memorycard"));
    if (path != null && checkDirectory(path) == 1) {
      return path;
    }
    String[] roots = getStorageRoots();

    for (int i = 0; i < roots.length; ++i) {
      String root;
      if (endsWithAny(root = roots[i], MEMORY_CARD_PREFIXES)
          && checkDirectory(root) == 1) {
        return root;
      }
    }

    return null;
  }

  /**
   * The last drive is offered only when the current signature equals the stored one. On a mismatch
   * the new signature is saved and null returned. A drive with free space above 0 but under 10 MiB
   * (10485760 bytes) is rejected. Zero, which getAvailableSize also returns on failure, passes.
   */
  private static String checkLastMemoryConfiguration() {
    AppConfig settings = AppConfig.getInstance();
    String signature = buildRootSignature();
    String storedSignature = settings.get("storage.last.memory.configuration");
    if (storedSignature == null || !storedSignature.equals(signature)) {
      settings.put("storage.last.memory.configuration", signature);
      return null;
    }
    String lastDrive = normalizeDir(settings.get("storage.last.drive"));
    if (lastDrive != null && checkDirectory(lastDrive) == 1) {
      long available = getAvailableSize(lastDrive);
      if (available > 0L && available < 10L * 1024L * 1024L) {
        return null;
      }
      return lastDrive;
    }
    return null;
  }

  public static boolean isStorageAvailable() {
    if (checkDirectory(storageRoot) == 1) {
      return true;
    }
    return false;
  }

  /**
   * Tries the configured storage.drive, then the last drive when roots are unchanged, then every
   * root ranked by free space and music features. Each attempt uses pickPath(true), which may
   * create folders. StatusException 69999 is thrown when no root yields a directory.
   */
  private static String findStorageDrive() {
    String configuredPath = normalizeDir(AppConfig.getInstance().get("storage.drive"));
    if (configuredPath != null) {
      StorageCandidate candidate = new StorageCandidate(configuredPath);
      String result = candidate.pickPath(true);
      if (result != null) {
        return result;
      }
    }
    String memoryCandidatePath = checkLastMemoryConfiguration();
    if (memoryCandidatePath != null) {
      StorageCandidate candidate = new StorageCandidate(memoryCandidatePath);
      String result = candidate.pickPath(true);
      if (result != null) {
        return result;
      }
    }
    String[] roots = getStorageRoots();
    StorageCandidate[] candidates = new StorageCandidate[roots.length];

    for (int i = 0; i < roots.length; ++i) {
      String root = roots[i];
      StorageCandidate candidate = new StorageCandidate(root);
      candidate.refreshSpace();
      candidates[i] = candidate;
    }

    Ordering ordering = new Ordering() {
      // Starts true so the first sort compares free space; nextPass switches to rank comparison
      // for good.
      private boolean compareBySpace = true;

      public final int compare(Object left, Object right) {
        StorageCandidate leftCandidate = (StorageCandidate) left;
        StorageCandidate rightCandidate = (StorageCandidate) right;
        if (compareBySpace) {
          return leftCandidate.compareSpace(rightCandidate);
        }
        return leftCandidate.compareRank(rightCandidate);
      }

      public final void nextPass() {
        compareBySpace = false;
      }
    };
    HeapSort.sort(candidates, ordering);
    long previousSpace = Long.MAX_VALUE;
    int rank = 0;

    // Candidates whose free space differs by less than 256 KiB share a rank
    for (int i = 0; i < candidates.length; ++i) {
      StorageCandidate candidate = candidates[i];
      long space = candidate.freeSpace;
      // Each candidate is compared with the one just before it, so small steps keep one rank. For
      // example, 5000, 4900 and 1000 KiB free give ranks 1, 1, 2, since 4900+256 is not below 5000
      // but 1000+256 is below 4900.
      if (space + 256L * 1024L < previousSpace) {
        ++rank;
      }
      candidate.rank = rank;
      previousSpace = space;
    }
    // The second sort orders by rank and then music features, so roots of similar free space
    // compete on features.
    ordering.nextPass();
    HeapSort.sort(candidates, ordering);
    for (int i = 0; i < candidates.length; ++i) {
      StorageCandidate candidate = candidates[i];
      String result = candidate.pickPath(true);
      if (result != null) {
        return result;
      }
    }
    throw new StatusException(69999);
  }

  /**
   * The private directory property is used only when it points at an existing directory.
   */
  private static String findPrivateDir() {
    String path = normalizeDir(System.getProperty("fileconn.dir.private"));
    if (path != null && checkDirectory(path) == 1) {
      return path;
    }
    return null;
  }

  /**
   * Returns false at once if there is no private directory, if storage.no.private.dir is set, or
   * if the private path contains /private/ or /system/ and /midlets/, ends in /scratch/, and the
   * profiles property is unset or contains MIDP-2.0. Otherwise it returns true when the storage
   * root and private directory share a root URL, or form a listed pair that sameVolume accepts.
   */
  private static boolean isPrivateDirDisabled() {
    if (privateDirectory == null) {
      return false;
    }
    String lowerPath = privateDirectory.toLowerCase();
    String profiles;
    if ((lowerPath.indexOf("/private/") < 0 && lowerPath.indexOf("/system/") < 0)
        || lowerPath.indexOf("/midlets/") < 0
        || !lowerPath.endsWith("/scratch/")
        || (profiles = System.getProperty("microedition.profiles")) != null
        && profiles.toUpperCase().indexOf("MIDP-2.0") < 0) {
      if (AppConfig.getInstance().getBoolean("storage.no.private.dir", false)) {
        return false;
      }
      if (FileUtils.getRootUrl(storageRoot).equalsIgnoreCase(FileUtils.getRootUrl(privateDirectory))) {
        return true;
      }
      String[][] knownPairs = {
        {"file:///Music/", "file:///filesystem/"},
        {"file:///Sounds/", "file:///Private/"},
        {"file:///Music/", "file:///Private/"},
        {"file:///SDMusics/", "file:///Private/"}
      };

      for (int i = 0; i < knownPairs.length; ++i) {
        String[] pair = knownPairs[i];
        if (pair[0].equalsIgnoreCase(storageRoot)
            && pair[1].equalsIgnoreCase(privateDirectory)) {
          // The first pair matching by name ends the loop whether or not the volume sizes agree.
          if (sameVolume(getVolumeSizes(storageRoot), getVolumeSizes(privateDirectory))) {
            return true;
          }
          break;
        }
      }

    } else {
      return false;
    }
    return false;
  }

  private static String resolveDirectory(boolean usePrivateDir, String name) {
    String customRoot = AppConfig.getInstance().get("db.cache.root.path");
    String path;
    if (customRoot != null) {
      path = FileUtils.getRootUrl(storageRoot) + customRoot + name;
      if (ensureDirectory(path, true)) return path;
    }

    boolean isCache = name.equals("cache/");
    if (isCache && privateDirectory != null || !isCache && usePrivateDir) {
      path = privateDirectory + name;
      if (ensureDirectory(path, true)) return path;
    }

    String platform = System.getProperty("microedition.platform");
    if (platform != null && platform.startsWith("SonyEricsson")) {
      path = FileUtils.getRootUrl(storageRoot) + "system/" + name;
      if (ensureDirectory(path, true)) return path;
    }

    path = storageRoot + name;
    if (ensureDirectory(path, true)) return path;

    if (storageRoot.equalsIgnoreCase("file:///SDMusics/")) {
      path = "file:///SDOthers/" + name;
      if (ensureDirectory(path, true)) return path;
    }

    return storageRoot;
  }

  /**
   * Roots with a music-folder ending are checked for pcmp/ directly under them. If that is
   * missing, they fall back to checking every music subfolder, like other roots.
   */
  private static String[] findPcmpDirectories() {
    Vector result = new Vector();
    String[] roots = getStorageRoots();

    for (int i = 0; i < roots.length; ++i) {
      String root;
      if (endsWithAny(root = roots[i], MUSIC_DIRS)
          && checkDirectory(root + "pcmp/") == 1) {
        result.addElement(root + "pcmp/");
      } else {
        for (int j = 0; j < MUSIC_SUBFOLDERS.length; ++j) {
          String path;
          if (checkDirectory(path = root + MUSIC_SUBFOLDERS[j] + "pcmp/") == 1) {
            result.addElement(path);
          }
        }
      }
    }

    String extra;
    boolean found;
    // The music directory's and then the memory card's pcmp/ is added when it exists and is not
    // yet listed. A case-insensitive duplicate is replaced by this spelling.
    if (musicDirectory != null) {
      extra = musicDirectory + "pcmp/";
      found = false;
      for (int j = 0; j < result.size(); ++j) {
        if (extra.equalsIgnoreCase((String) result.elementAt(j))) {
          found = true;
          result.setElementAt(extra, j);
          break;
        }
      }

      if (!found && checkDirectory(extra) == 1) {
        result.addElement(extra);
      }
    }

    if (memoryCardRoot != null) {
      extra = memoryCardRoot + "pcmp/";
      found = false;

      for (int j = 0; j < result.size(); ++j) {
        if (extra.equalsIgnoreCase((String) result.elementAt(j))) {
          found = true;
          result.setElementAt(extra, j);
          break;
        }
      }

      if (!found && checkDirectory(extra) == 1) {
        result.addElement(extra);
      }
    }

    String[] output = new String[result.size()];

    for (int i = 0; i < output.length; ++i) {
      String entry = (String) result.elementAt(i);
      String path;
      // Entries under the storage root are rewritten to begin with storageRoot exactly as spelled,
      // so resolveSearchPath prefixes agree.
      if (TextUtils.startsWithIgnoreCase(entry, storageRoot)) {
        path = storageRoot + entry.substring(storageRoot.length());
      } else {
        path = entry;
      }

      output[i] = path;
    }

    return output;
  }

  /**
   * Creates folders without hiding them. It tries the music directory first, then, skipping the
   * memory card root, pcmp/ directly under a music-named root or under the root's first existing
   * music subfolder. Returns null if none can be made.
   */
  private static String findPcmpDirectory() {
    String path;
    if (musicDirectory != null) {
      path = musicDirectory + "pcmp/";
      if (ensureDirectory(path, false)) return path;
    }

    String[] roots = getStorageRoots();

    for (int i = 0; i < roots.length; ++i) {
      String root;
      if (!(root = roots[i]).equals(memoryCardRoot)) {
        if (endsWithAny(root, MUSIC_DIRS)
            && ensureDirectory(path = root + "pcmp/", false)) {
          return path;
        }

        String suffix;
        if ((suffix = findWithSuffix(root, MUSIC_SUBFOLDERS)) != null
            && ensureDirectory(path = suffix + "pcmp/", false)) {
          return path;
        }
      }
    }

    return null;
  }

  /**
   * storageRoot being non-null marks completion. If findStorageDrive throws, it stays null and the
   * next call retries from the start. The music directory and its root name must be set before
   * findStorageDrive because StorageCandidate reads them. storageRoot must exist before the cache,
   * ea, db and pcmp lookups.
   */
  private static synchronized void initStorage() {
    if (storageRoot != null) {
      return;
    }
    memoryCardRoot = findMemoryCard();
    musicDirectory = normalizeDir(System.getProperty("fileconn.dir.music"));
    if (musicDirectory != null) {
      musicRootName = FileUtils.getRootUrl(musicDirectory);
    } else {
      musicRootName = null;
    }
    privateDirectory = findPrivateDir();
    storageRoot = findStorageDrive();
    boolean usePrivateDir = isPrivateDirDisabled();
    cacheDirectory = resolveDirectory(usePrivateDir, "cache/");
    eaDirectory = resolveDirectory(usePrivateDir, "ea/");
    dbDirectory = resolveDirectory(usePrivateDir, "db/");
    // True when the cache and db directories lie on different root URLs; getFreeSpace then keeps
    // two cache slots.
    separateCacheRoots = !FileUtils.getRootUrl(cacheDirectory).equals(FileUtils.getRootUrl(dbDirectory));
    pcmpDirectory = findPcmpDirectory();
    pcmpDirectories = findPcmpDirectories();
    // searchRoots holds the storage root first, then every pcmp directory; resolveSearchPath uses
    // the first prefix match.
    searchRoots = new String[pcmpDirectories.length + 1];
    searchRoots[0] = storageRoot;

    for (int i = 0; i < pcmpDirectories.length; ++i) {
      searchRoots[i + 1] = pcmpDirectories[i];
    }

    // Saves the chosen root for checkLastMemoryConfiguration on a later run. The two fields
    // cleared next are not read again by initStorage, and getMusicRoot returns null from here on.
    AppConfig.getInstance().put("storage.last.drive", FileUtils.getRootUrl(storageRoot));
    musicRootName = null;
    privateDirectory = null;
  }

  /**
   * Creates nothing; it only looks for an existing db/. It checks under pickPath(false) for the
   * configured drive, then for the memory card, then directly under the music directory, then for
   * the last listed root. Returns null if none is found.
   */
  public static String getDbDirectory() {
    String path;
    initStorage();
    {
      String configuredRoot = normalizeDir(
          AppConfig.getInstance().get("storage.drive"));
      StorageCandidate candidate;
      String result;
      if (configuredRoot != null
          && (result = (candidate = new StorageCandidate(configuredRoot)).pickPath(false)) != null
          && checkDirectory(path = result + "db/") == 1) {
        return path;
      }
    }
    StorageCandidate candidate;
    String configuredRoot;

    if (memoryCardRoot != null
        && (configuredRoot = (candidate = new StorageCandidate(memoryCardRoot)).pickPath(false)) != null
        && checkDirectory(path = configuredRoot + "db/") == 1) {
      return path;
    }

    if (musicDirectory != null && checkDirectory(path = musicDirectory + "db/") == 1) {
      return path;
    }

    String[] roots;
    if ((roots = getStorageRoots()).length > 0
        && (configuredRoot = (candidate = new StorageCandidate(roots[roots.length - 1])).pickPath(false)) != null
        && checkDirectory(path = configuredRoot + "db/") == 1) {
      return path;
    }
    return null;
  }

  /**
   * On any failure the total stays -1 and available 0. The alias check in getStorageRoots then
   * skips that root.
   */
  private static long[] getVolumeSizes(String url) {
    long[] result = new long[2];
    result[0] = -1L;
    result[1] = 0L;
    FileConnection connection = null;
    try {
      connection = (FileConnection) Connector.open(url);
      result[0] = connection.totalSize();
      result[1] = connection.availableSize();
    } catch (Exception ignored) {
    } finally {
      FileUtil.closeQuietly(connection);
    }
    return result;
  }

  public static long getTotalSize(String url) {
    FileConnection connection = null;
    try {
      connection = (FileConnection) Connector.open(url);
      return connection.totalSize();
    } catch (Exception ignored) {
      // -1 marks an unreadable total.
      return -1L;
    } finally {
      FileUtil.closeQuietly(connection);
    }
  }

  public static long getAvailableSize(String url) {
    FileConnection connection = null;
    try {
      connection = (FileConnection) Connector.open(url);
      return connection.availableSize();
    } catch (Exception ignored) {
      // 0 is also returned when the size cannot be read, the same as a full volume.
      return 0L;
    } finally {
      FileUtil.closeQuietly(connection);
    }
  }

  /**
   * The arrays and lock are read under the class lock; a null array (after clearCache) falls back
   * to a direct read. A value is re-read only when more than 5000 ms have passed for this slot.
   * For example, calls 3 s and 6 s after a read return the cached value, then read again.
   */
  private static long cachedAvailable(int index, String root) {
    long[] times;
    long[] cache;
    Object lock;
    synchronized (StorageManager.class) {
      times = lastCheckTimes;
      cache = freeSpaceCache;
      lock = cacheLocks[index];
    }
    if (times == null) {
      return getAvailableSize(root);
    }

    synchronized (lock) {
      long now = System.currentTimeMillis();
      if (now - times[index] > 5000L) {
        cache[index] = getAvailableSize(root);
        times[index] = now;
      }
      return cache[index];
    }
  }

  public static long getFreeSpace(boolean preferCache) {
    synchronized (StorageManager.class) {
      // Builds one slot per distinct root, which also forces initStorage. Times start at 0, so the
      // first call for each slot always reads.
      if (lastCheckTimes == null) {
        initStorage();
        int count;
        if (separateCacheRoots) {
          count = 2;
        } else {
          count = 1;
        }

        lastCheckTimes = new long[count];
        freeSpaceCache = new long[count];
        cacheLocks = new Object[count];

        for (int i = 0; i < count; ++i) {
          lastCheckTimes[i] = 0L;
          cacheLocks[i] = new Object();
        }
      }
    }

    // preferCache selects the cache directory's slot only when it has its own root; otherwise the
    // storage root's slot answers.
    if (preferCache && separateCacheRoots) {
      return cachedAvailable(1, cacheDirectory);
    }

    return cachedAvailable(0, storageRoot);
  }

  public static void clearCache() {
    synchronized (StorageManager.class) {
      // The next getFreeSpace allocates fresh slots, so every cached value is read again.
      lastCheckTimes = null;
    }
  }

  private static String findWithSuffix(String root, String[] suffixes) {
    for (int i = 0; i < suffixes.length; ++i) {
      String path;
      if (checkDirectory(path = root + suffixes[i]) == 1) {
        return path;
      }
    }

    return null;
  }

  public static String resolveSearchPath(String path) {
    boolean isCaseSensitive;
    synchronized (StorageManager.class) {
      if (!listenerRegistered) {
        listenerRegistered = true;
        AppConfig settings = AppConfig.getInstance();
        StorageManager listener = new StorageManager();
        settings.schedule(listener);
        listener.onEvent(901, Flag.ON, null, settings);
      }
      isCaseSensitive = caseSensitive;
    }

    if (!isCaseSensitive) {
      initStorage();
      for (int i = 0; i < searchRoots.length; ++i) {
        String root = searchRoots[i];
        if (TextUtils.startsWithIgnoreCase(path, root)) {
          return root + path.substring(root.length());
        }
      }
    }

    return path;
  }

  /**
   * Compares only the tail of path, ignoring case.
   */
  private static boolean endsWithAny(String path, String[] suffixes) {
    int length = path.length();

    for (int i = 0; i < suffixes.length; ++i) {
      String suffix = suffixes[i];
      if (length >= suffix.length()
          && path.substring(length - suffix.length(), length).equalsIgnoreCase(suffix)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns true if the directory exists or was created. Missing parents are created first through
   * recursion on FileUtils.parentUrl. Status -1 (plain file) or -2 stops without creating, any
   * exception gives false, and the hidden flag applies to every directory created, parents
   * included.
   */
  public static boolean ensureDirectory(String path, boolean isHiddenOrDir) {
    try {
      int status;
      if ((status = checkDirectory(path)) == 1) {
        return true;
      }
      if (status != 0) {
        return false;
      }
      String parent = FileUtils.parentUrl(path);
      if (!ensureDirectory(parent, isHiddenOrDir)) {
        return false;
      }
      createDirectory(path, isHiddenOrDir);
      return true;
    } catch (IllegalArgumentException ignored) {
    } catch (SecurityException ignored) {
    } catch (Exception ignored) {
    }
    return false;
  }

  /**
   * Converts to a file URL ending in exactly one added slash when it lacks one; null stays null.
   */
  private static String normalizeDir(String dir) {
    if (dir == null) {
      return null;
    }
    String result;
    if ((result = FileUtils.toFileUrl(dir)).charAt(result.length() - 1) == '/') {
      return result;
    }
    return result + '/';
  }

  // Returns 1 for a directory or storage root, 0 if missing or not permitted,
  // -1 for a plain file and -2 on error.
  private static int checkDirectory(String path) {
    FileConnection connection = null;
    try {
      connection = (FileConnection) Connector.open(path);
    } catch (Exception ignored) {
      return -2;
    }

    int toMinus1;
    try {
      if (!connection.exists()) {
        return 0;
      }

      if (connection.isDirectory()) {
        return 1;
      }

      // An entry that exists but is not reported as a directory still counts as 1 if it equals a
      // listed root exactly.
      int result = -1;
      String[] roots = getStorageRoots();
      for (int i = 0; i < roots.length; ++i) {
        if (roots[i].equals(path)) {
          result = 1;
          break;
        }
      }

      return result;
    } catch (SecurityException ignored) {
      // A SecurityException is reported like a missing path, so ensureDirectory will go on to try
      // creating it.
      toMinus1 = 0;
    } catch (Exception ignored) {
      toMinus1 = -2;
    } finally {
      FileUtil.closeQuietly(connection);
    }

    return toMinus1;
  }

  /**
   * Makes only the last path segment, leaving an existing entry untouched; ensureDirectory creates
   * the parents before calling this.
   */
  private static void createDirectory(String path, boolean hidden) throws IOException {
    FileConnection connection = (FileConnection) Connector.open(path);

    try {
      if (!connection.exists()) {
        connection.mkdir();
        if (hidden) {
          FileUtil.hideFile(connection);
        }
      }
    } finally {
      FileUtil.closeQuietly(connection);
    }
  }

  /**
   * Returns the deleted file's size, or 0 if it did not exist. A failed delete is ignored when the
   * file is gone afterwards. IOException and SecurityException pass through; any other exception
   * becomes a plain IOException.
   */
  public static long deleteFile(String path) throws IOException {
    FileConnection connection = null;
    long size = 0L;

    try {
      if ((connection = (FileConnection) Connector.open(path)).exists()) {
        size = connection.fileSize();

        try {
          connection.delete();
        } catch (Exception e) {
          if (connection.exists()) {
            throw e;
          }
        }
      }
    } catch (IOException e) {
      throw e;
    } catch (SecurityException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException();
    } finally {
      FileUtil.closeQuietly(connection);
    }

    return size;
  }

  public static String replaceRoot(String path, String newRootPath) {
    String oldRoot = FileUtils.getRootUrl(path);
    String result = newRootPath + path.substring(oldRoot.length());
    return result;
  }

  /**
   * Names come from fileconn.dir.roots.names, split on ';' and matched by position in
   * FileSystemRegistry.listRoots order; the last matching root sets the index. Names are used only
   * if their count equals the root count, or exceeds it by one with a non-null last element. An
   * empty name gives null, and one trailing slash is removed.
   */
  public static String rootNameFor(String path) {
    Vector rootNames;
    if ((rootNames = TextUtils.splitTrimmed(System.getProperty("fileconn.dir.roots.names"), ';')) != null
        && rootNames.size() != 0) {
      String root = FileUtils.relativePath(FileUtils.getRootUrl(path));
      int rootCount = 0;
      int targetIndex = -1;
      Enumeration enumeration = FileSystemRegistry.listRoots();

      while (enumeration.hasMoreElements()) {
        if (enumeration.nextElement().equals(root)) {
          targetIndex = rootCount;
        }

        ++rootCount;
      }

      if (targetIndex != -1 && (rootNames.size() == rootCount
          || rootNames.size() == rootCount + 1 && rootNames.lastElement() != null)) {
        String name;
        if (!TextUtils.isNotEmpty(name = (String) rootNames.elementAt(targetIndex))) {
          return null;
        }

        if (name.charAt(name.length() - 1) == '/') {
          name = name.substring(0, name.length() - 1);
        }

        return name;
      }

      return null;
    } else {
      return null;
    }
  }

  /**
   * Each getter from here on calls initStorage first, so whichever runs first performs the full
   * scan.
   */
  public static String getStorageRoot() {
    initStorage();
    return storageRoot;
  }

  public static String getDbPath() {
    initStorage();
    return dbDirectory;
  }

  public static String getEaPath() {
    initStorage();
    return eaDirectory;
  }

  public static String getCachePath() {
    initStorage();
    return cacheDirectory;
  }

  public static String getPcmpPath() {
    initStorage();
    return pcmpDirectory;
  }

  public static String[] getPcmpDirectories() {
    initStorage();
    return pcmpDirectories;
  }

  /**
   * These return fields without initializing. The music root is non-null at most while initStorage
   * runs.
   */
  public static String getMusicRoot() {
    return musicRootName;
  }

  public static String getMusicDir() {
    return musicDirectory;
  }

  public static String[] getMusicFolders() {
    return MUSIC_DIRS;
  }

  public static String[] getMusicSubfolders() {
    return MUSIC_SUBFOLDERS;
  }

  /**
   * Public wrappers that give StorageCandidate the private suffix and directory checks.
   */
  public static boolean matchesSuffix(String path, String[] suffixes) {
    return endsWithAny(path, suffixes);
  }

  public static int checkDirectoryStatus(String path) {
    return checkDirectory(path);
  }

  public static String findSuffixPath(String root, String[] suffixes) {
    return findWithSuffix(root, suffixes);
  }
}
