/*
 * Contract for an on-screen element that also owns soft keys. It covers layout and painting
 * through a Graphics context, point and touch handling, position, spacing and index, and focus,
 * enabled, visible and active state. It also covers listener and renderer links and access to
 * child elements.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Element extends SoftKeyOwner
{
    void layout();
    
    void setSpacing(final int height);
    
    void setIndex(final int width);
    
    void setAdapter(final ViewManager p0);
    
    boolean containsPoint(final int p0, final int p1);
    
    boolean hitTest(final int p0, final int p1);
    
    void paint(final Graphics graphics);
    
    void moveTo(final int width, final int height);
    
    void setFocusIndex(final int p0);
    
    void setListener(final ViewManager listener);
    
    ViewManager getListener();
    
    TitleBar getRenderer();
    
    void setSelection(final int backgroundColor);
    
    void setItems(final SelectionListener listener);
    
    void paintItem(final Graphics graphics, final Item item);
    
    void setVisible(final boolean visible);
    
    void setEnabled(final boolean enabled);
    
    void setStyle(final LayoutContext listener);
    
    int handleTouch(final TouchState state);
    
    boolean hasFocus();
    
    boolean isEditable();
    
    boolean isScrollable();
    
    void setFocusable(final boolean focusable);
    
    boolean isFocused();
    
    /**
     * Children come back as a raw Vector, so callers must cast each entry.
     */
    Vector getChildren();
    
    void setActive2(final boolean active);
    
    boolean isEmpty();
}
