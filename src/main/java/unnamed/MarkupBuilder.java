/*
 * Builds screens of list widgets from a markup document by acting as the callback of a streaming
 * parser. onChunkData handles each element open, onContentType each text event and onStatus each
 * element close, all dispatched by integer tag and attribute kinds. The handlers share mutable
 * state: the open screen, page, form, text block, section, track and block builders, plus boolean
 * block flags and pendingKind. A widget created at an open can therefore be set up by later text
 * and placed in its parent at the matching close. Nothing is built until the document element
 * opens, and closing it commits settings and sends collected downloads. openUrl or loadStream
 * starts a load, and onStreamLoaded runs the parser chosen by the static stage, reports to the
 * ResultListener and clears the builder state.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * MarkupBuilder
 *
 * Parser callback that turns page markup into screens and widgets.
 *
 * Element open, element close and text events arrive from the parser and are
 * routed by their integer tag id. Widgets are created through the
 * {@link WidgetFactory}, configured from the element attributes and added to
 * the currently open screen or page. Finished screens are handed to the
 * {@link ResultListener}. Download, license and configuration elements are
 * forwarded to the navigator as rn1:// requests.
 */
public final class MarkupBuilder implements ChunkDataListener, LoadListener2 {
    /**
     * Static, so setStage switches the parser for every instance and every later onStreamLoaded. A
     * value other than 0 or 1 runs no parser at all, and the load is still reported to the
     * listener as finished without error.
     */
    private static int stage = 0;       // 0 = StreamParser, 1 = MarkupParser2

    // page being built inside a layout element
    public ScrollPanel currentPage;

	/**
	 * The same buffer instance is passed to a new MarkupParser2 on every stage-1 load, so it
	 * outlives a single document.
	 */
	private TagNames textBuffer = new TagNames();   // handed to MarkupParser2

	// event routing state
	private int eventType = -1;     // current parser event
	/**
	 * Set when element 17 opens and cleared when it closes or when a new stream begins. While it
	 * is false, onChunkData and onStatus ignore every event, so markup outside the document
	 * element builds nothing.
	 */
	private boolean started = false;            // document element (17) has opened
	/**
	 * Holds toggleWindow's result: true after element 18 opens a screen, false after its close
	 * hands the screen to the listener. Element 14 commands reach the screen only while this is
	 * true and no page is being built.
	 */
	private boolean windowOpen = false;       // a screen element is open
	/**
	 * Set by beginSelection and cleared at the close of element 19; while it is set, text of
	 * element 7 is dropped unless a form is open.
	 */
	private boolean inListItem = false;          // inside a section element
	private boolean inForm = false;              // inside a form element
	/**
	 * Set when element 10 opens and cleared at its close, when the page is pushed. While it is
	 * set, images, inputs, forms, styled text, commands and profiles go to currentPage instead of
	 * currentScreen.
	 */
	private boolean inPlayerContext = false;               // building a page instead of a screen

	// block-level sub-element state flags used by handlers and text routing
	private boolean inCounterBlock;          // inside a counter block
	/**
	 * inCounterBlock, this flag and inSelectBlock are set at the open of elements 15, 48 and 39
	 * and cleared at their close. While one is set, a closing form is added to the matching
	 * builder (checked in that order), and appendText sets icons with append false.
	 */
	private boolean inPolicyBlock;           // inside a playlist-player block
	private boolean inSelectBlock;           // inside a playlist block
	/**
	 * Set by beginPlayer (element 38) and cleared at its close. While it is set, each closing
	 * element 8 moves its request into pendingRequest, and tag-mode text of element 7 becomes the
	 * track preview.
	 */
	private boolean inMediaBlock = false;            // inside a track element
	/**
	 * Set when element 25 opens and cleared, together with currentText and fontSize, at its close;
	 * text of elements 7 and 25 feeds the text block only while it is set.
	 */
	private boolean inTextBlock = false;              // inside a text block element

	/**
	 * Created when element 40 opens, before applyFont writes its font and colour into it. It is
	 * filled by the element's text, then added to the page or screen and cleared at the close.
	 */
	private WrappedTextItem pageStyle;              // styled text being built
	/**
	 * Taken from attribute 29 of a text block and copied into its row; reset to 0 when element 25
	 * closes, so the next block starts at the default size.
	 */
	private int fontSize = 0;
	/**
	 * Counts text events of the open form. The first sets one or two icons, the second sets a
	 * secondary icon, and later ones are ignored; reset to 0 when the form closes.
	 */
	private int textCount = 0;             // counter for multi-part text in forms

	/**
	 * Set only for http and https loads, and cleared after parsing and in reset. beginPlayer takes
	 * its cache loader from here when set, otherwise from midlet item 3.
	 */
	private ResourceRequest loader = null;              // request for remote URLs
	/**
	 * Non-null between the open and close of element 18. Most handlers add their widgets here, and
	 * toggleWindow uses its null-ness to decide between opening and finishing a screen.
	 */
	private ItemList currentScreen = null;              // active parsed screen
	/**
	 * Incremented for each screen opened in the document, and reset to 0 at document open and at
	 * each new stream; the listener is told a screen is the first only when this is 1.
	 */
	private int screenCount = 0;            // screens opened in this document
	/**
	 * Created at document open; it receives each section at the close of element 19 and is emptied
	 * and dropped by closeScreens at document close.
	 */
	private Vector screenStack = null;
	/**
	 * Receives the attribute 45 names of sections in the order the sections open; it is created
	 * and dropped together with screenStack.
	 */
	private Vector screenNames = null;
	private StreamParser streamParser = null;
	private ResultListener listener = null;            // result callback
	/**
	 * Built by applyForm when element 26 opens and placed at its close; text events in between set
	 * its icons through appendText.
	 */
	private TwoLineItem currentForm = null;              // active form element
	/**
	 * Created lazily by applyTextBlock for element 25 and dropped at its close, so each text block
	 * yields one row whose label later text events replace.
	 */
	private MenuRow currentText = null;                 // active text block
	/**
	 * Built when element 19 opens, then added to the screen and to screenStack at its close.
	 */
	private BannerItem currentSection = null;      // active section

	// text positioning
	private int offsetX = 0;
	/**
	 * offsetX and offsetY come from attributes 28 and 27 of element 7 and are passed with each
	 * icon or preview source. Both reset to 0 at each element 7 and when form text starts with
	 * res:/.
	 */
	private int offsetY = 0;

	// shared sub-builders used by multiple handler families
	private CounterBuilder counterBuilder;               // active counter section builder
	/**
	 * policyBuilder, selectBuilder and counterBuilder are created when their block element opens,
	 * collect the forms closed inside it, and are added to the screen at its close.
	 */
	private PlaylistPlayer policyBuilder;
	private Playlist selectBuilder;
	/**
	 * Created by element 16 and added to the screen at once; its attributes only set the mode
	 * afterwards.
	 */
	private RenameProlog mediaBuilder;
	/**
	 * Created by beginPlayer and added to the screen at once. It is kept until element 38 closes,
	 * so the collected requests and preview text can still reach it.
	 */
	private TrackItem listBuilder = null;              // active track builder
	private Grid popupBuilder = null;
	/**
	 * Created with 0 on the first closing element 8 inside a track, handed to the track at the
	 * close of element 38, then cleared.
	 */
	private ContentNode pendingRequest = null;             // content collected for the active track
	/**
	 * Last text seen, cleared at every element open. Closing elements 49 and 55 therefore read the
	 * text given after the most recent open, or null when there was none.
	 */
	private String lastText = null;

	// widgets and builders
	public WidgetFactory widgetFactory = null;

	// download/request/player state
	private ContentRecord pendingDownload = null;
	/**
	 * Built by element 8. Inside a track it moves to pendingRequest at the element's close;
	 * otherwise it waits for the close of a download element, which checks it and clears it.
	 */
	private ContentNode request = null;
	/**
	 * Content id of the last non-track item built by beginPlayer, or -1 after a track item;
	 * beginRequestBody stores it under key 35 unless it is -1.
	 */
	private int itemId;
    /**
     * Last player item built; text of a later element 7 sets its icon at itemIndex while
     * inPlayerItem is set.
     */
    private ListItemView currentPlayer = null;
    /**
     * Set by beginPlaybackItem and cleared at the close of element 32.
     */
    private boolean inPlayerItem;
    /**
     * Set only by attribute 42 of element 7 (-1 when unparsable); otherwise it keeps the value
     * from the previous element 7.
     */
    private int itemIndex = -1;
    /**
     * -1 until the first element 7. beginTextMode then sets 0 for icon text, 1 for tag text, or 2
     * when an offset attribute is zero, a mode that appendText ignores.
     */
    private int textMode = -1;
	/**
	 * Set to 2 by beginPlaylist and back to 0 by flushPlaylist; flushDownloads sends collected
	 * downloads only in mode 0.
	 */
	private int downloadMode;               // 0=single, 2=playlist
    /**
     * downloadName, downloadAction, downloadIndex and downloadSize come from the playlist element
     * and are packed into the request at its close.
     */
    private String downloadName;
    private String downloadAction;
    private int downloadIndex;
    private long downloadSize;
	/**
	 * Collects finished download records. A playlist element replaces it with a fresh list, so
	 * records collected before it are dropped.
	 */
	private Vector downloadList;
    private long lastEventTime;
    /**
     * -1 means none, -2 selects the filter, and a value above 0 is an item index. It is set by a
     * selectNoScroll flag, then applied and reset when the screen closes.
     */
    private int pendingSelect = -1;

    // container/popup target for items built while one is open
    private String pendingKey;
	/**
	 * pendingKind redirects placement. 60 sends the next input, form or text block into
	 * pendingContainer under pendingKey and then returns to 0. 61 sends items into popupBuilder
	 * until element 61 closes. Any other value, such as the 18 set by endContainer, leaves items
	 * to the page or screen.
	 */
	private int pendingKind;
    /**
     * Created when element 59 opens for the current screen and added to that screen at its close.
     */
    private PageSet pendingContainer;

    // cross-reference id table for download jobs
    private Hashtable objectsById;
	/**
	 * Created lazily and used by internString, so equal group and container keys share one String
	 * instance.
	 */
	private Vector internedStrings;
	/**
	 * Set by every element 37, even one that lacks a key or value. At the close of the document
	 * element it triggers one save and commit of the settings and is then cleared.
	 */
	private boolean updatingLicense;

    public MozartMidlet midlet;
    public Store navigator;
    public PlayerQueue themes;

    /**
     * Registers the result callback.
     */
    public final void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Checks if the URL refers to a remote resource.
     */
	public final boolean isRemote(String url) {
        // Anything that does not start with file: or res: counts as remote, including http, https
        // and unknown schemes; a null url throws NullPointerException.
        return !(url.startsWith("file:") || url.startsWith("res:"));
    }

    /**
     * Opens a URL.
     * "http:" and "https:" are queued as a request; "res:" is read from the
     * application resources; any other scheme reports an error.
     */
	public final void openUrl(String url, byte[] body, String referer) {
        // http and https loads are queued on the connection manager and finish later through
        // onStreamLoaded or onLoadError, whereas res: loads are parsed synchronously on the
        // calling thread.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            // The timeout comes from the max.page.timeout setting, with 30000 when it is unset.
            final long timeout = AppSettings.getInstance().getInt("max.page.timeout", 30000);
            final CacheLoader cacheLoader = (CacheLoader) UiTheme.getMidletItem(3);
            // The request is kept in loader so that tracks built during parsing can share its
            // cache loader; this object is passed to it as its listener.
            loader = new ResourceRequest(url, this, cacheLoader, 5, body);
            loader.setTimeout(timeout);
            loader.setReferer(referer);
            ((ConnectionManager) UiTheme.getMidletItem(1)).enqueue(loader);
        } else if (url.startsWith("res:")) {
            String path = url.substring(4);
            if (path.startsWith("//")) {
                path = path.substring(1);
            }

            String resolved = resolveResource(path);
            // The path is resolved against this class, so a path without a leading slash is
            // relative to its package.
            InputStream resourceAsStream = this.getClass().getResourceAsStream(resolved);
            if (resourceAsStream == null) {
                // A missing resource and an unsupported scheme both report the same status
                // exception through onLoadError, which also resets the state.
                this.onLoadError(null, new StatusException(44444));
            } else {
                try {
                    // available() is taken as the length; an IOException from it is reported as a
                    // load error and no parsing happens.
                    this.onStreamLoaded(null, resourceAsStream, resourceAsStream.available());
                } catch (Exception ex) {
                    this.onLoadError(null, ex);
                }
            }
        } else {
            onLoadError(null, new StatusException(44444));
        }
    }

    private String resolveResource(String path) {
        // Replaces the LANGUAGE placeholder with the current language; every other key resolves to
        // null.
        return TextUtils.fillPlaceholders(path, new StringResolver() {
            public final String resolve(String key) {
                if ("LANGUAGE".equals(key)) {
                    return UiTheme.getLanguage();
                }
                return null;
            }
        });
    }

    /**
     * Parses an already-opened InputStream.
     */
	public final void loadStream(InputStream stream) {
        try {
            // Takes the same route as a res: URL: it parses synchronously, and a failing
            // available() is reported through onLoadError.
            this.onStreamLoaded(null, stream, stream.available());
        } catch (Exception ex) {
            this.onLoadError(null, ex);
        }
    }

    /**
     * Element open event — creates widgets and opens sections by tag id.
     * Nothing is built until the document element (17) has opened.
     */
    public final void onChunkData(int type, AttributeList attributes) {
        // The open element's type is remembered for onContentType, which routes text by the most
        // recently opened element, even one that has already closed.
        this.eventType = type;
        this.lastText = null;
        if (!this.started) {
            // Opening the document element creates the per-document screen, name and download
            // lists and resets the download mode; the element itself builds nothing.
            if (this.eventType == 17) {
                this.started = true;
                this.screenStack = new Vector();
                this.screenNames = new Vector();
                this.screenCount = 0;
                this.downloadList = new Vector();
                this.downloadMode = 0;
            }
            return;
        }
        // Each case either handles the element inline or calls the handler that owns it; unknown
        // types match no case and are ignored.
        switch (this.eventType) {
            case 7: {
                this.beginTextMode(attributes);
                return;
            }
            case 18: {
                this.windowOpen = this.toggleWindow(attributes);
                return;
            }
            case 19: {
                this.beginSelection(attributes);
                return;
            }
            case 25: {
                this.inTextBlock = true;
                this.applyTextBlock(attributes, null);
                return;
            }
            case 5: {
                this.sendDownloadCheck(attributes);
                return;
            }
            case 8: {
                this.beginRequestBody(attributes);
                return;
            }
            case 29: {
                this.applyMedia(attributes);
                return;
            }
            case 14: {
                // A command goes to the page when one is being built, otherwise to the open
                // screen, and is dropped when there is neither. The true argument lets the
                // element's own hideCommand flag alone decide visibility.
                if (this.inPlayerContext && this.currentPage != null) {
                    this.applyCommand(this.currentPage, attributes, true);
                    return;
                }
                if (this.windowOpen) {
                    this.applyCommand(this.currentScreen, attributes, true);
                    return;
                }
                return;
            }
            case 41: {
                // Separators are only added to a screen, never to a page, and need an open screen.
                if (this.currentScreen != null) {
                    this.currentScreen.add(this.widgetFactory.createSeparator());
                    return;
                }
                return;
            }
            case 23: {
                this.applyInput(attributes);
                return;
            }
            case 28: {
                this.applyChoiceItem(attributes);
                return;
            }
            case 26: {
                this.applyForm(attributes);
                return;
            }
            case 30: {
                this.applyTextStyle(attributes);
                return;
            }
            case 32: {
                this.beginPlaybackItem(attributes);
                return;
            }
            case 60: {
                this.beginSubmitRequest(attributes);
                return;
            }
            case 59: {
                this.beginContainer(attributes);
                return;
            }
            case 13: {
                this.applyOpenUrl(attributes);
                return;
            }
            case 40: {
                // The styled text must exist before applyFont runs, because applyFont writes into
                // pageStyle.
                this.pageStyle = this.widgetFactory.createWrappedTextItem();
                this.applyFont(attributes);
                return;
            }
            case 63: {
                this.parseItemMeta(attributes);
                return;
            }
            case 62: {
                this.beginSettings(attributes);
                return;
            }
            case 61: {
                this.beginPopup(attributes);
                return;
            }
            case 15: {
                // The builder stays open until element 15 closes, and forms closed in between are
                // added to it. Attribute 14 sets the title, and an attribute 18 value of noCounter
                // hides the counter.
                this.inCounterBlock = true;
                this.counterBuilder = this.widgetFactory.createCounterBuilder();
                for (int i = 0; i < attributes.count; ++i) {
                    final Attribute a = attributes.get(i);
                    if (a.kind == 14) {
                        this.counterBuilder.setTitle(a.value);
                    } else if (a.kind == 18 && "noCounter".equals(a.value)) {
                        this.counterBuilder.setCounterVisible(false);
                    }
                }
                return;
            }
            case 39: {
                // Takes the same attributes as the counter block; forms closed before element 39
                // closes are added to this playlist.
                this.inSelectBlock = true;
                this.selectBuilder = this.widgetFactory.createPlaylist();
                for (int i = 0; i < attributes.count; ++i) {
                    final Attribute a = attributes.get(i);
                    if (a.kind == 14) {
                        this.selectBuilder.setTitle(a.value);
                    } else if (a.kind == 18 && "noCounter".equals(a.value)) {
                        this.selectBuilder.setCounterVisible(false);
                    }
                }
                return;
            }
            case 48: {
                this.inPolicyBlock = true;
                this.policyBuilder = this.widgetFactory.createPlaylistPlayer();
                for (int i = 0; i < attributes.count; ++i) {
                    final Attribute a = attributes.get(i);
                    if (a.kind == 22) {
                        // random gives play order 1, while sequence or any other value gives 0;
                        // attribute 5 sets the id.
                        int mode = 0;
                        if ("random".equals(a.value)) {
                            mode = 1;
                        } else if ("sequence".equals(a.value)) {
                            mode = 0;
                        }
                        this.policyBuilder.playOrder = mode;
                    }
                    if (a.kind == 5) {
                        this.policyBuilder.id = a.value;
                    }
                }
                return;
            }
            case 16: {
                if (this.currentScreen != null) {
                    // The item is added to the screen before its attributes are read. A missing
                    // screen skips the element entirely, and a later attribute still affects the
                    // added item.
                    this.mediaBuilder = this.widgetFactory.createRenameProlog();
                    this.currentScreen.add(this.mediaBuilder);
                    if (attributes != null) {
                        for (int j = 0; j < attributes.count; ++j) {
                            final Attribute attr = attributes.get(j);
                            if (attr.kind == 43) {
                                // The value is cut to a byte, so 300 becomes 44. Attributes are
                                // skipped only when the list is null.
                                this.mediaBuilder.setMode((byte)attr.getInt(0));
                                this.mediaBuilder.modeSet = true;
                            }
                        }
                    }
                }
                return;
            }
            case 10: {
                // A fresh page replaces any earlier one; it is pushed to the screen manager at the
                // close of element 10.
                this.inPlayerContext = true;
                this.currentPage = this.widgetFactory.createScrollPanel();
                return;
            }
            case 37: {
                this.applyConfig(attributes);
                return;
            }
            case 54: {
                this.beginPlaylist(attributes);
                return;
            }
            case 52: {
                this.beginOmaDownload(attributes);
                return;
            }
            case 53: {
                this.applyDownloadParams(attributes);
                return;
            }
            case 47: {
                if (attributes != null) {
                    for (int k = 0; k < attributes.count; ++k) {
                        final Attribute attr = attributes.get(k);
                        if (attr.kind == 51) {
                            final String profile = attr.value;
                            // The profile goes to the page in player context, otherwise to the
                            // open screen.
                            if (this.inPlayerContext) {
                                this.currentPage.profile = profile;
                            } else {
                                this.currentScreen.profile = profile;
                            }
                        }
                    }
                }
                return;
            }
            case 38: {
                this.beginPlayer(attributes);
                break;
            }
            case 33: {
                this.beginDownload(attributes);
            }
        }
    }

    /**
     * Builds a two-label item and adds it to the screen, even in player context.
     */
    private void applyTextStyle(final AttributeList attrList) {
        final DualLabelItem de = this.widgetFactory.createDualLabelItem();
        int i;
        Attribute attr;
        for (i = 0; i < attrList.count; ++i) {
            attr = attrList.get(i);
            final int kind = attr.kind;
            final String value = attr.value;
            switch (kind) {
                case 20: {
                    // right maps to 8, center to 1, and any other value to 4. Attribute 14 fills
                    // the first label and 46 the second.
                    if ("right".equals(value)) {
                        de.alignment = 8;
                    } else if ("center".equals(value)) {
                        de.alignment = 1;
                    } else {
                        de.alignment = 4;
                    }
                    break;
                }
                case 14: {
                    de.setLabel(value, 0);
                    break;
                }
                case 46: {
                    de.setLabel(value, 1);
                    break;
                }
            }
        }
        this.currentScreen.add(de);
    }

    private void applyMedia(final AttributeList attrList) {
        // Builds an image item and places it according to the context.
        final Strings image = this.widgetFactory.createStrings();
        int i = 0;
        while (i < attrList.count) {
            final Attribute attr = attrList.get(i);
            final int kind = attr.kind;
            final String value = attr.value;
            switch (kind) {
                case 43: {
                    if ("1".equals(value)) {
                        image.setMarked(true);
                    }
                    break;
                }
                case 31: {
                    image.target = value;
                    break;
                }
                case 14: {
                    image.setLabel(value, 0);
                    break;
                }
                case 22: {
                    // A non-numeric type throws NumberFormatException out of this handler.
                    image.type = Integer.parseInt(value);
                    break;
                }
            }
            ++i;
        }
        if (this.inPlayerContext) {
            // In a page the image gets display mode 5, a frame and theme colour 4. instanceof is
            // false for a null page, so the image is then dropped.
            image.displayMode = 5;
            image.setFramed(true);
            image.itemColor = UiTheme.getColor(4);
            if (this.currentPage instanceof ScrollPanel) {
                this.currentPage.add(image);
            }
        } else {
            this.currentScreen.add(image);
        }
    }

    private void applyChoiceItem(final AttributeList list) {
        // Builds a text-entry item; an attribute 42 value of number sets constraint 3.
        final T9FormItem item = this.widgetFactory.createT9FormItem();
        boolean titleSet = false;

        int i;
        Attribute attr;
        for (i = 0; i < list.count; ++i) {
            attr = list.get(i);
            final int kind = attr.kind;
            final String value = attr.value;
            switch (kind) {
                case 14: {
                    item.setLabel(value, 0);
                    break;
                }
                case 31: {
                    item.target = value;
                    break;
                }
                case 42: {
                    if ("number".equals(value)) {
                        item.setConstraints(3);
                    }
                    break;
                }
                case 24: {
                    item.setUrl(value);
                    break;
                }
                case 43: {
                    item.setValue(value);
                    break;
                }
                case 47: {
                    item.setMenuLabel(value);
                    titleSet = true;
                    break;
                }
            }
        }
        // Without attribute 47, the menu label falls back to localized string 40, the same default
        // that screens use.
        if (!titleSet) {
            item.setMenuLabel(Localization.getString(40));
        }
        item.setMidlet(this.midlet);
        // Added to the open screen only, never to a page, container or popup.
        this.currentScreen.add((ListItem)item);
    }

    private void applyForm(final AttributeList list) {
        // The form is only created here. It gets its icons from later text and is placed when
        // element 26 closes.
        this.inForm = true;
        this.currentForm = this.widgetFactory.createTwoLineItem();
        for (int i = 0; i < list.count; ++i) {
            final Attribute attr = list.get(i);
            final String value = attr.value;
            switch (attr.kind) {
                case 14: {
                    this.currentForm.setLabel(value, 0);
                    break;
                }
                case 22: {
                    // An attribute 22 value of black also sets enabled2 and then falls into the
                    // style case, so any attribute 22 value becomes the style, just like attribute
                    // 70.
                    if ("black".equals(value)) {
                        this.currentForm.enabled2 = true;
                    }
                    // falls through
                }
                case 70: {
                    this.currentForm.style = value;
                    break;
                }
                case 24: {
                    this.currentForm.setUrl(value);
                    break;
                }
                case 46: {
                    this.currentForm.setLabel(value, 1);
                    break;
                }
                case 47: {
                    this.currentForm.menuLabel = value;
                    break;
                }
            }
        }
    }

    private void applyInput(final AttributeList list) {
        // Builds an input widget and places it by the same priority as text blocks, container,
        // popup, page, screen.
        final Widget item = this.widgetFactory.createWidget();
        for (int i = 0; i < list.count; ++i) {
            final Attribute attr = list.get(i);
            final String value = attr.value;
            switch (attr.kind) {
                case 14: {
                    item.setLabel(value, 0);
                    break;
                }
                case 22: {
                    // An attribute 22 value of grey marks the item selected.
                    if ("grey".equals(value)) {
                        item.selected = true;
                    }
                    break;
                }
                case 24: {
                    item.setUrl(value);
                    break;
                }
                case 46: {
                    item.setLabel(value, 1);
                    break;
                }
                case 63: {
                    // Group keys are interned so that items sharing a group hold one String.
                    item.groupKey = this.internString(value);
                    break;
                }
                case 70: {
                    item.style = value;
                    break;
                }
            }
        }
        if (this.pendingKind == 60) {
            // A container slot takes exactly one item: the key and kind are cleared so the next
            // item goes elsewhere.
            this.pendingContainer.putPage(this.pendingKey, item);
            this.pendingKey = null;
            this.pendingKind = 0;
            return;
        }
        if (this.pendingKind == 61) {
            // Popup mode stays active, so every following input goes into the grid until element
            // 61 closes.
            this.popupBuilder.add(item);
            return;
        }
        if (this.inPlayerContext) {
            // Items placed in a page use display mode 4.
            item.displayMode = 4;
            this.currentPage.add(item);
            return;
        }
        this.currentScreen.add(item);
    }

    private String internString(String s) {
        // Scans the pool in order and returns the first equal string; otherwise the argument is
        // appended and returned, so repeated values give back the first instance stored.
        if (this.internedStrings == null) {
            this.internedStrings = new Vector(10);
        }
        for (int i = 0; i < this.internedStrings.size(); ++i) {
            final String v = (String)this.internedStrings.elementAt(i);
            if (v.equals(s)) {
                return v;
            }
        }
        this.internedStrings.addElement(s);
        return s;
    }

	/**
	 * Element close event — finalizes the open widget or block for the tag id
	 * and adds it to its parent. Closing the document element (17) commits
	 * pending settings and downloads.
	 */
	public final void onStatus(final int tagId) {
        // Closes that arrive before the document element opens are ignored, matching onChunkData.
        if (!this.started) {
            return;
        }
        final AppSettings instance = AppSettings.getInstance();
        switch (tagId) {
            case 8: {
                // Inside a track, each closing request moves into the track's pending content
                // node, created on first use. Outside a track the request is left for the close of
                // a download element.
                if (this.inMediaBlock) {
                    if (this.pendingRequest == null) {
                        this.pendingRequest = new ContentNode(0);
                    }
                    this.pendingRequest.add(this.request);
                    this.request = null;
                }
                break;
            }
            case 10: {
                this.inPlayerContext = false;
                // The overlay is popped before the finished page is pushed; inPlayerContext is
                // cleared first so later items go to the screen again.
                ScreenManager.getInstance().popOverlay();
                ScreenManager.getInstance().push(this.currentPage);
                break;
            }
            case 11: {
                if (this.inPlayerContext) {
                    // Element 11 adds a WrappedTextItem(true) to a page, or a GradientBarRenderer
                    // to the screen.
                    this.currentPage.add(new WrappedTextItem(true));
                    break;
                }
                this.currentScreen.add(new GradientBarRenderer());
                break;
            }
            case 15: {
                this.inCounterBlock = false;
                // The counter block, with the forms it collected, is added to the screen and the
                // builder is dropped.
                this.currentScreen.add(this.counterBuilder);
                this.counterBuilder = null;
                break;
            }
            case 17: {
                // Settings changed by element 37 are saved and committed once per document.
                if (this.updatingLicense) {
                    instance.save();
                    instance.commit();
                    this.updatingLicense = false;
                }
                // Screens are closed and downloads sent before started is cleared. After that,
                // every event is ignored until another document element opens.
                this.closeScreens();
                this.flushDownloads();
                this.started = false;
                break;
            }
            case 18: {
                // With a screen open, toggleWindow ignores the attribute list, finishes the screen
                // and returns false.
                this.windowOpen = this.toggleWindow(null);
                break;
            }
            case 19: {
                this.inListItem = false;
                // The finished section goes both to the screen and to screenStack.
                this.currentScreen.add(this.currentSection);
                this.screenStack.addElement(this.currentSection);
                this.currentSection = null;
                break;
            }
            case 25: {
                this.inTextBlock = false;
                this.fontSize = 0;
                this.currentText = null;
                break;
            }
            case 26: {
                this.inForm = false;
                // A closing form goes to the first match in this order: counter, policy or select
                // block, page, container slot, popup, then screen. When there is no screen and
                // none of the others applies, it is dropped.
                if (this.inCounterBlock && this.currentForm != null && this.counterBuilder != null) {
                    this.counterBuilder.add(this.currentForm);
                } else if (this.inPolicyBlock && this.currentForm != null && this.policyBuilder != null) {
                    this.policyBuilder.add(this.currentForm);
                } else if (this.inSelectBlock && this.currentForm != null && this.selectBuilder != null) {
                    this.selectBuilder.add(this.currentForm);
                } else if (this.currentForm != null && this.inPlayerContext) {
                    // Forms in a page get display mode 5 and theme colour 4, and are added only
                    // when currentPage is a ScrollPanel.
                    this.currentForm.displayMode = 5;
                    this.currentForm.itemColor = UiTheme.getColor(4);
                    if (this.currentPage instanceof ScrollPanel) {
                        this.currentPage.add(this.currentForm);
                    }
                } else if (this.pendingKind == 60) {
                    this.pendingContainer.putPage(this.pendingKey, this.currentForm);
                    this.pendingKey = null;
                    this.pendingKind = 0;
                } else if (this.pendingKind == 61) {
                    this.popupBuilder.add(this.currentForm);
                } else if (this.currentForm != null && this.currentScreen != null) {
                    this.currentScreen.add(this.currentForm);
                }
                this.currentForm = null;
                // Clearing textCount makes the next form's first text split at '|' again.
                this.textCount = 0;
                break;
            }
            case 32: {
                this.inPlayerItem = false;
                break;
            }
            case 33: {
                this.finishDownload();
                break;
            }
            case 38: {
                // The track receives every request collected while it was open; with none,
                // addContent is not called.
                if (this.pendingRequest != null) {
                    this.listBuilder.addContent(this.pendingRequest);
                    this.pendingRequest = null;
                }
                this.inMediaBlock = false;
                this.listBuilder = null;
                break;
            }
            case 39: {
                this.inSelectBlock = false;
                this.currentScreen.add(this.selectBuilder);
                this.selectBuilder = null;
                break;
            }
            case 40: {
                if (this.inPlayerContext) {
                    this.pageStyle.displayMode = 5;
                    this.currentPage.add(this.pageStyle);
                } else if (this.currentScreen != null) {
                    this.currentScreen.add(this.pageStyle);
                }
                this.pageStyle = null;
                break;
            }
            case 49: {
                // The license update uses the text given inside element 49.
                this.openLicenseUpdate(this.lastText);
                break;
            }
            case 59: {
                this.endContainer();
                break;
            }
            case 61: {
                if (this.pendingContainer != null) {
                    // A popup inside a container is stored under the pending key; otherwise it
                    // goes to the screen. pendingKind returns to 0 in both cases.
                    this.pendingContainer.putPage(this.pendingKey, this.popupBuilder);
                } else {
                    this.currentScreen.add(this.popupBuilder);
                }
                this.popupBuilder = null;
                this.pendingKind = 0;
                break;
            }
            case 52: {
                this.finishOmaDownload();
                break;
            }
            case 55: {
                this.revokeLicense(this.lastText);
                break;
            }
            case 48: {
                this.inPolicyBlock = false;
                this.currentScreen.add(this.policyBuilder);
                this.policyBuilder = null;
                break;
            }
            case 54: {
                // Closing a playlist element sends the playlist and resets the download state.
                this.flushPlaylist();
                break;
            }
        }
	}

    /**
     * Text content event — routed by the current event type to the active
     * form, text block, player item or track.
     */
    public final void onContentType(String t9Query) {
        // Routing uses the last opened element, so text that follows a closed child is routed as
        // that child's type.
        switch (eventType) {
            case 7: {
                // Element 7 text has one target, chosen in this order: open form, open section
                // (dropped), text block, player item, or track preview in tag mode.
                if (this.inForm && this.currentForm != null) {
                    this.appendText(t9Query);
                } else if (this.inListItem && this.currentSection != null) {
                    // text inside a section is ignored
                } else if (this.inTextBlock) {
                    this.currentText.loadImage(t9Query, this.offsetX, this.offsetY);
                } else if (this.inPlayerItem) {
                    this.currentPlayer.setIconSource(this.itemIndex, t9Query);
                } else if (this.inMediaBlock && this.textMode == 1) {
                    this.listBuilder.setPreview(t9Query, this.offsetX, this.offsetY, true);
                }
                break;
            }
            case 25: {
                if (this.inTextBlock) {
                    // Text of element 25 replaces the label of the open text block.
                    this.applyTextBlock(null, t9Query);
                }
                break;
            }
            case 40: {
                this.pageStyle.setText(t9Query);
                break;
            }
        }
        // Stored for every text event, routed or not, so that closing elements 49 and 55 can read
        // it.
        this.lastText = t9Query;
    }

    private void appendText(final String s) {
        // Icons inside counter, playlist or playlist-player blocks are set with append false.
        final boolean append = !this.inCounterBlock && !this.inSelectBlock && !this.inPolicyBlock;
        if (this.textMode == 0) {
            // A res:/ source ignores the offsets given by element 7.
            if (s.startsWith("res:/")) {
                this.offsetX = 0;
                this.offsetY = 0;
            }
            if (this.textCount == 0) {
                // The first text may carry two sources split at '|': a.png|b.png sets icon a.png
                // and secondary icon b.png, while a single part sets the whole text as the icon.
                final Vector list = TextUtils.splitTrimmed(s, '|');
                if (list == null || list.size() <= 1) {
                    this.currentForm.setIcon(s, this.offsetX, this.offsetY, append);
                } else {
                    this.currentForm.setIcon((String)list.elementAt(0), this.offsetX, this.offsetY, append);
                    this.currentForm.setSecondaryIcon((String)list.elementAt(1), this.offsetX, this.offsetY, append);
                }
            } else if (this.textCount == 1) {
                // A second text event sets the secondary icon; a third or later one is counted but
                // ignored.
                this.currentForm.setSecondaryIcon(s, this.offsetX, this.offsetY, append);
            }
            ++this.textCount;
        } else if (this.textMode == 1) {
            // Tag-mode text adds an icon tag with append true whatever block encloses it; mode 2
            // text reaches neither branch.
            this.currentForm.setIconTag(s, null, this.offsetX, this.offsetY, true);
        }
    }

    /**
     * Stores one key/value setting; the settings are committed when the
     * document closes.
     */
    private void applyConfig(final AttributeList list) {
        // Attribute 6 gives the key and 43 the value, and the last of each wins; nothing is stored
        // unless both are present.
        String id = null;
        String value = null;
        this.updatingLicense = true;
        for (int i = 0; i < list.count; ++i) {
            final Attribute attr = list.get(i);
            switch (attr.kind) {
                case 6: {
                    id = attr.value;
                    break;
                }
                case 43: {
                    value = attr.value;
                    break;
                }
            }
        }
        if (id != null && value != null) {
            final AppSettings instance = AppSettings.getInstance();
            instance.setString(id, value);
        }
    }

    /**
     * Navigates to the element's "url" attribute.
     */
    private void applyOpenUrl(final AttributeList list) {
        String url = null;
        // Matches by attribute name, not kind. The last url attribute wins, and with none there is
        // no navigation.
        for (int i = 0; i < list.count; ++i) {
            final Attribute attr = list.get(i);
            if ("url".equals(attr.name)) {
                url = attr.value;
            }
        }
        if (url != null) {
            this.navigator.putDefault(url, null);
        }
    }

    private void openLicenseUpdate(final String url) {
        // The text is appended as it stands; a null text becomes the word null in the request.
        this.navigator.putDefault("rn1://browser/licenseUpdate?url=" + url, null);
    }

    private void revokeLicense(final String id) {
        if (TextUtils.isNotEmpty(id)) {
            this.navigator.putDefault("rn1://browser/revokeLicense", null);
        } else {
            this.navigator.putDefault("rn1://browser/revokeLicense?id=", null);
        }
    }

    /**
     * Starts collecting the tracks of a playlist download.
     */
    private void beginPlaylist(final AttributeList list) {
        // Starts a fresh list, so records collected before the playlist element are discarded, and
        // mode 2 stops flushDownloads from sending them.
        this.downloadList = new Vector();
        this.downloadMode = 2;
        this.downloadName = null;
        this.downloadAction = null;
        this.downloadIndex = -1;
        this.downloadSize = 0L;
        int i = 0;
        while (i < list.count) {
            final Attribute a = list.get(i);
            switch (a.kind) {
                case 5: {
                    // Attribute 5 gives the index (-1 when unparsable), 6 the name, 76 the size
                    // and 22 the action.
                    this.downloadIndex = a.getInt(-1);
                    break;
                }
                case 6: {
                    this.downloadName = a.value;
                    break;
                }
                case 76: {
                    this.downloadSize = a.getLong(0L);
                    break;
                }
                case 22: {
                    this.downloadAction = a.value;
                    break;
                }
            }
            ++i;
        }
    }

    private void flushPlaylist() {
        // The playlist is sent only when it has a non-empty name, an index other than -1 and a
        // list, which may be empty.
        if (this.downloadName != null && this.downloadName.length() != 0 && this.downloadIndex != -1 && this.downloadList != null) {
            // The request is a five-slot vector holding the name, track records, copy flag, index
            // and size.
            final Vector v = new Vector(5);
            v.setSize(5);
            v.setElementAt(this.downloadName, 0);
            v.setElementAt(this.downloadList, 1);
            Boolean val = null;
            // The action copy gives TRUE and pc gives FALSE; any other value, or none, leaves the
            // slot null.
            final boolean copy = "copy".equals(this.downloadAction);
            if (copy == !"pc".equals(this.downloadAction)) {
                val = (copy ? Boolean.TRUE : Boolean.FALSE);
            }
            v.setElementAt(val, 2);
            v.setElementAt(new Integer(this.downloadIndex), 3);
            v.setElementAt(new Long(this.downloadSize), 4);
            this.navigator.putDefault("rn1://downloads/startPlaylistDownload", v);
        }
        // The state is reset whether or not the playlist was sent, so the document close sends
        // nothing more for it.
        this.downloadList = new Vector();
        this.downloadMode = 0;
        this.downloadName = null;
        this.downloadIndex = -1;
    }

	private void beginDownload(final AttributeList list) {
        // A type-1 record collects urls, sizes and names from attributes 24, 8 and 34, and may
        // receive more from element 53 before element 33 closes.
        this.pendingDownload = new ContentRecord(1);
        for (int i = 0; i < list.count; ++i) {
            final Attribute a = list.get(i);
            final int kind = a.kind;
            if (kind == 24) {
                this.pendingDownload.addUrl(a.value);
            } else if (kind == 8) {
                // Sizes and ids are parsed with Long.parseLong, so a non-numeric value throws
                // NumberFormatException.
                this.pendingDownload.addSize(Long.parseLong(a.value));
            } else if (kind == 34) {
                this.pendingDownload.addName(a.value);
            } else if (kind == 5) {
                this.pendingDownload.contentId = Long.parseLong(a.value);
            } else if (kind == 54) {
                // enabled is true only for the value ayce.
                this.pendingDownload.enabled = hasAttrValue(a, "ayce");
            } else if (kind == 57) {
                this.pendingDownload.drmScheme = a.value;
            }
        }
	}

	private static boolean hasAttrValue(final Attribute a, final String val) {
        return val.equals(a.value);
	}

	private void finishDownload() {
        // The record is kept only when the preceding request has all of keys 7, 40, 35, 25, 44,
        // 16, 10 and 24 and a title. Keys 7, 16, 25, 10, 44 and 24 come from the same attribute
        // kinds, 40 comes from attribute 5, and 35 comes from itemId or attribute 35.
        if (this.request.get(7) != null
                && this.request.title != null
                && this.request.get(40) != null
                && this.request.get(35) != null
                && this.request.get(25) != null
                && this.request.get(44) != null
                && this.request.get(16) != null
                && this.request.get(10) != null
                && this.request.get(24) != null
                && this.pendingDownload != null) {
            if (this.pendingDownload.contentId == -1L) {
                // Without its own attribute 5, the record takes its content id from the request's
                // key 40.
                this.pendingDownload.contentId = this.request.getLong(40).longValue();
            }
            this.pendingDownload.setSource(this.request);
            this.pendingDownload.locked = false;
            this.downloadList.addElement(this.pendingDownload);
        }
        // The record and the request are cleared either way, so an incomplete record is dropped
        // silently.
        this.pendingDownload = null;
        this.request = null;
	}

	private void beginOmaDownload(final AttributeList list) {
        // The defaults are content id -1, scheme omadrm1 and record type 1; the scheme mradea
        // selects type 2.
        long id = -1L;
        boolean b = false;
        String scheme = "omadrm1";
        int type = 1;
        for (int i = 0; i < list.count; ++i) {
            final Attribute a = list.get(i);
            final int kind = a.kind;
            if (kind == 5) {
                id = Long.parseLong(a.value);
            } else if (kind == 54) {
                b = hasAttrValue(a, "ayce");
            } else if (kind == 57) {
                scheme = a.value;
            }
        }
        if ("mradea".equals(scheme)) {
            type = 2;
        }
        (this.pendingDownload = new ContentRecord(type)).contentId = id;
        this.pendingDownload.enabled = b;
        this.pendingDownload.drmScheme = scheme;
    }

    private void finishOmaDownload() {
        // Applies the same checks as finishDownload and also needs a content id other than -1,
        // which only attribute 5 of element 52 can supply.
        if (this.request.get(7) != null
                && this.request.title != null
                && this.request.get(40) != null
                && this.request.get(35) != null
                && this.request.get(25) != null
                && this.request.get(44) != null
                && this.request.get(16) != null
                && this.request.get(10) != null
                && this.request.get(24) != null
                && this.pendingDownload != null
                && this.pendingDownload.contentId != -1L) {
            this.pendingDownload.setSource(this.request);
            this.pendingDownload.locked = false;
            this.downloadList.addElement(this.pendingDownload);
        }
        this.pendingDownload = null;
        this.request = null;
    }

    private void applyDownloadParams(AttributeList list) {
        // Adds url, size and name to the download opened by element 33 or 52, so element 53 needs
        // one of them open.
        for (int i = 0; i < list.count; ++i) {
            Attribute a = list.get(i);
            final int kind = a.kind;
            if (kind == 24) {
                this.pendingDownload.addUrl(a.value);
            } else if (kind == 8) {
                this.pendingDownload.addSize(Long.parseLong(a.value));
            } else if (kind == 34) {
                this.pendingDownload.addName(a.value);
            }
        }
    }

	private void beginRequestBody(final AttributeList list) {
        boolean found = false;
        // One timestamp is taken, so keys 65563 and 65564 hold the same value when both are
        // stored.
        final long time = System.currentTimeMillis();
        this.request = new ContentNode(10503);
        // Key 35 is preset from the last non-track item and may be overwritten by attribute 35.
        if (this.itemId != -1) {
            this.request.put(35, new Integer(this.itemId));
        }
        for (int i = 0; i < list.count; ++i) {
            final Attribute a = list.get(i);
            switch (a.kind) {
                case 7: {
                    this.request.put(7, a.value);
                    break;
                }
                case 6: {
                    this.request.title = a.value;
                    break;
                }
                case 5: {
                    this.request.put(40, a.getInteger());
                    break;
                }
                case 16: {
                    this.request.put(16, a.getInteger());
                    break;
                }
                case 25: {
                    this.request.put(25, a.value);
                    break;
                }
                case 10: {
                    this.request.put(10, a.value);
                    break;
                }
                case 50: {
                    final Integer mode = a.getInteger();
                    // Attribute 50 is stored only when it parses; the other numeric kinds store
                    // whatever getInteger returns.
                    if (mode != null) {
                        this.request.put(50, mode);
                    }
                    break;
                }
                case 35: {
                    this.request.put(35, a.getInteger());
                    break;
                }
                case 44: {
                    this.request.put(44, a.value);
                    break;
                }
                case 24: {
                    this.request.put(24, a.value);
                    break;
                }
                case 54: {
                    found = true;
                    this.request.put(54, a.value);
                    break;
                }
                case 11: {
                    this.request.put(11, a.getByte());
                    this.request.put(65563, new Long(time));
                    break;
                }
                case 60: {
                    this.request.put(60, a.getByte());
                    this.request.put(65564, new Long(time));
                    break;
                }
                case 41: {
                    // Attribute 41 stores 4 under key 65542 for the values 1 or true, and stores
                    // null otherwise.
                    if (!hasAttrValue(a, "1") && !"true".equals(a.value)) {
                        this.request.put(65542, null);
                        break;
                    }
                    this.request.put(65542, new Integer(4));
                    break;
                }
            }
        }
        // Without attribute 54, the request defaults to prelisten.
        if (!found) {
            this.request.put(54, "prelisten");
        }
	}

    /**
     * Creates a track item on the active screen from the element attributes.
     * For non-track items the content id is remembered for the requests that
     * follow.
     */
	private void beginPlayer(final AttributeList list) {
        if (this.currentScreen != null) {
            // inMediaBlock is set whenever a screen is open, even when no attributes arrive and no
            // track is built.
            this.inMediaBlock = true;
            if (list != null) {
                int choiceId = -1;
                int age = -1;
                this.listBuilder = this.widgetFactory.createTrackItem(this.currentScreen);
                for (int j = 0; j < list.count; ++j) {
                    final Attribute p = list.get(j);
                    switch (p.kind) {
                        case 5: {
                            this.listBuilder.setId(p.getInt(0));
                            break;
                        }
                        case 6:
                        case 46: {
                            this.listBuilder.setLabel(p.value, 1);
                            break;
                        }
                        case 11: {
                            this.listBuilder.setState((byte)p.getInt(0));
                            // The cache loader is set only together with attribute 11. It is the
                            // http request's loader when this document came over the network,
                            // otherwise midlet item 3.
                            if (this.loader != null) {
                                this.listBuilder.setCacheLoader(this.loader.getCacheLoader());
                            } else {
                                this.listBuilder.setCacheLoader((CacheLoader) UiTheme.getMidletItem(3));
                            }
                            break;
                        }
                        case 14:
                        case 15: {
                            this.listBuilder.setLabel(p.value, 0);
                            break;
                        }
                        case 22: {
                            // The type track gives itemType 0; any other value gives 1.
                            if (hasAttrValue(p, "track")) {
                                this.listBuilder.itemType = 0;
                            } else {
                                this.listBuilder.itemType = 1;
                            }
                            break;
                        }
                        case 24: {
                            this.listBuilder.url = p.value;
                            break;
                        }
                        case 27: {
                            age = p.getInt(0);
                            break;
                        }
                        case 28: {
                            choiceId = p.getInt(0);
                            break;
                        }
                        case 33: {
                            this.listBuilder.setBeginAction(p.value, null);
                            break;
                        }
                        case 34: {
                            this.listBuilder.setEndAction(p.value, null);
                            break;
                        }
                        case 38: {
                            this.listBuilder.setProperty((Object)p.value, 0);
                            break;
                        }
                        case 39: {
                            this.listBuilder.setProperty((Object)p.value, 2);
                            break;
                        }
                        case 43: {
                            this.listBuilder.info = p.value;
                            break;
                        }
                        case 44: {
                            this.listBuilder.setProperty((Object)p.value, 1);
                            break;
                        }
                        case 77: {
                            // Only jobs that parseItemMeta registered earlier in the document can
                            // be found; an unknown id sets null.
                            if (this.objectsById != null) {
                                final DownloadJob busy = (DownloadJob)this.objectsById.get(p.value);
                                this.listBuilder.setDownloadJob(busy);
                                break;
                            }
                            break;
                        }
                    }
                }
                // Dimensions are set only when both attribute 28 and attribute 27 are present,
                // with 28 passed first.
                if (choiceId != -1 && age != -1) {
                    this.listBuilder.setDimensions(choiceId, age);
                }
                this.currentScreen.add(this.listBuilder);
                // itemId is updated after the track is added. Element 8 requests that follow
                // therefore carry this item's content id, or none after a track.
                if (this.listBuilder.itemType == 1) {
                    this.itemId = this.listBuilder.contentId;
                } else {
                    this.itemId = -1;
                }
            }
        }
	}

    /**
     * Creates a player item on the active screen. Its download job is looked
     * up by id when one was registered, otherwise parsed from the same
     * attributes.
     */
    private void beginPlaybackItem(final AttributeList list) {
        final ListItemView item = this.widgetFactory.createListItemView(this.themes);
        // currentPlayer and inPlayerItem let the text of a following element 7 set the icon at
        // itemIndex.
        this.inPlayerItem = true;
        String metaId = null;
        for (int i = 0; i < list.count; ++i) {
            final Attribute a = list.get(i);
            switch (a.kind) {
                case 17: {
                    item.setSubtitle(a.value);
                    break;
                }
                case 6: {
                    item.setTitle(a.value);
                    break;
                }
                case 62: {
                    item.checked = hasAttrValue(a, "true");
                    break;
                }
                case 22: {
                    if ("grey".equals(a.value)) {
                        item.greyed = true;
                    }
                    break;
                }
                case 18: {
                    if (hasAttrValue(a, "playState")) {
                        item.showsPlayState = true;
                    }
                    break;
                }
                case 77: {
                    if (this.objectsById != null) {
                        metaId = a.value;
                    }
                    break;
                }
            }
        }
        DownloadJob t = null;
        // A job registered under attribute 77 is reused; otherwise parseItemMeta builds one from
        // the same attributes and registers it. For a first item with 77 set to x, the table is
        // still missing, so metaId stays null and a new job is built and stored under x.
        if (metaId != null) {
            t = (DownloadJob)this.objectsById.get(metaId);
        }
        if (t == null) {
            t = this.parseItemMeta(list);
        }
        item.downloadJob = t;
        item.screen = this.currentScreen;
        this.currentScreen.add(item);
        this.currentPlayer = item;
    }

    /**
     * Builds a download job from the attributes and registers it under its
     * id (attribute 77) when one is given.
     */
    private DownloadJob parseItemMeta(final AttributeList list) {
        // The name is the preview url (attribute 55) when given, else the id from attribute 5.
        // purchaseType is 0 for ayce and 1 for ftmd, and otherwise left as created.
        final DownloadJob meta = new DownloadJob();
        String title = null;
        String previewUrl = null;
        for (int i = 0; i < list.count; ++i) {
            final Attribute a = list.get(i);
            switch (a.kind) {
                case 5: {
                    title = a.value;
                    meta.setId(title);
                    break;
                }
                case 55: {
                    previewUrl = a.value;
                    break;
                }
                case 54: {
                    if (hasAttrValue(a, "ayce")) {
                        meta.purchaseType = 0;
                    } else if ("ftmd".equals(a.value)) {
                        meta.purchaseType = 1;
                    }
                    break;
                }
                case 57: {
                    if (hasAttrValue(a, "playlist")) {
                        meta.contentKind = 1;
                    }
                    break;
                }
                case 61: {
                    // count falls back to -1 when unparsable.
                    meta.count = a.getInt(-1);
                    break;
                }
                case 77: {
                    // The id table is created on the first registration, and a repeated id
                    // replaces the earlier job. Element 63 calls this method only for the
                    // registration and discards the result.
                    if (this.objectsById == null) {
                        this.objectsById = new Hashtable();
                    }
                    this.objectsById.put(a.value, meta);
                    break;
                }
                case 76: {
                    meta.size = a.getLong(0L);
                    break;
                }
            }
        }
        if (previewUrl != null) {
            meta.setName(previewUrl);
        } else {
            meta.setName(title);
        }
        return meta;
    }

    private void sendDownloadCheck(final AttributeList list) {
        // Missing attributes default to empty strings and a size of 0; attribute 14 supplies the
        // file URI and 34 the secondary one.
        String contentId = "";
        String fileUri = "";
        String secUri = "";
        boolean ftmd = false;
        long size = 0L;
        for (int i = 0; i < list.count; ++i) {
            final Attribute a = list.get(i);
            switch (a.kind) {
                case 5: {
                    contentId = a.value;
                    break;
                }
                case 14: {
                    fileUri = a.value;
                    break;
                }
                case 34: {
                    secUri = a.value;
                    break;
                }
                case 54: {
                    ftmd = hasAttrValue(a, "ayce");
                    break;
                }
                case 78: {
                    size = a.getLong(0L);
                    break;
                }
            }
        }
        // The check is handed to the navigator, and no widget is built.
        final MediaInfo poll = new MediaInfo(size, ftmd, fileUri, contentId, secUri);
        this.navigator.putDefault("rn1://downloads/downloadCheck", poll);
    }

    /**
     * Creates a menu command from the attributes and passes it to the
     * listener. The type attribute picks the command kind (select, ok, cancel,
     * options, back); "hideCommand" keeps it hidden.
     */
    private void applyCommand(final ItemListener listener, final AttributeList list, final boolean visible) {
        // The command kind defaults to 14, the same as options; select gives 2, ok 10, cancel 13
        // and back 11. The label and short label are trimmed.
        int p = 14;
        int v = 0;
        String label = "";
        String shortLabel = null;
        for (int i = 0; i < list.count; ++i) {
            final Attribute ck = list.get(i);
            switch (ck.kind) {
                case 14: {
                    label = ck.value.trim();
                    break;
                }
                case 24: {
                    shortLabel = ck.value.trim();
                    break;
                }
                case 22: {
                    if ("select".equals(ck.value)) {
                        p = 2;
                    } else if ("ok".equals(ck.value)) {
                        p = 10;
                    } else if ("cancel".equals(ck.value)) {
                        p = 13;
                    } else if ("options".equals(ck.value)) {
                        p = 14;
                    } else if ("back".equals(ck.value)) {
                        p = 11;
                    }
                    break;
                }
                case 18: {
                    if ("hideCommand".equals(ck.value)) {
                        v = 1;
                        break;
                    }
                    break;
                }
            }
        }
        final MenuItem mi = new MenuItem(label, shortLabel, p);
        // Visible only when visible is true and the element has no "hideCommand" flag.
        mi.setVisible(visible && v == 0);
        // Back commands also get kind 1.
        if (p == 11) {
            mi.kind = 1;
        }
        // The finished command reaches the screen or page through onItemChosen.
        listener.onItemChosen(mi);
    }

    /**
     * Applies alignment, size and weight attributes to the styled text being
     * built.
     */
    private void applyFont(final AttributeList list) {
        // The local fontSize hides the field of the same name: 0 by default, 1 for medium, 2 for
        // large. align is 0 by default, 1 for center and 2 for right, which differ from
        // applyTextStyle's values.
        boolean bold = false;
        int fontSize = 0;
        int align = 0;
        for (int i = 0; i < list.count; ++i) {
            final Attribute at = list.get(i);
            switch (at.kind) {
                case 20: {
                    if ("center".equals(at.value)) {
                        align = 1;
                    } else if ("right".equals(at.value)) {
                        align = 2;
                    }
                    break;
                }
                case 27: {
                    if ("medium".equals(at.value)) {
                        fontSize = 1;
                    } else if ("large".equals(at.value)) {
                        fontSize = 2;
                    }
                    break;
                }
                case 22: {
                    if ("bold".equals(at.value)) {
                        bold = true;
                        break;
                    }
                    break;
                }
            }
        }
        Font font;
        if (bold) {
            font = UiTheme.getInstance().getFont(fontSize, true);
        } else {
            font = UiTheme.getInstance().getFont(fontSize, false);
        }
        this.pageStyle.setFont(font);
        this.pageStyle.alignment2 = align;
        // Theme colour 9 is used in a page and 10 on a screen.
        final int colorIdx = this.inPlayerContext ? 9 : 10;
        this.pageStyle.color = UiTheme.getColor(colorIdx);
    }

	/**
	 * Opens a new screen when none is open, otherwise finishes the open one
	 * and hands it to the listener. Returns true when a screen was opened.
	 */
	private boolean toggleWindow(final AttributeList list) {
        boolean flag = false;
        // Opening a screen needs the attribute list; closing one ignores it.
        if (this.currentScreen == null) {
            flag = true;
            this.currentScreen = this.widgetFactory.createItemList();
            ++this.screenCount;
            String kind = null;
            String flags = null;
            String rightAction = null;
            String leftAction = null;
            String title = "";
            boolean hasMenuLabel = false;
            for (int i = 0; i < list.count; ++i) {
                final Attribute a = list.get(i);
                switch (a.kind) {
                    case 5: {
                        this.currentScreen.id = a.value;
                        break;
                    }
                    case 47: {
                        this.currentScreen.setMenuLabel(a.value);
                        hasMenuLabel = true;
                        continue;
                    }
                    case 22: {
                        kind = a.value;
                        break;
                    }
                    case 14: {
                        title = a.value;
                        break;
                    }
                    case 24: {
                        leftAction = a.value;
                        break;
                    }
                    case 18: {
                        flags = a.value;
                        break;
                    }
                    case 43: {
                        rightAction = a.value;
                        break;
                    }
                }
            }
            // remoteFilter needs attribute 24 and passes it as the last action, and localFilter
            // passes null there; any other kind sets no filter.
            if ("remoteFilter".equals(kind) && leftAction != null) {
                this.currentScreen.setFilter(title, rightAction, leftAction, this.midlet);
            } else if ("localFilter".equals(kind)) {
                this.currentScreen.setFilter(title, rightAction, null, this.midlet);
            }
            if (!hasMenuLabel) {
                this.currentScreen.setMenuLabel(Localization.getString(40));
            }
            if (flags != null) {
                this.applyNavigationFlags(flags, this.currentScreen);
            }
        } else {
            // A pending index applies only when it is above 0 and below the item count, and -2
            // selects the filter only if the screen has one. Either way, it is cleared for the
            // next screen.
            if (this.pendingSelect > 0 && this.pendingSelect < this.currentScreen.getItemCount()) {
                this.currentScreen.setSelectedIndex(this.pendingSelect);
            } else if (this.pendingSelect == -2 && this.currentScreen.hasFilter) {
                this.currentScreen.selectFilter(true);
            }
            this.pendingSelect = -1;
            // The listener learns whether this is the document's first screen. currentScreen is
            // then cleared, so the next element 18 opens a new one.
            this.listener.onScreenReady(this.currentScreen, this.screenCount == 1);
            this.currentScreen = null;
        }
        return flag;
	}

    private void applyNavigationFlags(final String text, final ItemList screen) {
        // Flags are comma-separated, each with an optional argument after '&'. selectNoScroll&3
        // sets pendingSelect to 3, selectNoScroll&filter sets -2, and menuType&dialog sets option
        // 2 true.
        final Vector parts = TextUtils.splitTrimmed(text, ',');
        for (int i = 0; i < parts.size(); ++i) {
            final String part = (String)parts.elementAt(i);
            final String value = part.trim();
            String nav = null;
            final Vector choiceParts = TextUtils.splitTrimmed(value, '&');
            if (choiceParts.size() > 1) {
                nav = (String)choiceParts.elementAt(1);
            }

            // noHistory, noPlayer and noMenuOption must match the whole flag, while selectNoScroll
            // and menuType match by prefix.
            if ("noHistory".equals(value)) {
                screen.noHistory = true;
            } else if ("noPlayer".equals(value)) {
                screen.showPlayer = false;
            } else if (value.startsWith("selectNoScroll")) {
                if (nav != null) {
                    if ("filter".equals(nav)) {
                        this.pendingSelect = -2;
                    } else {
                        try {
                            // A non-numeric argument leaves pendingSelect unchanged.
                            this.pendingSelect = Integer.parseInt(nav);
                        } catch (NumberFormatException ex) {
                        }
                    }
                }
            } else if ("noMenuOption".equals(value)) {
                screen.setOption(1, true);
            } else if (value.startsWith("menuType")) {
                if (nav != null) {
                    screen.setOption(2, "dialog".equalsIgnoreCase(nav));
                }
            }
        }
    }

    private void beginSelection(final AttributeList list) {
        // The section stays open until element 19 closes, but attribute 45 adds a screen name at
        // once.
        this.inListItem = true;
        this.currentSection = this.widgetFactory.createBannerItem();
        for (int i = 0; i < list.count; ++i) {
            final Attribute a = list.get(i);
            switch (a.kind) {
                case 14: {
                    this.currentSection.title = a.value;
                    break;
                }
                case 45: {
                    this.addScreenName(a.value);
                    break;
                }
                case 46: {
                    this.currentSection.subtitle = a.value;
                    break;
                }
            }
        }
    }

    private void beginTextMode(AttributeList list) {
        // Each element 7 resets the mode and offsets. A zero offset gives mode 2 whatever the
        // attribute order, because it overrides an earlier tag and blocks a later one; tag with
        // non-zero offsets gives mode 1.
        this.textMode = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        for (int i = 0; i < list.count; ++i) {
            final Attribute a = list.get(i);
            switch (a.kind) {
                case 27: {
                    this.offsetY = a.getInt(0);
                    if (this.offsetY == 0) {
                        this.textMode = 2;
                    }
                    break;
                }
                case 28: {
                    this.offsetX = a.getInt(0);
                    if (this.offsetX == 0) {
                        this.textMode = 2;
                    }
                    break;
                }
                case 22: {
                    if ("tag".equals(a.value) && this.textMode == 0) {
                        this.textMode = 1;
                        break;
                    }
                    break;
                }
                case 42: {
                    this.itemIndex = a.getInt(-1);
                    break;
                }
            }
        }
    }

    private void applyTextBlock(final AttributeList list, final String text) {
        // Called at the open with attributes and no text, and for each text event with text and no
        // attributes; the row is created only on the first call of a block.
        if (this.currentScreen == null) {
            return;
        }
        if (this.currentText == null) {
            this.currentText = this.widgetFactory.createMenuRow((Widget2)this.currentScreen);
            String iconId = null;
            String beginAction = null;
            String endAction = null;

            for (int i = 0; i < list.count; ++i) {
                final Attribute a = list.get(i);
                switch (a.kind) {
                    case 24: {
                        iconId = a.value;
                        break;
                    }
                    case 33: {
                        beginAction = a.value;
                        break;
                    }
                    case 34: {
                        endAction = a.value;
                        break;
                    }
                    case 29: {
                        // Attribute 29 is parsed with Integer.parseInt, so a non-numeric size
                        // throws.
                        this.fontSize = Integer.parseInt(a.value);
                        break;
                    }
                }
            }

            this.currentText.fontSize = this.fontSize;
            this.currentText.beginAction = beginAction;
            this.currentText.endAction = endAction;
            this.currentText.setUrl(iconId);
            // Placement follows the same container, popup, screen order as inputs, but without a
            // page branch.
            if (this.pendingKind == 60) {
                this.pendingContainer.putPage(this.pendingKey, this.currentText);
                this.pendingKey = null;
                this.pendingKind = 0;
            } else if (this.pendingKind == 61) {
                this.popupBuilder.add(this.currentText);
            } else {
                this.currentScreen.add(this.currentText);
            }
        }
        if (this.currentText != null && text != null) {
            // Each text event replaces the first label, so the last text wins.
            this.currentText.setLabel(text, 0);
        }
    }

	/**
	 * Parses a loaded stream with the parser selected by the stage and reports
	 * the result to the listener.
	 */
    public final void onStreamLoaded(ResourceRequest loader, InputStream in, long available) {
        // Each load starts with started false and screenCount 0, so the document element must open
        // again.
        this.lastEventTime = System.currentTimeMillis();
        this.started = false;
        this.screenCount = 0;
        try {
            // The parser runs synchronously and calls back into onChunkData, onContentType and
            // onStatus.
            if (stage == 0) {
                (this.streamParser = new StreamParser()).handler = this;
                this.streamParser.parse(in);
            } else if (stage == 1) {
                new MarkupParser2(this.textBuffer).parse(in, null, this);
            }
            this.loader = null;
        } catch (Exception e) {
            // Any Exception from parsing is reported as a fixed status exception, whereas an Error
            // is reported as success (null) and then rethrown. reset runs in all three outcomes,
            // so builder references do not carry over to the next load.
            this.listener.onLoadFinished(new StatusException(45555));
            this.reset();
            return;
        } catch (Error e) {
            this.listener.onLoadFinished(null);
            this.reset();
            throw e;
        }
        this.listener.onLoadFinished(null);
        this.reset();
    }

    public final void onLoadError(ResourceRequest loader, Exception e) {
        // The error is passed to the listener as it is.
        this.lastEventTime = System.currentTimeMillis();
        this.listener.onLoadFinished(e);
        this.reset();
    }

    private void reset() {
        // Drops references to builders, requests, downloads and the id table. The boolean block
        // flags, pendingKind, pendingKey, pendingContainer, popupBuilder, currentPage, textMode
        // and internedStrings keep their values.
        this.pageStyle = null;
        this.loader = null;
        this.currentScreen = null;
        this.screenStack = null;
        this.screenNames = null;
        this.currentForm = null;
        this.currentText = null;
        this.currentSection = null;
        this.counterBuilder = null;
        this.policyBuilder = null;
        this.selectBuilder = null;
        this.listBuilder = null;
        this.pendingRequest = null;
        this.pendingDownload = null;
        this.request = null;
        this.currentPlayer = null;
        this.downloadList = null;
        this.downloadName = null;
        this.downloadAction = null;
        this.objectsById = null;
    }

    private void flushDownloads() {
        // Only mode 0 sends anything. One record starts a track download with the record itself,
        // two or more start an album download with the whole list, and an empty list sends
        // nothing.
        if (this.downloadList != null && this.downloadList.size() != 0) {
            if (this.downloadMode == 0) {
                if (this.downloadList.size() == 1) {
                    this.navigator.putDefault("rn1://downloads/startTrackDownload", this.downloadList.elementAt(0));
                } else {
                    this.navigator.putDefault("rn1://downloads/startAlbumDownload", this.downloadList);
                }
            }
        }
    }

    private void beginSubmitRequest(AttributeList list) {
        // Marks the next input, form or text block for pendingContainer, under the interned key
        // from attribute 63.
        this.pendingKind = 60;
        for (int i = 0; i < list.count; ++i) {
            Attribute a = list.get(i);
            if (a.kind == 63) {
                this.pendingKey = this.internString(a.value);
            }
        }
    }

    private void beginContainer(AttributeList list) {
        // The container is bound to the current screen; attribute 27 sets its height, with 20 when
        // unparsable.
        this.pendingContainer = this.widgetFactory.createPageSet((ListPanel)this.currentScreen);
        for (int i = 0; i < list.count; ++i) {
            Attribute a = list.get(i);
            switch (a.kind) {
                case 27: {
                    this.pendingContainer.height = a.getInt(20);
                    break;
                }
            }
        }
    }

    private void endContainer() {
        // Setting 18 ends container placement, since only 60 and 61 redirect items.
        this.pendingKind = 18;
        this.currentScreen.add(this.pendingContainer);
        this.pendingContainer = null;
    }

    private void beginPopup(AttributeList list) {
        // Popup mode is set before the checks. The grid collects items until element 61 closes,
        // taking its label from attribute 28, columns from 71 and rows from 72.
        this.pendingKind = 61;
        if (this.currentScreen == null || list == null) return;
        this.popupBuilder = this.widgetFactory.createGrid();
        for (int i = 0; i < list.count; ++i) {
            Attribute a = list.get(i);
            switch (a.kind) {
                case 28: {
                    this.popupBuilder.label = a.value;
                    break;
                }
                case 71: {
                    this.popupBuilder.columns = a.getInt(0);
                    break;
                }
                case 72: {
                    this.popupBuilder.rows = a.getInt(0);
                    break;
                }
            }
        }
    }

    private void beginSettings(AttributeList list) {
        if (this.currentScreen == null || list == null) return;
        // Builds an inline player on the open screen; autoPlay is true only for the value true.
        InlinePlayer item = this.widgetFactory.createInlinePlayer();
        for (int i = 0; i < list.count; ++i) {
            final Attribute a = list.get(i);
            switch (a.kind) {
                case 75: {
                    item.autoPlay = "true".equals(a.value);
                    break;
                }
                case 24: {
                    item.url = a.value;
                    break;
                }
                case 73: {
                    item.setWidth(a.getInt(0));
                    break;
                }
                case 74: {
                    item.setHeight(a.getInt(0));
                    break;
                }
            }
        }
        this.currentScreen.add((ListItem)item);
    }

	private void closeScreens() {
        if (this.screenStack.size() > 1) {
            for (int i = 0; i < this.screenStack.size(); ++i) {
                int next = i + 1;
                if (next > this.screenStack.size() - 1) {
                    next = 0;
                }
                int prev = i - 1;
                if (prev < 0) {
                    prev = this.screenStack.size() - 1;
                }
                if (this.screenNames != null && this.screenNames.size() > i) {
                    this.screenNames.elementAt(i);
                    this.screenStack.elementAt(next);
                    this.screenStack.elementAt(prev);
                }
            }
        }
        // Both lists are emptied and released at document close, and the next document element
        // creates new ones.
        this.screenStack.removeAllElements();
        this.screenStack = null;
        this.screenNames.removeAllElements();
        this.screenNames = null;
	}

    private void addScreenName(String name) {
        if (name != null) {
            // Names are appended in the order their sections open.
            this.screenNames.addElement(name);
            if (this.screenStack != null && this.screenStack.size() == this.screenNames.size()) {
                this.screenStack.elementAt(this.screenStack.size() - 1);
            }
        }
    }

    public static void setStage(int s) {
        // Changes the parser for every instance from the next load on.
        stage = s;
    }

}
