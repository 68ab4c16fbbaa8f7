/*
 * Holds one playback request: its source, the caller's metadata, and state the controller updates
 * during playback, such as duration, seek correction and whether the end was reached.
 */
package unnamed;

import java.io.InputStream;

public final class PlayerRequest {
	/**
	 * Sum of media-time jumps from seeks, subtracted when reporting played time.
	 */
	long meterCorrection = 0;
	Object source;
	final String contentType;
	long duration = -1;
	final Object tag;
	final boolean useDataSource;
	final String locator;
	boolean endReached = false;

	public PlayerRequest(InputStream source, String contentType, boolean useDataSource, Object tag) {
		this.source = source;
		this.locator = (source instanceof ProgressiveStream) ? ((ProgressiveStream) source).getURL() : null;
		this.contentType = contentType;
		this.tag = tag;
		this.useDataSource = useDataSource;
	}

	public PlayerRequest(MemoryCopier source, boolean useDataSource) {
		this.source = source;
		this.locator = source.getUrl();
		this.tag = source.owner;
		this.contentType = null;
		this.useDataSource = useDataSource;
	}

	public PlayerRequest(String locator, Object tag) {
		this.source = locator;
		this.locator = locator;
		this.tag = tag;
		this.contentType = null;
		this.useDataSource = false;
	}

	/**
	 * Releases the source only once, because source is set to null afterwards.
	 */
	public final void close() {
		if (this.source != null) {
			if (this.source instanceof MemoryCopier) {
				((MemoryCopier) this.source).close();
			} else if (this.source instanceof InputStream) {
				FileUtil.closeInput((InputStream) this.source);
			}
			this.source = null;
		}
	}

	/**
	 * Returns the object whose progress reports should be accepted, or null when the source
	 * reports none.
	 */
	Object openSource(PlayerListener2 listener) {
		if (this.source instanceof MemoryCopier) {
			return ((MemoryCopier) this.source).attach(listener);
		} else if (this.source instanceof ProgressiveStream) {
			((ProgressiveStream) this.source).addProgressListener(listener);
			return this.source;
		} else {
			return null;
		}
	}
}
