package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.StoreServer;

/**
 * Searching the music store: the browser opens the store page of the program's settings
 * (server.musicstore, under http://music.example/rcsa/), the page's search field takes a term and
 * loads the search address with it, and the result lists the catalog's track. The stand-in store
 * server answers as the JVM's HTTP proxy.
 */
public class StoreSearchTest {

    private static HttpServer store;
    private static BrowserController browser;

    @BeforeClass
    public static void startStore() throws Exception {
        browser = BrowserTest.open();
        store = StoreServer.start(0, "stubs/standin/store-catalog.txt");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(store.getAddress().getPort()));
    }

    @AfterClass
    public static void stopStore() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        store.stop(0);
    }

    @Test
    public void searchFromTheStorePageFindsACatalogTrack() throws Exception {
        String storeUrl = AppConfig.getInstance().get("server.musicstore");
        browser.loadUrl(storeUrl, null);
        FilterContainer storePage = BrowserTest.pageAt(storeUrl);
        Vector widgets = BrowserTest.widgets(storePage.tertiaryPane, new Vector());
        SearchFieldView search = null;
        for (int i = 0; i < widgets.size(); i++) {
            if (widgets.elementAt(i) instanceof SearchFieldView) {
                search = (SearchFieldView) widgets.elementAt(i);
            }
        }

        search.setText("paper cities");
        search.handleCommand("com.altarel.mobile.ui.select", null);

        String searchUrl = AppConfig.getInstance().get("server.search.address") + "paper+cities";
        FilterContainer found = BrowserTest.pageAt(searchUrl);
        String track = BrowserTest.texts(BrowserTest.link(found, "http://music.example/rcsa/TrackDetails.rcsa?trackId=2"));
        assertTrue(track, track.startsWith("2. Paper Cities|The Placeholders"));
    }
}
