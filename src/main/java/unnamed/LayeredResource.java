package unnamed;

import java.io.InputStream;
import java.util.Enumeration;

/**
 * RecordAccess implementation which loads resources in layered
 * fashion and returns the first one that can be loaded.
 * 
 * The locale format is: langCode "-" regionCode
 */
public final class LayeredResource implements RecordAccess
{

  private final String localeSpec;
  private final String resourceName;
  private RecordAccess[] layers;
  private String[] layerPaths;
  private boolean stopOnFirstFailure;

  /**
   * Opens all available resource layers for the given name and locale.
   */
  public LayeredResource(String resourceName, String localeSpec)
  {
    this.localeSpec = localeSpec;
    if( resourceName.equals("") )
      this.resourceName = "device";
    else
      this.resourceName = resourceName;

    loadLayers();
  }

  private void loadLayers()
  {
    // separate language and country parts from locale
    String lang = null, country = null;
    if( localeSpec != null )
    {
      int i; 
      if( (i = localeSpec.indexOf("-")) > -1 )
        lang = localeSpec.substring(0, i);
      else
        lang = localeSpec;
      if( i > -1 )
        country = localeSpec.substring(i + 1);
    }

    layerPaths = new String[3];
    layers = new RecordAccess[3];

    if( lang != null )
    {
      if(country != null)
        layerPaths[0] = "/global/" + lang + "-" + country + "/" + resourceName + ".res";
      layerPaths[1] = "/global/" + lang + "/" + resourceName + ".res";
    }
    layerPaths[2] = "/global/" + resourceName + ".res";

    // open resources
    for(int i = 0; i < layerPaths.length; i++)
    {
      if( layerPaths[i] != null )
      {
        // try to open resource
        InputStream in;
        if((in = StringUtil.getResourceAsStream(layerPaths[i])) != null)
        {
          layers[i] = new ResourceStore(layerPaths[i], in);
        }
      }
    }

  }

  public final Object getRecord(int id, boolean load)
  {
    // load first layer only
    int layersToTry = (load && layers.length > 0) ? 1 : layers.length;

    // try each layer
    for( int i = 0; i < layersToTry; i++ )
    {
      try
      {
        // try next layer if current one is not available
        if( layers[i] != null )
          return layers[i].getRecord(id, false);
      }
      catch( Exception e ) { }

      // return if required
      if( stopOnFirstFailure ) break;
    }

    // no more layers
    throw new AppException2(1);
  }

  public final void close()
  {
    // close all streams
    if( layers != null )
      for(int i = 0; i < layers.length; i++)
      {
        RecordAccess l;
        if( (l = layers[i]) != null ) l.close();
      }
  }

  public final Enumeration getRecordIds()
  {
    return null;
  }

  public final void deleteRecord(int id)
  {
  }

}
