package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Single-line text element. Field set: text string, font, text color, truncation mode,
 * alignment, and a horizontal scroll offset for marquee mode.
 *
 * Sizing defaults to the string's width/height when bounds are zero, and is clamped
 * to a positive bounds rect. The paint line truncates or scrolls based on the truncation
 * mode when the string doesn't fit.
 *
 */
public final class TextLabel extends Widget2 {

    // Raw string; never null.
    public String text;
    // Cached display string for the paint path; null when stale.
    private String wrappedText;
    public Font font;
    private int color;
    public byte truncationMode;
    // Horizontal alignment for single-line paint: 0=left, 1=right, 2=center.
    private byte alignMode;
    // Number of characters of text that fit on one line; -1 => stale.
    private short cachedLineLength;
    // Character offset for marquee scrolling, advanced by advanceScroll().
    private short scrollOffset;
    // Bit 0 (0x01): registered in the root's marquee focus list.
    // Bit 1 (0x02): text is longer than one line.
    private byte dirtyFlags;

    public TextLabel(Rect bounds) {
        super(bounds);
        setInputIgnored(true);
        // A non-null initial wrappedText lets the first clearWrapped run; it returns early while
        // wrappedText is null.
        this.text = "";
        this.wrappedText = "";
        this.font = Widget2.getDefaultStyle().getFont(-1);
        this.truncationMode = 2;
        this.alignMode = 0;
    }

    // Sets the text and invalidates both cached sizing and cached wrapped string.
    public final void setString(String newText) {
        // Compared by reference, so an equal but distinct string still clears both caches.
        if (text != newText) {
            if (newText == null) {
                text = "";
            } else {
                text = newText;
            }
            resetCache();
            clearWrapped();
            invalidate();
        }
    }

    public final void setFont(Font newFont) {
        if (font != newFont) {
            font = newFont;
            resetCache();
            clearWrapped();
            invalidate();
        }
    }

    public final void setColor(int newColor) {
        if (color != newColor) {
            color = newColor;
            invalidate();
        }
    }

    public final void setTruncationMode(int mode) {
        if (truncationMode != mode) {
            truncationMode = (byte) mode;
            clearWrapped();
            invalidate();
        }
    }

    // 0=left, 1=right, 2=center; stored as byte for paint.
    public final void setAlignMode(int mode) {
        if (alignMode != mode) {
            alignMode = (byte) mode;
            invalidate();
        }
    }

    // Intrinsic size: when preferred is 0 use the string's width/height plus padding;
    // when preferred >0 use it verbatim; a positive height bounds the height.
    public final Size constrainSize(Size preferred) {
        Size result = new Size(0, 0);
        if (preferred.width == 0) {
            // Padding is added only when the measured size is above 0, so empty text reports width
            // 0. E.g. stringWidth 50 with padding 2 and 2 gives 54.
            result.width += font.stringWidth(text);
            if (result.width > 0) {
                result.width += marginLeft;
                result.width += marginRight;
            }
        } else {
            // Any non-zero preferred value, a negative one included, is used as given.
            result.width = preferred.width;
        }
        if (preferred.height == 0) {
            result.height += font.getHeight();
            if (result.height > 0) {
                result.height += marginTop;
                result.height += marginBottom;
            }
        } else {
            result.height = preferred.height;
        }
        if (preferred.height > 0 && result.height > preferred.height) {
            result.height = preferred.height;
        }
        return result;
    }

    public final void onLayout() {
        resetCache();
        clearWrapped();
    }

    public final void onRootChanged(ScreenWidget oldRoot) {
        if (oldRoot == null) {
            // Dropping the cache on attach makes the next build run wrapWithMarquee again, now
            // with a root to register with.
            clearWrapped();
        }
    }

    public final void onShown() {
        clearWrapped();
    }

    // Width available for the text.
    private int getAvailableWidth() {
        return getInnerWidth();
    }

    // Caches how many chars of "text" fit in getAvailableWidth(), computed via TextWrapper fit logic.
    private int getLineLength() {
        if (cachedLineLength == -1) {
            cachedLineLength = (short) TextWrapper.measureFit(getAvailableWidth(), font, text, 0);
        }
        return cachedLineLength;
    }

    // Marks the fit-length cache stale after a text/font/layout change.
    private void resetCache() {
        cachedLineLength = -1;
    }

    // Drops the cached display string, leaving the root's marquee focus list if registered
    // (dirty bit 0), and resets the scroll offset and dirty bit 1.
    private void clearWrapped() {
        if (wrappedText == null) {
            return;
        }
        // Bit 0 is set only when wrapWithMarquee had a root; if root is null now, only the flag is
        // cleared.
        if ((dirtyFlags & 1) != 0) {
            // Was in the marquee focus list; remove and clear the flag.
            if (root != null) {
                root.removeFocusItem(this);
            }
            dirtyFlags &= ~1;
        }
        wrappedText = null;
        scrollOffset = 0;
        dirtyFlags &= ~2;
    }

    // Lazily builds and caches the displayed string via the wrapping path for the current mode.
    private String getDisplayText() {
        if (wrappedText != null) {
            return wrappedText;
        }
        getAvailableWidth();
        switch (truncationMode) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                wrapPlain(text);
                break;
            case 1:
                wrapWord(text);
                break;
            case 9:
                wrapWithMarquee(text);
                break;
            default:
                break;
        }
        return wrappedText;
    }

    // Truncation mode 1: stores the full text in wrappedText and, if longer than one line,
    // sets dirty bit 1 so paintContent draws only the first lineLength characters.
    private void wrapWord(String src) {
        int len = src.length();
        int lineLength = getLineLength();
        wrappedText = src;
        if (len <= lineLength) {
            return;
        }
        dirtyFlags |= 2;
    }

    // Truncation mode 9 (marquee): if the text exceeds the line length, makes a copy of it twice,
    // separated by 3 spaces ("text   text"), adds this widget to the root focus-item list for
    // scrolling (dirty bit 0) and sets dirty bit 1. Short text is stored unscrolled.
    private void wrapWithMarquee(String src) {
        int len = src.length();
        if (len <= getLineLength()) {
            wrappedText = src;
            return;
        }
        // E.g. text of length 10 gives a 23-character string. scrollOffset stays below 10 and the
        // line length is below 10, so drawSubstring from any offset stays inside it.
        StringBuffer sb = new StringBuffer(2 * len + 3);
        sb.append(src);
        for (int i = 0; i < 3; i++) {
            sb.append(' ');
        }
        sb.append(src);
        wrappedText = sb.toString();
        scrollOffset = 0;
        if (root != null) {
            root.addFocusItem(this);
            dirtyFlags |= 1;
        }
        dirtyFlags |= 2;
    }

    // Modes 0, 2, 3, 4 and 5: stores the raw text and sets dirty bit 1 only when the text is
    // longer than one line, so the paint path draws it clipped/truncated instead of aligned.
    private void wrapPlain(String src) {
        int len = src.length();
        int lineLength = getLineLength();
        wrappedText = src;
        if (len <= lineLength) {
            return;
        }
        dirtyFlags |= 2;
    }

    public final void paintContent(Graphics g, Rect invalid, WidgetFactory theme) {
        String displayText = getDisplayText();
        int len = displayText.length();
        // Empty text returns before the font and color are set on g.
        if (len == 0) {
            return;
        }
        int x = marginLeft;
        int y = marginTop;
        // Clamped so bounds smaller than the padding give a zero, not a negative, clip or
        // alignment width.
        int width = Math.max(boundsWidth - marginLeft - marginRight, 0);
        int height = Math.max(boundsHeight - marginTop - marginBottom, 0);
        g.setFont(font);
        g.setColor(color);
        // Bit 1 is set only by the wrap methods, when the text has more characters than fit on the
        // line.
        if ((dirtyFlags & 2) == 0) {
            // Single-line draw with horizontal align offset.
            paintAligned(g, displayText, x, y, width);
            return;
        }
        paintWrapped(g, displayText, x, y, width, height);
    }

    // No-wrap single-line draw with left/right/center offset from the available width.
    private void paintAligned(Graphics g, String str, int x, int y, int width) {
        int drawX;
        switch (alignMode) {
            case 1:
                drawX = x + width - font.stringWidth(str);
                break;
            case 2:
                drawX = x + (width - font.stringWidth(str)) / 2;
                break;
            default:
                drawX = x;
                break;
        }
        g.drawString(str, drawX, y, 0);
    }

    // Overlong text dispatch per truncation mode: clipping, ellipsis variants and marquee scroll.
    // Mode 0 and unknown modes paint nothing; mode 1 paints the first lineLength characters.
    private void paintWrapped(Graphics g, String str, int x, int y, int width, int height) {
        switch (truncationMode) {
            case 0:
                return;
            case 1:
                paintSubstring(str, 0, g, x, y);
                return;
            case 2:
                paintClipped(str, g, x, y, width, height);
                return;
            case 3:
                paintEllipsisStart(str, g, x, y, width);
                return;
            case 4:
                paintEllipsisEnd(str, g, x, y, width);
                return;
            case 5:
                paintEllipsisMiddle(str, g, x, y, width);
                return;
            default:
                return;
            case 9:
                // The marquee reads scrollOffset against the doubled string, so the visible window
                // runs into the second copy.
                paintSubstring(str, scrollOffset, g, x, y);
                return;
        }
    }

    // Draws "str" at (x,y) starting at character offset "start" for the fitted line length.
    private void paintSubstring(String str, int start, Graphics g, int x, int y) {
        int lineLength = getLineLength();
        if (lineLength > 0) {
            g.drawSubstring(str, start, lineLength, x, y, 0);
        }
    }

    // Draws str at (x,y) inside a clip rect of (width,height), then restores the previous clip.
    private static void paintClipped(String str, Graphics g, int x, int y, int width, int height) {
        int prevX = g.getClipX();
        int prevY = g.getClipY();
        int prevW = g.getClipWidth();
        int prevH = g.getClipHeight();
        // clipRect intersects with the current clip, so the text stays inside the caller's region;
        // the previous clip is restored for later drawing.
        g.clipRect(x, y, width, height);
        g.drawString(str, x, y, 0);
        g.setClip(prevX, prevY, prevW, prevH);
    }

    // Truncation mode 3: if str is too wide, advance a start offset until "..." + the remainder
    // fits "width", then draw it; draws nothing if no character fits.
    private void paintEllipsisStart(String str, Graphics g, int x, int y, int width) {
        String out = str;
        int textWidth = font.stringWidth(str);
        if (textWidth > width) {
            int ellipsisWidth = font.stringWidth("...");
            int startOffset = 0;
            int len = str.length();
            // The first test adds the ellipsis to the full width; each step drops one leading
            // character. If even the last character with "..." does not fit, nothing is drawn.
            while (textWidth + ellipsisWidth > width) {
                startOffset++;
                if (startOffset == len) {
                    return;
                }
                textWidth = font.substringWidth(str, startOffset, len - startOffset);
            }
            out = new StringBuffer().append("...").append(str.substring(startOffset, len)).toString();
        }
        g.drawString(out, x, y, 0);
    }

    // Truncation mode 4: if str is too wide, decrement an end offset until the prefix + "..." fits width.
    private void paintEllipsisEnd(String str, Graphics g, int x, int y, int width) {
        String out = str;
        int textWidth = font.stringWidth(str);
        if (textWidth > width) {
            int ellipsisWidth = font.stringWidth("...");
            int cut = str.length();
            while (textWidth + ellipsisWidth > width) {
                // The first prefix measured is length - 1 characters long, so at least one
                // character is always dropped; when cut reaches 0 nothing is drawn.
                cut--;
                if (cut == 0) {
                    return;
                }
                textWidth = font.substringWidth(str, 0, cut);
            }
            out = new StringBuffer().append(str.substring(0, cut)).append("...").toString();
        }
        g.drawString(out, x, y, 0);
    }

    // Truncation mode 5: center-ellipsize. Starting from the string's midpoint, expands the left cut
    // and right cut outward until prefix + right remainder + "..." fits width, then draws the result.
    private void paintEllipsisMiddle(String str, Graphics g, int x, int y, int width) {
        String out = str;
        int textWidth = font.stringWidth(str);
        if (textWidth > width) {
            int ellipsisWidth = font.stringWidth("...");
            int strLen = str.length();
            int startOffset = strLen / 2;
            int endOffset = strLen / 2;
            while (textWidth + ellipsisWidth > width) {
                // Each step drops one character from each side; length 10 first keeps [0,4) and
                // [6,10). Reaching either end draws nothing.
                startOffset--;
                endOffset++;
                if (startOffset == 0 || endOffset == strLen) {
                    return;
                }
                textWidth = font.substringWidth(str, 0, startOffset) + font.substringWidth(str, endOffset, strLen - endOffset);
            }
            out = new StringBuffer().append(str.substring(0, startOffset)).append("...").append(str.substring(endOffset, strLen)).toString();
        }
        g.drawString(out, x, y, 0);
    }

    // Packs x (high 16) << 16 | y (low 16).
    public final int getPackedSize() {
        // Shift binds tighter than |, so this is boundsY | (boundsX << 16); e.g. x 3, y 5 gives
        // 0x30005. A negative boundsY fills the high half, so the layout holds only for y in
        // 0..65535.
        return boundsY | boundsX << 16;
    }

    // Regenerates the wrapped/scrolling display string if it is stale.
    // Does not advance scrolling (see advanceScroll).
    public final void refreshText() {
        getDisplayText();
    }

    // Advances the character-index scroll offset by 1, wrapping at the text length, and invalidates.
    // Returns true when the offset wraps back to 0.
    public final boolean advanceScroll() {
        invalidate();
        // The offset cycles through 0..text.length()-1, so it always starts inside the first copy
        // of the marquee string. A short caps it at 32767.
        scrollOffset = (short) (scrollOffset + 1);
        if (scrollOffset == text.length()) {
            scrollOffset = 0;
            return true;
        }
        return false;
    }
}
