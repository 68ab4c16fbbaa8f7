package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An item that can be played.
 */
public interface MediaItem {
    
    /**
     * Called to notify the media item it will be played soon, so that it
     * can prepare itself.
     */
    void prepare() throws IOException;

    /**
     * Called to notify the media item that it is done and that any cleanup
     * work can be performed.
     */
    void close() throws IOException;

    int getTrackNumber();
    
    /**
     * A long, so sizes past the int range of about 2 GB still fit.
     */
    long getFileSize();
    
    Image getImage();
    
    int getRank();
    
    int getParentId();

    int getTrackId();

    int getFlags();

    String getTitle();

    String getYear();
    
    String getAlbum();

    String getGenre();

    String getArtistName();

}
