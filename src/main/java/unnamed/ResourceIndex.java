package unnamed;

/**
 * The resource table. resourceFlags is indexed by GameMIDletKOH.resourceBase + image id: flag 0x01
 * marks an image that Game loads while the splash shows, flag 0x20 an image with per-frame colour
 * variants. trackIds holds the music track ids, played from "/<id>.mid", and trackPriorities
 * their priorities.
 */
public final class ResourceIndex {
   /** Entries of each group; this program's images are group 1, group 0 is empty. */
   public static final int[] groupSizes = {0, 142};

   /**
    * Sized to groupSizes[1], so every id set below must be under 142.
    */
   public static final byte[] resourceFlags = new byte[142];

   public static final int[] trackIds = {1, 2, 3, 4, 5, 6, 7};

   /**
    * Parallel to trackIds: same length and same order.
    */
   public static final int[] trackPriorities = {1, 1, 1, 1, 2, 2, 3};

   static {
      int[] images = {1, 2, 3, 4, 5, 10, 11, 12, 13, 16, 17, 26, 30, 31, 32, 33, 111, 112, 113, 114, 115, 116, 117, 118,
            121, 122, 123, 124, 125, 126, 127, 128, 135, 136, 137, 139, 140};
      int[] variants = {6, 7, 8, 23, 24, 27, 41, 129, 130, 131};
      for (int i = 0; i < images.length; ++i) {
         resourceFlags[images[i]] = 0x01;
      }
      for (int i = 0; i < variants.length; ++i) {
         // 0x21 keeps flag 0x01, so variant images are also loaded and counted at startup.
         resourceFlags[variants[i]] = 0x21;
      }
   }
}
