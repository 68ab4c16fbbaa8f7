/*
 * Drives the settings pages through simulated key presses and checks the stored boolean settings
 * and the player's state after each press. A class-level setup stores three tracks by one artist
 * on one album, and keeps the second track and that album's record id so a test can open the
 * track's page by album. The focus helper moves down until the focused widget sends a given
 * action; the tests then press relative to that item, so they depend on the order of items on each
 * page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Settings page's Shuffle and Repeat check items and the Memory page's choice of clean-up, as
 * the user presses them: each press switches the setting, and the player follows shuffle and repeat
 * when an album plays from its track page and while it plays.
 */
public class SettingsItemsTest {

    private static ItemData secondTrack;
    private static int albumId;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        MediaStore library = (MediaStore) ObjectCache.get(2);
        // Tracks get numbers 1 to 3 from i, and each file is 60000 bytes with the same three
        // header bytes as the player tests use.
        for (int i = 1; i <= 3; i++) {
            byte[] mp3 = new byte[60000];
            mp3[0] = (byte) 0xFF;
            mp3[1] = (byte) 0xE3;
            mp3[2] = 0x10;
            String url = Phone.putFile("Music/Settings Artist/S" + i + ".mp3", mp3);
            ItemData track = library.createTrack("S" + i, "Settings Artist", "Settings Album", "Pop", url, null, 0, -1, -1, -1, i, mp3.length);
            // The middle track is kept so that, under shuffle, the queue has tracks on both sides
            // of the starting one.
            if (i == 2) {
                secondTrack = track;
            }
        }
        // All three tracks share one album, so the second track's album index gives the album's
        // record id.
        albumId = library.getAlbumById(secondTrack.albumIndex).recordId;
    }

    private static PlayerController player() {
        return (PlayerController) ObjectCache.get(5);
    }

    private static boolean setting(String key) {
        return AppConfig.getInstance().getBoolean(key, false);
    }

    /** Moves the focus down to the first item that sends the action, and gives it. */
    private static Widget focus(String action) throws Exception {
        // The loop stops after ten DOWN presses even if the action is never found, and then
        // returns whatever is focused; a wrong item shows up only in the caller's later
        // assertions.
        for (int i = 0; i < 10 && !action.equals(((Widget) Phone.router().currentPage.getFocusedChild()).getAction()); i++) {
            Phone.press(Phone.DOWN);
        }
        return (Widget) Phone.router().currentPage.getFocusedChild();
    }

    @Test(timeout = 60000)
    public void shuffleAndRepeatSwitchOnAndOffAndThePlayerFollows() throws Exception {
        Phone.open("rn1://localLib/settings");
        Phone.waitFor("Shuffle", "Repeat");
        focus("com.altarel.mozart.shuffle");
        Phone.press(Phone.FIRE);
        assertTrue(setting("player.shuffle.status"));

        Phone.open(TrackScreen.buildTrackUrl("album", albumId, secondTrack.recordId));
        assertTrue(player().isPlaying());
        assertEquals(secondTrack, player().getCurrentTrack());
        assertTrue(player().isShuffle());
        assertFalse(player().isRepeat());

        Phone.open("rn1://localLib/settings");
        focus("com.altarel.mozart.loop");
        Phone.press(Phone.FIRE);
        assertTrue(setting("player.repeat.status"));
        assertTrue(player().isRepeat());
        // Six skips over a three-track queue pass its end at least once, which succeeds only
        // because repeat is now on.
        for (int i = 0; i < 6; i++) {
            assertTrue(player().skipNext(true));
        }

        // The focus is still on Repeat, so UP reaches Shuffle, the item just above it.
        Phone.press(Phone.UP, Phone.FIRE);
        assertFalse(setting("player.shuffle.status"));
        assertFalse(player().isShuffle());
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse(setting("player.repeat.status"));
        assertFalse(player().isRepeat());
    }

    @Test(timeout = 30000)
    public void theCleanUpChoiceSelectsItselfAndClearsTheOther() throws Exception {
        Phone.open("rn1://localLib/cleanUpSettings");
        Phone.waitFor("Ask before deleting", "Delete old tracks automatically");
        Widget ask = focus("com.altarel.mozart.auto.mem");
        // DOWN from the Ask item selects the item below it, and the Ask item's state then reads 0.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(setting("enable.cleanup.manager"));
        assertEquals(0, ask.getState());

        // Pressing the item that is already chosen leaves clean-up on.
        Phone.press(Phone.FIRE);
        assertTrue(setting("enable.cleanup.manager"));
        Phone.press(Phone.UP, Phone.FIRE);
        assertFalse(setting("enable.cleanup.manager"));
        assertEquals(1, ask.getState());
    }

    /**
     * The page a store download link that needs more memory than is free opens, with the page to
     * go on to, and the download's name.
     */
    @Test(timeout = 30000)
    public void theLowMemoryPageDoesWhatTheChosenItemSays() throws Exception {
        Phone.router().loadUrl("rn1://downloads/startDownload?requiredSpace=" + Long.MAX_VALUE / 2
            + "&context=ayce&title=Big+Track&url=rn1%3A%2F%2FlocalLib%2Fhelp", null);
        Phone.waitForPage(CleanupScreen2.buildLowMemoryUrl("rn1://localLib/help"));
        Phone.waitIdle();
        focus("com.altarel.mozart.cleanup.toggle");
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("Old tracks are deleted to free memory.", "The download of Big Track continues.");
        assertTrue(setting("enable.cleanup.manager"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage("rn1://localLib/help");

        Phone.open(CleanupScreen2.buildLowMemoryUrl("rn1://localLib/about"));
        focus("com.altarel.mozart.cleanup.toggle");
        // Here FIRE goes to the toggle item itself rather than the one below it, so clean-up stays
        // off.
        Phone.press(Phone.FIRE);
        Phone.waitFor("There is not enough memory for Big Track.", "Free memory and try again.");
        assertFalse(setting("enable.cleanup.manager"));
        Phone.press(Phone.LEFT_SOFT);
    }
}
