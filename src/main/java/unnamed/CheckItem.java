/*
 * Lays out and paints one toggleable row made of a check image and a text label, and flips its
 * checked state on a fire press. process must run before paint: it stores the available width in
 * kind, the row height in index, and the text and image offsets that paint uses. paint chooses
 * between a themed drawing and paintPlain. paintPlain also draws its own background boxes unless
 * the theme is monochrome. Both pick one of four images from the checked and selected flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckItem extends ItemBase {

    public boolean checked = false;
    public Object tag;

    public final Object getTag() {
        return tag;
    }
    private int textX = 0;
    private int imageX = 0;

    public final boolean isHintAvailable() {
        return true;
    }

    /**
     * Returns the state as the text "true" or "false".
     */
    public final String getContent() {
        return String.valueOf(checked);
    }

    public final boolean onPointerPressed(int x, int y) {
        // The coordinates are passed to Utils.isDpadFire as (y, x). The method returns true only
        // after a toggle on an item with no hint; with a hint set it still toggles but returns
        // false.
        if (Utils.isDpadFire(y, x)) {
            // invert check
            checked = !checked;

            if (hint == null)
                return true;
        }

        return false;
    }

    public final void process(int availWidth, int availHeight, LayoutContext parentContext) {
        this.kind = availWidth;

        // Row height is 3 pixels of top pad, then the taller of image 4 and font 1, then 3 pixels
        // of bottom pad; e.g. a 12-pixel image and a 14-pixel font give 3 + 14 + 3 = 20.
        index = 3;
        int imageHeight = ImageCache.imageHeight(4);
        if (imageHeight > Theme.getInstance().getFontHeight(1, false))
            index += imageHeight;
        else {
            index += Theme.getInstance().getFontHeight(1, false);
        }

        index += 3;

        // text and check image positions
        textX = 8 + ImageCache.imageWidth(17);
        // The image sits 6 pixels left of the text start; e.g. image 17 of width 16 and image 4 of
        // width 12 give textX 24 and imageX 6.
        imageX = textX - 6 - ImageCache.imageWidth(4);

        // Shifts left by half the width difference between image 21 and image 4, so a width 20
        // against 12 subtracts 4 and centres the check image in that wider column.
        imageX -= (ImageCache.imageWidth(21) - ImageCache.imageWidth(4)) / 2;
    }

    public final void paint(Graphics g, int x, int y, int availWidth, boolean selected) {
        if (!Theme.getInstance().enabled) {
            paintPlain(g, x, y, availWidth, selected);
            return;
        }

        // nothing to draw without room
        if (availWidth < 1)
            return;

        int imageNum;
        // Selected rows use images 5 (checked) and 7, others 4 and 6; the colour set here is also
        // the label colour.
        if (selected) {
            g.setColor(Theme.getPaletteColor(9));
            imageNum = checked ? 5 : 7;
        } else {
            g.setColor(Theme.getPaletteColor(10));
            imageNum = checked ? 4 : 6;
        }

        // draw the image
        Image image = ImageCache.loadImage(imageNum);

        // Centres the image vertically within the row height index; the +1 and -1 cancel.
        g.drawImage(image, x + imageX, y + 1 + (index - image.getHeight()) / 2 - 1, Graphics.TOP | Graphics.LEFT);

        // draw the text
        if (primaryText != null) {
            Theme.getInstance().applyFont(g, 1, selected);
            // The label is clipped to kind minus twice imageX.
            Theme.drawTruncated(g, primaryText, x + textX, y + 1 + (index - Theme.getInstance().getFontHeight(1, selected)) / 2 - 1, Graphics.TOP | Graphics.LEFT, kind - 2 * imageX);
        }
    }

    // Paints the check item in plain style if not in Selected mode.
    private void paintPlain(Graphics g, int x, int y, int availWidth, boolean selected) {
        // nothing to draw without room
        if (availWidth < 1)
            return;

        // draw border ?
        boolean highlighted = Theme.getInstance().monochrome;
        int imageNum;
        // Unless monochrome, a box inset 14 pixels each side is filled kind - 28 wide and
        // availWidth - 2 tall, with an 8-pixel band inset by 2; selected rows use palette 4 and 5
        // plus an outline in 6, others use 2 and 3 with no outline.
        if (selected) {
            if (!highlighted) {
                g.setColor(Theme.getPaletteColor(4));
                g.fillRect(x + 14, y + 1, kind - 28, availWidth - 2);

                g.setColor(Theme.getPaletteColor(5));
                g.fillRect(x + 14 + 2, y + 1 + 2, kind - 28 - 4, 8);

                // frame
                g.setColor(Theme.getPaletteColor(6));
                g.drawRect(x + 14, y + 1, kind - 28 - 1, availWidth - 2 - 1);
            }

            g.setColor(Theme.getPaletteColor(9));
            imageNum = checked ? 5 : 7;
        } else {
            if (!highlighted) {
                g.setColor(Theme.getPaletteColor(2));
                g.fillRect(x + 14, y + 1, kind - 28, availWidth - 2);

                g.setColor(Theme.getPaletteColor(3));
                g.fillRect(x + 14 + 2, y + 1 + 2, kind - 28 - 4, 8);
            }

            g.setColor(Theme.getPaletteColor(10));
            imageNum = checked ? 4 : 6;
        }

        // draw the image
        Image image = ImageCache.loadImage(imageNum);

        // Here the image sits at a fixed 22 pixels (14 inset + 8) rather than at imageX, and the
        // label follows it after a 3-pixel gap.
        g.drawImage(image, x + 14 + 8, y + 1 + (index - image.getHeight()) / 2 - 1, Graphics.TOP | Graphics.LEFT);

        // draw the text
        if (primaryText != null) {
            Theme.getInstance().applyFont(g, 1, selected);
            Theme.drawTruncated(g, primaryText, x + 14 + 8 + 3 + image.getWidth(), y + 1 + (index - Theme.getInstance().getFontHeight(1, selected)) / 2 - 1, Graphics.TOP | Graphics.LEFT, kind - 28);
        }
    }

    /**
     * Every query matches.
     */
    public final boolean matchesQuery(String query) {
        return true;
    }

    public final MenuEntry getDetail() {
        return LocaleResources.getMenuItem(2);
    }
}
