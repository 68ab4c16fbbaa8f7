/*
 * Holds ConfigValue entries in an array that starts with 12 slots and doubles when full; add
 * builds each entry from its type, id and key.
 */
package unnamed;

public final class StringPairList {
	private ConfigValue[] items;
	public int count;
	public StringPairList() {
		this.items = new ConfigValue[12];
	}
	public final ConfigValue get(int index) {
		if(index >= this.count) throw(new ArrayIndexOutOfBoundsException());
		return this.items[index];
	}
	private void grow(ConfigValue item) {
		if(this.count == this.items.length) {
			// The thirteenth add grows the array from 12 slots to 24.
			ConfigValue[] temp = new ConfigValue[this.count*2];
			System.arraycopy(this.items, 0, temp, 0, this.count);
			this.items = temp;
		}
		this.items[this.count++] = item;
	}
	public final void add(int type, String id, String key) {
		grow(new ConfigValue(id, key, type));
	}
}
