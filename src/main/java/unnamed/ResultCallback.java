/*
 * Callback that receives either a finished Element result or an exception.
 */
package unnamed;

public interface ResultCallback{

    void onResult(final Element result, final boolean b);

    void onError(final Exception ex);
}
