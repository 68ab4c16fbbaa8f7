package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class MediaNode {

    public int type;

    public int id;

    public String name;

    public long timestamp;

    public int state;

    public Vector children;

    public MediaNode parent;

    private static final Object EMPTY_VALUE;

    private int attrCount;

    private int[] attrKeys;

    private Object[] attrValues;

    private Vector observers;

    public MediaNode(int i, String s, int i1) {
        attrCount = 0;
        type = i;
        name = s;
        id = i1;
        touch();
    }

    public MediaNode(int i) {
        attrCount = 0;
        type = i;
        name = null;
        id = -1;
        touch();
    }

    public final void touch() {
        timestamp = System.currentTimeMillis();
    }

    public final void addChild(MediaNode mediaNode) {
        if (children == null) {
            children = new Vector();
        }
        children.addElement(mediaNode);
        mediaNode.parent = this;
    }

    public final void insertChild(int pos, MediaNode mediaNode) {
        if (children == null) {
            addChild(mediaNode);
        } else {
            children.insertElementAt(mediaNode, pos);
            mediaNode.parent = this;
        }
    }

    public final void sortChildren() {
        if (children == null) {
            return;
        }
        HeapSort.sort(children, new ColumnComparator(6, false));
    }

    public final Enumeration childrenEnumeration() {
        if (children == null) {
            return new Vector().elements();
        } else {
            return children.elements();
        }
    }

    public final MediaNode copy() {
        MediaNode mediaNode = new MediaNode(type, name, id);
        if (attrKeys != null && attrCount > 0) {
            int tmpKeys[] = new int[attrKeys.length];
            System.arraycopy(attrKeys, 0, tmpKeys, 0, tmpKeys.length);
            Object tmpValues[] = new Object[attrValues.length];
            System.arraycopy(attrValues, 0, tmpValues, 0, tmpValues.length);
            mediaNode.attrCount = attrCount;
            mediaNode.attrKeys = tmpKeys;
            mediaNode.attrValues = tmpValues;
        }
        return mediaNode;
    }

    public final int childCount() {
        if (children != null) {
            return children.size();
        } else {
            return 0;
        }
    }

    public final boolean matches(MediaNode compareNode) {
        return compareNode.type == type && compareNode.id == id;
    }

    // Builds the debug description of this subtree; the strings are not printed.
    public final synchronized void dump(int i) {
        String s = "";
        for (int j = 0; j < i; j++) {
            s = (new StringBuffer()).append(".").append(s).toString();
        }

        String s1 = (new StringBuffer()).append(s).append("(").append(id).append(",").append(name).append(")  state:").append(state).append(" type:").append(type).toString();
        if (observers != null) {
            int k = observers.size();
            for (int l = 0; l < k; l++) {
                NodeObserver observer = (NodeObserver) observers.elementAt(l);
                String s2 = (new StringBuffer()).append("observer").append(l).append(observer.toString()).toString();
            }

        }
        if (children != null) {
            for (int i1 = 0; i1 < children.size(); i1++) {
                MediaNode mediaNode = (MediaNode) children.elementAt(i1);
                mediaNode.dump(i + 10);
            }

        }
    }

    public final MediaNode findChildById(int i) {
        if (children == null) {
            return null;
        }
        for (int j = 0; j < children.size(); j++) {
            MediaNode mediaNode = (MediaNode) children.elementAt(j);
            if (mediaNode.id == i) {
                return mediaNode;
            }
        }

        return null;
    }

    public final MediaNode findChildByType(int i) {
        if (children == null) {
            return null;
        }
        for (int j = 0; j < children.size(); j++) {
            MediaNode mediaNode = (MediaNode) children.elementAt(j);
            if (mediaNode.type == i) {
                return mediaNode;
            }
        }

        return null;
    }

    public final MediaNode childAt(int i) {
        if (children == null) {
            return null;
        } else {
            return (MediaNode) children.elementAt(i);
        }
    }

    public final String getString(int i) {
        if (i == 6) {
            return name;
        } else {
            return (String) getAttribute(i);
        }
    }

    public final Object getAttribute(int i) {
        if (attrKeys != null) {
            int j = indexOfAttribute(i);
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

    public final Integer parseInt(int i) {
        Integer integer = null;
        try {
            String s = getString(i);
            if (s != null) {
                integer = Integer.valueOf(s);
            }
        } catch (NumberFormatException numberformatexception) {
            integer = null;
        }
        return integer;
    }

    public final Integer getInteger(int i) {
        Integer integer = null;
        try {
            integer = (Integer) getAttribute(i);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return integer;
    }

    public final void setAttribute(int i, Object obj) {
        if (attrKeys == null) {
            attrKeys = new int[4];
            attrValues = new Object[4];
        }
        int j = indexOfAttribute(i);
        if (j > -1) {
            attrValues[j] = obj;
        } else {
            if (attrCount >= attrKeys.length) {
                int ai[] = new int[attrKeys.length * 2];
                Object aobj[] = new Object[attrValues.length * 2];
                System.arraycopy(attrKeys, 0, ai, 0, attrKeys.length);
                System.arraycopy(attrValues, 0, aobj, 0, attrValues.length);
                attrKeys = ai;
                attrValues = aobj;
            }
            attrKeys[attrCount] = i;
            attrValues[attrCount] = obj;
            attrCount++;
        }
    }

    public final synchronized void setState(int i) {
        if (i < 0 || i > 3) {
            throw new IllegalArgumentException();
        } else {
            state = i;
            notifyAll();
            return;
        }
    }

    public final void attachChild(MediaNode mediaNode) {
        MediaNode previousParent = mediaNode.parent;
        if (previousParent == null) {
            mediaNode.parent = this;
        }
        mediaNode.notifyObservers();
        mediaNode.parent = previousParent;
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

    public final void clearChildren() {
        children = null;
    }

    public final void clearAttributes() {
        attrKeys = null;
        attrValues = null;
        attrCount = 0;
    }

    public final void removeChild(MediaNode mediaNode) {
        removeChildInternal(mediaNode, false);
    }

    private void removeChildInternal(MediaNode mediaNode, boolean flag) {
        if (children == null) {
            return;
        }
        if (children.removeElement(mediaNode)) {
            if (flag) {
                mediaNode.notifyObservers();
            }
            mediaNode.parent = null;
        }
    }

    private int indexOfAttribute(int i) {
        if (attrKeys != null) {
            for (int j = 0; j < attrCount; j++) {
                if (attrKeys[j] == i) {
                    return j;
                }
            }

        }
        return -1;
    }

    static {
        EMPTY_VALUE = new Object();
        String as[] = {
                "Root", "TYPE_HOTPLAYLIST_CONTAINER", "TYPE_HOTCHANNEL_CONTAINER", "TYPE_MYCHANNEL_CONTAINER", "TYPE_CATEGORIES_CONTAINER", "TYPE_MY_CHANNEL", "Invalid!", "TYPE_HOT_CHANNEL", "TYPE_HOT_PLAYLIST", "TYPE_LOGIN_CONTAINER", "TYPE_LOGIN_RESPONSE", "TYPE_TRACK"
        };
    }
}
