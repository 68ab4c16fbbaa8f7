package unnamed;

/** Marker super-interface of Callback; no members. */
public interface UiAction {
}
