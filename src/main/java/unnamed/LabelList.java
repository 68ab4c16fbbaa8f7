/*
 * Holds optional text labels in the slots of a SlotTable and measures them with a given Font.
 * Widths come from the widest or selected string, and heights are one font line or zero when there
 * is no non-empty text.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class LabelList extends SlotTable {
   public LabelList(int size) {
      super(size);
   }

   public final String getString(int index, boolean b) {
      return (String)getSlot(index, b);
   }

   public final void setString(String string, int index) {
      putSlot(string, index);
   }

   public final int getMaxWidth(Font font) {
      int width = 0;

      // Null slots are skipped, so an all-empty list measures 0 wide.
      for(int i = 0; i < slots.length; ++i) {
         if (slots[i] != null) {
            width = Math.max(width, font.stringWidth((String)slots[i]));
         }
      }

      return width;
   }

   public final int getItemWidth(int index, Font font) {
      String item;
      return TextUtils.isNotEmpty(item = (String)this.getSlot(index, true)) ? font.stringWidth(item) : 0;
   }

   /**
    * Returns one line height as soon as any slot has non-empty text, and 0 when none does, so an
    * empty label column takes no vertical space.
    */
   public final int getRowHeight(Font font) {
      for(int i = 0; i < slots.length; ++i) {
         if (TextUtils.isNotEmpty((String)slots[i])) {
            return font.getHeight();
         }
      }

      return 0;
   }

   public final int getItemHeight(int index, Font font) {
      String val;
      return TextUtils.isNotEmpty(val = (String)this.getSlot(index, true)) ? font.getHeight() : 0;
   }
}
