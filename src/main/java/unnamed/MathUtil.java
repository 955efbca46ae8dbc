/*
 * Wraps Trig.sqrt. sqrtTimes32 multiplies the result by 32, which restores the scale of inputs
 * shifted right by 5.
 */
package unnamed;

public final class MathUtil {
   public static final int sqrt(int value) {
      return Trig.sqrt(value);
   }

   public static final int sqrtTimes32(int value) {
      return sqrt(value) << 5;
   }
}
