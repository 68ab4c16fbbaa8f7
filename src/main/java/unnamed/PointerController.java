/*
 * Decides whether each pointer gesture scrolls or is delivered to the display widget set by
 * setDisplay. While that widget's container auto-scrolls, a press is held in pendingEvent with
 * state 0 until one of three things happens. The pointer may leave an area around the press, the
 * hold timer may fire (state 3), or the press may be released. Leaving chooses scrolling (state 1)
 * when the container can scroll that way, otherwise forwarding (state 2). Scrolling events go to
 * the container's handlePointerDrag, and the rest go to the display's callbacks. Release or cancel
 * clears the display, so setDisplay must be called again before the next gesture.
 */
package unnamed;

public final class PointerController implements ProgressListener, Disposable
{
  /**
   * Started only when UiCommand.isEnabled() at press; its callback onProgress decides an undecided
   * press.
   */
  private ScheduledEvent holdTimer;

  /**
   * 0 is undecided, 1 scrolls the container, 2 forwards to the display, and 3 means the hold timer
   * fired before any move.
   */
  private byte state;
  private Widget2 display;
  private ScrollPane gesture;
  private UiCommand pendingEvent;
  private Rect hitArea;

  /**
   * The container found from the widget decides whether gestures may scroll; without one, every
   * event is forwarded.
   */
  public final void setDisplay(Widget2 widget)
  {
    this.display = widget;
    this.gesture = null;
    if(this.display != null)
      this.gesture = this.display.findContainer();
  }

  public final boolean pointerPressed(UiCommand event)
  {
    if(this.display == null) return false;
    this.pendingEvent = event;
    if(this.gesture != null && this.gesture.isAutoScroll())
    {
      this.state = 0;
      this.gesture.resetScrollState();
      // The area around the press point is sized by UiCommand.getVolumeLevel(); moves inside it
      // are ignored.
      int threshold = UiCommand.getVolumeLevel();
      Point pos = event.target;
      this.hitArea = new Rect(pos, threshold);
      // With the timer, the press is delivered only once the gesture is decided; otherwise it goes
      // to the display at once.
      if(UiCommand.isEnabled())
        startHoldTimer();
      else
        flushPending();
      return true;
    }
    else
    {
      flushPending();
      return true;
    }
  }

  public final boolean pointerDragged(UiCommand event)
  {
    if(this.display == null) return false;
    if(this.gesture != null && this.gesture.isAutoScroll())
    {
      switch(this.state)
      {
        case 0:
          Point pos = event.target;
          // Inside both bounds nothing happens and the timer keeps running; leaving only
          // vertically tests vertical scrolling, and leaving horizontally tests horizontal
          // scrolling.
          if(pos.x >= this.hitArea.x && pos.x < this.hitArea.getRight())
          {
            if(pos.y >= this.hitArea.y && pos.y < this.hitArea.getBottom())
              break;
            if(this.gesture.canScrollVertically())
              this.state = 1;
            else
            {
              this.state = 2;
              // Not scrollable that way: the held press is delivered, then this move.
              flushPending();
              forwardPressed(event);
            }
          }
          else
          {
            if(this.gesture.canScrollHorizontally())
              this.state = 1;
            else
            {
              this.state = 2;
              flushPending();
              forwardPressed(event);
            }
          }
          stopHoldTimer();
          break;
        case 1:
          this.gesture.handlePointerDrag(event);
          break;
        case 2:
          forwardPressed(event);
          break;
        // After the hold, leaving the area to scroll first passes the event to the display's
        // onHide.
        case 3:
          pos = event.target;
          if(pos.x >= this.hitArea.x && pos.x < this.hitArea.getRight())
          {
            if(pos.y >= this.hitArea.y && pos.y < this.hitArea.getBottom())
              break;
            if(this.gesture.canScrollVertically())
            {
              this.state = 1;
              forwardDragged(event);
            }
            else
            {
              this.state = 2;
            }
          }
          else
          {
            if(this.gesture.canScrollHorizontally())
            {
              this.state = 1;
              forwardDragged(event);
            }
            else
            {
              this.state = 2;
              forwardPressed(event);
            }
          }
          break;
      }
      return true;
    }
    else
    {
      forwardPressed(event);
      return true;
    }
  }

  public final boolean pointerReleased(UiCommand event)
  {
    if(this.display == null) return false;
    if(this.gesture != null && this.gesture.isAutoScroll())
    {
      switch(this.state)
      {
        case 0:
          // A quick tap with the timer pending delivers the held press, then the release.
          if(UiCommand.isEnabled())
          {
            stopHoldTimer();
            this.state = 2;
            flushPending();
            forwardReleased(event);
          }
          else
          {
            this.state = 2;
            forwardReleased(event);
          }
          break;
        case 1:
          this.gesture.handlePointerDrag(event);
          if(!UiCommand.isEnabled())
            forwardReleased(event);
          break;
        case 2:
        case 3:
          forwardReleased(event);
          break;
      }
      // Clearing the display ends the gesture; later events return false until setDisplay is
      // called.
      this.display = null;
      this.pendingEvent = null;
      this.state = 0;
      return true;
    }
    else
    {
      forwardReleased(event);
      return true;
    }
  }

  public final boolean pointerCancelled(UiCommand event)
  {
    if(this.display == null) return false;
    if(this.gesture != null && this.gesture.isAutoScroll())
    {
      switch(this.state)
      {
        case 0:
          stopHoldTimer();
          break;
        case 1:
          if(!UiCommand.isEnabled())
            forwardDragged(event);
          break;
        case 2:
        case 3:
          forwardDragged(event);
          break;
      }
      this.display = null;
      this.pendingEvent = null;
      this.state = 0;
      return true;
    }
    else
    {
      forwardDragged(event);
      return true;
    }
  }

  public final boolean pointerMoved(UiCommand event)
  {
    if(this.display == null) return false;
    if(this.gesture != null && this.gesture.isAutoScroll())
    {
      switch(this.state)
      {
        case 0:
          // Any move while undecided switches to forwarding.
          this.state = 2;
          forwardMoved(event);
          break;
        case 1:
          this.gesture.handlePointerDrag(event);
          break;
        case 2:
          forwardMoved(event);
          break;
      }
      return true;
    }
    else
    {
      forwardMoved(event);
      return true;
    }
  }

  public final boolean pointerHovered(UiCommand event)
  {
    if(this.display == null) return false;
    if(this.gesture != null && this.gesture.isAutoScroll())
    {
      switch(this.state)
      {
        case 1:
          this.gesture.handlePointerDrag(event);
          break;
        case 2:
          forwardHovered(event);
          break;
      }
      return true;
    }
    else
    {
      forwardHovered(event);
      return true;
    }
  }

  /**
   * Hold timer callback; it checks the state because the timer may fire after the gesture was
   * decided or ended.
   */
  public final void onProgress(ScheduledEvent event, long elapsed)
  {
    if(this.state == 0 && this.display != null)
    {
      this.state = 3;
      flushPending();
    }
  }

  private void flushPending()
  {
    // Delivers the held press at most once, to the display's onPause, clearing it before the call.
    if(this.pendingEvent != null)
    {
      UiCommand event = this.pendingEvent;
      this.pendingEvent = null;
      this.display.onPause(event);
    }
  }

  private void forwardPressed(UiCommand event)
  {
    this.display.onResume(event);
  }

  private void forwardReleased(UiCommand event)
  {
    this.display.onShow(event);
  }

  private void forwardDragged(UiCommand event)
  {
    this.display.onHide(event);
  }

  private void forwardMoved(UiCommand event)
  {
    this.display.onClose(event);
  }

  private void forwardHovered(UiCommand event)
  {
    this.display.onDispose(event);
  }

  private void startHoldTimer()
  {
    // A ScheduledEvent of 100 with this as listener, run through the midlet instance.
    this.holdTimer = new ScheduledEvent(100L, this);
    BaseMidlet.getInstance().scheduleEvent(this.holdTimer);
  }

  private void stopHoldTimer()
  {
    if(this.holdTimer != null)
    {
      this.holdTimer.invalidate();
      this.holdTimer = null;
    }
  }

  public final void close()
  {
    // After this, every pointer call returns false.
    this.display = null;
    this.gesture = null;
    this.pendingEvent = null;
  }
}
