/*
 * A centred, framed panel of text rows that also serves as a ScreenView. Keys and touches go to
 * the list handling inherited from PlaylistBuilder. Chosen items, the navigator and the dispatcher
 * are handed to a MenuBase renderer, which is a MenuScreen when "sk.blackberry" is true and a
 * MenuList otherwise. setBounds shrinks the given size by 30 px each way, and paint centres that
 * box within the area given to scrollTo.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollPanel extends PlaylistBuilder implements ScreenView {
   public int width2;
   public int height2;
   private MenuBase renderer;
   public int contentHeight;
   public int contentWidth;
   public int rowHeight;

   public ScrollPanel() {
      super((DownloadManager2)null);
      this.setBackgroundColor(0);
      this.setScrollBarStyle(1);
      if(AppConfig.getInstance().getBoolean("sk.blackberry", false)) {
         this.renderer = new MenuScreen();
      } else {
         this.renderer = new MenuList();
      }

   }

   /**
    * x and y act as the full area width and height. paint centres the content box in them, and the
    * renderer lays out to the same size.
    */
   public final void scrollTo(int x, int y) {
      this.width2 = x;
      this.height2 = y;
      this.renderer.layout(x, y);
   }

   public final void onShow() {
      this.release();
   }

   public final int getState() {
      return this.rowHeight;
   }

   public final void setBounds(int x, int y, int w, int h, boolean keepFocus, boolean animate) {
      // The content box is inset 15 px per side, and viewportHeight is set to match so that paint
      // centres the same box.
      this.contentWidth = w - 30;
      this.contentHeight = h - 30;
      this.setSize(this.contentWidth, this.contentHeight, false);
      this.viewportHeight = this.contentHeight;
   }

   /**
    * Each button uses bold font 1 and a 5 px padding row, while addItem(ScrollText) uses no
    * padding.
    */
   public final ScrollText createButton(String text) {
      ScrollText button;
      (button = new ScrollText(false)).setText(text);
      button.setFont(UiTheme.getInstance().getFont(1, true));
      button.alignment = 0;
      button.highlightColor = UiTheme.getColor(4);
      button.textColor = UiTheme.getColor(9);
      // Each button is added to the panel as soon as it is created.
      this.addItem(new TextRow(button, 5));
      return button;
   }

   public final ScrollText createUnselectedButton(String text) {
      ScrollText button;
      (button = this.createButton(text)).setFont(UiTheme.getInstance().getFont(0, false));
      return button;
   }

   public final void paint(Graphics graphics) {
      // Example: width2 240 and contentWidth 210 give left 15. The frame starts 12 px outside the
      // content box on every side.
      int left = this.width2 - this.contentWidth >> 1;
      int top = this.height2 - this.viewportHeight >> 1;
      drawFrame(graphics, left - 12, top - 12, this.contentWidth + 24, this.viewportHeight + 24);
      graphics.translate(left, top);
      super.paint(graphics);
      graphics.translate(-left, -top);
   }

   /**
    * Fills the box black, draws the top edge in one colour and the bottom, left and right edges in
    * another, then adds the corners.
    */
   private static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
      graphics.setColor(0);
      graphics.fillRect(x, y, w, h);
      graphics.setColor(4210752);
      graphics.drawLine(x, y, x + w - 1, y);
      graphics.setColor(8421504);
      graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
      graphics.drawLine(x, y + h - 1, x, y);
      graphics.drawLine(x + w - 1, y + h - 1, x + w - 1, y);
      BorderPainter.drawCorners(graphics, x, y, w, h, 2);
   }

   public final void onItemChosen(MenuItem item) {
      this.renderer.addItem(item);
   }

   public final MenuBase getController() {
      return this.renderer;
   }

   public final void onNavigatorSet() {
      this.renderer.navigator = this.navigator;
   }

   public final void onAttached() {
      this.renderer.view = this.dispatcher;
   }

   /**
    * A text block shown as a row of the panel.
    */
   public final void addItem(ScrollText text) {
      this.addItem(new TextRow(text, 0));
   }

   public final void setListener(Store listener) {
      this.setNavigator(listener);
   }

   /**
    * Forwards the key to the inherited key handling and returns its result.
    */
   public final boolean contains(int keyCode, int gameAction) {
      return this.handleKey(keyCode, gameAction);
   }

   public final int measure(MotionTracker tracker) {
      return this.handleTouch(tracker);
   }

   /**
    * Row of the panel holding one text block, inset by padding on the left and right; the row is
    * as tall as the laid-out text.
    */
   private static final class TextRow extends ListItem2 {
      private final ScrollText text;
      private final int padding;

      TextRow(ScrollText text, int padding) {
         this.text = text;
         this.padding = padding;
         this.alignment = 5;
      }

      public final String getContent() {
         return null;
      }

      public final void arrange(int width, int extra, LayoutContext context) {
         // Example: row width 200 with padding 5 gives the text 190 px. The height is read after
         // the width is set, so it reflects that width.
         this.text.setWidth(width - (this.padding << 1));
         this.height = this.text.contentHeight;
      }

      public final void paintContent(Graphics g, int x, int y, int extra, boolean selected) {
         this.text.paint(g, x + this.padding, y, selected);
      }
   }
}
