/*
 * Supplies a list item with no content: it has zero height, draws nothing, ignores keys and
 * touches, and returns null for its value and texts. Only two fields hold state: focusable decides
 * isSelectable, and setFocused copies its argument into visible. matchesFilter accepts every
 * filter, and getImage returns the menu item Localization gives for 11.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Component without content; most calls do nothing.
 */
public final class EmptyComponent implements ListItem {
	public boolean visible;
	public boolean focusable;

	public final boolean handleEvent(int m, int j){
		return false;
	}

	public final boolean handleTouch(int a, int b){
		return false;
	}

	public final void prepare(){
	}

	public final Object getValue(){
		return null;
	}

	public final int getHeight(){
		return 0;
	}

	public final String getStringAt(int posn){
		return null;
	}

	public final String getName(){
		return null;
	}

	public final boolean isSelectable(){
		return focusable;
	}

	public final void paint(Graphics g, int x, int y, int t, boolean flag){
	}

	public final void setWidth(int w){
	}

	public final void setListener(ViewListener listener){
	}

	public final void addLabelKey(String key, int value){
	}

	public final void layout(int i, int tyW, LayoutContext fontHandle){
	}

	public final void setHighlighted(boolean flag){
	}

	public final void setEnabled(boolean flag){
	}

	/**
	 * visible is written only here; nothing in this class reads it back.
	 */
	public final void setFocused(boolean focus){
		visible = focus;
	}

	public final boolean matchesFilter(String f){
		return true;
	}

	public final int measure(MotionTracker resp){
		return 0;
	}

	public final MenuItem getImage(){
		MenuItem i = null;
		i = Localization.getMenuItem(11);
		return i;
	}

	public final String getDescription(){
		return null;
	}

	public final String getLabel(){
		return null;
	}

	public final String getText() {
		return null;
	}
}
