/*
 * Reads tag metadata from an MP4 file by walking its atoms: title, artist, album, year, genre,
 * track number and cover art. open runs scanAtoms, which reads each atom's size and four-byte
 * type. It steps into moov, udta and meta by leaving their children to be read as the next atoms,
 * and skips other atoms whole. An ilst atom goes to readItemList, which decodes each item into the
 * string fields or the cover image. With stopAfterFirst the scan ends after the first item list,
 * or after the cover inside it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Mp4MetadataReader extends FileStore implements MediaItem
{
    /**
     * Four-byte atom and item types compared against what is read from the file; the types
     * starting with 0xA9 are text items of an item list.
     */
    public static final byte[] udtaType = new byte[] { 'u', 'd', 't', 'a' };
    public static final byte[] ilstType = new byte[] { 'i', 'l', 's', 't' };
    public static final byte[] metaType = new byte[] { 'm', 'e', 't', 'a' };
    public static final byte[] ftypType = new byte[] { 'f', 't', 'y', 'p' };
    private static final byte[] hdlrType = new byte[] { 'h', 'd', 'l', 'r' };
    public static final byte[] moovType = new byte[] { 'm', 'o', 'o', 'v' };
    private static final byte[] mvhdType = new byte[] { 'm', 'v', 'h', 'd' };
    private static final byte[] vmhdType = new byte[] { 'v', 'm', 'h', 'd' };
    public static final byte[] titlType = new byte[] { 't', 'i', 't', 'l' };
    public static final byte[] genreType = new byte[] { 'g', 'n', 'r', 'e' };
    public static final byte[] perfType = new byte[] { 'p', 'e', 'r', 'f' };
    private static final byte[] trakType = new byte[] { 't', 'r', 'a', 'k' };
    private static final byte[] tkhdType = new byte[] { 't', 'k', 'h', 'd' };
    private static final byte[] mdiaType = new byte[] { 'm', 'd', 'i', 'a' };
    private static final byte[] mdhdType = new byte[] { 'm', 'd', 'h', 'd' };
    private static final byte[] minfType = new byte[] { 'm', 'i', 'n', 'f' };
    private static final byte[] stblType = new byte[] { 's', 't', 'b', 'l' };
    private static final byte[] stcoType = new byte[] { 's', 't', 'c', 'o' };
    private static final byte[] stscType = new byte[] { 's', 't', 's', 'c' };
    private static final byte[] stszType = new byte[] { 's', 't', 's', 'z' };
    private static final byte[] sttsType = new byte[] { 's', 't', 't', 's' };
    private static final byte[] mdatType = new byte[] { 'm', 'd', 'a', 't' };
    public static final byte[] nameType = new byte[] { (byte)0xA9, 'n', 'a', 'm' };
    public static final byte[] artistType = new byte[] { (byte)0xA9, 'A', 'R', 'T' };
    public static final byte[] albumType = new byte[] { (byte)0xA9, 'a', 'l', 'b' };
    public static final byte[] dayType = new byte[] { (byte)0xA9, 'd', 'a', 'y' };
    public static final byte[] genType = new byte[] { (byte)0xA9, 'g', 'e', 'n' };
    public static final byte[] genreAtomType = new byte[] { 'g', 'n', 'r', 'e' };
    public static final byte[] trackType = new byte[] { 't', 'r', 'k', 'n' };
    public static final byte[] coverType = new byte[] { 'c', 'o', 'v', 'r' };

    /**
     * Reused by every readInt call.
     */
    private byte[] readBuffer = new byte[4];

    private String album = "";
    private String artist = "";
    private String genre = "";
    private String title = "";
    private String year = "";
    private Image cover = null;
    private String track = "";
    /**
     * When set, parsing stops after the first item list, or sooner once its cover image is read.
     */
    private boolean stopAfterFirst;

    public Mp4MetadataReader(String path, boolean stopAfterFirst) throws IOException {
        super(path, 1);
        bufferSize = 512;
        setMode(1);
        this.stopAfterFirst = stopAfterFirst;
    }

    /**
     * Parsing happens here rather than in the constructor; any IOException closes the file before
     * it is rethrown.
     */
    public final void open() throws IOException {
        try {
            scanAtoms();
        } catch (IOException exception) {
            closeFile();
            throw exception;
        }
    }

    private int readInt() throws IOException {
        read(readBuffer);
        return ByteUtil2.readNonNegativeInt(readBuffer, 0);
    }

    private String readString(long length) throws IOException {
        // Skips a 6-byte prefix and decodes the rest as UTF-16, falling back to UTF-8 without the
        // final byte; e.g. length 20 decodes 14 bytes as UTF-16 or 13 as UTF-8.
        int metadataOffset = 6;
        byte[] data = new byte[(int)length];
        read(data);
        int textLength = (int)length - metadataOffset;
        String result;
        try {
            result = TextUtils.decodeUtf16(data, metadataOffset, textLength, false);
        } catch (IllegalArgumentException exception) {
            result = TextUtils.decodeUtf8(data, metadataOffset, textLength - 1);
        }
        return result;
    }

    /**
     * Both arrays must hold at least four bytes; only the first four are compared.
     */
    private static boolean matchesTag(byte[] data, byte[] expected) {
        if (data[0] == expected[0] && data[1] == expected[1] && data[2] == expected[2] && data[3] == expected[3]) {
            return true;
        }
        return false;
    }

    public static boolean matchesTagAt(byte[] data, int offset, byte[] expected) {
        if (data[offset] == expected[0] && data[offset + 1] == expected[1] && data[offset + 2] == expected[2] && data[offset + 3] == expected[3]) {
            return true;
        }
        return false;
    }

    private void scanAtoms() throws IOException {
        byte[] tag = new byte[4];
        while (position < size) {
            int atomSize = readInt();
            // A declared size above the file size is rejected before the type is read.
            if (atomSize > size) {
                throw new IOException("frame size larger than file");
            }
            read(tag);
            // A type starting with a zero byte ends the scan.
            if (tag[0] == 0) {
                return;
            }
            int payloadSize = atomSize;
            switch (atomSize) {
                // Size 0 means the atom runs to the end of the file, and size 1 announces a 64-bit
                // size, which is rejected. Any other size counts the 8 header bytes, so 32 leaves
                // a 24-byte payload.
                case 0:
                    payloadSize = (int)(size - position);
                    break;
                case 1:
                    throw new IOException("64-bit MP4s are not supported");
                default:
                    if (payloadSize < 8) {
                        throw new IOException("malformed MP4");
                    }
                    payloadSize -= 8;
                    break;
            }
            if (matchesTag(tag, ftypType)) {
                // Reads the four brand bytes and skips the rest of ftyp.
                read(new byte[4]);
                skip(payloadSize - 4);
            } else if (matchesTag(tag, metaType)) {
                // meta carries four version and flags bytes before its child atoms, so only those
                // are skipped.
                skip(4);
            } else if (matchesTag(tag, perfType)) {
                // perf, titl and gnre keep the first value found; later ones are read and dropped.
                String value = readString((long)payloadSize);
                if (artist.length() == 0) {
                    artist = value;
                }
            } else if (matchesTag(tag, titlType)) {
                String value = readString((long)payloadSize);
                if (title.length() == 0) {
                    title = value;
                }
            } else if (matchesTag(tag, genreType)) {
                String value = readString((long)payloadSize);
                if (genre.length() == 0) {
                    genre = value;
                }
            } else if (matchesTag(tag, ilstType)) {
                // Item list values overwrite any earlier perf, titl or gnre text.
                readItemList((long)payloadSize);
                if (stopAfterFirst) {
                    return;
                }
            } else if (!(matchesTag(tag, udtaType)) && !(matchesTag(tag, moovType))) {
                int nextOffset = position + payloadSize;
                if (nextOffset >= size) {
                    break;
                }
                skip(payloadSize);
            }
        }
    }
    /**
     * Reads items until length bytes are consumed. Each item is a 4-byte size, a 4-byte type and a
     * 16-byte header before its value, so the value is the size minus 24. An item under 24 bytes
     * or longer than what remains is malformed.
     */
    private void readItemList(long length) throws IOException {
        byte[] itemTag = new byte[4];
        byte[] metaBuffer = new byte[16];
        long consumed = 0;
        while (consumed < length) {
            long itemSize = readInt();
            if (itemSize < 24 || itemSize > length - consumed) {
                throw new IOException("malformed MP4");
            }
            consumed += itemSize;
            read(itemTag);
            read(metaBuffer);
            boolean structuredType = false;
            // A nonzero byte 11 in the header makes a gnre item be read as text rather than as a
            // numeric index.
            if (metaBuffer[11] != 0) {
                structuredType = true;
            }
            long dataLength = itemSize - 24;
            byte[] data = new byte[(int)dataLength];
            read(data);
            if (matchesTag(itemTag, coverType)) {
                // A cover that cannot be decoded is logged and left unset without stopping the
                // parse.
                try {
                    cover = Image.createImage(data, 0, data.length);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                if (stopAfterFirst) {
                    return;
                }
            } else if (matchesTag(itemTag, trackType)) {
                // The track number is the unsigned 16-bit value at bytes 2 and 3, e.g. 00 00 00 05
                // gives "5".
                if (data.length >= 4) {
                    track = String.valueOf(ByteCodec.readUnsignedShort(data, 2));
                }
            } else if (matchesTag(itemTag, nameType)) {
                // Text items are decoded with the platform default charset.
                title = new String(data);
            } else if (matchesTag(itemTag, artistType)) {
                artist = new String(data);
            } else if (matchesTag(itemTag, albumType)) {
                album = new String(data);
            } else if (matchesTag(itemTag, dayType)) {
                year = new String(data);
            } else if (matchesTag(itemTag, genType) || matchesTag(itemTag, genreAtomType)) {
                // A binary gnre value is a big-endian 16-bit one-based index, e.g. bytes 00 11
                // give 17 and look up GenreTable entry 16.
                if (matchesTag(itemTag, genreAtomType) && !structuredType && data.length >= 2) {
                    try {
                        int genreIndex = 0;
                        for (int i = 0; i <= 1; i++) {
                            genreIndex <<= 8;
                            int value = data[i];
                            if (value < 0) {
                                value += 256;
                            }
                            genreIndex += value;
                        }
                        genre = GenreTable.getName(genreIndex - 1);
                    } catch (NumberFormatException exception) {
                        exception.printStackTrace();
                    }
                } else {
                    genre = new String(data);
                }
            }
        }
    }

    public final String getTitle() {
        return album;
    }

    public final String getArtist() {
        return artist;
    }

    public final String getPath() {
        return genre;
    }

    public final Image getArtwork() {
        return cover;
    }

    public final String getMimeType() {
        return title;
    }

    public final String getUrl() {
        return year;
    }

    /**
     * Parses the track text, giving -1 when it is empty or not a number.
     */
    public final int getBitrate() {
        try {
            return Integer.parseInt(track);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    /**
     * The file size inherited from FileStore.
     */
    public final long getSize() {
        return size;
    }

    public final int getTrackNumber() {
        return -1;
    }

    public final int getYear() {
        return -1;
    }

    public final int getWidth() {
        return -1;
    }

    public final int getHeight() {
        return 0;
    }
}
