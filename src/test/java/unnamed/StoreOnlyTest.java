package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The store-only client (JAD attribute StoreOnly: true): the home page and the Options menu offer
 * the store, downloads and settings, and none of the local player's items.
 */
public class StoreOnlyTest {

    @Test(timeout = 60000)
    public void hidesTheLocalPlayersItems() throws Exception {
        Phone.start("StoreOnly: true");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("Downloads", "Settings");
        Phone.waitIdle();
        List<String> shown = Phone.shown();
        assertTrue(shown.toString(), Phone.contains(shown, "Store"));
        assertFalse(shown.toString(), Phone.contains(shown, "My Library"));
        assertFalse(shown.toString(), Phone.contains(shown, "Now playing"));
    }
}
