/*
 * Parses the frames of an ID3v2 tag from an Mp3Track and exposes the text fields and the cover
 * image. The constructor seeks to the given offset and walks frames until the tag area ends,
 * padding appears, or too few bytes remain for a frame header. Version 2 three-byte ids are mapped
 * to their four-byte counterparts, so both versions fill one frames array indexed like frameIds24.
 * Getters return an empty string, or null for the picture, when a frame is absent.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * ID3v2 frame parser.
 * Reads title, artist, album, genre, year, track and cover art.
 */
public final class Id3Tags {
    // 4-byte frame identifiers, used for every version other than 2
    private static final byte[][] frameIds24 = {
            {65, 80, 73, 67},    // APIC - Attached Picture (cover art)
            {84, 65, 76, 66},    // TALB - Album
            {84, 67, 79, 78},    // TCON - Content type (genre)
            {84, 73, 84, 50},    // TIT2 - Title
            {84, 80, 69, 49},    // TPE1 - Artist
            {84, 82, 67, 75},    // TRCK - Track
            {84, 89, 69, 82}     // TYER - Year
    };

    // ID3v2.2 3-byte frame identifiers (legacy format)
    private static final byte[][] frameIds22 = {
            {80, 73, 67},        // PIC - Picture
            {84, 65, 76},        // TAL - Album
            {84, 67, 79},        // TCO - Genre
            {84, 84, 50},        // TT2 - Title
            {84, 80, 49},        // TP1 - Artist
            {84, 82, 75},        // TRK - Track
            {84, 89, 69}         // TYE - Year
    };

    /**
     * Slot i keeps the first frame whose id equals frameIds24[i]: 0 picture, 1 album, 2 genre, 3
     * title, 4 artist, 5 track, 6 year.
     */
    private DataChunk[] frames = new DataChunk[frameIds24.length];
    private ID3Header header;
    private Mp3Track input;
    /**
     * Holds the constructor's offset, where frame parsing starts.
     */
    private long length;
    /**
     * When true, parsing stops as soon as a picture frame is stored.
     */
    private boolean headerOnly;

    public Id3Tags(Mp3Track track, long offset, ID3Header id3Header, boolean headerOnly) throws IOException {
        this.input = track;
        this.length = offset;
        this.header = id3Header;
        this.headerOnly = headerOnly;
        try {
            this.parseFrames();
        } catch (RuntimeException e) {
            // Runtime errors are printed, then rethrown unchanged.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the four-byte id at the index where id matches frameIds22; an unknown id comes back
     * as is, still three bytes long.
     */
    private static byte[] mapToV24Id(byte[] id) {
        for (int i = 0; i < frameIds22.length; ++i) {
            boolean equal = true;
            for (int j = 0; j < id.length; ++j) {
                if (frameIds22[i][j] == id[j]) continue;
                equal = false;
                break;
            }
            if (!equal) continue;
            return frameIds24[i];
        }
        return id;
    }

    /**
     * Compares id with each entry, so a three-byte id never matches a four-byte entry.
     */
    private static int indexOfId(byte[] id) {
        for (int i = 0; i < frameIds24.length; ++i) {
            if (frameIds24[i].length != id.length) continue;
            boolean equal = true;
            for (int j = 0; j < id.length; ++j) {
                if (frameIds24[i][j] == id[j]) continue;
                equal = false;
                break;
            }
            if (!equal) continue;
            return i;
        }
        return -1;
    }

    private void parseFrames() throws IOException {
        int headerLen;
        int minFrameSize;
        this.input.seek((int)this.length);
        // Frames are read only while the track position is before offset plus header.size.
        long frameEnd = this.length + this.header.size;
        // Version 2 uses three-byte ids and a six-byte minimum frame; later versions four-byte ids
        // and ten bytes.
        if (this.header.version == 2) {
            headerLen = 3;
            minFrameSize = 6;
        } else {
            headerLen = 4;
            minFrameSize = 10;
        }
        byte[] idBuf = new byte[headerLen];

        while (this.input.position < frameEnd) {
            if (frameEnd - this.input.position < minFrameSize) {
                return;
            }
            this.input.readFully(idBuf);
            boolean allZero = true;
            for (int i = 0; i < headerLen; ++i) {
                if (idBuf[i] == 0) continue;
                allZero = false;
                break;
            }
            // An all-zero id marks padding after the last frame.
            if (allZero) {
                return;
            }
            byte[] originalId = idBuf;
            if (this.header.version == 2) {
                originalId = Id3Tags.mapToV24Id(originalId);
            }
            DataChunk frame = null;
            // Unknown ids get a SkippingStream, the picture a ChunkReader, the other six a
            // StringRecord, each starting just after its id; ChunkReader and StringRecord receive
            // the raw idBuf, not the mapped id.
            switch (Id3Tags.indexOfId(originalId)) {
                case -1: {
                    frame = new SkippingStream(this.input, this.input.position, frameEnd, originalId, this.header.version);
                    break;
                }
                case 0: {
                    frame = new ChunkReader(this.input, this.input.position, frameEnd, idBuf, this.header.version);
                    break;
                }
                default: {
                    frame = new StringRecord(this.input, this.input.position, frameEnd, idBuf, this.header.version);
                }
            }
            int index = Id3Tags.indexOfId(originalId);
            // Unknown frames and repeats of a stored id are still constructed but not kept, so the
            // first occurrence wins.
            if (index <= -1 || this.frames[index] != null) continue;
            this.frames[index] = frame;
            // With headerOnly, the first stored picture ends parsing.
            if (!this.headerOnly || index != 0) continue;
            return;
        }
    }

    public final String getTitle() {
        if (this.frames[3] == null) {
            return "";
        }
        return ((StringRecord)this.frames[3]).readString();
    }

    public final Image getPicture() {
        byte[] data;
        if (this.frames[0] == null) {
            return null;
        }
        try {
            // Uses the bytes in the ChunkReader's data2 field; empty data or a decode failure
            // gives null.
            data = ((ChunkReader)this.frames[0]).data2;
            if (data == null || data.length == 0) {
                return null;
            }
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    public final String getArtist() {
        if (this.frames[4] == null) {
            return "";
        }
        return ((StringRecord)this.frames[4]).readString();
    }

    public final String getAlbum() {
        if (this.frames[1] == null) {
            return "";
        }
        return ((StringRecord)this.frames[1]).readString();
    }

    public final String getYear() {
        if (this.frames[6] == null) {
            return "";
        }
        return ((StringRecord)this.frames[6]).readString();
    }

    public final String getGenre() {
        int idx2;
        if (this.frames[2] == null) {
            return "";
        }
        int genreIdx = -1;
        String raw = ((StringRecord)this.frames[2]).readString();
        String genre = "";
        // For "(17)Rock", num is "17", GenreTable.getName(17) is looked up and "/Rock" appended;
        // text without a parenthesized part, such as "Rock", returns the empty string.
        int idx1 = raw.indexOf("(");
        if (idx1 >= 0 && (idx2 = raw.indexOf(")")) > idx1) {
            String num = raw.substring(idx1 + 1, idx2);
            try {
                genreIdx = Integer.parseInt(num);
            } catch (NumberFormatException e) {
                // A non-numeric part such as "(RX)" leaves genreIdx at -1, which is still passed
                // to GenreTable.getName.
                e.printStackTrace();
            }
            genre = GenreTable.getName(genreIdx);
            String extra = null;
            if (raw.length() > idx2 + 1) {
                extra = raw.substring(idx2 + 1);
            }
            if (extra != null) {
                genre = new StringBuffer().append(genre).append("/").append(extra).toString();
            }
        }
        return genre;
    }

    public final String getTrack() {
        if (this.frames[5] == null) {
            return "";
        }
        return ((StringRecord)this.frames[5]).readString();
    }
}
