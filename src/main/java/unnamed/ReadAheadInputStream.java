/*
 * count is the number of unread bytes in the buffer; -1 means the last refill got nothing, i.e.
 * the source is exhausted. position is the next buffer index to read. Both read methods refill
 * only when count has dropped to zero or below. mark, reset and skip are unsupported and always
 * throw.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an InputStream and reads from it ahead into an in-memory buffer
 * of 1024 bytes, so that single reads are served from the buffer.
 */
public final class ReadAheadInputStream extends InputStream {
    private InputStream source;
    private byte[] buffer = new byte[1024];
    private int count;
    private int position = 0;

    public ReadAheadInputStream(InputStream stream) {
        source = stream;
        count = -1;
    }

    /**
     * Keeps reading until the buffer is full or the source returns 0 or -1, so one refill can wait
     * for up to 1024 bytes. count ends at -1 only if the first read returned nothing.
     */
    private void fillBuffer() throws IOException {
        position = 0;
        int available = 0;
        count = -1;

        while (available < buffer.length) {
            int c = source.read(buffer, available, (buffer.length)
                    - available);
            if (c <= 0) {
                return;
            }
            available += c;
            if (count < 0) {
                count = 0;
            }
            count += c;
        }
    }

    /**
     * Returns each byte as 0..255, or -1 once a refill yields nothing.
     */
    public final int read() throws IOException {
        if (count <= 0) {
            fillBuffer();
        }
        if (count > 0) {
            int b = buffer[position++] & 255;
            --count;
            return b;
        }
        return -1;
    }

    /**
     * Reports only the buffered bytes, not what the source still holds.
     */
    public final int available() throws IOException {
        return count < 0 ? 0 : count;
    }

    public final void close() throws IOException {
        source.close();
    }

    public final void mark(int readlimit) {
        throw new RuntimeException("mark not supproted");
    }

    public final void reset() throws IOException {
        throw new IOException();
    }

    public final boolean markSupported() {
        return false;
    }

    public final long skip(long n) throws IOException {
        throw new IOException();
    }

    /**
     * reserved starts at -1, so -1 is returned only when the end comes before any byte was copied.
     * The loop refills as needed until len bytes are copied. With a 1200-byte source and len 1500:
     * 1024 are copied, the refill gets 176, the next refill gets nothing, and 1200 is returned.
     */
    public final int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }

        int reserved = -1;
        while (reserved < len) {
            int chunk;
            if (count <= 0) {
                fillBuffer();
            }
            if (count < 0) {
                break;
            }
            if (reserved == (-1)) {
                reserved = 0;
            }
            chunk = len - reserved;
            if (chunk > count) {
                chunk = count;
            }
            System.arraycopy(buffer, position, b, off + reserved, chunk);
            position += chunk;
            count -= chunk;
            reserved += chunk;
        }
        return reserved;
    }

    /**
     * Fills the whole array, using the same blocking and end-of-stream rules.
     */
    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
}
