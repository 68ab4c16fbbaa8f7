/*
 * Callback for a load's begin, completion, failure, pause and resume.
 */
package unnamed;

public interface LoadCallback {
	public void onBegin();
	public void onComplete();
	public void onFailure(Exception error);
	public void onPause();
	public void onResume();
}
