/*
 * Stand-in for the phone's runtime (JSR-135 MMAPI, javax.microedition.media.protocol), which
 * MicroEmulator's jars lack. Only the members the application calls.
 */
package javax.microedition.media.protocol;

public class ContentDescriptor {
    private final String contentType;

    public ContentDescriptor(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
