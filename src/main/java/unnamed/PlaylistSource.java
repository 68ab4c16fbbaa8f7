/*
 * Interface giving a track list, its size, lookup by index or track, and a queue map.
 */
package unnamed;

import java.util.Vector;

public interface PlaylistSource {

	Vector getTrackList();

	int getSize();

	ItemData getTrack(int index);

	int indexOf(ItemData m);
	
	IntObjectMap getQueue();

}
