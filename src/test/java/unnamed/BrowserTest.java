package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.StoreWbxml;

/**
 * The store browser on the started program: a page the server sends in binary XML is shown, its
 * links lead on, its form is posted, and the connection layer follows redirects and reports error
 * statuses.
 */
public class BrowserTest {

    private static HttpServer server;
    private static String base;
    /** Pages the server answers a GET with, by path. */
    private static final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
    /** The last POST: its path, Content-Type and body. */
    private static volatile String[] posted;

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.wbxml");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(Phone.readAll(exchange.getRequestBody()), "UTF-8");
            if ("POST".equals(exchange.getRequestMethod())) {
                posted = new String[] { path, exchange.getRequestHeaders().getFirst("Content-Type"), body };
            }
            if (path.equals("/moved")) {
                exchange.getResponseHeaders().set("Location", base + "/jazz");
                reply(exchange, 302, new byte[0]);
            } else if (pages.containsKey(path)) {
                reply(exchange, 200, pages.get(path));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        pages.put("/jazz", page("Jazz").element("textItem", "Jazz albums").close().close().bytes());
        pages.put("/search", page("Found").element("textItem", "3 found").close().close().bytes());
        // the start page: a title, a text, a link and a search form with its submit command
        byte[] start = page("Start").element("textItem", "Welcome to the test store")
            .leaf("special", "title", "Jazz", "subTitle", "12 albums", "url", base + "/jazz")
            .open("form", "id", "query", "url", base + "/search")
            .leaf("entry", "type", "text", "form", "term", "title", "Search for", "value", "blue").close()
            .leaf("command", "title", "Search", "type", "ok", "mode", "submit").close().close().bytes();
        // each test its own address, so each opens the page afresh
        pages.put("/start", start);
        pages.put("/links", start);
        pages.put("/form", start);
        Phone.start();
        Phone.router().loadUrl(base + "/start", null);
        Phone.goOnline();
        Phone.waitFor("Welcome to the test store");
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static StoreWbxml page(String title) {
        return new StoreWbxml().open("rmml").open("page").leaf("pageTitle", "title", title);
    }

    /** The colours the screen shows where the widget is, painted as the program paints its windows. */
    private static Set<Integer> colours(final Widget2 widget) throws Exception {
        final int width = Phone.midlet.canvasView.getWidth();
        final int height = Phone.midlet.canvasView.getHeight();
        final Image screen = Image.createImage(width, height);
        final WindowManager windows = Phone.midlet.displayManager;
        final Object[] done = new Object[1];
        Phone.midlet.callSerially(new Runnable() {
            public void run() {
                try {
                    ScreenWidget[] all = (ScreenWidget[]) Phone.field(windows, WindowManager.class, "windows");
                    for (int i = 0; i < (Integer) Phone.field(windows, WindowManager.class, "windowCount"); i++) {
                        all[i].paint(screen.getGraphics(), 0, 0, width, height, new Rect(), Phone.midlet.screenFactory);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                } finally {
                    synchronized (done) {
                        done[0] = Boolean.TRUE;
                        done.notify();
                    }
                }
            }
        });
        synchronized (done) {
            while (done[0] == null) {
                done.wait(100);
            }
        }
        int x = widget.boundsX;
        int y = widget.boundsY;
        for (Widget2 above = widget.parent; above != null; above = above.parent) {
            x += above.boundsX - above.scrollX;
            y += above.boundsY - above.scrollY;
        }
        int[] pixels = new int[widget.boundsWidth * widget.boundsHeight];
        screen.getRGB(pixels, 0, widget.boundsWidth, x, y, widget.boundsWidth, widget.boundsHeight);
        Set<Integer> colours = new HashSet<Integer>();
        for (int pixel : pixels) {
            colours.add(pixel);
        }
        return colours;
    }

    @Test
    public void aPageTitleAndTextItemAreDrawnInAColourOtherThanTheirBackground() throws Exception {
        Phone.open(base + "/start");
        for (String text : new String[] { "Start", "Welcome to the test store" }) {
            Widget2 label = Phone.showing((Widget2) Phone.router().getModel(), text);
            assertTrue(text + ": " + colours(label), colours(label).size() > 1);
        }
    }

    @Test
    public void choosingALinkShowsThePageItLeadsTo() throws Exception {
        Phone.open(base + "/links");
        // the first link has the focus
        Phone.press(Phone.FIRE);
        Phone.waitFor("Jazz albums");
        assertEquals(base + "/jazz", Phone.router().getCurrentUrl());
    }

    @Test
    public void submittingTheFormPostsItsFieldsToTheFormAddress() throws Exception {
        Phone.open(base + "/form");
        // "go" typed after the field's "blue", then Options, Search
        Phone.press(Phone.DOWN, '4', '6', '6', '6', Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("3 found");
        assertEquals("/search", posted[0]);
        assertEquals("text/xml", posted[1]);
        assertEquals("<query>\n<term><![CDATA[bluego]]></term>\n</query>\n", posted[2]);
    }

    @Test
    public void theConnectionLayerFollowsARedirectAndReportsAnErrorStatus() throws Exception {
        Phone.open(base + "/moved");
        Phone.waitFor("Jazz albums");
        // a 404: the program's error for a page it cannot read, with the connection layer's code 2
        Phone.router().loadUrl(base + "/nowhere", null);
        Phone.waitFor("The page could not be read.", "<2>");
        Phone.press(Phone.LEFT_SOFT);
    }

    /** A reply without its length (-1), as a picture the cache keeps, is read whole. */
    @Test
    public void aReplyWithoutItsLengthIsReadWholeThroughTheCache() throws Exception {
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        InputStream in = new LimitedTeeInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), kept, null, "k", -1L);
        assertEquals(3, in.read(new byte[8], 0, 8));
        assertEquals(3, kept.size());
    }

    /**
     * A roaming page's links: "notify" holds the connection until the user answers, "no" with an
     * empty address stays on the page (the store's refusal has no page to go to), "yes" goes on.
     */
    @Test
    public void theRoamingLinksHoldRefuseAndAllowTheConnection() throws Exception {
        pages.put("/roaming", page("Roaming").element("textItem", "You are abroad").close().close().bytes());
        Phone.open(base + "/roaming");
        Phone.waitFor("You are abroad");
        final ConnectionManager connection = (ConnectionManager) ObjectCache.get(1);
        // the router runs its links on a thread of its own
        Phone.follow("rn1://browser/notifyRoaming/");
        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() {
                return connection.getState() == 3;
            }
        }, 10000, "the connection held");
        Phone.follow("rn1://browser/authorizeRoaming/false|");
        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() {
                return connection.getState() == 0;
            }
        }, 10000, "the connection refused");
        Phone.waitIdle();
        assertEquals(base + "/roaming", Phone.router().getCurrentUrl());
        Phone.follow("rn1://browser/authorizeRoaming/true|" + base + "/jazz");
        Phone.waitFor("Jazz albums");
        // the refusal was run before the page it lets through
        assertFalse(Phone.shown().toString(), Phone.contains(Phone.shown(), "The page was not found."));
    }
}
