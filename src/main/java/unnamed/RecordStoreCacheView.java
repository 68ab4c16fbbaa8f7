/*
 * Empty interface; every member comes from the Holder interface it extends.
 */
package unnamed;

public interface RecordStoreCacheView extends Holder {
}
