/*
 * Keeps a stack of ScreenView overlays, of which only the top is laid out, painted and given keys,
 * and shares one instance through getInstance. push wires a screen to the event handler, this
 * manager and the menu owner, sizes it and then activates it. pop and removeTop drop the top and
 * activate the screen beneath, which restarts the timeout timer when that screen's getState is
 * non-zero. Each change of shown focuses or unfocuses the top screen and requests a repaint, and
 * every setActive call informs the display manager.
 */
package unnamed;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScreenManager implements Store, SizeMeasurer {
   public static ScreenManager instance;
   public Vector stack;
   public boolean shown = false;
   private boolean started = false;
   public int width = 0;
   public int height = 0;
   public ViewListener eventHandler;
   public Store parentListener;
   /**
    * Pending auto-close task for the top screen; a task acts only while it is still the value of
    * this field.
    */
   private TimerTask timeoutTask = null;
   public BrowserCanvas displayManager;
   public LayoutContext menuOwner;
   private WidgetFactory factory = null;

   public ScreenManager() {
      ProgressIndicator.loadFrames();
      this.stack = new Vector();
   }

   private ProgressIndicator createScreen(String text, int firstValue, int secondValue, boolean firstOption, boolean secondOption) {
      if(this.factory == null) {
         // The factory is fetched on first use and kept.
         this.factory = UiTheme.getInstance().midlet.screenFactory;
      }

      return this.factory.createDu(text, firstValue, secondValue, firstOption, secondOption);
   }

   public final void setSize(int newWidth, int newHeight) {
      this.width = newWidth;
      this.height = newHeight;
      // Every stacked screen gets the new size, but only the top is laid out again.
      int count = this.stack.size();

      for(int i = 0; i < count; ++i) {
         ScreenView screen = (ScreenView)this.stack.elementAt(i);
         screen.scrollTo(newWidth, newHeight);
      }

      ScreenView top = this.peek();
      if(top != null) {
         this.layout(top);
      }

   }

   public static ScreenManager getInstance() {
      // Created on the first call; later calls return the same object.
      if(instance == null) {
         instance = new ScreenManager();
      }

      return instance;
   }

   public final synchronized void push(ScreenView screen) {
      screen.setModel(this.eventHandler);
      screen.setListener(this);
      screen.scrollTo(this.width, this.height);
      screen.setParent(this.menuOwner);
      this.stack.addElement(screen);
      this.activateTop();
   }

   private ScreenView peek() {
      return this.stack.isEmpty()?null:(ScreenView)this.stack.lastElement();
   }

   public final void showMessage(String text, int rowHeight) {
      ScrollPanel dialog = createDialog();
      Font font = UiTheme.getInstance().getFont(1, false);
      dialog.addItem(new ScrollText(text, font, 0, 0, UiTheme.getColor(9), UiTheme.getColor(4)));
      dialog.rowHeight = rowHeight;
      this.push(dialog);
   }

   public static ScrollPanel createDialog() {
      return new ScrollPanel();
   }

   public final void showDefault() {
      this.push(this.createScreen((String)null, 0, 0, false, false));
   }

   public final synchronized void pop() {
      // The top is unfocused and told onShow before it is removed; removeTop then activates the
      // next screen if one remains.
      this.setActive(false);
      ScreenView top = this.peek();
      if(top != null) {
         top.onShow();
      }

      this.removeTop();
   }

   public final synchronized void popOverlay() {
      ScreenView top = this.peek();
      // A progress overlay on top is popped normally; otherwise only the topmost one lower in the
      // stack is removed, quietly, with no focus change.
      if(top != null && top instanceof ProgressIndicator) {
         this.pop();
      } else {
         for(int i = this.stack.size() - 1; i >= 0; --i) {
            ScreenView screen = (ScreenView)this.stack.elementAt(i);
            if(screen instanceof ProgressIndicator) {
               this.stack.removeElementAt(i);
               return;
            }
         }
      }

   }

   private void remove(ScreenView screen) {
      // Removing the top goes through pop so the screen below is activated; any other screen is
      // simply taken out.
      if(screen.equals(this.peek())) {
         this.pop();
      } else if(this.stack.contains(screen)) {
         this.stack.removeElement(screen);
      }

   }

   private void removeTop() {
      if(this.stack.size() > 0) {
         this.stack.removeElementAt(this.stack.size() - 1);
         this.activateTop();
      }

   }

   public final boolean handlePress(int keyCode, int gameAction) {
      ScreenView top = this.peek();
      if(top == null) {
         return false;
      } else {
         MenuBase commands = top.getController();
         // A soft key closes an idle top screen, idle meaning not in a submenu and with no items
         // in menu groups 10, 2, 13 and 14; progress overlays are never closed this way. Otherwise
         // the screen gets the key first, and the menu gets it only when the screen does not take
         // it.
         if(!commands.inSubmenu && TextUtils.isSoftKeyConflict(gameAction, keyCode) && isIdle(commands) && !(top instanceof ProgressIndicator)) {
            this.pop();
            return true;
         } else if(!top.contains(keyCode, gameAction)) {
            boolean handled = commands.handleKey(keyCode, gameAction);
            return handled;
         } else {
            return true;
         }
      }
   }

   private static boolean isIdle(MenuBase commands) {
      return commands.countGroupItems(10) == 0 && commands.countGroupItems(2) == 0 && commands.countGroupItems(13) == 0 && commands.countGroupItems(14) == 0;
   }

   private void activateTop() {
      // Any timer of the old top is cancelled before a new one may be set.
      this.stopTimer();
      ScreenView top = this.peek();
      if(top != null) {
         this.layout(top);
         this.started = true;
         this.setActive(true);
         // screens with a timeout close themselves when it runs out
         if(top.getState() != 0) {
            synchronized(this) {
               this.stopTimer();
               this.timeoutTask = new TimerTask() {
                  public final void run() {
                     synchronized(ScreenManager.this) {
                        // A task that was replaced or stopped after it started running does
                        // nothing, so it cannot pop a newer screen.
                        if(ScreenManager.this.timeoutTask != this) {
                           return;
                        }

                        ScreenManager.stopTimer(ScreenManager.this);
                        ScreenManager.this.pop();
                     }
                  }
               };
               // The value from getState is the delay in milliseconds passed to Timer.schedule.
               BrowserCanvas.getTimer().schedule(this.timeoutTask, (long)top.getState());
            }
         }

         if(this.eventHandler != null) {
            this.eventHandler.requestRepaint();
         }

      }
   }

   private synchronized void stopTimer() {
      if(this.timeoutTask != null) {
         this.timeoutTask.cancel();
         this.timeoutTask = null;
      }

   }

   private void layout(ScreenView screen) {
      int widthPercent;
      int heightPercent;
      // E.g. a 240x320 area gives 208x256 at 87% and 80%, or 156x208 for a progress overlay in
      // full screen.
      if(UiTheme.isFullScreen() && screen instanceof ProgressIndicator) {
         widthPercent = 65;
         heightPercent = 65;
      } else {
         widthPercent = 87;
         heightPercent = 80;
      }

      screen.setBounds(0, 0, this.width * widthPercent / 100, this.height * heightPercent / 100, true, true);
   }

   private void setActive(boolean active) {
      boolean wasShown = this.shown;
      // Only a real change touches focus and repaint; the display manager hears of every call,
      // with the new and old state.
      if(this.shown != active) {
         this.shown = active;
         this.peek().setFocused(active);
         this.notifyChanged();
      }

      if(this.displayManager != null) {
         this.displayManager.updateFocus(this.shown, wasShown);
      }

   }

   public final boolean isActive() {
      return this.shown && this.started?true:false;
   }

   public final void paint(Graphics g) {
      ScreenView top = this.peek();
      if(top != null && this.shown) {
         top.paint(g);
      }

   }

   private void notifyChanged() {
      ScreenView top = this.peek();
      if(top != null && this.eventHandler != null) {
         this.eventHandler.requestRepaint();
      }

   }

   public final MenuBase getCurrentCommands() {
      ScreenView top = this.peek();
      return top != null?top.getController():null;
   }

   public final int measure(MotionTracker tracker) {
      // Needs a screen on the stack. An invalid result removes the top, and result 3 is handled
      // like key code 10 with game action 8; the return is always 1.
      int result = this.peek().measure(tracker);
      if(!MotionTracker.isValid(result)) {
         this.remove(this.peek());
      } else if(result == 3) {
         this.handlePress(10, 8);
      }

      return 1;
   }

   public final void putValue(String key, Object value) {
      // The top screen is removed before the answer is passed on; with a null value, the removed
      // screen's own data is sent instead.
      ScreenView top = this.peek();
      if(top != null) {
         this.remove(top);
      }

      Object data;
      if(value == null) {
         data = top.getData();
      } else {
         data = value;
      }

      this.parentListener.putValue(key, data);
   }

   public final void putDefault(String key, Object value) {
   }

   public final boolean isOverlayActive() {
      ScreenView top = this.peek();
      return top != null && top instanceof ProgressIndicator;
   }

   public static void stopTimer(ScreenManager manager) {
      // Lets the anonymous timer task reach the private stopTimer.
      manager.stopTimer();
   }
}
