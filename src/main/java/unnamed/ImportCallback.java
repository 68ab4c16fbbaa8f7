/*
 * Reports an import's result: completion with a player view, or an error.
 */
package unnamed;

public interface ImportCallback {
    void onComplete(PlayerView playerview, boolean success);
    void onError(Exception e);
}
