package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.altarel.mobile.client.mozart.MozartMidlet;
import com.sun.net.httpserver.HttpServer;

import standin.StoreServer;

/**
 * A protected (RAD/EA) track of the library plays only with a licence: the player's source for it
 * (AudioStreamDecoder) reads the EA key block and asks the licence store (service 7) whether a
 * licence for it is active. The phone here has none, and the test makes none.
 */
public class LicenceTest {

    private static HttpServer store;
    private static BrowserController browser;

    @BeforeClass
    public static void start() throws Exception {
        browser = BrowserTest.open();
        // the program's handler of library and player events, as MozartMidlet sets it up
        new LocalLibActionHandler(browser, (MozartMidlet) BaseMidlet.getInstance());
        store = StoreServer.start(0, "stubs/standin/store-catalog.txt");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(store.getAddress().getPort()));
    }

    @AfterClass
    public static void stop() {
        player().stopPlayback();
        player().setListener(null);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        store.stop(0);
    }

    private static PlayerController player() {
        return (PlayerController) ObjectCache.get(5);
    }

    @Test(timeout = 15000)
    public void protectedTrackWithoutLicenceIsNotPlayedAndTheStoreIsAskedForItsLicence() throws Exception {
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

        MediaStore library = (MediaStore) ObjectCache.get(2);
        // as a download of the catalog's track 3 (album 1) stores it: flag 0x100 marks RAD/EA
        ItemData track = library.createTrack("Late Train", "The Placeholders", "First Light", "Rock", radUrl, null,
            32 | 0x800 | 0x100, 3, 1, 1, 3, rad.size());
        PlaylistSource list = ItemList2.wrapList(library.getChildren(library.getFolderById(track.ownerIndex)));
        player().stopPlayback();
        player().load(list, 0, false);
        player().playTrack(true, 0);

        BrowserTest.pageAt(UrlBuilder.buildLicenseErrorUrl(track.parentId, track.id));
        String page = BrowserTest.texts(browser.currentPage);
        assertTrue(page, page.startsWith("There is no licence for \"Late Train\""));
        assertFalse(player().isPlaying());
    }
}
