package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Browsing My Library after Update library: My Library counts the artists, albums and tracks;
 * Artists lists them, an artist's page its albums, and an album's page its tracks in the order of
 * their track numbers.
 */
public class MediaLibraryTest {

    /** What the screen shows once the page has slid in. */
    private static List<String> page() throws Exception {
        Phone.waitIdle();
        return Phone.shown();
    }

    @Test(timeout = 60000)
    public void browsesArtistsTheirAlbumsAndAnAlbumsTracks() throws Exception {
        Phone.putFile("Music/a/1.mp3", Phone.mp3("Morning", "Artist A", "Album X", 1, 1000));
        Phone.putFile("Music/a/2.mp3", Phone.mp3("Noon", "Artist A", "Album Y", 1, 1000));
        Phone.putFile("Music/b/1.mp3", Phone.mp3("Zebra Crossing", "Artist B", "Album Z", 1, 1000));
        Phone.putFile("Music/b/2.mp3", Phone.mp3("Apple Tree", "Artist B", "Album Z", 2, 1000));
        Phone.start();
        Phone.updateLibrary();

        Phone.open("rn1://localLib/homepage");
        Phone.select("My Library");
        Phone.waitFor("Artists (2)", "Albums (3)", "Tracks (4)");
        List<String> shown = page();
        assertFalse(shown.toString(), Phone.contains(shown, "No music in your library yet."));

        Phone.select("Artists");
        Phone.waitFor("Artist A", "Artist B");
        Phone.waitIdle();
        assertTrue("the page's title above its rows", Phone.top("Artists") < Phone.top("Artist A"));
        Phone.select("Artist B");
        Phone.waitFor("Album Z");
        shown = page();
        assertFalse(shown.toString(), Phone.contains(shown, "Album X"));

        Phone.select("Album Z");
        Phone.waitFor("1. Zebra Crossing", "2. Apple Tree");
        shown = page();
        assertFalse(shown.toString(), Phone.contains(shown, "Morning"));
        assertTrue("track 1 before track 2: " + shown,
            shown.indexOf("1. Zebra Crossing") < shown.indexOf("2. Apple Tree"));
    }
}
