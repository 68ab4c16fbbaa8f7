/*
 * Plain holder for a name, a format and a duration with two record lists, each appended to in call
 * order.
 */
package unnamed;

import java.util.Vector;

public final class TrackInfo2 {
    public String name;
    public String format;
    public long duration;
    public Vector tracks = new Vector();
    public Vector extraTracks = new Vector();

    public final void addTrack(final Record track) {
        this.tracks.addElement(track);
    }

    public final void addExtraTrack(final Record track) {
        this.extraTracks.addElement(track);
    }
}
