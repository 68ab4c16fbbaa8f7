/*
 * A stored record type whose createEmpty returns a new blank instance of itself.
 */
package unnamed;

public final class ToggleBarFactory extends StoredRecord {
	public ToggleBarFactory() {
		super();
	}
	
	public final StorableRecord createEmpty() {
		return new ToggleBarFactory();
	}
}
