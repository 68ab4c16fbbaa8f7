/*
 * Stand-in for the phone's runtime (JSR-211 content handlers), which MicroEmulator's jars lack.
 */
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {
    public static final int NO_REGISTERED_HANDLER = 1;
    public static final int AMBIGUOUS = 3;

    public ContentHandlerException(String reason, int errcode) {
        super(reason);
    }
}
