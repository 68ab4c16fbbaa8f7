package unnamed;

import org.junit.Test;

/**
 * A damaged library on the card: the start says so and offers to recover it; OK rebuilds the
 * library from the music on the card and the start ends on the home page.
 */
public class LibraryRecoveryTest {

    @Test(timeout = 60000)
    public void okOnTheErrorDialogRebuildsTheLibrary() throws Exception {
        Phone.putFile("Music/song.mp3", Phone.mp3("Song", "Artist", "Album", 1, 1000));
        Phone.putFile("Music/db/Index_store", "not the library's index".getBytes("UTF-8"));
        Phone.launch();
        Phone.waitFor("The library is damaged and has to be recovered.", "OK", "Exit");

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForHome();
        Phone.select("My Library");
        Phone.waitFor("Artists (1)", "Albums (1)", "Tracks (1)");
    }
}
