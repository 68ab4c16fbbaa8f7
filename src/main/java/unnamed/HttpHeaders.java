/*
 * Collects HTTP request headers and writes them onto a MIDP HttpConnection. Each instance keeps
 * its own table, and a static table holds headers that every instance adds. applyHeaders writes
 * the headers in a fixed order: first the locale, version, platform and connection headers, then
 * the instance table, and then the shared static table. Because the shared table is written last,
 * its entries are applied after any instance entry with the same name.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class HttpHeaders {
    private static Hashtable sharedHeaders = new Hashtable();
    private static String sharedValue = "";
    private Hashtable headers = new Hashtable();

    /**
     * Hashtable rejects null keys and values with a NullPointerException, so callers must pass
     * both.
     */
    public final void put(String name, String value) {
        this.headers.put(name, value);
    }

    public final void remove(String name) {
        this.headers.remove(name);
    }

    public final void applyHeaders(HttpConnection httpConnection) throws IOException {
        HttpHeaders.setHeader(httpConnection, "Accept-Language", Localizer.getLocale());
        String serverUrl = FontManager.getServerUrl();
        String clientId = FontManager.getClientId();
        String version = FontManager.getVersion();
        // The optional parts are chained in this order. With serverUrl U and clientId C, version V
        // becomes "V;ui=U;err=C"; with both null it stays V.
        if (serverUrl != null) {
            version = new StringBuffer().append(version).append(";ui=").append(serverUrl).toString();
        }
        if (clientId != null) {
            version = new StringBuffer().append(version).append(";err=").append(clientId).toString();
        }
        HttpHeaders.setHeader(httpConnection, "Version", version);
        HttpHeaders.setHeader(httpConnection, "Platform", FontManager.getSessionValue());
        // The header is sent unless the configuration turns it off; when the key is missing the
        // default is true.
        if (AppConfig.getInstance().getBoolean("connection.header.close", true)) {
            HttpHeaders.setHeader(httpConnection, "Connection", "close");
        }
        // The instance entries go before the shared ones, so a shared header is set after an
        // instance header of the same name.
        HttpHeaders.applyHeaderTable(httpConnection, this.headers);
        HttpHeaders.applyHeaderTable(httpConnection, sharedHeaders);
    }

    private static void applyHeaderTable(HttpConnection httpConnection, Hashtable hashtable) throws IOException {
        String name;
        Enumeration enumeration = hashtable.keys();
        while (enumeration.hasMoreElements()) {
            name = (String)enumeration.nextElement();
            httpConnection.setRequestProperty(name, (String)hashtable.get(name));
        }
    }

    private static void setHeader(HttpConnection httpConnection, String name, String value) throws IOException {
        // A null value skips the header entirely instead of sending an empty property.
        if (value != null) {
            httpConnection.setRequestProperty(name, value);
        }
    }

    /**
     * Only type 0 has an effect. The flag is stored in the instance table, so it is sent on the
     * next applyHeaders call.
     */
    public final void setRoamingDetection(int type, boolean off) {
        if (type == 0) {
            this.headers.put("Roaming-Detection", off ? "off" : "on");
        }
    }

    public static void addSharedHeader(String name, String value) {
        sharedHeaders.put(name, value);
    }

    public static String getSharedValue() {
        return sharedValue;
    }

}
