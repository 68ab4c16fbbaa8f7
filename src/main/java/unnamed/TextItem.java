/*
 * Wraps a SearchBar as an editable text row with an icon, forwarding pointer presses, text and
 * case mode to it. On each layout pass process reconfigures and sizes the SearchBar, in one of two
 * forms. The themed form puts an icon beside the field; layoutPlain puts the label text above it.
 * Either way the row height goes in index and the width in kind, which paint and paintPlain rely
 * on. getDetail picks its menu entry from qwerty settings read when focus arrives.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextItem extends ItemBase {

    /**
     * Case mode, pushed to the SearchBar by setIndex and again on every layout pass, so it
     * survives reconfiguration.
     */
    public int index2 = 0;
    private SearchBar textField = null;
    private boolean editable = false;

    private int iconWidth = 0;
    /**
     * Vertical offsets from the row top, computed in process so the shorter of icon and field is
     * centred against the taller.
     */
    private int iconY = 0;
    private int textY = 0;

    private boolean useQwerty = false;

    private Image icon = null;
    private Image altIcon = null;

    /**
     * Default entry for getDetail in qwerty mode; setQwertyHint replaces it.
     */
    private MenuEntry qwertyCommand = LocaleResources.getMenuItem(10);

    public TextItem() {
        textField = new SearchBar(null);
    }

    public final boolean onPointerPressed(int x, int y) {
        boolean success = textField.onPointerPressed(x, y);

        return success;
    }

    public final String getHint() {
        String r = null;

        String value;

        // Returns null unless a hint prefix is set and the trimmed field text is non-empty; e.g.
        // hint "q=" with text " ab " yields "q=" followed by Encoder.encode("ab").
        if ((hint != null) && (((value = textField.getText().trim()) != null) && (! "".equals(value.trim())))) {
            r = hint + Encoder.encode(value);
        }

        return r;
    }

    public final void setHint(String s) {
        super.setHint(s);

        // The SearchBar is named after the same hint string.
        textField.name = s;
    }

    public final void setText(String s) {
        // Goes through setInitialText, whereas setPlaceholder and the layout passes call setText.
        textField.setInitialText(s);
    }

    public final String getContent() {
        String r = null;

        if (textField != null) {
            r = textField.getText();
        }

        return r;
    }

    public final void setIndex(int i) {
        index2 = i;
        if (textField != null)
            textField.setCaseMode(index2);
    }

    public final void process(int availWidth, int availHeight, LayoutContext parentContext) {
        if (!Theme.getInstance().enabled) {
            layoutPlain(availWidth);
            return;
        }

        // Image 17 is drawn when unselected and image 18 when selected; only image 17's width sets
        // the space reserved for the icon.
        altIcon = ImageCache.loadImage(17);
        icon = ImageCache.loadImage(18);
        iconWidth = altIcon.getWidth();

        this.kind = availWidth;

        textField.masked = editable;
        textField.setCapacity(100);
        textField.font = UiTheme.getInstance().getFont(1, false);
        // Leaves room for the icon, a 2-pixel left margin, a 6-pixel gap and 4 pixels at the
        // right; e.g. kind 240 with a 16-pixel icon gives 240 - 16 - 2 - 6 - 4 = 212.
        textField.setWidth(kind - iconWidth - 2 - 6 - 4);
        textField.textColor = Theme.getPaletteColor(10);
        // Same value as the 0x00ffffff used in layoutPlain.
        textField.backgroundColor = 16777215;
        textField.listener = listener;
        textField.setFocused(true);
        textField.setCaseMode(index2);

        // A non-null primary text overwrites the field content on every layout pass.
        if (primaryText != null) {
            textField.setText(primaryText);
        }

        int searchBarHeight = textField.lineHeight;
        int iconHeight = altIcon.getHeight();

        if (iconHeight > searchBarHeight) {
            // need padding for text
            iconY = 4;
            textY = 4 + ((iconHeight - searchBarHeight) >> 1);

            index = iconHeight + 8;
        } else {
            // need padding for icon
            iconY = 4 + ((searchBarHeight - iconHeight) >> 1);
            textY = 4;

            index = searchBarHeight + 8;
        }
    }

    // Lays out the text item in plain style if not in Selected mode.
    private void layoutPlain(int availWidth) {
        // calc size
        this.kind = availWidth;

        // top pad
        index = 3;

        if (primaryText != null) {
            // text
            index += UiTheme.getInstance().getFontHeight(1, true);

            // pad
            index += 3;
        }

        textField.masked = editable;
        textField.setCapacity(100);
        textField.font = UiTheme.getInstance().getFont(0, false);
        int minusThis = 47;

        // Plain style reserves 47 pixels of width around the field.
        textField.setWidth(kind - minusThis);
        textField.textColor = Theme.getPaletteColor(10);
        textField.backgroundColor = 0x00ffffff;
        textField.listener = listener;
        textField.setFocused(true);
        textField.setCaseMode(index2);

        if (textField != null) {
            index += textField.lineHeight;

            // pad
            index += 4;
        }

        // make room for the hint image
        try {
            // For a hint that Theme.isMediaUrl accepts, the row becomes at least image 8's height
            // plus 4. Any exception here only prints a message and keeps the height computed so
            // far.
            if (hint != null) {
                if (Theme.isMediaUrl(hint)) {
                    int ihi = ImageCache.imageHeight(8);
                    if (ihi + 4 > index) {
                        index = ihi + 4;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Trouble!");
        }
    }

    public final void paint(Graphics g, int x, int y, int availWidth, boolean selected) {

        // handle plain paint
        if (!Theme.getInstance().enabled) {
            paintPlain(g, x, y, availWidth, selected);
            return;
        }

        // paint icon
        int textStart = x + 2;

        g.drawImage((selected ? icon : altIcon), textStart, y + iconY, Graphics.TOP | Graphics.LEFT);

        // The field starts after the icon and a 6-pixel gap, matching the width reserved in
        // process.
        textStart += (iconWidth + 6);

        // paint text
        textField.setFocused(selected);
        // Focus follows selection, so only the selected row's field shows as focused.
        textField.paint(g, textStart, y + textY, selected);
    }

    private void paintPlain(Graphics g, int x, int y, int availWidth, boolean selected) {
        int textStartY = 1;

        // fill
        boolean highlighted = Theme.getInstance().monochrome;

        // Same background boxes as the plain check row: inset 14 pixels, availWidth - 2 tall,
        // outline only when selected, none when monochrome.
        if (!highlighted) {
            if (selected) {
                // hl area
                g.setColor(Theme.getPaletteColor(4));
                g.fillRect(x + 14, y + 1, kind - 28, availWidth - 2);

                // fill
                g.setColor(Theme.getPaletteColor(5));
                g.fillRect(x + 14 + 2, y + 1 + 2, kind - 28 - 4, 8);

                // frame
                g.setColor(Theme.getPaletteColor(6));
                g.drawRect(x + 14, y + 1, kind - 28 - 1, availWidth - 2 - 1);
            }
            else {
                // hl area
                g.setColor(Theme.getPaletteColor(2));
                g.fillRect(x + 14, y + 1, kind - 28, availWidth - 2);

                // fill
                g.setColor(Theme.getPaletteColor(3));
                g.fillRect(x + 14 + 2, y + 1 + 2, kind - 28 - 4, 8);
            }
        }

        // draw the text
        int color;

        if (selected) {
            color = Theme.getPaletteColor(9);
        } else {
            color = Theme.getPaletteColor(10);
        }

        g.setColor(color);

        // textStartY starts at 3 and, when a label is drawn, moves down by the font height plus 2
        // so the field sits below the label.
        textStartY += 2;

        // primary text
        Theme.getInstance().applyFont(g, 1, selected);

        if (primaryText != null) {
            Theme.drawTruncated(g, primaryText, x + 23, y + 1 + 2, Graphics.TOP | Graphics.LEFT, kind - 46);
            textStartY += 2 + UiTheme.getInstance().getFontHeight(1, selected);
        }

        if (textField != null) {
            textField.setFocused(selected);
            // The field is painted with false as its selected flag in plain style.
            textField.paint(g, x + 23, y + textStartY, false);
        }
    }

    public final void updateFocus(boolean selected) {
        if (selected) {
            boolean qwertyLcdui = Settings.getInstance().getBoolean("qwerty.lcdui", false);
            boolean qwertyCanvas = Settings.getInstance().getBoolean("qwerty.canvas", false);
            // True unless qwerty.lcdui is true and qwerty.canvas false; with both at their default
            // false it is true.
            useQwerty = !qwertyLcdui || qwertyCanvas;
        }
        else if (textField != null) {
            // Losing focus stops the field's blinking.
            textField.stopBlink();
        }
    }

    public final boolean matchesQuery(String query) {
        return true;
    }

    public final void setMidlet(MozartMidlet midlet) {
        textField.midlet = midlet;
    }

    public final MenuEntry getDetail() {
        if (useQwerty) {
            return qwertyCommand;
        }
        else {
            return LocaleResources.getMenuItem(2);
        }
    }

    public final void setQwertyHint(String s) {
        // Replaces the qwerty entry with one labelled by s.
        qwertyCommand = new MenuEntry(s, "", 2, false);
    }

    public final void setPlaceholder(String s) {
        textField.setText(s);
    }

    public final String getValue() {
        return textField.getText();
    }

    public final boolean isHintAvailable() {
        return true;
    }

    public final void setSelected(boolean v) {
        super.setSelected(v);

        // Only deselection changes field focus here; selecting leaves it to the next paint.
        if (!v) {
            textField.setFocused(false);
        }
    }
}
