package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class UrlImage
  extends ImageTask
  implements LoadListener2
{
  public String url;
  private ResourceRequest loadTask = null;

  /**
   * Create UI image 
   * @param url
   * @param width
   * @param height
   * @param resId
   * @param listener
   */
  public UrlImage(String url, int width, int height, int resId, ImageCallback listener) {
    // For local URLs, a missing width or height is taken from the cached image. A non-zero size
    // passed in is kept.
    super(width, height, resId, listener);
    
    this.url = url;
    Image img;
    // Try to compute the image size
    if (
    		((width == 0) || (height == 0)) && 
    		TextUtils.isLocalUrl(url) && 
    		((img = loadImage()) != null)
		) {
    	if (width == 0) this.width = img.getWidth();
    	if (height == 0) this.height = img.getHeight();
    }
  }
  
  public boolean isReady() {
    boolean ready;
    CacheLoader rcache = (CacheLoader)UiTheme.getMidletItem(3);
    
    // Local URLs and URLs already in the resource cache report false; every other URL reports
    // true.
    if (TextUtils.isLocalUrl(url) || rcache.hasEntry(url, true)) {
    	ready = false;
    } else {
    	ready = true;
    }
    return ready;    
  }
  
  public void startLoad() {
      // Only "res:" URLs are read from the application; every other scheme goes through the
      // connection queue.
      if (url.startsWith("res:")) {
          loadResource();
      } else {
          loadFromNetwork();
      }
  }
  
  /**
   * Load the image from the application resources
   */
  private void loadResource() {    
      Image img;
      if ((img = loadImage()) != null) {
          scaleAndNotify(img, true);
          synchronized (this) {
              // 2 marks a finished load; fail sets 3.
              state = 2;
              loadTask = null;
          }
      } else {
          InputStream input;
          String resPath = resourcePath();
          // When the resource is missing too, the load fails.
          if ((input = getClass().getResourceAsStream(resPath)) != null) {
              try {
                  // available() is taken as the full length, and onStreamLoaded fails unless
                  // exactly that many bytes arrive.
                  onStreamLoaded(null, input, input.available());
              } catch (Exception e) {
                  onLoadError(null, e);
              } finally {
                  try { input.close(); } catch (IOException e) { }
              }
          } else {
              onLoadError(null, new IOException("Resource not found: " + resPath));
          }
      }
  }
  
  /**
   * Load the image from the image cache
   * @return
   */
  private Image loadImage() {
      String resPath = resourcePath();
      Image img = ImageCache.getImageByPath(resPath);
      return img;
  }

  private String resourcePath() {
      String resPath = url.substring(4);         
      if (resPath.startsWith("//")) {
          resPath = resPath.substring(1);
      }
      return resPath;
  }

  private void loadFromNetwork() {
      ConnectionManager tasks = (ConnectionManager)UiTheme.getMidletItem(1);
      long timeout = AppSettings.getInstance().getInt("max.page.timeout", 30000);
      CacheLoader rcache = (CacheLoader)UiTheme.getMidletItem(3);
      // Not implemented for other resource cache (file or disabled)
      boolean cacheValues = AppSettings.getInstance().getBoolean("cache.decoded", false);
      
      // Decoded images are shared only through a ResourceCache with cache.decoded set; decodeBytes
      // stores under the same test.
      if (cacheValues && (rcache instanceof ResourceCache)) {
          // reuse an already decoded image
          Object o;
          if ((o = ((ResourceCache)rcache).hasPending(url)) != null) {
              scaleAndNotify((Image)o, true);
              return;
          }
      }

      // Create the task that handles this ResourceCache URL and get the
      // resource
      ResourceRequest task = new ResourceRequest(url, this, rcache, 7, null);
      task.setRequestType(1);
      // Do not cache the result
      task.setCacheable(false);
      task.setTimeout(timeout);
      tasks.enqueue(task);
      loadTask = task;
  }

  public synchronized void cancelLoad() {

    if (loadTask != null) {
    	loadTask.onRequest();
    	loadTask = null;
    }
  }
  
  /** LoadListener2 interface method implementation */
  public void onStreamLoaded(final ResourceRequest req, InputStream entity, long contentLength) {
    try {
      if (entity == null) return;
      // no stream       
      if ((contentLength < 0) || (contentLength > Integer.MAX_VALUE)) {
      	throw new IOException("Invalid content length");
      }
      int length = (int) (contentLength);
      // contains the bytes from the inputStream       
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
      // Buffers are capped at 4 KB: a 10000-byte image is read in at least three chunks.
      byte[] chunk = new byte[Math.min(length, 4096)];
      
      int available = length;
      int nread = 0;
      
      // read all the bytes from the inputStream
      while (available > 0) {
      	nread = entity.read(chunk, 0, Math.min(available, chunk.length));
      	if (nread == -1) break;
      	out.write(chunk, 0, nread);
      	available -= nread;
      }
          
      // A stream that ends early fails here instead of passing a truncated image to the decoder.
      if (out.size() != length) {
      	throw new IOException("Invalid content length");
      }
      final byte[] buffer = out.toByteArray();
    
      // Decode in a thread?
      boolean async = AppSettings.getInstance().getBoolean("async.dec.image", false);
      if (!async) {
          decodeBytes(req, buffer);
      } else {
          // decode on a separate thread
          Thread t = new Thread() {
              // Local reference
              private ResourceRequest request;
              private byte[] bytes;
   
              { 
                  bytes = buffer;
                  // Keep reference to the full req object  
                  request = req;
              }
              
              public void run() {
                  decodeBytes(request, bytes);
              }
          };
          t.start();
      }     
    } catch (Throwable e) {
      fail(e);
    }
  }
  
  private void decodeBytes(ResourceRequest req, byte[] bytes) {
      try {          
          // decode the byte array into an Image
          // and return it to the caller (scaleAndNotify will be called)           
          Image img = scaleAndNotify(Image.createImage(bytes, 0, bytes.length), true);

          // Not implemented for other resource cache (file or disabled)
          boolean cacheValues = AppSettings.getInstance().getBoolean("cache.decoded", false);
          CacheLoader rcache;

          if (cacheValues && ((rcache = (CacheLoader)UiTheme.getMidletItem(3)) instanceof ResourceCache)) {
              ((ResourceCache)rcache).setValue(url, img);
          }                       
          
          synchronized (this) {
              state = 2;
              loadTask = null;
          }
      } catch (Throwable e) {
          fail(e);
      }
  }

  /** LoadListener2 interface method implementation */
  public void onLoadError(ResourceRequest req, Exception e) {
    fail(e);
  }

  private void fail(Throwable e) {
    // state and loadTask change under the same lock that cancelLoad uses.
    synchronized (this) {
      state = 3;
      loadTask = null;
    }
    super.fail(e, true);
  }

}
