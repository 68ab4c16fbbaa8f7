/*
 * Downloads one URL into a file on a worker thread. The data goes into a side file with a .part
 * suffix, which is renamed or copied onto the final path once the transfer loop ends. run moves a
 * state number forward through setState, and setState reports each change to the listener through
 * onResult: 1 on start, 2 once the part file is ready, then 3 on cancel, 4 on success or 5 on
 * error. transfer loops over HTTP requests and sends Range headers, either to resume after a short
 * body or, when download.chunked is on, to fetch 300000-byte slices. In partial mode the part file
 * starts with a 100-byte header, which is stripped when the data is copied to the final path.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public final class DownloadTask3 extends HttpRequest implements Runnable {
    /**
     * Set from each response's type and handed to the listener's onStream check.
     */
    public String contentType = "";
    private String url3;
    private LoadListener listener = null;
    public String finalPath;
    public String requestId;
    private String partPath;
    private long totalLength;
    /**
     * close writes this flag on another thread, and the worker polls it between steps, so it is
     * volatile.
     */
    public volatile boolean cancelled = false;
    /**
     * When true, the part file keeps a 100-byte header before the data, so data offsets are the
     * file size minus 100.
     */
    public boolean partial = false;
    private boolean resume = false;
    /**
     * Stays false until setKeepFiles(false) is called, and only then does a cancel remove the part
     * and final files.
     */
    private boolean deleteOnCancel;
    private static long idCounter = 0L;
    /**
     * 0 until run starts; the other values are listed at setState.
     */
    private int state = 0;
    /**
     * Starts at 0, so the first unforced progress report always passes the one-second throttle.
     */
    private long lastReportTime;
    private Thread worker;
    private InputStream input;
    private FileConnection partFile = null;
    private OutputStream output;
    private byte[] buffer;
    /**
     * Count of data bytes already in the part file, not counting the header; each Range request
     * starts here.
     */
    private long resumeOffset = 0L;

    public DownloadTask3(String url, LoadListener listener, String filePath, boolean resume) {
        super(10);
        this.url3 = url;
        this.listener = listener;
        this.finalPath = PathUtil.toFileUrl(filePath);
        this.partPath = partPathOf(this.finalPath);
        this.totalLength = 0L;
        this.resume = resume;
        this.requestId = nextRequestId();
    }

    public static String partPathOf(String finalPath) {
        return finalPath + ".part";
    }

    /**
     * Synchronized so that tasks built on different threads never share an id; ids run DR0, DR1,
     * and so on.
     */
    private static synchronized String nextRequestId() {
        StringBuffer buf = new StringBuffer().append("DR").append(Long.toString(idCounter++));
        return buf.toString();
    }

    /**
     * Meant to run once, on the worker started by onConnect. A second run throws, and since that
     * exception is caught like any other, it goes to onError and ends in state 5.
     */
    public final void run() {
        Exception error = null;
        try {
            if (this.state != 0) {
                throw new IllegalStateException("Illegal attempt to restart a download request");
            }
            setState(1);
            // A cancel that arrives before transfer returns here at once; nothing has been opened
            // yet.
            if (this.cancelled) {
                return;
            }
            transfer(this.resume);
        } catch (Exception e) {
            error = e;
        }
        // Releases the connection and files before listeners hear the final state.
        closeStreams();
        // A cancel takes precedence over an error: an exception raised because close() shut the
        // connection mid-read is not reported.
        if (this.cancelled) {
            setState(3);
        } else if (error != null) {
            reportError(error);
            setState(5);
        } else {
            setState(4);
        }
    }

    private void closeStreams() {
        FileUtil.closeInput(this.input);
        this.input = null;
        FileUtil.closeQuietly(this.connection);
        this.connection = null;
        FileUtil.closeOutput(this.output);
        this.output = null;
        FileUtil.closeQuietly(this.partFile);
        this.partFile = null;
        this.buffer = null;
    }

    private void transfer(boolean resume) throws IOException {
        if (this.cancelled) {
            return;
        }
        // Allocated for each transfer and dropped in closeStreams; copyData reads through it at
        // most 1500 bytes at a time.
        this.buffer = new byte[1500];
        // Any older file at the final path is removed first, so copyAndDelete can later create it
        // afresh.
        FileUtil.deleteAndGetSize(this.finalPath);
        this.partFile = FileUtil.openConnection(this.partPath, Connector.READ_WRITE);
        if (!this.partFile.exists()) {
            this.partFile.create();
        }
        // A partial file shorter than 100 bytes lacks a full header, so it is rebuilt from
        // scratch.
        if (resume && this.partial && this.partFile.fileSize() < 100L) {
            resume = false;
        }
        long outputOffset;
        if (resume) {
            outputOffset = this.partFile.fileSize();
            // Example: a partial part file of 5100 bytes gives outputOffset 5100 and resumeOffset
            // 5000, so the next request asks for bytes=5000-.
            this.resumeOffset = this.partial ? outputOffset - 100L : outputOffset;
            this.totalLength = this.resumeOffset;
        } else {
            this.partFile.truncate(0L);
            this.resumeOffset = 0L;
            this.totalLength = 0L;
            outputOffset = 0L;
        }
        setState(2);
        if (this.cancelled) {
            return;
        }
        this.output = this.partFile.openOutputStream(outputOffset);
        // A fresh partial file gets its header here; a resumed one already has it.
        if (this.partial && !resume) {
            writePadding(this.output);
        }

        long limit = chunkLimit();
        // chunkLimit returns Long.MAX_VALUE unless chunked downloads are configured, so firstPass
        // is true exactly in chunked mode, and it stays true on every pass.
        boolean firstPass = limit < Long.MAX_VALUE;
        if (limit < 1L) {
            throw new HttpErrorException(70001);
        }
        if (this.cancelled) {
            return;
        }
        String reqUrl = FileTypes.resolvePath(this.url3, null);
        reportProgress(this.resumeOffset, this.totalLength, false);
        while (!this.cancelled) {
            // In chunked mode every request names a closed range of limit bytes; for example,
            // resumeOffset 300000 gives bytes=300000-599999. Otherwise only a resume past byte 0
            // sends an open range such as bytes=5000-.
            if ((resume && this.resumeOffset > 0L) || firstPass) {
                StringBuffer sb = new StringBuffer(20);
                if (firstPass) {
                    long rangeStart = this.resumeOffset;
                    long rangeEnd = rangeStart + limit - 1;
                    sb.append("bytes=");
                    sb.append(rangeStart);
                    sb.append('-');
                    sb.append(rangeEnd);
                } else {
                    sb.append("bytes=");
                    sb.append(this.resumeOffset);
                    sb.append('-');
                }
                // Later passes always meet the condition again, because resume is then true and
                // resumeOffset has grown, so this entry is replaced each time.
                this.headers.put("Range", sb.toString());
            }
            HttpConnection conn = fetch(reqUrl);
            this.connection = conn;
            this.input = conn.openInputStream();
            this.contentType = conn.getType();
            // The listener sees the type and the stream first and can refuse them, which aborts
            // the download with an HttpErrorException carrying 415.
            if (!checkContentType(this.contentType, this.input)) {
                throw new HttpErrorException(100001, HttpConnection.HTTP_UNSUPPORTED_TYPE, new StringBuffer().append("incorrect content type: ").append(this.contentType).append(", url: ").append(this.url3).toString());
            }

            if (this.cancelled) {
                return;
            }

            long bytesExpected;
            boolean bodyToEnd = false;
            // 206: the total comes from Content-Range and the body length from the connection. An
            // unknown total becomes Long.MAX_VALUE, which keeps the loop running until a pass
            // copies nothing.
            if (conn.getResponseCode() == HttpConnection.HTTP_PARTIAL) {
                this.totalLength = parseTotalLength();
                if (this.totalLength < 0L) {
                    this.totalLength = Long.MAX_VALUE;
                }
                bytesExpected = conn.getLength();
                if (bytesExpected < 0L) {
                    bytesExpected = Long.MAX_VALUE;
                }
            } else {
                long contentLen = conn.getLength();
                // Any other status is treated as the whole file from byte 0; in chunked mode a
                // body longer than one slice is refused instead of read.
                if (firstPass && contentLen > limit) {
                    throw new HttpErrorException(70001);
                }
                this.totalLength = contentLen;
                // With no length, the body is read to its end, and its byte count becomes the
                // total (bodyToEnd).
                if (this.totalLength < 0L) {
                    this.totalLength = Long.MAX_VALUE;
                    bodyToEnd = true;
                }
                bytesExpected = this.totalLength;
                if (resume) {
                    // The open stream would go on writing at its old offset: it is opened again at
                    // the start of the emptied file.
                    FileUtil.closeOutput(this.output);
                    this.partFile.truncate(0L);
                    this.output = this.partFile.openOutputStream(0L);
                    this.resumeOffset = 0L;
                    if (this.partial) {
                        writePadding(this.output);
                    }
                    reportProgress(this.resumeOffset, this.totalLength, true);
                }
            }
            // A zero-length reply fails here.
            if (this.totalLength <= 0L) {
                throw new HttpErrorException(70001);
            }
            // The input and connection are closed after every pass, so the next Range request
            // opens a new connection.
            long copied = copyData(this.input, this.output, bytesExpected);
            this.input.close();
            this.input = null;
            this.connection.close();
            this.connection = null;
            // A pass that copies nothing ends the loop, and the file is finished as it stands.
            if (copied <= 0L) {
                break;
            }
            this.resumeOffset += copied;
            if (bodyToEnd) {
                this.totalLength = this.resumeOffset;
            }
            // Example: a total of 1000000 in chunked mode takes passes ending at 300000, 600000,
            // 900000 and 1000000; the last one stops here.
            if (this.resumeOffset >= this.totalLength) {
                break;
            }
            // A body that ended short is continued from resumeOffset as a resume: with a Range
            // header, and a whole-file answer restarts the part file.
            resume = true;
        }
        // On cancel the part file is left in place; setState decides whether it is deleted.
        if (this.cancelled) {
            return;
        }
        // Forced, so the listener always sees the final count despite the throttle.
        reportProgress(this.totalLength, this.totalLength, true);
        this.output.close();
        this.output = null;
        String dest = PathUtil.getFileName(this.finalPath);
        // A partial file has to be copied to drop its header. Otherwise the part file is renamed,
        // and FileConnection.rename takes a bare name, hence getFileName.
        if (this.partial) {
            this.partFile.close();
            this.partFile = null;
            copyAndDelete(this.partPath, this.finalPath);
        } else {
            this.partFile.rename(dest);
        }
    }

    /**
     * Reads the total after the last '/' (character 47) in Content-Range; for example, "bytes
     * 5000-9999/20000" gives 20000. A missing header, no slash or "*" gives -1, and a non-numeric
     * total throws NumberFormatException, which run reports as an error.
     */
    private long parseTotalLength() throws IOException {
        String contentRange = ((HttpConnection) this.connection).getHeaderField("Content-Range");
        if (contentRange == null) {
            return -1L;
        }
        int slashIdx = contentRange.lastIndexOf(47);
        if (slashIdx == -1) {
            return -1L;
        }
        String totalStr = contentRange.substring(slashIdx + 1).trim();
        if ("*".equals(totalStr)) {
            return -1L;
        }
        return Long.parseLong(totalStr);
    }

    // Writes the 100-byte header that precedes the data in a partial file.
    private static void writePadding(OutputStream out) throws IOException {
        byte[] pad = StringUtil.filledBytes(100);
        out.write(pad);
    }

    // Copies the part file without its 100-byte header to the destination, then deletes the part file.
    private static void copyAndDelete(String srcPath, String dstPath) throws IOException {
        OutputStream out = null;
        InputStream in = null;
        FileConnection src = null;
        FileConnection dst = null;
        try {
            src = FileUtil.openReadWrite(srcPath);
            in = src.openInputStream();
            StringUtil.skipFully(in, 100L, true);
            // create() fails on an existing file, so this depends on the final path having been
            // deleted at the start of transfer.
            dst = FileUtil.openConnection(dstPath, Connector.WRITE);
            dst.create();
            out = dst.openOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, n);
                // Pauses 10 ms after each 4096-byte block.
                StringUtil.sleep(10L);
            }
            FileUtil.closeInput(in);
            in = null;
            src.delete();
        } finally {
            FileUtil.closeInput(in);
            FileUtil.closeQuietly(src);
            FileUtil.closeOutput(out);
            FileUtil.closeQuietly(dst);
        }
    }

    /**
     * Returns the listener's verdict; true lets the body be copied.
     */
    private boolean checkContentType(String ct, InputStream is) {
        return this.listener.onStream(ct, is);
    }

    /**
     * 300000 bytes per request when download.chunked is true in AppConfig, otherwise no limit.
     */
    private static long chunkLimit() {
        long limit = Long.MAX_VALUE;
        boolean chunked = AppConfig.getInstance().getBoolean("download.chunked", false);
        if (chunked) {
            limit = 300000L;
        }
        return limit;
    }

    public final boolean isInterrupted() {
        return this.cancelled;
    }

    /**
     * Sets the flag first so the worker, once woken, sees it. The interrupt is skipped when close
     * runs on the worker itself, and closing the connection breaks a read that is blocked on the
     * network.
     */
    private void cancelNow() {
        this.cancelled = true;
        if (isActive()) {
            if (this.worker != null && Thread.currentThread() != this.worker) {
                this.worker.interrupt();
            }
            HttpConnection conn = (HttpConnection) this.connection;
            FileUtil.closeQuietly(conn);
        }
    }

    /**
     * Copies until maxBytes have arrived, the stream ends or a cancel is seen, and returns the
     * count; on a cancel it returns at once with the bytes so far. An IOException is held until
     * markInactive(1) has run and is then rethrown.
     */
    private long copyData(InputStream src, OutputStream dst, long maxBytes) throws IOException {
        int total = 0;
        IOException ioError = null;
        markActive(1);
        try {
            while (total < maxBytes) {
                if (this.cancelled) {
                    return total;
                }
                int n = src.read(this.buffer);
                if (n <= 0) {
                    break;
                }
                total += n;
                dst.write(this.buffer, 0, n);
                StringUtil.sleep(8L);
                // The reported position adds this pass's count to the offset where the pass began.
                reportProgress(this.resumeOffset + total, this.totalLength, false);
            }
            dst.flush();
        } catch (IOException e) {
            ioError = e;
        }
        markInactive(1);
        if (ioError != null) {
            throw ioError;
        }
        return total;
    }

    /**
     * Passes loaded to onTime at most once per second unless force is set. total is not passed on,
     * and listener exceptions are dropped so they cannot abort the download.
     */
    private void reportProgress(long loaded, long total, boolean force) {
        long now = System.currentTimeMillis();
        long elapsed = now - this.lastReportTime;
        if (!force && elapsed < 1000L) {
            return;
        }
        this.lastReportTime = now;
        try {
            this.listener.onTime(loaded);
        } catch (Exception e) {
        }
    }

    private void reportError(Exception err) {
        try {
            this.listener.onError(err);
        } catch (Exception e) {
        }
    }

    /**
     * Repeated states are ignored, so listeners hear each change once. Cancel (3) deletes the part
     * and final files only when deleteOnCancel is set, while error (5) always deletes them. 3, 4
     * and 5 each call cookieStore.finishTask when a store is set, and onResult comes after that
     * cleanup.
     */
    private void setState(int newState) {
        if (this.state == newState) {
            return;
        }
        this.state = newState;
        switch (newState) {
            case 3:
                if (this.deleteOnCancel) {
                    deleteFiles();
                }
                if (this.cookieStore != null) {
                    this.cookieStore.finishTask(this);
                }
                break;
            case 4:
                if (this.cookieStore != null) {
                    this.cookieStore.finishTask(this);
                }
                break;
            case 5:
                deleteFiles();
                if (this.cookieStore != null) {
                    this.cookieStore.finishTask(this);
                }
                break;
        }
        try {
            this.listener.onResult(this, newState);
        } catch (Exception e) {
        }
    }

    private void deleteFiles() {
        try {
            FileUtil.deleteAndGetSize(this.partPath);
        } catch (Exception e) {
        }
        try {
            FileUtil.deleteAndGetSize(this.finalPath);
        } catch (Exception e) {
        }
    }

    public final String getProxyUrl() {
        return this.requestId;
    }

    /**
     * Starts the worker thread, named by requestId, that executes run.
     */
    public final void onConnect() {
        this.worker = new Thread(this, this.requestId);
        this.worker.start();
    }

    public final boolean shouldRetry(boolean willRetry) {
        return false;
    }

    public final int getMaxRetries() {
        return 0;
    }

    public final int getReadLimit() {
        return 2;
    }

    public final void setKeepFiles(boolean keep) {
        this.deleteOnCancel = !keep;
    }

    /**
     * What close does depends on the state. A task not yet started or already finished moves
     * straight to 3, which deletes its files when deleteOnCancel is set, and an unstarted task
     * then throws if run later. A running task is cancelled through cancelNow, and run sets 3
     * itself. In state 3 nothing happens.
     */
    public final void close() {
        switch (this.state) {
            case 0:
            case 4:
            case 5:
                setState(3);
                break;
            case 1:
            case 2:
                cancelNow();
                break;
            case 3:
                break;
        }
    }
}
