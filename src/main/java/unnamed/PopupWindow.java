/*
 * Popup window that shows an option menu inside a scroll pane with a 3-pixel border. setModel
 * installs the menu as the pane's content and as the pending focus. showAt sizes and places the
 * popup inside the usable screen area, and adds a vertical scroll bar when the menu is taller than
 * the room available.
 */
package unnamed;

/** Popup menu container with a fixed size border
  * around its scrollable content.
  */
public final class PopupWindow extends CenteredPopup {

  private ScrollPane frame;
  private OptionMenu model;

  private static Size padSize(Size sz) {
    sz = new
      Size(sz);
    // Adds 3 pixels per side, matching the frame's inset of 3 on each edge in showAt.
    sz.width += 6;
    sz.height += 6;
    return sz;
  }

  /**
    * @param OptionMenu model
    */
  public final void setModel(OptionMenu model) {
    if (this.model == model) return;
    if (this.model != null) {
      this.frame.setContentParent((Widget2)null);
      this.setPendingFocus((Widget2)null);
    }
    this.model = model;
    if (this.model != null) {
      this.frame.setContentParent((Widget2)this.model);
      this.model.resetSize();
      this.setPendingFocus((Widget2)this.model);
    }
  }

  /**
    * @param Point p
    */
  public final void showAt(Point p) {
    Rect cropBounds = ScreenLayout.getInstance() .getBoundsCopy();
    cropBounds.applyInsets(BaseMidlet.getInstance().screenFactory .createOverlay(-1));
    Size sz = padSize(ScrollPane.growForBars(this.model .getSize(), false, false, null));

    int x = p.x;
    int y = p.y;
    if (x > cropBounds.getRight()) {
      x = cropBounds.getRight() - sz.width;
    }
    if (x < cropBounds.x) x = cropBounds.x;
    if (y > cropBounds.getBottom()) y = cropBounds.getBottom();
    if (y < cropBounds.y) y = cropBounds.y + sz.height;

    // The popup is anchored with its bottom edge at y; r is the room above y and to the right of
    // x, and clip1 and clip2 are how much height and width don't fit in it.
    Rect r = new Rect(x, 0, cropBounds.width, y);
    r.intersectWith(cropBounds);
    int clip1 = Math.max(sz.height - r.height, 0);
    int clip2 = Math.max(sz.width - r.width, 0);
    if (clip1 != 0 || clip2 != 0) {
      // Moves the bottom down by the shortfall, but not past the crop area: with a crop area
      // spanning 0-300, y 100 and height 150, bottom becomes 150 and the popup spans 0-150.
      int bottom = y + clip1 > cropBounds.getBottom() ? cropBounds.getBottom() : y + clip1;
      int ht2 = bottom - cropBounds.y;
      boolean vbar = ht2 < sz.height;
      if (!vbar) ht2 = sz.height;
      this.frame.setVerticalBarEnabled(vbar);
      // the vertical scroll bar needs extra room
      if (vbar) sz = padSize(ScrollPane.growForBars(this.model .getSize(), false, true, null));
      x = x - clip2 > cropBounds.x ? x - clip2 : cropBounds.x;
      int wd = cropBounds.getRight() - x;
      // Width is capped at the room between x and the right edge of the crop area.
      int ht1 = wd < sz.width ? wd : sz.width;
      this.setBounds(x, bottom - ht2, ht1, ht2);
      this.frame.setBounds(3, 3, ht1 - 6, ht2 - 6);
    } else {
      this.setBounds(x, y - sz.height, sz.width, sz.height);
      this.frame.setBounds(3, 3, sz.width - 6, sz.height - 6);
    }
  }

  /**
    * @returns boolean
    */
  public final boolean isClipped() {
    // Returning true makes WindowManager deliver pointer events that hit this popup to the popup
    // itself, not to the current entry's window.
    return true;
  }

  /**
    * @param UiCommand e
    */
  public final void onPause(UiCommand e) {
    Point p = e.target;
    Rect r = this.getBounds();
    // A pointer position outside the popup's bounds is passed on to the menu as
    // activateItem(true).
    if (!r.contains(p)) this.model.activateItem(true);
  }

  /**
    * @param UiCommand e
    */
  public final void onResume(UiCommand e) { }

  /**
    * @param UiCommand e
    */
  public final void onShow(UiCommand e) { }

  /**
    * @param UiCommand e
    */
  public final void onClose(UiCommand e) { }

  /**
    * @param UiCommand e
    */
  public final void onDispose(UiCommand e) { }

  /**
    * @param Rect r
    */
  public final void repaint(Rect r) { }

  public PopupWindow() {
    super(null, 1, 4000);
    OverlayPainter pt;
    if ((pt = Widget2.getDefaultStyle() .getBackground(-5)) != null) {
      this.setPainter(pt);
      this.setHasPainter(true);
    }
    this.frame = new ScrollPane(null);
    this.frame.setContentEnabled(true);
    this.addChild(this.frame);
  }

}
