/*
 * Carries values through the inherited buffer strictly in call order: each method that returns a
 * value reads the next item, each void method appends one, and the leading index argument never
 * changes which position is used. A reader must therefore call the methods in the same order and
 * with the same types the writer used. Byte and int arrays go out with a length prefix ahead of
 * their elements.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Codec that reads and writes values in sequence; the field index arguments are ignored.
 */
public final class DataSerializer extends SerializerStream {

    /**
     * Both constructors reset the inherited flags to zero; the second one also passes the source
     * bytes to the superclass constructor.
     */
    public DataSerializer() {
        this.flags = 0;
    }

    public DataSerializer(final byte[] source) {
        super(source);
        this.flags = 0;
    }

    public final int writeInt(final int listIndex, final int value) throws IOException {
        return this.buffer.readInt();
    }

    public final short writeShort(final int listIndex, final int value) throws IOException {
        return this.buffer.readShort();
    }

    public final long writeLong(final int listIndex, final long value) throws IOException {
        return this.buffer.readLong();
    }

    public final String readString(final int listIndex, final String value) throws IOException {
        return this.buffer.readString();
    }

    public final byte writeByte(final int listIndex, final byte value) throws IOException {
        return this.buffer.readByte();
    }
    
    public final void writeString(final int listIndex, final String source) throws UnsupportedEncodingException {
        this.buffer.writeString(source);
    }
    
    public final void writeIntAt(final int listIndex, final int source) {
        this.buffer.writeInt(source);
    }
    
    public final void writeShortAt(final int listIndex, final short source) {
        this.buffer.writeShort(source);
    }
    
    public final void writeByteAt(final int listIndex, final byte source) {
        this.buffer.writeByte(source);
    }
    
    public final void writeLongAt(final int listIndex, final long source) {
        this.buffer.writeLong(source);
    }

    /**
     * The length goes out as an int before the bytes, which is the layout readBytes expects.
     */
    public final void writeBytes(final int listIndex, final byte[] source) {
        this.buffer.writeInt(source.length);
        this.buffer.write(source);
    }

    /**
     * Reads the int length prefix and rejects a negative one; a length of 0 gives an empty array
     * without reading further.
     */
    public final byte[] readBytes(final int listIndex, final byte[] target) throws IOException {
        final int length = this.buffer.readInt();
        if (length < 0) {
            throw new IOException("invalid length: " + length);
        }

        // read in chunks so the array only grows as far as the data actually goes
        final ByteArrayOutputStream collected = new ByteArrayOutputStream(Math.min(length, 8192));
        int remaining = length;
        // A length of 20000 is read as chunks of 8192, 8192 and 3616 bytes, each filled by
        // readFully before it is appended.
        while (remaining > 0) {
            final byte[] chunk = new byte[Math.min(remaining, 8192)];
            this.buffer.readFully(chunk);
            collected.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        final byte[] result = collected.toByteArray();
        
        return result;
    }

    public final void writeInts(final int listIndex, final int[] source) {
        // The count is written as a short ahead of the ints, matching what readInts reads back.
        this.buffer.writeShort(source.length);
        
        for (int index = 0; index < source.length; index++) {
            this.buffer.writeInt(source[index]);
        }
    }

    public final int[] readInts(final int listIndex, final int[] ints) throws IOException {
        // The count is read as a signed short and a negative value is rejected, so at most 32767
        // ints come back; a count of 0 yields an empty array.
        final short count = this.buffer.readShort();
        if (count < 0) {
            throw new IOException("invalid length: " + count);
        }
        final int[] result = new int[count];
        
        for (int index = 0; index < result.length; index++) {
            result[index] = this.buffer.readInt();
        }
        
        return result;
    }

    public final boolean isEmpty() {
        return false;
    }
}
