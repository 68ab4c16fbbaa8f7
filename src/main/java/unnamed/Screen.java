/*
 * Declares what a screen component offers on top of ScreenView and Listenable: key handling with a
 * separate acceptance check, painting of itself and of single items, selection, cursor placement,
 * styling, visibility, focus and editing flags, and access to its model, items and title.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Screen extends ScreenView, Listenable {
	void refresh();

	void setChangeListener(ViewListener listener);

	boolean onKey(int keyCode, int keyMask);

	boolean isKeyAccepted(int keyCode, int keyMask);

	void paint(Graphics graphics);

	void setCursor(int x, int y, boolean enabled);

	boolean isSelectable(int index);

	void select(int index);

	void setStyle(Style style);

	Style getStyle();

	void setIndex(int index);

	void setBorder(Border border);

	void paintItem(Graphics graphics, Object item);

	void setVisible(boolean visible);

	boolean isVisible();

	void setFocused(boolean focused);

	void setTheme(Theme theme);

	Model getModel();

	void setWrapping(boolean wrapping);

	void setEditable(boolean editable);

	Vector getItems();

	void setMultiSelect(boolean multiSelect);

	boolean hasItems();

	boolean isEditable();

	String getTitle();
}
