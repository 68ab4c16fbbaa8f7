/*
 * Declares what a row in a list must provide: size measurement inherited from SizeMeasurer,
 * preparation and layout, painting at a position with a focus flag, key and touch handling that
 * each return a boolean, highlight, focus and enabled state, a listener hookup, filter matching,
 * and accessors for its label, text, name, value, description and a MenuItem from getImage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Row contract used by ItemList: layout runs before getHeight is read, and matchesFilter receives
 * lowercased filter text.
 */
public interface ListItem extends SizeMeasurer
{
    public void prepare();

    public int getHeight();

    public String getLabel();

    public String getText();

    public void layout(int width, int height, LayoutContext changeListener);

    public void paint(Graphics g, int x2, int y, int width, boolean focused);

    public String getName();

    public Object getValue();

    public String getDescription();

    public void addLabelKey(final String key, final int pos);

    public String getStringAt(int index);

    public void setWidth(int width);

    public void setListener(ViewListener listener);

    public boolean handleEvent(int direction, int state);

    public boolean handleTouch(int x, int y);

    public boolean isSelectable();

    public void setHighlighted(boolean focus);

    public void setFocused(boolean focused);

    public void setEnabled(boolean enabled);

    public boolean matchesFilter(String filter);

    MenuItem getImage();
}
