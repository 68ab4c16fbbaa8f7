/*
 * Draws a selectable list row with an indicator image, an optional icon and a label, and handles
 * key input for it. arrange computes the label and indicator offsets and the row height that
 * paintContent then uses. The low four bits of flags pick left or right layout and, together with
 * focus and selection, the indicator image. Items that share a Vector through addToGroup act as
 * radio buttons, so selecting one clears the others.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RadioItem extends ListItem2 {
    public boolean selected = false;
    private int labelX = 0;
    private int indicatorX = 0;
    /**
     * Shared Vector of items; null means the item toggles on its own.
     */
    private Vector group = null;
    public int flags = 0;
    public Image icon2;
    public Image selectedIcon2;

    public final boolean isSelectable() {
        return true;
    }

    /**
     * An item joins one group only. A second call throws IllegalArgumentException and leaves the
     * vector unchanged.
     */
    public final void addToGroup(Vector vector) {
        if (this.group == null) {
            vector.addElement(this);
            this.group = vector;
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * In a group, passing false or re-selecting a selected item does nothing, so a grouped item is
     * cleared only by selecting another. Outside a group the value is applied directly.
     */
    public final void setSelected(boolean value) {
        if (this.group != null) {
            // within a group only one item can be selected
            if (value && !this.selected) {
                Enumeration elements = this.group.elements();
                while (elements.hasMoreElements()) {
                    RadioItem radioItem = (RadioItem) elements.nextElement();
                    radioItem.selected = radioItem == this;
                }
            }
        } else {
            this.selected = value;
        }
    }

    public final String getContent() {
        return String.valueOf(this.selected);
    }

    /**
     * Toggles only when TextUtils.isSoftKeyConflict accepts the action and key code, and then
     * returns true only if name is null.
     */
    public final boolean handleEvent(int keyCode, int action) {
        if (!TextUtils.isSoftKeyConflict(action, keyCode)) {
            return false;
        }
        setSelected(!this.selected);
        return this.name == null;
    }

    public final void paintContent(Graphics graphics, int x, int y, int width, boolean focused) {
        if (width < 1) {
            return;
        }
        Image indicator = ImageCache.loadImage(getIndicatorImageId(focused, this.selected, this.flags));
        int iconOffset = 0;
        if (this.icon2 != null) {
            Image image = (!focused || this.selectedIcon2 == null) ? this.icon2 : this.selectedIcon2;
            // The +1, -1 and +0 cancel, which centres the icon: a height of 30 and an icon 16 high
            // give y + 7.
            graphics.drawImage(image, x + 1, (((y + 1) + ((this.height - image.getHeight()) / 2)) - 1) + 0, Graphics.TOP | Graphics.LEFT);
            iconOffset = image.getWidth() + 6;
        }
        // Read as (height - indicator height) >> 1, because subtraction binds tighter than the
        // shift.
        graphics.drawImage(indicator, x + this.indicatorX, (((y + 1) + (this.height - indicator.getHeight() >> 1)) - 1) + 0, Graphics.TOP | Graphics.LEFT);
        if (this.label != null) {
            // With the icon on the right, the text stops 6 pixels before the indicator and also
            // gives up the icon's width plus 6.
            int textWidth = isIconRight() ? ((this.indicatorX - this.labelX) - 6) - iconOffset : (this.position - this.labelX) - this.indicatorX;
            graphics.setColor(UiTheme.getColor(focused ? 9 : 10));
            Font font = UiTheme.getInstance().getFont(1, (this.flags & 16) != 0 || focused);
            graphics.setFont(font);
            // 20 equals Graphics.TOP | Graphics.LEFT.
            UiTheme.drawFittedText(graphics, this.label, x + this.labelX, (((y + 1) + (this.height - font.getHeight() >> 1)) - 1) + 0, 20, textWidth);
        }
    }

    /**
     * Sizes come from image 13 whichever indicator paintContent picks. Left layout, no icon, image
     * 39 20 wide, image 13 16 wide: labelX = 2+6+20 = 28, indicatorX = 28-6-16 = 6, minus
     * (20-16)>>1 = 2 gives 4, centred in the slot.
     */
    public final void arrange(int areaWidth, int areaHeight, LayoutContext layoutContext) {
        int borderWidth = this.icon2 != null ? ListItem2.getBorderWidth() : 0;
        int indicatorHeight = ImageCache.imageHeight(13);
        int fontHeight = UiTheme.getInstance().getFontHeight(1, false);
        int indicatorWidth = ImageCache.imageWidth(13);
        if (!isIconRight()) {
            this.labelX = borderWidth + 2 + 6 + ImageCache.imageWidth(39);
            this.indicatorX = (this.labelX - 6) - indicatorWidth;
            this.indicatorX -= (ImageCache.imageWidth(39) - indicatorWidth) >> 1;
        } else {
            this.labelX = borderWidth + 4;
            // In right layout, the indicator sits 4 pixels left of position.
            this.indicatorX = (this.position - 4) - indicatorWidth;
        }
        this.height = ListItem2.identity(Math.max(indicatorHeight, fontHeight));
    }

    private boolean isIconRight() {
        int style = this.flags & 15;
        return style == 2 || style == 3;
    }

    /**
     * Styles 1 and 3 share images, and unchecked items of any style except 2 get 16 when focused
     * or 17 when not. For example, focused, style 2 and checked gives 40.
     */
    public static int getIndicatorImageId(boolean focused, boolean checked, int style) {
        int imageId;
        if (focused) {
            switch (style & 15) {
                case 1:
                case 3:
                    if (checked) {
                        imageId = 14;
                        break;
                    } else {
                        imageId = 16;
                        break;
                    }
                case 2:
                    if (checked) {
                        imageId = 40;
                        break;
                    } else {
                        imageId = 42;
                        break;
                    }
                default:
                    if (checked) {
                        imageId = 12;
                        break;
                    } else {
                        imageId = 16;
                        break;
                    }
            }
        } else {
            switch (style & 15) {
                case 1:
                case 3:
                    if (checked) {
                        imageId = 15;
                        break;
                    } else {
                        imageId = 17;
                        break;
                    }
                case 2:
                    if (checked) {
                        imageId = 41;
                        break;
                    } else {
                        imageId = 43;
                        break;
                    }
                default:
                    if (checked) {
                        imageId = 13;
                        break;
                    } else {
                        imageId = 17;
                        break;
                    }
            }
        }
        return imageId;
    }

    public final boolean matchesFilter(String str) {
        return true;
    }
}
