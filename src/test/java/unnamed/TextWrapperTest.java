package unnamed;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Line wrapping as the text labels (TextLabel2 in wrap mode 0, the action bar's title) lay out
 * their text with the phone's font.
 */
public class TextWrapperTest {

    private static Font font;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        font = Font.getDefaultFont();
    }

    private static String[] wrap(String text, String widestLine) {
        return TextWrapper.wrapLines(text, font, font.stringWidth(widestLine));
    }

    @Test
    public void wrapsAtSpacesToFitTheWidth() {
        assertArrayEquals(new String[] { "one two", "three four", "five" },
            wrap("one two three four five", "three four"));
    }

    @Test
    public void lineEndsStartNewLinesAndEmptyLinesAreKept() {
        assertArrayEquals(new String[] { "first", "", "second" }, wrap("first\n\nsecond", "first second"));
    }

    @Test
    public void breaksAfterAHyphenAndCutsAWordWiderThanTheLine() {
        assertArrayEquals(new String[] { "xx-", "xxxx" }, wrap("xx-xxxx", "xx-xx"));
        assertArrayEquals(new String[] { "xxxx", "xxxx", "xx" }, wrap("xxxxxxxxxx", "xxxx"));
    }
}
