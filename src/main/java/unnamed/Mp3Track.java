/*
 * Reads the tag metadata of an audio file through the FileStore it extends and exposes it as a
 * MediaItem. open runs readTags, which looks for an ID3v2 tag at offset 0, then for an ID3v2
 * footer just before a trailing 128-byte ID3v1 block, then for ID3v1 alone, then for a footer in
 * the very last bytes. An ID3v2 tag becomes an Id3Tags object and ID3v1 fields go into an
 * Id3v1Tag. Each string accessor prefers the ID3v2 data, falls back to ID3v1 and returns an empty
 * string when neither was found.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Mp3Track extends FileStore implements MediaItem {
    /**
     * ID3v1 fields; stays null when no ID3v1 block was read.
     */
    private Id3v1Tag tagInfo = null;
    /**
     * Parsed ID3v2 tag; once set, createPlayer keeps it and ignores any later tag found.
     */
    private Id3Tags player = null;
    /**
     * Shared 10-byte buffer: isId3v2Header fills it and createPlayer parses the same bytes, so a
     * successful check must come right before createPlayer.
     */
    private byte[] header = null;
    /**
     * When true, readId3v1 reports success without reading anything, and the flag is also handed
     * to Id3Tags.
     */
    private boolean ignoreId3v1;

    public Mp3Track(String fileName, boolean noId3v1) throws IOException {
        super(fileName, 1);
        this.bufferSize = 512;
        this.setMode(1);
        this.ignoreId3v1 = noId3v1;
    }

    private void readTags() throws IOException {
        this.header = null;
        // Ten bytes is an ID3v2 header, the smallest structure probed.
        if (this.size < 10) {
            throw new IOException("file too short");
        }

        this.header = new byte[10];
        this.seek(0);
        // A tag at offset 0 wins; its body starts right after the 10-byte header and no ID3v1
        // lookup is done.
        if (this.isId3v2Header(false)) {
            this.createPlayer(10);
            return;
        }

        // 138 is the 128-byte ID3v1 block plus the 10-byte ID3v2 footer that would sit just before
        // it.
        if (this.size >= 138) {
            this.seek(this.size - 128 - 10);
            if (this.isId3v2Header(true)) {
                // Jumps back over the tag body, whose size comes from footer bytes 6 to 9; e.g. a
                // 5000-byte file with a 300-byte body gives 5000 - 10 - 128 - 300 = 4562, the body
                // start.
                this.seek(this.size - 10 - 128 - ByteUtil.readBigEndian(this.header, 6, 4, 7));
                this.createPlayer(this.size - 10 - 128 - ByteUtil.readBigEndian(this.header, 6, 4, 7));
                this.readId3v1();
                return;
            }
        }

        // With ignoreId3v1 set and at least 128 bytes this returns true, so the end-of-file footer
        // check below is skipped.
        if (this.readId3v1()) {
            return;
        }

        // Last try: an ID3v2 footer in the final 10 bytes with no ID3v1 block after it.
        this.seek(this.size - 10);
        if (this.isId3v2Header(true)) {
            this.seek(this.size - 10 - ByteUtil.readBigEndian(this.header, 6, 4, 7));
            this.createPlayer(this.size - 10 - ByteUtil.readBigEndian(this.header, 6, 4, 7));
        }
    }

    // Checks for the "ID3" marker; a footer carries it reversed ("3DI").
    private boolean isId3v2Header(boolean seekForward) throws IOException {
        // Reads 10 bytes at the current position, so the caller must seek first.
        read(this.header);
        // delta flips which end of bytes 0 to 2 must hold the first marker byte, so one test
        // covers header and footer.
        int delta = seekForward ? -1 : 1;
        if (this.header[1 - delta] == 73 && this.header[1] == 68 && this.header[1 + delta] == 51) {
            byte versionMajor = this.header[3];
            // Major version 0 to 4 and a revision byte other than 0xFF are accepted.
            boolean validHeader = versionMajor >= 0 && versionMajor <= 4 && this.header[4] != -1;
            // Size bytes 6 to 9 must each be below 0x80; a byte with its high bit set reads as
            // negative in Java.
            boolean validIndex = this.header[6] >= 0 && this.header[7] >= 0 && this.header[8] >= 0 && this.header[9] >= 0;
            if (validHeader && validIndex) {
                return true;
            }
        }
        return false;
    }

    private boolean readId3v1() throws IOException {
        if (this.size < 128) {
            return false;
        }

        if (this.ignoreId3v1) {
            return true;
        }

        // ID3v1 occupies the last 128 bytes: a 3-byte signature followed by the 125 bytes read
        // below.
        this.seek(this.size - 128);
        byte[] signature = new byte[3];
        this.read(signature);
        if (signature[0] != 84 || signature[1] != 65 || signature[2] != 71) {
            return false;
        }

        byte[] fields = new byte[125];
        this.read(fields);
        Id3v1Tag info = new Id3v1Tag();
        String title = readRaw(fields, 0, 30);
        String artist = readRaw(fields, 30, 30);
        String album = readRaw(fields, 60, 30);
        String year = readRaw(fields, 90, 4);
        int track = -1;
        // A zero at field offset 122 followed by a nonzero byte means that byte is a track number;
        // otherwise track stays -1.
        if (fields[122] == 0) {
            track = fields[123];
            if (track == 0) {
                track = -1;
            }
        }

        int genre = fields[124];
        info.title = title;
        info.artist = artist;
        info.album = album;
        info.year = year;
        info.track = (byte) track;
        info.genre = (byte) genre;
        this.tagInfo = info;
        return true;
    }

    /**
     * Takes at most maxLen bytes from offset, stopping at the first zero byte, and decodes them
     * with the platform default charset; e.g. bytes A, b, c, 0 give "Abc".
     */
    private static String readRaw(byte[] buffer, int offset, int maxLen) {
        int len = 0;
        for (int i = offset; i < offset + maxLen && buffer[i] != 0; i++) {
            len++;
        }
        return new String(buffer, offset, len);
    }

    /**
     * position is where the tag body starts; the header bytes currently in this.header are parsed,
     * so this must follow a successful isId3v2Header.
     */
    private void createPlayer(long position) throws IOException {
        if (this.player != null) {
            return;
        }
        ID3Header id3Header;
        (id3Header = new ID3Header()).parse(this.header);
        this.player = new Id3Tags(this, position, id3Header, this.ignoreId3v1);
    }

    private boolean hasPlayer() {
        return this.player != null;
    }

    /**
     * Returns the album text, not the title, from whichever tag was found.
     */
    public final String getTitle() {
        if (this.hasPlayer()) {
            return this.player.getAlbum();
        } else if (this.tagInfo != null) {
            return this.tagInfo.album;
        } else {
            return "";
        }
    }

    /**
     * Returns the song title text.
     */
    public final String getMimeType() {
        if (this.hasPlayer()) {
            return this.player.getTitle();
        } else if (this.tagInfo != null) {
            return this.tagInfo.title;
        } else {
            return "";
        }
    }

    public final String getArtist() {
        if (this.hasPlayer()) {
            return this.player.getArtist();
        } else if (this.tagInfo != null) {
            return this.tagInfo.artist;
        } else {
            return "";
        }
    }

    /**
     * Returns the year text.
     */
    public final String getUrl() {
        if (this.hasPlayer()) {
            return this.player.getYear();
        } else if (this.tagInfo != null) {
            return this.tagInfo.year;
        } else {
            return "";
        }
    }

    public final Image getArtwork() {
        if (this.player != null) return this.player.getPicture();
        return null;
    }

    /**
     * Returns the ID3v2 genre string or the name of the ID3v1 genre number.
     */
    public final String getPath() {
        if (this.hasPlayer()) {
            return this.player.getGenre();
        } else if (this.tagInfo != null) {
            return this.tagInfo.getGenreName();
        } else {
            return "";
        }
    }

    /**
     * Returns the track number: the ID3v1 byte as is, or the ID3v2 track string parsed; a value
     * such as "3/12" fails parseInt and yields -1, as does having no tag.
     */
    public final int getBitrate() {
        String value;
        if (this.hasPlayer()) {
            value = this.player.getTrack();
        } else if (this.tagInfo != null) {
            return this.tagInfo.track;
        } else {
            value = "-1";
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    public final long getSize() {
        return this.size;
    }

    public final int getYear() {
        return -1;
    }

    public final int getWidth() {
        return -1;
    }

    public final int getTrackNumber() {
        return -1;
    }

    public final int getHeight() {
        return 0;
    }

    /**
     * Must run before the accessors, which otherwise see no tags; on failure the file is closed
     * before the exception propagates.
     */
    public final void open() throws IOException {
        try {
            this.readTags();
        } catch (IOException e) {
            this.closeFile();
            throw e;
        }
    }
}
