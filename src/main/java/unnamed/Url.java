/*
 * Splits a URL string into public fields once, in the constructor, and toString joins the non-null
 * fields back together. The constructor takes a scheme only before a trailing colon or "//". parse
 * then cuts the fragment, query, path, host and port from the end inwards, each bound narrowing
 * the next.
 */
package unnamed;

/**
 * Represents a URL that can be parsed into its individual components.
 */
public final class Url {

	public String scheme;
	public String host;
	public int port;
	public String path;
	public String query;
	public String fragment;
	public String hostName;

	public Url(String spec) {

		super();
		port = -1;

		if ((spec == null) || (spec.length() == 0)) {
			return;
		}

		int offset = 0;
		int length = spec.length();
		// Without "//" the colon is not a scheme separator: "mailto:x" gets no scheme and its
		// whole text becomes the path.
		int index = spec.indexOf(':');

		if (index != -1) {

			if (index == (length - 1)) {

				scheme = spec.substring(0, index);

				return;
			} else if ((index < (length - 2)) && (spec.charAt(index + 1) == '/') && (spec.charAt(index + 2) == '/')) {

				scheme = spec.substring(0, index);
				offset = index + 1;
			}
		}

		parse(spec, offset, length);
	}

	private void parse(String text, int start, int length) {

		// Any space, even one inside the scheme, raises IllegalArgumentException.
		if (text.indexOf(' ') != -1) {
			throw new IllegalArgumentException();
		}

		int index1 = length;
		int index2 = length;
		int index3 = length;
		int index4 = length;
		int pos = start;

		if (text.startsWith("//", start)) {
			pos += 2;
		}

		index1 = text.indexOf('#', pos);

		if (index1 != -1) {

			index3 = index1;
			index4 = index1;

			if (index1 + 1 < length) {
				fragment = text.substring(index1 + 1, length);
			}
		}

		index2 = text.indexOf('?', pos);

		// index3 still marks where the query ends
		if ((index2 != -1) && (index2 < index4)) {

			index4 = index2;

			if (index2 + 1 < index3) {
				query = text.substring(index2 + 1, index3);
			}
		}

		// Without a leading "//" there is no host, so the path starts at the parse start.
		index3 = (pos == start) ? start : text.indexOf('/', pos);

		if ((index3 != -1) && (index3 < index4)) {

			path = text.substring(index3, index4);
			index4 = index3;
		}

		if (pos >= index4) {
			return;
		}

		host = text.substring(pos, index4);
		length = host.length();

		index3 = host.indexOf(']');
		// For a bracketed host the port colon is searched after ']'. For example, "h:8080" gives
		// port 8080 and hostName "h", "h:" leaves port -1, and a non-numeric, zero, negative or
		// above-65535 port throws IllegalArgumentException.
		index3 = (index3 == -1) ? host.indexOf(':') : host.indexOf(':', index3);

		if (index3 != -1) {

			index2 = index3;

			if (index3 + 1 < length) {

				try {

					port = Integer.parseInt(host.substring(index3 + 1, length));

					if (port <= 0) {
						throw new IllegalArgumentException();
					}

					if ( (port == 0) || (port > 65535)) {
						throw new IllegalArgumentException();
					}
				} catch (NumberFormatException ex) {
					throw new IllegalArgumentException();
				}
			}
		} else {
			index2 = length;
		}

		if (index2 < 1) {
			return;
		}

		hostName = host.substring(0, index2);

		if (Character.isDigit(hostName.charAt(0)) || (hostName.charAt(0) == '[')) {
			return;
		} else {
			return;
		}
	}

	public final String toString() {

		StringBuffer sb = new StringBuffer();

		if (scheme != null) {
			sb.append(scheme).append(':');
		}

		if (host != null) {
			sb.append('/').append('/').append(host);
		}

		if (path != null) {
			sb.append(path);
		}

		if (query != null) {
			sb.append('?').append(query);
		}

		if (fragment != null) {
			sb.append('#').append(fragment);
		}

		return sb.toString();
	}
}
