package unnamed;

/** Model behind a Screen; only named as a type (Screen.getModel). */
public interface Model {
}
