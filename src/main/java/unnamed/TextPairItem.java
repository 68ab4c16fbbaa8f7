/*
 * A widget that shows up to two TextLabels: a primary line above a secondary one. Each label is
 * created lazily the first time it is set, added as a child and coloured from its selector. When
 * only one label has text, layout centres it vertically; otherwise the primary sits at the top
 * margin and the secondary at the bottom. The item also searches both texts for handleMessage,
 * forwards truncation mode to both labels, and asks its root screen to scroll them.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextPairItem extends Widget
{
    /**
     * Both labels stay null until a setter or setTextAlign first needs them. A missing label
     * counts as empty text.
     */
    private TextLabel primaryField;
    private TextLabel secondaryField;
    /**
     * Per-label tables passed to getStateFor when choosing label colours, and replaced by the
     * update*Icon methods.
     */
    private IntTable secondaryIcon;
    private IntTable primaryIcon;

    public TextPairItem(Rect b)
    {
        super(b);
        setPadding(Widget2.getDefaultStyle().createOverlay(-6));
    }

    /**
     * Returns true if resFind is found in either text, as StringUtil.indexOfOpt judges it under
     * floodMode. The primary text is checked first.
     */
    public final boolean handleMessage(String resFind, int floodMode)
    {
        int resStart;
        resStart = StringUtil.indexOfOpt(resFind, getPrimaryText(), floodMode);
        if (resStart != -1)
        {
            return true;
        }
        resStart = StringUtil.indexOfOpt(resFind, getSecondaryText(), floodMode);
        if (resStart != -1)
        {
            return true;
        }
        return false;
    }
    public final void onStateChanged(int code)
    {
        // The truncation code is applied only to labels that already exist.
        if (primaryField != null) primaryField.setTruncationMode(code);
        if (secondaryField != null) secondaryField.setTruncationMode(code);
        if (code == 9)
        {
            if (this.root != null)
            {
                // The root scrolls at most one label of this item: the primary is tried first, and
                // the secondary only when the root does not accept the primary.
                if (!this.root.requestFocusItem(primaryField))
                {
                    this.root.requestFocusItem(secondaryField);
                }
            }
        }
    }

    /**
     * Goes through the lazy getters, so both labels are created even if neither has text yet.
     */
    public final void setTextAlign(int code)
    {
        getPrimaryField().setAlignMode(code);
        getSecondaryField().setAlignMode(code);
    }

    private String getPrimaryText()
    {
        if (primaryField != null)
        {
            return primaryField.text;
        }
        return "";
    }
    public final void setPrimaryText(String text)
    {
        // Text that StringUtil.isNotEmpty rejects leaves the current label untouched and creates
        // none, but layout and repaint are still requested.
        if (StringUtil.isNotEmpty(text))
        {
            getPrimaryField().setString(text);
        }
        requestLayout();
        invalidate();
    }
    public final void setPrimaryFont(Font font)
    {
        getPrimaryField().setFont(font);
        requestLayout();
        invalidate();
    }
    /**
     * A new label gets selector 2's colour and truncation mode 1, is added as a child, and
     * triggers a layout pass.
     */
    private TextLabel getPrimaryField()
    {
        if (primaryField == null)
        {
            primaryField = new TextLabel(null);
            primaryField.setColor(this.getSelectorColor(2));
            primaryField.setTruncationMode(1);
            this.addChild(primaryField);
            requestLayout();
        }
        return primaryField;
    }

    private String getSecondaryText() {
        if (this.secondaryField != null) {
            return this.secondaryField.text;
        }
        return "";
    }
    public final void setSecondaryText(String text) {
        if (StringUtil.isNotEmpty(text)) {
            this.getSecondaryField().setString(text);
        }
        this.requestLayout();
        this.invalidate();
    }
    public final void setSecondaryFont(Font font) {
        this.getSecondaryField().setFont(font);
        this.requestLayout();
        this.invalidate();
    }
    /**
     * Same as the primary getter, but with selector 1's colour.
     */
    private TextLabel getSecondaryField() {
        if (this.secondaryField == null) {
            this.secondaryField = new TextLabel(null);
            this.secondaryField.setColor(this.getSelectorColor(1));
            this.secondaryField.setTruncationMode(1);
            this.addChild(this.secondaryField);
            this.requestLayout();
        }
        return this.secondaryField;
    }

    /**
     * Places only the labels that exist, using the bounds helpers below.
     */
    public final void onLayout()
    {
        if (primaryField != null)
        {
            primaryField.setBounds(computePrimaryBounds());
        }
        if (secondaryField != null)
        {
            secondaryField.setBounds(computeSecondaryBounds());
        }
    }

    /**
     * A zero in the requested size means that dimension is computed. Width is the wider label plus
     * the left and right margins, and height is the two label heights plus the top and bottom
     * margins. Margins are added only when there is content, and a label with empty text adds
     * nothing. Example: 80x12 and 60x10 labels with 2-pixel margins give 84x26.
     */
    public final Size constrainSize(Size size)
    {
        Size preferred = new Size(0,0);
        Size sSize = null, nSize = null;
        int sWidth = 0, sHeight = 0;
        int nWidth = 0, nHeight = 0;
        if (primaryField != null &&
            StringUtil.isNotEmpty(primaryField.text))
        {
            sSize = primaryField.constrainSize(size);
            sWidth = sSize.width;
            sHeight = sSize.height;
        }
        if (secondaryField != null &&
            StringUtil.isNotEmpty(secondaryField.text))
        {
            nSize = secondaryField.constrainSize(size);
            nWidth = nSize.width;
            nHeight = nSize.height;
        }
        if (size.width == 0)
        {
            preferred.width += Math.max(sWidth, nWidth);
            if (preferred.width > 0)
            {
                preferred.width += this.marginLeft;
                preferred.width += this.marginRight;
            }
        }
        else
        {
            preferred.width = size.width;
        }
        if (size.height == 0)
        {
            preferred.height = sHeight + nHeight;
            if (preferred.height > 0)
            {
                preferred.height += this.marginTop;
                preferred.height += this.marginBottom;
            }
        }
        else
        {
            preferred.height = size.height;
        }
        return preferred;
    }
    /**
     * The primary label is centred vertically only when the secondary text is empty and there is
     * room. Example: height 40 with a 12-pixel label gives y 14; otherwise it sits at marginTop.
     * Width is the space left after x and the right margin, never below 0.
     */
    private Rect computePrimaryBounds()
    {
        Rect bounds = new Rect();
        Size mSize = null;
        int maxWidth = this.boundsWidth;
        int maxHeight = this.boundsHeight;
        boolean showingNumber = StringUtil.isNotEmpty(this.getSecondaryText());
        Size constraint = new Size(maxWidth, 0);
        if (primaryField != null)
        {
            mSize = primaryField.constrainSize(constraint);
        }
        bounds.height = (mSize != null ? mSize.height : 0);
        if (!showingNumber && maxHeight > bounds.height)
        {
            bounds.y = (maxHeight - bounds.height)/2;
        }
        else
        {
            bounds.y = this.marginTop;
        }
        bounds.x += this.marginLeft;
        bounds.width = Math.max(maxWidth-bounds.x-this.marginRight, 0);
        return bounds;
    }
    /**
     * Mirrors the primary bounds, but a shared layout puts this label at the bottom, offset by
     * marginTop. Example: height 40, label 10 and marginTop 3 give y 27.
     */
    private Rect computeSecondaryBounds()
    {
        Rect bounds = new Rect();
        Size mSize = null;
        int maxWidth = this.boundsWidth;
        int maxHeight = this.boundsHeight;
        boolean showingNumber = StringUtil.isNotEmpty(this.getPrimaryText());
        Size constraint = new Size(maxWidth, 0);
        if (secondaryField != null)
        {
            mSize = secondaryField.constrainSize(constraint);
        }
        bounds.height = (mSize != null ? mSize.height : 0);
        if (!showingNumber && maxHeight > bounds.height)
        {
            bounds.y = (maxHeight - bounds.height)/2;
        }
        else
        {
            bounds.y = maxHeight-bounds.height- this.marginTop;
        }
        bounds.x += this.marginLeft;
        bounds.width = Math.max(maxWidth-bounds.x-this.marginRight, 0);
        return bounds;
    }

    public final void onRootAttached()
    {
        // Existing labels are recoloured after attaching because getSelectorColor depends on
        // isHostReady.
        super.onRootAttached();
        if (primaryField != null)
        {
            primaryField.setColor(this.getSelectorColor(2));
        }
        if (secondaryField != null)
        {
            secondaryField.setColor(this.getSelectorColor(1));
        }
    }

    public final void updateSecondaryIcon(int normal, int pressed)
    {
        // Rebuilds the secondary table from the current host state and replaces the stored one.
        // The next recolouring, such as onRootAttached, picks it up.
        secondaryIcon = initImage(secondaryIcon,
        this.isHostReady() ? -6 : -5, secondaryField, normal, pressed);
    }
    public final void updatePrimaryIcon(int normal, int pressed)
    {
        primaryIcon = initImage(primaryIcon,
        this.isHostReady() ? -8 : -7, primaryField, normal, pressed);
    }

    /**
     * Selector 1 is the secondary label and selector 2 the primary; any other value throws. The
     * table and the key chosen by isHostReady go through orDefault, then getStateFor.
     */
    private int getSelectorColor(int sel)
    {
        IntTable icon = null;
        int normal, pressed;
        if (sel == 1)
        {
            icon = secondaryIcon;
            normal = -5;
            pressed = -6;
        }
        else
        if (sel == 2)
        {
            icon = primaryIcon;
            normal = -7;
            pressed = -8;
        }
        else
        {
            throw new IllegalArgumentException("invalid selector: " + sel);
        }
        return this.getStateFor(orDefault(icon, this.isHostReady() ? pressed : normal));
    }
}
