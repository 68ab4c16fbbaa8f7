/*
 * Reader variant whose readData skips the given byte count by seeking the output forward rather
 * than reading it.
 */
package unnamed;

import java.io.IOException;

public final class ChunkReader2 extends ChunkReader
{
    public ChunkReader2(final FileBuffer fileBuffer, final long n, final long n2, final byte[] array, final byte b) throws IOException {
        super(fileBuffer, n, n2, array, b);
    }
    
    @Override
    public final void readData(final int n) throws IOException {
        // Zero or negative counts leave the position unchanged.
        if (n > 0) {
            final long position = super.output.position;
            super.output.seek((int)(position + n));
        }
    }
}
