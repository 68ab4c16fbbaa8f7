package unnamed;

/**
 * a callback action.
 */
public interface Callback extends UiAction { }
