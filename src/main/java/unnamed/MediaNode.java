/*
 * A tree node holding a type, id, name, creation timestamp, state, a lazily created child list and
 * a parent link, plus a small attribute table keyed by int. Attributes sit in two parallel arrays
 * filled up to attrCount, searched linearly and doubled when full. Child lookups scan in list
 * order and return the first match. setState is synchronized and wakes threads waiting on the
 * node, and dump recurses through the whole subtree.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class MediaNode {

    public int type;

    public int id;

    public String name;

    public long timestamp;

    public int state;

    /**
     * Null until the first addChild or insertChild; clearChildren sets it back to null.
     */
    public Vector children;

    /**
     * Set by addChild and insertChild, cleared by removeChild only when the child was found.
     */
    public MediaNode parent;

    /**
     * Sentinel created once in the static block; getAttribute reports a slot holding it as null.
     */
    private static final Object EMPTY_VALUE;

    /**
     * Number of used slots in attrKeys and attrValues; slots past it are ignored by every lookup.
     */
    private int attrCount;

    /**
     * Null until the first setAttribute, starting with 4 slots.
     */
    private int[] attrKeys;

    private Object[] attrValues;

    /**
     * Read by dump and notifyObservers, where null means there are none.
     */
    private Vector observers;

    public MediaNode(int nodeType, String nodeName, int nodeId) {
        attrCount = 0;
        type = nodeType;
        name = nodeName;
        id = nodeId;
        touch();
    }

    public MediaNode(int nodeType) {
        attrCount = 0;
        type = nodeType;
        name = null;
        // Without an id the node gets -1 and a null name.
        id = -1;
        touch();
    }

    public final void touch() {
        timestamp = System.currentTimeMillis();
    }

    /**
     * The child is not removed from any earlier parent's list, and adding the same node twice
     * stores it twice.
     */
    public final void addChild(MediaNode child) {
        if (children == null) {
            children = new Vector();
        }
        children.addElement(child);
        child.parent = this;
    }

    /**
     * With no list yet pos is ignored and the child is appended; otherwise a pos above the size
     * makes Vector throw ArrayIndexOutOfBoundsException.
     */
    public final void insertChild(int pos, MediaNode child) {
        if (children == null) {
            addChild(child);
        } else {
            children.insertElementAt(child, pos);
            child.parent = this;
        }
    }

    /**
     * Sorts the child list in place; a node without children is left as is.
     */
    public final void sortChildren() {
        if (children == null) {
            return;
        }
        HeapSort.sort(children, new ColumnComparator(6, false));
    }

    /**
     * Returns an empty enumeration instead of null, so callers can loop without a null check.
     */
    public final Enumeration childrenEnumeration() {
        if (children == null) {
            return new Vector().elements();
        } else {
            return children.elements();
        }
    }

    /**
     * New arrays are made but the values are shared; children, parent and state are not copied,
     * and the copy gets a new timestamp.
     */
    public final MediaNode copy() {
        MediaNode result = new MediaNode(type, name, id);
        if (attrKeys != null && attrCount > 0) {
            int tmpKeys[] = new int[attrKeys.length];
            System.arraycopy(attrKeys, 0, tmpKeys, 0, tmpKeys.length);
            Object tmpValues[] = new Object[attrValues.length];
            System.arraycopy(attrValues, 0, tmpValues, 0, tmpValues.length);
            result.attrCount = attrCount;
            result.attrKeys = tmpKeys;
            result.attrValues = tmpValues;
        }
        return result;
    }

    public final int childCount() {
        if (children != null) {
            return children.size();
        } else {
            return 0;
        }
    }

    /**
     * Only type and id are compared, so nodes with different names can match.
     */
    public final boolean matches(MediaNode compareNode) {
        return compareNode.type == type && compareNode.id == id;
    }

    // Builds the debug description of this subtree; the strings are not printed.
    public final synchronized void dump(int indent) {
        // Each indent level adds one dot, and children recurse with indent plus 10, so a child of
        // a depth-0 node gets ten dots.
        String prefix = "";
        for (int j = 0; j < indent; j++) {
            prefix = (new StringBuffer()).append(".").append(prefix).toString();
        }

        String line = (new StringBuffer()).append(prefix).append("(").append(id).append(",").append(name).append(")  state:").append(state).append(" type:").append(type).toString();
        if (observers != null) {
            int k = observers.size();
            for (int l = 0; l < k; l++) {
                NodeObserver observer = (NodeObserver) observers.elementAt(l);
                String observerLine = (new StringBuffer()).append("observer").append(l).append(observer.toString()).toString();
            }

        }
        if (children != null) {
            for (int j = 0; j < children.size(); j++) {
                MediaNode child = (MediaNode) children.elementAt(j);
                child.dump(indent + 10);
            }

        }
    }

    /**
     * Returns the first child with this id in list order, or null.
     */
    public final MediaNode findChildById(int childId) {
        if (children == null) {
            return null;
        }
        for (int j = 0; j < children.size(); j++) {
            MediaNode child = (MediaNode) children.elementAt(j);
            if (child.id == childId) {
                return child;
            }
        }

        return null;
    }

    /**
     * Returns the first child with this type in list order, or null.
     */
    public final MediaNode findChildByType(int childType) {
        if (children == null) {
            return null;
        }
        for (int j = 0; j < children.size(); j++) {
            MediaNode child = (MediaNode) children.elementAt(j);
            if (child.type == childType) {
                return child;
            }
        }

        return null;
    }

    /**
     * Null with no list; an index outside the list makes Vector throw
     * ArrayIndexOutOfBoundsException.
     */
    public final MediaNode childAt(int index) {
        if (children == null) {
            return null;
        } else {
            return (MediaNode) children.elementAt(index);
        }
    }

    /**
     * Key 6 is served from the name field, not the table; other keys are cast, so a non-String
     * value throws ClassCastException.
     */
    public final String getString(int key) {
        if (key == 6) {
            return name;
        } else {
            return (String) getAttribute(key);
        }
    }

    /**
     * Null for a missing table, an unknown key or a slot holding the sentinel.
     */
    public final Object getAttribute(int key) {
        if (attrKeys != null) {
            int j = indexOfAttribute(key);
            if (j > -1) {
                if (attrValues[j] != EMPTY_VALUE) {
                    return attrValues[j];
                }
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * A stored "12" gives 12, while a missing value or "abc" gives null; only
     * NumberFormatException is caught here.
     */
    public final Integer parseInt(int key) {
        Integer result = null;
        try {
            String s = getString(key);
            if (s != null) {
                result = Integer.valueOf(s);
            }
        } catch (NumberFormatException e) {
            result = null;
        }
        return result;
    }

    /**
     * A non-Integer value fails the cast, is printed as a stack trace and yields null.
     */
    public final Integer getInteger(int key) {
        Integer result = null;
        try {
            result = (Integer) getAttribute(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * An existing key is overwritten in place; a new key is appended, and full arrays double, so
     * the 5th key grows them to 8 and the 9th to 16.
     */
    public final void setAttribute(int key, Object value) {
        if (attrKeys == null) {
            attrKeys = new int[4];
            attrValues = new Object[4];
        }
        int j = indexOfAttribute(key);
        if (j > -1) {
            attrValues[j] = value;
        } else {
            if (attrCount >= attrKeys.length) {
                int keys[] = new int[attrKeys.length * 2];
                Object values[] = new Object[attrValues.length * 2];
                System.arraycopy(attrKeys, 0, keys, 0, attrKeys.length);
                System.arraycopy(attrValues, 0, values, 0, attrValues.length);
                attrKeys = keys;
                attrValues = values;
            }
            attrKeys[attrCount] = key;
            attrValues[attrCount] = value;
            attrCount++;
        }
    }

    /**
     * Only 0 to 3 are accepted; notifyAll needs this monitor, which synchronized provides, and
     * wakes threads waiting on this node.
     */
    public final synchronized void setState(int newState) {
        if (newState < 0 || newState > 3) {
            throw new IllegalArgumentException();
        } else {
            state = newState;
            notifyAll();
            return;
        }
    }

    /**
     * Gives a parentless child this node as parent just for the observer walk, then restores the
     * old parent; the child is not added to the list.
     */
    public final void attachChild(MediaNode child) {
        MediaNode previousParent = child.parent;
        if (previousParent == null) {
            child.parent = this;
        }
        child.notifyObservers();
        child.parent = previousParent;
    }

    // Walks the parent's observers without calling them.
    private void notifyObservers() {
        if (parent == null) {
            return;
        }
        if (parent.observers == null) {
            return;
        }
        Enumeration enumeration = parent.observers.elements();
        while (enumeration.hasMoreElements()) {
            enumeration.nextElement();
        }
    }

    /**
     * The removed children keep their parent field pointing here.
     */
    public final void clearChildren() {
        children = null;
    }

    /**
     * The next setAttribute starts again with 4 slots.
     */
    public final void clearAttributes() {
        attrKeys = null;
        attrValues = null;
        attrCount = 0;
    }

    public final void removeChild(MediaNode child) {
        removeChildInternal(child, false);
    }

    /**
     * removeElement drops only the first occurrence; parent is cleared only when one was found.
     */
    private void removeChildInternal(MediaNode child, boolean shouldNotify) {
        if (children == null) {
            return;
        }
        if (children.removeElement(child)) {
            if (shouldNotify) {
                child.notifyObservers();
            }
            child.parent = null;
        }
    }

    /**
     * Linear scan of the used slots; -1 when the key is absent.
     */
    private int indexOfAttribute(int key) {
        if (attrKeys != null) {
            for (int j = 0; j < attrCount; j++) {
                if (attrKeys[j] == key) {
                    return j;
                }
            }

        }
        return -1;
    }

    static {
        EMPTY_VALUE = new Object();
        String typeNames[] = {
                "Root", "TYPE_HOTPLAYLIST_CONTAINER", "TYPE_HOTCHANNEL_CONTAINER", "TYPE_MYCHANNEL_CONTAINER", "TYPE_CATEGORIES_CONTAINER", "TYPE_MY_CHANNEL", "Invalid!", "TYPE_HOT_CHANNEL", "TYPE_HOT_PLAYLIST", "TYPE_LOGIN_CONTAINER", "TYPE_LOGIN_RESPONSE", "TYPE_TRACK"
        };
    }
}
