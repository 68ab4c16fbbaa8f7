/*
 * Resolves local-library link paths into screens, playback, imports, deletions and settings
 * changes. The public setField method compares the path against fixed names and prefixes. Some
 * branches act directly or through a private helper. Others only fill a set of list variables, and
 * a shared tail turns those into one ItemContainer page. Two fields carry state between calls:
 * pendingTrack is written by the resume prompt route and read by the routes that prompt's buttons
 * link to. nowPlayingScreen is built once and shown again on every later request. Deleting a
 * playing track is deferred to a player state listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** 
 *  Handles rn1://localLib/ link requests of the local media library
 */
public final class LibraryLinkHandler extends AbstractRequestHandler
{
    /**
     * Created in the constructor, which deletes any leftover temp file it reports. The same
     * instance is passed to HomeScreen and is fetched when the browser goes online.
     */
    public PromoManager connectionManager;
    /**
     * Stays null when "report.enabled" is false, so every use below checks for null first.
     */
    public SessionLogger reportManager;
    
    private MIDlet midlet;
    /**
     * Created lazily by showNowPlaying and then reused, so showNode runs only for the track given
     * on the first call.
     */
    private NowPlayingScreen nowPlayingScreen=null;
    /**
     * Set by "resume/ask" and read by "resume/resume" and "showPlayer". It keeps its value until
     * the next "resume/ask" overwrites it.
     */
    private MediaNode pendingTrack;

    public LibraryLinkHandler(ViewManager controller, MIDlet midlet)
    {
        super(controller);
        this.midlet=midlet;
        
        // Reporting defaults to on when the setting is absent. The session opened here is closed
        // and saved by the "exitNotification" route.
        if(Settings.getInstance().getBoolean("report.enabled", true))
        {
            reportManager=new SessionLogger();
            reportManager.markSessionStart();
        }
        connectionManager=new PromoManager();
        if(connectionManager.hasTempFile())
            connectionManager.cleanup();        
    }

    public final void setField(String url, Object data, PageTransition pageTransition)
    {
        // A null or empty path does nothing.
        if(!Utils.isNonEmpty(url))
        {
            final String message="Invalid link url:"+url;
            return;
        }
        
        // "recover" resets the open library and restarts an import. It returns early, so no list
        // page is built.
        if(url.startsWith("recover"))
        {
            MusicLibrary.getOpenInstance().reset();

            ImportListener importDelegate=null;
            // For example, "recover|abc" gives tail "abc", and each size change during the import
            // then clears property "abc" on the owner. Without a '|' no listener is passed.
            final int trackIdIndex=url.indexOf('|');
            if(trackIdIndex>=0)
            {
                final String tail=url.substring(trackIdIndex+1);
                importDelegate=new ImportListener()
                {
                    private final String value=tail;
                    public void onSizeChanged(int tracksFound, int tracksImported)
                    {
                        LibraryLinkHandler.this.owner.clearProperty(this.value, null);
                    }
                };
            }
            ImportCoordinator.start(true, null, null, true, importDelegate);
            return;
        }

        //Handle MIDLet exit
        if("exitNotification".equals(url))
        {
            if(reportManager!=null)
            {
                reportManager.markSessionEnd();
                reportManager.saveSession();
            }
            return;
        }

        // Only the branches that set listNode below produce a page in the shared tail: playlists,
        // albums, artists, expandArtist, genres, expandGenre and allTracksOfArtist. Every other
        // branch leaves these defaults untouched.
        MusicLibrary library=MusicLibrary.getInstance();
        MediaNode listNode=null;
        String listTitle=null;
        String listHeader=null;
        String childLink=null;
        String headerLink=null;
        String headerTitle=null;
        MediaNode objectNode=null;
        boolean showHeader=false;
        // Container codes used by addTrackItems and addHeaderItem: 0 plain, 1 artists, 2 albums, 3
        // tracks, 4 playlists. They pick row icons, the empty-name placeholder and, for 3,
        // download status rows.
        int containerType=0;
        // When set, this row is appended after a DetailText at the very end of the page.
        TrackRow extraItem=null;

        //Route url-requests to local handlers
        if("playlists".equals(url))
        {
            listNode=library.loadPlaylists();
            listTitle=LocaleResources.getString(57);
            childLink="rn1://localLib/expandPlaylist";
            containerType=4;//playlists
            
        }else if("albums".equals(url))
        {
            listNode=library.getAlbums();
            listTitle=LocaleResources.getString(37);
            childLink="rn1://localLib/expandAlbum";
            headerLink="rn1://localLib/allTracks";
            headerTitle=LocaleResources.getString(36);
            showHeader=true;
            containerType=2;//albums
            
        }else if(url.startsWith("expandPlaylist"))
        {
            // Matched by prefix, so the path can carry a "name" query parameter that lookupList
            // uses when data is not a MediaNode.
            openListScreen(url, data, pageTransition, library, true);

        }else if(url.startsWith("expandAlbum"))
        {
            openListScreen(url, data, pageTransition, library, false);

        }else if(url.startsWith("launchNativePlayer"))
        {
            launchNativePlayer(url, library);

        }else if("allTracks".equals(url))
        {
            // Builds its own page, so listNode stays null and the shared tail is skipped.
            playAllTracks(library.getAllTracks(), pageTransition);

        }else if("artists".equals(url))
        {
            listNode=library.getArtists();
            listTitle=LocaleResources.getString(44);
            childLink="rn1://localLib/expandArtist";
            headerLink="rn1://localLib/albums";
            headerTitle=LocaleResources.getString(43);
            showHeader=true;
            containerType=1;//artists
            
        }else if("expandArtist".equals(url))
        {
            // A null data object for this route fails fast instead of reaching the cast.
            if(data==null)
                throw new IllegalArgumentException("data object can't be null");

            MediaNode artistNode=(MediaNode)data;
            String artist=artistNode.name;
            if(!Utils.isNonEmpty(artist))
                artist=Theme.bracket(LocaleResources.getString(83));

            listNode=library.getAlbumsByArtist(artistNode);
            // Renames the node returned by the library so it carries the same display name as the
            // header.
            listNode.name=artist;
            childLink="rn1://localLib/expandAlbum";
            listTitle=LocaleResources.getString(37);
            listHeader=artist;
            headerTitle=LocaleResources.getString(40);
            headerLink="rn1://localLib/allTracksOfArtist";
            objectNode=artistNode;
            containerType=2;//albums
            
            //Add "brand store" item
            TrackRow brandStore=new TrackRow();
            extraItem=brandStore;
            brandStore.setPlaceholderIcon(37);
            brandStore.setSelectedPlaceholder(38);
            brandStore.setText(LocaleResources.getString(41), 0);
            // A negative id means the library has no artist id. The row is then disabled and gets
            // no link.
            int brandStoreId=library.getArtistId(artistNode);
            //Only provide brand link if artistId was available
            if(brandStoreId>=0)
            {
                Settings settings=Settings.getInstance();
                String linkPrefix=settings.getValue("server.root.artist");
                // The link is the configured prefix with the id appended, for example prefix +
                // "42" for id 42.
                brandStore.setHint(linkPrefix+brandStoreId);
            }
            else
                brandStore.setDisabled(true);
            
        }else if("genres".equals(url))
        {
            // No title is set, so the page has no title bar or header. Type stays 0, so rows get
            // no placeholder icons.
            listNode=library.getGenres();
            childLink="rn1://localLib/expandGenre";
            
        }else if("expandGenre".equals(url))
        {
            if(data==null)
                throw new IllegalArgumentException("data object can't be null");

            listNode=library.getArtistsByGenre((MediaNode)data);
            childLink="rn1://localLib/expandArtist";
            
        }else if("play".equals(url))
        {
            if(data==null)
                throw new IllegalArgumentException("data object can't be null");

            // Playback may detour through the "resume/ask" prompt; see playTrack.
            playTrack(pageTransition, (MediaNode)data);
            
        }else if(url.startsWith("resume/ask"))
        {
            //Ask if current track should be interrupted
            this.pendingTrack=(MediaNode)data;
            // Unlike "play", this route does not check data for null, so pendingTrack may become
            // null.
            showResumePrompt();
            
        }else if(url.startsWith("resume/resume"))
        {
            // Clears the pending-start property before playback starts, then queues the track
            // saved by "resume/ask".
            owner.clearProperty("rn1://downloads/startPending", null);
            startPlayback(pageTransition, pendingTrack);
            
        }else if("showPlayer".equals(url))
        {
            // Also starts playback of the saved pendingTrack.
            startPlayback(pageTransition, pendingTrack);
            
        }else if("delete".equals(url))
        {
            deleteTrack((MediaNode)data);

        }else if("Clear".equals(url))
        {
            // Resets the instance from getInstance, while "recover" resets the one from
            // getOpenInstance.
            MusicLibrary.getInstance().reset();
            
        }else if("pcmpSideload".equals(url))
        {
            // The three import routes differ only in the integer mode passed to ImportCoordinator.
            ImportCoordinator.start(0, true);

        }else if("wapSideload".equals(url))
        {
            ImportCoordinator.start(1, true);
            
        }else if("scanDrive".equals(url))
        {
            ImportCoordinator.start(2, true);
            
        }else if("refreshLibrary".equals(url))
        {
            ImportCoordinator.start(false, null, null, true);
            
        }else if("cancelScan".equals(url))
        {
            ImportCoordinator.cancel();
            
        }else if("cancelFilter".equals(url))
        {
            cancelFilterScreen();
            
        }else if("homepage".equals(url))
        {
            showHomepage(pageTransition);

        }else if("event://browserGoingOnline".equals(url))
        {
            // Going online triggers the promo fetch and, when reporting is enabled, sends the
            // session log.
            connectionManager.fetch();
            if(reportManager!=null)
                reportManager.sendLog();
            
        }else if("myLibrary".equals(url))
        {
            showMyLibrary(pageTransition);

        }else if("shufflePlayAll".equals(url))
        {
            //Queue shuffled queue and bring up player
            MetaDataListener map=MetaDataListener.getInstance();
            // Shuffle is set before the queue is loaded. The current track id is read only after
            // setQueue, so it refers to the queue just set.
            map.setShuffle(true);
            map.setQueue(library.getAllTracks(), 0);
            showNowPlaying(pageTransition, library.findByKey(map.getCurrentTrackId()));

        }else if("nowDownloading".equals(url))
        {
            DownloadPage mediaPlayer=new DownloadPage();
            mediaPlayer.host=owner;
            mediaPlayer.showItemPicker();
            pageTransition.showItem(mediaPlayer, "rn1://localLib/nowDownloading");
            
        }else if("nowPlaying".equals(url))
        {
            // Only states 5 and 6 show a screen; in any other state this route does nothing.
            if(MetaDataListener.getInstance().state==5)
                showNowPlaying(pageTransition, (MediaNode)data);
            else if(MetaDataListener.getInstance().state==6)
            {
                Element playerScreen=MetaDataListener.getInstance().buildNowPlaying((MediaNode)null);
                pageTransition.showItem(playerScreen, null);
            }            
        }else if("settings".equals(url))
        {
            showSettings(pageTransition);
            
        }else if("repeat".equals(url))
        {
            CheckItem checkItem=(CheckItem)data;
            // The checkbox value is copied into the player, then a repaint is requested so the new
            // value is drawn.
            MetaDataListener.getInstance().setRepeat(checkItem.checked);
            owner.requestRepaint();

        }else if("shuffle".equals(url))
        {
            CheckItem checkItem=(CheckItem)data;
            MetaDataListener.getInstance().setShuffle(checkItem.checked);
            owner.requestRepaint();
        }
        else if("updateMyLibrary".equals(url))
        {
            refreshMyLibrary();
        }
        //Show tracks of a specific artist
        else if("allTracksOfArtist".equals(url))
        {
            if(data==null)
                throw new IllegalArgumentException("data object can't be null");

            MediaNode artistNode=(MediaNode)data;

            // Type 3 makes addTrackItems show a status row for tracks that have a download entry.
            // Each row links to "play".
            listNode=library.getTracksByArtist(artistNode);
            childLink="rn1://localLib/play";
            listTitle=LocaleResources.getString(45);
            listHeader=artistNode.name;
            showHeader=true;
            containerType=3;//tracks
        }
        else if("myAccount".equals(url))
            showMyAccountMenu();

        else if("gotoMyAccount".equals(url))
            openMyAccountWeb();

        else if("about".equals(url))
        {
            Element about=buildAboutScreen();
            pageTransition.showItem(about, "rn1://localLib/about");
        }
        else if("askSetupNewPhone".equals(url))
        {
            Settings settings=Settings.getInstance();
            String address=settings.getValue("server.setup.phone.address");
            System.out.println("SETUP="+address);
            // The configured address is handed to the page transition as its payload. A null
            // address is passed on unchanged.
            pageTransition.setPayload(address, null);
        }
        else if(url.startsWith("setupNewPhone"))
        {
            // The whole path, including any parameters after the prefix, is passed to the import.
            ImportCoordinator.start(false, url, owner, true);
        }
        else if("switchToFullClient".equals(url))
            Settings.getInstance().setValue("mode.store", "false");

        else if("switchToStoreOnly".equals(url))
            Settings.getInstance().setValue("mode.store", "true");

        //Build a list page for the selected node
        if(listNode!=null)
        {
            ItemContainer containerItem=new ItemContainer();
            containerItem.host=owner;

            if(listTitle!=null)
            {
                TitleBar titleBar=new TitleBar();
                titleBar.title=listTitle;
                containerItem.scrollBar=titleBar;
                // The detail line appears only when a title is also set. Both list branches that
                // set a header also set a title.
                if(listHeader!=null)
                {
                    //Add optional detail text item
                    LabelItem detailText=new LabelItem();
                    detailText.setText(listHeader, 0);
                    detailText.alignment=1;
                    containerItem.addItem(detailText);
                }
            }
            
            Vector children=listNode.children;
            // A node with no child vector gets a single placeholder label. The header row and item
            // rows are then skipped.
            if(children==null)
            {
                LabelItem labelItem=new LabelItem();
                labelItem.setText("Children is null", 0);
                containerItem.addItem(labelItem);

            }else
            {
                // The header row is added before the optional text box and the item rows, so it
                // sits first in the list.
                addHeaderItem(headerLink, headerTitle, objectNode, 
                        containerItem, containerType);
                if(showHeader)
                    containerItem.showTextBox(null, null, null);
                addTrackItems(childLink, containerItem, children,
                        containerType);
            }
            if(extraItem!=null)
            {
                DetailText detailText=new DetailText();
                containerItem.addItem(detailText);
                //Add extra item at end of list
                containerItem.addItem(extraItem);
            }
            pageTransition.showItem(containerItem, "rn1://localLib/"+url);
        }
    }
    
    /**
     * Builds a confirm form with the prompt text and two actions. Label 28 links to resume/resume
     * and label 21 to showPlayer, and both reuse pendingTrack. owner must be a Displayable,
     * because its width sizes the text. Any progress indicator is dismissed before the form is
     * appended.
     */
    private void showResumePrompt()
    {
        DisplayManager dm=DisplayManager.getInstance();
        int textWidth=((Displayable)owner).getWidth();

        CommandForm confirmForm=new CommandForm();

        ScrollText promptMessage=DisplayManager.createTextBox(
                LocaleResources.getString(71));
        promptMessage.setWidth(textWidth);
        confirmForm.addItem(promptMessage);

        confirmForm.onProgress(LocaleResources.getString(28),
                "rn1://localLib/resume/resume", 11);

        confirmForm.onProgress(LocaleResources.getString(21),
                "rn1://localLib/showPlayer", 13);

        dm.dismissProgress();
        dm.appendElement(confirmForm);
    }

    /**
     * Adds one row per child node. The row kind depends on containerType. Type 0 gets a plain
     * TrackRow without icons. Types 1, 2 and 4 get a TrackRow with the type's icons. Type 3 gets a
     * status row when the track has a download entry, otherwise a NowPlayingItem. Every child must
     * be a MediaNode.
     */
    private static void addTrackItems(String linkPrefix,
        ItemContainer containerItem, Vector children, int containerType)
    {
        int numItems=children.size();
    
        //Set default icons for the various item types
        int itemIcon=-1;
        int itemAltIcon=-1;
        
        // Placeholder used when a child's name is empty. It stays empty for type 0.
        String simpleTitle="";
        switch(containerType)
        {
            case 1://artists
                itemIcon=37;
                itemAltIcon=38;
                simpleTitle=LocaleResources.getString(83);
                break;
                
            case 2://albums
                itemIcon=41;
                itemAltIcon=42;
                simpleTitle=LocaleResources.getString(63);
                break;
                
            case 3://tracks
                itemIcon=43;
                itemAltIcon=44;
                simpleTitle=LocaleResources.getString(84);
                break;
                
            case 4://playlists
                itemIcon=21;
                itemAltIcon=22;
                simpleTitle=LocaleResources.getString(64);
                break;
                
            default:
                break;
        }
        
        //Vector<MediaNode>list
        for(int i=0;i<numItems;i++)
        {
            TrackRow trackItem=null;
            MediaNode albumNode=(MediaNode)children.elementAt(i);
            if(containerType==0)
            {
                trackItem=new TrackRow();
            } 
            else if(containerType==3)//Monitor download progress
            {
                // Tracks must carry an integer attribute 40, the key used to look up a download
                // entry.
                int trackId=albumNode.getInteger(40).intValue();
                MediaNode downloadNode=MusicLibrary.getInstance().findTrackByKey(trackId);
                if(downloadNode!=null)
                {
                    String downloadUrl=downloadNode.getString(24);
                    // A track with a download entry gets a busy status row that observes that
                    // entry's attribute 24.
                    TrackStatusItem statusItem=new TrackStatusItem();

                    //Attach tag, labels and download progress url
                    TrackStatusItem typedItem=statusItem;
                    typedItem.setSubLabels(albumNode.name);
                    typedItem.setLabels(linkPrefix);
                    typedItem.setObservedUrls(downloadUrl);
                    typedItem.setTrackIds(trackId+"");
                    statusItem.tag=albumNode;

                    statusItem.updateFocus(true);
                    typedItem.busy=true;
                    containerItem.addItem(statusItem);
                    // Skips the common setup below, so status rows get no setText, setHint or
                    // icons there.
                    continue;
                } 
                else
                {
                    // A track with no download entry gets a NowPlayingItem bound to its node id,
                    // with its icon enabled.
                    trackItem=new NowPlayingItem();
                    ((NowPlayingItem)trackItem).setTrack(albumNode.id, 0);
                    ((NowPlayingItem)trackItem).showIcon=true;
                }

            }
            //Common item setup
            if(trackItem==null)
            {
                trackItem=new TrackRow();
                trackItem.setPlaceholderIcon(itemIcon);
                trackItem.setSelectedPlaceholder(itemAltIcon);
            }
            String trackTitle=albumNode.name;
            if(!Utils.isNonEmpty(trackTitle))
                trackTitle=Theme.bracket(simpleTitle);
            trackItem.setText(trackTitle, 0);
            // Every row gets the same link, so the tag is what tells the rows apart.
            trackItem.setHint(linkPrefix);
            trackItem.tag=albumNode;
            containerItem.addItem(trackItem);
        }
    }

    /**
     * Adds a header row only when a header link is given. Types 0 and 3 have no header icons, so
     * both icons stay -1.
     */
    private static void addHeaderItem(String headerLink, String headerTitle, 
        Object objectNode, ItemContainer containerItem, int containerType)
    {
        if(headerLink!=null)
        {
            //Set default icons for the various header types
            int itemIcon=-1;
            int itemAltIcon=-1;

            switch(containerType)
            {
                case 1://artists
                    itemIcon=79;
                    itemAltIcon=80;
                    break;

                case 2://albums
                    itemIcon=49;
                    itemAltIcon=50;
                    break;
                    
                case 4://playlists
                    itemIcon=21;
                    itemAltIcon=22;
                    break;
                    
                default:
                    break;
            }
            TrackRow headerItem=new TrackRow();
            headerItem.setPlaceholderIcon(itemIcon);
            headerItem.setSelectedPlaceholder(itemAltIcon);
            headerItem.setText(headerTitle, 0);
            headerItem.setHint(headerLink);
            headerItem.tag=objectNode;
            containerItem.addItem(headerItem);
        }
    }
  
    private void showHomepage(PageTransition pageTransition)
    {
        // The home screen receives the shared PromoManager that setField fetches on going online.
        Element homePage=new HomeScreen(connectionManager, owner);
        pageTransition.showItem(homePage, "rn1://localLib/homepage");
    }
    
    private void showSettings(PageTransition pageTransition)
    {
        MainMenuScreen settingsWindow=new MainMenuScreen();
        settingsWindow.host=owner;
        settingsWindow.buildMenu();
        pageTransition.showItem(settingsWindow, "rn1://localLib/settings");
    }
    
    private void showMyLibrary(PageTransition pageTransition)
    {
        Element libraryPage=new LibraryMenu2(this.owner);
        pageTransition.showItem(libraryPage, "rn1://localLib/myLibrary");
    }
    
    /**
     * Opens the track's file URL from attribute 24 via MIDlet.platformRequest, without building a
     * page. It returns silently when trackid is missing or not a number, when no track matches, or
     * when the track has no URL. The request is made only when "platform.request.native.player" is
     * true, which defaults to false, and a MIDlet was supplied.
     */
    private void launchNativePlayer(String url, MusicLibrary library)
    {
        //Pick trackid query-parameter from url
        String trackParam=AbstractRequestHandler.getQueryParam(url, "trackid");
        if(trackParam==null)
            return;
        
        String trackUrl=null;
        try
        {
            int trackId=Integer.parseInt(trackParam);
            MediaNode track=library.findByKey(trackId);
            trackUrl=track.getString(24);
        }
        catch(Exception e)
        {}
        if(trackUrl==null)
            return;

        Settings settings=Settings.getInstance();
        boolean pcmpEnabled=settings.getBoolean("platform.request.native.player", false);
        settings.getBoolean("content.handler.native.player", false);
        if(pcmpEnabled && midlet!=null)
        {
            final String message="Executing platform request "+trackUrl;
            try
            {
                // Any failure of the platform request is printed and otherwise ignored.
                midlet.platformRequest(trackUrl);            
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the track list of a playlist or an album. A MediaNode in data is used as is. Any other
     * non-null data makes the list be looked up by the "name" query parameter, which may give
     * null. The page is registered under the original link path.
     */
    private void openListScreen(String url, Object data, PageTransition pageTransition,
            MusicLibrary library, boolean isPlaylist)
    {
        if(data==null)
            throw new IllegalArgumentException("data object can't be null");

        MediaNode targetList=null;

        if(data instanceof MediaNode)//Accept a MediaNode object
            targetList=(MediaNode)data;
        else
            targetList=lookupList(url, library, isPlaylist);

        TrackListPage trackList=new TrackListPage(targetList, isPlaylist);
        trackList.textHost=this.owner;
        trackList.host=this.owner;
        trackList.buildLayout();
        pageTransition.showItem(trackList, url);
    }

    /**
     * Returns null when the link has no "name" parameter or nothing matches. Playlists are matched
     * by name. Albums go through updateAlbumRef with the name and 0.
     */
    private static MediaNode lookupList(String linkPrefix, 
            MusicLibrary library, boolean isPlaylist)
    {
        String targetListName=AbstractRequestHandler.getQueryParam(
            linkPrefix, "name");
        if(targetListName==null)
            return null;
        MediaNode itemList=null;
        if(isPlaylist)//Lookup playlist by name
            itemList=library.findPlaylistByName(targetListName);
        else
            itemList=library.updateAlbumRef(targetListName, 0);

        if(itemList==null)
        {
            final String message="Error looking up list("+isPlaylist+") "
                +"by name: "+targetListName;
        }
        return itemList;
    }

    /**
     * Intentionally empty; this handler binds no data to pages.
     */
    public final void bindData(String link, PageStack pageStack, PopupMenu data, boolean focused)
    {
    }

    /**
     * Playlists (type 10001) are deleted at once. For other nodes the player is checked first. If
     * state is 1 or 2 and its source is this track or any track of this album, removal waits for a
     * state event. owner.goBack(true) runs in every case, even while removal is still pending.
     */
    private void deleteTrack(MediaNode trackNode)
    {
        MusicLibrary library=MusicLibrary.getInstance();

        //Special handling for playlists
        if(trackNode.type==10001)
            library.deletePlaylist(trackNode);

        else//Normal list
        {
            AudioPlayer player=AudioPlayer.getInstance();
            String trackUrl=(String)trackNode.getAttribute(24);

            //Check whether the deleted file is currently playing
            boolean trackBusy=false;
            int state=player.getState();

            if(state==1 || state==2)
            {
                String currentUrl = player.getSource();
                // A node without a URL in attribute 24 is treated as an album. Each of its tracks
                // is compared with the player's source.
                if (trackUrl == null) // Delete album
                {
                    MediaNode albumNode = library.getTracksByAlbum(trackNode);
                    int trackCount = albumNode.childCount();

                    for (int i = 0; i < trackCount; i++)
                        if (currentUrl.equals((String)
                                albumNode.childAt(i).getAttribute(24)))
                        {
                            trackBusy = true;
                            break;
                        }
                } else // Single track
                    trackBusy |= trackUrl.equals(currentUrl);
            }

            //Delay deletion until a new state-event arrives
            if(trackBusy)
            {
                class DelayedDeleteHandler implements StateListener
                {
                    private final MusicLibrary library;
                    private final MediaNode node;
                    private final AudioPlayer player;

                    DelayedDeleteHandler(MusicLibrary library,
                            MediaNode node, AudioPlayer player)
                    {
                        this.library=library;
                        this.node=node;
                        this.player=player;
                    }

                    public void onStateChanged(int newState)
                    {
                        // Removal runs only on state 3 or 6. The listener then unregisters itself,
                        // so it fires at most once.
                        if(newState==3 || newState==6)
                        {
                            removeTrack(library, node);
                            player.removeListener(this);
                        }
                    }
                }
                // Registered before stop() so that the state change caused by stopping can reach
                // the listener.
                player.addListener(new DelayedDeleteHandler(library, trackNode,
                        player));

                //Force playback to stop
                player.stop();
            }else
                removeTrack(library, trackNode);
        }
        owner.goBack(true);
    }
    
    /**
     * Type 10503 is a single track. Any other type is treated as an album, and each of its tracks
     * is deleted. The result is false for an album with no tracks or if any deletion fails. The
     * loop still tries every track, so with three tracks and the second failing it returns false
     * but all three were attempted. Any exception is reported to the owner with code 69999 and
     * gives false.
     */
    public final boolean removeTrack(MusicLibrary library, MediaNode trackNode)
    {
        try
        {
            int nodeType=trackNode.type;
            if(nodeType==10503)//single track
                return deleteLibraryEntry(library, trackNode);

            boolean success=true;
            MediaNode albumNode=library.getTracksByAlbum(trackNode);
            int trackCount=albumNode.childCount();
            success=trackCount>0;
            for (int i = 0; i < trackCount; i++)
            {
                MediaNode songNode=albumNode.childAt(i);

                //Remove song from track-list
                success&=deleteLibraryEntry(library, songNode);
            }
            return success;

        }catch (Exception e)
        {
            owner.handleError(new ReturnCodeException(69999));
        }
        return false;
    }
    
    /**
     * If the track has a download entry, its request is cancelled and the entry removed. A failure
     * removing the entry is printed only. The returned value is the library's own deletion result.
     */
    private static boolean deleteLibraryEntry(MusicLibrary library, MediaNode trackNode)
    {
        //Remove file from downloads and cancel it if active
        int trackId=trackNode.getInteger(40).intValue();
        MediaNode downloadNode=library.findTrackByKey(trackId);
        if(downloadNode!=null)
        {
            String downloadUrl=(String)downloadNode.getAttribute(24);
            ConnectionManager downloadList=(ConnectionManager)ObjectCache.get(1);
            downloadList.cancelResourceRequest(downloadUrl);
            
            try
            {
                library.removeDownloadEntry(downloadNode);
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        //Delete file from library
        return library.deleteFromLibrary(trackNode);
    }

    /**
     * Linear search of the parent's children by id. It returns -1 when no child matches, and needs
     * a parent with a child vector.
     */
    private static int indexInParent(MediaNode node)
    {
        MediaNode parentNode=node.parent;
        Vector children=parentNode.children;
        int trackId=node.id;
        for(int i=0;i<children.size();i++)
        {
            //Iterate until a track with matching id is found
            MediaNode child=(MediaNode)children.elementAt(i);
            if(child.id==trackId)
                return i;
        }
        return -1;
    }

    /**
     * If the player is in state 1 and the CURRENT_TRACK_ID theme property equals this track's id,
     * the player is shown without requeueing. Otherwise an active download of the track routes
     * through the "resume/ask" prompt, and anything else starts playback.
     */
    private void playTrack(PageTransition pageTransition, MediaNode currentTrack)
    {
        /*If current player is playing and the track is the same as the new one,
        then just switch to the player and exit this function*/
        boolean sameTrack=false;
        if(AudioPlayer.getInstance().getState()==1)
        {
            Integer tid=(Integer)Theme.getProperty("CURRENT_TRACK_ID");
            if(tid!=null)
                sameTrack=tid.intValue()==currentTrack.id;

            if(sameTrack)
            {
                showNowPlaying(pageTransition, currentTrack);
                return;
            }
        }

        if (!DownloadController.isDownloadActive(currentTrack))
            startPlayback(pageTransition, currentTrack);
        else
            //Ask before interrupting
            setField("resume/ask", currentTrack, pageTransition);
    }

    /**
     * Shows the player first, then queues the track's parent with the track's position. The index
     * is -1 when the track is not found among its parent's children.
     */
    private void startPlayback(PageTransition pageTransition, MediaNode currentTrack)
    {
        showNowPlaying(pageTransition, currentTrack);

        //find parent
        MediaNode parentNode=currentTrack.parent;
        int trackIndex=indexInParent(currentTrack);
        //send parent and index as the now playing queue
        MetaDataListener.getInstance().setQueue(parentNode, trackIndex);
    }

    /**
     * Builds the screen and its title only on the first call. Later calls ignore currentTrack and
     * only show the cached screen again under the nowPlaying key.
     */
    private void showNowPlaying(PageTransition pageTransition, MediaNode currentTrack)
    {
        if(nowPlayingScreen==null)
        {
            nowPlayingScreen=new NowPlayingScreen();
            nowPlayingScreen.host=owner;
            nowPlayingScreen.showNode(currentTrack);
            TitleBar title=new TitleBar();
            title.title=LocaleResources.getString(82);
            nowPlayingScreen.scrollBar=title;
        }
        pageTransition.showItem(nowPlayingScreen, "rn1://localLib/nowPlaying");
    }

    /**
     * Acts only when the owner shows a PageStack whose current page is a ListPageBase; otherwise
     * nothing happens.
     */
    private void cancelFilterScreen()
    {
        Object result=owner.content;
        if(!(result instanceof PageStack))
            return;

        Element resultScreen=((PageStack)result).currentPage();
        if(!(resultScreen instanceof ListPageBase))
            return;

        ((ListPageBase)resultScreen).dismiss();
    }

    /**
     * Refreshes counts only when the current page of the owner's PageStack is a LibraryMenu2.
     */
    private void refreshMyLibrary()
    {
        Object result=owner.content;
        if(!(result instanceof PageStack))
            return;

        Element resultScreen=((PageStack)result).currentPage();
        if(!(resultScreen instanceof LibraryMenu2))
            return;

        ((LibraryMenu2)resultScreen).refreshCounts();
    }

    /**
     * Shows every track in one download-style list. It returns without a page when the root or its
     * children are null. The list uses the root's child vector directly, and title2 holds the play
     * link for its rows. Header icons 43 and 44 match the track icons used by addTrackItems.
     */
    private static void playAllTracks(MediaNode libraryRoot,
                                      PageTransition pageTransition)
    {
        if(libraryRoot==null || libraryRoot.children==null)
            return;

        ListContainer styleProvider=new DownloadRowRenderer();
        //Place header icons
        styleProvider.activeIcon=ImageCache.loadImage(43);

        styleProvider.inactiveIcon=ImageCache.loadImage(44);
        DownloadList trackList=new DownloadList(styleProvider);
        //library contents (vector: MediaNode)
        Vector libraryTree=libraryRoot.children;
        trackList.setItems(libraryTree);
        trackList.title2="rn1://localLib/play";
        TitleBar title=new TitleBar();
        title.title=LocaleResources.getString(38);
        trackList.scrollBar=title;
        trackList.showTextBox(null, null, null);
        pageTransition.showItem(trackList, "rn1://localLib/allTracks");
    }

    /**
     * Confirm form that reuses labels 28 and 21 and codes 11 and 13 from the resume prompt. Label
     * 28 links to gotoMyAccount; label 21 has no link.
     */
    private static void showMyAccountMenu()
    {
        CommandForm account=new CommandForm();
        ScrollText text=DisplayManager.createTextBox(
            LocaleResources.getString(101));

        text.setFont(Theme.getInstance().getFont(1, true));
        account.addItem(text);
        account.onProgress(LocaleResources.getString(28),
                "rn1://localLib/gotoMyAccount", 11);
        account.onProgress(LocaleResources.getString(21),
                null, 13);
        DisplayManager dm=DisplayManager.getInstance();
        dm.appendElement(account);
    }

    private void openMyAccountWeb()
    {
        Settings settings=Settings.getInstance();
        String accountUrl=settings.getValue("server.myaccount.address");
        // Opens the configured account address in the WAP browser, with false as the second
        // argument.
        owner.startWapBrowser(accountUrl, false);
    }

    /**
     * Builds the about page: branding image, a mode-dependent text, a link to the configured about
     * address and the client version. "mode.store" defaults to true, which selects text 95; false
     * selects 94.
     */
    private static Element buildAboutScreen()
    {
        Settings settings=Settings.getInstance();
        boolean storeMode=settings.getBoolean("mode.store", true);
        LibraryMenu container=new LibraryMenu();

        //Place branding image
        ImageRow brandImage=new ImageRow(ImageCache.loadImage(66));
        brandImage.align=1;

        LabelItem brandText=new LabelItem();
        
        if(!storeMode)
            brandText.setText(LocaleResources.getString(94), 0);
        else
            brandText.setText(LocaleResources.getString(95), 0);

        //Link to specific content-page
        String aboutAddress=settings.getValue("server.about.address");
        TrackRow homeLink=LibraryMenu.createSizedItem(
            aboutAddress, 47, 48,
            LocaleResources.getString(93));

        //Display client version
        LabelItem versionText=new LabelItem();

        String version=UiTheme.getVersion();
        String versionMessage=LocaleResources.getString(97);
        versionText.setText(versionMessage+" "+version, 0);
        TitleBar title=new TitleBar();
        title.title=LocaleResources.getString(96);

        container.scrollBar=title;
        container.addItem(brandImage);
        container.addItem(brandText);
        container.addItem(homeLink);
        container.addItem(versionText);
        return container;
    }
}
