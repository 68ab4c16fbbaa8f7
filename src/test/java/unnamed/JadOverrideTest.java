package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The JAD's overrides (AC-n: prefix#key=value) at the start: a line without the '#' before its key
 * is skipped, and the start goes on to the home page.
 */
public class JadOverrideTest {

    @Test(timeout = 30000)
    public void anOverrideWithoutItsPlatformPrefixIsSkipped() throws Exception {
        Phone.start("AC-2: first.time=false");
        assertEquals("rn1://localLib/homepage", Phone.router().getCurrentUrl());
    }
}
