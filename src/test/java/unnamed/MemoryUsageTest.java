package unnamed;

import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;

/**
 * The memory usage screen: how much of the memory the music in the library takes, what other
 * files take, what is free and the total, each row named and sized.
 */
public class MemoryUsageTest {

    @Test(timeout = 60000)
    public void showsWhatTheMusicTakes() throws Exception {
        // three tracks of 512 KB: 1.5 MB of music
        for (int i = 1; i <= 3; i++) {
            Phone.putFile("Music/" + i + ".mp3", Phone.mp3("Track " + i, "Artist", "Album", i, 512 * 1024));
        }
        Phone.start();
        Phone.updateLibrary();

        Phone.open("rn1://localLib/memoryUsage");
        Phone.waitFor("Memory", "My music", "1.5 MB");
        Phone.waitIdle();
        List<String> shown = Phone.shown();
        // every row has its name: none shows a text missing from the bundle
        assertFalse(shown.toString(), Phone.contains(shown, "{["));
    }
}
