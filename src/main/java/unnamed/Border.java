package unnamed;

/** Border of a Screen; only named as a type (Screen.setBorder). */
public interface Border {
}
