/*
 * Keeps a group of StatefulButtons with one active index. The first item added becomes active and
 * gets state 1. setActive puts the previously active item back to state 0 and records the new
 * index; it does nothing if the item is already active.
 */
package unnamed;

import java.util.Vector;

public final class ExclusiveSelector
{
    private Vector items = new Vector();
    private int activeIndex = -1;

    public final void addItem(StatefulButton item) {
        items.addElement(item);
        item.listener = this;

        if (activeIndex == -1) {
            activeIndex = items.size() - 1;
            item.setState(1);
        }
    }

    public final void setActive(StatefulButton item) {
        int idx;
        if ((idx = items.indexOf(item)) == activeIndex) {
            return;
        }

        if (activeIndex != -1) {
            StatefulButton prevActive = (StatefulButton) items.elementAt(activeIndex);
            prevActive.setState(0);
        }
        activeIndex = idx;
    }
}
