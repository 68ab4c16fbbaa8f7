/*
 * Supplies this theme's key padding, colors, background painters and widget constructors. Codes
 * that are not listed fall back to ThemeFactory. Several widget factories reuse
 * getBackground(-17), getColor(-17) and createOverlay(-12), so text widgets stay consistent with
 * the tables. The constructor sets a static progress frame count that affects every
 * ProgressWidget, including those made by createHandler.
 */
package unnamed;

public final class MobileTheme extends ThemeFactory
{
	public MobileTheme()
	{
		ProgressWidget.setFrameCount(6);
	}

	/**
	 * Codes -10 and -8 give 0, -1 gives 8, and 0 gives 3. Any other code is resolved by the
	 * superclass.
	 */
	public final int getKeyPadding(int code)
	{
		switch (code)
		{
			case -10:
			case -8:
				return 0;
			case -1:
				return 8;
			case 0:
				return 3;
		}
		return super.getKeyPadding(code);
	}

	/**
	 * Returns requested color
	 */
	public final int getColor(int code)
	{
		// Case labels that share a value are grouped. -1 has every bit set, the same int as
		// 0xFFFFFFFF, and code 5 returns 0.
		switch (code)
		{
			case -1005:
			case -16:
			case -9:
			case -6:
			case -3:
				return 0xFFB2B2B2;
			case -1004:
			case -15:
			case -11:
			case -1:
			case 4:
				return 0xFF333333;
			case -1002:
				return -1;
			case -1000:
			case -32:
			case -25:
			case -24:
			case -23:
			case -22:
				return -1;
			case -34:
				return 0xFFB1B1B1;
			case -21:
			case -20:
				return 0xFF333333;
			case -19:
			case -18:
				return 0xFFB2B2B2;
			case -17:
				return 0xFF333333;
			case -12:
				return 0xFF333333;
			case -5:
				return -1;
			case -4:
				return 0xFF595959;
			case 0:
				return 0xFF262626;
			case 1:
				return 0xFF6E1E0E;
			case 2:
				return 0xFF808080;
			case 3:
				return 0xFFCCCCCC;
			case 5:
				return 0;
			case 6:
				return 0xFFD9D9D9;
			case 9:
				return 0xFF333333;
		}
		return super.getColor(code);
	}

	/**
	 * Each call builds a new painter, so callers never share an instance. Codes 2, 3, 4 and -21
	 * fill with the same value getColor(1) returns, inside a border.
	 */
	public final OverlayPainter getBackground(int code)
	{
		switch (code)
		{
			case -21:
			case 2:
			case 3:
			case 4:
				return new BorderDecorator(new PatternFill(0xFF6E1E0E), 0xFF8B4B3E, 0);
			case -20:
			case -2:
			case -1:
				return new PatternFill(0xFF666666);
			case -17:
				return new PatternFill(0xFFD9D9D9);
			case -12:
				return new PatternFill(0xFFA7DAE7);
			case -11:
				return new PatternFill(0xFFC50000);
			case -10:
				return new PatternFill(0xFF97BA2E);
			case -6:
				return new BorderDecorator(new PatternFill(0xEEFFFFFF));
			case -5:
				return new BorderDecorator(new PatternFill(-1), 0xFFEDEDED, 0xFFD9D9D9);
			case -4:
				return new PatternFill(-1);
			case -3:
				return new PatternFill(-1);
			case 0:
				return new PatternFill(0xFFEDEDED);
			case 1:
				return new PatternFill(-1);
			case 5:
				return new PatternFill(0xFFEDEDED);
		}
		return super.getBackground(code);
	}

	/**
	 * updateBounds runs first so boundsWidth is valid when the divider width is set. The divider
	 * height comes from constrainSize with a zero size. The top padding adds that height plus 2,
	 * so children start below the divider.
	 */
	public final DockedPanel createListLayout()
	{
		SoftKeyMenu container = new SoftKeyMenu();
		container.updateBounds();
		DividerItem divider = createSeparator();
		divider.setPadding(new Padding(1, 0, 0, 0));
        Size ds = divider.constrainSize(new Size(0,0));
		divider.setBounds(new Rect(0, 0, container.boundsWidth, ds.height));
		divider.setConstraints(66);
		
		container.setLayoutOnResize(true);
	    container.setPadding(new Padding(2 + ds.height, 8, 2, 8));
		container.addChild(divider);
        
		return container;
	}
	
    /**
     * Creates a visual slider.
     * 
     * @return visual slider.
     */
    public final Slider createTab()
    {
        // Minus and plus images are set for state codes 0 and 1, and the colors for codes 0 and
        // 256. Cells are 8 wide with a gap of 5.
        DotIndicator indicator = new DotIndicator(new Rect(0, 0, 200, 200));
        indicator.setDecImage(WidgetFactory.loadImage("/Volume_Minus.png"),
                      0);
        indicator.setDecImage(WidgetFactory.loadImage("/Volume_Minus_Highlight.png"),
                      1);
        indicator.setIncImage(WidgetFactory.loadImage("/Volume_Plus.png"),
                      0);
        indicator.setIncImage(WidgetFactory.loadImage("/Volume_Plus_Highlight.png"),
                      1);
        indicator.setBaseColor(0x363636, 0);
        indicator.setAccentColor(0xFFB1B1B1, 0);
        indicator.setBaseColor(-1, 256);
        indicator.setAccentColor(0xFFB1B1B1, 256);
        
        indicator.cellSize = 8;
        indicator.gap = 5;
        return indicator;
    }

	/**
	 * Creates advanced notification view.
	 * 
	 * @return notification view.
	 */
	public final Slider2 createNotification(int attribute)
	{
		// The attribute argument is ignored. Every call returns the same padded panel.
		ItemBackground panel = new ItemBackground(null);
        
        panel.setPadding(new Padding(0, 2, 0, 2));
        
		return panel;
	}
	
	/**
	 * Creates text item.
	 * 
	 * @return text item.
	 */
	public final TextLabel2 createTextField()
	{
		// Painter and text color both come from code -17, and the padding from createOverlay(-12).
		TextLabel2 label = new TextLabel2(null);
		label.setFont( getFont( -7));
		label.setPainter(getBackground(-17));
		label.setHasPainter(true);
		label.setColor(getColor(-17));
		label.setAlign(0);
        label.setPadding(createOverlay(-12));
		return label;
	}

	/**
	 * The same primary and secondary colors are applied for each of the three state codes 0, 256
	 * and 512.
	 */
	public final TextPairItem createSlider()
	{
		TextPairItem item = new TextPairItem(null);
		item.setPrimaryFont(getFont(-7));
		item.setSecondaryFont(getFont(-2));
		item.setPainter(getBackground(-17));
		item.setHasPainter(true);
		
		item.updatePrimaryIcon(getColor(-17), 0);
		item.updateSecondaryIcon(getColor(-1), 0);
		item.updatePrimaryIcon(getColor(-17), 256);
		item.updateSecondaryIcon(getColor(-1), 256);
		item.updatePrimaryIcon(getColor(-17), 512);
		item.updateSecondaryIcon(getColor(-1), 512);
        item.setPadding(createOverlay(-12));
		return item;
	}

	/**
	 * Wraps a single layout item in a SeparatedList through onAttach. attr becomes the title
	 * alignment and active sets enabled.
	 */
	public final ListGroup createTextItem(String title, int attr, boolean active)
	{
		ListGroup group = new SeparatedList();
        MenuBarLayout item = new MenuBarLayout(null);
        item.setTitle(title);
        item.setTitleAlignment(attr);
        item.enabled = active;
        item.setPadding(new Padding(0, 3, 0, 2));
        group.onAttach(item);
		return group;
	}

	/**
	 * Animation starts as soon as the widget is built, using the frame count set in the
	 * constructor.
	 */
	public final ProgressWidget createHandler(Rect r)
	{
        ProgressWidget progress = new ProgressWidget(r);
        progress.setStyle(3);
        progress.emptyImage = WidgetFactory.loadImage("/downloading_back.png");
        progress.fillImage = WidgetFactory.loadImage("/downloading_fill.png");
        progress.setPadding(new Padding(2, 2, 2, 2));
        progress.startAnimation();
		return progress;
	}

    /**
     * Ids 0 to 5 map to a start color and a highlight flag, and any other id returns null. For
     * example, id 3 calls createGradient(width, height, 0xFF666666, true), and id 4 uses
     * 0xFFFFFFFF with false.
     */
    public final ImageHolder getDefaultImage(int imageID, int width, int height)
    {
        boolean highlighted = false;
        int begin = 0;
        switch (imageID)
        {
            case 0:
            case 2:
                highlighted = false;
                begin = 0xFF666666;
                break;

            case 1:
            case 3:
                highlighted = true;
                begin = 0xFF666666;
                break;
            case 4:
                highlighted = false;
                begin = 0xFFFFFFFF;
                break;
            case 5:
                highlighted = true;
                begin = 0xFFFFFFFF;
                break;
            
            default:
                return null;
        }
        return createGradient(width, height, begin, highlighted);
    }

	public final MaskedTextField createTimer()
	{
		MaskedTextField item = new MaskedTextField(null);
		item.setPainter(new PatternFill(0xFFCCCCCC));
		item.setHasPainter(true);
		return item;
	}

	/**
	 * Creates label item.
	 * 
	 * @return text item.
	 */
	public final Label2 createLabel(int style)
	{
		// Keeps the superclass construction and only replaces the painter.
		Label2 label = super.createLabel(style);
		label.setPainter(new PatternFill(0xFFCCCCCC));
		label.setHasPainter(true);
		return label;
	}	

	public final SearchFieldView createImageView()
	{
		// The search image is set for state code 0 only.
		SearchFieldView box = new SearchFieldView(null);
		box.setSlotImage(WidgetFactory.loadImage("/default/Search_Unsel.png"), 0);
		box.setPainter(new PatternFill(0xFFCCCCCC));
		box.setHasPainter(true);
		return box;
	}
}
