package unnamed;

public interface ViewMarker extends Listener {

}
