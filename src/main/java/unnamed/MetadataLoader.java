/*
 * Reads a track description from a URI. StreamParser, built with a TagTable, calls itemChanged,
 * textChanged and indexChanged, and these build a TrackInfo2 and its Records step by step.
 * Callbacks before tag 17 are ignored. After it, tag 46 raises a depth counter that decides
 * whether new records go to tracks or extraTracks, tag 26 opens a record, tag 7 fills its numbers,
 * and text followed by index 7 sets its key. Any failure, including validation, makes load return
 * null.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class MetadataLoader implements Listener {
   private boolean started;
   private int depth;
   private TrackInfo2 result;
   private Record currentEntry;
   private String pendingTitle;

   public final TrackInfo2 load(String uri) {
      InputStream is = null;

      try {
         is = Connector.openInputStream(uri);
         // Per-load state is reset here so one loader can serve several loads; currentEntry is
         // cleared again in finally.
         this.depth = 0;
         this.started = false;
         this.result = null;
         (new StreamParser(new TagTable())).parse(is, null, this);
         // If tag 17 never arrived, result is null and validate throws, which the catch turns into
         // a null return.
         this.validate(this.result);
      } catch (Exception e) {
         // Parse and I/O errors, NumberFormatException and each ErrorCodeException from the checks
         // all end here.
         this.result = null;
      } finally {
         FileUtil.closeInput(is);
         this.currentEntry = null;
      }

      return this.result;
   }

   private void validate(TrackInfo2 rec) {
      Vector tracks = rec.tracks;
      Vector extraTracks = rec.extraTracks;
      // Both lists must exist and hold at least one record, and each record must pass checkEntry.
      if (tracks == null || extraTracks == null) {
         throw new ErrorCodeException(45555);
      } else if (tracks.size() != 0 && extraTracks.size() != 0) {
         for(int i = 0; i < tracks.size(); ++i) {
            this.checkEntry((Record)tracks.elementAt(i));
         }

         for(int i = 0; i < extraTracks.size(); ++i) {
            this.checkEntry((Record)extraTracks.elementAt(i));
         }

      } else {
         throw new ErrorCodeException(45555);
      }
   }

   private void checkEntry(Record entry) {
      checkString(entry.label);
      checkString(entry.value);
      checkString(entry.key);
      checkNonNegative(entry.type);
      checkNonNegative(entry.flags);
   }

   private static void checkString(String s) {
      if (!StringUtil.isNotEmpty(s)) {
         throw new ErrorCodeException(45555);
      }
   }

   private static void checkNonNegative(int value) {
      if (value < 0) {
         throw new ErrorCodeException(45555);
      }
   }

   /**
    * Handles tag 46. depth only grows, so the first occurrence sets duration and name, the second
    * sets format, and a third fails the load.
    */
   private void parseCount(StringPairList list) {
      long duration = 0L;
      String text = null;
      int hasDuration = 0;
      if (this.started) {
         ++this.depth;
         if (this.depth > 2) {
            throw new ErrorCodeException(45555);
         } else {
            if (list != null) {
               for(int i = 0; i < list.count; ++i) {
                  ConfigValue entry;
                  switch((entry = list.get(i)).level) {
                     case 14:
                        text = entry.rawValue;
                        break;
                     case 48:
                        // A non-numeric value throws NumberFormatException, so load returns null.
                        duration = Long.parseLong(entry.rawValue);
                        hasDuration = 1;
                        break;
                     default:
                        break;
                  }
               }
            }

            switch(this.depth) {
               case 1:
                  // The first level needs attribute 48; for example 14="Song" with 48="215" gives
                  // name "Song" and duration 215.
                  if (hasDuration == 0) {
                     throw new ErrorCodeException(45555);
                  }

                  this.result.duration = duration;
                  this.result.name = text;
                  return;
               case 2:
                  this.result.format = text;
               default:
            }
         }
      } else {
         throw new ErrorCodeException(45555);
      }
   }

   /**
    * Handles tag 26: a new current Record takes attribute 14 as value and 24 as label, then joins
    * tracks at depth 1 or extraTracks at depth 2; at depth 0 it stays current but joins neither
    * list.
    */
   private void parseEntry(StringPairList list) {
      if (!this.started) {
         throw new ErrorCodeException(45555);
      } else if (list == null) {
         throw new ErrorCodeException(45555);
      } else {
         this.currentEntry = new Record();

         for(int i = 0; i < list.count; ++i) {
            ConfigValue entry;
            switch((entry = list.get(i)).level) {
               case 14:
                  this.currentEntry.value = entry.rawValue;
                  break;
               case 24:
                  this.currentEntry.label = entry.rawValue;
                  break;
               default:
                  break;
            }
         }

         switch(this.depth) {
            case 1:
               this.result.addTrack(this.currentEntry);
               return;
            case 2:
               this.result.addExtraTrack(this.currentEntry);
            default:
         }
      }
   }

   /**
    * Handles tag 7 on the current record: attribute 27 sets flags and 28 sets type, both read with
    * asIntOr(0). A missing list or current record fails the load.
    */
   private void parseRange(StringPairList list) {
      if (!this.started) {
         throw new ErrorCodeException(45555);
      } else if (list != null && this.currentEntry != null) {
         for(int i = 0; i < list.count; ++i) {
            ConfigValue entry;
            switch((entry = list.get(i)).level) {
               case 27:
                  this.currentEntry.flags = entry.asIntOr(0);
                  break;
               case 28:
                  this.currentEntry.type = entry.asIntOr(0);
                  break;
               default:
                  break;
            }
         }

      } else {
         throw new ErrorCodeException(45555);
      }
   }

   /**
    * Runs on index 7: moves the text last passed to textChanged into the current record's key. No
    * pending text fails the load; no current record throws NullPointerException, which load also
    * turns into null.
    */
   private void applyPendingTitle() {
      if (!this.started) {
         throw new ErrorCodeException(45555);
      } else if (this.pendingTitle == null) {
         throw new ErrorCodeException(45555);
      } else {
         this.currentEntry.key = this.pendingTitle;
         this.pendingTitle = null;
      }
   }

   public final void itemChanged(int index, StringPairList list) {
      if (!this.started) {
         // Nothing is read until the root element (tag 17) has been seen
         if (index == 17) {
            this.result = new TrackInfo2();
            this.started = true;
         }

      } else {
         switch(index) {
            case 7:
               this.parseRange(list);
               break;
            case 26:
               this.parseEntry(list);
               break;
            case 46:
               this.parseCount(list);
         }

      }
   }

   public final void textChanged(String newValue) {
      // Only the latest text is kept; each call overwrites it until index 7 consumes it.
      this.pendingTitle = newValue;
   }

   public final void indexChanged(int index) {
      switch(index) {
         case 7:
            this.applyPendingTitle();
         default:
      }
   }
}
