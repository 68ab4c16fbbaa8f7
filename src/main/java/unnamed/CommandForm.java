/*
 * Popup that stacks ScrollText items vertically inside a bordered box, with an optional icon in
 * the bottom-right corner and a scrollbar when the items are taller than the view. setBounds must
 * run after items are added and before paint, because it sets item widths, measures contentHeight
 * and fixes every drawing position. scrollOffset is zero or negative. Dragging, setFocused steps
 * and fling animations, which report back through onScrollTo, all keep it between viewHeight -
 * contentHeight and 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandForm extends PopupComponent implements ScrollListener {
  public Vector items;
  private final int width2;
  /**
   * Height available for items: the given height minus a 6-pixel margin at top and bottom.
   */
  public int viewHeight;
  public int contentHeight;
  public int visibleHeight;
  private int drawHeight;
  /**
   * Vertical shift of the items: 0 at the top, down to viewHeight - contentHeight at the bottom.
   */
  private int scrollOffset;
  private int itemWidth;
  private int scrollThumbX;
  private int scrollTrackX;
  private int itemX;
  private int itemY;
  private int thumbHeight;
  public Image iconImage = null;
  private boolean hasIcon;
  private int iconX;
  private int iconY;
  private ProgressAnimator flingTask;

  public CommandForm(int w, int h, boolean icon) {
    display = new PopupMenu(PopupComponent.screenWidth, PopupComponent.screenHeight, null, null);
    items = new Vector();
    this.width2 = w;
    hasIcon = icon;
    visibleHeight = 0;
    iconImage = ImageCache.loadImage(25);
    itemWidth = width2 - 6 - 6;
    viewHeight = h - 6 - 6;
  }

  public CommandForm(boolean icon) {
    this(DisplayManager.getInstance().popupWidth, DisplayManager.getInstance().popupHeight, icon);
  }

  public CommandForm() {
    this(DisplayManager.getInstance().popupWidth, DisplayManager.getInstance().popupHeight, false);
  }

  public final void addItem(ScrollText item) {
    items.addElement(item);
  }

  public final ScrollText addNewItem(String string) {
    ScrollText item = DisplayManager.createTextBox(string);
    items.addElement(item);
    return item;
  }

  private int computeContentHeight() {
    int height = 0;
    for (int i = 0; i < items.size(); i++) {
      height += ((ScrollText)items.elementAt(i)).contentHeight;
    }
    return height;
  }

  /**
   * Steps 20 pixels toward the top when hasFocus is true and toward the bottom otherwise, clamped
   * to the range. Does nothing when everything fits.
   */
  public final void setFocused(boolean hasFocus) {
    if (contentHeight > viewHeight) {
      if (hasFocus) {
        scrollOffset += 20;
        if (scrollOffset > 0) {
          scrollOffset = 0;
        }
      }
      else {
        scrollOffset = scrollOffset - 20;
        if ((scrollOffset + contentHeight) < viewHeight) {
          scrollOffset = viewHeight - contentHeight;
        }
      }
    }
  }

  public final void setAnchor(int anchor) {
    state = anchor;
  }

  /**
   * Returns the value stored by setAnchor.
   */
  public final int getContentHeight() {
    return state;
  }

  /**
   * Items are measured at full width first. If they overflow, the width is reduced by 9 pixels for
   * the scrollbar, and by the icon width less 5 when an icon is shown, and the items are measured
   * again. For example, a width of 200 gives 188, then 179.
   */
  public final void setBounds(int xLeft, int yTop, boolean centerX, boolean centerY) {
    int x2 = xLeft;
    int y2 = yTop;
    for (int i = 0; i < items.size(); i++) {
      ((ScrollText)items.elementAt(i)).setWidth(itemWidth);
    }
    contentHeight = computeContentHeight();
    if (contentHeight > viewHeight) {
      itemWidth = width2 - 6 - 6 - 5 - 4;
      if (hasIcon) {
        itemWidth -= iconImage.getWidth() - 5;
      }
      for (int i = 0; i < items.size(); i++) {
        ((ScrollText)items.elementAt(i)).setWidth(itemWidth);
      }
      contentHeight = computeContentHeight();
    }
    // At least 1, so the thumbHeight division cannot divide by zero.
    if (contentHeight <= 0) {
      contentHeight = 1;
    }
    if (centerX) {
      // Half the screen width minus half the popup width.
      x2 = (DisplayManager.getInstance().screenWidth>>1)-(width2>>1);
    }
    visibleHeight = Math.min(contentHeight, viewHeight);
    if (centerY) {
      int newHeight = visibleHeight + 6 + 6;
      if (hasIcon) {
        newHeight += iconImage.getHeight() + 5;
      }
      y2 = (DisplayManager.getInstance().screenHeight>>1)-(newHeight>>1);
    }
    itemX = x2 + 3 + 3;
    itemY = y2 + 3 + 3;
    x = x2;
    y = y2;
    int h = (contentHeight > viewHeight) ? viewHeight : contentHeight;
    width = width2;
    height = h + 6 + 6;
    drawHeight = viewHeight;
    if (hasIcon) {
      height += (iconImage.getHeight() + 5);
      drawHeight += (iconImage.getHeight() + 5);
      iconX = x + width - 3 - 3;
      iconY = y + height - 3 - 3;
    }
    padding = x+3;
    minWidth = y+3;
    minHeight = width-6;
    flags = height-6;
    scrollTrackX = padding + minHeight-2-2-1;
    scrollThumbX = padding + minHeight-2-5;
    // Thumb length is proportional to the visible share: view 100 and content 400 give 25.
    thumbHeight = (viewHeight*viewHeight)/contentHeight;
  }

  public final void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(x, y, width, height);
    g.setColor(0x00ffffff);
    g.drawRect(this.padding, this.minWidth, this.minHeight, this.flags);
    // draw items.

    int yy = itemY + scrollOffset;
    // Items above the view are skipped, and one crossing its top is painted from the hidden
    // offset. One crossing the bottom is cut to the remaining height dh. The loop stops at the
    // first item that starts below drawHeight.
    for (int i = 0; i < items.size(); i++) {
      ScrollText text = (ScrollText)items.elementAt(i);
      if ((yy-itemY) > drawHeight) {
        break;
      }
      int height = text.contentHeight;
      int yy1 = yy + height;
      if (yy1 < itemY) {
        yy = yy1;
        continue;
      }
      int dh = drawHeight-(yy-itemY);
      if (yy < itemY) {
        text.paintFrom(g, itemX, yy, false, itemY-yy, dh);
      }
      else if ((yy-itemY)+text.contentHeight <= drawHeight) {
        text.paint(g, itemX, yy, false);
      }
      else if (((yy-itemY)+text.contentHeight) > drawHeight) {
        text.paintFrom(g, itemX, yy, false, 0, dh);
      }
      yy = yy1;
    }

    if (contentHeight > viewHeight) {
    // draw scrollbar
      g.setColor(0x00ffffff);
      g.drawLine(scrollTrackX, itemY, scrollTrackX, itemY+viewHeight);
      int offset = 0;
      if (contentHeight-viewHeight != 0) {
        // The thumb moves in proportion to the scroll: scrollOffset -150 with view 100, content
        // 400 and thumb 25 puts it 150*75/300 = 37 pixels down.
        offset = (-1*scrollOffset*(viewHeight-thumbHeight))/(contentHeight-viewHeight);
      }
      g.fillRect(scrollThumbX, itemY+offset, 5, thumbHeight+1);
    }

    if (hasIcon) {
      g.setColor(0);
      g.drawImage(iconImage, iconX, iconY, Graphics.BOTTOM|Graphics.RIGHT);
    }
  }

  public final void update() {
    if (flingTask != null) {
      flingTask.cancel();
    }
  }

  /**
   * Touch states 0 and 1 stop a running fling. A state-1 touch outside the box while display is
   * empty cancels the fling and returns -1; every other path returns 1. State 4 flings to the top
   * or bottom depending on drag direction, and other states drag by deltaY with clamping.
   */
  public final int handleComponentEvent(TouchState arg) {
    if (arg.state == 1 || arg.state == 0) {
      if (flingTask != null && flingTask.active) {
        flingTask.deactivate();
      }
    }
    if (display.isEmpty()) {
      int x = arg.startX;
      int y = arg.startY;
      if (x < this.x || x > (this.x + width) || y < this.y || y > (this.y + height)) {
        if (arg.state == 1) {
          update();
          return -1;
        }
      }
    }

    // Content shorter than the view leaves nothing to scroll.
    if (viewHeight > visibleHeight) {
      return 1;
    }

    if (arg.state == 4) {
      int deltaY = arg.getDeltaY();
      if (deltaY > 0) {
        startFling(0);
      }
      else {
        startFling(viewHeight-contentHeight);
      }
      return 1;
    }

    scrollOffset += arg.getDeltaY();
    if (scrollOffset > 0) {
      scrollOffset = 0;
    }
    if ((scrollOffset + contentHeight) < viewHeight) {
      scrollOffset = viewHeight - contentHeight;
    }

    notifyScrolled();
    return 1;
  }

  /**
   * Reuses one animator, created on first use with this form as its listener, and animates from
   * the current offset to the target over 1000 ms.
   */
  private void startFling(int offset) {
    if (flingTask == null) {
      flingTask = new ProgressAnimator(this);
    }

    flingTask.animate(scrollOffset, offset, 1000L, false);
  }

  private void notifyScrolled() {
    if (context != null) {
      context.requestRepaint();
    }
  }

  public final void setActive2(boolean _active) {
  }

  /**
   * Clamps the animated value and stops the animator once it reaches either end.
   */
  final public void onScrollTo(ProgressAnimator task, int value) {
    scrollOffset = value;
    if (scrollOffset > 0) {
      scrollOffset = 0;
      task.deactivate();
    }
    if ((scrollOffset + contentHeight) < viewHeight) {
      scrollOffset = viewHeight - contentHeight;
      task.deactivate();
    }
    notifyScrolled();
  }

  final public void onScrollFinished() {
  }
}
