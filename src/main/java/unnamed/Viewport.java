package unnamed;

/** Area a PlayerView paints into; only named as a type (PlayerView.paint). */
public interface Viewport {
}
