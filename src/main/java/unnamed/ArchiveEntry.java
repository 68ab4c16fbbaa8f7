/*
 * Reads a media file's metadata header through the inherited file buffer and returns the parsed
 * values through the MediaItem getters. After the constructor opens the path, prepare must be
 * called to parse the header. Until then, and for any field the header leaves out, the getters
 * return null or -1. parseHeader reads a big-endian length, then the body, checking each field's
 * bounds with requireBytes before decoding it with ByteCodec and StringUtil. A parse failure calls
 * close before the IOException reaches the caller.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ArchiveEntry extends FileBuffer implements MediaItem {
    private String album = null;
    private String artist = null;
    private String genre = null;
    private Image image = null;
    private String title;
    /**
     * The numeric fields hold -1 when there is no header, or before prepare has run.
     */
    private int trackNumber = -1;
    private String year = null;
    private int trackId = -1;
    private int rank = -1;
    private int parentId = -1;

    public ArchiveEntry(String path) throws IOException {
        super(path, 1);
        cacheSize = 512;
        setCacheMode(1);
    }

    public final String getAlbum() {
        return album;
    }

    public final String getArtistName() {
        return artist;
    }

    public final String getGenre() {
        return genre;
    }

    public final Image getImage() {
        return image;
    }

    public final long getFileSize() {
        return fileSize;
    }

    public final String getTitle() {
        return title;
    }

    public final int getTrackNumber() {
        return trackNumber;
    }

    public final String getYear() {
        return year;
    }

    public final int getTrackId() {
        return trackId;
    }

    public final int getParentId() {
        return parentId;
    }

    public final int getRank() {
        return rank;
    }

    // Header layout: 4-byte total length, then fixed ints at 24/28/32 followed by length-prefixed strings and an embedded image.
    private void parseHeader() throws IOException {
        byte[] header = new byte[4];
        read(header);
        int headerLength;
        // The length counts its own 4 bytes. It may not exceed fileSize, and values 1 to 3 are
        // rejected because they would give a negative body size. A value of 0 means the file has
        // no metadata, and all fields keep their defaults.
        if ((headerLength = ByteCodec.readNonNegativeInt(header, 0)) > fileSize || (headerLength > 0 && headerLength < 4)) {
            throw new IOException("header length invalid");
        }
        if (headerLength > 0) {
            // For example, a length of 100 gives a 96-byte body, read right after the 4 length
            // bytes.
            byte[] body = new byte[headerLength - 4];
            read(body);
            // The 38 checked bytes cover 24 bytes the parser skips, the three ints and the album
            // length.
            requireBytes(body, 0, 38);
            int pos = 24;
            trackId = ByteCodec.readInt(body, 24);
            pos += 4;
            parentId = ByteCodec.readInt(body, 28);
            pos += 4;
            rank = ByteCodec.readInt(body, 32);
            pos += 4;
            int albumLen = ByteCodec.readUnsignedShort(body, 36);
            pos += 2;
            if (albumLen > 0) {
                requireBytes(body, 38, albumLen);
                album = StringUtil.utf8ToString(body, 38, albumLen);
                // When the album is empty, pos stays at 38, just past its length field.
                pos = 38 + albumLen;
            }
            requireBytes(body, pos, 2);
            int artistLen = ByteCodec.readUnsignedShort(body, pos);
            pos += 2;
            if (artistLen > 0) {
                requireBytes(body, pos, artistLen);
                artist = StringUtil.utf8ToString(body, pos, artistLen);
                pos += artistLen;
            }
            requireBytes(body, pos, 2);
            int genreLen = ByteCodec.readUnsignedShort(body, pos);
            pos += 2;
            if (genreLen > 0) {
                requireBytes(body, pos, genreLen);
                genre = StringUtil.utf8ToString(body, pos, genreLen);
                pos += genreLen;
            }
            requireBytes(body, pos, 2);
            int titleLen = ByteCodec.readUnsignedShort(body, pos);
            pos += 2;
            if (titleLen > 0) {
                requireBytes(body, pos, titleLen);
                title = StringUtil.utf8ToString(body, pos, titleLen);
                pos += titleLen;
            }
            // The tail is 12 bytes: a 4-byte Latin-1 year, a 2-byte track number, 2 unused bytes and a
            // 4-byte image length.
            requireBytes(body, pos, 12);
            year = StringUtil.latin1ToString(body, pos, 4);
            pos += 4;
            trackNumber = ByteCodec.readUnsignedShort(body, pos);
            pos += 2;
            // Skips the 2 unused bytes before the image length.
            pos += 2;
            int imageLen = ByteCodec.readNonNegativeInt(body, pos);
            pos += 4;
            if (imageLen > 0) {
                try {
                    image = Image.createImage(body, pos, imageLen);
                    return;
                } catch (Exception error) {
                    Exception caught = error;
                    error.printStackTrace();
                    return;
                }
            }
        }
    }

    private static void requireBytes(byte[] data, int pos, int length) throws IOException {
        // The check is written as pos > length - n so that pos + n cannot overflow. For example,
        // with a 40-byte array, pos 38 passes for length 2 and fails for length 3.
        if (pos < 0 || length < 0 || pos > data.length - length) {
            throw new IOException("header length invalid");
        }
    }

    public final int getFlags() {
        return 800;
    }

    /**
     * prepare must run once after construction and before the getters are used.
     */
    public final void prepare() throws IOException {
        try {
            parseHeader();
            return;
        } catch (IOException error) {
            close();
            throw error;
        }
    }
}
