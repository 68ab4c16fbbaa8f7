/*
 * Base for routers that pass a string command to one of several handlers and send any handler
 * exception to a shared error handler. routeByPrefix sends the command to the first handler whose
 * prefix starts it, passing only the rest of the string. broadcast sends the whole command to
 * every non-null handler. extractParam reads one named parameter from a URL and decodes it.
 * Subclasses supply handle and handleRequest.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public abstract class AbstractRouter implements RouteHandler {
	public BrowserCanvas errorHandler;
	
	public AbstractRouter(final BrowserCanvas errorHandler) {
		this.errorHandler = errorHandler;
	}
	
	public abstract void handle(final String command, final Object data, final PlaybackController controller);
	
	public abstract void handleRequest(final String url, final PageViewer page, final MenuBase menu);
	
	/**
	 * handlers[i] pairs with prefixes[i], and prefixes are tried in array order. A null prefix
	 * ends the search and returns false. If the matching handler throws, the exception goes to
	 * errorHandler and later prefixes are still tried. For example, prefixes {"play:"} with
	 * command "play:42" gives the handler "42".
	 */
	public final boolean routeByPrefix(final String[] prefixes, final RouteHandler[] handlers, final String command, final Object data, final PlaybackController playbackController) {
		boolean handled = false;
		for (int length = prefixes.length, i = 0; i < length; ++i) {
			final String prefix;
			if ((prefix = prefixes[i]) == null) {
				handled = false;
				return handled;
			}
			if (command.startsWith(prefix)) {
				try {
					handlers[i].handle(command.substring(prefix.length()), data, playbackController);
					handled = true;
					return handled;
				}
				catch (Exception ex) {
					this.errorHandler.handleException(ex);
				}
			}
		}
		return handled;
	}
	
	public final void broadcast(final String command, final Object data, final RouteHandler[] handlers) {
		if (command == null || handlers == null) {
			return;
		}
		for (int i = 0; i < handlers.length; ++i) {
			try {
				if (handlers[i] != null) {
                    // Broadcast handlers always receive a null controller.
                    handlers[i].handle(command, data, null);
				}
			}
			catch (ApiFault apiFault) {
				this.errorHandler.handleException(apiFault);
			}
		}
	}
	
	/**
	 * Only the parameter right after the first '&' is examined; with no '&', or '&' at index 0,
	 * the result is null. Tracing "x&id=5%20a&b=1" with name "id": n=1, index=4, charAt(4) is '='
	 * and substring(2,4) is "id", the next '&' is at 10, so "5%20a" is passed to Encoder.decode.
	 */
	public static String extractParam(final String url, final String name) {
		int index = 0;
		int n = 0;
		String value = null;
		if ((n = url.indexOf('&')) <= 0) {
			value = null;
			return value;
		}
		if ((index = 1 + n + name.length()) < url.length() && url.charAt(index) == '=' && url.substring(n + 1, index).equals(name)) {
			if ((n = url.indexOf('&', index + 1)) == -1) {
                n = url.length();
            }
			value = url.substring(index + 1, n);
			try {
				value = Encoder.decode(value, "UTF-8");
			}
			catch (UnsupportedEncodingException ex) {
				// An unsupported encoding makes the result null rather than throwing.
				value = null;
			}
			return value;
		}
		// Reached when the first parameter's name is not the one asked for.
		throw new StatusException(19899);
	}
}
