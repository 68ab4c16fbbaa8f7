/*
 * Marker interface; it adds no members to Holder.
 */
package unnamed;

public interface ExtendedListener2 extends Holder {

}
