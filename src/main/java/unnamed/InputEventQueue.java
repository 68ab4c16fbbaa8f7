/*
 * Buffers input events from any thread and dispatches them later on the scheduler's thread. Key,
 * pointer, region, size and visibility notifications become UiCommand objects that go into a
 * growable array guarded by lock. addEvent wakes the registered TaskScheduler, and refresh later
 * drains the array and hands each event to BaseMidlet. Raw key codes are translated using codes
 * from AppConfig and the game-action table of the Surface set by setGameKeys. Pointer drags are
 * recorded in a 20-slot ring of samples to give a speed estimate.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class InputEventQueue implements Refreshable {
   private Surface gameKeys;
   private TaskScheduler listener;
   /**
    * Pending events; the array is null when empty, and only the first eventCount slots are used.
    * Both fields are accessed only under lock.
    */
   private UiCommand[] events;
   private int eventCount;
   private Object lock = new Object();
   private int lastX;
   private int lastY;
   /**
    * The soft-key defaults match the fallbacks in loadKeyCodes. For the other configurable keys, 0
    * means "not configured" and disables the mapping.
    */
   private int leftSoftKey = -6;
   private int rightSoftKey = -7;
   private int volumeUpKey = 0;
   private int volumeDownKey = 0;
   private int backKey = 0;
   private int shiftCaseKey = 0;
   private int backspaceKey = 0;
   private boolean qwertyCanvas;
   private int lastKeyCode = 0;
   private int lastMappedKey = 0;
   /**
    * Slot in the ring buffer of pointer samples that holds the newest one.
    */
   private byte historyIndex;
   private long[] historyTimes = new long[20];
   private int[] historyX = new int[20];
   private int[] historyY = new int[20];
   private ItemSlot[] regions;
   private int regionCount;
   /**
    * Records whether a press has been seen without a matching release. Drag or release events that
    * arrive without a press synthesize one.
    */
   private boolean pointerDown;

   public InputEventQueue() {
      this.qwertyCanvas = false;
      this.loadKeyCodes();
   }

   public final void setGameKeys(Surface surface) {
      this.gameKeys = surface;
      UiCommand.setEnabled(surface.getBufferedHeight() == 1);
   }

   public final void setListener(TaskScheduler listener) {
      this.listener = listener;
      // Registers with the argument 1; removeListener unregisters with the same value and only
      // when given the scheduler that is currently held.
      this.listener.addListener(this, 1);
   }

   public final void removeListener(TaskScheduler listener) {
      if (this.listener == listener) {
         this.listener.removeListener(this, 1);
         this.listener = null;
      }

   }

   /**
    * The queue is swapped out under the lock, and dispatch happens outside it. Handlers can
    * therefore call addEvent without deadlocking, and their new events wait for the next refresh.
    * An exception from one event goes to onError, and the remaining events are still dispatched.
    */
   public final void refresh() {
      UiCommand[] queued;
      int count;
      int i;
      synchronized(this.lock) {
         queued = this.events;
         count = this.eventCount;
         this.events = null;
         this.eventCount = 0;
         i = 0;
      }

      while(i < count) {
         try {
            BaseMidlet.getInstance().dispatchEvent(queued[i]);
         } catch (Exception e) {
            BaseMidlet.getInstance().onError(e);
         }

         ++i;
      }

   }

   /**
    * slot.dirty holds whether the pointer was last inside the slot. The XOR fires only on a
    * change, so each slot gets one entered event on the way in and one exited event on the way
    * out.
    */
   private void updateRegions(int x, int y) {
      for(int i = 0; i < this.regionCount; ++i) {
         ItemSlot slot;
         Rect bounds = (slot = this.regions[i]).bounds;
         boolean dirty = slot.dirty;
         boolean inside = bounds.containsPoint(x, y);
         if (dirty ^ inside) {
            slot.dirty = inside;
            if (inside) {
               this.addRegionEntered(slot.value);
            } else {
               this.addRegionExited(slot.value);
            }
         }
      }

   }

   /**
    * For the five special codes, this returns whether the matching key is configured as non-zero.
    * Every other code returns true.
    */
   public final boolean isKeyPressed(int keyCode) {
      boolean result;
      switch(keyCode) {
      case -10004:
         result = backKey != 0;
         break;
      case -10002:
         result = volumeDownKey != 0;
         break;
      case -10001:
         result = volumeUpKey != 0;
         break;
      case -10000:
         result = shiftCaseKey != 0;
         break;
      case 8:
         result = backspaceKey != 0;
         break;
      default:
         result = true;
      }

      return result;
   }

   private boolean isQwertyChar(char ch) {
      return this.qwertyCanvas && StringUtil.isSafeChar(ch);
   }

   /**
    * Capacity grows 8, 16, 32 and so on by doubling, with the existing events copied over. The
    * listener is read once into a local, so a concurrent removeListener cannot cause a null
    * dereference here.
    */
   public final void addEvent(UiCommand event) {
      synchronized(this.lock) {
         if (this.events == null || this.eventCount == this.events.length) {
            int size;
            if (this.events == null) {
               size = 8;
            } else {
               size = 2 * this.events.length;
            }

            UiCommand[] grown = new UiCommand[size];
            if (this.events != null) {
               System.arraycopy(this.events, 0, grown, 0, this.eventCount);
            }

            this.events = grown;
         }

         this.events[this.eventCount++] = event;
         TaskScheduler current = this.listener;
         if (current != null) {
            current.wake();
         }

      }
   }

   /**
    * The event carries both the raw code and the translated code. Without translate, both are the
    * same value.
    */
   public final void pressKey(int keyCode, boolean repeated, boolean translate) {
      int mapped = keyCode;
      if (translate) {
         mapped = this.mapKey(keyCode);
      }

      this.addEvent(new UiCommand((byte) 0, keyCode, mapped, repeated));
   }

   public final void releaseKey(int keyCode, boolean translate) {
      int mapped = keyCode;
      if (translate) {
         mapped = this.mapKey(keyCode);
      }

      this.addEvent(new UiCommand((byte) 1, keyCode, mapped, false));
   }

   /**
    * Refilling the whole history with the press point means a drag straight after the press
    * measures speed against this position.
    */
   public final void pointerPressed(int x, int y) {
      this.resetHistory(x, y);
      this.lastX = x;
      this.lastY = y;
      this.pointerDown = true;
      Point point = new Point(x, y);
      this.addEvent(new UiCommand((byte) 2, point, 0, 0, 0, 0));
      this.updateRegions(x, y);
   }

   /**
    * dx and dy are measured from the previous reported position. The speed is computed after lastX
    * and lastY are updated, so it compares an older sample against the current point.
    */
   public final void pointerDragged(int x, int y) {
      if (!this.pointerDown) {
         this.pointerPressed(x, y);
      }

      int dx = x - this.lastX;
      int dy = y - this.lastY;
      this.recordPoint(x, y);
      this.lastX = x;
      this.lastY = y;
      Point point = new Point(x, y);
      this.addEvent(new UiCommand((byte) 3, point, dx, dy, this.getSpeedX(), this.getSpeedY()));
      this.updateRegions(x, y);
   }

   /**
    * The coordinates (-1, -1) mean "position unknown". The last known position is used instead,
    * which makes dx and dy 0. Unlike a drag, a release adds no history sample and no region
    * update.
    */
   public final void pointerReleased(int x, int y) {
      if (!this.pointerDown) {
         this.pointerPressed(x, y);
      }

      Point point;
      if (x == -1 && y == -1) {
         x = this.lastX;
         y = this.lastY;
         point = new Point(x, y);
      } else {
         point = new Point(x, y);
      }

      int dx = x - this.lastX;
      int dy = y - this.lastY;
      UiCommand event = new UiCommand((byte) 4, point, dx, dy, this.getSpeedX(), this.getSpeedY());
      this.lastX = x;
      this.lastY = y;
      this.pointerDown = false;
      this.addEvent(event);
   }

   public final void addGestureEvent(int width, int height) {
      this.addEvent(new UiCommand((byte) 11, new Size(width, height)));
   }

   public final void addShowEvent() {
      this.addEvent(new UiCommand((byte) 13));
   }

   public final void addHideEvent() {
      this.addEvent(new UiCommand((byte) 14));
   }

   private void addRegionEntered(Object obj) {
      this.addEvent(new UiCommand((byte) 8, obj));
   }

   private void addRegionExited(Object obj) {
      this.addEvent(new UiCommand((byte) 9, obj));
   }

   /**
    * Each event kind is one bit of the mask. For example, a mask of (1 << 3) | (1 << 2) drops
    * kinds 2 and 3 and keeps the others in their original order.
    */
   public final void removeEvents(int kindMask) {
      synchronized(this.lock) {
         if (this.eventCount == 0) {
            return;
         }

         UiCommand[] kept = new UiCommand[this.eventCount];
         int j = 0;

         for(int i = 0; i < this.eventCount; ++i) {
            int bit;
            if (((bit = 1 << this.events[i].kind ) & kindMask) == 0) {
               kept[j++] = this.events[i];
            }
         }

         this.events = kept;
         this.eventCount = j;
      }
   }

   public final void resetState() {
      this.loadKeyCodes();
   }

   /**
    * Called from the constructor and from resetState, so changed configuration takes effect on
    * reset. Clearing the cached last key forces the next mapKey call to look the code up again.
    */
   private void loadKeyCodes() {
      this.lastKeyCode = 0;
      this.lastMappedKey = 0;
      this.leftSoftKey = AppConfig.getInstance().getInt("left.soft.key", -6);
      this.rightSoftKey = AppConfig.getInstance().getInt("right.soft.key", -7);
      this.backKey = AppConfig.getInstance().getInt("back.soft.key", 0);
      this.volumeUpKey = AppConfig.getInstance().getInt("volume.up.key", 0);
      this.volumeDownKey = AppConfig.getInstance().getInt("volume.down.key", 0);
      this.shiftCaseKey = AppConfig.getInstance().getInt("qwerty.shiftcase.code", 0);
      this.backspaceKey = AppConfig.getInstance().getInt("qwerty.backspace.code", 0);
      this.qwertyCanvas = AppConfig.getInstance().getBoolean("qwerty.canvas", false);
   }

   /**
    * One-entry cache: repeated presses of the same key skip the game-action lookup. It relies on
    * loadKeyCodes clearing the cache when the mapping changes.
    */
   private int mapKey(int keyCode) {
      if (keyCode == this.lastKeyCode) {
         return this.lastMappedKey;
      } else {
         this.lastKeyCode = keyCode;
         this.lastMappedKey = this.mapKeyCode(keyCode);
         return this.lastMappedKey;
      }
   }

   /**
    * Checks go in order: code 10 first, then the soft keys, then configured special keys, which
    * only match when non-zero, and finally game actions. A game action is only turned into a
    * direction or fire code when the key is not the matching digit key and not a QWERTY character,
    * so typing '4' stays '4'. An exception from getGameAction leaves the action at 0, and the raw
    * code is returned.
    */
   private int mapKeyCode(int keyCode) {
      if (keyCode == 10) {
         return -5;
      } else if (keyCode == this.leftSoftKey) {
         return -6;
      } else if (keyCode == this.rightSoftKey) {
         return -7;
      } else if (keyCode == this.backKey && this.backKey != 0) {
         return -10004;
      } else if (keyCode == this.volumeUpKey && this.volumeUpKey != 0) {
         return -10001;
      } else if (keyCode == this.volumeDownKey && this.volumeDownKey != 0) {
         return -10002;
      } else if (keyCode == this.shiftCaseKey && this.shiftCaseKey != 0) {
         return -10000;
      } else if (keyCode == this.backspaceKey && this.backspaceKey != 0) {
         return 8;
      } else {
         int action = 0;

         try {
            action = this.gameKeys.getGameAction(keyCode);
         } catch (Exception e) {
         }

         if (action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 && !this.isQwertyChar((char)keyCode)) {
            return -3;
         } else if (action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6 && !this.isQwertyChar((char)keyCode)) {
            return -4;
         } else if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2 && !this.isQwertyChar((char)keyCode)) {
            return -1;
         } else if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 && !this.isQwertyChar((char)keyCode)) {
            return -2;
         } else if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && !this.isQwertyChar((char)keyCode)) {
            return -5;
         } else {
            return keyCode;
         }
      }
   }

   private void resetHistory(int x, int y) {
      long now = System.currentTimeMillis();
      this.historyIndex = 0;

      for(int i = 0; i < 20; ++i) {
         this.historyTimes[i] = now;
         this.historyX[i] = x;
         this.historyY[i] = y;
      }

   }

   /**
    * Advances the write index by one, wrapping from 19 back to 0, and overwrites the oldest
    * sample.
    */
   private void recordPoint(int x, int y) {
      long now = System.currentTimeMillis();
      ++this.historyIndex;
      if (this.historyIndex >= 20) {
         this.historyIndex = 0;
      }

      this.historyTimes[this.historyIndex] = now;
      this.historyX[this.historyIndex] = x;
      this.historyY[this.historyIndex] = y;
   }

   /**
    * elapsed is the sample's time minus now, so it is zero or negative. For example, a sample 150
    * ms old at x=100 with lastX=160 gives (100-160)*1000/(-150) = 400 pixels per second. A zero
    * elapsed time returns 0 instead of dividing.
    */
   private int getSpeedX() {
      long now = System.currentTimeMillis();
      int index = this.findHistoryIndex(now);
      long elapsed;
      int speed;
      if ((elapsed = this.historyTimes[index] - now) == 0L) {
         speed = 0;
      } else {
         speed = (int)((this.historyX[index] - this.lastX) * 1000 / elapsed);
      }

      return speed;
   }

   private int getSpeedY() {
      long now = System.currentTimeMillis();
      int index = this.findHistoryIndex(now);
      long elapsed;
      return (elapsed = this.historyTimes[index] - now) == 0L ? 0 : (int)((this.historyY[index] - this.lastY) * 1000 / elapsed);
   }

   // Walks back through the ring buffer to the first sample older than 100 ms
   private int findHistoryIndex(long now) {
      // If no sample within 19 steps is older than 100 ms, the loop ends on the slot just after
      // historyIndex, the oldest one in the ring.
      int index = this.historyIndex;

      for(int i = 0; i < 19; ++i) {
         if (index == 0) {
            index = 19;
         } else {
            --index;
         }

         if (this.historyTimes[index] < now - 100L) {
            break;
         }
      }

      return index;
   }
}
