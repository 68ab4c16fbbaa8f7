package unnamed;

/**
 * Told when a sync with the server has ended, whether it succeeded or not.
 */
public interface SyncCallback {
    void onComplete();
}
