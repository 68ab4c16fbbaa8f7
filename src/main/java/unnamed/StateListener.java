package unnamed;

/**
 * Callback that receives an integer code through onStateChanged.
 */
public interface StateListener {
  void onStateChanged(int code);
}
