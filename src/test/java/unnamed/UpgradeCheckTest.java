package unnamed;

import org.junit.Test;

/**
 * The upgrade check at the start: an upgrade the store scheduled for this version shows its
 * dialog; Later goes on to the home page.
 */
public class UpgradeCheckTest {

    @Test(timeout = 60000)
    public void aScheduledUpgradeShowsItsDialogAtTheStart() throws Exception {
        Phone.launch("upgrade.type=optional", "upgrade.version=" + Phone.attribute("MIDlet-Version"),
            "upgrade.address=http://music.example/rcsa/Mozart.jad");
        Phone.waitFor("A new version is available. Upgrade now?", "Yes", "Later");

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForHome();
    }
}
