package unnamed;

/** Overlay shown over a list; only tested against null (ListItem2.activeOverlay). */
public interface OverlayManager {
}
