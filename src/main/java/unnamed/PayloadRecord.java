/*
 * Reads one record payload into data2 after skipping a header whose layout depends on the record
 * type and a leading flag octet. readData walks the header through readOctet, which checks each
 * octet against the declared length, then copies what remains into data2. Payloads over 131072
 * octets are skipped and not stored.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

public final class PayloadRecord extends RecordReader {
    /**
     * Payload bytes that follow the header; not assigned when the payload is skipped or its length
     * is zero.
     */
    public byte[] data2;

    public PayloadRecord(final FileBuffer _buffer, final long _limit_bytes, final long _available_bytes, final byte[] _data, final byte _data_type) throws IOException {
        super(_buffer, _limit_bytes, _available_bytes, _data, _data_type);
    }

    public final void readData(final int _octets_to_load) throws IOException {
        // If a really big payload, just skip over it to save memory.
        if (_octets_to_load > 131072)
        {
            stream.skipBytes(_octets_to_load);
            return;
        }

        // Example: length 10, type 0, flag 0, and a zero read right away in the terminated field.
        // That reads 3 header octets, so data2 gets 7 bytes.
        if (_octets_to_load > 0)
        {
            final byte[] buf = new byte[1];

            int octets_read = 0;
            byte present = 0;
            octets_read += readOctet(buf, octets_read, _octets_to_load);
            present = buf[0];

            if (type > 2)
            {
                // A do-while always reads at least once, so a terminating zero is counted in
                // octets_read.
                do  { octets_read += readOctet(buf, octets_read, _octets_to_load); } while (buf[0] != 0);
            }
            else if (type == 2)
            {
                byte[] buf_int = new byte[3];
                if (octets_read + buf_int.length > _octets_to_load)
                {
                    throw new IOException("record field exceeds declared length");
                }
                final int n = stream.read(buf_int);
                if (n < 0)
                {
                    throw new EOFException();
                }
                octets_read += n;
            }

            // One more octet, then a zero-terminated field.
            octets_read += readOctet(buf, octets_read, _octets_to_load);
            do { octets_read += readOctet(buf, octets_read, _octets_to_load); } while (buf[0] != 0);

            if (present == 1)
            {
                octets_read += readOctet(buf, octets_read, _octets_to_load);
            }

            // Whatever the declared length leaves after the header becomes the payload.
            data2 = new byte[_octets_to_load - octets_read];
            stream.read(data2);
        }

    }

    private int readOctet(final byte[] buf, final int octets_read, final int limit) throws IOException {
        // Returns 1 so callers can add it to their count. Throws before reading when the count has
        // reached the limit, and throws EOFException at end of stream.
        if (octets_read >= limit)
        {
            throw new IOException("record field exceeds declared length");
        }
        if (stream.read(buf) < 1)
        {
            throw new EOFException();
        }
        return 1;
    }
}
