/*
 * A media source stream whose subclasses supply the bytes, length and type, while this class runs
 * the open and close lifecycle and progress reporting. setListener or connect moves state from 0
 * to 1 and calls onOpen. finishOpen then moves it to 2, and close or closeWithError moves it to 3.
 * read works only in state 2; it advances position, fires throttled progress events and calls
 * onStreamEnd once the content length is reached, which close also does. connect waits on this
 * object until finishOpen or closeWithError notifies it.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.media.Control;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.SourceStream;

public abstract class ProgressiveStream extends SkippingInputStream implements SourceStream {

    public long        position;

    /**
     * Starting at Long.MIN_VALUE lets the first event through, since MIN_VALUE plus a positive
     * step cannot overflow.
     */
    private long         lastProgressPosition;
    public int              state;
    private final ListenerList progressEvents;

    private boolean      streamEnded;
    private MemoryCopier listener;

    /**
     * Minimum growth of position between progress events: 1 while opening and at the very end,
     * otherwise a twentieth of the content length.
     */
    private long          progressStep;
    private final byte[]  singleByte;

    public ProgressiveStream() {
        this.position = 0L;

        this.state = 0;

        this.streamEnded = false;
        this.listener = null;

        this.progressEvents = new ListenerList();
        this.lastProgressPosition = Long.MIN_VALUE;

        this.progressStep = 1L;
        this.singleByte = new byte[1];
        this.pendingError = null;
    }

    public final void setListener(final MemoryCopier listener) {

        if (listener == null)
            throw new NullPointerException();

        this.beginOpen(listener);
    }

    private void beginOpen(final MemoryCopier listener) {

        synchronized (this) {

            // Opening is allowed once, so a second setListener or connect, or one after close,
            // throws.
            if (this.state != 0) {
                throw new IllegalStateException();
            }

            this.state = 1;
            this.listener = listener;
        }

        this.onOpen();
    }

    public final void connect() throws IOException {
        this.beginOpen(null);

        synchronized (this) {
            // Blocks until finishOpen or closeWithError moves state past 1; an interrupt surfaces
            // as InterruptedIOException.
            while (this.state == 1) {
                try {
                    this.wait();
                }
                catch (final InterruptedException ex) {

                    throw new InterruptedIOException();
                }
            }

            if (this.state == 3) {

                // The stored error is cleared once taken. RuntimeException and IOException are
                // rethrown as they are, any other Throwable is wrapped in an IOException, and a
                // close without an error gives IllegalStateException.
                final Throwable err = this.pendingError;
                this.pendingError = null;

                if (err instanceof RuntimeException)
                    throw (RuntimeException) err;

                if (err instanceof IOException)
                    throw (IOException) err;

                if (err != null)
                    throw new IOException(err.toString());
                else
                    throw new IllegalStateException("PlayerData closed");
            }
        }
    }

    public abstract void onOpen();

    public abstract String getURL();

    public final long tell() {
        return this.position;
    }

    public abstract long getContentLength();

    public final Control getControl(final String controlType) {

        if (controlType == null)
            throw new IllegalArgumentException();

        return null;
    }

    public final Control[] getControls() {

        this.ensureConnected();
        return new Control[0];
    }

    public final ContentDescriptor getContentDescriptor() {

        final String type = this.getContentType();
        return new ContentDescriptor(MediaPlayerController.resolveContentType(type));
    }

    public abstract String getContentType();

    public final int read(final byte[] buffer, final int offset, final int length)
            throws IOException {

        // ORing the three values sets the sign bit if any one is negative; for example, a 10-byte
        // buffer with offset 8 and length 4 leaves 10 - 4 - 8 = -2 and throws.
        if ((length | offset | buffer.length - length - offset) < 0)
            throw new IndexOutOfBoundsException();

        if (length == 0)
            return 0;

        boolean processNow = false;

        // Only the state check and end flag are read under the lock; readBytes runs unlocked, so
        // closeWithError is not held up by a blocking read.
        synchronized (this) {
            this.checkOpen();
            if (this.streamEnded)
                return -1;
        }

        try {
            final int read = this.readBytes(buffer, offset, length);

            if (read > 0) {
                this.position += read;

                // Reaching the content length drops the step to 1, so this last progress event is
                // not throttled before the stream is ended.
                if( processNow = (this.position >= this.getContentLength() ) )
                    this.progressStep = 1L;

                this.fireProgress();

                if (processNow)
                    this.endStream();
            }

            return read;
        } catch (final IOException  err) {
            // If the stream was closed meanwhile, the failure becomes InterruptedIOException;
            // otherwise the original exception is rethrown.
            this.checkOpen();
            throw err;
        } catch (final RuntimeException err) {
            this.checkOpen();
            throw err;
        }
    }

    public final int read() throws IOException {

        if (this.read(this.singleByte) == 1)
            return this.singleByte[0] & 0xFF;

        return -1;
    }

    public abstract int readBytes(byte[] buffer, int offset, int length) throws IOException;

    public final long seek(final long where) throws IOException {

        // Only forward seeks move. The target is clamped to 0..content length and skipped to: at
        // position 300 of 1000, seek(2000) skips 700, while seek(50) does nothing and returns 300.
        final long target = Math.max(0L, Math.min(this.getContentLength(), where));

        if (target > this.position)
            this.skip(target - this.position);

        return this.position;
    }

    public abstract int getTransferSize();

    public final int getSeekType() {
        return SourceStream.NOT_SEEKABLE;
    }

    public final void addProgressListener(final PlayerListener2 listener) {

        final boolean added = this.progressEvents.add(listener);
        if (added && this.state == 2)
            this.fireProgress();
    }

    private void fireProgress() {

        if (this.progressEvents.isEmpty())
            return;

        final long loaded = this.position;
        // Events are dropped until position has grown by at least progressStep since the last one.
        if (loaded < this.lastProgressPosition + this.progressStep)
            return;

        this.progressEvents.fire(500, Flag.ON, new long[] {
                this.getContentLength(), loaded
        }, this, 25);

        this.lastProgressPosition = loaded;
    }

    public final void finishOpen() {

        if (this.state != 1)
            return;

        // The first event goes out while the step is still 1; only then does the step become a
        // twentieth of the length, for example 5000 for 100000 bytes, and never less than 1.
        this.fireProgress();
        this.progressStep = Math.max(1L, this.getContentLength() / 20L);

        final MemoryCopier listener;
        synchronized (this) {

            // Checked again under the lock because close may have run after the unlocked check.
            if (this.state != 1)
                return;

            this.state = 2;
            listener = this.listener;
            this.listener = null;

            if (listener == null)
                this.notifyAll();
        }

        if (listener != null)
            listener.startCopy();
    }

    public final void close() {
        this.closeWithError(null);
    }

    public final void closeWithError(final Exception error) {

        final MemoryCopier listener;
        synchronized (this) {

            if (this.state == 3)
                return;

            this.state = 3;
            listener = this.listener;
            this.listener = null;

            // An error goes to the waiting listener if there is one; otherwise it is kept for
            // connect to rethrow.
            if (error != null && listener == null)
                this.pendingError = error;

            this.notifyAll();
        }

        if (error != null && listener != null)
            listener.reportError(error);

        this.progressEvents.clear();
        this.endStream();
    }

    private void endStream() {

        final boolean process;
        synchronized (this) {
            // Swapping the flag under the lock makes onStreamEnd run once, whether the end comes
            // from read or from close.
            process = this.streamEnded;
            this.streamEnded = true;
        }

        if (!process)
            this.onStreamEnd();
    }

    public abstract void onStreamEnd();

    public final void ensureConnected() {
        if (this.state != 2)
            throw new IllegalStateException();
    }

    private void checkOpen() throws InterruptedIOException {

        switch (this.state) {

            case 2 :
                return;

            case 3 :
                throw new InterruptedIOException();
        }

        throw new IllegalStateException();
    }

    private Exception pendingError;
}
