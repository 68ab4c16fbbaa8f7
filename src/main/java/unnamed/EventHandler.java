package unnamed;

public interface EventHandler {
	/**
	 * Receives the result code and data when an AlertScreen closes.
	 */
	void onDialogResult(AlertScreen dialog, int result, Object data);
}
