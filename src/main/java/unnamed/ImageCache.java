package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reference-counted images keyed by id together with width and height.
 */
public final class ImageCache
{
  private static Hashtable images = new Hashtable();

  private static final class Entry
  {
    ImageHolder image;
    int refCount;
  }

  public static void cacheImage(int id, ImageHolder image)
  {
    long key = 0L;
    // The id fills the high 32 bits, with width and height in 16 bits each. For example, id 5 at
    // 100x50 gives 0x0000000500640032.
    key |= (long)id << 32;
    key |= (image.getWidth() & 0xFFFF) << 16;
    key |= (long)(image.getHeight() & 0xFFFF);

    Entry entry = new Entry();
    entry.image = image;
    entry.refCount = 1;

    // This replaces any entry with the same key, resetting its count to 1.
    images.put(Long.valueOf(key), entry);
  }

  public static ImageHolder getCachedImage(int id, int width, int height)
  {
    long key = 0L;
    key |= (long)id << 32;
    key |= (width & 0xFFFF) << 16;
    key |= (long)(height & 0xFFFF);

    Entry entry = (Entry)images.get(Long.valueOf(key));
    if(entry == null)
    {
      return null;
    }

    entry.refCount++;
    return entry.image;
  }

  public static void releaseImage(int id, int width, int height)
  {
    long key = 0L;
    key |= (long)id << 32;
    key |= (width & 0xFFFF) << 16;
    key |= (long)(height & 0xFFFF);

    Entry entry = (Entry)images.get(Long.valueOf(key));
    if(entry != null)
    {
      entry.refCount--;
      // The entry is removed once every get has been matched by a release.
      if(entry.refCount <= 0)
      {
        images.remove(Long.valueOf(key));
      }
    }
  }

  /**
   * Images that the screens name by number: image n is read from the resource "/n.png"; it is
   * loaded on first use and kept. A missing image gives null.
   */
  private static Hashtable numbered = new Hashtable();

  public static Image loadImage(int id)
  {
    Integer key = new Integer(id);
    Image image = (Image)numbered.get(key);
    if(image == null)
    {
      try
      {
        image = Image.createImage("/" + id + ".png");
        numbered.put(key, image);
      }
      catch(IOException e)
      {
      }
    }
    return image;
  }

  /**
   * Image of the resource at path, through FontCache, which keeps resource images by name; null
   * when the resource cannot be loaded.
   */
  public static Image getImageByName(String path)
  {
    ImageHolder holder = FontCache.getFont(path);
    return FontCache.isDefaultFont(holder) ? null : holder.image;
  }

  /** Width of numbered image id, 0 when it is missing. */
  public static int imageWidth(int id)
  {
    Image image = loadImage(id);
    return image == null ? 0 : image.getWidth();
  }

  /** Height of numbered image id, 0 when it is missing. */
  public static int imageHeight(int id)
  {
    Image image = loadImage(id);
    return image == null ? 0 : image.getHeight();
  }
}
