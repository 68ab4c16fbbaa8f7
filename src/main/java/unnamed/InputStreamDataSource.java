/*
 * Adapts an InputStream for media playback as a DataSource that is also its own single
 * SourceStream. connect() moves it from the disconnected state (position -1) to position 0. When
 * the stream supports mark and the length fits an int, connect() also marks the start so that seek
 * can rewind. read and seek then advance position, and disconnect closes the stream and returns
 * position to -1. Methods guarded by ensureConnected throw IllegalStateException before connect or
 * after disconnect.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

public final class InputStreamDataSource extends DataSource implements SourceStream {
    private InputStream stream;
    private long position;
    /**
     * True when the stream supports mark but no mark could be set because the length is unknown or
     * too large; this makes isSeekable return false.
     */
    private boolean markInUse;
    private final long length;
    private final String contentType;
    private boolean useNativeSkip;
    
    public InputStreamDataSource(InputStream stream, String contentType, long length) {
        super(null);
        
        this.position = -1;
        this.markInUse = false;
        this.useNativeSkip = true;
        
        contentType = MediaPlayerController.resolveContentType(contentType);
        
        this.stream = stream;
        this.length = length;
        this.contentType = contentType;
    }
    
    private void ensureConnected() {
        if (position < 0) {
            throw new IllegalStateException();
        }
    }

    public final ContentDescriptor getContentDescriptor() {
        return new ContentDescriptor(contentType);
    }
    
    public final long getContentLength() {
        return length;
    }

    public final int getSeekType() {
        // 2 and 0 are the SourceStream constants RANDOM_ACCESSIBLE and NOT_SEEKABLE.
        return isSeekable() ? 2 : 0;
    }
    
    private boolean isSeekable() {
        return stream.markSupported() & !markInUse;
    }

    public final int getTransferSize() {
        return 2048;
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int result  = 0;
        int readLen = 0;
        
        result = stream.read(buffer, offset, length);
        
        if (result > 0) {
            readLen = result;
            position += readLen;
        }
        
        return result;
    }

    /**
     * Clamps the target to 0..length, with no upper bound when length is negative. It rewinds to
     * the mark only for backward targets, then skips forward. Example: with length 1000 and
     * position 600, seek(200) resets to 0, re-marks, skips 200 and returns 200. Without a usable
     * mark, the same call skips nothing and returns 600.
     */
    public final long seek(long pos) throws IOException {
        long newPos = pos;
        
        if (pos < 0) {
            newPos = 0;
        } else if ((length >= 0) && (newPos > length)) {
            newPos = length;
        }
        
        if (isSeekable() && newPos < position) {
            stream.reset();
            // Re-marks the start so that a later backward seek can reset again.
            stream.mark((int) length);
            position = 0;
        }
        
        long seekDelta = newPos - position;
        if (seekDelta > 0) {
            StringUtil.skipFully(stream, seekDelta, useNativeSkip);
            position += seekDelta;
        }
        
        return position;
    }

    public final long tell() {
        return position;
    }

    public final void connect() throws IOException {
        if (position >= 0) {
            return;
        }
        
        // This flag is passed to StringUtil.skipFully on every forward seek.
        useNativeSkip = AppConfig.getInstance().getBoolean("use.native.file.skip", true);
        position = 0;
        
        if (stream != null && stream.markSupported()) {
            markInUse = true;
            
            // mark takes an int read limit, so only lengths below Integer.MAX_VALUE are marked.
            // Otherwise markInUse stays true and seeking only moves forward.
            if (length >= 0 && length < 0x7FFFFFFF) {
                stream.mark((int) length);
                markInUse = false;
            }
        }
    }

    public final void disconnect() {
        FileUtil.closeInput(stream);
        stream = null;
        position = -1;
    }

    public final String getContentType() {
        ensureConnected();
        return contentType;
    }

    public final Control getControl(String type) {
        if (type == null) {
            throw new IllegalArgumentException();
        }
        
        // Any non-null type yields null, since this source exposes no controls.
        return null;
    }

    public final Control[] getControls() {
        ensureConnected();
        return new Control[0];
    }

    public final SourceStream[] getStreams() {
        ensureConnected();
        return new SourceStream[] {this};
    }

    public final void start() {
        ensureConnected();
    }

    public final void stop() {
        
    }
    
}
