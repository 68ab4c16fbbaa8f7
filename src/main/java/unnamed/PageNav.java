/*
 * Shows a wrapping horizontal strip of item images with a title, a "k/n" counter, the selected
 * item's text and two arrow buttons, and moves through the items on arrow actions, key commands,
 * taps, drags and flings. addItem appends items, and ensureLayout lazily turns their image sizes
 * into per-slot pixel geometry; releaseLayout throws that geometry away when items or spacing
 * change. One int, position, is a free pixel offset that wrapPosition folds onto the strip and
 * findSlot turns into the selected index, so the selection, counter, item label and painting all
 * derive from it. Scrolls run RangeAnimator tasks on the FrameTimer whose callbacks feed
 * setPosition, and a finished scroll is followed by an eased snap that centres the selected slot
 * and then preloads nearby images.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PageNav extends Widget {
    private TextLabel titleLabel;
    private LabelList titleList;

    private String pageText;
    private Rect pageTextBounds;
    private Font pageFont;

    /**
     * OptionMenu entries in insertion order; once ensureLayout has run, element i owns slot i of
     * the strip and its ticker is images[i].
     */
    private Vector items;
    private TextLabel itemLabel;

    /**
     * Unbounded pixel offset along the strip that drags and animations may push past either end; 0
     * centres slot 0 because wrapPosition adds centerOffset before folding.
     */
    private int position;
    /**
     * The running scroll Tween as reported to onEvent; scrollSlots reads its start and end values
     * to stack requests, and onEventFlag clears it when a scroll or snap ends.
     */
    private Tween animation;

    /**
     * images and the short arrays below are parallel per-slot tables built by ensureLayout and
     * nulled together by releaseLayout; slotStarts has one extra entry holding the end of the last
     * slot.
     */
    private ImageHolder[] images;
    private short[] slotStarts;
    private short[] imageHalfWidths;
    private short[] centers;
    private short[] leftHalf;
    private short[] rightHalf;
    private short[] yOffsets;
    private short[] slotWidths;
    /**
     * Period of the wrap, summed from slotWidths with += in ensureLayout, so it only starts from
     * zero because releaseLayout resets it.
     */
    private short totalWidth;
    private short maxHeight;
    /**
     * leftHalf of slot 0, added by wrapPosition so that position 0 lands on the centre of the
     * first slot rather than its left edge.
     */
    private int centerOffset;

    private short spacing;
    private byte flags;

    private ArrowButton leftArrow;
    private ArrowButton rightArrow;

    private static final Padding leftArrowPadding = new Padding(2, 2, 2, 4);
    private static final Padding rightArrowPadding = new Padding(2, 4, 2, 2);

    /**
     * Touch progress: idle after onTouchDown, listening once onPress runs, dragging once a drag
     * leaves pressRect; onRelease picks tap or fling from it.
     */
    private byte pressState;
    private Rect pressRect;

    private static final int STATE_IDLE = 0;
    private static final int STATE_LISTENING = 1;
    private static final int STATE_DRAGGING = 2;

    private static final int FLAG_ITEM_DIRTY = 0x1;
    private static final int FLAG_SHOW_COUNTER = 0x2;
    private static final int FLAG_ANIMATING = 0x4;
    private static final int FLAG_HAS_ITEM_TEXT = 0x8;
    private static final int FLAG_DRAWN = 0x10;
    private static final int FLAG_IGNORE_RELEASE_SELECTION = 0x20;

    private static final int ANIM_SCROLL = -2;
    private static final int ANIM_SNAP = -3;
    
    private static final String ACTION_SCROLL_LEFT = "com.altarel.mobile.ui.coverflow.left";
    private static final String ACTION_SCROLL_RIGHT = "com.altarel.mobile.ui.coverflow.right";

    /**
     * Static, so every instance shares these six side images, one per drawIcon category; drawIcon
     * replaces an entry only with a larger one.
     */
    private static ImageHolder[] iconCache = new ImageHolder[6];

    /**
     * Both arrows start hidden and target this widget with the scroll actions, so their presses
     * come back through handleCommand; titleList keeps the title text and titleLabel shows the
     * string for the current state.
     */
    public PageNav(Rect bounds) {
        super(bounds);

        items = new Vector();

        flags |= FLAG_SHOW_COUNTER;

        pageFont = Widget2.getDefaultStyle().getFont(-1);
        
        setPadding(Widget2.getDefaultStyle().createOverlay(-4));
        
        images = new ImageHolder[0];

        leftArrow = new ArrowButton(null, 2);
        leftArrow.setHidden(true);
        leftArrow.setVisible(true);
        leftArrow.setRepeatMode(1);
        leftArrow.setRepeatDelay(250L);
        leftArrow.setAction(ACTION_SCROLL_LEFT);
        leftArrow.setActionTarget(this);
        leftArrow.setPadding(leftArrowPadding);
        leftArrow.setMinimumSize(8, 8);

        this.addChild(leftArrow);

        rightArrow = new ArrowButton(null, 2);
        rightArrow.setHidden(true);
        rightArrow.setVisible(true);
        rightArrow.setRepeatMode(1);
        rightArrow.setRepeatDelay(250L);
        rightArrow.setAction(ACTION_SCROLL_RIGHT);
        rightArrow.setActionTarget(this);
        rightArrow.setPadding(rightArrowPadding);
        rightArrow.setMinimumSize(8, 8);

        this.addChild(rightArrow);

        titleLabel = new TextLabel(null);
        titleLabel.setColor(resolveDefault(0));
        titleLabel.setTruncationMode(1);
        
        this.addChild(titleLabel);
        
        titleList = new LabelList(1);
        
        itemLabel = new TextLabel(null);
        itemLabel.setColor(resolveDefault(1));
        itemLabel.setAlignMode(2);
        itemLabel.setTruncationMode(1);

        this.addChild(itemLabel);
    }

    /**
     * Returns true when StringUtil.indexOfOpt finds action in the title text for the current state
     * flags, otherwise tries the selected item's title; false when there is no selection or no
     * item.
     */
    public final boolean handleMessage(String action, int hashCode) {
        // test the widget's title text
        if (StringUtil.indexOfOpt(action, titleList.getString(stateFlags, true), hashCode) != -1) {
            return true;
        }

        // test the currently selected page's text
        int slotSelected = this.getSelectedIndex();

        if (slotSelected == -1 || items.size() <= 0) {
            return false;
        }

        OptionMenu item = (OptionMenu) items.elementAt(slotSelected);
        
        if (StringUtil.indexOfOpt(action, item.title, hashCode) != -1) {
            return true;
        }

        return false;
    }

    private boolean isShowCounter() {
        return (flags & FLAG_SHOW_COUNTER) != 0;
    }

    public final void setShowCounter(boolean show) {
        byte oldFlags = flags;
        // Builds the new flag byte first so the XOR below can tell whether the counter bit really
        // changed; an unchanged value skips relayout and repaint.
        byte newFlags = (byte)(show ? oldFlags | FLAG_SHOW_COUNTER : oldFlags & ~FLAG_SHOW_COUNTER);

        if ((oldFlags ^ newFlags) != 0) {
            flags = newFlags;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Appends an item and invalidates the strip geometry; the new image takes part only after
     * ensureLayout rebuilds the tables on the next layout, measure or paint.
     */
    public final void addItem(OptionMenu item) {
        items.addElement(item);

        if (StringUtil.isNotEmpty(item.title)) {
            flags |= FLAG_HAS_ITEM_TEXT;

            // Arrows become visible only while the widget is showing; otherwise setChildAt decides
            // visibility from the state bits later.
            if (isShowing()) {
                leftArrow.setHidden(false);
                rightArrow.setHidden(false);
            }
        }

        flags |= FLAG_ITEM_DIRTY;

        // The first item fills the item label directly, since position is not moved here and
        // setPosition would return early for an unchanged offset.
        if (items.size() == 1) {
            itemLabel.setString(item.title);
        }

        // releaseLayout must run before requestLayout so constrainSize measures the rebuilt strip
        // including the new item.
        releaseLayout();
        requestLayout();
        invalidate();
    }

    public final void clearItems() {
        items.removeAllElements();

        flags &= ~FLAG_HAS_ITEM_TEXT;
        flags |= FLAG_ITEM_DIRTY;

        leftArrow.setHidden(true);
        rightArrow.setHidden(true);

        releaseLayout();
        requestLayout();
        invalidate();
    }

    public final int getValue() {
        return getSelectedIndex();
    }

    public final void markPendingShow() {
        preloadAround();
    }

    /**
     * Starts image loads in order of importance: the selected image, then each slot to the left
     * whose right edge is still inside the strip, then each slot to the right, walking with the
     * same arithmetic as paintSlots.
     */
    private void preloadAround() {
        ImageHolder[] images = ensureLayout();

        if (images.length == 0) {
            return;
        }

        Rect r = getStripBounds();
        int centerX = r.x + r.width / 2;
        int wrappedPos = wrapPosition(position);
        int slotSelected = getSelectedIndex();
        // Offset of the selected slot's centre from the strip centre; with centers[sel] 52 and
        // wrapped position 45 it is 7, so the image sits 7 pixels right of the middle.
        int testRemovePos = centers[slotSelected] - wrappedPos;
        ImageHolder image;

        // from most important to least important
        
        // first we load the current image
        image = images[slotSelected];
        image.startLoad();

        // then we load all the images to the left
        int x = testRemovePos - leftHalf[slotSelected];
        // x tracks the centre of the slot being visited relative to the strip centre; stepping
        // left subtracts this slot's leftHalf and the neighbour's rightHalf, the exact distance
        // between the two centres.
        int offscreen = wrapIndex(slotSelected - 1);

        x -= rightHalf[offscreen];

        while (true) {
            // Stops once the visited slot's right edge is at or left of the strip's left side; on
            // a short strip the walk wraps and may visit a slot more than once.
            if (x + rightHalf[offscreen] <= -centerX) {
                break;
            }

            image = images[offscreen];
            image.startLoad();
            x -= leftHalf[offscreen];

            offscreen = wrapIndex(offscreen - 1);
            x -= rightHalf[offscreen];
        }

        // then we load all the images to the right
        x = testRemovePos + rightHalf[slotSelected];
        offscreen = wrapIndex(slotSelected + 1);

        x += leftHalf[offscreen];

        while (true) {
            // Mirror of the left walk: stops when the visited slot's left edge reaches the strip's
            // right half-width.
            if (x - leftHalf[offscreen] >= centerX) {
                break;
            }

            image = images[offscreen];
            image.startLoad();
            x += rightHalf[offscreen];
            offscreen = wrapIndex(offscreen + 1);
            x += leftHalf[offscreen];
        }
    }

    /**
     * Cancels every pending image load, undoing what preloadAround started.
     */
    public final void clearPendingShow() {
        ImageHolder images[] = ensureLayout();

        for (int i = 0; i < images.length; ++i) {
            images[i].cancelLoad();
        }
    }

    public final void setSpacing(int spacingP) {
        if (spacing != spacingP) {
            // Clamped into 0..0x7fff so it fits the short field and the slot width sums in
            // ensureLayout.
            spacing = (short) Math.max(Math.min(spacingP, 0x7fff), 0);
            releaseLayout();
            requestLayout();
            invalidate();
        }
    }

    /**
     * The payload lives on the selected OptionMenu, so switching the selection switches what this
     * returns; with no items it is null.
     */
    public final Object getPayload() {
        int index = getSelectedIndex();

        if (index == -1 || items.size() <= 0) {
            return null;
        }

        OptionMenu currentItem = (OptionMenu) items.elementAt(index);
        return currentItem.payload;
    }

    public final void setTag(Object object) {
        int index = getSelectedIndex();

        // subsume the parent's payload functionality
        if (index != -1 && items.size() > 0) {
            // Stores the tag on the selected item, so getPayload returns it only while that item
            // stays selected; with no items it falls back to the widget's own tag.
            OptionMenu currentItem = (OptionMenu) items.elementAt(index);
            currentItem.payload = object;
        } else {
            super.setTag(object);
        }
    }

    public final void setTitle(String title) {
        setTitleText(title, 0);
    }

    /**
     * titleList keeps the text with its style bits, and the label is refreshed with the slot for
     * the current stateFlags; setChildAt refreshes it again when the state changes.
     */
    private void setTitleText(String newText, int styleBits) {
        titleList.setString(newText, styleBits);
        String titleString = (String)titleList.getSlot(stateFlags, true);
        titleLabel.setString(titleString);
        
        requestLayout();
        invalidate();
    }

    public final void setTitleFont(Font font) {
        titleLabel.setFont(font);
        requestLayout();
        invalidate();
    }

    private String getCounterText() {
        updateCounterText();
        return pageText;
    }

    public final void setPageFont(Font font) {
        if (font != pageFont) {
            pageFont = font;
            requestLayout();
            invalidate();
        }
    }

    public final void setItemFont(Font font) {
        itemLabel.setFont(font);
        requestLayout();
        invalidate();
    }

    public final void setTruncationMode(int newState) {
        titleLabel.setTruncationMode(newState);
        itemLabel.setTruncationMode(newState);

        // for mode 9 the focus manager gets the title label, or else the item label
        if (newState == 9) {
            if (this.root != null) {
                if (!this.root.requestFocusItem(titleLabel)) {
                    this.root.requestFocusItem(itemLabel);
                }
            }
        }
    }

    public final void setLeftArrowImage(ImageHolder image, int softWidth) {
        leftArrow.setImage(image, softWidth);
        requestLayout();
        invalidate();
    }

    public final void setRightArrowImage(ImageHolder image, int softWidth) {
        rightArrow.setImage(image, softWidth);
        requestLayout();
        invalidate();
    }

    /**
     * Folds an offset into 0..totalWidth-1 after adding centerOffset; with totalWidth 120,
     * centerOffset 20 and pos -50, -30 % 120 is -30, giving 90. An empty strip yields 0.
     */
    private int wrapPosition(int pos) {
        if (totalWidth == 0) {
            return 0;
        }

        pos += centerOffset;

        if (pos < 0 || pos >= totalWidth) {
            pos = pos % totalWidth;

            if (pos < 0) {
                pos = totalWidth + pos;
            }
        }

        return pos;
    }

    /**
     * Ring index over images; with 5 images, -1 becomes 4 and 7 becomes 2; no images gives 0.
     */
    private int wrapIndex(int i) {
        if (images.length == 0) {
            return 0;
        }

        if (i < 0 || i >= images.length) {
            i = i % images.length;

            if (i < 0) {
                i = i + images.length;
            }
        }

        return i;
    }

    /**
     * Finds the slot whose [slotStarts[i], slotStarts[i+1]) range contains the wrapped offset;
     * with starts 0, 35, 75, 115 a wrapped 40 gives slot 1.
     */
    private int findSlot(int position) {
        ImageHolder[] images = ensureLayout();

        position = wrapPosition(position);

        if (totalWidth == 0) {
            return 0;
        }

        for (int i = 0; i < images.length; i++) {
            short start = slotStarts[i];
            short end = slotStarts[i + 1];

            if (position >= start && position < end) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Converts a tap to a strip offset measured from the widget's horizontal middle: with
     * boundsWidth 240, tap x 180 and position 0 it looks up offset 60; taps outside the strip give
     * -1.
     */
    private int hitTestSlot(Point clicked) {
        Rect r = getStripBounds();

        if (!r.contains(clicked)) {
            return -1;
        } else {
            return findSlot(position + (clicked.x - boundsWidth / 2));
        }
    }

    /**
     * Every drag and animation frame comes through here, so the item label and counter follow the
     * selection; the early return skips work for repeated offsets.
     */
    private void setPosition(int pos) {
        if (position == pos) {
            return;
        }

        this.position = pos;

        int slot = findSlot(position);
        OptionMenu item = (OptionMenu) items.elementAt(slot);
        itemLabel.setString(item.title);
        flags |= FLAG_ITEM_DIRTY;

        invalidate();

    }

    private int getSelectedIndex() {
        return findSlot(position);
    }

    /**
     * Picks the shorter way round the ring: with 10 images, selection 1 and index 9, diff 8
     * exceeds 5 and becomes -2, scrolling two slots left; an exact half, such as 3 of 6, keeps its
     * sign.
     */
    private void setSelectedIndex(int index, boolean animate) {
        ImageHolder[] images = ensureLayout();

        int slotSelected = getSelectedIndex();
        int diff = index - slotSelected;

        if (Math.abs(diff) > images.length / 2) {
            if (diff < 0) {
                diff += images.length;
            } else {
                diff -= images.length;
            }
        }

        scrollSlots(diff, animate);
    }

    /**
     * Scrolls by whole slots from the current selection; a single image or a zero offset does
     * nothing.
     */
    private void scrollSlots(int offset, boolean animate) {
        ImageHolder[] images = ensureLayout();

        if (images.length <= 1) {
            return;
        }

        if (offset == 0) {
            return;
        }

        int targetPos;
        int targetStart;
        int slotSelected = getSelectedIndex();

        // determine the delta distance using the actual image widths
        int delta = 0; // distance in pixels;

        // delta sums centre-to-centre distances; with halves 17/18 for the selected slot and 20/20
        // for the next, offset +1 gives 18 + 20 = 38 pixels.
        if (offset < 0) {
            for (int i = 0; i > offset; --i) {
                int offscreen = wrapIndex(slotSelected + i);
                int nextSlot = wrapIndex(slotSelected + i - 1);

                delta -= leftHalf[offscreen];
                delta -= rightHalf[nextSlot];

            }
        } else {
            for (int i = 0; i < offset; ++i) {
                int offscreen = wrapIndex(slotSelected + i);
                int nextSlot = wrapIndex(slotSelected + i + 1);

                delta += rightHalf[offscreen];
                delta += leftHalf[nextSlot];

            }
        }

        // we allow a scroll request to stack up even if an animation is in progress
        if (animation != null) {
            // With a scroll running, the new animation starts at that animation's end value and
            // ends at its start value plus delta, so repeated arrow presses add up.
            targetPos = ((int[]) animation.getEndValue())[0];
            targetStart = ((int[]) animation.getStartValue())[0] + delta;
        } else {
            targetStart = position + delta;
            targetPos = position;
        }

        FrameTimer timer = FrameTimer.getInstance();

        timer.removeTasksOf(this);
        
        // Unanimated scrolls jump straight to the target; animated ones go through onEventData
        // frames and, on completion, onEventFlag's snap.
        if (animate) {
            RangeAnimator animation = createAnimation(ANIM_SCROLL, targetPos, targetStart);

            if (animation != null) {
                timer.addTask(animation);
            }
        } else {
            setPosition(targetStart);
        }
    }

    /**
     * Eases position by testRemovePos so the wrapped offset hits the selected slot's centre:
     * centre 52, wrapped 45 moves position +7 over 350 ms. Returns false when already centred,
     * which ends the scroll-then-snap chain.
     */
    private boolean animateToCenter() {
        int wrappedPos = wrapPosition(position);
        int slotSelected = getSelectedIndex();
        int testRemovePos = centers[slotSelected] - wrappedPos;
        int startValue = position + testRemovePos;

        if (position != startValue) {
            RangeAnimator animation = createEasedAnimation(ANIM_SNAP, position, startValue);

            FrameTimer timer = FrameTimer.getInstance();
            timer.addTask(animation);
            return true;
        }

        return false;
    }

    /**
     * The three factories differ only in easing mode and duration: 250 ms for slot scrolls, 400 ms
     * for drag flings, 350 ms for the centring snap.
     */
    private RangeAnimator createAnimation(int category, int start, int end) {
        RangeAnimator a = new RangeAnimator(this, category, start, end);

        a.setEasing(1);
        a.setDuration(250L);

        return a;
    }

    private RangeAnimator createSlowAnimation(int category, int start, int end) {
        RangeAnimator a = new RangeAnimator(this, category, start, end);

        a.setEasing(1);
        a.setDuration(400L);

        return a;
    }

    private RangeAnimator createEasedAnimation(int category, int start, int end) {
        RangeAnimator a = new RangeAnimator(this, category, start, end);

        a.setEasing(3);
        a.setDuration(350L);

        return a;
    }

    /**
     * Only scroll animations are recorded and mark the strip as animating, which hides the
     * selection frame; snaps leave both as they were.
     */
    public final void onEvent(Tween animation) {
        if (animation.index == ANIM_SCROLL) {
            this.animation = animation;
            flags |= FLAG_ANIMATING;
        } else {
            super.onEvent(animation);
        }
    }

    /**
     * A completed scroll or snap first tries a centring snap and keeps the animating state while
     * it runs; when nothing is left to centre, or the animation did not complete, the state is
     * cleared, and only completion triggers preloading.
     */
    public final void onEventFlag(Tween emitter, boolean complete) {
        int eventCategory = emitter.index;

        if (eventCategory == ANIM_SCROLL || eventCategory == ANIM_SNAP) {
            // on completion, snap to the center of the selected slot first
            if (complete && animateToCenter()) {
                return;
            }

            flags &= ~FLAG_ANIMATING;
            animation = null;

            // only preload if the animation completed
            if (complete) {
                preloadAround();
            }

            invalidate();

            return;
        }

        super.onEventFlag(emitter, complete);
    }

    public final void onEventData(Tween emitter, Object values) {
        int eventCategory = emitter.index;

        if (eventCategory == ANIM_SCROLL || eventCategory == ANIM_SNAP) {
            // Animation frames carry the new offset in element 0 of an int array.
            setPosition(((int[])values)[0]);
        } else {
            super.onEventData(emitter, values);
        }
    }

    /**
     * pageTextBounds is only set here, so onPaint depends on a layout having run before the
     * counter is drawn.
     */
    public final void onLayout() {
        titleLabel.setBounds(getTitleBounds());
        pageTextBounds = getCounterBounds();
        itemLabel.setBounds(getItemLabelBounds());
        leftArrow.setBounds(getLeftArrowBounds());
        rightArrow.setBounds(getRightArrowBounds());
    }

    public final void onRootAttached() {
        super.onRootAttached();

        titleLabel.setColor(resolveDefault(0));
        itemLabel.setColor(resolveDefault(1));
    }

    /**
     * Mask bit 2 makes state bit 0x200 disable both arrows; mask bit 1 shows both arrows only
     * while state bit 0x100 is set.
     */
    public final void setChildAt(int newState, int updateMask) {
        super.setChildAt(newState, updateMask);

        titleLabel.setString(titleList.getString(newState, true));
        titleLabel.setColor(resolveDefault(0));
        itemLabel.setColor(resolveDefault(1));

        if ((updateMask & 2) != 0) {
            if ((newState & 0x200) != 0) {
                leftArrow.setEnabled(false);
                rightArrow.setEnabled(false);
            } else {
                leftArrow.setEnabled(true);
                rightArrow.setEnabled(true);
            }
        }

        if ((updateMask & 1) != 0) {
            boolean focused = (newState & 0x100) != 0;

            leftArrow.setHidden(!focused);
            rightArrow.setHidden(!focused);
        }
    }

    /**
     * Builds the strip geometry once and caches it until releaseLayout clears images. Each slot is
     * its image width plus spacing, split into halves with the odd pixel on the right: width 31
     * and spacing 4 give a slot of 35, leftHalf 17 and rightHalf 18. The constructor's empty array
     * counts as a built layout, so nothing is rebuilt until an item or spacing change calls releaseLayout.
     */
    private ImageHolder[] ensureLayout() {
        if (images != null) {
            return images;
        }

        int size = items.size();

        images = new ImageHolder[size];

        slotStarts = new short[size + 1];
        centers = new short[size];
        leftHalf = new short[size];
        rightHalf = new short[size];
        slotWidths = new short[size];
        imageHalfWidths = new short[size];
        yOffsets = new short[size];

        // determine the width of each image
        for (int i = 0; i < size; ++i) {
            OptionMenu item = (OptionMenu) items.elementAt(i);
            ImageHolder image = item.ticker;
            int width = image.getWidth();
            int height = image.getHeight();

            images[i] = image;
            images[i].listener = this;

            slotWidths[i] = (short)(width + spacing);
            leftHalf[i] = (short)(slotWidths[i] / 2);
            rightHalf[i] = leftHalf[i];

            if (slotWidths[i] % 2 != 0) {
                ++rightHalf[i];
            }

            // += relies on releaseLayout having zeroed totalWidth and maxHeight before a rebuild.
            totalWidth += slotWidths[i];
            maxHeight = (short) Math.max(maxHeight, height);
            imageHalfWidths[i] = (short)(width / 2);
        }

        centerOffset = size > 0 ? leftHalf[0] : 0;

        // determine the vertical offset of each image

        for (int i = 0; i < size; ++i) {
            // Runs as a second pass because each vertical offset needs the final maxHeight; height
            // 40 in a strip of 48 gives an offset of 4, centring the image.
            OptionMenu item = (OptionMenu) items.elementAt(i);
            ImageHolder image = item.ticker;
            int height = image.getHeight();

            yOffsets[i] = (short)((maxHeight - height) / 2);
        }

        short slotStart = 0;
        short center = size > 0 ? leftHalf[0] : 0;

        // Slot widths 35 (17/18) and 40 (20/20) give starts 0 and 35 with an end of 75, and
        // centres 17 and 17 + 18 + 20 = 55, which equals each start plus its leftHalf.
        for (int i = 0; i < size; ++i) {
            slotStarts[i] = slotStart;
            centers[i] = center;

            slotStart += slotWidths[i];

            if (i < size - 1) {
                center += rightHalf[i]; 
                center += leftHalf[i + 1];
            }
        }

        slotStarts[size] = slotStart;

        return images;
    }

    /**
     * Detaches this widget as listener and cancels loads on the old images before dropping the
     * tables; a null images array is what makes ensureLayout rebuild.
     */
    private void releaseLayout() {
        if (images == null) {
            return;
        }

        for (int i = 0; i < images.length; ++i) {
            images[i].listener = null;
            images[i].cancelLoad();
        }

        images = null;
        slotStarts = null;
        centers = null;
        leftHalf = null;
        rightHalf = null;
        imageHalfWidths = null;
        yOffsets = null;
        slotWidths = null;
        totalWidth = 0;
        maxHeight = 0;
    }

    /**
     * Stacks title row, 6-pixel gap, image strip, item label and another 6-pixel gap, the same
     * order getStripBounds and getItemLabelBounds use.
     */
    public final Size constrainSize(Size maxSize) {

        Size s = new Size(0, 0);

        ensureLayout();

        // layout of the title
        if (maxSize.width == 0) {
            // A zero width means measure the preferred width: title width plus a 6-pixel gap (only
            // when the title has width) plus the current counter text, against the strip width
            // totalWidth - 2.
            int w = titleList.getMaxWidth(titleLabel.font);

            if (this.isShowCounter()) {
                if (w > 0) {
                    w += 6;
                }

                w += pageFont.stringWidth(getCounterText());
            }

            int images = -1 + totalWidth;
            s.width = Math.max(w, images - 1);

            if (s.width > 0) {
                s.width += marginLeft;
                s.width += marginRight;
            }
        } else {
            s.width = maxSize.width;
        }

        int h = titleList.getRowHeight(titleLabel.font);

        if (this.isShowCounter()) {
            h = Math.max(h, pageFont.getHeight());
        }

        // Title row 14, counter font 16, strip 40, item label 12 and margins 4 + 4 give 16 + 6 +
        // 40 + 12 + 6 + 8 = 88.
        s.height += h;
        s.height += 6;

        // height of the image strip
        s.height += maxHeight;

        // layout of the item label
        int itemLabelHeight = 0;

        // The item label adds height only once some item had a non-empty title.
        if ((flags & FLAG_HAS_ITEM_TEXT) != 0) {
            Size preferredSize = new Size();
            Size sl = itemLabel.constrainSize(preferredSize);

            itemLabelHeight = sl.height;
        }

        s.height += itemLabelHeight;
        s.height += 6;
        
        if (s.height > 0) {
            s.height += marginTop;
            s.height += marginBottom;
        }

        // A positive maximum caps the height; the strip is then clipped rather than rescaled.
        if (maxSize.height > 0 && s.height > maxSize.height) {
            s.height = maxSize.height;
        }

        return s;
    }

    /**
     * Returns an empty rect when the title text has no width. Otherwise the title ends 6 pixels
     * before the counter, or at the right padding when the counter is hidden or has no width.
     */
    private Rect getTitleBounds() {

        Rect r = new Rect();
        int titleW;
        int labelW = this.boundsWidth;

        if ((titleW = titleList.getMaxWidth(titleLabel.font)) == 0) {
            return r;
        }

        Rect counterR = getCounterBounds();

        r.x = marginLeft;
        r.y = marginTop;
        r.width = labelW - r.x;

        if (isShowCounter() && counterR.width > 0) {
            r.width -= labelW - counterR.x;
            r.width -= 6;
        } else {
            r.width -= marginRight;
        }

        if (r.width < 0) {
            r.width = 0;
        }

        r.height = titleList.getRowHeight(titleLabel.font);

        return r;
    }

    /**
     * Measures "n/n" for the item count n, such as "12/12", so the box depends only on the count
     * and does not resize as the selection moves; it sits at the right padding and top padding.
     */
    private Rect getCounterBounds() {
        Rect counterR = new Rect();

        int i = items.size();
        String s = new StringBuffer().append(i).append("/").append(i)
                .toString();
        int w = pageFont.stringWidth(s);

        int x = boundsWidth - marginRight - w;
        int y = marginTop;

        counterR.x = x;
        counterR.y = y;
        counterR.width = w;
        counterR.height = pageFont.getHeight();

        return counterR;
    }

    /**
     * The item label spans the inner width less 2 pixels on each side and sits on the bottom
     * padding at its own preferred height.
     */
    private Rect getItemLabelBounds() {
        Rect r = new Rect();
        int h = (itemLabel.constrainSize(new Size())).height;

        r.x = marginLeft + 2;
        r.y = boundsHeight - marginBottom - h;
        r.width = getInnerWidth() - 4;
        r.height = h;

        return r;
    }

    /**
     * Both arrows take their preferred width and span the strip's rows, sitting on the left and
     * right padding.
     */
    private Rect getLeftArrowBounds() {
        Rect contentR = getStripBounds();
        Rect r = new Rect();
        Size knownSize = leftArrow.constrainSize(new Size());

        r.x = marginLeft;
        r.y = contentR.y;
        r.width = knownSize.width;
        r.height = contentR.height;

        return r;
    }

    private Rect getRightArrowBounds() {
        Rect contentR = getStripBounds();
        Rect r = new Rect();
        Size knownSize = rightArrow.constrainSize(new Size());

        r.x = boundsWidth - marginRight - knownSize.width;
        r.y = contentR.y;
        r.width = knownSize.width;
        r.height = contentR.height;

        return r;
    }

    /**
     * The strip reaches one pixel past each side padding: boundsWidth 240 with paddings of 4 gives
     * x 3 and width 234; it starts 6 pixels below the taller of title row and counter font.
     */
    private Rect getStripBounds() {
        ensureLayout();

        Rect r = new Rect();
        r.x = marginLeft - 1;
        r.y = marginTop;

        int h;

        h = titleList.getRowHeight(titleLabel.font);

        if (this.isShowCounter()) {
            h = Math.max(h, pageFont.getHeight());
        }

        r.y += h;
        r.y += 6;
        r.width = boundsWidth - marginLeft - (-1) - marginRight - (-1);
        r.height = maxHeight;

        return r;
    }

    /**
     * Only when isFixed holds, count -4 presses the right arrow and scrolls one slot right, and -3
     * does the same to the left; onEnd releases the matching arrow.
     */
    public final void onBegin(UiCommand command) {
        if (!isFixed()) {
            super.onBegin(command);
            return;
        }

        switch (command.count) {
        case -4:
            rightArrow.setState(1);
            rightArrow.setFixed(true);
            scrollSlots(1, true);
            return;

        case -3:
            leftArrow.setState(1);
            leftArrow.setFixed(true);
            scrollSlots(-1, true);
            return;

        default:
            super.onBegin(command);
            return;
        }
    }

    public final void onEnd(UiCommand command) {
        if (!isFixed()) {
            super.onEnd(command);
            return;
        }

        switch (command.count) {
        case -4:
            rightArrow.setState(0);
            rightArrow.setFixed(false);
            break;

        case -3:
            leftArrow.setState(0);
            leftArrow.setFixed(false);
            break;

        default:
            super.onEnd(command);
            break;
        }
    }

    /**
     * Rebuilt only when a selection or item change set the dirty flag; selection 2 of 5 items
     * gives "3/5", and an empty list gives "0/0" because findSlot returns 0 for an empty strip.
     */
    private void updateCounterText() {
        if ((flags & FLAG_ITEM_DIRTY) != 0) {
            int maxItem = items.size();
            int currentItem = getSelectedIndex(); /* 0 -> n */

            if (maxItem > 0) {
                currentItem += 1;
            }

            StringBuffer buff = new StringBuffer(20);

            buff.append(currentItem);
            buff.append('/');
            buff.append(maxItem);

            pageText = buff.toString();
            flags &= ~FLAG_ITEM_DIRTY;
        }
    }

    /**
     * Draws a clipWidth by clipHeight region of the cached side image for a category, regenerating
     * it from the default style when the cache is smaller in either dimension.
     */
    private void drawIcon(Graphics g, int startX, int startY, int clipWidth, int clipHeight, int category) {
        ImageHolder img = iconCache[category];
        int currentHeight = 0;
        int currentWidth = 0;

        if (img != null) {
            currentHeight = img.getHeight();
            currentWidth = img.getWidth();
        }

        // The replacement is at least as large as both the old image and the request, so the
        // cached image never shrinks.
        if (clipHeight > 0 && currentHeight < clipHeight || clipWidth > 0 && currentWidth < clipWidth) {
            currentHeight = Math.max(currentHeight, clipHeight);
            currentWidth = Math.max(currentWidth, clipWidth);
            img = Widget2.getDefaultStyle().getDefaultImage(category, currentHeight, currentWidth);

            iconCache[category] = img;

            currentWidth = img.getWidth();
        }

        int srcX;

        switch (category) {
        case 0:
        case 2:
        case 4:
            // Categories 0, 2 and 4 are the left-hand pieces and take the image's right end: a
            // 67-wide image drawn 50 wide starts at column 17.
            srcX = currentWidth - clipWidth;
            break;
        default:
            srcX = 0;
            break;
        }

        img.drawRegion(g, startX, startY, srcX, 0, clipWidth, clipHeight);
    }

    /**
     * State bit 0x100 selects the split side images and the -12 frame colour; state bit 0x200
     * suppresses the selection frame.
     */
    public final void onPaint(Graphics g, Rect clip, WidgetFactory style) {
        boolean showArrowImages = (stateFlags & 0x100) != 0;
        boolean showHandleFrame = (stateFlags & 0x200) == 0;

        // The counter is drawn before the clip test, so it still repaints when the clip misses the
        // strip.
        if ((flags & FLAG_SHOW_COUNTER) != 0) {
            updateCounterText();
            g.setColor(this.getStateCode(style));

            TextDrawer.drawText(pageText, pageTextBounds.x, pageTextBounds.y, pageTextBounds.width, g, pageFont,
                    2, 1);
        }

        Rect r = getStripBounds();

        if (!r.intersects(clip)) {
            return;
        }

        // The clip is saved and restored because paintSlots draws whole images that overhang the
        // strip.
        int saveClipX = g.getClipX();
        int SaveClipY = g.getClipY();
        int saveClipWidth = g.getClipWidth();
        int saveClipHeight = g.getClipHeight();

        int wrappedPos = wrapPosition(position);
        int slotSelected = getSelectedIndex();
        int testRemovePos = centers[slotSelected] - wrappedPos;

        g.clipRect(r.x, r.y, r.width, r.height);

        paintSlots(g, clip, r, slotSelected, testRemovePos);

        g.setClip(saveClipX, SaveClipY, saveClipWidth, saveClipHeight);

        paintArrowBackgrounds(g, r, showArrowImages);

        // The frame is hidden during scroll animations so it never lags the moving image.
        if (showHandleFrame && (flags & FLAG_ANIMATING) == 0) {
            drawSelectionBorder(g, r, slotSelected, testRemovePos, showArrowImages);
        }
    }

    /**
     * The selected image is drawn first, then neighbours leftwards and rightwards, each side
     * stopping at the strip edge or the clip edge.
     */
    private void paintSlots(Graphics g, Rect clip, Rect r, int slotSelected, int testRemovePos) {
        ImageHolder[] images = ensureLayout();
        int screenMidX = r.x + r.width / 2;
        int clipX = clip.x;
        int clipRight = clip.getRight();

        // draw the currently focused image first
        int testDrawPos = testRemovePos - imageHalfWidths[slotSelected] + screenMidX;
        // Left edge of the selected image: strip middle plus its centre offset minus half the
        // image width.
        int drawY = r.y + yOffsets[slotSelected];
        ImageHolder image;
        
        image = images[slotSelected];
        image.drawAt(g, testDrawPos, drawY);

        // with this flag set only the selected image is drawn
        if ((flags & FLAG_DRAWN) != 0) {
            return;
        }

        // draw all the images to the left
        int x = testRemovePos - leftHalf[slotSelected];
        int offscreen = wrapIndex(slotSelected - 1);

        x -= rightHalf[offscreen];

        while (true) {
            if (x + rightHalf[offscreen] <= -screenMidX) {
                break;
            }

            image = images[offscreen];
            testDrawPos = x - imageHalfWidths[offscreen] + screenMidX;
            drawY = r.y + yOffsets[offscreen];

            // Stops once this slot ends left of the clip, as every further slot lies further left.
            if (testDrawPos + slotWidths[offscreen] < clipX) {
                break;
            }

            image.drawAt(g, testDrawPos, drawY);

            x -= leftHalf[offscreen];
            offscreen = wrapIndex(offscreen - 1);
            x -= rightHalf[offscreen];
        }

        // draw all the slots to the right
        x = testRemovePos + rightHalf[slotSelected];
        offscreen = wrapIndex(slotSelected + 1);

        x += leftHalf[offscreen];

        while (true) {
            // Stops when the visited slot starts at or past the strip's right half-width, the same
            // bound preloadAround uses.
            if (x - leftHalf[offscreen] >= screenMidX) {
                break;
            }

            image = images[offscreen];
            testDrawPos = x - imageHalfWidths[offscreen] + screenMidX;
            drawY = r.y + yOffsets[offscreen];

            if (testDrawPos >= clipRight) { // nothing more could possibly be on-screen
                break;
            }

            image.drawAt(g, testDrawPos, drawY);

            x += rightHalf[offscreen];
            offscreen = wrapIndex(offscreen + 1);
            x += leftHalf[offscreen];
        }
    }

    /**
     * Nothing is drawn when the style colour is not opaque.
     */
    private void drawSelectionBorder(Graphics g, Rect r, int slotSelected, int testRemovePos, boolean showArrowImages) {
        int screenMidX = r.x + r.width / 2;
        int testDrawPos;
        int drawY;
        int width;
        int height;
        int color;

        if (showArrowImages) {
            color = Widget2.getDefaultStyle().getColor(-12);
        } else {
            color = Widget2.getDefaultStyle().getColor(-11);
        }

        if (!ColorUtil.isOpaque(color)) {
            return;
        }

        ImageHolder[] images = ensureLayout();

        testDrawPos = testRemovePos - imageHalfWidths[slotSelected] + screenMidX;
        drawY = r.y + yOffsets[slotSelected];

        ImageHolder image = images[slotSelected];
        width = image.getWidth();
        height = image.getHeight();

        g.setColor(color);
        // Two nested one-pixel frames whose lines lie 3 and 4 pixels outside the image, since
        // drawRect covers width + 1 pixels.
        g.drawRect(testDrawPos - 3, drawY - 3, width + 5, height + 5);
        g.drawRect(testDrawPos - 4, drawY - 4, width + 7, height + 7);
    }

    private void paintArrowBackgrounds(Graphics g, Rect r, boolean showArrowImages) {
        int slotSelected = getSelectedIndex();
        int imageWidth = ensureLayout()[slotSelected].getWidth();
        // Side area beside the selected image less the spacing: strip 234, image 80 and spacing 10
        // give 67 - 10 = 57; zero or less paints nothing.
        int remaining = (r.width - imageWidth) / 2 - spacing;
        int x2 = r.getRight() - remaining;

        if (remaining <= 0) {
            return;
        }

        if (!showArrowImages) {
            this.drawIcon(g, r.x, r.y, remaining, r.height, 4);
            this.drawIcon(g, x2, r.y, remaining, r.height, 5);
        } else {
            int middle = r.height / 2;

            this.drawIcon(g, r.x, r.y, remaining, middle, 0);
            this.drawIcon(g, x2, r.y, remaining, middle, 1);
            // Without bit 0x100 one full-height piece goes on each side; with it each side splits
            // into halves, and a height of 41 gives top 20 and bottom 21 rows.
            this.drawIcon(g, r.x, r.y + middle, remaining, middle + 1, 2);
            this.drawIcon(g, x2, r.y + middle, remaining, middle + 1, 3);
        }
    }

    public final void repaintContent() {
        repaintRect(getStripBounds());
    }

    /**
     * Each touch starts idle with a fresh pressRect built from the touch point and
     * UiCommand.getVolumeLevel(); leaving that rect turns the touch into a drag.
     */
    public final void onTouchDown(Point clicked) {
        int moveDelta_x = UiCommand.getVolumeLevel();
        flags &= ~FLAG_IGNORE_RELEASE_SELECTION;

        pressState = STATE_IDLE;
        pressRect = new Rect(clicked, moveDelta_x);
    }

    public final void onDrag(UiCommand command, Point dragged, boolean inside) {
        int moveDelta_x = command.left;

        if (pressState != STATE_DRAGGING) {
            // if we're outside the press rect, we can't be in a selecting drag operation
            if (!pressRect.contains(dragged)) {
                // The first exit from pressRect makes this a drag and repaints the strip; a
                // horizontal exit also locks the enclosing container so it stops scrolling.
                pressState = STATE_DRAGGING;
                flags &= ~FLAG_DRAWN;
                repaintRect(getStripBounds());
                // left the press rect horizontally: stop the container from scrolling
                if (dragged.x < pressRect.x ||
                        dragged.x > pressRect.getRight()) {
                    findContainer().setLocked(true);
                }
            }
        }

        // Checked on every drag, so a horizontal exit sets the flag and locks the container even
        // after the state is already dragging.
        if ((flags & FLAG_IGNORE_RELEASE_SELECTION) == 0x0) {
            if (dragged.x < pressRect.x ||
                    dragged.x > pressRect.getRight()) {
                flags |= FLAG_IGNORE_RELEASE_SELECTION;
                findContainer().setLocked(true);
            }
        }

        // Moves the strip on every drag event, including small moves that stay inside pressRect.
        setPosition(position - moveDelta_x);
    }

    public final void onPress(UiCommand action, Point clicked, boolean inside) {
        if (pressState == STATE_IDLE) {
            pressState = STATE_LISTENING;
        }
    }

    /**
     * Unlocks the container and clears this widget's timer tasks before choosing tap or fling, so
     * either one replaces a running animation.
     */
    public final void onRelease(UiCommand command, Point released, boolean inside, boolean click) {
        pressRect = null;
        flags &= ~FLAG_DRAWN;

        findContainer().setLocked(false);

        FrameTimer timer = FrameTimer.getInstance();
        timer.removeTasksOf(this);

        // A touch that never reached onPress stays idle and only unlocks here.
        switch (pressState) {
        case STATE_LISTENING:
            selectAt(released);
            break;
        case STATE_DRAGGING:
            finishDrag(command);
            break;
        }
    }

    /**
     * Tapping another slot animates to it by the shorter way round; tapping the selected slot
     * fires the widget's action.
     */
    private void selectAt(Point clicked) {
        int slotPressed = hitTestSlot(clicked);

        if (slotPressed == -1) {
            return;
        }

        int slotSelected = getSelectedIndex();

        if (slotPressed != slotSelected) {
            setSelectedIndex(slotPressed, true);
            return;
        }

        Widget.dispatchAction(getAction(), getActionTarget(), this);
    }

    /**
     * Flings the offset by the scaled release velocity: position 500 with velocity 120 animates to
     * 380 over 400 ms, and a shift under 3 pixels only centres the selection.
     */
    private void finishDrag(UiCommand action) {
        int sourcePos = position;
        int velocityDelta = UiCommand.scaleWithDeadZone(action.right);
        int targetEndPos = sourcePos - velocityDelta;

        // ignore very small value deltas, snap to the center instead
        if (Math.abs(sourcePos - targetEndPos) < 3) {
            animateToCenter();
            return;
        }

        // When this fling completes, onEventFlag chains the centring snap.
        RangeAnimator a = createSlowAnimation(ANIM_SCROLL, sourcePos, targetEndPos);

        if (a != null) {
            FrameTimer timer = FrameTimer.getInstance();
            timer.addTask(a);
        }
    }

    /**
     * The three actions are compared by reference, so callers must pass these same constant
     * strings; all three are enabled exactly when the widget is.
     */
    public final boolean updateEnabled(String action, MenuItem2 item) {
        if (action == "com.altarel.mobile.ui.select" || action == ACTION_SCROLL_LEFT || action == ACTION_SCROLL_RIGHT) {
            item.setEnabled(isEnabled());
            return true;
        }

        return super.updateEnabled(action, item);
    }

    /**
     * Arrow actions scroll one animated slot; select fires the widget's action as a tap on the
     * centred slot does; anything else returns false.
     */
    public final boolean handleCommand(String action, MenuItem2 source) {
        if (action == ACTION_SCROLL_LEFT) {
            scrollSlots(-1, true);
            return true;
        }
        
        if (action == ACTION_SCROLL_RIGHT) {
            scrollSlots(+1, true);
            return true;
        }
        
        if (action == "com.altarel.mobile.ui.select") {
            Widget.dispatchAction(getAction(), getActionTarget(), this);
            return true;
        }
        
        return false;
    }
}
