/*
 * Growable in-memory byte buffer with one cursor, position, shared by reads and writes, and count
 * marking the end of valid data. Writes copy at the cursor, overwrite bytes already there, raise
 * count only when they pass it, and grow the backing array when it is too small. Integers go
 * through ByteCodec, and strings travel as a two-byte length followed by UTF-8 bytes. Typed reads
 * check the bytes left before count and throw EOFException without moving the cursor.
 */
package unnamed;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

public final class ByteStream {
    private byte[] buffer;
    public int count;
    public int position;

    public ByteStream() {
        buffer = new byte[0];
    }

    public ByteStream(int size) {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        buffer = new byte[size];
    }

    public ByteStream(byte[] data) {
        // The caller's array is kept, not copied, so writes land in it until growth replaces it;
        // the cursor starts at 0, so all of it is readable.
        buffer = data;
        count = data.length;
    }

    public final void write(byte[] data) {
        write(data, 0, data.length);
    }

    public final void write(byte[] data, int offset, int length) {
        // The last test catches int overflow of offset + length.
        if (offset < 0 || offset > data.length || length < 0
                || offset + length > data.length || offset + length < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return;
        }
        
        // A write after seeking back may stay inside existing data: with count 10, position 4 and
        // length 3, the cursor ends at 7 and count stays 10.
        int newCount = count;
        int newPos = position + length;
        if (newPos > newCount) {
            newCount = newPos;
        }
        
        if (newCount > buffer.length) {
            // Capacity at least doubles: capacity 8, count 6, position 6 and length 5 need 11
            // bytes and get max(16, 11) = 16. Only the first count bytes hold data, so only they
            // are copied.
            byte[] newBuf = new byte[Math.max(buffer.length << 1, newCount)];
            System.arraycopy(buffer, 0, newBuf, 0, count);
            buffer = newBuf;
        }
        
        System.arraycopy(data, offset, buffer, position, length);
        position += length;
        count = newCount;
    }

    public final void writeInt(int value) {
        byte[] buf = new byte[4];
        ByteCodec.writeInt(buf, value, 0);
        write(buf, 0, 4);
    }

    public final void writeShort(int value) {
        byte[] buf = new byte[2];
        ByteCodec.writeShort(buf, (short) value, 0);
        write(buf, 0, 2);
    }

    public final void writeString(String s) throws UnsupportedEncodingException {
        byte[] bytes = s.getBytes("UTF-8");
        int len = bytes.length;
        // The length prefix is a short, so encodings longer than 32767 bytes are rejected.
        if (len > Short.MAX_VALUE) {
            throw new IllegalArgumentException();
        }
        
        writeShort((short) len);
        write(bytes, 0, bytes.length);
    }

    public final byte[] toByteArray() {
        byte[] ret = new byte[count];
        System.arraycopy(buffer, 0, ret, 0, count);
        return ret;
    }

    public final int readInt() throws EOFException {
        if (position + 4 > count) {
            throw new EOFException();
        }
        int value = ByteCodec.readInt(buffer, position);
        position += 4;
        return value;
    }

    public final int readUnsignedShort() throws EOFException {
        if (position + 2 > count) {
            throw new EOFException();
        }
        int i = ByteCodec.readUnsignedShort(buffer, position);
        position += 2;
        return i;
    }

    public final short readShort() throws EOFException {
        // Reads the two bytes unsigned; the cast then turns values above 32767 negative.
        int y = readUnsignedShort();
        short z = (short) y;
        return z;
    }

    public final String readString() throws EOFException,
            UnsupportedEncodingException {
        int len = readShort();
        if (position + len > count) {
            // Steps back over the length prefix, so a failed read leaves the cursor where it
            // started.
            position -= 2;
            throw new EOFException();
        }

        String s = StringUtil.utf8ToString(buffer, position, len);
        position += len;
        return s;
    }

    public final long readLong() throws EOFException {
        if (position + 8 > count) {
            throw new EOFException();
        }
        long value = ByteCodec.readLong48(buffer, position);
        position += 8;
        return value;
    }

    public final void writeLong(long value) {
        byte[] buf = new byte[8];
        ByteCodec.writeLong(buf, value, 0);
        write(buf, 0, 8);
    }

    public final void seek(int offset) {
        if (offset < 0 || offset > count) {
            throw new IndexOutOfBoundsException();
        }
        position = offset;
    }

    private void write(int value) {
        byte[] buf = new byte[1];
        buf[0] = (byte) value;
        write(buf, 0, 1);
    }

    private int read() {
        // Returns -1 at end of data instead of throwing; readByte turns that into EOFException.
        if (position + 1 > count) {
            return -1;
        }
        
        int i = buffer[position++] & 0xFF;
        return i;
    }

    public final int read(byte[] data, int offset, int length) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || offset > data.length || length < 0
                || offset + length > data.length || offset + length < 0) {
            throw new IndexOutOfBoundsException();
        }

        // Returns -1 once the cursor reaches count, otherwise up to length bytes: with count 10,
        // position 7 and length 5, three bytes are copied and 3 is returned.
        if (position >= count) {
            return -1;
        }
        if (position + length > count) {
            length = count - position;
        }
        if (length <= 0) {
            return 0;
        }
        
        System.arraycopy(buffer, position, data, offset, length);
        position += length;
        return length;
    }

    public final void readFully(byte[] data) throws EOFException {
        int len = data.length;
        // All or nothing: the whole array is filled, or nothing is read and the cursor stays put.
        if (position + len > count) {
            throw new EOFException();
        }
        
        System.arraycopy(buffer, position, data, 0, len);
        position += len;
    }

    public final void writeByte(int value) {
        write(value);
    }

    public final byte readByte() throws EOFException {
        int i = read();
        if (i < 0) {
            throw new EOFException();
        }
        byte b = (byte) i;
        return b;
    }

    public final void reset() {
        // Keeps the backing array and its bytes; later writes overwrite them from index 0.
        position = 0;
        count = 0;
    }
}
