/*
 * Fills a rectangle with one color. Opaque colors use fillRect, translucent ones tile a 16 by 16
 * image with per-pixel alpha, and fully transparent colors draw nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PatternFill extends OverlayPainter {
   private int color;
   private Image tile;

   public PatternFill(int color) {
      this.color = color;
      int alpha;
      // The tile is made only for translucent colors, the only case where paint draws it.
      if ((alpha = ColorUtil.getAlpha(color)) > 0 && alpha < 255) {
         // 16x16 tile of the translucent color
         int[] pixels = new int[256];

         for(int i = pixels.length - 1; i >= 0; --i) {
            pixels[i] = color;
         }

         this.tile = Image.createRGBImage(pixels, 16, 16, true);
      }

   }

   public final void paint(Graphics graphics, Rect bounds, Rect other) {
      int alpha;
      if ((alpha = ColorUtil.getAlpha(this.color)) == 255) {
         graphics.setColor(this.color);
         graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
      } else if (alpha > 0) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         // Clipping to bounds cuts off the last row and column of tiles. For a width of 40, tiles
         // are drawn at offsets 0, 16 and 32, and the third shows only 8 pixels.
         graphics.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);

         for(int y = bounds.y; y < bounds.getBottom(); y += 16) {
            for(int x = bounds.x; x < bounds.getRight(); x += 16) {
               graphics.drawImage(this.tile, x, y, 0);
            }
         }

         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }

   }
}
