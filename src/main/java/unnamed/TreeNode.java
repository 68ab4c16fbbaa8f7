/*
 * A tree node with an id, an optional label, an index and lazily created children and attributes.
 * addChild and removeChild keep the parent link in step with the child list. Equality and hashing
 * use only id and index, so two distinct nodes with the same pair count as equal.
 */
package unnamed;

import java.util.Vector;

public final class TreeNode {
    public int index;
    public String label;
    /**
     * Stays null until the first addChild, so a leaf has no Vector.
     */
    private Vector children;
    public TreeNode parent;
    public int id;
    private IntObjectMap attributes;

    public TreeNode(int id, String label, int index) {
        this.id = id;
        this.label = label;
        this.index = index;
    }

    public TreeNode(int id) {
        this.id = id;
        label = null;
        index = -1;
    }

    public TreeNode() {
        id = 0;
        label = null;
        index = -1;
    }

    /**
     * Only the parent pointer changes, and the child is not removed from any earlier parent's
     * list.
     */
    public final void addChild(TreeNode child) {
        if (children == null) {
            children = new Vector();
        }
        children.addElement(child);
        child.parent = this;
    }

    public final int childCount() {
        if (children != null) {
            return children.size();
        }
        return 0;
    }

    public final boolean equals(Object o) {
        if (o instanceof TreeNode) {
            TreeNode node;
            // Label, parent, children and attributes do not affect equality.
            if ((node = (TreeNode) o).id == id && node.index == index) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int hashCode() {
        return id ^ index;
    }

    /**
     * Searches by the index field, not by position. The first match wins, and null means no match.
     */
    public final TreeNode findChild(int index) {
        if (children == null) {
            return null;
        }
        for (int i = 0; i < children.size(); i++) {
            TreeNode child;
            if ((child = (TreeNode) children.elementAt(i)).index == index) {
                return child;
            }
        }
        return null;
    }

    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException for a position outside 0 to
     * childCount() - 1.
     */
    public final TreeNode getChild(int position) {
        if (children == null) {
            return null;
        }
        return (TreeNode) children.elementAt(position);
    }

    public final void removeChild(TreeNode child) {
        // removeElement matches by equals, so it removes the first child with the same id and
        // index, which may be a different object than the one passed in.
        if (children != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    /**
     * Creates the map on first use, so this never returns null.
     */
    public final IntObjectMap getAttributes() {
        if (attributes == null) {
            attributes = new IntObjectMap();
        }
        return attributes;
    }

    public final void putAttribute(int key, Object value) {
        getAttributes().put(key, value);
    }
}
