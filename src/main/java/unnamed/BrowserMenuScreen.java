/*
 * Builds the content of a modal screen by creating widgets from the default WidgetFactory and
 * adding them to the primary pane. Each add method follows the same pattern: make a widget, set
 * icons or text only when the image argument is non-null or the string id is positive, set an
 * action and handler, add it, and return it for further setup. The reload and refreshView entry
 * points call empty hooks that subclasses override. Static helpers find, rename or create a
 * playlist in the MediaStore kept in ObjectCache slot 2.
 */
package unnamed;

public class BrowserMenuScreen extends FilterContainer
{
	/**
	 * The screen starts inactive and modal. reload later reads the inherited url field, not this
	 * constructor argument.
	 */
	public BrowserMenuScreen(String url)
	{
		setURL(url);
		setActiveFlag(false);
		setModalFlag(true);
	}
	
	/**
	 * Passes the current URL to onTitleChanged, then calls onLoad
	 */
	public final void reload()
	{
		// The title hook runs before onLoad, so a subclass can set its title from the URL before
		// it loads content.
		onTitleChanged(url);
		onLoad();
	}
	
	/**
	 * Final entry point that only forwards to onRefresh, so subclasses override the hook rather
	 * than this method.
	 */
	public final void refreshView()
	{
		onRefresh();
	}
	
	/**
	 * Hook called from reload()
	 */
	public void onLoad()
	{
	}
	
	public void onRefresh()
	{
	}
	
	public void onTitleChanged(String url)
	{
	}
	
	/**
	 * Unlike the other add methods, this goes through setSecondaryPane. The text item is built
	 * with title alignment 2 and enabled set to true.
	 */
	public final void addTextItem(int textID)
	{
		String text = Localizer.getString(textID);
		setSecondaryPane(Widget2.getDefaultStyle().createTextItem(text, 2, true));
	}

	/**
	 * The label text depends on the menu's record name. A null name uses string 125, and any other
	 * name is formatted into string 208. The bar is tagged with the url for the goto action.
	 */
	public final CacheSizeItem addGotoItem(String url)
	{
        WidgetFactory style = Widget2.getDefaultStyle();
		CacheSizeItem bar = style.createMenu();
        String text = bar.getRecordName();
        TextLabel2 label;
        OverlayPainter bg = null;

        if (text == null) {
            text = Localizer.getString(125);
        }else {
            text = Localizer.getFormattedString(208, text);
        }

        // Background 5 is fetched once and shared by the label and the bar. When the theme returns
        // null for it, both widgets keep their default painters.
        label = style.createTextFieldWithMode(0);
        bg = style.getBackground(5);

        label.setString(text);
        addToPrimaryPane(label);
        bar.setAction("com.altarel.mobile.ui.browser.goto");
        bar.setTag(url);
        addToPrimaryPane(bar);

        if (bg != null) {
            label.setPainter(bg);
            bar.setPainter(bg);
            label.setHasPainter(true);
            bar.setHasPainter(true);
        }
        return bar;
	}
	
	/**
	 * Each image and text is set for a pair of state codes. Highlight images and titles go to
	 * codes 1, with the highlight image also on 0 and the title also on 257. Normal images go to
	 * 257 and 256, and subtitles to 0 and 256. A string id of zero or less leaves that text unset.
	 */
	public final ArrowButton addIconItem(String highlightURL, String normalURL, int titleID, int subtitleID, String action, CommandHandler handler)
	{
		WidgetFactory style = Widget2.getDefaultStyle();
		ArrowButton button = style.createCommandBar();
		if (highlightURL != null)
		{
			button.setStateImage(WidgetFactory.loadImage(highlightURL), 1);
			button.setStateImage(WidgetFactory.loadImage(highlightURL), 0);
		}
		if (normalURL != null)
		{
			button.setStateImage(WidgetFactory.loadImage(normalURL), 257);
			button.setStateImage(WidgetFactory.loadImage(normalURL), 256);
		}
		if (titleID > 0)
		{
			button.setText(Localizer.getString(titleID), 1);
			button.setText(Localizer.getString(titleID), 257);
		}
		if (subtitleID > 0)
		{
			button.setText(Localizer.getString(subtitleID), 0);
			button.setText(Localizer.getString(subtitleID), 256);
		}
		button.setAction(action);
		button.setCommandHandler(handler);
		addToPrimaryPane(button);
		return button;
	}
	
	/**
	 * Same pattern as addStringItem, but on a menu-bar widget with a localized title. Icons go to
	 * state codes 0 and 256, while the text is set only for code 0.
	 */
	public final ArrowButton addSimpleItem(String normalImageURL, String highlightImageURL, int titleStringID, String actionID, CommandHandler handler)
	{
		WidgetFactory style = Widget2.getDefaultStyle();
		ArrowButton button = style.createMenuBar();
		if (normalImageURL != null)
			button.setIcon(WidgetFactory.loadImage(normalImageURL), 0);
		if (highlightImageURL != null)
			button.setIcon(WidgetFactory.loadImage(highlightImageURL), 256);
		if (titleStringID > 0)
			button.setText(Localizer.getString(titleStringID), 0);
		button.setAction(actionID);
		button.setCommandHandler(handler);
		addToPrimaryPane(button);
		return button;
	}
	
	/**
	 * Resolves the id to a string, or null when the id is zero or less, then delegates. A null
	 * title leaves the button without text.
	 */
	public final ArrowButton addTitledItem(String normalImageURL, String highlightImageURL, int titleStringID, String actionID, CommandHandler handler)
	{
		String title = null;
		if (titleStringID > 0)
		{
			title = Localizer.getString(titleStringID);
		}
		return addStringItem(normalImageURL, highlightImageURL, title, actionID, handler);
	}
	
	public final ArrowButton addStringItem(String normalImageURL, String highlightImageURL, String title, String actionID, CommandHandler handler)
	{
		WidgetFactory style = Widget2.getDefaultStyle();
		ArrowButton button = style.createTitleBar();
		if (normalImageURL != null)
			button.setIcon(WidgetFactory.loadImage(normalImageURL), 0);
		if (highlightImageURL != null)
			button.setIcon(WidgetFactory.loadImage(highlightImageURL), 256);
		if (title != null)
			button.setText(title, 0);
		button.setAction(actionID);
		button.setCommandHandler(handler);
		addToPrimaryPane(button);
		return button;
	}
	
	/**
	 * Image ids here are soft-key image indices, accepted from 0 upward. The title id must be
	 * above 0.
	 */
	public final StatefulButton addRangeItem(int normalImageID, int highlightImageID, int titleStringID, String actionID, CommandHandler handler)
	{		
        WidgetFactory style = Widget2.getDefaultStyle();
		StatefulButton button = style.createSelectable();

		if (normalImageID >= 0) {
            button.setIcon(style.getSoftKeyImage(normalImageID),
                           0);
        }
        if (highlightImageID >= 0) {
            button.setIcon(style.getSoftKeyImage(highlightImageID),
                           256);
        }

        if (titleStringID > 0) {
            String title = Localizer.getString(titleStringID);
            button.setText(title, 0);
		}
		button.setAction(actionID);
		button.setCommandHandler(handler);
		addToPrimaryPane(button);
		return button;
	}
    
    /**
     * A title id of zero or less gives a null title, so addTitleItem skips setTitle.
     */
    public final DialogScreen addNamedItem(String normalImageURL,
										   String highlightImageURL,
										   String maskImageURL, int titleStringID) {
		
		String title = null;
		if (titleStringID > 0) {
            title = Localizer.getString(titleStringID);
        }
		return addTitleItem(normalImageURL, highlightImageURL, maskImageURL, title);
	}

    /**
     * normalImageURL is stored as the tag and is never loaded as an image. The two loaded images
     * go to left-command state codes 0 and 256.
     */
    public final DialogScreen addTitleItem(String normalImageURL, String highlightImageURL, String maskImageURL, String title) {
		
    	WidgetFactory style = Widget2.getDefaultStyle();
		DialogScreen dialog = style.createPanel();
        if (normalImageURL != null)
            dialog.setTag(normalImageURL);
		if (highlightImageURL != null) {
		
			    dialog.setLeftCommandAt(WidgetFactory.loadImage(highlightImageURL), 0);
			
		}
		if (maskImageURL != null)
			dialog.setLeftCommandAt(WidgetFactory.loadImage(maskImageURL), 256);
		if (title != null)
		    dialog.setTitle(title);
        dialog.setAction("com.altarel.mobile.ui.browser.goto");
        addToPrimaryPane(dialog);
		return dialog;
	}
    
    /**
     * The title argument becomes the tag, and normalImageURL becomes the title. path is
     * dereferenced without a check, so a null path throws NullPointerException after the widget is
     * built but before it is added.
     */
    public final FormItem addPlaylistItem(ItemData path, String title, String imageURL, String mask, String normalImageURL)
    {
    	WidgetFactory style = Widget2.getDefaultStyle();
		FormItem item = style.createRadioButton();
		
		if (title != null) {
		
		    item.setTag(title);
		}
		
		if (imageURL != null)
			item.setIcon(WidgetFactory.loadImage(imageURL), 0);
		if (mask != null)
			item.setIcon(WidgetFactory.loadImage(mask), 256);
		if (normalImageURL != null)
		    item.setTitle(normalImageURL);
        item.setAction("com.altarel.mobile.ui.browser.goto");
        item.stateId = path.id;
		addToPrimaryPane(item);
		
		return item;
    }
    
    public final DividerItem addPlaceholder()
    {
		WidgetFactory style = Widget2.getDefaultStyle();
		DividerItem placeholder = style.createSeparator();
        addToPrimaryPane(placeholder);
    	return placeholder;
    }

	/**
	 * The hint is set only for a positive id. The search action is fixed whatever the id.
	 */
	public final SearchFieldView addSearchField(int titleStringID)
	{
		WidgetFactory style = Widget2.getDefaultStyle();
		SearchFieldView searchField = style.createImageView();
		if (titleStringID > 0)
			searchField.setHint(Localizer.getString(titleStringID));
		searchField.setAction("com.altarel.mozart.store.search");
		addToPrimaryPane(searchField);
		return searchField;
	}
	
	public final Label2 addLabel(int titleStringID)
	{
		WidgetFactory style = Widget2.getDefaultStyle();
        Label2 box = style.createLabel(0);
		if (titleStringID > 0)
			box.setHint(Localizer.getString(titleStringID));

		addToPrimaryPane(box);
		return box;
	}

	public final MaskedTextField addHeader(int titleStringID)
	{
		WidgetFactory style = Widget2.getDefaultStyle();
		MaskedTextField field = style.createTimer();
		if (titleStringID > 0)
			field.setHint(Localizer.getString(titleStringID));
		addToPrimaryPane(field);
		return field;
	}

	/**
	 * Allocates six slots, but index 0 is never created or passed to setEntry, so only entries 1
	 * to 5 are filled. A non-null styleNames must have at least six elements, because index 5 is
	 * read. secondaryIcon is stored as the slot label string, not loaded.
	 */
	public final ChoiceItem addDownloadItem(String[] styleNames, int styleIndex, long elementID, String normalIcon, String highlightIcon, String secondaryIcon, boolean showCompleteIcon)
	{
		WidgetFactory style = Widget2.getDefaultStyle();
		ChoiceItem choice = style.createProgressBar();
		Slot[] slots = new Slot[6];
		for (int i = 1; i < slots.length; i ++)
			slots[i] = new Slot();
		if (normalIcon != null)
		{
			ImageHolder image = WidgetFactory.loadImage(normalIcon);
			for (int i = 1; i < slots.length; i ++)
			{
				slots[i].icon = image;
			}
		}
		if (highlightIcon != null)
		{
			ImageHolder image = WidgetFactory.loadImage(highlightIcon);
			for (int i = 1; i < slots.length; i ++)
			{
				slots[i].selIcon = image;
			}
		}
		if (secondaryIcon != null)
		{
			for (int i = 1; i < slots.length; i ++)
			{
				slots[i].label = secondaryIcon;
			}
		}
		// Only slot 3 can get the completion overlay. Slot 5 always gets the failure overlays
		// below, whatever the flag.
		if (showCompleteIcon)
		{
			ImageHolder image = WidgetFactory.loadImage("/download_done.png");
			slots[3].overlayIcon = image;
		}
		ImageHolder image = WidgetFactory.loadImage("/Download_Failed_Unsel.png");
		slots[5].overlayIcon = image;
		image = WidgetFactory.loadImage("/Download_Failed_Sel.png");
		slots[5].overlaySelIcon = image;
		for (int i = 1; i < slots.length; i ++)
		{
			if (styleNames != null)
				slots[i].value = styleNames[i];
			choice.setEntry(i, slots[i]);
		}
        choice.setAction("com.altarel.mobile.ui.browser.goto");
		// A value of -1 in either argument leaves the choice's index or id unchanged.
		if (styleIndex != -1)
			choice.setIndex(styleIndex);
		if (elementID != -1)
			choice.setId(elementID);
		addToPrimaryPane(choice);
		
		return choice;
	}
	
	/**
	 * Plain holder filled by addDownloadItem and handed to ChoiceItem.setEntry. flag is not set
	 * anywhere in this class.
	 */
	final static class Slot
	{
		/** Element label string */
		public String label;
		/** Element value */
		public Object value;
		/** Element icon */
		public ImageHolder icon;
		public ImageHolder selIcon;
		public ImageHolder overlayIcon;
		public ImageHolder overlaySelIcon;
		public boolean flag;
	}

    /**
     * An id of zero or less still adds a label, holding an empty string.
     */
    public final TextLabel2 addTextRes(int subtitleResID)
    {
        String subtitles = "";

        if (subtitleResID > 0) {
            subtitles = Localizer.getString(subtitleResID);
        }
        return addText(subtitles);
    }

	/**
	 * Uses the theme's createTextField styling, while createResText uses
	 * createTextFieldWithMode(0).
	 */
	public final TextLabel2 addText(String text)
	{
		WidgetFactory style = Widget2.getDefaultStyle();
		TextLabel2 label = style.createTextField();
	    label.setString(text);
        addToPrimaryPane(label);
        
        return label;
	}


	/**
	 * Builds through createResText and then adds the label. createResText alone leaves placement
	 * to the caller.
	 */
	public final TextLabel2 addResText(int subtitleResID)
	{
        TextLabel2 label = createResText(subtitleResID);

        addToPrimaryPane(label);
        return label;
	}

	public final TextLabel2 createResText(int subtitleResID)
	{
		WidgetFactory style = Widget2.getDefaultStyle();
		TextLabel2 label = style.createTextFieldWithMode(0);

		String subtitles = "";

		if (subtitleResID > 0) {
            subtitles = Localizer.getString(subtitleResID);
        }

        label.setString(subtitles);

	    return label;
	}

	/**
	 * Despite its name, this adds the view to the primary pane. A null iconURL gives a view with
	 * no item.
	 */
	public final ItemView createIcon(String iconURL)
	{
		ItemView view = new ItemView(null);
		if (iconURL != null)
			view.setItem(WidgetFactory.loadImage(iconURL));
		view.setHAlign(2);
        addToPrimaryPane(view);
		return view;
	}	

	/**
	 * Lookup order is the first canonical name, then the second name form, then localized string
	 * 114. A match on the second form is renamed to the canonical name and saved before it is
	 * returned. When nothing matches, useLocalized decides between returning null and creating a
	 * playlist under the canonical name.
	 */
	public final static ItemList getPlaylist(boolean useLocalized)
	{
		MediaStore filter = (MediaStore)ObjectCache.get(2);
		ItemList playlist;
        if ((playlist = filter.findPlaylistByName("$_$_MOBILE_PLAYLIST_*_*")) != null)
        {
            return playlist;
        }
        if ((playlist = filter.findPlaylistByName("\r\n_MOBILE_PLAYLIST_\b")) != null)
        {
            playlist.name = "$_$_MOBILE_PLAYLIST_*_*";
            filter.savePlaylist(playlist);
            return playlist;
        }

        if ((playlist = filter.findPlaylistByName(Localizer.getString(114))) != null)
        {
            return playlist;
        }
		if (useLocalized == false)
			return null;
		
		playlist = filter.createPlaylist("$_$_MOBILE_PLAYLIST_*_*");
		return playlist;
	}
	
	/**
	 * Passes true, so a missing playlist is created rather than reported as null.
	 */
	public final ItemList findPlaylist()
	{
		ItemList playlist = getPlaylist(true);
		return playlist;
	}

    /**
     * Returns true when p carries any of the three names getPlaylist recognises, applying the same
     * rename-and-save for the second form. A null p gives false, and a null name throws
     * NullPointerException.
     */
    public static boolean normalizePlaylist(ItemList p)
    {
        if (p == null)
            return false;
        final String playlistName = p.name;
        if (playlistName.equals("\r\n_MOBILE_PLAYLIST_\b"))
        {
            p.name = "$_$_MOBILE_PLAYLIST_*_*";
            MediaStore filter = (MediaStore)ObjectCache.get(2);
            filter.savePlaylist(p);
            return true;
        }
        else if (playlistName.equals("$_$_MOBILE_PLAYLIST_*_*"))
        {
            return true;
        }
        else if (playlistName.equals(Localizer.getString(114)))
            return true;
        return false;
    }
}
