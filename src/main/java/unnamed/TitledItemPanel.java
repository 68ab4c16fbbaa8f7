/*
 * A non-focusable widget that shows headers 0 and 1 stacked at the top, a row of up to three image
 * items below them, header 2 right-aligned at the middle item's y, and an optional footer image.
 * The bounds helpers recompute rectangles from margins, header sizes and item sizes on every call.
 * Paint, layout and hit testing all use them, so what is drawn and what is clickable always agree.
 * Items 0 and 2 are drawn and clickable only while expanded. The setters swap listener
 * registration between old and new items and request relayout. A press on the middle item plays
 * the attached track list through the player controller, while presses on the side items dispatch
 * their stored keys.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TitledItemPanel extends Widget {
    /**
     * Three labels: 0 and 1 are the stacked titles, and 2 sits beside the item row with a
     * different font key.
     */
    private TextLabel[] headers;
    private ImageHolder[] items;
    private ImageHolder footerItem;
    private String[] itemKeys;
    /**
     * Action string dispatched by onLayout(Point).
     */
    public String link;
    private boolean expanded;
    public boolean relayoutPending;
    public boolean showDivider;
    private ItemData track;
    private PlaylistSource tracks;
    private byte mode;
    private long time;

    public TitledItemPanel(Rect bounds) {
        super(bounds);
        WidgetFactory factory = Widget2.getDefaultStyle();
        this.headers = new TextLabel[3];

        // Headers are created with null bounds. onLayout() assigns their rectangles later.
        for (int i = 0; i < 3; i++) {
            this.headers[i] = new TextLabel((Rect) null);
            this.headers[i].setAlignMode(2);
            this.headers[i].setPadding(new Padding(1));
            Font font;
            if (i == 2) {
                font = factory.getFont(-14);
            } else {
                font = factory.getFont(-13);
            }

            this.headers[i].setFont(font);
            this.addChild(this.headers[i]);
        }

        this.headers[0].setColor(factory.getColor(-26));
        this.headers[1].setColor(factory.getColor(-27));
        this.headers[2].setColor(factory.getColor(-28));
        // The padding from the style overlay supplies the margin fields that every bounds
        // computation reads.
        this.setPadding(Widget2.getDefaultStyle().createOverlay(-7));
        this.items = new ImageHolder[3];
        this.itemKeys = new String[3];
    }

    public final boolean handleMessage(String text, int index) {
        // Returns true when text contains either title from index onward, via indexOfOpt. Header 2
        // is not searched.
        if (StringUtil.indexOfOpt(text, this.getTitle(0), index) != -1) {
            return true;
        } else {
            return StringUtil.indexOfOpt(text, this.getTitle(1), index) != -1;
        }
    }

    public final void onStateChanged(int state) {
        // Only the two title headers follow the truncation mode. In state 9, focus goes to header
        // 0, or to header 1 if the root refuses header 0.
        this.headers[0].setTruncationMode(state);
        this.headers[1].setTruncationMode(state);
        if (state == 9 && this.root != null) {
            if (!this.root.requestFocusItem(this.headers[0])) {
                this.root.requestFocusItem(this.headers[1]);
            }
        }

    }

    private String getTitle(int index) {
        return this.headers[index].text;
    }

    public final void setHeader(int slot, String text) {
        this.headers[slot].setString(text);
        this.requestLayout();
        this.invalidate();
    }

    public final void setItem(int slot, ImageHolder item) {
        // Passing the current item is a no-op, which avoids a needless relayout. Otherwise the old
        // item's listener is cleared so it stops reporting to this panel.
        if (this.items[slot] != item) {
            if (this.items[slot] != null) {
                this.items[slot].listener = null;
            }

            this.items[slot] = item;
            if (this.items[slot] != null) {
                this.items[slot].listener = this;
            }

            this.requestLayout();
            this.invalidate();
        }
    }

    public final void setFooterItem(ImageHolder item) {
        if (item != this.footerItem) {
            if (this.footerItem != null) {
                this.footerItem.listener = null;
            }

            this.footerItem = item;
            if (this.footerItem != null) {
                this.footerItem.listener = this;
            }

            this.requestLayout();
            this.invalidate();
        }
    }

    /**
     * Slot 0 is the left item's key and slot 2 the right item's; onRelease dispatches them.
     */
    public final void setItemKey(int slot, String key) {
        this.itemKeys[slot] = key;
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        this.requestLayout();
        this.invalidate();
    }

    /**
     * activate uses these: the track's position in tracks is where playback starts.
     */
    public final void setTrack(ItemData track, PlaylistSource tracks) {
        this.track = track;
        this.tracks = tracks;
    }

    /**
     * Pressed, the panel plays the tracks it was given, from its own track: a store page's
     * preview or an album.
     */
    public final void activate() {
        if (this.tracks == null || this.tracks.getSize() == 0) {
            super.activate();
            return;
        }
        PlayerController player = (PlayerController) ObjectCache.get(5);
        // Playback is stopped before the new list is loaded. Math.max turns any negative index
        // from indexOf into 0, so playback then starts at the first track.
        player.stopPlayback();
        player.load(this.tracks, Math.max(this.tracks.indexOf(this.track), 0), false);
        player.playTrack(true, 0);
    }

    public final void setModeAndTime(byte mode, long time) {
        this.mode = mode;
        this.time = time;
    }

    /**
     * Example with equal item widths of 20, boundsWidth 100 and both margins 5: the middle item's
     * x is 5 + (100-10-20)/2 = 40, and item 0's x is 40 - 20 - 5 = 15. Item 2 starts 5 past
     * getRight of that centered rect. A null slot yields an empty rect.
     */
    private Rect computeItemBounds(int index) {
        Rect rect = new Rect();
        if (this.items[index] == null) {
            return rect;
        } else if (index == 1 && isHidden()) {
            return rect;
        } else {
            Size size = new Size();
            int width = this.items[index].getWidth();
            int height = this.items[index].getHeight();
            // The middle item is centered below the first two headers; the others sit to its left and right.
            rect.x = this.marginLeft + (this.boundsWidth - this.marginLeft - this.marginRight - width) / 2;
            rect.y = this.marginTop + this.headers[0].constrainSize(size).height + this.headers[1].constrainSize(size).height;
            rect.width = width;
            rect.height = height;
            switch (index) {
                case 0:
                    rect.x = rect.x - width - 5;
                    break;
                case 2:
                    rect.x = rect.getRight() + 5;
            }

            return rect;
        }
    }

    /**
     * The footer sits at the left margin at the same y as the item row, so it can share that row's
     * space.
     */
    private Rect computeFooterBounds() {
        Rect rect = new Rect();
        if (this.footerItem == null) {
            return rect;
        } else {
            Size size = new Size();
            rect.x = this.marginLeft;
            rect.y = this.marginTop + this.headers[0].constrainSize(size).height + this.headers[1].constrainSize(size).height + 0;
            rect.width = this.footerItem.getWidth();
            rect.height = this.footerItem.getHeight();
            return rect;
        }
    }

    /**
     * A zero dimension in size means "measure", and any other value is returned unchanged. Width
     * is the sum of item widths (the 5-pixel gaps are not counted) or the wider of headers 0 and 1
     * if larger. Height is the tallest item plus headers 0 and 1. Margins are added only to a
     * non-zero total, so an empty panel measures 0. Header 2 and the footer are not counted.
     */
    public final Size constrainSize(Size size) {
        Size result;
        result = new Size();
        Size tempSize;
        tempSize = new Size();

        if (size.width == 0) {
            if (this.items[0] != null) {
                result.width = result.width + this.items[0].getWidth();
            }

            if (this.items[1] != null) {
                result.width = result.width + this.items[1].getWidth();
            }

            if (this.items[2] != null) {
                result.width = result.width + this.items[2].getWidth();
            }

            result.width = Math.max(result.width, this.headers[0].constrainSize(tempSize).width);
            result.width = Math.max(result.width, this.headers[1].constrainSize(tempSize).width);
            if (result.width > 0) {
                result.width = result.width + this.marginLeft;
                result.width = result.width + this.marginRight;
            }
        } else {
            result.width = size.width;
        }

        if (size.height == 0) {
            int leftHeight = 0;
            int middleHeight = 0;
            int rightHeight = 0;
            if (this.items[0] != null) {
                leftHeight = this.items[0].getHeight();
            }

            if (this.items[1] != null) {
                middleHeight = this.items[1].getHeight();
            }

            if (this.items[2] != null) {
                rightHeight = this.items[2].getHeight();
            }

            result.height = Math.max(leftHeight, Math.max(middleHeight, rightHeight));
            result.height = result.height + this.headers[0].constrainSize(tempSize).height + this.headers[1].constrainSize(tempSize).height;
            if (result.height > 0) {
                result.height = result.height + this.marginTop;
                result.height = result.height + this.marginBottom;
            }
        } else {
            result.height = size.height;
        }

        return result;
    }

    private Rect computeHeaderBounds(int index) {
        int innerWidth = this.getInnerWidth();
        Size size = this.headers[index].constrainSize(new Size());
        Rect rect = new Rect();
        rect.width = size.width;
        rect.height = size.height;
        switch (index) {
            case 0:
                rect.x = this.marginLeft;
                // Headers 0 and 1 run from the left margin to innerWidth, clamped at zero width.
                rect.width = Math.max(innerWidth - rect.x, 0);
                break;
            case 1:
                // Header 1's y comes from a recursive call for header 0's bottom, so it always
                // stacks directly below it.
                Rect headerRect = this.computeHeaderBounds(0);
                rect.y = rect.y + headerRect.getBottom();
                rect.x = this.marginLeft;
                rect.width = Math.max(innerWidth - rect.x, 0);
                break;
            case 2:
                Rect itemRect = this.computeItemBounds(1);
                // Header 2 keeps its natural width, ends 5 inside innerWidth and takes the middle
                // item's y.
                rect.x = innerWidth - rect.width - 5;
                rect.y = rect.y + itemRect.y;
        }

        return rect;
    }

    public final void markPendingShow() {
        // Collapsed, only the middle item is loaded, since the side items are not painted.
        // Expanded, all three present items load.
        if (!this.expanded) {
            if (this.items[1] != null) {
                this.items[1].startLoad();
            }

        } else {
            for (int i = 0; i < 3; i++) {
                if (this.items[i] != null) {
                    this.items[i].startLoad();
                }
            }

        }
    }

    public final void clearPendingShow() {
        // Cancels loading for every present item, whether or not it was started while expanded.
        for (int i = 0; i < 3; ++i) {
            if (this.items[i] != null) {
                this.items[i].cancelLoad();
            }
        }

    }

    public final void onLayout(Point point) {
        // Dispatches link to the action target with this panel as the source.
        dispatchAction(this.link, this.getActionTarget(), this);
    }

    /**
     * Acts only when inside is true and cancelled is false. The middle item is checked first. The side
     * items count only while expanded, matching what is painted.
     */
    public final void onRelease(UiCommand command, Point point, boolean inside, boolean cancelled) {
        if (!cancelled && inside) {
            if (this.computeItemBounds(1).contains(point)) {
                this.activate();
            } else if (this.expanded) {
                if (this.computeItemBounds(0).contains(point)) {
                    dispatchAction(this.itemKeys[0], this.getActionTarget(), this);
                } else if (this.computeItemBounds(2).contains(point)) {
                    dispatchAction(this.itemKeys[2], this.getActionTarget(), this);
                }
            }
        }

    }

    public final void onLayout() {
        // Only header bounds are stored. Item and footer positions are computed again at paint and
        // on release.
        this.headers[0].setBounds(this.computeHeaderBounds(0));
        this.headers[1].setBounds(this.computeHeaderBounds(1));
        this.headers[2].setBounds(this.computeHeaderBounds(2));
    }

    public final void onPaint(Graphics graphics, Rect rect, WidgetFactory widgetFactory) {
        // Items are drawn middle, then right, then left. The footer is drawn outside this check,
        // whatever the item state.
        if (!isHidden()) {
            if (this.items[1] != null) {
                Rect bounds = this.computeItemBounds(1);
                this.items[1].drawAt(graphics, bounds.x, bounds.y);
            }

            if (this.expanded) {
                if (this.items[2] != null) {
                    Rect bounds = this.computeItemBounds(2);
                    this.items[2].drawAt(graphics, bounds.x, bounds.y);
                }

                if (this.items[0] != null) {
                    Rect bounds = this.computeItemBounds(0);
                    this.items[0].drawAt(graphics, bounds.x, bounds.y);
                }
            }
        }

        if (this.footerItem != null) {
            Rect bounds = this.computeFooterBounds();
            this.footerItem.drawAt(graphics, bounds.x, bounds.y);
        }

    }

    private static boolean isHidden() {
        return false;
    }

    public final boolean canTakeFocus() {
        // The panel itself never takes focus. onStateChanged passes focus to its headers instead.
        return false;
    }
}
