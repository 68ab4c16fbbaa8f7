/*
 * Screen that breaks storage into library, other, free and total rows. onLoad builds the rows from
 * a CacheSizeItem report, and "other" is the total minus free minus library. While the screen is
 * shown, it listens to the shared SizeCalculator. Size events are posted to the UI thread through
 * callSerially, which then rewrites the library and other labels. Each row is a SizeRowContainer
 * that puts a label button on the left and a value label on the right.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class StorageSizeScreen extends BrowserMenuScreen implements PlayerListener2
{
  // ------------------------------------------------------------------------
  // Fields
  // ------------------------------------------------------------------------

  private SizeCalculator storageMonitor;
  private CacheSizeItem memoryReport;
  /**
   * Only the library and other value labels are kept, so the free and total rows keep their onLoad
   * text until the screen is rebuilt.
   */
  private TextLabel2 libraryItem;
  private TextLabel2 otherItem;

  // ------------------------------------------------------------------------
  // Construction
  // ------------------------------------------------------------------------

  public StorageSizeScreen(final String title) {
    super(title);
    setActiveFlag(true);
  }

  // ------------------------------------------------------------------------
  // Lifecycle
  // ------------------------------------------------------------------------

  public void onLoad() {
    // The monitor must be set here before onShow runs, because onShow registers with it and reads
    // its current size.
    this.storageMonitor = SizeCalculator.getInstance();
    this.memoryReport = addGotoItem(null);
    this.memoryReport.setFocusable(false);

    addPlaceholder();

    final long initialBytes = this.memoryReport.getInitialSize();
    final long finalBytes = this.memoryReport.getFinalSize();
    final long libraryBytes = this.memoryReport.totalSize;
    // For example, a total of 1000 MB with 400 MB free and 250 MB of library leaves 350 MB of
    // other. If this comes out negative, formatSize shows "?".
    final long otherBytes = initialBytes - finalBytes - libraryBytes;

    final int libraryLabelId;
    // The library label text depends on the "mode.store" setting. When the setting is missing it
    // counts as false, which selects string 131.
    if (AppConfig.getInstance().getBoolean("mode.store", false)) {
      libraryLabelId = 207;
    } else {
      libraryLabelId = 131;
    }

    this.libraryItem = createSizeRow(
      "/size_mylib.png",
      libraryLabelId,
      formatSize(libraryBytes)
    );
    this.otherItem = createSizeRow(
      "/size_other.png",
      133,
      formatSize(otherBytes)
    );
    createSizeRow(
      "/size_free.png",
      132,
      formatSize(finalBytes)
    );

    addPlaceholder();

    // The total row has no icon, and its label is not kept because nothing updates it.
    createSizeRow(null, 134, formatSize(initialBytes));

    addTextItem(128);
  }

  // ------------------------------------------------------------------------
  // UI Creation
  // ------------------------------------------------------------------------

  /**
   * Adds a row with an optional icon and a label on the left and a value on the right.
   * Returns the value label so it can be updated later.
   */
  private TextLabel2 createSizeRow(final String iconPath, final int labelResId, final String valueText) {
    final WidgetFactory widgetFactory = Widget2.getDefaultStyle();
    final Font rowFont = widgetFactory.getFont(-6);

    final ArrowButton labelButton = widgetFactory.createMenuBar();
    final TextLabel2 valueLabel = widgetFactory.createTextFieldWithMode(0);

    labelButton.setInputIgnored(true);
    labelButton.setFont(rowFont);
    labelButton.setTitle(Localizer.getString(labelResId));
    if (iconPath != null) {
      labelButton.setContent(WidgetFactory.loadImage(iconPath));
    }

    valueLabel.setFont(rowFont);
    valueLabel.setString(valueText);
    valueLabel.setAlign(1);

    addToPrimaryPane(new SizeRowContainer(labelButton, valueLabel));
    return valueLabel;
  }

  /**
   * Converts bytes to MB first, then divides by 1024 once more if the value exceeds 999. There are
   * only two unit strings, so at most one step is taken. One decimal digit is truncated, not
   * rounded. For example, 1,572,864 bytes gives "1.5" with unit 124, and 2,147,483,648 bytes gives
   * 2048 MB, then "2.0" with unit 123. Negative input gives "?".
   */
  private static String formatSize(long bytes) {
    if (bytes < 0L) {
      return "?";
    }

    final int[] unitResIds = { 124, 123 };
    float value = 1.0F * bytes / (1024F * 1024F);

    int unitIndex = 0;
    while (value > 999F && unitIndex < unitResIds.length - 1) {
      value /= 1024F;
      unitIndex++;
    }

    final StringBuffer buffer = new StringBuffer();
    final int integerPart = (int) value;
    final int fractionPart = (int) ((value - integerPart) * 10F);

    buffer.append(integerPart).append('.').append(fractionPart).append(' ');
    buffer.append(Localizer.getString(unitResIds[unitIndex]));
    return buffer.toString();
  }

  /**
   * Takes the total from the monitor's getInitialSize and the free figure from its maxSize field,
   * not from the report that onLoad used. "Other" is recomputed from these values and the given
   * library size.
   */
  private void refreshSizes(final long libraryBytes) {
    final long initialBytes = this.storageMonitor.getInitialSize();
    final long freeBytes = this.storageMonitor.maxSize;

    this.libraryItem.setString(formatSize(libraryBytes));
    this.otherItem.setString(formatSize(initialBytes - freeBytes - libraryBytes));
  }

  /**
   * Handles both size-update event types the same way and ignores all others. It acts only when
   * the flag is on. The data must be a Long, because it is unboxed inside the posted Runnable. The
   * label changes run later on the UI thread through callSerially, not on the thread that
   * delivered the event.
   */
  public void onEvent(final int eventType, final Flag flag, final Object data, final Object extra) {
    switch (eventType) {
      case SizeCalculator.SIZE_UPDATE:
      case SizeCalculator.SIZE_UPDATE_COMPLETE:
        if (flag.isOn()) {
          BaseMidlet.getInstance().callSerially(new Runnable() {
            public void run() {
              StorageSizeScreen.refreshSizesLater(StorageSizeScreen.this, ((Long) data).longValue());
            }
          });
        }
        break;
    }
  }

  public void onShow(final boolean visible) {
    super.onShow(visible);
    // The screen listens only while visible. Refreshing with currentSize on show catches up on any
    // updates that arrived while it was hidden and unregistered.
    if (visible) {
      this.storageMonitor.addListener(this);
      refreshSizes(this.storageMonitor.currentSize);
    } else {
      this.storageMonitor.removeListener(this);
    }
  }

  /**
   * Static entry point that the anonymous Runnable in onEvent uses to reach the private
   * refreshSizes.
   */
  public static void refreshSizesLater(final StorageSizeScreen screen, final long libraryBytes) {
    screen.refreshSizes(libraryBytes);
  }
  // ------------------------------------------------------------------------
  // Inner Types
  // ------------------------------------------------------------------------

  private static final class SizeRowContainer extends Widget2
  {
    private Widget2 valueWidget;
    private Widget2 buttonWidget;

    SizeRowContainer(final ArrowButton labelButton, final TextLabel2 valueLabel) {
      super(null);
      this.buttonWidget = labelButton;
      addChild(labelButton);
      this.valueWidget = valueLabel;
      addChild(valueLabel);
    }

    /**
     * A zero constraint means that dimension is free. Then the width is the sum of the children's
     * widths and the height is the larger child height. For example, a button of 80×20 and a value
     * of 40×16 give 120×20. A non-zero constraint is returned unchanged.
     */
    public Size constrainSize(final Size constraints) {
      final Size buttonSize = this.buttonWidget.constrainSize(constraints);
      final Size valueSize = this.valueWidget.constrainSize(constraints);
      final Size result = new Size();
      if (constraints.width == 0) {
        result.width = buttonSize.width + valueSize.width;
      } else {
        result.width = constraints.width;
      }
      if (constraints.height == 0) {
        result.height = Math.max(buttonSize.height, valueSize.height);
      } else {
        result.height = constraints.height;
      }
      return result;
    }

    /**
     * The value label is pinned to the right edge at its natural width. The button starts at the
     * left and shrinks to the leftover width, never going below 0, and both children are centred
     * vertically. For example, in a row 100 wide with a value of 40 and a button of 80, the button
     * gets width 60 and the value sits at x 60.
     */
    public void onLayout() {
      final int containerHeight = this.boundsHeight;
      final int containerWidth = this.boundsWidth;

      final Size zeroConstraints = new Size(0, 0);
      final Size buttonSize = this.buttonWidget.constrainSize(zeroConstraints);
      final Size valueSize = this.valueWidget.constrainSize(zeroConstraints);

      final Rect buttonBounds = new Rect(
        0,
        (containerHeight - buttonSize.height) / 2,
        Math.min(buttonSize.width, Math.max(containerWidth - valueSize.width, 0)),
        buttonSize.height
      );
      this.buttonWidget.setBounds(buttonBounds);

      final Rect valueBounds = new Rect(
        containerWidth - valueSize.width,
        (containerHeight - valueSize.height) / 2,
        valueSize.width,
        valueSize.height
      );
      this.valueWidget.setBounds(valueBounds);
    }
  }
}
