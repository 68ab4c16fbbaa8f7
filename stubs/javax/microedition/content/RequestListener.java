/*
 * Stand-in for the phone's runtime (JSR-211 content handlers), which MicroEmulator's jars lack.
 */
package javax.microedition.content;

public interface RequestListener {
    void invocationRequestNotify(ContentHandlerServer handler);
}
