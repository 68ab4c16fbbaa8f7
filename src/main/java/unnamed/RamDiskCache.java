/*
 * Keeps byte arrays under keys that begin with the current locale, as a singleton cache with three
 * layers. Each item is a CacheEntry record in MusicLibrary, its bytes sit in the file
 * "<cacheDir><id>.tmp", and recently used entries are listed in ramEntries, newest first. put
 * writes the file after makeRoomSoftExpiration has dropped the lowest-scored entries to meet the
 * cache-size and free-disk limits. load serves bytes from memory or the file and records each
 * access. Changed records are buffered as copies in pendingEntries and written back through
 * storage.updateCache, and lookups read those copies before storage. Synchronizing on the instance
 * guards the shared lists; each file read locks only its entry.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class RamDiskCache extends CacheBase {

		/**
		 * Created lazily by getInstance and set back to null by shutdown.
		 */
		private static RamDiskCache instance = null;
		
		private MusicLibrary storage;
		private String cacheDir = null;
		/**
		 * Ordered most recently used first, so evictRamEntries trims from the tail.
		 */
		private Vector ramEntries = new Vector();
		/**
		 * Copies of changed entries, kept sorted by ascending id and not yet written to storage;
		 * addPending flushes the list once it holds 16.
		 */
		private Vector pendingEntries = new Vector(16);

		/**
		 * The normalized drive root, opened by freeDiskSpace to read its total and used size.
		 */
		private String cachePath;
		
		//maximum size of the cache directory
		private long maxSpace;
		/**
		 * A lower size target, used once the projected cache size exceeds maxSpace, so that one
		 * cleanup frees more than the minimum; with the defaults a cache heading for 210000 is
		 * trimmed toward 150000.
		 */
		private long maxSpaceCleanup;
		
		/**
		 * Sum of the entry sizes (value 8) in bytes, or -1 when unknown; deleteEntry and put
		 * adjust it only while it is known, and calculateSize rebuilds it otherwise.
		 */
		private long currentSize;
		
		//maximum number of cache entries kept in ram
		private int maxRamEntries;
		
		//minimal amount of ram memory to keep
		private int minRamMemory;
	
		//minimal amount of disk space to keep
		private int minFreeDisk;
		/**
		 * A higher free-disk target, used once the projected free disk falls below minFreeDisk.
		 */
		private int minFreeDiskCleanup;
		
		/**
		 * The last measured free space and the time it was taken; -1 makes the first freeDiskSpace
		 * call measure.
		 */
		private long cachedFreeSpace = -1, freeSpaceTime = -1;
		
		
	    /**
	     * Drops the entry from the RAM list, subtracts its size and deletes its file, but leaves
	     * its storage record to callers, which pass it to removeEntries. A null entry is ignored,
	     * and an IOException from the delete leaves the list and size changes in place.
	     */
	    private void deleteEntry(CacheEntry caheItem) {
	        if (caheItem == null) {
	            return;
	        }
	        String fileName = tempFileName(caheItem.id);
	        new StringBuffer().append("deleting ").append(fileName).append(" ").append(caheItem.id).toString();
	        try {
	        	removeById(caheItem.id);
	        	if (currentSize >= 0) {
	        		currentSize -= ((Integer)caheItem.getValue(8)).intValue();
	        	}
				fileName = PathUtil.normalizePath(fileName);
				FileManager.delete(fileName);			
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }

	    /**
	     * Sums value 8 over all storage entries, taking the pending copy where one exists so that
	     * unflushed size changes count, then caches the total in currentSize.
	     */
	    private long calculateSize() {
	        if (currentSize >= 0) {
	        	new StringBuffer().append("current cache size = ").append(currentSize).toString();
	            return currentSize;
	        }
	        CacheEntry entriesParent = storage.getCacheEntries();
	        long size = 0;
	        for (int i = 0; i < entriesParent.getChildCount(); i++) {
	            CacheEntry element = entriesParent.getChild(i);
	            element = findSame(element);
	            size += ((Integer)element.getValue(8)).intValue();
	        }
	        currentSize = size;
	        new StringBuffer().append("current cache size = ").append(currentSize).toString();
	        return size;
	    }

	    /**
	     * Example: with maxSpace 200000 and 230000 bytes cached, the result is clamped to 0.
	     */
	    public final long getFreeSpace() {
	        synchronized (this) {
	            long cacheSpace = calculateSize();
	            long freeSpace = maxSpace - cacheSpace;
	            if (freeSpace < 0) {
	                freeSpace = 0;
	            }
	            new StringBuffer().append("remaining cache=").append(freeSpace).toString();
	            return freeSpace;
	        }
	    }

	    /**
	    * Removes the least desirable entries until the cache and the disk
	    * have enough room for newSize more bytes.
	    */
	    private void makeRoomSoftExpiration(CacheEntry newEntry, int newSize) {
	        synchronized (this) {
	            long freeDiskSpace = freeDiskSpace();
	            // newSize may be negative, because put passes the size difference of a replaced
	            // entry.
	            freeDiskSpace -= newSize;

	            long cacheSize = calculateSize();
	            cacheSize += newSize;

	            // no cleanup needed, already enough cache free space
	            if (cacheSize < maxSpace && freeDiskSpace > minFreeDisk) {
	                return;
	            }
	            CacheEntry cRoot = storage.getCacheEntries();

	            // The first pass collects the range of the expiry times (value 65545), skipping
	            // Long.MAX_VALUE, and the range of age divided by access count, which the second
	            // pass needs to scale each entry.
	            long maxNumPoints = 0, minNumPoints = Long.MAX_VALUE;
	            long minLastAccess = Long.MAX_VALUE, maxLastAccess = 0;
	            long lastAccess;
	            int factor;
	            long now = System.currentTimeMillis();

	            for (int i = 0; i < cRoot.getChildCount(); i++) {
	                CacheEntry s = cRoot.getChild(i);
	                s = findSame(s);

	                long numPoints = ((Long)s.getValue(65545)).longValue();

	                if (numPoints != Long.MAX_VALUE) {
	                    if (numPoints > maxNumPoints) {
	                        maxNumPoints = numPoints;
	                    }
	                    if (numPoints < minNumPoints) {
	                        minNumPoints = numPoints;
	                    }
	                }

	                factor = ((Integer)s.getValue(65544)).intValue();
	                // An access count of 0 is treated as 1 to avoid dividing by zero.
	                if (factor == 0) {
	                    factor = 1;
	                }
	                // Age is divided by the access count (value 65544), so often read entries
	                // count as recent: an entry stamped (value 65543) 60000 ms ago and read 3
	                // times gives 20000.
	                lastAccess = (now - ((Long)s.getValue(65543)).longValue()) / factor;
	                if (lastAccess < minLastAccess) {
	                    minLastAccess = lastAccess;
	                }
	                if (lastAccess > maxLastAccess) {
	                    maxLastAccess = lastAccess;
	                }
	            }

	            // enforce given cacheSpace limit
	            long maxSpace = this.maxSpace;
	            // Once a limit is already broken, the stricter cleanup target replaces it for the
	            // removal loop.
	            long minFreeDisk = this.minFreeDisk;

	            if (cacheSize > this.maxSpace) {
	                maxSpace = maxSpaceCleanup;
	            }

	            if (freeDiskSpace < this.minFreeDisk) {
	                minFreeDisk = minFreeDiskCleanup;
	            }

	            long numPointsDiff = maxNumPoints - minNumPoints;
	            long lastAccessDiff = maxLastAccess - minLastAccess;

	            Vector cacheItems = new Vector(cRoot.getChildCount());

	            // now we determine how desireable each cacheitem is
	            for (int i = 0; i < cRoot.getChildCount(); i++) {
	                CacheEntry s = cRoot.getChild(i);
	                s = findSame(s);

	                long numPoints = ((Long)s.getValue(65545)).longValue();
	                factor = ((Integer)s.getValue(65544)).intValue();

	                if (factor == 0) {
	                    factor = 1;
	                }

	                lastAccess = (now - ((Long)s.getValue(65543)).longValue()) / factor;

	                // number of points is not relevant for files that will "never" expire
	                int nRellif = 100;

	                // Later expiry times score up to 80: with the range 1000 to 5000, an entry
	                // expiring at 3000 gets (2000*80)/4000 = 40. Entries that never expire, or
	                // ones whose range is zero, keep 100.
	                if (numPoints != Long.MAX_VALUE && numPointsDiff != 0) {
	                    nRellif = (int)(((numPoints - minNumPoints) * 80) / numPointsDiff);
	                }

	                int nFrequency = 100;

	                // The smallest age per access scores 100 and the largest 0: with the range 0
	                // to 10000, an entry at 2500 gets 100-25 = 75.
	                if (lastAccessDiff != 0) {
	                    nFrequency = 100 - (int)(((lastAccess - minLastAccess) * 100) / lastAccessDiff);
	                }

	                // The same for every entry, so it shifts all totals without changing the
	                // order.
	                int nLastAccess = 100;

	                int rel = nRellif + nLastAccess + nFrequency;

	                new StringBuffer().append(" points expiration=").append(nRellif).append(
	                    " lastAccess=").append(nLastAccess).append(" freq=").append(nFrequency).append(
	                    " total=").append(rel).toString();

	                // The total is stored under 65554, which EntryComparator reads; the sort below
	                // is descending.
	                s.setValue(65554, new Integer(rel));
	                cacheItems.addElement(s);
	            }

	            // sort in order of relevance
	            SortUtil.sort(cacheItems, new EntryComparator(65554, true));
	            // The removal loop walks from the end of the sorted list, so the lowest totals are
	            // removed first.
	            Vector objectsToRemove = new Vector();

	            // and remove unwanted elements
	            for (int i = cacheItems.size() - 1; i >= 0; i--) {
	                CacheEntry s = (CacheEntry)cacheItems.elementAt(i);
	                int flags = ((Integer)s.getValue(65557)).intValue();
	                // Flag 4 keeps an entry from being removed here; load with purge clears it.
	                boolean isTemp = (flags & 4) != 0;
	                //remove old entry and make sure there enought space
	                // DO NOT remove ourselves reduntant
	                if (newEntry != null && s.id != newEntry.id && !isTemp) {
	                    // Candidates are taken only when newEntry is non-null, and never newEntry
	                    // itself or a flagged entry, so the loop may run out of entries before
	                    // both targets are met.
	                    int size = ((Integer)s.getValue(8)).intValue();
	                    objectsToRemove.addElement(s);
	                    freeDiskSpace += size;
	                    cacheSize -= size;
	                }

	                // file is big enough now according to diskspace and max cache size
	                if (freeDiskSpace >= minFreeDisk && cacheSize <= maxSpace) {
	                    break;
	                }
	            }

	            // Files are deleted only after the selection loop, then removeEntries drops the
	            // pending copies and hands the list to storage.
	            for (int i = 0; i < objectsToRemove.size(); i++) {
	                CacheEntry object = (CacheEntry)objectsToRemove.elementAt(i);
	                deleteEntry(object);
	            }
	            removeEntries(objectsToRemove);
	        }
	    }

	    /**
	    * Returns the amount of free bytes on the file system that holds the cache.
	    * The value is refreshed at most every 5 seconds.
	    */
	    private long freeDiskSpace() {
	        // Free space is total minus used size of cachePath. After an IOException the result is
	        // 0 and the cached value and time stay unchanged, so the next call measures again.
	        long now = System.currentTimeMillis();

	        // only update every 5 seconds
	        if (now - freeSpaceTime > 5000) {
	            long result = 0;
	            FileConnection conn = null;

	            try {
	            	String path = cachePath;
					conn = (FileConnection)Connector.open(path);
					long totalFileSize = conn.totalSize();
		            long currentFileSize = conn.usedSize();
		            result = totalFileSize - currentFileSize;
		            conn.close();

		            // update value
		            cachedFreeSpace = result;
		            freeSpaceTime = now;
				} catch (IOException e) {
					e.printStackTrace();
		            new StringBuffer().append("could not determine filesize for ").append(cachePath).toString();
		            if (conn != null) {
		                try {
		                    conn.close();
		                } catch (IOException ignore) {
		                }
		            }
				}
	            new StringBuffer().append("free on ").append(cachePath).append(" ").append(result).toString();
	            return result;
	        } else {
	            // return stored value
	            return cachedFreeSpace;
	        }
	    }

	    /**
	     * Limits come from AppConfig with the defaults shown. currentSize starts at -1 so the
	     * first use computes it, and a missing cache directory ends construction with
	     * AlreadyRunningException.
	     */
	    private RamDiskCache(MusicLibrary storage) {
	    	cacheDir = resolveCacheDir();
	        this.storage = storage;
	        currentSize = -1;
	        maxSpace = AppConfig.getInstance().getInt("max.space.cache", 200 * 1000);
	        maxSpaceCleanup = AppConfig.getInstance().getInt("max.space.cache.cleanup", 150 * 1000);
	        maxRamEntries = AppConfig.getInstance().getInt("max.ram.entries", 50);
	        minRamMemory = AppConfig.getInstance().getInt("min.ram.memory", 100 * 1000);
	        minFreeDisk = AppConfig.getInstance().getInt("min.free.disk", 50 * 1000);
	        minFreeDiskCleanup = AppConfig.getInstance().getInt("min.free.disk.cleanup", 70 * 1000);	        
	        if (cacheDir == null) {
				throw new AlreadyRunningException(50000);
	        }
	    }

	    /**
	     * Determine Cache location.
	     *
	     * @return the cache directory, or null if there is none
	     */
	    private String resolveCacheDir() {
			// cachePath is set only when a drive exists; the cache directory is created if needed,
			// and null is returned when either is missing.
			String drive = StoragePaths.getDrive();
			if (drive != null) {
		        cachePath = PathUtil.normalizePath(drive);
				String cacheDir = StoragePaths.getCacheDir();
				if (cacheDir != null) {
					StoragePaths.ensureDirectory(cacheDir);
					return PathUtil.normalizePath(cacheDir);
				}
			}
			return null;
	    }

	    private static void init(MusicLibrary lib) {
	        if (instance == null) {
	            instance = new RamDiskCache(lib);
	        }
	    }

	    /**
	     * The first call binds the cache to MusicLibrary.getOpenInstance().
	     */
	    public static RamDiskCache getInstance() {
	        if (instance == null) {
	            init(MusicLibrary.getOpenInstance());
	        }
	        return instance;
	    }

	    /**
	     * Removing first keeps each entry in the list once.
	     */
	    private void moveToFront(CacheEntry entry) {
	        ramEntries.removeElement(entry);
	        ramEntries.insertElementAt(entry, 0);
	        evictRamEntries();
	    }

	    private void evictRamEntries() {
	        // now check RAM cache size
	        long mem = Runtime.getRuntime().freeMemory();

	        // Walks from the least recently used end and removes entries while the list exceeds
	        // maxRamEntries or the estimated free memory is below minRamMemory. The estimate grows
	        // by each removed entry's byte length instead of re-reading freeMemory; with 52
	        // entries and enough memory, the last two are removed.
	        for (int i = ramEntries.size() - 1; i >= 0; i--) {
	            if (ramEntries.size() <= maxRamEntries && mem >= minRamMemory) {
	                break;
	            }
	            CacheEntry s = (CacheEntry)ramEntries.elementAt(i);
	            ramEntries.removeElementAt(i);

	            CacheData v = (CacheData)s.getValue(65553);
	            if (v != null) {
	                mem += v.data.length;
	            }
	            new StringBuffer().append("free=").append(mem).append(" count=").append(ramEntries.size()).toString();
	            new StringBuffer().append("kicked out ").append(s.key).toString();
	        }
	    }

	    /**
	     * Callers use this only after findInRam missed, so the entry is not already listed.
	     */
	    private void addToFront(CacheEntry entry) {
	        ramEntries.insertElementAt(entry, 0);
	        evictRamEntries();
	    }

	    private void removeById(int id) {
	        for (int i = ramEntries.size() - 1; i >= 0; i--) {
	            CacheEntry p = (CacheEntry)ramEntries.elementAt(i);
	            if (p.id == id) {
	                ramEntries.removeElementAt(i);
	                break;
	            }
	        }
	    }

	    private CacheEntry findInRam(String key) {
	        for (int i = 0; i < ramEntries.size(); i++) {
	            CacheEntry p = (CacheEntry)ramEntries.elementAt(i);
	            if (key.equals(p.key)) {
	                return p;
	            }
	        }
	        new StringBuffer().append(key).append(" NOT IN RAM").toString();
	        return null;
	    }

	    /**
	     * With checkRAM true only the RAM list is searched; otherwise pending copies and then
	     * storage are tried.
	     */
	    private CacheEntry findEntry(String key, boolean checkRAM) {
	        CacheEntry c = findInRam(key);
	        if (c == null && !checkRAM) {
	            c = findByKey(key);
	        }
	        return c;
	    }

	    /**
	     * Expiry is not checked, and with useActualLocale true only RAM entries count.
	     */
	    public final synchronized boolean contains(String metaId, boolean useActualLocale) {
	        new StringBuffer().append("contains id=").append(metaId).toString();
	        CacheEntry c = findEntry(new StringBuffer().append(Theme.getLocale()).append(
	                metaId).toString(), useActualLocale);
	        if (c != null) {
	            return true;
	        }
	        return false;
	    }

	    public final byte[] get(String key, boolean useActualLocale) {
	        return load(new StringBuffer().append(Theme.getLocale()).append(key).toString(), useActualLocale, false);
	    }

	    /**
	     * The key is used without a locale prefix. load with purge clears flag 4 and counts as an
	     * access, which lets soft expiration remove the entry later; neither the record nor the
	     * file is deleted here.
	     */
	    public final void remove(String key) {
	        load(key, true, true);
	    }

	    private byte[] load(String key, boolean useActualLocale, boolean purge) {
	        byte[] data = null;
	        CacheEntry c = null;
	        try {
	            String filename;
	            synchronized (this) {
	                c = findInRam(key);
	                boolean inRam = c != null;
	                if (c == null) {
	                    c = findByKey(key);
	                    if (c == null) {
	                        return null;
	                    }
	                }
	                // The access count, the touch and the pending copy are recorded before the
	                // expiry test, so an expired read still counts.
	                int count = ((Integer)c.getValue(65544)).intValue();
	                count++;
	                c.setValue(65544, new Integer(count));
	                if (purge) {
	                    int cacheFlags = ((Integer)c.getValue(65557)).intValue();
	                    cacheFlags &= ~4;
	                    c.setValue(65557, new Integer(cacheFlags));
	                }
	                c.touch();
	                addPending(c);
	                // Only when useActualLocale is false: with expTime 9000 and now 10000, null is
	                // returned and the entry is not moved to the front.
	                if (!useActualLocale) {
	                    long expTime = ((Long)c.getValue(65545)).longValue();
	                    long now = System.currentTimeMillis();
	                    if (now > expTime) {
	                        return null;
	                    }
	                }
	                filename = tempFileName(c.id);
	                if (!inRam) {
	                    addToFront(c);
	                } else {
	                    moveToFront(c);
	                }
	            }
	            // Reading happens under the entry's lock, outside the cache lock; bytes already
	            // held in memory skip the file, otherwise they are read and kept under 65553.
	            synchronized (c) {
	                CacheData cd = (CacheData)c.getValue(65553);
	                if (cd != null) {
	                    data = cd.data;
	                    return data;
	                }
	                FileAccess file = new FileAccess(filename, Connector.READ);
	                try {
	                    data = new byte[file.length];
	                    file.readFully(data);
	                } finally {
	                    file.close();
	                }
	                c.setValue(65553, new CacheData(data));
	            }

	            return data;
	        } catch (IOException e) {
	            e.printStackTrace();
	            // A failed read removes the entry completely: RAM list, size, file, pending copy
	            // and storage record.
	            synchronized (this) {
	                deleteEntry(c);
	                if (c != null) {
	                    Vector removed = new Vector();
	                    removed.addElement(c);
	                    removeEntries(removed);
	                }
	            }
	        }
	        return null;
	    }

	    private synchronized void clearRam() {
	        ramEntries.removeAllElements();
	    }

	    public final void clear() {
	        synchronized (this) {
	            // With the size marked unknown, deleteEntry subtracts nothing while every entry is
	            // removed.
	            currentSize = -1L;
	            clearRam();
	            CacheEntry pRoot = storage.getCacheEntries();
	            Vector tracksToRemove = new Vector();
	            for (int i = 0; i < pRoot.getChildCount(); i++) {
	                CacheEntry track = pRoot.getChild(i);
	                track = findSame(track);
	                deleteEntry(track);
	                tracksToRemove.addElement(track);
	            }
	            removeEntries(tracksToRemove);
	        }
	    }

	    /**
	     * Example: id 42 gives cacheDir followed by "42.tmp".
	     */
	    private String tempFileName(int id) {
	        return new StringBuffer().append(cacheDir).append(id).append(".tmp").toString();
	    }

	    public final void put(String metaId, final byte[] data, long expiresAfter, int flags) {
	        String id = new StringBuffer().append(Theme.getLocale()).append(metaId).toString();
	        new StringBuffer().append(id).append(" add/update cache").toString();
	        CacheEntry entry = null;
	        try {
	            synchronized (this) {
	                entry = findEntry(id, false);
	                // Data larger than maxSpace is never cached, and any older version under the
	                // same key is removed.
	                if (data.length > maxSpace) {
	                    new StringBuffer().append(id).append(" file too large. do not cache !").toString();
	                    if (entry != null) {
	                        new StringBuffer().append(id).append(" remove the original version.").toString();
	                        deleteEntry(entry);
	                        Vector removed = new Vector();
	                        removed.addElement(entry);
	                        removeEntries(removed);
	                    }
	                    return;
	                }
	                int originalSize = 0;
	                if (entry != null) {
	                    // A replaced entry restarts its timestamp, expiry and access count; its
	                    // old size is kept so that only the difference counts, e.g. 3000 bytes
	                    // replacing 5000 gives sizeDiff -2000.
	                    entry.setValue(65543, new Long(System.currentTimeMillis()));
	                    entry.setValue(65545, new Long(expiresAfter));
	                    entry.setValue(65544, new Integer(1));
	                    originalSize = ((Integer)entry.getValue(8)).intValue();
	                    entry.setValue(8, new Integer(data.length));
	                    addPending(entry);
	                } else {
	                    entry = storage.addDownload(id, expiresAfter, data.length, flags);
	                }

	                int sizeDiff = data.length;
	                sizeDiff -= originalSize;
	                // Read before makeRoomSoftExpiration, which may rebuild currentSize from
	                // records that already hold the new size; the difference is added only if the
	                // size was known beforehand, so it is never counted twice.
	                boolean sizeKnown = currentSize >= 0;
	                makeRoomSoftExpiration(entry, sizeDiff);
	                entry.setValue(65553, new CacheData(data));
	                moveToFront(entry);

	                String fileName = tempFileName(entry.id);
	                FileAccess file = null;
	                new StringBuffer().append("put ").append(id).append(" filename is ").append(fileName).toString();
	                // Any existing content is cut to length 0 before the new bytes are written.
	                file = new FileAccess(fileName, Connector.READ_WRITE, true);
	                try {
	                    if (file.length > 0) {
	                        new StringBuffer().append(id).append(" ").append(fileName).append(" set length to 0").toString();
	                        file.truncate(0);
	                    }
	                    new StringBuffer().append(id).append(" write data").toString();
	                    file.write(data);
	                } finally {
	                    file.close();
	                }

	                // Added only after a successful write; an IOException skips it.
	                if (sizeKnown)
	                    currentSize += sizeDiff;

	                new StringBuffer().append(id).append(" file closed").toString();
	            }
	            return;
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        // Reached only after an IOException.
	        throw new AlreadyRunningException(50000); 
	    }

	    /**
	     * Writes each pending copy through storage.updateCache, then empties the list.
	     */
	    private void flushPending() {
	        for (int i = 0; i < pendingEntries.size(); i++) {
	            CacheEntry cacheItem = (CacheEntry)pendingEntries.elementAt(i);
	            storage.updateCache(cacheItem);
	        }
	        pendingEntries.removeAllElements();
	    }

	    /**
	     * Keeps the list sorted by id and replaces an older copy with the same id: with ids
	     * [3,7,9], adding 7 replaces index 1 and adding 5 inserts at index 1. A copy is stored, so
	     * later changes to the entry need another call.
	     */
	    private void addPending(CacheEntry entry) {
	        int insertIndex = -1;
	        int id = entry.id;
	        if (pendingEntries.size() >= 16) {
	            flushPending();
	        }
	        for (int i = 0; i < pendingEntries.size(); i++) {
	            CacheEntry e = (CacheEntry)pendingEntries.elementAt(i);
	            if (e.id == id) {
	                insertIndex = i;
	                pendingEntries.removeElementAt(insertIndex);
	                break;
	            } else if (e.id > id) {
	                insertIndex = i;
	                break;
	            }
	        }
	        CacheEntry copy = entry.copy();
	        if (insertIndex == -1) {
	            pendingEntries.addElement(copy);
	        } else {
	            pendingEntries.insertElementAt(copy, insertIndex);
	        }
	    }

	    /**
	     * Dropping the pending copies keeps a later flush from writing these entries back.
	     */
	    private void removeEntries(Vector cacheItems) {
	        for (int i = 0; i < cacheItems.size(); i++) {
	            CacheEntry item = (CacheEntry)cacheItems.elementAt(i);
	            for (int pendingIdx = 0; pendingIdx < pendingEntries.size(); pendingIdx++) {
	                CacheEntry entry = (CacheEntry)pendingEntries.elementAt(pendingIdx);
	                if (item.id == entry.id) {
	                    pendingEntries.removeElementAt(pendingIdx);
	                    break;
	                }
	            }
	        }
	        storage.saveCacheList(cacheItems);
	    }

	    /**
	     * Pending copies, matched on string value 6, are checked first because they hold values
	     * newer than storage.
	     */
	    private CacheEntry findByKey(String key) {
	        for (int i = 0; i < pendingEntries.size(); i++) {
	            CacheEntry cacheItem = (CacheEntry)pendingEntries.elementAt(i);
	            String id = cacheItem.getStringValue(6);
	            if (id.equals(key)) {
	                return cacheItem;
	            }
	        }
	        return storage.getCacheEntry(key);
	    }

	    /**
	     * Returns the pending copy with the same id, or the argument when none exists.
	     */
	    private CacheEntry findSame(CacheEntry entry) {
	        for (int pendingIdx = 0; pendingIdx < pendingEntries.size(); pendingIdx++) {
	            CacheEntry cacheItem = (CacheEntry)pendingEntries.elementAt(pendingIdx);
	            if (cacheItem.id == entry.id) {
	                return cacheItem;
	            }
	        }
	        return entry;
	    }

	    /**
	     * Pending changes are flushed before the optional clear; the library instance is released
	     * only when clear is set and storage is non-null.
	     */
	    public static synchronized void shutdown(boolean clear) {
	        if (RamDiskCache.instance != null) {
	            synchronized (RamDiskCache.instance) {
	                RamDiskCache.instance.flushPending();
	            }
	            if (clear) {
	                RamDiskCache.instance.clear();
	            }
	            RamDiskCache disk = RamDiskCache.instance;
	            RamDiskCache.instance = null;
	            if (disk.storage != null) {
	                if (clear) {
	                    MusicLibrary.releaseInstance();
	                }
	            }
	        }
	    }

	    // the bytes of an entry held in ram
	    private static final class CacheData {
	        /**
	         * Held under value 65553 of the entry.
	         */
	        public byte[] data;

	        CacheData(byte[] data) {
	            this.data = data;
	        }
	    }

	}
