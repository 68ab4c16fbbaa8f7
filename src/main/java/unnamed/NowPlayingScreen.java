package unnamed;

/**
 * Page of the track that plays: the player cell of that track, with its cover, play button and
 * controls for the previous and next track.
 */
public final class NowPlayingScreen extends ItemContainer {
	private final TrackCell cell = new TrackCell(this);

	public NowPlayingScreen() {
		this.addItem(this.cell);
	}

	/** Shows track in the player cell; null leaves the cell empty. */
	public final void showNode(MediaNode track) {
		if (track != null) {
			this.cell.trackId = track.id;
			this.cell.title = track.name;
			this.cell.setLabel(track.name);
		}

		this.cell.setTrack(track);
	}
}
