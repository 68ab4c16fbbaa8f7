/*
 * Callback receiving a long progress value from a ScheduledEvent sender.
 */
package unnamed;

public interface ProgressListener {

    public void onProgress(ScheduledEvent sender, long progress);

}
