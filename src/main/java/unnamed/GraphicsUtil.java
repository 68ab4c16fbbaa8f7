/*
 * Static drawing helpers for MIDP Graphics. They tile an image along one axis across a span,
 * either whole or cropped to the span, and resize an image by sampling source pixels. They also
 * find how many characters of a string fit a pixel width and narrow the current clip to a
 * rectangle. The methods share no state and work only on their arguments.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GraphicsUtil {
   private GraphicsUtil() {
   }

   /**
    * Repeats the image along x when horizontal, otherwise along y, stepping by the image width or
    * height until the span end. Every tile is drawn whole, so the last one can overrun the span:
    * with w 50 and a 20 px image, tiles go at x, x+20 and x+40.
    */
   public static void drawTiledImage(Graphics graphics, Image image, int x, int y, int w, int h, boolean horizontal) {
      int tileX = 0;
      int tileY = 0;
      int tileCount = 0;
      int start;
      int end;
      int step;
      if(horizontal) {
         start = x;
         end = x + w;
         step = image.getWidth();
      } else {
         start = y;
         end = y + h;
         step = image.getHeight();
      }

      for(int i = start; i < end; i += step) {
         if(horizontal) {
            graphics.drawImage(image, i, y, Graphics.TOP|Graphics.LEFT);
         } else {
            graphics.drawImage(image, x, i, Graphics.TOP|Graphics.LEFT);
         }
      }

   }

   /**
    * Works like drawTiledImage but keeps tiles inside the span. The last tile is cut to end - i.
    * When the span is thinner than the image across the tiling axis, every tile is cut to min(h,
    * image height) or min(w, image width). Example: w 50 with a 20 px image draws whole tiles at 0
    * and 20, then a 10 px region at 40.
    */
   public static void drawTiledRegion(Graphics graphics, Image image, int x, int y, int w, int h, boolean horizontal) {
      int srcX = 0;
      int srcY = 0;
      int tileX = 0;
      int tileY = 0;
      int start;
      int end;
      boolean crossClipped;
      int step;
      if(horizontal) {
         start = x;
         end = x + w;
         crossClipped = h < image.getHeight();
         step = image.getWidth();
      } else {
         start = y;
         end = y + h;
         crossClipped = w < image.getWidth();
         step = image.getHeight();
      }

      boolean partial = false;

      for(int i = start; i < end; i += step) {
         boolean lastTile;
         // lastTile is true when a full step would pass end. Cropped tiles use drawRegion from the
         // image's top-left corner, and all others use plain drawImage.
         if((lastTile = i + step > end) || crossClipped) {
            int length = lastTile?end - i:step;
            if(horizontal) {
               graphics.drawRegion(image, 0, 0, length, Math.min(h, image.getHeight()), Sprite.TRANS_NONE, i, y, Graphics.TOP|Graphics.LEFT);
            } else {
               graphics.drawRegion(image, 0, 0, Math.min(w, image.getWidth()), length, Sprite.TRANS_NONE, x, i, Graphics.TOP|Graphics.LEFT);
            }
         } else if(horizontal) {
            graphics.drawImage(image, i, y, Graphics.TOP|Graphics.LEFT);
         } else {
            graphics.drawImage(image, x, i, Graphics.TOP|Graphics.LEFT);
         }
      }

   }

   /**
    * x and y are the target width and height. A same-size request returns the original image.
    * Otherwise each target pixel copies one source pixel, and alpha is kept through createRGBImage
    * with processAlpha true.
    */
   public static Image scaleImage(Image image, int x, int y) {
      int srcWidth = image.getWidth();
      int srcHeight = image.getHeight();
      if(x != srcWidth || y != srcHeight) {
         int[] srcPixels = new int[srcHeight * srcWidth];
         image.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
         int[] dstPixels = new int[x * y];
         // A finished column loop has advanced exactly srcWidth, which is colStep times x plus
         // colRemainder. rowSkip therefore adds only the remaining srcHeight / y - 1 rows, and
         // rowError adds one more row whenever the remainder accumulates past y.
         int rowSkip = srcHeight / y * srcWidth - srcWidth;
         int rowRemainder = srcHeight % y;
         int colStep = srcWidth / x;
         int colRemainder = srcWidth % x;
         int srcIndex = 0;
         int dstIndex = 0;
         int rowError = 0;

         for(int i = y; i > 0; --i) {
            int colError = 0;

            for(int j = x; j > 0; --j) {
               // Example: 10 source columns to 4 gives colStep 2 and remainder 2. The error
               // reaches 4 on every second column, which adds an extra step, so columns 0, 2, 5
               // and 7 are copied and srcIndex ends at 10.
               dstPixels[dstIndex++] = srcPixels[srcIndex];
               srcIndex += colStep;
               if((colError += colRemainder) >= x) {
                  colError -= x;
                  ++srcIndex;
               }
            }

            srcIndex += rowSkip;
            if((rowError += rowRemainder) >= y) {
               rowError -= y;
               srcIndex += srcWidth;
            }
         }

         image = Image.createRGBImage(dstPixels, x, y, true);
      }

      return image;
   }

   /**
    * Returns how many characters from start fit within maxWidth. Null or empty text gives 0. The
    * full-fit test measures the whole text, not the part from start.
    */
   public static int fitTextLength(int maxWidth, Font font, String text, int start) {
      boolean found = false;
      if(text == null) {
         return 0;
      } else {
         int end;
         if((end = text.length()) == 0) {
            return 0;
         } else if(font.stringWidth(text) <= maxWidth) {
            return end - start;
         } else {
            byte steps = 0;
            int low = start;
            int mid = Math.max(end >> 1, low);

            // This is a binary search over the end index. A prefix that is too wide pulls end
            // below mid, and a narrower one raises low to mid. An exact width match stops at once,
            // and when low meets end, that end is the answer.
            for(int limit = maxWidth; low < end; mid = (low + end >> 1) + 1) {
               int width;
               if((width = font.substringWidth(text, start, mid - start)) > limit) {
                  end = mid - 1;
               } else {
                  if(width >= limit) {
                     break;
                  }

                  low = mid;
               }

               if(low >= end) {
                  mid = end;
                  break;
               }
            }

            return mid - start;
         }
      }
   }

   /**
    * Sets the clip to the overlap of the current clip and the rectangle. Without overlap, the
    * computed width or height comes out zero or negative.
    */
   public static void intersectClip(Graphics graphics, int x, int y, int w, int h) {
      int clipX = Math.max(graphics.getClipX(), x);
      int clipY = Math.max(graphics.getClipY(), y);
      graphics.setClip(clipX, clipY, Math.min(graphics.getClipX() + graphics.getClipWidth(), x + w) - clipX, Math.min(graphics.getClipY() + graphics.getClipHeight(), y + h) - clipY);
   }
}
