/*
 * Looks up values in up to three .res resources under /global, built from a name and an optional
 * variant that may hold a dash-separated prefix and suffix. Each resource that exists is wrapped
 * in a ResourceIndex, and getValue returns the first answer from them that does not throw.
 */
package unnamed;

import java.io.InputStream;

public final class ResourceBundle implements ResourceSource {
   private String name;
   private String variant;
   private ResourceSource[] sources;
   private String[] paths;

   public ResourceBundle(String name, String variant) {
      this.name = name;
      this.variant = variant;
      // An empty name falls back to "device".
      if(name.equals("")) {
         this.name = "device";
      }

      this.buildPaths();
   }

   // Most specific variant first, then the prefix alone, then the plain name.
   private void buildPaths() {
      String prefix = null;
      String suffix = null;
      if(this.variant != null) {
         int dash;
         // Without a dash the whole variant becomes the suffix, but paths 0 and 1 need a prefix,
         // so only the plain-name path is tried; a variant "a-b" adds /global/a-b/ and /global/a/.
         if((dash = this.variant.indexOf("-")) > -1) {
            prefix = this.variant.substring(0, dash);
         } else {
            dash = -1;
         }

         suffix = this.variant.substring(dash + 1);
      }

      this.paths = new String[3];
      this.sources = new ResourceSource[3];
      if(prefix != null) {
         if(suffix != null) {
            this.paths[0] = "/global/" + prefix + "-" + suffix + "/" + this.name + ".res";
         }

         this.paths[1] = "/global/" + prefix + "/" + this.name + ".res";
      }

      this.paths[2] = "/global/" + this.name + ".res";

      for(int i = 0; i < this.paths.length; ++i) {
         if(this.paths[i] != null) {
            InputStream stream = this.getClass().getResourceAsStream(this.paths[i]);
            if(stream != null) {
               this.sources[i] = new ResourceIndex(this.paths[i], stream);
            }
         }
      }

   }

   public final Object getValue(int index) throws ChunkerException {
      for(int i = 0; i < this.sources.length; ++i) {
         if(this.sources[i] != null) {
            try {
               // A source that throws passes the lookup to the next one; if none answers,
               // ChunkerException(1) is thrown.
               Object item = this.sources[i].getValue(index);
               return item;
            } catch (Exception e) {
            }
         }
      }

      throw new ChunkerException(1);
   }
}
