/*
 * Builds menu items, and a menu that lists the open music library's history entries.
 * buildLibraryMenu loads the history and returns null if loading throws or if the child of type
 * 10506 is missing or empty. Otherwise it records the history version in storeId and adds one
 * SpecialItem per child, each tagged with its MediaNode and given a row height derived from the
 * screen.
 */
package unnamed;

public class LibraryMenu extends ItemContainer {
	/**
	 * Stays -1 until buildLibraryMenu gets past its checks; it then holds the library's
	 * historyVersion.
	 */
	public int storeId = -1;

	public static TrackRow createTextItem(String name, String cmd, String image, String value) {
		SpecialItem item = new SpecialItem();
		item.setHint(name);
		item.setText(value, 0);
		item.addText(cmd, 23, 20, true);
		item.addAltText(image, 23, 20, true);
		return item;
	}

	public static TrackRow createSizedItem(String name, int width, int height, String value) {
		TrackRow item = new TrackRow();
		item.setHint(name);
		item.setText(value, 0);
		item.setPlaceholderIcon(width);
		item.setSelectedPlaceholder(height);
		return item;
	}

	public final TrackStatusItem createCommand(String cmd, String image, String fcmd, String fimage) {
		TrackStatusItem item = new TrackStatusItem();
		item.setFocusedImage(fimage);
		item.setCommand(cmd);
		item.setImage(image);
		item.setFocusedCommand(fcmd);
		item.menu = host;
		item.pressed = true;
		return item;
	}

	public final Menu buildLibraryMenu(int screenWidth, int screenHeight) {
		MusicLibrary lib = null;
		MediaNode index = null;
		MediaNode table;

		try {
			lib = MusicLibrary.getOpenInstance();
			index = lib.loadHistory();
		} catch (Exception e) {
			return null;
		}

		// Returning null here leaves storeId unchanged.
		if ((table = index.findChildByType(10506)) == null || table.childCount() == 0) {
			return null;
		}

		storeId = lib.historyVersion;

		Menu list = new Menu();
		int rowHeight = computeRowHeight(screenWidth, screenHeight);
		int itemH = rowHeight;
		int count = table.childCount();

		for (int i = 0; i < count; i++) {
			MediaNode entry = table.childAt(i);
			SpecialItem item = new SpecialItem();
			item.setText(entry.name, 0);
			item.setText(entry.getString(7), 1);
			item.addText(entry, rowHeight, itemH, false);
			item.setHint("rn1://localLib/play");
			item.tag = entry;
			list.addSpecialItem(item);
		}

		list.setTitle(Localizer.getString(15));
		list.setListener(host);
		return list;
	}

	public static int computeRowHeight(int screenWidth, int screenHeight) {
		// Scales with the shorter screen side: 240x320 gives 20 + 240/8 = 50.
		int side = (screenWidth < screenHeight) ? screenWidth : screenHeight;
		return 20 + (side / 8);
	}
}
