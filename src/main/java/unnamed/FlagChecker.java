package unnamed;

/**
 * Decides for TrackListPanel whether a row takes a key (isEnabled) or an action (isVisible).
 */
public interface FlagChecker {
	boolean isEnabled();

	boolean isVisible();
}
