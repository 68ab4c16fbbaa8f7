/*
 * Overrides part of the media bar geometry so that two labels, two icons and a strip between them
 * sit in one row inside zone 3. Every other label, icon and zone goes to the parent layout. The
 * zone 2 strip is derived from the two label rectangles, which in turn depend on the icon
 * rectangles, so all of them move together when zone 3 changes.
 */
package unnamed;

public final class MenuBarLayout extends MediaBar
{
    public MenuBarLayout(final Rect rect) {
        super(rect, false);
    }
    
    public final boolean isExpanded() {
        return layoutMode != 0;
    }
    
    public final Rect computeLabelRect(final int label) {
        final Rect rect = new Rect();
        final Rect iconsZone = computeZoneRect(3);
        final int height = MediaBar.timeFont.getHeight();
        switch (label) {
            case 0: {
                rect.width = timeWidth;
                rect.height = height;
                rect.x = computeIconRect(2).getRight() + 4;
                rect.y = iconsZone.y + (iconsZone.height - height) / 2;
                break;
            }
            case 1: {
                rect.width = remainWidth;
                rect.height = height;
                // Label 1 ends 5 px to the left of icon 1.
                rect.x = computeIconRect(1).x - 5 - rect.width;
                rect.y = iconsZone.y + (iconsZone.height - height) / 2;
                break;
            }
            default: {
                return super.computeLabelRect(label);
            }
        }
        return rect;
    }
    
    public final Rect computeIconRect(final int icon) {
        if (icon == 0) {
            return null;
        }
        final Rect rect = new Rect();
        final Rect iconsZone = computeZoneRect(3);
        rect.width = MediaBar.icons[icon].getWidth();
        rect.height = MediaBar.icons[icon].getHeight();
        switch (icon) {
            case 1: {
                rect.x = iconsZone.getRight() - 4 - rect.width;
                break;
            }
            case 2: {
                rect.x = iconsZone.x + 4;
                break;
            }
        }
        // Centres the icon vertically on zone 3; for example, zone y 100 and height 20 with a 30
        // px icon give y 95.
        rect.y = iconsZone.y - (rect.height - iconsZone.height) / 2;
        return rect;
    }
    
    public final Rect computeZoneRect(final int zone) {
        Rect rect = null;
        switch (zone) {
            case 2: {
                rect = new Rect();
                final Rect iconsZone = super.computeZoneRect(3);
                rect.height = MediaBar.timeFont.getHeight() / 2;
                rect.y = iconsZone.y + (iconsZone.height - rect.height) / 2;
                final Rect progressRect = computeLabelRect(0);
                final Rect remainingRect = computeLabelRect(1);
                rect.x = progressRect.getRight() + 4;
                // The strip fills the gap between the labels with 4 px margins; for example, label
                // 0 ending at 60 and label 1 starting at 180 give x 64 and width 112.
                rect.width = remainingRect.x - 4 - rect.x;
                break;
            }
            default: {
                rect = super.computeZoneRect(zone);
                break;
            }
        }
        return rect;
    }
}
