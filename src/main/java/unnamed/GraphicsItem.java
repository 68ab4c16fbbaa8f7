/*
 * Contract for items that paint themselves and report count and per-axis size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GraphicsItem
{
       void paint(Graphics graphics, int itemHeight, int fontSize);

       int getCount();

       int getItemSize(int axis);
}
