/*
 * Paints a list row for a content node and adds a progress bar at its right end when the node
 * carries integer value 65558; other nodes go to the parent renderer and non-nodes are refused.
 * The frame width of the bar is taken out of the space left for the row text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressItemRenderer extends TrackRowRenderer {
    private static Image activeIcon;
    private static Image inactiveIcon;

    public final boolean paintItem(Object object, Graphics g, int x, int y, int w, boolean selected) {
        Image image = null;
        if (!(object instanceof ContentNode)) {
            return false;
        }
        ContentNode node = (ContentNode) object;
        Integer progressValue = node.getIntegerValue(65558);
        if (progressValue == null) {
            return super.paintItem(object, g, x, y, w, selected);
        }
        // Sizes come from the renderer's own width and height fields, not the w argument.
        ListItem2.paintBackground(g, x, y, selected, width, height, 16777215, 2);
        // The current track gets its own icon pair; other rows use the inherited images,
        // normalImage when selected and focusedImage otherwise.
        if (isCurrentTrack(node)) {
            if (selected) {
                image = activeIcon;
            } else {
                image = inactiveIcon;
            }
        } else if (selected) {
            image = normalImage;
        } else {
            image = focusedImage;
        }
        if (image != null) {
            g.drawImage(image, x + 2, y + (height >> 1), Graphics.VCENTER | Graphics.LEFT);
        }
        int barWidth = drawProgressBar(g, x, y, width, height, progressValue.intValue());
        // Text width leaves room for the bar, a 10-pixel gap and the border width.
        int textWidth = (((width - barWidth) - 8) - 2) - ListItem2.getBorderWidth();
        ItemRenderer2.drawMediaItem(g, listener, node, x + ListItem2.getBorderWidth(), y + (height >> 1), textWidth, selected, hasFlag((ContentNode) object), isSelectable(object), this);
        return true;
    }

    public static int drawProgressBar(Graphics g, int x, int y, int width, int height, int percent) {
        Image frame = ImageCache.loadImage(84);
        // Percent is clamped to 0..100, and the inner bar is 4 pixels narrower and shorter than
        // the frame, so a 40×12 frame at 50% fills 18 of 36 columns.
        int clamped = Math.min(Math.max(0, percent), 100);
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        int barWidth = frameWidth - 4;
        int barHeight = frameHeight - 4;
        int offsetX = width - frameWidth - 4;
        int barY = y + (height - barHeight >> 1);
        int insetX = (frameWidth - barWidth) / 2;
        int insetY = (frameHeight - barHeight) / 2;
        int filled = clamped * barWidth / 100;
        g.setColor(16711680);
        g.fillRect(x + offsetX, barY, filled, barHeight);
        g.setColor(16777215);
        g.fillRect(x + offsetX + filled, barY, barWidth - filled, barHeight);
        // The frame is drawn last and shifted by the inset so it surrounds both fills.
        g.drawImage(frame, x + offsetX - insetX, barY - insetY, Graphics.TOP | Graphics.LEFT);
        return frameWidth;
    }

    public final boolean hasFlag(ContentNode object) {
        if (super.hasFlag(object)) {
            return true;
        }
        if (object.getIntegerValue(65558) != null) {
            return true;
        }
        return false;
    }

    static {
        activeIcon = ImageCache.loadImage(36);
        inactiveIcon = ImageCache.loadImage(37);
    }
}
