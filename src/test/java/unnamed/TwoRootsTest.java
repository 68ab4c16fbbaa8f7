package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;

/**
 * A phone with two roots, its own memory and the memory card: Update library takes in the music of
 * both, and the program keeps its library on the root whose Music folder holds the music.
 */
public class TwoRootsTest {

    @Test(timeout = 60000)
    public void importsTheMusicOfBothRoots() throws Exception {
        File internal = Phone.root("Phone");
        new File(internal, "Other").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(internal, "Other/recorded.mp3"));
        out.write(Phone.mp3("Recorded", "Phone Artist", "Phone Album", 1, 1000));
        out.close();
        Phone.putFile("Music/bought.mp3", Phone.mp3("Bought", "Card Artist", "Card Album", 1, 1000));
        Phone.start();

        List<String> shown = Phone.updateLibrary();
        assertTrue(shown.toString(), Phone.contains(shown, "2 tracks added"));
        Phone.waitFor("Artists (2)", "Tracks (2)");
        assertTrue(new File(Phone.card, "Music/db").isDirectory());
        assertFalse(new File(internal, "Music").exists());
    }
}
