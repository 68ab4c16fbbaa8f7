/*
 * Callback receiving each result with its index, total and final flag, then completion.
 */
package unnamed;

public interface ResultListener
{
  void onResult(Object result, int index, int total, boolean isFinal);
  void onDone();
}
