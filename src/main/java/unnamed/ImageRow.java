package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Row that shows one image and cannot be selected. align is the horizontal anchor given to
 * drawImage: LEFT indents by 22 pixels, HCENTER draws at mid-width.
 */
public final class ImageRow extends ItemBase {
    private Image image;
    public int align = Graphics.LEFT;

    public ImageRow(Image image) {
        this.image = image;
        this.enabled = false;
    }

    public final void process(int width, int height, LayoutContext ctx) {
        this.kind = width;
        // 5 pixels of padding above and below the image
        this.index = ((this.image != null) ? this.image.getHeight() : 0) + 10;
    }

    public final void paint(Graphics g, int x, int y, int width, boolean selected) {
        int offset = 0;
        if (this.align == Graphics.LEFT) {
            offset = 22;
        } else if (this.align == Graphics.HCENTER) {
            offset = this.kind / 2;
        }
        if (this.image != null) {
            g.drawImage(this.image, x + offset, y + 5, Graphics.TOP | this.align);
        }
    }

    public final boolean matchesQuery(String query) {
        return true;
    }

    public final String getContent() {
        return null;
    }
}
