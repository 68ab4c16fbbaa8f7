package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * T9 input text field
 */
public final class T9TextField {
    /**
     * Loaded again by every constructor; shared by all fields, so the last settings read apply to
     * each instance.
     */
    private static boolean showEmptyOnFocus;
    private static int spaceKey;
    private static int backspaceKey;
    private static int shiftCaseKey;
    private static int centerKey;
    private static int leftKey;
    private static int rightKey;
    private static int upKey;
    private static int downKey;
    
    public int maxHeight = 0;
    private int width = 0;
    private int baseline = 0;
    public Font font = null;
    public int focusColor = 0;
    public ViewListener listener = null;
    public boolean password = false;
    public int backgroundColor = 0;
    private String placeholder = ""; // grey place holder text
    public String defaultText = "";
    private int inputMode = 0; // 0 traditional, 1 none, 2 full canvas

    /**
     * Rows follow caseMode: 0 lower, 1 upper for the next char, 2 upper, 3 digits. Entries 0-9
     * belong to keys '0'-'9', and entry 10 holds a space. initCharMap replaces entries 0-9 of rows
     * 0-2.
     */
    private String[][] charMap = { 
            { "0", ".,@1?!*#/_", "abc2ä", "def3ë", "ghi4", "jkl5", "mno6ö",
                    "pqrs7", "tuv8ü", "wxyz9", " " },
            { "0", ".,@1?!*#/_", "ABC2Ä", "DEF3Ë", "GHI4", "JKL5", "MNO6Ö",
                    "PQRS7", "TUV8Ü", "WXYZ9", " " },
            { "0", ".,@1?!*#/_", "ABC2Ä", "DEF3Ë", "GHI4", "JKL5", "MNO6Ö",
                    "PQRS7", "TUV8Ü", "WXYZ9", " " },
            { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" } };

    private StringBuffer buffer = new StringBuffer();
    /**
     * Committed text is buffer[0, length). A char still cycling sits at buffer[cursor] and is not
     * counted in length until it is committed.
     */
    private int cursor; // our insertion point as a buffer offset
    private int length;
    private int caseMode = 0; // row of charMap in use
    private int cycleIndex; // index into the charMap entry of the last key
    private int lastKey = 0;
    private boolean pendingCommit = false;
    /**
     * 0 unfocused, 1 and 2 are the blink phases while focused. The caret is drawn only in 0 or 1.
     */
    private int state = 0; // caret state, 3 while a char is pending
    private TimerTask commitTask = null;    // Task which commit the char after a given time
    private TimerTask blinkTask = null;  // Task which makes the caret blink
    private int iconWidth = 0;
    private boolean focused = false;
    private boolean spaceEnabled = true;
    private boolean alphaMode;

    /** Handle for the calling form */
    public ListPanel handler;

    public MozartMidlet midlet;
    private DeviceCapabilities helper;
    public String name; // Field name
    
    public T9TextField() {
        maxHeight = 0;
        
        helper = (DeviceCapabilities)UiTheme.getMidletItem(13);
        
        updateInputMode();
        
        loadKeyCodes();
        iconWidth = ImageCache.imageWidth(173) + 2;
        initCharMap();
    }
    
    private static void loadKeyCodes() {
        AppConfig settings = AppConfig.getInstance();
        // MIN_VALUE means an unset direction key matches no real key code.
        upKey = settings.getInt("up.key", Integer.MIN_VALUE);
        downKey = settings.getInt("down.key", Integer.MIN_VALUE);
        leftKey = settings.getInt("left.key", Integer.MIN_VALUE);
        rightKey = settings.getInt("right.key", Integer.MIN_VALUE);
        centerKey = settings.getInt("center.key", Integer.MIN_VALUE);
        shiftCaseKey = settings.getInt("qwerty.shiftcase.code", -1);
        spaceKey = settings.getInt("qwerty.space.code", -1);
        backspaceKey = settings.getInt("qwerty.backspace.code", 0);
        showEmptyOnFocus = settings.getBoolean("show.emtpy.on.focus", false);
    }
    
    /**
     * 1 is a keypad device, where text is entered in a separate input form. 2 is a canvas qwerty
     * device. alphaMode is only ever set here, never cleared.
     */
    public void updateInputMode() {
    	if (!helper.isQwertyDevice()) {
    		inputMode = 1;
            return;
    	} else if (helper.isCanvasQwerty()){
			inputMode = 2;
			return;
		}
    	
		inputMode = 0;
		
		int orientation = helper.getOrientation();
		alphaMode = (orientation == 3);
    }

    /**
     * Rows 1 and 2 both read the "upper" keys. Row 3 and the space entry keep the values declared
     * above.
     */
    private void initCharMap() {
        for (int m = 0; m <= 2; ++m) {
            for (int k = 0; k < 10; k++) {
                String key = "char.map." + ((m == 0) ? "lower" + "." : "upper" + ".")+ k;
                String value = AppConfig.getInstance().get(key);
                charMap[m][k] = value;
            }
        }
    }

    public void setDefaultText(String t) {
        placeholder = t;
        defaultText = t;
    }

    public void setWidth(int width) {
        // Compute metrics
        this.width = width;

        if (font == null)
            font = Font.getDefaultFont();

        int h = font.getHeight();
        // The field is at least one font height tall. The text is centred vertically: h=16,
        // maxH=24 gives baseline 4.
        int maxH = Math.max(ListItem2.identity(h) - (ListItem2.getDefaultRole() << 1), h);
        maxHeight = maxH;
        baseline = (maxH - h) >> 1;
    }

    public String getText() {
    	// make sure that the last character is part of the return
        commitPending();
        
        String ret = visibleText();
        return ret.trim();
    }

    /**
     * Get the currently entered text to be shown to the UI
     * 
     * @return
     */
    private String visibleText() {
        if (length == 0) {
            return "";
        } else {
            int visibleBufferLength = buffer.length();
            // min keeps substring in range if the buffer is shorter than length.
            return buffer.toString().substring(0, Math.min(length, visibleBufferLength));
        }
    }

    public void setText(String str) {
        commitPending();
        // Only the counters are reset; the old chars stay in the buffer but are hidden because
        // length is 0.
        if (str == null) {
            cursor = 0;
            length = 0;
            cycleIndex = 0;
            return;
        }
        length = str.length();
        buffer.setLength(0);
        buffer.append(str);
        cycleIndex = 0;
        cursor = length;
    }

    /**
     * Update the placeholder hint
     * 
     * @param focused
     */
    public void refreshHint(boolean focused) {
        // Keypad mode and show-empty-on-focus keep the current hint unchanged.
        if ((inputMode == 1) || showEmptyOnFocus) return;
        if (focused) {
            placeholder = "";
        }
        else {
            placeholder = defaultText;
        }
    }

    /**
     * Handle text entry for a key pressed event.
     * 
     * @param k the key code
     * @return true if we consume the event for our text field
     */
    private synchronized boolean handleKey(int k) {
        // Handle special case which removes the last char
        if ((k == -1) || (k == backspaceKey)) {
            // A char that is still pending after the commit is dropped by cutting at cursor.
            // Otherwise the char before the cursor goes. keyPressed maps the left key to -1, so it
            // arrives here.
            commitPending();
            if (pendingCommit) {
                buffer.setLength(cursor);
            } else if (cursor > 0) {
                buffer.setLength(cursor - 1);
            }
            if (cursor > 0) {
                cursor--;
            }
            if (length > 0) {
                length--;
            }
            cycleIndex = 0;
            lastKey = k;
            return true;
        }

        // Minimal effort for creation of char based on alphanumeric key
        // Find the pressed key as an index so that we can get the matching
        // charMap entry
        // Alphabetic
        boolean alpha = (inputMode == 0);
        // In alphaMode the key's char is matched, ignoring case, against the first char of each
        // entry. Otherwise digit codes map directly: '5' (0x35) gives 5, and ':' (0x3A) gives 10,
        // the space entry. inputMode 2 leaves index at -1.
        int index = -1;
        if (alpha) {
            int numItems = charMap[caseMode].length;
            if (alphaMode) {
                for (int i = 0; i < numItems; ++i) {
                    if (Character.toLowerCase((char) k) == Character.toLowerCase(charMap[caseMode][i].charAt(0))) {
                        index = i;
                        break;
                    }
                }
            } else {
                index = k - 0x30;
                if ((index < 0) || (index >= numItems)) {
                    index = -1;
                }
            }
        }

        // rollover if pressing the same key twice on T9, and inserting.
        if (pendingCommit) {
            // Repeated presses cycle modulo the entry length. "abc2ä" gives a, b, c, 2, ä, then a
            // again.
            if ((k == lastKey) && (index != -1)) {
                cycleIndex++;
                cycleIndex %= charMap[caseMode][index].length();
            } else {
                // A different key fixes the previous char, so the new one goes to the next
                // position.
                commitPending();
            }
        }

        // restart the caret blinking
        startBlinkTimer();

        char ch = 0;
        if (alpha) {
            if (index != -1) {
                ch = charMap[caseMode][index].charAt(cycleIndex);
                // commit the char unless the same key is pressed again in time
                scheduleCommit();
        	}
        } else {
        	// Show any printable char entered directly
        	if (TextUtils.isSafeChar((char) k)) {
        		// Kill any commit that might be pending before
        		cancelTasks();
        		// cancelTasks also commits a pending char and stops both timers.
        		ch = (char) k;
        	}
        }

        // Add the char to the buffer
        if (ch != 0) {
            lastKey = k;
            // a char entered directly is committed at once
            insertChar(ch, index == -1);
            return true;
        }

        return false;
    }

    /**
     * Overwrites buffer[cursor], growing the buffer by one when the cursor is at its end.
     */
    private void insertChar(char ch, boolean doCommit) {
        // ensure our buffer can contain all items by adding chars
        if (cursor >= buffer.length()) {
            buffer.setLength(cursor + 1);
        }

        // insert char into our buffer
        buffer.setCharAt(cursor, ch);
        if (doCommit) {
            // Max 100 char
            if ((cursor < 100) && (length < 100)) {
                length++;
                cursor++;
            }
            cycleIndex = 0;
            pendingCommit = false;
            notifyListener();
        } 

        // Deactivate shift if not caps lock 
        if (doCommit && caseMode == 1) {
            // One-shot shift ends after a committed insert; a pending multi-tap char keeps it
            // until it is committed.
            caseMode = 0;
        } 
    }

    public void setCaseMode(int mode) {
        caseMode = mode;
        // Valid modes are 0-3, one per row of charMap.
        if ((mode < 0) || (mode > 3)) {
            throw new IllegalArgumentException();
        }
    }

    private void cycleCaseMode() {
        if (caseMode == 0) {
            caseMode = 1;
        } else if (caseMode == 1) {
            caseMode = 2;
        } else if (caseMode == 2) {
            caseMode = 3;
        } else if (caseMode == 3) {
            caseMode = 0; // Back to default
        }
        // Repaints so the case icon follows the mode.
        notifyListener();
    }

    /**
     * Is key have to be passed to parent.
     * 
     * @param k
     * @return
     */
    private static boolean isPassthroughKey(int k, int mask) {
                
        // True for the center key, and for a softkey that is neither printable nor the space key.
        if ((k != centerKey)
                && (!TextUtils.isSoftKeyConflict(mask, k) || TextUtils.isSafeChar((char) k)
                        || (spaceKey == k))) {
            return false;
        }
        return true;
    }

    /**
     * called when a key was pressed.
     * 
     * @param k the key code
     * @param mask modifier mask
     * @return true if consumed, false if key is unknown
     */
    public boolean keyPressed(int k, int mask) {    	
    	// Set the text changed state
    	commitEdit();
    	
        // Keypad devices never edit in place. Only a softkey opens the midlet's input form, and
        // only once midlet is set.
        if (inputMode == 1) {
            // NOT QUERTY DEVICE
            boolean consumed = false;
            // Key is a softkey?
            if (TextUtils.isSoftKeyConflict(mask, k)) {
                if (midlet != null) {
                    midlet.showInputForm(this, name, handler);
                    consumed = true;
                }
            }
            return consumed;
        }
    
    	if ((shiftCaseKey != Integer.MAX_VALUE) && (shiftCaseKey == k) && (inputMode == 2)) {
    		// Nothing to do
    		return true;
    	}
        boolean handled;

        if (k == leftKey) {
            // Left key removes the last char
            if (state == 3) {
                commitPending();
            }
            k = -1;
            handled = handleKey(k);
        } else if (k == rightKey) {
            if (spaceEnabled) {
                // Right key inserts a space
                if (state == 3) {
                    commitPending();
                }
                insertChar(' ', true);
                return true;
            }
            // Without space insertion, the right key is consumed only while a char is pending.
            if (state != 3) {
                return false;
            }
            handled = true;
        } else if (isPassthroughKey(k, mask)) {         
            /* Key is passtrough softkey (We do not catched it) */
            if (!helper.hasPointer()) return false;
      		return scheduleListenerCallback();
        } else if ((k == upKey) || (k == downKey)) {
            // Not consumed, so focus can move to the next row.
            handled = false;
        } else if (k == shiftCaseKey) {
            cycleCaseMode();
            handled = true;
        } else if (k == spaceKey) {
            // insert a space
            if (state == 3) {
                commitPending();
            }
            insertChar(' ', true);
            handled = true;
        } else {
            handled = handleKey(k);
        }
        return handled;
    }

    /** paint the object with the graphics context */
    public void paint(Graphics g, int x, int y, boolean focus) {
        // clear background
        g.setColor(backgroundColor);
        g.fillRect(x, y, width, maxHeight);

        // draw border
        g.setColor(0xcccccc);
        g.drawRect(x - 1, y - 1, width + 1, maxHeight + 1);

        g.setFont(font);
        String showText = getDisplayText();
        boolean clipped = false;
        int oldClipX = 0;
        int oldClipY = 0;
        int oldClipW = 0;
        int oldClipH = 0;
        int w = font.stringWidth(showText);
        int xOffset = 0;
        int clipWidth = width - iconWidth;
        // Shifts the text left so its tail stays visible. w=150 and clipWidth=100 give xOffset 52,
        // so the text runs from x-50 to x+100.
        if (w > clipWidth) {
            clipped = true;
            oldClipX = g.getClipX();
            oldClipY = g.getClipY();
            oldClipW = g.getClipWidth();
            oldClipH = g.getClipHeight();

            // Intersects the caller's clip. It is restored at the end
            // only when set here.
            g.clipRect(x, y, width, maxHeight);
            xOffset = w - clipWidth + 2;
        }
        // draw text entered into the field
        if (TextUtils.isNotEmpty(showText)) {
            if (focus && inputMode != 1) {
                g.setColor(focusColor);
            } else {
                g.setColor(0x00BEBEBE);
            }
            g.drawString(showText, x + 2 - xOffset, y + baseline, Graphics.LEFT | Graphics.TOP);
        } else {
            // display place holder grey text if specified
            if (placeholder != null) {
                g.setColor(0x00BEBEBE);

                g.drawString(placeholder, x + 4 - xOffset, y + baseline, Graphics.LEFT | Graphics.TOP);
            }
        }

        // Draw our caret
        if (focus) {
            if ((state == 1) || (state == 0)) {
                // The caret sits after the whole shown text, not at cursor.
                int pos = x + w + 2 - xOffset;
                g.setColor(0);
                g.drawLine(pos, y + 1, pos, y + maxHeight - 2);
            }
        }
        paintCaseIcon(g, x, y, focus);

        if (clipped) {
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    /**
     * Get the text which will be shown on the UI
     * 
     * @return
     */
    private String getDisplayText() {
        //Compute alpha position
        int len = length;
        
        // The pending char, if any
        char alpha = 0;
        
        // A live commit task means a char is pending at buffer[length]. It is shown but not
        // counted yet.
        if (commitTask != null){
            len++;
            alpha = buffer.charAt(len-1);
        }
        
        String showText;
        if (password) {
            // build string of '*'s for the password character
            StringBuffer sb = new StringBuffer();
            // Committed chars are masked and the pending char is shown as typed: "ab" with 'c'
            // pending gives "**c".
            for (int i = 0; i < length; i++) {
                sb.append('*');
            }
            if (alpha != 0) {
                sb.append(alpha);
            }
            showText = sb.toString();
        } else {
            showText = buffer.toString().substring(0, len);
        }
        return showText;
    }

    private void paintCaseIcon(Graphics g, int x, int y, boolean focus) {
        // Resource id of the caps picture to be drawn
        Image img = null;
        if (focus) {
            switch (caseMode) {
                case 0:
                    // default lower case
                    img = ImageCache.loadImage(177);
                    break;
                case 1:
                    // Next char CAPS
                    img = ImageCache.loadImage(175);
                    break;
                case 2:
                    // Caps
                    img = ImageCache.loadImage(173);
                    break;
                case 3:
                    // Digits
                    img = ImageCache.loadImage(171);
                    break;
            }
        } else {
            switch (caseMode) {
                case 0:
                    // Lower case
                    img = ImageCache.loadImage(178);
                    break;
                case 1:
                    // Next char caps
                    img = ImageCache.loadImage(176);
                    break;
                case 2:
                    // CAPS
                    img = ImageCache.loadImage(174);
                    break;
                case 3:
                    // Digits
                    img = ImageCache.loadImage(172);
                    break;
            }
        }
        if (img != null) {
            // Right-aligned at the field's right edge and centred vertically. setWidth leaves
            // iconWidth free for it.
            g.drawImage(img, x + width - 1, y + ((maxHeight - img.getHeight()) >> 1),
                    Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Cancel all tasks scheduled on this object
     */
    public void cancelTasks() {
        // Commit the last char
    	commitPending();
        
        TimerTask oldCm;
        TimerTask oldCs;
        // Swapped under the lock and cancelled outside it. The timer thread may be running
        // commitPending at the same moment.
        synchronized (this) {
            oldCs = blinkTask;
            oldCm = commitTask;
            blinkTask = null;
            commitTask = null;
        }
        if (oldCs != null) {		
        	oldCs.cancel();
        }
        if (oldCm != null) {		
        	oldCm.cancel();
        }       
    }

    /** kill the internal timer with its pending tasks */
    public void dispose() {
        // ensure that we have stop every internal thread
        cancelTasks();
    }

    /** schedule a one shot timer to commit chars */
    private void scheduleCommit() {
        pendingCommit = true;
        state = 3;
        TimerTask tt = new TimerTask() {
            public void run() {
                synchronized (T9TextField.this) {
                    if (commitTask == this) {
                        commitPending();
                    }
                }
            }
        };
        TimerTask oldCm;
        synchronized (this) {
        	// Scheduled inside the lock so commitTask always names the newest task. The older one
        	// is cancelled after.
        	BrowserCanvas.getTimer().schedule(tt, 1000L);
            oldCm = commitTask;
            commitTask = tt;
        }
        if (oldCm != null) {
        	oldCm.cancel();
        }
    }

    /*
     * This sub-routine is called when in T9 mode and the user presses another
     * key (instead of the same key pressed quickly (incrementing the index)
     * Called also if the user stops pressing keys (timer is triggered)
     */
    public synchronized void commitPending() {
        TimerTask oldTimer;
        synchronized (this) {
            oldTimer = commitTask;
            commitTask = null;
        }
        if (oldTimer != null) {
        	oldTimer.cancel();
            // The next press of the same key then starts a new char instead of cycling.
            lastKey = -1;
            // before switching to a new char we have to advance the cursor
            if (pendingCommit) {
                // Same 100-char limit as insertChar.
                if ((cursor < 100) && (length < 100)) {
                    length++;
                    cursor++;
                }
                cycleIndex = 0;
                pendingCommit = false;
                if (caseMode == 1) {
                    caseMode = 0;
                }
            }
        }
        // leave the pending state and restart the caret blinking
        startBlinkTimer();
    }

    /** schedule a repeating timer to blink the text field cursor */
    private void startBlinkTimer() {
        if (focused)
            state = 1;
        else
            state = 0;
        TimerTask tt = new TimerTask() {
            public void run() {
                advanceState();
            }
        };

        TimerTask oldTimer;
        synchronized (this) {
        	// First tick after one second, then every second.
        	BrowserCanvas.getTimer().schedule(tt, 1000L, 1000L);
            oldTimer = blinkTask;
            blinkTask = tt;
        }
        if (oldTimer != null)
        	oldTimer.cancel();
    }

    private void advanceState() {
        boolean repaint = true;
        if(focused) {
            if (state == 2) {
                state = 1;
            } else {
                state = 2;
            } 
        } else {
            // The first tick after focus loss stops the timers. It repaints only if the caret was
            // not already in the unfocused state.
            cancelTasks();
            repaint = state != 0;
            state = 0;
        }
        
        if (repaint)
        	notifyListener();
    }

    /** Set this text field to have focus */
    public void setFocused(boolean b) {
        boolean previousFocused = focused;
        focused = b;
        
        // The text state has changed 
        if (previousFocused != b) {
        	commitEdit();
        }
        
        if (b) {
            // Keypad mode never blinks, and a running blink timer is not restarted.
            if ((blinkTask == null) && (inputMode != 1)) {                
                startBlinkTimer();
            }
        } else {
            cancelTasks();
        }
    }

    /**
     * Called the listener after a given time. Usefull to call the listener AFTER the event is treated
     * @return true if the listener will be executed
     */
    private boolean scheduleListenerCallback() {
    	// Touch devices get no callback, and the key is reported as not consumed.
    	if (helper.isTouchEnabled()) return false;
        // The 500 ms delay lets the current key event finish before the mode is refreshed and the
        // listener repaints.
        BrowserCanvas.getTimer().schedule(new TimerTask() {
            public void run() {            	
            	// Refresh the input mode and call the listener
            	if (!helper.isQwertyDevice()) {
            		updateInputMode();
                	if (listener != null) {
                		listener.requestRepaint();
                	}
            	}
            }
        }, 500);	
    	return true;
	}

    /**
     * Refresh the input mode while focused on pointer devices
     */
    private void commitEdit() {
    	// Only pointer devices refresh the input mode, and only while focused.
    	if (!helper.hasPointer()) return;    	
    	// No change if not focused
		if (!focused) return;

		updateInputMode();
    	
    	helper.isQwertyDevice();
    }

    private void notifyListener() {
        if (listener != null)
            listener.requestRepaint();
    }

    public void onHide() {
     	commitEdit();
    }
}
