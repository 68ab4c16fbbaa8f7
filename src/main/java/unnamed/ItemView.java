/*
 * Draws one image holder inside its margins, aligned within the area that remains, and takes no
 * input. Setting an item detaches the previous holder (clears its listener and cancels its load)
 * and makes this view the new holder's listener, so a notification from the holder repaints only
 * the image rectangle. Loading is tied to the visibility callbacks as they stand: onHidden starts
 * the load through markPendingShow and onShown cancels it through clearPendingShow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemView extends Widget2 {

    // image atom
    private ImageHolder item;
    private byte hAlign;

    private byte vAlign;

    public ItemView(final Rect bounds) {
        super(bounds);
        setInputIgnored(true);

        // Both alignments start at 2; only the horizontal one has a setter, so the vertical one
        // stays 2.
        this.hAlign = 2;

        this.vAlign = 2;
    }

    public final void setItem(ImageHolder value) {
        // Passing the current holder again does nothing; otherwise the old holder stops pointing
        // back at this view before the new one is attached.
        if (item != value) {
            if (item != null) {
                item.listener = null;
                item.cancelLoad();
            }

            item = value;

            if (item != null) {
                item.listener = this;
            }

            invalidate();
        }
    }

    public final void setHAlign(int hAlign2) {
        if (hAlign != hAlign2) {
            hAlign = (byte) hAlign2;
            invalidate();
        }
    }

    public final void markPendingShow() {
        if (item != null) {
            item.startLoad();
        }
    }

    public final void clearPendingShow() {
        if (item != null) {
            item.cancelLoad();
        }
    }

    /**
     * Width is the image width plus left and right margins, where margins are added only if the
     * image has width, then capped by a positive constraint. Example: image 30, margins 2 and 3,
     * constraint 20 gives 20. Height follows the same rule, and with no item the result is 0 by 0.
     */
    public final Size constrainSize(Size constraints) {
        Size retval = new Size(0, 0);

        if (item != null) {
            retval.width += item.getWidth();

            if (retval.width > 0) {
                // margins
                retval.width += marginLeft;
                retval.width += this.marginRight;
            }
        }

        if (constraints.width > 0) {
            if (retval.width > constraints.width) {
                retval.width = constraints.width;
            }
        }

        if (item != null) {
            retval.height += item.getHeight();

            if (retval.height > 0) {
                // margins
                retval.height += marginTop;
                retval.height += marginBottom;
            }
        }

        // `height' forcing rules
        if (constraints.height > 0) {
            if (retval.height > constraints.height) {
                retval.height = constraints.height;
            }
        }

        return retval;
    }

    public final void paintContent(Graphics g, Rect exposure, WidgetFactory factory) {
        if (item == null) {
            return;
        }

        final short magic = marginLeft;
        final short ox = magic;
        final short oy = marginTop;

        // The available area is clamped at 0, so a view smaller than its margins passes 0 rather
        // than a negative size to drawInBounds.
        final int bw = Math.max(boundsWidth - marginLeft - this.marginRight, 0);
        final int bh = Math.max(boundsHeight - marginTop - marginBottom, 0);

        item.drawInBounds(g, ox, oy, bw, bh, vAlign, hAlign);
    }

    public final void onMessageReceived() {
        // the image notified us; repaint only its area
        repaintRegion(marginLeft, marginTop, item.getWidth(), item.getHeight());
    }

    public final void onHidden() {
        markPendingShow();
    }

    public final void onShown() {
        clearPendingShow();
    }
}
