package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
*
*  a wrapper and convenience API on top of the resource source
*/
public final class MetaResources
{
   /**
    * Cached once read; null means not yet detected, and setDefaultLocale can replace it at any
    * time.
    */
   private static String defaultLocale;

   // the resource source backing this bundle
   private ResourceSource source;

   //==============PUBLIC INSTANCE FIELDS===============================
   public String locale;

   //================ CONSTRUCTOR =====================================
   private MetaResources( String bundleName, String locale, ResourceSource source )
   {
      this.locale = locale;
      this.source = source;
   }

   /**
   * create by reading the meta-file
   */
   public final static MetaResources forBaseName( String bundleName )
      throws ResourceException, RuntimeFailure
   {
      return forBaseNameAndLocale( bundleName, detectLocale() );
   }

   /** create by reading the meta-file */
   public final static MetaResources forBaseNameAndLocale( String bundleName, String locale )
      throws ResourceException, RuntimeFailure
   {
      // The meta-file source is built for the given locale; bundleName itself is not kept by the
      // instance.
      ResourceBundle metaSource = new ResourceBundle( bundleName, locale );

      return new MetaResources( bundleName, locale, metaSource );
   }

   /** retrieve a resource by key */
   private Object lookup( int resourceId )
      throws ResourceException
   {
      return source.getValue( resourceId );
   }

   //===================== TYPED GETTERS ======================================

   /** retrieve a string resource by message key*/
   public final String getString( int resourceId )
      throws ResourceException
   {
      Object resource;
      // Any non-String resource, including null, is rejected with code 2 rather than cast.
      if ( !( ( resource = this.lookup( resourceId ) ) instanceof String ) )
         throw new ResourceException(2,
            "Wrong resource type");

      return (String) resource;
   }


   //=========================SUPPORT METHODS======================

   /** read a meta-file here */
   public static String[] readMetaFile( String baseName )
   {
      // An empty base name falls back to the "device" meta-file.
      if ( baseName.equals( "" ) )
         baseName = "device";

      InputStream metaFileIn = null;
      try
      {
         // get the global directory file...
         // The resource path is "/global/_" plus the base name, for example "/global/_device".
         if ( ( metaFileIn = baseName.getClass().getResourceAsStream(
            "/global/" + "_" + baseName ) ) == null )
            throw new ResourceException(7,
               "Not found metafile for base name \"" + baseName + "\"" );

         String strLine;
         InputStreamReader r = null;

         // read into a large temp buffer;
         char lineBuffer[] = new char[512];
         // Reads repeat until the end of the stream, so the whole file is collected.
         StringBuffer text = new StringBuffer();
         r = new InputStreamReader( metaFileIn );
         int count;
         while ( ( count = r.read( lineBuffer, 0, lineBuffer.length ) ) != -1 )
            text.append( lineBuffer, 0, count );
         // Newlines become spaces so the whole file splits as one space-separated list.
         strLine = text.toString().replace( '\n', ' ' );

         // split on spaces into a vector
         int linePos = 0;
         int newLinePos;
         Vector partVector = new Vector();
         while ( ( newLinePos = strLine.indexOf( " ", linePos ) ) != -1 )
         {
            // Quotes are blanked and the part trimmed, so "a" becomes a; two spaces in a row yield
            // an empty part.
            partVector.addElement( strLine.substring( linePos, newLinePos ).replace( '"', ' ' ).trim() );
            linePos = newLinePos + 1;
         }

         // The text after the last space gets the same quote removal and trimming; an empty
         // trailing part is dropped.
         String lastPart = strLine.substring( linePos ).replace( '"', ' ' ).trim();
         if ( lastPart.length() > 0 || partVector.isEmpty() )
            partVector.addElement( lastPart );

         // return array representing all the parts of the file
         String[] fileLines = new String[partVector.size()];
         partVector.copyInto( fileLines );

         return fileLines;
      }
      catch ( Exception e )
      {
         // Every failure, including the not-found case above, is rethrown as code 0 with only the
         // message kept.
         throw new ResourceException(0, e.getMessage() );
      }
      finally
      {
         if ( metaFileIn != null )
            try { metaFileIn.close(); } catch ( Exception ce ) { }
      }
   }

   private static String detectLocale()
   {
      InputStream defaultLocaleIn;

      // Detection runs only while nothing is cached; once set, the file is never read again.
      if( defaultLocale == null )
      {
         if (
            // we're looking for the default locale file
            defaultLocale == null &&
            ( defaultLocaleIn = "".getClass().getResourceAsStream(
            "/global/" + "default_locale" ) ) != null )
         {
            try
            {
               InputStreamReader r = null;

               // read into a large temp buffer;
               char lineBuffer[] = new char[512];
               int count = ( r = new InputStreamReader( defaultLocaleIn ) ).read( lineBuffer, 0,
                  lineBuffer.length );

               // A read failure leaves defaultLocale null, so the "en-US" fallback below applies.
               defaultLocale = new String( lineBuffer, 0, count );
               defaultLocale = defaultLocale.trim();
            }
            catch( Exception e )
            {
            }
            finally
            {
               try { defaultLocaleIn.close(); } catch( Exception ce ) { }
            }
         }

         // With no default_locale resource the locale is "en-US".
         defaultLocale = defaultLocale != null ? defaultLocale: "en-US";
      }
      return defaultLocale;
   }

   public static void setDefaultLocale( String locale )
   {
      MetaResources.defaultLocale = locale;
   }
}
