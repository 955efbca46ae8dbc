/*
 * Moves and draws one sprite in fixed-point coordinates, where 1024 units make one whole unit,
 * held in tileX and tileY. update turns velocity into facing, animation frame and a position step,
 * and advance adds acceleration to velocity. setTilePosition and move both go through
 * setPixelPosition, which clamps to the bounds and refreshes tileX and tileY. setLayers copies
 * layer pairs and rotates them into transformedLayers, and paint draws the current frame relative
 * to the view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
   public int depthOffset;
   public int facing = 0;
   public int groupId = 0;
   public int spareM = 0;
   public int duration = 1024;
   public int emitDepth;
   public int builtId;
   public int frame = 0;
   public boolean visible;
   public int flags = 0;
   public int animType;
   public int serial = 0;
   public int velX = 0;
   public int velY = 0;
   public int accelX = 0;
   public int accelY = 0;
   public int[] position = new int[2];
   public int[] step = new int[2];
   public int layer;
   public int layerCount;
   /**
    * setLayers' count must be at most 10, the length of these arrays.
    */
   public int[][] baseLayers = new int[10][];
   public int[][] transformedLayers = new int[10][];
   public Image image = null;
   public int frameCount;
   public int imageWidth;
   public int frameHeight;
   public int state;
   public boolean moving = false;
   public int moveAccum = 0;
   /**
    * Grows only while state is 1, 2 or 5, because an idle update in any other state resets it.
    */
   public int idleTime;
   public boolean boundsEnabled = false;
   public int maxX;
   public int maxY;
   public int tileX;
   public int tileY;
   public int drawOffsetX;
   public int drawOffsetY;

   public Sprite() {
      for(int index = 0; index < this.baseLayers.length; ++index) {
         this.baseLayers[index] = new int[2];
         this.transformedLayers[index] = new int[2];
      }

      this.frameCount = 1;
      this.reset();
   }

   public final void reset() {
      this.serial = 0;
      this.visible = false;
      this.moving = false;
      this.boundsEnabled = false;
      this.maxX = 0;
      this.maxY = 0;
      this.layerCount = 0;
      this.state = 0;
      this.accelY = this.accelX = 0;
      this.velY = this.velX = 0;
   }

   public final void setTilePosition(int x, int y) {
      // Converts whole units to fixed point, so 3 becomes 3072.
      this.setPixelPosition(x << 10, y << 10);
   }

   public final void setPixelPosition(int x, int y) {
      // Example: after setBounds(20, 15), (25000, -5) becomes (20480, 0), which gives tile (20,
      // 0).
      if (this.boundsEnabled) {
         if (x < 0) {
            x = 0;
         } else if (x > this.maxX) {
            x = this.maxX;
         }

         if (y < 0) {
            y = 0;
         } else if (y > this.maxY) {
            y = this.maxY;
         }
      }

      this.position[0] = x;
      this.tileX = x >> 10;
      this.position[1] = y;
      this.tileY = y >> 10;
   }

   public final void setBounds(int width, int height) {
      this.boundsEnabled = true;
      this.maxX = width << 10;
      this.maxY = height << 10;
   }

   public final void setDrawOffset(int offsetX, int offsetY) {
      this.drawOffsetX = offsetX;
      this.drawOffsetY = offsetY;
   }

   public final void setLayers(int angle, int layer, int[][] layers, int count) {
      this.layer = layer;

      for(int index = 0; index < count; ++index) {
         Trig.copy(this.baseLayers[index], layers[index]);
      }

      this.layerCount = count;
      this.rotateLayers(angle);
   }

   public final void rotateLayers(int angle) {
      if (this.layerCount > 0) {
         if (angle != 0) {
            // Only the whole part of the fixed-point angle reaches Trig.sin and Trig.cos.
            int sin = Trig.sin(angle >> 10);
            int cos = Trig.cos(angle >> 10);
            // Writes into the static TileMap.tmpBox, which every rotation overwrites.
            Trig.setRect(TileMap.tmpBox, cos, -sin, sin, cos);

            for(int index = 0; index < this.layerCount; ++index) {
               Trig.transform(this.transformedLayers[index], TileMap.tmpBox, this.baseLayers[index]);
            }
         } else {
            for(int index = 0; index < this.layerCount; ++index) {
               Trig.copy(this.transformedLayers[index], this.baseLayers[index]);
            }
         }

      }
   }

   public final void move(int dx, int dy) {
      this.setPixelPosition(this.position[0] + dx, this.position[1] + dy);
   }

   public final void setImage(Image img, int frames) {
      try {
         this.image = img;
         this.frameCount = frames;
         this.imageWidth = this.image.getWidth();
         // With frames 0 this division throws and the catch logs it. image, frameCount and
         // imageWidth are already set, while frameHeight keeps its old value.
         this.frameHeight = this.image.getHeight() / frames;
      } catch (Throwable error) {
         System.out.println(new StringBuffer().append("error, setImage(img,").append(frames).append("), type = ").append(this.animType).toString());
         error.printStackTrace();
      }

   }

   public final void paint(Graphics g, int viewX, int viewY) {
      int screenX = this.tileX - viewX;
      int screenY = this.tileY - viewY;
      if (this.image != null) {
         if (this.frameCount > 1) {
            boolean mirrored = false;
            // For types 0 to 3, an out-of-range frame folds into 4 to 7, so 13 becomes 5. Any
            // out-of-range frame is drawn mirrored, and the new frame value is stored.
            if (this.frame >= this.frameCount) {
               switch(this.animType) {
               case 0:
               case 1:
                  this.frame = this.frame % 4 + 4;
                  break;
               case 2:
               case 3:
                  this.frame = this.frame % 4 + 4;
               }

               mirrored = true;
            }

            // Anchor 3 is Graphics.HCENTER | VCENTER, so the frame is centred on the point.
            GameScreen.drawAligned(g, this.image, this.frame, this.imageWidth, this.frameHeight, screenX + this.drawOffsetX, screenY + this.drawOffsetY, 3, mirrored, true);
         } else {
            g.drawImage(this.image, screenX + this.drawOffsetX, screenY + this.drawOffsetY, 3);
         }
      }

   }

   public final void advance(int dt) {
      this.velX += this.accelX;
      this.velY += this.accelY;
   }

   public final void update(int dt) {
      // 1638400 is 1280 squared, and 1280 << 5 is 40960, the top speed the clamp sets.
      int maxSpeedSq = 1638400;
      // Shifting each component right by 5 before squaring keeps the squares in int range, and
      // sqrtTimes32 restores the scale.
      int xSq = (this.velX >> 5) * (this.velX >> 5);
      int ySq = (this.velY >> 5) * (this.velY >> 5);
      int speedSq;
      int speed = MathUtil.sqrtTimes32(speedSq = xSq + ySq);
      if (speedSq > maxSpeedSq) {
         // clamp the velocity to the top speed
         this.velX = (int) ((long) this.velX * 40960 / speed);
         this.velY = (int) ((long) this.velY * 40960 / speed);
         speed = 40960;
      }

      // Types 0 and 1 count any nonzero speed as moving, while other types need at least 200.
      if (speed != 0 && (speed >= 200 || this.animType == 1 || this.animType == 0)) {
         // Facing changes only above 10240 and follows the larger axis: 1 for +x, 3 for -x, 2 for
         // +y, 0 for -y.
         if (speed > 10240) {
            if (xSq >= ySq) {
               if (this.velX > 0) {
                  this.facing = 1;
               } else {
                  this.facing = 3;
               }
            } else if (this.velY > 0) {
               this.facing = 2;
            } else {
               this.facing = 0;
            }
         }

         // Speed 40960 with dt 50 adds 2000. Past 3000, the walk frame steps on.
         this.moveAccum += speed * dt >> 10;
         this.moving = true;
      } else {
         this.moveAccum = 0;
         this.moving = false;
         this.idleTime += dt;
      }

      int framesPerDir;
      switch(this.animType) {
      case 0:
      case 1:
         framesPerDir = 4;
         break;
      case 2:
      case 3:
         framesPerDir = 4;
         break;
      default:
         framesPerDir = 1;
      }

      // States 1, 2 and 5 keep their frame untouched.
      if (this.state != 1 && this.state != 2 && this.state != 5) {
         if (this.moving) {
            int stepFrame;
            if (this.moveAccum > 3000) {
               // Example: facing 2, frame 9, accumulator past 3000 gives (9 + 1) % 4 = 2, so frame
               // becomes 10.
               stepFrame = (this.frame + 1) % framesPerDir;
               this.moveAccum = 0;
            } else {
               stepFrame = this.frame % framesPerDir;
            }

            this.frame = this.facing * framesPerDir + stepFrame;
         } else {
            this.frame = this.facing * framesPerDir + 1;
            this.idleTime = 0;
         }
      }

      // Velocity is per 1024 time units: velX 40960 with dt 50 moves 2000 units, just under two
      // whole units.
      this.move(this.velX * dt >> 10, this.velY * dt >> 10);
   }
}
