package unnamed;

import java.util.TimerTask;

// Fires after the idle timeout: deactivates the item if the spacer holds focus, then repaints it.
public final class IdleTimeoutTask extends TimerTask
{
	private final TrackItem track;

	private IdleTimeoutTask(TrackItem track)
	{
		this.track = track;
	}

	public final void run()
	{
		// Expects a layout to exist. The row is deactivated only when focus is on the spacer.
		if(track.layout.getFocused() == TrackItem.getAlbumState(track))
		{
			TrackItem.deactivate(track);

		}

		TrackItem.refresh(track);

	}

	/**
	 * The token is ignored and may be null.
	 */
	public IdleTimeoutTask(TrackItem track, TrackItemToken token)
	{
		this(track);
	}
}
