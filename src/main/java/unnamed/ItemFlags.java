/*
 * Reads attributes of a ContentNode through getIntegerValue keys and tests bits of the integer
 * stored under key 65542. A missing value reads as -1 for rank and index and as 0 for the flags.
 * isCurrentSlot instead compares a slot id with the player's current track. It picks which track
 * id to compare from the direction, and only allows that direction in certain playback modes.
 */
package unnamed;

public final class ItemFlags {
   private ItemFlags() {
   }

   public static int getRank(ContentNode item) {
      Integer value;
      if((value = item.getIntegerValue(40)) != null) {
         return value.intValue();
      } else {
         return -1;
      }
   }

   public static int getIndex(ContentNode item) {
      Integer value;
      if((value = item.getIntegerValue(35)) != null) {
         return value.intValue();
      } else {
         return -1;
      }
   }

   /**
    * A null item is never hidden; every other method here expects a non-null item.
    */
   public static boolean isHidden(ContentNode item) {
      if(item == null) {
         return false;
      } else {
         int flags;
         if(((flags = getFlags(item)) & 1024) != 0) {
            return true;
         } else {
            return false;
         }
      }
   }

   public static boolean isFiltered(ContentNode item) {
      int flags;
      // True when bit 64 or 8192 is set, unless bit 256 (the isFolder bit) is set, which always
      // makes it false.
      if(((flags = getFlags(item)) & 64) == 0 && (flags & 8192) == 0 || (flags & 256) != 0) {
         return false;
      } else {
         return true;
      }
   }

   public static boolean isFavorite(ContentNode item) {
      int flags;
      if(((flags = getFlags(item)) & 512) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isAvailable(ContentNode item) {
      int flags = getFlags(item);
      Integer value = item.getIntegerValue(40);
      int rank = -1;
      if(value != null) {
         rank = value.intValue();
      }

      // True only with bits 64 and 256 both clear and a rank of 0 or more under key 40. A missing
      // rank counts as -1 and fails.
      if((flags & 64) == 0 && (flags & 256) == 0 && rank >= 0) {
         return true;
      } else {
         return false;
      }
   }

   public static int getFlags(ContentNode item) {
      Integer value;
      return (value = item.getIntegerValue(65542)) == null?0:value.intValue();
   }

   public static boolean isFolder(ContentNode item) {
      int flags;
      if(((flags = getFlags(item)) & 256) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean hasId(ContentNode item) {
      Integer value;
      // Uses the same key 40 as getRank. Only a missing value or exactly -1 is false, so other
      // negative values still count.
      if((value = item.getIntegerValue(40)) != null && value.intValue() != -1) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isCurrentSlot(boolean forward, int slotId) {
      PlayerController player;
      int mode = (player = (PlayerController)ObjectCache.get(5)).getPlaybackMode();
      // The current track's record id is the local id, its id the catalog id; no track matches
      // nothing.
      ItemData track;
      if((track = player.getCurrentTrack()) == null) {
         return false;
      }
      // matches is cleared when the mode does not allow this direction. Forward needs mode 0 or 2,
      // and backward needs mode 1 or 2. For example, mode 1 with forward gives false whatever
      // slotId is.
      int matches = 1;
      int current;
      if(forward) {
         current = track.recordId;
         if(mode != 0 && mode != 2) {
            matches = 0;
         }
      } else {
         current = track.id;
         if(mode != 1 && mode != 2) {
            matches = 0;
         }
      }

      if(matches != 0 && slotId == current) {
         return true;
      } else {
         return false;
      }
   }
}
