/*
 * Layout item that ignores input and draws a black horizontal line at its top margin.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class DividerItem extends Widget2 {
    public DividerItem(Rect bounds) {
        super(bounds);
        this.setInputIgnored(true);
    }

    public int getGap() {
        return 2;
    }

    /**
     * Height is marginTop + gap + marginBottom, whatever height is offered, so margins of 4 and 4
     * give 10. An offered width of 0 shrinks to the side margins.
     */
    public final Size constrainSize(Size size) {
        Size result = new Size(0, 0);
        if (size.width == 0) {
            result.width = this.marginLeft + this.marginRight;
        } else {
            result.width = size.width;
        }

        result.height += this.marginTop;
        result.height += this.getGap();
        result.height += this.marginBottom;
        return result;
    }

    /**
     * Draws only when the margins leave a positive width.
     */
    public void paintContent(Graphics g, Rect dirty, WidgetFactory factory) {
        int adjustedWidth = Math.max(this.boundsWidth - this.marginLeft - this.marginRight, 0);
        if (adjustedWidth > 0) {
            g.setColor(-16777216);
            g.drawLine(this.marginLeft, this.marginTop, this.marginLeft + adjustedWidth, this.marginTop);
        }
    }
}
