/*
 * Draws one optional image in a form row, never takes focus, and sizes the row to the image height
 * plus padding.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconItem extends FormItem {

    // Horizontal anchor used when drawing the icon
    public int alignment = Graphics.LEFT;

    public final void paint(Graphics graphics, int left, int top, int itemwidth, boolean flag)
    {
        int offset = 0;
        // LEFT shifts the anchor 22 pixels right and HCENTER to half the width stored by layout,
        // so layout must run first; other alignments get no shift.
        if(alignment == Graphics.LEFT) {
            offset = 22;
        } else if(alignment == Graphics.HCENTER) {
            offset = width / 2;
        }
        if(icon != null)
            graphics.drawImage(icon, left + offset, top + 5, 16 | alignment);
    }

    public final void layout(int width, int height, Layout layout)
    {
        this.width = width;
        int iconheight = 0;
        if(icon != null)
            iconheight = icon.getHeight();
        // Five pixels above and below: a 32-pixel icon gives height 42, and no icon gives 10.
        this.height = iconheight + 10;
    }

    public final int getPreferredWidth(PointerEvent pointerevent)
    {
        return 0;
    }

    public final boolean accepts(String action)
    {
        return true;
    }

    public IconItem(Image image)
    {
        icon = image;
        focusable = false;
    }

    private Image icon;
}
