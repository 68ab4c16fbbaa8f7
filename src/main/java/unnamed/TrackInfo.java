package unnamed;

public final class TrackInfo {
	public final String getGenre() {
		return GenreTable.getName(genreCode);
	}
	public String artist;
	public String album;
	public String title;
	public String year;
	public byte genreCode;
	public int track;

	/**
	 * Text fields start empty rather than null; genreCode and track start at 0.
	 */
	public TrackInfo() {
		this.artist = "";
		this.album = "";
		this.title = "";
		this.year = "";
		this.genreCode = 0;
		this.track = 0;
	}
}
