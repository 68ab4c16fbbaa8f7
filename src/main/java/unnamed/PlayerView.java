/*
 * Contract for a view hosted by a ViewManager, with lifecycle through attach, detach and
 * initialize, key and pointer input, painting with or without a Viewport, and state flags.
 * NavigationController.populateMenu reads replacesMenu and getMenuItems: when replacesMenu is
 * false, the non-null entries of getMenuItems are added to the menu.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface PlayerView extends Callback {
   void initialize();

   void scrollBy(int amount);

   void setFocusIndex(int index);

   void attach(ViewManager manager);

   boolean keyPressed(int keyCode, int action);

   boolean keyReleased(int keyCode, int action);

   void paint(Graphics graphics);

   void setSize(int width, int height);

   void keyRepeated(int keyCode);

   void detach(ViewManager manager);

   ViewManager getViewManager();

   void setSelectedIndex(int index);

   void setContext(ViewContext context);

   void paint(Graphics graphics, Viewport viewport);

   void setVisible(boolean visible);

   void setFocused(boolean focused);

   void setLayout(LayoutContext layout);

   CommandSet getCommands();

   int handlePointer(MotionTracker event);

   boolean isVisible();

   boolean isFocused();

   boolean isLoaded();

   void setLoaded(boolean loaded);

   boolean replacesMenu();

   Vector getMenuItems();

   void setActive(boolean active);
}
