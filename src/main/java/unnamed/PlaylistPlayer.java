/*
 * Shows one of several collected entries at a time in a single list row, rotating through them in
 * order or at random. addItem copies each source's image request and text into parallel vectors
 * that share one index. layout clears the failure marks, and chooseNext then copies the chosen
 * entry into the view, whose image load reports back through setIcon. A failed load marks its
 * entry and moves on to another entry until none is left. The last chosen index is kept per key in
 * a static table, so instances that share a key continue from one another's position.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlaylistPlayer implements ListItem, ImageCallback {
    /**
     * Shared by every instance and maps a key to the boxed index last chosen. chooseNext starts
     * from that index, so instances with equal keys share one rotation position.
     */
    private static Hashtable lastIndexByKey = new Hashtable();
    /**
     * Stays -1 until chooseNext picks an entry, and afterwards indexes the parallel vectors below.
     */
    private int currentIndex = -1;
    /**
     * The one row that is actually painted and measured; chooseNext overwrites its text, name,
     * value and image with those of the current entry.
     */
    private TwoLineItem view = new TwoLineItem();
    private Random random = new Random();
    private Vector names;
    private Vector titles;
    private Vector extras;
    private String currentKey;
    /**
     * Holds one image request per added source; names, titles, extras and urls hold the matching
     * text at the same index, so all five vectors must grow together.
     */
    private Vector items;
    private Vector urls;
    private int sizeHint;
    private boolean firstTime = true;
    /**
     * True for an entry once its image failed to load; chooseNext skips such entries and gives up
     * when every flag is true. Merely choosing an entry never sets its flag.
     */
    private boolean[] played;
    /**
     * A value of 1 picks entries at random; any other value steps through them in order.
     */
    public int mode;
    public String key;

    public PlaylistPlayer() {
        this.items = new Vector();
        this.names = new Vector();
        this.titles = new Vector();
        this.extras = new Vector();
        this.urls = new Vector();
        this.key = "";
    }

    /**
     * Sources without an image request are ignored entirely, so no vector gains an element and the
     * indices stay aligned.
     */
    public final void addItem(TwoLineItem source) {
        ImageRequest img = source.titleLayout;
        if (img == null) {
            return;
        }
        synchronized (this) {
            this.items.addElement(img);
        }
        this.names.addElement(source.getStringAt(0));
        this.titles.addElement(source.getStringAt(1));
        this.extras.addElement(source.getName());
        this.urls.addElement(source.getValue());
    }

    public final void paint(Graphics g, int x, int y, int width, boolean flag) {
        this.view.paint(g, x, y, width, flag);
    }

    public final int measure(MotionTracker measureItemWidth) {
        return this.view.measure(measureItemWidth);
    }

    /**
     * Layout restarts the rotation and records the height that getHeight returns.
     */
    public final void layout(int x, int y, LayoutContext setPosition) {
        resetPlayed();
        this.view.layout(x, y, setPosition);
        this.sizeHint = this.view.height;
    }

    public final synchronized void setIcon(ImageRequest img, Image newImage) {
        boolean flag = true;
        if (img.state == ImageRequest.STATE_ERROR) {
            // loading failed: mark this entry and try another one
            this.played[this.currentIndex] = true;
            flag = false;
            // When no other entry can be chosen, because the list is empty or every entry failed,
            // the failed request is delivered to the view as usual.
            if (!chooseNext()) {
                flag = true;
            }
        }
        if (flag) {
            // Only the request the view currently holds is applied, so a late result for an
            // earlier entry is dropped; the request is unloaded either way.
            if (this.view.titleLayout == img) {
                this.view.setIcon(img, newImage);
            }
            img.unload();
        }
    }

    /**
     * Returns false when there are no items or every entry has failed. Otherwise it returns true,
     * even when the pick equals the current index and nothing changes, as with a single entry.
     */
    private boolean chooseNext() {
        int size = 0;
        if (this.items != null) {
            size = this.items.size();
        }
        if (size <= 0) {
            return false;
        }
        // Items added after the last reset extend the flags array, and earlier marks are kept.
        if (this.played.length < size) {
            boolean[] grown = new boolean[size];
            System.arraycopy(this.played, 0, grown, 0, this.played.length);
            this.played = grown;
        }
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (this.played[i]) {
                count++;
            }
        }
        if (count == size) {
            return false;
        }
        // Starts from the index stored for this key, or from -1 when there is none, so sequential
        // mode begins at entry 0.
        Integer nextIdx = (Integer) lastIndexByKey.get(this.key);
        int nextIdx2 = -1;
        if (nextIdx != null) {
            nextIdx2 = nextIdx.intValue();
        }
        do {
            switch (this.mode) {
                case 1:
                    // The remainder lies between -(size-1) and size-1, so abs keeps it in range:
                    // nextInt -7 with size 3 gives -1, hence entry 1. A random pick can repeat the
                    // current entry.
                    nextIdx2 = Math.abs(this.random.nextInt() % size);
                    break;
                default:
                    // Wraps around: with size 3, index 2 becomes 3 and then 0.
                    nextIdx2++;
                    if (nextIdx2 >= size) {
                        nextIdx2 = 0;
                    }
                    break;
            }
        } while (this.played[nextIdx2]);
        if (this.currentIndex != nextIdx2) {
            lastIndexByKey.put(this.key, new Integer(nextIdx2));
            this.view.addLabelKey((String) this.names.elementAt(nextIdx2), 0);
            this.view.addLabelKey((String) this.titles.elementAt(nextIdx2), 1);
            this.view.setName((String) this.extras.elementAt(nextIdx2));
            this.view.userData = this.urls.elementAt(nextIdx2);
            this.currentIndex = nextIdx2;
            ImageRequest img = (ImageRequest) this.items.elementAt(nextIdx2);
            // Only URL-based requests are loaded here; for other request types the text is
            // switched but no load is started.
            if (img instanceof URLImageLoader) {
                this.played[nextIdx2] = false;
                this.view.setText(((URLImageLoader) img).url, img.width, img.height, false);
                showCurrent();
            }
        }
        return true;
    }

    /**
     * Clears every failure mark, sized to the current item count, then chooses an entry.
     */
    private void resetPlayed() {
        this.played = new boolean[this.items.size()];
        chooseNext();
    }

    public final void setEnabled(boolean z) {
        if (!z) {
            if (this.items.size() > 1) {
                this.view.setStyle(110);
            }
            this.view.setEnabled(z);
            return;
        }
        // The first enable only starts loading the entry chosen during layout; later enables
        // restart the rotation when the view holds no image request.
        if (this.firstTime) {
            this.firstTime = false;
        } else if (this.view.titleLayout == null) {
            resetPlayed();
        }
        showCurrent();
    }

    private void showCurrent() {
        ImageRequest img;
        if (this.view != null && (img = this.view.titleLayout) != null) {
            // Registers this player as the callback, so the load result arrives in setIcon.
            img.callback = this;
            img.load();
        }
    }

    public final boolean handleEvent(int i, int j) {
        return this.view.handleEvent(i, j);
    }

    public final void setWidth(int width) {
        this.view.setWidth(width);
    }

    public final void prepare() {
        this.view.prepare();
    }

    public final MenuItem getImage() {
        MenuItem mouseDown = null;
        // Returns null unless the view reports itself selectable.
        if (isSelectable()) {
            mouseDown = this.view.getImage();
        }
        return mouseDown;
    }

    public final Object getValue() {
        return this.view.getValue();
    }

    public final String getDescription() {
        return this.view.getDescription();
    }

    public final int getHeight() {
        return this.sizeHint;
    }

    public final String getStringAt(int lineIndex) {
        return this.view.getStringAt(lineIndex);
    }

    public final String getName() {
        return this.view.getName();
    }

    public final boolean isSelectable() {
        return this.view.isSelectable();
    }

    public final boolean matchesFilter(String s) {
        return this.view.matchesFilter(s);
    }

    public final boolean handleTouch(int i, int j) {
        return this.view.handleTouch(i, j);
    }

    public final void setHighlighted(boolean selected) {
        this.view.setHighlighted(selected);
    }

    public final void setListener(ViewListener viewListener) {
        this.view.setListener(viewListener);
    }

    public final void setFocused(boolean focused) {
        this.view.setFocused(focused);
    }

    public final void addLabelKey(String s, int i) {
        this.view.addLabelKey(s, i);
    }

    public final String getLabel() {
        return this.currentKey;
    }

    public final String getText() {
        return null;
    }
}
