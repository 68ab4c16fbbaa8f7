package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * Update library: the library takes in the music files found on the card and drops those no
 * longer there, says how many it added and removed, and My Library counts what is left.
 */
public class LibraryUpdateTest {

    @Test(timeout = 60000)
    public void countsTheTracksAddedAndRemoved() throws Exception {
        Phone.putFile("Music/1.mp3", Phone.mp3("One", "Artist", "Album", 1, 1000));
        Phone.putFile("Music/2.mp3", Phone.mp3("Two", "Artist", "Album", 2, 1000));
        Phone.putFile("Music/3.mp3", Phone.mp3("Three", "Artist", "Album", 3, 1000));
        Phone.start();
        List<String> shown = Phone.updateLibrary();
        assertTrue(shown.toString(), Phone.contains(shown, "3 tracks added") && Phone.contains(shown, "0 tracks removed"));

        new File(Phone.card, "Music/2.mp3").delete();
        new File(Phone.card, "Music/3.mp3").delete();
        Phone.putFile("Music/4.mp3", Phone.mp3("Four", "Other Artist", "Other Album", 1, 1000));
        shown = Phone.updateLibrary();
        assertTrue(shown.toString(), Phone.contains(shown, "1 tracks added") && Phone.contains(shown, "2 tracks removed"));
        Phone.waitFor("Artists (2)", "Albums (2)", "Tracks (2)");
    }
}
