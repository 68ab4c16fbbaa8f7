/*
 * Typed view over a slot table of images with size queries for layout. The minimum sizes are the
 * largest width and height over all filled slots. Per-item sizes read one slot with fallback
 * enabled and give 0 when the slot yields nothing.
 */
package unnamed;

public final class ImageGrid extends SlotTable {
  public ImageGrid(int capacity) {
    super(capacity);
  }

  public final ImageHolder getImage(int index, boolean fallback) {
    return (ImageHolder)super.getSlot(index, fallback);
  }

  public final void setImage(ImageHolder image, int index) {
    super.putSlot((Object)image, index);
  }

  /**
   * Scans the raw slots array rather than calling getSlot, so empty slots are skipped and no
   * fallback applies; an empty grid gives 0.
   */
  public final int getMinimumWidth() {
    int maxWidth = 0;
    for(int i = 0; i < this.slots.length; i++) {
      final ImageHolder image = (ImageHolder)this.slots[i];
      if(image != null) {
        maxWidth = Math.max(maxWidth, image.getWidth());
      }
    }
    return maxWidth;
  }

  public final int getItemWidth(int index) {
    final ImageHolder image = (ImageHolder)super.getSlot(index, true);
    return image != null ? image.getWidth() : 0;
  }

  public final int getMinimumHeight() {
    int maxHeight = 0;
    for(int i = 0; i < this.slots.length; i++) {
      final ImageHolder image = (ImageHolder)this.slots[i];
      if(image != null) {
        maxHeight = Math.max(maxHeight, image.getHeight());
      }
    }
    return maxHeight;
  }

  public final int getItemHeight(int index) {
    final ImageHolder image = (ImageHolder)super.getSlot(index, true);
    return image != null ? image.getHeight() : 0;
  }
}
