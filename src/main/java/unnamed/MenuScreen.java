/*
 * Menu screen whose layout, paint and pointer overrides draw nothing and return 0; its real work
 * is keeping a CommandManager in step with the menu columns. While selecting is true the columns
 * are mirrored as commands. Item changes and group clears update that mirror, and commandAction
 * sends each command, with the columns and navigator, to CommandManager.dispatchCommand. onShow
 * gives the manager the Displayable it works on.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends MenuBase implements CommandListener {
   private CommandManager popup = new CommandManager();
   /**
    * True while the columns are mirrored as commands; only onFocusChanged changes it.
    */
   private boolean selecting = false;

   public final int computeContentHeight() {
      return 0;
   }

   public final void paintContent(Graphics g, boolean selected) {
   }

   public final void paintGroupFrame(Graphics g, int x, int y, int width, int height) {
   }

   public final void paintGroupOverlay(Graphics g, int x, int y, int width, int height) {
   }

   public final void paintItemLabel(Graphics g, MenuItem item, int x, int y) {
   }

   public final void paintItem(Graphics g, MenuItem item, int x, int y, boolean selected) {
   }

   public final void paintGroups(Graphics g, int x, int y, int width, int height, int group) {
   }

   public final int getGroupHeight(int group) {
      return 0;
   }

   public final MenuItem getItemAt(int group, int index) {
      return null;
   }

   public final int countColumnItems(int group) {
      return 0;
   }

   public final int getMaxScroll(int group) {
      return 0;
   }

   public final int getGroupTop(int group) {
      return 0;
   }

   public final int getScrollStart() {
      return 0;
   }

   public final int getRowHeight() {
      return 0;
   }

   public final void onLayoutChanged() {
   }

   public final int handlePointer(MotionTracker tracker) {
      return 0;
   }

   public final int handleDragMove() {
      return 0;
   }

   public final int handleRelease() {
      return 0;
   }

   public final int mapGroup(int group) {
      return 0;
   }

   public final void onShow(Displayable display) {
      this.popup.display = display;
   }

   public final void clearGroup(int group) {
      // The column's entries are removed from the popup before the base class clears it, so no
      // command outlives its item.
      Vector items = super.columns[this.mapGroup(group)];
      this.popup.removeCommandEntries(items);
      super.clearGroup(group);
   }

   public final void onItemAttached(MenuItem item) {
      if(this.selecting) {
         // While selecting, an enabled item just loses its own entry; otherwise all commands are
         // rebuilt from every column.
         if(item.isEnabled()) {
            this.popup.removeCommandEntry(item);
         } else {
            this.popup.clearCommands();
            this.popup.addCommands(super.columns);
         }
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      CommandManager.dispatchCommand(command, super.columns, super.navigator);
   }

   public final void onFocusChanged(boolean focused) {
      // Acts only on a change, so repeated calls with the same value never add the commands twice.
      if(this.selecting != focused) {
         if(!focused) {
            this.popup.clearCommands();
         } else {
            this.popup.addCommands(super.columns);
         }

         this.selecting = focused;
      }

   }
}
