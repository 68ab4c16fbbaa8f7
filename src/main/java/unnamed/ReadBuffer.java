/*
 * Wraps an input stream with a 1024-byte read-ahead buffer. Single-byte and small reads are served
 * from the buffer, which one source read refills when it is empty. A bulk read of 1024 bytes or
 * more with an empty buffer goes straight to the source. bufferPos and bufferedBytes mark the
 * unread window.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ReadBuffer extends InputStream
{
    private final InputStream source;

    private final byte[] buffer = new byte[1024];
    private int bufferedBytes = 0;
    private int bufferPos = 0;

    public ReadBuffer(final InputStream source)
    {
        this.source = source;
    }

    /**
     * Returns true at end of stream, meaning the source read yielded 0 or -1; the window then
     * stays empty.
     */
    private boolean fillBuffer()
        throws IOException
    {
        final int r = source.read(buffer, 0, buffer.length);
        if (r > 0) {
            bufferPos = 0;
            bufferedBytes = r;
        } else {
            return true;
        }

        return false;
    }

    public final int read()
        throws IOException
    {
        if (bufferedBytes == 0) {
            if (fillBuffer()) {
                return -1;
            }
        }

        --bufferedBytes;
        return buffer[bufferPos++] & 0xff;
    }

    public final int available()
        throws IOException
    {
        if (bufferedBytes > 0) {
            return bufferedBytes;
        }

        return source.available();
    }

    public final void close()
        throws IOException
    {
        source.close();
    }

    public final int read(final byte[] buffer,
                          final int offset,
                          final int len)
        throws IOException
    {
        // The OR is negative when offset, len or the space left after them is negative.
        if ((offset | len | (buffer.length - offset - len)) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        } else if (bufferedBytes == 0) {
            if (len >= 1024) {
                return source.read(buffer, offset, len);
            } else if (fillBuffer()) {
                return -1;
            }
        }

        // At most the buffered count is returned, even when more is requested: with 300 bytes
        // buffered and len 500, 300 are returned and the next call refills.
        final int bytesToCopy = Math.min(len, bufferedBytes);
        System.arraycopy(this.buffer, this.bufferPos, buffer, offset, bytesToCopy);
        bufferPos += bytesToCopy;
        bufferedBytes -= bytesToCopy;
        return bytesToCopy;
    }

    public final long skip(final long n)
        throws IOException
    {
        if (n <= 0) {
            return 0;
        }

        // Buffered bytes are dropped first, and only the rest is skipped on the source.
        final int bytesToSkip = (int) Math.min(bufferedBytes, n);

        bufferedBytes -= bytesToSkip;
        bufferPos += bytesToSkip;
        return bytesToSkip + source.skip(n - bytesToSkip);
    }
}
