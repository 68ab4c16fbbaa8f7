/*
 * Stand-in for the phone's runtime (JSR-211 content handlers), which MicroEmulator's jars lack.
 * Only the members the application calls.
 */
package javax.microedition.content;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public class Invocation {
    public static final int OK = 5;
    public static final int CANCELLED = 6;

    private final String url;
    private String type;
    private String action;

    public Invocation(String url) {
        this.url = url;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    /** Null until the registry finds the handler by type. */
    public String getType() {
        return type;
    }

    void setType(String type) {
        this.type = type;
    }

    public String getURL() {
        return url;
    }

    /** Opens the URL for reading, as Connector.open does. */
    public Connection open(boolean timeouts) throws IOException {
        if (url == null) {
            throw new IllegalArgumentException();
        }
        return Connector.open(url, Connector.READ, timeouts);
    }
}
