package unnamed;

import com.ixvovio.game.GameMIDletKOH;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The resource loader. Images (type 1) are "img/<id>.png" under the base path, a colour variant
 * "img/<id>_<frame>.png"; binary data (type 5) is "data/<id>.bin". The loading thread loads every
 * image flagged 0x01 in ResourceIndex while the splash shows its progress, then reports to
 * GameMIDletKOH.showError: 0 when done, 1 on an unexpected failure, 2 when an image cannot be read.
 * Images without variants stay cached here until unload; variants are cached by the MIDlet.
 */
public final class Game implements Runnable {
   private final GameMIDletKOH midlet;
   private final String basePath;
   private final GameScreen canvas;
   private final Hashtable images = new Hashtable();
   private volatile boolean stopped;

   public Game(GameMIDletKOH midlet, String basePath, GameScreen canvas) {
      this.midlet = midlet;
      // A null base path reads from the jar root, for example "/img/5.png".
      this.basePath = basePath == null ? "/" : basePath;
      this.canvas = canvas;
   }

   public final void startLoading() {
      new Thread(this).start();
   }

   /**
    * Runs on the thread that startLoading makes. Code 0 is reported only when loading was not
    * stopped, but a failure is reported even after shutdown.
    */
   public final void run() {
      int code = 1;
      // Starts at 1 so that a failure while loading the splash image names img/1.png.
      int id = 1;
      try {
         Splash.image = this.loadImage(1, 0);
         int base = this.midlet.resourceBase;
         int count = 0;
         // Counts every entry flagged 0x01, including the 0x21 variant images, so the bar's total
         // matches the loads below.
         for (id = 0; base + id < ResourceIndex.resourceFlags.length; ++id) {
            count += ResourceIndex.resourceFlags[base + id] & 0x01;
         }
         Splash.progressBar = new Splash(count);
         // stopped is checked before each image, so shutdown ends loading once the current image
         // is done.
         for (id = 0; base + id < ResourceIndex.resourceFlags.length && !this.stopped; ++id) {
            if ((ResourceIndex.resourceFlags[base + id] & 0x01) != 0) {
               // For a variant image this reads img/<id>.png without caching it, and the returned
               // image is dropped.
               this.loadImage(id, 0);
               ++Splash.progressBar.done;
               this.canvas.repaint();
            }
         }
         if (!this.stopped) {
            this.midlet.showError(0, null);
         }
         // On success the method returns here and skips the error report below.
         return;
      } catch (IOException e) {
         // Image.createImage throws IOException when the file is missing or cannot be decoded.
         code = 2;
      } catch (Throwable t) {
         t.printStackTrace();
      }
      // The error screen replaces the splash.
      this.canvas.introMode = false;
      this.midlet.showError(code, this.name(1, id, 0));
   }

   public final void shutdown() {
      this.stopped = true;
      this.images.clear();
   }

   public final Image loadImage(int id, int frame) throws IOException {
      // Variant images bypass the cache and are read again on every call.
      if ((ResourceIndex.resourceFlags[this.midlet.resourceBase + id] & 0x20) != 0) {
         return Image.createImage(this.name(1, id, frame));
      }
      Integer key = new Integer(id);
      Image image = (Image)this.images.get(key);
      if (image == null) {
         // The cache key is the id alone, so every frame of a non-variant image shares
         // img/<id>.png.
         image = Image.createImage(this.name(1, id, 0));
         this.images.put(key, image);
      }
      return image;
   }

   public final Object loadData(int type, int id) throws IOException {
      InputStream in = this.openStream(type, id);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[512];
      for (int n; (n = in.read(buffer)) > 0; ) {
         out.write(buffer, 0, n);
      }
      in.close();
      return out.toByteArray();
   }

   public final DataInputStream openStream(int type, int id) throws IOException {
      // The name resolves against this class, so basePath must start with "/" to be absolute. The
      // default does.
      InputStream in = this.getClass().getResourceAsStream(this.name(type, id, 0));
      if (in == null) {
         throw new IOException(this.name(type, id, 0));
      }
      return new DataInputStream(in);
   }

   public final void unload(int type, int id) {
      // Only images are cached, so other types have nothing to drop.
      if (type == 1) {
         this.images.remove(new Integer(id));
      }
   }

   /**
    * With the default base, (1, 7, 2) gives "/img/7_2.png" and (5, 10, 0) gives "/data/10.bin".
    * Any type other than 1 maps to data.
    */
   private String name(int type, int id, int frame) {
      if (type == 1) {
         return this.basePath + "img/" + id + (frame == 0 ? "" : "_" + frame) + ".png";
      }
      return this.basePath + "data/" + id + ".bin";
   }
}
