/*
 * Declares six void callbacks for repaints, row bounds, busy state, model changes and UI-thread
 * tasks.
 */
package unnamed;

/**
 * Callback interface for view updates.
 */
public interface ViewListener {

	void invalidateRect(int x, int y, int width, int height);

	void requestRepaint();

	void setRowBounds(Object item, int x, int y, int width, int clipY);

	void setBusy(boolean busy);

	void setModel(Object model);

	void runOnUiThread(Runnable task);
}
