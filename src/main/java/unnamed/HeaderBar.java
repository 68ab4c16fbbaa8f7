/*
 * Paints a fixed header strip holding a centered logo over colored bands, sized from the logo
 * image's height and the width it is given. Painting depends on the dimmed and selected flags and
 * on the depth of the PageStack it is placed in, which adds separator lines beneath the bands. It
 * is not focusable, and its touch, position and focus methods do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Logo strip shown above the page body. Its height is taken from the logo image.
*/
public final class HeaderBar implements PageItem {
    private int             width = 0;
    private int             height = 0;
    private boolean         dimmed = false;
    private boolean         selected = false;

    private Image           logo = null;
    private int             rowIndex;

    /**
     * If the logo fails to load, the error is printed, logo stays null and height stays 0, so the
     * bar reports no preferred height.
     */
    public HeaderBar (int defaultWidth)
    {
        this.width = defaultWidth;
        try {
            logo = Image.createImage("/rhapheader.png");
            this.height = logo.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int getPreferredHeight ()
    {
        return height;
    }

    /**
     * Dimmed paints only a black box. Otherwise the background is filled, the two palette bands (y
     * 1–16, then y 2–8) and the logo are drawn, and the separator lines follow.
     */
    public final void paint (Graphics gtx)
    {
        if (!dimmed) {
            if (!selected) {
                gtx.setColor(3368601);
            } else {
                gtx.setColor(0);
            }

            gtx.fillRect(
                    0,
                    0,
                    width,
                    height);

            if (logo != null) {
                gtx.setColor(
                        Theme.getPaletteColor(1));
                gtx.fillRect(0, 1,
                        width, 16);

                gtx.setColor(Theme.getPaletteColor(0));
                gtx.fillRect(0, 2,
                        width, 7);

                // Centers the logo horizontally: width 240 and a 200-pixel logo give x = 20.
                gtx.drawImage(logo,
                        (width - logo.getWidth()) / 2,
                        0,
                        Graphics.TOP|Graphics.LEFT);
            }

            // Separator lines at y 18–20 are drawn only when not selected and the containing stack
            // is at depth 2 or more.
            if (!selected && rowIndex >= 2) {
                gtx.setColor(
                        Theme.getPaletteColor(1));
                gtx.drawLine(0, 18,
                        width, 18);
                gtx.setColor(2774143);
                gtx.drawLine(0, 19,
                        width, 19);
                gtx.drawLine(0, 20,
                        width, 20);
            }
        } else {
            gtx.setColor(0);
            gtx.fillRect(0, 0,
                    width, height);
        }
    }

    public final boolean isFocusable () {return false;}

    public final void setContainer(PageStack container) {
        // instanceof is false for null, so a null container leaves rowIndex unchanged.
        if (container instanceof PageStack) {
            rowIndex = container.depth;
        }
    }

    /**
     * The argument is stored as the paint width, despite the method's name.
     */
    public final void setSelectedIndex(int y)
    {
        this.width = y;
    }

    public final void setFocused (boolean hs) {}

    public final void setPosition (int x, int y) {}

    public final boolean isSelected() { return false; }

    public final int indexOf (TouchState ts) {return 0;}
}
