package unnamed;

/**
 * broadcast calls handle with a null PlaybackController.
 */
public interface RouteHandler {
	void handle(final String p0, final Object p1, final PlaybackController p2);
	
	void handleRequest(final String p0, final PageViewer p1, final MenuBase p2);
}
