package unnamed;

/**
 * Callback for typed status text, text with detail, and a completion signal.
 */
public interface StatusListener {
  void onStatus(int type, String text);

  void onStatusDetail(int type, String text, String detail);

  void onComplete();
}
