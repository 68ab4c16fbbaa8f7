/*
 * Keeps one static array of names and answers getName by indexing into it after a bounds check.
 * Nothing in this class writes to the array after class loading, so calls need no particular
 * order.
 */
package unnamed;

/**
 * Names of the numbered ID3 genres (ID3v1 and its Winamp extension), as the MP3 and MP4 tag
 * readers give them. An index outside the table has no name and gives "".
 */
public final class GenreTable {
    /**
     * A name's position in the array is its genre number: 0 is Blues, 9 is Metal and 17 is Rock.
     * Inserting a name would shift every later number, so the order must stay as it is; the 110
     * names cover numbers 0 to 109.
     */
    private static final String[] names = {
        "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop",
        "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap",
        "Reggae", "Rock", "Techno", "Industrial", "Alternative", "Ska", "Death Metal", "Pranks",
        "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance",
        "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
        "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock",
        "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream",
        "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap", "Pop/Funk", "Jungle",
        "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi",
        "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock",
        "Folk", "Folk-Rock", "National Folk", "Swing", "Fast Fusion", "Bebob", "Latin", "Revival",
        "Celtic", "Bluegrass", "Avantgarde", "Gothic Rock", "Progressive Rock", "Psychedelic Rock", "Symphonic Rock", "Slow Rock",
        "Big Band", "Chorus", "Easy Listening", "Acoustic", "Humour", "Speech", "Chanson", "Opera",
        "Chamber Music", "Sonata", "Symphony", "Booty Bass", "Primus", "Porn Groove", "Satire", "Slow Jam",
        "Club", "Tango", "Samba", "Folklore", "Ballad", "Power Ballad", "Rhythmic Soul", "Freestyle",
        "Duet", "Punk Rock", "Drum Solo", "A capella", "Euro-House", "Dance Hall"
    };

    /**
     * The class has only static members, so it is never instantiated.
     */
    private GenreTable() {
    }

    public static String getName(int index) {
        // Both ends are checked. For example, -1 and 110 each give "" instead of throwing
        // ArrayIndexOutOfBoundsException.
        if (index < 0 || index >= names.length) {
            return "";
        }
        return names[index];
    }
}
