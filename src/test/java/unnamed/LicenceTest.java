package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Licences, against the stand-in store (which issues none): a protected (RAD/EA) track of the
 * library plays only with a licence, and the store's pages can revoke the licences the phone keeps.
 */
public class LicenceTest {

    private static HttpServer store;

    @BeforeClass
    public static void start() throws Exception {
        store = Phone.startStore();
        Phone.start();
        Phone.router().loadUrl(AppConfig.getInstance().get("server.musicstore"), null);
        Phone.goOnline();
        Phone.waitFor("Music store");
    }

    @AfterClass
    public static void stop() {
        ((PlayerController) ObjectCache.get(5)).stopPlayback();
        store.stop(0);
    }

    /**
     * The player's source for the track (AudioStreamDecoder) reads its EA key block and asks the
     * licence store (service 7) whether a licence for it is active; there is none, so the program
     * asks the store for the licence error page instead of playing.
     */
    @Test
    public void aProtectedTrackWithoutLicenceIsNotPlayedAndTheStoresLicencePageOpens() throws Exception {
        // the .rad file: header length 36, "mrad", version 5, policy 0, one block a frame, then the
        // 4-byte init block
        ByteArrayOutputStream rad = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(rad);
        out.writeInt(36);
        out.writeBytes("mrad");
        out.writeInt(0);
        out.writeInt(5);
        out.writeInt(0);
        out.write(new byte[] { 0, 0, 0, 1 });
        out.write(new byte[12]);
        out.writeInt(4);
        out.writeInt(0);
        out.write(new byte[64]);
        String radUrl = Phone.putFile("Music/Locked/locked.rad", rad.toByteArray());
        // its EA file: the 72-byte key block ("MRAD", version 5, the licence's ids) and 16 bytes
        ByteArrayOutputStream ea = new ByteArrayOutputStream();
        out = new DataOutputStream(ea);
        out.writeBytes("MRAD");
        out.writeInt(5);
        out.writeInt(0);
        out.writeBytes("TRK1NULL0001");
        out.write(new byte[48 + 16]);
        String eaUrl = StorageLocator.getEaRoot() + ByteCodec.buildStoreName(FileUtils.fileName(radUrl));
        Phone.putFile(eaUrl.substring("file:///card/".length()), ea.toByteArray());
        // as a download of the catalog's track 3 (album 1) stores it: flag 0x100 marks RAD/EA
        final ItemData track = ((MediaStore) ObjectCache.get(2)).createTrack("Late Train", "The Placeholders", "First Light",
            "Rock", radUrl, null, 32 | 0x800 | 0x100, 3, 1, 1, 3, rad.size());

        // the track's page plays it
        Phone.router().loadUrl(TrackScreen.buildTrackUrl("album", -1, track.recordId), null);

        Phone.waitForPage(UrlBuilder.buildLicenseErrorUrl(track.parentId, track.id));
        assertFalse(((PlayerController) ObjectCache.get(5)).isPlaying());
    }

    /** A protected track's file name in Cyrillic (its bytes below zero) gets its EA file's name too. */
    @Test
    public void aProtectedTrackNamedInCyrillicGetsItsKeyFilesName() {
        assertNotNull(ByteCodec.buildStoreName("\u041a\u0438\u043d\u043e.rad"));
    }

    /** The stand-in's online library page carries an empty revoke element. */
    @Test
    public void anEmptyRevokeElementPurgesTheExpiredLicences() throws Exception {
        AppConfig.getInstance().put("screen.foreground", "the licences the phone keeps");

        Phone.open(AppConfig.getInstance().get("server.myonlinelib.address"));

        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() {
                return AppConfig.getInstance().get("screen.foreground") == null;
            }
        }, 5000, "the stored licences purged");
    }
}
