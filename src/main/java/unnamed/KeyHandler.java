/*
 * Turns raw key events into CommandBinder calls through one shared, non-selectable instance. Only
 * commands of kind 0 are handled: their count is a key code mapped to a dispatch code, while
 * printable characters become inserted text.
 */
package unnamed;

public final class KeyHandler extends BaseItem {
   private static BaseItem instance;

   public static BaseItem getInstance() {
      if (instance == null) {
         instance = new KeyHandler();
      }

      return instance;
   }

   public final boolean isSelectable() {
      return false;
   }

   public final void onEvent(UiCommand cmd) {
      if (cmd.kind != 0) {
         return;
      }
      // For example 8 or -8 dispatch 4, 10, 13 or -5 dispatch 5, and -4 to -1 dispatch 0, 1, 3 and
      // 2.
      switch (cmd.count) {
         case -8:
         case 8:
            CommandBinder.dispatchKey(4, null);
            return;
         case -5:
         case 10:
         case 13:
            CommandBinder.dispatchKey(5, null);
            return;
         case -4:
            CommandBinder.dispatchKey(0, null);
            return;
         case -3:
            CommandBinder.dispatchKey(1, null);
            return;
         case -2:
            CommandBinder.dispatchKey(3, null);
            return;
         case -1:
            CommandBinder.dispatchKey(2, null);
            return;
         default:
            // Printable characters are inserted as text, other keys are dispatched
            if ((cmd.count & -65536) == 0 && cmd.count >= 32) {
               CommandBinder.insertText(String.valueOf((char)cmd.count));
            } else {
               // Negative codes, codes of 0x10000 or more and codes below 32 such as 9 go out as
               // code 6 together with the command.
               CommandBinder.dispatchKey(6, cmd);
            }
      }
   }

   public final boolean isEditable() {
      // Editable only when the item holds two or three items.
      switch(this.getItemCount()) {
         case 2:
         case 3:
            return true;
         default:
            return false;
      }
   }
}
