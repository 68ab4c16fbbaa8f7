package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Rating sync with the store: a store track and its album rated on the phone are sent to the
 * store, and the store's answer carries the newest rating it holds for each, which the library
 * takes (a track of four stars or more is in Favourites). The stand-in store server answers as
 * the JVM's HTTP proxy; it is restarted after the phone's last sync, so it asks for a full sync
 * first.
 */
public class RatingSyncTest {

    private static HttpServer store;

    @BeforeClass
    public static void startStore() throws Exception {
        store = Phone.startStore();
    }

    @Test(timeout = 60000)
    public void theStoresNewerRatingComesBackToTheLibrary() throws Exception {
        Phone.start();
        Phone.select("Store");
        Phone.goOnline();
        Phone.waitFor("Promotions");
        Phone.open("http://music.example/rcsa/TrackDetails.rcsa?trackId=2");
        Phone.select("Download");
        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() throws Exception {
                Phone.open("rn1://localLib/homepage");
                Phone.open("rn1://localLib/myLibrary");
                return Phone.contains(Phone.shown(), "Tracks (1)");
            }
        }, 20000, "the track's download");
        final SyncStore synced = (SyncStore) Phone.field(ObjectCache.get(8), SyncManager.class, "store");
        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() {
                return synced.lastSyncTime != -1;
            }
        }, 20000, "the first sync");
        store.stop(0);
        store = Phone.startStore();

        // The user's other phone, on the same program, gave the track five stars later on.
        SyncStore other = new SyncStore();
        other.putSentEntry(2, (byte) 5, System.currentTimeMillis() + 24 * 3600 * 1000L);
        // and the track's album, First Light (1), five stars too
        other.putReceivedEntry(1, (byte) 5, System.currentTimeMillis() + 24 * 3600 * 1000L);
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + store.getAddress().getPort()
            + "/rcsa/Synchronisation.rcsa").openConnection();
        post.setDoOutput(true);
        OutputStream out = post.getOutputStream();
        out.write(new EntryEncoder(other).buildBytes());
        out.close();
        post.getResponseCode();

        // This phone gives it two stars, as the track row's rating item does (no screen of the
        // program shows that row), then the store's link syncs the ratings and opens Favourites.
        ItemData rated = new ItemData();
        rated.id = 2;
        rated.mode = 2;
        ((SyncManager) ObjectCache.get(8)).storeAttribute(rated);
        // and the album two stars, as the album's rating item does
        ItemData first = new ItemData();
        first.parentId = 1;
        ItemRecord album = new ItemRecord();
        album.addItem(first);
        album.flags = 2;
        ((SyncManager) ObjectCache.get(8)).storeSetting(album);
        Phone.follow("rn1://browser/syncRatings?wait=true|rn1://localLib/playlist&auto=rate");
        Phone.waitFor("Paper Cities");
        assertEquals(5, ((MediaStore) ObjectCache.get(2)).getAlbumByParentId(1).flags);
    }
}
