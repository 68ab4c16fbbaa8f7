package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * Line wrapping as the text labels (TextLabel2 in wrap mode 0, the action bar's title) lay out
 * their text with the phone's font, and the filling of names into the program's texts.
 */
public class TextWrapperTest {

    private static String[] wrap(String text, String widestLine) {
        Font font = Font.getDefaultFont();
        return TextWrapper.wrapLines(text, font, font.stringWidth(widestLine));
    }

    @Test
    public void wrapsTextToTheLineWidth() throws Exception {
        Phone.start();
        // at spaces, as many words a line as fit
        assertArrayEquals(new String[] { "one two", "three four", "five" },
            wrap("one two three four five", "three four"));
        // line ends start new lines, and empty lines are kept
        assertArrayEquals(new String[] { "first", "", "second" }, wrap("first\n\nsecond", "first second"));
        // after a hyphen, and a word wider than the line is cut
        assertArrayEquals(new String[] { "xx-", "xxxx" }, wrap("xx-xxxx", "xx-xx"));
        assertArrayEquals(new String[] { "xxxx", "xxxx", "xx" }, wrap("xxxxxxxxxx", "xxxx"));
    }

    /** A name that holds a text's own marker ("{0}") is filled in once, by both formatters. */
    @Test(timeout = 10000)
    public void aNameHoldingAMarkerIsFilledInOnce() throws Exception {
        assertEquals("Albums of {0}", Localizer.formatMessage("Albums of {0}", new String[] { "{0}" }));
        assertEquals("Albums of {0}", Localization.formatArgs("Albums of {0}", new String[] { "{0}" }));
    }

    /** A label narrower than a letter still lays its text out, a letter a line (TextLayout). */
    @Test(timeout = 10000)
    public void aLabelNarrowerThanALetterTakesALetterALine() throws Exception {
        Phone.start();
        TextLayout layout = new TextLayout();
        layout.setText("ab");
        layout.layout(1, true);
        assertEquals(2, layout.lines.size());
    }
}
