/*
 * Abstract item base: subclasses decide whether an item is selectable and editable, and may
 * override the no-op hooks. hasEnoughItems is true when the cached provider's input mode is at
 * least 3.
 */
package unnamed;

public abstract class BaseItem {

    public Label2 parent;
    public int selectedIndex;

    private DeviceIdProvider model =
    (DeviceIdProvider) ObjectCache.get(10);

    public abstract boolean isSelectable();

    public ImageHolder createSubItem(int index, int sel) {
        return null;
    }

    public void onShow() {}

    public void onEvent(UiCommand event) {}

    public abstract boolean isEditable();

    public final int getItemCount() {
        return model.getInputMode();
    }

    public final boolean hasEnoughItems(){
        if(getItemCount()>= 3)
            return true;
        return false;
    }
}
