/*
 * Serves a one-form WBXML page from a local HTTP server and checks that pressing FIRE on the
 * page's check box flips the value the form serializes. The server is started once for the class
 * and answers every path with the same bytes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A check box in a form of a store page (PageBuilder's checkItem): each press flips it, and the form
 * sends its state.
 */
public class FormCheckBoxTest {

    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The three opens (rmml, page, form) are matched by three closes before bytes() gives the
        // response body.
        final byte[] page = new standin.StoreWbxml().open("rmml").open("page", "title", "Newsletter")
            .open("form", "id", "signup", "url", "/signup")
            .leaf("checkItem", "form", "news", "title", "Send me news")
            .close().close().close().bytes();
        // Port 0 lets the system pick a free port, which the test reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Headers must be set before sendResponseHeaders, which fixes the body length at
            // page.length.
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.wbxml");
            exchange.sendResponseHeaders(200, page.length);
            OutputStream out = exchange.getResponseBody();
            out.write(page);
            out.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test(timeout = 30000)
    public void eachPressFlipsTheCheckBoxAndTheFormSendsItsState() throws Exception {
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
        Phone.start();
        Phone.router().loadUrl(url, null);
        Phone.goOnline();
        Phone.waitForPage(url);
        FilterContainer page = Phone.router().currentPage;
        ArrowButton box = (ArrowButton) page.getModel().elements.elementAt(0);
        // At most five DOWN presses move the focus onto the check box, stopping once it has it.
        for (int i = 0; i < 5 && page.getFocusedChild() != box; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("<signup>\n<news><![CDATA[0]]></news>\n</signup>\n", new String(page.getModel().toBytes(), "UTF-8"));

        // Each FIRE flips the box: 0 before any press, 1 after the first, 0 after the second.
        Phone.press(Phone.FIRE);
        assertEquals("<signup>\n<news><![CDATA[1]]></news>\n</signup>\n", new String(page.getModel().toBytes(), "UTF-8"));
        Phone.press(Phone.FIRE);
        assertEquals("<signup>\n<news><![CDATA[0]]></news>\n</signup>\n", new String(page.getModel().toBytes(), "UTF-8"));
    }
}
