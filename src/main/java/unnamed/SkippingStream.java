/*
 * A DataChunk whose body is skipped rather than read: readBody moves the source FileStore position
 * forward by the requested count, ignoring counts of zero or less.
 */
package unnamed;

import java.io.IOException;

public final class SkippingStream extends DataChunk {
    public SkippingStream(FileStore fileStore, long j, long j2, byte[] bArr, byte b) throws IOException {
        super( fileStore, j, j2, bArr, b);
    }

    @Override
    public final void readBody(int i) throws IOException {
        if (i > 0) {
            long j = this.source.position;
            this.source.seek((int) (i + j));
        }
    }
}
