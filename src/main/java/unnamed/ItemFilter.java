package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Base command collector & filter.
 *
 * Subclasses gather and filter available commands based on specific heuristics
 */
public abstract class ItemFilter {

    /** Display mask */
    private int         mask     = defaultMask();

    /** Item storage */
    private Vector      items    = new Vector();

    /** Seen flags per item type */
    private boolean[]   seenFlags = new boolean[8];

    /** Comparator for sorting contained items */
    private Comparator  comparator = new Comparator() {
        // Ascending priority, so lower values sort first.
        public final int compare(Object object1, Object object2) {
            MenuItem item1 = (MenuItem) object1;
            MenuItem item2 = (MenuItem) object2;
            return item1.priority - item2.priority;
        }
    };

    /**
     * Create filter for specified dialog
     */
    public static ItemFilter forDisplayable(Displayable d) {
        return new CommandBinder(d);
    }

    /**
     * Create default filter
     */
    public static ItemFilter createDefault() {
        return new CommandMenu();
    }

    /**
     * Collect commands from source objects and apply filter
     */
    public final void apply(ScreenWidget screenWidget) {
        // Walks from the active screen up through its parents, so nearer widgets are collected
        // first. Because most types are kept only once, their items win over outer ones of the
        // same type. The MIDlet's own items come last.
        BaseMidlet midlet = BaseMidlet.getInstance();

        if (screenWidget != null) {
            Widget2 widget = (Widget2) screenWidget.activeScreen;
            while (widget != null) {

                // Collect menu items
                collect(widget.getChildren());

                BaseScreen screen = widget.skin;
                if (screen != null) {
                    collect(screen.listeners);
                }

                widget = widget.parent;
            }
        }

        collect(midlet.getSourceItems());

        // Sorting happens only after all sources are gathered, so collection order affects only
        // which duplicates are dropped.
        VectorSorter.sort(items, comparator);

        // Do actual filtering with item count known after collecting stage
        filter(items, seenFlags);

        // Reset seen flags
        int numFlags = seenFlags.length; 
        // Flags are cleared only after filter() has read them, so each apply() starts with no type
        // seen.
        for (int i = 0; i < numFlags; i++) {
            seenFlags[i] = false;
        }

        // No need to keep references active
        items.removeAllElements();
    }

    /**
     * Peek specified objects for commands
     */
    private void collect(Vector v) {
        if (v == null) {
            return;
        }

        int size = v.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = (MenuItem) v.elementAt(i);
            // type indexes the 8-entry seen array, so it must be within 0 to 7.
            byte type = item.type;

            // An item qualifies only if it shares a bit with this filter's mask. With the default
            // 127, an item whose mask is just 128 is skipped.
            if ((item.mask & mask) != 0) {
                boolean add = true;

                // Items of type 7 are always collected, other types only once
                if (type != 7 && seenFlags[type]) {
                    add = false;
                }
                else {
                    // Type 7 is flagged too, though its flag never blocks later items of that
                    // type.
                    seenFlags[type] = true;
                }

                if (add) {
                    items.addElement(item);
                }
            }
        }
    }

    /**
     * Perform custom filtering logic on collected items
     * 
     * @param items Menu item information
     * @param seen Encountered flags. Indices of item types are marked true as items pass through
     */
    public abstract void filter(Vector items, boolean[] seen);

    /**
     * Get default display mask
     */
    public int defaultMask() {
        // Called from a field initializer while ItemFilter is being constructed, before subclass
        // fields are set, so an override must not rely on them.
        return 127;
    }

    /**
     * Get sort key for specified item, if explicit sorting is required
     */
    public Object getSortKey(MenuItem item) {
        return null;
    }

    /**
     * Empty hook for subclasses
     */
    public void onStart() {
    }

    /**
     * Empty hook for subclasses
     */
    public void onStop() {
    }
}
