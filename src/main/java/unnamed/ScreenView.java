/*
 * View contract for a screen: painting, bounds, focus, scrolling, state and data access, plus
 * wiring to a model, a store listener, a parent layout and a menu controller.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface ScreenView extends SizeMeasurer, ItemListener {
    void paint(Graphics g);
    void onShow();
    void setBounds(int x, int y, int width, int height, boolean respectWidth, boolean respectHeight);
    void setFocused(boolean focused);
    void scrollTo(int y, int speed);
    int getState();
    void setModel(ViewListener model);
    void setListener(Store listener);
    boolean contains(int x, int y);
    byte[] getData();
    void setParent(LayoutContext parent);
    MenuBase getController();
}
