/*
 * Draws a progress box: a black panel with a 4 px grey frame, optional scrolling text and detail
 * bar, and a spinner cycling through shared frames. loadFrames must fill frames before setBounds
 * or paint run. setBounds sizes and places the box and works out where text, detail and spinner
 * go. With a handler attached, it replaces any running animation task with one that advances
 * frameIndex and repaints only the spinner rectangle. onShow cancels that task.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressIndicator extends Component {
   /**
    * Shared by all instances: six images from "/progress1.png" through "/progress6.png".
    */
   public static Image[] frames = null;
   public ScrollText textItem = null;
   public GradientBarRenderer detailItem;
   /**
    * Changed under this instance's lock in cancelAnimation and when setBounds schedules a task.
    */
   public TimerTask animTask = null;
   /**
    * Wrapped by modulo in the animation task, so it stays inside frames.
    */
   public int frameIndex = 0;
   public int innerX;
   public int innerY;
   public int iconX;
   public int iconY;
   public int textY;
   private boolean centerH;
   private boolean centerV;

   /**
    * The detail bar is built only with withDetail, but setBounds and paintFrame use it only when
    * there is also non-empty text.
    */
   public ProgressIndicator(String text, int fontSize, int textMode, boolean bold, boolean withDetail) {
      this.container = MenuBase.create();
      this.frameIndex = 0;
      if(withDetail) {
         GradientBarRenderer detail = new GradientBarRenderer();
         this.detailItem = detail;
      }

      if(TextUtils.isNotEmpty(text)) {
         Font font = UiTheme.getInstance().getFont(fontSize, bold);
         ScrollText item = new ScrollText(text, font, textMode, 0, UiTheme.getColor(9), UiTheme.getColor(4));
         this.textItem = item;
      } else {
         this.textItem = null;
      }
   }

   public final int getState() {
      return 0;
   }

   public static void loadFrames() {
      String root = "/";
      frames = new Image[6];
      String base = new StringBuffer().append(root).append("progress").toString();

      // frames that fail to load stay null
      try {
         for(int i = 1; i <= frames.length; ++i) {
            frames[i - 1] = Image.createImage(new StringBuffer().append(base).append(i).append(".png").toString());
         }
      } catch (Exception e) {
      }
   }

   private synchronized void cancelAnimation() {
      if(this.animTask != null) {
         this.animTask.cancel();
         this.animTask = null;
      }

   }

   public final void onShow() {
      this.cancelAnimation();
   }

   public final void setBounds(int x, int y, int width, int requestedHeight, boolean centerH, boolean centerV) {
      this.x = x;
      this.y = y;
      int unit;
      // Without text, width is the request clamped between two and three times image 132's width;
      // with text it is at least three. Example: unit 40 and request 200 give 120 without text,
      // 200 with text.
      int maxWidth = (unit = ImageCache.imageWidth(132)) * 3;
      this.width = Math.max(Math.min(width, maxWidth), unit * 2);
      this.centerH = centerH;
      this.centerV = centerV;
      // Spinner height plus 12 px padding each side; the detail and text heights, each plus 2 px,
      // are added below.
      this.height = frames[0].getHeight() + 24;
      if(this.textItem != null) {
         this.width = Math.max(maxWidth, width);
         int textWidth = this.width - 24;
         this.textItem.setWidth(textWidth);
         if(this.detailItem != null) {
            this.detailItem.layout(textWidth, 1, null);
            this.height += this.detailItem.height + 2;
         }

         this.height += this.textItem.contentHeight + 2;
      }

      // Keeps height at least about 0.83 of width, so width 120 forces at least 99.
      int minHeight = (int)(this.width * 0.83F);
      if(this.height < minHeight) {
         this.height = minHeight;
      }

      // Centring replaces the given x or y using the screen size.
      if(this.centerH) {
         this.x = (ScreenManager.getInstance().width >> 1) - (this.width >> 1);
      }

      if(this.centerV) {
         this.y = (ScreenManager.getInstance().height >> 1) - (this.height >> 1);
      }

      // marginRight and marginBottom hold the frame's width and height, not edge coordinates; the
      // frame sits 6 px inside the box.
      this.marginLeft = this.x + 6;
      this.marginTop = this.y + 6;
      this.marginRight = this.width - 12;
      this.marginBottom = this.height - 12;
      this.innerX = this.x + 12;
      this.innerY = this.y + 12;
      this.iconY = this.innerY;
      if(this.textItem != null) {
         // The detail bar goes just under the text, and the spinner's top limit moves below the
         // detail when there is one.
         this.textY = this.innerY + this.textItem.contentHeight + 2;
         this.iconY = this.textY;
         if(this.detailItem != null) {
            this.iconY = this.textY + this.detailItem.height + 2;
         }
      }

      int right = this.x + this.width - 12;
      int bottom = this.y + this.height - 12;
      // centre the spinner in the space left below the text
      this.iconX = (this.innerX + right >> 1) - (frames[0].getWidth() >> 1);
      this.iconY = (this.iconY + bottom >> 1) - (frames[0].getHeight() >> 1);
      if(this.handler != null) {
         synchronized(this) {
            this.cancelAnimation();
            this.animTask = new TimerTask() {
               public final void run() {
                  // Re-reads handler each tick, and skips the tick while it is null or the screen
                  // is not shown.
                  if(handler != null && ScreenManager.getInstance().shown) {
                     frameIndex = (frameIndex + 1) % frames.length;
                     handler.invalidateRect(iconX, iconY, frames[0].getWidth(), frames[0].getHeight());
                  }
               }
            };
            // First tick after 250 ms, then every 250 ms on the shared canvas timer.
            BrowserCanvas.getTimer().schedule(this.animTask, 250L, 250L);
         }
      }
   }

   public final void paint(Graphics g) {
      this.paintFrame(g);
   }

   private void paintFrame(Graphics g) {
      g.setColor(0);
      g.fillRect(this.x, this.y, this.width, this.height);
      g.setColor(3355443);

      // Four nested rectangles, each 1 px further in and 2 px smaller, make the 4 px frame.
      for(int i = 0; i < 4; ++i) {
         g.drawRect(this.marginLeft + i, this.marginTop + i, this.marginRight - (i << 1), this.marginBottom - (i << 1));
      }

      if(this.textItem != null) {
         this.textItem.paint(g, this.innerX, this.innerY, false);
         if(this.detailItem != null) {
            this.detailItem.paintContent(g, this.innerX, this.textY, 1, false);
         }
      }

      g.drawImage(frames[this.frameIndex], this.iconX, this.iconY, Graphics.TOP | Graphics.LEFT);
   }

   public final byte[] getData() {
      return null;
   }

   public final void setFocused(boolean focused) {
   }

   public final int measure(MotionTracker tracker) {
      return 0;
   }

   public final void setParent(LayoutContext context) {
   }

   public final boolean contains(int x, int y) {
      return false;
   }
}
