package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Element of the DisplayManager popup queue (message form, progress box). setBounds places it,
 * either at the given corner or centred on the screen; the box inside its border is kept in
 * padding, minWidth, minHeight and flags (x, y, width and height). display is the popup menu of
 * its commands, and context the view that repaints it.
 */
public abstract class PopupComponent implements SoftKeyOwner {
	/** Screen size shared by every popup, set by DisplayManager.setScreenSize. */
	public static int screenWidth;
	public static int screenHeight;

	public int x, y, width, height;
	public int padding, minWidth, minHeight, flags;
	/** Subclass value; a message form keeps its display time here. */
	public int state;
	public PopupMenu display;
	public ViewManager context;

	/** The view also repaints the command menu. */
	public final void setContext(ViewManager context) {
		this.context = context;
		if (display != null) {
			display.host = context;
		}
	}

	/** The handler receives the command chosen in the menu (its action and data). */
	public final void setHandler(Attributes handler) {
		if (display != null) {
			display.selectionListener = handler;
		}
	}

	/** Adds a command (label and action url) to the given column of the menu. */
	public final void onProgress(String label, String action, int column) {
		display.addItem(label, action, column);
	}

	/** True while no command menu of the popup is open, so the popup itself may be closed. */
	public final boolean isIdle() {
		return display == null || display.isEmpty();
	}

	/** Milliseconds the popup stays up before it is dismissed; 0 keeps it up. */
	public abstract int getContentHeight();

	/** Stops whatever the popup runs; called before it is taken off the screen. */
	public abstract void update();

	public abstract void setBounds(int x, int y, boolean centerX, boolean centerY);

	public abstract void paint(Graphics g);

	public abstract void setFocused(boolean focused);

	/** -1 asks the manager to remove the popup. */
	public abstract int handleComponentEvent(TouchState event);

	public abstract void setActive2(boolean active);
}
