package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playback as the track page starts it: the page of a track of an artist, opened by its router
 * address, loads the artist's tracks into the play queue (service 5) at that track, with repeat
 * and shuffle from the settings, and the phone's player (service 6) plays the files from the card.
 * The queue's rules, the player's events, and the now-playing bar of the shown page.
 */
public class PlayerControllerTest {

    /** Four tracks of one minute. */
    private static ItemData[] album;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        album = tracksOf("Queue Artist", new String[] { "Q1", "Q2", "Q3", "Q4" }, new int[] { 60, 60, 60, 60 });
    }

    /** MP3 files of the given seconds at 8 kbit/s: one frame header (MPEG 2.5 layer III), the rest silence. */
    private static ItemData[] tracksOf(String artist, String[] titles, int[] seconds) throws Exception {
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
        Vector stored = library.getTracksOfArtist(library.getArtistById(track.artistIndex));
        ItemData[] tracks = new ItemData[stored.size()];
        stored.copyInto(tracks);
        return tracks;
    }

    /** Opens the page of the track, among its artist's tracks, as the library's track lists link it. */
    private static void play(ItemData track) throws Exception {
        Phone.open(TrackScreen.buildTrackUrl("artist", track.artistIndex, track.recordId));
    }

    private static PlayerController player() {
        return (PlayerController) ObjectCache.get(5);
    }

    private static MediaPlayerController transport() {
        return (MediaPlayerController) ObjectCache.get(6);
    }

    private static void set(String key, boolean value) {
        AppConfig.getInstance().setBoolean(key, value);
    }

    @After
    public void leave() throws Exception {
        Phone.open("rn1://localLib/homepage");
        player().stopPlayback();
        set("player.repeat.status", false);
        set("player.shuffle.status", false);
    }

    @Test(timeout = 20000)
    public void nextAndPreviousStopAtTheEndsWithoutRepeat() throws Exception {
        play(album[0]);

        assertEquals(album[0], player().getCurrentTrack());
        assertFalse(player().skipPrevious(true));
        assertEquals(0, player().getCurrentIndex());
        for (int i = 1; i <= 3; i++) {
            assertTrue(player().skipNext(true));
            assertEquals(album[i], player().getCurrentTrack());
        }
        assertFalse(player().skipNext(true));
        assertEquals(3, player().getCurrentIndex());
        assertFalse(player().isPlaying());
    }

    @Test(timeout = 20000)
    public void repeatWrapsAroundBothWays() throws Exception {
        set("player.repeat.status", true);
        play(album[3]);

        assertTrue(player().skipNext(true));
        assertEquals(album[0], player().getCurrentTrack());
        assertTrue(player().skipPrevious(true));
        assertEquals(album[3], player().getCurrentTrack());
    }

    @Test(timeout = 20000)
    public void shufflePlaysEveryTrackOnceStartingWithTheChosenOne() throws Exception {
        set("player.shuffle.status", true);
        play(album[2]);

        assertEquals(album[2], player().getCurrentTrack());
        boolean[] played = new boolean[4];
        played[player().getCurrentIndex()] = true;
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

    @Test(timeout = 20000)
    public void nextSkipsTracksMarkedUnplayable() throws Exception {
        MediaStore library = (MediaStore) ObjectCache.get(2);
        library.setTrackFlag(album[1], true);
        try {
            play(album[0]);
            assertTrue(player().skipNext(true));
            assertEquals(album[2], player().getCurrentTrack());
        } finally {
            library.setTrackFlag(album[1], false);
        }
    }

    @Test(timeout = 20000)
    public void endOfMediaPlaysTheNextTrack() throws Exception {
        final ItemData[] list = tracksOf("Ending Artist", new String[] { "E1 short", "E2 long" }, new int[] { 1, 60 });
        play(list[0]);

        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() {
                return list[1].equals(player().getCurrentTrack()) && list[1].equals(transport().getRequestTag());
            }
        }, 10000, "the second track");
        assertTrue(player().isPlaying());
    }

    /** The track page keeps the time it was left at, and starts its track there when shown again. */
    @Test(timeout = 20000)
    public void theTrackPageResumesItsTrackWhereItWasLeft() throws Exception {
        final long[] seekedTo = { -1 };
        PlayerListener2 listener = new PlayerListener2() {
            public void onEvent(int event, Flag action, Object data, Object source) {
                if (event == 609) {
                    seekedTo[0] = ((Long) data).longValue();
                }
            }
        };
        play(album[1]);
        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() {
                return transport().getMediaTime() >= 2000000L;
            }
        }, 10000, "two seconds of play");
        Phone.open("rn1://localLib/homepage");
        long left = transport().getMediaTime();
        // The track stops while another page is shown.
        player().stopPlayback();

        transport().addListener(listener);
        try {
            play(album[1]);
            Phone.waitUntil(new Phone.Condition() {
                public boolean holds() {
                    return seekedTo[0] >= 0;
                }
            }, 10000, "the seek");
            assertTrue("at " + seekedTo[0] + ", left at " + left, seekedTo[0] >= left - 500000L && seekedTo[0] < left + 1000000L);
            assertEquals(album[1], transport().getRequestTag());
        } finally {
            transport().removeListener(listener);
        }
    }

    /**
     * The bar on the shown page gives the playing track and the player's time, laid out at its
     * height while playing, and at its height when stopped once the track ends.
     */
    @Test(timeout = 20000)
    public void theBarOnTheShownPageGetsThePlayersTime() throws Exception {
        ItemData[] single = tracksOf("Bar Artist", new String[] { "Bar Song" }, new int[] { 4 });
        play(single[0]);
        final MediaBar bar = barOn(Phone.router());
        Phone.waitFor("Bar Song - Bar Artist");

        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() throws Exception {
                return seconds(bar) >= 2;
            }
        }, 10000, "the bar's time at two seconds");
        long late = transport().getMediaTime() - seconds(bar) * 1000000L;
        assertTrue("the bar is " + late + " us behind the player", late < 1000000L);
        assertLaidOut(bar);
        final int playing = bar.boundsHeight;

        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() {
                return transport().getState() == 0;
            }
        }, 10000, "the end of the track");
        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() {
                return bar.boundsHeight < playing;
            }
        }, 10000, "the bar's height once stopped");
        assertLaidOut(bar);
    }

    private static int seconds(MediaBar bar) throws Exception {
        return ((Integer) Phone.field(bar, MediaBar.class, "positionSec")).intValue();
    }

    private static void assertLaidOut(MediaBar bar) {
        assertTrue("on the screen", bar.root != null);
        assertEquals(bar.constrainSize(new Size(bar.boundsWidth, 0)).height, bar.boundsHeight);
    }

    /** The now-playing bar of the page the router shows: in its title, the page's secondary pane. */
    private static MediaBar barOn(BrowserController router) {
        MediaBar bar = find(((PlaybackPanel) router.getModel()).content2.secondaryPane);
        assertTrue("a now-playing bar on the page", bar != null);
        return bar;
    }

    private static MediaBar find(Widget2 widget) {
        if (widget instanceof MediaBar) {
            return (MediaBar) widget;
        }
        for (int i = 0; i < widget.childCount; i++) {
            MediaBar bar = find(widget.children[i]);
            if (bar != null) {
                return bar;
            }
        }
        return null;
    }
}
