/*
 * Abstract base for list rows: it holds two display texts, icons, focus and lock flags and XML
 * export data, and paints one of several background styles before handing off to the subclass's
 * paintContent. layout stores the given width in position before calling arrange, and paint later
 * passes position as the width, depth as the fill colour and alignment as the style to
 * paintBackground. Focus changes only call the overridable onFocusGained and onFocusLost hooks.
 * matchesFilter matches a prefix at the start of either text or at the start of any word inside
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ListItem2 implements ListItem {
   /**
    * Shared by all rows; while it is non-null, paintBackground draws nothing for any of them.
    */
   private static OverlayManager activeOverlay = null;

   public int position = 0;
   public int height = 0;
   public String primaryText = null;
   public String secondaryText = null;
   public String label = null;
   public String name = null;
   public String tag = null;
   public String hint = null;
   public Image icon = null;
   public Image selectedIcon = null;
   public boolean focused;
   public Object userData;
   public ViewListener parent;
   public boolean enabled = true;
   public String xmlTag = null;
   public boolean locked = false;
   public int depth = 0;
   /**
    * The default 2 selects the solid-fill style, with a border when selected.
    */
   public int alignment = 2;

   public void prepare() {
   }

   public void setListener(ViewListener listener) {
      this.parent = listener;
   }

   public final void setWidth(int value) {
      // The value lands in depth, which paint passes to paintBackground as the fill colour.
      this.depth = value;
   }

   public final void addLabelKey(String text, int index) {
      // Index 0 sets the primary text; every other index sets the secondary text.
      if (index == 0) {
         this.primaryText = text;
      } else {
         this.secondaryText = text;
      }

   }

   public final String getStringAt(int index) {
      return index == 0 ? this.primaryText : this.secondaryText;
   }

   public void setName(String newName) {
      this.name = newName;
   }

   public String getName() {
      return this.name;
   }

   public abstract String getContent();

   public Object getValue() {
      return this.userData;
   }

   public boolean isSelectable() {
      // A row is selectable only while it is enabled and has a non-null name.
      return this.enabled && this.name != null;
   }

   public final int getHeight() {
      return this.height;
   }

   public boolean handleEvent(int first, int second) {
      return false;
   }

   public abstract void arrange(int width, int extra, LayoutContext context);

   public final void layout(int width, int extra, LayoutContext context) {
      // Stored before arrange so the subclass can read the width it is laid out at.
      this.position = width;
      this.arrange(width, extra, context);
   }

   public final void paint(Graphics g, int x, int y, int extra, boolean selected) {
      paintBackground(g, x, y, selected, this.position, this.height, this.depth, this.alignment);
      this.paintContent(g, x, y, extra, selected);
   }

   public static void paintBackground(Graphics g, int x, int y, boolean selected, int width, int height, int color, int style) {
      // no background is drawn while an overlay is active
      if(activeOverlay != null) {
         return;
      }
      switch(style) {
      // Style 1 insets the fill by 4 px on each side and 1 px top and bottom, then adds an 8 px
      // band 2 px further in; with width 100 the fill is 92 wide, the band 88 and the outline 91,
      // because drawRect covers one pixel more than its width.
      case 1:
         if(selected) {
            g.setColor(UiTheme.getColor(4));
            g.fillRect(x + 4, y + 1, width - (4 + 4), height - 2);
            g.setColor(UiTheme.getColor(5));
            g.fillRect(x + 4 + 2, y + 1 + 2, width - (4 + 4) - 4, 8);
            g.setColor(UiTheme.getColor(6));
            g.drawRect(x + 4, y + 1, width - (4 + 4) - 1, height - 2 - 1);
         } else {
            g.setColor(UiTheme.getColor(2));
            g.fillRect(x + 4, y + 1, width - (4 + 4), height - 2);
            g.setColor(UiTheme.getColor(3));
            g.fillRect(x + 4 + 2, y + 1 + 2, width - (4 + 4) - 4, 8);
         }
         break;
      case 2:
         if(selected) {
            BorderPainter.draw(g, x, y, width, height);
         } else {
            g.setColor(color);
            g.fillRect(x, y, width, height);
         }
         break;
      case 3:
         if(selected) {
            BorderPainter.draw(g, x, y, width, height);
         } else {
            BorderPainter.drawTiled(g, x, y, width, height + 1);
         }
         break;
      // Style 4 fills with the colour and then falls through; styles 5 and 6 draw nothing, and any
      // other style throws IllegalArgumentException.
      case 4:
         g.setColor(color);
         g.fillRect(x, y, width, height);
      case 5:
      case 6:
         break;
      default:
         throw new IllegalArgumentException();
      }

   }

   public abstract void paintContent(Graphics g, int x, int y, int extra, boolean selected);

   public void setHighlighted(boolean highlighted) {
      // Highlighting on calls onFocusGained only if the row is already focused; highlighting off
      // always calls onFocusLost, and neither case changes focused.
      if(highlighted) {
         if(this.focused) {
            this.onFocusGained();
         }
      } else {
         this.onFocusLost();
      }

   }

   public void setEnabled(boolean value) {
   }

   public void setFocused(boolean value) {
      this.focused = value;
      if(this.focused) {
         this.onFocusGained();
      } else {
         this.onFocusLost();
      }

   }

   public void onFocusGained() {
   }

   public void onFocusLost() {
   }

   /**
    * Only the texts are lowercased, so the prefix must already be lowercase. For "Big Apple" and
    * prefix "app", "app" is at index 4, not 0, but " app" is at 3, so it matches. The secondary
    * text is checked only when the primary does not match.
    */
   public boolean matchesFilter(String prefix) {
      String lowered = null;
      String wordPrefix = " " + prefix;
      if(this.primaryText != null && ((lowered = this.primaryText.toLowerCase()).indexOf(prefix) == 0 || lowered.indexOf(wordPrefix) > 0)) {
         return true;
      } else if(this.secondaryText != null && ((lowered = this.secondaryText.toLowerCase()).indexOf(prefix) == 0 || lowered.indexOf(wordPrefix) > 0)) {
         return true;
      } else {
         return false;
      }
   }

   public int measure(MotionTracker tracker) {
      // A spare value of 1 gives 3, 0 gives 4, and any other value gives 0.
      return tracker.spare == 1?3:(tracker.spare == 0?4:0);
   }

   public boolean handleTouch(int x, int y) {
      return false;
   }

   /**
    * Locking also disables the row and unlocking re-enables it, which decides isSelectable.
    */
   public final void setLocked(boolean value) {
      this.locked = value;
      this.enabled = !value;
   }

   public MenuItem getImage() {
      MenuItem item;
      // Localization item 2 is returned for selectable rows and item 11 for the rest.
      if(this.isSelectable()) {
         item = Localization.getMenuItem(2);
      } else {
         item = Localization.getMenuItem(11);
      }

      return item;
   }

   public final String getDescription() {
      // With xmlTag "v" and content "5" this builds "<v>5</v>"; without a tag the result is null.
      if(this.xmlTag != null) {
         StringBuffer buffer;
         (buffer = new StringBuffer()).append('<');
         buffer.append(this.xmlTag);
         buffer.append('>');
         buffer.append(this.getContent());
         buffer.append("</");
         buffer.append(this.xmlTag);
         buffer.append('>');
         return buffer.toString();
      } else {
         return null;
      }
   }

   public String getText() {
      return this.hint;
   }

   public final String getLabel() {
      return this.tag;
   }

   public static int getDefaultRole() {
      return 0;
   }

   public static int identity(int value) {
      return value;
   }

   public static final int getBorderWidth() {
      // Simplifies to sizeIndex + 4, so a sizeIndex of 2 gives 6.
      return 2 + UiTheme.getInstance().sizeIndex - 4 + 6;
   }
}
