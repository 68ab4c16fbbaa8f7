package unnamed;

import java.util.Vector;

/**
 * Read-only view of an ordered track list, plus its queue.
 */
public interface PlaylistSource {

	Vector getTrackList();

	int getSize();

	PathEntry getTrack(int index);

	int indexOf(PathEntry m);
	
	IntObjectMap getQueue();

}
