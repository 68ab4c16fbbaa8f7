/*
 * Builds a page listing the tracks under one MediaNode. buildLayout fetches the tracks from the
 * shared MusicLibrary, expanding the node as a playlist or looking it up as an album, and sets a
 * title bar. It then adds one row per child, each tagged with its node and pointing at the local
 * play address.
 */
package unnamed;

import java.util.Vector;

/**
 * Page of the tracks of one album or playlist: a row per track, each playing its track.
 */
public final class TrackListPage extends LibraryMenu {
	private MediaNode list;
	private boolean isPlaylist;

	public TrackListPage(MediaNode list, boolean isPlaylist) {
		this.list = list;
		this.isPlaylist = isPlaylist;
	}

	public final void buildLayout() {
		MusicLibrary library = MusicLibrary.getInstance();
		MediaNode tracks = isPlaylist ? library.expandPlaylist(list) : library.getTracksByAlbum(list);
		TitleBar title = new TitleBar();
		title.title = list.name;
		if (!Utils.isNonEmpty(title.title))
			title.title = Theme.bracket(LocaleResources.getString(isPlaylist ? 64 : 63));
		scrollBar = title;

		Vector children = tracks.children;
		// A node with no children vector gives an empty page instead of failing on null.
		int count = (children == null) ? 0 : children.size();
		for (int i = 0; i < count; i++) {
			MediaNode track = (MediaNode) children.elementAt(i);
			TrackRow item = createSizedItem("rn1://localLib/play", 43, 44, track.name);
			if (!Utils.isNonEmpty(track.name))
				item.setText(Theme.bracket(LocaleResources.getString(84)), 0);
			item.tag = track;
			addItem(item);
		}
	}
}
