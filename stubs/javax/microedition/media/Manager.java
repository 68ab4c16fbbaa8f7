/*
 * Stand-in for the phone's runtime (JSR-135 MMAPI). It replaces the Manager of MicroEmulator's
 * MIDP 2.0 jar, which answers no content types and cannot play from a DataSource. Only the members
 * the application calls. Its players are DevicePlayer: a plain media device that reads the
 * stream, keeps the media time and sends the player events, but makes no sound.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.protocol.DataSource;

public final class Manager {
    /** The types the phone plays. */
    private static final String[] CONTENT_TYPES = {
        "audio/mpeg", "audio/mp3", "audio/mp4", "audio/aac", "audio/3gpp"
    };

    private static final String[] PROTOCOLS = { "file", "http", "https" };

    private static final TimeBase SYSTEM_TIME_BASE = new TimeBase() {
        public long getTime() {
            return System.currentTimeMillis() * 1000;
        }
    };

    private Manager() {
    }

    /** A null protocol asks for every type the phone plays. */
    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol != null && indexOf(PROTOCOLS, protocol) < 0) {
            return new String[0];
        }
        String[] types = new String[CONTENT_TYPES.length];
        System.arraycopy(CONTENT_TYPES, 0, types, 0, types.length);
        return types;
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException();
        }
        int colon = locator.indexOf(':');
        if (colon <= 0 || indexOf(PROTOCOLS, locator.substring(0, colon)) < 0) {
            throw new MediaException("unsupported locator: " + locator);
        }
        return new DevicePlayer(locator, typeOfName(locator));
    }

    /** A null type is taken as MP3, the stream being scanned for its frames. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException();
        }
        checkType(type);
        return new DevicePlayer(stream, type);
    }

    /** The source is connected here if it is not yet. */
    public static Player createPlayer(DataSource source) throws IOException, MediaException {
        if (source == null) {
            throw new IllegalArgumentException();
        }
        source.connect();
        String type = source.getContentType();
        checkType(type);
        return new DevicePlayer(source, type);
    }

    public static TimeBase getSystemTimeBase() {
        return SYSTEM_TIME_BASE;
    }

    private static void checkType(String type) throws MediaException {
        if (type != null && indexOf(CONTENT_TYPES, type.toLowerCase()) < 0) {
            throw new MediaException("unsupported content type: " + type);
        }
    }

    /** The type from the file name's extension, or null. */
    private static String typeOfName(String locator) {
        String name = locator.toLowerCase();
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".mp4") || name.endsWith(".m4a")) {
            return "audio/mp4";
        } else if (name.endsWith(".aac")) {
            return "audio/aac";
        } else if (name.endsWith(".3gp")) {
            return "audio/3gpp";
        }
        return null;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
