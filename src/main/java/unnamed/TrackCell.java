/*
 * Renders one browsable entry, a track or an album, as a cover thumbnail flanked by neighbouring
 * artwork, with title, label, subtitle and an animated play, pause or preview overlay. It turns
 * key and touch input into playback toggles, held-key seeking or navigation to previous and next
 * targets. applyProperties fills the fields, process lays them out for a given width, and paint
 * draws with the offsets, fonts, icons and renderer that process sets. updateFocus starts pending
 * ImageRequests, whose images arrive through setIcon, and subscribes to AudioPlayer state changes.
 * All cells share the static thumbnail size and a static thumbnail cache guarded by cacheReady.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackCell implements Item, ImageCallback, StateListener {

    /**
     * Shared by every cell; setLayoutWidth sets both to maxSize, and process uses them instead of
     * the cell's own size when the owner is a NowPlayingScreen.
     */
    public static int thumbWidth = 140, thumbHeight = 140;
    /**
     * Upper bound for the scaled thumbnail size and the size limit passed to each ImageRequest;
     * 140 until setLayoutWidth lowers it.
     */
    public static int maxSize = thumbHeight;
    
    /**
     * Thumbnails shared across cells: cacheImage stores them under MusicLibrary.getLocation of the
     * source node, and setArtwork looks them up by the node's string attribute 24.
     */
    private static Hashtable imageCache = new Hashtable(3);
    /**
     * Set false when cacheImage stores an image or clearState runs, which stops the next focus
     * loss in updateFocus from clearing imageCache; a focus gain sets it back to true so the
     * following focus loss clears it.
     */
    private static boolean cacheReady = true;
    
    public int height, width;
    /**
     * boundsX is the width passed to process; boundsY is the full item height that process
     * computes, starting from a 2 pixel top margin.
     */
    private int boundsX, boundsY;
    /**
     * Recorded by each paint including the graphics translation; getCommandPriority subtracts them
     * from touch coordinates, and repaint requests pass them to the ViewManager.
     */
    private int screenX, screenY; // Absolute screen coordinates
    private String label;

    /**
     * -1 means no id; compared with the current track id to decide whether this cell is the one
     * playing.
     */
    public int  trackId;
    public boolean playable;

    public String  subtitle;
    /**
     * 0 for a track, 1 for anything else, set from attribute kind 22.
     */
    public int  itemType;
    /**
     * A non-null prevTarget or nextTarget enables the matching control and key or touch
     * navigation; target and param go to the owner's processUrlWithCallback.
     */
    private String prevTarget;
    private Object prevParam;
    private String nextTarget;
    private Object nextParam;
    /**
     * Index 0 is the left neighbour, 1 the centre cover and 2 the right neighbour, matching
     * loaders and sources.
     */
    private Image[] icons; // Thumbnails
    /**
     * Overlay frame sets for preview, play and pause, built in process.
     */
    private Image[] previewIcons;
    private Image[] playIcons;
    private Image[] pauseIcons;
    private Image   rightIcon;
    private Image   leftIcon;
    private Image   rightArrow;
    private Image   leftArrow;
    public String streamUrl;

    /**
     * Each holds x, y, width and height of the last drawn control; rightBounds x is the right edge
     * because that icon is drawn with a RIGHT anchor.
     */
    private int[] rightBounds, leftBounds, artBounds;
    private ViewManager listener;
    /**
     * A slot's entry is null once setIcon delivers its image or reset unloads it; cacheImage only
     * stores slots whose loader is null.
     */
    private ImageRequest[]  loaders; // Icon loaders
    /**
     * MediaNode behind each artwork slot, kept for building imageCache keys.
     */
    private MediaNode[] sources;
    private MediaNode track;
    
    public String title;
    private int titleX, titleY, titleWidth;
    private Font titleFont, subFont;
    private int subX, subY;
    private int labelWidth;
    private int labelX, labelY;
    private Element owner;
    
    /**
     * True by default; selects playFrom over playTrack, the prelisten hint over streamUrl, and the
     * icon set loaded in process.
     */
    public boolean queueMode;

    /**
     * Both exist only between a seek-eligible press and the release that calls stopSeek.
     */
    private SeekTask  seekTask;
    private Timer seekTimer;
    
    // Scale
    private int scale;
    
    /**
     * Set by process; draws the label and title, and notifyRenderer registers the cell with it
     * while selected.
     */
    private LayoutContext renderer;
    
    /** Layout dependent */
    private boolean compact;
    
    /**
     * Offsets from the item origin, computed in process, for the cover and the two neighbour
     * images; leftIconX can be negative.
     */
    private int artX, artY;
    private int rightIconX, leftIconX;
    
    /**
     * pressed marks an outstanding press; touchX and touchY keep its arguments, -1 when none, so
     * paint can show the pressed image of the control involved.
     */
    private boolean pressed;
    private int     touchY;
    private int     touchX;
    private boolean active;
    
    /**
     * Current overlay frame set, the frame shown and the timer advancing it; see startAnimation.
     */
    private Image[] animFrames;
    private int     frameIndex;
    private Timer   animTimer;
    
    /**
     * Starts with the shared thumbnail size, no id, queue mode on and three empty artwork slots;
     * layout fields stay unset until process runs.
     */
    public TrackCell(Element owner) {
        this.height = thumbWidth;
        this.width = thumbHeight;
        this.boundsX = this.boundsY = 0;
        // 1024 stands for a factor of 1.0 in the 10-bit fixed-point scale applied by
        // setScaledWidth.
        this.scale = 1024;
        this.playable = true;
        this.trackId = -1;
        this.owner = owner;
        pressed = false;
        touchY = touchX = -1;
        active = false;
        
        this.animFrames = null;
        this.frameIndex = 0;
        
        icons    = new Image[3];
        loaders  = new ImageRequest[3];
        sources  = new MediaNode[3];

        previewIcons = null;
        playIcons = null;
        pauseIcons = null;
        rightIcon = null;
        leftIcon = null;
        rightArrow = null;
        leftArrow = null;
        
        this.streamUrl = null;
        rightBounds = new int[4];
        leftBounds = new int[4];
        artBounds = new int[4];

        this.seekTask = null;
        this.seekTimer = null;
        this.queueMode = true;
    }

    /**
     * Derives the shared thumbnail size from the available width minus 8, a font-height reserve
     * (one title-font height when Theme.isBusy() is true, two otherwise) and 2, capped at 140. For
     * width 240 and font height 16 when not busy, 240 - 8 - 32 - 2 = 198, so 140 is used; for
     * width 150 when busy, 150 - 8 - 16 - 2 = 124 becomes the size. No lower bound is applied.
     */
    public static void setLayoutWidth(int layoutWidth) {
        int itemWidth = 0;

        if (Theme.isBusy()) {
            itemWidth = UiTheme.getInstance().getFontHeight(1, true);
        } else {
            itemWidth = UiTheme.getInstance().getFontHeight(1, true) * 2;
        }

        itemWidth = layoutWidth - 8 - itemWidth - 2;
        
        if (itemWidth < 140) {
            maxSize = itemWidth;
        } else {
            maxSize = 140;
        }
        
        thumbHeight = maxSize;
        thumbWidth = maxSize;
    }

    /**
     * Replaces a null or empty text with the bracketed localized string 83.
     */
    public final void setLabel(String text) {
        if (!Utils.isNonEmpty(text)) {
            label = Theme.bracket(LocaleResources.getString(83));
        } else {
            label = text;
        }
    }
    
    /**
     * Slot 0 is left, 1 centre, 2 right. A non-null icon first shows placeholder image 11; a
     * non-empty string or a MediaNode then gets an ImageRequest whose image comes back through
     * setIcon, unless a MediaNode's cached image already has this cell's exact size. An empty
     * string keeps the placeholder. A null icon empties the slot and unloads its pending request.
     */
    public final void setArtwork(Object icon, int slot) {
        // Albums only take the middle image
        if ((itemType != 0) && (slot != 1)) {
            return;
        }
        
        if (icon != null) {
            icons[slot] = ImageCache.loadImage(11);
            
            if (icon instanceof String) {
                String chunk = (String)icon;
                
                if (chunk.length() > 0) {
                    loaders[slot] = ImageRequest.create((String)icon, width, height, 
                        maxSize, this);
                }
            } else if (icon instanceof MediaNode) {
                MediaNode node = (MediaNode)icon;
                // Kept so cacheImage can later store this slot's finished image.
                sources[slot] = node;
                String fullId = node.getString(24);
                
                if (fullId != null) {
                    Image v = (Image)imageCache.get(fullId);
                    // Skip creation of image if it's already cached
                    if ((v != null) && (v.getWidth() == width)
                            && (v.getHeight() == height)) {
                        icons[slot] = v;
                        return;
                    }
                }
                
                // Reached on a cache miss or a size mismatch, such as a cached 140 pixel image for
                // a cell now sized 124.
                loaders[slot] = ImageRequest.create((MediaNode)icon, width, height,
                    maxSize, this);
            }
        } else {
            icons[slot] = null;

            if (loaders[slot] != null) {
                loaders[slot].unload();
                loaders[slot] = null;
            }
        }
    }
    
    /**
     * Sets the content image width
     */
    public final void setScaledWidth(int width) {
        // Multiplies by scale and shifts right by 10, so scale 1024 keeps the value and 512 halves
        // it. If the result exceeds maxSize, height shrinks by the same ratio using the current
        // height: width 280, height 200 and maxSize 140 give height 200 * 140 / 280 = 100 and
        // width 140.
        this.width = (width * scale) >> 10;
        
        if (this.width > maxSize) {
            height = (height * maxSize) / this.width;
            this.width = maxSize;
        }
    }
    
    /**
     * Sets the content image height
     */
    public final void setScaledHeight(int height) {
        // Clamps to maxSize and records the reduction in scale, then rescales the current width by
        // it: requesting 280 with maxSize 140 sets scale (140 << 10) / 280 = 512, and a width of
        // 200 becomes 100. scale is only changed here, so it also shrinks any width set
        // afterwards.
        this.height = height;
        
        if (this.height > maxSize) {
            this.height = maxSize;
            scale = ((this.height << 10) / height);
            setScaledWidth(this.width);
        }
    }
    
    public final void setNextAction(String target, Object param) {
        nextTarget = target;
        nextParam = param;
    }
    
    public final void setPrevAction(String target, Object param) {
        prevTarget = target;
        prevParam = param;
    }
    
    /**
     * Only a track with children gets the explicit tag, taken from its first child; title must
     * already be set or nothing is appended.
     */
    public final void setTrack(MediaNode track) {
        this.track = track;

        if ((itemType == 0) && (this.track != null)
            && (this.track.childCount() > 0))
        {
            Vector children = this.track.children;
            appendExplicitTag((MediaNode)children.elementAt(0));
        }
    }
    
    /**
     * Appends a space and localized string 75 to title when the Byte attribute 65542 has bit value
     * 4 set. Each call appends again, and a missing attribute or null title leaves title
     * unchanged.
     */
    public final void appendExplicitTag(MediaNode firstTrack) {
        Byte explicitTag = (Byte)firstTrack.getAttribute(65542);
        int flags = 0;
        
        if ((explicitTag != null) && ((flags = explicitTag.byteValue()
            & 4) > 0) && (title != null))
        {
            title += (" " + LocaleResources.getString(75));
        }
    }
    
    /**
     * Forgets an outstanding press without the release handling of containsPoint.
     */
    public final void clearTouch() {
        pressed = false;
        touchY = touchX = -1;
    }
    
    /**
     * Records a press and returns true when it is a left, right or fire code. For a track, left or
     * right while the player reports state 1 also schedules a seek with x as its direction. Only
     * the first press after a release repaints, so further press calls before the release trigger
     * no more repaints.
     */
    public final boolean onPointerPressed(int y, int x) {
        boolean pressed = false;
        boolean wasPressed = this.pressed;
        this.pressed = true;
        touchY = y;
        touchX = x;
        
        if (Utils.isDpadRight(x, y)) {
            pressed = true;
        } else if (Utils.isDpadLeft(x, y)) {
            pressed = true;
        }
        
        if ((itemType == 0)
            && ((Utils.isDpadRight(x, y) || Utils.isDpadLeft(x, y))))
        {
            if (AudioPlayer.getInstance().getState() == 1) 
            {
                startSeek(x);
                pressed = true;
            }
        } else if (Utils.isDpadFire(x, y)) {
            pressed = true;
        }
        
        if (!wasPressed && (listener != null)) {
            listener.repaintWith(this, screenX, screenY, boundsX, boundsY);
        }
        
        return pressed;
    }
    
    /**
     * Handles the pointer release.
     */
    public final boolean containsPoint(final int y, final int x) {
        // Acts only if a press is outstanding. Fire stops any seek and toggles playback. Left or
        // right commits a seek if one had started; otherwise, including a hold released before the
        // seek's first tick, x of 5 navigates next and 2 previous when that target is set. Returns
        // true when the release was consumed.
        boolean pressed = false;
        
        if (this.pressed) {
            if (listener != null) {
                listener.repaintWith(this, screenX, screenY, boundsX, boundsY);
            }
            
            this.pressed = false;
            touchY = touchX = -1;

            if (Utils.isDpadFire(x, y)) {
                stopSeek();
                pressed = playCurrent();
            } else if (Utils.isDpadRight(x, y)
                || Utils.isDpadLeft(x, y))
            {
                if (!stopSeek()) {
                    if ((x == 5) && (nextTarget != null)) {
                        pressed = true;
                        navigateNext();
                    } else if ((x == 2) && (prevTarget != null)) {
                        pressed = true;
                        navigatePrev();
                    } 
                }
            }
        }
        
        return pressed;
    }
    
    /**
     * For a track matching the CURRENT_TRACK_ID theme property, state 1 pauses, 2 plays, and 3 or
     * 6 asks MetaDataListener to play when playable, returning false then; another track starts
     * playback through playFrom in queue mode or playTrack otherwise. Albums need a track: a
     * matching album restarts the same way in states 3 and 6, and a non-matching one starts.
     * Repaints afterwards when a listener is set.
     */
    private boolean playCurrent() {
        boolean pressed = false;
        int state = AudioPlayer.getInstance().getState();
        
        if (itemType == 0) {
            Integer currentId;
            
            // Toggle play state
            if (((currentId = (Integer)Theme.getProperty(
                "CURRENT_TRACK_ID")) != null)
                    && (trackId == currentId.intValue()))
            {
                switch (state) {

                    case 1:
                        AudioPlayer.getInstance().pause();
                        pressed = true;
                        break;

                    case 2:
                        AudioPlayer.getInstance().play();
                        pressed = true;
                        break;
                        
                    case 3:
                    	// Fall through
                    case 6:
                        if (playable) {
                            MetaDataListener.getInstance().setPlaying(true);
                        }
                        break;
                            
                }
            } else if (track != null) {
                if (queueMode) {
                    MetaDataListener.getInstance().playFrom(track,
                        trackId);
                } else {
                    MetaDataListener.getInstance().playTrack(
                        track, 0);
                }
                
                pressed = true;
            }
        } 
        else if (track != null) {
            
            if (trackId == MetaDataListener.getInstance().currentId) {
            
                switch (state) {

                    case 1:
                        AudioPlayer.getInstance().pause();
                        break;

                    case 2:
                        AudioPlayer.getInstance().play();
                        break;
                        
                    case 3:
                    	// Fall through
                    case 6:
                        
                        if (queueMode) {
                            MetaDataListener.getInstance().playFrom(track,
                                trackId);
                        } else {
                            MetaDataListener.getInstance().playTrack(
                                track, 0);
                        }
                        break;
                            
                }
                
                pressed = true;
            } else {
            
                if (queueMode) {
                    MetaDataListener.getInstance().playFrom(track,
                        trackId);
                } else {
                    MetaDataListener.getInstance().playTrack(
                        track, 0);
                }

                pressed = true;
            }
        }
        
        if (listener != null) {
            listener.repaintWith(this, screenX, screenY, boundsX, boundsY);
        }
        
        return pressed;
    }
    
    /**
     * Keeps a finished thumbnail in the shared cache.
     */
    private void cacheImage(int slot) {
        // Stores only a finished image with a known source node and location key, then clears
        // cacheReady so the next focus loss in updateFocus doesn't clear it.
        MusicLibrary store = MusicLibrary.getInstance();
        MediaNode node;
        String key;
        
        if (((node = sources[slot]) != null) && (loaders[slot] == null)
            && ((key = store.getLocation(node)) != null) && (icons[slot] != null))
        {
            imageCache.put(key, icons[slot]);
            cacheReady = false;
        }
    }
    
    /**
     * Caches the centre and left images; if this track is playing in state 1 or 4, it first asks
     * MetaDataListener.playPrevious(true) and navigates to prevTarget only when that returns true.
     */
    private void navigatePrev() {
        cacheImage(1);
        cacheImage(0);
        MetaDataListener metaNode = MetaDataListener.getInstance();
        AudioPlayer player = AudioPlayer.getInstance();
        boolean proceed = true;
        
        if (isActiveAndPlaying(metaNode, player)) {
            proceed = metaNode.playPrevious(true);
        }
        
        if (proceed) {
            owner.getListener().processUrlWithCallback(prevTarget, prevParam, this);
        }
    }
    
    /**
     * Mirror of navigatePrev using the right image, playNext and nextTarget.
     */
    private void navigateNext() {
        cacheImage(1);
        cacheImage(2);
        MetaDataListener metaNode = MetaDataListener.getInstance();
        AudioPlayer player = AudioPlayer.getInstance();
        boolean proceed = true;
        
        if (isActiveAndPlaying(metaNode, player)) {
            proceed = metaNode.playNext(true);
        }
        
        if (proceed) {
            owner.getListener().processUrlWithCallback(nextTarget, nextParam, this);
        }
    }
    
    /**
     * Does nothing while a seek timer exists; the task first runs 1000 ms after the press and then
     * every 50 ms, so a shorter hold never starts seeking.
     */
    private void startSeek(int direction) {
        if (seekTimer == null) {
            if (seekTimer == null) {
                seekTimer = new Timer();
            }
            
            if (seekTask == null) {
                seekTask = new SeekTask(direction);
            }

            seekTimer.schedule(seekTask, 1000, 50);
        }
    }
    
    /**
     * Returns true only when the task had run at least once, after finish has applied its
     * position; a hold released before the first tick, or no seek at all, returns false so the
     * caller can navigate instead.
     */
    private boolean stopSeek() {
        boolean pressed = false;
        
        if (seekTimer != null) {
            seekTimer.cancel();
            seekTimer = null;
            pressed = seekTask.finish();
            seekTask = null;
        }
        
        return pressed;
    }
    
    /**
     * Unloads pending image requests only; images already delivered stay in icons.
     */
    public final void reset() {
        for (int i = 0; i < 3; i++) {
            if (loaders[i] != null) {
                loaders[i].unload();
                loaders[i] = null;
            }
        }
    }
    
    public final Object getTag() {
        return track;
    }
    
    /**
     * Returns the item height computed by process.
     */
    public final int getIndex() {
        return boundsY;
    }
    
    public final String getText(int kind) {
        return null;
    }
    
    public final String getHint() {
        String hint = null;
        
        if (queueMode) {
            if (track != null) {
                String type = "track";
                
                if (itemType == 1) {
                    type = "album";
                }
                
                hint = "prelisten://" + type
                    + "=" + trackId;
            }
        } else {
            hint = streamUrl;
        }
        
        return hint;
    }
    
    public final String getLabel() {
        return null;
    }
    
    public final boolean isHintAvailable() {
        return true;
    }
    
    /**
     * Draws the label, the centre cover centred in its box and a border, red when focused and grey
     * otherwise. Focused tracks also show both neighbour images with grey borders and the previous
     * and next controls; focused albums show the side images beside the cover. The overlay appears
     * when focused with a track in queue mode or when playable.
     */
    public final void paint(Graphics g, int x, int y, int width, boolean focus) {
        screenX = x + g.getTranslateX();
        screenY = y + g.getTranslateY();
        
        Font font = titleFont;
        g.setFont(font);
        
        if (focus) {
            g.setColor(Theme.getPaletteColor(9));
        } else {
            g.setColor(Theme.getPaletteColor(10));
        }

        if (label != null) {
            renderer.drawText(g, x + labelX, y 
                    + labelY, labelWidth, font, label, this);
        }
        
        Image image, rightImg, leftImg;
        image  = icons[1];
        rightImg = icons[2];
        leftImg = icons[0];
        
        // Local copies shadow the fields; in compact layout the shared thumbHeight replaces the
        // cell's scaled height so the box matches the one process laid out.
        int height = this.height, thumbWidth = this.width;
        
        if (compact) {
            height = thumbHeight;
        }
        
        int imgX = x + artX, imgY = y + artY; 
        
        if (image != null) {
            // Centres a smaller image in the box: a 100 pixel image in a 140 pixel box is offset
            // by 20.
            g.drawImage(image, imgX 
                    + ((thumbWidth - image.getWidth()) / 2),
                imgY + ((height - image.getHeight()) / 2), 
                Graphics.LEFT | Graphics.TOP);
        }
        
        // Border
        if (focus) {
            g.setColor(0xff0000);
        } else {
            g.setColor(0x9C9D9F);
        }

        // Starts one pixel outside the image origin so the frame surrounds it.
        g.drawRect(imgX - 1, imgY - 1, thumbWidth, height + 1);

        if (focus) {
            if (itemType == 0) {

                if (rightImg != null) {
                    g.drawImage(rightImg, x + rightIconX
                        + ((thumbWidth - rightImg.getWidth()) >> 1),
                        y + artY + ((height - rightImg.getHeight()) >> 1), 
                        Graphics.LEFT | Graphics.TOP);

                    g.setColor(0x9C9D9F);
                    g.drawRect(x + rightIconX - 1, y + artY - 1, 
                        thumbWidth, height + 1);
                }

                if (leftImg != null) {
                    g.drawImage(leftImg, x + leftIconX
                            + ((thumbWidth - leftImg.getWidth()) >> 1),
                            y + artY + ((height - leftImg.getHeight()) >> 1),
                            Graphics.LEFT | Graphics.TOP);

                    g.setColor(0x9C9D9F);
                    g.drawRect(x + leftIconX - 1, y + artY - 1, 
                        thumbWidth, height + 1);
                }
                // Controls are only drawn for focused tracks.
                paintControls(g, x, y); 
            } else {
                // Album: arrows beside the cover
                int baseY = y + artY + (height / 2);
                if (rightImg != null) {
                    g.drawImage(rightImg, x + rightIconX, baseY, 
                        Graphics.LEFT | Graphics.VCENTER);
                }
                if (leftImg != null) {
                    g.drawImage(leftImg, x + leftIconX + thumbWidth, baseY, 
                        Graphics.RIGHT | Graphics.VCENTER);
                }
            }
            
            if (queueMode && (track != null)) {
                paintPlayIcon(g, x, artX, y + artY, height);
            }
            else if (playable) {
                paintPlayIcon(g, x, artX, y + artY, height);
            }
            g.setColor(Theme.getPaletteColor(9));
        } else {
            // Unfocused cells show the overlay only where the pointer_events.available setting is
            // true.
            if (Settings.getInstance().getBoolean(
                "pointer_events.available", false)) 
            {
                paintPlayIcon(g, x, artX, y + artY, height);
            }
            g.setColor(Theme.getPaletteColor(10));
        }
        
        if (title != null) {
            renderer.drawText(g, x + titleX, y + titleY,
                    titleWidth, font, title, this);
        }
        
        if (subtitle != null) {
            g.setFont(subFont);
            g.drawString(subtitle, x + subX, y + subY,
                Graphics.LEFT | Graphics.TOP);
        }
    }
    
    /**
     * @param  g        Graphics context to paint to.
     * @param  x        Absolute X position of parent view.
     * @param  artX     Image relative X position.
     * @param  artY     Absolute image Y position.
     * @param  height   Image height.
     */
    private void paintPlayIcon(Graphics g, int x, int artX, int artY, int height) 
    {
        Image image = null;
        // state stays 0 unless this cell's track or album is the current one, so other cells take
        // the default branch.
        int state = 0;
        MetaDataListener metaNode = MetaDataListener.getInstance();
        AudioPlayer player = AudioPlayer.getInstance();
        int width = this.width;

        if (isTrackPlaying(metaNode) || isAlbumPlaying(metaNode)) {
            state = player.getState();
        }
        
        switch (state) {

            // States 1 and 4 animate the pause set; a pressed fire key shows static image 69 and
            // stops the animation.
            case 1:
            case 4:
                if (pressed && Utils.isDpadFire(touchX, touchY)) {
                    image = ImageCache.loadImage(69);
                    
                    startAnimation((Image[])null);
                } else {
                    startAnimation(pauseIcons);
                }
                break;

            // Otherwise queue mode animates the play set when a track exists, and a playable cell
            // outside queue mode animates the preview set; a pressed fire key shows a static image
            // instead.
            default:
                if (queueMode) {
                    if (track != null) {
                        if (pressed && Utils.isDpadFire(touchX, touchY)) {
                            image = ImageCache.loadImage(67);

                            startAnimation((Image[])null);
                        } else {
                            startAnimation(playIcons);
                        }
                    }
                } else if (playable) {
                    if (pressed && Utils.isDpadFire(touchX, touchY)) {
                        image = ImageCache.loadImage(68);
                        
                        startAnimation((Image[])null);
                    } else {
                        startAnimation(previewIcons);
                    }
                }
                break;
        }
        
        // Once the animation reaches index 3 the frame is null, since process fills only three of
        // four entries, so nothing is drawn and artBounds keeps its previous rectangle.
        if ((animFrames != null) && (image == null)) {
            image = animFrames[frameIndex];
        }
        
        if (image != null) {
            // Recorded for getCommandPriority's hit test; centred on this.width and the passed
            // height.
            artBounds[0]        = x + artX + ((width - image.getWidth()) >> 1) - 1;
            artBounds[1]        = artY + ((height - image.getHeight()) >> 1);
            artBounds[2]        = image.getWidth();
            artBounds[3]        = image.getHeight();
            
            g.drawImage(image, artBounds[0], artBounds[1],
                Graphics.LEFT | Graphics.TOP);
        }
    }

    private boolean isAlbumPlaying(MetaDataListener metaNode) 
    {
        // Albums compare against the currentId field while tracks use getCurrentId(); only
        // itemType 1 can match here.
        if ((itemType == 1) && (trackId
            == metaNode.currentId))
        {
            return true;
        }
        
        return false;
    }
    
    private boolean isTrackPlaying(MetaDataListener metaNode) {
        
        if ((itemType == 0) && (trackId
            == metaNode.getCurrentId()))
        {
            return true;
        }
        
        return false;
    }

    private boolean isActiveAndPlaying(MetaDataListener metaNode, 
        AudioPlayer player) 
    {
        // True only for the current track while the player reports state 1 or 4; then prev and
        // next go through playPrevious and playNext, and paintControls swaps in images 16 and 15.
        if (!isTrackPlaying(metaNode)) {
            return false;
        }
        
        int state;
        
        if (((state = player.getState()) != 1) 
            && (state != 4) ) 
        {
            return false;
        }
        
        return true;
    }
    
    
    private void paintControls(Graphics g, int x, int y) 
    {
        Image left, right;

        // While seeking, shows the arrow images with pressed variants 73 and 72 for the held side.
        // Otherwise uses the icons from process, replaced by 16 and 15 when this queue-mode track
        // is active and playing; pressed variants are 57 and 58 while the local queueMode stays
        // true, else 71 and 70.
        if (isSeeking()) {
            left = leftArrow;
            right = rightArrow;

            if (Utils.isDpadLeft(touchX, touchY)) {
                left = ImageCache.loadImage(73);
            } else if (Utils.isDpadRight(touchX, touchY)) {
                right = ImageCache.loadImage(72);
            }
        } else {
            MetaDataListener metaNode = MetaDataListener.getInstance();
            AudioPlayer player = AudioPlayer.getInstance();

            left = leftIcon;
            right = rightIcon;

            // Local copy so the active-playing swap picks the non-queue pressed images without
            // changing the field.
            boolean queueMode = this.queueMode;

            if (this.queueMode
                && isActiveAndPlaying(metaNode, player))
            {
                queueMode = false;
                left = ImageCache.loadImage(16);
                right = ImageCache.loadImage(15);
            }

            if (pressed) {
                int leftImage = 71;
                int rightImage = 70;

                if (queueMode) {
                    leftImage = 57;
                    rightImage = 58;
                }

                if (Utils.isDpadLeft(touchX, touchY)) {
                    left = ImageCache.loadImage(leftImage);
                } else if (Utils.isDpadRight(touchX, touchY)) {
                    right = ImageCache.loadImage(rightImage);
                }
            }
        }

        // The left control sits 7 pixels in and is centred on the item height: height 180 and a 30
        // pixel icon put it at y + 75. The stored width and height stay those measured in process.
        if ((left != null) && ((prevTarget != null) || isSeeking())) {
            leftBounds[0] = x + 7; 
            leftBounds[1] = y 
                + ((boundsY - left.getHeight()) >> 1);
            
            g.drawImage(left, leftBounds[0], leftBounds[1],
                Graphics.LEFT | Graphics.TOP);
        }
        // Drawn while a next target exists or a seek has started, right-anchored 7 pixels from the
        // item's right edge.
        if ((right != null) && ((nextTarget != null) 
            || ((seekTask != null) && seekTask.started)))
        {
            rightBounds[0] = x + boundsX - 7;
            rightBounds[1] = y 
                + ((boundsY - right.getHeight()) >> 1);
            
            g.drawImage(right, rightBounds[0], rightBounds[1],
                Graphics.RIGHT | Graphics.TOP);
        }
    }
    
    private boolean isSeeking() {
        if ((seekTask != null) && seekTask.started) {
            return true;
        }
        
        return false;
    }
    
    public final void handleKey(int offset) {
    
    }
    
    public final void setListener(ViewManager listener) {
        this.listener = listener;
    }
    
    public final void setText(String text, int target) {
    
    }
    
    public final void setHint(String hint) {
        // Replaces streamUrl, which getHint returns outside queue mode.
        this.streamUrl = hint;
    }
    
    public final void process(int boundsX, int boundsY, LayoutContext renderer)
    {
        // Computes the item height, loads icons and fonts, and places the cover, neighbours and
        // text for the width boundsX. When Theme.isBusy() is true the cover sits after the left
        // control with text to its right; otherwise the cover is centred, the title is at the
        // bottom and the label at the top.
        this.renderer = renderer;
        this.boundsX = boundsX;
        UiTheme uiTheme = UiTheme.getInstance();
        int imageSize;
        int imageWidth;
        compact = false;

        this.boundsY = 2;
        imageSize = height;
        imageWidth = width;
        
        // Cells owned by a NowPlayingScreen use the shared thumbnail size and set compact, which
        // paint also checks.
        if (owner instanceof NowPlayingScreen) {
            imageSize = thumbHeight;
            imageWidth = thumbWidth;
            compact = true;
        }
        
        if (Theme.isBusy()) {
            int orientedHeight = 0;
            
            // Busy layout height is 2 plus the larger of 4 * (font height + 2) + 2 and image size
            // + 6: font height 16 and size 140 give 2 + 140 + 6 = 148.
            if ((orientedHeight = (4 * (uiTheme.getFontHeight(
                    1, true) + 2))) > imageSize) {
                this.boundsY += orientedHeight;
                this.boundsY += 2;
            } else {
                this.boundsY += imageSize;
                this.boundsY += 6;
            }
        } else {
            // Stacked layout adds margins, the image and two font rows: 2 + 2 + 140 + 16 + 2 + 16
            // + 2 = 180 for size 140 and font height 16.
            this.boundsY += 2;
            this.boundsY += imageSize;
            this.boundsY += uiTheme.getFontHeight(1, true);
            this.boundsY += 2;
            this.boundsY += uiTheme.getFontHeight(1, true);
            this.boundsY += 2;
        }
        
        // Each set has room for four frames but only three are filled; the null fourth ends the
        // overlay when the animation reaches it.
        previewIcons = new Image[4];
        previewIcons[0] = ImageCache.loadImage(13);
        previewIcons[1] = ImageCache.loadImage(90);
        previewIcons[2] = ImageCache.loadImage(89);
        
        playIcons = new Image[4];
        playIcons[0] = ImageCache.loadImage(12);
        playIcons[1] = ImageCache.loadImage(92);
        playIcons[2] = ImageCache.loadImage(91);
        
        pauseIcons = new Image[4];
        pauseIcons[0] = ImageCache.loadImage(14);
        pauseIcons[1] = ImageCache.loadImage(88);
        pauseIcons[2] = ImageCache.loadImage(87);
        
        if (queueMode) {
            rightIcon = ImageCache.loadImage(10);
            leftIcon = ImageCache.loadImage(9);
        } else {
            rightIcon = ImageCache.loadImage(15);
            leftIcon = ImageCache.loadImage(16);
        }
        
        // These measurements assume loadImage returned images; the hit boxes keep these sizes even
        // when paintControls draws other images.
        rightBounds[2] = rightIcon.getWidth();
        rightBounds[3] = rightIcon.getHeight();
        
        leftBounds[2] = leftIcon.getWidth();
        leftBounds[3] = leftIcon.getHeight();

        rightArrow = ImageCache.loadImage(35);
        leftArrow = ImageCache.loadImage(36);
        
        titleFont = uiTheme.getFont(1, false);
        subFont = uiTheme.getFont(0, false);
        
        final int leftMargin = leftIcon.getWidth();
        final int iPad;
        int textSpace = 0;

        if (Theme.isBusy()) {
            // For width 240, image width 140 and a 20 pixel left icon: textSpace = 240 - 140 - 37
            // - 40 = 23, artX = 37, rightIconX = 213 and leftIconX = 37 - 10 - 140 = -113.
            iPad = 3;
            textSpace = (this.boundsX - imageWidth
                - 20 - 3 - 14 - 2 * leftMargin);
            artX = 7 + leftMargin + 10;
            rightIconX = this.boundsX - 7 - leftMargin;
            leftIconX = artX - 10 - imageWidth;
        } else {
            iPad = 6;
            // Centred cover: width 240 and image width 140 give artX 50, rightIconX 200 and
            // leftIconX -100, so the neighbours lie partly outside the item.
            artX = (this.boundsX - imageWidth) >> 1;
            rightIconX = artX + imageWidth + 10;
            leftIconX = artX - 10 - imageWidth;
        }

        // Centres the cover vertically: height 180 and size 140 give 20.
        artY = (this.boundsY - imageSize) >> 1;

        if (title != null) {
            titleWidth = titleFont.stringWidth(title);

            if (Theme.isBusy()) {
                if (titleWidth > textSpace) {
                    titleWidth = textSpace;
                }

                titleX = 7 + leftMargin + 10
                    + imageWidth + iPad;
                titleY = (this.boundsY / 2) + 1;
            } else {
                // A title wider than boundsX minus 6 is clipped to that width and starts at x 3;
                // otherwise it is centred.
                if (titleWidth > this.boundsX - iPad) {
                    titleWidth = this.boundsX - iPad;
                    titleX = 3;
                } else {
                    titleX = (this.boundsX - titleWidth) >> 1;
                }

                titleY = this.boundsY - titleFont.getHeight() - 2;
            }
        }

        if (subtitle != null) {
            int subtitleWidth = subFont.stringWidth(subtitle);

            // Right-aligned 3 pixels from the edge, with its bottom level with a title-font line
            // starting at y 2. With no subtitle subX equals boundsX, giving the label the full
            // width.
            subX = this.boundsX - subtitleWidth - 3;
            subY = 2 + titleFont.getHeight() - subFont.getHeight();
        } else {
            subX = this.boundsX;
        }

        if (label != null) {
            labelWidth = Utils.measureText(titleFont, label);

            if (Theme.isBusy()) {
                if (labelWidth > textSpace) {
                    labelWidth = textSpace;
                }

                labelX = 7 + leftMargin + 10
                    + imageWidth + iPad;
                labelY = (this.boundsY / 2) - 1 - titleFont.getHeight();
            } else {
                // Reserves the subtitle's width on both sides: width 240 and a 50 pixel subtitle
                // give subX 187, a 53 pixel reserve and a 128 pixel limit, with a clipped label
                // starting at x 56.
                int maxLabelWidth = subX - (this.boundsX - subX) - 6;

                if (labelWidth > maxLabelWidth) {
                    labelWidth = maxLabelWidth;
                    labelX = this.boundsX - subX + 3;
                } else {
                    labelX = (this.boundsX - labelWidth) >> 1;
                }
                labelY = 2;
            }
        }
    }
    
    /**
     * Matches the finished request to its slot by identity and clears the loader so cacheImage can
     * store the image; an unknown request only triggers a repaint.
     */
    public final void setIcon(ImageRequest request, Image image) {
        // Assign slot
        for (int i = 0; i < 3; i++) {
            if (loaders[i] == request) {
                icons[i] = image;
                loaders[i] = null;
                break;
            }
        }
        
        if (listener != null) {
            listener.repaintWith(this, screenX, screenY,
                boundsX, boundsY);
        }
    }
    
    public final void updateFocus(boolean focus) {
        // Focus subscribes to player state changes and blur unsubscribes. Albums replace their
        // side images with fixed images 10 and 9 where targets exist. Focus then starts pending
        // requests and marks cacheReady; blur unloads requests, clears imageCache unless
        // cacheReady was cleared, and unregisters from the renderer.
        if (focus) {
            AudioPlayer.getInstance().addListener(this);
        } else {
            AudioPlayer.getInstance().removeListener(this);
        }
        
        if (itemType == 1) {
            if (nextTarget != null) {
                icons[2] = ImageCache.loadImage(10);
            }
            
            if (prevTarget != null) {
                icons[0] = ImageCache.loadImage(9);
            }
        }
        
        if (focus) {
            // Load entry image
            for (int i = 0; i < 3; i++) {
                if (loaders[i] != null) {
                    // Requests created before a later rescale get the cell's final size here.
                    loaders[i].width = width;
                    loaders[i].height = height;
                    loaders[i].load();
                }
            }
            
            if (active) {
                notifyRenderer();
            }

            cacheReady = true;
            return;
        }
        
        reset();
        
        if (cacheReady) {
            imageCache.clear();
        }
        
        unregisterRenderer();
    }

    public final void onVisibilityChanged(boolean visible) {
    }
    
    public final void setSelected(boolean focused) {
        // Deselection also unregisters and stops the overlay animation.
        active = focused;
        
        if (active) {
            notifyRenderer();
        } else {
            unregisterRenderer();
            startAnimation((Image[])null);
        }
    }
    
    private void notifyRenderer() {
        // Lays out label and title with the clamped widths from process before registering; does
        // nothing before process has set the renderer.
        if (renderer != null) {
            renderer.layoutText(label, this, titleFont, labelWidth);
            renderer.layoutText(title, this, titleFont, titleWidth);
            renderer.register(this);
        }
    }
    
    private void unregisterRenderer() {
        if (renderer != null) {
            renderer.unregister(this);
        }
    }
    
    /**
     * See AudioPlayer.addListener.
     */
    public final void onStateChanged(int state) {
        // Only focused cells are listeners, so each player state change repaints the focused cell
        // to refresh its overlay and controls.
        if (listener != null) {
            listener.repaintWith(this,
                screenX, screenY, boundsX, boundsY);
        }
    }
    
    public final boolean matchesQuery(String query) {
        return true;
    }
    
    public final int getCommandPriority(TouchState event) {
        // Converts the touch start into item coordinates using the last painted position and
        // returns 0 for event states other than 0 and 1. A hit on the left or right control
        // navigates, a hit on the overlay feeds the fire press or release path, and each returns
        // 1; anything else returns 2. The right control's box runs from rightBounds[0] -
        // rightBounds[2] to rightBounds[0], and all edges are exclusive.
        final int x = event.getStartX() - screenX;
        final int y = event.getStartY() - screenY;
        final boolean unhandledAction = (event.state != 1)
                && (event.state != 0);
        int priority = 0;
        
        if (unhandledAction) {
            return priority;
        }
        
        if ((prevTarget != null) && (x > leftBounds[0]) && (x < leftBounds[0] 
                + leftBounds[2]) && (y > leftBounds[1]) && (y < leftBounds[1] 
                    + leftBounds[3]))
        {
            navigatePrev();
            return 1;
        } else if ((nextTarget != null) && (x > rightBounds[0] - rightBounds[2])
            && (x < rightBounds[0])
            && (y > rightBounds[1])
            && (y < rightBounds[1] + rightBounds[3]))
        {
            navigateNext();
            return 1;
        } else if ((x > artBounds[0])
            && (x < artBounds[0] + artBounds[2])
            && (y > artBounds[1])
            && (y < artBounds[1] + artBounds[3]))
        {
            // State 0 is treated as a press and any other state reaching here as a release, using
            // the key codes Utils supplies.
            if (event.state == 0) {
                onPointerPressed(Utils.getCodeTen(), 
                    Utils.getCodeEight());
            } else {
                containsPoint(Utils.getCodeTen(), Utils.getCodeEight());
            }
            return 1;
        } else {
            priority = 2;
        }
        
        return priority;
    }
    
    public final void applyProperties(AttributeList properties) 
    {
        // Applies attributes in list order, so setArtwork's slot filter sees only an itemType set
        // by an earlier kind 22 entry, and the final size depends on whether kind 28 or 27 comes
        // first. Kind 22 maps "track" to 0 and any other value, including null, to 1; unknown
        // kinds are ignored.
        for (int i = 0; i < properties.count; i++) {
            final Attribute p = properties.get(i);

            switch (p.kind) {

                case 44:
                    setArtwork(p.value, 1);
                    break;
                    
                case 6:
                    title = p.value;
                    break;
                    
                case 43:
                    subtitle = p.value;
                    break;
                    
                case 38:
                    setArtwork(p.value, 0);
                    break;
                    
                case 33:
                    setPrevAction(p.value, null);
                    break;
                    
                case 34:
                    setNextAction(p.value, null);
                    break;

                case 39:
                    setArtwork(p.value, 2);
                    break;

                case 22:
                    itemType = "track".equals(p.value) ? 0 : 1;
                    break;

                case 5:
                    trackId = p.getInt(0);
                    break;
                    
                case 28:
                    setScaledWidth(p.getInt(0));
                    break;
                    
                case 27:
                    setScaledHeight(p.getInt(0));
                    break;

                case 24:
                    streamUrl = p.value;
                    break;
                    
                case 15:
                    setLabel(p.value);
                    break;

                default:
                    break;
            }
        }
    }
    
    public final void clearState() {
        // Clear icons and free memory
        reset();
        icons = new Image[3];
        nextTarget = null;
        nextParam = null;
        prevTarget = null;
        prevParam = null;
        subtitle = null;
        trackId = -1;
        title = null;
        label = null;
        track = null;
        renderer.unregister(this);
        cacheReady = false;
    }
    
    public final MenuEntry getDetail() {
        return LocaleResources.getMenuItem(2);
    }

    private final void startAnimation(Image[] images) {
        // Passing the array already running returns at once, so repeated paints keep the animation
        // going. Otherwise the old timer is cancelled and the frame reset to 0; a non-null set
        // starts a timer that waits 6000 ms, then steps to frames 1, 2 and 3 at 6000, 6050 and
        // 6100 ms, cancelling itself at 3. Each tick asks the listener for a repaint, so
        // setListener must have been called.
        if (animFrames == images) {
            return;
        }
        
        animFrames = images;
        frameIndex = 0;
        
        if (animTimer != null) {
            animTimer.cancel();
            animTimer = null;
        }
        
        if (animFrames != null) {
            // The task cancels this captured timer rather than the field, so an old task never
            // cancels a newer timer.
            final Timer timer = new Timer();
            animTimer = timer;
            
            TimerTask animTask = new TimerTask() {
                public final void run() {
                    if (frameIndex < 3) {
                        frameIndex++;
                    }
                    
                    if (frameIndex == 3) {
                        timer.cancel();
                    }
        
                    listener.requestRepaint();
                }
            };
            
            animTimer.schedule(animTask, 6000, 50);
        }
    }
    
    public final String toTagString() {
        return null;
    }
    
    /**
     * Scrubs the playback position in steps of one fiftieth of the duration per tick, backwards
     * for mode 2 and forwards for mode 5; any other mode leaves the position unchanged. Each tick
     * only sets a pending seek, and the real media time is set by finish.
     */
    private final static class SeekTask extends  java.util.TimerTask 
    {
        private long duration;
        private long position;
        private long step;
        private int  mode;
        public  boolean started;
        private int savedState;
        
        /**
         * Reads duration and position at press time, so a full sweep takes 50 ticks, about 2.5
         * seconds at 50 ms each: duration 200000 gives step 4000.
         */
        SeekTask(int m) {
            duration = position = step = 0;
            started = false;
            this.mode = m;
            duration = AudioPlayer.getInstance().getDuration();
            position = AudioPlayer.getInstance().getMediaTime();
            step = duration / 50;
        }
        
        /**
         * Applies the accumulated position and resumes playback if the player was in state 1 when
         * seeking began; returns whether any tick ran.
         */
        public final boolean finish() {
            if (started) {
                AudioPlayer.getInstance().setMediaTime(position);

                if (savedState == 1) {
                    AudioPlayer.getInstance().play();
                }
            }

            return started;
        }
        
        public final void run() {
            
            // The player state is sampled on the first tick, before any pause issued here can
            // change it.
            if (!started) {
                started = true;
                savedState = AudioPlayer.getInstance().getState();
            }
            
            if (mode == 2) {
                position -= step;

                // Clamps to 0 here and to the duration when moving forwards.
                if (position < 0) {
                    position = 0;
                }
            } else if (mode == 5) {
                position += step;

                if (position > duration) {
                    position = duration;
                }
            }
            
            AudioPlayer.getInstance().setPendingSeek(position);
            
            // Keeps a player that was in state 1 paused while the position moves.
            if (savedState == 1) {
                AudioPlayer.getInstance().pause();
            }
        }
    }
}
