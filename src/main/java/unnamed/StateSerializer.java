/*
 * Serializes sync state from a SyncStateStore into a tagged byte document through a single
 * ByteEncoder. writeAll and writeDelta each write a header tag with the sync time and "1.0", then
 * a flags tag and id entries. Both close with writeEnd calls and return the encoder's finished
 * bytes. Each writeTag passed true is matched by a later writeEnd on the same path. writeAll also
 * writes added and removed entries, taking kind and expiry from the media database.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class StateSerializer {

	private SyncStateStore source;
	private ByteEncoder writer;

	public StateSerializer(SyncStateStore source) throws IOException {
		this.source = source;
		this.writer = new ByteEncoder();
	}

	/**
	 * The group is opened and closed only when played or rating ids exist, which keeps the
	 * writeEnd calls balanced. Played ids use element 8 and rating ids use element 9. Added ids
	 * are looked up with getHistoryTrack and removed ids with getFirstTrackForAlbum. Ids with no
	 * node are skipped. Value keys 11 and 65563 must hold a Byte and a Long, or the casts fail.
	 */
	public final byte[] writeAll() throws IOException {
		MediaDatabase db = (MediaDatabase) UiTheme.getMidletItem(6);
		boolean hasPlayed = this.source.hasPlayed();
		boolean hasRatings = this.source.hasRatings();
		this.writeHeader();
		this.writeFlags();
		if (hasPlayed || hasRatings) {
			this.beginGroup();
			int id;
			IntIterator iterator;
			if (hasPlayed) {
				iterator = this.source.playedIterator();

				while(iterator.hasNext()) {
					id = iterator.nextInt();
					this.writeId(id);
				}
			}

			if (hasRatings) {
				iterator = this.source.ratingsIterator();

				while(iterator.hasNext()) {
					id = iterator.nextInt();
					this.writeRemovedId(id);
				}
			}

			this.endGroup();
		}

		IntIterator addedIterator = this.source.addedIterator();
		int id;
		while(addedIterator.hasNext()) {
			id = addedIterator.nextInt();
			ContentNode node;
			if ((node = db.getHistoryTrack(id)) != null) {
				this.writeEntry(id, ((Byte) node.getValue(11)).byteValue(),
						((Long) node.getValue(65563)).longValue());
			}
		}

		Enumeration addedEnum = this.source.addedRecordsEnum();
		while(addedEnum.hasMoreElements()) {
			TaggedValue tagged;
			tagged = (TaggedValue) addedEnum.nextElement();
			this.writeEntry(tagged.type, tagged.kind, tagged.expiry);
		}

		IntIterator removedIterator = this.source.removedIterator();
		while(removedIterator.hasNext()) {
			id = removedIterator.nextInt();
			ContentNode node;
			if ((node = db.getFirstTrackForAlbum(id)) != null) {
				this.writeDeletedEntry(id, ((Byte) node.getValue(11)).byteValue(),
						((Long) node.getValue(65563)).longValue());
			}
		}

		Enumeration removedEnum = this.source.removedRecordsEnum();
		while(removedEnum.hasMoreElements()) {
			TaggedValue tagged;
			tagged = (TaggedValue) removedEnum.nextElement();
			this.writeDeletedEntry(tagged.type, tagged.kind, tagged.expiry);
		}

		this.endSection();
		this.endRecord();
		return this.writer.finish();
	}

	/**
	 * Always writes a group, even an empty one. It holds every album id (element 8) and genre id
	 * (element 9) from the database, followed by the played and rating ids as in writeAll.
	 */
	public final byte[] writeDelta() throws IOException {
		MediaDatabase db;
		Vector albumIds = (db = (MediaDatabase) UiTheme.getMidletItem(6)).getAlbumIds();
		Vector genreIds = db.getGenreIds();
		this.writeHeader();
		this.writeFlags();
		this.beginGroup();

		for (int i = 0; i < albumIds.size(); ++i) {
			this.writeId(((Integer) albumIds.elementAt(i)).intValue());
		}

		for (int i = 0; i < genreIds.size(); ++i) {
			this.writeRemovedId(((Integer) genreIds.elementAt(i)).intValue());
		}

		int id;
		IntIterator iterator;
		if (this.source.hasPlayed()) {
			iterator = this.source.playedIterator();

			while(iterator.hasNext()) {
				id = iterator.nextInt();
				this.writeId(id);
			}
		}

		if (this.source.hasRatings()) {
			iterator = this.source.ratingsIterator();

			while(iterator.hasNext()) {
				id = iterator.nextInt();
				this.writeRemovedId(id);
			}
		}

		this.endGroup();
		this.endSection();
		this.endRecord();
		return this.writer.finish();
	}

	/**
	 * Element 56 carries attribute 59 with the store's sync time and attribute 37 with "1.0".
	 */
	private void writeHeader() throws IOException {
		long syncTime = this.source.syncTime;
		int[] tags = {59, 37};
		String[] values = {Long.toString(syncTime), "1.0"};
		this.writer.writeTag(56, tags, values, true);
	}

	private void endRecord() throws IOException {
		this.writer.writeEnd();
	}

	private void writeFlags() throws IOException {
		int[] tags = {58};
		String[] values = {"false"};
		this.writer.writeTag(57, tags, values, true);
	}

	private void endSection() throws IOException {
		this.writer.writeEnd();
	}

	private void beginGroup() throws IOException {
		this.writer.writeTag(58, (int[]) null, (String[]) null, true);
	}

	private void endGroup() throws IOException {
		this.writer.writeEnd();
	}

	private void writeId(int id) throws IOException {
		int[] tags = {5};
		String[] values = {Integer.toString(id)};
		this.writer.writeTag(8, tags, values, false);
	}

	/**
	 * writeEntry and writeDeletedEntry write the same three attributes (id, kind and expiry); only
	 * the element tag differs, 8 here and 9 for deletions.
	 */
	private void writeEntry(int id, byte kind, long expiry) throws IOException {
		int[] tags = {5, 11, 59};
		String[] values = {Integer.toString(id), Integer.toString(kind),
				Long.toString(expiry)};
		this.writer.writeTag(8, tags, values, false);
	}

	private void writeDeletedEntry(int id, byte kind, long expiry) throws IOException {
		int[] tags = {5, 11, 59};
		String[] values = {Integer.toString(id), Integer.toString(kind),
				Long.toString(expiry)};
		this.writer.writeTag(9, tags, values, false);
	}

	private void writeRemovedId(int id) throws IOException {
		int[] tags = {5};
		String[] values = {Integer.toString(id)};
		this.writer.writeTag(9, tags, values, false);
	}
}
