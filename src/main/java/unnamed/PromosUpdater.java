/*
 * Keeps a cached promos file current and prunes cache entries its items no longer reference.
 * startUpdate downloads the server's promos document to a temp file; onEvent checks the result,
 * and processDownloaded compares item keys in the old and new documents and requests each key only
 * the new one has. onDownloaded and onFailed count those requests down, and the last one runs
 * finishUpdate. It evicts keys only the old document had, moves the temp file into place and bumps
 * version. The updating flag, guarded by this object's lock, keeps one update in flight and is
 * cleared on every exit path.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Background helper that checks for newer promos metadata and keeps the local
 * promo cache current.
*/
public final class PromosUpdater implements LinkCallback, DownloadListener {
    private DownloadTask2       loader;

    private MediaNode           currentPromos;
    private MediaNode           newPromos;
    /**
     * Keys of the new document also found in the current one; these need no download and stay
     * cached.
     */
    private Hashtable           commonKeys;
    /**
     * Number of outstanding key downloads; finishUpdate runs when it reaches 0.
     */
    private int                 pendingCount;

    private String              promosPath;
    private String              tempPromosPath;

    private boolean             updating;
    /**
     * Incremented by each completed update so observers can tell the promos changed.
     */
    public int             version = 0;

    /**
     * Always declines, so this callback takes no links.
     */
    public final boolean canHandle(String url)
    {
        return false;
    }

    /**
     * Parses the current promos file; the result may be null, which collectKeys treats as no keys.
     */
    public final MediaNode readPromos ()
    {
        String path = getPromosPath();
        FileSource src = new FileSource();
        return src.parseFile(path);
    }

    /**
     * Returns at once if an update is already running. The flag is claimed under the lock so two
     * callers cannot both start a download. The timeout defaults to 30000 ms when the config has
     * none.
     */
    public final void startUpdate()
    {
        synchronized(this) {
            if (updating) return;

            updating = true;
        }

        String url = AppConfig.getInstance().getValue("server.promotions");

        String temp = getTempPromosPath();

        long timeout =
            AppConfig.getInstance().getInt("max.page.timeout", 30000);
        loader = new DownloadTask2(url, temp, -1L);
        loader.addListener(this);
        loader.setTimeout(timeout);
        ConnectionManager.getInstance().notifyDownloadQueued(loader);
    }

    private String getPromosPath()
    {
        if (promosPath == null) {
            promosPath = FileNameUtils.normalize(new StringBuffer()
                    .append(StoragePaths.getCacheDir())
                    .append("promos.xml")
                    .toString());
        }
        return promosPath;
    }

    private String getTempPromosPath()
    {
        if (tempPromosPath == null) {
            tempPromosPath = FileNameUtils.normalize(new StringBuffer()
                    .append(StoragePaths.getCacheDir())
                    .append("promos_temp.xml")
                    .toString());
        }
        return tempPromosPath;
    }

    public final void onProgress(long x, long y)
    {
    }

    public final void onMessage(String msg) {}

    /**
     * Status 5 with a WBXML content type is processed; status 5 with another type deletes the temp
     * file and ends the update; status 6 ends it too. Any other status leaves the update running.
     */
    public final void onEvent(DownloadTask2 dt)
    {
        boolean needScheduleRetry = false;

        switch (dt.status) {
            case 5: {
                if (dt.contentType.startsWith("application/vnd.wap.wbxml")) {
                    processDownloaded(dt.targetPath);
                } else {
                    try {
                        FileManager.deleteFile(dt.targetPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    needScheduleRetry = true;
                }
                break;
            }
            case 6: {
                needScheduleRetry = true;
                break;
            }
        }

        if (needScheduleRetry) {
            synchronized(this) {
                loader = null;
                this.updating = false;
            }
            return ;
        }
    }

    /**
     * An unparsable download deletes the temp file and ends the update. Otherwise each new key not
     * in the current document is requested uncached and never-expiring. Example: current {a, b}
     * and new {b, c, d} give common {b} and pendingCount 2. With nothing new, finishUpdate runs at
     * once.
     */
    private void processDownloaded (String path)
    {
        CacheManager cacheManager = CacheManager.getInstance();
        ConnectionManager connManager = ConnectionManager.getInstance();

        currentPromos = readPromos();

        FileSource source = new FileSource();
        newPromos = source.parseFile(path);

        if (newPromos == null) {
            try {
                FileSystem.deleteFile(path);
            } catch (Exception e) {
                e.printStackTrace();
            }

            currentPromos = null;
            loader = null;
            updating = false;
            return;
        }

        Hashtable currentKeys = collectKeys(currentPromos);
        Hashtable newKeys = collectKeys(newPromos);

        commonKeys = new Hashtable();
        Enumeration en = newKeys.keys();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            // Each table maps a key to itself, so Hashtable.contains, which tests values, acts as
            // a key lookup here.
            if (currentKeys.contains(key)) {
                commonKeys.put(key, key);
            }
        }

        pendingCount = 0;
        en = newKeys.keys();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            if (!commonKeys.contains(key)) {
                pendingCount++;
            }
        }

        if (pendingCount > 0) {
            Hashtable common = commonKeys;
            en = newKeys.keys();
            while (en.hasMoreElements()) {
                String key = (String)en.nextElement();
                if (!common.contains(key)) {
                    ConnectionRequest request = new ConnectionRequest(key,
                        this, cacheManager, 7,
                        null);
                    request.setRequestType(1);
                    request.setCacheable(false);
                    request.setNeverExpire(true);
                    connManager.requestResource(request);
                }
            }
        } else {
            finishUpdate();
        }
    }

    /**
     * Collects the string attribute 44 of each child in the containers of type 20000 and 20001,
     * skipping empty values; a null node yields an empty table.
     */
    private static Hashtable collectKeys (MediaNode e)
    {

        Hashtable keys = new Hashtable();
        if (e == null) {
            return keys;
        }

        MediaNode container = e.findChildByType(20000);

        if (container != null) {
            int count = container.childCount();
            for (int i = 0; i < count; i++) {
                MediaNode child = container.childAt(i);
                String key = child.getString(44);

                if (Utils.isNonEmpty(key)) {
                    keys.put(key, key);
                }
            }
        }

        container = e.findChildByType(20001);
        if (container != null) {
            int count = container.childCount();
            for (int i = 0; i < count; i++) {
                MediaNode child = container.childAt(i);
                String key = child.getString(44);

                if (Utils.isNonEmpty(key)) {
                    keys.put(key, key);
                }
            }
        }

        return keys;
    }

    /**
     * Reads and discards up to size bytes in 1024-byte blocks, stopping early at end of stream; a
     * size of -1 or 0 reads nothing, and read errors are ignored.
     */
    private static void drain (InputStream in, long size)
    {
        try {
            int bytesRead,
                totalBytes = 0,
                blockSize = 1024;
            byte[] buffer = new byte[blockSize];

            while (totalBytes < size) {
                bytesRead = in.read(buffer);
                if (bytesRead == -1) break;
                totalBytes += bytesRead;
            }
        } catch (IOException ex) { }
    }

    /**
     * Only the count matters; the body is drained and the last completion, success or failure,
     * finishes the update.
     */
    public final void onDownloaded(ConnectionRequest request,
                                   InputStream rs,
                                   long contentLength)
    {
        drain(rs, contentLength);
        synchronized(this) {
            pendingCount--;
            if (pendingCount == 0 ) finishUpdate();
        }
    }

    public final void onFailed(ConnectionRequest request, Exception ex)
    {
        synchronized(this) {
            pendingCount--;
            if (pendingCount == 0 ) finishUpdate();
        }
    }

    /**
     * Evicts cache entries for keys only the old document had; with common {b} and current {a, b},
     * only a is removed. It then replaces promos.xml with the temp file, clears the working state,
     * bumps version and releases the updating flag.
     */
    private void finishUpdate()
    {
        CacheManager cacheManager = CacheManager.getInstance();
        Hashtable currentKeys = collectKeys(currentPromos);

        Enumeration en = currentKeys.keys();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            if (!commonKeys.contains(key)) {
                try {
                    cacheManager.remove(key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            String path = getPromosPath();
            String temp = getTempPromosPath();
            FileSystem.deleteFile(path);
            // renameFile receives the bare target name, so the temp file keeps its cache
            // directory.
            FileSystem.renameFile(temp, "promos.xml");
        } catch (Exception e) {
            e.printStackTrace();
        }

        currentPromos = null;
        newPromos = null;

        loader = null;

        commonKeys = null;

        ++version;

        updating = false;
    }

    /**
     * Reports whether a downloaded temp file is present.
     */
    public final boolean hasPromosFile()
    {
        String path = getTempPromosPath();
        return FileSystem.fileExists(path);
    }

    /**
     * Compares the current promos with the temp file and evicts from the cache each key found only
     * in the temp file, then deletes the temp file; promos.xml itself is not touched.
     */
    public final void applyUpdate()
    {
        CacheManager cacheManager = null;
        try {
            cacheManager = CacheManager.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        MediaNode currentPromos = readPromos();

        FileSource source = new FileSource();

        String path = getTempPromosPath();
        MediaNode newPromos = source.parseFile(path);

        Hashtable currentKeys = collectKeys(currentPromos);
        Hashtable newKeys = collectKeys(newPromos);

        Hashtable commonKeys = new Hashtable();
        Enumeration en = currentKeys.keys();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            if (newKeys.contains(key)) {
                commonKeys.put(key, key);
            }
        }

        en = newKeys.keys();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            if (!commonKeys.contains(key)) {
                cacheManager.remove(key);
            }
        }

        try {
            FileSystem.deleteFile(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
