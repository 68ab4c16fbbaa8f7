package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A base class for overlays painted over a widget.
 *
 * @see Widget
 */
public class OverlayPainter {

    /**
     * Paints this overlay. The default implementation paints nothing.
     *
     * @param g     graphics object to paint into
     * @param clip  clip region of the paint event
     * @param outer the rect outlining the widget area
     */
    public void paint(Graphics g, Rect clip, Rect outer) {
    }
}
