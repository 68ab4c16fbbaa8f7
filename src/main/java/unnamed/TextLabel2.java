/*
 * A widget that draws one string in a chosen font and colour, wrapped to its inner width and
 * aligned left, right or centre. wrapLines caches the wrapped lines together with the width they
 * were made for. Any change to the text, font, wrap mode, line cap or size clears that cache
 * through invalidateLines. constrainSize and paintContent both read the lines through wrapLines,
 * so measuring and drawing at the same width reuse one result. The block of lines is centred
 * vertically when the label is taller than the text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel2 extends Widget2 {
    public Font font;
    public String text;
    private String[] lines;
    private int lineCacheWidth;
    private int lineCacheHeight;
    private int color;
    private short wrapMode;
    private short align;
    // At most this many wrapped lines are kept; 0 keeps them all.
    private int maxLines;

    public TextLabel2(Rect bounds) {
        super(bounds);
        this.setPadding(Widget2.getDefaultStyle().createOverlay(-12));
        this.text = "";
        // -1 marks the line cache as empty, since no real width matches it.
        this.lineCacheWidth = -1;
        this.font = Font.getDefaultFont();
        this.wrapMode = 0;
        this.align = 0;
    }

    /**
     * With width 0 the width is the text's natural width. Margins are added only when that width
     * is nonzero, so an empty string measures 0 wide.
     */
    public Size constrainSize(Size maxSize) {
        Size size = new Size(0, 0);
        if(maxSize.width == 0) {
            size.width += this.font.stringWidth(this.text);
            if(size.width > 0) {
                size.width += this.marginLeft;
                size.width += this.marginRight;
            }
        } else {
            size.width = maxSize.width;
        }

        if(maxSize.height == 0) {
            int lineHeight = this.font.getHeight();
            int contentWidth = size.width - this.marginLeft - this.marginRight;
            contentWidth = Math.max(contentWidth, 0);
            // The height is one font line per wrapped line at the inner width. Margins are added
            // only when there is at least one line's height.
            size.height += lineHeight * this.lineCount(contentWidth);
            if(size.height > 0) {
                size.height += this.marginTop;
                size.height += this.marginBottom;
            }
        } else {
            size.height = maxSize.height;
        }

        if(maxSize.height > 0 && size.height > maxSize.height) {
            size.height = maxSize.height;
        }

        return size;
    }

    private int lineCount(int width) {
        String[] lines = this.wrapLines(width);
        return lines.length;
    }

    /**
     * Compared by reference, and null is stored as an empty string so that later measuring never
     * sees null.
     */
    public void setString(String text) {
        if(this.text != text) {
            if(text == null) {
                this.text = "";
            } else {
                this.text = text;
            }

            this.invalidateLines();
            this.invalidate();
        }

    }

    public void setFont(Font font) {
        if(this.font != font) {
            this.font = font;
            this.invalidateLines();
            this.invalidate();
        }

    }

    public void setColor(int color) {
        if(this.color != color) {
            this.color = color;
            this.invalidate();
        }

    }

    public void setWrapMode(int wrapMode) {
        if(this.wrapMode != wrapMode) {
            this.wrapMode = (short)wrapMode;
            this.invalidateLines();
            this.invalidate();
        }

    }

    public void setLineCount(int count) {
        if(this.maxLines != count) {
            this.maxLines = count;
            this.invalidateLines();
            this.invalidate();
        }

    }

    public void setAlign(int align) {
        if(this.align != align) {
            this.align = (short)align;
            this.invalidate();
        }

    }

    /**
     * A new size may change the inner width, so the cached lines are dropped.
     */
    public void layoutChildren(int boundsWidth, int boundsHeight) {
        super.layoutChildren(boundsWidth, boundsHeight);
        this.invalidateLines();
    }

    private void invalidateLines() {
        this.lines = null;
        this.lineCacheWidth = -1;
        this.lineCacheHeight = 0;
    }

    private String[] wrapLines(int width) {
        // The cache is rebuilt only when it is empty or was made for another width.
        if(this.lines == null || this.lineCacheWidth != width) {
            // Wrap mode 0 uses TextWrapper.wrapLines; every other mode uses wrapText.
            switch(this.wrapMode) {
            case 0:
                this.lines = TextWrapper.wrapLines(this.text, this.font, width);
                break;
            default:
                this.lines = TextWrapper.wrapText(this.text, this.font, width);
            }

            // Example: with maxLines 2 and five wrapped lines, only the first two are kept and
            // drawn.
            if(this.maxLines > 0 && this.lines.length > this.maxLines) {
                String[] kept = new String[this.maxLines];
                System.arraycopy(this.lines, 0, kept, 0, this.maxLines);
                this.lines = kept;
            }

            this.lineCacheWidth = width;
            // The cached height is what paintContent uses for vertical centring.
            this.lineCacheHeight = this.font.getHeight() * this.lines.length;
        }

        return this.lines;
    }

    public void paintContent(Graphics g, Rect outRect, WidgetFactory clip) {
        int contentWidth = this.getInnerWidth();
        String[] textLines = this.wrapLines(contentWidth);
        int linesHeight = this.lineCacheHeight;
        int contentHeight = this.getInnerHeight();
        int pad = this.marginLeft;
        int yPos = this.marginTop;
        // Example: inner height 50 with two 15-pixel lines gives 30 of text, so drawing starts 10
        // below the top margin.
        if(contentHeight > linesHeight) {
            yPos += (contentHeight - linesHeight) / 2;
        }

        g.setColor(this.color);
        g.setFont(this.font);
        // Align 1 is right, 2 is centre, and any other value is left.
        switch(this.align) {
        case 1:
            this.drawRight(g, textLines, pad, yPos, contentWidth);
            break;
        case 2:
            this.drawCenter(g, textLines, pad, yPos, contentWidth);
            break;
        default:
            this.drawLeft(g, textLines, pad, yPos);
        }

    }

    private void drawLeft(Graphics g, String[] textLines, int pad, int yPos) {
        int lineHeight = this.font.getHeight();
        int currentY = yPos;

        // The loop bound is this.lines, which is the same array paintContent received from
        // wrapLines.
        for(int i = 0; i < this.lines.length; ++i) {
            g.drawString(textLines[i], pad, currentY, 0);
            currentY += lineHeight;
        }

    }

    private void drawRight(Graphics g, String[] textLines, int pad, int yPos, int contentWidth) {
        int lineHeight = this.font.getHeight();
        int currentY = yPos;

        for(int i = 0; i < this.lines.length; ++i) {
            String line = textLines[i];
            // Each line ends at the right edge of the inner width; a line wider than that starts
            // left of the margin.
            int x = contentWidth - this.font.stringWidth(line);
            g.drawString(textLines[i], pad + x, currentY, 0);
            currentY += lineHeight;
        }

    }

    private void drawCenter(Graphics g, String[] textLines, int pad, int yPos, int contentWidth) {
        int lineHeight = this.font.getHeight();
        int currentY = yPos;

        for(int i = 0; i < this.lines.length; ++i) {
            String line = textLines[i];
            // Half of the unused width goes on the left of each line, rounded toward zero.
            int x = (contentWidth - this.font.stringWidth(line)) / 2;
            g.drawString(textLines[i], pad + x, currentY, 0);
            currentY += lineHeight;
        }

    }
}
