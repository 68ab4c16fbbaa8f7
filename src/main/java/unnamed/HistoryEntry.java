/*
 * Holds a history step: the URL, the caption as page id and the selected index; the URL-only form
 * has no id and index 0.
 */
package unnamed;

public final class HistoryEntry {
    public final String url;
    public final String pageId;
    public final int scrollY;

    public HistoryEntry(FilterContainer filter) {
        url = filter.url;
        pageId = filter.caption;
        scrollY = filter.getSelectedIndex();
    }

    public HistoryEntry(String url) {
        this.url = url;
        pageId = null;
        scrollY = 0;
    }
}
