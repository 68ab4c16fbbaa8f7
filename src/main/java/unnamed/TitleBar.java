/*
 * Header bar that is laid out for a width and then painted. Theme.getInstance().enabled chooses
 * the mode in both steps: when set, only the subtitle is wrapped in a LabelItem and centered; when
 * clear, a filled bar shows a centered title, item lines and an optional row of arrows with
 * labels. layoutWithWidth must run before getHeight or paint, since it sets width and height and
 * loads the fonts and images paint uses, and the flag must not change between the two calls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleBar {

    private int width;

    private int height;

    private Image leftArrow;

    private Image rightArrow;

    private Font titleFont;

    private Font itemFont;

    private Font arrowFont;

    public String title;

    /**
     * Lines drawn under the title, each centered or truncated to the width.
     */
    private Vector items;

    public String leftLabel;

    public String rightLabel;

    /**
     * Picks the fill color, the arrow image set (1, 2 or any other value) and whether a top line
     * is drawn (above 1).
     */
    private int alignment;

    /**
     * Fill color of the bar, taken from Theme.getTextColor(alignment) during layout.
     */
    private int backgroundColor;

    public String subtitle;

    private LabelItem contentView;

    private int contentWidth;

    /**
     * Only when true does layout load arrow images and reserve a row for them.
     */
    public boolean hasArrows;

    public TitleBar() {
        leftArrow = null;
        rightArrow = null;
        titleFont = null;
        itemFont = null;
        arrowFont = null;
        title = null;
        items = null;
        leftLabel = null;
        rightLabel = null;
        alignment = 1;
        backgroundColor = 0xffffff;
        subtitle = null;
        contentView = null;
        contentWidth = 0;
        hasArrows = false;
    }

    public final void setAlignment(int i) {
        alignment = i;
    }

    /**
     * In themed mode the subtitle width is clipped to the bar, e.g. text 200 pixels wide on a
     * 176-pixel bar gives 176, and height is the laid-out LabelItem's index plus 2; without a
     * subtitle height is 1.
     */
    public final void layoutWithWidth(int i) {
        if (!Theme.getInstance().enabled) {
            layout(i);
            return;
        }
        width = i;
        if (subtitle != null) {
            contentWidth = Utils.measureText(UiTheme.getInstance().getFont(1, true), subtitle);
            if (contentWidth > width) {
                contentWidth = width;
            }
            contentView = new LabelItem();
            contentView.setText(subtitle, 0);
            contentView.process(contentWidth, -1, null);
            height = ((ItemBase) (contentView)).index + 2;
        } else {
            height = 1;
        }
    }

    /**
     * Height starts at 1; a title adds its font height plus 2, each item its font height plus 1,
     * and arrows the taller of image and font plus 2, so a 16-pixel title and two 14-pixel items
     * give 1 + 18 + 30 = 49.
     */
    private void layout(int i) {
        width = i;
        height = 1;
        try {
            backgroundColor = Theme.getTextColor(alignment);
            if (title != null) {
                titleFont = UiTheme.getInstance().getFont(2, true);
                height += titleFont.getHeight() + 2;
            }
            if (items != null) {
                itemFont = UiTheme.getInstance().getFont(1, true);
                height += items.size() * (itemFont.getHeight() + 1);
            }
            // Without arrows the images are not loaded and no arrow row is reserved.
            if (!hasArrows) {
                return;
            }
            arrowFont = UiTheme.getInstance().getFont(1, true);
            if (alignment == 1) {
                leftArrow = Image.createImage("/leftarrow1.png");
                rightArrow = Image.createImage("/rightarrow1.png");
            } else if (alignment == 2) {
                leftArrow = Image.createImage("/leftarrow2.png");
                rightArrow = Image.createImage("/rightarrow2.png");
            } else {
                leftArrow = Image.createImage("/leftarrow3.png");
                rightArrow = Image.createImage("/rightarrow3.png");
            }
            if (leftArrow.getHeight() <= arrowFont.getHeight()) {
                height += arrowFont.getHeight() + 2;
            } else {
                height += leftArrow.getHeight() + 2;
            }
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append(">>>>Exception!!!!").append(exception.toString()).toString());
        }
    }

    public final int getHeight() {
        return height;
    }

    public final void paint(Graphics g) {
        if (!Theme.getInstance().enabled) {
            paintTitleBar(g);
        } else if (contentView != null) {
            // The shift binds after the subtraction, so this centers the label: 176 minus 120 is
            // 56, giving x 28.
            contentView.paint(g, width - contentWidth >> 1, 2, 0, false);
        }
    }

    private void paintTitleBar(Graphics g) {
        // Running y position; a top line for alignment above 1 pushes everything down one more
        // pixel.
        int i = 0;
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
        if (alignment > 1) {
            g.setColor(Theme.getPaletteColor(1));
            g.drawLine(0, 0, width, 0);
            i++;
        }
        i++;
        if (title != null && titleFont != null) {
            g.setColor(Theme.getPaletteColor(7));
            g.setFont(titleFont);
            if (titleFont.stringWidth(title) > width) {
                // Anchor 20 is TOP | LEFT; text wider than the bar is truncated starting at x 1
                // instead of centered.
                Theme.drawTruncated(g, title, 1, i, 20, width);
            } else {
                g.drawString(title, (width - titleFont.stringWidth(title)) / 2, i, Graphics.TOP | Graphics.LEFT);
            }
            i += titleFont.getHeight() + 1;
        }
        if (items != null) {
            g.setColor(Theme.getPaletteColor(7));
            g.setFont(itemFont);
            for (int j = 0; j < items.size(); j++) {
                String s = (String) items.elementAt(j);
                if (itemFont.stringWidth(s) > width) {
                    Theme.drawTruncated(g, s, 1, i, 20, width);
                } else {
                    g.drawString(s, (width - itemFont.stringWidth(s)) / 2, i, Graphics.TOP | Graphics.LEFT);
                }
                i += itemFont.getHeight() + 1;
            }

        }
        // The arrow row is drawn only when both labels, both images and the font are present.
        if (leftLabel != null && rightLabel != null && leftArrow != null && rightArrow != null && arrowFont != null) {
            g.setColor(Theme.getPaletteColor(8));
            g.setFont(arrowFont);
            int k = 0;
            int l = 0;
            // The shorter of image and text is shifted down by half the difference, e.g. a
            // 14-pixel font and 10-pixel arrow move the arrow down 2.
            if (arrowFont.getHeight() > leftArrow.getHeight()) {
                k = (arrowFont.getHeight() - leftArrow.getHeight()) / 2;
            } else {
                l = (leftArrow.getHeight() - arrowFont.getHeight()) / 2;
            }
            g.drawImage(leftArrow, 1, i + k, Graphics.TOP | Graphics.LEFT);
            // Labels sit 4 pixels inside their arrows; the right one is anchored by its right
            // edge.
            g.drawString(leftLabel, leftArrow.getWidth() + 4, i + l, Graphics.TOP | Graphics.LEFT);
            g.drawImage(rightArrow, width - 1, i + k, Graphics.TOP | Graphics.RIGHT);
            g.drawString(rightLabel, width - (rightArrow.getWidth() + 4), i + l, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public final String getTitle() {
        return title;
    }
}
