package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A track download as the store's download page starts it (DownloadQueueController.startTask):
 * the descriptor is stored in the download queue (service 0) and a DownloadTask enqueued; the
 * file goes to the memory card through a ".part" file, a transfer that broke off is continued
 * with a Range request, and the finished track is added to the library (service 2).
 */
public class DownloadResumeTest {

    private static final int BREAK_AT = 3000;

    private HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private String base;
    private final byte[] mp3 = new byte[10000];
    /** The Range header of each request for the file ("" for none), and the reported results. */
    private final List<String> ranges = new Vector<String>();
    private final List<String> reports = new Vector<String>();
    /**
     * How the server answers: "drop" ends the first transfer after BREAK_AT bytes, "slow" sends
     * BREAK_AT bytes and then the rest in small pieces (until "paused"), "whole" sends the whole
     * file to a Range request too, "missing" has no file.
     */
    private volatile String mode = "drop";

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        AppConfig.getInstance().setBoolean("online.dialog", false);
    }

    @Before
    public void startServer() throws Exception {
        mp3[0] = (byte) 0xFF;
        mp3[1] = (byte) 0xE3;
        mp3[2] = 0x10;
        for (int i = 3; i < mp3.length; i++) {
            mp3[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range == null ? "" : range);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            if (mode.equals("missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (ranges.size() == 1 && !mode.equals("whole")) {
                exchange.sendResponseHeaders(200, mp3.length);
                OutputStream out = exchange.getResponseBody();
                out.write(mp3, 0, BREAK_AT);
                out.flush();
                for (int at = BREAK_AT; mode.equals("slow") && at < mp3.length; at += 100) {
                    pause(30);
                    out.write(mp3, at, Math.min(100, mp3.length - at));
                    out.flush();
                }
            } else {
                int from = range == null || mode.equals("whole") ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
                if (from > 0) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (mp3.length - 1) + "/" + mp3.length);
                }
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, mp3.length - from);
                exchange.getResponseBody().write(mp3, from, mp3.length - from);
            }
            exchange.close();
        });
        server.createContext("/status", exchange -> {
            reports.add(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.setExecutor(threads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        threads.shutdownNow();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    private static DownloadManager2 downloads() {
        return (DownloadManager2) ObjectCache.get(0);
    }

    /** The descriptor PageBuilder makes of the store's "download" element and its "track". */
    private DownloadState track(int id, String title) {
        DownloadState state = new DownloadState(1);
        state.addUrl(base + "/song.mp3");
        state.addSize(mp3.length);
        state.addNextUrl(base + "/status?trackId=" + id + "&status=");
        state.downloadType = "mp3";
        state.downloadId = id;
        state.lastModified = id;
        state.name = title;
        state.nextName = title + ".mp3";
        state.name2 = "";
        state.contentType = "Download Artist";
        state.mimeType = "Download Album";
        state.description = "Pop";
        state.parentId = 40;
        state.startType = 41;
        state.errorCode = 1;
        return state;
    }

    /** As DownloadQueueController.startTask for a new download. */
    private static void start(DownloadState state) {
        downloads().storeItem(state, false);
        downloads().enqueue(new DownloadTask(state));
    }

    private static ItemData waitForTrack(int id) throws Exception {
        MediaStore library = (MediaStore) ObjectCache.get(2);
        long end = System.currentTimeMillis() + 8000;
        while (library.getTrackById(id) == null) {
            assertTrue("track " + id + " not in the library", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        return library.getTrackById(id);
    }

    private static File onCard(String url) {
        return new File(Phone.card, url.substring("file:///card/".length()));
    }

    /** Waits for the track in the library and checks its file on the card. */
    private void assertDownloaded(DownloadState state) throws Exception {
        ItemData track = waitForTrack(state.downloadId);
        assertEquals(state.name, track.name);
        assertEquals(state.getFileName(), track.getName());
        File file = onCard(state.getFileName());
        assertArrayEquals(mp3, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test(timeout = 15000)
    public void brokenTransferIsContinuedFromThePartFileAndTheTrackAdded() throws Exception {
        DownloadState state = track(901, "Broken Song");
        start(state);

        assertDownloaded(state);
        assertEquals("[, bytes=" + BREAK_AT + "-]", ranges.toString());
    }

    /** Starts the download with the server sending slowly, and pauses it once the part file has BREAK_AT bytes. */
    private long startAndPause(DownloadState state) throws Exception {
        mode = "slow";
        File part = new File(onCard(state.getFileName()).getPath() + ".part");
        start(state);
        while (part.length() < BREAK_AT) {
            Thread.sleep(10);
        }
        downloads().pause(false);
        mode = "paused";
        while (downloads().getCurrent() != null) {
            Thread.sleep(10);
        }
        return part.length();
    }

    @Test(timeout = 15000)
    public void pauseKeepsThePartFileAndResumeContinuesIt() throws Exception {
        DownloadState state = track(902, "Paused Song");
        long kept;
        try {
            kept = startAndPause(state);
            Thread.sleep(100);
            assertEquals(kept, new File(onCard(state.getFileName()).getPath() + ".part").length());
            assertTrue(kept < mp3.length);
            assertEquals(1, ranges.size());
        } finally {
            downloads().resume2();
        }

        assertDownloaded(state);
        assertEquals("[, bytes=" + kept + "-]", ranges.toString());
    }

    @Test(timeout = 15000)
    public void wholeFileAnswerToARangeRequestRestartsThePartFile() throws Exception {
        DownloadState state = track(903, "Restarted Song");
        try {
            startAndPause(state);
            mode = "whole";
        } finally {
            downloads().resume2();
        }

        assertDownloaded(state);
        assertEquals(2, ranges.size());
        assertTrue(ranges.get(1), ranges.get(1).startsWith("bytes="));
    }

    @Test(timeout = 15000)
    public void missingFileFailsWithItsStatusReportedAndNoTrack() throws Exception {
        mode = "missing";
        DownloadState state = track(904, "Missing Song");
        start(state);
        while (downloads().hasPending() || reports.isEmpty()) {
            Thread.sleep(20);
        }

        assertEquals("[trackId=904&status=1404]", reports.toString());
        assertEquals(null, ((MediaStore) ObjectCache.get(2)).getTrackById(904));
        assertFalse(onCard(state.getFileName()).exists());
        assertFalse(new File(onCard(state.getFileName()).getPath() + ".part").exists());
        assertEquals(1, ranges.size());
    }
}
