/*
 * Paints list rows for ContentNode items: a background, a state icon and the media text drawn by
 * ItemRenderer2. handleAction must run before painting, since it sets the row width, height and
 * layout context that paintItem uses. The row for the track the player is on gets its own icons
 * from ImageCache.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrackRowRenderer implements ItemRenderer {
   public int width;
   public int height;
   public Image normalImage;
   public Image focusedImage;
   public LayoutContext listener;

   public final int getCount() {
      return this.height;
   }

   public boolean paintItem(Object item, Graphics g, int x, int y, int index, boolean focused) {
      ListItem2.paintBackground(g, x, y, focused, this.width, this.height, 16777215, 2);
      if(item instanceof ContentNode) {
         ContentNode node = (ContentNode)item;
         Image icon = null;
         // The current track uses cached image 36 when focused and 37 otherwise; other rows use
         // normalImage when focused and focusedImage when not.
         if(isCurrentTrack(node)) {
            if(focused) {
               icon = ImageCache.loadImage(36);
            } else {
               icon = ImageCache.loadImage(37);
            }
         } else if(focused) {
            icon = this.normalImage;
         } else {
            icon = this.focusedImage;
         }

         int iconWidth = 0;
         if(icon != null) {
            g.drawImage(icon, x + 2, y + (this.height >> 1), Graphics.VCENTER | Graphics.LEFT);
            // Text shifts by the list border width, not by the icon's own width, and only when an
            // icon exists.
            iconWidth = ListItem2.getBorderWidth();
         }

         boolean flagged = this.hasFlag(node);
         ItemRenderer2.drawMediaItem(g, this.listener, node, x + iconWidth, y + (this.height >> 1), this.width - iconWidth, focused, flagged, this.isSelectable(item), this);
         return true;
      } else {
         // Items other than ContentNode keep the painted background and return false.
         return false;
      }
   }

   public boolean hasFlag(ContentNode node) {
      Integer flags = node.getIntegerValue(65542);
      // Tests bit 1024 of the integer stored under key 65542; a missing value counts as unset.
      return flags != null && (flags.intValue() & 1024) != 0;
   }

   public final void handleAction(int rowWidth, String label, String value, LayoutContext context) {
      this.listener = context;
      this.width = rowWidth;
      int metrics = ItemRenderer2.measureItemHeight((String)null);
      this.height = ListItem2.identity(metrics);
   }

   public static boolean isCurrentTrack(ContentNode node) {
      MediaPlayerController playback = (MediaPlayerController)UiTheme.getMidletItem(6);
      // True only while the player reports state 2 and CURRENT_TRACK_ID matches the node's id.
      if(playback.getState() != 2) {
         return false;
      } else {
         Integer trackId = (Integer)UiTheme.getObject("CURRENT_TRACK_ID");
         if(trackId != null && trackId.intValue() == node.id) {
            return true;
         }

         return false;
      }
   }

   public final boolean isSelectable(Object item) {
      return true;
   }

   public final String describe(Object item) {
      // Expects a ContentNode; any other item fails the cast.
      return LocalLibraryController.formatTrackLabel((ContentNode)item);
   }
}
