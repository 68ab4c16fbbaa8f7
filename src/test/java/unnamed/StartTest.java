package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

import com.altarel.mobile.client.mozart.MozartMidlet;

/**
 * The start: the services the factory makes, as the program reaches them, and the MIDlet's start
 * through its startup URLs to the homepage.
 */
public class StartTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @After
    public void releaseServices() {
        ObjectCache.setStatus(true);
    }

    @Test
    public void eachServiceSlotGivesTheClassItsCallersCastItTo() {
        Class[] expected = { DownloadManager2.class, ConnectionManager.class, MediaStore.class, TieredCache.class,
                RecordStoreCache.class, PlayerController.class, MediaPlayerController.class, LicenseStore.class,
                SyncManager.class, LicenseChecker.class, DeviceIdProvider.class, Importer.class, LastFmScrobbler.class,
                DeviceCapabilities.class };
        for (int slot = 0; slot < expected.length; slot++) {
            Object service = ObjectCache.get(slot);
            assertTrue("slot " + slot + ": " + service, expected[slot].isInstance(service));
            assertEquals("slot " + slot, service, ObjectCache.get(slot));
        }
    }

    private static Object fieldOf(Object owner, Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test(timeout = 20000)
    public void theStartupUrlsRunInTurnAndEndOnTheHomepage() throws Exception {
        // The phone's user allows reading the card when asked; the program has run before, so
        // the homepage is the local one and not the welcome page of the store.
        MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.read", 1);
        AppConfig.getInstance().put("first.time", "false");
        AppConfig.getInstance().clearStore();
        MozartMidlet midlet = new MozartMidlet();
        midlet.startApp();
        try {
            // Each startup URL is dropped from the queue when its handler reports back.
            while (!Boolean.TRUE.equals(fieldOf(midlet, BaseMidlet.class, "started"))
                    || fieldOf(midlet, MozartMidlet.class, "pendingUrls") != null
                    || !"rn1://localLib/homepage".equals(((BrowserController) fieldOf(midlet, MozartMidlet.class, "router")).getCurrentUrl())) {
                Thread.sleep(50);
            }
        } finally {
            midlet.destroyApp(true);
            AppConfig.getInstance().remove("first.time");
            AppConfig.getInstance().clearStore();
        }
    }
}
