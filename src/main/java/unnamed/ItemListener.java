/*
 * One-method callback interface that is handed a MenuItem.
 */
package unnamed;

public interface ItemListener {

    void onItemChosen(MenuItem item);
}
