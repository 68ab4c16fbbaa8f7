/*
 * Default source of UI styling and widgets. Ids map to paddings, fonts, colours, backgrounds,
 * labels and key timings through switch tables, and each create method returns one widget with
 * default settings. getKeyStyle is the only method that keeps state: it builds each of five colour
 * tables from getColor on first use and reuses it afterwards. The other methods are non-final, so
 * a subclass can override individual values or widgets.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public class WidgetFactory
{
    /**
     * Caches for getKeyStyle, one per group of key types; each stays null until first requested.
     */
    private IntTable softKeyStyleA;
    private IntTable softKeyStyleB;
    private IntTable softKeyStyleC;
    private IntTable softKeyStyleD;
    private IntTable softKeyStyleE;

    /**
     * Id -2 pads by 25 and id -1 by 8; every other id gets 0.
     */
    public int getKeyPadding(int id) {
        switch (id) {
            case -2:
                return 25;
            case -1:
                return 8;
        }
        return 0;
    }

    /**
     * The id is ignored; every overlay gets Padding(2).
     */
    public Padding createOverlay(int id) {
        return new Padding(2);
    }

    /**
     * The id is ignored; every id gets the platform default font.
     */
    public Font getFont(int id) {
        return Font.getDefaultFont();
    }

    /**
     * Several ids share each value, and -21 and every unlisted id return 0. For example,
     * getKeyStyle type -11 reads ids -4, -5 and -6 and gets 0xff000000, 0xffffffff and 0xffbbbbbb.
     */
    public int getColor(int id) {
        switch (id) {
            case -1005:
            case -1004:
            case -25:
            case -24:
            case -23:
            case -22:
                return 0xffffffff;
            case -36:
            case -29:
            case -16:
            case -15:
            case -4:
            case -1:
                return 0xff000000;

            case -31:
            case -6:
            case -3:
                return 0xffbbbbbb;
            case -30:
            case -13:
            case -10:
            case -5:
            case -2:
                return 0xffffffff;

            case -21:
                return 0x00000000;
            case -20:
                return 0xffbbbbbb;
            case -19:
                return 0xffffffff;
            case -18:
                return 0xff000000;
            case -14:
                return 0xffbebebe;
            case -12:
                return 0xffff0000;

        }
        return 0x00000000;
    }

    /**
     * Only ids -21, -15, -5, -4, -3, -2 and -1 get a PatternFill; every other id returns null.
     */
    public OverlayPainter getBackground(int id) {
        switch (id) {
            case -21:
            case -15:
            case -5:
            case -4:
            case -3:
                return new PatternFill(0xffffffff);
            case -2:
            case -1:
                return new PatternFill(0xff000000);
        }
        return null;
    }

    public ImageHolder getSoftKeyImage(int id) {
        return null;
    }

    /**
     * A null resource name gets FontCache's default entry instead of a named lookup.
     */
    public static ImageHolder loadImage(String res) {
        if (res == null) {
            return FontCache.getDefaultFont();
        }
        return FontCache.getFont(res);
    }

    /**
     * Labels exist only for ids -5 to -1; any other id returns null.
     */
    public String getKeyLabel(int id) {
        switch (id) {
            case -5:
                return "Enter";
            case -3:
                return "Cancel";
            case -4:
                return "Search";
            case -1:
                return "Options";
            case -2:
                return "Select";
        }
        return null;
    }

    /**
     * Key -5 gets a much longer interval than the rest: 1000 against 70.
     */
    public long getKeyRepeatInterval(int keyCode) {
        switch (keyCode) {
            case -5:
                return 1000;
        }
        return 70;
    }

    /**
     * Each table is built on the first request for any type in its group and then shared by every
     * type in that group; types -3 and -7, for instance, get the same table built from colours -1,
     * -2 and -3. Each table receives three colours through setInt, paired with 0, 256 and 512.
     * Types outside -11 to -1 return null.
     */
    public final IntTable getKeyStyle(int type) {
        switch (type) {
            case -11:
                if (softKeyStyleE == null) {
                    IntTable table = new IntTable(1);
                    table.setInt(getColor(-4), 0);
                    table.setInt(getColor(-5), 256);
                    table.setInt(getColor(-6), 512);
                    softKeyStyleE = table;
                }
                return softKeyStyleE;
            case -10:
                if (softKeyStyleD == null) {
                    IntTable table = new IntTable(1);
                    table.setInt(getColor(-7), 0);
                    table.setInt(getColor(-8), 256);
                    table.setInt(getColor(-9), 512);
                    softKeyStyleD = table;
                }
                return softKeyStyleD;
            case -9:
                if (softKeyStyleC == null) {
                    IntTable table = new IntTable(1);
                    table.setInt(getColor(-29), 0);
                    table.setInt(getColor(-30), 256);
                    table.setInt(getColor(-31), 512);
                    softKeyStyleC = table;
                }
                return softKeyStyleC;
            case -8:
            case -6:
            case -4:
            case -2:
                // Colours -1000, -1002 and -1003 are not listed in getColor, so this class fills
                // this table with zeros.
                if (softKeyStyleB == null) {
                    IntTable table = new IntTable(1);
                    table.setInt(getColor(-1000), 0);
                    table.setInt(getColor(-1002), 256);
                    table.setInt(getColor(-1003), 512);
                    softKeyStyleB = table;
                }
                return softKeyStyleB;
            case -7:
            case -5:
            case -3:
            case -1:
                if (softKeyStyleA == null) {
                    IntTable table = new IntTable(1);
                    table.setInt(getColor(-1), 0);
                    table.setInt(getColor(-2), 256);
                    table.setInt(getColor(-3), 512);
                    softKeyStyleA = table;
                }
                return softKeyStyleA;

        }
        return null;
    }

    public static int getDisplayType() {
        return 2;
    }

    public ItemFilter createDisplayHandler(Displayable item) {
        return ItemFilter.createDefault();
    }

    public DockedPanel createListLayout() {
        SoftKeyMenu menuCmds = new SoftKeyMenu();
        menuCmds.updateBounds();
        return menuCmds;
    }

    /**
     * The command bar, menu bar and title bar are the same ArrowButton, built with null and 2.
     */
    public ArrowButton createCommandBar() {
        ArrowButton label = new ArrowButton(null, 2);
        return label;
    }

    public ArrowButton createMenuBar() {
        ArrowButton label = new ArrowButton(null, 2);
        return label;
    }

    public ArrowButton createTitleBar() {
        ArrowButton label = new ArrowButton(null, 2);
        return label;
    }

    /**
     * This creator and the ones after it build their widget with a null argument and return it
     * without further setup.
     */
    public StatefulButton createSelectable() {
        StatefulButton item = new StatefulButton(null);
        return item;
    }

    public DialogScreen createPanel() {
        DialogScreen dialog = new DialogScreen(null);
        return dialog;
    }

    public ActionBar createSpacer() {
        ActionBar bar = new ActionBar(null);
        return bar;
    }

    public TextLabel2 createTextField() {
        TextLabel2 label = new TextLabel2(null);
        return label;
    }

    public TextPairItem createSlider() {
        TextPairItem titlePanel = new TextPairItem(null);
        return titlePanel;
    }

    /**
     * The mode is ignored, so the result is the same as createTextField.
     */
    public TextLabel2 createTextFieldWithMode(int mode) {
        TextLabel2 label = new TextLabel2(null);
        return label;
    }

    public Label2 createLabel(int iconMask) {
        Label2 input = new Label2(null);
        return input;
    }

    public SearchFieldView createImageView() {
        SearchFieldView view = new SearchFieldView(null);
        return view;
    }

    public MaskedTextField createTimer() {
        MaskedTextField field = new MaskedTextField(null);
        return field;
    }

    public ChoiceItem createProgressBar() {
        ChoiceItem item = new ChoiceItem(null);
        return item;
    }

    public PageNav createIconButton() {
        PageNav pageNav = new PageNav(null);
        return pageNav;
    }

    public DividerItem createSeparator() {
        DividerItem countByLabelRenderer = new DividerItem(null);
        return countByLabelRenderer;
    }

    /**
     * The style is ignored.
     */
    public Slider2 createNotification(int style) {
        Slider2 titleRowRenderer = new Slider2(null);
        return titleRowRenderer;
    }

    public ItemCarousel createBorderPanel() {
        ItemCarousel carousel = new ItemCarousel(null);
        return carousel;
    }

    public TitledItemPanel createScrollPanel() {
        TitledItemPanel panel = new TitledItemPanel(null);
        return panel;
    }

    public SelectionBar createSpinner() {
        SelectionBar bar = new SelectionBar(null);
        return bar;
    }

    public Slider createTab() {
        Slider slider = new Slider(null);
        return slider;
    }

    public CacheSizeItem createMenu() {
        CacheSizeItem char4TabView = new CacheSizeItem(null);
        return char4TabView;
    }

    public SlidingPanel createCheckBox() {
        SlidingPanel panel = new SlidingPanel(null);
        return panel;
    }

    public FormItem createRadioButton() {
        FormItem item = new FormItem(null);
        return item;
    }

    public ScreenWidget createFrame() {
        ScreenWidget viewFactory = new ScreenWidget(1, 0);
        return viewFactory;
    }

    /**
     * Highlight panel, dialog and toast each get padding, a PatternFill painter of 0xff000000 and
     * the has-painter flag; only the padding differs, 14 here against 4 for the other two.
     */
    public MenuPanel createHighlightPanel() {
        MenuPanel panel = new MenuPanel();
        panel.setPadding(new Padding(14));
        panel.setPainter(new PatternFill(0xff000000));
        panel.setHasPainter(true);
        return panel;
    }

    public Dialog createDialog() {
        Dialog alert = new Dialog();
        alert.setPadding(new Padding(4));
        alert.setPainter(new PatternFill(0xff000000));
        alert.setHasPainter(true);
        return alert;
    }

    /**
     * The progress screen of the older browser canvas (ScreenManager).
     */
    public ProgressIndicator createDu(String text, int fontSize, int textMode, boolean bold, boolean withDetail) {
        return new ProgressIndicator(text, fontSize, textMode, bold, withDetail);
    }

    public MainScreen2 createToast() {
        MainScreen2 screen = new MainScreen2();
        screen.setPadding(new Padding(4));
        screen.setPainter(new PatternFill(0xff000000));
        screen.setHasPainter(true);
        return screen;
    }

    public OptionMenu createGauge() {
        OptionMenu menu = new OptionMenu();
        return menu;
    }

    public MainScreen createAnimation() {
        MainScreen screen = new MainScreen();
        return screen;
    }

    /**
     * Cursor and caret each get their own new FilterContainer.
     */
    public FilterContainer createCursor() {
        FilterContainer container = new FilterContainer();
        return container;
    }

    public FilterContainer createCaret() {
        FilterContainer container = new FilterContainer();
        return container;
    }

    /**
     * Wraps a TextLabel2 holding the text and the alignment flags in a SeparatedList.
     */
    public ListGroup createTextItem(String text, int flags, boolean lightGroup) {
        ListGroup wrapper = new SeparatedList();
        TextLabel2 pan = new TextLabel2(null);
        pan.setString(text);
        pan.setAlign(flags);
        wrapper.onAttach(pan);
        return wrapper;
    }

    public ProgressWidget createHandler(Rect mainModel) {
        ProgressWidget progressBar = new ProgressWidget(mainModel);
        progressBar.setStyle(0);
        return progressBar;
    }

    /**
     * Reads menu.text from AppConfig with default 92. Setting 1 gives 85 and setting 2 gives 84;
     * any other value, the default included, gives 92.
     */
    public static final int getMenuTextOffset() {
        AppConfig config = AppConfig.getInstance();
        int type;
        switch (type = config.getInt("menu.text", 92)) {
            case 1:
                return 85;
            case 2:
                return 84;
            default:
                return 92;
        }
    }

    /**
     * The size and flags are ignored; every request returns the shared ImageHolder.fallback.
     */
    public ImageHolder getDefaultImage(int width, int height, int fl) {
        return ImageHolder.fallback;
    }
}
