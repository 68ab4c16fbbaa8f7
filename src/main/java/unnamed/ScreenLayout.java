/*
 * Keeps the screen's pixel size, a landscape flag and the content bounds that remain after a
 * key-padding strip is taken off one edge. The constructor reads the size from the Surface and the
 * display type from WidgetFactory. It must run setSize before computeLayout, because computeLayout
 * reads the stored width and height. One shared instance lives in a static field behind
 * setInstance and getInstance.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class ScreenLayout {
    private static ScreenLayout instance;

    private Rect bounds;
    private int width;
    private int height;
    private byte landscape;

    public ScreenLayout(Surface surface) {
        Display.getDisplay(BaseMidlet.getInstance());

        bounds = new Rect();

        int displayW = surface.getWidth();
        int displayH = surface.getHeight();
        int displayType = WidgetFactory.getDisplayType();

        setSize(displayW, displayH);
        computeLayout(displayType, true);
    }

    public static void setInstance(ScreenLayout screenLayout) {
        instance = screenLayout;
    }

    public static ScreenLayout getInstance() {
        return instance;
    }

    public Rect getScreenRect() {
        return new Rect(0, 0, width, height);
    }

    public Rect getBoundsCopy() {
        return new Rect(bounds);
    }

    public boolean isLandscape() {
        if (landscape == 1) {
            return true;
        }
        return false;
    }

    /**
     * Example: for 176x160 the threshold is 160*110/100 = 176, which 176 does not exceed, so the
     * screen is portrait; 177x160 is landscape.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;

        // landscape when the width exceeds 110% of the height
        if (width > (height * 110 / 100)) {
            landscape = 1;
        } else {
            landscape = 0;
        }
    }

    /**
     * The strip width comes from the screen factory's key padding. Display type 0 takes it off the
     * top, 1 off the left, 2 off the bottom and 3 off the right, and each leftover size is floored
     * at 0. Any other type leaves a freshly constructed Rect. When the mode flag is false, the
     * whole screen is used.
     */
    public void computeLayout(int displayType, boolean sidebarPlaylistMode) {
        int keyPaddingWidth = BaseMidlet.getInstance().screenFactory.getKeyPadding(-2);
        Rect bounds = new Rect();
        if (sidebarPlaylistMode) {
            switch (displayType) {
            case 0:
                bounds.x = 0;
                bounds.y = Math.min(keyPaddingWidth, this.height);
                bounds.width = this.width;
                bounds.height = Math.max(this.height - keyPaddingWidth, 0);
                break;
            case 1:
                bounds.x = Math.min(keyPaddingWidth, this.width);
                bounds.y = 0;
                bounds.width = Math.max(this.width - keyPaddingWidth, 0);
                bounds.height = this.height;
                break;
            case 2:
                bounds.x = 0;
                bounds.y = 0;
                bounds.width = this.width;
                bounds.height = Math.max(this.height - keyPaddingWidth, 0);
                break;
            case 3:
                bounds.x = 0;
                bounds.y = 0;
                bounds.width = Math.max(this.width - keyPaddingWidth, 0);
                bounds.height = this.height;
                break;
            }
        } else {
            bounds.x = 0;
            bounds.y = 0;
            bounds.width = this.width;
            bounds.height = this.height;
        }

        this.bounds = bounds;
    }
}
