/*
 * Keeps a locally cached promotions list in step with the server. startUpdate downloads the list
 * named by the server.promotions setting into a temp file. When onResult reports a wbxml response,
 * processDownload compares its record keys with the current list, requests each new key and counts
 * the requests. Each completion or failure lowers that count, and at zero finishUpdate calls
 * onStored for dropped keys and puts the temp file in place as promos.xml. The updating flag
 * allows one update at a time, and updateCount counts finished ones.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PromoLoader implements LoadListener, DownloadListener
{
    private static PromoLoader instance;
    private DownloadTask3 promoRequest;
    private String promosPath;
    private String tempPromosPath;
    private TrackInfo2 currentPromos;
    private TrackInfo2 downloadedPromos;
    /**
     * Keys present in both the current and the downloaded list; exists only during an update.
     */
    private Hashtable retainedKeys;
    /**
     * Outstanding key requests; lowered under the lock in onComplete and onFailure.
     */
    private int pendingDownloads;
    public int updateCount = 0;
    private boolean updating;

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized PromoLoader getInstance()
    {
        if (instance == null)
        {
            instance = new PromoLoader();
        }
        return instance;
    }

    private PromoLoader()
    {
    }

    public final TrackInfo2 readCurrentPromos()
    {
        String s = getPromosPath();
        MetadataLoader loader;
        loader = new MetadataLoader();
        return loader.load(s);
    }

    private void fetchPromos(String url) {
        // Check and set under one lock, so a call made while an update runs returns at once.
        synchronized (this) {
            if (updating) return;
            updating = true;
        }

        String tempPath = getTempPromosPath();
        // Timeout comes from configuration and defaults to 30000 ms.
        long timeout = AppConfig.getInstance().getInt("max.page.timeout", 30000);

        promoRequest = new DownloadTask3(url, this, tempPath, false);
        promoRequest.setTimeoutMillis(timeout);

        ConnectionManager connections;
        connections = (ConnectionManager) ObjectCache.get(1);
        connections.enqueue(promoRequest);
    }

    public final void startUpdate() {
        AppConfig settings = AppConfig.getInstance();
        String url = settings.get("server.promotions");
        fetchPromos(url);
    }

    private String getPromosPath()
    {
        if (promosPath == null)
        {
            // Both paths are built once under the cache root.
            promosPath = new StringBuffer().append(StorageLocator.getCacheRoot()).append("promos.xml").toString();
        }
        return promosPath;
    }

    private String getTempPromosPath()
    {
        if (tempPromosPath == null)
        {
            tempPromosPath = new StringBuffer().append(StorageLocator.getCacheRoot()).append("promos_temp.xml").toString();
        }
        return tempPromosPath;
    }

    public final void onTime(long time) {
    }

    public final void onResult(DownloadTask3 task, int result) {
        boolean fail = false;
        switch (result) {
            // Code 4 with a wbxml content type is processed; any other type has its file deleted
            // and counts as a failure.
            case 4:
                if (task.contentType.startsWith("application/vnd.wap.wbxml"))
                    processDownload(task.finalPath);
                else {
                    try {
                        FileManager.deleteFile(task.finalPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    fail = true;
                }
                break;
            case 5:
                fail = true;
                break;
            // Any other code returns without changing the update state.
            default:
                return;
        }
        // Clearing the flag lets a later startUpdate run.
        if (fail) {
            synchronized (this) {
                promoRequest = null;
                updating = false;
            }
        }
    }

    public final boolean onStream(String url, InputStream stream) {
        return true;
    }

    public final void onError(Exception e) {
    }

    private void processDownload(String url) {
        ResponseCache responseCache = (ResponseCache) ObjectCache.get(3);
        ConnectionManager connections = (ConnectionManager) ObjectCache.get(1);
        // Read before the comparison and kept for finishUpdate.
        currentPromos = readCurrentPromos();
        MetadataLoader loader = new MetadataLoader();
        downloadedPromos = loader.load(url);
        // An unparsable download is deleted and the update ends, leaving promos.xml untouched.
        if (downloadedPromos == null) {
            try {
                FileManager.deleteFile(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
            currentPromos = null;
            promoRequest = null;
            updating = false;
            return;
        }
        Hashtable currentKeys = collectKeys(currentPromos);
        Hashtable downloadedKeys = collectKeys(downloadedPromos);
        retainedKeys = new Hashtable();
        Enumeration keys = downloadedKeys.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // Hashtable.contains tests values, which works here because collectKeys stores each
            // key as its own value.
            if (currentKeys.contains(key))
                retainedKeys.put(key, key);
        }
        // The full count is taken before any request is queued, so an early completion cannot
        // reach zero while others are still being queued.
        pendingDownloads = 0;
        keys = downloadedKeys.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (!retainedKeys.contains(key))
                pendingDownloads++;
        }
        if (pendingDownloads > 0) {
            Hashtable retained = retainedKeys;
            keys = downloadedKeys.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                if (!retained.contains(key)) {
                    // Each new key is requested as a resource URL at priority 1, with caching off
                    // and marked never to expire.
                    ResourceRequest request = new ResourceRequest(key, this, responseCache, 8, null);
                    request.setPriority(1);
                    request.setCacheEnabled(false);
                    request.setNeverExpire(true);
                    connections.enqueue(request);
                }
            }
        } else {
            // With nothing new to fetch, the update finishes at once.
            finishUpdate();
        }
    }

    // Gathers the non-empty keys of both record lists, keyed and valued by themselves.
    private static Hashtable collectKeys(TrackInfo2 promos) {
        Hashtable keys = new Hashtable();
        // A null list yields an empty table.
        if (promos == null)
            return keys;
        Vector main = promos.tracks;
        String key;
        if (main != null) {
            int i = main.size();
            for (int j = 0; j < i; j++) {
                Record rec = (Record) main.elementAt(j);
                key = rec.key;
                if (StringUtil.isNotEmpty(key))
                    keys.put(key, key);
            }
        }
        Vector extraMain = promos.extraTracks;
        if (extraMain != null) {
            int i = extraMain.size();
            for (int j = 0; j < i; j++) {
                Record rec = (Record) extraMain.elementAt(j);
                key = rec.key;
                if (StringUtil.isNotEmpty(key))
                    keys.put(key, key);
            }
        }
        return keys;
    }

    /**
     * Reads and discards up to i bytes, stopping early at end of stream; an IOException is
     * swallowed so the caller still lowers the count.
     */
    private static void drainStream(InputStream stream, long i) {
        byte[] buf = null;
        try {
            buf = new byte[1024];
            int j = 0;
            while (j < i) {
                int n = stream.read(buf);
                if (n == -1)
                    return;
                j += n;
            }
        } catch (IOException e) {
        }
    }

    public final void onComplete(ResourceRequest req, InputStream stream, long length) {
        // Each completion lowers the count, so finishUpdate runs when the last request returns.
        drainStream(stream, length);
        synchronized (this) {
            pendingDownloads--;
            if (pendingDownloads == 0)
                finishUpdate();
        }
    }

    public final void onFailure(ResourceRequest req, Exception e) {
        synchronized (this) {
            pendingDownloads--;
            if (pendingDownloads == 0)
                finishUpdate();
        }
    }

    private void finishUpdate() {
        ResponseCache responseCache = (ResponseCache) ObjectCache.get(3);
        Hashtable oldKeys = collectKeys(currentPromos);
        Enumeration keys = oldKeys.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // Keys of the old list missing from the new one go to onStored; a failure on one key
            // is printed and the loop goes on.
            if (!retainedKeys.contains(key))
                try {
                    responseCache.onStored(key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        try {
            String currentPath = getPromosPath();
            String tempPath = getTempPromosPath();
            // Deletes the old list, then renames the temp file to the bare name promos.xml;
            // failures are printed and the state below is still reset.
            FileManager.deleteFile(currentPath);
            FileManager.rename(tempPath, "promos.xml");
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentPromos = null;
        downloadedPromos = null;
        promoRequest = null;
        retainedKeys = null;
        updateCount++;
        updating = false;
    }

    public final boolean hasTempPromos() {
        String tempPath = getTempPromosPath();
        return FileManager.exists(tempPath);
    }

    public final void applyTempPromos() {
        ResponseCache responseCache = null;
        // Without a response cache, nothing is changed.
        try { responseCache = ((ResponseCache) ObjectCache.get(3)); }
        catch (Exception e) { return; }
        TrackInfo2 current = readCurrentPromos();
        MetadataLoader loader = new MetadataLoader();
        String tempPath = getTempPromosPath();
        TrackInfo2 temp = loader.load(tempPath);
        Hashtable currentKeys = collectKeys(current);
        Hashtable tempKeys = collectKeys(temp);
        Hashtable retained = new Hashtable();
        Enumeration keys = currentKeys.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (tempKeys.contains(key))
                retained.put(key, key);
        }
        keys = tempKeys.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // Keys in the temp list but not in the current one go to onStored; promos.xml itself
            // is left as it is.
            if (!retained.contains(key))
                responseCache.onStored(key);
        }
        try {
            FileManager.deleteFile(tempPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void removeAllPromos() {
        // The list is read before its file is deleted, because the keys come from that file.
        TrackInfo2 current = readCurrentPromos();
        String currentPath = getPromosPath();
        try {
            FileManager.deleteFile(currentPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Hashtable currentKeys = collectKeys(current);
        try {
            ResponseCache responseCache = (ResponseCache) ObjectCache.get(3);
            Enumeration keys = currentKeys.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // Every key of the removed list goes to onStored; any exception silently ends the
                // loop.
                responseCache.onStored(key);
            }
        } catch (Exception e) {
        }
    }
}
