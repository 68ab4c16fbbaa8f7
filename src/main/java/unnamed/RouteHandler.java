/*
 * Contract for objects that take a routed command with data and a controller, and that handle a
 * URL request for a page and menu.
 */
package unnamed;

public interface RouteHandler {
	void handle(final String action, final Object data, final PlaybackController view);
	
	void handleRequest(final String url, final PageViewer page, final MenuBase menu);
}
