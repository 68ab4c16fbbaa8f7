package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ScrobbleServer;

/**
 * Scrobbling (service 12) against the stand-in scrobble server, started as the README starts it:
 * the login of the settings pages, and a track the player plays sent as now playing and, once
 * played long enough, as a submission.
 */
public class LastFmScrobblerTest {
    private static File log;
    private static ItemData track;
    private static final Vector events = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        log = File.createTempFile("scrobbles", ".log");
        System.setProperty("standin.log", log.getPath());
        ScrobbleServer.main(new String[] { String.valueOf(port) });
        String address = "http://127.0.0.1:" + port + "/";
        // going online without asking, as after "Don't ask again"
        Phone.start("online.dialog=false", "lastfm.support=true", "lastfm.api.address=" + address + "2.0/", "lastfm.handshake.address=" + address);
        scrobbler().addListener(new PlayerListener2() {
            public void onEvent(int event, Flag flag, Object data, Object source) {
                synchronized (events) {
                    events.addElement(event + (flag.isOn() ? " ok" : " " + data));
                    events.notifyAll();
                }
            }
        });
        // a 31 s MP3 at 8 kbit/s (one frame header, the rest silence) in the library
        byte[] mp3 = new byte[31000];
        mp3[0] = (byte) 0xFF;
        mp3[1] = (byte) 0xE3;
        mp3[2] = 0x10;
        String url = Phone.putFile("Music/Scrobbled Artist/Scrobbled.mp3", mp3);
        track = ((MediaStore) ObjectCache.get(2)).createTrack("Scrobbled", "Scrobbled Artist", "Scrobbled Album", "Pop", url,
            null, 0, -1, -1, -1, 1, mp3.length);
    }

    @AfterClass
    public static void stop() {
        player().stopPlayback();
        log.delete();
    }

    @Before
    public void forgetEvents() {
        events.removeAllElements();
    }

    private static LastFmScrobbler scrobbler() {
        return (LastFmScrobbler) ObjectCache.get(12);
    }

    private static PlayerController player() {
        return (PlayerController) ObjectCache.get(5);
    }

    /** The next event the scrobbler sends, as "1101 ok" or "1101 -1". */
    private static String nextEvent() throws Exception {
        synchronized (events) {
            long end = System.currentTimeMillis() + 5000;
            while (events.isEmpty() && System.currentTimeMillis() < end) {
                events.wait(100);
            }
            String event = events.isEmpty() ? "none" : (String) events.firstElement();
            events.removeElement(event);
            return event;
        }
    }


    @Test
    public void aGoodUserLogsInAndAWrongPasswordIsRefused() throws Exception {
        // a user who never logged in
        scrobbler().shutdown();
        AppConfig.getInstance().remove("lastfm.user");
        AppConfig.getInstance().remove("lastfm.pass");
        Phone.open("rn1://localLib/lastfm/settings");
        // Turn scrobbling on
        Phone.press(Phone.FIRE);
        Phone.waitFor("User name", "Password");
        // user "test" (8 33 7777 8), password "tests", then OK
        Phone.press('8', '3', '3', '7', '7', '7', '7', '8', Phone.DOWN, '8', '3', '3', '7', '7', '7', '7', '8', '7', Phone.LEFT_SOFT);
        Phone.waitFor("Login failed");
        // OK, the password's last letter cleared, OK
        Phone.press(Phone.LEFT_SOFT, -8, Phone.LEFT_SOFT);
        Phone.waitFor("You are logged in.");
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("test", AppConfig.getInstance().get("lastfm.user"));
    }

    private static void logIn() throws Exception {
        scrobbler().login("demo", "demo");
        assertEquals("1101 ok", nextEvent());
    }

    /** The track's page plays it, as choosing it in the library does. */
    private static void playTrack() throws Exception {
        Phone.open("rn1://localLib/homepage");
        Phone.router().loadUrl(TrackScreen.buildTrackUrl("album", -1, track.recordId), null);
    }

    @Test(timeout = 30000)
    public void aPlayedTrackIsSentAsNowPlayingAndOncePlayedForHalfItsLengthAsSubmission() throws Exception {
        logIn();
        playTrack();
        assertEquals("1102 ok", nextEvent());
        assertEquals("1103 ok", nextEvent());
        // 16 of its 31 s played, then stopped: the player reports the time played, less the time
        // sought over (the track page resumes the track where an earlier test left it)
        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() throws Exception {
                MediaPlayerController media = (MediaPlayerController) ObjectCache.get(6);
                PlayerRequest request = (PlayerRequest) Phone.field(media, MediaPlayerController.class, "currentRequest");
                return media.getMediaTime() - request.meterCorrection >= 16000000L;
            }
        }, 20000, "16 s played");
        player().stopPlayback();
        assertEquals("1104 ok", nextEvent());

        String received = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(received, received.indexOf("nowplaying\tdemo\tScrobbled Artist\tScrobbled\tScrobbled Album\t31") >= 0);
        assertTrue(received, received.matches("(?s).*submission\tdemo\t\\S+\tScrobbled Artist\tScrobbled\tScrobbled Album\t31\tP.*"));
    }

    @Test
    public void aSessionKeyTheServerRefusesTurnsScrobblingOff() throws Exception {
        logIn();
        AppConfig.getInstance().put("lastfm.session", "revoked");
        playTrack();

        assertEquals("1102 -4", nextEvent());
        assertFalse(AppConfig.getInstance().getBoolean("enable.lastfm", true));
        Phone.waitFor("Log in again in the settings.");
        Phone.press(Phone.RIGHT_SOFT);
        player().stopPlayback();
    }
}
