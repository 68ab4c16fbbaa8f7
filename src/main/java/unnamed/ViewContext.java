package unnamed;

/** Context handed to a PlayerView; only named as a type (PlayerView.setContext). */
public interface ViewContext {
}
