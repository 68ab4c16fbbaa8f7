package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5DigestTest {

    private static String md5(String text) throws Exception {
        MD5Digest digest = new MD5Digest();
        byte[] data = text.getBytes("UTF-8");
        digest.update(data, 0, data.length);
        byte[] result = new byte[MD5Digest.getDigestSize()];
        digest.finishDigest(result, 0);
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < result.length; i++) {
            hex.append(Integer.toHexString((result[i] & 0xff) | 0x100).substring(1));
        }
        return hex.toString();
    }

    @Test
    public void digestsMatchRfc1321Vectors() throws Exception {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"));
        // 80 bytes: more than one 64-byte block, and the length goes into a block of its own
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
                md5("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }

    @Test
    public void digestIsReusableAfterFinish() throws Exception {
        MD5Digest digest = new MD5Digest();
        byte[] data = "abc".getBytes("UTF-8");
        byte[] first = new byte[16];
        byte[] second = new byte[16];
        digest.update(data, 0, data.length);
        digest.finishDigest(first, 0);
        digest.update(data, 0, data.length);
        digest.finishDigest(second, 0);
        assertEquals(new String(first, "ISO-8859-1"), new String(second, "ISO-8859-1"));
    }
}
