package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Edit form item with input array support 
 */
public final class T9FormItem extends ListItem2 implements ViewListener {

    /**
     * Passed to editor.setCaseMode, so it must be 0 to 3, or that call throws.
     */
    public int width = 0;
    public T9TextField editor = null;
    public String defaultValue;

    private boolean password = false;
    public int iconWidth = 0;

    private int offsetHeightIcon = 0;

    private int offsetHeightText = 0;

    private boolean qwertyMode = false; //Either T9 or QWERTY/LCDUI

    private int drawX;
    private int drawY;

    private MenuItem qwertyItem = Localization.getMenuItem(10);

    public T9FormItem() {
        editor = new T9TextField();
    }

    public boolean handleEvent(int keyCode, int mask) {
        return editor.keyPressed(keyCode, mask);
    }

    /**
     * Returns the name followed by the encoded value, or null when empty
     */
    public String getName() {
        if ((name != null)) {
            // getText commits a pending char first. The result is null unless a name is set and
            // the trimmed text is not empty.
            String content = editor.getText().trim();
            if (content == null || "".equals(content.trim())) {
                return null;
            } else {
                return name + Encoder.encode(content);
            }
        }

        return null;
    }

    /**
     * Set the field name
     */
    public void setName(String data) {
        super.setName(data);
        editor.name = data;
    }

    public void setText(String str) {
        editor.setText(str);
    }

    public void setDefaultText(String str) {
        editor.setDefaultText(str);
    }

    /**
     * Returns the raw value of the field (in edit mode.)
     */
    public String getContent() {
        if (editor != null) {
            return editor.getText();
        } else {
            return null;
        }
    }

    /**
     * Set the case mode
     */
    public void setCaseMode(int width) {
        this.width = width;
        if (editor != null) {
            editor.setCaseMode(this.width);
        }
    }

    private void loadIcons() {
        // Load images
        selectedIcon = ImageCache.loadImage(180);
        icon = ImageCache.loadImage(179);
        iconWidth = selectedIcon.getWidth();
    }

    /**
     * Lays out the editor and the icon and computes the row height.
     *
     * @param position x coordinate for this items horizontal position
     * @param size     the number of horizontal pixels available to this
     *                 item for rendering.
     * @param layout   the allocated layout whitespace for this item
     */
    public void arrange(int position, int size, LayoutContext layout) {
        loadIcons();

        // Configure
        editor.password = password;
        // Must be set before setWidth, which reads the font metrics.
        editor.font = UiTheme.getInstance().getFont(1, false);
        
        // Compute width
        int wi = computeEditorWidth();
        
        editor.setWidth(wi);  // Set width
        editor.focusColor = UiTheme.getColor(10);
        editor.backgroundColor = 0xffffff;
        editor.listener = this;
        editor.refreshHint(true);
        // Set the case mode
        editor.setCaseMode(this.width);        
        
        if (primaryText != null) {
            // Runs after refreshHint, so a set primaryText is shown as the hint even though the
            // hint was just cleared.
            editor.setDefaultText(primaryText);
        }

        int maxHeight = editor.maxHeight;
        int maxHeightIcon = 0;

        if (selectedIcon != null) {
            maxHeightIcon = selectedIcon.getHeight();
        }
        
        // Set size and offset (Alignment calculation)
        this.height = ListItem2.identity(Math.max(maxHeightIcon, maxHeight) + 8);
        
        offsetHeightIcon = (this.height-maxHeightIcon)>>1;
        offsetHeightText = (this.height-maxHeight)>>1;

        // Refresh the input mode
        editor.onHide();
    }

    private int computeEditorWidth() {
        // Matches paintContent: 2 px before the icon, 6 after it, and 4 spare. position 200 with a
        // 20 px icon gives 168.
        return position - iconWidth - 2 - 6 - 4;
    }

    /**
     * Called to paint the row contents.   The paint clip indicates
     * the available size to this row.
     *
     * @param g          the drawing context
     * @param x          the left most pixel for content
     * @param y          the top most pixel for content
     * @param width      the number of pixels rendered on a line
     * @param rowFocused true if the row contains the view focus
     */
    public void paintContent(Graphics g,
                                int x,
                                int y,
                                int width,
                                boolean rowFocused) {

        // Kept in absolute coordinates so requestRepaint can report the row outside paint. Both stay 0
        // until the first paint.
        drawX = x+g.getTranslateX();
        drawY = y+g.getTranslateY();

        //Position icon at left
        x += 2;
        Image w;
        //Draw Icon
        if (rowFocused) {
            w = icon;
        } else {
            w = selectedIcon;
        }
        if (w != null) {
            g.drawImage(w, x, y+offsetHeightIcon, Graphics.LEFT | Graphics.TOP);
        }

        // Make space for the icon
        x += 6 + iconWidth;
        // Refresh last to refresh it position
        editor.refreshHint(rowFocused);
        // The hint is refreshed just before painting, so it matches this frame's focus.
        editor.paint(g, x, y+offsetHeightText, rowFocused);

    }
    
    /**
     * Called when the highlight state changes
     */
    public void setHighlighted(boolean highlighted) {

        if (highlighted) {         
            boolean qwertyLcduiMode = AppConfig.getInstance().getBoolean("qwerty.lcdui", false);
            boolean qwertyTecCanvasMode = AppConfig.getInstance().getBoolean(
                            "qwerty.canvas", false);
            // Qwerty mode is used unless qwerty.lcdui is set and qwerty.canvas is not.
            qwertyMode = (!qwertyLcduiMode || qwertyTecCanvasMode);
        } else {
            if (editor != null) {
                editor.cancelTasks();
            }
        }
        
        // The editor blinks only when the row is both highlighted and focused.
        updateEditor(highlighted && this.focused); 
    }

    /**
     * Releases the editor's timers.
     */
    public void prepare() {

        super.prepare();
        if (editor != null) {
            editor.dispose();
        }
    }

    /**
     * Always matches.
     *
     * @param anchor the string to compare to
     * @return true
     */
    public boolean matchesFilter(String anchor) {
        return true;
    }

    /**
     * Set the midlet handler
     * @param midlet the parent midlet
     */
    public void setMidlet(MozartMidlet midlet) {

        editor.midlet = midlet;
    }

    /**
     * Set the form handler
     * @param form
     */
    public void setHandler(ListPanel form) {

        editor.handler = form;

    }

    public MenuItem getImage() {
        MenuItem item = null;
        if (qwertyMode) {
            item = qwertyItem;
        } else {
            item = Localization.getMenuItem(2);
        }
        return item;
    }

    public void setLabel(String label) {
        qwertyItem = new MenuItem(label, "", 2);
    }

    public void setEditorText(String text) {
        editor.setText(text);
    }

    public String getEditorText() {
        return editor.getText();
    }

    public void setFocused(boolean focus) {
        super.setFocused(focus);
        updateEditor(focus);
    }

    private void updateEditor(boolean focus) {
        if (!focus) {
            // Commit the last char
            editor.commitPending();
        }
        // Force hiding caret
        editor.setFocused(focus);
        // Recalculate the editor content width! (could have changed)
        int wi = computeEditorWidth();
        // Recomputed because position may have changed since arrange.
        editor.setWidth(wi);
    }

    /**
     * Should always be true for RenderPrimitives and false otherwise.
     */
    public boolean isSelectable() {
        return true;
    }

    /**
     * The left arrow is kept by the editor
     * @param tracker
     * @return
     */
    public int measure(MotionTracker tracker) {
        if (tracker.spare == 1) {
            return 4;
        } else {
            return super.measure(tracker);
        }
    }

    /**
     * Restore the default value
     */
    public void resetToDefault() {
        setEditorText(defaultValue);
    }

    /**
     * Request a repaint of this row
     */
    public void requestRepaint() {
        if (parent != null) {
            // Reports the bounds from the last paint, not the current layout.
            parent.setRowBounds(this, drawX, drawY, position, height);
        }
    }
    
    //From view widget listener
    public void setModel(Object model) {}

    public void setRowBounds(Object item, int x, int y, int width, int height) {
        requestRepaint();
    }
    
    public void invalidateRect(int x, int y, int width, int height) {
        requestRepaint();
    }
    
    public void runOnUiThread(Runnable r) {
        if (parent != null) {
            parent.runOnUiThread(r);
        }
    }

    public void setBusy(boolean busy) {}
}
