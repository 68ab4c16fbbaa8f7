/*
 * Singleton that fetches track metadata through the connection manager and acts as its own
 * handler. The response parser calls openElement, text and closeElement, which fill a TrackEntry.
 * Finished entries are cached in tracksById, and then their album images load one after another
 * through ImageRequest, with setIcon continuing the chain. While a parsed track still has images
 * loading (currentTrack set), a new request is held in pendingTrackId and sent by startPending
 * once the chain ends. Listeners receive onMetaDataReady for tracks fetched through
 * requestNextPlaylistTrack.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Singleton meta-data storage helper for retrieving track/artist
 * information, artwork etc.
 */
public final class TrackMetaData implements ResponseHandler, DownloadListener, ImageCallback
{
	/**
	 * Created eagerly, so getInstance's null check can only pass.
	 */
	static private final TrackMetaData instance = new TrackMetaData();

	private Vector listeners = null;

	private MetaDataParser parser = null;

	private ImageRequest imageLoader = null;

	/**
	 * Name of the most recently opened element; text dispatches on it. It is not cleared on close,
	 * so text that follows a closing tag is attributed to the last opened element.
	 */
	private String currentElement = null;

	private Hashtable tracksById = null;

	private TrackEntry currentTrack = null;

	/**
	 * Holds a single deferred request; a later one replaces an earlier one. startPending tells
	 * track ids from playlist URLs by prefix.
	 */
	private String pendingTrackId = null;

	/**
	 * Set by a playlist fetch and cleared by a failure or by the next closed track. It decides
	 * whether that track triggers onMetaDataReady or the track-loaded path.
	 */
	private boolean awaitingPlaylist = false;

	private TrackMetaData()
	{
		tracksById = new Hashtable();
		listeners = new Vector();
	}
	
	public static TrackMetaData getInstance()
	{
		if (instance == null)
		{
			throw new RuntimeException("MetaData instance creation failed");
		}
		return instance;
	}
	
	public final void addListener(MetaDataListener newListener)
	{
		if (listeners != null)
		{
			listeners.addElement(newListener);
		}
	}

	/**
	 * A cached id issues no request and only repeats the notifications for the parts already
	 * present. An unknown id is fetched now, or deferred while a track's images are still loading.
	 */
	private void requestTrackMetaData(String str)
	{
        new StringBuffer().append("requestTrackMetaData(").append(str).append(")").toString();
		if(str != null)
		{
			if(tracksById.containsKey(str))
			{
				TrackEntry entry=(TrackEntry)tracksById.get(str);
				
				// if name is set, call track loaded
				if (entry.name != null)
				{
					notifyTrackLoaded(str);
				}

				// if small image is set, call small art loaded
				if (entry.smallImage != null)
				{
					notifySmallArtLoaded(str);
				}

				// if large image is set, call large art loaded
				if (entry.largeImage != null)
				{
					notifyLargeArtLoaded(str);
				}
				
				return;
			}

			if (currentTrack == null)
			{
				String metaDataUrl = "http://" + Theme.getInstance().errorMessage + "/mrhapsody/?cmd=gettrackmetadata&id=" + str;
				((ConnectionManager)ObjectCache.get(1)).enqueue(new ResourceRequest(metaDataUrl, this, null,
                    4, null));
			}
			else
			{
				// we will download the new track
				pendingTrackId = str;
			}
		}
	}
	
	/**
	 * The URL is fetched as given, and its response goes through the same parsing path as track
	 * metadata.
	 */
	public final void requestNextPlaylistTrack(String playlistTrackUrl)
	{
        new StringBuffer().append("requestNextPlaylistTrack(").append(playlistTrackUrl).append(")").toString();
		if (currentTrack == null)
		{
			awaitingPlaylist = true;
			((ConnectionManager)ObjectCache.get(1)).enqueue(new ResourceRequest(playlistTrackUrl, this, null, 4, null));
		}
		else
		{
			// we will download the new track
			pendingTrackId = playlistTrackUrl;
		}
	}

	private void notifyTrackLoaded(String trackId)
	{
		if ((listeners != null) && (listeners.size() > 0))
		{
			for (int i = 0; i < listeners.size(); i++)
			{
				listeners.elementAt(i);
			}
		}
	}
	
	private void notifyTrackMetaDataReady(String trackId)
	{
		if ((listeners != null) && (listeners.size() > 0))
		{
			for (int i = 0; i < listeners.size(); i++)
			{
				// This is the one notification here that calls a listener method.
				MetaDataListener listener = (MetaDataListener)listeners.elementAt(i);
				listener.onMetaDataReady(trackId);
			}
		}
	}

	private void notifySmallArtLoaded(String trackId)
	{
		if ((listeners != null) && (listeners.size() > 0))
		{
			for (int i = 0; i < listeners.size(); i++)
			{
				listeners.elementAt(i);
			}
		}
	}
	
	private void notifyLargeArtLoaded(String trackId)
	{
		if ((listeners != null) && (listeners.size() > 0))
		{
			for (int i = 0; i < listeners.size(); i++)
			{
				listeners.elementAt(i);
			}
		}
	}

	public final void onComplete(ResourceRequest httpRequest, InputStream inputStream, long totalLength)
	{
		// parse the response
		parser = new MetaDataParser();
		parser.handler = this;
		parser.parse(inputStream);
	}
	
	public final void onFailure(ResourceRequest httpRequest, Exception e)
	{
		// Only the playlist flag is reset. A deferred request stays in pendingTrackId until some
		// later track finishes its chain.
		awaitingPlaylist = false;
	}

	public final void setIcon(ImageRequest httpRequest, Image image)
	{
		// Images are sorted by width: 70 becomes the small image and 170 the large. Any other
		// width is not stored, but the chain still continues.
		if (image.getWidth() == 70)
		{
			currentTrack.smallImage = image;
			notifySmallArtLoaded(currentTrack.id);
		}
		else if (image.getWidth() == 170)
		{
			currentTrack.largeImage = image;
			notifyLargeArtLoaded(currentTrack.id);
		}

		// After an image arrives, the large image is requested if its URL is known and it is not
		// loaded yet. Otherwise the chain ends and any deferred request starts.
		if ((currentTrack.largeImageUrl != null) && (currentTrack.largeImage == null))
		{
			// request large image
			imageLoader = ImageRequest.create(currentTrack.largeImageUrl, this);
			imageLoader.load();
		}
		else
		{
			startPending();
		}
	}
	
	public final void openElement(int parseMode, String element, AttributeList attributes)
	{
		currentElement = element;
		// A "track" element starts a fresh entry; every element name is recorded for text.
		if (element.equals("track"))
		{
			currentTrack = new TrackEntry();
		}
	}
	
	/**
	 * Only id, name and albumimageurl are stored, and artistblurb text is appended to the blurb
	 * list. The other listed elements and any unlisted element are ignored.
	 */
	public final void text(String text)
	{
		if (currentElement.equals("id"))
		{
            new StringBuffer().append(" * id=").append(text).toString();
			currentTrack.id = text;
		}
		else if (currentElement.equals("name"))
		{
            new StringBuffer().append(" * name=").append(text).toString();
			currentTrack.name = text;
		}
		else if (currentElement.equals("artistid"))
		{
            new StringBuffer().append(" * artistid=").append(text).toString();
		}
		else if (currentElement.equals("artistname"))
		{
            new StringBuffer().append(" * artistname=").append(text).toString();
		}
		else if (currentElement.equals("albumid"))
		{
            new StringBuffer().append(" * albumid=").append(text).toString();
		}
		else if (currentElement.equals("albumname"))
		{
            new StringBuffer().append(" * albumname=").append(text).toString();
		}
		else if (currentElement.equals("albumimageurl"))
		{
            new StringBuffer().append(" * albumimageurl=").append(text).toString();
			currentTrack.smallImageUrl = text;
		}
		else if (currentElement.equals("albumimageurl170x170"))
		{
		}
		else if (currentElement.equals("artistbio"))
		{
			
		}
		else if (currentElement.equals("artistblurb"))
		{
			currentTrack.artistBlurbs.addElement(text);
		}
	}
	
	public final void closeElement(int parseMode, String element)
	{
		if (element.equals("track"))
		{
			// An entry with the same id replaces the cached one.
			tracksById.put(currentTrack.id,currentTrack);

			if (awaitingPlaylist)
			{
				awaitingPlaylist = false;
				notifyTrackMetaDataReady(currentTrack.id);
			}
			else
			{
				notifyTrackLoaded(currentTrack.id);
			}
			
			// if small image url is set and not loaded, request it
			if ((currentTrack.smallImageUrl != null) && (currentTrack.smallImage == null))
			{
				// request small image
				imageLoader = ImageRequest.create(currentTrack.smallImageUrl, this);
				imageLoader.load();
			}
			// otherwise, check for the large image
			else if ((currentTrack.largeImageUrl != null) && (currentTrack.largeImage == null))
			{
				// request large image
				imageLoader = ImageRequest.create(currentTrack.largeImageUrl, this);
				imageLoader.load();
			}
			else
			{
				startPending();
			}
		}
	}

	/**
	 * Cached per-track data. The image URLs and the images are null until known or loaded.
	 */
	private static final class TrackEntry
	{
		public String id = null;
		public String name = null;

		public Vector artistBlurbs = null;

		public String smallImageUrl = null;

		public String largeImageUrl = null;
		
		public Image smallImage = null;

		public Image largeImage = null;

		TrackEntry()
		{
			artistBlurbs = new Vector(3);
		}
	}

	/** Ends the current track's loading and sends the request that waited for it, if any. */
	private void startPending()
	{
		// currentTrack is cleared first so the resumed request is sent rather than deferred again.
		// Because nothing defers it now, clearing pendingTrackId after the call loses no request.
		currentTrack = null;
		// if we requested something before, request it now
		if (pendingTrackId != null)
		{
			// A "Tra" prefix is treated as a track id; anything else is treated as a playlist URL.
			if (pendingTrackId.startsWith("Tra"))
			{
				requestTrackMetaData(pendingTrackId);
			}
			else
			{
				requestNextPlaylistTrack(pendingTrackId);
			}
			pendingTrackId = null;
		}
	}
}
