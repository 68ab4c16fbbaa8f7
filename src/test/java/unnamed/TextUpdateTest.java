package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;

/**
 * The over-the-air text update: a store page's link (rn1://browser/downloadTextRsc) names a newer
 * text bundle of the phone's language; the program loads it, keeps it and shows its texts.
 */
public class TextUpdateTest {

    /** The version of the newer bundle. */
    private static String version;

    /** The bundle as shipped, with a newer version (its digits made 9s) and "My Library" renamed. */
    private static byte[] newerBundle() throws Exception {
        InputStream in = TextUpdateTest.class.getResourceAsStream("/global/en-GB/ui.res");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) {
            out.write(c);
        }
        in.close();
        byte[] bundle = out.toByteArray();
        // the index after the 8-byte head: id, then kind and offset; record 0 is the version
        int count = readInt(bundle, 4) / 8;
        for (int i = 0; i < count; i++) {
            if (readInt(bundle, 8 + 8 * i) == 0) {
                int from = readInt(bundle, 12 + 8 * i) & 0xFFFFFF;
                int to = i + 1 < count ? readInt(bundle, 20 + 8 * i) & 0xFFFFFF : bundle.length;
                for (int at = from; at < to; at++) {
                    bundle[at] = '9';
                }
                version = new String(bundle, from, to - from, "ISO-8859-1");
            }
        }
        String text = new String(bundle, "ISO-8859-1");
        assertTrue(text.indexOf("My Library") > 0);
        return text.replace("My Library", "My Records").getBytes("ISO-8859-1");
    }

    private static int readInt(byte[] data, int at) {
        return ((data[at] & 0xFF) << 24) | ((data[at + 1] & 0xFF) << 16) | ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
    }

    @Test(timeout = 60000)
    public void aNewerTextBundleReplacesTheTextsOnScreen() throws Exception {
        Phone.start();
        String url = Phone.putFile("ui.res", newerBundle());

        Phone.follow("rn1://browser/downloadTextRsc?url=" + url + "&type=ui&locale=en-GB&version=" + version + "&flushPageCache=true");
        Phone.open("rn1://localLib/settings");
        Phone.open("rn1://localLib/homepage");
        Phone.waitFor("My Records");
        Phone.waitIdle();
        List<String> shown = Phone.shown();
        assertFalse(shown.toString(), Phone.contains(shown, "My Library"));
    }
}
