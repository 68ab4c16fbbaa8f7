/*
 * Interface extending Holder without adding any members.
 */
package unnamed;

public interface StreamCallback extends Holder {
}
