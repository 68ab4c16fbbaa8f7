/*
 * A title bar that places a title label between two arrow buttons, with an optional icon after the
 * left button and a sub label in the bottom-right corner. Both buttons and the sub label start
 * hidden. constrainSize measures the children at their natural size and gives the title the width
 * that is left. onLayout first measures the title against the space available without the sub
 * label. Only when the title is too tall for that space does it shorten the title above the sub
 * label and show it. Every setter changes one child and then requests layout and repaint.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class ActionBar extends Widget {
    /**
     * Caps the title height that constrainSize uses, counted in font lines. The constructor sets
     * Integer.MAX_VALUE, which leaves the height uncapped.
     */
    public int maxLines;
    private ItemView icon;
    private ArrowButton leftButton;
    private ArrowButton rightButton;
    private ArrowButton subLabel;
    private TextLabel2 titleLabel;

    public ActionBar(Rect bounds) {
        super(bounds);
        this.setPadding(Widget2.getDefaultStyle().createOverlay(-13));
        this.titleLabel = new TextLabel2((Rect)null);
        this.titleLabel.setWrapMode(0);
        this.titleLabel.setColor(this.resolveDefault(0));
        this.titleLabel.setInputIgnored(true);
        this.addChild(this.titleLabel);
        this.leftButton = new ArrowButton((Rect)null, 2);
        this.leftButton.setAction("com.altarel.mobile.ui.browser.goto");
        this.leftButton.setPadding(new Padding(0, 0, 0, 2));
        this.leftButton.setDisplayMode(1);
        // Hidden buttons take no width or height in constrainSize, and onBegin will not activate
        // them.
        this.leftButton.setHidden(true);
        this.addChild(this.leftButton);
        this.rightButton = new ArrowButton((Rect)null, 2);
        this.rightButton.setAction("com.altarel.mobile.ui.browser.goto");
        this.rightButton.setPadding(new Padding(0, 2, 0, 1));
        this.rightButton.setDisplayMode(1);
        this.rightButton.setHidden(true);
        this.addChild(this.rightButton);
        this.subLabel = new ArrowButton((Rect)null, 2);
        this.subLabel.setPadding(new Padding(2, 0, 0, 0));
        this.subLabel.setInputIgnored(true);
        this.subLabel.setHidden(true);
        this.addChild(this.subLabel);
        this.maxLines = Integer.MAX_VALUE;
    }

    public boolean handleMessage(String name, int value) {
        // Reports the message as handled whenever StringUtil.indexOfOpt gives any result other than
        // -1 for the current title text.
        if(StringUtil.indexOfOpt(name, this.titleLabel.text, value) != -1) {
            return true;
        }
        return false;
    }

    /**
     * The state value goes straight to the title as its wrap mode, which makes the title's cached
     * lines rewrap.
     */
    public void onStateChanged(int state) {
        this.titleLabel.setWrapMode(state);
    }

    private Font getFont() {
        return this.titleLabel.font;
    }

    public void setFont(Font font) {
        // Compared by reference, so relayout happens only when a different Font object is given.
        if(font != this.titleLabel.font) {
            this.titleLabel.setFont(font);
            this.requestLayout();
            this.invalidate();
        }
    }

    public void setString(String text) {
        // Compared by reference, so an equal but distinct string still triggers relayout and
        // repaint.
        if(this.titleLabel.text != text) {
            this.titleLabel.setString(text);
            this.requestLayout();
            this.invalidate();
        }
    }

    private String getString() {
        return this.titleLabel.text;
    }

    public void setIcon(ImageHolder item) {
        // The icon view is created and added as a child on the first call only. Later calls just
        // swap its item, so the icon, once present, always takes space in layout.
        if(this.icon == null) {
            this.icon = new ItemView(null);
            this.icon.setPadding(new Padding(0, 0, 0, 2));
            this.addChild(this.icon);
        }

        this.icon.setItem(item);
        this.requestLayout();
        this.invalidate();
    }

    public void setLeftItem(ImageHolder item, int action) {
        this.leftButton.setIcon(item, action);
        this.requestLayout();
        this.invalidate();
    }

    public void setRightItem(ImageHolder item, int action) {
        this.rightButton.setIcon(item, action);
        this.requestLayout();
        this.invalidate();
    }

    public void setSubItem(ImageHolder item, int action) {
        this.subLabel.setIcon(item, action);
        this.requestLayout();
        this.invalidate();
    }

    public Size constrainSize(Size maxSize) {
        Size size = new Size(0, 0);
        // A zero size asks each child for its natural size. The same object also stands for the
        // size of a hidden button or a missing icon.
        Size buttonSize = new Size(0, 0);
        Size leftSize = this.leftButton.hidden?buttonSize:this.leftButton.constrainSize(buttonSize);
        Size rightSize = this.rightButton.hidden?buttonSize:this.rightButton.constrainSize(buttonSize);
        Size iconSize = this.icon != null?this.icon.constrainSize(buttonSize):buttonSize;
        int contentWidth = 0;
        // Width 0 means unconstrained: the width is the sum of the natural widths of the buttons,
        // icon and title text. contentWidth stays 0, so the title is measured at its own natural
        // width.
        if(maxSize.width == 0) {
            size.width += leftSize.width;
            size.width += iconSize.width;
            size.width += rightSize.width;
            size.width += this.getFont().stringWidth(this.getString());
        } else {
            // The title gets what the buttons, icon and side margins leave, floored at 0. Example:
            // max 240, icon 20, buttons 30 each, margins 4 and 4 gives 240-20-30-30-4-4 = 152.
            contentWidth = maxSize.width - iconSize.width - leftSize.width - rightSize.width;
            contentWidth -= this.marginLeft;
            contentWidth -= this.marginRight;
            contentWidth = Math.max(contentWidth, 0);
            size.width = maxSize.width;
        }

        if(maxSize.height == 0) {
            // Computed in long because maxLines defaults to Integer.MAX_VALUE. With a 16-pixel
            // font that product is about 34 billion, far past the int range.
            long maxHeight = (long)this.maxLines * this.getFont().getHeight();
            // titleLines holds the title's height in pixels at contentWidth.
            int titleLines = this.titleLabel.constrainSize(new Size(contentWidth, 0)).height;
            int titleHeight = (int)Math.min(maxHeight, (long)titleLines);
            // When the title is taller than the cap, its height is cut to the cap and the sub
            // label's height is added. Example: maxLines 2, a 16-pixel font and a title 48 high
            // give 32 plus the sub label's height.
            if(titleLines > maxHeight) {
                titleHeight += this.subLabel.constrainSize(buttonSize).height;
            }

            // The bar is as tall as its tallest part among title, icon and buttons, plus the top
            // and bottom margins.
            size.height = Math.max(titleHeight, iconSize.height);
            size.height = Math.max(size.height, leftSize.height);
            size.height = Math.max(size.height, rightSize.height);
            size.height += this.marginTop;
            size.height += this.marginBottom;
        } else {
            size.height = maxSize.height;
        }

        if(maxSize.height > 0 && size.height > maxSize.height) {
            size.height = maxSize.height;
        }

        return size;
    }

    public void setLeftLabel(String title) {
        this.leftButton.setTag(title);
    }

    public void setRightLabel(String title) {
        this.rightButton.setTag(title);
    }

    /**
     * Command count -4 targets the right button and -3 the left one. Any other count goes to the
     * superclass.
     */
    public void onBegin(UiCommand command) {
        switch(command.count) {
        case -4:
            if(!this.rightButton.hidden) {
                this.rightButton.activate();
                return;
            }
            // When the button is hidden, the command is dropped here without reaching the
            // superclass.
            break;
        case -3:
            if(!this.leftButton.hidden) {
                this.leftButton.activate();
                return;
            }
            break;
        default:
            super.onBegin(command);
        }

    }

    /**
     * The left button gets its natural size at the left margin, centred vertically. Example: bar
     * height 40 and button height 24 give y = 8.
     */
    private Rect leftButtonBounds() {
        int height = this.boundsHeight;
        Size buttonSize = new Size(0, 0);
        Rect bounds = new Rect();
        Size size = this.leftButton.constrainSize(buttonSize);
        bounds.x = this.marginLeft;
        bounds.y = (height - size.height) / 2;
        bounds.width = size.width;
        bounds.height = size.height;
        return bounds;
    }

    /**
     * The right button gets its natural size flush against the right margin, centred vertically.
     */
    private Rect rightButtonBounds() {
        int width = this.boundsWidth;
        int height = this.boundsHeight;
        Size buttonSize = new Size(0, 0);
        Rect bounds = new Rect();
        Size size = this.rightButton.constrainSize(buttonSize);
        bounds.x = width - size.width - this.marginRight;
        bounds.y = (height - size.height) / 2;
        bounds.width = size.width;
        bounds.height = size.height;
        return bounds;
    }

    /**
     * The sub label gets its natural size in the bottom-right corner, inside the right and bottom
     * margins.
     */
    private Rect subLabelBounds() {
        int width = this.boundsWidth;
        int height = this.boundsHeight;
        Size buttonSize = new Size(0, 0);
        Rect bounds = new Rect();
        Size size = this.subLabel.constrainSize(buttonSize);
        bounds.x = width - size.width - this.marginRight;
        bounds.y = height - size.height - this.marginBottom;
        bounds.width = size.width;
        bounds.height = size.height;
        return bounds;
    }

    /**
     * The icon starts at the visible left button's right edge, or at the left margin when that
     * button is hidden, and is centred vertically. Callers reach this only when icon is non-null.
     */
    private Rect iconBounds(int state) {
        int height = this.boundsHeight;
        Size iconSize = new Size(0, 0);
        Rect bounds = new Rect();
        int x;
        if(!this.leftButton.hidden) {
            Rect size1 = this.leftButtonBounds();
            x = size1.getRight();
        } else {
            x = this.marginLeft;
        }

        Size size = this.icon.constrainSize(iconSize);
        bounds.x = x;
        bounds.y = (height - size.height) / 2;
        bounds.width = size.width;
        bounds.height = size.height;
        return bounds;
    }

    /**
     * The title runs from the icon's right edge, or the left margin, to the right button's left
     * edge, or the right margin. It starts at the top margin. Its bottom is the sub label's top
     * when hasSubLabel is set, otherwise the bottom margin.
     */
    private Rect textBounds(int state, boolean hasSubLabel) {
        int height = this.boundsHeight;
        Rect bounds = new Rect();
        int right;
        if(!this.rightButton.hidden) {
            Rect x = this.rightButtonBounds();
            right = x.x;
        } else {
            right = this.boundsWidth - this.marginRight;
        }

        int bottom;
        if(hasSubLabel) {
            Rect size = this.subLabelBounds();
            bottom = size.y;
        } else {
            bottom = height - this.marginBottom;
        }

        int left;
        if(this.icon != null) {
            Rect iconBounds = this.iconBounds(state);
            left = iconBounds.getRight();
        } else {
            left = this.marginLeft;
        }

        bounds.x = left;
        bounds.y = this.marginTop;
        bounds.width = right - left;
        bounds.height = bottom - this.marginTop;
        return bounds;
    }

    public void onLayout() {
        int state = this.stateFlags;
        Rect textBounds = this.textBounds(state, false);
        int viewHeight = textBounds.height;
        int viewWidth = textBounds.width;
        int requiredHeight;
        // First pass: the title is measured at the width it would get without the sub label. If
        // its height exceeds the available height, the sub label is needed.
        boolean hasSubLabel = (requiredHeight = this.titleLabel.constrainSize(new Size(viewWidth, 0)).height) > viewHeight;
        this.leftButton.setBounds(this.leftButtonBounds());
        this.rightButton.setBounds(this.rightButtonBounds());
        // The sub label's bounds are set even when it stays hidden, so showing it later needs no
        // other layout step.
        this.subLabel.setBounds(this.subLabelBounds());
        if(this.icon != null) {
            this.icon.setBounds(this.iconBounds(state));
        }

        // Second pass: the title's bounds are computed again with the sub label's top as the
        // bottom limit when the title overflows.
        this.titleLabel.setBounds(this.textBounds(state, hasSubLabel));
        this.subLabel.setHidden(!hasSubLabel);
    }

    public void onRootAttached() {
        super.onRootAttached();
        this.titleLabel.setColor(this.resolveDefault(0));
    }

    public void setChildAt(int value, int flags) {
        super.setChildAt(value, flags);
        this.titleLabel.setColor(this.resolveDefault(0));
        // Bit 2 of flags means value carries the enabled state: both buttons are enabled exactly
        // when bit 512 of value is clear.
        if((flags & 2) != 0) {
            boolean enabled = (value & 512) == 0;
            this.leftButton.setEnabled(enabled);
            this.rightButton.setEnabled(enabled);
        }

        // Bit 1 of flags applies bit 256 of value to the sub label's fixed state.
        if((flags & 1) != 0) {
            this.subLabel.setFixed((value & 256) != 0);
        }

    }

    public void onPressedChanged(boolean pressed) {
    }

    /**
     * Only a press down does anything, and only while the sub label is shown; then the whole bar
     * is activated.
     */
    public void onPress(UiCommand command, Point point, boolean pressed) {
        if(pressed) {
            if(!this.subLabel.hidden) {
                this.activate();
            }
        }
    }
}
