package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The loading screen: the splash image and the progress bar that GameScreen draws while Game
 * loads the resources.
 */
public final class Splash {
   public static Image image;
   public static Splash progressBar;
   public final int total;
   public int done;

   public Splash(int total) {
      this.total = total;
   }

   public final void paint(Graphics g, int x, int y, int w, int h) {
      g.setColor(0);
      // drawRect covers width + 1 pixels, so w - 1 gives an outline exactly w by h.
      g.drawRect(x, y, w - 1, h - 1);
      if (this.total > 0) {
         // With w = 100 and 10 of 40 done, the fill is 96 * 10 / 40 = 24 px inside a 2 px margin.
         // A total of 0 draws only the outline.
         g.fillRect(x + 2, y + 2, (w - 4) * this.done / this.total, h - 4);
      }
   }
}
