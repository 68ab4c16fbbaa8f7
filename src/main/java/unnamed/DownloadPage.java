/*
 * Shows one status row for each active file request of the connection manager held in ObjectCache
 * slot 1, and shows a placeholder label while there are none. Activating the page runs
 * showItemPicker, which registers the page as a listener and loads the current requests once.
 * stopScroller unregisters the page. Listener callbacks add a row when a download is added and
 * remove the matching row on any status change. After each of these the page fixes the
 * placeholder, recomputes layout and asks the host to repaint.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A page listing the downloads that are in progress
 */
public final class DownloadPage extends ItemContainer implements ItemEventListener
{
	/**
	 * Guards the listener pairing. showItemPicker returns early when this is true and stopScroller
	 * returns early when it is false, so the page is never registered twice or removed twice.
	 */
	public boolean initialized=false;

	/**
	 * The placeholder row, present only while no download row exists. Its text comes from locale
	 * string 53 when that string is present.
	 */
	public LabelItem emptyItem=new LabelItem();

	public DownloadPage()
	{
		String str;

		// When a locale string is missing, the placeholder keeps no text, or the page gets no
		// title bar.
		if((str=LocaleResources.getString(53)) != null)
		{
			emptyItem.setText(str,0);
		}

		if((str=LocaleResources.getString(55)) != null)
		{
			TitleBar bar=new TitleBar();
			bar.title=str;
			scrollBar=bar;
		}
	}

	public final synchronized void showItemPicker()
	{
		if(initialized)
		{
			return;
		}

		ConnectionManager queue=(ConnectionManager)ObjectCache.get(1);
		// The page registers before it takes the snapshot of active requests, so requests started
		// after the snapshot arrive through onItemAdded.
		queue.addListener(this);
		Vector v=queue.getActiveFileRequests();
		int count=v.size();
		for(int i=0;i<count;++i)
		{
			addDownloadObserver((DownloadOperation)v.elementAt(i));
		}
        logMessage(new StringBuffer().append("initializing: ").append(count).append(" current ").append("downloads").toString());
		// The placeholder is settled before computeLayout so that layout counts the rows that will
		// actually be shown.
		snapToCursor();
		computeLayout();
		initialized=true;
	}

	public final synchronized void stopScroller()
	{
		if(!initialized)
		{
			return;
		}

        logMessage("DownloadPage closing...");
		((ConnectionManager)ObjectCache.get(1)).removeListener(this);
		startScroller();
		initialized=false;
	}

	public final void onActiveChanged(boolean flag)
	{
		// The superclass runs first. Only activation loads the rows; deactivation does not
		// unregister here.
		super.onActiveChanged(flag);
		if(flag)
		{
			showItemPicker();
		}
	}

	private synchronized TrackStatusItem addDownloadObserver(DownloadOperation task)
	{
		TrackStatusItem item=createDownloadObserver(task);
        logMessage(new StringBuffer().append("addDownloadObserver: adding downloadObserver with url=").append(task.url).append(" text=[").append(item.getText(0)).append("]").toString());
		
		addItem(item);
		return item;
	}

	/**
	 * Looks the row up by the URL the download started with, then by its current URL, so the row
	 * is found even when the two differ. Only the first match is removed; a null task or no match
	 * returns null and changes nothing.
	 */
	private synchronized TrackStatusItem handleDownloadStatusChanged(FileDownloader task)
	{
		if(task == null)
		{
			return null;
		}

		TrackStatusItem item=findObserverByUrl(task.initialUrl);
		if(item == null)
		{
			item=findObserverByUrl(task.url);
		}

		if(item != null)
		{
            logMessage(new StringBuffer().append("handleDownloadStatusChanged:(COMPLETE) observer with url=").append(task.url).append(" has finished download, removing it from the page").toString());
			removeItem(item);
			return item;
		}
		return null;
	}

	/**
	 * The row's track id is objectId as a decimal string and its sublabel is "title -
	 * description". For example, title "Song" with description "Live" gives "Song - Live".
	 */
	private static TrackStatusItem createDownloadObserver(DownloadOperation task)
	{
		TrackStatusItem item=new TrackStatusItem();
		item.setTrackIds(task.objectId+"");
		item.setObservedUrls(task.url);
		item.setLabels(null);
        item.setSubLabels(new StringBuffer().append(task.title).append(" - ").append(task.description).toString());

		return item;
	}

	/**
	 * With no rows, the placeholder is added and the count becomes 1. Once a real row joins it,
	 * for example a count of 2 that includes the placeholder, the placeholder is removed.
	 */
	private void snapToCursor()
	{
		if(getItemCount() == 0)
		{
			addItem(emptyItem);
			return;
		}

		if(children.contains(emptyItem) && getItemCount() > 1)
		{
			removeItem(emptyItem);
		}
	}

    /**
     * Attemps to find a TrackStatusItem using the passed url to identify the item
     * @param url the initialUrl or url of the download item 
     * @return null if not found
     */
	private TrackStatusItem findObserverByUrl(String url)
	{
		// Rows that are not TrackStatusItems, such as the placeholder, are skipped. The first row
		// whose first observed URL equals url wins.
		Enumeration enumeration=children.elements();
		while(enumeration.hasMoreElements())
		{
			Object obj=enumeration.nextElement();
			if(obj instanceof TrackStatusItem)
			{
				TrackStatusItem item=(TrackStatusItem)obj;
				if(item.getFirstUrl().equals(url))
				{
					return item;
				}
			}
		}

		return null;
	}

	private static void logMessage(String str)
	{
        new StringBuffer().append("DownloadPage: ").append(str).toString();
	}

	/**
	 * Every status change removes the matching row, not only completion. This is why onItemRemoved
	 * has nothing to do.
	 */
	public final void onItemChanged(FileDownloader task)
	{
		handleDownloadStatusChanged(task);
		snapToCursor();
		computeLayout();
		if(host != null)
		{
			host.requestRepaint();
		}
	}

	public final void onItemAdded(FileDownloader task)
	{
		// The task must be a DownloadOperation, or the cast fails.
		addDownloadObserver((DownloadOperation)task);
		snapToCursor();
		computeLayout();
		// A count of 1 after the placeholder check means the new row is the only row: the
		// placeholder plus the new row made 2, and the placeholder was then dropped.
		if(getItemCount() == 1)
		{
			restoreCursor();
		}
		if(host != null)
		{
			host.requestRepaint();
		}
	}

	public final void onItemRemoved(FileDownloader task)
	{
	}
}
