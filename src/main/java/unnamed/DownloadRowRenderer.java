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
    
    public final boolean paintItem(final Object o, final Graphics graphics, final int x, final int y, final int n, final boolean selected) {
        if (!(o instanceof MediaNode)) {
            return false;
        }
        final MediaNode node = (MediaNode)o;
        // download progress in percent
        final Integer n2 = node.getInteger(65558);
        if (n2 == null) {
            return super.paintItem(o, graphics, x, y, n, selected);
        }
        Image icon;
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
            graphics.drawImage(icon, x + 2, y + (rowHeight - icon.getHeight() >> 1), 20);
        }
        final int textWidth = this.width - 64 - 2;
        if (node.name != null) {
            TrackRow.paintWithLayout(graphics, this.listener, node.name, null, x + 27, y, textWidth, selected, true, this);
        }
        final int n3 = this.width - 32 - 4;
        final int n4 = y + 8 - 2;
        graphics.setColor(14277081);
        graphics.fillRect(n3, n4, 32, 8);
        graphics.setColor(16711680);
        graphics.fillRect(n3, n4 + 1, n2.intValue() * 30 / 100, 6);
        return true;
    }
    
    public final boolean isProgressHidden(final Object o) {
        return ((MediaNode)o).getInteger(65558) == null;
    }
}
