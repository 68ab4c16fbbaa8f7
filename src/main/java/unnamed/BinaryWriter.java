package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes a compact tagged binary payload. Every payload opens with the
 * header bytes {@code 0x01 0x01 0x6A 0x00}, followed by records:
 *
 * <ul>
 *   <li>{@code 0x01} - end byte, closing an element or a list of named
 *       string records.</li>
 *   <li>{@code 0x03} - inline string record. Layout:
 *       {@code [0x03][string bytes][0x00]}. No length prefix; the string is
 *       terminated by the null byte.</li>
 *   <li>Any other byte - a tag byte, optionally carrying the flag bits
 *       {@code 0x80} and {@code 0x40}.</li>
 * </ul>
 *
 * <p>Bit {@code 0x80} on a tag byte marks that a list of named string records
 * follows it; bit {@code 0x40} is set on request of the caller.</p>
 */
public final class BinaryWriter {

    /** Header bytes {@code 0x01 0x01 0x6A 0x00} emitted at the start of every payload. */
    private static final int[] MAGIC = {1, 1, 106, 0};


    /** Accumulates the serialized output. The header is written in the constructor. */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Constructs a fresh writer and immediately emits the header
     * {@code 0x01 0x01 0x6A 0x00}.
     */
    public BinaryWriter() throws IOException {
        writeMagic();
    }

    /**
     * Returns the serialized bytes accumulated so far. The backing stream is
     * closed before the array is copied out.
     */
    public final byte[] getBytes() {
        try {
            // Closing a ByteArrayOutputStream has no effect, so the bytes remain readable and the
            // writer stays usable.
            buffer.close();
        } catch (IOException e) {}
        return buffer.toByteArray();
    }

    /**
     * Emits one tag byte, built from {@code tag} and the flag bits:
     *
     * <ul>
     *   <li>{@code 0x80} - set when both {@code ids} and {@code values} are
     *       non-null; each pair is then written as a named string record
     *       ({@code [id][0x03][string bytes][0x00]}), followed by a
     *       {@code 0x01} end byte.</li>
     *   <li>{@code 0x40} - set when {@code needTerminator} is {@code true}.</li>
     * </ul>
     *
     * @param tag            base tag byte
     * @param ids            tag bytes of the named string records, or {@code null}
     * @param values         string values paired one-to-one with {@code ids},
     *                       or {@code null}
     * @param needTerminator {@code true} to set bit {@code 0x40} on the tag byte
     */
    public final void writeEntries(final int tag, final int[] ids, final String[] values, final boolean needTerminator) throws IOException {
        int opcode = tag;
        boolean isNamed = false;
        if (ids != null && values != null) {
            // Both arrays must be non-null for the list to be written; if either is null the tag
            // byte goes out without 0x80 and no records follow.
            opcode |= 0x80;
            isNamed = true;
        }
        if (needTerminator) {
            // Flags are ORed into the tag, so a tag that already has bit 0x80 or 0x40 set reads as
            // flagged whatever the arguments.
            opcode |= 0x40;
        }
        buffer.write(opcode);
        if (isNamed) {
            // The loop is bounded by ids.length, so values must have at least as many entries. An
            // empty ids array still writes the flag and the 0x01 end byte.
            for (int i = 0; i < ids.length; i++) {
                writeNamed(ids[i], values[i]);
            }
            // This end byte is written only when a list was written.
            buffer.write(1);
        }
    }

    /**
     * Emits the end byte {@code 0x01}.
     */
    public final void writeEnd() {
        buffer.write(1);
    }

    /** Writes the fixed four-byte header {@code 0x01 0x01 0x6A 0x00}. */
    private void writeMagic() {
        // MAGIC holds exactly the four header bytes.
        for (int i = 0; i < 4; i++) {
            buffer.write(MAGIC[i]);
        }
    }

    /**
     * Writes an inline string record: {@code [0x03][string bytes][0x00]}.
     */
    private void writeString(final String value) throws IOException {
        buffer.write(3);
        // Encodes as UTF-8, matching the header. With no length prefix, a zero byte inside the value
        // would end the record early.
        buffer.write(value.getBytes("UTF-8"));
        buffer.write(0);
    }

    /**
     * Writes a string record prefixed with {@code tag}.
     * Layout: {@code [tag][0x03][string bytes][0x00]}.
     */
    private void writeNamed(final int tag, final String value) throws IOException {
        buffer.write(tag);
        writeString(value);
    }
}
