/*
 * Shows one category of a RhapsodyLibrary as a single virtual alphabetical list. moveTo reads the
 * category's letter index and builds per-row arrays of screen positions, row kinds and keys, then
 * picks the first selection. paint draws the selected row at its position and stacks the other
 * rows above and below it, reusing two template Items for every header and entry row and filling
 * in their text from the library on each frame. Key handling moves the selection, jumps to a
 * letter by multi-tap and opens the selected row's address. A move starts an eased, timer-driven
 * scroll that keeps asking the owner to repaint, and a held up or down key is repeated by a second
 * timer that speeds up in stages. setDataSource and the two addItem calls must come before moveTo,
 * and moveTo must come before rows can be painted.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackListScreen2 implements Element
{
    private int width;
    private int height;
    private ViewManager owner = null;
    private ViewManager listener = null;
    /**
     * Row templates. moveTo builds rows only when exactly two are present: element 0 for letter
     * headers and element 1 for entries.
     */
    private Vector items = null;
    private boolean searchActive = false;
    private SearchBar searchBar = null;
    private int searchBarHeight = 0;
    public TitleBar titleBar = null;
    private int headerStyle = -1;
    private int backgroundColor;
    /**
     * Row index into itemY, itemIsEntry and itemKeys. It stays -1 until addItem or moveTo sets it,
     * and navigation keeps it on an entry row.
     */
    private int selectedIndex;
    /**
     * Row that was selected before the last move. paint compares it with selectedIndex to find
     * where the scroll animation starts, then sets it equal again.
     */
    private int previousIndex;
    /**
     * Screen y at which the selected row was last drawn.
     */
    private int scrollY;
    /**
     * Position in indexChars of the letter the selection falls under. Up and down update it as
     * they pass header rows.
     */
    private int letterIndex;
    /**
     * Unscaled height of all rows. For example, with headers, 3 letters of 20 px and 40 entries of
     * 30 px give 1260.
     */
    private int totalHeight;
    /**
     * For each row, the screen y of that row when it is selected. The values are scaled so that
     * the selection slides from the top of the visible area to the bottom across the whole list.
     */
    private int[] itemY;
    /**
     * For each row, 0 for a letter header and 1 for an entry.
     */
    private int[] itemIsEntry;
    /**
     * For each row, the header's character code, or the entry's item key (indexStarts[i] + j) that
     * is passed to the library.
     */
    private int[] itemKeys;
    private int indexCount;
    private char[] indexChars;
    private int[] indexStarts;
    /**
     * Number of entries under each letter. A size of -1 adds no entries.
     */
    private int[] indexSizes;
    private int totalElements;
    private Item letterItem;
    private Item entryRow;
    /**
     * True when letter header rows are interleaved with the entries.
     */
    private boolean scrollableLayout;
    private int[] letterY;
    private Font letterFont;
    private int letterHeight;
    private boolean showLetters;
    /**
     * True when all rows fit below the top, so paint never animates.
     */
    private boolean fitsAll;
    private boolean initialized;
    private Image overlayImage;
    public RhapsodyLibrary playerListener;
    public int categoryId;
    public int secondaryId;
    /**
     * Multi-tap letters for the digits 0 to 9, indexed by digit.
     */
    private String[] keyLetters;
    private int pressCount;
    private int lastKeyCode;
    private long lastTickTime;
    /**
     * Screen y where the newly selected row starts its scroll animation.
     */
    private int scrollStartY;
    /**
     * Destination y of the current scroll animation.
     */
    private int lastScrollPosition;
    /**
     * Current animated y of the selected row. The scroll timer writes it and paint reads it.
     */
    private int scrollTarget;
    private TimerTask scrollTask;
    private Timer scrollTimer;
    /**
     * Length of the animation and period of its timer, both in milliseconds.
     */
    private int scrollDuration;
    private int scrollPeriod;
    /**
     * Bounds of the easing parameter used by the scroll task.
     */
    private double easeStart;
    private double easeEnd;

    public TrackListScreen2() {
        this.listener = null;
        this.selectedIndex = -1;
        this.previousIndex = -1;
        this.scrollY = 0;
        this.letterIndex = 0;
        this.letterItem = null;
        this.entryRow = null;
        this.scrollableLayout = false;
        this.showLetters = false;
        this.fitsAll = false;
        this.initialized = false;
        this.overlayImage = null;
        this.playerListener = null;
        this.secondaryId = -1;
        this.keyLetters = new String[] { "0", ".,@1?!*#/_", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", " " };
        this.pressCount = 0;
        this.lastKeyCode = -1;
        this.lastTickTime = 0L;
        this.scrollStartY = 0;
        this.lastScrollPosition = 0;
        this.scrollTarget = 0;
        this.scrollTask = null;
        this.scrollTimer = null;
        this.scrollDuration = 200;
        this.scrollPeriod = 10;
        this.easeStart = 2.0;
        this.easeEnd = 2.2;
        this.keyTask = null;
        this.keyTimer = null;
        this.items = new Vector();
        this.backgroundColor = 16777215;
        this.selectedIndex = -1;
    }
    
    
    
    /**
     * Resets every template item. The row arrays built by moveTo are left untouched.
     */
    public final void layout() {
    	if (this.items != null)
        {
            for (int i = 0; i < this.items.size(); ++i)
            {
                Item item = (Item)this.items.elementAt(i);
                item.reset();
            }
        }
    }

    
    public final Vector getChildren() {
        return null;
    }


    
    public final void setListener(final ViewManager listener) {
        this.listener = listener;
    }

    
    public final ViewManager getListener() {
        return listener;
    }


    
    /**
     * Stores the screen height that paint and moveTo use. moveTo also overwrites it.
     */
    public final void setSpacing(final int height) {
        this.height = height;
    }

    
    /**
     * Stores the screen width. moveTo overwrites it.
     */
    public final void setIndex(final int width) {
        this.width = width;
    }

    
    /**
     * Stores the background color that paint fills with and forwards it to every template through
     * handleKey.
     */
    public final void setSelection(final int backgroundColor) {
        this.backgroundColor = backgroundColor;
        if (this.items != null) {
            for (int i = 0; i < this.items.size(); ++i) {
                ((Item)this.items.elementAt(i)).handleKey(this.backgroundColor);
            }
        }
    }
    
    
    
    public final void setFocusIndex(final int headerStyle) {
        this.headerStyle = headerStyle;
    }
    
    public final void paintItem(final Graphics graphics, final Item item) {
    }
    
    /**
     * The owner that templates receive in addItem and that both timers ask to repaint.
     */
    public final void setAdapter(final ViewManager owner) {
        this.owner = owner;
    } 

    
    public final void setVisible(final boolean b) {
    }
    
    /**
     * The item receives the owner set at the time of this call, so setAdapter must come first for
     * the item to have one. Each add resets the selection to row 0 until moveTo picks the first
     * row.
     */
    public final void addItem(final Item item) {
        item.setListener(this.owner);
        this.items.addElement(item);
        this.selectedIndex = 0;
        this.letterIndex = 0;
        this.previousIndex = 0;
    }
    
    public final void setItems(final SelectionListener listener) {
    }
    
    public final void setStyle(final LayoutContext listener) {
    }
    
    public final boolean isFocused() {
        return false;
    }
    
    /**
     * Sets the category queried for the index and the row names. A secondaryId of -1 means entry
     * rows show no second line. moveTo and paint call the library without a null check, so this
     * must be set first.
     */
    public final void setDataSource(final RhapsodyLibrary library, final int category, final int secondaryId) {
        this.playerListener = library;
        this.categoryId = category;
        this.secondaryId = secondaryId;
    }
    
    public final TitleBar getRenderer() {
        return null;
    }
    
    /**
     * Handles a key. Up and down also start auto-repeat, and every key stops a running scroll
     * animation. The result is true only when the search bar consumed the key.
     */
    public final synchronized boolean containsPoint(final int keyCode, final int gameAction) {
        boolean onKey = false;
        if (gameAction == Canvas.DOWN || gameAction == Canvas.UP) {
            // startKeyRepeat does nothing while its timer is running, so the timer's own replayed
            // keys don't restart it.
            this.startKeyRepeat(keyCode, gameAction);
        }
        // With the animation stopped, the next paint compares the new selection with scrollY and
        // animates from the position last drawn.
        this.stopScrollAnimation();
        if (this.itemY == null) {
            return false;
        }
        // The walks below stop after skipping this many header rows, so they end even if no entry
        // row is found.
        int remaining = this.itemY.length;
        boolean found = false;
        if (Utils.isDpadFire(gameAction, keyCode)) {
            this.previousIndex = this.selectedIndex;
            // Steps forward to the next entry row and wraps to row 0. On the wrap, letterIndex is
            // set to -1 so the header at row 0 brings it back to 0. For example, with rows [A, a1,
            // a2, B, b1] and a2 selected, row 3 is a header (letterIndex goes from 0 to 1) and row
            // 4 becomes selected.
            while (!found && remaining > 0) {
                ++this.selectedIndex;
                if (this.selectedIndex > this.itemY.length - 1) {
                    this.selectedIndex = 0;
                    this.letterIndex = -1;
                }
                if (this.itemIsEntry[this.selectedIndex] != 0) {
                    found = true;
                }
                else {
                    ++this.letterIndex;
                    --remaining;
                }
            }
            // Asks the library to prefetch around the new entry's key: 1 here for forward, and -1
            // in the up branch.
            if (this.playerListener != null) {
                this.playerListener.prefetchNearby(this.categoryId, this.itemKeys[this.selectedIndex], 1);
            }
        }
        else if (Utils.isDpadUp(gameAction, keyCode)) {
            this.previousIndex = this.selectedIndex;
            // Mirrors the forward walk. Wrapping to the last row sets letterIndex to the last
            // letter, and each header passed lowers it by one.
            while (!found && remaining > 0) {
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.itemY.length - 1;
                    this.letterIndex = this.indexChars.length - 1;
                }
                if (this.itemIsEntry[this.selectedIndex] != 0) {
                    found = true;
                }
                else {
                    --remaining;
                    --this.letterIndex;
                }
            }
            if (this.playerListener != null) {
                this.playerListener.prefetchNearby(this.categoryId, this.itemKeys[this.selectedIndex], -1);
            }
        }
        else if (Utils.isDpadLeft(gameAction, keyCode)) {
            if (this.listener != null) {
                // entryRow is shared by all entry rows, so its hint is whatever the last paint
                // left. That is either the selected row's label plus item id, or null if a later
                // loading row cleared it.
                final Item entryRow = this.entryRow;
                final String hint = entryRow.getHint();
                if (hint != null) {
                    this.listener.processUrlWithCallback(hint, entryRow.getTag(), entryRow);
                }
                // Media addresses other than channels also open the picker.
                if (Theme.isMediaUrl(hint) && !hint.startsWith("rhap://channel")) {
                    this.showItemPicker();
                }
            }
        }
        else if (this.searchActive) {
            // The search bar is focused only for the duration of this call.
            this.searchBar.setFocused(true);
            onKey = this.searchBar.onKeyPressed(keyCode, gameAction);
            this.searchBar.setFocused(false);
        }
        else {
            // Digit keys jump to a letter, and other keys are ignored.
            switch (keyCode) {
                case Canvas.KEY_NUM0: {
                    this.jumpToDigit(0);
                    break;
                }
                case Canvas.KEY_NUM1: {
                    this.jumpToDigit(1);
                    break;
                }
                case Canvas.KEY_NUM2: {
                    this.jumpToDigit(2);
                    break;
                }
                case Canvas.KEY_NUM3: {
                    this.jumpToDigit(3);
                    break;
                }
                case Canvas.KEY_NUM4: {
                    this.jumpToDigit(4);
                    break;
                }
                case Canvas.KEY_NUM5: {
                    this.jumpToDigit(5);
                    break;
                }
                case Canvas.KEY_NUM6: {
                    this.jumpToDigit(6);
                    break;
                }
                case Canvas.KEY_NUM7: {
                    this.jumpToDigit(7);
                    break;
                }
                case Canvas.KEY_NUM8: {
                    this.jumpToDigit(8);
                    break;
                }
                case Canvas.KEY_NUM9: {
                    this.jumpToDigit(9);
                    break;
                }
            }
        }
        return onKey;
    }
    
    public final boolean isEditable() {
        return false;
    }
    
    public final boolean hasFocus() {
        return false;
    }
    
    public final boolean isEmpty() {
        return false;
    }
    
    public final boolean isScrollable() {
        return false;
    }
    
    public final boolean isActive() {
        return false;
    }
    
    public final int handleTouch(final TouchState touchState) {
        return 0;
    }

    /**
     * This is the only shown place that stops key repeat. It always reports no hit.
     */
    public final boolean hitTest(final int n, final int n2) {
        this.stopKeyRepeat();
        return false;
    }
    
    // Multi-tap: repeated presses of the same digit cycle through its letters
    private void jumpToDigit(final int digit) {
        boolean found = false;
        // Repeated presses of the same digit advance pressCount with no time limit, and a
        // different digit restarts at its first letter. For example, pressing 5 three times gives
        // J, K and L, and a fourth press wraps back to J.
        if (digit == this.lastKeyCode) {
            ++this.pressCount;
        }
        else {
            this.pressCount = 0;
        }
        if (this.pressCount >= this.keyLetters[digit].length()) {
            this.pressCount = 0;
        }
        final char letter = this.keyLetters[digit].charAt(this.pressCount);
        // Jumps only if the letter appears in the category's index.
        for (int i = 0; i < this.indexChars.length; ++i) {
            if (letter == this.indexChars[i]) {
                found = true;
            }
        }
        if (found) {
            // Selects the row after the matching header. If several headers match, the last one
            // wins, and without header rows nothing matches.
            for (int j = 0; j < this.itemKeys.length; ++j) {
                if (this.itemIsEntry[j] == 0 && this.itemKeys[j] == letter) {
                    this.previousIndex = this.selectedIndex;
                    this.selectedIndex = j + 1;
                }
            }
        }
        // Stores the digit, not the key code, for the next comparison.
        this.lastKeyCode = digit;
    }
    
    /**
     * Builds parallel lists of hints and numbered labels such as "1. name" from the templates
     * whose hint is a media address. The starting choice is the media position of the item at
     * vector index selectedIndex, or 0 when that item is not a media item.
     */
    private void showItemPicker() {
        int index = 0;
        int mediaCount = 0;
        int number = 1;
        final Vector urls = new Vector();
        final Vector labels = new Vector();
        if (this.items != null) {
        	for (int i = 0; i < this.items.size(); i++)
            {
                final Item item = (Item)this.items.elementAt(i);
                if (Theme.isMediaUrl(item.getHint())) {
                    urls.addElement(item.getHint());
                    labels.addElement(new String(new StringBuffer().append(number++).append(". ").append(item.getText(0)).toString()));
                    if (i == this.selectedIndex) {
                        index = mediaCount;
                    }
                    ++mediaCount;
                }
            }
        }
        MetaDataListener.getInstance().showPicker(urls, labels, index);
    }
    
    public final void onProgress(final String s, final String s2, final int n) {
    }
    
    /**
     * Draws the title bar, then does one of two things: starts a scroll animation without drawing
     * any rows, or draws the rows around the selected one at the current y.
     */
    public final synchronized void paint(final Graphics graphics) {
        int top = 0;
        int y;
        int needsScroll = y = 0;
        final char[] letter = new char[1];
        if (this.titleBar != null) {
            this.titleBar.paint(graphics);
            top = this.titleBar.getHeight();
        }
        // Until moveTo has finished, only the background is painted.
        if (!this.initialized) {
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(0, top, this.width, this.height - top);
            return;
        }
        // With no animation running, the target is the selected row's itemY. A difference from
        // scrollY starts an animation unless everything fits.
        if (this.scrollTimer == null) {
            if (this.itemY != null) {
                y = this.itemY[this.selectedIndex];
            }
            if (y != this.scrollY && !this.fitsAll) {
                needsScroll = 1;
            }
        }
        else {
            // With an animation running, rows are drawn at the timer's current y, and the
            // animation stops once that y equals the destination.
            y = this.scrollTarget;
            if (this.lastScrollPosition == this.scrollTarget) {
                this.stopScrollAnimation();
            }
        }
        // scrollStartY becomes where the newly selected row sits now, measured from the old row at
        // scrollY. For example, moving down past one 20 px header and one 30 px entry from scrollY
        // 100 gives 150, and the animation then slides the row to itemY[selectedIndex].
        if (needsScroll != 0) {
            this.lastScrollPosition = y;
            // Wrapping from the last row to row 0 starts the animation a whole list height above.
            // Wrapping the other way starts it a list height below, less one entry row.
            if (this.selectedIndex == 0 && this.previousIndex == this.itemY.length - 1) {
                this.scrollStartY = this.scrollY - this.totalHeight;
            }
            else if (this.selectedIndex == this.itemY.length - 1 && this.previousIndex == 0) {
                this.scrollStartY = this.scrollY + this.totalHeight - this.entryRow.getIndex();
            }
            else if (this.previousIndex > this.selectedIndex) {
                this.scrollStartY = this.scrollY;
                for (int i = this.selectedIndex; i < this.previousIndex; ++i) {
                    if (this.itemIsEntry[i] == 0) {
                        this.scrollStartY -= this.letterItem.getIndex();
                    }
                    else {
                        this.scrollStartY -= this.entryRow.getIndex();
                    }
                }
            }
            else {
                this.scrollStartY = this.scrollY;
                for (int j = this.previousIndex; j < this.selectedIndex; ++j) {
                    if (this.itemIsEntry[j] == 0) {
                        this.scrollStartY += this.letterItem.getIndex();
                    }
                    else {
                        this.scrollStartY += this.entryRow.getIndex();
                    }
                }
            }
            // No rows are drawn in this frame. The timer's repaint requests draw the motion.
            this.startScrollAnimation();
        }
        else {
            // Remembers the drawn y and aligns previousIndex with the selection, so the next move
            // is measured from here.
            this.scrollY = y;
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            // Rows are clipped to the area below the title bar, and the caller's clip is restored
            // at the end.
            graphics.setClip(0, top, this.width, this.height - top);
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(0, top, this.width, this.height - top);
            this.previousIndex = this.selectedIndex;
            if (this.itemY != null && this.selectedIndex < this.itemY.length && this.itemKeys != null) {
                // Entry text is fetched from the library on every frame. A null name means the
                // entry isn't loaded yet, so the row shows its header letter followed by a loading
                // note.
                final String itemName = this.playerListener.getItemName(this.categoryId, this.itemKeys[this.selectedIndex]);
                if (itemName != null) {
                    this.entryRow.setText(itemName, 0);
                    if (this.secondaryId != -1) {
                        this.entryRow.setText(this.playerListener.getItemName(this.secondaryId, this.itemKeys[this.selectedIndex]), 1);
                    }
                    // The hint joins the template's label with the item id. Left-key handling
                    // reads it.
                    this.entryRow.setHint(new StringBuffer().append(this.entryRow.getLabel()).append(this.playerListener.getItemId(this.categoryId, this.itemKeys[this.selectedIndex])).toString());
                }
                else {
                    this.readIndexChar(letter, this.selectedIndex);
                    this.entryRow.setText(new StringBuffer().append(new String(letter)).append("...  (loading)").toString(), 0);
                    if (this.secondaryId != -1) {
                        this.entryRow.setText(null, 1);
                    }
                    this.entryRow.setHint(null);
                }
                // The selected row is drawn highlighted at y. The other rows use the same template
                // with the highlight off.
                this.entryRow.paint(graphics, 0, y, this.entryRow.getIndex(), true);
                // Rows above the selection are stacked upward from it, stopping once a row's
                // bottom is above top. A row that reaches past the clip bottom gets only the
                // remaining height. For example, a clip bottom of 300 and a y of 290 give 10.
                for (int k = this.selectedIndex - 1; k >= 0; --k) {
                    Item item;
                    if (this.itemIsEntry[k] == 0) {
                        item = this.letterItem;
                        letter[0] = (char)this.itemKeys[k];
                        item.setText(new String(letter), 0);
                    }
                    else {
                        item = this.entryRow;
                        this.readIndexChar(letter, k);
                        if (this.playerListener.getItemName(this.categoryId, this.itemKeys[k]) != null) {
                            item.setText(this.playerListener.getItemName(this.categoryId, this.itemKeys[k]), 0);
                            if (this.secondaryId != -1) {
                                item.setText(this.playerListener.getItemName(this.secondaryId, this.itemKeys[k]), 1);
                            }
                        }
                        else {
                            item.setText(new StringBuffer().append(new String(letter)).append("...  (loading)").toString(), 0);
                            if (this.secondaryId != -1) {
                                item.setText(null, 1);
                            }
                            item.setHint(null);
                        }
                    }
                    y -= item.getIndex();
                    if (y + item.getIndex() < top) {
                        break;
                    }
                    if (y + item.getIndex() < clipY + clipHeight) {
                        item.paint(graphics, 0, y, item.getIndex(), false);
                    }
                    else {
                        item.paint(graphics, 0, y, clipY + clipHeight - y, false);
                    }
                }
                // Rows below start one entry height under the selected row. letter starts as the
                // selected row's header letter and is replaced as each header is passed, so
                // loading rows show their own letter.
                y = this.scrollY + this.entryRow.getIndex();
                this.readIndexChar(letter, this.selectedIndex);
                for (int l = this.selectedIndex + 1; l < this.itemY.length; ++l) {
                    Item item;
                    if (this.itemIsEntry[l] == 0) {
                        item = this.letterItem;
                        letter[0] = (char)this.itemKeys[l];
                        item.setText(new String(letter), 0);
                    }
                    else {
                        item = this.entryRow;
                        if (this.playerListener.getItemName(this.categoryId, this.itemKeys[l]) != null) {
                            item.setText(this.playerListener.getItemName(this.categoryId, this.itemKeys[l]), 0);
                            if (this.secondaryId != -1) {
                                item.setText(this.playerListener.getItemName(this.secondaryId, this.itemKeys[l]), 1);
                            }
                        }
                        else {
                            item.setText(new StringBuffer().append(new String(letter)).append("...  (loading)").toString(), 0);
                            if (this.secondaryId != -1) {
                                item.setText(null, 1);
                            }
                            item.setHint(null);
                        }
                    }
                    // Stops once the next row would start below the screen.
                    if (y >= this.height) {
                        break;
                    }
                    if (y + item.getIndex() < clipY + clipHeight) {
                        item.paint(graphics, 0, y, item.getIndex(), false);
                    }
                    else {
                        item.paint(graphics, 0, y, clipY + clipHeight - y, false);
                    }
                    y += item.getIndex();
                }
            }
            // Draws the letter column: the current letter in the highlight color at
            // letterY[letterIndex], with earlier letters stacked upward and later ones downward,
            // each letterHeight apart.
            if (this.showLetters) {
                graphics.setColor(3394815);
                graphics.setFont(this.letterFont);
                final char[] letterChars;
                (letterChars = new char[1])[0] = this.indexChars[this.letterIndex];
                graphics.drawString(new String(letterChars), 1, this.letterY[this.letterIndex], Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                int aboveY = this.letterY[this.letterIndex];
                for (int k = this.letterIndex - 1; k >= 0; --k) {
                    aboveY -= this.letterHeight;
                    letterChars[0] = this.indexChars[k];
                    graphics.drawString(new String(letterChars), 1, aboveY, Graphics.TOP | Graphics.LEFT);
                }
                y = this.letterY[this.letterIndex];
                for (int k = this.letterIndex + 1; k < this.indexChars.length; ++k) {
                    y += this.letterHeight;
                    letterChars[0] = this.indexChars[k];
                    graphics.drawString(new String(letterChars), 1, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Draws the search strip along the bottom, with the overlay image centered vertically
            // at the left and the search bar after it.
            if (this.searchActive) {
                graphics.setColor(15658734);
                graphics.fillRect(0, this.height - this.searchBarHeight, this.width, this.searchBarHeight);
                graphics.drawImage(this.overlayImage, 1, this.height - this.searchBarHeight + (this.searchBarHeight - this.overlayImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                this.searchBar.paint(graphics, this.overlayImage.getWidth() + 6, this.height - this.searchBarHeight + (this.searchBarHeight - this.searchBar.lineHeight) / 2, false);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    /**
     * Writes the character of the nearest header at or above index into letter[0]. If there is no
     * header above, letter keeps its previous content.
     */
    private void readIndexChar(final char[] letter, final int index) {
        int i = index;
        boolean found = false;
        while (i >= 0 && !found) {
            if (this.itemIsEntry[i] == 0) {
                found = true;
                letter[0] = (char)this.itemKeys[i];
            }
            else {
                --i;
            }
        }
    }
    
    /**
     * Lays out for the given size. It configures the title bar and search bar, reads the
     * category's letter index from the library, and builds itemY, itemIsEntry and itemKeys. The
     * screen is marked initialized even when the index is empty or there aren't exactly two
     * templates; in that case no rows are built.
     */
    public final void moveTo(final int width, final int height) {
        this.width = width;
        this.height = height;
        if (this.titleBar != null) {
            this.titleBar.setAlignment(this.headerStyle);
            this.titleBar.layoutWithWidth(this.width);
        }
        if (this.searchActive) {
            // The strip is as tall as the taller of the text line and the overlay image, plus 2.
            this.searchBarHeight = this.searchBar.lineHeight;
            if (this.overlayImage != null && this.searchBarHeight < this.overlayImage.getHeight()) {
                this.searchBarHeight = this.overlayImage.getHeight();
            }
            this.searchBarHeight += 2;
            this.searchBar.drawBorder = false;
            this.searchBar.setCapacity(50);
            this.searchBar.font = UiTheme.getInstance().getFont(0, false);
            this.searchBar.setWidth(this.width - this.overlayImage.getWidth() - 8);
            this.searchBar.textColor = Theme.getPaletteColor(10);
            this.searchBar.backgroundColor = 16777215;
            this.searchBar.listener = this.owner;
            this.searchBar.setFocused(false);
            this.searchBar.setCaseMode(0);
        }
        this.letterFont = UiTheme.getInstance().getFont(0, true);
        this.letterHeight = UiTheme.getInstance().getFontHeight(0, true);
        // An indexCount of 0 leaves any earlier arrays in place.
        this.indexCount = this.playerListener.getCount(this.categoryId);
        if (this.indexCount != 0) {
            this.indexChars = new char[this.indexCount];
            this.letterY = new int[this.indexCount];
            this.indexStarts = new int[this.indexCount];
            this.indexSizes = new int[this.indexCount];
            this.playerListener.fillIndexKeys(this.categoryId, this.indexChars);
            this.playerListener.fillIndexOffsets(this.categoryId, this.indexStarts);
            this.playerListener.fillIndexSizes(this.categoryId, this.indexSizes);
            this.totalHeight = 0;
            this.totalElements = 0;
            // Sizes of -1 are skipped, which matches the entry loops below that add no rows for
            // them.
            for (int i = 0; i < this.indexCount; ++i) {
                if (this.indexSizes[i] != -1) {
                    this.totalElements += this.indexSizes[i];
                }
            }
            System.out.println(new StringBuffer().append("Total Indexes: ").append(this.indexCount).toString());
            System.out.println(new StringBuffer().append("Total Elements: ").append(this.totalElements).toString());
            if (this.items != null && this.items.size() == 2) {
                (this.letterItem = (Item)this.items.elementAt(0)).process(this.width, this.height, null);
                (this.entryRow = (Item)this.items.elementAt(1)).process(this.width, this.height, null);
                int firstIndex;
                // Long lists get letter header rows; the first entry then sits after the first header
                if (this.totalElements * this.entryRow.getIndex() < this.height * 2) {
                    // For example, with 30 px entries on a 320 px screen, up to 21 entries (630
                    // px) get no headers, while 22 entries (660 px) get them.
                    firstIndex = 0;
                    this.scrollableLayout = false;
                }
                else {
                    firstIndex = 1;
                    this.scrollableLayout = true;
                }
                if (this.scrollableLayout) {
                    this.totalHeight = this.indexCount * this.letterItem.getIndex() + this.totalElements * this.entryRow.getIndex();
                }
                else {
                    this.totalHeight = this.totalElements * this.entryRow.getIndex();
                }
                if (this.scrollableLayout) {
                    this.itemY = new int[this.totalElements + this.indexCount];
                    this.itemIsEntry = new int[this.totalElements + this.indexCount];
                    this.itemKeys = new int[this.totalElements + this.indexCount];
                }
                else {
                    this.itemY = new int[this.totalElements];
                    this.itemIsEntry = new int[this.totalElements];
                    this.itemKeys = new int[this.totalElements];
                }
                // The usable top is below the title bar and, when there are headers, one header
                // height lower.
                int top = 0;
                if (this.titleBar != null) {
                    top += this.titleBar.getHeight();
                }
                if (this.scrollableLayout) {
                    top += this.letterItem.getIndex();
                }
                // visibleRange is how far the selected row's y can move, and contentRange is how
                // far a row can be from the start of the list. Each row's y is top + contentY *
                // visibleRange / contentRange. For example, top 40, visibleRange 200, contentRange
                // 1000 and contentY 500 give 140, and a row at contentY equal to contentRange
                // lands one entry height above the screen bottom.
                final int visibleRange = this.height - top - this.entryRow.getIndex();
                final int contentRange = this.totalHeight - this.entryRow.getIndex();
                int contentY = 0;
                if (this.height - top < this.totalHeight) {
                    // Rows don't fit: scale their positions into the visible area
                    this.fitsAll = false;
                    int row = 0;
                    for (int i = 0; i < this.indexCount; ++i) {
                        int j = 0;
                        if (this.scrollableLayout) {
                            // A contentRange of 0 places the row at top rather than dividing by
                            // zero.
                            if (contentRange != 0) {
                                this.itemY[row] = top + contentY * visibleRange / contentRange;
                            }
                            else {
                                this.itemY[row] = top;
                            }
                            contentY += this.letterItem.getIndex();
                            this.itemIsEntry[row] = 0;
                            this.itemKeys[row] = this.indexChars[i];
                            ++row;
                        }
                        while (j < this.indexSizes[i]) {
                            if (contentRange != 0) {
                                this.itemY[row] = top + contentY * visibleRange / contentRange;
                            }
                            else {
                                this.itemY[row] = top;
                            }
                            this.itemIsEntry[row] = 1;
                            this.itemKeys[row] = this.indexStarts[i] + j;
                            contentY += this.entryRow.getIndex();
                            ++j;
                            ++row;
                        }
                    }
                }
                else {
                    // When everything fits, rows sit at their natural offsets and paint never
                    // scrolls.
                    this.fitsAll = true;
                    for (int row = 0, i = 0; i < this.indexCount; ++i) {
                        int j = 0;
                        if (this.scrollableLayout) {
                            this.itemY[row] = top + contentY;
                            contentY += this.letterItem.getIndex();
                            this.itemIsEntry[row] = 0;
                            this.itemKeys[row] = this.indexChars[i];
                            ++row;
                        }
                        while (j < this.indexSizes[i]) {
                            this.itemY[row] = top + contentY;
                            this.itemIsEntry[row] = 1;
                            this.itemKeys[row] = this.indexStarts[i] + j;
                            contentY += this.entryRow.getIndex();
                            ++j;
                            ++row;
                        }
                    }
                }
                // Starts on the first entry: row 1, after the first header, or row 0 when there
                // are no headers.
                if (firstIndex != -1) {
                    this.selectedIndex = firstIndex;
                    this.previousIndex = firstIndex;
                    this.scrollY = this.itemY[firstIndex];
                }
                else {
                    this.scrollY = this.itemY[0];
                }
            }
        }
        this.initialized = true;
    }
    
    /**
     * If no timer is running, starts one that moves scrollTarget from scrollStartY to
     * lastScrollPosition over scrollDuration and requests a repaint every period. paint stops it
     * once the destination is reached.
     */
    private void startScrollAnimation() {
        if (this.scrollTimer == null) {
            if (this.scrollTimer == null) {
                this.scrollTimer = new Timer();
            }
            if (this.scrollTask == null) {
                this.scrollTask = new TimerTask() {
                    TrackListScreen2 outer;
                    {
                    	outer = TrackListScreen2.this;
                    }
                    
                    public final void run() {
                        final long currentTimeMillis = System.currentTimeMillis();
                        final long elapsed = currentTimeMillis - outer.lastTickTime;
                        // After the duration has passed, the position snaps to the destination.
                        // This also covers the case where the truncating cast below leaves it a
                        // pixel short.
                        if (elapsed > outer.scrollDuration) {
                            outer.scrollTarget = outer.lastScrollPosition;
                        }
                        else {
                            // Eased progress (0..1) over the animation time
                            final double endInverse = 1.0 / outer.easeEnd;
                            final double easeParam;
                            // easeParam p runs linearly from easeStart to easeEnd, and progress =
                            // 1 - (1/p - 1/easeEnd) / (1/easeStart - 1/easeEnd). With 2.0, 2.2 and
                            // 200 ms, 0 ms gives 0, 100 ms gives about 0.52, and 200 ms gives 1.
                            final double inverse = 1.0 / (easeParam = (double) elapsed / outer.scrollDuration * (outer.easeEnd - outer.easeStart) + outer.easeStart);
                            final double remaining = inverse - endInverse;
                            final double range = 1.0 / outer.easeStart - endInverse;
                            final double progress = 1.0 - remaining / range;
                            // Moves from the start toward the destination by progress times the
                            // distance, in either direction.
                            if (outer.scrollStartY > outer.lastScrollPosition) {
                                outer.scrollTarget = outer.scrollStartY - (int)(progress * (outer.scrollStartY - outer.lastScrollPosition));
                            }
                            else {
                                outer.scrollTarget = outer.scrollStartY + (int)(progress * (outer.lastScrollPosition - outer.scrollStartY));
                            }
                        }
                        if (outer.owner != null) {
                            outer.owner.requestRepaint();
                        }
                    }
                };
            }
            this.lastTickTime = System.currentTimeMillis();
            // The first frame is drawn at the start position.
            this.scrollTarget = this.scrollStartY;
            this.scrollTimer.schedule(this.scrollTask, this.scrollPeriod, this.scrollPeriod);
        }
    }
    
    /**
     * A cancelled Timer cannot be scheduled again, and a TimerTask cannot be rescheduled, so both
     * are dropped and rebuilt on the next start.
     */
    private void stopScrollAnimation() {
        if (this.scrollTimer != null) {
            this.scrollTimer.cancel();
            this.scrollTimer = null;
            this.scrollTask = null;
        }
    }
    
    private TimerTask keyTask;
    private Timer keyTimer;
    private int repeatTicks;
    private int tickCount;
    private int repeatKeyCode;
    private int repeatKeyArg;

    // Repeats a held key: slowly at first, then faster after each 900 ms stage
    private void startKeyRepeat(final int repeatKeyCode, final int repeatKeyArg) {
        if (this.keyTimer == null) {
            if (this.keyTimer == null) {
                this.keyTimer = new Timer();
            }
            if (this.keyTask == null) {
                this.keyTask = new TimerTask() {
                    TrackListScreen2 outer;
                    {
                    	outer=TrackListScreen2.this;
                    }
                    public final void run() {
                        // tickCount counts milliseconds in 50 ms ticks. Stage 0 repeats at 300 and
                        // 600 ms, stage 1 every 100 ms, and stage 2 on every tick. The 900 ms
                        // check comes first, so a stage boundary advances the stage without
                        // repeating the key.
                        outer.tickCount += 50;
                        if (outer.repeatTicks == 0) {
                            if (outer.tickCount % 900 == 0) {
                                outer.repeatTicks += 1;
                                outer.tickCount = 0;
                                return;
                            }
                            if (outer.tickCount % 0x12C == 0) {
                                // Replays the stored key through containsPoint. Its own
                                // startKeyRepeat call is ignored because keyTimer is already set.
                                outer.containsPoint(outer.repeatKeyCode, outer.repeatKeyArg);
                                if (outer.owner != null) {
                                    outer.owner.requestRepaint();
                                    return;
                                }
                            }
                        }
                        else if (outer.repeatTicks == 1) {
                            if (outer.tickCount % 900 == 0) {
                                outer.repeatTicks += 1;
                                outer.tickCount = 0;
                                return;
                            }
                            if (outer.tickCount % 100 == 0) {
                                outer.containsPoint(outer.repeatKeyCode, outer.repeatKeyArg);
                                if (outer.owner != null) {
                                    outer.owner.requestRepaint();
                                    return;
                                }
                            }
                        }
                        else if (outer.tickCount % 50 == 0) {
                            outer.containsPoint(outer.repeatKeyCode, outer.repeatKeyArg);
                            if (outer.owner != null) {
                                outer.owner.requestRepaint();
                            }
                        }
                    }
                };
            }
            // Also resets lastTickTime and scrollTarget, which are fields the scroll animation
            // reads.
            this.lastTickTime = System.currentTimeMillis();
            this.scrollTarget = this.scrollStartY;
            this.repeatKeyCode = repeatKeyCode;
            this.repeatKeyArg = repeatKeyArg;
            this.repeatTicks = 0;
            this.tickCount = 0;
            // The first tick comes after 50 ms, so a press handled by containsPoint is not
            // repeated until 300 ms later.
            this.keyTimer.schedule(this.keyTask, 50L, 50L);
        }
    }
    
    /**
     * Both are dropped for the same reason as the scroll timer.
     */
    private void stopKeyRepeat() {
        if (this.keyTimer != null) {
            this.keyTimer.cancel();
            this.keyTimer = null;
            this.keyTask = null;
        }
    }


	public final TitleBar getSink() {
		return null;
	}


	public final void setFocusable(boolean focusable) {
	}


	public final void setEnabled(boolean enabled) {
	}


	public final void setActive2(boolean active) {
	}


}
