/*
 * Loads one resource, over HTTP(S) or from a local file, on a worker thread that onConnect starts,
 * and hands the resulting stream to a DownloadListener. For HTTP, run first asks the ResponseCache
 * for a stored copy. It then connects, reads the expiry, length and type, buffers bodies of
 * unknown length in memory, and lets the cache wrap the stream before notifying. File URLs are
 * overwritten with the post data when there is any and then read back. The setters must be called
 * before run starts. close, disableNotify and run share the closed and notifyOnComplete flags to
 * decide which of them finishes the task with cookieStore.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.file.FileConnection;

public final class ResourceRequest extends HttpRequest implements Runnable
{
    /**
     * Counter behind generateId, incremented under the class lock, so ids run CR0, CR1 and so on
     * without repeats.
     */
    private static long nextId = 0;
    private Thread worker;
    public String url2;
    private byte[] postData = null;
    private int mode = 0;
    public String requestId = null;
    private DownloadListener listener;
    private InputStream inputStream = null;
    public long contentLength = 0;
    private boolean running = false;
    private boolean fromCache;
    private ResponseCache cache = null;
    private long expiryTime;
    private long cachedAt;
    private boolean cacheEnabled;
    private int contentType;
    public String mimeType = null;
    private boolean neverExpire;
    private boolean notifyOnComplete = true;
    private volatile boolean closed = false;

    public ResourceRequest(String url2, DownloadListener listener, ResponseCache cache,
                                   int flags, byte[] postData)
    {
        super(flags);
        this.url2 = url2;
        this.listener = listener;
        this.postData = postData;
        // A request that carries post data never gets a cache.
        if (postData != null) {
            this.cache = null;
        }
        else {
            this.cache = cache;
        }

        // 0: HTTP(S) request, 2: local file
        if (this.url2.startsWith("http:") || this.url2.startsWith("https:")) {
            this.mode = 0;
        }
        else {
            this.mode = 2;
        }

        // Defaults are content type 2 with caching requested; setCacheEnabled turns caching off
        // again for file mode.
        setContentType(2);
        setCacheEnabled(true);
        requestId = generateId();
    }

    private static synchronized String generateId() {
        return new StringBuffer().append("CR").append(Long.toString(nextId++)).toString();
    }

    /**
     * Like the other setters, this throws IllegalStateException once run has started.
     */
    public final void setNeverExpire(boolean neverExpire) {
        if (running) {
            throw new IllegalStateException();
        }
        this.neverExpire = neverExpire;
    }

    /**
     * With notification off, run leaves releasing resources and finishing the task to close. It
     * has no effect after close.
     */
    public final synchronized void disableNotify() {
        if (!closed) {
            notifyOnComplete = false;
        }
    }

    public final void setCacheEnabled(boolean cacheEnabled) {
        if (running) {
            throw new IllegalStateException();
        }

        // Only HTTP mode can cache; a file URL ends with cacheEnabled false whatever is passed.
        if (mode == 0) {
            this.cacheEnabled = cacheEnabled;
        }
        else {
            this.cacheEnabled = false;
        }
    }

    public final boolean shouldKeepAlive() {
        return this.cacheEnabled;
    }

    public final void setContentType(int contentType) {
        if (running) {
            throw new IllegalStateException();
        }

        // Accepted codes are 1, 2, 5, 7 and 8. prepareRequest maps 5, 7 and 8 to POST content
        // types, and computeExpiry treats 1 specially.
        switch (contentType) {
            case 1:
            case 2:
            case 5:
            case 7:
            case 8:
                this.contentType = contentType;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public final int getReadLimit() {
        return this.contentType;
    }

    /**
     * Only the first call does anything. If notification was disabled before, run skips finishing
     * the task, so close finishes it here and clears running.
     */
    public final void close() {
        boolean notify;

        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            notify = notifyOnComplete;
        }

        releaseResources();

        if (!notify) {
            cookieStore.finishTask(this);
            running = false;
        }
    }

    public final boolean isInterrupted() {
        return closed;
    }

    /**
     * Interrupts the worker unless called from the worker itself, ignoring any error, then closes
     * the stream and the connection.
     */
    private void releaseResources() {
        // Terminate worker thread
        try {
            if (worker != null) {
                if (Thread.currentThread() != worker) {
                    worker.interrupt();
                }
            }
        }
        catch (Throwable ignored) {
        }

        FileUtil.closeInput(inputStream);
        FileUtil.closeQuietly(connection);
    }

    public final String getProxyUrl() {
        return requestId;
    }

    /**
     * With a cache entry, the request is answered from the entry's data and version, and the task
     * is finished without any network call. With no cache or no entry, it returns false.
     */
    public final boolean shouldRetry(boolean allowExpired) {
        if (cache == null) {
            return false;
        }

        VersionedBlob ce;
        if ((ce = cache.findEntry(url2, allowExpired, neverExpire)) != null) {
            deliverCached(new ByteArrayInputStream(ce.data), ce.data.length, ce.version);

            if (cookieStore != null) {
                cookieStore.finishTask(this);
            }
            return true;
        }
        return false;
    }

    public final void onConnect() {
        worker = new Thread(this, requestId);
        worker.start();
    }

    public final void onException(Exception e) {
        notifyError(e);
    }

    /**
     * Marks the result as coming from the cache, so isPersistent is true and getCacheTimestamp
     * returns the given time instead of now.
     */
    public final void deliverCached(InputStream stream, long length, long cachedAt) {
        fromCache = true;
        this.cachedAt = cachedAt;
        notifyLoaded(stream, length);
    }

    private void notifyError(Exception e) {
        if (listener == null) {
            return;
        }

        try {
            listener.onFailure(this, e);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * A request closed before delivery reports an InterruptedIOException instead of completing.
     * Listener exceptions are swallowed, and markActive(1) and markInactive(1) surround the
     * callback.
     */
    private void notifyLoaded(InputStream stream, long length) {
        if (isInterrupted()) {
            notifyError(new InterruptedIOException("notifyReqDone:Request Cancelled"));
            return;
        }

        if (listener == null) {
            return;
        }

        try {
            markActive(1);
            listener.onComplete(this, stream, length);
        }
        catch (Exception ignored) {
        }
        markInactive(1);
    }

    /**
     * A ConnectionNotFoundException maps to error code 1. Any other throwable maps to code 2 with
     * its message, or its toString when the message is null.
     */
    public final void run() {
        ErrorCodeException failure = null;
        running = true;
        try {
            switch (mode) {
                case 0:
                    loadHttp();
                    break;
                case 2:
                    loadFile();
                    break;
            }
        }
        catch (Throwable e) {
            if (e instanceof ConnectionNotFoundException) {
                failure = new ErrorCodeException(1);
            }
            else {
                String msg;
                if ((msg = e.getMessage()) == null) {
                    msg = e.toString();
                }
                failure = new ErrorCodeException(2, msg);
            }
        }

        // Resources are released here only while notification is on; otherwise close releases
        // them.
        boolean close;
        if (close = notifyOnComplete) {
            releaseResources();
            running = false;
        }

        // A failure removes the task. Success finishes the task only when the release above ran.
        if (failure != null) {
            notifyError(failure);
            this.cookieStore.removeTask(this);
        }
        else if (close) {
            this.cookieStore.finishTask(this);
        }

        worker = null;
    }

    /**
     * The first cache lookup passes false, and the fallback after a failed connection passes true.
     * A hit in either case returns without further work.
     */
    private void loadHttp() throws Exception {
        // check cache
        if (cache != null) {
            if (cache.load(url2, this, false, neverExpire)) {
                return;
            }
        }

        HttpConnection h;
        try {
            if (isInterrupted()) {
                throw new InterruptedException("doHttpRequest.cancelled");
            }

            // Making the connection
            h = fetch(FileTypes.resolvePath(url2, null));
            connection = h;
            // Any status other than 200 closes the connection and throws, which sends control to
            // the cache fallback below.
            if (h.getResponseCode() != HttpConnection.HTTP_OK) {
                h.close();
                throw new IOException("badHTTP Response Code");
            }

            // Extract expiry time
            this.expiryTime = computeExpiry(h);

            connection = h;

            // Getting the input stream
            inputStream = ((InputConnection) h).openInputStream();

            // Getting the actual data length
            contentLength = ((ContentConnection) h).getLength();

            // Get attributes
            this.mimeType = ((ContentConnection) h).getType();
        }
        catch (Exception e) {
            if (cache != null) {
                if (cache.load(url2, this, true, neverExpire)) {
                    return;
                }
            }
            throw e;
        }

        // A length of -1 means the server gave none, so the whole body is read into memory and
        // contentLength becomes the real byte count.
        if (contentLength == -1) {
            inputStream = bufferStream(inputStream);
        }

        // wrap transform stream
        if (cache != null) {
            inputStream = cache.wrapStream(inputStream, this, url2, contentLength, expiryTime);
        }

        notifyLoaded(inputStream, contentLength);
    }

    /**
     * An existing file is truncated before the post data is written, so old bytes cannot remain. A
     * write error is ignored, and the file is still read back.
     */
    private void loadFile() throws Exception {
        FileConnection f = null;

        // read only, or read-write when there is data to store
        int openMode = Connector.READ;
        if (postData != null) {
            openMode = Connector.READ_WRITE;
        }

        f = FileUtil.openConnection(url2, openMode);

        if (postData != null) {
            OutputStream os = null;
            try {
                if (!f.exists()) {
                    f.create();
                }
                else {
                    f.truncate(0);
                }
                os = f.openOutputStream();
                os.write(postData);
            }
            catch (IOException ignored) {
            }
            FileUtil.closeOutput(os);
        }
        this.connection = f;
        inputStream = f.openDataInputStream();
        contentLength = f.fileSize();
        notifyLoaded(inputStream, contentLength);
    }

    /**
     * Copies the stream into memory 1024 bytes at a time while counting contentLength; for
     * example, 2500 bytes take reads of 1024, 1024 and 452. On error both streams are closed, and
     * the exception is rethrown after markInactive(1).
     */
    private InputStream bufferStream(InputStream stream) throws Exception {
        Exception failure = null;
        InputStream iStrm = null;
        InputStream ret = null;
        OutputStream tempStream = null;
        byte[] data = new byte[1024];
        int read = 0;

        try {
            if (isInterrupted()) {
                throw new InterruptedIOException("downloadToTemp:Request cancelled");
            }

            markActive(1);

            iStrm = stream;
            tempStream = new ByteArrayOutputStream();

            contentLength = 0;
            while ((read = iStrm.read(data)) != -1) {
                tempStream.write(data, 0, read);
                contentLength += read;
            }

            byte[] res = ((ByteArrayOutputStream) tempStream).toByteArray();
            ret = new ByteArrayInputStream(res);

            tempStream.close();
            tempStream = null;

            // close original stream
            iStrm.close();
        }
        catch (Exception e) {
            FileUtil.closeOutput(tempStream);
            FileUtil.closeInput(iStrm);
            failure = e;
        }

        markInactive(1);

        if (failure != null) {
            throw failure;
        }
        return ret;
    }

    /**
     * Uses the server's expiration unless the content type is 1 with cache.images on (default
     * true), or neverExpire is set; either case gives Long.MAX_VALUE.
     */
    private long computeExpiry(HttpConnection connection) throws IOException {
        long expiry = connection.getExpiration();

        AppConfig config = AppConfig.getInstance();
        boolean cacheImages = config.getBoolean("cache.images", true);

        if ((contentType == 1 && cacheImages) || neverExpire) {
            expiry = Long.MAX_VALUE;
        }

        return expiry;
    }

    /**
     * Headers and cookies are applied first. With post data, the method is POST, the Content-Type
     * comes from the code (5 form-encoded, 7 WBXML, 8 XML, anything else plain text) and the body
     * is written; otherwise the method is GET.
     */
    public final void prepareRequest(HttpConnection h) throws IOException {
        headers.applyHeaders(h);

        writeCookies(h);

        byte[] dt;
        if ((dt = postData) != null) {
            OutputStream oStrm = null;

            String contentType = null;

            switch (this.contentType) {
                case 5:
                    contentType = "application/x-www-form-urlencoded";
                    break;
                case 7:
                    contentType = "application/vnd.wap.wbxml";
                    break;
                case 8:
                    contentType = "text/xml";
                    break;
                default:
                    contentType = "text/plain";
            }

            h.setRequestProperty("Content-Type", contentType);

            // Posting the data if it exists
            h.setRequestMethod("POST");
            // On a write failure the output stream is closed before the exception is rethrown; a
            // null stream is reported as an IOException.
            if ((oStrm = ((OutputConnection) h).openOutputStream()) != null) {
                try {
                    oStrm.write(dt);
                }
                catch (IOException e) {
                    FileUtil.closeOutput(oStrm);
                    throw e;
                }
            }
            else {
                throw new IOException("os=null");
            }
            oStrm.close();
        }
        else {
            h.setRequestMethod("GET");
        }
    }

    public final boolean isPersistent() {
        return this.fromCache;
    }

    /**
     * True only when a cache is attached and the computed expiry is positive.
     */
    public final boolean hasCacheExpiry() {
        if ((this.cache != null) && (this.expiryTime > 0)) {
            return true;
        }
        return false;
    }

    public final long getCacheTimestamp() {
        if (fromCache) {
            return cachedAt;
        }
        return System.currentTimeMillis();
    }

    /**
     * Returns the mode: 0 for HTTP, 2 for files.
     */
    public final int getMaxRetries() {
        return this.mode;
    }

    /**
     * Reports error code 19998 to the listener and then finishes the task.
     */
    public final void onFinish() {
        notifyError(new ErrorCodeException(19998));
        if (cookieStore != null) {
            cookieStore.finishTask(this);
        }
    }

    /**
     * The header is set only when StringUtil.isNotEmpty accepts the url.
     */
    public final void setReferer(String url) {
        if (StringUtil.isNotEmpty(url)) {
            headers.put("Referer", url);
        }
    }
}
