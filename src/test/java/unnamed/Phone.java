package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.cldc.file.CardFileSystem;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;
import org.microemu.util.MemoryRecordStoreManager;

import com.altarel.mobile.client.mozart.MozartMidlet;

/**
 * The phone the tests run on: MicroEmulator without a window (as its Headless does), record stores
 * in memory, a JSR-75 file system whose root "card/" (and any other root a test makes) is a
 * temporary folder, and the JAD attributes of mozart.jad; the user allows the JAD's permissions
 * when asked. On it the program starts as on the phone (MozartMidlet through BaseMidlet), past
 * the first start's welcome.
 * The tests then use it as its user does: router addresses, keys, and the text the screen shows.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The memory card: the root "file:///card/". */
    static File card;
    static MozartMidlet midlet;

    private Phone() {
    }

    /**
     * Starts the program and waits for its home page. Each setting is "key=value" and reaches the
     * program as a JAD override ("AC-n: #key=value"), or "Name: value", a JAD attribute in place of
     * mozart.jad's; files put on the card before the start are there when it starts.
     */
    static synchronized void start(String... settings) throws Exception {
        if (midlet != null) {
            return;
        }
        launch(settings);
        waitForHome();
    }

    /**
     * Starts the program as start does, but gives back as soon as the MIDlet runs, for a start
     * that asks its user something (a dialog) before the home page.
     */
    static synchronized void launch(String... settings) throws Exception {
        if (midlet != null) {
            return;
        }
        boot();
        final JadProperties jad = new JadProperties();
        StringBuilder text = new StringBuilder();
        InputStream in = new FileInputStream("mozart.jad");
        for (int c; (c = in.read()) != -1;) {
            text.append((char) c);
        }
        in.close();
        List<String> all = new ArrayList<String>();
        all.add("first.time=false");
        for (String setting : settings) {
            int colon = setting.indexOf(": ");
            if (colon < 0) {
                all.add(setting);
            } else {
                String name = setting.substring(0, colon + 1);
                int at = text.indexOf("\n" + name);
                if (at >= 0) {
                    text.delete(at + 1, text.indexOf("\n", at + 1) + 1);
                }
                text.append(setting).append('\n');
            }
        }
        for (int i = 0; i < all.size(); i++) {
            text.append("AC-").append(i + 1).append(": #").append(all.get(i)).append('\n');
        }
        jad.read(new java.io.ByteArrayInputStream(text.toString().getBytes("UTF-8")));
        for (String permission : jad.getProperty("MIDlet-Permissions").split(",")) {
            MIDletSystemProperties.setPermission(permission.trim(), 1);
        }
        emulator.setJad(jad);

        midlet = new MozartMidlet();
        midlet.startApp();
    }

    /** Waits until the start has run its startup addresses and shows the home page. */
    static void waitForHome() throws Exception {
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return Boolean.TRUE.equals(field(midlet, BaseMidlet.class, "started"))
                        && field(midlet, MozartMidlet.class, "pendingUrls") == null
                        && "rn1://localLib/homepage".equals(router().getCurrentUrl());
            }
        }, 20000, "the home page after the start");
        waitIdle();
    }

    /** An attribute of mozart.jad, e.g. its MIDlet-Version. */
    static String attribute(String name) throws Exception {
        JadProperties jad = new JadProperties();
        InputStream in = new FileInputStream("mozart.jad");
        jad.read(in);
        in.close();
        return jad.getProperty(name);
    }

    private static final class Emulator extends Common {
        Emulator(EmulatorContext context) {
            super(context);
        }

        void setJad(JadProperties properties) {
            jad = properties;
        }
    }

    private static Emulator emulator;

    /** MicroEmulator without a window, and the card; before the program starts. */
    private static void boot() throws Exception {
        if (emulator != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new Emulator(context);
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        emulator.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));

        File fsRoot = File.createTempFile("phone", "");
        fsRoot.delete();
        card = new File(fsRoot, "card");
        card.mkdirs();
        Map config = new HashMap();
        config.put("fsRoot", fsRoot.getPath());
        new CardFileSystem().registerImplementation(config);
    }

    /** The card's folder, before or after the start. */
    static File card() throws Exception {
        boot();
        return card;
    }

    /**
     * Another root of the phone's file system beside the card, "file:///name/" (e.g. the phone's
     * own memory); made before the start, it is there when the program lists the roots.
     */
    static File root(String name) throws Exception {
        File root = new File(card().getParentFile(), name);
        root.mkdirs();
        return root;
    }

    /**
     * An MP3 file of the given size: silence (zero bytes) ending in an ID3v1.1 tag with title,
     * artist, album and track number, as a music file on the phone has.
     */
    static byte[] mp3(String title, String artist, String album, int track, int size) throws Exception {
        byte[] data = new byte[size];
        int tag = size - 128;
        System.arraycopy("TAG".getBytes("ISO-8859-1"), 0, data, tag, 3);
        System.arraycopy(title.getBytes("ISO-8859-1"), 0, data, tag + 3, title.length());
        System.arraycopy(artist.getBytes("ISO-8859-1"), 0, data, tag + 33, artist.length());
        System.arraycopy(album.getBytes("ISO-8859-1"), 0, data, tag + 63, album.length());
        data[tag + 126] = (byte) track;
        data[tag + 127] = 17;
        return data;
    }

    /** Writes a file on the card and gives its URL. */
    static String putFile(String name, byte[] data) throws Exception {
        File file = new File(card(), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return "file:///card/" + name;
    }

    /** The program's router (the "rn1:" addresses). */
    static BrowserController router() throws Exception {
        return (BrowserController) field(midlet, MozartMidlet.class, "router");
    }

    /**
     * Opens a router address as a link on a page does, and waits until it is the current page and
     * the program takes input again.
     */
    static void open(String url) throws Exception {
        router().loadUrl(url, null);
        waitForPage(url);
        waitIdle();
    }

    /** Waits until the router's current address is the given one. */
    static void waitForPage(final String url) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return url.equals(router().getCurrentUrl());
            }
        }, 10000, url);
    }

    /**
     * Follows a link to a router address that does something rather than show a page (an action
     * of the program), as a link on a page does, and waits until the program takes input again.
     */
    static void follow(String url) throws Exception {
        router().loadUrl(url, null);
        waitIdle();
    }

    /**
     * Presses and releases keys on the phone's keypad (the constants above, or a character's code),
     * each once the program takes input again: it drops keys while it shows that it is busy.
     */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            waitIdle();
            ((GameView) midlet.canvasView).keyPressed(key);
            ((GameView) midlet.canvasView).keyReleased(key);
            Thread.sleep(150);
        }
    }

    /**
     * Picks an item of the current page as its user does: presses down until the item that has the
     * focus shows the text, then fire.
     */
    static void select(String text) throws Exception {
        for (int i = 0; i < 40; i++) {
            waitIdle();
            List<String> focused = new ArrayList<String>();
            collect(router().currentPage.getFocusedChild(), focused);
            if (contains(focused, text)) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no item shows " + text + "; the screen shows " + shown());
    }

    /**
     * Waits until the program has run what its UI thread was given before (callSerially runs in
     * order) and is not busy (BaseMidlet.beginBusy/endBusy).
     */
    static void waitIdle() throws Exception {
        final AtomicBoolean ran = new AtomicBoolean();
        midlet.callSerially(new Runnable() {
            public void run() {
                ran.set(true);
            }
        });
        waitUntil(new Condition() {
            public boolean holds() {
                return ran.get();
            }
        }, 20000, "the program's UI thread");
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) field(midlet, BaseMidlet.class, "busyCount")) <= 0;
            }
        }, 20000, "the program to take input");
    }

    /**
     * My Library, Update library, as its user does. The update first asks to go online, to bring in
     * the tracks bought in the store; the user declines (no network here). Gives what the "Library
     * updated" dialog shows, and closes it.
     */
    static List<String> updateLibrary() throws Exception {
        open("rn1://localLib/myLibrary");
        select("Update library");
        waitFor("Connect to the network?");
        press(RIGHT_SOFT);
        List<String> shown = waitFor("Library updated");
        press(LEFT_SOFT);
        return shown;
    }

    /** All the bytes left in a stream; none for no stream. */
    static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) != -1;) {
            all.write(buffer, 0, n);
        }
        return all.toByteArray();
    }

    /** Starts the stand-in store server (README) and points the JVM's HTTP proxy at it. */
    static com.sun.net.httpserver.HttpServer startStore() throws Exception {
        com.sun.net.httpserver.HttpServer store = standin.StoreServer.start(0, "stubs/standin/store-catalog.txt");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(store.getAddress().getPort()));
        return store;
    }

    /**
     * Answers the program's "Connect to the network?" prompt as its user does the first time:
     * Options, then the first choice, Always.
     */
    static void goOnline() throws Exception {
        waitFor("Connect to the network?");
        press(LEFT_SOFT, LEFT_SOFT);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(Condition condition, long millis, String what) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; the screen shows " + shown());
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the screen shows each text, and gives what it shows. */
    static List<String> waitFor(final String... texts) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                List<String> shown = shown();
                for (String text : texts) {
                    if (!contains(shown, text)) {
                        return false;
                    }
                }
                return true;
            }
        }, 10000, java.util.Arrays.toString(texts));
        return shown();
    }

    static boolean contains(List<String> shown, String text) {
        for (String line : shown) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The texts of every widget not hidden in the windows on the screen, top window last; the
     * action names and addresses that widgets carry are no text on the screen and are left out.
     */
    static List<String> shown() throws Exception {
        List<String> texts = new ArrayList<String>();
        WindowManager windows = midlet.displayManager;
        if (windows == null) {
            return texts;
        }
        ScreenWidget[] all = (ScreenWidget[]) field(windows, WindowManager.class, "windows");
        int count = (Integer) field(windows, WindowManager.class, "windowCount");
        for (int i = 0; i < count; i++) {
            collect(all[i], texts);
        }
        return texts;
    }

    private static void collect(Widget2 widget, List<String> texts) throws Exception {
        if (widget == null || widget.hidden) {
            return;
        }
        for (Class type = widget.getClass(); type != Widget2.class && type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(widget);
                if (value instanceof String) {
                    add(texts, (String) value);
                } else if (value instanceof String[]) {
                    for (String line : (String[]) value) {
                        add(texts, line);
                    }
                }
            }
        }
        for (int i = 0; i < widget.childCount; i++) {
            collect(widget.children[i], texts);
        }
    }

    /** How far down the screen the first widget not hidden that shows the text begins. */
    static int top(String text) throws Exception {
        Widget2 widget = showing((Widget2) router().getModel(), text);
        if (widget == null) {
            throw new AssertionError("no widget shows " + text + "; the screen shows " + shown());
        }
        int y = widget.boundsY;
        for (Widget2 above = widget.parent; above != null; above = above.parent) {
            y += above.boundsY - above.scrollY;
        }
        return y;
    }

    /** The innermost widget not hidden that shows the text, under the given one; null if none. */
    static Widget2 showing(Widget2 widget, String text) throws Exception {
        if (widget == null || widget.hidden) {
            return null;
        }
        List<String> texts = new ArrayList<String>();
        collect(widget, texts);
        if (!texts.contains(text)) {
            return null;
        }
        for (int i = 0; i < widget.childCount; i++) {
            Widget2 inner = showing(widget.children[i], text);
            if (inner != null) {
                return inner;
            }
        }
        return widget;
    }

    private static void add(List<String> texts, String text) {
        if (text != null && text.length() > 0 && !text.startsWith("com.altarel.") && text.indexOf("://") < 0
                && !(texts.size() > 0 && texts.get(texts.size() - 1).equals(text))) {
            texts.add(text);
        }
    }

    static Object field(Object owner, Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
