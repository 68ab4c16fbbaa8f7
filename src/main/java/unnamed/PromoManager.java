/*
 * Keeps a cached promotions list up to date with a server. fetch downloads the list to a temp
 * file. If the body is WBXML, processResponse compares its resource URLs with those in promos.xml
 * and requests each new one. Once every request has completed or failed, commitPromos passes URLs
 * no longer listed to the response cache's onStored and replaces promos.xml with the temp file.
 * The loading flag, set under this object's monitor, allows one fetch at a time, and generation
 * grows with each commit. cleanup deals with a leftover temp file.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PromoManager implements LoadListener, DownloadListener {

    public final ContentNode loadCurrent() {
        final String promosPath = this.getPromosPath();
        final FileConfigLoader loader = new FileConfigLoader();
        return loader.load(promosPath);
    }
    
    /**
     * loading is checked and set under the monitor so two callers cannot both start. It is cleared
     * when the fetch ends: on status 5, a non-WBXML body, an unparsable list or a commit.
     */
    private void startFetch(final String promosUrl) {
        synchronized (this) {
            if (this.loading) {
                return;
            }
            this.loading = true;
        }
        final String tempPath = this.getTempPath();
        final Settings settings = Settings.getInstance();
        // Timeout in milliseconds from max.page.timeout, 30000 when unset.
        final long timeout = settings.getInt("max.page.timeout", 30000);
        this.pageLoader = new DownloadTask3(promosUrl, this, tempPath, false);
        this.pageLoader.setTimeoutMillis(timeout);
        final ConnectionManager connectionManager = (ConnectionManager)ObjectCache.get(1);
        connectionManager.enqueue(this.pageLoader);
    }
    
    public final void fetch() {
        this.startFetch(Settings.getInstance().getValue("server.promotions"));
    }
    
    /**
     * Built once from the cache directory and reused, as is the temp path below.
     */
    private String getPromosPath() {
        if (this.promosPath == null) {
            this.promosPath = new StringBuffer().append(StorageManager.getCachePath()).append("promos.xml").toString();
        }
        return this.promosPath;
    }
    
    private String getTempPath() {
        if (this.tempPath == null) {
            this.tempPath = new StringBuffer().append(StorageManager.getCachePath()).append("promos_temp.xml").toString();
        }
        return this.tempPath;
    }
    
    public final void onTime(final long n) {
    }
    
    /**
     * Status 4 with a WBXML body keeps the fetch open until processResponse or commitPromos closes
     * it. Statuses other than 4 and 5 change nothing.
     */
    public final void onResult(final DownloadTask3 task, final int status) {
        boolean done = false;
        switch (status) {
            case 4: {
                // Only a WBXML body is processed. Any other type is deleted and ends the fetch.
                if (task.contentType.startsWith("application/vnd.wap.wbxml")) {
                    this.processResponse(task.finalPath);
                    break;
                }
                try {
                    FileManager.deleteFile(task.finalPath);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                done = true;
                break;
            }
            case 5: {
                done = true;
                break;
            }
        }
        if (done) {
            synchronized (this) {
                this.pageLoader = null;
                this.loading = false;
            }
        }
    }
    
    public final boolean onStream(final String s, final InputStream inputStream) {
        return true;
    }
    
    public final void onError(final Exception ex) {
    }
    
    private void processResponse(final String path) {
        final ResponseCache loader = (ResponseCache)ObjectCache.get(3);
        final ConnectionManager connectionManager = (ConnectionManager)ObjectCache.get(1);
        this.currentPromos = this.loadCurrent();
        this.fetchedPromos = new FileConfigLoader().load(path);
        // An unparsable temp list is deleted and ends the fetch without touching promos.xml.
        if (this.fetchedPromos == null) {
            try {
                FileManager.deleteFile(path);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            this.currentPromos = null;
            this.pageLoader = null;
            this.loading = false;
            return;
        }
        // Each table maps a URL to itself, so Hashtable.contains, which checks values, works as a
        // key lookup.
        final Hashtable currentKeys = collectKeys(this.currentPromos);
        final Hashtable fetchedKeys = collectKeys(this.fetchedPromos);
        this.matchedKeys = new Hashtable();
        final Enumeration<String> toMatch = fetchedKeys.keys();
        while (toMatch.hasMoreElements()) {
            final String key = toMatch.nextElement();
            if (currentKeys.contains(key)) {
                this.matchedKeys.put(key, key);
            }
        }
        // pendingCount is set in full before any request is enqueued, so an early callback cannot
        // reach zero too soon. With current {a, b} and fetched {b, c, d}, matched is {b}, c and d
        // are requested, and after both finish, a goes to onStored.
        this.pendingCount = 0;
        final Enumeration<String> toCount = fetchedKeys.keys();
        while (toCount.hasMoreElements()) {
            final String key = toCount.nextElement();
            if (!this.matchedKeys.contains(key)) {
                ++this.pendingCount;
            }
        }
        if (this.pendingCount > 0) {
            final Hashtable matched = this.matchedKeys;
            final Enumeration<String> toLoad = fetchedKeys.keys();
            while (toLoad.hasMoreElements()) {
                final String key = toLoad.nextElement();
                if (!matched.contains(key)) {
                    final ResourceRequest request = new ResourceRequest(key, this, loader, 7, null);
                    request.setPriority(1);
                    request.setCacheEnabled(false);
                    request.setNeverExpire(true);
                    connectionManager.enqueue(request);
                }
            }
        }
        else {
            this.commitPromos();
        }
    }
    
    /**
     * Collects field-44 URLs from the children of the first child of type 20000 and of type 20001;
     * duplicates collapse and a null node gives an empty table.
     */
    private static Hashtable collectKeys(final ContentNode dataNode) {
        final Hashtable keys = new Hashtable();
        if (dataNode == null) {
            return keys;
        }
        final ContentNode firstContainer = dataNode.findChildByType(20000);
        if (firstContainer != null) {
            for (int count = firstContainer.childCount(), i = 0; i < count; ++i) {
                final ContentNode entry = firstContainer.getChild(i);
                final String url = entry.getString(44);
                if (StringUtil.isNotEmpty(url)) {
                    keys.put(url, url);
                }
            }
        }
        final ContentNode secondContainer = dataNode.findChildByType(20001);
        if (secondContainer != null) {
            for (int count = secondContainer.childCount(), j = 0; j < count; ++j) {
                final ContentNode entry = secondContainer.getChild(j);
                final String url = entry.getString(44);
                if (StringUtil.isNotEmpty(url)) {
                    keys.put(url, url);
                }
            }
        }
        return keys;
    }
    
    public final boolean hasTempFile() {
        final String tempPath = this.getTempPath();
        return FileManager.exists(tempPath);
    }
    
    /**
     * Reads and discards up to n bytes in 1 KB chunks, stopping at end of stream. An IOException
     * ends it quietly, and n of 0 or less reads nothing.
     */
    private static void drainStream(final InputStream inputStream, long n) {
        try {
            final byte[] buf = new byte[1024];
            int total = 0;
            while (total < n) {
                final int read = inputStream.read(buf);
                if (read == -1) {
                    break;
                }
                total += read;
            }
        }
        catch (IOException ex) {}
    }
    
    /**
     * The body is only consumed here. The decrement and the zero check share the monitor with
     * onFailure, so exactly one callback sees zero.
     */
    public final void onComplete(final ResourceRequest resourceLoader, final InputStream inputStream, final long length) {
        drainStream(inputStream, length);
        synchronized (this) {
            --this.pendingCount;
            if (this.pendingCount == 0) {
                this.commitPromos();
            }
        }
    }
    
    public final void onFailure(final ResourceRequest resourceLoader, final Exception ex) {
        synchronized (this) {
            --this.pendingCount;
            if (this.pendingCount == 0) {
                this.commitPromos();
            }
        }
    }
    
    /**
     * Runs under the monitor from the callbacks, or without it from processResponse when nothing
     * was new. Each onStored failure is printed and skipped. promos.xml is then deleted and the
     * temp file renamed to promos.xml.
     */
    private void commitPromos() {
        final ResponseCache loader = (ResponseCache)ObjectCache.get(3);
        final Hashtable currentKeys = collectKeys(this.currentPromos);
        final Enumeration<String> toEvict = currentKeys.keys();
        while (toEvict.hasMoreElements()) {
            final String key = toEvict.nextElement();
            if (!this.matchedKeys.contains(key)) {
                try {
                    loader.onStored(key);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        try {
            final String promosPath = this.getPromosPath();
            final String tempPath = this.getTempPath();
            FileManager.deleteFile(promosPath);
            FileUtil.renameFile(tempPath, "promos.xml");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.currentPromos = null;
        this.fetchedPromos = null;
        this.pageLoader = null;
        this.matchedKeys = null;
        // Lets holders of an older value notice that promos.xml changed.
        ++this.generation;
        this.loading = false;
    }
    
    /**
     * Without a ResponseCache it returns at once and leaves the temp file. URLs in the temp list
     * that promos.xml does not share go to onStored, and then the temp file is deleted.
     */
    public final void cleanup() {
        ResponseCache loader = null;
        try {
            loader = (ResponseCache)ObjectCache.get(3);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        final ContentNode current = this.loadCurrent();
        final FileConfigLoader reader = new FileConfigLoader();
        final String tempPath = this.getTempPath();
        final ContentNode temp = reader.load(tempPath);
        final Hashtable currentKeys = collectKeys(current);
        final Hashtable tempKeys = collectKeys(temp);
        final Hashtable<String, String> kept = new Hashtable<String, String>();
        final Enumeration<String> toMatch = currentKeys.keys();
        while (toMatch.hasMoreElements()) {
            final String key = toMatch.nextElement();
            if (tempKeys.contains(key)) {
                kept.put(key, key);
            }
        }
        final Enumeration<String> toEvict = tempKeys.keys();
        while (toEvict.hasMoreElements()) {
            final String key = toEvict.nextElement();
            if (!kept.contains(key)) {
                loader.onStored(key);
            }
        }
        try {
            FileManager.deleteFile(tempPath);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Incremented by every commit.
     */
    public int generation;
    private ContentNode currentPromos;
    private ContentNode fetchedPromos;
    private DownloadTask3 pageLoader;
    private boolean loading;
    private int pendingCount;
    private Hashtable matchedKeys;
    private String promosPath;
    private String tempPath;
}
