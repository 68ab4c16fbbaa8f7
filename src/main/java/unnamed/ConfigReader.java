/*
 * Reads indexed configuration values from a ResourceSource and splits a bundled text resource into
 * tokens. open wraps the two strings in a ResourceBundle, which then answers every getString
 * lookup. loadResourceTokens reads the resource "/global/_" plus the given name, turns newlines
 * into spaces, splits on single spaces and strips double quotes from each token. Any failure in
 * that method, including a missing resource, surfaces as ChunkerException(0).
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class ConfigReader {
   private ResourceSource source;

   private ConfigReader(String first, String second, ResourceSource source) {
      this.source = source;
   }

   public static ConfigReader open(String first, String second) throws ChunkerException, ProtocolException {
      ResourceBundle bundle = new ResourceBundle(first, second);
      return new ConfigReader(first, second, bundle);
   }

   private Object readValue(int index) throws ChunkerException {
      return this.source.getValue(index);
   }

   public final String getString(int index) throws ChunkerException {
      Object value;
      // A value that is not a String, including null, is rejected with ChunkerException(2).
      if(!((value = this.readValue(index)) instanceof String)) {
         throw new ChunkerException(2);
      } else {
         return (String)value;
      }
   }

   public static String[] loadResourceTokens(String name) {
      // An empty name falls back to "device", giving the path "/global/_device".
      if(name.equals("")) {
         name = "device";
      }

      InputStream stream = null;
      InputStreamReader reader = null;

      try {
         // The leading slash makes the path absolute, so it is looked up from the classpath root;
         // for name "x" the path is "/global/_x".
         if((stream = name.getClass().getResourceAsStream("/global/_" + name)) == null) {
            // Thrown inside the try, so the catch below replaces code 7 with code 0.
            throw new ChunkerException(7);
         }

         char[] buffer = new char[512];
         // Reads of at most 512 chars repeat until the end, so the whole resource is tokenised.
         // An empty resource returns -1 at once, which makes the String constructor throw.
         int count = (reader = new InputStreamReader(stream)).read(buffer, 0, buffer.length);
         StringBuffer all = new StringBuffer(new String(buffer, 0, count));
         while((count = reader.read(buffer, 0, buffer.length)) != -1) {
            all.append(buffer, 0, count);
         }
         String text = all.toString().replace('\n', ' ');
         Vector tokens = new Vector();
         int start = 0;

         int end;
         // For the text a "b" c, the tokens collected here are "a" and "b", because the quotes
         // become spaces and are trimmed away; "c" is handled after the loop.
         while((end = text.indexOf(" ", start)) != -1) {
            tokens.addElement(text.substring(start, end).replace('"', ' ').trim());
            start = end + 1;
         }

         // The last token gets the same quote stripping and trimming; an empty last token is
         // dropped. Consecutive spaces produce empty tokens.
         String last = text.substring(start).replace('"', ' ').trim();
         // An empty last token is still kept when it would be the only one, so the result always
         // has at least one element.
         if(last.length() > 0 || tokens.isEmpty()) {
            tokens.addElement(last);
         }
         String[] result = new String[tokens.size()];
         tokens.copyInto(result);
         return result;
      } catch (Exception e) {
         throw new ChunkerException(0);
      } finally {
         // Runs on success and on failure, closing the reader before the underlying stream.
         FileUtil.closeReader(reader);
         FileUtil.closeInput(stream);
      }
   }
}
