package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Searching the music store: the store page of the program's settings (server.musicstore, under
 * http://music.example/rcsa/) has an empty search field; the words the user types into it go to
 * the search address, and the result lists the catalog's track. The stand-in store server answers
 * as the JVM's HTTP proxy.
 */
public class StoreSearchTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startStore();
        Phone.start();
    }

    @Test
    public void theWordsTypedIntoTheStoreSearchFieldFindACatalogTrack() throws Exception {
        Phone.router().loadUrl(AppConfig.getInstance().get("server.musicstore"), null);
        Phone.goOnline();
        Phone.waitFor("Music store", "Promotions");

        // "paper" on the keypad (7 2 7 33 777), into the search field, then its select
        Phone.press('7', '2', '7', '3', '3', '7', '7', '7', Phone.FIRE);

        Phone.waitFor("1 found for \"paper\"", "2. Paper Cities");
        assertEquals(AppConfig.getInstance().get("server.search.address") + "paper", Phone.router().getCurrentUrl());
    }
}
