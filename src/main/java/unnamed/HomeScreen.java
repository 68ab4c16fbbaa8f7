package unnamed;

/**
 * Home page of the ViewManager screens: the promoted tracks of the promotions file the promos
 * updater keeps, each as a row of its title (attribute 44) over its artist (attribute 24).
 */
public final class HomeScreen extends ItemContainer {

	public HomeScreen(PromoManager promos, ViewManager owner) {
		this.host = owner;
		ContentNode root = promos.loadCurrent();
		if (root == null) {
			return;
		}

		for (int i = 0; i < root.childCount(); ++i) {
			ContentNode group = root.getChild(i);
			for (int j = 0; j < group.childCount(); ++j) {
				ContentNode promo = group.getChild(j);
				TrackRow row = new TrackRow();
				row.setText(promo.getString(44), 0);
				row.setText(promo.getString(24), 1);
				this.addItem(row);
			}
		}
	}
}
