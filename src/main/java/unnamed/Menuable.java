/*
 * Marker interface that adds no members to Holder.
 */
package unnamed;

public interface Menuable extends Holder {   
}
