package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Delete track on the track page: the file and its row go, and the album the track came from
 * opens with the tracks left, in the order of their numbers; a file the user put on the card has
 * no album of the store, so its artist's albums open, or My Library when the artist has none left.
 */
public class TrackDeleteTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /** A track of the card; a store album id of -1 for a file the user put there. */
    private static ItemData add(String artist, String album, String title, int id, int albumId, int number) throws Exception {
        byte[] mp3 = new byte[20000];
        mp3[0] = (byte) 0xFF;
        mp3[1] = (byte) 0xE3;
        mp3[2] = 0x10;
        String url = Phone.putFile("Music/" + artist + "/" + title + ".mp3", mp3);
        return ((MediaStore) ObjectCache.get(2)).createTrack(title, artist, album, "Pop", url, null, 0, id, albumId, -1, number, mp3.length);
    }

    /** Opens the track's page from its album, waits for the texts, and chooses Delete track. */
    private static void delete(ItemData track, String... texts) throws Exception {
        ItemRecord album = ((MediaStore) ObjectCache.get(2)).getAlbumOf(track);
        Phone.open(TrackScreen.buildTrackUrl("album", album.recordId, track.recordId));
        Phone.waitFor(texts);
        Phone.select("Delete track");
    }

    @Test(timeout = 60000)
    public void deletingATrackFromTheStoreOpensItsAlbum() throws Exception {
        ItemData low = add("Sea", "Tides", "Low Tide", 9001, 501, 2);
        add("Sea", "Tides", "Apex", 9003, 501, 3);
        add("Sea", "Tides", "Zenith", 9002, 501, 1);
        delete(low, "Sea", "Low Tide", "2/3");
        Phone.waitFor("Delete this track from your phone?");
        Phone.press(Phone.LEFT_SOFT);

        Phone.waitForPage(AlbumScreen.getAlbumSidUri(501));
        List<String> shown = Phone.waitFor("1. Zenith", "3. Apex");
        assertTrue(shown.indexOf("1. Zenith") < shown.indexOf("3. Apex"));
        assertFalse(new File(Phone.card, "Music/Sea/Low Tide.mp3").exists());
        assertNull(((MediaStore) ObjectCache.get(2)).findTrackByPath(low.getName()));
    }

    @Test(timeout = 60000)
    public void deletingAFileOfTheCardOpensItsArtistThenMyLibrary() throws Exception {
        ItemData north = add("Dune", "North", "Drift", -1, -1, 1);
        ItemData south = add("Dune", "South", "Gust", -1, -1, 1);
        delete(north, "Drift");
        Phone.waitForPage(LibraryMenuScreen.artistAlbumsUrl(north.artistIndex));
        Phone.waitFor("Dune", "South");

        delete(south, "Gust");
        Phone.waitForPage("rn1://localLib/myLibrary");
        assertFalse(new File(Phone.card, "Music/Dune/Gust.mp3").exists());
    }
}
