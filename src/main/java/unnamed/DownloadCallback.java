/*
 * Receives coded warnings, coded errors and a completion signal.
 */
package unnamed;

public interface DownloadCallback {
   void onWarning(int code, String message);

   void onError(int code, String message);

   void onFinish();
}
