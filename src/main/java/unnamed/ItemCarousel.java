package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemCarousel extends Widget {

    /** Maps a key (String) -> last selected index (Integer), shared by all carousels. */
    private static Hashtable lastIndexByKey = new Hashtable();

    /** Random generator used when mode is mode2-random. */
    private Random random;

    /**
     * Key under which the last selected index is remembered.
     */
    public String storeKey;

    /** Index of the item currently on display. Starts at -1 (nothing displayed). */
    private int selectedIndex = -1;

    /**
     * Advance mode for subsequent calls to {@link #showNextItem()}.
     *  0 = linear (wrap-around)
     *  1 = random
     * Other values show the last remembered index again.
     */
    private byte mode2;

    /** Display list of {@link ItemEntry}. */
    private Vector items;

    public ItemCarousel(Rect bounds) {
        super(bounds);
        setPadding(Widget2.getDefaultStyle().createOverlay(-2));
        items = new Vector();
        random = new Random();
        selectedIndex = -1;
    }

    /**
     * Sets the item advance mode. Valid values: 0 (linear / wrap globally), 1 (random).
     */
    public final void setAdvanceMode(int mode2) {
        this.mode2 = (byte) mode2;
    }

    /**
     * Appends an item to the carousel.
     */
    public final void addItem(PageBuilder.ImageItem item) {
        items.addElement(item);
        item.image.listener = this;
        invalidate();
    }

    /**
     * Advances to the next item.
     */
    public final void onHidden() {
        // The carousel advances when it is hidden, so the shown item changes between showings
        // rather than while visible.
        showNextItem();
    }

    /**
     * Returns a Rect centring the selected item's image.
     * Width/height retain the image's intrinsic dimensions; x/y position are adjusted so that
     * the image is centred within the inner area.
     */
    private Rect getItemBounds() {
        Rect out = new Rect();

        int count = items.size();
        if (count == 0) {
            return out;
        }

        int contentW = getInnerWidth();
        int contentH = getInnerHeight();

        // Requires selectedIndex to point at an item.
        PageBuilder.ImageItem it = (PageBuilder.ImageItem) items.elementAt(selectedIndex);
        ImageHolder ih = it.image;

        out.height = ih.getHeight();
        // Centring example: inner height 100, image height 40 and marginTop 5 give y = 5 + 30 =
        // 35. An image larger than the inner area gets a negative offset and overflows equally on
        // both sides.
        out.y = marginTop + (contentH - out.height) / 2;
        out.width = ih.getWidth();
        out.x = marginLeft + (contentW - out.width) / 2;
        return out;
    }

    /**
     * Paints the currently selected item image, centred within this widget.
     */
    public final void onPaint(Graphics g, Rect clip, WidgetFactory overlay) {
        if (items.size() == 0 || selectedIndex < 0) {
            return;
        }
        PageBuilder.ImageItem it = (PageBuilder.ImageItem) items.elementAt(selectedIndex);
        Rect slot = getItemBounds();
        it.image.drawAt(g, slot.x, slot.y);
    }

    /**
     * Computes the size needed to show the largest image of the collection plus margins.
     * A preferred width other than 0 is used as is; the height is limited to a positive
     * preferred height.
     */
    public final Size constrainSize(Size preferred) {
        Size out = new Size(0, 0);

        int maxImageWidth = 0;
        int maxImageHeight = 0;

        for (int i = 0; i < items.size(); i++) {
            PageBuilder.ImageItem it = (PageBuilder.ImageItem) items.elementAt(i);
            ImageHolder ih = it.image;
            maxImageWidth = Math.max(maxImageWidth, ih.getWidth());
            maxImageHeight = Math.max(maxImageHeight, ih.getHeight());
        }

        if (preferred.width == 0) {
            out.width += marginLeft + maxImageWidth + marginRight;
        } else {
            out.width = preferred.width;
        }

        if (maxImageHeight > 0) {
            out.height += marginTop + maxImageHeight + marginBottom;
        }

        // Example: margins 4 + 4 and a tallest image of 50 give 58, and a preferred height of 40
        // caps it at 40. With no image height the margins are not added and the height stays 0.
        if (preferred.height > 0 && out.height > preferred.height) {
            out.height = preferred.height;
        }
        return out;
    }

    /**
     * Advances to the next item per {@link #mode2}. In mode2-linear the index wraps around to 0 past
     * the end. In mode2-random any index may be chosen. When the index changes, the item's tag
     * becomes the widget tag.
     */
    private void showNextItem() {
        int n;
        if ((n = items.size()) == 0) {
            return; // list is empty
        }

        // Look up the index last shown under this key.
        Integer lastIdx = (Integer) lastIndexByKey.get(storeKey);
        int currentIdx = (lastIdx != null) ? lastIdx.intValue() : -1;

        int newIdx;
        switch (mode2) {
            case 0 : // mode2-linear
                // wrap around to 0 if we surpass the last item in the list
                if (++currentIdx >= n) {
                    currentIdx = 0;
                }
                newIdx = currentIdx;
                break;

            case 1 : // mode2-random
                // pick a random index
                newIdx = Math.abs(random.nextInt() % n);
                break;

            default :
                // This shows the remembered index again. With none remembered it is -1, which
                // matches the initial selectedIndex, so the method returns below.
                newIdx = currentIdx;
                break;
        }

        // nothing to do if the index did not change
        if (selectedIndex == newIdx) {
            return;
        }

        // cache the last selected index
        lastIndexByKey.put(storeKey, new Integer(newIdx));

        selectedIndex = newIdx;
        PageBuilder.ImageItem it = (PageBuilder.ImageItem) items.elementAt(selectedIndex);
        setTag(it.label);

        // start loading the item's image
        it.image.startLoad();

        invalidate();
    }

    public final void onPress(UiCommand e, Point p, boolean keydown) {
        // Only the key-down half of a press activates, so one press fires the action once.
        if (keydown) {
            activate();
        }
    }

    public final void activate() {
        if (!isEnabled()) {
            return;
        }

        // update the tag to be the selected item's tag
        if (items.size() > 0 && selectedIndex >= 0) {
            PageBuilder.ImageItem it = (PageBuilder.ImageItem) items.elementAt(selectedIndex);
            setTag(it.label);
        }
        Widget.dispatchAction(getAction(), getActionTarget(), this);
    }

    /**
     * Cancels loading of the selected item's image.
     */
    public final void clearPendingShow() {
        // Guards the initial -1, so cancelling before anything was shown does nothing.
        if (items.size() == 0 || selectedIndex < 0) {
            return;
        }
        PageBuilder.ImageItem it = (PageBuilder.ImageItem) items.elementAt(selectedIndex);
        it.image.cancelLoad();
    }
}
