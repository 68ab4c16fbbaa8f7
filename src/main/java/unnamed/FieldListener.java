/*
 * Callbacks for a field change, an int value update, and dismissal.
 */
package unnamed;

public interface FieldListener {
	void onFieldChanged(Object field);

	void onFieldUpdate(Object updatedField, int oldValue, int newValue);

	void onDismiss();
}
