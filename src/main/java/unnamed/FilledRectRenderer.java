/*
 * Fills the area with factory colour -10 only when its alpha is above zero, then always draws the
 * outline in colour 2 on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FilledRectRenderer extends SearchFieldView {
   public FilledRectRenderer(Rect bounds) {
      super(bounds);
   }

   public final void paintBackground(Graphics g, Rect area, WidgetFactory f, boolean b) {
      int n;
      if (ColorUtil.getAlpha(n = f.getColor(-10)) > 0) {
         g.setColor(n);
         g.fillRect(area.x, area.y, area.width, area.height);
      }

      g.setColor(f.getColor(2));
      g.drawRect(area.x, area.y, area.width, area.height);
   }
}
