package unnamed;

import java.io.UnsupportedEncodingException;

public abstract class AbstractRouter implements RouteHandler {
	public BrowserCanvas errorHandler;
	
	public AbstractRouter(final BrowserCanvas errorHandler) {
		this.errorHandler = errorHandler;
	}
	
	public abstract void handle(final String p0, final Object p1, final PlaybackController p2);
	
	public abstract void handleRequest(final String p0, final PageViewer p1, final MenuBase p2);
	
	/**
	 * Prefixes and handlers are parallel arrays. The first matching prefix passes the rest of the
	 * string to its handler, and a null prefix ends the search with false. A throwing handler is
	 * reported, and later prefixes are still tried.
	 */
	public final boolean routeByPrefix(final String[] array, final RouteHandler[] array2, final String s, final Object o, final PlaybackController playbackController) {
		boolean b = false;
		for (int length = array.length, i = 0; i < length; ++i) {
			final String s2;
			if ((s2 = array[i]) == null) {
				b = false;
				return b;
			}
			if (s.startsWith(s2)) {
				try {
					array2[i].handle(s.substring(s2.length()), o, playbackController);
					b = true;
					return b;
				}
				catch (Exception ex) {
					this.errorHandler.handleException(ex);
				}
			}
		}
		return b;
	}
	
	/**
	 * Null handlers are skipped. Only ApiFault is caught; any other exception stops the loop.
	 */
	public final void broadcast(final String s, final Object o, final RouteHandler[] array) {
		if (s == null || array == null) {
			return;
		}
		for (int i = 0; i < array.length; ++i) {
			try {
				if (array[i] != null) {
                    array[i].handle(s, o, null);
				}
			}
			catch (ApiFault apiFault) {
				this.errorHandler.handleException(apiFault);
			}
		}
	}
	
	/**
	 * Reads only the parameter right after the first '&': "x&id=5&y=1" with "id" gives "5". No
	 * '&', or '&' at index 0, gives null; any other name throws StatusException.
	 */
	public static String extractParam(final String s, final String s2) {
		int index = 0;
		int n = 0;
		String substring = null;
		if ((n = s.indexOf(38)) <= 0) {
			substring = null;
			return substring;
		}
		if ((index = 1 + n + s2.length()) < s.length() && s.charAt(index) == '=' && s.substring(n + 1, index).equals(s2)) {
			if ((n = s.indexOf(38, index + 1)) == -1) {
                n = s.length();
            }
			substring = s.substring(index + 1, n);
			try {
				substring = Encoder.decode(substring, "UTF-8");
			}
			catch (UnsupportedEncodingException ex) {
				substring = null;
			}
			return substring;
		}
		throw new StatusException(19899);
	}
}
