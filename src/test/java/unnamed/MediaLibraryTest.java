package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The media database (service 2, MediaLibrary on the phone's record stores) as the import fills it
 * and the library screens read it: getGenres lists the artists, getTracksByFolder an artist's
 * albums, getFolders all tracks with their artist.
 */
public class MediaLibraryTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    private static MediaStore library() {
        return (MediaStore) ObjectCache.get(2);
    }

    /** Stores a track for a file on the card with the arguments the library scan passes. */
    private static ItemData add(String title, String artist, String album, String file) throws Exception {
        String url = Phone.putFile("Music/" + file, new byte[64]);
        return library().createTrack(title, artist, album, "Pop", url, null, 0, -1, -1, -1, 1, 64L);
    }

    private static StorableRecord named(Vector records, String name) {
        StorableRecord found = null;
        for (int i = 0; i < records.size(); i++) {
            StorableRecord record = (StorableRecord) records.elementAt(i);
            if (name.equals(record.name)) {
                assertNull("listed twice: " + name, found);
                found = record;
            }
        }
        return found;
    }

    @Test
    public void storedTracksAreFoundByPathAndListedUnderTheirArtistAndAlbums() throws Exception {
        ItemData first = add("First Song", "Listed Artist", "One", "listed/1.mp3");
        add("Second Song", " Listed Artist ", "Two", "listed/2.mp3");

        ItemData found = library().findTrackByPath(first.getName());
        assertEquals("First Song", found.name);
        ProtoObject artist = (ProtoObject) named(library().getGenres(), "Listed Artist");
        Vector albums = library().getTracksByFolder(artist);
        assertEquals(2, albums.size());
        assertNotNull(named(albums, "One"));
        assertNotNull(named(albums, "Two"));
        ItemData listed = (ItemData) named(library().getFolders(), "Second Song");
        assertEquals("Listed Artist", listed.prefixMarker);
    }

    @Test
    public void deletingATrackRemovesItsFileAndAnArtistLeftWithoutTracks() throws Exception {
        ItemData track = add("Gone Song", "Gone Artist", "Gone Album", "gone/gone.mp3");
        assertNotNull(named(library().getGenres(), "Gone Artist"));

        library().deleteTrack(track, false);

        assertNull(library().findTrackByPath(track.getName()));
        assertFalse(new File(Phone.card, "Music/gone/gone.mp3").exists());
        assertNull(named(library().getGenres(), "Gone Artist"));
    }

    @Test
    public void scanImportsTaggedFilesAndDropsThoseNoLongerOnTheCard() throws Exception {
        byte[] mp3 = new byte[428];
        System.arraycopy("TAGScanned".getBytes("ISO-8859-1"), 0, mp3, 300, 10);
        System.arraycopy("Scan Artist".getBytes("ISO-8859-1"), 0, mp3, 333, 11);
        String url = Phone.putFile("Music/scan/scanned.mp3", mp3);

        new LibraryScanner(null).resume();
        ItemData track = library().findTrackByPath(url);
        assertEquals("Scanned", track.name);
        assertNotNull(named(library().getGenres(), "Scan Artist"));

        assertTrue(new File(Phone.card, "Music/scan/scanned.mp3").delete());
        new LibraryScanner(null).resume();
        assertNull(library().findTrackByPath(url));
    }
}
