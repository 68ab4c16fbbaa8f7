package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tags as the library scan reads them: LibraryScanner.createMediaFile picks the reader by the
 * extension, prepare() reads the tags, and the scan stores title, artist, album (getAlbum) and
 * genre (getGenre).
 */
public class TagReadingTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    private static MediaItem read(String name, byte[] data) throws Exception {
        MediaItem media = LibraryScanner.createMediaFile(Phone.putFile(name, data), false);
        media.prepare();
        media.close();
        return media;
    }

    private static byte[] latin1(String text) throws Exception {
        return text.getBytes("ISO-8859-1");
    }

    private static byte[] join(byte[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            out.write(parts[i], 0, parts[i].length);
        }
        return out.toByteArray();
    }

    private static byte[] be(long value, int bytes, int bitsPerByte) {
        byte[] result = new byte[bytes];
        for (int i = bytes - 1; i >= 0; i--) {
            result[i] = (byte) (value & ((1 << bitsPerByte) - 1));
            value >>= bitsPerByte;
        }
        return result;
    }

    /** An ID3v2.3/2.4 text frame: 4-byte id, size, 2 flag bytes, then the encoding byte and text. */
    private static byte[] frame(String id, int version, int encoding, byte[] text) throws Exception {
        return join(new byte[][] { latin1(id), be(text.length + 1, 4, version == 4 ? 7 : 8), new byte[2],
            new byte[] { (byte) encoding }, text });
    }

    /** "ID3" (or the footer's "3DI"), version, flags and the 7-bit size of the frames. */
    private static byte[] id3Header(String magic, int version, int flags, int size) throws Exception {
        return join(new byte[][] { latin1(magic), new byte[] { (byte) version, 0, (byte) flags }, be(size, 4, 7) });
    }

    /** The 128-byte ID3v1.1 tag. */
    private static byte[] id3v1(String title, String artist, String album, int track, int genre) throws Exception {
        byte[] tag = new byte[128];
        System.arraycopy(latin1("TAG"), 0, tag, 0, 3);
        System.arraycopy(latin1(title), 0, tag, 3, title.length());
        System.arraycopy(latin1(artist), 0, tag, 33, artist.length());
        System.arraycopy(latin1(album), 0, tag, 63, album.length());
        System.arraycopy(latin1("1999"), 0, tag, 93, 4);
        tag[126] = (byte) track;
        tag[127] = (byte) genre;
        return tag;
    }

    private static final byte[] AUDIO = new byte[300];

    @Test
    public void readsTheId3TagsOfMp3Files() throws Exception {
        // ID3v2.3 at the start: Latin-1, UTF-16 with BOM and UTF-8 texts, a numbered genre with a
        // refinement, the track number
        byte[] utf16Artist = join(new byte[][] { { (byte) 0xFF, (byte) 0xFE }, "Ärtist".getBytes("UTF-16LE") });
        byte[] frames = join(new byte[][] {
            frame("TIT2", 3, 0, latin1("Song")),
            frame("TPE1", 3, 1, utf16Artist),
            frame("TALB", 3, 3, "Albüm".getBytes("UTF-8")),
            frame("TCON", 3, 0, latin1("(17)Live")),
            frame("TRCK", 3, 0, latin1("7")) });
        MediaItem media = read("v23.mp3", join(new byte[][] { id3Header("ID3", 3, 0, frames.length + 20), frames, new byte[20], AUDIO }));
        assertEquals("Song", media.getTitle());
        assertEquals("Ärtist", media.getArtistName());
        assertEquals("Albüm", media.getAlbum());
        assertEquals("Rock/Live", media.getGenre());
        assertEquals(7, media.getTrackNumber());

        // ID3v2.2: three-letter frames with 3-byte sizes
        frames = join(new byte[][] {
            latin1("TT2"), be(5, 3, 8), { 0 }, latin1("Old!"),
            latin1("TP1"), be(4, 3, 8), { 0 }, latin1("Art") });
        media = read("v22.mp3", join(new byte[][] { id3Header("ID3", 2, 0, frames.length), frames, AUDIO }));
        assertEquals("Old!", media.getTitle());
        assertEquals("Art", media.getArtistName());

        // ID3v1.1 at the end
        media = read("v1.mp3", join(new byte[][] { AUDIO, id3v1("Title", "Artist", "Album", 5, 8) }));
        assertEquals("Title", media.getTitle());
        assertEquals("Artist", media.getArtistName());
        assertEquals("Album", media.getAlbum());
        assertEquals("Jazz", media.getGenre());
        assertEquals(5, media.getTrackNumber());

        // an appended ID3v2.4 tag (found by its footer) wins over the ID3v1 tag after it
        frames = join(new byte[][] { frame("TIT2", 4, 0, latin1("Appended")), frame("TALB", 4, 0, latin1("Tail")) });
        media = read("v24.mp3", join(new byte[][] { AUDIO, id3Header("ID3", 4, 0x10, frames.length), frames,
            id3Header("3DI", 4, 0x10, frames.length), id3v1("Title", "Artist", "Album", 5, 8) }));
        assertEquals("Appended", media.getTitle());
        assertEquals("Tail", media.getAlbum());

        // no tag at all
        media = read("none.mp3", AUDIO);
        assertEquals("", media.getTitle());
        assertEquals(-1, media.getTrackNumber());
    }

    @Test
    public void truncatedFilesFailToPrepare() throws Exception {
        MediaItem[] media = {
            LibraryScanner.createMediaFile(Phone.putFile("short.mp3", new byte[9]), false),
            // an atom that claims more bytes than the file has
            LibraryScanner.createMediaFile(Phone.putFile("short.m4a", join(new byte[][] { be(1000, 4, 8), latin1("moov"), new byte[8] })), false) };
        for (int i = 0; i < media.length; i++) {
            try {
                media[i].prepare();
                fail("prepared " + i);
            } catch (IOException expected) {
            }
        }
    }

    private static byte[] atom(String type, byte[] body) throws Exception {
        return join(new byte[][] { be(body.length + 8, 4, 8), latin1(type), body });
    }

    /** An iTunes item: the item atom holding a "data" atom with its type flag and text. */
    private static byte[] item(byte[] type, int flag, byte[] value) throws Exception {
        return join(new byte[][] { be(value.length + 24, 4, 8), type,
            atom("data", join(new byte[][] { be(flag, 4, 8), new byte[4], value })) });
    }

    /** A 3GPP asset atom: version and flags, language, then the text ending in zero. */
    private static byte[] asset(String type, String text) throws Exception {
        return atom(type, join(new byte[][] { new byte[4], { 0x15, (byte) 0xC7 }, text.getBytes("UTF-8"), { 0 } }));
    }

    @Test
    public void readsTheTagsOfMp4Files() throws Exception {
        // iTunes items of an M4A file, the genre as a number
        byte[] ilst = join(new byte[][] {
            item(Mp4Reader.NAME_TYPE, 1, latin1("Tune")),
            item(Mp4Reader.ARTIST_TYPE, 1, latin1("Band")),
            item(Mp4Reader.ALBUM_NAME_TYPE, 1, latin1("Record")),
            item(Mp4Reader.GNRE_TYPE, 0, new byte[] { 0, 9 }),
            // track 7 of 9, in binary
            item(Mp4Reader.TRACK_TYPE, 0, new byte[] { 0, 0, 0, 7, 0, 9, 0, 0 }) });
        byte[] meta = join(new byte[][] { new byte[4], atom("hdlr", new byte[25]), atom("ilst", ilst) });
        MediaItem media = read("tune.m4a", join(new byte[][] { atom("ftyp", latin1("M4A \0\0\0\0")), atom("mdat", AUDIO),
            atom("moov", atom("udta", atom("meta", meta))) }));
        assertEquals("Tune", media.getTitle());
        assertEquals("Band", media.getArtistName());
        assertEquals("Record", media.getAlbum());
        assertEquals("Jazz", media.getGenre());
        assertEquals(7, media.getTrackNumber());

        // 3GPP asset atoms of a 3GP file
        byte[] udta = join(new byte[][] { asset("titl", "Clip"), asset("perf", "Singer"), asset("albm", "Disc") });
        media = read("clip.3gp", join(new byte[][] { atom("ftyp", latin1("3gp4\0\0\0\0")),
            atom("moov", atom("udta", udta)), atom("mdat", AUDIO) }));
        assertEquals("Clip", media.getTitle());
        assertEquals("Singer", media.getArtistName());
        assertEquals("Disc", media.getAlbum());
    }
}
