/*
 * Collects posted attributes by appending each one to a public AttributeList created with the hub.
 */
package unnamed;

public final class EventHub {
	public AttributeList store;
	
	public EventHub() {
		this.store = new AttributeList();
	}
	
	public final void post(final Attribute attribute) {
		this.store.add(attribute);
	}
}
