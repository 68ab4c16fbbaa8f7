/*
 * Bottom soft-key bar built on MenuBase, whose per-column vectors hold MenuItems. onLayoutChanged
 * turns item counts into column heights, scroll overflow and group bounds, which getMaxScroll,
 * getGroupTop and getGroupHeight then return, so it must run before those are read. The paint
 * methods draw the background and separator lines, the soft-key labels, a black framed group
 * overlay and the selected item's border. A pointer press picks the left or right soft key by its
 * start x, or returns 3 between them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList extends MenuBase {

    public Image image = null;
    public int imageY = 0;
    /**
     * Sized for three columns; the loops index them by columns.length, so more than three columns
     * would overrun them.
     */
    private int[] overflow = new int[3];
    private int[] columnWidths = new int[3];
    private int[] minX = new int[3];
    private int[] maxX = new int[3];

    public MenuList() {
        for (int i = 0; i < columns.length; i++) {
            overflow[i] = 0;
            columnWidths[i] = 0;
        }
    }

    public final int getRowHeight() {
        return ListItem2.identity(25);
    }

    public final int computeContentHeight() {
        return MenuBase.fontHeight + 4;
    }

    private static int alignScroll() {
        // Background colour for the bar and group frames, chosen by UiTheme's online flag.
        return UiTheme.getInstance().isOnline() ? 15658734 : 16777215;
    }

    public final void layout(int x, int wblockx) {
        super.layout(x, wblockx);
        // Reads bottomY and width after super.layout has run; the shade image sits one pixel below
        // bottomY and spans the full width.
        imageY = bottomY + 1;
        image = GradientBarRenderer.createShade(width);
        visible = true;
    }

    public final void onLayoutChanged() {
        for (int i = 0; i < columns.length; i++) {
            int itemCount = columns[i].size();
            columnWidths[i] = 0;

            for (int j = 0; j < itemCount; j++) {
                columnWidths[i] += getRowHeight();
            }

            // Example: four rows of 25 give 100; with scrollBase 80 the column can scroll by 20,
            // while a column that fits scrolls by 0.
            if (columnWidths[i] > scrollBase) {
                overflow[i] = columnWidths[i] - scrollBase;
            } else {
                overflow[i] = 0;
            }
        }

        originX = 7;
        // Item width is the bar width less 14, matching an originX of 7.
        itemHeight = width - 2 - 6 - 6;

        int alignedScroll = getVisibleHeight() - 6;
        for (int i = 0; i < columns.length; i++) {
            // Group top is at least the visible height less 6, and group height is the column
            // total capped at scrollBase, plus 6.
            minX[i] = Math.max(alignedScroll, bottomY - columnWidths[i] - 6);
            maxX[i] = Math.min(scrollBase, columnWidths[i]) + 6;
        }

        layoutDone = true;
    }

    public final void paintGroups(Graphics g, int shadowA, int top, int descent, int h, int w) {
        String[] labels = getSoftKeyLabels();

        g.setColor(MenuBase.screenWidth);

        int savedX = 0, savedY = 0, savedW = 0, savedH = 0;

        // When layoutLabels reports the centre label clipped, the centre label is skipped and the
        // left one is clipped to end 3 px before the right label begins; e.g. a 40 px right label
        // anchored at 200 starts at 160, leaving a clip width of 157.
        boolean clippedCentreTxt = layoutLabels(labels, shadowA);

        if (clippedCentreTxt) {
            savedX = top;
            savedY = descent;
            savedW = w;
            savedH = h;
        }

        g.setColor(MenuBase.screenWidth);
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == null) {
                continue;
            }

            int x = alignedX(shadowA, i);
            int anchor;
            switch(i) {
            case 0:
                anchor = Graphics.LEFT;
                break;
            case 1:
                anchor = Graphics.RIGHT;
                break;
            default:
                anchor = Graphics.HCENTER;
                break;
            }

            if (clippedCentreTxt && i == 0) {
                int labelWidth;
                if (labels[1] == null) {
                    labelWidth = 0;
                } else {
                    labelWidth = MenuBase.textWidth(labels[1]);
                }

                int extents = alignedX(shadowA, 1) - labelWidth - 3;
                g.setClip(0, savedY, extents, savedH);
            }

            if (!clippedCentreTxt || i != 2) {
                g.drawString(labels[i], x, height - 1, Graphics.BOTTOM|anchor);
            }

            // Restores the clip rectangle built from the arguments, so later labels draw
            // unclipped.
            if (clippedCentreTxt && i == 0) {
                g.setClip(savedX, savedY, savedW, savedH);
            }
        }
    }

    public final void paintContent(Graphics g, boolean showShadow) {
        int color = alignScroll();

        // Without a shadow: two one-pixel separator lines, then the fill below them; with one, the
        // fill is inset by the shadow width on both sides and is one pixel taller.
        if (!showShadow) {
            g.setColor(6974058);
            g.drawLine(0, height - contentHeight, width, height - contentHeight);
            g.setColor(16777215);
            g.drawLine(0, height - contentHeight + 1, width, height - contentHeight + 1);

            g.setColor(color);
            g.fillRect(0, height - contentHeight + 2, width, contentHeight - 2);
        } else {
            int b = ScrollShadow.getSharedShadowWidth();

            g.setColor(color);
            g.fillRect(b, height - contentHeight, width - 2*b, contentHeight + 1);
        }

        g.drawImage(image, 14, imageY, Graphics.TOP | Graphics.LEFT);
    }

    public final void paintGroupFrame(Graphics g, int shadowA, int dim, int x, int y) {
        int color = alignScroll();
        g.setColor(color);
        g.fillRect(shadowA, dim, x, y);
    }

    public final void paintGroupOverlay(Graphics g, int shadowA, int faceheight, int x, int y) {
        int inset = 2;
        shadowA += inset;
        faceheight += inset;
        x -= 2*inset;
        y -= 2*inset;

        // Each strip is inset + 1 = 3 px thick; e.g. a 100x50 box at (10,20) gets an inner 96x46
        // at (12,22), a top strip on rows 20-22 and a bottom strip on rows 67-69.
        g.setColor(0);
        g.fillRect(shadowA, faceheight - inset, x, inset + 1);
        g.fillRect(shadowA, faceheight + y - 1, x, inset + 1);

        g.fillRect(shadowA - inset, faceheight, inset + 1, y);
        g.fillRect(shadowA + x - 1, faceheight, inset + 1, y);

        x += 2*inset;
        y += 2*inset;
        BorderPainter.drawCorners(g, shadowA - inset, faceheight - inset, x, y, 0);
    }

    public final void paintItem(Graphics g, MenuItem item, int x, int hoverHeight, boolean selected) {
        // Sets only the selection border and colour; paintItemLabel draws with the current colour,
        // so it must follow this call.
        if (selected) {
            BorderPainter.draw(g, x + 3, hoverHeight - 3, itemHeight - 6, getRowHeight());
            g.setColor(16777215);
        } else if (item.isEnabled()) {
            g.setColor(UiTheme.getColor(20));
        } else {
            g.setColor(MenuBase.screenHeight);
        }
    }

    public final void paintItemLabel(Graphics g, MenuItem item, int x, int position) {
        g.drawString(item.label, x + 6, position, Graphics.TOP | Graphics.LEFT);
    }

    public final int getScrollStart() {
        return 0;
    }

    public final int handlePointer(MotionTracker event) {
        int key;
        // Presses left of labelX map to the left soft key, those before labelY return 3 with no
        // key, and the rest map to the right soft key. Integer.MAX_VALUE means no key is assigned
        // and gives 0; otherwise the key is handled and 1 is returned.
        if (event.startX < labelX) {
            key = BrowserCanvas.getLeftSoftKey();
        } else if (event.startX < labelY) {
            return 3;
        } else {
            key = BrowserCanvas.getRightSoftKey();
        }

        if (key == Integer.MAX_VALUE) {
            return 0;
        }

        handleKey(key, Integer.MAX_VALUE);
        return 1;
    }

    public final int handleDragMove() {
        return 0;
    }

    public final int handleRelease() {
        return 0;
    }

    /**
     * These read arrays filled by onLayoutChanged and hold zeros before it runs; group must be
     * below three.
     */
    public final int getMaxScroll(int group) {
        return overflow[group];
    }

    public final int getGroupTop(int i) {
        return minX[i];
    }

    public final int getGroupHeight(int i) {
        return maxX[i];
    }

    public final int countColumnItems(int group) {
        return columns[group].size();
    }

    public final MenuItem getItemAt(int group, int list) {
        return (MenuItem) columns[group].elementAt(list);
    }
}
