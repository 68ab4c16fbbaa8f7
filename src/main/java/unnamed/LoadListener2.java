/*
 * Callbacks per request: a loaded stream with a millisecond value, or a failure.
 */
package unnamed;

import java.io.InputStream;

public interface LoadListener2 {

    void onStreamLoaded(ResourceRequest request, InputStream stream, long millis);

    void onLoadError(ResourceRequest request, Exception ex);
}
