package unnamed;

public final class TrackInfo {
	public final String getTypeName() {
		return GenreTable.getName(type);
	}
	public String title;
	public String artist;
	public String album;
	public String genre;
	public byte type;
	public int count;

	/**
	 * Text fields start empty rather than null; type and count start at 0.
	 */
	public TrackInfo() {
		this.title = "";
		this.artist = "";
		this.album = "";
		this.genre = "";
		this.type = 0;
		this.count = 0;
	}
}
