package unnamed;

/**
 * Colours and decoration of an old-UI component. A style with a frame draws the component as a
 * popup, which a tap outside its bounds dismisses.
 */
public final class ComponentStyle {
    public int foreground;
    public int background;
    public Object font;
    public Object frame;

    public ComponentStyle(int foreground, int background, Object font, Object frame) {
        this.foreground = foreground;
        this.background = background;
        this.font = font;
        this.frame = frame;
    }

    public final boolean isPopup() {
        return frame != null;
    }
}
