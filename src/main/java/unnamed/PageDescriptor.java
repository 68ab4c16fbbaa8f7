package unnamed;

/**
 * What identifies the page a PageViewer shows: the id it was opened with (the "?id=" value of its
 * url), matched by BrowserCommandHandler when it pops the history back to that page.
 */
public final class PageDescriptor {
	private final String id;

	public PageDescriptor(String id) {
		this.id = id;
	}

	public final String getId() {
		return this.id;
	}
}
