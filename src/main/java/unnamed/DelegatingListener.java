/*
 * Turns a chain of listener objects into a bubbling handler. Each of the eight lifecycle
 * callbacks, from onBegin to onDispose, passes the command to getParent() and stops when it
 * returns null. The base class returns null parent and null children, is never focusable, and
 * handles and enables no commands. Subclasses override getParent and the hooks they need, and
 * anything they leave alone is forwarded upward.
 */
package unnamed;

import java.util.Vector;

public class DelegatingListener implements CommandHandler {
   /**
    * A subclass that overrides this without calling super stops the command from reaching its
    * ancestors; the same holds for the other seven callbacks.
    */
   public void onBegin(UiCommand command) {
      DelegatingListener parent;
      if ((parent = getParent()) != null) {
         parent.onBegin(command);
      }
   }

   public void onEnd(UiCommand command) {
      DelegatingListener parent;
      if ((parent = getParent()) != null) {
         parent.onEnd(command);
      }
   }

   public void onPause(UiCommand command) {
      DelegatingListener parent;
      if ((parent = getParent()) != null) {
         parent.onPause(command);
      }
   }

   public void onResume(UiCommand command) {
      DelegatingListener parent;
      if ((parent = getParent()) != null) {
         parent.onResume(command);
      }
   }

   public void onShow(UiCommand command) {
      DelegatingListener parent;
      if ((parent = getParent()) != null) {
         parent.onShow(command);
      }
   }

   public void onHide(UiCommand command) {
      DelegatingListener parent;
      if ((parent = getParent()) != null) {
         parent.onHide(command);
      }
   }

   public void onClose(UiCommand command) {
      DelegatingListener parent;
      if ((parent = getParent()) != null) {
         parent.onClose(command);
      }
   }

   public void onDispose(UiCommand command) {
      DelegatingListener parent;
      if ((parent = getParent()) != null) {
         parent.onDispose(command);
      }
   }

   /**
    * Base listeners are never focusable, so isActive() is false unless a subclass overrides this.
    */
   public boolean canTakeFocus() {
      return false;
   }

   /**
    * Subclasses change activity by overriding canTakeFocus, since this method only defers to it.
    */
   public boolean isActive() {
      return canTakeFocus();
   }

   public static boolean isSupported() {
      return true;
   }

   public boolean checkSupported() {
      return isSupported();
   }

   /**
    * A null parent ends the forwarding chain, so in the base class every callback does nothing.
    */
   public DelegatingListener getParent() {
      return null;
   }

   public Vector getChildren() {
      return null;
   }

   /**
    * Returning false tells the caller this listener did not handle the command's enabled state.
    */
   public boolean updateEnabled(String what, MenuItem2 item) {
      return false;
   }

   public boolean handleCommand(String what, MenuItem2 item) {
      return false;
   }
}
