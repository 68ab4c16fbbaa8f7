/*
 * Paints a wrapped painter inside a shrunken copy of the bounds, then frames it with a one-pixel
 * outline and a two-pixel shadow along the right and bottom edges. The inner painter gets its own
 * bounds from Rect.inset and a clip narrowed to those bounds, and the frame is drawn after it so
 * the frame sits on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Wraps a painter and draws a border with a shadow around it.
public final class BorderDecorator extends OverlayPainter {
    private final OverlayPainter inner;
    private int borderColor;
    private int shadowColor;

    public BorderDecorator(OverlayPainter inner) {
        this.borderColor = 14869218;
        this.shadowColor = 10000536;
        this.inner = inner;
    }

    public BorderDecorator(OverlayPainter inner, int borderColor, int shadowColor) {
        this.borderColor = 14869218;
        this.shadowColor = 10000536;
        this.inner = inner;
        this.borderColor = borderColor;
        this.shadowColor = shadowColor;
    }

    public final void paint(Graphics graphics, Rect bounds, Rect clip) {
        Rect innerBounds = new Rect(bounds);
        innerBounds.inset(1, 1, 2, 2);
        int width = bounds.width;
        int height = bounds.height;
        Rect innerClip = new Rect(clip);
        innerClip.intersectWith(innerBounds);
        inner.paint(graphics, innerBounds, innerClip);

        // Each part of the frame is skipped when ColorUtil.isOpaque rejects its color, so the
        // colors given to the second constructor decide which parts appear.
        if (ColorUtil.isOpaque(borderColor)) {
            graphics.setColor(borderColor);
            graphics.drawRect(bounds.x, bounds.y, width - 2, height - 2);
        }
        if (ColorUtil.isOpaque(shadowColor)) {
            graphics.setColor(shadowColor);
            // MIDP drawRect covers width+1 pixels, so with width 20 the outline spans columns 0 to
            // 18 from bounds.x, and this strip fills columns 18 and 19.
            graphics.fillRect(bounds.x + width - 2, bounds.y + 1, 2, height - 2);
            graphics.fillRect(bounds.x + 1, bounds.y + height - 2, width - 1, 2);
        }
    }
}
