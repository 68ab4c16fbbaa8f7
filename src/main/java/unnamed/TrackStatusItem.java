/*
 * A list row that shows the download state of one or more tracks as state -1 (nothing drawn) or
 * states 0 to 3, each with its own pair of images, hint and text. Gaining focus registers the row
 * as a file listener for each observed URL and with the metadata listener, then asks the music
 * library for the starting state; losing focus or reset removes those registrations. Download
 * callbacks move the state through setState, which refreshes text, hint and images and asks the
 * listener to repaint the area saved by the last paint. process must run before painting, because
 * it stores the row width in kind, the row height in index and the side icons.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackStatusItem extends ItemBase implements LinkCallback, FieldListener, ImageCallback
{

	public String label;
	public boolean disabled = false;
	public boolean selected = false;
	public Object tag;

	public final Object getTag()
	{
		return tag;
	}

	private Vector trackIds = null;
	private String[] observedUrls = new String[0];
	private String[] stateLabels = null; // hint text per state
	private String[] stateTexts = null; // in alignment with states
	private int state = -1; // -1 unset, 1 downloading, 2 downloaded, 3 failed
	private boolean isCurrentTrack = false;
	private Image stateTwoIcon = null;
	private int stateTwoIconX = 0;
	private int stateTwoIconW = 0;
	private Image stateThreeIcon = null;
	private int stateThreeIconX = 0;
	private int stateThreeIconW = 0;
	private Image altIcon2 = null;
	private int altIconX = 0;
	private int altIconW = 0;	
	
	private int lastX = 0;
	private int lastY = 0;
	
	/**
	 * Image URLs per state 0 to 2, column 0 for unselected and column 1 for selected drawing.
	 */
	public String[][] stateImageUrls = new String[3][2];
	/**
	 * Each cell is null, a pending ImageRequest, or the Image that setIcon put in its place. Row 3
	 * stays empty because loadStateImages only handles states 0 to 2.
	 */
	private Object[][] stateImages = new Object[4][2];

	private int progressPercent = 0;
	
	private boolean multiTrack = false;
	private int completedCount = 0;
	private LayoutContext itemRenderer;
	public boolean busy = false;
	public boolean iconEnabled = false;

	/*
	 * Set by LibraryMenu.createCommand: the screen's owner the item's commands go to, whether it
	 * starts pressed, and the command it gives while focused. The item's own command and its two
	 * images are those of state 0.
	 */
	public ViewManager menu;
	public boolean pressed = false;
	private String focusedCommand;

	public final void setCommand(String command)
	{
		setLabels(command);
	}

	public final void setFocusedCommand(String command)
	{
		focusedCommand = command;
	}

	public final void setImage(String url)
	{
		stateImageUrls[0][0] = url;
	}

	public final void setFocusedImage(String url)
	{
		stateImageUrls[0][1] = url;
	}

	public final void setTrackIds(String commaSep)
	{
		Vector ids;
		// A list that will not split leaves trackIds null, so updateCurrentFlag clears the
		// current-track mark.
		if ((ids = Utils.splitTrimmed(commaSep, ',')) != null)
		{
			int size = ids.size();
			trackIds = new Vector(size);
			for (int i=0; i < size; ++i)
			{
				try
				{
					trackIds.addElement(Integer.valueOf(ids.elementAt(i).toString()));
				}
				catch (NumberFormatException nfe)
				{
					// unparsable ids are kept as -1
					trackIds.addElement(new Integer(-1));
				}
			}
		}
		else
		{
			trackIds = null;
		}
		
		if (trackIds != null && trackIds.size() > 1)
		{
			multiTrack = true;
			// keep the ids in order
			HeapSort.sort(trackIds, new IdComparator());
		}
		updateCurrentFlag();
	}

	public final boolean isHintAvailable()
	{
		return true;
	}
	
	public final void setLabels(String labelList)
	{
		Vector labels;
		if ((labels = Utils.splitTrimmed(labelList, '|')) != null)
		{
			stateLabels = new String[labels.size()];
			labels.copyInto(stateLabels);
		}
		else
		{
			stateLabels = null;
		}
	}
	
	private String pickLabel(final int state)
	{
		// Failed items never get a hint. With two labels "A|B", state 0 gives A, state 2 gives B
		// and state 1 gives nothing. A single label serves every state, and any other count gives
		// no hint.
		if (stateLabels == null || state == 3)
		{
			return null;
		}
		switch(stateLabels.length)
		{
			case 3:	// one label per state
				return stateLabels[state];

			case 2:
				switch(state)
				{
					case 0:
						return stateLabels[0];
					case 2:
						return stateLabels[1];
					default:
						return null;
				}

			case 1:
				return stateLabels[0];
		}

		return null;
	}
	
	public final void setSubLabels(String labelList)
	{
		Vector labels;
		if ((labels = Utils.splitTrimmed(labelList, '|')) != null)
		{
			stateTexts = new String[labels.size()];
			labels.copyInto(stateTexts);
		}
		else
		{
			stateTexts = null;
		}
	}

	public final void setObservedUrls(final String disposableCsv)
	{
		Vector urls;
		if ((urls = Utils.splitTrimmed(disposableCsv, '|')) != null)
		{
			observedUrls = new String[urls.size()]; 
			urls.copyInto(observedUrls);
		}
		else
		{
			observedUrls = new String[0];
		}
	}

	public final String getFirstUrl()
	{
		if (observedUrls.length > 0)
		{
			return (observedUrls[0] != null) ? observedUrls[0] : null;
		}
		
		return null;		
	}

	private void notifyChanged()
	{
		if (listener != null)
		{
			// Repaints the rectangle from the last paint position, kind wide and index high.
			listener.repaintWith(this, lastX, lastY, kind, index);
		}
	}

	private void unregisterObservers()
	{
		ConnectionManager cm;
		cm = ConnectionManager.getInstance();
		
		for (int i=0; i < observedUrls.length; ++i)
		{
			if (Utils.isNonEmpty(observedUrls[i]))
			{
				cm.removeFileListener(observedUrls[i], this);
			}
		}
		
		MetaDataListener.getInstance().removeObserver(this);
	}
	
	private void registerAndCheck()
	{
		MusicLibrary ml;
		ml = MusicLibrary.getInstance();

		ConnectionManager cm;
		cm = ConnectionManager.getInstance();

		for (int i=0; i < observedUrls.length; ++i)
		{
			if (Utils.isNonEmpty(observedUrls[i]))
			{
				cm.addFileListener(observedUrls[i], this);
			}
		}
		
		MetaDataListener.getInstance().addObserver(this);
		
		MediaNode track = null;
		String path = null;
		int st = 0;

// Only the first id is looked up directly. If it is not found, the entries for all ids are fetched
// and the first entry's path decides whether the state is 2. Otherwise st stays 0.
check:
		if (trackIds != null && trackIds.size() > 0)
		{
			int tid = ((Integer) trackIds.elementAt(0)).intValue();
			MediaNode[] node = null;
			try
			{
				track = ml.findTrackByKey(tid);
				if (track == null)
				{
					node = ml.getEntriesForIds(trackIds, true);
				}
			}
			catch (Exception e)
			{
				// A lookup failure shows as state 3.
				st = 3;
				break check;
			}

			if (track != null)
			{
				// A found track gives state 3 when attribute 65555 is -1 or more, otherwise state
				// 1.
				int remaining = track.getInteger(65555).intValue();
				if (remaining > -1)
				{
					st = 3;
				}
				else
				{
					st = 1;
				}
			}
			else if (node[0] != null)
			{
				// no pending download: downloaded if the file is there
				path = (String) node[0].getAttribute(24); 
				if (MusicLibrary.fileExists(path))
				{
					st = 2;
				}
			}
		}
		
		setState(st);
		FileDownloader task;
		if (!multiTrack && st == 1 && observedUrls.length >= 1)
		{
			task = cm.findFileRequest(observedUrls[0], true);
			if (task != null)
			{
				// The 100L makes the product a long before dividing. For example, 300 of 1200
				// bytes gives 25.
				progressPercent = (int) ((100L * task.bytesReceived) / task.expectedSize);
			}
		}
	}
	
	public final void paint(Graphics g, int x, int y, int width, boolean selected)
	{
		// Until registerAndCheck or a callback sets a state, the row draws nothing and lastX and
		// lastY keep their old values.
		if (this.state == -1)
		{
			return;
		}
		
		lastX = x + g.getTranslateX();	// saved for change notifications
		lastY = y + g.getTranslateY();
		
		int offsetX = x + 2;
		int img = (selected) ? 1 : 0;
		
		// The cell may still hold an unfinished ImageRequest, so only a loaded Image is drawn. The
		// text start then moves past it by its width plus 6 pixels.
		if (stateImages[this.state][img] != null && stateImages[this.state][img] instanceof Image)
		{
			g.drawImage((Image) stateImages[this.state][img], offsetX, y, Graphics.TOP | Graphics.LEFT);
			offsetX += ((Image) stateImages[this.state][img]).getWidth() + 6;
		}
		
		// The width parameter is overwritten. The text width comes from the row width in kind,
		// less the left offset and a 15-pixel margin.
		width = kind - offsetX - 15;
		
		switch(this.state)
		{
			case 0:
				break;
			case 1:
				if (!multiTrack) 
				{
					// A 32 by 8 bar at the right edge with a 30-pixel inner fill. For example, 50
					// percent fills 15 pixels.
					final int w = 32;
					final int h = 8;
					final int indicatorX = kind - w - 4;
					final int indicatorY = y + h - 2;
					g.setColor(0x00D9D9D9);
					g.fillRect(indicatorX, indicatorY, w, h);
					final int progressW = (progressPercent * (w - 2)) / 100;
					g.setColor(0x00FF0000);
					g.fillRect(indicatorX + 1, indicatorY + 1, progressW, h - 2);
					width -= w;
				}
				break;
			case 2:
				if (stateTwoIcon != null)
				{
					// The icon is centred vertically in the row height. The fields ending in X
					// hold image heights.
					g.drawImage(stateTwoIcon, kind - stateTwoIconW + 5, y + ((index - stateTwoIconX) >> 1), Graphics.TOP | Graphics.RIGHT);
				}
				width -= stateTwoIconW;
				break;
			// Selected rows use image 77 and unselected rows use image 78. The case falls through
			// to default, which only breaks.
			case 3:
				if (selected)
				{
					if (stateThreeIcon != null)
					{
						g.drawImage(stateThreeIcon, kind - stateThreeIconW + 5, y + ((index - stateThreeIconX) >> 1), Graphics.TOP | Graphics.RIGHT);
					}
					width -= stateThreeIconW;
				}
				else
				{
					if (altIcon2 != null)
					{
						g.drawImage(altIcon2, kind - altIconW + 5, y + ((index - altIconX) >> 1), Graphics.TOP | Graphics.RIGHT);
					}
					width -= altIconW;
				}

			default:
				break;
		}
		
		String text = this.getDisplayText();
		Theme theme = Theme.getInstance();
		theme.applyFont(g, 1, selected);

		if (iconEnabled)
		{
			// mark the track that is currently playing
			if (isCurrentTrack && AudioPlayer.getInstance().getState() == 1)
			{
				Image indicator = null; 
				if (selected)
				{
					 indicator = ImageCache.loadImage(65);
				}
				else
				{
					indicator = ImageCache.loadImage(64);
				}
				g.drawImage(indicator, x + 2, y + ((index - indicator.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
				TrackRow.paintWithLayout(g, itemRenderer, text, null, offsetX + 27, y, width - 27, selected, (this.disabled || this.busy), this);
				return;
			} 
		}

		TrackRow.paintWithLayout(g, itemRenderer, text, null, offsetX, y, width, selected, (this.disabled || this.busy), this);
	}
	
	private String getDisplayText()
	{
		// In state 3, with more than one text, a localized string replaces them. A single text
		// serves every state, and a missing entry gives an empty string.
		if (this.state == 3 && stateTexts != null && stateTexts.length > 1)
		{
			return LocaleResources.getString(73);
		}
		
		if (stateTexts != null)
		{		
			if (stateTexts.length == 1)
			{
				return stateTexts[0];
			}
			else if (stateTexts.length > this.state && this.state >= 0)
			{
				if (stateTexts[this.state] != null)
				{
					return stateTexts[this.state];
				}
			}
		}
		return "";
	}
	
	public final void onSelected()
	{
		if (itemRenderer != null)
		{
			Font font = Theme.getInstance().getFont(1, selected);
			// The wrap width leaves room for the margins, the state-2 icon and 64 pixels. For
			// example, kind 240 and an icon 16 wide give 155.
			int course = kind - 6 - stateTwoIconW - 64 + 1;
			itemRenderer.layoutText(getDisplayText(), this, font, course);
			itemRenderer.register(this);
		}
	}
	
	public final void onDeselected()
	{
		if (itemRenderer != null)
		{
			itemRenderer.unregister(this);
		}
	}
	
	/**
	 * c becomes the row width in kind. The row height in index comes from laying out
	 * secondaryText. The three side icons and their sizes are cached here so that paint does not
	 * reload them.
	 */
	public final void process(int c, int d, LayoutContext col)
	{
		this.itemRenderer = col;
		index = TrackRow.layout(secondaryText);
		kind = c;
		stateTwoIcon = ImageCache.loadImage(27);
		stateTwoIconX = ImageCache.imageHeight(27);
		stateTwoIconW = ImageCache.imageWidth(27);
		stateThreeIcon = ImageCache.loadImage(77);
		stateThreeIconX = ImageCache.imageHeight(77);
		stateThreeIconW = ImageCache.imageWidth(77);
		altIcon2 = ImageCache.loadImage(78);
		altIconX = ImageCache.imageHeight(78);
		altIconW = ImageCache.imageWidth(78);
	}
	
	public final void updateFocus(boolean b)
	{
		super.updateFocus(b);
		// Observing only while focused keeps registrations from piling up for rows that are not
		// shown.
		if (b)
		{
			registerAndCheck();
		}
		else
		{
			unregisterObservers();
		}
	}
	
	public final synchronized void onMessage(String message)
	{
		setState(3);
	}
	
	public final synchronized void onProgress(long blocksRead, long octetsRead)
	{
		if (!multiTrack)
		{
			// The percent is blocksRead over octetsRead. For example, 40 and 160 give 25. A zero
			// total keeps the old percent.
			if (octetsRead > 0)
				progressPercent = (int) ((100L * blocksRead) / octetsRead);
			notifyChanged();
		}
		// Any nonzero progress moves the item into state 1.
		if (blocksRead != 0L && state != 1)
		{
			setState(1);
		}
	}
	
	public final synchronized void onEvent(FileDownloader task)
	{
		// Status 2 or 3 gives state 1, status 5 is a completion and status 6 gives state 3. Other
		// statuses are ignored.
		switch (task.status)
		{
			case 2:
			case 3:
				setState(1);
				break;
			case 5:
				progressPercent = 100;
				if (multiTrack)
				{
					// In a three-track item, state 2 comes only on the third completion. Before
					// that, the state drops to 0 unless another observed URL still has a request.
					++completedCount;
					String donePath = task.url;
					if (completedCount >= trackIds.size())
					{
						setState(2);
					}
					else if (!isOtherUrlReady(donePath))
					{
						setState(0);
					}
				}
				else
				{
					setState(2);
				}
				break;
			case 6:
				setState(3);
				break;
		}
	}
	
	private boolean isOtherUrlReady(String completedPath)
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		for (int i=0; i < observedUrls.length; ++i)
		{
			// The URL that just finished is skipped, so only other pending requests count.
			if (!observedUrls[i].equals(completedPath))
			{
				if (cm.hasFileRequest(observedUrls[i], true))
				{
					return true;
				}
			}
		}
		return false;
	}

	private void setState(int newState)
	{
		// Setting the same state again only repaints, without redoing text, hint or images.
		if (this.state == newState)
		{
			notifyChanged();
			return;
		}

		this.state = newState;
		this.setText(getDisplayText(), 0);
		this.setHint(pickLabel(this.state));
		loadStateImages(this.state);
		// A selected row is laid out again, since its text and width may have changed.
		if (selected)
		{
			onDeselected();
			onSelected();
		}
		notifyChanged();
	}
	
	private void loadStateImages(int state)
	{
		if (state < 0 || state > 2)
		{
			return;
		}

		if (stateImageUrls[state] != null)
		{
			ImageRequest ir = null;	
			for (int i=0; i < stateImageUrls[state].length; ++i)
			{
				// A cell that already holds a request or an image is skipped, so each URL is
				// requested at most once.
				if (stateImages[state][i] == null && stateImageUrls[state][i] != null)
				{					
					stateImages[state][i] = ir = ImageRequest.create(stateImageUrls[state][i], this);
					ir.load();
				}
			}
		}
	}
	
	private void updateCurrentFlag()
	{
		// Only a single-track item can be marked as current. The id is compared with the
		// CURRENT_TRACK_ID property.
		if (trackIds == null || trackIds.size() != 1)
		{
			isCurrentTrack = false;
			return;
		}
		
		boolean oldValue = isCurrentTrack;
		Integer trackId = (Integer) trackIds.elementAt(0);
	
		Integer currentTrackId = (Integer) Theme.getProperty("CURRENT_TRACK_ID");
		if (currentTrackId != null && trackId.intValue() == currentTrackId.intValue())
		{
			isCurrentTrack = true;
		}
		else
		{
			isCurrentTrack = false;
		}
		
		// A repaint is requested only when the mark actually changes.
		if (listener != null && oldValue != isCurrentTrack)
		{
			listener.repaintWith(this, lastX, lastY, kind, index);
		}
	}
	
	public final void onFieldChanged(Object context)
	{
		updateCurrentFlag();
	}
		
	public final void onFieldUpdate(Object context, int type, int data)
	{
	}
	
	public final boolean canHandle(String toCheck)
	{
		// Null or empty input never matches. Otherwise the match must be exact against one of the
		// observed URLs.
		if (!Utils.isNonEmpty(toCheck))
		{
			return false;
		}
		
		for (int i=0; i < observedUrls.length; ++i)
		{
			if (toCheck.equals(observedUrls[i]))
			{
				return true;
			}
		}
		return false;
	}
	
	public final void setStateUrls(int state, final String commaSep)
	{
		if (state < 0 || state > 2)
		{
			return;
		}
		
		Vector urls;
		if ((urls = Utils.splitTrimmed(commaSep, '|')) != null)
		{
			// A single URL serves both selected and unselected drawing. Any count other than one
			// or two leaves the earlier URLs in place.
			switch(urls.size())
			{
				default:
					break;
				case 1:
					this.stateImageUrls[state][0] = (String) urls.elementAt(0);
					this.stateImageUrls[state][1] = (String) urls.elementAt(0);
					break;
				case 2:
					this.stateImageUrls[state][0] = (String) urls.elementAt(0);
					this.stateImageUrls[state][1] = (String) urls.elementAt(1);
			}
		}
	}
	
	public final boolean matchesQuery(String query)
	{
		return true;
	}
	
	
	public final void reset()
	{
		// Listeners are removed before the base reset, so later download events do not reach a
		// reset row.
		unregisterObservers();
		super.reset();
	}
	
	public final void setIcon(ImageRequest request, Image result)
	{
		for (int ix = 0; ix < stateImages.length; ++ix)
		{
			Object[] states = stateImages[ix];
			for (int i=0; i < states.length; ++i)
			{
				// only update state if the image request "matches"
				if (states[i] instanceof ImageRequest && states[i].equals(request))
				{
					states[i] = result;
					notifyChanged();
				}
			}
		}
	}

	public final void onDismiss()
	{
	}
	
	public final String getContent() 
	{
		return null;
	}

	public final MenuEntry getDetail()
	{	
		return LocaleResources.getMenuItem(2);
	}
}
