package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Star rating row of a track or album. It shows the rating kept under value 11 of the bound node
 * (1 to 5 stars; 0 and -1 show none). Left and right change it by one star; the new rating is
 * stored on the node and handed to SyncManager, per track or, for an album, per album.
 */
public final class RatingItem extends ListItem2 {
	private static final int STARS = 5;
	private static final int STAR_SIZE = 16;

	public long cachedKey;
	public ContentNode node;
	private boolean album;
	private byte rating;
	private int originX;
	private int originY;

	/** Star size plus a margin of 5 above and below. */
	public static int preferredHeight() {
		return STAR_SIZE + 10;
	}

	/**
	 * Binds the track (album false) or the album (album true, a node with its tracks as children)
	 * whose rating is shown and changed.
	 */
	public final void bindNode(ContentNode node, boolean album) {
		this.node = node;
		this.album = album;
		Byte value = (Byte)node.getValue(11);
		this.rating = value != null ? value.byteValue() : 0;
	}

	public final void setRating(byte rating) {
		this.rating = rating;
		this.repaint();
	}

	public final boolean handleEvent(int keyCode, int action) {
		int newRating = this.rating < 0 ? 0 : this.rating;
		if (TextUtils.isRightKey(action, keyCode)) {
			++newRating;
		} else if (TextUtils.isLeftKey(action, keyCode)) {
			--newRating;
		} else {
			return false;
		}

		if (newRating < 0 || newRating > STARS) {
			return true;
		}

		this.rating = (byte)newRating;
		if (this.node != null) {
			this.node.setValue(11, new Byte(this.rating));
			SyncManager ratingSync = (SyncManager)ObjectCache.get(8);
			// SyncManager keeps an album rating under the album id of its first track, and a track
			// rating under the track id.
			if (this.album) {
				ItemData first = new ItemData();
				first.parentId = ((Integer)((ContentNode)this.node.children.elementAt(0)).getValue(35)).intValue();
				ItemRecord entry = new ItemRecord();
				entry.addItem(first);
				entry.flags = this.rating;
				ratingSync.storeSetting(entry);
			} else {
				ItemData entry = new ItemData();
				entry.id = ((Integer)this.node.getValue(40)).intValue();
				entry.mode = this.rating;
				ratingSync.storeAttribute(entry);
			}
		}

		this.repaint();
		return true;
	}

	public final void arrange(int width, int extra, LayoutContext context) {
		this.height = preferredHeight();
	}

	public final void paintContent(Graphics g, int x, int y, int extra, boolean selected) {
		this.originX = x + g.getTranslateX();
		this.originY = y + g.getTranslateY();
		// The stars are centred in the row, 4 apart.
		int starX = x + (this.position - STARS * (STAR_SIZE + 4) + 4) / 2;
		int starY = y + 5;
		for (int i = 0; i < STARS; ++i) {
			drawStar(g, starX + i * (STAR_SIZE + 4), starY, i < this.rating);
		}
	}

	/** A five-pointed star in a STAR_SIZE box: filled when lit, else only its outline. */
	private static void drawStar(Graphics g, int x, int y, boolean lit) {
		int[] px = new int[10];
		int[] py = new int[10];
		int r = STAR_SIZE / 2;
		int cx = x + r;
		int cy = y + r;
		// Outer and inner points 36 degrees apart, clockwise from the top; inner radius 2/5 of the
		// outer.
		int[] cos = { 0, 588, 951, 951, 588, 0, -588, -951, -951, -588 };
		int[] sin = { -1000, -809, -309, 309, 809, 1000, 809, 309, -309, -809 };
		for (int i = 0; i < 10; ++i) {
			int radius = (i & 1) == 0 ? r : r * 2 / 5;
			px[i] = cx + radius * cos[i] / 1000;
			py[i] = cy + radius * sin[i] / 1000;
		}

		g.setColor(lit ? UiTheme.getColor(22) : UiTheme.getColor(10));
		if (lit) {
			for (int i = 0; i < 10; i += 2) {
				// Each point with the two inner corners beside it, plus the middle pentagon.
				g.fillTriangle(px[i], py[i], px[(i + 1) % 10], py[(i + 1) % 10], px[(i + 9) % 10], py[(i + 9) % 10]);
				g.fillTriangle(cx, cy, px[(i + 1) % 10], py[(i + 1) % 10], px[(i + 9) % 10], py[(i + 9) % 10]);
			}
		} else {
			for (int i = 0; i < 10; ++i) {
				g.drawLine(px[i], py[i], px[(i + 1) % 10], py[(i + 1) % 10]);
			}
		}
	}

	private void repaint() {
		if (this.parent != null) {
			this.parent.setRowBounds(this, this.originX, this.originY, this.position, this.height);
		}
	}

	public final String getContent() {
		return null;
	}

	public final boolean isSelectable() {
		return true;
	}
}
