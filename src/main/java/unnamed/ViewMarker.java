/*
 * Marker interface that extends Holder and declares no members.
 */
package unnamed;

public interface ViewMarker extends Holder {

}
