/*
 * Turns page markup from several kinds of source into UI item containers and hands each finished
 * page to a result callback. loadSource picks the route by URL scheme: http(s) goes through a
 * queued request whose onComplete runs a markup parser, "rhap:" runs loadRhapUrl on a new thread,
 * "file:" uses a file browser thread, and "res:" reads a bundled resource. The markup parser
 * drives openElement, text and closeElement, which share state through the in* flags and the
 * current page, form, menu, title bar and download fields, so tags must nest as these methods
 * expect: a root tag opens everything, and page tags open and close pages. onComplete and
 * onFailure both report through pageListener.onError, with null meaning success, and then reset
 * drops the per-parse objects. Titles and URLs collected during a parse are linked as ring
 * neighbours when the root tag closes.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Acts as response handler for network requests, as a download listener that receives onReady, and
 * as the Runnable that loads rhap URLs off the caller's thread.
 */
public final class PageParser implements ResponseHandler, DownloadListener, Runnable {

    /**
     * Static, so it is shared by all instances: 0 selects MetaDataParser and 1 selects
     * ResponseParser, and any other value parses nothing.
     */
    private static int parserType = 0;
    /**
     * Holds the id of the last opened tag, and text() dispatches on it, so text that follows a
     * nested close is still routed by the last tag that was opened.
     */
    private int currentTag = -1;
    /**
     * Stays false until tag 17 opens, and while it is false openElement and closeElement ignore
     * every other tag.
     */
    private boolean inRoot = false;
    private boolean inPage = false;
    private boolean inPageTitle = false;
    private boolean inSpecialItem = false;
    private boolean inCommandForm = false;
    private boolean inPlaylist;
    private boolean inMenu;
    private boolean inTabControl = false;
    private boolean inTextBlock = false;
    private boolean inForm = false;
    private ScrollText textBlock;
    public PopupComponent currentView;
    private int formSize = 0;
    /**
     * Counts text chunks inside a special item: 0 is the main text and 1 is the alternate text. It
     * goes back to 0 when the item closes.
     */
    private int textIndex = 0;

    private ResourceRequest request = null;
    /**
     * Non-null only between a page open and its close, and processPage uses this to tell the two
     * calls apart. Most item builders add to it without a null check.
     */
    private ItemContainer page = null;
    /**
     * Counts the pages built in the current parse; onResult is told a page is the first only when
     * this is 1.
     */
    private int pageCount = 0;
    /**
     * Parallel to pageUrls: entry i of pageUrls is the link that belongs to title i when
     * neighbours are linked.
     */
    private Vector pageTitles = null;
    private Vector pageUrls = null;
    private MetaDataParser parser = null;
    public ResultCallback pageListener = null;

    private TrackRow trackRow = null;
    private LabelItem labelItem = null;
    private SpecialItem specialItem = null;
    private LibrarySection form = null;
    private TitleBar titleBar = null;
    /**
     * Set by onReady. Until then, rhap URLs other than channels and local are parked in
     * pendingUrl, and only the latest one is kept.
     */
    private boolean ready = false;
    private String pendingUrl = null;
    private int textLines = 0;
    private int textSize = 0;
    private String rhapUrl = null;
    private Menu playlist;
    private Menu menu;
    private TrackCell tabControl = null;
    private MediaNode downloadGroup = null;
    private String downloadDescription = null;
    private String downloadType = null;
    /**
     * Starts at -1 and is set to 0 after each submit; it is parsed from the download source's size
     * attribute.
     */
    private long downloadSize = -1L;
    private MediaNode downloadItem = null;
    private TrackStatusItem nowPlaying = null;
    private boolean inNowPlaying;
    /**
     * Taken from attribute 42 of a margins tag, with -1 as the default, and used as the line index
     * for now-playing state URLs.
     */
    private int nowPlayingLine = -1;
    private long lastResponseTime;
    public MozartMidlet midlet;
    /**
     * -1 means no selection, -2 means focus the filter text box, and a positive value is an item
     * index to select. It is set from page params and used and cleared when the page closes.
     */
    private int selectIndex = -1;
    public Attributes attributes;

    /**
     * Registers this parser as a listener with the shared library instance.
     */
    public PageParser() {
	RhapsodyLibrary.getInstance().addListener(this);
    }

    /**
     * Converts the URL with toHttpUrl first and then routes it by scheme. postData is used only by
     * the http(s) route.
     */
    public final void loadSource(String url, byte[] postData) {
	new StringBuffer().append("parseFile(").append(url).append(")")
		.toString();
	System.currentTimeMillis();
	url = RhapsodyLibrary.getInstance()
			.toHttpUrl(url);
	if (url.startsWith("http:")
		|| url.startsWith("https:")) {
	    // The timeout comes from the settings key, and 30000 ms is used when the key is unset.
	    long timeoutMs = Settings.getInstance()
		    .getInt("max.page.timeout", 30000);

	    // The request is kept in a field until onComplete or reset clears it, and the connection
	    // manager runs it and later calls back onComplete or onFailure.
	    request = new ResourceRequest(url, this,
		    (ResponseCache) ObjectCache.get(3), 5, postData);
	    request.setTimeoutMillis(timeoutMs);
	    ((ConnectionManager) ObjectCache.get(1)).enqueue(request);
	} else if (url.startsWith("rhap:")) {
	    // run() reads this field, passes it to loadRhapUrl and then clears it.
	    rhapUrl = url;
	    new Thread(this).start();
	} else if (url.startsWith("file:")) {
	    FileBrowserThread fbt = new FileBrowserThread(this);
	    fbt.loadFiles(url);
	} else if (url.startsWith("res:")) {
	    String resPath = url.substring(4);
	    if (resPath.startsWith("//")) {
		resPath = resPath.substring(1);
	    }
	    resPath = localizeUrl(resPath);
	    InputStream stream = getClass().getResourceAsStream(
		    resPath);
	    if (stream == null) {
		new StringBuffer().append(
			"Resource not found: ").append(resPath)
			.toString();
		onFailure(null, new ErrorCodeException(
			44444, new StringBuffer().append(url)
				.append(" not found").toString()));
	    } else {
		new StringBuffer().append("Resource found: ").append(resPath)
			.toString();
		try {
		    // The resource is parsed synchronously on the caller's thread, with available() used
		    // as the size.
		    onComplete(null, stream, stream.available());
		} catch (Exception ex) {
		    onFailure(null, ex);
		}
	    }
	} else {
	    // An unknown scheme is reported with the same error code, 44444, as a missing resource.
	    onFailure(null, new ErrorCodeException(
		    44444, new StringBuffer().append(url)
			    .append(" not found").toString()));
	}
    }

    // replaces the language token in the url with the
    // two letter language code of the locale
    private static String localizeUrl(String pageUrl) {
	// Only the first occurrence of the token is replaced. For example, "/p/##LANGUAGE##/home.xml"
	// with locale "en-US" becomes "/p/en/home.xml", because the locale is cut to two characters.
	final String token = "##LANGUAGE##";

	int idx = pageUrl.indexOf(token);
	if (idx > -1) {
	    String lang = UiTheme.getLocale();
	    if (lang.length() > 2) {
		lang = lang.substring(0, 2);
	    }

	    String testUrl = "";
	    if (idx > 0) {
		testUrl = testUrl + pageUrl.substring(0, idx);
	    }
	    testUrl += lang;
	    // The tail is appended only when the token does not end the string.
	    if ((idx + token.length()) < pageUrl.length()) {
		testUrl += pageUrl.substring(idx + token.length());
	    }
	    System.out.println("[hash param] " + pageUrl + " -> "
		    + testUrl);
	    return testUrl;
	}
	return pageUrl;
    }

    /**
     * Parses an already open stream the same way as a response, and an exception from available()
     * goes to onFailure.
     */
    public final void parseStream(InputStream stream) {
	try {

	    onComplete(null, stream, stream.available());
	} catch (Exception ex) {
	    onFailure(null, ex);
	}
    }

    public final void openElement(int tagId, String tagName,
	    AttributeList attribs) {
	new StringBuffer().append("startElement(").append(tagName)
		.append("[0x").append(Integer.toHexString(tagId))
		.append("])").toString();
	this.currentTag = tagId;
	// Before the root tag, every tag is skipped. The root start creates fresh title and URL
	// vectors and zeroes the page count.
	if (!this.inRoot) {
	    if (tagId == 17) {
		this.inRoot = true;
		this.pageTitles = new Vector<Object>();
		this.pageUrls = new Vector<Object>();
		this.pageCount = 0;
	    }
	    return;
	}
	switch (currentTag) {
	// playlist
	case 15:
	    // The playlist is held until tag 15 closes and adds it to the page. Special items that
	    // close in between go into it.
	    inPlaylist = true;
	    playlist = new Menu();
	    for (int i = 0; i < attribs.count; i++) {
		Attribute entry = attribs.get(i);
		int attrId = entry.kind;
		if (attrId == 14) {
		    playlist.setTitle(entry.value);
		} else if (attrId == 18) {
		    if ("noCounter".equals(entry.value)) {
			playlist.setCounterVisible(false);
		    }
		}
	    }
	    break;
	case 26:
	    processSpecialItem(attribs);
	    break;
	case 30:
	    processHeader(attribs);
	    break;
	case 38:
	    processTabControl(attribs);
	    break;
	case 47:
	    // Copies attribute 51 onto page.tag. This is the only case that checks attribs for null.
	    if (attribs != null) {
		for (int i = 0; i < attribs.count; i++) {
		    Attribute entry = attribs.get(i);
		    if (entry.kind == 51) {
			page.tag = entry.value;
		    }
		}
	    }
	    break;
	case 8:
	    processDownloadItem(attribs);
	    break;
	case 7:
	    processMargins(attribs);
	    break;
	case 19:
	    processPageTitle(attribs);
	    break;
	case 23:
	    processItem(attribs);
	    break;
	case 25:
	    // inForm is set before processForm, so text inside the form reaches it through text().
	    this.inForm = true;
	    processForm(attribs, null);
	    break;
	case 32:
	    processNowPlaying(attribs);
	    break;
	case 39:
	    inMenu = true;
	    // Menu attributes follow the same rules as playlists: 14 sets the title and 18 equal to
	    // "noCounter" hides the counter.
	    menu = new Menu();
	    for (int i = 0; i < attribs.count; i++) {
		Attribute e = attribs.get(i);
		int attrId = e.kind;
		if (attrId == 14) {
		    menu
			    .setTitle(e.value);
		} else if (attrId == 18) {
		    if ("noCounter".equals(e.value)) {
			menu
				.setCounterVisible(false);
		    }
		}
	    }
	    break;

	case 5:
	    // Builds a menu with the same attribute handling as tag 39.
	    inMenu = true;
	    menu = new Menu();
	    for (int i = 0; i < attribs.count; i++) {
		Attribute e = attribs.get(i);
		int attrId = e.kind;
		if (attrId == 14) {
		    menu
			    .setTitle(e.value);
		} else if (attrId == 18) {
		    if ("noCounter".equals(e.value)) {
			menu
				.setCounterVisible(false);
		    }
		}
	    }
	    break;
	case 33:
	    processDownloadSource(attribs);
	    break;
	case 10:
	    inCommandForm = true;
	    // Sized to the display manager's popup dimensions, and shown only when tag 10 closes.
	    currentView = new CommandForm(
		    DisplayManager.getInstance().popupWidth,
		    DisplayManager.getInstance().popupHeight,
		    true);
	    break;
	case 14:
	    // A soft key goes to the open command form first, otherwise to the open page, and is
	    // ignored when neither is open.
	    if (inCommandForm && currentView != null) {
		processSoftKey(currentView, attribs);
	    } else if (this.inPage) {
		processSoftKey(page, attribs);
	    }
	    break;
	case 11:
	    if (inCommandForm) {
		break;
	    }
	    break;
	case 41:
	    // A volume bar is added only when a page is open and the master-volume setting is false.
	    if (page != null
		    && !Settings.getInstance().getBoolean(
			    "volume.master_control", false)) {
		VolumeBar bar = new VolumeBar();
		page.addItem(bar);
	    }
	    break;
	case 37:
	    processSettings(attribs);
	    break;
	case 40:
	    inTextBlock = true;
	    // The block must exist before processTextBlock styles it, and its text arrives later
	    // through text() case 40.
	    textBlock = new ScrollText(false);
	    processTextBlock(attribs);
	    break;
	case 18:
	    // The open call creates the page and returns true, which marks that a page is open.
	    this.inPage = processPage(attribs);
	    break;
	case 29:
	    processCheckItem(attribs);
	    break;
	case 28:
	    processEntry(attribs);
	    break;
	case 13:
	    processRedirect(attribs);
	    break;
	default:
	    break;
	}
    }
    
    private void processHeader(AttributeList attribs) {
	// Attribute 14 sets the text and 20 sets the alignment, with anything other than right or
	// center meaning left. The item is added at once, so a page must be open.
	LabelItem item = new LabelItem();
	for (int i = 0; i < attribs.count; i++) {
	    Attribute e = attribs.get(i);
	    int key = e.kind;
	    String val = e.value;

	    switch (key) {
	    case 14:
		item.setText(val, 0);
		break;
	    case 20:
		if ("right".equals(val)) {
		    item.alignment = Graphics.RIGHT;
		} else if ("center".equals(val)) {
		    item.alignment = Graphics.HCENTER;
		} else {
		    item.alignment = Graphics.LEFT;
		}
		break;
	    default:
		new StringBuffer().append(
			"Ignored attribute for <headerItem>: ").append(
			key).toString();
	    }
	}
	page.addItem(item);
	item = null;
    }
    
    // checkItem
    private void processCheckItem(AttributeList attribs) {
	// Attribute 31 sets the description and 14 sets the text, and the item is added to the open
	// page immediately.
	ItemBase item = new CheckItem();
	for (int i = 0; i < attribs.count; i++) {
	    Attribute attr = attribs.get(i);
	    int key = attr.kind;
	    String val = attr.value;

	    switch (key) {
	    // description
	    case 31:
		item.description = val;
		break;
	    // name
	    case 14:
		item.setText(val, 0);
		break;
	    default:
		new StringBuffer().append(
			"Ignored attribute for <checkItem>: ").append(key)
			.toString();
	    }
	}
	page.addItem(item);
	item = null;
    }
    
    // entry
    private void processEntry(AttributeList attribs) {
	// Attribute 47 sets the qwerty hint, and when it is absent the localized string 30 is used
	// instead. Attribute 42 equal to "number" calls setIndex(3).
	TextItem item = new TextItem();
	boolean hasUrl = false;
	for (int i = 0; i < attribs.count; i++) {
	    Attribute attr = attribs.get(i);
	    int key = attr.kind;
	    String val = attr.value;
	    switch (key) {
	    case 14:
		item.setText(val, 0);
		break;
	    case 47:
		item.setQwertyHint(val);
		hasUrl = true;
		break;
	    case 24:
		item.setHint(val);
		break;
	    case 31:
		item.description = val;
		break;
	    case 42:
		if ("number".equals(val)) {
		    item.setIndex(3);
		}
		break;
	    default:
		new StringBuffer().append(
			"Ignored attribute for <entry>: ").append(key)
			.toString();
	    }
	}
	if (hasUrl == false) {
	    item.setQwertyHint(Localizer.getString(30));
	}
	item.setMidlet(midlet);
	page.addItem(item);
	item = null;
    }
    
    private void processSpecialItem(AttributeList attribs) {
	// The item is held until tag 26 closes, and text chunks in between are added to it through
	// text(). Attribute 46 fills text slot 1.
	this.inSpecialItem = true;
	specialItem = new SpecialItem();
	for (int i = 0; i < attribs.count; i++) {
	    Attribute attr = attribs.get(i);
	    int key = attr.kind;
	    String val = attr.value;

	    switch (key) {
	    // name
	    case 14:
		specialItem.setText(val, 0);
		break;
	    // name, shown on right
	    case 46:
		specialItem.setText(val, 1);
		break;
	    // uri
	    case 47:
		specialItem.url = val;
		break;
	    // action
	    case 24:
		specialItem.setHint(val);
		break;
	    // style
	    case 22:
		if ("black".equals(val)) {
		    specialItem.black = true;
		}
		break;

	    default:
		new StringBuffer().append(
			"Ignored attribute for <specialItem>: ")
			.append(key).toString();
	    }
	}
    }
    
    private void processItem(AttributeList attribs) {
	// Attribute 22 equal to "grey" sets highlighted, and the row is added to the page immediately.
	TrackRow item = new TrackRow();
	for (int i = 0; i < attribs.count; i++) {
	    Attribute attr = attribs.get(i);
	    int key = attr.kind;
	    String val = attr.value;

	    switch (key) {
	    // name
	    case 14:
		item.setText(val, 0);
		break;
	    // name, shown on right
	    case 46:
		item.setText(val, 1);
		break;
	    // action
	    case 24:
		item.setHint(val);
		break;
	    // style
	    case 22:
		if ("grey".equals(val)) {
		    item.highlighted = true;
		}
		break;

	    default:
		new StringBuffer().append("Ignored attribute for <item>: ")
			.append(key).toString();
	    }
	}
	page.addItem(item);
    }
    
    public final void closeElement(int tagId, String tagName) {
	new StringBuffer().append("endElement(").append(tagName).append(")")
		.toString();
	
	// Before the root tag opens, or after it closes, end tags are ignored.
	if (!inRoot) {
	    return;
	}
	switch (tagId) {
	case 17:
	    // Settings are saved and the page titles are linked. linkPageNeighbors also discards both
	    // vectors, and later tags are ignored.
	    Settings.getInstance().save();
	    linkPageNeighbors();
	    this.inRoot = false;
	    break;
	case 18:
	    // The close call hands the finished page to the listener and returns false, which clears
	    // inPage.
	    this.inPage = processPage(null);
	    break;
	// playlist
	case 15:
	    this.inPlaylist = false;
	    page.addItem(playlist);
	    playlist = null;
	    break;
	case 39:
	    inMenu = false;
	    page.addItem(menu);
	    menu = null;
	    break;
	// specialItem
	case 26:
	    inSpecialItem = false;
	    // A special item goes to the open playlist first, then to the open menu, and otherwise to
	    // the page.
	    if (inPlaylist && specialItem != null
		    && playlist != null) {
		playlist.addSpecialItem(specialItem);
	    } else if (inMenu && menu != null
		    && menu != null) {
		menu.addSpecialItem(specialItem);
	    } else if (specialItem != null
		    && page != null) {
		page.addItem(specialItem);
	    }
	    specialItem = null;
	    textIndex = 0;
	    break;
	// page title
	case 19:
	    this.inPageTitle = false;
	    // The title bar becomes the page's scrollBar and is also kept for neighbour linking at
	    // root close.
	    page.scrollBar = titleBar;
	    pageTitles.addElement(titleBar);
	    titleBar = null;
	    break;
	// form
	case 25:
	    this.inForm = false;
	    // Clears the margins and the form, so the next form tag builds a new section.
	    textLines = 0;
	    textSize = 0;
	    formSize = 0;
	    form = null;
	    break;
	case 32:
	    this.inNowPlaying = false;
	    break;
	// end download block
	case 33:
	    submitDownload();
	    break;
	case 8:
	    // Inside a tab control, each finished download item joins a group node of type 0, which is
	    // created the first time it is needed.
	    if (this.inTabControl) {
		if (downloadGroup == null)
		    downloadGroup = new MediaNode(0);
		downloadGroup.addChild(downloadItem);
		downloadItem = null;
		break;
	    }
	    break;
	// end tab container
	case 38:
	    // The collected group becomes the tab cell's track, and then the tab state is cleared.
	    if (downloadGroup != null) {
		tabControl
			.setTrack(downloadGroup);
		downloadGroup = null;
	    }
	    this.inTabControl = false;
	    tabControl = null;
	    break;
	case 10:
	    this.inCommandForm = false;
	    // The progress indicator is dismissed before the finished command form is appended to the
	    // display.
	    DisplayManager.getInstance().dismissProgress();
	    DisplayManager.getInstance().appendElement(currentView);
	    break;
	case 11:
	    // Tag 11 adds a ScrollText to an open command form, and otherwise adds a DetailText to the
	    // page.
	    if (this.inCommandForm) {
		((CommandForm)currentView).addItem(new ScrollText(true));
		break;
	    }
	    page.addItem(new DetailText());
	    break;
	default:
	    new StringBuffer().append("not processed: endElement(").append(
		    tagName).append(")").toString();
	    break;
	}
    }
    
    public final void text(String ch) {
	switch (currentTag) {
	// Text after a margins tag is routed by context, checked in this order: special item, page
	// title, form, now playing.
	case 7:
	    if (inSpecialItem && specialItem != null) {
		if (textIndex == 0) {
		    Vector plist;
		    // A first chunk such as "Play|Pause" splits into main text "Play" and alternate text
		    // "Pause". The last argument is true only outside playlists and menus.
		    if ((plist = Utils.splitTrimmed(ch,
				'|')) != null && plist.size() > 1) {
			// the part after '|' is the alternative text
			specialItem.addText(
				(String) plist.elementAt(0),
				textLines,
				textSize,
				!this.inPlaylist && !inMenu);
			specialItem.addAltText(
				(String) plist.elementAt(1),
				textLines,
				textSize,
				!this.inPlaylist && !inMenu);
		    } else {
			specialItem.addText(ch,
				textLines,
				textSize,
				!this.inPlaylist
					&& !inMenu);
		    }
		} else if (textIndex == 1) {
		    specialItem.addAltText(ch,
			    textLines,
			    textSize,
			    !this.inPlaylist && !inMenu);
		}
		// The margins are cleared after each chunk, so they apply only to the text that directly
		// follows the margins tag.
		textSize = 0;
		textLines = 0;
		this.textIndex = (this.textIndex + 1);
		return;
	    } else if (this.inPageTitle && titleBar != null) {
		// Page title text is dropped, and only the margins are cleared.
		this.textLines = 0;
		this.textSize = 0;
		return;
	    } else if (this.inForm) {
		this.form.setIcon(ch,
			this.textLines,
			this.textSize);
		return;
	    } else if (inNowPlaying) {
		// Sets the state URLs for the line chosen by the last margins tag's attribute 42.
		nowPlaying.setStateUrls(this.nowPlayingLine,
			ch);
		return;
	    }
	    break;
	case 40:
	    if (this.inTextBlock) {
		textBlock.setText(ch);
		((CommandForm)currentView).addItem(textBlock);
	    }
	    break;
	case 25:
	    // The form was created when its tag opened, so the null attribute list is not read here
	    // and the text becomes the form's label.
	    processForm(null, ch);
	    break;
	default:
	    break;
	}
    }
    
    private static void processSettings(AttributeList attribs) {
	String settingName = null;
	String data = null;
	for (int i = 0; i < attribs.count; i++) {
	    Attribute e = attribs
		    .get(i);
	    switch (e.kind) {
	    case 6: // setting name
		settingName = e.value;
		break;
	    case 43: // setting value
		data = e.value;
		break;
	    default:
		break;
	    }
	    // The check runs on every attribute once both the name and the value have been seen, so a
	    // known setting is applied again for each later attribute.
	    if (settingName != null && data != null) {
		if ("menu.yes.position"
			.equalsIgnoreCase(settingName)) {
		    try {
			// A number that fails to parse is ignored, and the previous position stays.
			PopupMenu.setYesPosition(Integer
				.parseInt(data));
		    } catch (Exception ex) {
		    }
		} else if ("menu.position"
			.equalsIgnoreCase(settingName)) {
		    try {
			PopupMenu.setMenuPosition(Integer.parseInt(data));
		    } catch (Exception ex) {
		    }
		} else if ("homepage.url"
			.equalsIgnoreCase(settingName)) {
		    // homepage.url and server.musicstore set the subtitles of locale menu entries 6 and 4
		    // when those entries exist.
		    MenuEntry item = LocaleResources
			    .getMenuItem(6);
		    if (item != null) {
			item.subtitle = data;
		    }
		} else if ("server.musicstore"
			.equalsIgnoreCase(settingName)) {
		    MenuEntry item = LocaleResources
			    .getMenuItem(4);
		    if (item != null) {
			item.subtitle = data;
		    }
		}
	    }
	}
	// Every attribute is also passed on to the general settings configuration.
	Settings.getInstance().loadConfiguration(attribs);
    }
    
    private void processRedirect(AttributeList attribs) {
	String path = null;
	for (int i = 0; i < attribs.count; i++) {
	    Attribute e = attribs
		    .get(i);
	    // Matches by attribute name "url" rather than by kind, and the last match wins.
	    if ("url".equals(e.name)) {
		path = e.value;
	    }
	}
	if (path != null) {
	    // The path is passed to the shared attributes object with a null argument.
	    this.attributes.clearProperty(path, null);
	}
    }

    private void processDownloadSource(AttributeList attribs) {
	for (int i = 0; i < attribs.count; i++) {
	    Attribute attr = attribs
		    .get(i);
	    int key = attr.kind;
	    String val = attr.value;

	    if (key == 24) { // description
		this.downloadDescription = val;
	    } else if (key == 8) { // size
		// A size that is not numeric throws NumberFormatException, which aborts the parse and
		// reaches onComplete's error path as code 45555.
		this.downloadSize = Long
			.parseLong(val);
	    } else if (key == 34) { // type
		this.downloadType = val;
	    }
	}
    }
    
    private void submitDownload() {
	// The download is submitted only when the name and all nine listed attributes are set.
	if (downloadItem
		.getAttribute(7) != null
		&& downloadItem.name != null
		&& downloadItem.getAttribute(40) != null
		&& downloadItem.getAttribute(35) != null
		&& downloadItem.getAttribute(25) != null
		&& downloadItem.getAttribute(44) != null
		&& downloadItem.getAttribute(16) != null
		&& downloadItem.getAttribute(10) != null
		&& downloadItem
			.getAttribute(24) != null) {
	    // Packs the item, description, type and size at indexes 0 to 3 for the start-download
	    // property.
	    Vector arg = new Vector(4);
	    arg.insertElementAt(downloadItem, 0);
	    arg.insertElementAt(downloadDescription, 1);
	    arg.insertElementAt(this.downloadType, 2);
	    arg.insertElementAt(new Long(this.downloadSize),
		    3);

	    attributes.clearProperty(
		    "rn1://downloads/startDownload", arg);
	}
	// The download fields are cleared whether or not the download was submitted.
	this.downloadDescription = null;
	this.downloadType = null;
	this.downloadSize = 0L;
	this.downloadItem = null;
    }
    
    private void processDownloadItem(AttributeList attribs) {
	// Most input kinds are stored under the same id. Kind 5 is stored as 40, and kind 41 equal to
	// "1" stores a Byte 4 under 65542, while any other value stores null.
	this.downloadItem = new MediaNode(10503);
	for (int i = 0; i < attribs.count; i++) {
	    Attribute attr = attribs.get(i);
	    int key = attr.kind;
	    String val = attr.value;

	    switch (key) {
	    case 6:
		downloadItem.name = val;
		break;
	    case 7:
		downloadItem.setAttribute(7,
			val);
		break;
	    case 44:
		downloadItem.setAttribute(44,
			val);
		break;
	    case 25:
		downloadItem.setAttribute(25,
			val);
		break;
	    case 41:
		if ("1".equals(val))
		    downloadItem
			    .setAttribute(65542,
				    new Byte((byte) 4));
		else
		    downloadItem.setAttribute(65542,
			    null);
		break;
	    case 35:
		downloadItem.setAttribute(35,
			attr.getInteger());
		break;
	    case 16:
		downloadItem.setAttribute(16,
			attr.getInteger());
		break;
	    case 24:
		downloadItem.setAttribute(24,
			val);
		break;
	    case 5:
		downloadItem.setAttribute(40,
			attr.getInteger());
		break;
	    case 10:
		downloadItem.setAttribute(10,
			val);
		break;

	    default:
		break;
	    }
	}
    }
    
    private void processTabControl(AttributeList attribs) 
  {
    if (page != null) {
      // inTabControl is set whenever a page exists, but the tab cell is created only when
      // attributes are present.
      inTabControl = true;
      if (attribs != null)
      {
        tabControl = new TrackCell(page);
        tabControl.applyProperties(attribs);
        page.addItem(tabControl);
      }
    }
  }
    
    private void processNowPlaying(AttributeList attribs) {
	// The item is added at once, and its state URLs come later from text after margins tags.
	nowPlaying = new TrackStatusItem();
	this.inNowPlaying = true;

	for (int i = 0; i < attribs.count; i++) {
	    Attribute attr = attribs.get(i);
	    int key = attr.kind;
	    String val = attr.value;
	    switch (key) {
	    case 5:
		nowPlaying.setTrackIds(val);
		break;
	    case 6:
		nowPlaying.setSubLabels(val);
		break;
	    case 17:
		nowPlaying.setObservedUrls(val);
		break;
	    case 18:
		if ("playState".equals(val)) {
		    nowPlaying.iconEnabled = true;
		}
		break;
	    case 22:
		if ("grey".equals(val)) {
		    nowPlaying.disabled = true;
		}
		break;
	    case 24:
		nowPlaying.setLabels(val);
		break;
	    default:
	    }
	}
	page.addItem(nowPlaying);
    }
    
    private static void processSoftKey(SoftKeyOwner callback,
	    AttributeList attribs) {
	// Defaults to 10, the same as "options". Style names map to 2, 11, 13, 10 and 14, and an
	// unknown name leaves the id unchanged.
	int id = 10;
	String label = "";
	String action = "";
	Attribute attr;
	for (int i = 0; i < attribs.count; i++) {
	    attr = attribs.get(i);
	    switch (attr.kind) {
	    case 24: // action
		action = attr.value.trim();
		break;
	    case 14: // label
		label = attr.value.trim();
		break;
	    case 22:
		if ("select".equals(attr.value)) {
		    id = 2;
		} else if ("ok".equals(attr.value)) {
		    id = 11;
		} else if ("cancel".equals(attr.value)) {
		    id = 13;
		} else if ("options".equals(attr.value)) {
		    id = 10;
		} else if ("back".equals(attr.value)) {
		    id = 14;
		}
		break;
	    default:
		break;
	    }
	}
	// Reports label, action and id to the owner, then calls setActive2(true).
	callback.onProgress(label, action, id);
	callback.setActive2(true);
    }
    
    private void processTextBlock(AttributeList attribs) {
	// Alignment 0, 1 or 2 means left, center or right. Size 0, 1 or 2 means default, medium or
	// large. Only "bold" changes the style.
	int size = 0;
	int style = 0;
	int alignment = 0;
	for (int i = 0; i < attribs.count; i++) {
	    Attribute attr = attribs
		    .get(i);
	    switch (attr.kind) {
	    case 20:
		if ("center".equals(attr.value)) {
		    alignment = 1;
		} else if ("right".equals(attr.value)) {
		    alignment = 2;
		}
		break;
	    case 27:
		if ("medium".equals(attr.value)) {
		    size = 1;
		} else if ("large".equals(attr.value)) {
		    size = 2;
		}
		break;
	    case 22:
		if ("bold".equals(attr.value)) {
		    style = 1;
		}
		break;
	    default:
		break;
	    }
	}
	Font font;
	if (style != 0) {
	    font = UiTheme.getInstance()
		    .getFont(size, true);
	} else {
	    font = UiTheme.getInstance()
		    .getFont(size, false);
	}
	textBlock.setFont(font);
	textBlock.alignment = alignment;
	// Colours come from palette entries 9 for text and 4 for highlight.
	textBlock.textColor = Theme
		.getPaletteColor(9);
	textBlock.highlightColor = Theme
		.getPaletteColor(4);
    }
    
    private boolean processPage(AttributeList attribs) {
	boolean loadNext = false;
	// The first call creates the page and applies its attributes. The second call delivers the
	// page and clears it, so calls must alternate open and close.
	if (page == null) {
	    loadNext = true;
	    page = new ItemContainer();
	    pageCount += 1;
	    processPageAttribs(attribs);
	} else {
	    pageListener
		    .onResult(page, pageCount == 1);
	    // Index 0 is never selected because the check is > 0. For example, selectNoScroll&3 on a
	    // page of 5 items selects item 3.
	    if (selectIndex > 0
		    && selectIndex < page
			    .getItemCount())
		page.selectItem(selectIndex);
	    else if (selectIndex == -2
		    && page.hasTextBox) {
		page.setTextEditing(true);
	    }
	    selectIndex = -1;
	    page = null;
	}
	return loadNext;
    }
    
    private void processPageAttribs(AttributeList attribs) {
	String pageType = null;
	String pageParams = null;
	String filterPath = null;
	String filterName = null;
	String pageTitle = "";
	boolean hasSoftKeys = false;
	for (int i = 0; i < attribs.count; i++) {
	    Attribute attr = attribs
		    .get(i);
	    switch (attr.kind) {
	    // title
	    case 14:
		pageTitle = attr.value;
		break;
	    case 18:
		pageParams = attr.value;
		break;
	    case 22:
		pageType = attr.value;
		break;
	    case 24:
		filterPath = attr.value;
		break;
	    case 43:
		filterName = attr.value;
		break;
	    // Attribute 47 is passed to page.setTitle. When no attribute 47 appears, the localized
	    // string 30 is used.
	    case 47:
		page.setTitle(attr.value);
		hasSoftKeys = true;
		break;
	    default:
		new StringBuffer()
			.append("Unknown attribute id for page: ")
			.append(attr.kind).toString();
	    }
	}
	// a remote filter is only set up when it has a path
	if ("remoteFilter".equals(pageType) && filterPath != null) {
	    page.showTextBox(
		    pageTitle, filterName, filterPath);
	} else if ("localFilter".equals(pageType)) {
	    page.showTextBox(
		    pageTitle, filterName, null);
	}
	if (!hasSoftKeys) {
	    page.setTitle(Localizer
		    .getString(30));
	}
	// Params are applied last, after the page title and filter are set up.
	if (pageParams != null) {
	    applyPageParams(pageParams, page);
	}
    }
    
    // adds parameters to the current page
    private void applyPageParams(String data,
	    ItemContainer container) {
	// Parses a comma list. For example, "noHistory, selectNoScroll&2" sets paused and makes
	// selectIndex 2. Any code containing selectNoScroll is split on '&'.
	Vector params = Utils.splitTrimmed(data, ',');
	for (int i = 0; i < params.size(); i++) {
	    String code = ((String) params
		    .elementAt(i)).trim();
	    if ("noHistory".equals(code)) {
		container.paused = true;
	    } else if ("noPlayer".equals(code)) {
		container.selectable = false;
	    } else if (code.indexOf("selectNoScroll") >= 0) {
		Vector parts;
		if ((parts = Utils.splitTrimmed(code,
			'&')).size() < 2) {
		    new StringBuffer()
			    .append(
				    "invalid format for selectNoScroll, requires 2 params: ")
			    .append(code).toString();

		} else {
		    // either "filter" or an item index
		    String typeStr = (String) parts
			    .elementAt(1);
		    if ("filter".equals(typeStr)) {
			this.selectIndex = -2;
		    } else {
			try {
			    // A non-numeric index leaves selectIndex unchanged after the stack trace is
			    // printed.
			    this.selectIndex = Integer
				    .parseInt(typeStr);
			} catch (NumberFormatException ex) {
			    ex.printStackTrace();
			    new StringBuffer()
				    .append(
					    "parsePageParams, selectNoScroll: ")
				    .append(code).toString();
			}
		    }
		}
	    }
	}
    }
    
    private void processPageTitle(AttributeList attribsData) {
	this.inPageTitle = true;
	titleBar = new TitleBar();
	for (int i = 0; i < attribsData.count; i++) {
	    Attribute attr = attribsData
		    .get(i);
	    int key = attr.kind;
	    String val = attr.value;
	    switch (key) {
	    case 14:
		titleBar.title = val;
		break;
	    case 45:
		// The URL is recorded for neighbour linking, and the title bar itself is stored only when
		// tag 19 closes.
		addPageUrl(val);
		break;
	    case 46:
		titleBar.subtitle = val;
		break;
	    case 20:
	    // Alignment and attribute 49 are accepted and ignored, without the unknown-attribute
	    // message.
	    case 49:
		break;
	    default:
		new StringBuffer().append(
			"ignoring custom pagetitle attrib: ").append(key)
			.toString();
	    }
	}
    }
    
    private void processMargins(AttributeList attribs) {
	// The values persist until text() uses and clears them, and a missing attribute keeps the
	// previous value.
	for (int i = 0; i < attribs.count; i++) {
	    Attribute attr = attribs
		    .get(i);
	    switch (attr.kind) {
	    case 28:
		textLines = attr.getInt(0);
		break;
	    case 27:
		textSize = attr.getInt(0);
		break;
	    case 42:
		nowPlayingLine = attr.getInt(-1);
	    }
	}
    }
    
    private void processForm(AttributeList attribs, String label) {
	// Runs on open with attributes and on text with a label, and creates the section only once per
	// form tag.
	if (page == null)
	    return;
	if (form == null) {
	    form = new LibrarySection(
		    page);
	    String action = null;
	    String method = null;
	    for (int i = 0; i < attribs.count; i++) {
		Attribute attr = attribs
			.get(i);
		switch (attr.kind) {
		case 34:
		    method = attr.value;
		    break;
		case 33:
		    action = attr.value;
		    break;
		// parseInt throws on a non-numeric size, which aborts the parse.
		case 29:
		    formSize = Integer
			    .parseInt(attr.value);
		    break;
		}
	    }
	    form.padding = formSize;
	    form.leftAction = action;
	    form.rightAction = method;
	    page.addItem(form);
	}
	if (form != null && label != null) {
	    form.setText(label, 0);
	}
    }

    public final void onComplete(ResourceRequest req,
	    InputStream stream, long size) {
	ErrorCodeException appEx = null;
	new StringBuffer().append("requestDone: ").append(req)
		.toString();

	lastResponseTime = System.currentTimeMillis();

	// The root flag and page count are cleared before parsing, so each response starts outside the
	// root.
	inRoot = false;
	this.pageCount = 0;
	try {
	    if (parserType == 0) {
		parser = new MetaDataParser();
		parser.handler = this;
		parser
			.parse(stream);
	    } else if (parserType == 1) {
		ResponseParser streamParser = new ResponseParser(
			new MarkupNames());
		streamParser.parse(stream, null, this);
	    }
	    request = null;
	} catch (Exception ex) {
	    // Any parse exception is replaced by code 45555, and the original cause is dropped.
	    appEx = new ErrorCodeException(45555);
	} finally {
	    System.currentTimeMillis();
	    if (appEx == null) {
		// Success is reported as onError(null). Both outcomes then reset the per-parse objects.
		pageListener.onError(null);
	    } else {
		pageListener.onError(appEx);
	    }
	    reset();
	}
    }

    /**
     * Records the response time, forwards the exception unchanged and resets.
     */
    public final void onFailure(ResourceRequest req, Exception e) {
	lastResponseTime = System.currentTimeMillis();
	pageListener.onError(e);
	reset();
    }
    
    private void reset() {
	// Only object references are dropped. The boolean flags keep their values, and inRoot and
	// pageCount are reset at the start of onComplete instead.
	textBlock = null;
	request = null;
	page = null;
	pageTitles = null;
	pageUrls = null;
	trackRow = null;
	labelItem = null;
	specialItem = null;
	form = null;
	titleBar = null;
	playlist = null;
	menu = null;
	tabControl = null;
	downloadGroup = null;
	this.downloadDescription = null;
	this.downloadType = null;
	downloadItem = null;
	nowPlaying = null;
    }
    
    // links each of the parsed page
    // titles with a next url and a
    // previous url
    private void linkPageNeighbors() {
	// With 3 titles and URLs u0, u1 and u2, u0 becomes title 1's leftLabel and title 2's
	// rightLabel, and so on, wrapping at both ends.
	if (pageTitles.size() > 1) {
	    int nextIdx, previousIdx;
	    TitleBar title;
	    String url;
	    for (int i = 0; i < pageTitles
		    .size(); i++) {
		nextIdx = i + 1;
		// wrap around
		if (nextIdx > (pageTitles.size() - 1)) {
		    nextIdx = 0;
		}
		previousIdx = i - 1;
		if (previousIdx < 0) {
		    previousIdx = pageTitles
			    .size() - 1;
		}
		if (this.pageUrls != null
			&& this.pageUrls
				.size() > i) {
		    url = (String) this.pageUrls
			    .elementAt(i);

		    title = (TitleBar) pageTitles
			    .elementAt(nextIdx);
		    title.leftLabel = url;
		    title = (TitleBar) pageTitles
			    .elementAt(previousIdx);
		    title.rightLabel = url;
		}
	    }
	}
	// Both vectors must be non-null here, and both are discarded afterwards.
	pageTitles.removeAllElements();
	pageTitles = null;
	this.pageUrls
		.removeAllElements();
	this.pageUrls = null;
    }
    
    private void addPageUrl(String url) {
	// A null URL is ignored. When the counts match after adding, the latest title gets arrows.
	if (url != null) {
	    this.pageUrls
		    .addElement(url);
	    if (pageTitles != null
		    && pageTitles.size() == this.pageUrls
			    .size()) {
		TitleBar bar = (TitleBar) pageTitles
			.elementAt(pageTitles.size() - 1);
		bar.hasArrows = true;
	    }
	}
    }

    private synchronized void loadRhapUrl(String runUrl) {
	// This method and onReady are synchronized, so a URL parked before readiness is loaded exactly
	// once by onReady. Channels and local URLs skip the wait.
	if (!ready
		&& (!runUrl.equals("rhap://channels") && !runUrl
			.equals("rhap://local"))) {
	    this.pendingUrl = runUrl;
	} else {
	    pageTitles = new Vector<Object>();
	    this.pageUrls = new Vector<Object>();
	    this.pageCount = 0;
	    if (runUrl.startsWith("rhap://libAllArtists")) {
		// A subtype of -1 means the template row shows no subtitle.
		buildLibraryPage("My Artists", 2,
			-1, "rhap://libArtist?id=");
	    } else if (runUrl
		    .startsWith("rhap://libAllAlbums")) {
		buildLibraryPage("My Albums", 4, 12,
			"rhap://libAlbum?id=");
	    } else if (runUrl
		    .startsWith("rhap://libAllChannels")) {
		buildLibraryPage("My Channels", 8,
			-1,
			"rhap://channel?id=");
	    } else if (runUrl
		    .startsWith("rhap://libAllPlaylists")) {
		buildLibraryPage("My Playlists", 10,
			-1,
			"rhap://libPlaylist?id=");
	    } else if (runUrl
		    .startsWith("rhap://libAllTracks")) {
		buildLibraryPage("My Tracks", 0, 13,
			"");
	    } else if (runUrl
		    .startsWith("rhap://channels")) {
		FileBrowserThread fileFinder = new FileBrowserThread(
			this);
		fileFinder.findFile("RhapChannels.xml");
	    } else if (runUrl
		    .startsWith("rhap://local")) {
		FileBrowserThread fileFinder = new FileBrowserThread(
			this);
		fileFinder.loadRoots();
	    }
	    // Runs after each branch. Channel and local lookups report later through file browser
	    // callbacks.
	    linkPageNeighbors();
	}
    }
    
    private void buildListPage(
	    Enumeration names,
	    Enumeration urls, Enumeration title,
	    String pageTitle, String nextUrl, String baseUrl) {
	// The names enumeration drives the loop, and the urls and title enumerations advance in step
	// with it when present.
	page = new ItemContainer();
	pageCount += 1;
	String name = null;
	String url = null;
	String entryTitle = null;
	boolean hasEntry = false;
	for (; names.hasMoreElements();) {
	    name = null;
	    url = null;
	    entryTitle = null;
	    if (names != null) {
		name = (String) names
			.nextElement();
	    }
	    if (urls != null) {
		url = (String) urls.nextElement();
	    }
	    if (title != null) {
		entryTitle = (String) title
			.nextElement();
	    }
	    trackRow = new TrackRow();
	    trackRow.setHint(baseUrl
		    + entryTitle);
	    trackRow.setText(name, 0);
	    trackRow.setText(url, 1);
	    page.addItem(trackRow);
	    trackRow = null;
	    hasEntry = true;
	}

	// The title bar and page are delivered only when at least one entry was added.
	if (hasEntry) {
	    TitleBar bar = new TitleBar();
	    bar.title = pageTitle;
	    if (nextUrl != null) {
		bar.hasArrows = true;
	    }

	    page.scrollBar = bar;

	    pageTitles.addElement(bar);
	    bar = null;
	    pageListener.onResult(page, pageCount == 1);
	}

	addPageUrl(nextUrl);
	page = null;
    }

    public final void run() {
	// Runs on the thread started by loadSource for a rhap URL.
	loadRhapUrl(rhapUrl);
	rhapUrl = null;
    }
    
    public final synchronized void onReady() {
	// Any URL parked before readiness is loaded now, on the thread that calls onReady.
	this.ready = true;
	if (this.pendingUrl != null) {
	    loadRhapUrl(this.pendingUrl);
	    this.pendingUrl = null;
	}
    }
    
    private void buildLibraryPage(String pageTitle, int dataType, int subType,
	    String target) {
	// Replaces the vectors created by loadRhapUrl, so only this page's title is linked afterwards.
	pageTitles = new Vector<Object>();
	this.pageUrls = new Vector<Object>();
	this.pageCount = 0;
	TrackListScreen2 list = new TrackListScreen2();
	list.setDataSource(RhapsodyLibrary.getInstance(),
		dataType, subType);

	pageCount += 1;

	// Adds a header label and one template row whose label holds the target URL prefix, and the
	// list screen fills rows from its data source.
	labelItem = new LabelItem();
	labelItem.setText("A", 0);
	list.addItem(labelItem);
	labelItem = null;
	trackRow = new TrackRow();
	trackRow.label = target;
	trackRow.setText("Item", 0);
	if (subType != -1) {
	    trackRow.setText("subtitle", 1);
	}

	list.addItem(trackRow);
	trackRow = null;
	TitleBar titleBar = new TitleBar();
	titleBar.title = pageTitle;
	list.titleBar = titleBar;

	pageTitles.addElement(titleBar);
	pageListener.onResult(list, true);
	// Passing null is a no-op in addPageUrl.
	addPageUrl((String) null);
    }
    
    public final void loadFileRoots(Vector roots) {
	String title = "Root Folders";
	pageTitles = new Vector<Object>(3);
	this.pageUrls = new Vector<Object>(3);
	this.pageCount = 0;
	buildListPage(roots.elements(), null, roots.elements(),
		title, null, "file:///");
    }
    
    public final void loadPlaylistPage(String title, Vector playlists) {
	pageTitles = new Vector<Object>(3);
	this.pageUrls = new Vector<Object>(3);
	this.pageCount = 0;
	// The hint is the page title followed by the playlist name.
	buildListPage(playlists.elements(), null, playlists.elements(),
		title, null, title);
    }
    
    public final void loadUrlWithSuffix(String url, String suffix) {
	// The listener gets the URL without the suffix, while the request uses the URL with the
	// suffix, no cache and no post data.
	MetaDataListener.getInstance().setUrl(url);
	ResourceRequest request = new ResourceRequest(url
		+ suffix, this, null, 5, null);
	((ConnectionManager) ObjectCache.get(1)).enqueue(request);
    }

    public final void showNoChannels() {
	try {

	    String xml = 
		    "<rhapData><page><pageTitle>Local Channels</pageTitle><textItem lines=\"5\">Sorry, there were no Rhapsody Channels found on the device."
		    + "</textItem>" 
		    + "</page></rhapData>";

	    byte[] data = xml.getBytes();
	    InputStream stream = new ByteArrayInputStream(data, 0,
		    data.length);
	    // The fixed document runs through onComplete on the caller's thread, and any exception is
	    // discarded.
	    onComplete(null, stream, stream.available());
	} catch (Exception ex) {
	}
    }

    public static void setParserType(int type) {
	// Takes effect at the next onComplete of every instance.
	parserType = type;
    }
}
