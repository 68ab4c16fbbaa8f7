/*
 * Abstract screen component whose final helpers pass chosen items, the view model, the navigator
 * store and scroll positions to the MenuBase in container, while subclasses supply measuring,
 * bounds, focus and painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for screen components that pass chosen items, listeners and scrolling on to
 * their MenuBase container.
 */

public abstract class Component implements ScreenView {
	
	public abstract void setParent(LayoutContext parent);
	public abstract byte[] getData();
	public abstract boolean contains(int x, int y);
	public abstract int getState();
	public abstract void setFocused(boolean focused);
	public abstract void setBounds(int x, int y, int w, int h, boolean b, boolean f);
	public abstract void onShow();
	public abstract int measure(MotionTracker tracker);
	public abstract void paint(Graphics g);
	
	public ViewListener handler;
	
	public int x, y, width, height;
	public int marginLeft, marginTop, marginRight, marginBottom;
	public MenuBase container;

	public Component() { }

	public final void onItemChosen(MenuItem item) {
		// Items without a label are dropped instead of being added to the container.
		if (item.label == null) return;
		container.addItem(item);
	}

	public final MenuBase getController() {
		return container;
	}

	/**
	 * This and setListener dereference container without a check, so container must be set first;
	 * only scrollTo tolerates a null container.
	 */
	public final void setModel(ViewListener model) {
		container.view = model;
		// The same model is kept in handler and in the container's view.
		this.handler = model;
	}

	public final void setListener(Store listener) {
		container.navigator = listener;
	}

	public final void scrollTo(int x, int y) {
		if (container != null) container.layout(x, y);
	}
}
