package unnamed;

public final class MenuBarLayout extends MediaBar
{
    public MenuBarLayout(final Rect rect) {
        super(rect, false);
    }
    
    public final boolean isExpanded() {
        return layoutMode != 0;
    }
    
    public final Rect computeLabelRect(final int n) {
        final Rect rect = new Rect();
        final Rect rect2 = computeZoneRect(3);
        final int height = MediaBar.timeFont.getHeight();
        switch (n) {
            case 0: {
                rect.width = timeWidth;
                rect.height = height;
                rect.x = computeIconRect(2).getRight() + 4;
                rect.y = rect2.y + (rect2.height - height) / 2;
                break;
            }
            case 1: {
                rect.width = remainWidth;
                rect.height = height;
                rect.x = computeIconRect(1).x - 5 - rect.width;
                rect.y = rect2.y + (rect2.height - height) / 2;
                break;
            }
            default: {
                return super.computeLabelRect(n);
            }
        }
        return rect;
    }
    
    public final Rect computeIconRect(final int n) {
        if (n == 0) {
            return null;
        }
        final Rect rect = new Rect();
        final Rect rect2 = computeZoneRect(3);
        rect.width = MediaBar.icons[n].getWidth();
        rect.height = MediaBar.icons[n].getHeight();
        switch (n) {
            case 1: {
                rect.x = rect2.getRight() - 4 - rect.width;
                break;
            }
            case 2: {
                rect.x = rect2.x + 4;
                break;
            }
        }
        rect.y = rect2.y - (rect.height - rect2.height) / 2;
        return rect;
    }
    
    public final Rect computeZoneRect(final int n) {
        Rect rect = null;
        switch (n) {
            case 2: {
                rect = new Rect();
                final Rect zoneRect = super.computeZoneRect(3);
                rect.height = MediaBar.timeFont.getHeight() / 2;
                rect.y = zoneRect.y + (zoneRect.height - rect.height) / 2;
                final Rect labelRect = computeLabelRect(0);
                final Rect labelRect2 = computeLabelRect(1);
                rect.x = labelRect.getRight() + 4;
                rect.width = labelRect2.x - 4 - rect.x;
                break;
            }
            default: {
                rect = super.computeZoneRect(n);
                break;
            }
        }
        return rect;
    }
}
