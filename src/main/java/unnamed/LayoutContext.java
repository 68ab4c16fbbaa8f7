package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text layout and draw cache of the list canvas. Rows lay out their texts here with the width they
 * get. A text wider than its width scrolls sideways (after a short pause, then around again),
 * and drawText draws it at the current offset; a text that fits, or was never laid out, is drawn
 * with "..." at the end. A background thread runs only while some text scrolls, and repaints the
 * area where each scrolling text was last drawn.
 */
public final class LayoutContext implements Runnable {

	/** Milliseconds between two scroll steps. */
	private static final int INTERVAL = 100;

	/** Pixels moved per step. */
	private static final int STEP = 2;

	/** Steps to wait at the start of the text. */
	private static final int PAUSE = 10;

	/** Gap between the end of the text and its repeat. */
	private static final int GAP = 20;

	private final Canvas canvas;

	private final Vector entries = new Vector();

	private Thread thread;

	private boolean released;

	public LayoutContext(Canvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Lays out the text of an owner for the given width. A null text is ignored. Laying out the same
	 * text of the same owner again replaces the old entry.
	 */
	public final void layoutText(String text, Object owner, Font font, int width) {
		if (text == null) {
			return;
		}

		synchronized(this) {
			this.remove(text, owner);
			int textWidth = font.stringWidth(text);
			if (textWidth <= width) {
				return;
			}

			Entry entry = new Entry();
			entry.text = text;
			entry.owner = owner;
			entry.width = width;
			entry.textWidth = textWidth;
			entry.pause = PAUSE;
			this.entries.addElement(entry);
			this.startThread();
		}
	}

	/**
	 * Starts the texts of the owner again from their beginning, e.g. when the row gains focus.
	 */
	public final synchronized void register(Object owner) {
		for(int i = 0; i < this.entries.size(); ++i) {
			Entry entry = (Entry)this.entries.elementAt(i);
			if (entry.owner == owner) {
				entry.offset = 0;
				entry.pause = PAUSE;
			}
		}

		if (!this.entries.isEmpty()) {
			this.startThread();
		}
	}

	/** Drops every text of the owner, e.g. when the row loses focus. */
	public final synchronized void unregister(Object owner) {
		for(int i = this.entries.size() - 1; i >= 0; --i) {
			Entry entry = (Entry)this.entries.elementAt(i);
			if (entry.owner == owner) {
				this.entries.removeElementAt(i);
			}
		}
	}

	/** Drops one text of the owner. */
	public final synchronized void remove(String text, Object owner) {
		Entry entry = this.find(text, owner);
		if (entry != null) {
			this.entries.removeElement(entry);
		}
	}

	/**
	 * Draws the text in the box x, y, w: at its scroll offset when it was laid out as too wide,
	 * otherwise shortened with "..." where it does not fit. The colour is the caller's.
	 */
	public final void drawText(Graphics g, int x, int y, int w, Font font, String text, Object owner) {
		if (text == null) {
			return;
		}

		int offset = -1;
		int textWidth = 0;
		synchronized(this) {
			Entry entry = this.find(text, owner);
			if (entry != null) {
				offset = entry.offset;
				textWidth = entry.textWidth;
				entry.x = g.getTranslateX() + x;
				entry.y = g.getTranslateY() + y;
				entry.height = font.getHeight();
				entry.drawn = true;
			}
		}

		if (offset < 0) {
			TextDrawer.drawText(text, x, y, w, g, font, 0, 3);
			return;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, w, font.getHeight());
		g.setFont(font);
		g.drawString(text, x - offset, y, Graphics.TOP | Graphics.LEFT);
		// The start of the text follows its end around.
		if (textWidth + GAP - offset < w) {
			g.drawString(text, x - offset + textWidth + GAP, y, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** Drops every text and stops the thread for good. */
	public final synchronized void release() {
		this.released = true;
		this.entries.removeAllElements();
		this.notifyAll();
	}

	public final void run() {
		while(true) {
			synchronized(this) {
				if (this.released || this.entries.isEmpty()) {
					this.thread = null;
					return;
				}

				for(int i = 0; i < this.entries.size(); ++i) {
					Entry entry = (Entry)this.entries.elementAt(i);
					if (entry.pause > 0) {
						--entry.pause;
						continue;
					}

					entry.offset += STEP;
					if (entry.offset >= entry.textWidth + GAP) {
						entry.offset = 0;
						entry.pause = PAUSE;
					}

					if (entry.drawn) {
						this.canvas.repaint(entry.x, entry.y, entry.width, entry.height);
					}
				}

				try {
					this.wait(INTERVAL);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private void startThread() {
		if (this.thread == null && !this.released) {
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	private Entry find(String text, Object owner) {
		for(int i = 0; i < this.entries.size(); ++i) {
			Entry entry = (Entry)this.entries.elementAt(i);
			if (entry.owner == owner && entry.text.equals(text)) {
				return entry;
			}
		}

		return null;
	}

	/** One text of one owner that is too wide for its box. */
	private static final class Entry {
		String text;
		Object owner;
		int width;
		int textWidth;
		int offset;
		int pause;
		boolean drawn;
		int x;
		int y;
		int height;
	}
}
