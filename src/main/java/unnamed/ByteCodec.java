/*
 * Static helpers for big-endian integer reads and writes on byte arrays, for XOR masking, and for
 * deriving a store name from a file name. Readers take the most significant byte first. Writers
 * take the value before the offset. No method checks bounds, so an offset too close to the array
 * end throws ArrayIndexOutOfBoundsException. buildStoreName combines the repeating XOR with Base64
 * encoding and character substitution.
 */
package unnamed;

public final class ByteCodec {

    public static final byte[] keyBytesA = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    public static final byte[] keyBytesB = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private ByteCodec() {
    }

    /**
     * Returns true for a length of 0 or less, since the loop never runs.
     */
    public static boolean regionEquals(byte[] data, int offset, byte[] other, int otherOffset, int length) {
        int pos = offset;
        int otherPos = otherOffset;
        for (int k = 0; k < length; k++) {
            if (data[pos++] != other[otherPos++]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bytes 0x01 0x02 give 258, and the result is always between 0 and 65535.
     */
    public static int readUnsignedShort(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    /**
     * Four 0xFF bytes give 4294967295 here, whereas readInt returns -1 for them.
     */
    public static long readUnsignedInt(byte[] data, int offset) {
        int pos = offset;
        int value = data[pos++] & 0xff;
        value = value << 8 | data[pos++] & 0xff;
        value = value << 8 | data[pos++] & 0xff;
        value = value << 8 | data[pos] & 0xff;
        return value & 0xffffffffL;
    }

    public static int readInt(byte[] data, int offset) {
        int pos = offset;
        int value = data[pos++] & 0xff;
        value = value << 8 | data[pos++] & 0xff;
        value = value << 8 | data[pos++] & 0xff;
        value = value << 8 | data[pos] & 0xff;
        return value;
    }

    /**
     * ErrorCodeException is not declared in a throws clause, so it is unchecked and passes by
     * catch blocks that only catch IOException.
     */
    public static int readNonNegativeInt(byte[] data, int offset) {
        int value;
        if ((value = readInt(data, offset)) < 0) {
            throw new ErrorCodeException(9, "negative 32 bit integer");
        }
        return value;
    }

    /**
     * Reads eight bytes: bytes 0 to 2 land in bits 40 to 63, bytes 3 to 5 in bits 16 to 39, and
     * bytes 6 and 7 in the low 16 bits.
     */
    public static long readLong48(byte[] data, int offset) {
        return ((long) ((data[offset] & 0xff) << 16) | (data[offset + 1] & 0xff) << 8 | data[offset + 2] & 0xff) << 40 | ((long) ((data[offset + 3] & 0xff) << 16) | (data[offset + 4] & 0xff) << 8 | data[offset + 5] & 0xff) << 16 | (data[offset + 6] & 0xff) << 8 | data[offset + 7] & 0xff;
    }

    /**
     * Only the low 16 bits of value are stored.
     */
    public static void writeShort(byte[] data, int value, int offset) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /**
     * For example, 0x01020304 is written as 01 02 03 04 starting at offset.
     */
    public static void writeInt(byte[] data, int value, int offset) {
        int pos = offset + 3;
        data[pos--] = (byte) value;
        int t = value >> 8;
        data[pos--] = (byte) t;
        int u = t >> 8;
        data[pos--] = (byte) u;
        data[pos] = (byte) (u >> 8);
    }

    /**
     * The high half goes into the first four bytes and the low half into the last four.
     */
    public static void writeLong(byte[] data, long value, int offset) {
        int low = (int) value;
        int high = (int) (value >> 32);
        int pos = offset + 7;
        data[pos--] = (byte) low;
        int t = low >> 8;
        data[pos--] = (byte) t;
        int u = t >> 8;
        data[pos--] = (byte) u;
        data[pos--] = (byte) (u >> 8);
        data[pos--] = (byte) high;
        int v = high >> 8;
        data[pos--] = (byte) v;
        int w = v >> 8;
        data[pos--] = (byte) w;
        data[pos] = (byte) (w >> 8);
    }

    /**
     * Touches exactly 16 bytes from offset, so key needs at least 16 entries.
     */
    public static void xorBlock16(byte[] data, int offset, byte[] key) {
        int pos = offset;
        data[pos++] ^= key[0];
        data[pos++] ^= key[1];
        data[pos++] ^= key[2];
        data[pos++] ^= key[3];
        data[pos++] ^= key[4];
        data[pos++] ^= key[5];
        data[pos++] ^= key[6];
        data[pos++] ^= key[7];
        data[pos++] ^= key[8];
        data[pos++] ^= key[9];
        data[pos++] ^= key[10];
        data[pos++] ^= key[11];
        data[pos++] ^= key[12];
        data[pos++] ^= key[13];
        data[pos++] ^= key[14];
        data[pos] ^= key[15];
    }

    /**
     * The key repeats every key.length bytes, and an empty key throws ArithmeticException.
     */
    private static void xorRepeating(byte[] data, int offset, int length, byte[] key) {
        for (int k = 0; k < length; k++) {
            data[k + offset] ^= key[k % key.length];
        }
    }

    // Derives a scrambled, Base64-based store name from a file name.
    public static String buildStoreName(String name) {
        // Returns null when name is null or its base has fewer than 8 bytes.
        String result = null;
        byte[] buf = new byte[12];
        byte[] nameBytes = null;
        int len = 0;
        if (name != null) {
            int dot;
            String base;
            // Finds the last '.'. Without one, the whole name is the base and the cut point is its
            // end.
            if ((dot = name.lastIndexOf(46)) == -1) {
                base = name;
                dot = name.length();
            } else {
                base = name.substring(0, dot);
            }
            len = (nameBytes = base.getBytes()).length;
            // The last '_' is searched in the base. The bytes between it and the dot go
            // first and must fit in 12.
            int underscore = base.lastIndexOf(95);
            int filled = 0;
            if (underscore != -1) {
                underscore++;
                System.arraycopy(nameBytes, underscore, buf, 0, dot - underscore);
                filled = dot - underscore;
            }
            // Fills the rest of the 12-byte buffer by cycling through the base bytes from the
            // start.
            int k = 0;
            while (filled < 12) {
                buf[filled] = nameBytes[k % len];
                filled++;
                k++;
            }
        }
        if (len >= 8) {
            int sum = 0;
            for (int k = 0; k < len; k++) {
                sum += nameBytes[k];
            }
            int pos;
            // Bytes are signed, so sum can be negative. Adding len keeps the start index between 0
            // and len - 1, and a start of 0 is moved to 1.
            if ((pos = (sum % len + len) % len) == 0) {
                pos++;
            }
            byte[] key = new byte[8];
            for (int k = 0; k < 8; k++) {
                if (pos >= len) {
                    pos %= len;
                }
                key[k] = nameBytes[pos];
                // The stride is between 1 and 8. For example, with len 10 and sum 23, the start is
                // 3 and the stride is 8, so the key takes bytes 3, 1, 9, 7, 5, 3, 1 and 9.
                pos += 1 + (sum % 8 + 8) % 8;
            }
            xorRepeating(buf, 0, 12, key);
            String tmp;
            // The replacements apply to the whole string, but the ".EA" suffix contains neither
            // character.
            result = (tmp = (new StringBuffer()).append(Base64.encodeToString(buf)).append(".EA").toString()).replace('/', 'c').replace('=', 'k');
        }
        return result;
    }
}
