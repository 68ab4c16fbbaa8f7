package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Interface that needs to be implemented by painters.
 * 
 */
public interface ListItemPainter {

    /**
     * Callback used by the list to assign this painter to the item at a specific row.
     * 
     * @param row Row where the new painter will be applied.
     * @param text Item's text.
     * @param uid Item's uid.
     * @param layout Layout used to place the painter.
     */
    public void setItem(int row, String text, String uid, LayoutContext layout);


    /**
     * @return the number of items.
     */
    public int getCount();

    /**
     * Retrieves the text used to index a row.
     * 
     * @param item the row's item
     * 
     * @return the row's text
     */
    public String getText(Object item);

    /**
     * Paints a specific item.
     * 
     * @param modelItem Item.
     * @param g Graphics.
     * @param left Left coordinate.
     * @param top Top coordinate.
     * @param bodyWidth Body width.
     * @param isCurrent Is this item the current focused one.
     * 
     * @return True if this is an item row, false otherwise.
     */
    public boolean paintItem(Object modelItem, Graphics g, int left, int top, int bodyWidth, boolean isCurrent);

    /**
     * Returns true if this item can be interacted with.
     * 
     * @return true if this item can be interacted with, false otherwise.
     */
    public boolean isSelectable(Object entity);
}
