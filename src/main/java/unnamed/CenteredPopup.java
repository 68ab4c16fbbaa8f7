package unnamed;

/**
 * A ScreenWidget centered on the screen layout, sized to 87% of its width and 92% of its
 * height (rounded down).
 */
public class CenteredPopup extends ScreenWidget {

    public CenteredPopup(Rect bounds, int style) {
        super(bounds, style, 2000);
    }

    public CenteredPopup(Rect bounds, int style, int mask) {
        super(bounds, style, mask);
    }

    public final boolean isOpaque() {
        return true;
    }

    public final void applyCenteredBounds() {
        setBounds(computeCenteredBounds());
    }

    public Rect computeCenteredBounds() {
        Rect layout = ScreenLayout.getInstance().getBoundsCopy();
        // E.g. a 240x320 layout gives 208x294 at (16, 13). The position uses only the layout's
        // width and height, not its x and y.
        int width = (layout.width * 87) / 100;
        int height = (layout.height * 92) / 100;
        int x = (layout.width - width) / 2;
        int y = (layout.height - height) / 2;
        return new Rect(x, y, width, height);
    }

    public final boolean isInteractive() {
        return false;
    }

    public final boolean canTakeFocus() {
        return true;
    }

    public void repaint(Rect dirty) {
        // Recomputes the bounds, then restores the root's previously active screen.
        DelegatingListener previous = root.activeScreen;
        applyCenteredBounds();
        root.switchActiveScreen(previous);
    }
}
