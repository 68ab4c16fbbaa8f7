package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The start: the MIDlet runs its startup addresses in turn (deep links, upgrade check, unfinished
 * downloads, sideload) and ends on the home page with its links.
 */
public class StartTest {

    @Test(timeout = 30000)
    public void theStartEndsOnTheHomePage() throws Exception {
        Phone.start();
        assertEquals("rn1://localLib/homepage", Phone.router().getCurrentUrl());
        Phone.waitFor("My Library", "Store", "Settings");
    }
}
