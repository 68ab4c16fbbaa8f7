/*
 * A Slider2 with a minimum size of 6 whose thumb is a solid rectangle in one skin color when
 * enabled and another when disabled. A color that ColorUtil does not report as opaque leaves the
 * thumb unpainted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemBackground extends Slider2 {

    public ItemBackground(final Rect bounds) {
        super(bounds);

        this.setMinSize(6);
    }

    public final void paintThumb(final Graphics g, final Rect rect, final WidgetFactory skin) {
        final int rgba;
        if (this.isEnabled())
            rgba = skin.getColor(-20);
        else
            rgba = skin.getColor(-21);

        if (!ColorUtil.isOpaque(rgba))
            return;

        g.setColor(rgba);
        g.fillRect(rect.x, rect.y, rect.width, rect.height);
    }
}
