/*
 * Computes a steering change for one sprite and returns it through the static steerX and steerY,
 * which each method first zeroes. The result is a desired velocity minus the sprite's current
 * velocity. steerToward approaches a target and slows near it, steerAround pushes away from a
 * nearby sprite, and steerWithin keeps a sprite in a ring around another.
 */
package unnamed;

public final class Steering {
   public static int steerX;
   public static int steerY;
   public static final Sprite scratchSprite = new Sprite();

   public static final void steerToward(Sprite self, Sprite target, int time, int slowRadius, int stopRadius) {
      steerY = 0;
      steerX = 0;
      int dx = target.tileX - self.tileX;
      int dy = target.tileY - self.tileY;
      int distSq = dx * dx + dy * dy;
      int desiredX = 0;
      int desiredY = 0;
      // dx and dy are whole units but the radii are fixed point, so the stop radius is shifted
      // down. The squared test skips the root when the sprite is already inside.
      int stop = stopRadius >> 10;
      int dist;
      if (distSq > stop * stop && (dist = MathUtil.sqrt(distSq)) > stop) {
         int speed = 40960;
         if ((slowRadius >> 10) > dist) {
            // Inside the slow radius, speed scales with the distance left. For example, dist 5,
            // stop 1 and time 2 give (4 << 10) / 2 = 2048.
            speed = (dist - stop << 10) / time;
         }

         desiredX = dx * speed / dist;
         desiredY = dy * speed / dist;
      }

      steerX = desiredX - self.velX;
      steerY = desiredY - self.velY;
   }

   public static final void steerAround(Sprite self, Sprite other, int time, int radius, int strength, boolean nudgeX) {
      steerY = 0;
      steerX = 0;
      int dx = self.position[0] - other.position[0];
      int dy = self.position[1] - other.position[1];
      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      // When the sprites are closer than 1024 on both axes, one axis is forced to plus or minus
      // 1024, which also keeps dist above zero for the divisions below.
      if (absX < 1024 && absY < 1024) {
         if (nudgeX) {
            dx = (absX == dx ? 1 : -1) << 10;
         } else {
            dy = (absY == dy ? 1 : -1) << 10;
         }
      }

      int distSq = (dx >> 5) * (dx >> 5) + (dy >> 5) * (dy >> 5);
      if (distSq > (radius >> 5) * (radius >> 5)) {
         return;
      }

      int dist = MathUtil.sqrtTimes32(distSq);
      // Dropping the low 10 bits before dividing by time rounds the push down. A sprite at the
      // edge of the radius gets no push.
      int speed = ((radius - dist) * strength >> 10 << 10) / time;
      int desiredX = dx * speed / dist;
      int desiredY = dy * speed / dist;
      int shiftedX = desiredX >> 5;
      int shiftedY = desiredY >> 5;
      int velX = self.velX >> 5;
      int velY = self.velY >> 5;
      int applyX = 0;
      // An axis is steered only when the push opposes current motion or is faster than it, so a
      // sprite already moving away faster keeps its speed.
      if (shiftedX * velX < 0) {
         applyX = 1;
      } else if (Math.abs(desiredX) > Math.abs(self.velX)) {
         applyX = 1;
      }

      int applyY = 0;
      if (shiftedY * velY < 0) {
         applyY = 1;
      } else if (Math.abs(desiredY) > Math.abs(self.velY)) {
         applyY = 1;
      }

      if (applyX != 0) {
         steerX = desiredX - self.velX;
      }

      if (applyY != 0) {
         steerY = desiredY - self.velY;
      }

   }

   public static final boolean steerWithin(Sprite self, Sprite other, int time, int innerRadius, int outerRadius, int strength, boolean nudgeX) {
      steerY = 0;
      steerX = 0;
      int dx = self.position[0] - other.position[0];
      int dy = self.position[1] - other.position[1];
      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      if (absX < 1024 && absY < 1024) {
         if (nudgeX) {
            dx = (absX == dx ? 1 : -1) << 10;
         } else {
            dy = (absY == dy ? 1 : -1) << 10;
         }
      }

      int distSq = (dx >> 5) * (dx >> 5) + (dy >> 5) * (dy >> 5);
      if (distSq > (outerRadius >> 5) * (outerRadius >> 5)) {
         return false;
      } else {
         int desiredX = 0;
         int desiredY = 0;
         // Between the rings the desired velocity stays zero, so the result brakes the sprite. The
         // method returns true whenever the sprite is within the outer radius.
         if (distSq < (innerRadius >> 5) * (innerRadius >> 5)) {
            int dist = MathUtil.sqrtTimes32(distSq);
            // The target is a quarter of the way from inner to outer, so inner 4096 and outer 8192
            // give 5120.
            int targetDist = 3 * innerRadius + outerRadius >> 2;
            int speed = ((targetDist - dist) * strength >> 10 << 10) / time;
            desiredX = dx * speed / dist;
            desiredY = dy * speed / dist;
         }

         steerX = desiredX - self.velX;
         steerY = desiredY - self.velY;
         return true;
      }
   }
}
