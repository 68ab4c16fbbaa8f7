/*
 * Draws list rows with up to three text lines and measures item heights, taking fonts, spacing and
 * colours from UiTheme. Text is inset 4 pixels on each side, and its colour comes from the
 * highlight and focus flags. When the selectable flag is set, text goes through
 * LayoutContext.drawText; otherwise it is clipped with UiTheme.drawTruncatedText.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ItemRenderer2 {

    /**
     * The theme spacing is counted twice, plus the style-1 font height, plus the style-0 font
     * height and 4 more when there is a description. With spacing 3 and heights 16 and 12, the
     * result is 22 without a description and 38 with one.
     */
    public static int measureItemHeight(String desc) {
        final UiTheme locator = UiTheme.getInstance();
        int spacing = locator.theme;
        int height = spacing;
        height += locator.theme;
        height += locator.getFontHeight(1, true);
        if (desc != null) {
            height += locator.getFontHeight(0, true);
            height += 4;
        }
        return height;
    }

    /**
     * Returns the top offset that centres the text block in a row of height padding, not a height.
     * Shift binds looser than minus, so this is (padding - h) >> 1. A 40-pixel row with line
     * heights 16+2 and 12 gives (40 - 30) >> 1 = 5.
     */
    private static int rowsHeight(String line1, String line2, int padding, boolean strong, UiTheme loc) {
        int h = 0;
        if (line1 != null) {
            h += loc.getFont(1, strong).getHeight() + 2;
        }
        if (line2 != null) {
            h += loc.getFont(0, strong).getHeight();
        }
        return padding - h >> 1;
    }

    /**
     * The colour is set even when item is null. Unary minus applies before the shift, so yOffset
     * is (-height) >> 1 and centres the line on y: a 15-pixel font gives -8. Anchor 20 is
     * Graphics.TOP | Graphics.LEFT.
     */
    public static void drawMediaItem(Graphics gfx, LayoutContext layoutCtx, ContentNode item, int x, int y, int w, boolean focused, boolean hilite, boolean clear, Object button) {
        if (layoutCtx == null) {
            return;
        }
        int xs = x + 4;
        applyRowColor(gfx, focused, hilite);
        w -= 8;
        UiTheme loc = UiTheme.getInstance();
        if (item != null) {
            String title = LocalLibraryController.formatTrackLabel(item);
            Font urlFont = loc.getFont(1, clear);
            int yOffset = -urlFont.getHeight() >> 1;
            if (clear) {
                layoutCtx.drawText(gfx, xs, y + yOffset, w, urlFont, title, button);
            } else {
                gfx.setFont(urlFont);
                UiTheme.drawTruncatedText(gfx, title, xs, y + yOffset, 20, w);
            }
        }
    }

    /**
     * line3 becomes a "N. " prefix drawn at the left, and both text lines move right and narrow by
     * its width. line1 is followed by its font height plus 2, matching the gap that rowsHeight
     * assumes for centring.
     */
    public static void drawRow(Graphics gfx, LayoutContext layoutCtx, String line1, String line2, String line3, int x, int y, int w, int h, boolean focused, boolean hilite, ListItem target) {
        if (layoutCtx == null) {
            return;
        }
        boolean clear = target.isSelectable();
        UiTheme loc = UiTheme.getInstance();
        Font urlFont = loc.getFont(1, clear);
        int prefixWidth = 0;
        String prefix = null;
        if (line3 != null) {
            prefix = new StringBuffer().append(line3).append(". ").toString();
            prefixWidth = urlFont.stringWidth(prefix);
        }
        int rowTop = y;
        int xs = x + 4;
        applyRowColor(gfx, focused, hilite);
        w -= 8;
        w -= prefixWidth;
        int textPos = rowTop + rowsHeight(line1, line2, h, clear, loc);
        if (prefix != null) {
            gfx.setFont(urlFont);
            gfx.drawString(prefix, xs, textPos, Graphics.TOP | Graphics.LEFT);
        }
        xs += prefixWidth;
        if (line1 != null) {
            if (clear) {
                layoutCtx.drawText(gfx, xs, textPos, w, urlFont, line1, target);
            } else {
                gfx.setFont(urlFont);
                UiTheme.drawTruncatedText(gfx, line1, xs, textPos, 20, w);
            }
            textPos += urlFont.getHeight();
            textPos += 2;
        }
        if (line2 != null) {
            Font spanFont = loc.getFont(0, clear);
            if (clear) {
                layoutCtx.drawText(gfx, xs, textPos, w, spanFont, line2, target);
            } else {
                gfx.setFont(spanFont);
                UiTheme.drawTruncatedText(gfx, line2, xs, textPos, 20, w);
            }
        }
    }

    /**
     * Highlight takes precedence over focus. The codes are UiTheme colour indexes.
     */
    private static void applyRowColor(Graphics gfx, boolean focused, boolean hilite) {
        int code;
        if (hilite) {
            code = 20;
        } else {
            if (focused) {
                code = 9;
            } else {
                code = 10;
            }
        }
        gfx.setColor(UiTheme.getColor(code));
    }

    private ItemRenderer2() {
    }
}
