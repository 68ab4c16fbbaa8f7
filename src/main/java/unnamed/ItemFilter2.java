package unnamed;

/**
 * Decides acceptance of one item in the context of a host controller.
 */
public interface ItemFilter2 {
	public boolean accept(BrowserController host, ItemInfo info);
}
