/*
 * Shows one local-library album as a menu screen and lets the user delete or redownload its
 * tracks. onTitleChanged picks the album from the uri's oid, sid or name parameter, and onLoad
 * builds a header, one row per track and the album actions from it. The delete command checks what
 * kinds of track the album holds and may ask for confirmation. deleteTracks then removes the
 * files, first stopping playback and waiting for the player's 606 event if one of the album's
 * tracks is playing. showAlbum then rebuilds the screen from the reloaded album, or sends the
 * browser back to the library when the album has no tracks left. onLoad shows nothing until album
 * has been set.
 */
package unnamed;

import java.util.Vector;

public final class AlbumScreen extends BrowserMenuScreen implements ActionHandler
{
private PlayerController player;
private DownloadManager2 mediaCache;
private MediaStore library;
private ItemRecord album;

public AlbumScreen(String pageUrl)
	{
	super(pageUrl);
	// Shared components are fetched from ObjectCache by slot: 5 is the player, 0 the download
	// manager and 2 the media store.
	this.player=(PlayerController)ObjectCache.get(5);
	this.mediaCache=(DownloadManager2)ObjectCache.get(0);
	this.library=(MediaStore)ObjectCache.get(2);
	}

public static String getAlbumUri(int id)
	{
	// Produces the form that onTitleChanged resolves by record id, for example id 7 gives a uri
	// ending in oid=7.
	return "rn1://localLib/album&oid="+id;
	}

public static String getAlbumSidUri(int id)
	{
	return "rn1://localLib/album&sid="+id;
	}

public final void onTitleChanged(String uri)
	{
	// Lookup order is oid, then sid, then a non-empty name query parameter. The id is parsed from
	// everything after the marker, so it must end the uri. If no form matches, album keeps its
	// previous value.
	int index=uri.indexOf("oid=");
	if(index!=-1)
		{
		int id=Integer.parseInt(uri.substring(index+4));
		this.album=this.library.getAlbumById(id);
		}
	else
		{
		index=uri.indexOf("sid=");
		if(index!=-1)
			{
			final int id=Integer.parseInt(uri.substring(index+4));
			this.album=((MediaStore)ObjectCache.get(2)).getAlbumByParentId(id);
			}
		else
			{
			String name;
			if(StringUtil.isNotEmpty(name=AbstractRequestHandler.getQueryParam(uri,"name")))
				{
				this.album=((MediaStore)ObjectCache.get(2)).getAlbumByName(name,false);
				}
			}
		}
	}

public final void onLoad()
	{
	if(this.album==null)
		{
		return;
		}
	final DownloadManager2 downloads=(DownloadManager2)ObjectCache.get(0);
	final Vector tracks=this.album.getTrackList();
	// An albumId of -1 suppresses the server album link built below.
	final int albumId=this.album.getCount();
	this.createHeader(this.album);
	boolean redownloadable=false;
	final int size=tracks.size();
	// The array is reused for every track. Slots 1 to 4 are overwritten with the current track url
	// and slots 0 and 5 stay null.
	final String[] urls=new String[6];
	for(int i=0;i<size;++i)
		{
		final ItemData track=(ItemData)tracks.elementAt(i);
		final int trackId=track.id;
		final DownloadTask task=downloads.findTaskByKey(trackId);
		String url=TrackScreen.buildTrackUrl("album",this.album.recordId,track.recordId);
		urls[2]=urls[4]=urls[3]=urls[1]=url;
		// A track with a download task becomes a selected download row sized by the task's total.
		// Any other track becomes a plain playlist row.
		if(task!=null)
			{
			final ChoiceItem item;
			(item=this.addDownloadItem(urls,trackId,task.getTotalSize(),"/Track_Unsel.png","/Track_Sel.png",describeTrack(track),false)).setSelected(true);
			}
		else
			{
			this.addPlaylistItem(track,urls[3],"/Track_Unsel.png","/Track_Sel.png",describeTrack(track));
			}
		// One read-only track is enough to add the redownload section after the loop.
		redownloadable|=track.isReadOnly();
		}
	this.addPlaceholder();
	this.addSimpleItem("/Delete_Unsel.png","/Delete_Sel.png",52,"com.altarel.mozart.album.delete",this);
	this.addPlaceholder();
	String albumUrl;
	// The album link is built only when the config key is non-empty and albumId is not -1.
	// Otherwise addNamedItem receives null.
	if(StringUtil.isNotEmpty(albumUrl=AppConfig.getInstance().get("server.root.album"))&&albumId!=-1)
		{
		albumUrl=albumUrl+albumId;
		}
	else
		{
		albumUrl=null;
		}
	this.addNamedItem(albumUrl,"/Album_Unsel.png","/Album_Sel.png",203);
	this.addNamedItem(UrlBuilder.buildAlbumSuggestionsUrl(albumId),"/you_may_also_like_unsel.png","/you_may_also_like_sel.png",30);
	if(redownloadable)
		{
		this.addPlaceholder();
		this.addResText(174);
		this.addSimpleItem("/download.png","/download_Highlight.png",148,"com.altarel.mozart.album.redownload",this);
		}
	this.addTextItem(50);
	if(size>0)
		{
		this.selectedIndex=1;
		}
	}

/**
 * The record key becomes the first header line and the name the second. Either one falls back to a
 * bracketed localized placeholder when empty. Cover art is loaded from the first track at the
 * configured size, 140 by 140 by default, only when the record has tracks.
 */
private TitledItemPanel createHeader(ItemRecord record)
	{
	final TitledItemPanel panel=Widget2.getDefaultStyle().createScrollPanel();
	final String key=record.getKey();
	String title=record.name;
	String name;
	if(!StringUtil.isNotEmpty(name=key))
		{
		name=FontManager.wrapInBrackets(Localizer.getString(3));
		}
	if(!StringUtil.isNotEmpty(title))
		{
		title=FontManager.wrapInBrackets(Localizer.getString(4));
		}
	panel.setHeader(0,name);
	panel.setHeader(1,title);
	panel.showDivider=false;
	panel.setExpanded(false);
	panel.setTrack(null, record);
	if(0<record.getSize())
		{
		final AppConfig settings;
		final ImageHolder cover=ImageHolder.fromDataSource(record.getTrack(0),(settings=AppConfig.getInstance()).getInt("album.cover.width",140),settings.getInt("album.cover.height",140),0);
		cover.startLoad();
		panel.setItem(1,cover);
		}
	this.addToPrimaryPane(panel);
	return panel;
	}

/**
 * For example, sortOrder 3 and title Intro give "3. Intro", and sortOrder 0 gives just "Intro". A
 * missing title with no positive number yields an empty string.
 */
private static String describeTrack(ItemData track)
	{
	final StringBuffer buffer=new StringBuffer();
	final String title=track.name;
	final int number;
	if((number=track.sortOrder)>0)
		{
		buffer.append(Integer.toString(number));
		buffer.append(". ");
		}
	if(StringUtil.isNotEmpty(title))
		{
		buffer.append(title);
		}
	return buffer.toString();
	}

public final boolean updateEnabled(String command,MenuItem2 action)
	{
	// Commands are compared by reference with the same literals that onLoad registers.
	if("com.altarel.mozart.album.delete" == command||"com.altarel.mozart.album.redownload" == command)
		{
		action.setEnabled(true);
		return true;
		}
	return super.updateEnabled(command,action);
	}

public final boolean handleCommand(String command,MenuItem2 action)
	{
	if("com.altarel.mozart.album.delete" == command)
		{
		this.deleteAlbum();
		return true;
		}
	if("com.altarel.mozart.album.redownload" == command)
		{
		// The redownload command opens a redownload url built from every track of the album.
		this.shareAlbum();
		return true;
		}
	return super.handleCommand(command,action);
	}

private void deleteAlbum()
	{
	if(this.album==null)
		{
		return;
		}
	// Holds 0 or 1 and acts as a flag.
	int hasPlainFiles=0;
	boolean hasSpecial=false;
	Vector tracks;
	int size=(tracks=this.album.getTrackList()).size();
	for(int i=0;i<size;++i)
		{
		ItemData track=(ItemData)tracks.elementAt(i);
		if(track.isPlainFile())
			{
			hasPlainFiles=1;
			}
		if(track.isSpecial())
			{
			hasSpecial=true;
			}
		}
	// An album holding any plain-file or special track needs confirmation. Otherwise every track
	// passes canRemove, so a delete without force removes them all.
	if(hasPlainFiles!=0||hasSpecial)
		{
		this.showDeleteConfirm(hasSpecial);
		return;
		}
	this.deleteTracks(this.album,false,false);
	}

private void showDeleteConfirm(final boolean hasSpecial)
	{
	// The drm.delete setting, true by default, becomes the dialog data and comes back as
	// deleteSpecial when choice 0 is taken. The extra warning appears only when the setting is
	// false and the album has special tracks.
	final boolean drmDelete=AppConfig.getInstance().getBoolean("drm.delete",true);
	final Dialog dialog;
	(dialog=Widget2.getDefaultStyle().createDialog()).listener=this;
	dialog.setTitle(Localizer.getString(160));
	if(!drmDelete&&hasSpecial)
		{
		dialog.addMessage(Localizer.getString(188));
		}
	dialog.addMessage(Localizer.getString(169));
	dialog.addCommand(Localizer.getString(190),4,0);
	dialog.addCommand(Localizer.getString(191),7,1);
	dialog.addCommand(Localizer.getString(88),5,2);
	dialog.showWithData(drmDelete?Boolean.TRUE:Boolean.FALSE);
	}

public final void onDialogResult(Dialog dialog,int choice,Object data)
	{
	dialog.dismiss();
	switch(choice)
		{
		case 0:
		this.deleteTracks(this.album,true,((Boolean)data).booleanValue());
		break;
		case 1:
		this.deleteTracks(this.album,false,false);
		break;
		}
	}

/**
 * Returns true only when the player state is nonzero and its request tag equals one of the
 * record's tracks.
 */
private static boolean containsActiveTrack(ItemRecord record,MediaPlayerController mediaPlayer)
	{
	final int state;
	if((state=mediaPlayer.getState())!=0)
		{
		final ItemData current=(ItemData)mediaPlayer.getRequestTag();
		Vector tracks;
		for(int i=0,size=(tracks=record.getTrackList()).size();i<size;++i)
			{
			ItemData track;
			if((track=(ItemData)tracks.elementAt(i)).equals(current))
				{
				return true;
				}
			}
		}
	return false;
	}

/**
 * The removal and the screen refresh happen either right away or, when the album is playing,
 * inside a one-shot player listener.
 */
private void deleteTracks(final ItemRecord record,final boolean force,final boolean deleteSpecial)
	{
	final MediaPlayerController mediaPlayer=(MediaPlayerController)ObjectCache.get(6);
	if(containsActiveTrack(record,mediaPlayer))
		{
		// wait for playback to stop before removing the files
		mediaPlayer.addListener(new PlayerListener2()
			{
			private final MediaPlayerController playerRef=mediaPlayer;
			private final ItemRecord albumRef=record;
			private final boolean forceRef=force;
			private final boolean allowSpecialRef=deleteSpecial;
			private final AlbumScreen outer;

			{
			outer=AlbumScreen.this;
			}

			// The listener ignores every event except 606. It unregisters itself before removing,
			// so the removal runs once.
			public final void onEvent(final int eventId,final Flag source,final Object meta,final Object data)
				{
				if(eventId==606)
					{
					playerRef.removeListener(this);
					outer.removeTracks(albumRef,forceRef,allowSpecialRef);
					AlbumScreen.openAlbumOf(outer,albumRef);
					}
				}
			});
		// The listener is registered before playback is stopped, so removal waits for the player's
		// event instead of running here.
		this.player.stopPlayback();
		return;
		}
	this.removeTracks(record,force,deleteSpecial);
	this.showAlbum(record);
	}

private void showAlbum(ItemRecord record)
	{
	final MediaStore library=(MediaStore)ObjectCache.get(2);
	try
		{
		ItemRecord reloaded;
		if((reloaded=library.getAlbumById(record.recordId))!=null&&reloaded.getSize()>0)
			{
			this.album=reloaded;
			this.clearChildren();
			this.onLoad();
			this.onRefresh();
			// A height of 0 lets constrainSize recompute the height for the current width after
			// the rows were rebuilt.
			this.setSize(this.constrainSize(new Size(this.boundsWidth,0)));
			this.activateSelected(false);
			this.refreshPanes();
			return;
			}
		}
	catch(ErrorCodeException e)
		{
		}
	final BrowserController browser;
	(browser=this.host).clearHistory(true);
	final String key=record.getKey();
	Vector artists=library.getArtists();
	Vector albums=null;
	ProtoObject artist=null;
	for(int i=artists.size()-1;i>=0;--i)
		{
		// The last artist whose name equals the album key wins.
		if(key.equals((artist=(ProtoObject)artists.elementAt(i)).name))
			{
			albums=library.getAlbumsOfArtist(artist);
			break;
			}
		}
	// Falls back to the library page when no artist name matches the key or the matching artist
	// has no albums.
	if(albums!=null&&albums.size()>0&&artist!=null)
		{
		browser.pushHistory(UrlBuilder.getHomepageUrl());
		browser.pushHistory("rn1://localLib/myLibrary");
		browser.queueRequest(LibraryMenuScreen.artistAlbumsUrl(artist.recordId),null,1);
		}
	else
		{
		browser.pushHistory(UrlBuilder.getHomepageUrl());
		browser.queueRequest("rn1://localLib/myLibrary",null,1);
		}
	}

/**
 * Sums what removeTrack returns for every track. A failing track does not stop the loop, and the
 * first failure is reported once as error 69999. The partial sum is still returned after an error.
 */
public final long removeTracks(final ItemRecord album,final boolean force,final boolean deleteSpecial)
	{
	ObjectCache.get(2);
	final DownloadManager2 downloads=(DownloadManager2)ObjectCache.get(0);
	long freed=0L;
	try
		{
		// keep going after a failure and report the first one at the end
		Exception first=null;
		Vector tracks;
		for(int i=0,size=(tracks=album.getTrackList()).size();i<size;++i)
			{
			ItemData track=(ItemData)tracks.elementAt(i);
			try
				{
				freed+=this.removeTrack(downloads,track,force,deleteSpecial);
				}
			catch(Exception error)
				{
				if(first==null)
					{
					first=error;
					}
				}
			}
		if(first!=null)
			{
			throw first;
			}
		}
	catch(Exception e)
		{
		BaseMidlet.getInstance().onError(new ErrorCodeException(69999));
		}
	return freed;
	}

/**
 * If the download manager holds state for the track and a task exists under that state's
 * lastModified value, the task is removed and the state is added back. Failures there are ignored.
 * The track is then deleted from the library only if canRemove allows it, with the third argument
 * true when deleteSpecial is set or the track is not special.
 */
private long removeTrack(final DownloadManager2 downloads,final ItemData track,final boolean force,final boolean deleteSpecial)
	{
	final DownloadState state;
	if((state=downloads.getItem(track.id))!=null)
		{
		final long taskId=state.lastModified;
		DownloadTask task;
		if((task=this.mediaCache.findTaskById(taskId))!=null)
			{
			try
				{
				this.mediaCache.remove(task,false);
				downloads.addItem(state);
				}
			catch(Exception e)
				{
				}
			}
		}
	if(canRemove(track,force))
		{
		final Vector single;
		(single=new Vector(1)).addElement(track);
		return this.library.deleteTracks(single,false,deleteSpecial||!track.isSpecial());
		}
	return 0L;
	}

/**
 * With force every track may go. Without force a special track is kept, and so is a plain file,
 * for example a special plain file gives false.
 */
private static boolean canRemove(final ItemData track,final boolean force)
	{
	return force?true:track.isSpecial()?false:!track.isPlainFile();
	}

private void shareAlbum()
	{
	if(this.album!=null)
		{
		String url;
		url=UrlBuilder.buildRedownloadUrl(this.album.getTrackList());
		this.host.loadUrl(url,null);
		}
	}

/**
 * Static entry point used by the anonymous player listener.
 */
public static void openAlbumOf(AlbumScreen screen,ItemRecord record)
	{
	screen.showAlbum(record);
	}
}
