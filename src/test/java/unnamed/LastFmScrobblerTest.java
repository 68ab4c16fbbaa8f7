package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Scrobbling (service 12) against the stand-in scrobble server: the login of the settings pages,
 * and a track the player plays sent as now playing and as a submission.
 */
public class LastFmScrobblerTest {
    private static HttpServer server;
    private static File log;
    private static ItemData track;
    private static final Vector events = new Vector();

    @BeforeClass
    public static void startServer() throws Exception {
        log = File.createTempFile("scrobbles", ".log");
        Constructor create = Class.forName("standin.ScrobbleServer").getDeclaredConstructor(String.class, String.class, String.class);
        create.setAccessible(true);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpHandler) create.newInstance("", log.getPath(), null));
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Phone.start("lastfm.support=true", "lastfm.api.address=" + address + "2.0/", "lastfm.handshake.address=" + address);
        scrobbler().addListener(new PlayerListener2() {
            public void onEvent(int event, Flag flag, Object data, Object source) {
                synchronized (events) {
                    events.addElement(event + (flag.isOn() ? " ok" : " " + data));
                    events.notifyAll();
                }
            }
        });
        // The first request asks the user to go online.
        scrobbler().login("test", "wrong");
        Phone.goOnline();
        nextEvent();
    }

    @AfterClass
    public static void stopServer() {
        transport().stop();
        scrobbler().shutdown();
        AppConfig config = AppConfig.getInstance();
        config.remove("lastfm.support");
        config.remove("lastfm.api.address");
        config.remove("lastfm.handshake.address");
        config.clearStore();
        server.stop(0);
        log.delete();
    }

    @Before
    public void forgetEvents() {
        events.removeAllElements();
    }

    private static LastFmScrobbler scrobbler() {
        return (LastFmScrobbler) ObjectCache.get(12);
    }

    private static MediaPlayerController transport() {
        return (MediaPlayerController) ObjectCache.get(6);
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

    @Test(timeout = 15000)
    public void aGoodUserLogsInAndAWrongPasswordIsRefused() throws Exception {
        scrobbler().login("test", "wrong");
        assertEquals("1101 -1", nextEvent());

        scrobbler().login("test", "test");
        assertEquals("1101 ok", nextEvent());
        assertEquals("test", AppConfig.getInstance().get("lastfm.user"));
    }

    /**
     * Plays one minute of MP3 at 8 kbit/s (one frame header, the rest silence) on the phone's
     * player, with the track as its request tag, as the play queue does.
     */
    private static void playTrack() throws Exception {
        if (track == null) {
            byte[] mp3 = new byte[60000];
            mp3[0] = (byte) 0xFF;
            mp3[1] = (byte) 0xE3;
            mp3[2] = 0x10;
            String url = Phone.putFile("Music/Scrobbled Artist/Scrobbled.mp3", mp3);
            track = ((MediaStore) ObjectCache.get(2)).createTrack("Scrobbled", "Scrobbled Artist", "Scrobbled Album", "Pop", url, null, 0, -1, -1, -1, 1, mp3.length);
        }
        transport().loadUrl(track.getName(), track);
    }

    @Test(timeout = 15000)
    public void aPlayedTrackIsSentAsNowPlayingAndAsSubmission() throws Exception {
        scrobbler().login("demo", "demo");
        assertEquals("1101 ok", nextEvent());
        playTrack();

        assertEquals("1102 ok", nextEvent());
        assertEquals("1103 ok", nextEvent());
        // The time played the player reports on leaving the track: 31 of 60 s.
        scrobbler().onEvent(605, Flag.ON, new Long(31000000L), transport());
        assertEquals("1104 ok", nextEvent());

        String received = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(received, received.indexOf("nowplaying\tdemo\tScrobbled Artist\tScrobbled\tScrobbled Album\t60") >= 0);
        assertTrue(received, received.matches("(?s).*submission\tdemo\t\\S+\tScrobbled Artist\tScrobbled\tScrobbled Album\t60\tP.*"));
    }

    @Test(timeout = 15000)
    public void aSessionKeyTheServerRefusesTurnsScrobblingOff() throws Exception {
        scrobbler().login("demo", "demo");
        assertEquals("1101 ok", nextEvent());
        AppConfig.getInstance().put("lastfm.session", "revoked");
        playTrack();

        assertEquals("1102 -4", nextEvent());
        assertFalse(AppConfig.getInstance().getBoolean("enable.lastfm", true));
    }
}
