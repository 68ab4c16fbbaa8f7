/*
 * A list widget that shows whether its track is the current one and whether playback is running,
 * and draws an icon and a greyed label to match. While enabled it listens to the music player.
 * Added, changed and removed events update the track id, the active flag and the load-failure
 * flag. A change in the active flag repaints the button at the screen position recorded by its
 * last paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NowPlayingButton extends Widget implements RecordListener
{
  private int mode = 0;

  public int trackId = -1;

  private boolean active = false;

  private boolean loadFailed = false;

  private int screenX;

  private int screenY;

  public boolean iconEnabled = false;

  /**
   * Enabling registers with the music player and refreshes both flags at once, so the button is
   * correct before any event arrives.
   */
  public final void setEnabled(boolean state)
  {
	  super.setEnabled(state);    
    
    final MusicPlayer musicPlayer = (MusicPlayer) UiTheme.getMidletItem(7);

    if (state)
    {
      // Connect to the music player

      musicPlayer.addStateListener(this);
      updateActive();
      updateLoaded();
    }
    else
    {
      // Cut the connection to the music player

      musicPlayer.removeStateListener(this);
    }
  }


  public final void onItemAdded(MediaItem item, int mode)
  {
    this.trackId = item.id;
    this.mode = mode;
    refresh();
  }
  
  public final void refresh()
  {
    updateLoaded();
    updateActive();
  }
  
  public static void runUpdate(NowPlayingButton obj)
  {
    obj.updateActive();
  }
  
  private void updateLoaded()
  {
    final MediaDatabase mediaDatabase = (MediaDatabase) UiTheme.getMidletItem(6);
    
    try 
    {
      // A hidden track, or any exception while fetching it, marks the load as failed, and
      // paintContent then draws the button as disabled.
      this.loadFailed = ItemFlags.isHidden(mediaDatabase.getTrack(trackId, false));
    }
    catch (Exception ex)
    {
      this.loadFailed = true;  
    }
  }
  
  private void updateActive()
  {
    boolean wasActive = this.active;

    this.active = ItemFlags.isCurrentSlot(mode == 0, trackId);

    // Repaints only when the flag actually flips.
    if (wasActive != active)
    {
      notifyListener();
    }
  }
  
  private void notifyListener()
  {
    if (container != null)
    {
      container.repaint(this, screenX, screenY, width, height);
    }
  }
  

  public final void onItemChanged(MediaItem item)
  {
    if (container != null)
    {
      final NowPlayingButton _self = this;

      // The update is posted through the container instead of being run inside the callback. With
      // no container, nothing happens.
      container.runLater(new Runnable()
      {
        public final void run()
        {
          runUpdate(_self);
        }
      });
    }
  }

  public final void onItemRemoved(MediaItem item)
  {
    // Clears the active flag whatever item was removed.
    if (active)
    {
      active = false;
      notifyListener();
    }
  }  

  public final String getName()
  {
    if ((mode == 0) && isNowPlaying())
    {
      return "rn1://localLib/nowPlaying";
    }

    return super.getName();
  }
  
  public final void paintContent(Graphics g, int absX, int absY, int availableWidth, boolean f)
  {
    // Stored with the graphics translation added, so notifyListener can repaint the same screen
    // area.
    screenX = absX + g.getTranslateX();
    screenY = absY + g.getTranslateY();

    int iconIndex = -1;
    
    if (isNowPlaying())
    {
      iconIndex = (f ? 36 : 37);
    }
    else if (this.iconEnabled)
    {
      iconIndex = (f ? 59 : 60);
    }

    final Image icon = (iconIndex != -1 ? ImageCache.getCachedImage(iconIndex) : null);
    setTextWidth(icon != null);

    if (icon == null)
    {
      ItemRenderer2.drawItem(g, label, detail, info, null, absX, absY, width, height, f, disabled || (target == null) || loadFailed, this);
    }
    else
    {
      // Centres the icon vertically: a 40-pixel row and a 16-pixel icon put it 12 pixels down.
      g.drawImage(icon, absX + 2, absY + ((height - icon.getHeight()) >> 1), Graphics.LEFT | Graphics.TOP);
      ItemRenderer2.drawItem(g, label, detail, info, null, absX + ListItem2.getBorderWidth(), absY, width - ListItem2.getBorderWidth(), height, f, disabled || (target == null) || loadFailed, this);
    }
  }

  private boolean isNowPlaying()
  {
    final Playback playback = (Playback) UiTheme.getMidletItem(8);
    return (active && (playback.getState() == 2));
  }

  public final void arrange(int dX, int dY, LayoutContext l)
  {
    super.arrange(dX, dY, l);

    if (this.iconEnabled)
    {
      setTextWidth(true);
    }
  }

  private void setTextWidth(boolean hasIcon)
  {
    if (hasIcon)
    {
      // With width 200 and a border width of 30 the offset is 166; without an icon it is 192.
      offset = width - ListItem2.getBorderWidth() - 2 - 2;
    }
    else
    {
      offset = width - 2 - 2 - 2 - 2;
    }
  }
}
