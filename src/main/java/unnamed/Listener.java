package unnamed;

/**
 * Minimal observer interface for text, item and index changes.
 */
public interface Listener {

	/**
	 * Invoked when the observer receives a textual state change.
	 *
	 * @param text latest textual value
	 */
	void textChanged(String text);

	/**
	 * Invoked when item metadata is refreshed for a position.
	 *
	 * @param index index that changed
	 * @param values metadata for that item
	 */
	void itemChanged(int index, StringPairList values);

	/**
	 * Invoked when the current index changes.
	 *
	 * @param index new index
	 */
	void indexChanged(int index);
}
