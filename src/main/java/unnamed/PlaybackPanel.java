/*
 * Lays out a scroll pane as an optional top bar, an optional bottom bar, scroll bars and a content
 * area between them. setContent takes both bars from the new FilterContainer, swaps them in as
 * children, lays them out, then passes the screen to the ScreenTransition content made by
 * createContent. onLayout splits the height so the bars cannot crowd out the content. The two
 * codes in onBegin ask the controller stored in skin to go back.
 */
package unnamed;

import java.util.Vector;

// =====================================================================================================================
/**
 * Scroll pane that shows a screen between optional top and bottom bars.
 */
public final class PlaybackPanel extends ScrollPane {

  /** Currently displayed screen */
  public FilterContainer content2;

  /** Optional top bar container */
  private ListGroup topBar;
  /** Optional bottom bar container */
  private ListGroup bottomBar;


  // --------------------------------------------------------------------------
  public PlaybackPanel ( Rect box )
  {
    super( box );
    // A background painter is installed only when the default style supplies one for this id;
    // otherwise the pane keeps no painter.
    setLocked( true );
    OverlayPainter canvas;
    if( (canvas = Widget2.getDefaultStyle().getBackground( -4 )) != null)
    {
      setPainter( canvas );
      setHasPainter( true );
    }
  }

  // --------------------------------------------------------------------------
  private BrowserController getController ( )
  {
    // skin can be null, so notifyController checks the result before calling goBack.
    return (BrowserController) skin;
  }

  // --------------------------------------------------------------------------
  public final ScrollPane2 createContent ( )
  {
    // setContent and refreshRenderer cast content to ScreenTransition, so they rely on this
    // factory being the one that made it.
    return new ScreenTransition( null );
  }

  // --------------------------------------------------------------------------
  public final void setContent ( FilterContainer newContent, int type, int unit_exit_off )
  {
    // The bars are swapped and laid out before showScreen, so the transition starts in a content
    // area already sized for the new bars. The second layout request then covers the new screen.
    setTopBar( newContent.secondaryPane );
    setBottomBar( newContent.tertiaryPane );
    requestLayout();
    performLayout();
    content2 = newContent;
    ((ScreenTransition ) content).showScreen( newContent, type, unit_exit_off );
    requestLayout();
    invalidate();
  }

  // --------------------------------------------------------------------------
  private void setTopBar ( ListGroup newBar )
  {
    // Passing the same bar again does nothing. The old bar stops notifying its parent before it is
    // removed, and the new one starts only after it is added.
    if( topBar != newBar )
    {
      if( topBar != null)
      {
        topBar.setNotifiesParent( false );
        removeChild( topBar );
      }
      topBar = newBar;
      if( topBar != null)
      {
        addChild( topBar );
        topBar.setNotifiesParent( true );
      }
    }
  }

  // --------------------------------------------------------------------------
  private void setBottomBar ( ListGroup newBar )
  {
    // Same swap rules as setTopBar, applied to the bottom bar.
    if( bottomBar != newBar )
    {
      if( bottomBar != null)
      {
        bottomBar.setNotifiesParent( false );
        removeChild( bottomBar );
      }
      bottomBar = newBar;
      if( bottomBar != null)
      {
        addChild( bottomBar );
        bottomBar.setNotifiesParent( true );
      }
    }
  }

  // --------------------------------------------------------------------------
  public final void onLayout ( )
  {
    Rect bounds = new Rect();

    int w = boundsWidth;
    int h = boundsHeight;
    // Each bar is measured at the full width with zero height, and constrainSize returns the
    // height it wants; a missing bar counts as zero.
    Size topBarSize = new Size( w, 0);
    Size bottomBarSize = new Size( w, 0);
    if( topBar != null)
      topBarSize = topBar.constrainSize( topBarSize );
    if( bottomBar != null)
      bottomBarSize = bottomBar.constrainSize( bottomBarSize );
    int topBarHeight = topBarSize.height;
    int bottomBarHeight = bottomBarSize.height;
    int remainingHeight = topBarHeight + bottomBarHeight;
    int requiredHeight = h / 4;
    // bars may take at most three quarters of the height, shared in proportion
    if( remainingHeight + requiredHeight > h)
    {
      // Example: h = 400, top 200, bottom 200. Then 400 + 100 > 400, so the bars share 300: the
      // top gets 200 * 300 / 400 = 150 and the bottom gets 300 - 150 = 150.
      requiredHeight = h - requiredHeight;
      topBarSize.height = topBarSize.height * requiredHeight / remainingHeight;
      topBarHeight = topBarSize.height;
      bottomBarSize.height = requiredHeight - topBarHeight;
      bottomBarHeight = bottomBarSize.height;
    }

    int topYOffset = 0;
    int clientWidth = w;
    int clientHeight = h;

    // Both scroll bars use this one thickness.
    int scrollbarSize = Widget2.getDefaultStyle().getKeyPadding( -1 );

    if( topBar != null)
    {
      bounds.x = 0;
      bounds.y = 0;
      bounds.width = w;
      bounds.height = topBarHeight;
      topBar.setBounds( bounds );
      topYOffset = bounds.height;
      clientHeight -= bounds.height;
    }
    if( bottomBar != null)
    {
      bounds.x = 0;
      // The bottom bar is pinned to the bottom edge, whatever the top bar took.
      bounds.y = h - bottomBarHeight;
      bounds.width = w;
      bounds.height = bottomBarHeight;
      bottomBar.setBounds( bounds );
      clientHeight -= bounds.height;
    }
    if( verticalBar != null)
    {
      // The vertical bar sits at the right edge between the bars, shortened by one thickness when
      // a horizontal bar fills the corner.
      bounds.x = w - scrollbarSize;
      bounds.y = topYOffset;
      bounds.width = scrollbarSize;
      bounds.height = clientHeight;
      if( horizontalBar != null )
        bounds.height -= scrollbarSize;
      verticalBar.setBounds( bounds );
      clientWidth -= scrollbarSize;
    }
    if( horizontalBar != null )
    {
      bounds.x = 0;
      // The horizontal bar sits directly above the bottom bar.
      bounds.y = h - bottomBarHeight - scrollbarSize;
      bounds.width = w;
      if( verticalBar != null)
        bounds.width -= scrollbarSize;
      bounds.height = scrollbarSize;
      horizontalBar.setBounds( bounds );
      clientHeight -= scrollbarSize;
    }

    bounds.x = marginLeft;
    bounds.y = marginTop + topYOffset;
    // Margins are taken from what is left after the bars; Math.max keeps a small pane from getting
    // a negative size.
    bounds.width = Math.max( clientWidth - (marginLeft + marginRight), 0);
    bounds.height = Math.max( clientHeight - (marginTop + marginBottom), 0);
    content.setBounds( bounds );
    syncBars( content );
  }

  // --------------------------------------------------------------------------
  /**
   * Sends signal to controller that it should return to previous screen.
   */
  private void notifyController ( )
  {
    BrowserController controller;
    if( (controller = getController()) != null)
      controller.goBack();
  }

  // --------------------------------------------------------------------------
  public final void onBegin ( UiCommand mapper )
  {
    // These two codes ask the controller to go back; all other codes keep the scroll pane's
    // handling.
    switch(mapper.count)
    {
    case -10004:
    case 27:
      notifyController( );
      break;
    default:
      super.onBegin( mapper );
    }
  }

  // --------------------------------------------------------------------------
  public final Vector getChildren ( )
  {
    FilterContainer container;

    if( (container = content2) == null)
      return null;
    // The container's filters are returned only while the active screen lies inside the top or
    // bottom bar; otherwise, or with no screen shown, the result is null.
    Widget2 view = (Widget2) root.activeScreen;
    if( !view.hasAncestor( topBar) && !view.hasAncestor( bottomBar))
      return null;
    return container.filters;
  }

  // --------------------------------------------------------------------------
  public final void refreshRenderer ( )
  {
    // Ends any screen transition in progress; with no content there is nothing to cancel.
    if( content != null)
      ((ScreenTransition ) content).cancelTransition();
  }

  // --------------------------------------------------------------------------
}
