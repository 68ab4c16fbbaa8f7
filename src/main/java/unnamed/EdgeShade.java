/*
 * Paints a band with shaded columns at its left and right edges, over a solid background fill when
 * ColorUtil.isOpaque accepts the background color. paint builds both edge images from the color
 * and width tables the first time it meets a height, and again whenever the height changes, then
 * draws one image at each side.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EdgeShade extends OverlayPainter
{

  /**
   * Per-column RGB values; index 0 is the outer column of both images.
   */
  private static final int[] shadeColors = { 6974058, 8092539, 9934743, 11711154, 13224393, 14606046, 15790320 };

  private static final int[] shadeWidths = { 6, 4, 3, 2, 2, 1, 1 };

  private Image leftShade;

  private Image rightShade;

  private int backgroundColor = -1;

  private int shadeSpan = 0;

  private int cachedHeight = 0;

  public EdgeShade(int span)
  {
    this.shadeSpan = span;
  }

  /**
   * width must not exceed 7, the length of the tables. Column k of the left
   * image uses color k, with its last shadeWidths[k] rows set to 0. The right image mirrors the
   * columns. E.g. at height 20, column 0 is colored in rows 0 to 13.
   */
  private void buildShades(int width, int height)
  {
    int i = 0;
    int[] leftPixels = new int[height * width];
    int[] rightPixels = new int[height * width];
    while (i < height)
    {
      int j = i * width;
      for (int k = 0; k < width; k++)
      {
        int color = shadeColors[k];
        if (i < height - shadeWidths[k])
          leftPixels[(j + k)] = color;
        else
          leftPixels[(j + k)] = 0;
        // n mirrors k, so with width 4 the right image's column 3 takes the color and cutoff of
        // index 0.
        int n = width - k - 1;
        int mirrorColor = shadeColors[n];
        if (i < height - shadeWidths[n])
          rightPixels[(j + k)] = mirrorColor;
        else
          rightPixels[(j + k)] = 0;
      }
      i++;
    }
    this.leftShade = Image.createRGBImage(leftPixels, width, height, false);
    this.rightShade = Image.createRGBImage(rightPixels, width, height, false);
  }

  public final void paint(Graphics g, Rect bounds, Rect clip)
  {
    // The images are cached for one height; a new height rebuilds both.
    if (bounds.height != this.cachedHeight)
    {
      buildShades(this.shadeSpan, bounds.height);
      this.cachedHeight = bounds.height;
    }
    if (ColorUtil.isOpaque(this.backgroundColor))
    {
      g.setColor(this.backgroundColor);
      g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }
    g.drawImage(this.leftShade, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
    // Placed shadeSpan pixels left of bounds.getRight(), so the image ends exactly at that
    // coordinate.
    g.drawImage(this.rightShade, bounds.getRight() - this.shadeSpan, bounds.y, Graphics.TOP | Graphics.LEFT);
  }
}
