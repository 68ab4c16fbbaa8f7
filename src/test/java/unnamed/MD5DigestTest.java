package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * MD5 as the program signs with it (ApiRequestBuilder.md5Hex: the scrobbling login token and
 * request signatures).
 */
public class MD5DigestTest {

    @Test
    public void digestsMatchRfc1321Vectors() throws Exception {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", ApiRequestBuilder.md5Hex(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ApiRequestBuilder.md5Hex("abc"));
        // 80 bytes: more than one 64-byte block, and the length goes into a block of its own
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
                ApiRequestBuilder.md5Hex("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }
}
