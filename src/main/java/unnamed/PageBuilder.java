package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Builds pages, dialogs and download requests from a parsed document. itemChanged runs as an
 * element opens, textChanged with its text, and indexChanged as it closes. Most building happens
 * on close, when both attributes and text are known.
 */
public final class PageBuilder extends StreamParser implements Listener {

    public BrowserController navigator;
    public String inputAction;
    public String submitAction;
    public String action;
    public CommandHandler listener;
    public String altAction;
    public String altSubmitAction;
    public CommandHandler altListener;
    public WidgetFactory uiFactory;

    private int mode;
    private boolean parsing;
    private XmlDocument pendingCommand;
    private String url;
    private MainScreen2 currentBuilder;
    private Stack contextStack;
    private FilterContainer currentPage;
    private ListGroup currentContainer;
    private boolean tagged;
    /**
     * Four image slots filled by image elements and cleared by the next item, track menu,
     * now-playing panel or text that uses them.
     */
    private ImageHolder[] primaryTexts;
    private ImageHolder[] secondaryTexts;
    private int textCount;
    /**
     * Non-null only while a carousel, cover flow or sliding panel element is open.
     */
    private Vector pendingItems;
    private Stack elementStack;
    private Stack textStack;

    private int sourceId = -1;

    private DownloadState currentTrack;
    private Vector tracks;

    private ItemData currentPlaylist = null;
    private String downloadUrl;
    private String downloadType;
    private int downloadIndex;
    private long downloadSize;
    private Vector pendingTracks;
    private Vector playlists;

    public long lastTimestamp;
    public boolean keepHistory;

    /*
     * The older browser canvas's loader (ContextBuilder, PlaybackController): the midlet and the
     * download queue it is made with, and the controller told when a document has been loaded.
     */
    public MozartMidlet midlet;
    public DownloadManager2 themes;
    private PlaybackController resultListener;

    private boolean collecting;
    private boolean settingsDirty;
    private AppConfig settings = AppConfig.getInstance();

    /**
     * Track specs stored by key for the current document; dropped by resetState.
     */
    private Hashtable savedStates;
    private boolean playerEnabled;

    public PageBuilder() {
        super(new TagTable());
        currentTrack = null;
        elementStack = new Stack();
        textStack = new Stack();
        contextStack = new Stack();
        primaryTexts = new ImageHolder[4];
        secondaryTexts = new ImageHolder[4];
        playlists = new Vector();
        tracks = new Vector();
        pendingTracks = new Vector();
    }

    public final void setListener(PlaybackController listener) {
        this.resultListener = listener;
    }

    /**
     * Any scheme other than "file:" and "res:" counts as remote, including unknown ones.
     */
    public final boolean isRemote(String url) {
        return !(url.startsWith("file:") || url.startsWith("res:"));
    }

    /**
     * The navigator fetches the page; its document comes back through load.
     */
    public final void openUrl(String url, byte[] postData, String mimeType) {
        navigator.fetchPage(new ItemInfo(url, null, 0, 1), postData, 8);
    }

    public final void loadStream(InputStream stream) {
        load(stream, null);
    }

    /**
     * parsing and settingsDirty are reset before each document. Any exception is reported as code
     * 45555 if a navigator is set, and resetState runs either way.
     */
    public final void load(InputStream stream, String url) {
        try {
            parsing = false;
            settingsDirty = false;
            this.url = url;
            parse(stream, null, this);
            if (resultListener != null) {
                resultListener.fail(null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            if (navigator != null) {
                navigator.reportError(new ErrorCodeException(45555));
            }
            if (resultListener != null) {
                resultListener.fail(e);
            }
        }
        finally {
            resetState();
        }
    }

    /**
     * Not cleared here: pendingCommand and mode.
     */
    private void resetState() {
        clearTexts();
        currentTrack = null;
        collecting = false;
        currentContainer = null;
        currentPage = null;
        currentBuilder = null;
        pendingItems = null;
        savedStates = null;
        elementStack.removeAllElements();
        contextStack.removeAllElements();
        textStack.removeAllElements();
        playlists.removeAllElements();
        tracks.removeAllElements();
        pendingTracks.removeAllElements();
    }

    public final void itemChanged(int i, StringPairList attributes) {
        // Elements are ignored until the root element (17) has been opened.
        if (!parsing) {
            if (i == 17) {
                parsing = true;
            }
            return;
        }
        elementStack.push(attributes);
        // Every element after the root gets one attribute entry and one text entry, and
        // indexChanged pops both. An element with no text therefore yields "" rather than null.
        textStack.push("");
        switch (i) {
            case 10:
                beginDialog();
                return;
            case 5:
                checkDownload(attributes);
                return;
            case 47:
                beginCommand(attributes);
                return;
            case 15:
            case 39:
            case 48:
                pendingItems = new Vector();
                return;
            case 18:
                beginPage(attributes);
                return;
            case 33:
                beginTrack(attributes);
                return;
            case 54:
                // While this element is open, finished tracks go to pendingTracks instead of
                // tracks; its close sends them as one playlist.
                collecting = true;
                return;
            case 52:
                beginDrmTrack(attributes);
                return;
            case 53:
                addDrmSources(attributes);
                return;
        }
    }

    public final void textChanged(String s) {
        // Each call replaces the open element's text, so only the last piece delivered for an
        // element is kept.
        textStack.pop();
        textStack.push(s);
    }

    public final void indexChanged(int i) {
        if (!parsing) {
            return;
        }
        StringPairList attributes = null;
        String s = null;
        if (i != 17) {
            // The root was never pushed, because parsing was still false when it opened, so its
            // close must not pop.
            attributes = (StringPairList) elementStack.pop();
            s = (String) textStack.pop();
        }
        switch (i) {
            case 41:
                addTab();
                return;
            case 10:
                endDialog();
                return;
            case 47:
                endCommand();
                return;
            case 11:
                addSeparator();
                return;
            case 33:
                endTrack();
                return;
            case 17:
                // The store is cleared and a refresh requested at most once per document, and only
                // if a setting element actually changed a value.
                if (settingsDirty) {
                    settings.clearStore();
                    settings.requestRefresh();
                    settingsDirty = false;
                }
                startTrackListDownload();
                // Further elements are ignored until another root element opens.
                parsing = false;
                return;
            case 18:
                endPage();
                return;
            case 52:
                endDrmTrack();
                return;
            case 8:
                // Inside a track element these attributes complete the open track; outside one
                // they describe a playlist item.
                if (currentTrack != null) {
                    updateTrack(attributes);
                    return;
                } else {
                    addPlaylistItem(attributes);
                    return;
                }
            case 63:
                readTrackSpec(attributes);
                return;
            case 54:
                collecting = false;
                startPlaylistDownload(attributes);
                return;
            case 19:
                addSecondaryPane(attributes);
                return;
            case 30:
                addTextPair(attributes);
                return;
            case 13:
                openLink(attributes);
                return;
            case 32:
                addTrackMenu(attributes);
                return;
            case 23:
                addMenuItem(attributes);
                return;
            case 48:
                addCarousel(attributes);
                return;
            case 15:
                addCoverFlow(attributes);
                return;
            case 39:
                addSlidingPanel(attributes);
                return;
            case 38:
                addNowPlaying(attributes);
                return;
            case 14:
                addSoftKey(attributes);
                return;
            case 26:
                addItem(attributes);
                return;
            case 40:
                addLabel(attributes, s);
                return;
            case 29:
                addTitleBar(attributes);
                return;
            case 28:
                addInputField(attributes);
                return;
            case 16:
                addSpinner(attributes);
                return;
            case 7:
                addImage(attributes, s);
                return;
            case 25:
                addText(attributes, s);
                return;
            case 37:
                updateSetting(attributes);
                return;
            case 49:
                requestLicenseUpdate(s);
                return;
            case 55:
                revokeLicense(s);
                return;
        }
    }

    private void requestLicenseUpdate(String s) {
        if (navigator != null) {
            navigator.navigate((new StringBuffer()).append("rn1://browser/licenseUpdate?url=").append(s).toString(), null);
        }
    }

    private void revokeLicense(String s) {
        if (navigator == null) {
            return;
        }
        // Empty or missing text revokes without an id.
        if (!StringUtil.isNotEmpty(s)) {
            navigator.navigate("rn1://browser/revokeLicense?id=", null);
            return;
        } else {
            navigator.navigate((new StringBuffer()).append("rn1://browser/revokeLicense?id=").append(s).toString(), null);
            return;
        }
    }

    private void updateTrack(StringPairList attributes) {
        long now = System.currentTimeMillis();
        // Applied before the attributes, so an explicit attribute 35 still wins. addPlaylistItem
        // applies sourceId after its attributes instead.
        if (sourceId != -1) {
            currentTrack.startType = sourceId;
        }
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue configvalue = attributes.get(i);
            switch (configvalue.level) {
                case 6:
                    currentTrack.name = configvalue.rawValue;
                    break;
                case 50:
                    Integer integer = configvalue.asInteger();
                    // A value that does not parse leaves the previous error code unchanged.
                    if (integer != null) {
                        currentTrack.errorCode = integer;
                    }
                    break;
                case 5:
                    currentTrack.downloadId = configvalue.asInteger();
                    break;
                case 16:
                    currentTrack.parentId = configvalue.asInteger();
                    break;
                case 60:
                    // Setting the state or the priority also stamps the current time, into
                    // doneBytes or totalBytes respectively.
                    currentTrack.state = configvalue.asByte();
                    currentTrack.doneBytes = now;
                    break;
                case 24:
                    currentTrack.nextName = configvalue.rawValue;
                    break;
                case 25:
                    currentTrack.mimeType = configvalue.rawValue;
                    break;
                case 7:
                    currentTrack.contentType = configvalue.rawValue;
                    break;
                case 10:
                    currentTrack.description = configvalue.rawValue;
                    break;
                case 11:
                    currentTrack.priority = configvalue.asByte();
                    currentTrack.totalBytes = now;
                    break;
                case 41:
                    // Only a true value sets the flag; false leaves whatever was there.
                    if (isTrue(configvalue.rawValue)) {
                        currentTrack.flags = 4;
                    }
                    break;
                case 44:
                    currentTrack.name2 = FileTypes.decode(configvalue.rawValue);
                    break;
                case 35:
                    currentTrack.startType = configvalue.asInteger();
                    break;
            }
        }

    }

    private static boolean isTrue(String s) {
        if (!"1".equals(s) && !"true".equalsIgnoreCase(s)) {
            return false;
        } else {
            return true;
        }
    }

    private void addPlaylistItem(StringPairList attributes) {
        currentPlaylist = new ItemData();
        ItemData playlistitem = currentPlaylist;
        long now = System.currentTimeMillis();
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue configvalue = attributes.get(i);
            switch (configvalue.level) {
                case 5:
                    currentPlaylist.id = configvalue.asInteger();
                    break;
                case 10:
                    playlistitem.extension = configvalue.rawValue;
                    break;
                case 7:
                    currentPlaylist.prefixMarker = configvalue.rawValue;
                    break;
                case 25:
                    currentPlaylist.suffixMarker = configvalue.rawValue;
                    break;
                case 6:
                    currentPlaylist.name = configvalue.rawValue;
                    break;
                case 54:
                    String s = configvalue.rawValue;
                    // Only the two listed values change the kind; anything else keeps the default
                    // of a new item.
                    if ("prelisten".equalsIgnoreCase(s)) {
                        currentPlaylist.setKind(1);
                    } else if ("mradea".equalsIgnoreCase(s)) {
                        currentPlaylist.setKind(2);
                        currentPlaylist.flags = 256;
                    }
                    break;
                case 41:
                    currentPlaylist.setLocked(isTrue(configvalue.rawValue));
                    break;
                case 16:
                    currentPlaylist.rank = configvalue.asInteger();
                    break;
                case 11:
                    playlistitem.mode = configvalue.asByte();
                    playlistitem.size = now;
                    break;
                case 24:
                    currentPlaylist.setName(configvalue.rawValue);
                    break;
                case 35:
                    currentPlaylist.parentId = configvalue.asInteger();
                    break;
                case 50:
                    Integer integer = configvalue.asInteger();
                    if (integer != null) {
                        playlistitem.sortOrder = integer;
                    }
                    break;
                case 60:
                    configvalue.asByte().byteValue();
                    break;
                case 44:
                    playlistitem.setPath(FileTypes.decode(configvalue.rawValue));
                    break;
            }
        }

        // Applied after the loop, so a set sourceId overrides attribute 35 here.
        if (sourceId != -1) {
            currentPlaylist.parentId = sourceId;
        }
        playlists.addElement(currentPlaylist);
    }

    private void startPlaylistDownload(StringPairList attributes) {
        downloadUrl = null;
        downloadType = null;
        downloadIndex = -1;
        downloadSize = 0L;
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue configvalue = attributes.get(i);
            switch (configvalue.level) {
                case 22:
                    downloadType = configvalue.rawValue;
                    break;
                case 5:
                    downloadIndex = configvalue.asIntOr(-1);
                    break;
                case 6:
                    downloadUrl = configvalue.rawValue;
                    break;
                case 76:
                    downloadSize = configvalue.asLongOr(0L);
                    break;
            }
        }

        // Without a url, an index and at least one collected track nothing is sent, and the tracks
        // collected since the opening element are dropped.
        if (downloadUrl == null || downloadUrl.length() == 0 || downloadIndex == -1 || pendingTracks.size() == 0) {
            pendingTracks = new Vector();
            downloadUrl = null;
            downloadIndex = -1;
            return;
        } else {
            // The payload is positional: 0 the url, 1 the track Vector, 2 the Boolean or null, 3
            // the index as Integer, 4 the size as Long.
            Vector vector0 = new Vector(5);
            vector0.setSize(5);
            vector0.setElementAt(downloadUrl, 0);
            vector0.setElementAt(pendingTracks, 1);
            // Only "copy" or "pc" give an explicit choice; any other type leaves it null.
            boolean flag = "copy".equals(downloadType);
            Boolean boolean0 = null;
            // "copy" gives TRUE (true == true) and "pc" gives FALSE (false == false). Any other
            // type, including null, compares false == true and leaves the slot null.
            if (flag == !"pc".equals(downloadType)) {
                boolean0 = flag ? Boolean.TRUE : Boolean.FALSE;
            }
            vector0.setElementAt(boolean0, 2);
            vector0.setElementAt(new Integer(downloadIndex), 3);
            vector0.setElementAt(new Long(downloadSize), 4);
            // navigator is not checked here, so it must be set whenever a playlist carries tracks.
            navigator.navigate("rn1://downloads/startPlaylistDownload", vector0);
            // A fresh Vector replaces the one just handed to the navigator instead of clearing it,
            // since the receiver now holds that list.
            pendingTracks = new Vector();
            downloadUrl = null;
            downloadIndex = -1;
            return;
        }
    }

    private static boolean isAyce(ConfigValue configvalue) {
        return "ayce".equals(configvalue.rawValue);
    }

    private void checkDownload(StringPairList attributes) {
        boolean flag = false;
        String title = "";
        // This local url shadows the field holding the page address; the value sent comes from
        // attribute 5.
        String url = "";
        String themeName = "";
        long songListUrl = 0L;

        for (int seq = 0; seq < attributes.count; seq++) {
            ConfigValue item = attributes.get(seq);
            switch (item.level) {
                case 5:
                    url = item.rawValue;
                    break;
                case 34:
                    themeName = item.rawValue;
                    break;
                case 14:
                    title = item.rawValue;
                    break;
                case 54:
                    flag = isAyce(item);
                    break;
                case 78:
                    songListUrl = item.asLongOr(0L);
                    break;
            }
        }
        ContinuationInfo info = new ContinuationInfo(songListUrl, flag, title, url, themeName);

        if (navigator != null) {
            navigator.navigate("rn1://downloads/downloadCheck", info);
        }
    }

    private void beginTrack(StringPairList attributes) {
        currentTrack = new DownloadState(1);
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue configvalue = attributes.get(i);
            if (configvalue.level == 24) {
                currentTrack.addUrl(configvalue.rawValue);
            } else if (configvalue.level == 8) {
                // A non-numeric size or attribute-5 value throws NumberFormatException. That
                // aborts the whole load, which is reported through the navigator if one is set.
                currentTrack.addSize(Long.parseLong(configvalue.rawValue));
            } else if (configvalue.level == 34) {
                currentTrack.addNextUrl(configvalue.rawValue);
            } else if (configvalue.level == 5) {
                currentTrack.lastModified = Long.parseLong(configvalue.rawValue);
            } else if (configvalue.level == 54) {
                currentTrack.hidden = isAyce(configvalue);
            } else if (configvalue.level == 57) {
                currentTrack.downloadType = configvalue.rawValue;
            }
        }
    }

    private void endTrack() {
        // A track missing any required field is dropped without notice. The open track and
        // playlist item are cleared either way.
        if (currentTrack == null || currentTrack.contentType == null || currentTrack.name == null || currentTrack.downloadId == -1 || currentTrack.startType == -1 || currentTrack.mimeType == null || currentTrack.getDecodedName() == null || currentTrack.parentId == -1 || currentTrack.description == null || currentTrack.nextName == null) {
            currentTrack = null;
            currentPlaylist = null;
            return;
        }
        // A track without its own attribute-5 value falls back to its download id. endDrmTrack has
        // no such fallback and drops the track instead.
        if (currentTrack.lastModified == -1L) {
            currentTrack.lastModified = currentTrack.downloadId;
        }
        currentTrack.paused = false;
        if (!collecting) {
            tracks.addElement(currentTrack);
        } else {
            pendingTracks.addElement(currentTrack);
        }
        currentTrack = null;
        currentPlaylist = null;
    }

    private void beginDrmTrack(StringPairList attributes) {
        int i = 1;
        long l2 = -1L;
        boolean flag = false;
        String s = "omadrm1";

        for (int j = 0; j < attributes.count; j++) {
            ConfigValue configvalue = attributes.get(j);
            if (configvalue.level == 5) {
                l2 = Long.parseLong(configvalue.rawValue);
            } else if (configvalue.level == 54) {
                flag = isAyce(configvalue);
            } else if (configvalue.level == 57) {
                s = configvalue.rawValue;
            }
        }

        // Kind 2 only for "mradea"; every other type, including the default "omadrm1", gives 1.
        if ("mradea".equals(s)) {
            i = 2;
        }
        currentTrack = new DownloadState(i);
        currentTrack.lastModified = l2;
        currentTrack.hidden = flag;
        currentTrack.downloadType = s;
    }

    private void endDrmTrack() {
        // Same checks as endTrack, plus a required lastModified, which beginDrmTrack leaves at -1
        // unless attribute 5 was given.
        if (currentTrack == null || currentTrack.contentType == null || currentTrack.name == null || currentTrack.downloadId == -1 || currentTrack.startType == -1 || currentTrack.mimeType == null || currentTrack.getDecodedName() == null || currentTrack.parentId == -1 || currentTrack.description == null || currentTrack.nextName == null || currentTrack.lastModified == -1L) {
            currentTrack = null;
            currentPlaylist = null;
            return;
        }
        currentTrack.paused = false;
        if (!collecting) {
            tracks.addElement(currentTrack);
        } else {
            pendingTracks.addElement(currentTrack);
        }
        currentTrack = null;
        currentPlaylist = null;
    }

    /**
     * Must be nested in a DRM track element, because it appends sources to the open currentTrack.
     */
    private void addDrmSources(StringPairList attributes) {
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue configvalue = attributes.get(i);
            if (configvalue.level == 24) {
                currentTrack.addUrl(configvalue.rawValue);
            } else if (configvalue.level == 8) {
                currentTrack.addSize(Long.parseLong(configvalue.rawValue));
            } else if (configvalue.level == 34) {
                currentTrack.addNextUrl(configvalue.rawValue);
            }
        }

    }

    private void startTrackListDownload() {
        if (tracks.size() == 0) {
            return;
        }
        // navigator must be set whenever any track was collected. The list is handed over and
        // replaced rather than cleared.
        navigator.navigate("rn1://downloads/startTrackListDownload", tracks);
        tracks = new Vector();
    }

    private void updateSetting(StringPairList attributes) {
        String s = null;
        String preferenceKey = null;
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue configvalue = attributes.get(i);
            switch (configvalue.level) {
                case 6:
                    s = configvalue.rawValue;
                    break;
                case 43:
                    preferenceKey = configvalue.rawValue;
                    break;
            }
        }

        if (!StringUtil.isNotEmpty(s)) {
            return;
        }
        if (preferenceKey == null) {
            return;
        }
        // s is the setting name and preferenceKey the value stored under it. Writing only on a
        // real change keeps unchanged values from triggering the store clear at the end of the
        // document.
        if (!preferenceKey.equals(settings.get(s))) {
            settings.put(s, preferenceKey);
            settingsDirty = true;
        }
    }

    private void openLink(StringPairList attributes) {
        String s = null;
        if (navigator == null) {
            return;
        }
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue configvalue = attributes.get(i);
            if (configvalue.level == 24) {
                s = configvalue.rawValue;
                break;
            }
        }

        // The first attribute 24 wins; with none, null is passed on.
        navigator.navigate(s, null);
    }

    private void addSoftKey(StringPairList attributes) {
        String s = "";
        // currentBuilder is set only between a dialog's open and close, so this tells dialog soft
        // keys apart from page soft keys.
        boolean flag = currentBuilder != null;
        int i = 7;
        String s1 = null;
        boolean flag1 = false;
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue configvalue = attributes.get(j);
            String s2 = configvalue.rawValue;
            switch (configvalue.level) {
                case 42:
                    if ("submit".equals(s2)) {
                        flag1 = true;
                    }
                    break;
                case 22:
                    // "ok" and "cancel" map to different types inside a dialog. Unknown or missing
                    // types keep the default 7.
                    if ("select".equals(s2)) {
                        i = 6;
                    } else if ("ok".equals(s2)) {
                        if (flag) {
                            i = 4;
                        } else {
                            i = 7;
                        }
                    } else if ("cancel".equals(s2)) {
                        if (flag) {
                            i = 5;
                        } else {
                            i = 0;
                        }
                    } else if ("options".equals(s2)) {
                        i = 7;
                    } else if ("back".equals(s2)) {
                        i = 0;
                    }
                    break;
                case 14:
                    s = s2.trim();
                    break;
                case 24:
                    s1 = s2.trim();
                    break;
            }
        }

        MenuItem listitem = new MenuItem();
        listitem.setTitle(s);
        listitem.setType(i);
        if (i == 6) {
            listitem.setMask(8);
        }
        listitem.priority = 0;
        // Page soft keys use the primary action and listener, dialog soft keys the alt ones.
        // "submit" picks the submit variant of either.
        if (!flag) {
            if (flag1) {
                listitem.action = submitAction;
            } else {
                listitem.action = action;
            }
            listitem.actionTarget = listener;
        } else {
            if (flag1) {
                listitem.action = altSubmitAction;
            } else {
                listitem.action = altAction;
            }
            listitem.actionTarget = altListener;
        }
        listitem.data = s1;
        // With no open page the soft key is built but never attached.
        if (currentPage != null) {
            currentPage.addFilter(listitem);
        }
    }

    /**
     * Requires an open page or dialog, since currentContainer is set only between their open and
     * close.
     */
    private void addTab() {
        Slider tabpanel = uiFactory.createTab();
        currentContainer.onAttach(tabpanel);
    }

    private void addTitleBar(StringPairList attributes) {
        String s = null;
        ArrowButton titlebar = uiFactory.createTitleBar();
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue configvalue = attributes.get(i);
            String s1 = configvalue.rawValue;
            switch (configvalue.level) {
                case 31:
                    s = s1;
                    break;
                case 14:
                    titlebar.setTitle(s1.trim());
                    break;
                case 43:
                    if ("1".equals(s1)) {
                        titlebar.setState(1);
                    }
                    break;
            }
        }

        currentContainer.onAttach(titlebar);
        // Inside a command element the title bar is registered under its attribute-31 name.
        if (pendingCommand != null) {
            pendingCommand.addElement(titlebar, s);
        }
    }

    private void addSpinner(StringPairList attributes) {
        SelectionBar selectionbar = uiFactory.createSpinner();
        selectionbar.setFocusable(false);
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue configvalue = attributes.get(i);
            switch (configvalue.level) {
                case 43:
                    selectionbar.setSelectedIndex(configvalue.asIntOr(0));
                    break;
            }
        }

        currentContainer.onAttach(selectionbar);
    }

    private void addImage(StringPairList attributes, String s) {
        int albumWidth = 0;
        int albumHeight = 0;
        int slotsIndex = 0;
        // Empty image text returns before tagged is reset, so tagged keeps the value of the
        // previous image element.
        if (!StringUtil.isNotEmpty(s)) {
            return;
        }
        tagged = false;
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue configvalue = attributes.get(j);
            switch (configvalue.level) {
                case 28:
                    albumWidth = configvalue.asIntOr(0);
                    break;
                case 27:
                    albumHeight = configvalue.asIntOr(0);
                    break;
                case 42:
                    slotsIndex = configvalue.asIntOr(0);
                    break;
                case 22:
                    if ("tag".equals(configvalue.rawValue)) {
                        tagged = true;
                    }
                    break;
            }
        }

        // Only four slots exist; an index of 4 or more is ignored.
        if (slotsIndex >= 4) {
            return;
        }
        // "a|b" fills both images of the slot; a single source alternates between them.
        Vector vector = StringUtil.splitTrimmed(s, '|');
        if (vector != null && vector.size() > 1) {
            String s1 = FileTypes.decode((String) vector.elementAt(0));
            String s2 = FileTypes.decode((String) vector.elementAt(1));
            primaryTexts[slotsIndex] = ImageHolder.fromSource(s1, albumWidth, albumHeight, 1);
            secondaryTexts[slotsIndex] = ImageHolder.fromSource(s2, albumWidth, albumHeight, 1);
            textCount += 2;
        } else {
            String s3 = FileTypes.decode(s);
            // The parity counts single images since the last clearTexts, across all slots. Two
            // single images for slot 0 fill primary, then secondary. A pair "a|b" adds 2 and
            // leaves the parity as it was.
            if (textCount % 2 == 0) {
                primaryTexts[slotsIndex] = ImageHolder.fromSource(s3, albumWidth, albumHeight, 1);
            } else {
                secondaryTexts[slotsIndex] = ImageHolder.fromSource(s3, albumWidth, albumHeight, 1);
            }
            textCount++;
        }
    }

    /**
     * Also resets the parity used by addImage. Consumers call this after use, so images apply to
     * one item only.
     */
    private void clearTexts() {
        for (int i = 0; i < primaryTexts.length; i++) {
            primaryTexts[i] = null;
            secondaryTexts[i] = null;
        }

        textCount = 0;
    }

    private void beginCommand(StringPairList attributes) {
        String s = null;
        String btnXmlUrl = null;
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue configvalue = attributes.get(j);
            String btnName = configvalue.rawValue;
            switch (configvalue.level) {
                case 5:
                    s = btnName;
                    break;
                case 24:
                    btnXmlUrl = btnName;
                    break;
            }
        }

        pendingCommand = new XmlDocument(s, btnXmlUrl);
    }

    private void endCommand() {
        // Fields and title bars registered since beginCommand travel with this command to the
        // current container.
        currentContainer.commands = pendingCommand;
        pendingCommand = null;
    }

    private void beginDialog() {
        currentBuilder = uiFactory.createToast();
        mode = 1;
        // The enclosing page is saved so endDialog can restore it and its primary pane. mode 1 is
        // passed to text fields and labels created while it is set.
        contextStack.push(currentPage);
        currentPage = uiFactory.createCaret();
        currentContainer = currentPage.getPrimaryPane();
    }

    private void endDialog() {
        // Without a navigator the dialog is built and then dropped.
        if (navigator != null) {
            currentBuilder.setCurrentFilter(currentPage);
            navigator.pushFrame(currentBuilder);
        }
        currentBuilder = null;
        currentContainer = null;
        // mode goes back to 0 unless an enclosing dialog is still open.
        currentPage = (FilterContainer) contextStack.pop();
        mode = contextStack.isEmpty() ? 0 : 1;
        if (currentPage != null) {
            currentContainer = currentPage.getPrimaryPane();
        }
    }

    private void beginPage(StringPairList attributes) {
        int i = 1;
        FilterContainer filterpanel = uiFactory.createCursor();
        filterpanel.setURL(url);
        filterpanel.setActiveFlag(keepHistory);
        mode = 0;
        // Reset for each page. A "noPlayer" option clears it before addSecondaryPane reads it.
        playerEnabled = true;
        String s = null;
        String s1 = null;
        String s2 = null;
        String s3 = null;
        String s4 = "";
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue configvalue = attributes.get(j);
            switch (configvalue.level) {
                case 5:
                    filterpanel.caption = configvalue.rawValue;
                    break;
                case 14:
                    s4 = configvalue.rawValue;
                    break;
                case 24:
                    s3 = configvalue.rawValue;
                    break;
                case 22:
                    s = configvalue.rawValue;
                    break;
                case 18:
                    s1 = configvalue.rawValue;
                    break;
                case 43:
                    s2 = configvalue.rawValue;
                    break;
            }
        }

        // A remote filter needs a non-empty attribute-24 url; a local filter opens without one.
        if ("remoteFilter".equals(s) && StringUtil.isNotEmpty(s3)) {
            filterpanel.openFilterDialog(s4, s2, s3);
        } else if ("localFilter".equals(s)) {
            filterpanel.openFilterDialog(s4, s2, null);
        }
        if (s1 != null) {
            i = parsePageOptions(s1, filterpanel);
        }
        if (navigator != null) {
            navigator.fillPageItems(filterpanel, i);
        }
        currentPage = filterpanel;
        currentContainer = currentPage.getPrimaryPane();
    }

    private int parsePageOptions(String s, FilterContainer filterpanel) {
        // Worked example: "noMenuOption,selectNoScroll&3,menuType&dialog" returns 0. It also
        // selects index 3 uncollapsed and sets expanded.
        int flags = 1;
        Vector vector = StringUtil.splitTrimmed(s, ',');
        for (int j = 0; j < vector.size(); j++) {
            String s1 = (String) vector.elementAt(j);
            s1 = s1.trim();
            String s3 = null;
            // An option may carry a value after '&'.
            Vector vector0 = StringUtil.splitTrimmed(s1, '&');
            if (vector0.size() > 1) {
                s3 = (String) vector0.elementAt(1);
            }
            // Options are compared as whole strings, so only the prefix checks below accept a
            // value after '&'.
            if ("noHistory".equals(s1)) {
                filterpanel.setVisibleFlag(true);
            } else if ("noPlayer".equals(s1)) {
                playerEnabled = false;
            } else if (s1.startsWith("selectNoScroll")) {
                // "filter" or a non-numeric value leaves the selection unchanged.
                if (s3 != null && !"filter".equals(s3)) {
                    try {
                        filterpanel.setCollapsed(false);
                        filterpanel.selectedIndex = Integer.parseInt(s3);
                    }
                    catch (NumberFormatException numberformatexception) {

                    }
                }
            } else if ("noMenuOption".equals(s1)) {
                flags &= ~1;
            } else if (s1.startsWith("menuType") && s3 != null) {
                filterpanel.setExpanded("dialog".equalsIgnoreCase(s3));
            }
        }

        return flags;
    }

    private void endPage() {
        if (navigator != null) {
            navigator.showPageAndRecord(currentPage);
        }
        currentContainer = null;
        currentPage = null;
    }

    private void addSecondaryPane(StringPairList attributes) {
        String s = null;
        // "left" gives 0 and "right" 1; anything else, or no attribute, gives 2.
        int s3 = 2;
        for (int position = 0; position < attributes.count; position++) {
            ConfigValue item = attributes.get(position);
            String text = item.rawValue;
            switch (item.level) {
                case 14:
                    s = text;
                    break;
                case 20:
                    if ("left".equals(text)) {
                        s3 = 0;
                    } else if ("right".equals(text)) {
                        s3 = 1;
                    } else {
                        s3 = 2;
                    }
                    break;
            }
        }

        ListGroup secondary = uiFactory.createTextItem(s, s3, playerEnabled);
        currentPage.setSecondaryPane(secondary);
    }

    private void addSeparator() {
        DividerItem separator = uiFactory.createSeparator();
        currentContainer.onAttach(separator);
    }

    private void addMenuItem(StringPairList attributes) {
        DialogScreen menuitem = uiFactory.createPanel();
        menuitem.setAction(action);
        menuitem.setActionTarget(listener);
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue configvalue = attributes.get(j);
            int i = configvalue.level;
            String s = configvalue.rawValue;
            switch (i) {
                case 14:
                    menuitem.setTitle(s);
                    break;
                case 24:
                    menuitem.setTag(s);
                    break;
                case 46:
                    menuitem.setBottomText(s);
                    break;
                case 22:
                    if ("grey".equals(s)) {
                        menuitem.setRelayout(true);
                    }
                    break;
                case 70:
                    // Attribute 70 must be non-empty, since charAt(0) throws on an empty value.
                    menuitem.bindKey(s.charAt(0));
                    break;
                case 42:
                    if ("submit".equals(s)) {
                        menuitem.setAction(submitAction);
                    }
                    break;
            }
        }

        currentContainer.onAttach(menuitem);
    }

    private void addItem(StringPairList attributes) {
        String s1 = null;
        String title = null;
        String subtitle = null;
        String bottomText = null;
        String key = null;
        boolean greyed = false;
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue configvalue = attributes.get(j);
            String s4 = configvalue.rawValue;
            switch (configvalue.level) {
                case 47:
                    s1 = s4;
                    break;
                case 14:
                    title = s4;
                    break;
                case 24:
                    subtitle = s4;
                    break;
                case 46:
                    bottomText = s4;
                    break;
                case 70:
                    key = s4;
                    break;
                case 22:
                    if ("grey".equals(s4)) {
                        greyed = true;
                    }
                    break;
            }
        }

        if (pendingItems == null) {
            DialogScreen menuitem = uiFactory.createPanel();
            menuitem.setAction(action);
            menuitem.setActionTarget(listener);
            menuitem.setRelayout(greyed);
            menuitem.setTag(subtitle);
            menuitem.setTopText(s1);
            menuitem.setTitle(title);
            menuitem.setBottomText(bottomText);
            menuitem.setLeftCommandAt(primaryTexts[0], 0);
            menuitem.setLeftCommandAt(secondaryTexts[0], 256);
            if (StringUtil.isNotEmpty(key)) {
                menuitem.bindKey(key.charAt(0));
            }
            currentContainer.onAttach(menuitem);
        } else {
            // Inside a list container the item is collected and built when the container closes.
            Entry slot = new Entry();
            slot.title = title;
            // Entry.subtitle holds the bottom text and Entry.label the subtitle; the containers
            // read them back in the same pairing. Top text, key, greying and the secondary image
            // are not kept for collected items.
            slot.subtitle = bottomText;
            slot.label = subtitle;
            slot.image = primaryTexts[0];
            pendingItems.addElement(slot);
        }
        clearTexts();
    }

    private void addCarousel(StringPairList attributes) {
        // pendingItems is created when the container opens, so this must follow its own opening
        // element. An empty container attaches nothing.
        if (pendingItems.size() == 0) {
            pendingItems = null;
            return;
        }
        ItemCarousel carousel = uiFactory.createBorderPanel();
        carousel.setAction(action);
        carousel.setActionTarget(listener);
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue configvalue = attributes.get(j);
            switch (configvalue.level) {
                case 5:
                    carousel.storeKey = configvalue.rawValue;
                    break;
                case 22:
                    int k = 0;
                    // Any value other than "random" selects mode 0.
                    if ("random".equals(configvalue.rawValue)) {
                        k = 1;
                    } else if ("sequence".equals(configvalue.rawValue)) {
                        k = 0;
                    }
                    carousel.setMode2(k);
                    break;
            }
        }

        int l = pendingItems.size();
        int i1 = 0;
        for (int j2 = 0; j2 < l; j2++) {
            Entry slot = (Entry) pendingItems.elementAt(j2);
            // Entries without an image are skipped, and the carousel is attached only if at least
            // one remained.
            if (slot.image != null) {
                ImageItem obj = new ImageItem();
                obj.image = slot.image;
                obj.label = slot.label;
                carousel.addItem(obj);
                i1++;
            }
        }

        if (i1 > 0) {
            currentContainer.onAttach(carousel);
        }
        pendingItems = null;
    }

    private void addCoverFlow(StringPairList attributes) {
        if (pendingItems.size() == 0) {
            pendingItems = null;
            return;
        }
        PageNav carouselpanel = uiFactory.createIconButton();
        carouselpanel.setAction(action);
        carouselpanel.setActionTarget(listener);
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue configvalue = attributes.get(j);
            int i = configvalue.level;
            String s = configvalue.rawValue;
            switch (i) {
                case 14:
                    carouselpanel.setTitle(s);
                    break;
                case 18:
                    if ("noCounter".equals(configvalue.rawValue)) {
                        carouselpanel.setShowCounter(false);
                    }
                    break;
            }
        }

        int l = pendingItems.size();
        int i1 = 0;
        for (int j2 = 0; j2 < l; j2++) {
            Entry slot = (Entry) pendingItems.elementAt(j2);
            if (slot.image != null) {
                OptionMenu obj = new OptionMenu();
                obj.title = slot.title;
                obj.ticker = slot.image;
                obj.payload = slot.label;
                carouselpanel.addItem(obj);
                i1++;
            }
        }

        if (i1 > 0) {
            currentContainer.onAttach(carouselpanel);
        }
        pendingItems = null;
    }

    /**
     * Builds a spec from one element's attributes. For a standalone spec element the return value
     * is dropped, so it only lasts if attribute 77 stores it.
     */
    private TrackSpec readTrackSpec(StringPairList attributes) {
        TrackSpec state = new TrackSpec();
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue configvalue = attributes.get(i);
            switch (configvalue.level) {
                case 5:
                    state.indexes = parseIntList(configvalue.rawValue);
                    break;
                case 55:
                    state.ids = parseLongList(configvalue.rawValue);
                    break;
                case 57:
                    if ("playlist".equals(configvalue.rawValue)) {
                        state.playlistFlag = 1;
                    }
                    break;
                case 61:
                    // count stays 0 when the attribute is absent, but becomes -1 when it is
                    // present and not a number.
                    state.count = configvalue.asIntOr(-1);
                    break;
                case 76:
                    state.time = configvalue.asLongOr(0L);
                    break;
                case 54:
                    if ("ayce".equals(configvalue.rawValue)) {
                        state.kind = 1;
                    } else if ("ftmd".equals(configvalue.rawValue)) {
                        state.kind = 2;
                    } else {
                        state.kind = 0;
                    }
                    break;
                case 77:
                    // Stored under its key so later track menus can refer to it.
                    if (savedStates == null) {
                        savedStates = new Hashtable();
                    }
                    // The object is stored while the loop is still running, so attributes after
                    // the key still fill the same stored instance.
                    savedStates.put(configvalue.rawValue, state);
                    break;
            }
        }
        return state;
    }

    private void addTrackMenu(StringPairList attributes) {
        Object value = null;
        Object value1 = null;
        Object value2 = null;
        Object value3 = null;
        Object value4 = null;
        String text = null;
        String text1 = null;
        String text2 = null;
        String text3 = null;
        TrackSpec trackspec0 = null;
        ChoiceItem trackmenu = uiFactory.createProgressBar();
        trackmenu.setAction(action);
        trackmenu.setActionTarget(listener);
        trackmenu.setEnabledFlag(false);
        // Index 0 stays null; only slots 1 to 5 are created and handed to the menu.
        BrowserMenuScreen.Slot[] slots = new BrowserMenuScreen.Slot[6];
        for (int j1 = 1; j1 < slots.length; j1++) {
            slots[j1] = new BrowserMenuScreen.Slot();
        }

        for (int j1 = 0; j1 < attributes.count; j1++) {
            ConfigValue configvalue = attributes.get(j1);
            switch (configvalue.level) {
                case 6: {
                    Vector vector1 = StringUtil.splitTrimmed(configvalue.rawValue, '|');
                    // Text parts map onto slots 1 to 4. One part fills all four. "a|b" puts b in
                    // slot 3 and a everywhere else. "a|b|c" puts a in slots 1 and 4. More than
                    // four parts leaves every text null. Slot 5 always takes slot 1's text.
                    switch (vector1.size()) {
                        case 1:
                            text = (String) vector1.elementAt(0);
                            text1 = text;
                            text2 = text;
                            text3 = text;
                            break;
                        case 2:
                            text = (String) vector1.elementAt(0);
                            text1 = text;
                            text2 = (String) vector1.elementAt(1);
                            text3 = text;
                            break;
                        case 3:
                            text = (String) vector1.elementAt(0);
                            text1 = (String) vector1.elementAt(1);
                            text2 = (String) vector1.elementAt(2);
                            text3 = text;
                            break;
                        case 4:
                            text = (String) vector1.elementAt(0);
                            text1 = (String) vector1.elementAt(1);
                            text2 = (String) vector1.elementAt(2);
                            text3 = (String) vector1.elementAt(3);
                            break;
                    }
                    break;
                }
                case 17: {
                    Vector vector = StringUtil.splitTrimmed(configvalue.rawValue, '|');
                    if (vector != null) {
                        // With two parts "a|b", slots 1 and 5 get a, slot 3 gets b, and slots 2
                        // and 4 stay null. With three parts only slot 4 stays null. Unlike the
                        // text split, missing values are not filled from the first part.
                        switch (vector.size()) {
                            case 1:
                                value = vector.elementAt(0);
                                value1 = value;
                                value2 = value;
                                value3 = value;
                                value4 = value;
                                break;
                            case 2:
                                value = vector.elementAt(0);
                                value2 = vector.elementAt(1);
                                value4 = value;
                                break;
                            case 3:
                                value = vector.elementAt(0);
                                value1 = vector.elementAt(1);
                                value2 = vector.elementAt(2);
                                value4 = value;
                                break;
                            case 4:
                                value = vector.elementAt(0);
                                value1 = vector.elementAt(1);
                                value2 = vector.elementAt(2);
                                value3 = vector.elementAt(3);
                                value4 = value;
                                break;
                        }
                    }
                    break;
                }
                case 18:
                    if ("playState".equals(configvalue.rawValue)) {
                        trackmenu.setSelected(true);
                    }
                    break;
                case 22:
                    if ("grey".equals(configvalue.rawValue)) {
                        trackmenu.setRelayout(true);
                    }
                    break;
                case 62: {
                    boolean greyed0 = isTrue(configvalue.rawValue);
                    // Greying applies to slots 2 to 4 only; slots 1 and 5 keep their default.
                    slots[2].flag = greyed0;
                    slots[3].flag = greyed0;
                    slots[4].flag = greyed0;
                    break;
                }
                case 77:
                    if (savedStates != null) {
                        trackspec0 = (TrackSpec) savedStates.get(configvalue.rawValue);
                    }
                    break;
            }
        }

        // A spec stored earlier under the attribute-77 key takes precedence. Otherwise this
        // element's own attributes are read, which also stores them if a key is given.
        if (trackspec0 == null) {
            trackspec0 = readTrackSpec(attributes);
        }
        trackmenu.setIds(trackspec0.ids);
        trackmenu.setIndexes(trackspec0.indexes);
        trackmenu.setFilterMode(trackspec0.kind);
        trackmenu.setSourceMode(trackspec0.playlistFlag);
        trackmenu.contentId = trackspec0.count;
        trackmenu.contentKey = trackspec0.time;
        slots[1].value = value;
        slots[2].value = value1;
        slots[3].value = value2;
        slots[4].value = value3;
        slots[5].value = value4;
        slots[1].label = text;
        slots[2].label = text1;
        slots[3].label = text2;
        slots[4].label = text3;
        slots[5].label = text;
        // Image slot 0 of the page goes to menu slot 1, and so on up to image slot 3 and menu slot
        // 4. Slot 5 gets no cover images.
        for (int j1 = 0; j1 < 4; j1++) {
            slots[j1 + 1].icon = primaryTexts[j1];
            slots[j1 + 1].selIcon = secondaryTexts[j1];
        }

        if (slots[3].overlayIcon == null) {
            slots[3].overlayIcon = uiFactory.getSoftKeyImage(-44);
            slots[3].overlaySelIcon = uiFactory.getSoftKeyImage(-45);
        }
        slots[5].overlayIcon = uiFactory.getSoftKeyImage(-46);
        slots[5].overlaySelIcon = uiFactory.getSoftKeyImage(-47);
        // Cleared only after the images are copied into the slots, so they do not carry over into
        // the next item.
        clearTexts();
        for (int j1 = 1; j1 < slots.length; j1++) {
            trackmenu.setEntry(j1, slots[j1]);
        }

        currentContainer.onAttach(trackmenu);
    }

    private void addNowPlaying(StringPairList attributes) {
        int j1 = 140;
        int k1 = 140;
        PlaylistSource tracklist = null;
        // Stays -1 when attribute 5 is absent, but becomes 0 when it does not parse.
        int i = -1;
        String s = null;
        String s1 = null;
        String s2 = null;
        String s3 = null;
        boolean flag = false;
        boolean flag1 = false;
        TitledItemPanel nowplayingpanel = uiFactory.createScrollPanel();
        nowplayingpanel.relayoutPending = true;
        String[] strings = new String[3];
        for (int j = 0; attributes != null && j < attributes.count; j++) {
            ConfigValue configvalue = attributes.get(j);
            switch (configvalue.level) {
                case 5:
                    i = configvalue.asIntOr(0);
                    break;
                case 28:
                    j1 = configvalue.asIntOr(0);
                    break;
                case 27:
                    k1 = configvalue.asIntOr(0);
                    break;
                case 22:
                    if ("album".equalsIgnoreCase(configvalue.rawValue)) {
                        flag1 = true;
                    }
                    break;
                case 11:
                    nowplayingpanel.setModeAndTime((byte) configvalue.asIntOr(0), lastTimestamp);
                    break;
                case 15:
                case 14:
                    s = configvalue.rawValue;
                    nowplayingpanel.setHeader(0, s);
                    break;
                case 33:
                    s1 = configvalue.rawValue;
                    break;
                case 46:
                case 6:
                    s2 = configvalue.rawValue;
                    nowplayingpanel.setHeader(1, s2);
                    break;
                case 34:
                    s3 = configvalue.rawValue;
                    break;
                case 43:
                    String key = configvalue.rawValue;
                    if (key.length() > 0) {
                        nowplayingpanel.setHeader(2, key);
                    }
                    break;
                case 38:
                    // Attribute 38 fills image position 0, 44 position 1 and 39 position 2.
                    strings[0] = FileTypes.decode(configvalue.rawValue);
                    break;
                case 39:
                    strings[2] = FileTypes.decode(configvalue.rawValue);
                    break;
                case 44:
                    strings[1] = FileTypes.decode(configvalue.rawValue);
                    break;
            }
        }

        ItemData playlistitem = null;
        // With no playlist items on this page, the id from attribute 5 is looked up in the
        // library. A miss still yields a placeholder list.
        if (playlists.size() == 0) {
            MediaStore library = (MediaStore) ObjectCache.get(2);
            if (flag1) {
                tracklist = library.getGenreById(i);
                if (tracklist == null) {
                    ItemRecord albumbrowserservice = new ItemRecord();
                    albumbrowserservice.cachedCount = i;
                    albumbrowserservice.state = 3;
                    tracklist = albumbrowserservice;
                }
            } else {
                playlistitem = library.getTrackById(i);
                if (playlistitem != null) {
                    tracklist = ItemList2.wrapItem(playlistitem);
                } else {
                    playlistitem = new ItemData();
                    playlistitem.id = i;
                    playlistitem.setKind(1);
                    tracklist = ItemList2.wrapItem(playlistitem);
                }
            }
        } else if (flag1) {
            // playlists is emptied by resetState at the end of every load. The list branch below
            // passes a copy; this branch passes the field itself.
            ItemRecord albumbrowserservice = new ItemRecord();
            albumbrowserservice.cachedCount = i;
            albumbrowserservice.setItems(playlists);
            tracklist = albumbrowserservice;
        } else {
            playlistitem = (ItemData) playlists.elementAt(0);
            tracklist = ItemList2.wrapList(StringUtil.copyVector(playlists));
        }
        if (tracklist != null) {
            if (playlistitem != null) {
                nowplayingpanel.setTrack(playlistitem, tracklist);
            } else {
                nowplayingpanel.setTrack(null, tracklist);
            }
            flag = true;
        }
        if (StringUtil.isNotEmpty(s3)) {
            nowplayingpanel.setItemKey(2, s3);
            flag = true;
        }
        if (StringUtil.isNotEmpty(s1)) {
            nowplayingpanel.setItemKey(0, s1);
            flag = true;
        }
        nowplayingpanel.setExpanded(flag);
        // Cover size is the smaller of the element's size and the stored setting, both defaulting
        // to 140. A size of 200 gives 140, 100 gives 100, and an unparsable size gives 0.
        j1 = Math.min(settings.getInt("album.cover.width", 140), j1);
        k1 = Math.min(settings.getInt("album.cover.height", 140), k1);
        for (int i1 = 0; i1 < strings.length; i1++) {
            if (strings[i1] != null) {
                nowplayingpanel.setItem(i1, ImageHolder.fromSource(strings[i1], j1, k1, 0));
            }
        }
        // tagged comes from the last image element, so only a "tag" image becomes the fallback.
        if (tagged && primaryTexts[0] != null) {
            nowplayingpanel.setFooterItem(primaryTexts[0]);
        }
        clearTexts();
        currentContainer.onAttach(nowplayingpanel);
    }

    private void addSlidingPanel(StringPairList attributes) {
        if (pendingItems.size() == 0) {
            pendingItems = null;
            return;
        }
        SlidingPanel pagedpanel = uiFactory.createCheckBox();
        pagedpanel.setAction(action);
        pagedpanel.setActionTarget(listener);
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue configvalue = attributes.get(j);
            switch (configvalue.level) {
                case 14:
                    pagedpanel.setTitle(configvalue.rawValue);
                    break;
                case 18:
                    if ("noCounter".equals(configvalue.rawValue)) {
                        pagedpanel.setTitleVisible(false);
                    }
                    break;
            }
        }

        // Unlike the carousel and cover flow, every entry becomes a page, with or without an
        // image.
        for (int i = 0; i < pendingItems.size(); i++) {
            Entry slot = (Entry) pendingItems.elementAt(i);
            DialogScreen menuitem = uiFactory.createPanel();
            menuitem.setAction(action);
            menuitem.setActionTarget(listener);
            menuitem.setTag(slot.label);
            menuitem.setTitle(slot.title);
            menuitem.setBottomText(slot.subtitle);
            menuitem.setLeftCommand(slot.image);
            pagedpanel.addPage(menuitem);
        }
        currentContainer.onAttach(pagedpanel);
        pendingItems = null;
    }

    private void addText(StringPairList attributes, String s) {
        // An element with no attributes becomes a plain text field using the current mode. Its
        // text is "" when empty, so a field is still created. Pending images are not cleared in
        // this branch.
        if (attributes == null || attributes.count == 0) {
            if (s != null) {
                TextLabel2 lockedtextitem = uiFactory.createTextFieldWithMode(mode);
                lockedtextitem.setString(s);
                currentContainer.onAttach(lockedtextitem);
            }
            return;
        }
        ActionBar progressbox = uiFactory.createSpacer();
        if (s != null) {
            progressbox.setString(s);
        }
        progressbox.setIcon(primaryTexts[0]);
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue configvalue = attributes.get(j);
            int i = configvalue.level;
            String s1 = configvalue.rawValue;
            switch (i) {
                case 33:
                    progressbox.setLeftLabel(s1);
                    break;
                case 34:
                    progressbox.setRightLabel(s1);
                    break;
                case 29:
                    // A non-numeric value throws and aborts the load.
                    progressbox.maxLines = Integer.parseInt(s1);
                    break;
                case 24:
                    // Only an element with attribute 24 becomes actionable.
                    progressbox.setAction(action);
                    progressbox.setActionTarget(listener);
                    progressbox.setTag(s1);
                    break;
            }
        }

        currentContainer.onAttach(progressbox);
        clearTexts();
    }

    private void addLabel(StringPairList attributes, String s) {
        int align = 0;
        int fontSize = 0;
        boolean bold = false;
        for (int k = 0; k < attributes.count; k++) {
            ConfigValue configvalue = attributes.get(k);
            String s1 = configvalue.rawValue;
            switch (configvalue.level) {
                case 20:
                    // "center" gives 2 and "right" 1; anything else stays 0, the same codes
                    // addTextPair uses.
                    if ("center".equals(s1)) {
                        align = 2;
                    } else if ("right".equals(s1)) {
                        align = 1;
                    }
                    break;
                case 22:
                    if ("bold".equals(s1)) {
                        bold = true;
                    }
                    break;
                case 27:
                    // "medium" gives 1 and "large" 2; anything else stays 0.
                    if ("medium".equals(s1)) {
                        fontSize = 1;
                    } else if ("large".equals(s1)) {
                        fontSize = 2;
                    }
                    break;
            }
        }

        Font font = FontManager.getInstance().getFont(fontSize, bold);

        TextLabel2 textlabel = new TextLabel2(null);
        textlabel.setString(s);
        textlabel.setAlign(align);
        textlabel.setFont(font);
        textlabel.setColor(uiFactory.getColor(-32));
        currentContainer.onAttach(textlabel);
    }

    private void addTextPair(StringPairList attributes) {
        TextPairItem pairitem = uiFactory.createSlider();
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue configvalue = attributes.get(j);
            int i = configvalue.level;
            String s = configvalue.rawValue;
            switch (i) {
                case 14:
                    pairitem.setPrimaryText(s);
                    break;
                case 20:
                    if ("right".equals(s)) {
                        pairitem.setTextAlign(1);
                    } else if ("center".equals(s)) {
                        pairitem.setTextAlign(2);
                    } else {
                        pairitem.setTextAlign(0);
                    }
                    break;
                case 46:
                    pairitem.setSecondaryText(s);
                    break;
            }
        }

        currentContainer.onAttach(pairitem);
    }

    private void addInputField(StringPairList attributes) {
        int i = 0;
        String url = null;
        String key = null;
        String value = null;
        String name = null;
        String hint = null;
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue configvalue = attributes.get(j);
            String rawValue = configvalue.rawValue;
            switch (configvalue.level) {
                case 24:
                    url = rawValue;
                    break;
                case 22:
                    hint = rawValue;
                    break;
                case 42:
                    if ("number".equals(rawValue)) {
                        i = 1;
                    }
                    break;
                case 43:
                    key = rawValue;
                    break;
                case 31:
                    name = rawValue;
                    break;
                case 14:
                    value = rawValue;
                    break;
            }
        }

        Label2 label2;
        // Only the fallback kind gets a name, the input action and the listener; "text" and
        // "password" fields carry none.
        if ("text".equals(hint)) {
            label2 = uiFactory.createLabel(mode);
        } else if ("password".equals(hint)) {
            label2 = uiFactory.createTimer();
        } else {
            label2 = uiFactory.createImageView();
            label2.setTag(url);
            label2.setAction(inputAction);
            label2.setActionTarget(listener);
        }
        label2.setHint(value);
        if (key != null) {
            label2.setText(key);
        }
        if (i != 0) {
            label2.setInputMode(0);
        }
        currentContainer.onAttach(label2);
        // Inside a command element the field is registered under its attribute-31 name.
        if (pendingCommand != null) {
            pendingCommand.addElement(label2, name);
        }
    }

    // Parses a comma-separated list and returns it sorted ascending.
    private static int[] parseIntList(String s) {
        // A null or empty input yields null, not an empty array. A non-numeric entry throws
        // NumberFormatException, which aborts the whole load.
        Vector vector = StringUtil.splitTrimmed(s, ',');
        int size = 0;
        if (vector != null && (size = vector.size()) > 0) {
            int[] ids = new int[size];
            ids[0] = Integer.valueOf(vector.elementAt(0).toString()).intValue();
            for (int i = 1; i < size; i++) {
                int j = Integer.valueOf(vector.elementAt(i).toString()).intValue();
                int k = 0;
                for (int l = i - 1; l >= 0; l--) {
                    if (j >= ids[l]) {
                        k = l + 1;
                        break;
                    }
                }

                // Worked example: "5,2,9,2" becomes [5], then [2,5], then [2,5,9]. The second 2
                // goes after the first because the scan stops at the first value not greater than
                // it, giving [2,2,5,9]. Equal values keep their input order.
                for (int i1 = i; i1 > k; i1--) {
                    ids[i1] = ids[i1 - 1];
                }

                ids[k] = j;
            }

            return ids;
        } else {
            return null;
        }
    }

    // Parses a comma-separated list and returns it sorted ascending.
    private static long[] parseLongList(String s) {
        // Same insertion sort as parseIntList. Every entry must parse as a long, or the load is
        // aborted.
        Vector vector = StringUtil.splitTrimmed(s, ',');
        int size = 0;
        if (vector != null && (size = vector.size()) > 0) {
            long[] ids = new long[size];
            ids[0] = Long.parseLong((String) vector.elementAt(0));
            for (int i = 1; i < size; i++) {
                long j = Long.parseLong((String) vector.elementAt(i));
                int k = 0;
                for (int l = i - 1; l >= 0; l--) {
                    if (j >= ids[l]) {
                        k = l + 1;
                        break;
                    }
                }

                for (int i1 = i; i1 > k; i1--) {
                    ids[i1] = ids[i1 - 1];
                }

                ids[k] = j;
            }

            return ids;
        } else {
            return null;
        }
    }

    private static final class TrackSpec {

        long[] ids;
        int[] indexes;
        byte kind;
        int playlistFlag;
        int count;
        long time;

        TrackSpec() {
        }
    }

    static final class Slot {

        public String text;
        public ImageHolder primaryImage;
        public ImageHolder secondaryImage;
        public ImageHolder leftImage;
        public ImageHolder rightImage;
        public Object value;
        public boolean greyed;

        Slot() {
        }
    }

    static final class ImageItem {

        public ImageHolder image;
        public Object label;

        ImageItem() {
        }
    }

    static final class TitledImageItem {

        public String title;
        public ImageHolder image;
        public Object label;

        TitledImageItem() {
        }
    }

    private static final class Entry {

        String title;
        String subtitle;
        String label;
        ImageHolder image;

        Entry() {
        }
    }

}
