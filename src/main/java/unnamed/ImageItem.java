/*
 * A non-focusable list row that shows one image with 5 pixels of padding above and below; arrange
 * sets the row height from the image, and paintContent draws it with a horizontal offset chosen by
 * alignment4.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends ListItem2
{
    private Image icon4;
    public int alignment4 = Graphics.LEFT;
    
    public ImageItem(final Image icon4) {
        this.icon4 = icon4;
        this.enabled = false;
    }
    
    public final void paintContent(final Graphics graphics, int x, int y, final int width, final boolean focused) {
        // LEFT shifts the image 22 pixels right, HCENTER uses half of the inherited position
        // field, and any other alignment leaves the offset at 0.
        int offset = 0;
        if (this.alignment4 == Graphics.LEFT) {
            offset = 22;
        }
        else if (this.alignment4 == Graphics.HCENTER) {
            offset = this.position / 2;
        }
        if (this.icon4 != null) {
            graphics.drawImage(this.icon4, x + offset, y + 5, Graphics.TOP | this.alignment4);
        }
    }
    
    public final void arrange(int width, int maxHeight, final LayoutContext layoutContext) {
        int height;
        if (this.icon4 != null) {
            height = this.icon4.getHeight();
        }
        else {
            height = 0;
        }
        // With a 40-pixel image the row is 50 pixels tall; with no image it is 10.
        this.height = height + 5 + 5;
    }
    
    @Override
    public final boolean matchesFilter(final String filter) {
        return true;
    }
    
    public final int measure(final MotionTracker motionTracker) {
        return 0;
    }
    
    public final String getContent() {
        return null;
    }
}
