package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Separator row of an ItemContainer page: a fixed 4 px row that cannot be selected and draws the
 * same shade band as GradientBarRenderer.
 */
public final class Divider implements Item {
    private Image shadeImage = null;

    public final void reset() {
    }

    // The row height, as ItemContainer reads it.
    public final int getIndex() {
        return 4;
    }

    public final void process(int width, int height, LayoutContext context) {
        shadeImage = GradientBarRenderer.createShade(width);
    }

    public final void paint(Graphics g, int x, int y, int width, boolean selected) {
        if (shadeImage != null) {
            g.drawImage(shadeImage, x + 14, y + 1, 20);
        }
    }

    public final String getLabel() {
        return null;
    }

    public final void setHint(String hint) {
    }

    public final String getHint() {
        return null;
    }

    public final Object getTag() {
        return null;
    }

    public final String toTagString() {
        return null;
    }

    public final void setText(String text, int index) {
    }

    public final String getText(int index) {
        return null;
    }

    public final void handleKey(int keyCode) {
    }

    public final void setListener(ViewManager viewManager) {
    }

    public final boolean onPointerPressed(int x, int y) {
        return false;
    }

    public final boolean containsPoint(int x, int y) {
        return false;
    }

    public final boolean isHintAvailable() {
        return false;
    }

    public final void updateFocus(boolean focus) {
    }

    public final void setSelected(boolean isSelected) {
    }

    public final void onVisibilityChanged(boolean show) {
    }

    // Always matches, so filtering never hides the separator.
    public final boolean matchesQuery(String query) {
        return true;
    }

    public final int getCommandPriority(TouchState command) {
        return 0;
    }

    public final MenuEntry getDetail() {
        return null;
    }
}
