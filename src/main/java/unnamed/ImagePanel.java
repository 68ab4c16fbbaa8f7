/*
 * Paints an optional image inside the given bounds over an optional solid background. The
 * background fills only the clip rectangle and is drawn only when ColorUtil counts the color as
 * opaque.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ImagePanel extends OverlayPainter {
  private ImageHolder image;
  public int backgroundColor = -1;
  private byte hAlign = 1;
  private byte vAlign = 2;

  public ImagePanel() { }

  public ImagePanel(ImageHolder image) {
    this.image = image;
  }

  public final void paint(Graphics g, Rect bounds, Rect clip) {
    if(ColorUtil.isOpaque(this.backgroundColor)) {
      g.setColor(this.backgroundColor);
      g.fillRect(clip.x, clip.y, clip.width, clip.height);
    }
    // The no-argument constructor leaves image null; then only the background is painted.
    if(this.image != null) {
      this.image.drawInBounds(g, bounds.x, bounds.y, bounds.width, bounds.height, this.hAlign, this.vAlign);
    }
  }
}
