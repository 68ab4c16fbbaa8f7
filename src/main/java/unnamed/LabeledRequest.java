/*
 * ResourceRequest variant whose getUrl returns the assignable label field, which is null until
 * set.
 */
package unnamed;

public final class LabeledRequest extends ResourceRequest
{
    public String label;

    public LabeledRequest(String url, LoadListener2 listener, CacheLoader cache, int priority, byte[] data) {
        super(url, listener, cache, priority, data);
    }

    public final String getUrl() {
        return label;
    }
}
