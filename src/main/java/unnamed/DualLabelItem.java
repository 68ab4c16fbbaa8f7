package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list row of plain text (the primary text), wrapped to the row width and never selectable.
 * textAlignment is the anchor of the lines: Graphics.LEFT, HCENTER or RIGHT. When maxLines is not
 * 0, at most that many lines are shown, the last cut one ending in "...". The row is 2 pixels
 * taller than its lines, which start 1 pixel down.
 */
public final class DualLabelItem extends ListItem2 {
	public Font font = null;
	public TextLayout layout = null;
	public int textAlignment = Graphics.LEFT;
	public int maxLines = 0;

	public DualLabelItem() {
		this.enabled = false;
	}

	public final void arrange(int width, int extra, LayoutContext context) {
		this.position = width;
		this.font = UiTheme.getInstance().getFont(1, true);
		this.layout = new TextLayout();
		this.layout.setFont(this.font);
		this.layout.setText(this.primaryText);
		this.layout.layout(width, true);
		int lines = this.layout.lines.size();
		if (this.maxLines != 0 && lines > this.maxLines) {
			lines = this.maxLines;
		}

		this.height = 2 + lines * this.font.getHeight();
	}

	public final void paintContent(Graphics g, int x, int y, int extra, boolean selected) {
		if (this.primaryText == null || this.layout == null) {
			return;
		}

		g.setColor(selected ? UiTheme.getColor(9) : UiTheme.getColor(10));
		g.setFont(this.font);
		int textX;
		switch (this.textAlignment) {
		case Graphics.RIGHT:
			textX = x + this.position;
			break;
		case Graphics.HCENTER:
			textX = x + this.position / 2;
			break;
		default:
			textX = x;
			break;
		}

		int size = this.layout.lines.size();
		int shown = size;
		if (this.maxLines != 0 && shown > this.maxLines) {
			shown = this.maxLines;
		}

		int lineHeight = this.font.getHeight();
		for (int i = 0; i < shown; ++i) {
			String line = (String)this.layout.lines.elementAt(i);
			if (i == shown - 1 && shown < size) {
				line = line + "...";
			}

			g.drawString(line, textX, y + 1 + i * lineHeight, Graphics.TOP | this.textAlignment);
		}
	}

	public final boolean matchesFilter(String filter) {
		return true;
	}

	public final String getContent() {
		return null;
	}
}
