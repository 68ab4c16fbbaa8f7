/*
 * Shows a track row that marks itself as playing when its trackId equals the CURRENT_TRACK_ID
 * theme property and the MetaDataListener state allows it. The row listens to MetaDataListener
 * only while focused and recomputes on each field change. When the playing flag flips, it asks its
 * listener to repaint, using the position saved at its last paint. With the theme enabled it draws
 * a playing icon or a plain icon and narrows the text to make room.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NowPlayingItem extends TrackRow implements FieldListener {
   private int sourceType = 0;
   public int trackId = -1;
   private boolean playing = false;
   private int paintX;
   private int paintY;
   public boolean showIcon = false;

   public final void updateFocus(boolean focused) {
      super.updateFocus(focused);
      if (focused) {
         MetaDataListener.getInstance().addListener(this);
      } else {
         MetaDataListener.getInstance().removeListener(this);
      }

   }

   public final void setTrack(int trackId, int sourceType) {
      this.trackId = trackId;
      this.sourceType = sourceType;
      this.refreshPlaying();
   }

   /**
    * Source type 0 is inactive in states 6, 3 and 4, and any other source only in state 5.
    * Example: source 1 in state 3 with a matching track still counts as playing.
    */
   public final void refreshPlaying() {
      MetaDataListener metaData = MetaDataListener.getInstance();
      int state = metaData.state;
      boolean wasPlaying = this.playing;
      boolean active = true;
      if (this.sourceType == 0) {
         if (state == 6 || state == 3 || state == 4) {
            active = false;
         }
      } else if (state == 5) {
         active = false;
      }

      Integer currentTrack = (Integer)Theme.getProperty("CURRENT_TRACK_ID");
      if (active && currentTrack != null && this.trackId == currentTrack.intValue()) {
         this.playing = true;
      } else {
         this.playing = false;
      }

      // The repaint request is sent only when the flag changes, and it uses paintX and paintY from
      // the most recent paint call.
      if (this.listener != null && wasPlaying != this.playing) {
         this.listener.repaintWith(this, this.paintX, this.paintY, this.kind, this.index);
      }

   }

   public final void onFieldUpdate(Object source, int state, int trackLen) {
   }

   public final void onFieldChanged(Object source) {
      this.refreshPlaying();
   }

   public final void onDismiss() {
   }

   /**
    * Only a playing item of source type 0 replaces the inherited hint.
    */
   public final String getHint() {
      return this.playing && this.sourceType == 0 ? "rn1://localLib/nowPlaying" : super.getHint();
   }

   public final void paint(Graphics g, int x, int y, int width, boolean highlighted) {
      // Stores the absolute screen position, with the graphics translation added, for the repaint
      // request in refreshPlaying.
      this.paintX = x + g.getTranslateX();
      this.paintY = y + g.getTranslateY();
      if (Theme.getInstance().enabled) {
         Image icon = null;
         // The playing icons need both the playing flag and AudioPlayer state 1; otherwise
         // showIcon selects the plain pair, and each pair has a highlighted variant.
         if (this.playing && AudioPlayer.getInstance().getState() == 1) {
            if (highlighted) {
               icon = ImageCache.loadImage(65);
            } else {
               icon = ImageCache.loadImage(64);
            }
         } else if (this.showIcon) {
            if (highlighted) {
               icon = ImageCache.loadImage(44);
            } else {
               icon = ImageCache.loadImage(43);
            }
         }

         this.layoutTitle(icon != null);
         if (icon != null) {
            // The icon is centred vertically in the row height held in index: a 40-pixel row and a
            // 16-pixel icon give y + 12. The text then starts 27 pixels to the right.
            g.drawImage(icon, x + 2, y + (this.index - icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            paintWithLayout(g, this.listener2, this.primaryText, this.secondaryText, x + 27, y, this.kind - 27, highlighted, !this.enabled || this.hint == null, this);
         } else {
            paintWithLayout(g, this.listener2, this.primaryText, this.secondaryText, x, y, this.kind, highlighted, !this.enabled || this.hint == null, this);
         }
      } else {
         paint(this.primaryText, this.secondaryText, this.hint, this.icon, this.altIcon, g, x, y, this.kind, this.index, width, highlighted);
      }

   }

   public final void process(int width, int height, LayoutContext handler) {
      super.process(width, height, handler);
      // After the base layout, showIcon reapplies the narrower text width.
      if (this.showIcon) {
         this.layoutTitle(true);
      }

   }

   /**
    * Leaves 27 pixels for the icon plus 4 of padding, or 8 without an icon: a row 200 wide gives
    * 169 or 192.
    */
   private void layoutTitle(boolean withIcon) {
      if (withIcon) {
         this.textWidth = this.kind - 27 - 4;
      } else {
         this.textWidth = this.kind - 8;
      }

   }
}
