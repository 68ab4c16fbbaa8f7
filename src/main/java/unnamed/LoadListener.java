/*
 * Callbacks for loading: elapsed time, result status, errors and named input streams.
 */
package unnamed;

import java.io.InputStream;

public interface LoadListener {
   void onTime(long time);

   void onResult(DownloadTask3 task, int status);

   void onError(Exception e);

   boolean onStream(String name, InputStream stream);
}
