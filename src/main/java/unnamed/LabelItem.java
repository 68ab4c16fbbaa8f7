/*
 * Draws a label that can span several lines. process must run before paint: it picks the theme
 * font, stores the available width in kind, wraps primaryText into a TextLayout and puts the
 * needed height in index. paint then uses that layout, width and font to draw each line at the
 * chosen alignment.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LabelItem extends ItemBase
{
    // --- Font to draw the text in with correct height

    public Font font = null;

    /** Text wrapped to the item width */
    public TextLayout layout = null;

    public int alignment = Graphics.LEFT;

    public LabelItem()
    {
        this.enabled = false;
    }

    public final void process(int width, int height, LayoutContext ctx)
    {
        this.font = UiTheme.getInstance()
                .getFont(1, true);
        // The width is kept in kind because paint anchors right-aligned and centered text against
        // it.
        this.kind = width;

        if (this.primaryText != null)
        {
            this.layout = new TextLayout();

            this.layout.setFont(this.font);
            this.layout.setText(this.primaryText);
            this.layout.layout(this.kind, true);
        }
        else
        {
            // Without text the layout is cleared, so paint draws nothing and the height falls back
            // to one font line.
            this.layout = null;
        }

        // --- Compute the needed height upon all returns

        if (this.layout == null)
        {
            // one linefeed and spacing

            this.index = 2;
            // An empty label still reserves one line: with a 12-pixel font the height is 2 + 12 =
            // 14.
            this.index += this.font.getHeight();
            return;
        }

        // --- one linefeed and spacing

        this.index = 2;
        this.index += this.layout.getHeight();
    }

    public final void paint(Graphics g, int x, int y, int selectedHeight,
            boolean selected)
    {
        // --- This item could be empty as a blank line

        if (this.primaryText != null)
        {
            // --- Attention: No check for enabled

            if (selected)
            {
                g.setColor(Theme.getPaletteColor(9));
            }
            else
            {
                g.setColor(Theme.getPaletteColor(10));
            }

            g.setFont(this.font);

            // --- Use a pre-wrapped layout instance

            if (this.layout != null)
            {

                Vector lines;
                int size = (lines = this.layout.lines).size();
                int lineHeight = this.font.getHeight();
                // Lines start one pixel below y, and each following line moves down one font
                // height, e.g. offsets 1, 13 and 25 for a 12-pixel font.
                int dy = 1;
                int rx = 0;
                int ry = 0;

                // With x = 10 and kind = 100, LEFT anchors at 10, RIGHT at 110, and HCENTER or any
                // other value at 60. The same alignment is passed in the anchor, so each line is
                // placed relative to that point.
                switch (this.alignment)
                {
                case Graphics.LEFT:
                    rx = x;
                    break;

                case Graphics.RIGHT:
                    rx = x + this.kind;
                    break;

                case Graphics.HCENTER:
                default:
                    rx = x + this.kind / 2;
                    break;
                }

                for (int l = 0; l < size; l++)
                {
                    g
                            .drawString((String) lines.elementAt(l),
                            rx, y + dy, Graphics.TOP
                                    | this.alignment);

                    dy += lineHeight;
                }
            }
        }
    }

    public final boolean matchesQuery(String query)
    {
        return true;
    }

    public final int getCommandPriority(TouchState event)
    {
        return 0;
    }

    public final String getContent()
    {
        return null;
    }
}
