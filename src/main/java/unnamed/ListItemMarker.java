/*
 * Adds nothing to Listener; it only marks implementing types with a distinct type.
 */
package unnamed;

public interface ListItemMarker extends Listener 
{

}
