/*
 * A text field that, while editing with the expanded flag on, fires its action at most once per
 * timer tick after the text changes, and once more when editing ends if a change is still pending.
 * Its menu is a shared select-only list, or select plus cancel in search mode. Cancel ends editing
 * through notifyEditing, which also stops the timer and flushes any pending action.
 */
package unnamed;

import java.util.Vector;

public class SearchFieldView extends Label2 {
   private static Vector selectItems;
   private static Vector searchItems;
   private boolean searchMode;
   private boolean expanded;
   private boolean actionPending;
   private ScheduledEvent timer;

   public SearchFieldView(Rect r) {
      super(r);
      this.setPadding(Widget2.getDefaultStyle().createOverlay(-11));
   }

   public final void setSearchMode(boolean search) {
      if (this.searchMode != search) {
         this.searchMode = search;
         this.setModal(true);
      }
   }

   public final void setExpanded(boolean expand) {
      if (this.expanded != expand) {
         this.expanded = expand;
         // Changing the flag starts the timer during editing and stops it otherwise.
         if (this.isEditing()) {
            this.startTimer();
         } else {
            this.stopTimer();
         }
      }
   }

   private void startTimer() {
      // The key repeat interval is passed as both time arguments of the repeating event.
      long t = Widget2.getDefaultStyle().getKeyRepeatInterval(-5);
      // Clearing the flag means only text changed after this point fires the action.
      this.actionPending = false;
      this.timer = new ScheduledEvent(t, t, this);
      BaseMidlet.getInstance().scheduleEvent(this.timer);
   }

   private void stopTimer() {
      if (this.timer != null) {
         this.timer.invalidate();
         this.timer = null;
      }
   }

   public final void onEditingChanged(boolean b) {
      super.onEditingChanged(b);
      // A call with false while expanded schedules a fresh timer.
      if (this.expanded && !b) {
         this.startTimer();
      }
   }

   public final void onTextChanged(String text) {
      super.onTextChanged(text);
      // Several edits within one tick set the same flag and lead to a single dispatch.
      this.actionPending = true;
   }

   public final void notifyEditing(boolean b) {
      // With no timer running, nothing is flushed.
      if (this.timer != null) {
         this.stopTimer();
         if (this.actionPending) {
            this.actionPending = false;
            Widget.dispatchAction(this.getAction(), this.getActionTarget(), this);
         }
      }

      super.notifyEditing(b);
   }

   public final void onProgress(ScheduledEvent e, long dt) {
      // Events from other timers go to the superclass.
      if (e != this.timer) {
         super.onProgress(e, dt);
      } else {
         // Periodic tick: fire the action once if the text changed since the last tick
         if (this.actionPending) {
            this.actionPending = false;
            Widget.dispatchAction(this.getAction(), this.getActionTarget(), this);
         }
      }
   }

   public final Vector getChildren() {
      return this.searchMode ? createSearchItems(Widget2.getDefaultStyle()) : createSelectItems(Widget2.getDefaultStyle());
   }

   private static Vector createSelectItems(WidgetFactory f) {
      // Built once on first use and then shared by all instances, with the key label from the
      // factory of that first call.
      if (selectItems == null) {
         MenuItem selectItem = new MenuItem(f.getKeyLabel(-4), 6, 0, "com.altarel.mobile.ui.select", null);
         Vector v;
         (v = new Vector()).addElement(selectItem);
         selectItems = v;
      }

      return selectItems;
   }

   private static Vector createSearchItems(WidgetFactory f) {
      if (searchItems == null) {
         MenuItem selectItem = new MenuItem(f.getKeyLabel(-4), 6, 0, "com.altarel.mobile.ui.select", null);
         MenuItem cancelItem = new MenuItem(f.getKeyLabel(-3), 0, 0, "com.altarel.mobile.ui.searchfield.cancel", null);
         Vector v;
         (v = new Vector()).addElement(selectItem);
         v.addElement(cancelItem);
         searchItems = v;
      }

      return searchItems;
   }

   public final boolean updateEnabled(String action, MenuItem2 item) {
      // Compared by reference: it matches the interned literal used for the cancel item, but not
      // an equal string built at run time.
      if ("com.altarel.mobile.ui.searchfield.cancel" == action) {
         item.setEnabled(this.isEnabled());
         return true;
      } else {
         return super.updateEnabled(action, item);
      }
   }

   public final boolean handleCommand(String action, MenuItem2 item) {
      if ("com.altarel.mobile.ui.searchfield.cancel" == action) {
         this.notifyEditing(true);
         return true;
      } else {
         return super.handleCommand(action, item);
      }
   }
}
