package unnamed;

/**
 * A {@link Holder} used as a type marker; it adds no methods.
 */
public interface Marker extends Holder {

}
