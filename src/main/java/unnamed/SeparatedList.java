/*
 * Vertical list whose items Vector stays in the same order as its child widgets. onLayout stacks
 * the visible items from the top margin with spacing between them and centres any item narrower
 * than the inner width. constrainSize totals the same heights for a given width. paintOverlay
 * draws separator lines chosen from a table keyed by the kinds of neighbouring items. Up and down
 * commands move focus to the item that findPrevious or findNext returns and scroll. The command
 * goes to the parent when this list is not the host's primary pane.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SeparatedList extends ListGroup {
    /**
     * Attached items in display order, parallel to the child list.
     */
    private Vector items = new Vector();
    private int spacing;
    private boolean separatorsVisible;
    
    /**
     * Indexed [previous kind][current kind]; only [0][0] is true, so a line is drawn only between
     * two consecutive visible enabled Widgets.
     */
    private static boolean[][] separatorTable = new boolean[3][3];
    
    static {
        separatorTable[0][0] = true;
        separatorTable[0][1] = false;
        separatorTable[0][2] = false;
        separatorTable[1][0] = false;
        separatorTable[1][1] = false;
        separatorTable[1][2] = false;
        separatorTable[2][0] = false;
        separatorTable[2][1] = false;
        separatorTable[2][2] = false;
    }

    public final void paintOverlay(Graphics g, Rect bounds, WidgetFactory ws) {
        if (!separatorsVisible) {
            return;
        }
        int count = childCount;
        if (count == 0) {
            return;
        }

        int color = ws.getColor(-35);
        int x = marginLeft;
        int width = getInnerWidth();
        int halfSpacing = spacing / 2;
        int y = marginTop;

        // Kind 1 before the first item means no line is drawn above it.
        int prevKind = separatorKind(null);

        for (int i = 0; i < count; i++) {
            Widget2 item = getChild(i);
            if (item.hidden) {
                continue;
            }
            int curKind = separatorKind(item);
            boolean draw = separatorTable[prevKind][curKind];
            if (draw) {
                // The line sits halfSpacing + 1 pixels above the item's top: with marginTop 4,
                // spacing 6 and a first item 20 high, the second item's line is at y 30 - 3 - 1 =
                // 26.
                drawLine(g, x, y - halfSpacing - 1, width, color);
            }
            y += item.boundsHeight + spacing;
            prevKind = curKind;
        }
    }

    private static void drawLine(Graphics g, int x, int y, int width,
            int color) {
        g.setColor(color);
        g.drawLine(x, y, x + width, y);
    }

    private static int separatorKind(Widget2 item) {
        // Kinds: 0 is an enabled Widget; 1 is no item, a disabled Widget or another widget; 2 is a
        // DividerItem.
        if (item == null) {
            return 1;
        }
        if (item instanceof DividerItem) {
            return 2;
        }
        if (item instanceof Widget) {
            Widget w = (Widget) item;
            if (w.isEnabled()) {
                return 0;
            }
            return 1;
        }
        return 1;
    }

    public final void onAttach(Widget2 item) {
        // Appends, so the items Vector and the child list get the item at the same index.
        insertItem(item, items.size());
    }

    private void insertItem(Widget2 item, int index) {
        items.insertElementAt(item, index);
        insertChild(item, index);
        attachChild(item);
        requestLayout();
        invalidate();
    }

    public final void onDetach(Widget2 item) {
        int idx = items.indexOf(item);
        if (idx == -1) {
            return;
        }
        removeRange(idx, 1);
    }

    public final void removeRange(int index, int count) {
        // Each pass removes at the same index because the Vector shifts down: removeRange(2, 3)
        // removes what were items 2, 3 and 4. Focus is dropped first if the focused item is among
        // them.
        Widget focus = focusedItem;
        for (int i = 0; i < count; i++) {
            Widget2 item = (Widget2) items.elementAt(index);
            if (item == focus) {
                focusItem((Widget2) null, false);
            }
            detachChild(item);
            items.removeElementAt(index);
            removeChild(item);
        }
        requestLayout();
        invalidate();
    }

    public final void removeAllItems() {
        if (items.size() == 0) {
            return;
        }
        
        int i = items.size() - 1;
        // Children are detached and removed from the end, then the Vector is emptied in one step
        // and focus is cleared unconditionally.
        while (i >= 0) {
            Widget2 item = (Widget2) items.elementAt(i);
            detachChild(item);
            removeChild(item);
            i--;
        }
        
        items.removeAllElements();
        requestLayout();
        invalidate();
        focusItem((Widget2) null, false);
    }

    public final Vector getItems() {
        // Returns the live Vector; changes made through it are not mirrored in the child list.
        return items;
    }

    public final void setSpacing(int gap) {
        if (spacing != gap) {
            spacing = Math.max(gap, 0);
            requestLayout();
            invalidate();
        }
    }

    public final void onLayout() {
        int width = Math.max(boundsWidth - marginLeft - marginRight, 0);
        Size allowed = new Size(width, 0);
        Rect bounds = new Rect();

        int count = items.size();
        int y = marginTop;
        
        for (int i = 0; i < count; i++) {
            Widget2 item = (Widget2) items.elementAt(i);
            if (item.hidden) {
                continue;
            }
            Size size = item.constrainSize(allowed);
            // Items measuring zero in either dimension get no new bounds and take no space.
            if (size.width == 0 || size.height == 0) {
                continue;
            }

            bounds.y = y;
            bounds.x = marginLeft;

            int itemWidth;
            int itemHeight;
            // The list's own size is a minimum for items that do not propagate layout.
            if (this.size != null && !item.propagatesLayout()) {
                itemWidth = Math.max(size.width, this.size.width);
                itemHeight = Math.max(size.height, this.size.height);
            } else {
                itemWidth = size.width;
                itemHeight = size.height;
            }
            bounds.width = itemWidth;
            bounds.height = itemHeight;

            if (bounds.width < allowed.width) {
                // Narrower items are centred: inner width 200 and item width 150 give x =
                // marginLeft + 25.
                bounds.x = marginLeft + (allowed.width - bounds.width) / 2;
            }

            item.setBounds(bounds);
            y += bounds.height;
            // Spacing follows every item except the one at the last index.
            if (i < count - 1) {
                y += spacing;
            }
        }
    }

    public final Size constrainSize(Size bounds) {
        int fallbackHeight = 0;
        if (size != null) {
            fallbackHeight = size.height;
        }
        
        int height;
        // Only a zero requested height is computed; any other height is returned unchanged with
        // the given width.
        if (bounds.height == 0) {
            int count = items.size();
            int width = Math.max(bounds.width - marginLeft - marginRight, 0);
            Size allowed = new Size(width, 0);
            int total = 0;
            
            for (int i = 0; i < count; i++) {
                Widget2 item = (Widget2) items.elementAt(i);
                if (item.hidden) {
                    continue;
                }
                
                Size size = item.constrainSize(allowed);
                int itemHeight;
                if (item.propagatesLayout()) {
                    itemHeight = size.height;
                } else {
                    itemHeight = Math.max(size.height, fallbackHeight);
                }
                total += itemHeight;
                if (i < count - 1) {
                    total += spacing;
                }
            }
            // Example: items 20 and 30 high, spacing 5 and margins 4 and 4 give 20 + 5 + 30 + 8 =
            // 63; with a fallback height of 25 for non-propagating items, the first counts as 25,
            // giving 68.
            total += marginBottom + marginTop;
            height = total;
        } else {
            height = bounds.height;
        }
        return new Size(bounds.width, height);
    }

    public final boolean shouldClip() {
        return false;
    }

    public final void onBegin(UiCommand event) {
        // Count -2 is a step down and -1 a step up; anything else goes to the base class.
        switch (event.count) {
	        case -2: {
	            scrollDown(event);
	            break;
	        }
	        case -1: {
	            scrollUp(event);
	            break;
	        }
	        default: {
	            super.onBegin(event);
        	}
        }
    }

    private void scrollUp(UiCommand event) {
        // One-element array so findPrevious can report that it wrapped.
        boolean[] wrapped = new boolean[1];
        
        ScrollPane pane = findContainer();
        Rect viewport = pane.getViewBounds();
        int height = boundsHeight;
        int paneHeight = viewport.height;
        int viewTop = viewport.y;
        Widget item = focusedItem;
        int targetScroll = 0;
        Widget2 next = findPrevious(item, wrapped);
        
        // Page and centring logic applies only when the list is taller than its viewport;
        // otherwise targetScroll stays 0 unless a wrap sets it.
        if (height > viewport.height) {
            if (next == null) {
                // With no earlier item, scrolls up one full page and leaves focus unchanged.
                Size delta = new Size(0, -paneHeight);
                scrollBy(delta, true);
                return;
            }
            
            if (wrapped[0]) {
                // A wrap is refused while the view is below the top: it pages up instead and keeps
                // focus. At the top, it targets this list's bottom edge.
                if (viewTop > 0) {
                    targetScroll = viewTop - paneHeight;
                    wrapped[0] = false;
                    next = null;
                } else {
                    targetScroll = boundsY + boundsHeight;
                }
            } else {
                // Centres the next item in the viewport. If that jump exceeds a page and the
                // viewport top lies outside the next or current item, it pages up instead, and it
                // also drops the focus move when the viewport top is outside the next item.
                targetScroll = centerOf(next, paneHeight);
                int distance = targetScroll - viewTop;
                if (Math.abs(distance) > paneHeight) {
                    boolean nextVisible = containsY(next, viewTop);
                    boolean focusVisible = containsY(item, viewTop);
                    if (!nextVisible || !focusVisible) {
                        targetScroll = viewTop - paneHeight;
                        if (!nextVisible) {
                            next = null;
                        }
                    }
                }
            }
        }
            
        ListGroup scrollTarget = this;
        if (next != null) {
            if (wrapped[0]) {
            	// After a wrap, the item may belong to another ListGroup, which takes focus and
            	// whose bottom edge becomes the target.
            	scrollTarget = (ListGroup) next.parent;
            	scrollTarget.applyFocus(host.focusedPane, next, 2, false, false);
                targetScroll = scrollTarget.boundsY + scrollTarget.boundsHeight;
            } else {
                applyFocus(host.focusedPane, next, 2, false, false);
            }
        }
            
        ListGroup primaryPane = host.getPrimaryPane();
        // Only the host's primary pane scrolls itself; otherwise the parent handles the same
        // command.
        if (primaryPane == scrollTarget) {
            scrollTarget.scrollTo(new Point(0, targetScroll), true);
        } else {
            parent.onBegin(event);
        }
    }

    private void scrollDown(UiCommand event) {
        // Mirror of scrollUp for the next item: it pages down and wraps to the top.
        boolean[] wrapped = new boolean[1];
        
        ScrollPane pane = findContainer();
        Rect viewport = pane.getViewBounds();
        int height = boundsHeight;
        int paneHeight = viewport.height;
        int viewTop = viewport.y;
        int boundsBottom = boundsY + boundsHeight;
        int targetScroll = 0;
        Widget item = focusedItem;
        Widget2 next = findNext(item, wrapped);
        
        if (height > viewport.height) {
            if (next == null) {
                Size delta = new Size(0, paneHeight);
                scrollBy(delta, true);
                return;
            }
            
            if (wrapped[0]) {
                // A wrap is refused while the viewport bottom is above the list bottom, and it
                // pages down instead: viewTop 100 and paneHeight 200 target 300.
                if (viewport.getBottom() < boundsBottom) {
                    targetScroll = viewTop + paneHeight;
                    wrapped[0] = false;
                    next = null;
                } else {
                    targetScroll = 0;
                }
            } else {
                targetScroll = centerOf(next, paneHeight);
                int distance = targetScroll - viewTop;
                if (Math.abs(distance) > paneHeight) {
                    boolean nextVisible = containsY(next, viewTop);
                    boolean focusVisible = containsY(item, viewTop);
                    if (!nextVisible || !focusVisible) {
                        targetScroll = viewTop + paneHeight;
                        if (!nextVisible) {
                            next = null;
                        }
                    }
                }
            }
        }
            
        ListGroup scrollTarget = this;
        if (next != null) {
            if (wrapped[0]) {
                scrollTarget = (ListGroup) next.parent;
                scrollTarget.applyFocus(host.focusedPane, next, 1, false, false);
                // A wrap scrolls the list that takes focus back to 0.
                targetScroll = 0;
            } else {
                applyFocus(host.focusedPane, next, 1, false, false);
            }
        }
            
        ListGroup primaryPane = host.getPrimaryPane();
        if (primaryPane == scrollTarget) {
            scrollTarget.scrollTo(new Point(0, targetScroll), true);
        } else {
            parent.onBegin(event);
        }
    }

    private static int centerOf(Widget2 item, int viewHeight) {
        int top = item.boundsY;
        int height = item.boundsHeight;
        // Scroll offset that centres the item: top 300, height 40 and view height 200 give 300 +
        // (40 - 200) / 2 = 220.
        int center = top + (height - viewHeight) / 2;
        return center;
    }

    private static boolean containsY(Widget2 item, int y) {
        int top = item.boundsY;
        int bottom = top + item.boundsHeight;
        if (y >= top && y < bottom) {
            return true;
        }
        return false;
    }
}
