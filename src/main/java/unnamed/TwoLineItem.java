/*
 * Lays out and paints a list row with an optional title, a primary and a secondary text line, a
 * left thumbnail and a right icon. Images come from ImageRequest objects built by the setters.
 * setIcon, the callback, puts each image in its slot and drops the finished request, and
 * synchronized methods keep the setters and the callback from clashing. arrange computes the
 * height, offsets and maxTextWidth that paintContent and onFocusGained read, so it must run before
 * either. onFocusGained lays out text with listener and registers the row, and onFocusLost
 * unregisters it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TwoLineItem extends ListItem2 implements ImageCallback {

	/**
	 * textWidth and textHeight are the thumbnail box. The setters fill them, and arrange caps the
	 * width at position - 8.
	 */
	public int textWidth = 0;
	public int textHeight = 0;
	private LayoutContext listener;
	public String title = null;
	public ImageRequest titleLayout = null;
	private ImageRequest valueLayout = null;
	private ImageRequest subLayout = null;
	private ImageRequest extraLayout = null;
	private boolean hasImage = false;
	private int maxTextWidth = 0;
	public boolean enabled2 = false;
	/**
	 * When above zero, this is the width of a right-hand column that holds the secondary text on
	 * the primary line, set by alignValueColumns.
	 */
	public int indent;
	private int valueOffset;
	private Image icon3;
	private Image selectedIcon3;
	private int topOffset;

	public final synchronized void prepare() {
		this.disposeLayouts();
	}

	/**
	 * Unloads only the title and value requests; the sub and extra requests stay as they are.
	 */
	public final synchronized void disposeLayouts() {
		if (this.titleLayout != null) {
			this.titleLayout.unload();
		}

		if (this.valueLayout != null) {
			this.valueLayout.unload();
		}

	}

	/**
	 * Passing false does nothing; passing true loads every pending request.
	 */
	public final void setEnabled(boolean enabled) {
		if (enabled) {
			synchronized (this) {
				if (this.valueLayout != null) {
					this.valueLayout.load();
				}

				if (this.titleLayout != null) {
					this.titleLayout.load();
				}

				if (this.subLayout != null) {
					this.subLayout.load();
				}

				if (this.extraLayout != null) {
					this.extraLayout.load();
				}

			}
		}
	}

	/**
	 * A non-null text shows placeholder image 110 until the request completes. The box size comes
	 * from the request, and the request loads at once only when cache is set and the text is a
	 * local URL.
	 */
	public final synchronized void setText(String tcgdToEncode, int w, int loops, boolean cache) {
		if (tcgdToEncode == null) {
			this.selectedIcon = null;
			this.titleLayout = null;
		} else {
			this.selectedIcon = ImageCache.loadImage(110);
			this.titleLayout = ImageRequest.create(tcgdToEncode, w, loops, this);
			this.textWidth = this.titleLayout.width;
			this.textHeight = this.titleLayout.height;
			if (cache && TextUtils.isLocalUrl(tcgdToEncode)) {
				this.titleLayout.load();
			}
		}

	}

	/**
	 * Unlike setText, this takes the box size from w and h rather than from the request.
	 */
	public final synchronized void setContent(MediaNode mediaItem, int w, int h) {
		this.textWidth = w;
		this.textHeight = h;
		if (mediaItem == null) {
			this.selectedIcon = null;
			this.titleLayout = null;
		} else {
			this.selectedIcon = ImageCache.loadImage(110);
			this.titleLayout = ImageRequest.create(mediaItem, this.textWidth, this.textHeight, this);
		}

	}

	/**
	 * Shows a cached image directly, with no request, so no later setIcon call will replace it.
	 */
	public final synchronized void setStyle(int style) {
		this.textWidth = UiTheme.getInstance().sizeIndex;
		this.textHeight = ImageCache.imageHeight(style);
		this.selectedIcon = ImageCache.loadImage(style);
		this.titleLayout = null;
	}

	/**
	 * A null text clears both right images and their requests. With no selectedText, setIcon
	 * copies the sub image into selectedIcon3 whenever extraLayout is null.
	 */
	public final synchronized void setSubText(String text, String selectedText, int w, int loops, boolean cache) {
		if (text == null) {
			this.icon3 = null;
			this.subLayout = null;
			this.selectedIcon3 = null;
			this.extraLayout = null;
		} else {
			this.subLayout = ImageRequest.create(text, w, loops, this);
			if (cache && TextUtils.isLocalUrl(text)) {
				this.subLayout.load();
			}

			if (selectedText != null) {
				this.extraLayout = ImageRequest.create(selectedText, w, loops, this);
				if (cache && TextUtils.isLocalUrl(selectedText)) {
					this.extraLayout.load();
				}
			}

		}
	}

	/**
	 * hasImage makes paintContent show icon instead of selectedIcon while the row is selected.
	 */
	public final synchronized void setValueText(String text, int w, int loops, boolean cache) {
		if (text == null) {
			this.hasImage = false;
			this.icon = null;
			this.valueLayout = null;
		} else {
			this.hasImage = true;
			this.icon = ImageCache.loadImage(110);
			this.valueLayout = ImageRequest.create(text, w, loops, this);
			this.textWidth = this.valueLayout.width;
			this.textHeight = this.valueLayout.height;
			if (cache && TextUtils.isLocalUrl(text)) {
				this.valueLayout.load();
			}
		}

	}

	public final synchronized void setValueStyle(int style) {
		this.textWidth = UiTheme.getInstance().sizeIndex;
		this.textHeight = ImageCache.imageHeight(style);
		this.hasImage = true;
		this.icon = ImageCache.loadImage(style);
		this.valueLayout = null;
	}

	public final void arrange(int width, int _size, LayoutContext listener) {
		UiTheme ctx;
		ctx = UiTheme.getInstance();
		this.listener = listener;
		int num_lines;
		num_lines = 0;
		int total_h;
		total_h = 0;
		// The secondary line adds height only when indent is not above zero, because with an
		// indent it shares the primary line.
		if (this.primaryText != null) {
			total_h += ctx.getFontHeight(1, true);
			total_h += 4;
			++num_lines;
		}

		if (this.secondaryText != null && this.indent <= 0) {
			total_h += ctx.getFontHeight(0, true);
			total_h += 4;
			++num_lines;
		}

		int content_h;
		// Example: textHeight 40 with one text line of a 16-pixel font gives total_h = 20 and
		// content_h = 44, so label_text_h = 44 and valueOffset = (44 - 20) >> 1 = 12. With two
		// lines, all the slack goes above the text.
		if (this.primaryText == null && this.secondaryText == null && this.title == null) {
			content_h = this.textHeight + 8;
		} else {
			content_h = this.textHeight + 4;
		}

		int total_h0;
		// A pending subLayout's height reserves room before its image arrives.
		if (this.icon3 != null) {
			total_h0 = Math.max(content_h, this.icon3.getHeight() + 4);
		} else if (this.subLayout != null) {
			total_h0 = Math.max(content_h, this.subLayout.height + 4);
		} else {
			total_h0 = content_h;
		}

		int label_text_h;
		label_text_h = Math.max(total_h, total_h0);
		if (num_lines == 2) {
			this.valueOffset = label_text_h - total_h;
		} else {
			this.valueOffset = label_text_h - total_h >> 1;
		}

		if (this.title != null) {
			label_text_h += ctx.getFontHeight(1, true);
			label_text_h += 3;
		}

		this.textWidth = Math.min(this.textWidth, this.position - 8);
		int label_text_w;
		if (this.selectedIcon == null) {
			label_text_w = 4;
		} else {
			label_text_w = 2;
		}

		// Example: position 240, textWidth 40 and a selectedIcon give 240 - 40 - 6 - 2 - 4 = 188
		// for text.
		this.maxTextWidth = this.position - this.textWidth - 6 - label_text_w - 4;
		this.height = identity(label_text_h);
		this.topOffset = this.height - label_text_h >> 1;
	}

	/**
	 * w is used as the row's vertical extent for centring the right image.
	 */
	public final void paintContent(Graphics g, int x, int y, int w, boolean isSelected) {
		int x_text;
		x_text = 4;
		int y_text = this.topOffset;
		// text colour
		if (!this.enabled2 && (this.locked || this.name == null)) {
			g.setColor(UiTheme.getColor(20));
		} else {
			if (isSelected) {
				g.setColor(UiTheme.getColor(9));
			} else {
				g.setColor(UiTheme.getColor(10));
			}
		}

		int thumbWidth = 0;
		Image thumb = null;
		if (isSelected && this.hasImage) {
			thumb = this.icon;
		} else {
			thumb = this.selectedIcon;
		}

		UiTheme ctx;
		ctx = UiTheme.getInstance();
		int right_w;
		right_w = 0;
		Image right_img;
		if (isSelected) {
			right_img = this.selectedIcon3;
		} else {
			right_img = this.icon3;
		}

		// The right image is drawn flush with the right edge, and its width is taken off every
		// text width below.
		if (right_img != null) {
			int right_img_w = right_img.getWidth();
			g.drawImage(right_img, this.position - right_img_w - 4, y + (w >> 1), Graphics.VCENTER | Graphics.LEFT);
			right_w = right_img_w;
		}

		// Centres the thumbnail vertically. With a title it is centred in the space below the
		// title line instead.
		int y_field = (this.height - this.textHeight >> 1) - 1;
		if (this.title != null) {
			Font title_font = ctx.getFont(1, true);
			this.listener.drawText(g, x + 4, y + y_text, this.position - 8 - right_w, title_font, this.title, this);
			y_text += title_font.getHeight() + 2;
			y_field = y_text + (this.height - y_text - this.textHeight - 2 >> 1);
		}

		// A row with neither text line centres its thumbnail horizontally.
		if (this.secondaryText == null) {
			if (this.primaryText == null) {
				x_text = this.position - this.textWidth >> 1;
			} else if (thumb != null) {
				x_text = 2;
			}
		}

		x += x_text;
		int line_y = y + y_text;
		if (thumb != null) {
			g.drawImage(thumb, x + (this.textWidth - thumb.getWidth()) / 2, y + y_field + (this.textHeight - thumb.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			thumbWidth = this.textWidth + 6;
		}

		// Before arrange sets listener, only the thumbnail and right image are drawn.
		if (this.listener == null) {
			return;
		}

		boolean isSelectable;
		isSelectable = this.isSelectable();
		x += thumbWidth;
		line_y += this.valueOffset;
		if (this.primaryText != null) {
			int avail_w = this.maxTextWidth;
			if (this.indent > 0) {
				avail_w -= this.indent + 6;
			}

			boolean boldSecondary;
			boldSecondary = this.isSelectable();
			if (this.title != null) {
				boldSecondary = false;
			}

			Font boldPrimary;
			// The primary font is bold only for a selectable row without a title.
			boldPrimary = ctx.getFont(1, boldSecondary);
			// Selectable rows draw through listener.drawText, while the rest draw truncated text
			// directly.
			if (isSelectable) {
				this.listener.drawText(g, x, line_y, avail_w - right_w, boldPrimary, this.primaryText, this);
			} else {
				g.setFont(boldPrimary);
				UiTheme.drawTruncatedText(g, this.primaryText, x, line_y, 20, avail_w - right_w);
			}

			if (this.indent == 0) {
				line_y += boldPrimary.getHeight() + 2;
			}
		}

		if (this.secondaryText != null) {
			Font normalSecondary;
			if (isSelected) {
				g.setColor(UiTheme.getColor(23));
			} else {
				g.setColor(UiTheme.getColor(22));
			}

			int value_w = this.maxTextWidth;
			// With an indent, the secondary text moves to a column at the right edge, indent + 6
			// from it, on the same line as the primary text.
			if (this.indent > 0) {
				value_w = this.indent;
				x = this.position - (value_w + 6);
			}

			normalSecondary = ctx.getFont(1, false);
			if (isSelectable) {
				this.listener.drawText(g, x, line_y, value_w - right_w, normalSecondary, this.secondaryText, this);
			} else {
				g.setFont(normalSecondary);
				UiTheme.drawTruncatedText(g, this.secondaryText, x, line_y, 20, value_w - right_w);
			}

		}
	}

	/**
	 * A task in state 3 is reset to 0 and kept so it can load again; otherwise the request is
	 * dropped once its image is stored. A task that matches no slot throws.
	 */
	public final synchronized void setIcon(ImageRequest task, Image icon) {
		boolean reloading;
		reloading = task.state == 3;
		if (reloading) {
			task.state = 0;
		}

		if (task == this.titleLayout) {
			this.selectedIcon = icon;
			if (!reloading) {
				this.titleLayout = null;
			}
		} else if (task == this.valueLayout) {
			this.icon = icon;
			if (!reloading) {
				this.valueLayout = null;
			}
		} else if (task == this.subLayout) {
			this.icon3 = icon;
			if (this.extraLayout == null) {
				this.selectedIcon3 = icon;
			}

			if (!reloading) {
				this.subLayout = null;
			}
		} else {
			if (task != this.extraLayout) {
				throw new IllegalArgumentException();
			}

			this.selectedIcon3 = icon;
			if (!reloading) {
				this.extraLayout = null;
			}
		}

		if (this.parent != null) {
			this.parent.requestRepaint();
		}
	}

	/**
	 * Lays out text at the same widths paintContent uses, reserving selectedIcon3's width because
	 * focused rows draw that image, and then registers with listener.
	 */
	public final void onFocusGained() {
		if (this.listener == null) {
			return;
		}

		UiTheme ctx;
		ctx = UiTheme.getInstance();
		Font font = ctx.getFont(1, true);
		int icon_w = 0;
		if (this.selectedIcon3 != null) {
			icon_w = this.selectedIcon3.getWidth();
		}

		this.listener.layoutText(this.title, this, font, this.position - 8 - icon_w);
		int primary_w = this.maxTextWidth;
		int value_w = this.maxTextWidth;
		if (this.indent > 0) {
			primary_w -= this.indent + 6;
			value_w = this.indent;
		}

		this.listener.layoutText(this.primaryText, this, ctx.getFont(1, this.title == null), primary_w - icon_w);
		this.listener.layoutText(this.secondaryText, this, ctx.getFont(1, false), value_w - icon_w);
		this.listener.register(this);
	}

	public final void onFocusLost() {
		if (this.listener != null) {
			this.listener.unregister(this);
		}
	}

	/**
	 * Example: title "big band" and filter "band" match, because " band" is found at index 3.
	 */
	public boolean matchesFilter(String filter) {
		if (super.matchesFilter(filter)) {
			return true;
		}

		if (this.title == null) {
			return false;
		} else {
			String lower_title = this.title.toLowerCase();
			return lower_title.indexOf(filter) == 0 || lower_title.indexOf(" " + filter) > 0;
		}
	}

	/**
	 * Returns menu item 2 only for selectable rows, and null otherwise.
	 */
	public final MenuItem getImage() {
		MenuItem item = null;
		if (this.isSelectable()) {
			item = Localization.getMenuItem(2);
		}

		return item;
	}

	public final void setHighlighted(boolean highlighted) {
		super.setHighlighted(highlighted);
		if (!highlighted) {
			this.disposeLayouts();
		}
	}

	/**
	 * Two passes: the first finds the widest index-1 string in the given font, and the second
	 * gives every row that width as indent so all value columns line up. If the widest width is
	 * zero, indent stays at zero and the two-line layout remains.
	 */
	public static void alignValueColumns(Vector rows, boolean bold) {
		int max_width;
		int row_count;
		int i;
		max_width = 0;
		row_count = rows.size();
		Font label;
		label = UiTheme.getInstance().getFont(1, bold);

		int text_width;
		for(i = 0; i < row_count; ++i) {
			TwoLineItem row;
			row = (TwoLineItem)rows.elementAt(i);
			text_width = label.stringWidth(row.getStringAt(1));
			if (text_width > max_width) {
				max_width = text_width;
			}
		}

		for(i = 0; i < row_count; ++i) {
			TwoLineItem row;
			row = (TwoLineItem)rows.elementAt(i);
			row.indent = max_width;
		}

	}

	public final String getContent() {
		return null;
	}

	/**
	 * A null pressedIcon uses the same image for both states. The row is then laid out again so
	 * the text widths allow for the new icon.
	 */
	public final void setIconImages(Image icon, Image pressedIcon) {
		this.icon3 = icon;
		if (pressedIcon != null) {
			this.selectedIcon3 = pressedIcon;
		} else {
			this.selectedIcon3 = icon;
		}

		this.onFocusGained();
	}

}
