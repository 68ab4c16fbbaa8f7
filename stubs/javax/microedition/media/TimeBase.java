/*
 * Stand-in for the phone's runtime (JSR-135 MMAPI), which MicroEmulator's MIDP 2.0 jar lacks.
 */
package javax.microedition.media;

public interface TimeBase {
    /** The current time in microseconds. */
    long getTime();
}
