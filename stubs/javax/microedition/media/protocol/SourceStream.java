/*
 * Stand-in for the phone's runtime (JSR-135 MMAPI, javax.microedition.media.protocol), which
 * MicroEmulator's jars lack. The application's streams implement it and the stand-in media
 * device in javax.microedition.media reads them through it.
 */
package javax.microedition.media.protocol;

import java.io.IOException;

import javax.microedition.media.Controllable;

public interface SourceStream extends Controllable {
    int NOT_SEEKABLE = 0;
    int SEEKABLE_TO_START = 1;
    int RANDOM_ACCESSIBLE = 2;

    ContentDescriptor getContentDescriptor();

    /** -1 when the length is not known. */
    long getContentLength();

    /** Blocks until at least one byte is read; -1 at the end of the stream. */
    int read(byte[] b, int off, int len) throws IOException;

    int getTransferSize();

    long seek(long where) throws IOException;

    long tell();

    int getSeekType();
}
