/*
 * Stand-in for the phone's runtime (JSR-211 content handlers), which MicroEmulator's jars lack.
 * Only the members the application calls; Registry hands out the in-memory implementation.
 */
package javax.microedition.content;

public interface ContentHandlerServer {
    /** The next pending request, or null; with wait true it blocks until one comes. */
    Invocation getRequest(boolean wait);

    /** Status Invocation.OK, CANCELLED or 8 (INITIATED); true would ask the handler to exit. */
    boolean finish(Invocation invocation, int status);

    /** A listener set while requests are pending is notified at once. */
    void setListener(RequestListener listener);
}
