/*
 * Runs downloads end to end against a local store server, reached through a relay that the JVM
 * uses as its HTTP proxy. The relay logs each file request with its Range header and each status
 * report, then forwards the request to the store. It can instead answer 404, send data slowly, or
 * leave out the length. Tests set the static flags, load a Download.rcsa page through the router,
 * and wait for files under the card's Music folder or for the queue to empty. They then compare
 * the bytes with what the store serves directly. The name ordering runs the restart test last.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.StoreServer;

/**
 * Downloads from the store's download pages (Download.rcsa, which the store's "Download" links
 * load), from the program's start: the stand-in store serves the pages and the files (they land
 * under Music/artist/album/ on the card), through a relay that is the JVM's HTTP proxy and can
 * make a file go missing or come slowly.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the start check's test starts the program again: last
public class DownloadResumeTest {

    /**
     * The host never has to resolve: requests go to the relay proxy, which passes the absolute URL
     * on to the store server.
     */
    private static final String STORE = "http://music.example/rcsa/";

    /**
     * The store serves catalog pages and files, and the relay sits between the program and the
     * store.
     */
    private static HttpServer store;
    private static HttpServer relay;
    /** Every request for a file, as "trackId range" ("-" for none). */
    private static final List<String> fetched = new Vector<String>();
    /** Every report of a file's download, as "trackId status". */
    private static final List<String> reports = new Vector<String>();
    /** Track ids the relay answers 404 for. */
    private static final List<String> missing = new Vector<String>();
    /** While set, the relay sends files slowly: 1000 bytes every 100 ms. */
    private static volatile boolean slow;
    /** While set, the relay sends files without their length (chunked). */
    private static volatile boolean unsized;

    @BeforeClass
    public static void startStore() throws Exception {
        store = StoreServer.start(0, "stubs/standin/store-catalog.txt");
        // Port 0 lets the JDK pick a free port; the chosen port is read back when setting the
        // proxy property.
        relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", DownloadResumeTest::relay);
        // Without an executor, one dispatcher thread runs every handler, so a slow file would hold
        // back status reports and page loads.
        relay.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        relay.start();
        // These properties send requests that honour the JVM proxy settings through the relay.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(relay.getAddress().getPort()));
        // The two key=value settings turn off the online dialog and the download notification.
        Phone.start("online.dialog=false", "download.show.notification=false");
    }

    @AfterClass
    public static void stopStore() {
        // Clearing the properties lets later test classes in the same JVM connect directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        relay.stop(0);
        store.stop(0);
    }

    private static void relay(HttpExchange exchange) throws java.io.IOException {
        String url = exchange.getRequestURI().toString();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // The pattern matches the whole URL, so "...&trackId=11&..." becomes "11"; a URL without
        // trackId is left whole.
        String track = url.replaceAll(".*trackId=(\\d+).*", "$1");
        boolean file = url.contains("downloadMediaObject");
        if (file) {
            // Entries look like "11 bytes=12000-", or "4 -" when there is no Range.
            fetched.add(track + " " + (range == null ? "-" : range));
        }
        if (url.contains("downloadStatus")) {
            // A report with status=902 for track 1 is logged as "1 902".
            reports.add(track + " " + url.replaceAll(".*status=(\\d+).*", "$1"));
        }
        if (file && missing.contains(track)) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Using the store as the proxy keeps the absolute URL, so the store sees the same request
        // the program made.
        HttpURLConnection up = (HttpURLConnection) new URL(url).openConnection(
                new Proxy(Proxy.Type.HTTP, store.getAddress()));
        if (range != null) {
            // Passing Range through lets the store answer with a partial body for a resumed
            // download.
            up.setRequestProperty("Range", range);
        }
        byte[] request = Phone.readAll(exchange.getRequestBody());
        if (request.length > 0) {
            // Turning on output makes HttpURLConnection send the body, so only requests that carry
            // a body are forwarded with one.
            up.setDoOutput(true);
            up.getOutputStream().write(request);
        }
        // getInputStream throws for error codes, so bodies of 400 and above are read from the
        // error stream.
        InputStream in = up.getResponseCode() < 400 ? up.getInputStream() : up.getErrorStream();
        byte[] body = Phone.readAll(in);
        // Only these two headers are copied; Content-Range tells the program where a partial body
        // starts.
        for (String name : new String[] {"Content-Type", "Content-Range"}) {
            if (up.getHeaderField(name) != null) {
                exchange.getResponseHeaders().set(name, up.getHeaderField(name));
            }
        }
        // A length of 0 makes the JDK server send chunked with no Content-Length, which is how the
        // unsized mode leaves the length out.
        exchange.sendResponseHeaders(up.getResponseCode(), file && unsized ? 0 : body.length);
        OutputStream out = exchange.getResponseBody();
        // The body is written and flushed 1000 bytes at a time. In slow mode a 50,000-byte file
        // takes about 5 seconds, which leaves time to exit or cancel part-way through.
        for (int at = 0; at < body.length; at += 1000) {
            out.write(body, at, Math.min(1000, body.length - at));
            out.flush();
            if (file && slow) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
        exchange.close();
    }

    /** The catalog's file for a track, as the store serves it. */
    private static byte[] storeFile(int track) throws Exception {
        // This asks the store directly, not through the relay, so it adds nothing to fetched and
        // ignores missing.
        HttpURLConnection c = (HttpURLConnection) new URL(STORE + "Download.rcsa?downloadMediaObject&type=MP3&trackId="
                + track).openConnection(new Proxy(Proxy.Type.HTTP, store.getAddress()));
        return Phone.readAll(c.getInputStream());
    }

    private static File onCard(String name) throws Exception {
        // The Dead Code album folder on the card, used by the resume test.
        return new File(Phone.card(), "Music/Null_Pointer/Dead_Code/" + name);
    }

    /** Waits until the download queue has nothing left to do. */
    private static void waitForDownloads() throws Exception {
        // ObjectCache slot 0 is cast to DownloadManager2; the wait fails after 15 seconds.
        Phone.waitUntil(() -> !((DownloadManager2) ObjectCache.get(0)).hasPending(), 15000, "the downloads to end");
    }

    @Test(timeout = 60000)
    public void theStartupCheckResumesAnUnfinishedDownloadWithARangeRequest() throws Exception {
        // Slow sending keeps track 11 unfinished when the program is destroyed.
        slow = true;
        // Album 5 (Dead Code): tracks 11, 12 and 13.
        Phone.router().loadUrl(STORE + "Download.rcsa?albumId=5", null);
        Phone.waitFor("Downloading 3 track(s) to your phone.");
        final File part = onCard("Unreachable_11.mp3.part");
        // A non-empty .part file shows that some bytes were written before the exit.
        Phone.waitUntil(() -> part.length() > 0, 10000, "the part file");
        // Exit in the middle of the download, then start again.
        Phone.midlet.destroyApp(true);
        // As on the phone, the MIDlet's UI thread has ended before it starts again.
        ((Thread) Phone.field(Phone.midlet, BaseMidlet.class, "uiThread")).join(10000);
        slow = false;
        // The length is read after the UI thread has ended. If 12000 bytes were kept, the resumed
        // request must carry "bytes=12000-".
        long kept = part.length();
        // Nulling the midlet makes the answering thread wait for the new instance before it looks
        // for the prompt.
        Phone.midlet = null;
        // Cleared so that only requests made after the restart are checked.
        fetched.clear();
        // The start waits for the answer to its prompt: OK, pressed until the prompt is gone.
        Thread answer = new Thread() {
            public void run() {
                try {
                    Phone.waitUntil(() -> Phone.midlet != null && Phone.contains(Phone.shown(),
                            "downloads are not finished. Resume them now?"), 20000, "the prompt");
                    // The left soft key is pressed every 300 ms until the prompt text leaves the
                    // screen.
                    while (Phone.contains(Phone.shown(), "Resume them now?")) {
                        ((GameView) Phone.midlet.canvasView).keyPressed(Phone.LEFT_SOFT);
                        ((GameView) Phone.midlet.canvasView).keyReleased(Phone.LEFT_SOFT);
                        Thread.sleep(300);
                    }
                } catch (Exception e) {
                }
            }
        };
        answer.start();
        Phone.start("online.dialog=false", "download.show.notification=false");
        // The prompt must be answered before the downloads are awaited, because the start waits
        // for that answer.
        answer.join();
        waitForDownloads();

        // A request starting at the kept length shows the download resumed rather than starting
        // again from byte 0.
        assertTrue(fetched.toString(), fetched.contains("11 bytes=" + kept + "-"));
        // Equal bytes show the kept part and the rest joined with no gap or overlap.
        assertArrayEquals(storeFile(11), Files.readAllBytes(onCard("Unreachable_11.mp3").toPath()));
        // The last track of the album also finished after the resume.
        assertTrue(onCard("Stack Trace_13.mp3").exists());
    }

    @Test(timeout = 30000)
    public void aBatchWithAnAlreadyDownloadedTrackDownloadsTheOthers() throws Exception {
        final File album = new File(Phone.card(), "Music/Quartet_in_Stubs/Blue_Defaults/");
        Phone.router().loadUrl(STORE + "Download.rcsa?trackId=9", null);
        Phone.waitFor("Downloading 1 track(s) to your phone.");
        // the page shows before its download is queued
        Phone.waitUntil(() -> new File(album, "Walking Bass Line_9.mp3").exists(), 10000, "track 9 downloaded");
        waitForDownloads();

        // Album 4 (Blue Defaults): tracks 8, 9 and 10.
        Phone.router().loadUrl(STORE + "Download.rcsa?albumId=4", null);
        Phone.waitFor("Downloading 3 track(s) to your phone.");
        Phone.waitUntil(() -> new File(album, "Blue Default_8.mp3").exists() && new File(album, "Brushes_10.mp3").exists(),
                10000, "tracks 8 and 10 downloaded");
        waitForDownloads();

        // Tracks 8 and 10 must match the store, while track 9 was already on the card.
        assertArrayEquals(storeFile(8), Files.readAllBytes(new File(album, "Blue Default_8.mp3").toPath()));
        assertArrayEquals(storeFile(10), Files.readAllBytes(new File(album, "Brushes_10.mp3").toPath()));
    }

    @Test(timeout = 30000)
    public void aFailedDownloadCanBeStartedAgain() throws Exception {
        // The relay answers 404 for track 4's file, so the download fails.
        missing.add("4");
        Phone.router().loadUrl(STORE + "Download.rcsa?trackId=4", null);
        Phone.waitFor("The action could not be completed.");
        // Dismisses the error message.
        Phone.press(Phone.LEFT_SOFT);
        waitForDownloads();
        // The relay now serves track 4, and the log is emptied to check only the second attempt.
        missing.clear();
        fetched.clear();

        Phone.open("rn1://localLib/homepage");
        Phone.router().loadUrl(STORE + "Download.rcsa?trackId=4", null);
        final File file = new File(Phone.card(), "Music/The_Placeholders/Second_Wind/Second Wind_4.mp3");
        Phone.waitUntil(() -> file.exists(), 10000, "the track downloaded again");
        waitForDownloads();

        // Exactly one request with no Range shows the second attempt fetched the file from its
        // start.
        assertEquals("[4 -]", fetched.toString());
        assertArrayEquals(storeFile(4), Files.readAllBytes(file.toPath()));
    }

    @Test(timeout = 30000)
    public void aFileSentWithoutItsLengthIsDownloadedWhole() throws Exception {
        final File file = new File(Phone.card(), "Music/The_Placeholders/Second_Wind/Harbour Lights_5.mp3");
        unsized = true;
        try {
            Phone.router().loadUrl(STORE + "Download.rcsa?trackId=5", null);
            // The longer wait allows for the chunked body.
            Phone.waitUntil(() -> file.exists(), 20000, "the track downloaded");
            waitForDownloads();
        } finally {
            // Reset in finally so a failed wait does not leave later tests without lengths.
            unsized = false;
        }
        assertArrayEquals(storeFile(5), Files.readAllBytes(file.toPath()));
    }

    /** Deleting a download on the Downloads screen cancels it, and it ends cancelled. */
    @Test(timeout = 30000)
    public void aCancelledDownloadEndsCancelled() throws Exception {
        final DownloadManager2 downloads = (DownloadManager2) ObjectCache.get(0);
        slow = true;
        try {
            // Album 1 (First Light): tracks 1, 2 and 3.
            Phone.router().loadUrl(STORE + "Download.rcsa?albumId=1", null);
            Phone.waitFor("Downloading 3 track(s) to your phone.");
            // Waits until one task is running and at least one is queued, so both cancel paths are
            // covered.
            Phone.waitUntil(() -> Phone.field(downloads, DownloadManager2.class, "current") != null
                    && ((Vector) Phone.field(downloads, DownloadManager2.class, "queue")).size() > 0, 10000, "a download");
            DownloadTask running = (DownloadTask) Phone.field(downloads, DownloadManager2.class, "current");
            DownloadTask queued = (DownloadTask) ((Vector) Phone.field(downloads, DownloadManager2.class, "queue")).elementAt(0);
            // The queued task is removed before the running one; both calls pass false.
            downloads.remove(queued, false);
            downloads.remove(running, false);
            // The cancel is done once the manager has moved off the running task.
            Phone.waitUntil(() -> Phone.field(downloads, DownloadManager2.class, "current") != running, 10000, "the cancel");
            // 7: cancelled, its files deleted
            assertEquals(7, queued.state);
            assertEquals(7, running.state);
        } finally {
            slow = false;
        }
        waitForDownloads();
        // both cancels are reported to the store
        assertTrue(reports.toString(), reports.contains("1 902") && reports.contains("2 902"));
    }

    @Test(timeout = 30000)
    public void optionsDuringADownloadOpenTheDownloadsScreen() throws Exception {
        // Slow sending keeps both tracks downloading while the keys are pressed.
        slow = true;
        try {
            // Album 3 (Bit Depth): tracks 6 and 7.
            Phone.router().loadUrl(STORE + "Download.rcsa?albumId=3", null);
            Phone.waitFor("Downloading 2 track(s) to your phone.");
            Phone.open("rn1://localLib/homepage");
            // From the local home page, the left soft key shows a menu with "Now playing" and
            // "Cancel".
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("Now playing", "Cancel");
            Phone.press(Phone.LEFT_SOFT);
            // The second press, with downloads still running, shows the pause action and both
            // tracks of the album.
            Phone.waitFor("Pause downloads", "Nyquist - Sample Rate", "Dither - Sample Rate");
        } finally {
            slow = false;
        }
        // Lets the album finish so later tests start with an empty queue.
        waitForDownloads();
    }
}
