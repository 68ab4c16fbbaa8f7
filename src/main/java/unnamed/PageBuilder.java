/*
 * Turns a parsed markup stream into pages, dialogs, widgets and download requests for the browser.
 * load hands the stream to StreamParser with this object as listener. itemChanged (element open)
 * and indexChanged (element close) share elementStack and textStack, so every element has its
 * attributes and text available when it closes. Most widgets are built at close time into
 * currentContainer, while image slots, pending list items, the command document and track records
 * carry data from inner elements to the element that consumes them. Downloads, settings changes
 * and license requests go to the navigator as route strings with payloads.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Implements Listener so that load can pass this object to parse as the target of the element and
 * text callbacks.
 */
public final class PageBuilder extends StreamParser implements Listener {

    /**
     * Receives built pages and dialog frames, route requests and error reports; most handlers skip
     * their navigator call when it is null.
     */
    public BrowserController navigator;
    /**
     * Action names given to built widgets. On a page, action (or submitAction for submit-typed
     * keys and menu items) goes with listener. Soft keys inside a dialog use altAction or
     * altSubmitAction with altListener. Plain input fields get inputAction with listener.
     */
    public String inputAction;
    public String submitAction;
    public String action;
    public CommandHandler listener;
    public String altAction;
    public String altSubmitAction;
    public CommandHandler altListener;
    /**
     * Creates every widget and soft-key image, and must be set before any page or dialog element
     * is parsed.
     */
    public WidgetFactory uiFactory;

    /**
     * 1 while a dialog is being built and 0 on a page; passed to createTextFieldWithMode and
     * createLabel.
     */
    private int mode;
    /**
     * True only between the open and the close of the root element (code 17); callbacks outside
     * that window are dropped.
     */
    private boolean parsing;
    /**
     * Open between a command element's open and close; title bars and input fields built meanwhile
     * are registered in it under their name attribute.
     */
    private XmlDocument pendingCommand;
    private String url;
    /**
     * Non-null only while a dialog element is open, which is how addSoftKey decides between page
     * and dialog actions.
     */
    private MainScreen2 currentBuilder;
    /**
     * One entry per open dialog, holding the page that was current when it opened, so nested
     * dialogs unwind in reverse order.
     */
    private Stack contextStack;
    /**
     * currentPage is the page or dialog body being filled; currentContainer is its primary pane,
     * where most add methods attach widgets without checking for null.
     */
    private FilterContainer currentPage;
    private ListGroup currentContainer;
    /**
     * Set by the most recent image element whose type is "tag"; addNowPlaying uses it to decide
     * whether image slot 0 becomes the footer.
     */
    private boolean tagged;
    /**
     * Four image slots indexed by an image element's slot attribute, each with a primary and a
     * secondary image. The next item, text, track menu or now-playing element reads them and then
     * clears them.
     */
    private ImageHolder[] primaryTexts;
    private ImageHolder[] secondaryTexts;
    /**
     * Counts images placed since the last clear; its parity sends a single-source image to the
     * primary or the secondary array.
     */
    private int textCount;
    /**
     * Non-null only while a carousel, cover flow or sliding panel element is open; addItem
     * collects Entry records here instead of attaching widgets.
     */
    private Vector pendingItems;
    /**
     * Parallel stacks: itemChanged pushes an element's attributes and an empty text, textChanged
     * replaces the text, and indexChanged pops both.
     */
    private Stack elementStack;
    private Stack textStack;

    private int sourceId = -1;

    /**
     * Track being assembled between a track or DRM track open and its close; code-8 elements write
     * fields into it while it is set.
     */
    private DownloadState currentTrack;
    /**
     * Valid tracks finished outside a collecting section, sent together when the root element
     * closes.
     */
    private Vector tracks;

    /**
     * Last playlist item created by a code-8 element outside a track; endTrack and endDrmTrack
     * reset it.
     */
    private ItemData currentPlaylist = null;
    /**
     * Attributes of the collecting element, read when it closes; url and index must both be
     * present for a playlist download to start.
     */
    private String downloadUrl;
    private String downloadType;
    private int downloadIndex;
    private long downloadSize;
    /**
     * Valid tracks finished while collecting is true, sent as one playlist download when the
     * collecting element closes.
     */
    private Vector pendingTracks;
    /**
     * Playlist items from code-8 elements, used by addNowPlaying as its track source.
     */
    private Vector playlists;

    /**
     * Passed with the mode attribute to a now-playing panel's setModeAndTime.
     */
    public long lastTimestamp;
    /**
     * Copied into each new page's active flag by beginPage.
     */
    public boolean keepHistory;

    /*
     * The older browser canvas's loader (ContextBuilder, PlaybackController): the midlet and the
     * download queue it is made with, and the controller told when a document has been loaded.
     */
    public MozartMidlet midlet;
    public DownloadManager2 themes;
    /**
     * Told through fail once per load: with null after a normal parse, or with the exception.
     */
    private PlaybackController resultListener;

    /**
     * True between the open and close of a collecting element (code 54); decides whether finished
     * tracks go to pendingTracks or tracks.
     */
    private boolean collecting;
    /**
     * Set when a setting element writes a changed value; at root close it triggers one store clear
     * and refresh for the whole document.
     */
    private boolean settingsDirty;
    private AppConfig settings = AppConfig.getInstance();

    /**
     * TrackSpec records stored by key (attribute 77) so a later track menu can reuse them; created
     * lazily and cleared after each load.
     */
    private Hashtable savedStates;
    /**
     * Reset to true by each page and cleared by the page option "noPlayer"; passed to the
     * secondary pane's factory call.
     */
    private boolean playerEnabled;

    /**
     * The image arrays are fixed at four slots to match the slot index bound checked in addImage.
     */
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

    /**
     * Sets the controller notified at the end of every load.
     */
    public final void setListener(PlaybackController listener) {
        this.resultListener = listener;
    }

    public final boolean isRemote(String url) {
        return !(url.startsWith("file:") || url.startsWith("res:"));
    }

    /**
     * The navigator fetches the page; its document comes back through load.
     */
    public final void openUrl(String url, byte[] postData, String mimeType) {
        // The page is requested with postData but without mimeType; its content comes back through
        // load.
        navigator.fetchPage(new ItemInfo(url, null, 0, 1), postData, 8);
    }

    /**
     * Parses with a null URL, so pages built from this stream get a null URL.
     */
    public final void loadStream(InputStream stream) {
        load(stream, null);
    }

    /**
     * Parses a whole document synchronously. Handlers build widgets and hand them to the navigator
     * as their elements close. The finally block clears per-document state whether parsing
     * succeeds or fails.
     */
    public final void load(InputStream stream, String url) {
        try {
            // Both flags start false so elements before a new root are ignored and only settings
            // changed by this document trigger a refresh.
            parsing = false;
            settingsDirty = false;
            this.url = url;
            parse(stream, null, this);
            // Only reached when parse returned without an exception, so a null argument means
            // success here; the catch passes the exception instead.
            if (resultListener != null) {
                resultListener.fail(null);
            }
        }
        catch (Exception e) {
            // Any exception thrown by a handler lands here, such as a NumberFormatException from a
            // numeric attribute. It is reported to the navigator as error 45555 and passed to
            // resultListener.
            e.printStackTrace();
            if (navigator != null) {
                navigator.reportError(new ErrorCodeException(45555));
            }
            if (resultListener != null) {
                resultListener.fail(e);
            }
        }
        finally {
            // Runs after success and failure alike, so a half-built page or track never leaks into
            // the next load.
            resetState();
        }
    }

    /**
     * Not cleared here: pendingCommand and mode.
     */
    private void resetState() {
        // Clears image slots, open builders, stacks and collected tracks. pendingTracks and tracks
        // were already replaced by new vectors if they had been handed to the navigator, so these
        // clears do not empty what was sent.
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

    /**
     * Open-element callback. Before the root opens, it only watches for code 17 and pushes
     * nothing, which matches indexChanged skipping the pop for the root.
     */
    public final void itemChanged(int i, StringPairList attributes) {
        // Elements are ignored until the root element (17) has been opened.
        if (!parsing) {
            if (i == 17) {
                parsing = true;
            }
            return;
        }
        // Pushed before dispatch so every element inside the root, handled or not, has an entry
        // for indexChanged to pop; skipping this would unbalance the stacks.
        elementStack.push(attributes);
        textStack.push("");
        switch (i) {
            case 10:
                beginDialog();
                return;
            case 5:
                // Handled on open because it needs only attributes, not the element's text.
                checkDownload(attributes);
                return;
            case 47:
                beginCommand(attributes);
                return;
            case 15:
            case 39:
            case 48:
                // A fresh vector marks a list container as open, so items closed inside it are
                // collected rather than attached directly.
                pendingItems = new Vector();
                return;
            case 18:
                beginPage(attributes);
                return;
            case 33:
                beginTrack(attributes);
                return;
            case 54:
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

    /**
     * Replaces the text slot of the innermost open element; if text arrives in several calls, only
     * the last one is kept.
     */
    public final void textChanged(String s) {
        textStack.pop();
        textStack.push(s);
    }

    /**
     * Close-element callback: pops the element's attributes and text and dispatches to the builder
     * for its code. Most widgets are created here, after their children have closed.
     */
    public final void indexChanged(int i) {
        if (!parsing) {
            return;
        }
        StringPairList attributes = null;
        String s = null;
        // The root had nothing pushed in itemChanged, so popping for it would take an entry that
        // belongs to nothing.
        if (i != 17) {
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
                // Settings writes from the whole document are flushed once here rather than per
                // setting element.
                if (settingsDirty) {
                    settings.clearStore();
                    settings.requestRefresh();
                    settingsDirty = false;
                }
                // Sends tracks that finished outside any collecting section, then stops parsing so
                // trailing elements are ignored.
                startTrackListDownload();
                parsing = false;
                return;
            case 18:
                endPage();
                return;
            case 52:
                endDrmTrack();
                return;
            // A code-8 element fills the open track when there is one; otherwise it creates a
            // standalone playlist item.
            case 8:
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

    /**
     * Appends the element text to the license-update route without encoding it.
     */
    private void requestLicenseUpdate(String s) {
        if (navigator != null) {
            navigator.navigate((new StringBuffer()).append("rn1://browser/licenseUpdate?url=").append(s).toString(), null);
        }
    }

    /**
     * An empty or missing id still sends the revoke route, just with nothing after "id=".
     */
    private void revokeLicense(String s) {
        if (navigator == null) {
            return;
        }
        if (!StringUtil.isNotEmpty(s)) {
            navigator.navigate("rn1://browser/revokeLicense?id=", null);
            return;
        } else {
            navigator.navigate((new StringBuffer()).append("rn1://browser/revokeLicense?id=").append(s).toString(), null);
            return;
        }
    }

    /**
     * Copies the attributes of a code-8 element into the open track. The state and priority
     * attributes also stamp the current time into doneBytes and totalBytes. A truthy attribute 41
     * sets flags to 4, while a falsy one leaves flags unchanged.
     */
    private void updateTrack(StringPairList attributes) {
        long now = System.currentTimeMillis();
        if (sourceId != -1) {
            currentTrack.startType = sourceId;
        }
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue attribute = attributes.get(i);
            switch (attribute.level) {
                case 6:
                    currentTrack.name = attribute.rawValue;
                    break;
                case 50:
                    Integer errorCode = attribute.asInteger();
                    // A non-numeric error code leaves the previous errorCode in place instead of
                    // overwriting it with null.
                    if (errorCode != null) {
                        currentTrack.errorCode = errorCode;
                    }
                    break;
                case 5:
                    currentTrack.downloadId = attribute.asInteger();
                    break;
                case 16:
                    currentTrack.parentId = attribute.asInteger();
                    break;
                case 60:
                    currentTrack.state = attribute.asByte();
                    currentTrack.doneBytes = now;
                    break;
                case 24:
                    currentTrack.nextName = attribute.rawValue;
                    break;
                case 25:
                    currentTrack.mimeType = attribute.rawValue;
                    break;
                case 7:
                    currentTrack.contentType = attribute.rawValue;
                    break;
                case 10:
                    currentTrack.description = attribute.rawValue;
                    break;
                case 11:
                    currentTrack.priority = attribute.asByte();
                    currentTrack.totalBytes = now;
                    break;
                case 41:
                    if (isTrue(attribute.rawValue)) {
                        currentTrack.flags = 4;
                    }
                    break;
                case 44:
                    currentTrack.name2 = FileTypes.decode(attribute.rawValue);
                    break;
                case 35:
                    currentTrack.startType = attribute.asInteger();
                    break;
            }
        }

    }

    /**
     * True only for "1" or any case of "true"; "yes", "0" and null all give false.
     */
    private static boolean isTrue(String s) {
        if (!"1".equals(s) && !"true".equalsIgnoreCase(s)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds an ItemData from a code-8 element outside a track and appends it to playlists. Kind
     * "prelisten" gives kind 1. Kind "mradea" gives kind 2 plus flags 256. Any other kind leaves
     * the defaults.
     */
    private void addPlaylistItem(StringPairList attributes) {
        currentPlaylist = new ItemData();
        ItemData item = currentPlaylist;
        long now = System.currentTimeMillis();
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue attribute = attributes.get(i);
            switch (attribute.level) {
                case 5:
                    currentPlaylist.id = attribute.asInteger();
                    break;
                case 10:
                    item.genre = attribute.rawValue;
                    break;
                case 7:
                    currentPlaylist.artist = attribute.rawValue;
                    break;
                case 25:
                    currentPlaylist.album = attribute.rawValue;
                    break;
                case 6:
                    currentPlaylist.name = attribute.rawValue;
                    break;
                case 54:
                    String s = attribute.rawValue;
                    if ("prelisten".equalsIgnoreCase(s)) {
                        currentPlaylist.setKind(1);
                    } else if ("mradea".equalsIgnoreCase(s)) {
                        currentPlaylist.setKind(2);
                        currentPlaylist.flags = 256;
                    }
                    break;
                case 41:
                    currentPlaylist.setLocked(isTrue(attribute.rawValue));
                    break;
                case 16:
                    currentPlaylist.rank = attribute.asInteger();
                    break;
                case 11:
                    item.mode = attribute.asByte();
                    item.timestamp = now;
                    break;
                case 24:
                    currentPlaylist.setName(attribute.rawValue);
                    break;
                case 35:
                    currentPlaylist.parentId = attribute.asInteger();
                    break;
                case 50:
                    Integer sortOrder = attribute.asInteger();
                    if (sortOrder != null) {
                        item.sortOrder = sortOrder;
                    }
                    break;
                case 60:
                    attribute.asByte().byteValue();
                    break;
                case 44:
                    item.setPath(FileTypes.decode(attribute.rawValue));
                    break;
            }
        }

        if (sourceId != -1) {
            currentPlaylist.parentId = sourceId;
        }
        playlists.addElement(currentPlaylist);
    }

    /**
     * Runs when a collecting element closes. It sends the tracks gathered inside it as a single
     * playlist download, or discards them when the url or index is missing or no valid track was
     * gathered. The payload is a five-slot Vector: url, track vector, copy choice, index and size.
     */
    private void startPlaylistDownload(StringPairList attributes) {
        downloadUrl = null;
        downloadType = null;
        downloadIndex = -1;
        downloadSize = 0L;
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue attribute = attributes.get(i);
            switch (attribute.level) {
                case 22:
                    downloadType = attribute.rawValue;
                    break;
                case 5:
                    // A missing or non-numeric index stays -1, which cancels the download below.
                    downloadIndex = attribute.asIntOr(-1);
                    break;
                case 6:
                    downloadUrl = attribute.rawValue;
                    break;
                case 76:
                    downloadSize = attribute.asLongOr(0L);
                    break;
            }
        }

        if (downloadUrl == null || downloadUrl.length() == 0 || downloadIndex == -1 || pendingTracks.size() == 0) {
            pendingTracks = new Vector();
            downloadUrl = null;
            downloadIndex = -1;
            return;
        } else {
            Vector payload = new Vector(5);
            payload.setSize(5);
            payload.setElementAt(downloadUrl, 0);
            payload.setElementAt(pendingTracks, 1);
            // Only "copy" or "pc" give an explicit choice; any other type leaves it null.
            boolean copy = "copy".equals(downloadType);
            Boolean copyChoice = null;
            // Worked cases: "copy" gives true == true, so TRUE. "pc" gives false == false, so
            // FALSE. "x" or null give false != true, so the choice stays null.
            if (copy == !"pc".equals(downloadType)) {
                copyChoice = copy ? Boolean.TRUE : Boolean.FALSE;
            }
            payload.setElementAt(copyChoice, 2);
            payload.setElementAt(new Integer(downloadIndex), 3);
            payload.setElementAt(new Long(downloadSize), 4);
            navigator.navigate("rn1://downloads/startPlaylistDownload", payload);
            // The vector now held by the payload is replaced instead of cleared, so resetState's
            // removeAllElements cannot empty the list that was sent.
            pendingTracks = new Vector();
            downloadUrl = null;
            downloadIndex = -1;
            return;
        }
    }

    /**
     * Exact, case-sensitive match on "ayce".
     */
    private static boolean isAyce(ConfigValue attribute) {
        return "ayce".equals(attribute.rawValue);
    }

    /**
     * Sends a download check to the navigator as soon as the element opens, with a
     * ContinuationInfo holding required space, the ayce flag, title, url and theme name. Missing
     * strings default to empty and missing space to 0.
     */
    private void checkDownload(StringPairList attributes) {
        boolean ayce = false;
        String title = "";
        String url = "";
        String themeName = "";
        long requiredSpace = 0L;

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
                    ayce = isAyce(item);
                    break;
                case 78:
                    requiredSpace = item.asLongOr(0L);
                    break;
            }
        }
        ContinuationInfo info = new ContinuationInfo(requiredSpace, ayce, title, url, themeName);

        if (navigator != null) {
            navigator.navigate("rn1://downloads/downloadCheck", info);
        }
    }

    /**
     * Starts a plain track with kind 1. URL, size and next-URL attributes may repeat and each one
     * is added. A non-numeric size or timestamp throws, which aborts the whole load.
     */
    private void beginTrack(StringPairList attributes) {
        currentTrack = new DownloadState(1);
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue attribute = attributes.get(i);
            if (attribute.level == 24) {
                currentTrack.addUrl(attribute.rawValue);
            } else if (attribute.level == 8) {
                currentTrack.addSize(Long.parseLong(attribute.rawValue));
            } else if (attribute.level == 34) {
                currentTrack.addNextUrl(attribute.rawValue);
            } else if (attribute.level == 5) {
                currentTrack.lastModified = Long.parseLong(attribute.rawValue);
            } else if (attribute.level == 54) {
                currentTrack.hidden = isAyce(attribute);
            } else if (attribute.level == 57) {
                currentTrack.downloadType = attribute.rawValue;
            }
        }
    }

    /**
     * Keeps the track only if every required field was filled by code-8 elements; otherwise it is
     * dropped silently. Either way, both the track and the current playlist item are cleared.
     */
    private void endTrack() {
        if (currentTrack == null || currentTrack.contentType == null || currentTrack.name == null || currentTrack.downloadId == -1 || currentTrack.startType == -1 || currentTrack.mimeType == null || currentTrack.getDecodedName() == null || currentTrack.parentId == -1 || currentTrack.description == null || currentTrack.nextName == null) {
            currentTrack = null;
            currentPlaylist = null;
            return;
        }
        // A plain track with no timestamp attribute falls back to its downloadId, while
        // endDrmTrack drops such a track instead.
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

    /**
     * Reads the timestamp, ayce flag and DRM type before creating the track, because the kind is
     * fixed at construction. Type "mradea" gives kind 2; any other type, including the default
     * "omadrm1", gives kind 1.
     */
    private void beginDrmTrack(StringPairList attributes) {
        int kind = 1;
        long lastModified = -1L;
        boolean ayce = false;
        String drmType = "omadrm1";

        for (int j = 0; j < attributes.count; j++) {
            ConfigValue attribute = attributes.get(j);
            if (attribute.level == 5) {
                lastModified = Long.parseLong(attribute.rawValue);
            } else if (attribute.level == 54) {
                ayce = isAyce(attribute);
            } else if (attribute.level == 57) {
                drmType = attribute.rawValue;
            }
        }

        if ("mradea".equals(drmType)) {
            kind = 2;
        }
        currentTrack = new DownloadState(kind);
        currentTrack.lastModified = lastModified;
        currentTrack.hidden = ayce;
        currentTrack.downloadType = drmType;
    }

    /**
     * Same checks as endTrack plus a required timestamp, since a DRM track has no fallback for it.
     */
    private void endDrmTrack() {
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
     * Adds source URLs, sizes and next URLs to the open track; it requires an enclosing track
     * element, because currentTrack is used without a check.
     */
    private void addDrmSources(StringPairList attributes) {
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue attribute = attributes.get(i);
            if (attribute.level == 24) {
                currentTrack.addUrl(attribute.rawValue);
            } else if (attribute.level == 8) {
                currentTrack.addSize(Long.parseLong(attribute.rawValue));
            } else if (attribute.level == 34) {
                currentTrack.addNextUrl(attribute.rawValue);
            }
        }

    }

    /**
     * Nothing is sent for a document without loose tracks; after sending, a fresh vector keeps
     * resetState from emptying the list the navigator received.
     */
    private void startTrackListDownload() {
        if (tracks.size() == 0) {
            return;
        }
        navigator.navigate("rn1://downloads/startTrackListDownload", tracks);
        tracks = new Vector();
    }

    /**
     * Writes one setting from name (attribute 6) and value (attribute 43). A missing or empty
     * name, or a missing value, skips the element.
     */
    private void updateSetting(StringPairList attributes) {
        String settingName = null;
        String preferenceKey = null;
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue attribute = attributes.get(i);
            switch (attribute.level) {
                case 6:
                    settingName = attribute.rawValue;
                    break;
                case 43:
                    preferenceKey = attribute.rawValue;
                    break;
            }
        }

        if (!StringUtil.isNotEmpty(settingName)) {
            return;
        }
        if (preferenceKey == null) {
            return;
        }
        // settingName is the setting name and preferenceKey the value stored under it. Writing only on a
        // real change keeps unchanged values from triggering the store clear at the end of the
        // document.
        if (!preferenceKey.equals(settings.get(settingName))) {
            settings.put(settingName, preferenceKey);
            settingsDirty = true;
        }
    }

    /**
     * Navigates to the first attribute 24 only; without one, the target passed on is null.
     */
    private void openLink(StringPairList attributes) {
        String target = null;
        if (navigator == null) {
            return;
        }
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue attribute = attributes.get(i);
            if (attribute.level == 24) {
                target = attribute.rawValue;
                break;
            }
        }

        navigator.navigate(target, null);
    }

    /**
     * Builds one soft key for the current page or dialog. Its type comes from attribute 22,
     * interpreted differently inside a dialog. Example: "cancel" gives 5 in a dialog and 0 on a
     * page, "ok" gives 4 in a dialog and 7 on a page, and no type gives 7.
     */
    private void addSoftKey(StringPairList attributes) {
        String title = "";
        boolean inDialog = currentBuilder != null;
        int type = 7;
        String data = null;
        boolean submit = false;
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue attribute = attributes.get(j);
            String value = attribute.rawValue;
            switch (attribute.level) {
                case 42:
                    if ("submit".equals(value)) {
                        submit = true;
                    }
                    break;
                case 22:
                    if ("select".equals(value)) {
                        type = 6;
                    } else if ("ok".equals(value)) {
                        if (inDialog) {
                            type = 4;
                        } else {
                            type = 7;
                        }
                    } else if ("cancel".equals(value)) {
                        if (inDialog) {
                            type = 5;
                        } else {
                            type = 0;
                        }
                    } else if ("options".equals(value)) {
                        type = 7;
                    } else if ("back".equals(value)) {
                        type = 0;
                    }
                    break;
                case 14:
                    title = value.trim();
                    break;
                case 24:
                    data = value.trim();
                    break;
            }
        }

        MenuItem softKey = new MenuItem();
        softKey.setTitle(title);
        softKey.setType(type);
        // Only the "select" type gets mask 8.
        if (type == 6) {
            softKey.setMask(8);
        }
        softKey.priority = 0;
        if (!inDialog) {
            if (submit) {
                softKey.action = submitAction;
            } else {
                softKey.action = action;
            }
            softKey.actionTarget = listener;
        } else {
            if (submit) {
                softKey.action = altSubmitAction;
            } else {
                softKey.action = altAction;
            }
            softKey.actionTarget = altListener;
        }
        softKey.data = data;
        // Keys before any page or dialog opened are built but not attached.
        if (currentPage != null) {
            currentPage.addFilter(softKey);
        }
    }

    /**
     * Requires an open page or dialog; the tab takes no attributes.
     */
    private void addTab() {
        Slider tab = uiFactory.createTab();
        currentContainer.onAttach(tab);
    }

    /**
     * Builds a title bar from its title (trimmed) and state ("1" sets state 1). Inside a command
     * element it is also registered under its name attribute, which may be null.
     */
    private void addTitleBar(StringPairList attributes) {
        String name = null;
        ArrowButton titlebar = uiFactory.createTitleBar();
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue attribute = attributes.get(i);
            String value = attribute.rawValue;
            switch (attribute.level) {
                case 31:
                    name = value;
                    break;
                case 14:
                    titlebar.setTitle(value.trim());
                    break;
                case 43:
                    if ("1".equals(value)) {
                        titlebar.setState(1);
                    }
                    break;
            }
        }

        currentContainer.onAttach(titlebar);
        if (pendingCommand != null) {
            pendingCommand.addElement(titlebar, name);
        }
    }

    /**
     * Spinners are never focusable here; a missing or non-numeric selection selects index 0.
     */
    private void addSpinner(StringPairList attributes) {
        SelectionBar spinner = uiFactory.createSpinner();
        spinner.setFocusable(false);
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue attribute = attributes.get(i);
            switch (attribute.level) {
                case 43:
                    spinner.setSelectedIndex(attribute.asIntOr(0));
                    break;
            }
        }

        currentContainer.onAttach(spinner);
    }

    /**
     * Places an image into one of the four slots for the next consuming element. Empty text is
     * ignored. A slot index of 4 or more drops the image. Width, height and slot default to 0 when
     * absent or non-numeric.
     */
    private void addImage(StringPairList attributes, String s) {
        int albumWidth = 0;
        int albumHeight = 0;
        int slotsIndex = 0;
        if (!StringUtil.isNotEmpty(s)) {
            return;
        }
        // Reset per image, so only the last image decides whether now-playing uses a footer.
        tagged = false;
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue attribute = attributes.get(j);
            switch (attribute.level) {
                case 28:
                    albumWidth = attribute.asIntOr(0);
                    break;
                case 27:
                    albumHeight = attribute.asIntOr(0);
                    break;
                case 42:
                    slotsIndex = attribute.asIntOr(0);
                    break;
                case 22:
                    if ("tag".equals(attribute.rawValue)) {
                        tagged = true;
                    }
                    break;
            }
        }

        if (slotsIndex >= 4) {
            return;
        }
        // "a|b" fills both images of the slot; a single source alternates between them.
        Vector vector = StringUtil.splitTrimmed(s, '|');
        if (vector != null && vector.size() > 1) {
            String firstSource = FileTypes.decode((String) vector.elementAt(0));
            String secondSource = FileTypes.decode((String) vector.elementAt(1));
            primaryTexts[slotsIndex] = ImageHolder.fromSource(firstSource, albumWidth, albumHeight, 1);
            secondaryTexts[slotsIndex] = ImageHolder.fromSource(secondSource, albumWidth, albumHeight, 1);
            // Adds 2, which keeps the parity unchanged for the next single-source image.
            textCount += 2;
        } else {
            String source = FileTypes.decode(s);
            // Worked example: two single-source images for slot 0 after a clear go to primary
            // (count 0) and then secondary (count 1). A third single image in slot 1 goes to
            // primary again, because the count is shared across slots.
            if (textCount % 2 == 0) {
                primaryTexts[slotsIndex] = ImageHolder.fromSource(source, albumWidth, albumHeight, 1);
            } else {
                secondaryTexts[slotsIndex] = ImageHolder.fromSource(source, albumWidth, albumHeight, 1);
            }
            textCount++;
        }
    }

    /**
     * Empties both slot arrays and restarts the parity count, so images never carry over to a
     * later consumer.
     */
    private void clearTexts() {
        for (int i = 0; i < primaryTexts.length; i++) {
            primaryTexts[i] = null;
            secondaryTexts[i] = null;
        }

        textCount = 0;
    }

    /**
     * Opens a command document from attributes 5 and 24; either may be null.
     */
    private void beginCommand(StringPairList attributes) {
        String rootTag = null;
        String btnXmlUrl = null;
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue attribute = attributes.get(j);
            String value = attribute.rawValue;
            switch (attribute.level) {
                case 5:
                    rootTag = value;
                    break;
                case 24:
                    btnXmlUrl = value;
                    break;
            }
        }

        pendingCommand = new XmlDocument(rootTag, btnXmlUrl);
    }

    /**
     * Attaches the command document to the container that is current at close time and ends
     * registration of named fields.
     */
    private void endCommand() {
        currentContainer.commands = pendingCommand;
        pendingCommand = null;
    }

    /**
     * Saves the current page on contextStack and switches every later widget into a new dialog
     * body until the dialog closes.
     */
    private void beginDialog() {
        currentBuilder = uiFactory.createToast();
        mode = 1;
        contextStack.push(currentPage);
        currentPage = uiFactory.createCaret();
        currentContainer = currentPage.getPrimaryPane();
    }

    /**
     * Shows the finished dialog only when a navigator exists, then restores the enclosing page and
     * points currentContainer back at its primary pane.
     */
    private void endDialog() {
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

    /**
     * Creates a page carrying the current URL and keepHistory and makes it current. Each new page
     * resets mode to 0 and re-enables the player. Its filter dialog, options and the navigator's
     * fillPageItems are applied before any child element is parsed.
     */
    private void beginPage(StringPairList attributes) {
        int pageFlags = 1;
        FilterContainer page = uiFactory.createCursor();
        page.setURL(url);
        page.setActiveFlag(keepHistory);
        mode = 0;
        playerEnabled = true;
        String filterType = null;
        String options = null;
        String filterLabel = null;
        String filterUrl = null;
        String filterHint = "";
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue attribute = attributes.get(j);
            switch (attribute.level) {
                case 5:
                    page.caption = attribute.rawValue;
                    break;
                case 14:
                    filterHint = attribute.rawValue;
                    break;
                case 24:
                    filterUrl = attribute.rawValue;
                    break;
                case 22:
                    filterType = attribute.rawValue;
                    break;
                case 18:
                    options = attribute.rawValue;
                    break;
                case 43:
                    filterLabel = attribute.rawValue;
                    break;
            }
        }

        // A remote filter needs a non-empty filter URL, otherwise no filter is opened; a local
        // filter always opens with a null URL.
        if ("remoteFilter".equals(filterType) && StringUtil.isNotEmpty(filterUrl)) {
            page.openFilterDialog(filterHint, filterLabel, filterUrl);
        } else if ("localFilter".equals(filterType)) {
            page.openFilterDialog(filterHint, filterLabel, null);
        }
        // Without an options attribute, pageFlags stays 1.
        if (options != null) {
            pageFlags = parsePageOptions(options, page);
        }
        if (navigator != null) {
            navigator.fillPageItems(page, pageFlags);
        }
        currentPage = page;
        currentContainer = currentPage.getPrimaryPane();
    }

    /**
     * Applies comma-separated page options, where an option may carry a value after '&', and
     * returns the flags for fillPageItems. Example: "noPlayer,selectNoScroll&3,menuType&dialog"
     * disables the player, uncollapses the page, selects index 3, expands the menu and returns 1.
     * "noMenuOption" returns 0.
     */
    private int parsePageOptions(String s, FilterContainer page) {
        int flags = 1;
        Vector vector = StringUtil.splitTrimmed(s, ',');
        for (int j = 0; j < vector.size(); j++) {
            String option = (String) vector.elementAt(j);
            option = option.trim();
            String value = null;
            // An option may carry a value after '&'.
            Vector optionParts = StringUtil.splitTrimmed(option, '&');
            if (optionParts.size() > 1) {
                value = (String) optionParts.elementAt(1);
            }
            // These options are compared in full, so "noHistory&x" matches none of them, while
            // selectNoScroll and menuType only need to be prefixes.
            if ("noHistory".equals(option)) {
                page.setVisibleFlag(true);
            } else if ("noPlayer".equals(option)) {
                playerEnabled = false;
            } else if (option.startsWith("selectNoScroll")) {
                // The value "filter" or a non-numeric value leaves the selection alone; the
                // NumberFormatException is swallowed so one bad option does not abort the load.
                if (value != null && !"filter".equals(value)) {
                    try {
                        page.setCollapsed(false);
                        page.selectedIndex = Integer.parseInt(value);
                    }
                    catch (NumberFormatException e) {

                    }
                }
            } else if ("noMenuOption".equals(option)) {
                // Bit 0 is the only flag that can be cleared.
                flags &= ~1;
            } else if (option.startsWith("menuType") && value != null) {
                page.setExpanded("dialog".equalsIgnoreCase(value));
            }
        }

        return flags;
    }

    /**
     * Hands the finished page to the navigator and closes it, so widget elements after this need a
     * new page or dialog.
     */
    private void endPage() {
        if (navigator != null) {
            navigator.showPageAndRecord(currentPage);
        }
        currentContainer = null;
        currentPage = null;
    }

    /**
     * Builds a secondary pane from a title and an alignment: "left" is 0, "right" is 1 and
     * anything else is 2. The playerEnabled value set by this page's options is passed on.
     */
    private void addSecondaryPane(StringPairList attributes) {
        String title = null;
        int align = 2;
        for (int position = 0; position < attributes.count; position++) {
            ConfigValue item = attributes.get(position);
            String text = item.rawValue;
            switch (item.level) {
                case 14:
                    title = text;
                    break;
                case 20:
                    if ("left".equals(text)) {
                        align = 0;
                    } else if ("right".equals(text)) {
                        align = 1;
                    } else {
                        align = 2;
                    }
                    break;
            }
        }

        ListGroup secondary = uiFactory.createTextItem(title, align, playerEnabled);
        currentPage.setSecondaryPane(secondary);
    }

    private void addSeparator() {
        DividerItem separator = uiFactory.createSeparator();
        currentContainer.onAttach(separator);
    }

    /**
     * Builds a menu panel. attribute 70 binds the first character of its value as a key. Type
     * "submit" swaps in submitAction, and the target stays listener.
     */
    private void addMenuItem(StringPairList attributes) {
        DialogScreen menuitem = uiFactory.createPanel();
        menuitem.setAction(action);
        menuitem.setActionTarget(listener);
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue attribute = attributes.get(j);
            int i = attribute.level;
            String s = attribute.rawValue;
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

    /**
     * An item becomes a menu panel right away, or an Entry when a list container is open. Either
     * way it uses image slot 0 and then clears the image slots.
     */
    private void addItem(StringPairList attributes) {
        String topText = null;
        String title = null;
        String subtitle = null;
        String bottomText = null;
        String key = null;
        boolean greyed = false;
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue attribute = attributes.get(j);
            String value = attribute.rawValue;
            switch (attribute.level) {
                case 47:
                    topText = value;
                    break;
                case 14:
                    title = value;
                    break;
                case 24:
                    subtitle = value;
                    break;
                case 46:
                    bottomText = value;
                    break;
                case 70:
                    key = value;
                    break;
                case 22:
                    if ("grey".equals(value)) {
                        greyed = true;
                    }
                    break;
            }
        }

        // Outside a list container, both images of slot 0 are attached, primary at 0 and secondary
        // at 256, and attribute 70 binds its first character as a key.
        if (pendingItems == null) {
            DialogScreen menuitem = uiFactory.createPanel();
            menuitem.setAction(action);
            menuitem.setActionTarget(listener);
            menuitem.setRelayout(greyed);
            menuitem.setTag(subtitle);
            menuitem.setTopText(topText);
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
            // Entry's subtitle holds the bottom text and its label holds attribute 24; the
            // container builders read them under those names.
            slot.title = title;
            slot.subtitle = bottomText;
            slot.label = subtitle;
            slot.image = primaryTexts[0];
            pendingItems.addElement(slot);
        }
        clearTexts();
    }

    /**
     * Builds a carousel from the collected entries. Only entries with an image become items, and
     * the carousel is attached only if at least one did. pendingItems is cleared on every path,
     * which closes the container.
     */
    private void addCarousel(StringPairList attributes) {
        if (pendingItems.size() == 0) {
            pendingItems = null;
            return;
        }
        ItemCarousel carousel = uiFactory.createBorderPanel();
        carousel.setAction(action);
        carousel.setActionTarget(listener);
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue attribute = attributes.get(j);
            switch (attribute.level) {
                case 5:
                    carousel.storeKey = attribute.rawValue;
                    break;
                case 22:
                    // Advance mode is 1 for "random" and 0 for "sequence" or any other value.
                    int k = 0;
                    if ("random".equals(attribute.rawValue)) {
                        k = 1;
                    } else if ("sequence".equals(attribute.rawValue)) {
                        k = 0;
                    }
                    carousel.setAdvanceMode(k);
                    break;
            }
        }

        int l = pendingItems.size();
        int added = 0;
        for (int j = 0; j < l; j++) {
            Entry slot = (Entry) pendingItems.elementAt(j);
            if (slot.image != null) {
                ImageItem item = new ImageItem();
                item.image = slot.image;
                item.label = slot.label;
                carousel.addItem(item);
                added++;
            }
        }

        if (added > 0) {
            currentContainer.onAttach(carousel);
        }
        pendingItems = null;
    }

    /**
     * Same flow as addCarousel: entries without an image are skipped, and the cover flow is
     * attached only when at least one entry has an image. Each item takes the entry's title, image
     * and label.
     */
    private void addCoverFlow(StringPairList attributes) {
        if (pendingItems.size() == 0) {
            pendingItems = null;
            return;
        }
        PageNav coverFlow = uiFactory.createIconButton();
        coverFlow.setAction(action);
        coverFlow.setActionTarget(listener);
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue attribute = attributes.get(j);
            int i = attribute.level;
            String s = attribute.rawValue;
            switch (i) {
                case 14:
                    coverFlow.setTitle(s);
                    break;
                case 18:
                    // Only the exact option "noCounter" hides the counter.
                    if ("noCounter".equals(attribute.rawValue)) {
                        coverFlow.setShowCounter(false);
                    }
                    break;
            }
        }

        int l = pendingItems.size();
        int added = 0;
        for (int j = 0; j < l; j++) {
            Entry slot = (Entry) pendingItems.elementAt(j);
            if (slot.image != null) {
                OptionMenu item = new OptionMenu();
                item.title = slot.title;
                item.ticker = slot.image;
                item.payload = slot.label;
                coverFlow.addItem(item);
                added++;
            }
        }

        if (added > 0) {
            currentContainer.onAttach(coverFlow);
        }
        pendingItems = null;
    }

    /**
     * Reads the track selection a track menu uses: sorted index and id lists, a playlist flag, a
     * count, a time and a kind. Attribute 77 files the spec under its key. When called from a spec
     * element, only that filing has an effect, since the return value is unused there.
     */
    private TrackSpec readTrackSpec(StringPairList attributes) {
        TrackSpec state = new TrackSpec();
        for (int i = 0; i < attributes.count; i++) {
            ConfigValue attribute = attributes.get(i);
            switch (attribute.level) {
                case 5:
                    state.indexes = parseIntList(attribute.rawValue);
                    break;
                case 55:
                    state.ids = parseLongList(attribute.rawValue);
                    break;
                case 57:
                    if ("playlist".equals(attribute.rawValue)) {
                        state.playlistFlag = 1;
                    }
                    break;
                case 61:
                    // A missing or non-numeric count stays -1 through asIntOr.
                    state.count = attribute.asIntOr(-1);
                    break;
                case 76:
                    state.time = attribute.asLongOr(0L);
                    break;
                // Kind 1 is "ayce", 2 is "ftmd" and 0 is anything else.
                case 54:
                    if ("ayce".equals(attribute.rawValue)) {
                        state.kind = 1;
                    } else if ("ftmd".equals(attribute.rawValue)) {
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
                    savedStates.put(attribute.rawValue, state);
                    break;
            }
        }
        return state;
    }

    /**
     * Builds a track menu with five entries, indexes 1 to 5 (index 0 is never created or set).
     * Labels and values come from '|'-separated lists, icons from the four image slots, and track
     * selection from a saved or inline TrackSpec. The menu starts disabled.
     */
    private void addTrackMenu(StringPairList attributes) {
        Object slot1Value = null;
        Object slot2Value = null;
        Object slot3Value = null;
        Object slot4Value = null;
        Object slot5Value = null;
        String slot1Label = null;
        String slot2Label = null;
        String slot3Label = null;
        String slot4Label = null;
        TrackSpec spec = null;
        ChoiceItem trackmenu = uiFactory.createProgressBar();
        trackmenu.setAction(action);
        trackmenu.setActionTarget(listener);
        trackmenu.setEnabledFlag(false);
        BrowserMenuScreen.Slot[] slots = new BrowserMenuScreen.Slot[6];
        for (int i = 1; i < slots.length; i++) {
            slots[i] = new BrowserMenuScreen.Slot();
        }

        for (int i = 0; i < attributes.count; i++) {
            ConfigValue attribute = attributes.get(i);
            switch (attribute.level) {
                case 6: {
                    Vector labelParts = StringUtil.splitTrimmed(attribute.rawValue, '|');
                    // Label spread: one label fills slots 1-4. With two labels, the second goes
                    // only to slot 3. Three labels fill slots 1-3, with slot 4 repeating the
                    // first. Four labels map one to one. Other counts leave the labels null.
                    switch (labelParts.size()) {
                        case 1:
                            slot1Label = (String) labelParts.elementAt(0);
                            slot2Label = slot1Label;
                            slot3Label = slot1Label;
                            slot4Label = slot1Label;
                            break;
                        case 2:
                            slot1Label = (String) labelParts.elementAt(0);
                            slot2Label = slot1Label;
                            slot3Label = (String) labelParts.elementAt(1);
                            slot4Label = slot1Label;
                            break;
                        case 3:
                            slot1Label = (String) labelParts.elementAt(0);
                            slot2Label = (String) labelParts.elementAt(1);
                            slot3Label = (String) labelParts.elementAt(2);
                            slot4Label = slot1Label;
                            break;
                        case 4:
                            slot1Label = (String) labelParts.elementAt(0);
                            slot2Label = (String) labelParts.elementAt(1);
                            slot3Label = (String) labelParts.elementAt(2);
                            slot4Label = (String) labelParts.elementAt(3);
                            break;
                    }
                    break;
                }
                case 17: {
                    Vector valueParts = StringUtil.splitTrimmed(attribute.rawValue, '|');
                    if (valueParts != null) {
                        // Value spread differs from labels. With two values, "a|b" sets slot 1 to
                        // a, slot 3 to b and slot 5 to a, leaving slots 2 and 4 null. With one
                        // value, all five slots get it.
                        switch (valueParts.size()) {
                            case 1:
                                slot1Value = valueParts.elementAt(0);
                                slot2Value = slot1Value;
                                slot3Value = slot1Value;
                                slot4Value = slot1Value;
                                slot5Value = slot1Value;
                                break;
                            case 2:
                                slot1Value = valueParts.elementAt(0);
                                slot3Value = valueParts.elementAt(1);
                                slot5Value = slot1Value;
                                break;
                            case 3:
                                slot1Value = valueParts.elementAt(0);
                                slot2Value = valueParts.elementAt(1);
                                slot3Value = valueParts.elementAt(2);
                                slot5Value = slot1Value;
                                break;
                            case 4:
                                slot1Value = valueParts.elementAt(0);
                                slot2Value = valueParts.elementAt(1);
                                slot3Value = valueParts.elementAt(2);
                                slot4Value = valueParts.elementAt(3);
                                slot5Value = slot1Value;
                                break;
                        }
                    }
                    break;
                }
                case 18:
                    if ("playState".equals(attribute.rawValue)) {
                        trackmenu.setSelected(true);
                    }
                    break;
                case 22:
                    if ("grey".equals(attribute.rawValue)) {
                        trackmenu.setRelayout(true);
                    }
                    break;
                // The greyed flag is applied to slots 2, 3 and 4 only.
                case 62: {
                    boolean greyed = isTrue(attribute.rawValue);
                    slots[2].flag = greyed;
                    slots[3].flag = greyed;
                    slots[4].flag = greyed;
                    break;
                }
                case 77:
                    if (savedStates != null) {
                        spec = (TrackSpec) savedStates.get(attribute.rawValue);
                    }
                    break;
            }
        }

        // When no saved spec matched attribute 77, the menu's own attributes are read as a spec,
        // so inline selection attributes work too.
        if (spec == null) {
            spec = readTrackSpec(attributes);
        }
        trackmenu.setIds(spec.ids);
        trackmenu.setIndexes(spec.indexes);
        trackmenu.setFilterMode(spec.kind);
        trackmenu.setSourceMode(spec.playlistFlag);
        trackmenu.contentId = spec.count;
        trackmenu.contentKey = spec.time;
        slots[1].value = slot1Value;
        slots[2].value = slot2Value;
        slots[3].value = slot3Value;
        slots[4].value = slot4Value;
        slots[5].value = slot5Value;
        slots[1].label = slot1Label;
        slots[2].label = slot2Label;
        slots[3].label = slot3Label;
        slots[4].label = slot4Label;
        // Slot 5 reuses the first label, matching the value spread, which also copies slot 1's
        // value into slot 5.
        slots[5].label = slot1Label;
        // Slots 1-4 take image slots 0-3; slot 5 gets no icon from here.
        for (int i = 0; i < 4; i++) {
            slots[i + 1].icon = primaryTexts[i];
            slots[i + 1].selIcon = secondaryTexts[i];
        }

        // Slot 3 gets the -44/-45 soft-key overlays only when it has none yet, while slot 5 always
        // gets -46/-47.
        if (slots[3].overlayIcon == null) {
            slots[3].overlayIcon = uiFactory.getSoftKeyImage(-44);
            slots[3].overlaySelIcon = uiFactory.getSoftKeyImage(-45);
        }
        slots[5].overlayIcon = uiFactory.getSoftKeyImage(-46);
        slots[5].overlaySelIcon = uiFactory.getSoftKeyImage(-47);
        // Cleared before attaching so the images used here are not picked up by the next element.
        clearTexts();
        for (int i = 1; i < slots.length; i++) {
            trackmenu.setEntry(i, slots[i]);
        }

        currentContainer.onAttach(trackmenu);
    }

    /**
     * Builds a now-playing panel from header texts, item keys and up to three cover images, plus a
     * track source. The source is taken from this document's playlist items or, when there are
     * none, from the media store by id. The panel expands when it has a source or either key.
     */
    private void addNowPlaying(StringPairList attributes) {
        int coverWidth = 140;
        int coverHeight = 140;
        PlaylistSource trackSource = null;
        int id = -1;
        String title = null;
        String leftKey = null;
        String subtitle = null;
        String rightKey = null;
        boolean expanded = false;
        boolean isAlbum = false;
        TitledItemPanel panel = uiFactory.createScrollPanel();
        panel.relayoutPending = true;
        String[] imageSources = new String[3];
        // The null guard lets the panel be built with no attributes at all, using only the
        // defaults.
        for (int j = 0; attributes != null && j < attributes.count; j++) {
            ConfigValue attribute = attributes.get(j);
            switch (attribute.level) {
                case 5:
                    id = attribute.asIntOr(0);
                    break;
                case 28:
                    coverWidth = attribute.asIntOr(0);
                    break;
                case 27:
                    coverHeight = attribute.asIntOr(0);
                    break;
                case 22:
                    if ("album".equalsIgnoreCase(attribute.rawValue)) {
                        isAlbum = true;
                    }
                    break;
                case 11:
                    panel.setModeAndTime((byte) attribute.asIntOr(0), lastTimestamp);
                    break;
                case 15:
                case 14:
                    title = attribute.rawValue;
                    panel.setHeader(0, title);
                    break;
                case 33:
                    leftKey = attribute.rawValue;
                    break;
                case 46:
                case 6:
                    subtitle = attribute.rawValue;
                    panel.setHeader(1, subtitle);
                    break;
                case 34:
                    rightKey = attribute.rawValue;
                    break;
                case 43:
                    String key = attribute.rawValue;
                    if (key.length() > 0) {
                        panel.setHeader(2, key);
                    }
                    break;
                case 38:
                    imageSources[0] = FileTypes.decode(attribute.rawValue);
                    break;
                case 39:
                    imageSources[2] = FileTypes.decode(attribute.rawValue);
                    break;
                case 44:
                    imageSources[1] = FileTypes.decode(attribute.rawValue);
                    break;
            }
        }

        ItemData track = null;
        // With no playlist items, the id is looked up in the store as an album or a track. A miss
        // creates a placeholder record carrying just the id, so a source is always set on this
        // path.
        if (playlists.size() == 0) {
            MediaStore library = (MediaStore) ObjectCache.get(2);
            if (isAlbum) {
                trackSource = library.getAlbumByParentId(id);
                if (trackSource == null) {
                    ItemRecord albumRecord = new ItemRecord();
                    albumRecord.cachedCount = id;
                    albumRecord.state = 3;
                    trackSource = albumRecord;
                }
            } else {
                track = library.getTrackById(id);
                if (track != null) {
                    trackSource = ItemList2.wrapItem(track);
                } else {
                    track = new ItemData();
                    track.id = id;
                    track.setKind(1);
                    trackSource = ItemList2.wrapItem(track);
                }
            }
        } else if (isAlbum) {
            ItemRecord albumRecord = new ItemRecord();
            albumRecord.cachedCount = id;
            albumRecord.setItems(playlists);
            trackSource = albumRecord;
        } else {
            track = (ItemData) playlists.elementAt(0);
            trackSource = ItemList2.wrapList(StringUtil.copyVector(playlists));
        }
        if (trackSource != null) {
            if (track != null) {
                panel.setTrack(track, trackSource);
            } else {
                panel.setTrack(null, trackSource);
            }
            expanded = true;
        }
        if (StringUtil.isNotEmpty(rightKey)) {
            panel.setItemKey(2, rightKey);
            expanded = true;
        }
        if (StringUtil.isNotEmpty(leftKey)) {
            panel.setItemKey(0, leftKey);
            expanded = true;
        }
        panel.setExpanded(expanded);
        // The configured size caps the requested one. Example: a requested width of 200 with no
        // setting gives min(140, 200) = 140. A request of 100 stays 100. A missing attribute keeps
        // the default of 140, while a non-numeric one gives 0.
        coverWidth = Math.min(settings.getInt("album.cover.width", 140), coverWidth);
        coverHeight = Math.min(settings.getInt("album.cover.height", 140), coverHeight);
        for (int slot = 0; slot < imageSources.length; slot++) {
            if (imageSources[slot] != null) {
                panel.setItem(slot, ImageHolder.fromSource(imageSources[slot], coverWidth, coverHeight, 0));
            }
        }
        // Only when the last image element was typed "tag" does image slot 0 become the footer.
        if (tagged && primaryTexts[0] != null) {
            panel.setFooterItem(primaryTexts[0]);
        }
        clearTexts();
        currentContainer.onAttach(panel);
    }

    /**
     * Builds a sliding panel with one page per collected entry, including entries without an
     * image. The panel is attached whenever at least one entry was collected.
     */
    private void addSlidingPanel(StringPairList attributes) {
        if (pendingItems.size() == 0) {
            pendingItems = null;
            return;
        }
        SlidingPanel slidingPanel = uiFactory.createCheckBox();
        slidingPanel.setAction(action);
        slidingPanel.setActionTarget(listener);
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue attribute = attributes.get(j);
            switch (attribute.level) {
                case 14:
                    slidingPanel.setTitle(attribute.rawValue);
                    break;
                case 18:
                    if ("noCounter".equals(attribute.rawValue)) {
                        // "noCounter" here hides the panel title through setTitleVisible.
                        slidingPanel.setTitleVisible(false);
                    }
                    break;
            }
        }

        for (int i = 0; i < pendingItems.size(); i++) {
            Entry slot = (Entry) pendingItems.elementAt(i);
            DialogScreen page = uiFactory.createPanel();
            page.setAction(action);
            page.setActionTarget(listener);
            page.setTag(slot.label);
            page.setTitle(slot.title);
            page.setBottomText(slot.subtitle);
            page.setLeftCommand(slot.image);
            slidingPanel.addPage(page);
        }
        currentContainer.onAttach(slidingPanel);
        pendingItems = null;
    }

    /**
     * Text with no attributes becomes a plain field created with the current mode; null text adds
     * nothing. Text with attributes becomes an icon item with labels and an optional action.
     */
    private void addText(StringPairList attributes, String s) {
        if (attributes == null || attributes.count == 0) {
            if (s != null) {
                TextLabel2 field = uiFactory.createTextFieldWithMode(mode);
                field.setString(s);
                currentContainer.onAttach(field);
            }
            return;
        }
        ActionBar textItem = uiFactory.createSpacer();
        if (s != null) {
            textItem.setString(s);
        }
        // Image slot 0 becomes the icon and is cleared afterwards; this applies only on the
        // attributed path, since the plain path returns earlier.
        textItem.setIcon(primaryTexts[0]);
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue attribute = attributes.get(j);
            int i = attribute.level;
            String value = attribute.rawValue;
            switch (i) {
                case 33:
                    textItem.setLeftLabel(value);
                    break;
                case 34:
                    textItem.setRightLabel(value);
                    break;
                case 29:
                    // A non-numeric line count throws, which aborts the load.
                    textItem.maxLines = Integer.parseInt(value);
                    break;
                case 24:
                    // Only an attribute 24 makes the item actionable, with that value as its tag.
                    textItem.setAction(action);
                    textItem.setActionTarget(listener);
                    textItem.setTag(value);
                    break;
            }
        }

        currentContainer.onAttach(textItem);
        clearTexts();
    }

    /**
     * Builds a styled label whose alignment (0 left, 1 right, 2 center), size (0, 1 or 2) and bold
     * flag select a font from FontManager. Its color comes from factory color -32.
     */
    private void addLabel(StringPairList attributes, String s) {
        int align = 0;
        int fontSize = 0;
        boolean bold = false;
        for (int k = 0; k < attributes.count; k++) {
            ConfigValue attribute = attributes.get(k);
            String value = attribute.rawValue;
            switch (attribute.level) {
                case 20:
                    if ("center".equals(value)) {
                        align = 2;
                    } else if ("right".equals(value)) {
                        align = 1;
                    }
                    break;
                case 22:
                    if ("bold".equals(value)) {
                        bold = true;
                    }
                    break;
                case 27:
                    if ("medium".equals(value)) {
                        fontSize = 1;
                    } else if ("large".equals(value)) {
                        fontSize = 2;
                    }
                    break;
            }
        }

        Font font = FontManager.getInstance().getFont(fontSize, bold);

        TextLabel2 label = new TextLabel2(null);
        label.setString(s);
        label.setAlign(align);
        label.setFont(font);
        label.setColor(uiFactory.getColor(-32));
        currentContainer.onAttach(label);
    }

    private void addTextPair(StringPairList attributes) {
        TextPairItem pairitem = uiFactory.createSlider();
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue attribute = attributes.get(j);
            int i = attribute.level;
            String s = attribute.rawValue;
            // Alignment 1 is "right" and 2 is "center"; any other value, including none given as
            // text, sets 0.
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

    /**
     * Chooses the input widget by the type attribute. "text" uses the mode-aware label, "password"
     * uses createTimer, and anything else gets the URL tag and inputAction with listener.
     * attribute 14 becomes the hint, attribute 43 the initial text, and "number" sets input mode
     * 0.
     */
    private void addInputField(StringPairList attributes) {
        int i = 0;
        String url = null;
        String key = null;
        String value = null;
        String name = null;
        String hint = null;
        for (int j = 0; j < attributes.count; j++) {
            ConfigValue attribute = attributes.get(j);
            String rawValue = attribute.rawValue;
            switch (attribute.level) {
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

        Label2 field;
        if ("text".equals(hint)) {
            field = uiFactory.createLabel(mode);
        } else if ("password".equals(hint)) {
            field = uiFactory.createTimer();
        } else {
            field = uiFactory.createImageView();
            field.setTag(url);
            field.setAction(inputAction);
            field.setActionTarget(listener);
        }
        field.setHint(value);
        if (key != null) {
            field.setText(key);
        }
        if (i != 0) {
            field.setInputMode(0);
        }
        currentContainer.onAttach(field);
        // Inside a command element the field is registered under its name so the command document
        // can read it.
        if (pendingCommand != null) {
            pendingCommand.addElement(field, name);
        }
    }

    // Parses a comma-separated list and returns it sorted ascending.
    private static int[] parseIntList(String s) {
        // Null or empty input gives null, and a non-numeric entry throws.
        Vector vector = StringUtil.splitTrimmed(s, ',');
        int size = 0;
        if (vector != null && (size = vector.size()) > 0) {
            int[] ids = new int[size];
            ids[0] = Integer.valueOf(vector.elementAt(0).toString()).intValue();
            // Insertion sort in place. Example: "5,2,9,2" builds [5], then [2,5], then [2,5,9],
            // then [2,2,5,9]. An equal value is placed after the existing ones because the scan
            // stops at the first ids[l] <= j.
            for (int i = 1; i < size; i++) {
                int j = Integer.valueOf(vector.elementAt(i).toString()).intValue();
                int k = 0;
                for (int l = i - 1; l >= 0; l--) {
                    if (j >= ids[l]) {
                        k = l + 1;
                        break;
                    }
                }

                // Shifts the larger values one place right to open index k.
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
        // Same insertion sort as parseIntList, over long values; a null or empty list gives null.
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

    /**
     * Track selection shared between readTrackSpec and addTrackMenu. A spec built with no
     * attributes has null lists, zero kind, flag, count and time.
     */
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

    /**
     * One carousel entry: the image from an Entry and that Entry's label.
     */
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

    /**
     * List item collected while a carousel, cover flow or sliding panel is open. Its image is the
     * primary image of slot 0 at the item's close.
     */
    private static final class Entry {

        String title;
        String subtitle;
        String label;
        ImageHolder image;

        Entry() {
        }
    }

}
