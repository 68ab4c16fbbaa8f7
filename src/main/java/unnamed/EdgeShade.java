package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EdgeShade extends OverlayPainter
{

  private static final int[] shadeColors = { 6974058, 8092539, 9934743, 11711154, 13224393, 14606046, 15790320 };

  private static final int[] shadeWidths = { 6, 4, 3, 2, 2, 1, 1 };

  private Image leftShade;

  private Image rightShade;

  private int backgroundColor = -1;

  private int shadeSpan = 0;

  private int cachedHeight = 0;

  public EdgeShade(int paramInt)
  {
    this.shadeSpan = paramInt;
  }

  /**
   * paramInt1 is the width and must not exceed 7, the length of the tables. Column k of the left
   * image uses color k, with its last shadeWidths[k] rows set to 0. The right image mirrors the
   * columns. E.g. at height 20, column 0 is colored in rows 0 to 13.
   */
  private void buildShades(int paramInt1, int paramInt2)
  {
    int i = 0;
    int[] arrayOfInt1 = new int[paramInt2 * paramInt1];
    int[] arrayOfInt2 = new int[paramInt2 * paramInt1];
    while (i < paramInt2)
    {
      int j = i * paramInt1;
      for (int k = 0; k < paramInt1; k++)
      {
        int m = shadeColors[k];
        if (i < paramInt2 - shadeWidths[k])
          arrayOfInt1[(j + k)] = m;
        else
          arrayOfInt1[(j + k)] = 0;
        int n = paramInt1 - k - 1;
        int i1 = shadeColors[n];
        if (i < paramInt2 - shadeWidths[n])
          arrayOfInt2[(j + k)] = i1;
        else
          arrayOfInt2[(j + k)] = 0;
      }
      i++;
    }
    this.leftShade = Image.createRGBImage(arrayOfInt1, paramInt1, paramInt2, false);
    this.rightShade = Image.createRGBImage(arrayOfInt2, paramInt1, paramInt2, false);
  }

  public final void paint(Graphics paramGraphics, Rect paramRect1, Rect paramRect2)
  {
    // The images are rebuilt only when the height changes.
    if (paramRect1.height != this.cachedHeight)
    {
      buildShades(this.shadeSpan, paramRect1.height);
      this.cachedHeight = paramRect1.height;
    }
    if (ColorUtil.isOpaque(this.backgroundColor))
    {
      paramGraphics.setColor(this.backgroundColor);
      paramGraphics.fillRect(paramRect1.x, paramRect1.y, paramRect1.width, paramRect1.height);
    }
    paramGraphics.drawImage(this.leftShade, paramRect1.x, paramRect1.y, Graphics.TOP | Graphics.LEFT);
    paramGraphics.drawImage(this.rightShade, paramRect1.getRight() - this.shadeSpan, paramRect1.y, Graphics.TOP | Graphics.LEFT);
  }
}
