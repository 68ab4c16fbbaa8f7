package unnamed;

/**
 * Home page of the BrowserCanvas screens: the promoted tracks of the promotions file the promo
 * manager keeps, each as a row of its title (value 44) over its artist (value 24).
 */
public final class MusicStoreMenu extends PlaylistBuilder {

	public MusicStoreMenu(PromoManager promos, BrowserCanvas canvas) {
		super(null);
		this.setModel(canvas);
		ContentNode root = promos.loadCurrent();
		if (root == null) {
			return;
		}

		for (int i = 0; i < root.childCount(); ++i) {
			ContentNode group = root.getChild(i);
			for (int j = 0; j < group.childCount(); ++j) {
				ContentNode promo = group.getChild(j);
				TwoLineItem row = new TwoLineItem();
				row.addLabelKey(promo.getString(44), 0);
				row.addLabelKey(promo.getString(24), 1);
				this.addItem(row);
			}
		}
	}
}
