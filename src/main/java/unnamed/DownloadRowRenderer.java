/*
 * Paints a list row for a MediaNode that carries a progress value: an icon for its marked and
 * selected state, the node's name, and a progress bar at the right edge. Nodes without that value
 * are painted by ListContainer. The two icons for marked rows are loaded once and shared by all
 * instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DownloadRowRenderer extends ListContainer
{
    private static Image activeIcon;
    private static Image inactiveIcon;

    static {
        DownloadRowRenderer.activeIcon = ImageCache.loadImage(65);
        DownloadRowRenderer.inactiveIcon = ImageCache.loadImage(64);
    }
    
    public final boolean paintItem(final Object o, final Graphics graphics, final int x, final int y, final int height, final boolean selected) {
        // Returning false tells the caller that nothing was painted.
        if (!(o instanceof MediaNode)) {
            return false;
        }
        final MediaNode node = (MediaNode)o;
        // download progress in percent
        final Integer percent = node.getInteger(65558);
        if (percent == null) {
            return super.paintItem(o, graphics, x, y, height, selected);
        }
        Image icon;
        // Marked rows use the shared icons, and other rows use the container's own icons.
        if (ListContainer.isMarked(node)) {
            if (selected) {
                icon = DownloadRowRenderer.activeIcon;
            }
            else {
                icon = DownloadRowRenderer.inactiveIcon;
            }
        }
        else if (selected) {
            icon = this.selectedIcon;
        }
        else {
            icon = this.defaultIcon;
        }
        if (icon != null) {
            // Centers the icon vertically. Subtraction binds before the shift, so a row of 24 and
            // an icon of 16 give an offset of 4.
            graphics.drawImage(icon, x + 2, y + (rowHeight - icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
        final int textWidth = this.width - 64 - 2;
        if (node.name != null) {
            TrackRow.paintWithLayout(graphics, this.listener, node.name, null, x + 27, y, textWidth, selected, true, this);
        }
        final int barX = this.width - 32 - 4;
        final int barY = y + 8 - 2;
        graphics.setColor(14277081);
        graphics.fillRect(barX, barY, 32, 8);
        graphics.setColor(16711680);
        // The fill is at most 30 px of the 32 px track. For example, 50 percent gives 15.
        graphics.fillRect(barX, barY + 1, percent.intValue() * 30 / 100, 6);
        return true;
    }
    
    /**
     * Expects a MediaNode. Returns true exactly when paintItem would hand the row to the
     * superclass.
     */
    public final boolean isProgressHidden(final Object o) {
        return ((MediaNode)o).getInteger(65558) == null;
    }
}
