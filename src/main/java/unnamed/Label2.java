/*
 * Implements an editable single-line text field. The text lives in a StringBuffer with a caret
 * index, an optional selection length used for composing text, and a scrollStart index for the
 * first visible character. startEditing attaches an input-mode handler, moves the caret to the end
 * and starts a 600 ms blink timer whose onProgress callbacks flip the blink bit; stopEditing
 * undoes this and notifies the listener. The label and text rectangles are cached until onLayout
 * or setChildAt, and caret, selection and painting all measure from the text rect and scrollStart.
 * While editing, key events go to the input handler; otherwise they go to the superclass.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Label2 extends Widget implements ProgressListener {
    /**
     * Candidate input handlers, built once on the first defaultInputMode call and shared by every
     * instance; defaultInputMode scans them in order.
     */
    private static BaseItem[] inputModes;
    /**
     * Command vector shared by all instances; createCommands builds it once and returns the same
     * object after that.
     */
    private static Vector selectCommands;
    /**
     * Caret index into buffer, kept within 0..buffer length by setCaret; a composing selection
     * always starts here.
     */
    public int caretPos;
    /**
     * Number of characters after caretPos that hold composing text; setComposingText sets it and
     * the next insert replaces those characters.
     */
    public int selectionLength;
    /**
     * Index of the first character drawn in the text rect; ensureCaretVisible moves it in steps of
     * whole fitting runs.
     */
    private int scrollStart;
    private Font font;
    private ItemView popup;
    /**
     * Icon images for the popup view, keyed by state; when the popup exists, its width shifts the
     * label rect right and adds to the preferred size.
     */
    private ImageGrid contentSlots;
    /**
     * Indicator images for the four input modes, each stored under key i (normal) and key i|0x100
     * (pressed); painted right of the text rect.
     */
    private ImageGrid actionSlots;
    public String hintText;
    private StringBuffer buffer = new StringBuffer();
    /**
     * Repeating 600 ms event that exists only while editing with a non-selectable handler;
     * onProgress ignores events from any other timer.
     */
    private ScheduledEvent blinkTimer;
    /**
     * Current input handler; it receives key events while editing, and its selectedIndex mirrors
     * inputModeIndex.
     */
    private BaseItem inputMode;
    /**
     * Gets show on each text change and hide when editing stops; exceptions it throws are
     * swallowed.
     */
    public FilterContainer listener;
    /**
     * Lazily computed text area, dropped on onLayout and setChildAt so the next getTextRect
     * recomputes it.
     */
    private Rect cachedTextRect;
    private Rect cachedLabelRect;
    private Padding padding;
    /**
     * Selected input mode in 0..3; setInputMode clamps it, cycleInputMode advances it modulo 4,
     * and it starts at 1.
     */
    private byte inputModeIndex;
    // 0x1 editing, 0x2 cursor enabled, 0x4 cursor shown, 0x8 blink phase, 0x10 press pending
    private byte stateFlags2;
    /**
     * Last value passed to onStateChanged, starting at 2; only a change repaints.
     */
    private byte capitalization;
    
    /**
     * actionSlots must exist before setInputMethod(null), because that call clears it and refills
     * it from the default handler.
     */
    public Label2(final Rect rect) {
        super(rect);
        this.hintText = "";
        this.contentSlots = new ImageGrid(1);
        this.stateFlags2 |= 0x2;
        this.inputModeIndex = 1;
        this.actionSlots = new ImageGrid(4);
        this.padding = new Padding(2, 3, 2, 3);
        this.capitalization = 2;
        this.setInputMethod(null);
        this.font = Widget2.getDefaultStyle().getFont(-1);
        this.setPadding(Widget2.getDefaultStyle().createOverlay(-10));
    }
    
    /**
     * Returns true when StringUtil.indexOfOpt reports a match of s in the current text, with n
     * passed through as its third argument.
     */
    public final boolean containsText(final String s, final int n) {
        return StringUtil.indexOfOpt(s, this.toDisplayString(), n) != -1;
    }
    
    /**
     * The scan runs on every call, not only the first, and returns the first editable handler in
     * this order: key handler, multi-tap handler, text edit screen; it returns null when none is
     * editable.
     */
    public static BaseItem defaultInputMode() {
        if (inputModes == null) {
            BaseItem textEditScreen = TextEditScreen.getInstance();
            inputModes = new BaseItem[] { KeyHandler.getInstance(), MultiTapHandler.getInstance(), textEditScreen };
        }
        for (int i = 0; i < inputModes.length; ++i) {
            if (inputModes[i].isEditable()) {
                return inputModes[i];
            }
        }
        return null;
    }
    
    public final void setInputMethod(final BaseItem inputMode) {
        // A null argument always re-resolves the default handler, even if it is the current one; a
        // non-null handler equal to the current one changes nothing.
        if (inputMode == null || this.inputMode != inputMode) {
            this.actionSlots.clearSlots();
            this.inputMode = inputMode;
            if (this.inputMode == null) {
                this.inputMode = defaultInputMode();
            }
            // Selectable handlers get no indicator images, so actionSlots stays empty after the
            // clear above.
            if (!this.inputMode.isSelectable()) {
                for (int i = 0; i < 4; ++i) {
                    final ImageHolder normalImage = this.inputMode.createSubItem(i, 0);
                    final ImageHolder pressedImage = this.inputMode.createSubItem(i, 256);
                    this.actionSlots.putSlot(normalImage, (i | 0x0));
                    this.actionSlots.putSlot(pressedImage, (i | 0x100));
                }
            }
            // Indicator width feeds constrainSize and getTextRect, so a new layout is needed.
            this.requestLayout();
            this.invalidate();
        }
    }
    
    /**
     * Out-of-range values are clamped, so 7 becomes 3 and -2 becomes 0; the change test uses the
     * raw argument, so 7 with the index already at 3 still relayouts.
     */
    public final void setInputMode(final int inputModeIndex) {
        if (this.inputModeIndex != inputModeIndex) {
            this.inputModeIndex = (byte)Math.max(Math.min(inputModeIndex, 3), 0);
            this.inputMode.selectedIndex = this.inputModeIndex;
            this.requestLayout();
            this.invalidate();
        }
    }
    
    public final void onStateChanged(final int capitalization) {
        if (this.capitalization != capitalization) {
            this.capitalization = (byte)capitalization;
            this.invalidate();
        }
    }
    
    public final void activate() {
        this.startEditing();
    }
    
    /**
     * Handles only the select command created by createCommands. It is consumed (returns true)
     * even when the field is disabled, in which case no action is dispatched.
     */
    public boolean handleCommand(final String command, final MenuItem2 commandContext) {
        if (command == "com.altarel.mobile.ui.select") {
            if (this.isEnabled()) {
                Widget.dispatchAction(this.getAction(), this.getActionTarget(), this);
            }
            return true;
        }
        return false;
    }
    
    public Vector getCommands() {
        return createCommands(Widget2.getDefaultStyle());
    }
    
    /**
     * The vector is built from the first factory passed in; later calls return it unchanged,
     * whatever factory they pass.
     */
    private static Vector createCommands(final WidgetFactory factory) {
        if (Label2.selectCommands == null) {
            final MenuItem command = new MenuItem(factory.getKeyLabel(-5), 6, 0, "com.altarel.mobile.ui.select", null);
            final Vector commands;
            (commands = new Vector()).addElement(command);
            Label2.selectCommands = commands;
        }
        return Label2.selectCommands;
    }
    
    /**
     * Parses the text as a decimal int; empty, non-numeric or out-of-range text yields 0, so "42"
     * gives 42 and "4a" gives 0.
     */
    public final int getValue() {
        int value = 0;
        try {
            value = Integer.parseInt(this.toDisplayString());
        }
        catch (Exception ex) {}
        return value;
    }
    
    public final String toDisplayString() {
        return this.buffer.toString();
    }
    
    /**
     * Null or empty input gives an empty buffer; scrollStart is reset before setCaret(0) so
     * ensureCaretVisible starts measuring from the first character.
     */
    public final void setText(final String str) {
        if (StringUtil.isNotEmpty(str)) {
            this.buffer = new StringBuffer(str);
        }
        else {
            this.buffer = new StringBuffer();
        }
        this.selectionLength = 0;
        this.scrollStart = 0;
        this.setCaret(0);
        this.invalidate();
    }
    
    /**
     * Null is stored as ""; the hint is drawn only when the buffer is empty, so only then is a
     * repaint needed.
     */
    public final void setHint(final String str) {
        if (this.hintText != str) {
            this.hintText = ((str != null) ? str : "");
            if (this.buffer.length() == 0) {
                this.invalidate();
            }
        }
    }
    
    /**
     * A non-null image creates the popup if needed and shows the slot for the current state with
     * its low four bits cleared (stateFlags & 0xFFFFFFF0).
     */
    public final void setSlotImage(final ImageHolder image, final int n) {
        this.contentSlots.putSlot(image, n);
        if (image != null) {
            this.getPopup();
            this.popup.setItem((ImageHolder)this.contentSlots.getSlot(this.stateFlags & 0xFFFFFFF0, true));
        }
        this.requestLayout();
        this.invalidate();
    }
    
    /**
     * Does nothing until getPopup has created the popup; clearPendingShow below works the same
     * way.
     */
    public final void markPendingShow() {
        if (this.popup != null) {
            this.popup.markPendingShow();
        }
    }
    
    public final void clearPendingShow() {
        if (this.popup != null) {
            this.popup.clearPendingShow();
        }
    }
    
    /**
     * Adding the popup shifts the label rect by the icon width and adds to the preferred size,
     * hence the layout request.
     */
    public final ItemView getPopup() {
        if (this.popup == null) {
            this.popup = new ItemView(null);
            this.addChild(this.popup);
            this.requestLayout();
        }
        return this.popup;
    }
    
    /**
     * Drops both cached rects so the next getLabelRect and getTextRect measure the new bounds
     * before the popup is placed.
     */
    public final void onLayout() {
        this.cachedTextRect = null;
        this.cachedLabelRect = null;
        if (this.popup != null) {
            this.popup.setBounds(this.getIconRect());
        }
    }
    
    public final Size constrainSize(final Size size) {
        final Size result = new Size(0, 0);
        // Zero width asks for the preferred width: icon width (only once the popup exists), 8,
        // padding, display text width, indicator width, 4 and margins. With padding 3/3, text 40,
        // indicators 12, no popup and zero margins: 8+3+40+3+12+4 = 70.
        if (size.width == 0) {
            if (this.popup != null) {
                result.width += this.contentSlots.getMinimumWidth();
                if (result.width > 0) {
                    result.width += 0;
                }
            }
            result.width += 8;
            result.width += this.padding.padLeft;
            result.width += this.font.stringWidth(this.getDisplayText());
            result.width += this.padding.padRight;
            result.width += this.actionSlots.getMinimumWidth();
            result.width += 4;
            if (result.width > 0) {
                result.width += this.marginLeft;
                result.width += this.marginRight;
            }
        }
        else {
            result.width = size.width;
        }
        // Height is the largest of icon height, font height plus vertical padding, and indicator
        // height plus 4, then adds margins and is capped at a positive size.height. For example,
        // font 14, padding 2/2 and indicators 10 give max(18, 14) = 18.
        int minimumHeight = 0;
        if (this.popup != null) {
            minimumHeight = this.contentSlots.getMinimumHeight();
        }
        final int textHeight = this.font.getHeight() + this.padding.padTop + this.padding.padBottom;
        final int actionHeight = this.actionSlots.getMinimumHeight() + 4;
        result.height = Math.max(minimumHeight, Math.max(textHeight, actionHeight));
        if (result.height > 0) {
            result.height += this.marginTop;
            result.height += this.marginBottom;
        }
        if (size.height > 0 && result.height > size.height) {
            result.height = size.height;
        }
        return result;
    }
    
    /**
     * Returns the hint only when the buffer is empty and not editing, so the field shows as blank
     * once editing starts; width, caret and scroll all measure this string.
     */
    public String getDisplayText() {
        if (this.buffer.length() > 0) {
            return this.buffer.toString();
        }
        if (!this.isEditing() && this.hintText != null) {
            return this.hintText;
        }
        return "";
    }
    
    /**
     * Clamps to the buffer, so with length 5 an input of -3 gives 0 and 9 gives 5; then scrolls if
     * needed.
     */
    public final void setCaret(final int n) {
        if (n < 0) {
            this.caretPos = 0;
        }
        else if (n > this.buffer.length()) {
            this.caretPos = this.buffer.length();
        }
        else {
            this.caretPos = n;
        }
        this.ensureCaretVisible();
    }
    
    /**
     * Returns early when the caret's pixel x lies within [scroll x, scroll x + text width).
     * Otherwise it walks the text from 0 in runs that fit the text width, each at least one
     * character long so the loop always advances, and scrolls to the run whose end reaches the
     * caret.
     */
    public final void ensureCaretVisible() {
        final String displayText = this.getDisplayText();
        final int scrollWidth = this.font.substringWidth(displayText, 0, this.scrollStart);
        final int caretX = this.font.substringWidth(displayText, 0, this.caretPos);
        final Rect textRect = this.getTextRect(this.stateFlags);
        final int visibleStart = scrollWidth;
        final int visibleEnd = scrollWidth + textRect.width;
        if (caretX >= visibleStart && caretX < visibleEnd) {
            return;
        }
        int runStart = 0;
        int runWidth = textRect.width;
        // advance line by line until the caret falls inside the visible run
        while (true) {
            // Example: with ten characters fitting per run and the caret at 23, the run ends are
            // 10, 20 and 30, so scrollStart becomes 20; a caret at exactly 20 stops at the run
            // 10..20.
            final int runEnd = runStart + Math.max(TextWrapper.measureFit(runWidth, this.font, displayText, runStart), 1);
            if (runEnd >= this.caretPos) {
                break;
            }
            runStart = runEnd;
        }
        this.scrollStart = runStart;
        this.repaintRect(textRect);
    }
    
    /**
     * Insets the label rect by padding, and on the right also by the state's indicator width plus
     * a 4 pixel gap, with sizes clamped at 0. A 100x20 label with padding 3/2/3/2 and a 12 pixel
     * indicator gives x+3, y+2, width 78, height 16.
     */
    public final Rect getTextRect(final int state) {
        if (this.cachedTextRect == null) {
            final Rect labelRect = this.getLabelRect(state);
            final Rect rect = new Rect();
            int width = 0;
            // The cache ignores state until the next layout or setChildAt.
            final int itemWidth = this.actionSlots.getItemWidth(state);
            rect.x = labelRect.x + this.padding.padLeft;
            rect.y = labelRect.y + this.padding.padTop;
            rect.width = Math.max(labelRect.width - this.padding.padLeft - itemWidth - 4 - this.padding.padRight, 0);
            rect.height = Math.max(labelRect.height - this.padding.padTop - this.padding.padBottom, 0);
            this.cachedTextRect = rect;
        }
        return this.cachedTextRect;
    }
    
    /**
     * Height is font height plus vertical padding, centred when the widget is taller and otherwise
     * placed at marginTop; x starts after the icon width (popup only), then marginLeft + 4. For
     * example, 120x30 bounds, font 14, padding 2/2, no popup and zero margins give height 18, y 6,
     * x 4 and width 112.
     */
    public final Rect getLabelRect(final int state) {
        if (this.cachedLabelRect == null) {
            final Rect rect = new Rect();
            final int boundsWidth = this.boundsWidth;
            final int boundsHeight = this.boundsHeight;
            rect.height = this.font.getHeight() + this.padding.padTop + this.padding.padBottom;
            if (boundsHeight > rect.height) {
                rect.y = (boundsHeight - rect.height) / 2;
            }
            else {
                rect.y = this.marginTop;
            }
            if (this.popup != null) {
                rect.x = this.contentSlots.getItemWidth(state);
                if (rect.x > 0) {
                    rect.x += 0;
                }
            }
            rect.x += this.marginLeft + 4;
            rect.width = Math.max(boundsWidth - rect.x - this.marginRight - 0 - 4, 0);
            this.cachedLabelRect = rect;
        }
        return this.cachedLabelRect;
    }
    
    public final Rect getIconRect() {
        return this.layoutWith(this.contentSlots, true);
    }
    
    public final void insertText(final String s) {
        this.insert(s, false);
    }
    
    public final void setComposingText(final String s) {
        this.insert(s, true);
    }
    
    /**
     * Empty input only cancels a composing selection. Otherwise the selection is replaced:
     * committed text moves the caret past it and notifies the listener, while composing text
     * leaves the caret at its start and selects it. Example: "ab" with caret 1, compose "x" gives
     * "axb" with selection 1; committing "y" then gives "ayb" with caret 2.
     */
    private void insert(final String str, final boolean composing) {
        if (!StringUtil.isNotEmpty(str)) {
            if (this.selectionLength > 0) {
                this.selectionLength = 0;
                this.repaintRect(this.getTextRect(this.stateFlags));
            }
            return;
        }
        if (this.selectionLength > 0) {
            this.buffer.delete(this.caretPos, this.caretPos + this.selectionLength);
            this.selectionLength = 0;
        }
        this.buffer.insert(this.caretPos, str);
        if (!composing) {
            this.setCaret(this.caretPos + str.length());
            this.onTextChanged(str);
        }
        else {
            this.selectionLength = str.length();
        }
        this.repaintRect(this.getTextRect(this.stateFlags));
    }
    
    /**
     * The argument is unused here; a failing listener cannot interrupt editing because its
     * exceptions are swallowed.
     */
    public void onTextChanged(final String s) {
        if (this.listener != null) {
            try {
                this.listener.show();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Maps action codes: 0 right, 1 left or delete depending on UiCommand.canSelect(8), 2 and 3
     * synthesized presses, 4 delete, 5 select, 6 forward the event, 7 next mode; other codes are
     * ignored.
     */
    public final void handleAction(final int n, final Object o) {
        switch (n) {
            case 0: {
                this.moveCaretRight();
                break;
            }
            case 1: {
                if (UiCommand.canSelect(8)) {
                    this.moveCaretLeft();
                    break;
                }
                this.deleteBackward();
                break;
            }
            case 5: {
                this.handleSelect();
                break;
            }
            case 2: {
                this.pressLeft();
                break;
            }
            case 3: {
                this.pressRight();
                break;
            }
            case 4: {
                this.deleteBackward();
                break;
            }
            case 6: {
                this.handleKey((UiCommand)o);
                break;
            }
            case 7: {
                this.cycleInputMode();
                break;
            }
        }
    }
    
    public final void clearText() {
        this.setText(null);
    }
    
    /**
     * Calls the superclass onBegin directly, so the event skips this class's routing to the input
     * handler.
     */
    public final void handleKey(final UiCommand event) {
        super.onBegin(event);
    }
    
    /**
     * With no action set, select ends editing instead; a disabled field ignores it.
     */
    public final void handleSelect() {
        if (this.isEnabled()) {
            if (this.getAction() != null) {
                Widget.dispatchAction(this.getAction(), this.getActionTarget(), this);
            }
            else {
                this.stopEditing();
            }
        }
    }
    
    /**
     * Builds a UiCommand with codes -1 and hands it straight to superclass handling, bypassing the
     * input handler; pressRight does the same with -2.
     */
    public final void pressLeft() {
        super.onBegin(new UiCommand(0, -1, -1, false));
    }
    
    public final void pressRight() {
        super.onBegin(new UiCommand(0, -2, -2, false));
    }
    
    public final void moveCaretLeft() {
        // At the start, nothing moves and only the cursor-shown bit is cleared; moveCaretRight
        // does the same at the end or on empty text.
        if (this.caretPos == 0) {
            this.setCursorVisible(false);
            return;
        }
        this.setCaret(this.caretPos - 1);
        this.setCursorVisible(true);
        this.repaintRect(this.getTextRect(this.stateFlags));
    }
    
    public final void moveCaretRight() {
        final int length;
        if ((length = this.buffer.length()) == 0 || this.caretPos == length) {
            this.setCursorVisible(false);
            return;
        }
        this.setCaret(this.caretPos + 1);
        this.setCursorVisible(true);
        this.repaintRect(this.getTextRect(this.stateFlags));
    }
    
    /**
     * Removes the character before the caret. If scrollStart now equals the new length, it is
     * pulled back one so a character stays visible: "abc" with scrollStart 2 and caret 3 gives
     * "ab" and scrollStart 1.
     */
    public final void deleteBackward() {
        if (this.caretPos == 0) {
            this.setCursorVisible(false);
            return;
        }
        this.buffer.deleteCharAt(this.caretPos - 1);
        if (this.scrollStart == this.buffer.length()) {
            this.scrollStart = Math.max(this.buffer.length() - 1, 0);
        }
        this.setCaret(this.caretPos - 1);
        this.onTextChanged("");
        this.setCursorVisible(true);
        this.repaintRect(this.getTextRect(this.stateFlags));
    }
    
    /**
     * Cycles 0, 1, 2, 3 and back to 0.
     */
    public final void cycleInputMode() {
        this.setInputMode((this.inputModeIndex + 1) % 4);
    }
    
    public final boolean hasSelection() {
        return this.selectionLength > 0;
    }
    
    public final String getText() {
        return this.buffer.toString();
    }
    
    public final String getHint() {
        return this.hintText;
    }
    
    public boolean isSecure() {
        return false;
    }
    
    /**
     * The cached rects depend on state-keyed slot widths, so they are dropped after the superclass
     * update, and the popup shows the new state's icon.
     */
    public final void setChildAt(final int state, final int changed) {
        super.setChildAt(state, changed);
        this.cachedTextRect = null;
        this.cachedLabelRect = null;
        if (this.popup != null) {
            this.popup.setItem(this.contentSlots.getImage(state, true));
        }
    }
    
    public final void onPressedChanged(final boolean b) {
    }
    
    public final boolean isEditing() {
        return (this.stateFlags2 & 0x1) != 0x0;
    }
    
    /**
     * The editing bit is set before setCaret so that ensureCaretVisible measures the buffer, not
     * the hint. The handler is attached and given the mode index before onShow, and blinking
     * starts only for non-selectable handlers.
     */
    public final void startEditing() {
        if (this.isEditing() || !this.isEnabled()) {
            return;
        }
        this.stateFlags2 |= 0x1;
        this.stateFlags2 &= 0xFFFFFFFB;
        this.setInputMethod(defaultInputMode());
        this.setCaret(this.buffer.length());
        this.inputMode.parent = this;
        this.inputMode.selectedIndex = this.inputModeIndex;
        this.inputMode.onShow();
        if (!this.inputMode.isSelectable()) {
            this.startBlink();
        }
        this.onEditingChanged(this.inputMode.isSelectable());
    }
    
    public void onEditingChanged(final boolean b) {
    }
    
    /**
     * Clears the editing and cursor-shown bits, stops the blink timer, detaches the handler and
     * reports hide(false) to the listener.
     */
    public final void stopEditing() {
        if (!this.isEditing()) {
            return;
        }
        this.stateFlags2 &= 0xFFFFFFFE;
        this.stateFlags2 &= 0xFFFFFFFB;
        if (!this.inputMode.isSelectable()) {
            this.stopBlink();
        }
        this.inputMode.parent = null;
        this.notifyEditing(false);
    }
    
    public void notifyEditing(final boolean b) {
        if (this.listener != null) {
            try {
                this.listener.hide(b);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * The first toggle fires after 600 ms, then every 600 ms; setting the blink bit first makes
     * the caret visible at once.
     */
    public final void startBlink() {
        this.blinkTimer = new ScheduledEvent(600L, 600L, this);
        BaseMidlet.getInstance().scheduleEvent(this.blinkTimer);
        this.stateFlags2 |= 0x8;
    }
    
    /**
     * Repainting the caret area erases a caret that may still be drawn.
     */
    public final void stopBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.invalidate();
            this.blinkTimer = null;
        }
        this.repaintRect(this.getCaretRect());
    }
    
    /**
     * Toggles the blink bit; onPaint draws the caret only when the blink or cursor-shown bit is
     * set, so it alternates between visible and hidden.
     */
    public void onProgress(final ScheduledEvent timer, final long n) {
        if (timer != this.blinkTimer) {
            return;
        }
        this.stateFlags2 ^= 0x8;
        this.repaintRect(this.getTextRect(this.stateFlags));
    }
    
    public final boolean isCursorEnabled() {
        return (this.stateFlags2 & 0x2) != 0x0;
    }
    
    /**
     * Repaints only when the cursor-shown bit actually changes.
     */
    public final void setCursorVisible(final boolean visible) {
        byte newFlags;
        if (visible) {
            newFlags = (byte)(this.stateFlags2 | 0x4);
        }
        else {
            newFlags = (byte)(this.stateFlags2 & 0xFFFFFFFB);
        }
        if ((this.stateFlags2 ^ newFlags) != 0x0) {
            this.stateFlags2 = newFlags;
            this.repaintRect(this.getCaretRect());
        }
    }
    
    /**
     * Uses the same state colour as the text.
     */
    public final int getCursorColor() {
        return this.getStateCode(Widget2.getDefaultStyle());
    }
    
    /**
     * The caret is a 1 pixel bar placed at the width of the text between scrollStart and the
     * caret, inset 1 pixel at top and bottom.
     */
    public final Rect getCaretRect() {
        final Rect rect = new Rect();
        final Rect textRect = this.getTextRect(this.stateFlags);
        final String displayText = this.getDisplayText();
        rect.y = textRect.y + 1;
        rect.x = textRect.x;
        rect.x += this.font.substringWidth(displayText, this.scrollStart, this.caretPos - this.scrollStart);
        rect.width = 1;
        rect.height = textRect.height - 2;
        return rect;
    }
    
    /**
     * onPaint passes visible as the blink-or-shown test, so a hidden phase draws nothing.
     */
    public static void fillRect(final Graphics graphics, final Rect rect, final int color, final boolean visible) {
        if (!visible) {
            return;
        }
        graphics.setColor(color);
        graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
    }
    
    /**
     * -256 is 0xFFFFFF00; Graphics.setColor uses only its low 24 bits.
     */
    public static int getSelectionColor() {
        return -256;
    }
    
    /**
     * Starts at the caret like getCaretRect; its width covers selectionLength characters from the
     * caret.
     */
    public final Rect getSelectionRect() {
        final String displayText = this.getDisplayText();
        final Rect rect = new Rect();
        final Rect textRect = this.getTextRect(this.stateFlags);
        rect.y = textRect.y + 1;
        rect.x = textRect.x;
        rect.x += this.font.substringWidth(displayText, this.scrollStart, this.caretPos - this.scrollStart);
        rect.width = this.font.substringWidth(displayText, this.caretPos, this.selectionLength);
        rect.height = textRect.height - 2;
        return rect;
    }
    
    public static void fillSelection(final Graphics graphics, final Rect rect, final int color) {
        graphics.setColor(color);
        graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
    }
    
    /**
     * Besides reporting focusability, it starts editing at once for non-selectable handlers when
     * UiCommand.isEnabled() is true.
     */
    public final boolean isActive() {
        if (this.canTakeFocus()) {
            if (!this.inputMode.isSelectable() && UiCommand.isEnabled()) {
                this.startEditing();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Stops editing and returns true when DelegatingListener.isSupported() holds; otherwise it
     * changes nothing.
     */
    public final boolean checkSupported() {
        if (DelegatingListener.isSupported()) {
            this.stopEditing();
            return true;
        }
        return false;
    }
    
    /**
     * Selectable handlers start editing only on count -5 and leave all other events to the
     * superclass; non-selectable handlers take every event while editing.
     */
    public final void onBegin(final UiCommand event) {
        if (this.inputMode.isSelectable()) {
            if (event.count == -5) {
                this.startEditing();
            }
            else {
                super.onBegin(event);
            }
            return;
        }
        if (this.isEditing()) {
            this.inputMode.onEvent(event);
        }
        else {
            super.onBegin(event);
        }
    }
    
    /**
     * The handler gets the release and the cursor-shown bit is cleared; outside editing, or with a
     * selectable handler, the superclass handles it.
     */
    public final void onEnd(final UiCommand event) {
        if (this.isEditing() && !this.inputMode.isSelectable()) {
            this.inputMode.onEvent(event);
            this.setCursorVisible(false);
        }
        else {
            super.onEnd(event);
        }
    }
    
    /**
     * Clears the press-pending bit that onPress sets.
     */
    public final void clearPressFlag(final Point point) {
        this.stateFlags2 &= 0xFFFFFFEF;
    }
    
    /**
     * Moves the caret to the character under the point: it adds the pixel width of the
     * scrolled-off prefix to the point's offset and counts the characters that fit. A 30 pixel
     * prefix with a point 12 pixels in gives 42 pixels; if five characters fit, the caret goes to
     * 5.
     */
    public final void onHover(final Point point, final boolean b) {
        if (!b) {
            return;
        }
        final Rect rect;
        if (!(rect = this.getTextRect(this.stateFlags)).contains(point)) {
            return;
        }
        final String displayText = this.getDisplayText();
        final int offsetX = point.x - rect.x;
        int scrolledWidth = 0;
        if (this.scrollStart > 0) {
            scrolledWidth = this.font.substringWidth(displayText, 0, this.scrollStart);
        }
        final int fitWidth = scrolledWidth + offsetX;
        this.setCaret(TextWrapper.measureFit(fitWidth, this.font, displayText, 0));
    }
    
    /**
     * Marks a press as pending only when b is true and UiCommand.isEnabled() is false.
     */
    public final void onPress(final UiCommand event, final Point point, final boolean b) {
        if (!UiCommand.isEnabled() && b) {
            this.stateFlags2 |= 0x10;
        }
    }
    
    /**
     * When b, a selectable handler starts editing; otherwise hasEnoughItems is called on the
     * handler and its result is ignored.
     */
    public final void onRelease(final UiCommand event, final Point point, final boolean b, final boolean b2) {
        if (b) {
            if (this.inputMode.isSelectable()) {
                this.startEditing();
            }
            else {
                this.inputMode.hasEnoughItems();
            }
        }
    }
    
    /**
     * Chooses among four colour ids: a ready host gives -1005 or -1004, otherwise -16 or -15,
     * using the first of each pair when stateFlags bit 0x200 or flags3 bit 0x4 is set.
     */
    public final int getStateCode(final WidgetFactory factory) {
        final int colorId;
        if (this.isHostReady()) {
            if ((this.stateFlags & 0x200) != 0x0 || (this.flags3 & 0x4) != 0x0) {
                colorId = -1005;
            }
            else {
                colorId = -1004;
            }
        }
        else if ((this.stateFlags & 0x200) != 0x0 || (this.flags3 & 0x4) != 0x0) {
            colorId = -16;
        }
        else {
            colorId = -15;
        }
        return factory.getColor(colorId);
    }
    
    /**
     * Paints in order: background, mode indicator, selection (editing only), text from
     * scrollStart, then the caret; the text uses colour -14 while the buffer is empty, that is,
     * for the hint.
     */
    public final void onPaint(final Graphics graphics, final Rect rect, final WidgetFactory factory) {
        final boolean pressed = (this.stateFlags & 0x100) != 0x0;
        final boolean editing = this.isEditing();
        final Rect labelRect = this.getLabelRect(this.stateFlags);
        final Rect textRect = this.getTextRect(this.stateFlags);
        final String displayText = this.getDisplayText();
        this.paintBackground(graphics, labelRect, factory, pressed);
        final ImageHolder actionImage;
        // The key combines the mode index with stateFlags, so bit 0x100 picks the pressed variant
        // stored by setInputMethod.
        if ((actionImage = this.actionSlots.getImage(this.inputModeIndex | this.stateFlags, true)) != null) {
            final int right;
            actionImage.drawInBounds(graphics, right = textRect.getRight(), labelRect.y, labelRect.getRight() - right, labelRect.height, 2, 2);
        }
        if (editing && this.selectionLength > 0) {
            fillSelection(graphics, this.getSelectionRect(), getSelectionColor());
        }
        int color;
        if (this.buffer.length() > 0) {
            color = this.getStateCode(factory);
        }
        else {
            color = factory.getColor(-14);
        }
        graphics.setColor(color);
        TextDrawer.drawTextInBox(displayText, this.scrollStart, displayText.length() - this.scrollStart, textRect.x, textRect.y, textRect.width, graphics, this.font, 0);
        final boolean cursorShown = (this.stateFlags2 & 0x4) != 0x0;
        // The caret is drawn only while editing with no selection, and only when the cursor is
        // shown or enabled.
        if (editing && this.selectionLength == 0 && (cursorShown || this.isCursorEnabled())) {
            fillRect(graphics, this.getCaretRect(), this.getCursorColor(), (this.stateFlags2 & 0xC) != 0x0);
        }
    }
    
    /**
     * The fill is skipped when the -10 colour has zero alpha; when not pressed, the top and left
     * edges are drawn in that colour blended with -15.
     */
    public void paintBackground(final Graphics graphics, final Rect rect, final WidgetFactory factory, final boolean pressed) {
        final int color;
        if (ColorUtil.getAlpha(color = factory.getColor(-10)) > 0) {
            graphics.setColor(color);
            graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
        }
        if (!pressed) {
            graphics.setColor(ColorUtil.blend(color, factory.getColor(-15)));
            graphics.drawLine(rect.x, rect.y, rect.getRight() - 1, rect.y);
            graphics.drawLine(rect.x, rect.y, rect.x, rect.getBottom() - 1);
        }
    }
}
