/*
 * Marker interface that extends Listener and adds no methods.
 */
package unnamed;

public interface MediaMarker extends Listener {}
