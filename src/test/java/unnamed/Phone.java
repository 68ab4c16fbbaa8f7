package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.cldc.file.CardFileSystem;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone the tests run on: MicroEmulator without a window (as its Headless does), record stores
 * in memory, and a JSR-75 file system whose only root, "card/", is a temporary folder. Then the
 * program's own start: its settings and its service factory, as BaseMidlet.init does them.
 */
final class Phone {
    /** The memory card: the root "file:///card/". */
    static File card;

    private Phone() {
    }

    static synchronized void start() throws Exception {
        if (card != null) {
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
        Common emulator = new Common(context);
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        emulator.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));

        File fsRoot = File.createTempFile("phone", "");
        fsRoot.delete();
        File newCard = new File(fsRoot, "card");
        newCard.mkdirs();
        Map config = new HashMap();
        config.put("fsRoot", fsRoot.getPath());
        new CardFileSystem().registerImplementation(config);

        AppConfig.init();
        ObjectCache.setFactory(new ComponentFactory());
        card = newCard;
    }

    /** Writes a file on the card and gives its URL. */
    static String putFile(String name, byte[] data) throws Exception {
        File file = new File(card, name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return "file:///card/" + name;
    }
}
