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
 * in memory, a JSR-75 file system whose only root, "card/", is a temporary folder, and the JAD
 * attributes of mozart.jad; the user allows the JAD's permissions when asked. On it the program
 * starts as on the phone (MozartMidlet through BaseMidlet), past the first start's welcome.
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
     * program as a JAD override ("AC-n: #key=value"); files put on the card before the start are
     * there when it starts.
     */
    static synchronized void start(String... settings) throws Exception {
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
        String[] all = new String[settings.length + 1];
        all[0] = "first.time=false";
        System.arraycopy(settings, 0, all, 1, settings.length);
        for (int i = 0; i < all.length; i++) {
            text.append("AC-").append(i + 1).append(": #").append(all[i]).append('\n');
        }
        jad.read(new java.io.ByteArrayInputStream(text.toString().getBytes("UTF-8")));
        for (String permission : jad.getProperty("MIDlet-Permissions").split(",")) {
            MIDletSystemProperties.setPermission(permission.trim(), 1);
        }
        emulator.setJad(jad);

        midlet = new MozartMidlet();
        midlet.startApp();
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return Boolean.TRUE.equals(field(midlet, BaseMidlet.class, "started"))
                        && field(midlet, MozartMidlet.class, "pendingUrls") == null
                        && "rn1://localLib/homepage".equals(router().getCurrentUrl());
            }
        }, 20000, "the home page after the start");
        waitIdle();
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
    static void open(final String url) throws Exception {
        router().loadUrl(url, null);
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return url.equals(router().getCurrentUrl());
            }
        }, 10000, url);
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

    /** Waits until the program is not busy (BaseMidlet.beginBusy/endBusy). */
    static void waitIdle() throws Exception {
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) field(midlet, BaseMidlet.class, "busyCount")) <= 0;
            }
        }, 20000, "the program to take input");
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
