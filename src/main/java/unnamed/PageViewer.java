/*
 * Holds a stack of ListPanel pages, shows one at a time and slides between them. Keys, touches,
 * menus, sizing and paint calls go to the current page first. Left and right keys it does not
 * consume, or a horizontal drag past 35 px, move to the previous or next page with wraparound.
 * startTransition records the direction and runs a Scroller across one width over 600 ms, select
 * stores each offset, and paint draws the outgoing and incoming pages side by side at that offset.
 * refresh ends the slide by clearing the direction and, on the UI thread, disabling the page left
 * behind and focusing the new one.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PageViewer implements Selectable, Filter, PlayableSource
{
    public String label;
    public Object tag;
    public int width;
    public int height;
    private int scrollOffset;
    public int backgroundColor = 0xFFFFFF;
    public int borderWidth;
    /**
     * Created on the first transition and reused after that; destroy disposes of it.
     */
    private Scroller slideAnimation = null;
    /**
     * -1 means no page; previousIndex is the page shown before the last switch.
     */
    public int currentIndex = -1;
    private int previousIndex = -1;
    private Stack pages = null;
    public Filter interceptor;
    /**
     * Set when a page is added as active and cleared by onError; while busy, or while any page
     * exists, the plain background is not painted.
     */
    public boolean busy = false;
    private boolean paused;
    private boolean focused;
    public ViewListener repainter = null;
    public Store theme = null;
    /**
     * DIRECTION_PREVIOUS or DIRECTION_NEXT while a slide is drawn, DIRECTION_NONE otherwise; paint
     * uses it to choose between one page and two.
     */
    public int transitionDirection = DIRECTION_NONE;

    private static final int DIRECTION_NONE = 0;
    private static final int DIRECTION_PREVIOUS = 1;
    private static final int DIRECTION_NEXT = 2;
    private static final int SLIDE_DURATION_MS = 600;

    private LayoutContext context;
    /**
     * Horizontal drag gathered over touch events the page does not consume; reset after each page
     * switch.
     */
    private int dragAccumulator = 0;

    public PageViewer(int width, int height, LayoutContext context) {
        this.width = width;
        this.height = height;
        this.context = context;
        backgroundColor = UiTheme.getDefaultColor();
        reset();
    }

    /**
     * Releases every page and the animation, then starts over with an empty stack so the viewer
     * can be reused.
     */
    public final void destroy() {
        for (int i = 0; i < pages.size(); i++) {
            getPage(i).release();
        }
        if (slideAnimation != null) {
            slideAnimation.dispose();
            slideAnimation = null;
        }
        reset();
    }

    private void reset() {
        pages = new Stack();
        currentIndex = -1;
        previousIndex = -1;
        busy = false;
        // A border width of 1 suppresses the top line in paintBackground and is passed to each
        // added page as its initial focus.
        borderWidth = 1;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final String getLabel() {
        return label;
    }

    public final Object getTag() {
        return tag;
    }

    /**
     * The "id" parameter of the url the page was opened with, or null when it has none.
     */
    public final PageDescriptor getDescriptor() {
        String id;
        if (label == null || (id = FileTypes.getParam(label, "id")) == null) {
            return null;
        }
        return new PageDescriptor(id);
    }

    /**
     * Only a PlaylistBuilder page supplies a payload; any other page, or no page, gives null.
     */
    public final byte[] getPayload() {
        byte[] payload = null;
        ListPanel currentPage = getCurrentPage();
        if (currentPage instanceof PlaylistBuilder) {
            PlaylistBuilder itemList = (PlaylistBuilder)currentPage;
            if (itemList != null) {
                payload = itemList.getData();
            }
        }
        return payload;
    }

    public final void setPageActive(boolean active) {
        ListPanel currentPage = getCurrentPage();
        if (currentPage != null) {
            currentPage.onShow(active);
        }
    }

    public final void setPageSelected(boolean selected) {
        ListPanel currentPage = getCurrentPage();
        if (currentPage != null) {
            currentPage.onHide(selected);
        }
    }

    public final void setPaused(boolean paused) {
        // Only a change has any effect; while busy, the current page's enabled flag is set to the
        // paused value.
        if (paused != this.paused) {
            ListPanel currentPage = getCurrentPage();
            if (currentPage != null && busy) {
                currentPage.setEnabled(paused);
            }
            this.paused = paused;
        }
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Needs two or more pages; index 0 wraps to the last, e.g. with 3 pages 0 goes to 2.
     */
    private void showPrevious() {
        if (pages.size() > 1) {
            previousIndex = currentIndex;
            if (currentIndex > 0 && pages.size() > 0) {
                currentIndex--;
            } else if (currentIndex == 0) {
                currentIndex = pages.size() - 1;
            }
            // While paused, the incoming page is enabled again before it slides in.
            if (paused) {
                getCurrentPage().setEnabled(true);
            }
            startTransition(DIRECTION_PREVIOUS);
        }
    }

    private void showNext() {
        if (pages.size() > 1) {
            previousIndex = currentIndex;
            // Wraps to the first page, e.g. with 3 pages index 2 goes to 0.
            currentIndex = (currentIndex + 1) % pages.size();
            if (paused) {
                getCurrentPage().setEnabled(true);
            }
            startTransition(DIRECTION_NEXT);
        }
    }

    public final void handleKey(int keyCode, int action) {
        boolean contains = false;
        ListPanel currentPage = getCurrentPage();
        if (currentPage != null) {
            // The page gets the key first; only keys it does not consume change pages.
            contains = currentPage.handleKey(keyCode, action);
        }
        if (!contains) {
            if (TextUtils.isLeftKey(action, keyCode)) {
                showPrevious();
                return;
            }
            if (TextUtils.isRightKey(action, keyCode)) {
                showNext();
            }
        }
    }

    public final void handleRelease(int keyCode, int action) {
        ListPanel currentPage = getCurrentPage();
        if (currentPage != null) {
            currentPage.handleItemKey(keyCode, action);
        }
    }

    public final void paintOverlay(Graphics graphics, Object overlayItem) {
        ListPanel currentPage = getCurrentPage();
        if (currentPage != null) {
            currentPage.paintItem(graphics, overlayItem);
        }
    }

    public final void paint(Graphics graphics) {
        // During a slide the two pages are drawn one width apart, shifted by offset - width, and
        // the three translations add up to zero so the graphics origin is restored.
        int offset = scrollOffset;
        if (transitionDirection == DIRECTION_PREVIOUS) {
            ListPanel currentPage = getCurrentPage();
            ListPanel previousPage;
            // Moving back, the page left behind is the one after the current page, wrapping to 0;
            // offset runs from 0 to width, so the current page enters from the left.
            if (currentIndex + 1 <= pages.size() - 1) {
                previousPage = getPage(currentIndex + 1);
            } else {
                previousPage = getPage(0);
            }
            if (currentPage != null && previousPage != null) {
                graphics.translate(offset - width, 0);
                currentPage.paint(graphics);
                graphics.translate(width, 0);
                previousPage.paint(graphics);
                graphics.translate(0 - offset, 0);
            }
        } else if (transitionDirection == DIRECTION_NEXT) {
            ListPanel currentPage = getCurrentPage();
            ListPanel page;
            // Moving forward, the page left behind is the one before the current page, wrapping to
            // the last; offset runs from width to 0, so the current page enters from the right.
            if (currentIndex - 1 >= 0) {
                page = getPage(currentIndex - 1);
            } else {
                page = getPage(pages.size() - 1);
            }
            if (page != null && currentPage != null) {
                graphics.translate(offset - width, 0);
                page.paint(graphics);
                graphics.translate(width, 0);
                currentPage.paint(graphics);
                graphics.translate(0 - offset, 0);
            }
        } else {
            ListPanel currentPage = getCurrentPage();
            if (currentPage != null) {
                currentPage.paint(graphics);
            }
        }
        // The background fills only an empty, idle viewer.
        if (busy || pages.size() != 0) {
            return;
        }
        paintBackground(graphics);
    }

    public final ListPanel getCurrentPage() {
        if (currentIndex == -1) {
            return null;
        }
        return getPage(currentIndex);
    }

    private void paintBackground(Graphics graphics) {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, width, height);
        if (borderWidth > 1) {
            graphics.setColor(UiTheme.getColor(1));
            graphics.drawLine(0, 0, width, 0);
        }
    }

    /**
     * Each page is wired to this viewer's theme, colour, parent and repainter and sized to the
     * viewer. An active page becomes current at once and marks the viewer busy; that path calls
     * repainter, so repainter must be set first.
     */
    public final void addPage(ListPanel page, boolean isActive) {
        page.setNavigator(theme);
        page.setInitialFocus(borderWidth);
        page.setBackgroundColor(backgroundColor);
        page.setEdgeHandler(this);
        page.setParent(context);
        pages.addElement(page);
        page.setModel(repainter);
        page.setSize(width, height, false);
        if (isActive) {
            previousIndex = currentIndex;
            currentIndex = pages.size() - 1;
            busy = true;
            repainter.requestRepaint();
        }
    }

    public final void onError(Exception error) {
        if (error != null) {
            busy = false;
        }
    }

    /**
     * Out-of-range indices, including -1, give null instead of throwing.
     */
    private ListPanel getPage(int index) {
        ListPanel page = null;
        if (isValidIndex(index)) {
            page = (ListPanel)pages.elementAt(index);
        }
        return page;
    }

    private boolean isValidIndex(int index) {
        if (index > -1 && pages.size() > index) {
            return true;
        }
        return false;
    }

    private void startTransition(int direction) {
        // The page being left loses focus before the new slide begins.
        if (isValidIndex(previousIndex)) {
            getPage(previousIndex).setFocused(false);
        }
        transitionDirection = direction;
        // Stops any slide still running before the new one starts.
        cancelTransition();
        int endOffset = 0;
        int startOffset;
        // Going back slides the offset from 0 to width, going forward from width to 0, over
        // SLIDE_DURATION_MS.
        if (direction == DIRECTION_PREVIOUS) {
            startOffset = 0;
            endOffset = width;
        } else {
            startOffset = width;
        }
        scrollOffset = startOffset;
        if (slideAnimation == null) {
            slideAnimation = new Scroller(this, repainter);
        }
        slideAnimation.scrollTo(startOffset, endOffset, SLIDE_DURATION_MS, false);
    }

    private boolean cancelTransition() {
        // Reports true whenever a Scroller exists, whether or not it was moving.
        boolean wasRunning = false;
        if (slideAnimation != null) {
            slideAnimation.stop();
            wasRunning = true;
        }
        return wasRunning;
    }

    /**
     * Takes each new offset and asks for a repaint, so paint draws the slide at that position.
     */
    public final void select(int offset) {
        scrollOffset = offset;
        if (repainter != null) {
            repainter.requestRepaint();
        }
    }

    /**
     * transitionDirection is cleared at once, so the next paint shows only the current page. The
     * focus hand-over runs later on the UI thread and is skipped when there is no repainter or no
     * valid previous page.
     */
    public final void refresh() {
        final PageViewer pageViewer = this;
        if (repainter != null && isValidIndex(previousIndex)) {
            repainter.runOnUiThread(new Runnable() {
                public final void run() {
                    pageViewer.getPage(pageViewer.previousIndex).setEnabled(false);
                    pageViewer.getCurrentPage().setFocused(true);
                    if (pageViewer.repainter != null) {
                        pageViewer.repainter.requestRepaint();
                    }
                }
            });
        }
        transitionDirection = DIRECTION_NONE;
    }

    public final boolean accept(Object item, boolean flag) {
        if (interceptor != null) {
            // The interceptor is passed this viewer rather than the item argument; with no
            // interceptor nothing is accepted.
            return interceptor.accept(this, flag);
        }
        return false;
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
        ListPanel currentPage = getCurrentPage();
        // The page's highlight is changed only when it differs from the new focus.
        if (currentPage != null && currentPage.isHighlightEnabled() != focused) {
            currentPage.setHighlightEnabled(focused);
        }
    }

    public final boolean isFocused() {
        return focused;
    }

    /**
     * True with no page; a PlaylistBuilder page reports its paused flag, and any other page gives
     * false.
     */
    public final boolean isFinished() {
        ListPanel currentPage = getCurrentPage();
        if (currentPage == null) {
            return true;
        }
        if (currentPage instanceof PlaylistBuilder) {
            PlaylistBuilder itemList = (PlaylistBuilder)currentPage;
            return itemList.paused;
        }
        return false;
    }

    public final int measure(MotionTracker tracker) {
        ListPanel currentPage = getCurrentPage();
        if (currentPage == null) {
            return -1;
        }
        // Touch types 0, 1 and 6 go straight to the page, and its result is returned.
        int type = tracker.spare;
        if (type == 0 || type == 1 || type == 6) {
            return currentPage.handleTouch(tracker);
        }
        int result = currentPage.handleTouch(tracker);
        if (result == 1) {
            return 1;
        }
        // Accumulated horizontal drag switches pages once it passes the threshold
        if (slideAnimation == null || !slideAnimation.running) {
            // The threshold is checked before the new movement is added, so the switch happens on
            // the event after it is crossed: e.g. -20 then -20 reach -40, and the third event
            // shows the next page. Leftward drags go forward and rightward drags go back; nothing
            // accumulates while a slide is running.
            if (Math.abs(dragAccumulator) > 35) {
                if (dragAccumulator < 0) {
                    showNext();
                } else {
                    showPrevious();
                }
                dragAccumulator = 0;
            } else {
                dragAccumulator += tracker.getTotalX();
            }
        }
        // totalX is reset after each such event, and the event is reported as handled with 1.
        tracker.totalX = 0;
        return 1;
    }

    public final void setPageOn(boolean active) {
        ListPanel currentPage = getCurrentPage();
        if (currentPage != null) {
            currentPage.setFocused(active);
        }
    }

    public final void showMenu(MenuBase menu, boolean includeExtras) {
        ListPanel currentPage = getCurrentPage();
        if (currentPage == null) {
            return;
        }
        Vector items = currentPage.getItems();
        if (items == null) {
            return;
        }
        int exclusion = -1;
        if (!includeExtras) {
            // addItemsExcept is given 14 when extras are excluded and -1 otherwise.
            exclusion = 14;
        }
        menu.addItemsExcept(items, exclusion);
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    public final boolean hasMenu() {
        ListPanel currentPage = getCurrentPage();
        if (currentPage != null) {
            return currentPage.hasOverlay();
        }
        return false;
    }

    public final void layoutPage(boolean forceLayout) {
        ListPanel currentPage = getCurrentPage();
        if (currentPage != null) {
            currentPage.setSize(width, height, forceLayout);
        }
    }

    /**
     * Passes the command to the page's resize and returns its result; false with no page.
     */
    public final boolean handleCommand(int command) {
        ListPanel currentPage = getCurrentPage();
        if (currentPage != null) {
            return currentPage.resize(command);
        }
        return false;
    }

    /**
     * For a PlaylistBuilder page this is its size; otherwise 0.
     */
    public final int getPlaybackPosition() {
        ListPanel currentPage = getCurrentPage();
        if (currentPage instanceof PlaylistBuilder) {
            PlaylistBuilder tab = (PlaylistBuilder)currentPage;
            return tab.size();
        }
        return 0;
    }
}
