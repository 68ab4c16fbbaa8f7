package unnamed;

/**
 * Base of the plain rows of an ItemContainer page (LabelItem, DetailText). process() sets kind to
 * the row width and index to the row height; text 0 is the primary text, any other the secondary.
 * A row is selectable only while enabled and holding a hint (its link).
 */
public abstract class ItemBase implements Item {
    public boolean enabled = true;
    public int kind;
    public int index;
    public String primaryText;
    public String secondaryText;
    public String hint;
    public ViewManager listener;
    /** Tag under which toTagString writes the row's content into the page's XML; null for none. */
    public String description;

    public void reset() {
    }

    public final int getIndex() {
        return index;
    }

    public String getLabel() {
        return null;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getHint() {
        return hint;
    }

    public Object getTag() {
        return null;
    }

    public abstract String getContent();

    public String toTagString() {
        if (description == null) {
            return null;
        }
        return new StringBuffer().append('<').append(description).append('>').append(getContent())
                .append("</").append(description).append('>').toString();
    }

    public void setText(String text, int i) {
        if (i == 0) {
            primaryText = text;
        } else {
            secondaryText = text;
        }
    }

    public String getText(int i) {
        return i == 0 ? primaryText : secondaryText;
    }

    public void handleKey(int keyCode) {
    }

    public void setListener(ViewManager viewManager) {
        listener = viewManager;
    }

    public boolean onPointerPressed(int x, int y) {
        return false;
    }

    public boolean containsPoint(int x, int y) {
        return false;
    }

    public boolean isHintAvailable() {
        return enabled && hint != null;
    }

    public void updateFocus(boolean focus) {
    }

    public void setSelected(boolean isSelected) {
    }

    public void onVisibilityChanged(boolean show) {
    }

    // 0: a touch on the row is not handled.
    public int getCommandPriority(TouchState command) {
        return 0;
    }

    public MenuEntry getDetail() {
        return null;
    }
}
