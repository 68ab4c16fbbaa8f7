/*
 * Popup strip docked along one screen edge, as long as the screen side and as thick as the default
 * style's key padding. updateBounds recomputes the rectangle from the current screen and runs on
 * each repaint and onHidden call. setPosition changes the edge and asks the display manager for a
 * new layout only while the panel is not hidden. The lifecycle callbacks do nothing.
 */
package unnamed;

public abstract class DockedPanel extends CenteredPopup {
   // 0 = top, 1 = left, 2 = bottom, 3 = right
   private int position = 2;

   public DockedPanel() {
      super(null, 1, 3000);
   }

   public final void setPosition(int position) {
      if (this.position != position) {
         this.position = position;
         if (!this.hidden) {
            BaseMidlet.getInstance().displayManager.refreshLayout();
         }

      }
   }

   public void onData(Object data) {
   }

   public final void updateBounds() {
      Rect bounds = new Rect();
      Rect screen = ScreenLayout.getInstance().getScreenRect();
      // Used as the strip's height for top and bottom and as its width for left and right.
      int thickness = Widget2.getDefaultStyle().getKeyPadding(-2);
      switch(this.position) {
      case 0:
         bounds.x = 0;
         bounds.y = 0;
         bounds.width = screen.width;
         bounds.height = thickness;
         break;
      case 1:
         bounds.x = 0;
         bounds.y = 0;
         bounds.width = thickness;
         bounds.height = screen.height;
         break;
      case 2:
         bounds.x = 0;
         // Example: a screen bottom of 320 and a thickness of 20 put the strip at y 300.
         bounds.y = screen.getBottom() - thickness;
         bounds.width = screen.width;
         bounds.height = thickness;
         break;
      case 3:
         bounds.x = screen.getRight() - thickness;
         bounds.y = 0;
         bounds.width = thickness;
         bounds.height = screen.height;
      }

      this.setBounds(bounds);
   }

   public void onResize() {
   }

   public void repaint(Rect area) {
      this.updateBounds();
   }

   public final void onHidden() {
      this.updateBounds();
   }

   public void onHidden2() {
   }

   public final boolean isShowable() {
      return false;
   }

   public final boolean isClipped() {
      return true;
   }

   public void onBegin(UiCommand command) {
   }

   public final void onEnd(UiCommand command) {
   }

   public final void onPause(UiCommand command) {
   }

   public final void onShow(UiCommand command) {
   }

   public final void onResume(UiCommand command) {
   }

   public final void onClose(UiCommand command) {
   }

   public final void onDispose(UiCommand command) {
   }
}
