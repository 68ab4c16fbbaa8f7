/*
 * Keeps a track list in which each track that has a matching library entry gets a
 * DownloadListener2, so download progress can repaint that row. startScroller builds and registers
 * these listeners when the list becomes active. stopScroller unregisters them and drops finished
 * ones. buildItems discards the whole vector so that the next activation rebuilds it. paintItemAt
 * records the Graphics translation that refreshItem later needs to compute its repaint rectangle
 * on the UI thread.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DownloadList extends TrackListPanel {
	
	private int translateX;
	private int translateY2;
	private Vector downloadItems;

	public DownloadList(ListContainer listContainer)
	{
		super(listContainer);
	}

	public final void paintItemAt(int slotIndex, Graphics g, int slotY, int slotHeight, int slotWidth, boolean selected)
	{
		// Stored because refreshItem repaints from outside painting, where no Graphics is at hand.
		translateX = g.getTranslateX();
		translateY2 = g.getTranslateY();
		super.paintItemAt(slotIndex, g, slotY, slotHeight, slotWidth, selected);
	}

	// set the tracks shown in the list
	public final void setItems(Vector tracks)
	{
		this.tracks = new Vector();
		for (int i=0; i < tracks.size(); i++)
		{
			MediaNode node = (MediaNode)tracks.elementAt(i); 
			this.tracks.addElement(node);
		}
		// reset the download entries of the old list
		if (downloadItems != null)
		{
			// Old listeners are unregistered before the vector is cleared, and new ones are built
			// only while active, so an inactive list holds no registrations.
			stopScroller();
			downloadItems.removeAllElements();
			if (this.active)
				startScroller();
		}
	}

	// attach progress bar to the downloads in the list
	public final void onActiveChanged(boolean v)
	{
		super.onActiveChanged(v);
		// A null vector means the listeners were never built or were discarded by buildItems; a
		// non-null one is left as it is.
		if (v && downloadItems == null)
		{
			startScroller();
		}
	}

	// update the download entries and drop finished ones
	private void stopScroller()
	{
		if (downloadItems == null)
			return;
		DownloadListener2 item = null;
		for (int i=0; i < downloadItems.size(); i++)
		{
			item = (DownloadListener2)downloadItems.elementAt(i);
			item.unregister();
			if (item.done)
			{
				downloadItems.removeElementAt(i);
				// Stepping back after a removal keeps the next element from being skipped:
				// removing index 2 shifts the old index 3 into slot 2.
				i--;
			}
		}
	}

	// get progress bar for each element in the list of downloads if they exist
	private void startScroller()
	{
		int trackId = -1;

		if (downloadItems == null)
			downloadItems = new Vector();

		MediaNode node = null;
		MediaNode downloadNode = null;
		DownloadListener2 downloadListener = null;

		for (int i=0; i < tracks.size(); i++)
		{
			node = (MediaNode)tracks.elementAt(i);
			try
			{
				// A failed attribute read or lookup skips only this track; the rest still get
				// listeners.
				trackId = node.getInteger(40).intValue();
				downloadNode = MusicLibrary.getInstance().findTrackByKey(trackId);
			}
			catch (Exception e)
			{
				new StringBuffer().append("An error occurred while getting download by trackId from DB:").append(e).toString();
				continue;
			}

			if (downloadNode != null)
			{
				downloadListener = new DownloadListener2(downloadNode.getString(24), this, node);
				downloadListener.register();
				downloadItems.addElement(downloadListener);
			}
		}
	}

	public final void buildItems()
	{
		super.buildItems();
		stopScroller(); // for the downloads
		// Nulling the vector makes the next onActiveChanged(true) rebuild the listeners for the
		// new items.
		if (downloadItems != null) downloadItems.removeAllElements();
		downloadItems = null;
	}

	public final void refreshItem(final DownloadListener2 entry)
	{
		if (host == null)
		{
			System.err.println("ohoh");
			return;
		}

		this.host.callOnUi(new Runnable()
		{
			private final DownloadListener2 item = entry;

			public void run() 
			{
				int itemIndex = DownloadList.this.indexOfItem(this.item.node);

				if (itemIndex == -1) return; // might be removed by now

				if (itemIndex == DownloadList.this.cursorIndex &&
					this.item.node.getAttribute(65558) == null) {
					DownloadList.this.setItemSelected(itemIndex, false); 
					// reselect to refresh the selected item
					DownloadList.this.setItemSelected(itemIndex, true);
				}

				int itemHeight = DownloadList.this.getItemHeight(0);
				// Row top equals index times the height of item 0, minus the scroll offset: index
				// 3, height 20, offset 15 gives 45.
				int x = itemIndex * itemHeight - DownloadList.this.scrollOffset;
				DownloadList.this.host.repaintRegion(getTranslateX(DownloadList.this),
						x + getTranslateY(DownloadList.this),
						DownloadList.this.width, itemHeight);
			}
		});
	}

	public final int indexOfItem(Object itemInfo)
	{
		int realIndex = tracks.indexOf(itemInfo);
		// With shortBuffer set, the result is the position in shortBuffer that holds the track's
		// index in tracks.
		if (shortBuffer == null) {
			return realIndex;
		}

		// there's usually only one zero
		boolean zeroFound = false;

		for (int i = 0; i < shortBuffer.length; i++) {
			if (shortBuffer[i] == realIndex) {
				return i;
			} else if (shortBuffer[i] == 0) {
				// Zero may be one genuine index, so the first zero is passed over; a second zero
				// ends the scan. With {4,0,7,0}, index 7 returns 2 and index 9 returns -1.
				if (zeroFound) {
					break;
				}
				zeroFound = true;
			}
		}
		return -1;
	}

	public static int getTranslateX(DownloadList list)
	{ return list.translateX; }

	public static int getTranslateY(DownloadList list)
	{ return list.translateY2; }
}
