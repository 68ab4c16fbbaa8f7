package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Modal-style panel drawn centred on screen inside a dark frame, 30 pixels smaller than its bounds
 * in each direction.
 */
public final class ScrollPanel extends ItemList implements ScreenView {
   public int width2;
   public int height2;
   private MenuBase renderer;
   public int contentHeight;
   public int contentWidth;
   public int rowHeight;

   public ScrollPanel() {
      this.setPadding(0);
      this.setScrollStep(1);
      if(AppSettings.getInstance().getBoolean("sk.blackberry", false)) {
         this.renderer = new MenuScreen();
      } else {
         this.renderer = new MenuList();
      }

   }

   /**
    * The stored size is the area paint centres the panel in.
    */
   public final void scrollTo(int x, int y) {
      this.width2 = x;
      this.height2 = y;
      this.renderer.layout(x, y);
   }

   public final void onShow() {
      this.resetLayout();
   }

   /**
    * Returns rowHeight, not a separate state value.
    */
   public final int getState() {
      return this.rowHeight;
   }

   public final void setBounds(int x, int y, int w, int h, boolean keepFocus, boolean animate) {
      // 15 pixels of margin per side. Example: 240x320 bounds give 210x290 content.
      this.contentWidth = w - 30;
      this.contentHeight = h - 30;
      this.setContentSize(this.contentWidth, this.contentHeight, false);
      this.viewHeight = this.contentHeight;
   }

   public final WrappedTextItem createButton(String text) {
      WrappedTextItem dd1;
      (dd1 = new WrappedTextItem(false)).setText(text);
      dd1.setFont(UiTheme.getInstance().getFont(1, true));
      dd1.alignment2 = 0;
      dd1.focusColor = UiTheme.getColor(4);
      dd1.color = UiTheme.getColor(9);
      dd1.padding = 5;
      // Each button is handed to the renderer as soon as it is created.
      this.onItemChosen(dd1);
      return dd1;
   }

   public final WrappedTextItem createUnselectedButton(String text) {
      WrappedTextItem dd1;
      (dd1 = this.createButton(text)).setFont(UiTheme.getInstance().getFont(0, false));
      return dd1;
   }

   public final void paint(Graphics graphics) {
      // Example: width2 240 with content width 210 gives left = 15.
      int left = this.width2 - this.contentWidth >> 1;
      int top = this.height2 - this.viewHeight >> 1;
      // The frame reaches 12 pixels beyond the content on every side.
      drawFrame(graphics, left - 12, top - 12, this.contentWidth + 24, this.viewHeight + 24);
      graphics.translate(left, top);
      super.paint(graphics);
      graphics.translate(-left, -top);
   }

   private static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
      graphics.setColor(0);
      graphics.fillRect(x, y, w, h);
      // Top edge 0x404040. The other three edges 0x808080.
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
      this.renderer.view = this.view;
   }
}
