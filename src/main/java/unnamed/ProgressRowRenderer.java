package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renderer of list items that may carry a progress value. Items without
 * one are painted by the superclass; items with one are painted with a
 * progress bar next to their title.
 */
public final class ProgressRowRenderer extends TrackListItem {

    /**
     * Icon of the current track when focused.
     */
    private static Image activeIcon = ImageCache.getImage(37);

    /**
     * Icon of the current track when not focused.
     */
    private static Image inactiveIcon = ImageCache.getImage(38);


    /**
     * Paints a specific item.
     * 
     * @param modelItem Item.
     * @param g Graphics.
     * @param left Left coordinate.
     * @param top Top coordinate.
     * @param bodyWidth Body width.
     * @param isCurrent Is this item the current focused one.
     * 
     * @return True if this is an item row, false otherwise.
     */
    public boolean paintItem(Object modelItem, Graphics g, int left, int top, int bodyWidth, boolean isCurrent) {
        if (!(modelItem instanceof TreeNode)) {
            return false;
        }

        TreeNode item = (TreeNode) modelItem;
        Integer progressObj = item.getIntegerObject(65558);

        // Items without a progress value are painted entirely by the superclass.
        if (progressObj == null) {
            return super.paintItem(modelItem, g, left, top, bodyWidth, isCurrent);
        }

        Widget.paintFrame(g, left, top, isCurrent, this.width, this.height, 0xFFFFFF, 2);

        Image iconToRender = null;

        // For the current track these icons replace the item's own icons.
        if (TrackListItem.isCurrentTrack(item)) {
            if (isCurrent) {
                iconToRender = activeIcon;
            } else {
                iconToRender = inactiveIcon;
            }
        } else {
            if (isCurrent) {
                iconToRender = this.focusedIcon;
            } else {
                iconToRender = this.icon;
            }
        }

        if (iconToRender != null) {
            g.drawImage(iconToRender, left + 2, top + (this.height >> 1),
                    Graphics.LEFT | Graphics.VCENTER);
        }


        int progressBarWidth = drawProgressBar(g, left, top, this.width, this.height,
                progressObj.intValue());

        // Title width is the row width minus the bar, an 8 px and a 2 px gap, and padding. For
        // example, 176 - 40 - 8 - 2 - 4 = 122.
        int titleMaxWidth = this.width - progressBarWidth - 8 - 
                2 - Widget.getPadding();

        DrawHelper.drawItemText(g, this.style, item,
                left + Widget.getPadding(), top + (this.height>>1), titleMaxWidth, 
                isCurrent, isMarked((TreeNode) modelItem), isSelectable(modelItem), this);

        return true;
    }


    /**
     * Draws a progress bar.
     *
     * @param g Graphics.
     * @param left Left coordinate.
     * @param top Top coordinate.
     * @param bodyWidth Widget width.
     * @param right Height used to center the bar vertically.
     * @param value Progress value [0, 100].
     *
     * @return Width of the progress bar.
     */
    public static int drawProgressBar(Graphics g, int left, int top, int bodyWidth, int right,
                               int value) {
        // value is clamped to 0..100. The fill spans the image width minus 4, red for done and
        // white for the rest, and the image is drawn over it, offset by the margins. For example,
        // with a 44 px image and value 50, the fill is 40 px, 20 red, and xMargin is 2. The full
        // image width is returned whatever the value.
        Image progressBarImg = ImageCache.getImage(90);
        
        //trim progress value to [0, 100] range
        int radius = Math.min(Math.max(0, value), 100);
        //full progress bar width
        int fullWidth = progressBarImg.getWidth();
        //full progress bar height
        int fullHeight = progressBarImg.getHeight();
        //x offset of the progress bar within the widget
        int width = bodyWidth - fullWidth - 4;
        //distance from the top of a track list item to the progress bar area
        int margin = (right - fullHeight + 5) >> 1;
        //progress bar area top coordinate
        int top2 = top + margin;
        //progress bar area full width
        int fullProgressWidth = fullWidth - 4;
        //progress bar area full height
        int fullProgressHeight = 5;
        //X margin of the progress bar area
        int xMargin = (fullWidth - fullProgressWidth) >> 1;
        //Y margin of the progress bar area
        int yMargin = (fullHeight - fullProgressHeight) >> 1;

        //the width of a non-pending progress bar segment
        int progress = (radius * fullProgressWidth) / 100;
        
        g.setColor(0xFF0000);
        g.fillRect(left + width, top2, progress, fullProgressHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(left + width + progress, top2, fullProgressWidth - progress,
                fullProgressHeight);

        g.drawImage(progressBarImg, left + width - xMargin, top2 - yMargin,
                Graphics.TOP | Graphics.LEFT);

        return fullWidth;
    }


    /**
     * Any item carrying a progress value counts as marked.
     */
    public boolean isMarked(TreeNode mozartItem) {
        if (super.isMarked(mozartItem)) {
            return true;
        }

        Integer progressObj = mozartItem.getIntegerObject(65558);
        if (progressObj != null) {
            return true;
        }

        return false;
    }

}
