/*
 * Wraps an int where only exactly 1 counts as on; 0 and any other value read as off.
 */
package unnamed;

/**
 * A simple on/off value.
 */
public final class Switch {

	public static final Switch ON = new Switch(1);
	public static final Switch OFF = new Switch(0);

	private int value;

	public Switch(int value) {
		this.value = 0;

		this.value = value;
	}

	public final boolean isOn() {

		if (value == 1) {
			return true;
		} else {
			return false;
		}
	}
}
