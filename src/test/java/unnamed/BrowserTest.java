package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.altarel.mobile.client.mozart.MozartMidlet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The store browser: BrowserController fetches a page through the connection layer (service 1,
 * ResourceRequest), its loader (newLoader, PageBuilder) turns the binary XML into a page of
 * widgets, and the UI thread shows it. Links and form commands lead to the next request.
 */
public class BrowserTest {

    private static BrowserController browser;
    private static HttpServer server;
    private static String base;
    /** Pages the server answers a GET with, by path. */
    private static final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
    /** The last POST: its path, Content-Type and body. */
    private static volatile String[] posted;

    /**
     * A browser on the phone, with the parts of the program's start (BaseMidlet.init) it uses: the
     * widget factory, the screen, the UI event queue. Going online is allowed without the dialog,
     * as after "Don't ask again". Made anew for each test class, on the services of the moment.
     */
    static synchronized BrowserController open() throws Exception {
        Phone.start();
        if (browser != null) {
            browser.stop(true);
        }
        MozartMidlet midlet = new MozartMidlet();
        midlet.screenFactory = midlet.createScreenFactory();
        midlet.canvasView = new GameView();
        ScreenLayout.setInstance(new ScreenLayout(midlet.canvasView));
        midlet.eventDispatcher = new InputEventQueue();
        midlet.displayManager = new WindowManager(midlet.screenFactory);
        AppConfig.getInstance().setBoolean("online.dialog", false);
        browser = new BrowserController();
        return browser;
    }

    /** Runs the UI thread's queued work until the page of the url is on screen. */
    static FilterContainer pageAt(String url) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (browser.currentPage == null || !url.equals(browser.currentPage.url)) {
            assertTrue("no page " + url, System.currentTimeMillis() < end);
            BaseMidlet.getInstance().eventDispatcher.refresh();
            Thread.sleep(20);
        }
        return browser.currentPage;
    }

    /** All widgets of a page's list, depth first. */
    static Vector widgets(Widget2 widget, Vector into) {
        into.addElement(widget);
        for (int i = 0; i < widget.childCount; i++) {
            widgets(widget.getChild(i), into);
        }
        return into;
    }

    /** The texts a widget shows, joined by "|". */
    static String texts(Widget2 widget) {
        StringBuffer all = new StringBuffer();
        Vector list = widgets(widget, new Vector());
        for (int i = 0; i < list.size(); i++) {
            Object each = list.elementAt(i);
            String text = each instanceof TextLabel ? ((TextLabel) each).text
                : each instanceof TextLabel2 ? ((TextLabel2) each).text : null;
            if (text != null) {
                all.append(all.length() > 0 ? "|" : "").append(text);
            }
        }
        return all.toString();
    }

    /** The link of a page that leads to the url. */
    static Widget link(FilterContainer page, String url) {
        Vector list = widgets(page.getPrimaryPane(), new Vector());
        for (int i = 0; i < list.size(); i++) {
            if (list.elementAt(i) instanceof Widget && url.equals(((Widget) list.elementAt(i)).tag)) {
                return (Widget) list.elementAt(i);
            }
        }
        fail("no link to " + url + " in " + texts(page));
        return null;
    }

    /**
     * A binary XML document in the format BinaryXmlParser reads: WBXML 1.3, UTF-8, no string table;
     * tag and attribute tokens from the program's tables (TagNames), a value from the value table
     * where it has one, else inline.
     */
    static final class Wbxml {
        private static final TagNames NAMES = new TagNames();
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Wbxml() {
            out.write(3);
            out.write(1);
            out.write(106);
            out.write(0);
        }

        /** An element with content; attributes as name, value pairs. */
        Wbxml open(String tag, String... attributes) throws IOException {
            return start(tag, 0x40, attributes);
        }

        Wbxml leaf(String tag, String... attributes) throws IOException {
            return start(tag, 0, attributes);
        }

        Wbxml text(String text) throws IOException {
            out.write(3);
            out.write(text.getBytes("UTF-8"));
            out.write(0);
            return this;
        }

        Wbxml close() {
            out.write(1);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }

        private Wbxml start(String tag, int content, String[] attributes) throws IOException {
            out.write(index(NAMES.getGroup(0), tag) + 5 | content | (attributes.length > 0 ? 0x80 : 0));
            if (attributes.length == 0) {
                return this;
            }
            for (int i = 0; i < attributes.length; i += 2) {
                out.write(index(TagNames.getAttributeNames(), attributes[i]) + 5);
                int value = indexOf(NAMES.values, attributes[i + 1]);
                if (value >= 0) {
                    out.write(value + 0x85);
                } else {
                    text(attributes[i + 1]);
                }
            }
            out.write(1);
            return this;
        }

        private static int index(String[] table, String name) {
            int index = indexOf(table, name);
            assertTrue("not in the tables: " + name, index >= 0);
            return index;
        }

        private static int indexOf(String[] table, String name) {
            for (int i = 0; i < table.length; i++) {
                if (name.equals(table[i])) {
                    return i;
                }
            }
            return -1;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.wbxml");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        open();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if ("POST".equals(exchange.getRequestMethod())) {
                posted = new String[] { path, exchange.getRequestHeaders().getFirst("Content-Type"), new String(body, "UTF-8") };
            }
            if (path.equals("/moved")) {
                exchange.getResponseHeaders().set("Location", base + "/plain");
                reply(exchange, 302, new byte[0]);
            } else if (pages.containsKey(path)) {
                reply(exchange, 200, pages.get(path));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** A page with a title and one text. */
    private static byte[] page(String title, String text) throws IOException {
        return new Wbxml().open("rmml").open("page", "title", title).open("text").text(text).close().close().close().bytes();
    }

    /** A page with a text, a link and a search form with its submit command. */
    private static String formPage(String path) throws IOException {
        pages.put(path, new Wbxml().open("rmml").open("page", "title", "Start")
            .open("text").text("Welcome to the test store").close()
            .leaf("special", "title", "Jazz", "subTitle", "12 albums", "url", base + "/jazz")
            .open("form", "id", "query", "url", base + "/search")
            .leaf("entry", "type", "text", "form", "term", "title", "Search for", "value", "blue")
            .close()
            .leaf("command", "title", "Search", "type", "ok", "mode", "submit")
            .close().close().bytes());
        return base + path;
    }

    @Test
    public void pageFetchedFromTheServerShowsItsTextLinkAndForm() throws Exception {
        String url = formPage("/start");
        browser.loadUrl(url, null);
        FilterContainer page = pageAt(url);

        assertTrue(texts(page), texts(page).startsWith("Welcome to the test store|Jazz|12 albums"));
        assertEquals("Jazz|12 albums", texts(link(page, base + "/jazz")));
        assertEquals("<query>\n<term><![CDATA[blue]]></term>\n</query>\n", new String(page.getModel().toBytes(), "UTF-8"));
    }

    @Test
    public void choosingALinkShowsThePageItLeadsTo() throws Exception {
        pages.put("/jazz", page("Jazz", "Jazz albums"));
        String url = formPage("/links");
        browser.loadUrl(url, null);

        link(pageAt(url), base + "/jazz").activate();

        assertEquals("Jazz albums", texts(pageAt(base + "/jazz")));
    }

    @Test
    public void submittingTheFormPostsItsFieldsToTheFormAddress() throws Exception {
        pages.put("/search", page("Found", "3 found"));
        String url = formPage("/form");
        browser.loadUrl(url, null);
        FilterContainer page = pageAt(url);
        ((Label2) page.getModel().elements.elementAt(0)).setText("blues & soul");

        MenuItem submit = null;
        for (int i = 0; i < page.filters.size(); i++) {
            MenuItem key = (MenuItem) page.filters.elementAt(i);
            if ("Search".equals(key.getTitle(0))) {
                submit = key;
            }
        }
        BaseMidlet.getInstance().dispatchAction(submit.action, submit.actionTarget, submit);

        assertEquals("3 found", texts(pageAt(base + "/search")));
        assertEquals("/search", posted[0]);
        assertEquals("text/xml", posted[1]);
        assertEquals("<query>\n<term><![CDATA[blues & soul]]></term>\n</query>\n", posted[2]);
    }

    /** Fetches a url through the connection layer as the browser does, and gives the body or the failure. */
    private static Object fetch(String url) throws Exception {
        final Object[] result = new Object[1];
        DownloadListener listener = new DownloadListener() {
            public void onComplete(ResourceRequest request, InputStream stream, long length) {
                try {
                    set(new String(readAll(stream), "UTF-8"));
                } catch (IOException e) {
                    set(e);
                }
            }

            public void onFailure(ResourceRequest request, Exception error) {
                set(error);
            }

            private void set(Object value) {
                synchronized (result) {
                    result[0] = value;
                    result.notify();
                }
            }
        };
        ((ConnectionManager) ObjectCache.get(1)).enqueue(new ResourceRequest(url, listener, null, 5, null));
        synchronized (result) {
            long end = System.currentTimeMillis() + 5000;
            while (result[0] == null && System.currentTimeMillis() < end) {
                result.wait(100);
            }
        }
        assertNotNull("no answer for " + url, result[0]);
        return result[0];
    }

    @Test
    public void connectionLayerFollowsRedirectsAndReportsErrorStatuses() throws Exception {
        pages.put("/plain", "plain body".getBytes("UTF-8"));

        assertEquals("plain body", fetch(base + "/moved"));
        Object failure = fetch(base + "/nowhere");
        assertTrue(String.valueOf(failure), failure instanceof ErrorCodeException);
        assertEquals(2, ((ErrorCodeException) failure).getErrorCode());
    }
}
