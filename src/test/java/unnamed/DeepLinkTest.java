package unnamed;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deep links as another application or the phone's browser hands them over: on a phone with
 * JSR-211 the program registers at its start for "vfmusic:" links, and a link invoked while it
 * runs opens its store page. The stand-in store server answers as the JVM's HTTP proxy.
 */
public class DeepLinkTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        System.setProperty("microedition.chapi.version", "1.0");
        Phone.startStore();
        Phone.start();
    }

    private static void invoke(String link) throws Exception {
        Invocation invocation = new Invocation(link);
        invocation.setAction("open");
        Registry.getRegistry("browser").invoke(invocation);
    }

    @Test(timeout = 30000)
    public void anAlbumLinkAndASearchLinkOpenTheirPages() throws Exception {
        AppConfig config = AppConfig.getInstance();
        invoke("vfmusic:album/id=gb-1");
        Phone.goOnline();
        Phone.waitForPage(config.get("server.root.album") + "1");
        Phone.waitFor("Opening Act");

        invoke("vfmusic:search/q=jazz");
        Phone.waitForPage(config.get("server.search.address") + "jazz");
        Phone.waitFor("Quartet in Stubs");
    }
}
