/*
 * Plays an audio clip inline as a list row, with a play button, a stop button and a progress bar
 * between them. arrange or playAudio start a single download through the connection manager.
 * onComplete receives the stream and starts a loader thread that copies it into a buffer sized
 * from the content length, repainting after each chunk. Once the buffer is full, the clip goes to
 * the shared MediaPlayerController as audio/mpeg. Player events 604 and 602 update or clear the
 * playback position and duration, and paintContent draws download progress in grey with playback
 * progress in red over it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InlinePlayer extends ListItem2 implements PlayerListener2, DownloadListener, Runnable
{
    public String label3 = null;
    public boolean autoPlay = true;
    /**
     * Four images indexed 0 play unselected, 1 play selected, 2 stop unselected, 3 stop selected;
     * the size of image 0 sets the row layout.
     */
    private Image[] buttonImages;
    private int buttonHeight = 0;
    private int buttonWidth = 0;
    /**
     * 0 picks the play button and 1 the stop button; arrow keys, digit shortcuts and taps set it.
     */
    private int selectedButton = 0;
    private MediaPlayerController player;
    /**
     * A zero duration hides the red playback bar in paintContent.
     */
    private long duration = 0;
    private long position2 = 0;
    private ResourceRequest stream = null;
    private InputStream input = null;
    /**
     * Receives the whole download; bytesLoaded counts how much of it the loader thread has filled,
     * and playback waits until it equals totalBytes.
     */
    private byte[] audioData = null;
    private int totalBytes = 0;
    private int bytesLoaded = 0;
    private Thread loaderThread;
    /**
     * Absolute position from the last paint, used to turn tap coordinates into a button choice and
     * to tell the parent which row to refresh.
     */
    private int screenX = 0;
    private int screenY = 0;
    private int leftTime;
    private int rightTime;
    /**
     * Decimal text of leftTime and rightTime; a digit key equal to one of them acts on that
     * button, and both must be set for them to be drawn.
     */
    private String leftLabel = null;
    private String rightLabel = null;
    /**
     * Guards against queuing a second download; failures reset it so a later play can retry.
     */
    private boolean loadStarted = false;

    public InlinePlayer() {
        // The player comes from ObjectCache slot 6 rather than being created for each row.
        player = (MediaPlayerController)ObjectCache.get(6);
        try {
            buttonImages = new Image[4];
            buttonImages[0] = Image.createImage("/inline_play_unsel.png");
            buttonImages[1] = Image.createImage("/inline_play_sel.png");
            buttonImages[2] = Image.createImage("/inline_stop_unsel.png");
            buttonImages[3] = Image.createImage("/inline_stop_sel.png");
            buttonHeight = buttonImages[0].getHeight();
            buttonWidth = buttonImages[0].getWidth();
        } catch (Exception exception) {
            return;
        }
    }

    public final boolean handleEvent(int keyCode, int action) {
        boolean handled = true;
        // A matched digit shortcut falls through to the activation branch below, so one press both
        // selects and triggers a button.
        boolean matched = false;
        String digit;
        if ((digit = TextUtils.keyToDigit(keyCode)) != null) {
            if (digit.equals(leftLabel)) {
                matched = true;
                selectedButton = 0;
            } else if (digit.equals(rightLabel)) {
                matched = true;
                selectedButton = 1;
            }
        }
        if (TextUtils.isRightKey(action, keyCode)) {
            selectedButton = 1;
        } else if (TextUtils.isLeftKey(action, keyCode)) {
            selectedButton = 0;
        } else if (!TextUtils.isSoftKeyConflict(action, keyCode) && !matched) {
            handled = false;
        } else {
            // In state 2 only the stop button acts, and it clears duration to hide the bar; in any
            // other state only the play button acts. handled stays true even when the chosen
            // button does nothing.
            switch (player.getState()) {
                case 2:
                    if (selectedButton == 1) {
                        player.stop();
                        duration = 0;
                        notifyRepaint();
                        handled = true;
                    }
                    break;
                default:
                    if (selectedButton == 0) {
                        playAudio();
                        handled = true;
                    }
                    break;
            }
        }
        return handled;
    }

    public final int measure(MotionTracker tracker) {
        int positionX;
        // Taps in the left half of the row width select play and taps in the right half select
        // stop; e.g. with width 200, a tap 120 px from the row's left edge selects stop.
        if ((positionX = tracker.startX - screenX) < position / 2) {
            selectedButton = 0;
        } else {
            selectedButton = 1;
        }
        if (tracker.spare == 1) {
            return 3;
        }
        if (tracker.spare == 0) {
            return 4;
        }
        return 0;
    }

    public final void setLeftTime(int value) {
        leftTime = value;
        leftLabel = Integer.toString(leftTime);
    }

    public final void setRightTime(int value) {
        rightTime = value;
        rightLabel = Integer.toString(rightTime);
    }

    /**
     * Joins the right label before the left, e.g. left 1 and right 3 give "31"; null unless both
     * are set.
     */
    public final String getText() {
        String result = null;
        if (rightLabel != null && leftLabel != null) {
            result = new StringBuffer().append(rightLabel).append(leftLabel).toString();
        }
        return result;
    }

    public final void setName(String name) {
        label3 = name;
    }

    public final String getContent() {
        return null;
    }

    /**
     * Only the highlighted row listens to player events; losing the highlight also stops playback.
     */
    public final void setHighlighted(boolean highlighted) {
        if (highlighted) {
            player.addListener(this);
        } else {
            player.removeListener(this);
            player.stop();
        }
    }

    public final boolean isSelectable() {
        return true;
    }

    /**
     * Takes the given width as the row width and reserves 4 px above and below the buttons; with
     * autoPlay, a known url starts the download at first layout.
     */
    public final void arrange(int width, int extra, LayoutContext context) {
        position = width;
        height = buttonHeight + 8;
        if (autoPlay && label3 != null) {
            startLoad();
        }
    }

    private void startLoad() {
        if (!loadStarted) {
            loadStarted = true;
            // Uses priority 5, and this row receives the completion callbacks; run closes the
            // request once reading ends.
            stream = new ResourceRequest(label3, this, null, 5, null);
            ((ConnectionManager)UiTheme.getMidletItem(1)).enqueue(stream);
        }
    }

    private void notifyRepaint() {
        // Without a parent nothing is refreshed; the bounds are those recorded by the last paint.
        if (parent != null) {
            parent.setRowBounds(this, screenX, screenY, position, height);
        }
    }

    private void playAudio() {
        // Calling startLoad first means a play press before any download begins one. The clip
        // plays only once every byte has arrived, and run calls this again at that point.
        startLoad();
        if (audioData != null && totalBytes == bytesLoaded) {
            InputStream inputStream = new ByteArrayInputStream(audioData);
            player.play(inputStream, "audio/mpeg", null);
        }
    }

    public final void run() {
        int chunkSize = 0;
        // Reads at most 4096 bytes at a time so progress repaints between chunks, e.g. 10000 bytes
        // arrive as 4096, 4096 and 1808. End of stream or a read error stops the loop early,
        // leaving bytesLoaded short so playAudio does not play.
        while (bytesLoaded < totalBytes) {
            try {
                if ((chunkSize = input.read(audioData, bytesLoaded, Math.min(4096, totalBytes - bytesLoaded))) == -1) {
                    break;
                }
                bytesLoaded += chunkSize;
            } catch (Exception exception) {
                break;
            }
            notifyRepaint();
        }
        // The request is closed once reading stops, whether or not every byte arrived.
        if (stream != null) {
            stream.close();
            stream = null;
        }
        playAudio();
    }

    public final void onEvent(int messageType, Flag envelope, Object sender, Object payload) {
        if (messageType == 604) {
            // Both player values are divided by 1000 before being stored for the progress bar.
            position2 = player.getMediaTime() / 1000L;
            duration = player.getDuration() / 1000L;
            // When the player reports no duration but playback has moved, duration is estimated
            // from the byte count, e.g. 83750 bytes give 10000.
            if (duration == 0 && position2 > 0) {
                duration = totalBytes * 1000L / 8375;
            }
            notifyRepaint();
        } else if (messageType == 602) {
            // Event 602 clears both values, which removes the red bar on the next paint.
            position2 = 0;
            duration = 0;
            notifyRepaint();
        }
    }

    public final void onComplete(ResourceRequest requestItem, InputStream stream, long contentLength) {
        try {
            // Takes over the stream; the buffer for the full contentLength is allocated at once.
            requestItem.disableNotify();
            input = stream;
            totalBytes = (int)contentLength;
            audioData = new byte[totalBytes];
            loaderThread = new Thread(this, "InlinePlayer");
            loaderThread.start();
        } catch (OutOfMemoryError error) {
            loadStarted = false;
        } catch (Exception exception) {
            loadStarted = false;
        }
    }

    // A failed load may be started again by the next play.
    public final void onFailure(ResourceRequest requestItem, Exception error) {
        loadStarted = false;
    }

    public final void paintContent(Graphics graphics, int offsetX, int offsetY, int availableWidth, boolean highlighted) {
        // Cache the absolute screen position for tap measurement (accounts for graphics translation)
        screenX = offsetX + graphics.getTranslateX();
        screenY = offsetY + graphics.getTranslateY();
        // A highlighted row is drawn on black with white labels, otherwise on white with black
        // labels.
        int backgroundColor = 0xFFFFFF;
        if (highlighted) {
            backgroundColor = 0;
        }
        paintBackground(graphics, offsetX, offsetY, highlighted, position, height, backgroundColor, 2);
        // imageIndex is the left inset of the play button, mirrored on the right for stop: 4 px,
        // or 4 plus the left label width plus 3 when labels are drawn.
        int imageIndex = 4;
        int selectedIndex = 0;
        int unselectedIndex = 2;
        // Only a focused row shows the selected button with its highlighted image; an unfocused
        // row shows both unselected images.
        if (focused) {
            if (selectedButton == 0) {
                selectedIndex = 1;
                unselectedIndex = 2;
            } else {
                selectedIndex = 0;
                unselectedIndex = 3;
            }
        }
        if (leftLabel != null && rightLabel != null) {
            if (highlighted) {
                graphics.setColor(0xFFFFFF);
            } else {
                graphics.setColor(0);
            }
            Font font = UiTheme.getInstance().getFont(1, highlighted);
            graphics.setFont(font);
            graphics.drawString(leftLabel, offsetX + 4, offsetY + 4, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(rightLabel, offsetX + position - 4, offsetY + 4, Graphics.TOP | Graphics.RIGHT);
            imageIndex = 4 + (font.stringWidth(leftLabel) + 3);
        }
        graphics.drawImage(buttonImages[selectedIndex], offsetX + imageIndex, offsetY + 4, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(buttonImages[unselectedIndex], position + offsetX - imageIndex, offsetY + 4, Graphics.TOP | Graphics.RIGHT);
        // The bar lies between the two buttons with 4 px gaps, e.g. width 200, no labels and 20 px
        // buttons give an inset of 28 and a bar 144 px wide.
        imageIndex += buttonWidth + 4;
        graphics.setColor(0);
        graphics.fillRect(offsetX + imageIndex, offsetY + 4, position - 2 * imageIndex, buttonHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(offsetX + imageIndex, offsetY + 4, position - 2 * imageIndex, buttonHeight);
        int progressWidth;
        // The fills sit 3 px inside the outline; in the example above the inner width is 138, so
        // half the bytes loaded draws 69 px of grey.
        imageIndex += 3;
        progressWidth = 0;
        if (totalBytes != 0) {
            progressWidth = (position - 2 * imageIndex) * bytesLoaded / totalBytes;
            graphics.setColor(0x727272);
            graphics.fillRect(offsetX + imageIndex, offsetY + 7, progressWidth, buttonHeight - 5);
        }
        if (duration != 0) {
            // Playback progress is drawn over the download bar in red and clamped to the inner
            // width, since the position can pass an estimated duration.
            progressWidth = (position - 2 * imageIndex) * (int)position2 / (int)duration;
            progressWidth = Math.min(position - 2 * imageIndex, progressWidth);
            graphics.setColor(0xFF0000);
            graphics.fillRect(offsetX + imageIndex, offsetY + 7, progressWidth, buttonHeight - 5);
        }
    }
}
