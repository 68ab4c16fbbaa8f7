package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

/**
 * The upgrade check at the start, once the upgrade is installed: an upgrade scheduled under an
 * older version is dropped, with no dialog, and the start ends on the home page.
 */
public class UpgradeDoneTest {

    @Test(timeout = 60000)
    public void aNewVersionClearsTheScheduledUpgrade() throws Exception {
        Phone.start("upgrade.type=mandatory", "upgrade.version=0.9.0",
            "upgrade.address=http://music.example/rcsa/Mozart.jad");
        List<String> shown = Phone.shown();
        assertFalse(shown.toString(), Phone.contains(shown, "Upgrade now?"));
        // the next start reads no upgrade from the settings
        assertNull(AppConfig.getInstance().get("upgrade.type"));
    }
}
