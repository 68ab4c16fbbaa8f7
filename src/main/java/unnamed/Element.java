package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Element extends SoftKeyOwner
{
    void layout();
    
    void setSpacing(final int p0);
    
    void setIndex(final int p0);
    
    void setAdapter(final ViewManager p0);
    
    boolean containsPoint(final int p0, final int p1);
    
    boolean hitTest(final int p0, final int p1);
    
    void paint(final Graphics p0);
    
    void moveTo(final int p0, final int p1);
    
    void setFocusIndex(final int p0);
    
    void setListener(final ViewManager p0);
    
    ViewManager getListener();
    
    TitleBar getRenderer();
    
    void setSelection(final int p0);
    
    void setItems(final SelectionListener p0);
    
    void paintItem(final Graphics p0, final Item p1);
    
    void setVisible(final boolean p0);
    
    void setEnabled(final boolean p0);
    
    void setStyle(final LayoutContext p0);
    
    int indexOf2(final TouchState p0);
    
    boolean hasFocus();
    
    boolean isEditable();
    
    boolean isScrollable();
    
    void setFocusable(final boolean p0);
    
    boolean isFocused();
    
    Vector getChildren();
    
    void setActive2(final boolean p0);
    
    boolean isEmpty();
}
