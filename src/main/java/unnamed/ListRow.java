/*
 * Contract for a list row that paints itself, tracks index, selection and width, and reports to an
 * observer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface ListRow {

    void invalidate();

    void setSelected(boolean selected);

    void setIndex(int index);

    int getIndex();

    void paint(Graphics graphics);

    void setWidth(int width);

    void setObserver(ViewListener observer);

    String getLabel();
}
