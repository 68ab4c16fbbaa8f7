/*
 * List row that draws a three-segment horizontal bar from figures a SizeCalculator supplies, with
 * a detail label naming the calculator's record. arrange must run before paintContent, because it
 * loads the icons paintContent uses and sets barWidth, which recalculate splits into
 * segmentWidths. onEvent takes the calculator's size updates, stores the byte count and recomputes
 * the split. setHighlighted registers the item as a listener when highlighted while the calculator
 * is idle, but only for items built with the no-argument constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MemoryUsageItem extends ListItem2 implements PlayerListener2 {
   /**
    * One colour per segment, drawn left to right: used, free, then other.
    */
   private static final int[] segmentColors = new int[]{16763904, 6710886, 48384};
   private Image leftIcon = null;
   private Image centerIcon = null;
   private Image rightIcon = null;
   private Image warnIcon = null;
   /**
    * Latest reported byte count, scaled against getInitialSize for the first segment.
    */
   private long usedBytes;
   private int[] segmentWidths;
   private final SizeCalculator calculator;
   private int barWidth;
   private int drawX;
   private int drawY;
   private boolean autoStart;

   public MemoryUsageItem(SizeCalculator calculator) {
      int[] widths = new int[segmentColors.length];
      this.segmentWidths = widths;
      this.name = "rn1://localLib/memoryUsage";
      this.calculator = calculator;
   }

   public MemoryUsageItem() {
      this(new SizeCalculator());
      this.autoStart = true;
   }

   /**
    * Hands the parent the row's last painted origin before storing the value; drawX and drawY stay
    * 0 until the first paint.
    */
   private void updateUsed(long used) {
      if(this.parent != null) {
         this.parent.setRowBounds(this, this.drawX, this.drawY, this.position, this.height);
      }

      this.usedBytes = used;
      this.recalculate();
   }

   private void recalculate() {
      long capacity = this.calculator.getInitialSize();
      long otherBytes = this.calculator.maxSize;
      // Widths are proportional. With barWidth 200, capacity 1000, usedBytes 250 and maxSize 100,
      // used is 50 and other 20, leaving free 130.
      int usedWidth = (int)(this.usedBytes * (long)this.barWidth / capacity);
      int otherWidth = (int)(otherBytes * (long)this.barWidth / capacity);

      // shrink the used segments until the free segment is no longer negative
      int freeWidth;
      // Example: used 150 and other 60 on bar 200 give free -10, so used drops to 140 and free
      // ends at 0; other shrinks only once used is down to 1.
      for(freeWidth = this.barWidth - usedWidth - otherWidth; freeWidth < 0; ++freeWidth) {
         if(usedWidth > 1) {
            --usedWidth;
         } else {
            --otherWidth;
         }
      }

      this.segmentWidths[0] = usedWidth;
      this.segmentWidths[1] = freeWidth;
      this.segmentWidths[2] = otherWidth;
   }

   public final void prepare() {}

   /**
    * Records the absolute origin for updateUsed, then fills the segments side by side from half
    * the left icon's width in. Next it tiles the bar image over the filled span and draws the end
    * icons. The state icon is skipped while locked, and warnIcon replaces rightIcon while focused.
    */
   public final void paintContent(Graphics g, int x, int y, int mode, boolean selected) {
      this.drawX = x + g.getTranslateX();
      this.drawY = y + g.getTranslateY();
      int left = x + 8;
      int barHeight = ImageCache.imageHeight(92);
      int barY = y + (this.height - barHeight >> 1);
      int fillHeight = barHeight - 2;
      int leftIconX = left;
      int barStart = left + (this.leftIcon.getWidth() >> 1);
      int barEnd = barStart;

      for(int i = 0; i < segmentColors.length; ++i) {
         int color = segmentColors[i];
         int segmentWidth = this.segmentWidths[i];
         g.setColor(color);
         g.fillRect(barEnd, barY + 1, segmentWidth, fillHeight);
         barEnd += segmentWidth;
      }

      Image barImage = ImageCache.loadImage(92);
      GraphicsUtil.drawTiledRegion(g, barImage, barStart, barY, barEnd - barStart, barHeight, true);
      g.drawImage(this.leftIcon, leftIconX, barY, Graphics.TOP | Graphics.LEFT);
      int centerX = barEnd - (this.centerIcon.getWidth() >> 1);
      g.drawImage(this.centerIcon, centerX, barY, Graphics.TOP | Graphics.LEFT);
      int stateX = centerX + (this.centerIcon.getWidth() + 8);
      if(!this.locked) {
         Image stateIcon = this.focused?this.warnIcon:this.rightIcon;
         g.drawImage(stateIcon, stateX, y + (this.height >> 1), Graphics.VCENTER | Graphics.LEFT);
      }

   }

   public final void arrange(int width, int mode, LayoutContext context) {
      this.position = width;
      this.leftIcon = ImageCache.loadImage(93);
      this.centerIcon = ImageCache.loadImage(94);
      this.rightIcon = ImageCache.loadImage(56);
      this.warnIcon = ImageCache.loadImage(55);
      // Space outside the bar is two 8 px margins around half of each end icon, plus the right
      // icon and another 8 px; the bar gets the rest plus 2.
      int padding = 8 + (this.leftIcon.getWidth() >> 1) + (this.centerIcon.getWidth() >> 1) + 8;
      padding = padding + this.rightIcon.getWidth() + 8;
      this.barWidth = width - padding + 2;
      this.recalculate();
      this.height = ListItem2.identity(this.leftIcon.getHeight() + 10);
   }

   public final String getContent() {
      return null;
   }

   /**
    * Acts only when the flag is on and the message is a size update or its completion; value must
    * then be a Long.
    */
   public final void onEvent(int message, Flag state, Object value, Object source) {
      if(state.isOn() && (message == SizeCalculator.SIZE_UPDATE_COMPLETE || message == SizeCalculator.SIZE_UPDATE)) {
         this.updateUsed(((Long)value).longValue());
      }

   }

   public final ListItem buildDetail() {
      String rootName = this.calculator.getRecordName();
      DualLabelItem detail = new DualLabelItem();
      ListItem2 item = detail;
      detail.maxLines = 15;
      if(rootName == null) {
         item.addLabelKey(Localization.getString(125), 0);
      } else {
         item.addLabelKey(Localization.getFormattedString(126, rootName), 0);
      }

      return item;
   }

   public final void setHighlighted(boolean highlighted) {
      super.setHighlighted(highlighted);
      if(highlighted && this.autoStart && !this.calculator.isRunning()) {
         this.calculator.addListener(this);
      }

   }
}
