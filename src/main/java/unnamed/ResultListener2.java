/*
 * Callback for typed string results, coded error messages and a final completion signal.
 */
package unnamed;

public interface ResultListener2 {
	void onResult(int resultType, String data);

	void onError(int errorCode, String message);

	void onComplete();
}
