/*
 * Turns groups of MenuItem vectors into LCDUI commands on the attached Displayable, and routes a
 * fired Command back to the item that owns it. addCommands adds each collected command to display
 * and records it, so clearCommands can later remove that set. dispatchCommand searches the same
 * group layout and writes the matching item's name and data into a Store. It falls back to menu
 * items 1 and 7, which collectCommands may append.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class CommandManager {
   /**
    * Holds the commands added by addCommands, for clearCommands; removeCommandEntry leaves its
    * entries here.
    */
   private Vector commands = new Vector();
   /**
    * While this is null, addCommands and removeCommandEntry do nothing.
    */
   public Displayable display;

   public final void addCommands(Vector[] groups) {
      if(this.display != null) {
         Vector collected = collectCommands(groups);
         Enumeration elements = collected.elements();

         while(elements.hasMoreElements()) {
            Command command = (Command)elements.nextElement();
            this.display.addCommand(command);
            this.commands.addElement(command);
         }

      }
   }

   /**
    * Keeps, in group then item order, the primary command of each item whose isEnabled() returns
    * false, if that command exists and has a non-empty label. Unless a kept command had type EXIT,
    * it then appends menu item 1's command when "enable.exit.command" is true. Menu item 7's
    * command is handled the same way, with BACK and "enable.back.command". Example: with a BACK
    * kept, no EXIT, and both flags true, only item 1's command is appended.
    */
   private static Vector collectCommands(Vector[] groups) {
      Vector result = new Vector();
      // Used as booleans, set to 1 once a kept command of that type is seen.
      int hasExit = 0;
      int hasBack = 0;

      for(int group = 0; group < groups.length; ++group) {
         Vector items = groups[group];

         for(int index = 0; index < items.size(); ++index) {
            MenuItem item;
            if(!(item = (MenuItem)items.elementAt(index)).isEnabled()) {
               Command command;
               if((command = item.getPrimaryCommand()) != null && command.getLabel() != null && command.getLabel().length() > 0) {
                  result.addElement(command);
                  int type;
                  if((type = command.getCommandType()) == Command.BACK) {
                     hasBack = 1;
                  } else if(type == Command.EXIT) {
                     hasExit = 1;
                  }
               }
            }
         }
      }

      MenuItem extraItem;
      Command extraCommand;
      if(hasExit == 0 && AppConfig.getInstance().getBoolean("enable.exit.command", false) && (extraItem = Localization.getMenuItem(1)) != null && (extraCommand = extraItem.getCommand()) != null) {
         result.addElement(extraCommand);
      }

      if(hasBack == 0 && AppConfig.getInstance().getBoolean("enable.back.command", false) && (extraItem = Localization.getMenuItem(7)) != null && (extraCommand = extraItem.getCommand()) != null) {
         result.addElement(extraCommand);
      }

      return result;
   }

   /**
    * Only detaches the command from display; a recorded entry stays in commands.
    */
   public final void removeCommandEntry(MenuItem item) {
      if(this.display != null) {
         Command command;
         if((command = item.getPrimaryCommand()) != null) {
            this.display.removeCommand(command);
         }

      }
   }

   public final void removeCommandEntries(Vector items) {
      for(int index = 0; index < items.size(); ++index) {
         this.removeCommandEntry((MenuItem)items.elementAt(index));
      }

   }

   public final void clearCommands() {
      Enumeration elements = this.commands.elements();

      while(elements.hasMoreElements()) {
         Command command = (Command)elements.nextElement();
         this.display.removeCommand(command);
      }

      // Emptied after removal, so the next addCommands starts a fresh record.
      this.commands.removeAllElements();
   }

   /**
    * Matches by reference, so the Command must be the object getPrimaryCommand returned, and the
    * first match in group order ends the search. Unmatched, menu item 1's command stores that
    * item's name and data, and menu item 7's command stores "backKey" with null. Any other command
    * stores nothing.
    */
   public static void dispatchCommand(Command command, Vector[] groups, Store store) {
      for(int group = 0; group < groups.length; ++group) {
         Vector items = groups[group];

         for(int index = 0; index < items.size(); ++index) {
            MenuItem item;
            if((item = (MenuItem)items.elementAt(index)).getPrimaryCommand() == command) {
               store.putValue(item.name, item.data);
               return;
            }
         }
      }

      MenuItem exitItem = Localization.getMenuItem(1);
      if(command == exitItem.getCommand()) {
         store.putValue(exitItem.name, exitItem.data);
      } else if(command == Localization.getMenuItem(7).getCommand()) {
         store.putValue("backKey", null);
      } else {
         new StringBuffer().append("Command ").append(command.getLabel()).append(" (").append(command.getCommandType()).append(") does not exist.");
      }

   }
}
