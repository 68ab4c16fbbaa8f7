/*
 * Keeps downloaded byte blobs in a disk cache, one file per entry named from the entry id, with
 * the entry records held by a MediaLibrary and the bytes of recently used entries also kept in
 * memory. Callers store data with put and read it with getData or contains, which prefix the name
 * with the current locale. loadData and put update each record's access count, expiration and
 * size, then queue a copy of the record in a small id-sorted pending list. That list is written
 * back in batches of 16 or on shutdown. Before each write, makeRoom scores every entry and deletes
 * the lowest-scoring ones once the cache limit or the free-disk minimum is crossed. Public
 * operations lock the instance, and loadData reads files outside that lock while holding the
 * entry's own lock.
 */
package unnamed;

import java.util.Vector;

/*
 * Entry attributes used here: 8 size, 65543 last access, 65544 access count,
 * 65545 expiration, 65553 data held in RAM, 65554 score, 65557 priority flags.
 */
final public class CacheManager extends ResponseCache {
  /**
   * Lazily created singleton; shutdown sets it back to null, so the next getInstance builds a
   * fresh manager.
   */
  private static CacheManager instance = null;
  /**
   * Cache directory path; each entry's file is this prefix followed by its id and .tmp.
   */
  private String storePrefix = null;
  private MediaLibrary recordStore;
  /**
   * Limits are read from Settings in the constructor. cleanupTargetSize and minFreeDiskCleanup are
   * the stricter targets that makeRoom cleans down to once maxDiskSize or minFreeDisk is crossed.
   */
  private long maxDiskSize;
  private long cleanupTargetSize;
  /**
   * Total of the size attribute over all entries, or -1 when unknown, in which case computeSize
   * rescans the records.
   */
  private long currentSize;
  /**
   * Used by trimRamEntries: at most this many entries stay in ramEntries, and fewer while free
   * heap is below minRamMemory.
   */
  private int maxRamEntries;
  private int minRamMemory;
  private int minFreeDisk;
  private int minFreeDiskCleanup;
  /**
   * Entries whose bytes are held in memory, most recently used first; trimming drops from the
   * tail.
   */
  private Vector ramEntries = new Vector();
  /**
   * Copies of changed records not yet written to recordStore, sorted by ascending id with at most
   * one per id. Lookups check here first because these copies are newer.
   */
  private Vector pendingEntries = new Vector(16);

  /**
   * Removes the entry from the RAM list, subtracts its size from currentSize when that is known,
   * and deletes its file. Any exception is printed and swallowed, and the record itself is left to
   * the caller.
   */
  private void deleteEntry(MediaNode item) {
    if (item == null) {
      return;
    }
    String filename = getFileName(item.id);
    new StringBuffer().append("deleting ").append(filename).append(" ").append(item.id).toString();
    try {
      removeFromRam(item.id);
      if (currentSize >= 0) {
        currentSize -= ((Integer)item.getAttribute(8)).intValue();
      }
      FileSystem.delete(PathUtil.resolve(filename));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes the file, then drops the record, including any pending copy, through removeEntries.
   */
  private void discardEntry(MediaNode item) {
    deleteEntry(item);
    Vector v = new Vector(1);
    v.addElement(item);
    removeEntries(v);
  }

  /**
   * Returns the cached total when known. Otherwise it sums the size attribute over every record,
   * using the pending copy where one exists because it holds the newest size, and caches the
   * result.
   */
  private long computeSize() {
    if (currentSize >= 0) {
      new StringBuffer().append("current cache size = ").append(currentSize).toString();
      return currentSize;
    }

    long total = 0;
    MediaNode root = recordStore.getAllCacheEntries();
    for (int i = 0; i < root.childCount(); i++) {
      MediaNode node = findPending(root.childAt(i));
      int size = ((Integer)node.getAttribute(8)).intValue();
      total += size;
    }
    currentSize = total;
    new StringBuffer().append("current cache size = ").append(currentSize).toString();
    return total;
  }

  /**
   * Clamped at zero: with maxDiskSize 200000 and a total of 230000 it returns 0, not -30000.
   */
  public final long getFreeSpace() {
    synchronized(this) {
      long total = computeSize();
      long free = this.maxDiskSize - total;
      free = (free < 0) ? 0 : free;
      new StringBuffer().append("remaining cache size=").append(free).toString();
      return free;
    }
  }

  /**
   * newEntrySize may be negative when a replacement is smaller than the old data. Both the device
   * free space and the cache total are projected as if the data were already written.
   */
  private void makeRoom(MediaNode newEntry, int newEntrySize) {
    synchronized(this) {
      long free = AppState.getFreeSpace() - newEntrySize;

      long total = newEntrySize;
      total += computeSize();
      // nothing to do while both the cache size and the free disk space are fine
      if (total < this.maxDiskSize && free > minFreeDisk) {
        return;
      }
      // The first pass finds the ranges that the scores below are normalised against.
      // Never-expiring entries (Long.MAX_VALUE) are left out of the expiration range.
      long maxExpRank = 0;
      long minExpRank = Long.MAX_VALUE;
      long maxFreq = 0;
      long minFreq = Long.MAX_VALUE;
      MediaNode root = recordStore.getAllCacheEntries();
      root.childCount();
      long now = System.currentTimeMillis();
      for (int i = 0; i < root.childCount(); i++) {
        MediaNode item = root.childAt(i);
        item = findPending(item);
        // calculate maximum and minimum expiration
        long exp = ((Long)item.getAttribute(65545)).longValue();
        if (exp != Long.MAX_VALUE) {
          if (exp > maxExpRank) {
            maxExpRank = exp;
          }
          if (exp < minExpRank) {
            minExpRank = exp;
          }
        }

        // calculate maximum and minimum frequency
        int frequency = ((Integer)item.getAttribute(65544)).intValue();
        // A count of zero is treated as one to avoid dividing by zero. f is the time since last
        // access divided by the access count, so a smaller f means more recent or more frequent
        // use.
        if (frequency == 0) {
          frequency = 1;
        }
        long deltaTime = now - ((Long)item.getAttribute(65543)).longValue();
        long f = deltaTime/frequency;
        if (f < minFreq) {
          minFreq = f;
        }
        if (f > maxFreq) {
          maxFreq = f;
        }
      }

      // Crossing a limit tightens the target, so cleanup frees more than the bare minimum. With
      // the defaults, a total over 200000 is cut down to 150000, and free space under 50000 is
      // raised to 70000.
      long newMaxSize = this.maxDiskSize;
      long newMinSize = minFreeDisk;

      if (total > this.maxDiskSize) {
        newMaxSize = this.cleanupTargetSize;
      }
      if (free < minFreeDisk) {
        newMinSize = minFreeDiskCleanup;
      }

      long rankDiff = maxExpRank-minExpRank;
      long freqDiff = maxFreq-minFreq;
      Vector items = new Vector(root.childCount());

      for (int i = 0; i < root.childCount(); i++) {
        MediaNode item = root.childAt(i);
        item = findPending(item);
        long exp = ((Long)item.getAttribute(65545)).longValue();
        int frequency = ((Integer)item.getAttribute(65544)).intValue();
        if (frequency == 0) {
          frequency = 1;
        }
        long deltaTime = now - ((Long)item.getAttribute(65543)).longValue();
        long f = deltaTime/frequency;
        int pointsExp = 100;
        // Later expiration earns up to 80 points on a linear scale: minimum 1000, maximum 5000 and
        // exp 3000 give (2000*80)/4000 = 40. Never-expiring entries, or a set where all
        // expirations are equal, get a flat 100.
        if (exp != Long.MAX_VALUE && rankDiff != 0) {
          pointsExp = (int)(((exp-minExpRank) * 80)/rankDiff);
        }
        // Same for every entry, so it does not change the order.
        int pointsLastAccess = 100;

        // cache items accessed quite recently get a higher score
        int pointsFrequency = 100;
        // The smallest f scores 100 and the largest 0; with minFreq 10, maxFreq 110 and f 60 this
        // gives 100 - 50 = 50.
        if (freqDiff != 0) {
          pointsFrequency = 100 - (int)((100*(f-minFreq))/freqDiff);
        }
        int score = pointsExp + pointsLastAccess + pointsFrequency;
        new StringBuffer().append(" points expiration=").append(pointsExp).append(" lastAccess=").append(pointsLastAccess).append(" freq=").append(pointsFrequency).append(" total=").append(score).toString();
        // Stored on the record, or on its pending copy, as attribute 65554 so the comparator can
        // sort by it.
        item.setAttribute(65554, new Integer(score));
        items.addElement(item);
      }
      // Reverse order sorts the highest score first, so the loop below walks from the end and
      // meets the lowest scores first.
      ColumnComparator comp = new ColumnComparator(65554, true);
      VectorSorter.sort(items, comp);
      Vector toBeRemoved = new Vector();
      //remove the entries of the smallest score until we have the desired free disk space
      for (int i = items.size()-1; i >= 0; i--) {
        MediaNode entry = (MediaNode)items.elementAt(i);
        int priority = ((Integer)entry.getAttribute(65557)).intValue();
        boolean isNeverUse = ((priority&4) != 0);
        // Entries with priority bit 4 set, and the entry being written, are never evicted. Each
        // evicted size moves free up and total down.
        if (newEntry != null && entry.id != newEntry.id && !isNeverUse) {
          int sz = ((Integer)entry.getAttribute(8)).intValue();
          toBeRemoved.addElement(entry);
          free += sz;
          total -= sz;
        }
        // Checked after each candidate, so eviction stops as soon as both targets hold. If every
        // entry is protected, the loop ends with the targets unmet.
        if (free >= newMinSize && total <= newMaxSize) {
          break;
        }
      }
      // Files are deleted first, which also lowers a known currentSize, then the records are
      // removed in one batch.
      for (int i = 0; i < toBeRemoved.size(); i++) {
        deleteEntry((MediaNode)toBeRemoved.elementAt(i));
      }
      removeEntries(toBeRemoved);
    }
  }

  /**
   * Private; use getInstance. The numbers are Settings defaults, used when a key is absent.
   */
  private CacheManager(MediaLibrary ms) {
    storePrefix = createStorePrefix();
    recordStore = ms;
    // Unknown, so the first computeSize call scans all records.
    currentSize = -1;
    maxDiskSize = Settings.getInstance().getInt("max.space.cache", 200000);
    cleanupTargetSize = Settings.getInstance().getInt("max.space.cache.cleanup", 150000);
    maxRamEntries = Settings.getInstance().getInt("max.ram.entries", 50);
    minRamMemory = Settings.getInstance().getInt("min.ram.memory", 100000);
    minFreeDisk = Settings.getInstance().getInt("min.free.disk",  50000);
    minFreeDiskCleanup = Settings.getInstance().getInt("min.free.disk.cleanup", 70000);

    // Thrown after the settings are read when no drive or cache directory is available. The
    // exception leaves instance null, so a later getInstance tries again.
    if (storePrefix == null) {
      throw new AppException(50000);
    }
  }

  /**
   * Returns null when either the drive or the cache directory is unknown; otherwise it creates the
   * directory tree before returning its resolved path.
   */
  private static String createStorePrefix() {
    String drive = AppState.getDrive();
    if (drive == null) {
      return null;
    }
    String cacheDir = AppState.getCacheDir();
    if (cacheDir == null) {
      return null;
    }
    AppState.createDirectories(cacheDir, true);
    return PathUtil.resolve(cacheDir);
  }

  private static void initInstance(MediaLibrary ms) {
    if (instance == null) {
      instance = new CacheManager(ms);
    }
  }

  /**
   * Synchronized on the class, so two first calls cannot create two managers.
   */
  public static synchronized CacheManager getInstance() {
    if (instance == null) {
      initInstance(MediaLibrary.getInstance());
    }
    return instance;
  }

  /**
   * Moves the entry to the front (most recently used), then trims the tail.
   */
  private void touchEntry(MediaNode entry) {
    ramEntries.removeElement(entry);
    ramEntries.insertElementAt(entry, 0);
    trimRamEntries();
  }

  private void trimRamEntries() {
    // remove any extra elements in the ram cache in order of lack of usage
    long freeMemory = Runtime.getRuntime().freeMemory();

    // Drops least recently used entries from the tail while the count is over maxRamEntries or
    // free heap is under minRamMemory. The heap figure is not re-read; each dropped entry's byte
    // length is added as an estimate instead. With maxRamEntries 50 and 52 entries, indices 51 and
    // 50 go. Under low memory even the just-inserted front entry can be dropped.
    for (int i = ramEntries.size()-1; i >= 0 && (ramEntries.size() > maxRamEntries || freeMemory < minRamMemory); i--) {
      MediaNode entry = (MediaNode)ramEntries.elementAt(i);
      ramEntries.removeElementAt(i);
      CachedBytes data = (CachedBytes)entry.getAttribute(65553);
      if (data != null) {
        freeMemory += data.data.length;
      }
    }
  }

  private void addToRam(MediaNode entry) {
    ramEntries.insertElementAt(entry, 0);
    trimRamEntries();
  }

  /**
   * Removes only the first match by id, scanning from the tail.
   */
  private void removeFromRam(int id) {
    for (int i = ramEntries.size()-1; i >=0; i--) {
      MediaNode node = (MediaNode)ramEntries.elementAt(i);
      if (node.id == id) {
        ramEntries.removeElementAt(i);
        break;
      }
    }
  }

  /**
   * Linear scan by exact name against the node's name field.
   */
  private MediaNode findInRam(String name) {
    for (int i = 0; i < ramEntries.size(); i++) {
      MediaNode node = (MediaNode)ramEntries.elementAt(i);
      if (name.equals(node.name)) {
        new StringBuffer().append(name).append(" IN RAM").toString();
        return node;
      }
    }
    new StringBuffer().append(name).append(" NOT IN RAM").toString();
    return null;
  }

  /**
   * With ramOnly set, entries known only to the pending list or recordStore count as absent.
   */
  private MediaNode findEntry(final String fullName, final boolean ramOnly) {
    MediaNode persistentEntry = findInRam(fullName); //try RAM first
    if (persistentEntry == null && !ramOnly) { //try disk if not exists in RAM
      persistentEntry = findEntryByKey(fullName);
    }
    return persistentEntry;
  }

  public final synchronized boolean contains(String name, boolean ramOnly) {
    new StringBuffer().append("PersistentCache.contains(").append(name).append(", ").append(ramOnly).append(")").toString();
    // Keys carry the current locale as a prefix, so the same name cached under another locale is
    // not found.
    String fullName = new StringBuffer().append(Fonts.getLocale()).append(name).toString();
    MediaNode persistentEntry = findEntry(fullName, ramOnly);
    return (persistentEntry != null);
  }

  public final byte[] getData(String name, boolean ignoreExpiration) {
    String fullName = new StringBuffer().append(Fonts.getLocale()).append(name).toString();
    byte[] data = loadData(fullName, ignoreExpiration, false);
    return data;
  }

  /**
   * Unlike the other public methods, this expects the locale-prefixed name. It loads the entry
   * ignoring expiration and clears its priority bit 4, which makes it evictable by makeRoom; the
   * record and file remain.
   */
  public final void remove(String fullName) {
    loadData(fullName, true, true);
  }

  /**
   * Lookup and record updates run under the instance lock. The file read then runs under the entry
   * node's lock only, so disk I/O does not block other cache calls and concurrent reads of one
   * entry read the file once. Returns null when the key is absent, when it has expired (unless
   * ignored) or when the read fails; a failed read also discards the entry.
   */
  private byte[] loadData(final String fullName, final boolean ignoreExpiration, final boolean _delete) {
    MediaNode persistentEntry = null;
    try {
      int expiresLater = 0;
      String filename = null;
      synchronized(this) {
        // before file loading, test if name exists in RAM cache
        persistentEntry = findInRam(fullName);
        // Remembers a RAM hit, so the entry is moved to the front rather than inserted again.
        if (persistentEntry != null) {
          expiresLater = 1;
        }

        if (persistentEntry == null) {
          persistentEntry = findEntryByKey(fullName);
        }
        if (persistentEntry == null) {
          return null;
        }

        // The access count and pending copy are updated before the expiration check, so reading an
        // expired entry still counts as an access.
        int freq = ((Integer)persistentEntry.getAttribute(65544)).intValue() + 1;
        persistentEntry.setAttribute(65544, new Integer(freq));
        if (_delete) {
          // clear priority flag 4
          int priority = ((Integer)persistentEntry.getAttribute(65557)).intValue();
          priority &= ~4;
          persistentEntry.setAttribute(65557, new Integer(priority));
        }
        persistentEntry.touch();
        addPending(persistentEntry);
        if (!ignoreExpiration) {
          long expDate = ((Long)persistentEntry.getAttribute(65545)).longValue();
          long now = System.currentTimeMillis();
          if (now > expDate) {
            return null;
          }
        }
        filename = getFileName(persistentEntry.id);

        if (expiresLater == 0) {
          addToRam(persistentEntry);
        }
        else { // was found in RAM
          touchEntry(persistentEntry);
        }
      }
      synchronized (persistentEntry) {
        CachedBytes entry = (CachedBytes)persistentEntry.getAttribute(65553);
        byte[] data = null;
        // Bytes already attached, by put or an earlier read, are returned without touching the
        // file.
        if (entry != null) {
          return entry.data;
        }

        FileReader file = new FileReader(filename, 1);
        try {
          // The whole file is read into one array sized from the file length.
          data = new byte[(int)file.size];
          file.read(data);
        } finally {
          file.reload();
        }
        final byte[] b = data;
        entry = new CachedBytes() {
          {
            data = b;
          }
        };
        // Attached to the node, so later reads of this node skip the file.
        persistentEntry.setAttribute(65553, entry);
        return data;
      }
    } catch (Exception e) {
      e.printStackTrace();
      // persistentEntry is null only if the lookup itself failed. Otherwise the entry and its file
      // are dropped, so the failing entry is not tried again.
      if (persistentEntry != null) {
        synchronized(this) {
          discardEntry(persistentEntry);
        }
      }
    }
    return null;
  }

  private synchronized void clearRam() {
    ramEntries.removeAllElements();
  }

  /**
   * Marks the size unknown, empties the RAM list, deletes every entry's file and removes all
   * records in one batch. Pending copies stand in for the stored records, so their current sizes
   * and ids are used.
   */
  public final void clear() {
    synchronized(this) {
      currentSize = -1;
      clearRam();
      MediaNode root = recordStore.getAllCacheEntries();
      Vector everything = new Vector();
      for (int i = 0; i < root.childCount(); i++) {
        MediaNode node = findPending(root.childAt(i));
        deleteEntry(node);
        everything.addElement(node);
      }
      removeEntries(everything);
    }
  }

  /**
   * For id 42 this is the store prefix followed by 42.tmp.
   */
  private String getFileName(int index) {
    return new StringBuffer().append(storePrefix).append(index).append(".tmp").toString();
  }

  /**
   * Replaces any existing entry with the same locale-prefixed name. Data longer than maxDiskSize
   * is not cached, and the old entry is removed too. On any failure the entry is discarded, the
   * size becomes unknown and AppException(50000) is thrown.
   */
  public final void put(final String name, final byte[] data, final long expires, final int priority) {
    String fullName = new StringBuffer().append(Fonts.getLocale()).append(name).toString();
    new StringBuffer().append("PersistentCache.put(").append(name).append(", ").append(data.length).append(", ").append(expires).append(", ").append(priority).append(")").toString();
    FileReader file = null;
    MediaNode entry = null;
    try {
      synchronized(this) {
        entry = findEntry(fullName, false);
        if (data.length > maxDiskSize) {
          new StringBuffer().append(fullName).append(" file too large. do not cache !").append(" data.len = ").append(data.length).append(" maxSizeOnDisk: ").append(maxDiskSize).toString();
          if (entry != null) { //If we find the one that get too large, remove it.
            new StringBuffer().append(fullName).append(" remove the original version.").toString();
            discardEntry(entry);
          }
          return;
        }
        int oldSize = 0;

        // An existing record is reset: last access now, new expiration, access count 1 and new
        // size. Its priority is kept.
        if (entry != null) {
          entry.setAttribute(65543, new Long(System.currentTimeMillis()));
          entry.setAttribute(65545, new Long(expires));
          entry.setAttribute(65544, new Integer(1));
          oldSize = ((Integer)entry.getAttribute(8)).intValue();
          entry.setAttribute(8, new Integer(data.length));
          addPending(entry);
        }
        else {
          entry = recordStore.addCacheEntry(fullName, expires, data.length, priority);
        }
        // Only the growth is reserved: replacing 3000 bytes with 5000 asks makeRoom for 2000, and
        // a shrink passes a negative amount.
        int offset = data.length-oldSize;
        // Captured before makeRoom because, when the total was unknown, its computeSize rescans
        // records that already carry the new size, and adding offset afterwards would count it
        // twice.
        boolean sizeKnown = currentSize >= 0;
        makeRoom(entry, offset);

        final byte[] d = data;
        CachedBytes bytes = new CachedBytes() {
          {
            data = d;
          }
        };
        entry.setAttribute(65553, bytes);
        // The new bytes stay in RAM as the most recently used entry.
        touchEntry(entry);
        String filename = getFileName(entry.id);
        new StringBuffer().append("put ").append(fullName).append(" filename is ").append(filename).toString();
        file = new FileReader(filename, 3, true);
        file.setHidden(true);
        // An existing file is truncated before writing, so no old trailing bytes remain when the
        // new data is shorter.
        if (file.size > 0) { //delete contents if not a new file
          new StringBuffer().append(fullName).append(" ").append(filename).append(" set length to 0").toString();
          file.truncate(0);
        }
        new StringBuffer().append(fullName).append(" write data").toString();

        file.writeAll(data);

        file.reload();
        if (sizeKnown) {
          currentSize += offset;
        }
        new StringBuffer().append(fullName).append(" file closed").toString();
      }
    } catch (Exception e) {
      e.printStackTrace();
      // The file is released, ignoring a second failure, and the entry is dropped. The size is
      // reset to unknown so the next computeSize rescans.
      synchronized(this) {
        if (file != null) {
          try {
            file.reload();
          } catch (Exception ignored) {
          }
          file = null;
        }
        if (entry != null) {
          discardEntry(entry);
          currentSize = -1;
        }
      }
      throw new AppException(50000);
    }
  }

  /**
   * Writes every pending copy to recordStore in ascending id order, then empties the list.
   */
  private void flushPending() {
    for (int i = 0; i < pendingEntries.size(); i++) {
      MediaNode node = (MediaNode)pendingEntries.elementAt(i);
      recordStore.updateCacheEntry(node);
    }
    pendingEntries.removeAllElements();
  }

  /**
   * Stores a copy, so later changes to the caller's node are not queued until addPending runs
   * again. The list is flushed first once it holds 16 entries. The copy replaces one with the same
   * id or goes before the first higher id: with ids 3, 7, 9, adding 5 goes to index 1, and adding
   * 7 replaces index 1.
   */
  private void addPending(MediaNode entry) {
    int insertionPoint = -1;
    int id = entry.id;
    if (pendingEntries.size() >= 16) {
      flushPending();
    }
    // find out where this entry should be inserted...
    for (int i = 0; i < pendingEntries.size(); i++) {
      MediaNode check = (MediaNode)pendingEntries.elementAt(i);
      int num = check.id;
      if (num == id) {
        // if we find the id already, remove it
        pendingEntries.removeElementAt(i);
        insertionPoint = i;
        break;
      }
      else {
        if (num > id) {
          insertionPoint = i;
          break;
        }
      }
    }
    entry = entry.copy();
    if (insertionPoint == -1) {
      pendingEntries.addElement(entry);
    }
    else {
      pendingEntries.insertElementAt(entry, insertionPoint);
    }
  }

  /**
   * Pending copies of these nodes are dropped first, so a later flush does not write them back.
   * The list is then passed to recordStore.addCacheEntries.
   */
  private void removeEntries(Vector nodes) {
    for (int i = 0; i < nodes.size(); i++) {
      MediaNode node = (MediaNode)nodes.elementAt(i);
      for (int j = 0; j < pendingEntries.size(); j++) {
        MediaNode candidate = (MediaNode)pendingEntries.elementAt(j);
        if (node.id == candidate.id) {
          pendingEntries.removeElementAt(j);
          break;
        }
      }
    }
    recordStore.addCacheEntries(nodes);
  }

  /**
   * Pending copies are checked first, matched on string attribute 6, because they are newer than
   * the stored records.
   */
  private MediaNode findEntryByKey(final String key) {
    for (int i = 0; i < pendingEntries.size(); i++) {
      MediaNode node = (MediaNode)pendingEntries.elementAt(i);
      String name = node.getString(6);
      if (name.equals(key)) {
        return node;
      }
    }
    return recordStore.findCacheEntry(key);
  }

  /**
   * Returns the pending copy with the same id, or the given node when none is queued.
   */
  private MediaNode findPending(MediaNode expEntry) {
    for (int i = 0; i < pendingEntries.size(); i++) {
      MediaNode entry = (MediaNode)pendingEntries.elementAt(i);
      if (entry.id == expEntry.id) {
        return entry;
      }
    }
    return expEntry;
  }

  /**
   * Flushes pending records, optionally deletes all cached data, and drops the singleton. With
   * resetMedia the MediaLibrary singleton is reset too.
   */
  public static synchronized void shutdown(boolean resetMedia) {
    if (instance != null) {
      synchronized (instance) {
        instance.flushPending();
      }
      if (resetMedia) {
        instance.clear();
      }
      CacheManager tmp = instance;
      instance = null;
      if (tmp.recordStore != null && resetMedia) {
        MediaLibrary.resetInstance();
      }
    }
  }

  /**
   * Holds an entry's file contents, attached to its node as attribute 65553.
   */
  private static class CachedBytes {
    public byte[] data;
  }
}
