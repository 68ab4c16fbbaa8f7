/*
 * The base of the serializers that read and write typed values by index over a ByteStream. decode
 * chooses the subclass from the first byte. An empty buffer gives a new empty DataSerializer. A
 * byte with its high bit clear gives a DataSerializer over the whole buffer. With the high bit
 * set, the low seven bits pick the coder. writeHeader emits flags with the high bit set so that
 * decode takes the second route, and skipHeader consumes that byte before reading.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class SerializerStream {
    public ByteStream buffer;
    public int flags;

    public SerializerStream() {
        this.buffer = new ByteStream();
    }

    public SerializerStream(byte buf[]) {
        this.buffer = new ByteStream(buf);
    }

    public static SerializerStream decode(byte[] buf) throws IOException {
        if (buf.length == 0) {
            return new DataSerializer();
        }

        byte first = buf[0];
        byte second;
        // Example: a first byte of 0x82 has the high bit set and low bits 2, so a TaggedRecordFile
        // is built; 0x83 throws "unknown coder".
        if ((second = (byte) (first & 0x80)) == 0) {
            return new DataSerializer(buf);
        }

        switch ((byte) (first & 0x7F)) {
        case 2:
            return new TaggedRecordFile(buf);
        default:
            throw new IOException("unknown coder");
        }
    }

    public final byte[] toByteArray() {
        if (this.buffer == null) {
            return null;
        }

        return this.buffer.toByteArray();
    }

    public final void writeHeader() {
        this.buffer.writeByte((this.flags | 0x80));
    }

    public final void skipHeader() throws IOException {
        this.buffer.readByte();
    }

    public abstract boolean isEmpty();

    public abstract int writeInt(int i, int defVal) throws IOException;

    public abstract String readString(int i, String defVal) throws IOException;

    public abstract byte[] readBytes(int i, byte[] defVal) throws IOException;

    public abstract short writeShort(int i, int defVal) throws IOException;

    public abstract byte writeByte(int i, byte defVal) throws IOException;

    public abstract long writeLong(int i, long defVal) throws IOException;

    public abstract int[] readInts(int i, int[] defVal) throws IOException;

    public abstract void writeInts(int i, int[] value);

    public abstract void writeIntAt(int i, int value);

    public abstract void writeString(int i, String value)
            throws UnsupportedEncodingException;

    /**
     * A no-op unless a subclass overrides it.
     */
    public void writeBytes(int i, byte[] value) {}

    public abstract void writeShortAt(int i, short value);

    public abstract void writeByteAt(int i, byte value);

    public abstract void writeLongAt(int i, long value);
}
