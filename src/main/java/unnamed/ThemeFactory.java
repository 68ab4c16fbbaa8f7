/*
 * Turns integer variant codes into the concrete look of a widget set: paddings, FontManager fonts,
 * ARGB colours, background painters, image resource paths, localized key labels and repeat
 * intervals, plus builders that return preconfigured widgets. The builders read their fonts,
 * colours and painters back through getFont, getColor and getBackground with fixed codes, so
 * editing one table entry changes every widget built from that code. Most lookups answer an
 * unknown code with null or 0 instead of failing. The only state is the constant padding table;
 * paddings, painters and widgets are created anew on each call, and images go through loadImage.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public class ThemeFactory extends WidgetFactory {

   // Pairs of (key, padding) looked up by getKeyPadding.
   private static final int[] KEYPAD_INSET_TABLE = new int[] {
            -7, 3,
            -6, 8,
            -2, 26,
            -1, 7,
            0, 7,
            1, 34
   };

   /**
    * Scans KEYPAD_INSET_TABLE two entries at a time, comparing only even indices as keys and
    * returning the following odd entry; for keycode -2 the match is at index 4, so 26 is returned.
    * The first matching pair wins, and a keycode not in the table yields 0 rather than an error.
    */
   public int getKeyPadding(int keycode) {
      for (int i = 0; i < KEYPAD_INSET_TABLE.length; i += 2) {
         if (KEYPAD_INSET_TABLE[i] == keycode) {
            return KEYPAD_INSET_TABLE[i + 1];
         }
      }
      return 0;
   }

   // Per-variant padding lookup
   public final Padding createOverlay(int variant) {
      // A new Padding is built on every call, so a caller that changes the returned object does
      // not affect later lookups. Variants without a case, such as -18, -19, -21 or any
      // non-negative value, leave padding null, and callers must cope with that.
      Padding padding = null;
      switch (variant) {
         case -22:
            // fall through
         case -14:
            padding = new Padding(4);
            break;

         case -20:
            padding = new Padding(0, 3, 0, 7);
            break;

         case -17:
            // fall through
         case -16:
            // fall through
         case -13:
            // fall through
         case -12:
            // fall through
         case -11:
            // fall through
         case -10:
            // fall through
         case -9:
            // fall through
         case -7:
            // fall through
         case -6:
            // fall through
         case -5:
            // fall through
         case -4:
            // fall through
         case -3:
            // fall through
         case -2:
            padding = new Padding(2);
            break;

         case -15:
            padding = new Padding(0);
            break;

         case -8:
            padding = new Padding(4, 9, 4, 9);
            break;

         case -1:
            padding = new Padding(16, 16, 4, 16);
            break;
      }
      return padding;
   }

   /**
    * Different cases can resolve to the same request, e.g. -1, -7 and -3 all ask for getFont(1,
    * true) in separate branches, so changing one case leaves the others untouched. Unlisted
    * variants such as -16, -17 or 0 return null.
    */
   public final Font getFont(int variant) {
      Font font = null;
      switch (variant) {
         case -15:
            // fall through
         case -1:
            font = FontManager.getInstance()
                  .getFont(1, true);
            break;

         case -14:
            // fall through
         case -8:
            font = FontManager.getInstance()
                  .getFont(0, false);
            break;

         case -13:
            // fall through
         case -2:
            font = FontManager.getInstance()
                  .getFont(1, false);
            break;

         case -12:
            // fall through
         case -10:
            font = FontManager.getInstance()
                  .getFont(1, false);
            break;

         case -11:
            // fall through
         case -9:
            font = FontManager.getInstance()
                  .getFont(1, true);
            break;

         case -7:
            font = FontManager.getInstance()
                  .getFont(1, true);
            break;

         case -6:
            font = FontManager.getInstance()
                  .getFont(1, false);
            break;

         case -5:
            font = FontManager.getInstance()
                  .getFont(2, true);
            break;

         case -4:
            // fall through
         case -3:
            font = FontManager.getInstance()
                  .getFont(1, true);
            break;
      }
      return font;
   }

   /**
    * Colours are 32-bit ARGB ints with the top byte as alpha, so 0xFFBBBBBB is opaque grey. A
    * variant with no case keeps the initial 0, which is also what -21 returns explicitly, so a
    * caller cannot tell an unknown variant from -21 by the result. Separate cases can share a
    * value, e.g. 7 and 8 both give 0xFFE0E1E2.
    */
   public int getColor(int variant) {
      int color = 0;
      switch (variant) {
         case -1005:
            // fall through
         case -16:
            // fall through
         case -9:
            // fall through
         case -6:
            // fall through
         case -3:
            color = 0xFFBBBBBB;
            break;

         case -1004:
            // fall through
         case -15:
            // fall through
         case -1:
            color = 0xFF000000;
            break;

         case -1003:
            color = 0xFFBEBEBE;
            break;

         case -1002:
            // fall through
         case -36:
            // fall through
         case -13:
            // fall through
         case -8:
            // fall through
         case -5:
            // fall through
         case -2:
            color = 0xFFFFFFFF;
            break;

         case -1000:
            color = 0xFFFFFFFF;
            break;

         case -34:
            color = 0xFF000000;
            break;

         case -32:
            color = 0xFFFFFFFF;
            break;

         case -28:
            // fall through
         case -27:
            color = 0xFF000000;
            break;

         case -26:
            color = 0xFF666666;
            break;

         case -25:
            // fall through
         case -24:
            // fall through
         case -23:
            // fall through
         case -22:
            color = 0xFFFFFFFF;
            break;

         case -21:
            color = 0;
            break;

         case -20:
            color = 0xFFBBBBBB;
            break;

         case -19:
            color = 0xFFFFFFFF;
            break;

         case -18:
            color = 0xFF000000;
            break;

         case -17:
            color = 0xFF960000;
            break;

         case -14:
            color = 0xFFBEBEBE;
            break;

         case -12:
            // fall through
         case -11:
            color = 0xFFFF0000;
            break;

         case -10:
            color = 0xFFFFFFFF;
            break;

         case -7:
            color = 0xFF333333;
            break;

         case -4:
            color = 0xFF666666;
            break;

         case 0:
            color = 0xFF262626;
            break;

         case 1:
            color = 0xFFFF0000;
            break;

         case 2:
            color = 0xFFC4C4C4;
            break;

         case 3:
            color = 0xFF949494;
            break;

         case 4:
            color = 0xFFFFFFFF;
            break;

         case 7:
            color = 0xFFE0E1E2;
            break;

         case 8:
            color = 0xFFE0E1E2;
            break;
      }
      return color;
   }

   // Per-background painter map
   public OverlayPainter getBackground(int variant) {
      // Each call constructs a new painter, so widgets never share one instance through this
      // method. PatternFill receives an ARGB colour whose alpha byte may be below 0xFF, e.g.
      // 0x99FFFFFF for -16 and 0xEEDDDDDD for -6. Variant 0 loads three images on every call.
      // Unlisted variants return null; createFrame, createHighlightPanel, createDialog and
      // createToast rely on -3, 2, 4 and 3 being present here.
      OverlayPainter painter = null;
      switch (variant) {
         case -21:
            // fall through
         case -5:
            painter = new PatternFill(0xFFFFFFFF);
            break;

         case -20:
            // fall through
         case -2:
            // fall through
         case -1:
            painter = new ButtonFrameRenderer();
            break;

         case -16:
            painter = new PatternFill(0x99FFFFFF);
            break;

         case -12:
            painter = new PatternFill(0xFFFFFC00);
            break;

         case -11:
            painter = new PatternFill(0xFF666666);
            break;

         case -10:
            painter = new PatternFill(0xFF00BD00);
            break;

         case -9:
            painter = new PatternFill(0xFFFFFFFF);
            break;

         case -8:
            painter = new PatternFill(0xFFFF0000);
            break;

         case -6:
            painter = new PatternFill(0xEEDDDDDD);
            break;

         case -4:
            painter = new PatternFill(0xFFFFFFFF);
            break;

         case -3:
            painter = new EdgeShade(7);
            break;

         case 0:
            painter = new ThreeItemLayout(loadImage("/playerLeft.png"),
                  loadImage("/playerMiddle.png"),
                  loadImage("/playerRight.png"), 0, 16);
            break;

         case 1:
            painter = new PatternFill(0xFFFFFFFF);
            break;

         case 2:
            painter = new BorderRenderer();
            break;

         case 3:
            // fall through
         case 4:
            painter = new FrameRenderer();
            break;
      }
      return painter;
   }

   // Keyed image lookup
   public final ImageHolder getSoftKeyImage(int key) {
      // getImagePath returns null for keys it does not know, and that null is passed straight on
      // to loadImage, so the outcome for such keys depends on loadImage.
      String path = getImagePath(key);
      return loadImage(path);
   }

   /**
    * Returns an absolute resource path for fixed keys from -1 down to -47; some keys share a file,
    * e.g. -16 and -17 both give "/About_Sel.png" and -44 and -45 both give "/download_done.png".
    * Keys from -48 to -999 and any key of 0 or above match neither the switch nor the later range
    * check and return null.
    */
   private static String getImagePath(int key) {
      switch (key) {
         case -1:
            return "/Missing.png";
         case -2:
            return "/Missing_Small.png";
         case -3:
            return "/pending.png";
         case -12:
            return "/play_sml.png";
         case -13:
            return "/play_sml_highlight.png";
         case -14:
            return "/play_sml_pressed.png";
         case -4:
            return "/default/Search_Inline_123_Sel.png";
         case -5:
            return "/default/Search_Inline_123_Unsel.png";
         case -6:
            return "/default/Search_Inline_abc_small_Sel.png";
         case -7:
            return "/default/Search_Inline_abc_small_Unsel.png";
         case -8:
            return "/default/Search_Inline_ABC_Sel.png";
         case -9:
            return "/default/Search_Inline_ABC_Unsel.png";
         case -10:
            return "/default/Search_Inline_Word_Sel.png";
         case -11:
            return "/default/Search_Inline_Word_Unsel.png";
         case -15:
            return "/About_Unsel.png";
         case -16:
            // fall through
         case -17:
            return "/About_Sel.png";
         case -18:
            return "/play_sml30sec.png";
         case -19:
            return "/play_sml30sec_highlight.png";
         case -20:
            return "/play_sml30sec_pressed.png";
         case -21:
            return "/pause_sml.png";
         case -22:
            return "/pause_sml_highlight.png";
         case -23:
            return "/pause_sml_pressed.png";
         case -24:
            return "/Left_Arrow.png";
         case -25:
            return "/Left_Arrow_pressed.png";
         case -26:
            return "/Left_Arrow_Inv.png";
         case -27:
            return "/seek_rev_sml.png";
         case -28:
            return "/seek_rev_sml_highlight.png";
         case -29:
            return "/seek_rev_sml_pressed.png";
         case -30:
            return "/Right_Arrow.png";
         case -31:
            return "/Right_Arrow_pressed.png";
         case -32:
            return "/Right_Arrow_Inv.png";
         case -33:
            return "/seek_fwd_sml.png";
         case -34:
            return "/seek_fwd_sml_highlight.png";
         case -35:
            return "/seek_fwd_sml_pressed.png";
         case -36:
            return "/prev_sml.png";
         case -37:
            return "/prev_sml_highlight.png";
         case -38:
            return "/prev_sml_pressed.png";
         case -39:
            return "/next_sml.png";
         case -40:
            return "/next_sml_highlight.png";
         case -41:
            return "/next_sml_pressed.png";
         case -44:
            return "/download_done.png";
         case -45:
            return "/download_done.png";
         case -42:
            return "/Now_Playing_Sel.png";
         case -43:
            return "/Now_Playing_Unsel.png";
         case -46:
            return "/Download_Failed_Unsel.png";
         case -47:
            return "/Download_Failed_Sel.png";
      }
      // Keys from -1000 downwards map to the numbered progress frames
      if (key <= -1000) {
         // The index counts up from 1 as the key goes down: -1000 gives -999 - (-1000) = 1, so
         // "/progress1.png", and -1005 gives "/progress6.png". There is no lower bound, so any key
         // at or below -1000 builds a name whether or not such a file exists.
         int index = (-999 - key);
         return "/progress" + String.valueOf(index) + ".png";
      }
      return null;
   }

   /**
    * Only keys -1 to -5 produce a label; every other key returns null before Localizer is called.
    * Key -1 takes its string id from getMenuTextOffset at call time instead of a fixed number, and
    * the other four pass fixed ids to Localizer.getString.
    */
   public final String getKeyLabel(int key) {
      int id;
      switch (key) {
         case -1:
            id = getMenuTextOffset();
            break;
         case -2:
            id = 91;
            break;
         case -3:
            id = 88;
            break;
         case -4:
            id = 82;
            break;
         case -5:
            id = 255;
            break;
         default:
            return null;
      }
      return Localizer.getString(id);
   }

   /**
    * Only keys -5 and -4 have an interval, 1500 and 180 respectively; every other key yields 0.
    */
   public final long getKeyRepeatInterval(int key) {
      switch (key) {
         case -5:
            return 1500;
         case -4:
            return 180;
      }
      return 0;
   }

   // Uses the displayable-specific filter when the "sk.blackberry" setting is on
   public final ItemFilter createDisplayHandler(Displayable displayable) {
      // The setting is read from AppConfig on each call with false as default, so a missing entry
      // selects ItemFilter.createDefault() and the displayable is not used at all in that case.
      boolean isBlackBerry = AppConfig.getInstance()
            .getBoolean("sk.blackberry", false);
      if (isBlackBerry) {
         return ItemFilter.forDisplayable(displayable);
      }
      return ItemFilter.createDefault();
   }

   public DockedPanel createListLayout() {
      SoftKeyMenu options = new SoftKeyMenu();
      // updateBounds runs before options.boundsWidth is read at the separator's setBounds, so the
      // separator width comes from the menu's bounds after that update.
      options.updateBounds();

      Size size;

      DividerItem separator = createSeparator();
      Padding padding = new Padding(1, 0, 0, 0);
      separator.setPadding(padding);

      // constrainSize is asked about a zero size and its returned height is used twice: as the
      // separator's height at the top of the menu and inside the menu's top padding. With a
      // reported height of 3, the separator spans (0, 0, boundsWidth, 3) and the top padding is 2
      // + 3 = 5, so the padding grows with the separator height.
      size = new Size(0, 0);
      size = separator.constrainSize(size);
      separator.setBounds(new Rect(0, 0, options.boundsWidth, size.height));
      separator.setConstraints(66);
      options.setLayoutOnResize(true);
      options.setPadding(new Padding(2 + size.height, 8, 2, 8));
      options.addChild(separator);
      return options;
   }

   /**
    * Builds an ArrowButton with no label and the argument 2 and nothing else; createMenuBar below
    * builds an identical one.
    */
   public final ArrowButton createCommandBar() {
      ArrowButton ab = new ArrowButton(null, 2);

      return ab;
   }

   public final ArrowButton createMenuBar() {
      ArrowButton ab = new ArrowButton(null, 2);

      return ab;
   }

   /**
    * Registers four icons keyed by state flags: states 1 and 257 receive the Checked images, 0 and
    * 1 the Unsel variants, 256 and 257 the plain ones, so the flag values 1 and 256 combine into
    * 257. createSelectable follows the same scheme with radio images.
    */
   public final ArrowButton createTitleBar() {
      ArrowButton cb = new ArrowButton(null, 2);

      ImageHolder icon;
      icon = loadImage("/Checkbox_Unchecked_Unsel.png");
      cb.setIcon(icon, 0);
      icon = loadImage("/Checkbox_Unchecked.png");
      cb.setIcon(icon, 256);
      icon = loadImage("/Checkbox_Checked_Unsel.png");
      cb.setIcon(icon, 1);
      icon = loadImage("/Checkbox_Checked.png");
      cb.setIcon(icon, 257);
      return cb;
   }

   public final StatefulButton createSelectable() {
      StatefulButton rl = new StatefulButton(null);

      ImageHolder icon;
      icon = loadImage("/Radiobox_Unchecked_Unsel.png");
      rl.setIcon(icon, 0);
      icon = loadImage("/Radiobox_Unchecked.png");
      rl.setIcon(icon, 256);
      icon = loadImage("/Radiobox_Checked_Unsel.png");
      rl.setIcon(icon, 1);
      icon = loadImage("/Radiobox_Checked.png");
      rl.setIcon(icon, 257);
      return rl;
   }

   public final DialogScreen createPanel() {
      // Title and bottom fonts come from getFont(-1) and getFont(-2), which resolve to FontManager
      // getFont(1, true) and getFont(1, false); changing those variants in getFont changes this
      // dialog too, as well as createIconButton and createCheckBox.
      DialogScreen dialog = new DialogScreen(null);

      Font font;
      font = getFont(-1);
      dialog.setTitleFont(font);
      font = getFont(-2);
      dialog.setBottomFont(font);

      return dialog;
   }

   public final ActionBar createSpacer() {
      // Uses getFont(-6), i.e. getFont(1, false), and calls onStateChanged(0) after setting the
      // font and before the images are attached. The sub item has images for states 0 and 256,
      // while the left and right items get states 0, 1 and 257 with no 256 entry.
      ActionBar ch = new ActionBar(null);

      Font font;
      font = getFont(-6);
      ch.setFont(font);
      ch.onStateChanged(0);

      ImageHolder icon;

      icon = loadImage("/Show_More_Unsel.png");
      ch.setSubItem(icon, 0);
      icon = loadImage("/Show_More_Sel.png");
      ch.setSubItem(icon, 256);
      icon = loadImage("/Left_Arrow.png");
      ch.setLeftItem(icon, 0);
      icon = loadImage("/Left_Arrow_Inv.png");
      ch.setLeftItem(icon, 1);
      icon = loadImage("/Left_Arrow_pressed.png");
      ch.setLeftItem(icon, 257);
      icon = loadImage("/Right_Arrow.png");
      ch.setRightItem(icon, 0);
      icon = loadImage("/Right_Arrow_Inv.png");
      ch.setRightItem(icon, 1);
      icon = loadImage("/Right_Arrow_pressed.png");
      ch.setRightItem(icon, 257);

      return ch;
   }

   public TextLabel2 createTextField() {
      // Font from variant -7 resolves to getFont(1, true) and the colour from variant -17 is
      // opaque 0xFF960000; the label is set to wrap mode 0 and two lines.
      TextLabel2 label = new TextLabel2(null);

      Font font;
      font = getFont(-7);
      label.setFont(font);
      label.setWrapMode(0);
      label.setLineCount(2);

      label.setColor(getColor(-17));

      return label;
   }

   public final TextLabel2 createTextFieldWithMode(int mode) {
      // Mode 1 selects getColor(-32), opaque white 0xFFFFFFFF; any other mode, including 0 and
      // negative values, selects getColor(-1), opaque black.
      TextLabel2 label = new TextLabel2(null);

      Font font;
      font = getFont(-6);
      label.setFont(font);
      label.setWrapMode(0);

      if (mode == 1) {
         label.setColor(getColor(-32));
      } else {
         label.setColor(getColor(-1));
      }
      return label;
   }

   public Label2 createLabel(int style) {
      Label2 sl = new Label2(null);

      return sl;
   }

   public SearchFieldView createImageView() {
      // The returned object is a FilledRectRenderer even though the declared type is
      // SearchFieldView. State 0 always gets the unselected search image, while the state-256
      // image is only set when FontCache.isDefaultFont reports false for the loaded image;
      // otherwise that slot is left as the renderer set it up.
      FilledRectRenderer tp = new FilledRectRenderer(null);
      ImageHolder icon;

      icon = loadImage("/default/Search_Unsel.png");
      tp.setSlotImage(icon, 0);
      icon = loadImage("/default/Search_Sel.png");
      if (!FontCache.isDefaultFont(icon)) {
         tp.setSlotImage(icon, 256);
      }
      return tp;
   }

   public MaskedTextField createTimer() {
      MaskedTextField st = new MaskedTextField(null);

      return st;
   }

   public final ChoiceItem createProgressBar() {
      ChoiceItem tv = new ChoiceItem(null);
      return tv;
   }

   public final PageNav createIconButton() {
      // Title font from -1, item and page fonts from -2; arrow images are set for states 0, 1 and
      // 257 on each side, the same six files createSpacer and createCheckBox use, and spacing is
      // 8.
      PageNav pv = new PageNav(null);

      Font font;
      font = getFont(-1);
      pv.setTitleFont(font);
      font = getFont(-2);
      pv.setItemFont(font);
      pv.setPageFont(getFont(-2));

      ImageHolder icon;
      icon = loadImage("/Left_Arrow.png");
      pv.setLeftArrowImage(icon, 0);
      icon = loadImage("/Left_Arrow_Inv.png");
      pv.setLeftArrowImage(icon, 1);
      icon = loadImage("/Left_Arrow_pressed.png");
      pv.setLeftArrowImage(icon, 257);
      icon = loadImage("/Right_Arrow.png");
      pv.setRightArrowImage(icon, 0);
      icon = loadImage("/Right_Arrow_Inv.png");
      pv.setRightArrowImage(icon, 1);
      icon = loadImage("/Right_Arrow_pressed.png");
      pv.setRightArrowImage(icon, 257);

      pv.setSpacing(8);

      return pv;
   }

   public final DividerItem createSeparator() {
      // The DividerItem handed out is always a GradientShadow; createListLayout uses this method,
      // so changing the concrete type changes the menu separator too.
      DividerItem spc = new GradientShadow(null);
      return spc;
   }

   public Slider2 createNotification(int style) {
      // A style of 0 passes true to ScrollBar and every other style passes false; the result is
      // returned as Slider2.
      ScrollBar bar = new ScrollBar(null, style == 0 ? true : false);
      return bar;
   }

   public final ItemCarousel createBorderPanel() {
      ItemCarousel bc = new ItemCarousel(null);
      return bc;
   }

   public final TitledItemPanel createScrollPanel() {
      TitledItemPanel sc = new TitledItemPanel(null);
      sc.setPadding(new Padding(0, 0, 2, 0));

      return sc;
   }

   public final SelectionBar createSpinner() {
      // The selection bar is enabled and given six items. Start images use the Rating_None files
      // and end images the Rating_Star files, both varying with states 1 and 257, while all four
      // middle states load the same unselected star. The state 0 and 256 start images are the same
      // file, loaded twice.
      SelectionBar spinner = new SelectionBar(null);
      spinner.setEnabled(true);
      spinner.setItemCount(6);

      ImageHolder icon = null;

      icon = loadImage("/Rating_None_Unsel.png");
      spinner.setStartItem(icon, 0);

      icon = loadImage("/Rating_None_Unsel.png");
      spinner.setStartItem(icon, 256);

      icon = loadImage("/Rating_None_Sel.png");
      spinner.setStartItem(icon, 1);

      icon = loadImage("/Rating_None_Sel_Highlight.png");
      spinner.setStartItem(icon, 257);

      icon = loadImage("/Rating_Star_Unsel.png");
      spinner.setMiddleItem(icon, 0);

      icon = loadImage("/Rating_Star_Unsel.png");
      spinner.setMiddleItem(icon, 256);

      icon = loadImage("/Rating_Star_Unsel.png");
      spinner.setMiddleItem(icon, 1);

      icon = loadImage("/Rating_Star_Unsel.png");
      spinner.setMiddleItem(icon, 257);

      icon = loadImage("/Rating_Star_Unsel.png");
      spinner.setEndItem(icon, 0);

      icon = loadImage("/Rating_Star_Unsel.png");
      spinner.setEndItem(icon, 256);

      icon = loadImage("/Rating_Star_Sel.png");
      spinner.setEndItem(icon, 1);

      icon = loadImage("/Rating_Star_Sel_Highlight.png");
      spinner.setEndItem(icon, 257);

      return spinner;
   }

   public Slider createTab() {
      // The three track images are assigned to public fields directly rather than through setters,
      // while the cursor has images for states 0 and 256 and the minus and plus buttons for states
      // 0 and 1.
      Slider vb = new Slider(null);
      vb.setPadding(new Padding(2, 0, 2, 0));
      vb.trackStart = loadImage("/Volume_Bar_Left.png");
      vb.trackFill = loadImage("/Volume_Bar_Brush.png");
      vb.trackEnd = loadImage("/Volume_Bar_Right.png");

      vb.setIconImage(loadImage("/Volume_Bar_Cursor.png"), 0);
      vb.setIconImage(loadImage("/Volume_Bar_Cursor_Highlight.png"), 256);

      vb.setDecImage(loadImage("/Volume_Minus.png"), 0);
      vb.setDecImage(loadImage("/Volume_Minus_Highlight.png"), 1);
      vb.setIncImage(loadImage("/Volume_Plus.png"), 0);
      vb.setIncImage(loadImage("/Volume_Plus_Highlight.png"), 1);
      return vb;
   }

   public final CacheSizeItem createMenu() {
      // The Show_More images for states 0 and 256 are the same files createSpacer uses for its sub
      // item.
      CacheSizeItem it = new CacheSizeItem(null);
      ImageHolder holder;

      holder = loadImage("/Show_More_Unsel.png");
      it.setItem(holder, 0);
      holder = loadImage("/Show_More_Sel.png");
      it.setItem(holder, 256);

      return it;
   }

   public final SlidingPanel createCheckBox() {
      // Same fonts and arrow images as createIconButton, but the -2 font goes to the counter and
      // there is no spacing call.
      SlidingPanel bv = new SlidingPanel(null);

      Font font;
      font = getFont(-1);
      bv.setTitleFont(font);
      font = getFont(-2);
      bv.setCounterFont(font);

      ImageHolder icon;
      icon = loadImage("/Left_Arrow.png");
      bv.setLeftArrowImage(icon, 0);
      icon = loadImage("/Left_Arrow_Inv.png");
      bv.setLeftArrowImage(icon, 1);
      icon = loadImage("/Left_Arrow_pressed.png");
      bv.setLeftArrowImage(icon, 257);
      icon = loadImage("/Right_Arrow.png");
      bv.setRightArrowImage(icon, 0);
      icon = loadImage("/Right_Arrow_Inv.png");
      bv.setRightArrowImage(icon, 1);
      icon = loadImage("/Right_Arrow_pressed.png");
      bv.setRightArrowImage(icon, 257);

      return bv;
   }

   public final FormItem createRadioButton() {
      return new FormItem(null);
   }

   public final ScreenWidget createFrame() {
      // The painter from getBackground(-3) is an EdgeShade(7); setHasPainter(true) is called after
      // setPainter, and the same pair appears in the three builders below.
      ScreenWidget mb = new ScreenWidget(0x1, 0x0);

      mb.setPainter(getBackground(-3));
      mb.setHasPainter(true);
      return mb;
   }

   public final MenuPanel createHighlightPanel() {
      // Padding 14 on all sides with getBackground(2), a BorderRenderer.
      MenuPanel ib = new MenuPanel();
      ib.setPadding(new Padding(14));
      ib.setPainter(getBackground(2));
      ib.setHasPainter(true);
      return ib;
   }

   public final Dialog createDialog() {
      // createDialog and createToast both get a FrameRenderer, from variants 4 and 3 which share a
      // case in getBackground, each with padding 4; they differ only in the widget class.
      Dialog bd = new Dialog();
      bd.setPadding(new Padding(4));
      bd.setPainter(getBackground(4));
      bd.setHasPainter(true);
      return bd;
   }

   public final MainScreen2 createToast() {
      MainScreen2 tb = new MainScreen2();
      tb.setPadding(new Padding(4));
      tb.setPainter(getBackground(3));
      tb.setHasPainter(true);
      return tb;
   }

   public final OptionMenu createGauge() {
      return new OptionMenu();
   }

   public final MainScreen createAnimation() {
      MainScreen ab = new MainScreen();
      return ab;
   }

   public final FilterContainer createCursor() {
      // createCursor and createCaret both return a FilterContainer; only this one calls
      // setExpanded(true).
      FilterContainer sep = new FilterContainer();
      sep.setExpanded(true);
      return sep;
   }

   public final FilterContainer createCaret() {
      FilterContainer cb = new FilterContainer();
      return cb;
   }

   public ListGroup createMediaList(String name, int style, boolean enabled) {
      // The MediaBar is the only child added to a new SeparatedList; style goes to
      // setTitleAlignment and enabled is written to the public field directly.
      ListGroup mb = new SeparatedList();
      MediaBar sv = new MediaBar(null);
      sv.setTitle(name);
      sv.setTitleAlignment(style);
      sv.enabled = enabled;
      mb.addChild(sv);
      return mb;
   }

   public ProgressWidget createHandler(Rect rect) {
      // The widget starts at fraction 0 with a /downloading.png ImagePanel as overlay whose
      // background colour is 0x00000000, fully transparent in ARGB, and padding 2 on each side;
      // startAnimation is called last, after overlay and padding are in place.
      ProgressWidget w = new ProgressWidget(rect);
      w.setFraction(0);

      ImagePanel h2 = new ImagePanel(loadImage("/downloading.png"));
      h2.backgroundColor = 0x00000000;
      w.overlay = h2;
      w.setPadding(new Padding(2, 2, 2, 2));
      w.startAnimation();
      return w;
   }

   public ImageHolder createFadeImage(int style, int height, int width) {
      // Styles 0 to 5 pair three colours with two directions: even styles fade out and odd styles
      // fade in, over 0x4C4C4C, black (0) and white (-1, whose low 24 bits are 0xFFFFFF). Any
      // other style returns null without building an image. The parameters come in the order
      // height then width and are passed on unchanged.
      int color;
      boolean fadeIn;
      switch (style) {
         case 0:
            color = 0x4C4C4C;
            fadeIn = false;
            break;
         case 1:
            color = 0x4C4C4C;
            fadeIn = true;
            break;
         case 2:
            color = 0;
            fadeIn = false;
            break;
         case 3:
            color = 0;
            fadeIn = true;
            break;
         case 4:
            color = -1;
            fadeIn = false;
            break;
         case 5:
            color = -1;
            fadeIn = true;
            break;
         default:
            return null;
      }
      return createGradient(height, width, color, fadeIn);
   }

   // Builds an image of the given colour whose alpha changes from left to right
   public static ImageHolder createGradient(int height, int width, int color, boolean fadeIn) {
      // The buffer is row-major, so pixel (x, y) sits at y * width + x; only the low 24 bits of
      // color are kept and the alpha is replaced per column. With fadeIn and width 4 the alphas
      // are 0, 63, 127, 191, so the last column never reaches 255; without fadeIn they are 255,
      // 191, 127, 63, so the image never becomes fully transparent. A width of 0 skips the loop,
      // so no division by zero occurs.
      int[] pixels = new int[height * width];
      int rgb = color & 0xffffff;
      for (int x = 0; x < width; x++) {
         int argb;
         if (fadeIn) {
            // Multiplication and division bind tighter than the shift, and the shift tighter than
            // the OR, so the computed alpha 0..255 is moved to the top byte before the colour is
            // merged; for 255 the result is negative as an int, which is still valid ARGB.
            argb = x * 255 / width << 24 | rgb;
         } else {
            argb = (width - x) * 255 / width << 24 | rgb;
         }
         for (int y = 0; y < height; y++) {
            // Each column has one alpha, so it is computed once and written to every row.
            pixels[y * width + x] = argb;
         }
      }
      return ImageHolder.createFromRgb(pixels, width, height, true);
   }
}
