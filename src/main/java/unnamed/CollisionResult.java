package unnamed;

/**
 * Result of TileMap.collide and TileMap.sweepBody: time is the fraction of the move, out of 1024,
 * at which the bodies first touch; point and normal describe the contact; contained is set when
 * the bodies already overlap; cellX and cellY name the tile that sweepBody hit.
 */
public final class CollisionResult {
   /**
    * Out of 1024, so 512 means the bodies touch halfway through the move.
    */
   public int time;
   public final int[] point = new int[2];
   public final int[] normal = new int[2];
   public boolean contained;
   public int cellX;
   public int cellY;
}
