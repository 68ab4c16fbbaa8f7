/*
 * Callbacks a list uses to paint items, describe them, test whether they can be selected, and
 * receive actions with a layout context.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface ItemRenderer {
    void handleAction(int actionCode, String actionValue, String actionParam, LayoutContext layoutContext);

    int getCount();

    String describe(Object object);

    boolean paintItem(Object obj, Graphics g, int x, int y, int width, boolean selected);

    boolean isSelectable(Object obj);
}
