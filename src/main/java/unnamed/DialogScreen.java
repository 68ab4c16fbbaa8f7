/*
 * Lays out a widget of up to three stacked text rows (top, title, bottom) with a command image on
 * either side. Each row's text and each side's image are kept per state in a LabelList or
 * ImageGrid. The visible TextLabel or ItemView child is created the first time non-empty content
 * or a font arrives, then filled from the entry for the current stateFlags. Setters store content
 * and then call requestLayout and invalidate. onLayout asks the bounds helpers where each existing
 * child goes, constrainSize measures the same pieces, and setChildAt reloads every child for a
 * given state.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Widget that shows up to three stacked text rows plus optional left and right images.
 */
public final class DialogScreen extends Widget {

	/**
	 * Row labels and command views stay null until content or a font first needs them.
	 */
	private TextLabel topLine;
    private TextLabel titleLabel;
    private TextLabel bottomLine;
    private ItemView leftCommands;
    private ItemView rightCommands;
    /**
     * Content per state: setters store into a slot by index, and children are filled from the
     * entry looked up with a state value.
     */
    private LabelList topText = new LabelList(1);
    private LabelList titleText = new LabelList(1);
    private LabelList bottomText = new LabelList(1);
    private ImageGrid leftCommandList = new ImageGrid(1);
    private ImageGrid rightCommandList = new ImageGrid(1);
    private IntTable titleStyle;
    private IntTable bottomStyle;
    private IntTable topStyle;

    /**
     * Calling setTitleFont here creates the title label up front with the default style's font, so
     * titleLabel exists from construction on.
     */
    public DialogScreen(final Rect bounds) {
        super(bounds);
        setTitleFont(Widget2.getDefaultStyle().getFont(-6));
    }

    /**
     * Checks the key against the top, title and bottom text for the current stateFlags, in that
     * order. Returns true at the first row where StringUtil.indexOfOpt gives anything other than
     * -1, and false if no row does.
     */
    public final boolean handleMessage(final String key, final int state) {
        final short stateFlags = this.stateFlags;
        int resultIndex;

        resultIndex = StringUtil.indexOfOpt(key, this.topText.getString(stateFlags, true), state);

        if (resultIndex != -1) {
            return true;
        }

        resultIndex = StringUtil.indexOfOpt(key, this.titleText.getString(stateFlags, true), state);

        if (resultIndex != -1) {
            return true;
        }

        resultIndex = StringUtil.indexOfOpt(key, this.bottomText.getString(stateFlags, true), state);

        if (resultIndex != -1) {
            return true;
        }
        
        return false;
    }

    /**
     * The state is passed to each existing row label as its truncation mode before the focus
     * handling below.
     */
    public final void onStateChanged(final int state) {
        if (this.topLine != null) {
            this.topLine.setTruncationMode(state);
        }
        
        if (this.titleLabel != null) {
            this.titleLabel.setTruncationMode(state);
        }

        if (this.bottomLine != null) {
            this.bottomLine.setTruncationMode(state);
        }
        
        // offer the text rows to the root in order until one is taken
        if (state == 9 
        	    && this.root != null 
        	    && !this.root.requestFocusItem(this.topLine) 
        	    && !this.root.requestFocusItem(this.titleLabel)) {

        	this.root.requestFocusItem(this.bottomLine);
        }
    }

    public final void setTopText(final String label) {
        updateTopText(label, 0);
    }

    /**
     * The text is stored in the given slot even when empty, but only non-empty text creates the
     * label. The label then shows the entry for the current stateFlags, which need not be the slot
     * just written.
     */
    private void updateTopText(final String label, final int state) {
        this.topText.setString(label, state);

        if (TextUtils.isNotEmpty(label)) {
            ensureTopLine();
            this.topLine.setString((String)this.topText.getSlot(this.stateFlags, true));
        }

        requestLayout();
        invalidate();
    }

    /**
     * Creates the top label once, coloured by styleFor(2) and with truncation mode 1, adds it as a
     * child and requests layout; later calls return the same label.
     */
    private TextLabel ensureTopLine() {
        if (this.topLine == null) {
            this.topLine = new TextLabel(null);
            this.topLine.setColor(styleFor(2));
            this.topLine.setTruncationMode(1);
            addChild(this.topLine);
            requestLayout();
        }
        
        return this.topLine;
    }

    public final void setTitle(final String title) {
        updateTitleText(title, 0);
    }

    /**
     * Same flow as updateTopText, applied to the title row.
     */
    private void updateTitleText(final String text, final int state) {
        this.titleText.setString(text, state);

        if (TextUtils.isNotEmpty(text)) {
            ensureTitleLine();
            this.titleLabel.setString((String)this.titleText.getSlot(this.stateFlags, true));
        }

        requestLayout();
        invalidate();
    }

    /**
     * Goes through ensureTitleLine, so setting a font creates the label even before any title text
     * exists.
     */
    public final void setTitleFont(final Font font) {
        ensureTitleLine().setFont(font);
        requestLayout();
        invalidate();
    }

    /**
     * Same lazy creation as ensureTopLine, coloured with styleFor(0).
     */
    private TextLabel ensureTitleLine() {
        if (this.titleLabel == null) {
            this.titleLabel = new TextLabel(null);
            this.titleLabel.setColor(styleFor(0));
            this.titleLabel.setTruncationMode(1);
            addChild(this.titleLabel);
            requestLayout();
        }
        
        return this.titleLabel;
    }

    public final void setBottomText(final String text) {
        updateBottomText(text, 0);
    }

    /**
     * Same flow as updateTopText, applied to the bottom row.
     */
    private void updateBottomText(final String text, final int state) {
        this.bottomText.setString(text, state);

        if (TextUtils.isNotEmpty(text)) {
            ensureBottomLine();
            this.bottomLine.setString((String)this.bottomText.getSlot(this.stateFlags, true));
        }

        requestLayout();
        invalidate();
    }

    /**
     * Goes through ensureBottomLine, so setting a font creates the bottom label even with no text
     * yet.
     */
    public final void setBottomFont(final Font font) {
        ensureBottomLine().setFont(font);
        requestLayout();
        invalidate();
    }

    /**
     * Same lazy creation as ensureTopLine, coloured with styleFor(1).
     */
    private TextLabel ensureBottomLine() {
        if (this.bottomLine == null) {
            this.bottomLine = new TextLabel(null);
            this.bottomLine.setColor(styleFor(1));
            this.bottomLine.setTruncationMode(1);
            addChild(this.bottomLine);
            requestLayout();
        }
        
        return this.bottomLine;
    }

    public final void setLeftCommand(final ImageHolder string) {
        setLeftCommandAt(string, 0);
    }

    /**
     * Stores the item in the slot at index. Only a non-null item creates the view on first use and
     * shows the image for the current stateFlags.
     */
    public final void setLeftCommandAt(final ImageHolder item, final int index) {
        this.leftCommandList.setImage(item, index);

        if (item != null) {
            ensureLeftCommands();
            this.leftCommands.setItem((ImageHolder)this.leftCommandList.getSlot(this.stateFlags, true));
        }

        requestLayout();
        invalidate();
    }

    public final void setRightCommand(final ImageHolder item) {
        setRightCommandAt(item, 0);
    }

    /**
     * Same flow as setLeftCommandAt for the right side.
     */
    private void setRightCommandAt(final ImageHolder item, final int index) {
        this.rightCommandList.setImage(item, index);

        if (item != null) {
            ensureRightCommands();
            this.rightCommands.setItem((ImageHolder)this.rightCommandList.getSlot(this.stateFlags, true));
        }

        requestLayout();
        invalidate();
    }
    
    /**
     * Forwards to whichever command views exist; the text rows are not involved.
     */
    public final void markPendingShow() {
        if (this.leftCommands != null) {
            this.leftCommands.markPendingShow();
        }
        if (this.rightCommands != null) {
            this.rightCommands.markPendingShow();
        }
    }

    public final void clearPendingShow() {
        if (this.leftCommands != null) {
            this.leftCommands.clearPendingShow();
        }
        if (this.rightCommands != null) {
            this.rightCommands.clearPendingShow();
        }
    }

    /**
     * Creates the left command view once, adds it as a child and requests layout.
     */
    private ItemView ensureLeftCommands() {
        if (this.leftCommands == null) {
            this.leftCommands = new ItemView(null);
            addChild(this.leftCommands);
            requestLayout();
        }

        return this.leftCommands;
    }

    private ItemView ensureRightCommands() {
        if (this.rightCommands == null) {
            this.rightCommands = new ItemView(null);
            addChild(this.rightCommands);
            requestLayout();
        }
        
        return this.rightCommands;
    }

    /**
     * Positions only the children that exist, each through its bounds helper for the current
     * stateFlags.
     */
    public final void onLayout() {
    	final short stateFlags = this.stateFlags;
    	
        if (this.topLine != null) {
            this.topLine.setBounds(topBounds(stateFlags));
        }

        if (this.titleLabel != null) {
            this.titleLabel.setBounds(titleBounds(stateFlags));
        }

        if (this.bottomLine != null) {
            this.bottomLine.setBounds(bottomBounds(stateFlags));
        }

        if (this.leftCommands != null) {
            this.leftCommands.setBounds(leftCommandBounds(stateFlags));
        }

        if (this.rightCommands != null) {
            this.rightCommands.setBounds(rightCommandBounds());
        }
    }

    /**
     * A width of 0 asks for the natural width; any other width is returned unchanged. The height
     * is always measured.
     */
    public final Size constrainSize(final Size size) {
        final Size result = new Size(0, 0);
        int topWidth;
        int titleWidth;
        int bottomWidth;
        
        if (size.width == 0) {
            if (this.leftCommands != null) {
                // Only the left command list is measured here; a non-zero width gets the same
                // 6-pixel gap that the row bounds leave beside it.
                result.width += this.leftCommandList.getMinimumWidth();

                if (result.width > 0) {
                    result.width += 6;
                }
            }
            topWidth = 0;
            if (this.topLine != null) {
                topWidth += this.topText.getMaxWidth(this.topLine.font);
            }
            titleWidth = 0;
            if (this.titleLabel != null) {
                titleWidth += this.titleText.getMaxWidth(this.titleLabel.font);
            }
            bottomWidth = 0;
            if (this.bottomLine != null) {
                bottomWidth += this.bottomText.getMaxWidth(this.bottomLine.font);
            }
            
            // Margins are added when there is command or text width, as the row bounds take them
            // off again, e.g. command 20, margins 4+4, rows 50/80/60 give 20+6+8+80 = 114.
            if (result.width + topWidth + titleWidth + bottomWidth > 0) {
                result.width += this.marginLeft;
                result.width += this.marginRight;
            }

            // The rows are stacked, so only the widest one adds to the width.
            result.width += Math.max(Math.max(topWidth, titleWidth), bottomWidth);
        } else {
            result.width = size.width;
        }

        // The height is the larger of the left command height and the three row heights added
        // together. For example, a command of 30 with rows of 12, 16 and 12 gives 40, and margins
        // of 2 and 2 make 44. A size.height of 40 clamps that to 40, and a size.height of 0 or
        // less sets no limit.
        int commandHeight = 0;
        if (this.leftCommands != null) {
            commandHeight = this.leftCommandList.getMinimumHeight();
        }
        int topHeight = 0;
        if (this.topLine != null) {
            topHeight += this.topText.getRowHeight(this.topLine.font);
        }
        int titleHeight = 0;
        if (this.titleLabel != null) {
            titleHeight += this.titleText.getRowHeight(this.titleLabel.font);
        }
        int bottomHeight = 0;
        if (this.bottomLine != null) {
            bottomHeight += this.bottomText.getRowHeight(this.bottomLine.font);
        }

        result.height = Math.max(commandHeight, titleHeight + bottomHeight + topHeight);

        if (result.height > 0) {
            result.height += this.marginTop;
            result.height += this.marginBottom;
        }

        if (size.height > 0 && result.height > size.height) {
            result.height = size.height;
        }
        
        return result;
    }

    /**
     * Tells layoutWith whether the title or bottom row has text for this state.
     */
    private Rect leftCommandBounds(final int state) {
        boolean hasTitle;
        boolean hasBottomText;
        Rect result;

        hasTitle = this.titleText.getString(state, true) != null ? true : false;
        hasBottomText = this.bottomText.getString(state, true) != null ? true : false;
        result = layoutWith(this.leftCommandList, hasTitle || hasBottomText);

        return result;
    }

    private Rect rightCommandBounds() {
        final Rect result = layoutRight(this.rightCommandList);
        return result;
    }

    /**
     * The top row spans the full width between the margins and keeps no room for commands. It sits
     * at marginTop when another row has text or the widget is too short; otherwise it is centred,
     * so a height of 40 with a 12-pixel row gives y = 14.
     */
    private Rect topBounds(final int state) {
        Rect result = null;
        final Rect bounds = new Rect();
        final int layoutWidth = this.boundsWidth;
        final int layoutHeight = this.boundsHeight;
        boolean hasTitle = false;
        boolean hasBottomText = false;

        hasTitle = this.titleText.getString(state, true) != null;
        hasBottomText = this.bottomText.getString(state, true) != null;

        bounds.height = this.topText.getRowHeight(this.topLine.font);

        if (hasTitle || hasBottomText || layoutHeight <= bounds.height) {
            bounds.y = this.marginTop;
        } else {
            bounds.y = (layoutHeight - bounds.height) / 2;
        }

        bounds.x += this.marginLeft;
        bounds.width = Math.max(layoutWidth - bounds.x - this.marginRight, 0);
        result = bounds;

        return result;
    }

    /**
     * The title goes below the top row when that row has text, at marginTop otherwise, and is
     * centred only when it is alone and fits. Horizontally it leaves each command's width plus a
     * 6-pixel gap: a width of 176, margins of 4 and 4, a left command of 20 and a right one of 16
     * give x = 30 and width 176 - 22 - 30 - 4 = 120.
     */
    private Rect titleBounds(final int state) {
        Rect result = null;
        final Rect bounds = new Rect();
        final int layoutWidth = this.boundsWidth;
        final int layoutHeight = this.boundsHeight;
        boolean hasTopLine = false;
        boolean hasBottomText = false;

        hasTopLine = this.topText.getString(state, true) != null;
        hasBottomText = this.bottomText.getString(state, true) != null;
        
        bounds.height = this.titleText.getRowHeight(this.titleLabel.font);

        if (hasTopLine || hasBottomText || layoutHeight <= bounds.height) {
            if (hasTopLine) {
                bounds.y = this.marginTop + this.topText.getRowHeight(this.topLine.font);
            } else {
                bounds.y = this.marginTop;
            }
        } else {
            bounds.y = (layoutHeight - bounds.height) / 2;
        }

    	int nextBoundary = this.leftCommandList.getItemWidth(state);
        bounds.x += this.marginLeft;
        bounds.x += nextBoundary;

        if (nextBoundary > 0) {
            bounds.x += 6;
        }

        nextBoundary = this.rightCommandList.getItemWidth(state);

        if (nextBoundary > 0) {
            nextBoundary += 6;
        }

        bounds.width = Math.max(layoutWidth - nextBoundary - bounds.x - this.marginRight, 0);
        result = bounds;

        return result;
    }
    
    /**
     * Placed under the title row if the title has text, else under the top row, by computing those
     * rows' bounds again. When alone and fitting it is centred with the odd pixel above: a height
     * of 41 and a row of 12 give y = 41 - 14 - 12 = 15. When alone but too tall, y stays 0.
     */
    private Rect bottomBounds(final int state) {
        Rect result = null;
        final Rect bounds = new Rect();
        final int layoutWidth = this.boundsWidth;
        final int layoutHeight = this.boundsHeight;
        boolean hasTopLine = false;
        boolean hasTitleText = false;

        hasTopLine = this.topText.getString(state, true) != null;
        hasTitleText = this.titleText.getString(state, true) != null;

        bounds.height = this.bottomText.getRowHeight(this.bottomLine.font);

        if (hasTopLine || hasTitleText || layoutHeight <= bounds.height) {
            if (hasTitleText) {
                bounds.y = titleBounds(state).getBottom();
            } else {
                if (hasTopLine) {
                    bounds.y = topBounds(state).getBottom();
                }
            }
        } else {
            bounds.y = layoutHeight - (layoutHeight - bounds.height) / 2 - bounds.height;
        }

        int nextBoundary = this.leftCommandList.getMinimumWidth();
        bounds.x += this.marginLeft;
        bounds.x += nextBoundary;

        if (nextBoundary > 0) {
            bounds.x += 6;
        }

        nextBoundary = this.rightCommandList.getItemWidth(state);

        if (nextBoundary > 0) {
            nextBoundary += 6;
        }

        bounds.width = Math.max(layoutWidth - nextBoundary - bounds.x - this.marginRight, 0);
        result = bounds;
        
        return result;
    }

    /**
     * Recomputes each row colour once attached, because styleFor picks its index according to
     * isHostReady().
     */
    public final void onRootAttached() {
    	super.onRootAttached();

        if (this.topLine != null) {
            this.topLine.setColor(styleFor(2));
        }
        if (this.titleLabel != null) {
            this.titleLabel.setColor(styleFor(0));
        }
        if (this.bottomLine != null) {
            this.bottomLine.setColor(styleFor(1));
        }
    }

    /**
     * Unlike the setters, this shows the entries for the given state rather than stateFlags, and
     * it also refreshes the colours and command images.
     */
    public final void setChildAt(final int state, final int index) {
    	super.setChildAt(state, index);

        if (this.topLine != null) {
            this.topLine.setString(this.topText.getString(state, true));
            this.topLine.setColor(styleFor(2));
        }
        if (this.titleLabel != null) {
            this.titleLabel.setString(this.titleText.getString(state, true));
            this.titleLabel.setColor(styleFor(0));
        }
        if (this.bottomLine != null) {
            this.bottomLine.setString(this.bottomText.getString(state, true));
            this.bottomLine.setColor(styleFor(1));
        }
        if (this.leftCommands != null) {
            this.leftCommands.setItem(this.leftCommandList.getImage(state, true));
        }
        if (this.rightCommands != null) {
            this.rightCommands.setItem(this.rightCommandList.getImage(state, true));
        }
    }

    /**
     * Selector 0 is the title row, 1 the bottom row and 2 the top row; any other value throws. The
     * row's table and one of two indexes, chosen by isHostReady(), go to orDefault, and the result
     * is passed through getStateFor.
     */
    private int styleFor(final int state) {
    	int baseIndex;
    	int darkIndex;
    	IntTable table = null;
    	
        switch (state) {
	        case 0:
	            table = this.titleStyle;
	            baseIndex = -3;
	            darkIndex = -4;
	            break;
	        case 1:
	            table = this.bottomStyle;
	            baseIndex = -5;
	            darkIndex = -6;
	            break;
	        case 2:
	            table = this.topStyle;
	            baseIndex = -7;
	            darkIndex = -8;
	            break;
	        default:
	        	throw new IllegalArgumentException("invalid selector: " + state);
        }

	    return getStateFor(orDefault(table, isHostReady() ? darkIndex : baseIndex));
    }

    /**
     * Activates only on release; the press itself does nothing.
     */
    public final void onPress(final UiCommand command, final Point point, final boolean isUp) {
        if (isUp) {
            activate();
        }
    }
}
