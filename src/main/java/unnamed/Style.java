package unnamed;

/** Style of a Screen; only named as a type (Screen.setStyle/getStyle). */
public interface Style {
}
