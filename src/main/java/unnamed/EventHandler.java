/*
 * Callback interface that receives a dialog's result code and any accompanying data.
 */
package unnamed;

public interface EventHandler {
	void onDialogResult(Dialog dialog, int result, Object data);
}
