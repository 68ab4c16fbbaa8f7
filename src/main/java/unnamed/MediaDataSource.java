package unnamed;

import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

/**
 * Implementation of a datasource for progressive music files.
 */
public final class MediaDataSource extends DataSource {
    /** The progressive stream associated with this data source. */
    private ProgressiveStream source = null;
    
    /**
     * Constructor
     */
    public MediaDataSource(ProgressiveStream aSource) {
        // No locator is passed; all content comes from the progressive stream.
        super(null);
        this.source = aSource;
    }

    /**
     * Connect to the stream source if it is still new.
     */
    public final void connect() throws IOException {
        // Only a stream in state 0 is connected; in any other state the call does nothing.
        if (source.state == 0) {
            source.connect();
        }
    }

    /**
     * Disconnect from the stream source and release resources.
     */
    public final void disconnect() {
        // Dropping the reference makes a second disconnect a no-op and makes later start and
        // getStreams calls throw IllegalStateException.
        if (source != null) {
            source.close();
            source = null;
        }
    }

    /**
     * Only checks that the source is connected.
     */
    public final void start() {
        ensureConnected();
    }

    /**
     * Does nothing.
     */
    public final void stop() {
    }
    
    /**
     * Return the progressive stream (as the compulsory single element).
     */
    public final SourceStream[] getStreams() {
        ensureConnected();
        // A new single-element array is returned on each call.
        return new SourceStream[] {source};
    }

    /**
     * Return the progressive stream content type.
     */
    public final String getContentType() {
        String contentType = MediaPlayerController.resolveContentType(source.getContentType());
        ensureConnected();
        return contentType;
    }
    
    /**
     * Return the source control of the given type.
     */
    public final Control getControl(String type) {
        return source.getControl(type);
    }

    /**
     * Return the source controls.
     */
    public final Control[] getControls() {
        return source.getControls();
    }
    
    private void ensureConnected() {
        // The source is usable only while its stream is in state 2 and has not been disconnected.
        if (source == null || source.state != 2) {
            throw new IllegalStateException();
        }
    }
}
