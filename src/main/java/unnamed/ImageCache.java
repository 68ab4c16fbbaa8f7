package unnamed;

import java.util.Hashtable;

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
}
