package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The play queue (service 5) as the track screen drives it: an artist's tracks from the library,
 * load at the chosen track, repeat and shuffle from the settings, then play; the phone's player
 * (service 6) plays the files from the card.
 */
public class PlayerControllerTest {

    /** Four tracks of one minute. */
    private static PlaylistSource album;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        album = tracksOf("Queue Artist", new String[] { "Q1", "Q2", "Q3", "Q4" }, new int[] { 60, 60, 60, 60 });
    }

    /** MP3 files of the given seconds at 8 kbit/s: one frame header (MPEG 2.5 layer III), the rest silence. */
    private static PlaylistSource tracksOf(String artist, String[] titles, int[] seconds) throws Exception {
        MediaStore library = (MediaStore) ObjectCache.get(2);
        ItemData track = null;
        for (int i = 0; i < titles.length; i++) {
            byte[] mp3 = new byte[seconds[i] * 1000];
            mp3[0] = (byte) 0xFF;
            mp3[1] = (byte) 0xE3;
            mp3[2] = 0x10;
            String url = Phone.putFile("Music/" + artist + "/" + titles[i] + ".mp3", mp3);
            track = library.createTrack(titles[i], artist, "Album", "Pop", url, null, 0, -1, -1, -1, i + 1, mp3.length);
        }
        return ItemList2.wrapList(library.getChildren(library.getFolderById(track.ownerIndex)));
    }

    private static PlayerController player() {
        return (PlayerController) ObjectCache.get(5);
    }

    private static MediaPlayerController transport() {
        return (MediaPlayerController) ObjectCache.get(6);
    }

    /** As TrackScreen.startPlayback. */
    private static void start(PlaylistSource list, int index, boolean repeat, boolean shuffle, long position) {
        PlayerController player = player();
        player.stopPlayback();
        player.load(list, index, false);
        player.setRepeat(repeat);
        player.setShuffle(shuffle);
        player.playTrack(true, position);
    }

    @After
    public void stop() {
        player().stopPlayback();
        player().setShuffle(false);
        player().setRepeat(false);
    }

    @Test
    public void nextAndPreviousStopAtTheEndsWithoutRepeat() {
        start(album, 0, false, false, 0);

        assertFalse(player().skipPrevious(true));
        assertEquals(0, player().getCurrentIndex());
        for (int i = 1; i <= 3; i++) {
            assertTrue(player().skipNext(true));
            assertEquals(i, player().getCurrentIndex());
        }
        assertFalse(player().skipNext(true));
        assertEquals(3, player().getCurrentIndex());
        assertFalse(player().isPlaying());
    }

    @Test
    public void repeatWrapsAroundBothWays() {
        start(album, 3, true, false, 0);

        assertTrue(player().skipNext(true));
        assertEquals(0, player().getCurrentIndex());
        assertTrue(player().skipPrevious(true));
        assertEquals(3, player().getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheChosenOne() {
        start(album, 2, false, true, 0);

        boolean[] played = new boolean[4];
        played[player().getCurrentIndex()] = true;
        assertEquals(2, player().getCurrentIndex());
        for (int i = 0; i < 3; i++) {
            assertTrue(player().skipNext(true));
            assertFalse("twice: " + player().getCurrentIndex(), played[player().getCurrentIndex()]);
            played[player().getCurrentIndex()] = true;
        }
        assertFalse(player().skipNext(true));
        ItemData last = player().getCurrentTrack();
        player().setShuffle(false);
        assertEquals(last, player().getCurrentTrack());
    }

    @Test
    public void nextSkipsTracksMarkedUnplayable() {
        MediaStore library = (MediaStore) ObjectCache.get(2);
        ItemData second = album.getTrack(1);
        library.setTrackFlag(second, true);
        try {
            start(album, 0, false, false, 0);
            assertTrue(player().skipNext(true));
            assertEquals(2, player().getCurrentIndex());
        } finally {
            library.setTrackFlag(second, false);
        }
    }

    @Test(timeout = 15000)
    public void endOfMediaPlaysTheNextTrack() throws Exception {
        PlaylistSource list = tracksOf("Ending Artist", new String[] { "E1 short", "E2 long" }, new int[] { 1, 60 });
        start(list, 0, false, false, 0);

        while (player().getCurrentIndex() != 1 || transport().getRequestTag() != list.getTrack(1)) {
            Thread.sleep(50);
        }
        assertTrue(player().isPlaying());
    }

    @Test(timeout = 15000)
    public void playbackResumesAtTheSavedPosition() throws Exception {
        final long[] seekedTo = { -1 };
        PlayerListener2 listener = new PlayerListener2() {
            public void onEvent(int event, Flag action, Object data, Object source) {
                if (event == 609) {
                    synchronized (seekedTo) {
                        seekedTo[0] = ((Long) data).longValue();
                        seekedTo.notify();
                    }
                }
            }
        };
        transport().addListener(listener);
        try {
            start(album, 1, false, false, 2000000L);
            synchronized (seekedTo) {
                while (seekedTo[0] < 0) {
                    seekedTo.wait();
                }
            }
            assertTrue("at " + seekedTo[0], seekedTo[0] >= 2000000L && seekedTo[0] < 3000000L);
            assertEquals(album.getTrack(1), transport().getRequestTag());
        } finally {
            transport().removeListener(listener);
        }
    }
}
