/*
 * Pumps a known number of bytes from a progressive source into a writer obtained from the memory
 * sink. prepare creates that writer and records the length, waking threads blocked in
 * awaitConnection. getContentLength and getInputStream throw until that has happened. copy then
 * moves data in transfer-size chunks until the length runs out, the source ends or the task is
 * closed.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class DownloadTask2
    extends MemoryCopier
{
    /**
     * Stays -1 until prepare copies the source's length; with -1 or 0 the copy loop moves no
     * bytes.
     */
    private long contentLength = -1;
    private final boolean cacheEnabled;

    public DownloadTask2(final Object context,
                         final ProgressiveStream source,
                         final MemoryPool pool,
                         final boolean cacheEnabled)
    {
        super(context, source, pool);
        this.cacheEnabled = cacheEnabled;
    }

    private void ensureConnected()
    {
        if (errorHandler == null) {
            throw new IllegalStateException();
        }
    }

    public final synchronized void awaitConnection()
        throws Exception
    {
        // Blocks until prepare sets errorHandler; the closed flag is checked each time the thread
        // wakes, and if it is set the wait ends with IllegalStateException.
        while (errorHandler == null) {
            if (closed) {
                throw new IllegalStateException();
            }
            this.wait();
        }

        // A stored error is thrown only when pendingCount is zero; otherwise the caller returns
        // normally.
        final Exception error;
        if ((error = this.errorHandler.error) != null &&
            this.errorHandler.pendingCount == 0)
        {
            throw error;
        }
    }

    public final synchronized long getContentLength()
    {
        ensureConnected();
        return contentLength;
    }

    public final synchronized InputStream getInputStream()
    {
        ensureConnected();
        if (closed) {
            throw new IllegalStateException();
        }
        return ((StreamHolder)errorHandler).inputStream;
    }

    public final void copy()
        throws IOException, InterruptedException
    {
        final long contentLength;
        final PipeBuffer writer;
        // Length and writer are read together under the lock, so the loop below runs without
        // holding it.
        synchronized(this) {
            contentLength = this.contentLength;
            writer = (StreamHolder)errorHandler;
        }

        long remaining = contentLength;
        byte[] buf = new byte[source.getTransferSize()];
        while (remaining > 0) {
            if (closed) {
                return;
            }

            // Chunks are capped by the remaining count: with length 5000 and a transfer size of
            // 2048, the reads ask for 2048, 2048, then 904.
            final int size = remaining < buf.length ? (int) remaining : buf.length;
            final int r = source.read(buf, 0, size);
            if (r <= 0) {
                reportError(new EOFException());
                break;
            }

            remaining -= r;
            if (closed) {
                return;
            }
            writer.write(buf, 0, r);

            Thread.sleep(10);
        }

        // Reached after the full length is copied or after an early end of source, but not after a
        // return caused by closing.
        markStalled();
    }

    public final void prepare()
    {
        final long contentLength = source.getContentLength();
        errorHandler = sink.createWriter(contentLength, cacheEnabled);
        this.contentLength = contentLength;
        this.notifyAll();
    }

    public final PipeBuffer createErrorHandler()
    {
        return sink.createWriter(0, false);
    }
}
