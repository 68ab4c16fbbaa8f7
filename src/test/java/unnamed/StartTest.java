package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The start: the MIDlet runs its startup addresses in turn (deep links, upgrade check, unfinished
 * downloads, sideload) and ends on the home page with its links.
 */
public class StartTest {

    @Test(timeout = 30000)
    public void theStartEndsOnTheHomePage() throws Exception {
        Phone.start();
        assertEquals("rn1://localLib/homepage", Phone.router().getCurrentUrl());
        Phone.waitFor("My Library", "Store", "Settings");
    }

    /**
     * A page that comes while the previous one still slides in (ScreenTransition) ends that slide:
     * the program takes input again afterwards, and drops it again during the next slide.
     */
    @Test(timeout = 60000)
    public void aPageShownDuringTheSlideOfAnotherLeavesTheProgramTakingInput() throws Exception {
        Phone.start();
        for (int i = 0; i < 5; i++) {
            Phone.router().loadUrl("rn1://localLib/myLibrary", null);
            Phone.router().loadUrl("rn1://localLib/homepage", null);
        }
        Phone.waitFor("Store");
        Phone.waitIdle();

        // a slide that has begun to move is ended once, by its cancel
        Phone.router().loadUrl("rn1://localLib/myLibrary", null);
        final ScreenTransition slides = (ScreenTransition) ((PlaybackPanel) Phone.router().getModel()).content;
        Phone.waitUntil(() -> {
            Tween slide = (Tween) Phone.field(slides, ScreenTransition.class, "pendingTransition");
            return slide != null ? slide.state == 1 : "rn1://localLib/myLibrary".equals(Phone.router().getCurrentUrl());
        }, 10000, "the slide to move");
        Phone.open("rn1://localLib/homepage");
        assertEquals(0, Phone.field(Phone.midlet, BaseMidlet.class, "busyCount"));
    }
}
