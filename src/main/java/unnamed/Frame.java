/*
 * Reads a chunk whose first payload byte is a text-encoding flag and decodes the remaining bytes
 * as a terminated string. readData consumes the flag byte, then lets the parent read size minus
 * one bytes into data. readString then scans data for its terminator.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Frame extends ChunkReader {

    public byte encoding;

    public Frame(FileReader readerArg, long offsetArg, long sizeArg, byte[] dataArg, byte encodingArg) throws IOException {
        super(readerArg, offsetArg, sizeArg, dataArg, encodingArg);
    }

    public final void readData(int size) throws IOException {
        if (size > 0) {
            byte[] enc = new byte[1];
            output.read(enc);
            encoding = enc[0];
        }
        // With size 0 no flag byte is read, and the parent is asked for -1 bytes.
        super.readData(size - 1);
    }

    /**
     * A flag of 0 ends the text at the first zero byte; any other flag scans two-byte units for a
     * zero pair. Only flag 1 is decoded as UTF-16, and every other flag uses the platform default
     * charset. If the terminator comes first, or data is empty, the result is an empty string.
     */
    public final String readString() {
        byte[] data = this.data;
        int str_stop = 0;
        if (encoding == 0) {
            for (int i = 0; i < data.length; i++) {
                if (data[i] == 0) {
                    break;
                }
                str_stop++;
            }
        } else {
            for (int i = 0; i + 1 < data.length; i += 2) {
                if (data[i] == 0 && data[i + 1] == 0) {
                    break;
                }
                str_stop += 2;
            }
        }
        if (str_stop > 0) {
            if (encoding == 1) {
                try {
                    return new String(data, 0, str_stop, "UTF-16");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return "";
                }
            } else {
                return new String(data, 0, str_stop);
            }
        }
        return new String();
    }
}
