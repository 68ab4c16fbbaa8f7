/*
 * Collects HTTP request headers and writes them onto an HttpConnection. applyHeaders first sets
 * the locale, version and session-id headers and, if configured, Connection: close. It then copies
 * this instance's custom headers, and finally the static defaults shared by every instance, so the
 * defaults are written last.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class RequestHeaders {

	private Hashtable m_customHeaders = new Hashtable();
	/**
	 * Static, so a header added through setDefaultHeader reaches every instance's later
	 * applyHeaders calls.
	 */
	private static Hashtable m_defaultHeaders = new Hashtable();
	private static String m_userAgent = "";
	
	public final void setHeader(String name, String value) {
		this.m_customHeaders.put(name, value);
	}
	
	public final void applyHeaders(HttpConnection conn) throws IOException {
		setHeaderIfNotNull(conn, "Accept-Language", UiTheme.getLocale());
		setHeaderIfNotNull(conn, "Version", UiTheme.getVersion());
		setHeaderIfNotNull(conn, "Platform", UiTheme.getSessionId());

		boolean closeConnection = AppConfig.getInstance().getBoolean("connection.header.close", true);
		if (closeConnection) {
			setHeaderIfNotNull(conn, "Connection", "close");
		}

		copyHeaders(conn, this.m_customHeaders);
		copyHeaders(conn, m_defaultHeaders);
	}
	
	private static void copyHeaders(HttpConnection conn, Hashtable headers) throws IOException {
		Enumeration en = headers.keys();
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
			String value = (String) headers.get(name);
			conn.setRequestProperty(name, value);
		}
	}
	
	private static void setHeaderIfNotNull(HttpConnection connection, String headerName, String headerValue)
			  throws IOException
			{
			  // A null value writes no header at all, so an unset locale, version or session id is
			  // left off the request.
			  if (headerValue != null)
			    connection.setRequestProperty(headerName, headerValue);
			}

	public final void setRoamingOption(int option, boolean enabled) {
		// Option 0 stores "off" when enabled is true and "on" when it is false.
		if (option == 0) {
			String state = "on";
			if (enabled) {
				state = "off";
			}
			this.m_customHeaders.put("Roaming-Detection", state);
			return;
		}

		// Option 1 adds Roaming-Forced or removes it, and any other option value changes nothing.
		if (option == 1) {
			if (enabled)
				this.m_customHeaders.put("Roaming-Forced", "warning");
			else
				this.m_customHeaders.remove("Roaming-Forced");
		}
	}
	
	public static void setDefaultHeader(String name, String value) {
		m_defaultHeaders.put(name, value);
	}

	public static String getUserAgent() {
		return m_userAgent;
	}

}
