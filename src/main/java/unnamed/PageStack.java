/*
 * Holds loaded pages in order and shows one at a time, switching between them with a 600 ms
 * horizontal slide. Pages arrive through onResult, which configures each one and, when asked,
 * makes the newest one current. Left or right keys the page does not consume, or a horizontal drag
 * past 35 pixels, move to the previous or next page with wrap-around. ProgressAnimator feeds
 * offsets back through onScrollTo and finishes in onScrollFinished, which disables the old page
 * and refocuses the new one. Most other calls forward to the current page or do nothing when there
 * is none.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class PageStack implements ResultCallback, ScrollListener, SelectionListener {
   private static boolean logEnabled;
   /**
    * currentIndex stays -1 until a page is shown; previousIndex holds the page being left during a
    * slide.
    */
   public int currentIndex = -1;
   public int previousIndex = -1;
   /**
    * 0 means no slide, 1 a move to the previous page and 2 a move to the next.
    */
   public int transitionDirection = 0;
   private Stack pages = null;
   public boolean active = false;
   public int width;
   public int height;
   public String title;
   public Object data;
   public ViewManager handler = null;
   public ViewManager parentHandler = null;
   public int backgroundColor = 16777215;
   public int depth;
   /**
    * startTime is set on each reset and endTime whenever a page is shown or an error arrives;
    * their difference is the time shown when logEnabled is set.
    */
   private long startTime = 0L;
   private long endTime = 0L;
   public SelectionListener pageListener;
   private LayoutContext context;
   /**
    * Horizontal paint offset, animated between 0 and width.
    */
   private int scrollOffset;
   private ProgressAnimator animator = null;
   private boolean focused;
   private boolean highlighted;
   /**
    * Drag distance gathered across touch events that the page left unhandled.
    */
   private int dragOffset = 0;

   public PageStack(int width, int height, LayoutContext context) {
      this.width = width;
      this.height = height;
      this.context = context;
      this.reset();
   }

   /**
    * Calls layout on every page, cancels any animation, then starts again with an empty stack and
    * a new start time.
    */
   public final void destroy() {
      for(int i = 0; i < this.pages.size(); ++i) {
         this.pageAt(i).layout();
      }

      if (this.animator != null) {
         this.animator.cancel();
         this.animator = null;
      }

      this.reset();
   }

   private void reset() {
      this.pages = new Stack();
      this.currentIndex = -1;
      this.previousIndex = -1;
      this.active = false;
      this.depth = 1;
      this.startTime = System.currentTimeMillis();
   }

   private long elapsedTime() {
      long elapsed = 0L;
      // If either time is still 0 the measurement is incomplete, and the result is 0.
      if (this.startTime != 0L && this.endTime != 0L) {
         elapsed = this.endTime - this.startTime;
      }

      return elapsed;
   }

   private String timingInfo() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(new StringBuffer().append(", Total Browser time: ").append(this.elapsedTime()).toString());
      return buffer.toString();
   }

   public final void setWidth(int width) {
      this.width = width;
      Element page = this.currentPage();
      if (page != null) {
         page.setIndex(this.width);
      }

   }

   public final void setHeight(int height) {
      this.height = height;
      Element page = this.currentPage();
      if (page != null) {
         page.setSpacing(this.height);
      }

   }

   public final String getTitle() {
      return this.title;
   }

   public final Object getData() {
      return this.data;
   }

   /**
    * The current page must be a ListPageBase for this cast.
    */
   public final byte[] getPageBytes() {
      byte[] bytes = null;
      ListPageBase page = (ListPageBase)this.currentPage();
      if (page != null) {
         bytes = page.toXml();
      }

      return bytes;
   }

   /**
    * The flag is stored even when no active page receives it; page moves later enable the entered
    * page when it is set.
    */
   public final void setHighlighted(boolean highlighted) {
      if (highlighted != this.highlighted) {
         Element page;
         if ((page = this.currentPage()) != null && this.active) {
            page.setEnabled(highlighted);
         }

         this.highlighted = highlighted;
      }

   }

   public final boolean isHighlighted() {
      return this.highlighted;
   }

   /**
    * Nothing moves with fewer than two pages. Index 0 wraps to the last page, so with 3 pages
    * index 0 goes to 2.
    */
   private void moveToPrevious() {
      if (this.pages.size() > 1) {
         this.previousIndex = this.currentIndex;
         if (this.currentIndex > 0 && this.pages.size() > 0) {
            --this.currentIndex;
         } else if (this.currentIndex == 0) {
            this.currentIndex = this.pages.size() - 1;
         }

         if (this.highlighted) {
            this.currentPage().setEnabled(true);
         }

         this.startTransition(1);
      }

   }

   private void moveToNext() {
      if (this.pages.size() > 1) {
         this.previousIndex = this.currentIndex;
         // The modulo wraps forward, so with 3 pages index 2 goes to 0.
         this.currentIndex = (this.currentIndex + 1) % this.pages.size();
         if (this.highlighted) {
            this.currentPage().setEnabled(true);
         }

         this.startTransition(2);
      }

   }

   public final void handleKey(int kind, int code) {
      boolean handled = false;
      Element page = this.currentPage();
      if (page != null) {
         // The page sees the key first; only an unhandled left or right changes the page.
         handled = page.containsPoint(kind, code);
      }

      if (!handled) {
         if (Utils.isDpadLeft(code, kind)) {
            this.moveToPrevious();
         } else if (Utils.isDpadRight(code, kind)) {
            this.moveToNext();
         }
      }

   }

   public final void handlePointer(int x, int y) {
      Element page;
      if ((page = this.currentPage()) != null) {
         page.hitTest(x, y);
      }

   }

   public final void paintCurrent(Graphics g, Item item) {
      Element page;
      if ((page = this.currentPage()) != null) {
         page.paintItem(g, item);
      }

   }

   /**
    * Both slide directions draw the outgoing and incoming pages side by side, width apart,
    * starting at offset minus width. Backwards the offset runs from 0 to width, so the new page
    * enters from the left; forwards it runs from width to 0, so the new page enters from the
    * right.
    */
   public final void paintTransition(Graphics g) {
      int offset = this.scrollOffset;

      Element other;
      if (this.transitionDirection == 1) {
         Element current = this.currentPage();
         // The page after the current one, wrapping to 0, is the one being left when moving back.
         if (this.currentIndex + 1 <= this.pages.size() - 1) {
            other = this.pageAt(this.currentIndex + 1);
         } else {
            other = this.pageAt(0);
         }

         if (current != null && other != null) {
            // The three translations add up to zero, so g ends with its original origin.
            g.translate(offset - this.width, 0);
            current.paint(g);
            g.translate(this.width, 0);
            other.paint(g);
            g.translate(0 - offset, 0);
         }
      } else if (this.transitionDirection == 2) {
         other = this.currentPage();
         Element previous;
         if (this.currentIndex - 1 >= 0) {
            previous = this.pageAt(this.currentIndex - 1);
         } else {
            previous = this.pageAt(this.pages.size() - 1);
         }

         if (previous != null && other != null) {
            g.translate(offset - this.width, 0);
            previous.paint(g);
            g.translate(this.width, 0);
            other.paint(g);
            g.translate(0 - offset, 0);
         }
      } else {
         if ((other = this.currentPage()) != null) {
            other.paint(g);
         }

      }

      // A plain background is drawn only while nothing is loaded and no page is active.
      if (!this.active && this.pages.size() == 0) {
         this.paintBackground(g);
      }

   }

   public final Element currentPage() {
      return this.currentIndex == -1 ? null : this.pageAt(this.currentIndex);
   }

   private void paintBackground(Graphics g) {
      g.setColor(this.backgroundColor);
      g.fillRect(0, 0, this.width, this.height);
      // Nested stacks deeper than 1 get a top line in palette colour 1.
      if (this.depth > 1) {
         g.setColor(Theme.getPaletteColor(1));
         g.drawLine(0, 0, this.width, 0);
      }

   }

   /**
    * Each page is given the parent handler, the depth, the background colour, this stack as its
    * listener and the layout context, then appended. With show it becomes current and active and
    * endTime is recorded; otherwise it is only sized and waits for a later move.
    */
   public final void onResult(Element page, boolean show) {
      new StringBuffer().append("pageReady(show:").append(show).append(")").toString();
      page.setListener(this.parentHandler);
      page.setFocusIndex(this.depth);
      page.setSelection(this.backgroundColor);
      page.setItems(this);
      page.setStyle(this.context);
      this.pages.addElement(page);
      if (show) {
         this.endTime = System.currentTimeMillis();
         this.previousIndex = this.currentIndex;
         this.currentIndex = this.pages.size() - 1;
         page.setAdapter(this.handler);
         page.moveTo(this.width, this.height);
         this.active = true;
         this.handler.requestRepaint();
      } else {
         page.setAdapter(this.handler);
         page.moveTo(this.width, this.height);
      }

      if (logEnabled) {
         DisplayManager.getInstance().showMessageWithButton(this.timingInfo(), "Close");
      }

   }

   public final void onError(Exception error) {
      this.endTime = System.currentTimeMillis();
      // A non-null error clears active, so the plain background can show again while no pages are
      // loaded.
      if (error != null) {
         this.active = false;
      }

   }

   private Element pageAt(int index) {
      Element page = null;
      if (this.isValidIndex(index)) {
         page = (Element)this.pages.elementAt(index);
      }

      return page;
   }

   private boolean isValidIndex(int index) {
      if (index > -1 && this.pages.size() > index) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Stops the outgoing page's focus, then restarts the animator from a new offset: 0 to width
    * going back, width to 0 going forward. The animator is created once and reused.
    */
   private void startTransition(int direction) {
      if (this.isValidIndex(this.previousIndex)) {
         this.pageAt(this.previousIndex).setFocusable(false);
      }

      this.transitionDirection = direction;
      this.stopAnimation();
      int target = 0;
      if (direction == 1) {
         this.scrollOffset = 0;
         target = this.width;
      } else {
         this.scrollOffset = this.width;
         target = 0;
      }

      if (this.animator == null) {
         this.animator = new ProgressAnimator(this);
      }

      this.animator.animate(this.scrollOffset, target, 600L, false);
   }

   private boolean stopAnimation() {
      boolean stopped = false;
      if (this.animator != null) {
         this.animator.deactivate();
         stopped = true;
      }

      return stopped;
   }

   public final void onScrollTo(ProgressAnimator source, int offset) {
      // Each animation step stores the offset and requests a repaint.
      this.scrollOffset = offset;
      if (this.handler != null) {
         this.handler.requestRepaint();
      }

   }

   /**
    * The page switch runs through callOnUi and needs a valid previousIndex; resetting
    * transitionDirection to 0 makes painting show only the current page.
    */
   public final void onScrollFinished() {
      if (this.handler != null && this.isValidIndex(this.previousIndex)) {
         this.handler.callOnUi(new Runnable() {
            public final void run() {
               PageStack.pageOf(PageStack.this, PageStack.this.previousIndex).setEnabled(false);
               PageStack.this.currentPage().setFocusable(true);
            }
         });
      }

      if (this.handler != null) {
         this.handler.requestRepaint();
      }

      this.transitionDirection = 0;
   }

   /**
    * Reports this stack, not the selected item, to pageListener.
    */
   public final boolean onSelect(Object item, boolean selected) {
      if (this.pageListener != null) {
         return this.pageListener.onSelect(this, selected);
      }

      return false;
   }

   public final void setFocused(boolean focused) {
      if (this.focused != focused) {
         this.focused = focused;
         Element page;
         if ((page = this.currentPage()) != null) {
            page.setActive2(focused);
         }
      }

   }

   public final boolean isFocused() {
      return this.focused;
   }

   /**
    * With no page the stack counts as finished; an ItemContainer reports its paused flag and any
    * other Element false.
    */
   public final boolean isPageFinished() {
      Element page;
      return (page = this.currentPage()) == null ? true : (page instanceof ItemContainer ? ((ItemContainer)page).paused : false);
   }

   /**
    * Touch states 0 and 1 reset the drag and go straight to the page. In any other state the page
    * sees the touch first, and a result of 1 ends handling. Otherwise, while no slide is running,
    * the drag is checked and accumulated, deltaY is cleared and 1 is returned.
    */
   public final int handleInput(TouchState touch) {
      Element page;
      if ((page = this.currentPage()) == null) {
         return -1;
      } else {
         int result;
         if (touch.state != 0 && touch.state != 1) {
            result = page.handleTouch(touch);
            if (result == 1) {
               return 1;
            }

            // horizontal drag switches pages once it passes the threshold
            if (this.animator == null || !this.animator.active) {
               // The check comes before the addition, so drags of -20 and -20 reach -40, and only
               // the next event turns that into moveToNext.
               if (Math.abs(this.dragOffset) > 35) {
                  if (this.dragOffset < 0) {
                     this.moveToNext();
                  } else {
                     this.moveToPrevious();
                  }

                  this.dragOffset = 0;
               } else {
                  this.dragOffset += touch.getDragX();
               }
            }

            touch.deltaY = 0;
            return 1;
         } else {
            this.dragOffset = 0;
            return page.handleTouch(touch);
         }
      }
   }

   public final boolean isCurrentSelected() {
      Element page;
      return (page = this.currentPage()) == null ? false : page.isEditable();
   }

   public final boolean isCurrentLoading() {
      Element page;
      return (page = this.currentPage()) == null ? false : page.hasFocus();
   }

   public final void setCurrentVisible(boolean visible) {
      Element page;
      if ((page = this.currentPage()) != null) {
         page.setFocusable(visible);
      }

   }

   public final void exportContent(PopupMenu popup) {
      ListPageBase page;
      PopupMenu sink;
      if ((page = (ListPageBase)this.currentPage()) != null && (sink = page.getSink()) != null) {
         popup.concatItems(sink);
      }

   }

   public final boolean isCurrentReady() {
      Element page;
      if ((page = this.currentPage()) != null) {
         return page.isEmpty();
      }

      return false;
   }

   /**
    * Static access to pageAt, used by the runnable in onScrollFinished.
    */
   public static Element pageOf(PageStack stack, int index) {
      return stack.pageAt(index);
   }
}
