/*
 * Shows one page at a time from an ordered list of pages, with a title row, an "i/n" counter drawn
 * at the top right, and left and right arrow buttons once a second page is added. Pages live both
 * in children3 and in an inner pane, and currentIndex picks the page that is shown; action,
 * target, payload, tag, messages and child lists are all forwarded to that page. Arrow buttons and
 * commands call slideBy, which starts a timed animation whose ticks move two pages and whose end
 * event commits pendingIndex. Touch input runs onLayout(Point), then onDrag (through updateDrag),
 * then onRelease, which snaps the pages back into place with a second animation. flags8 holds the
 * bits these paths share: 2 title and counter visible, 4 counter text stale, 8 arrows attached,
 * 0x10 and 0x20 drag state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A horizontal navigation group. Contains a number of panels, only one of them visible at any given time.
 * Includes a title label. May contain left/right buttons for arrowing between panels.
 * 
 */
public final class SlidingPanel extends Widget {
    /**
     * Fixed paddings for the two arrow buttons; they mirror each other, with the larger value on
     * opposite sides.
     */
    private static final Padding leftArrowMargin = new Padding(2, 2, 2, 4);
    private static final Padding rightArrowMargin = new Padding(2, 4, 2, 2);
    /**
     * Inner pane that holds every page as a child; the pages are positioned inside it at local
     * coordinates.
     */
    private ScrollPane2 group;
    private TextLabel titleLabel;
    private LabelList titleModel;
    private String counterText;
    private Font counterFont;
    private Rect counterBounds;
    private ArrowButton leftArrow;
    private ArrowButton rightArrow;
    /**
     * Ordered pages; currentIndex, pendingIndex and dragStartIndex all index into this vector.
     */
    private Vector children3;
    /**
     * -1 while there are no pages; becomes 0 when the first page is added and is reset to -1 by
     * removeAllPages.
     */
    private int currentIndex;
    /**
     * Target page of an arrow or command slide; it is copied into currentIndex only when animation
     * -5 ends.
     */
    private int pendingIndex;
    /**
     * Horizontal drag distance accumulated since the gesture began; onDrag adds each step to it.
     */
    private int dragOffset;
    private byte flags8;
    /**
     * Non-null only while a button slide (id -5) runs, so slideBy and startSlide refuse to start a
     * second one.
     */
    private RangeAnimator slideAnimation;
    /**
     * Pair moved on each animation tick: animFrom follows the tick value and animTo is kept one
     * page width away, on the side given by animDirection.
     */
    private Widget animFrom;
    private Widget animTo;
    private int animDirection;
    /**
     * Press tolerance area for the current gesture; it is null outside a gesture, so onDrag relies
     * on onLayout(Point) having run first.
     */
    private Rect dragBounds;
    private int dragStartIndex;
    /**
     * Half the content width; updateDrag switches pages once less than this much of the starting
     * page remains visible.
     */
    private int dragThreshold;
    private int pageWidth;

    public SlidingPanel(Rect bounds) {
        super(bounds);

        setPadding(getDefaultStyle().createOverlay(-4));

        children3 = new Vector();
        group = new ScrollPane2(null);
        group.setInputIgnored(true);
        addChild(group);

        titleModel = new LabelList(1);
        titleLabel = new TextLabel(null);
        titleLabel.setFont(getDefaultStyle().getFont(-1));
        titleLabel.setColor(resolveDefault(0));
        titleLabel.setTruncationMode(1);
        addChild(titleLabel);

        counterFont = getDefaultStyle().getFont(-2);

        leftArrow = new ArrowButton(null, 2);
        leftArrow.setAction("com.altarel.mozart.slide.left");
        leftArrow.setActionTarget(this);
        leftArrow.setRepeatMode(1);
        leftArrow.setVisible(true);
        leftArrow.setDelay(250L);
        leftArrow.setPadding(leftArrowMargin);
        leftArrow.setEventFlags(8, 8);

        rightArrow = new ArrowButton(null, 2);
        rightArrow.setAction("com.altarel.mozart.slide.right");
        rightArrow.setActionTarget(this);
        rightArrow.setRepeatMode(1);
        rightArrow.setVisible(true);
        rightArrow.setDelay(250L);
        rightArrow.setPadding(rightArrowMargin);
        rightArrow.setEventFlags(8, 8);

        // Sets bit 2, so the counter is measured and painted by default.
        flags8 |= 2;

        // -1 marks the empty state, which getCurrentChild maps to null.
        currentIndex = -1;
        pendingIndex = -1;
    }

    public final boolean handleMessage(String message, int payload) {
        int index;

        // A result other than -1 from StringUtil.indexOfOpt, checked against the current title
        // text, consumes the message here; otherwise it goes to the visible page.
        if ((index = StringUtil.indexOfOpt(message, titleModel.getString(stateFlags, true), payload)) != -1) {
            return true;
        }

        Widget child;

        if ((child = getCurrentChild()) != null) {
            return child.handleMessage(message, payload);
        }

        return false;
    }

    /**
     * onStateChanged stores its state in the title label's truncation mode, so reading it back
     * yields the last state given to the panel; new pages and pages that finish sliding in receive
     * it.
     */
    private int getTitleStyle() {
        return titleLabel.truncationMode;
    }

    public final void onStateChanged(int state) {
        Widget child = getCurrentChild();

        titleLabel.setTruncationMode(state);

        if (child != null) {
            child.onStateChanged(state);
        }

        // State 9 moves focus to the title label, but only once the panel is attached to a root.
        if (state == 9 && root != null) {
            root.requestFocusItem(titleLabel);
        }
    }

    /**
     * Only the visible page's children are exposed; with no pages the result is null.
     */
    public final Vector getChildren() {
        Widget child;

        if ((child = getCurrentChild()) != null) {
            return child.getChildren();
        }

        return null;
    }

    /**
     * Each page starts hidden and ignoring input, and copies the panel's fixed and enabled flags
     * and its current state.
     */
    public final void addPage(Widget page) {
        children3.addElement(page);
        group.addChild(page);

        page.setInputIgnored(true);
        page.setHidden(true);
        page.setFixed(isFixed());
        page.setEnabled(isEnabled());
        page.onStateChanged(getTitleStyle());

        // The page count changed, so the counter text must be rebuilt before the next paint.
        flags8 |= 4;

        if (children3.size() == 1) {
            currentIndex = 0;
            // currentIndex is already 0, so setTag forwards to this page, which sets the page's
            // tag from its own payload.
            setTag(page.getPayload());
            page.setHidden(false);
            requestLayout();
            invalidate();
        }
        else {
            // A second or later page attaches the arrows. If no layout is pending, onLayout will
            // not run, so the page gets its bounds right away.
            setArrowsVisible(true);

            if (!needsLayout()) {
                page.setBounds(localContentBounds(stateFlags));
            }
        }
    }

    /**
     * Pages are detached from the inner pane and unhidden. The arrows are removed and the index
     * returns to -1, so the counter next reads "0/0".
     */
    public final void removeAllPages() {
        for (int i = 0; i < children3.size(); i++) {
            Widget2 page = (Widget) children3.elementAt(i);

            group.removeChild(page);
            page.setHidden(false);
        }

        children3.removeAllElements();
        setArrowsVisible(false);

        currentIndex = -1;
        flags8 |= 4;
    }

    /**
     * Bit 2 governs only the counter's size and painting; the title label is laid out either way.
     */
    private boolean isTitleVisible() {
        if ((flags8 & 2) != 0) {
            return true;
        }

        return false;
    }

    public final void setTitleVisible(boolean isVisible) {
        if (isVisible != isTitleVisible()) {
            if (isVisible) {
                flags8 |= 2;
            }
            else {
                // -3 is every bit except 2, so only the title bit is cleared.
                flags8 &= -3;
            }

            requestLayout();
            invalidate();
        }
    }

    private boolean areArrowsShown() {
        if ((flags8 & 8) != 0) {
            return true;
        }

        return false;
    }

    /**
     * The arrows are added and removed as real children, not just hidden. Bit 8 records whether
     * they are attached, so neither is added twice.
     */
    private void setArrowsVisible(boolean isVisible) {
        if (isVisible != areArrowsShown()) {
            if (isVisible) {
                flags8 |= 8;
                addChild(leftArrow);
                addChild(rightArrow);
            }
            else {
                // -9 clears only bit 8.
                flags8 &= -9;
                removeChild(leftArrow);
                removeChild(rightArrow);
            }

            requestLayout();
            invalidate();
        }
    }

    public final void setTitle(String title) {
        applyTitle(title, 0);
    }

    /**
     * The title is stored in slot styleState of the title model. The label is refreshed only for a
     * non-empty title, so an empty title leaves the old text showing.
     */
    private void applyTitle(String title, int styleState) {
        titleModel.setString(title, styleState);

        if (StringUtil.isNotEmpty(title)) {
            titleLabel.setString(titleModel.getString(stateFlags, true));
        }

        requestLayout();
        invalidate();
    }

    public final void setTitleFont(Font font) {
        titleLabel.setFont(font);

        requestLayout();
        invalidate();
    }

    public final void setCounterFont(Font font) {
        // An identical font skips the relayout.
        if (font != counterFont) {
            counterFont = font;
            requestLayout();
            invalidate();
        }
    }

    public final void setLeftArrowImage(ImageHolder arrowImage, int logicalSize) {
        leftArrow.setSlotImage(arrowImage, logicalSize);

        requestLayout();
        invalidate();
    }

    public final void setRightArrowImage(ImageHolder arrowImage, int logicalSize) {
        rightArrow.setSlotImage(arrowImage, logicalSize);

        requestLayout();
        invalidate();
    }

    public final int getValue() {
        return currentIndex;
    }

    /**
     * Width 0 asks for the natural width: the larger of the title plus counter width and the
     * current page width, plus the left arrow; then at least the left arrow plus the first page's
     * natural width; then the right arrow, and the margins if the sum is non-zero. A non-zero
     * width is kept as given.
     */
    public final Size constrainSize(Size size) {
        Size constrained = new Size(0, 0);
        Size emptySize = new Size(0, 0);
        Widget2 currentPage;
        Size childSize = (currentPage = getCurrentChild()) != null ? currentPage.constrainSize(size) : emptySize;
        // The arrows are measured at their natural size by passing constrained while it is still 0
        // by 0.
        Size leftArrowSize = areArrowsShown() ? leftArrow.constrainSize(constrained) : emptySize;
        Size rightArrowSize = areArrowsShown() ? rightArrow.constrainSize(constrained) : emptySize;

        if (size.width == 0) {
            int titleWidth = titleModel.getMaxWidth(titleLabel.font);

            if (isTitleVisible()) {
                int count = children3.size();
                // The counter is measured as "n/n" for n pages. For 12 pages that is "12/12",
                // which has as many digits as any "i/12" the counter shows.
                titleWidth += counterFont.stringWidth(new StringBuffer().append(count).append("/").append(count).toString());
            }

            constrained.width = Math.max(titleWidth, childSize.width);
            constrained.width += leftArrowSize.width;

            if (children3.size() > 0) {
                constrained.width = Math.max(constrained.width, leftArrowSize.width + ((Widget) children3.elementAt(0)).constrainSize(emptySize).width);
            }

            constrained.width += rightArrowSize.width;

            if (constrained.width > 0) {
                constrained.width += marginLeft;
                constrained.width += marginRight;
            }

        }
        else {
            constrained.width = size.width;
        }

        // Height is the title row plus the taller of the current page and the tallest page, and at
        // least each arrow's height. For example, a title row of 14, a current page of 30 and a
        // tallest page of 50 give max(44, 64) = 64 before margins.
        int titleHeight = 0;

        if (titleLabel != null) {
            titleHeight = titleModel.getRowHeight(titleLabel.font);
        }

        if (isTitleVisible()) {
            titleHeight = Math.max(titleHeight, counterFont.getHeight());
        }

        int maxChildHeight = 0;

        for (int i = children3.size() - 1; i >= 0; i--) {
            Widget child = (Widget) children3.elementAt(i);
            maxChildHeight = Math.max(maxChildHeight, child.constrainSize(size).height);
        }

        constrained.height += titleHeight;
        constrained.height += childSize.height;
        constrained.height = Math.max(constrained.height, leftArrowSize.height);
        constrained.height = Math.max(constrained.height, titleHeight + maxChildHeight);
        constrained.height = Math.max(constrained.height, rightArrowSize.height);

        if (constrained.height > 0) {
            constrained.height += marginTop;
            constrained.height += marginBottom;
        }

        // A positive height limit caps the result; 0 leaves the height unbounded.
        if (size.height > 0 && constrained.height > size.height) {
            constrained.height = size.height;
        }

        return constrained;
    }

    /**
     * The title goes at the top left and the counter at the top right, with the arrows below the
     * title row at each edge. The pane fills the space left over, and every page gets the same
     * pane-local bounds, so hidden pages are already sized for a slide.
     */
    public final void onLayout() {
        short flags = stateFlags;

        titleLabel.setBounds(titleBounds(flags));

        if (isTitleVisible()) {
            counterBounds = counterBoundsOf();
        }

        if (areArrowsShown()) {
            leftArrow.setBounds(leftArrowBounds(flags));
            rightArrow.setBounds(rightArrowBounds(flags));
        }

        group.setBounds(contentBounds(flags));

        Rect bounds = localContentBounds(flags);

        for (int i = children3.size() - 1; i >= 0; i--) {
            Widget child = (Widget) children3.elementAt(i);
            child.setBounds(bounds);
        }

    }

    private Rect titleBounds(int state) {
        Rect bounds = new Rect();

        bounds.x = marginLeft;
        bounds.y = marginTop;
        bounds.width = titleModel.getItemWidth(state, titleLabel.font);
        bounds.height = titleModel.getItemHeight(state, titleLabel.font);

        return bounds;
    }

    /**
     * The counter is measured with the same "n/n" text as constrainSize and right-aligned against
     * the right margin on the title row.
     */
    private Rect counterBoundsOf() {
        Rect bounds = new Rect();
        int count = children3.size();

        bounds.width = counterFont.stringWidth(new StringBuffer().append(count).append("/").append(count).toString());
        bounds.height = counterFont.getHeight();
        bounds.x = boundsWidth - marginRight - bounds.width;
        bounds.y = marginTop;

        return bounds;
    }

    /**
     * Each arrow runs from below the taller of the title row and the counter down to the bottom
     * margin; the height is clamped at 0 when the panel is too short.
     */
    private Rect leftArrowBounds(int state) {
        Rect bounds = new Rect();
        Size size = leftArrow.constrainSize(new Size());
        int titleHeight = titleModel.getItemHeight(state, titleLabel.font);
        int counterHeight = isTitleVisible() ? counterFont.getHeight() : 0;

        bounds.x = marginLeft;
        bounds.y = marginTop + Math.max(titleHeight, counterHeight);
        bounds.width = size.width;
        bounds.height = Math.max(boundsHeight - bounds.y - marginBottom, 0);

        return bounds;
    }

    private Rect rightArrowBounds(int state) {
        Rect bounds = new Rect();
        Size size = rightArrow.constrainSize(new Size());
        int titleHeight = titleModel.getItemHeight(state, titleLabel.font);
        int counterHeight = isTitleVisible() ? counterFont.getHeight() : 0;

        bounds.x = boundsWidth - marginRight - size.width;
        bounds.y = marginTop + Math.max(titleHeight, counterHeight);
        bounds.width = size.width;
        bounds.height = Math.max(boundsHeight - bounds.y - marginBottom, 0);

        return bounds;
    }

    /**
     * With arrows shown, the content sits between them with a 4-pixel gap on the right. Example:
     * width 200, side margins 4, arrows 16 wide gives x = 20, right arrow x = 180, width = 180 -
     * 20 - 4 = 156.
     */
    private Rect contentBounds(int index) {
        Rect contentBounds = new Rect();
        int titleHeight = titleModel.getItemHeight(index, titleLabel.font);
        int counterHeight = isTitleVisible() ? counterFont.getHeight() : 0;

        if (areArrowsShown()) {
            Rect leftBounds = leftArrowBounds(index);
            Rect rightBounds = rightArrowBounds(index);

            contentBounds.x = leftBounds.getRight();
            contentBounds.width = Math.max(rightBounds.x - leftBounds.getRight() - 4, 0);
        }
        else {
            contentBounds.x = marginLeft;
            contentBounds.width = getInnerWidth();
        }

        contentBounds.y = marginTop + Math.max(titleHeight, counterHeight);
        contentBounds.height = Math.max(boundsHeight - contentBounds.y - marginBottom, 0);

        return contentBounds;
    }

    /**
     * Pages are children of the pane, so the same rectangle is moved to the pane's origin.
     */
    private Rect localContentBounds(int index) {
        Rect bounds = contentBounds(index);

        bounds.x = 0;
        bounds.y = 0;
        return bounds;
    }

    /**
     * Rebuilds the text only when bit 4 is set, then clears it (-5 clears only bit 4). For
     * currentIndex 2 with 5 pages the text is "3/5".
     */
    private void updateCounterText() {
        if ((flags8 & 4) != 0) {
            flags8 &= -5;

            StringBuffer buffer;

            (buffer = new StringBuffer()).append(currentIndex + 1);
            buffer.append('/');
            buffer.append(children3.size());
            counterText = buffer.toString();
        }
    }

    /**
     * Any value other than -1 is assumed to be a valid index into children3.
     */
    private Widget getCurrentChild() {
        if (currentIndex != -1) {
            return (Widget) children3.elementAt(currentIndex);
        }

        return null;
    }

    public final void markPendingShow() {
        Widget2 child;

        if ((child = getCurrentChild()) != null) {
            child.markPendingShow();
        }
    }

    /**
     * Clears every page, not just the current one, because updateDrag marks neighbouring pages as
     * well.
     */
    public final void clearPendingShow() {
        for (int i = 0; i < children3.size(); i++) {
            ((Widget) children3.elementAt(i)).clearPendingShow();
        }
    }

    public final void onRootAttached() {
        super.onRootAttached();
        titleLabel.setColor(resolveDefault(0));
    }

    /**
     * Only the arrow buttons take the overlay painter.
     */
    public final void onContentChanged(OverlayPainter content) {
        leftArrow.setContent(content);
        rightArrow.setContent(content);
    }

    /**
     * Here index also carries bits: 0x200 disables and 0x100 fixes. flags bit 2 applies the
     * enabled bit, and bit 1 applies the fixed bit. For example, index 0x300 with flags 3 disables
     * both arrows and every page and makes every page fixed.
     */
    public final void setChildAt(int index, int flags) {
        super.setChildAt(index, flags);
        titleLabel.setString(titleModel.getString(index, true));
        titleLabel.setColor(resolveDefault(0));

        if ((flags & 2) != 0) {
            boolean isEnabled = (index & 0x200) == 0;

            leftArrow.setEnabled(isEnabled);
            rightArrow.setEnabled(isEnabled);

            for (int i = children3.size() - 1; i >= 0; i--) {
                Widget child = (Widget) children3.elementAt(i);
                child.setEnabled(isEnabled);
            }
        }

        if ((flags & 1) != 0) {
            boolean isFixed = (index & 0x100) != 0;

            titleLabel.setColor(resolveDefault(0));

            for (int i = children3.size() - 1; i >= 0; i--) {
                Widget child = (Widget) children3.elementAt(i);
                child.setFixed(isFixed);
            }
        }

    }

    /**
     * This accessor and the following five use the current page when there is one and fall back to
     * the panel's own value only when it is empty, so these properties follow whichever page is
     * shown.
     */
    public final String getAction() {
        Widget child;

        if ((child = getCurrentChild()) != null) {
            return child.getAction();
        }
        else {
            return super.getAction();
        }
    }

    public final void setAction(String action) {
        Widget child;

        if ((child = getCurrentChild()) != null) {
            child.setAction(action);
        }
        else {
            super.setAction(action);
        }
    }

    public final CommandHandler getActionTarget() {
        Widget child;

        if ((child = getCurrentChild()) != null) {
            return child.getActionTarget();
        }
        else {
            return super.getActionTarget();
        }
    }

    public final void setActionTarget(CommandHandler target) {
        Widget child;

        if ((child = getCurrentChild()) != null) {
            child.setActionTarget(target);
        }
        else {
            super.setActionTarget(target);
        }
    }

    public final Object getPayload() {
        Widget child;

        if ((child = getCurrentChild()) != null) {
            return child.getPayload();
        }
        else {
            return super.getPayload();
        }
    }

    public final void setTag(Object tag) {
        Widget child;

        if ((child = getCurrentChild()) != null) {
            child.setTag(tag);
        }
        else {
            super.setTag(tag);
        }
    }

    /**
     * Command count -4 means right and -3 means left. The matching arrow stays pressed and fixed
     * while the slide starts, and onEnd releases it.
     */
    public final void onBegin(UiCommand cmd) {
        switch (cmd.count) {
            case -4:
                rightArrow.setState(1);
                rightArrow.setFixed(true);
                slideBy(1);
                break;
            case -3:
                leftArrow.setState(1);
                leftArrow.setFixed(true);
                slideBy(-1);
                break;
            default:
                super.onBegin(cmd);
                break;
        }

    }

    public final void onEnd(UiCommand cmd) {
        switch (cmd.count) {
            case -4:
                rightArrow.setState(0);

                rightArrow.setFixed(false);
                break;
            case -3:
                leftArrow.setState(0);

                leftArrow.setFixed(false);
                break;
            default:
                super.onEnd(cmd);
                break;
        }

    }

    /**
     * The actions are compared by reference against the literals given to the arrows in the
     * constructor. The select action is reported as handled even when there is no page to
     * activate.
     */
    public final boolean handleCommand(String action, MenuItem2 command) {
        if ("com.altarel.mozart.slide.left" == action) {
            slideBy(-1);
            return true;
        }

        if ("com.altarel.mozart.slide.right" == action) {
            slideBy(1);
            return true;
        }

        if ("com.altarel.mobile.ui.select" == action) {
            Widget child;

            if ((child = getCurrentChild()) != null) {
                child.activate();
            }

            return true;
        }

        return false;
    }

    /**
     * Maps any index onto the page range. With 5 pages, -1 gives -1 % 5 = -1, plus 5 = 4, and 7
     * gives 2. With no pages the result is 0.
     */
    private int wrapIndex(int index) {
        int count;

        if ((count = children3.size()) == 0) {
            return 0;
        }

        if (index >= 0 && index < count) {
            return index;
        }

        int wrapped;

        if ((wrapped = index % count) < 0) {
            wrapped += count;
        }

        return wrapped;
    }

    /**
     * Builds the 350 ms snap-back animation used after a drag, with easing mode 3.
     */
    private RangeAnimator createSlide(int animId, int from, int to) {
        RangeAnimator animator;

        (animator = new RangeAnimator(this, animId, from, to)).setEasing(3);
        animator.setDuration(350L);
        return animator;
    }

    /**
     * Runs after a drag. If the current page is off its origin, it animates that page's x back to
     * 0 and moves its neighbour alongside. Example: page width 200 and a drag of -150 leave the
     * original page at -150 and the next page at 50; updateDrag has already made the next page
     * current, so startX is 50, animTo is the original page, and that page moves from -150 to
     * -200. When startX is 0 nothing animates.
     */
    private boolean startSlideAnimation() {
        if (getCurrentChild() == null) {
            return false;
        }

        int startX;

        if ((startX = getCurrentChild().boundsX) != 0) {
            animFrom = getCurrentChild();

            if (startX < 0) {
                int target = wrapIndex(currentIndex + 1);
                animTo = (Widget) children3.elementAt(target);
                animDirection = -1;
            }
            else {
                int target = wrapIndex(currentIndex - 1);
                animTo = (Widget) children3.elementAt(target);
                animDirection = 1;
            }

            RangeAnimator anim = createSlide(-6, startX, 0);

            FrameTimer.getInstance().addTask(anim);
            return true;
        }

        return false;
    }

    private void hideAllPages() {
        for (int i = children3.size() - 1; i >= 0; i--) {
            Widget child = (Widget) children3.elementAt(i);

            child.setHidden(true);
        }

    }

    /**
     * With fewer than two pages a drag moves nothing. Dragging left brings in the next page at
     * delta + pageWidth, and dragging right or not at all brings in the previous page at delta -
     * pageWidth.
     */
    private void updateDrag(int delta) {
        int count;

        if ((count = children3.size()) <= 1) {
            return;
        }

        hideAllPages();

        int target;
        Widget2 current;
        Widget2 next;

        if (delta < 0) {
            target = wrapIndex(dragStartIndex + 1);
            current = (Widget) children3.elementAt(dragStartIndex);
            next = (Widget) children3.elementAt(target);
            current.setLocation(delta, 0);
            next.setLocation(delta + pageWidth, 0);
            current.setHidden(false);
            next.setHidden(false);
            next.markPendingShow();
        }
        else {
            target = wrapIndex(dragStartIndex - 1);
            current = (Widget) children3.elementAt(dragStartIndex);
            next = (Widget) children3.elementAt(target);
            current.setLocation(delta, 0);
            next.setLocation(delta - pageWidth, 0);
            current.setHidden(false);
            next.setHidden(false);
            next.markPendingShow();
        }

        // Measures how much of the starting page is still inside the content width. Example: page
        // width 200 and delta -150 leave 0..50 visible, so 50 < 100 switches currentIndex to the
        // neighbour.
        int startX = current.boundsX;
        int endX = startX + pageWidth;
        int clampedStart = Math.max(0, Math.min(startX, pageWidth));
        int clampedEnd = Math.max(0, Math.min(endX, pageWidth));
        int visibleWidth = clampedEnd - clampedStart;

        if (visibleWidth < dragThreshold) {
            currentIndex = target;
        }
        else {
            currentIndex = dragStartIndex;
        }

        dragOffset = delta;
        flags8 |= 4;

        invalidate();
    }

    /**
     * Ignored while a button slide runs. The target wraps at the ends, so with 3 pages, index 2
     * and offset 1 gives 3, which becomes 0. The incoming page is placed one current-page width
     * off to the side it comes from.
     */
    private void slideBy(int offset) {
        if (children3.size() <= 1 || offset == 0 || slideAnimation != null) {
            return;
        }

        pendingIndex = currentIndex + offset;

        if (pendingIndex < 0) {
            pendingIndex = children3.size() - 1;
        }

        if (pendingIndex >= children3.size()) {
            pendingIndex = 0;
        }

        Widget current = (Widget) children3.elementAt(currentIndex);
        Widget next = (Widget) children3.elementAt(pendingIndex);
        int width = current.boundsWidth;
        int startPos;
        int direction;

        if (offset > 0) {
            next.setLocation(width, 0);
            startPos = width;
            direction = 1;
        }
        else {
            next.setLocation(-width, 0);
            startPos = -width;
            direction = -1;
        }

        next.setHidden(false);
        startSlide(current, next, startPos, 0, direction);
    }

    /**
     * Start a slide animation between two pages.
     * 
     * @param from the page being replaced
     * @param to the page sliding in
     * @param fromPos starting position of the incoming page
     * @param toPos ending position of the incoming page
     * @param dir slide direction (1 = right, -1 = left)
     */
    private void startSlide(Widget from, Widget to, int fromPos, int toPos, int dir) {
        // animFrom receives the incoming page and animTo the outgoing one, so ticks move the
        // incoming page from fromPos to toPos. For dir 1 the outgoing page sits at pos - width and
        // ends at -width.
        if (slideAnimation == null) {
            animFrom = to;
            animTo = from;
            animDirection = dir;
            slideAnimation = new RangeAnimator(this, -5, fromPos, toPos);
            slideAnimation.setDuration(400L);
            slideAnimation.setEasing(3);
            FrameTimer.getInstance().addTask(slideAnimation);
        }
    }

    public final void onEventData(Tween anim, Object data) {
        int index;

        // values[0] holds the current position. Both animation ids share this path because each
        // sets up the same three fields.
        if ((index = anim.index) == -5 || index == -6) {
            int[] values = (int[]) data;
            int pos = values[0];

            animFrom.setLocation(pos, 0);
            animTo.setLocation(pos - animDirection * animTo.boundsWidth, 0);
            group.invalidate();
        }
        else {
            super.onEventData(anim, data);
        }

    }

    /**
     * Both ends hide the page that leaves and clear the animation fields. Only -5 commits
     * pendingIndex, and it does so whether or not the animation ended.
     */
    public final void onEventFlag(Tween anim, boolean ended) {
        switch (anim.index) {
            case -6:
                animTo.setHidden(true);
                slideAnimation = null;
                animFrom = null;
                animTo = null;
                animDirection = 0;

                flags8 |= 4;
                invalidate();
                break;
            case -5:
                animTo.setHidden(true);

                if (ended) {
                    animFrom.markPendingShow();
                    animFrom.onStateChanged(getTitleStyle());
                }

                slideAnimation = null;
                animFrom = null;
                animTo = null;
                animDirection = 0;
                currentIndex = pendingIndex;
                pendingIndex = -1;
                flags8 |= 4;
                invalidate();
                break;
            default:
                super.onEventFlag(anim, ended);
                break;
        }
    }

    /**
     * Removes any queued task with id -5 for this widget from the frame timer.
     */
    private void registerForAnimation() {
        FrameTimer.getInstance().removeTask(this, -5);
    }

    public final void onShown() {
        registerForAnimation();
    }

    /**
     * counterBounds comes from onLayout, so a layout must happen before a paint while bit 2 is
     * set.
     */
    public final void onPaint(Graphics g, Rect clip, WidgetFactory widgetFactory) {
        if ((flags8 & 2) != 0) {
            updateCounterText();

            int state = getStateCode(widgetFactory);

            g.setColor(state);
            TextDrawer.drawText(counterText, counterBounds.x, counterBounds.y, counterBounds.width, g, counterFont, 2, 1);
        }
    }

    /**
     * Starts a touch gesture. It clears drag bits 0x10 and 0x20 (-49 clears both), builds the
     * tolerance area from the press point and UiCommand.getVolumeLevel(), and records the page
     * width, the half-width threshold and the starting page.
     */
    public final void onLayout(Point point) {
        int volumeLevel = UiCommand.getVolumeLevel();

        flags8 &= -49;
        dragBounds = new Rect(point, volumeLevel);

        Rect contentBounds = localContentBounds(stateFlags);

        pageWidth = contentBounds.width;
        dragThreshold = contentBounds.width / 2;
        dragOffset = 0;
        dragStartIndex = currentIndex;
    }

    /**
     * cmd.left is this step's horizontal movement, added to the running offset. The first exit
     * from the tolerance area sets 0x10 and locks the container if the exit is sideways. Bit 0x20
     * still locks on a later sideways exit, after an exit that was only vertical.
     */
    public final void onDrag(UiCommand cmd, Point point, boolean isPressed) {
        int dragDelta = cmd.left;

        if ((flags8 & 0x10) == 0 && !dragBounds.contains(point)) {
            flags8 |= 0x10;

            if (point.x < dragBounds.x || point.x > dragBounds.getRight()) {
                findContainer().setLocked(true);
            }
        }

        if ((flags8 & 0x20) == 0 && (point.x < dragBounds.x || point.x > dragBounds.getRight())) {
            flags8 |= 0x20;
            findContainer().setLocked(true);
        }

        updateDrag(dragOffset + dragDelta);
    }

    /**
     * A tap activates the panel only while no drag has begun and the point lies inside the content
     * area.
     */
    public final void onPress(UiCommand cmd, Point point, boolean isPressed) {
        Rect bounds;

        if ((flags8 & 0x10) == 0 && (bounds = contentBounds(stateFlags)).contains(point)) {
            activate();
        }
    }

    /**
     * The drag bits must be read before they are cleared. Release always unlocks the container,
     * but it snaps the pages only when the gesture became a drag.
     */
    public final void onRelease(UiCommand cmd, Point point, boolean isPressed, boolean didExceedThreshold) {
        boolean wasDragging = (flags8 & 0x10) != 0;

        dragBounds = null;
        flags8 &= -49;
        findContainer().setLocked(false);

        if (wasDragging) {
            onDragEnd();
        }
    }

    private void onDragEnd() {
        startSlideAnimation();
    }
}
