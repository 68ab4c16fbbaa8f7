/*
 * Callback that receives the Image produced for an ImageRequest.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract interface ImageCallback
{

    public abstract void setIcon(ImageRequest imagetask, Image image);
}
