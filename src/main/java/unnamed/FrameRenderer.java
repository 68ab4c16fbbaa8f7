/*
 * Paints a black fill over the whole bounds, then a dark grey border four outlines thick, inset
 * six pixels from each edge. Each outline steps one pixel inward, so a 100-wide area gets outlines
 * 88, 86, 84 and 82 wide at x offsets 6 to 9.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FrameRenderer extends OverlayPainter {

    public final void paint(final Graphics g, final Rect bounds, final Rect clip) {
        final int width = bounds.width;
        final int height = bounds.height;

        //fill
        g.setColor(0x000000);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

        //border
        final int INSET = 6;
        final int THICKNESS = 4;
        final int WIDTH = width - 2 * INSET;
        final int HEIGHT = height - 2 * INSET;
        g.setColor(0x333333);
        for (int i = 0; i < THICKNESS; i++)
            g.drawRect(bounds.x + INSET + i, bounds.y + INSET + i, WIDTH - 2 * i, HEIGHT - 2 * i);
    }
}
