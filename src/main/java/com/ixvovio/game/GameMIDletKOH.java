/*
 * Runs the whole MIDP application: it reads JAD settings, loads language strings, options and high
 * scores, starts the resource loader, and then moves between numbered screens. commandAction turns
 * each command into a next screen id, and showScreen builds that screen on the shared GameScreen
 * canvas, on a Form or on the game view, keeping a small stack of menu positions so going back
 * restores the cursor. Animation runs as a frame chain: requestFrame queues run through
 * Display.callSerially, and run steps the intro, the credits, the messages and the LevelScene by
 * the elapsed milliseconds. Around that it keeps an image cache keyed by id and frame, a fixed
 * pool of sprites split into visible, live and free parts, tile data and map layers. Most state
 * sits in public fields read by GameScreen and LevelScene, and commandAction, requestFrame and the
 * online worker's result step all share the MIDlet's lock.
 */
package com.ixvovio.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Game;
import unnamed.GameData;
import unnamed.GameScreen;
import unnamed.LevelScene;
import unnamed.MessageSender;
import unnamed.MessageStore;
import unnamed.MusicPlayer;
import unnamed.ResourceIndex;
import unnamed.Sprite;
import unnamed.StoreUtil;
import unnamed.TileMap;

public final class GameMIDletKOH extends MIDlet implements CommandListener, Runnable {
   /**
    * Millisecond timestamps of the previous and current frame; lastTime stays -1 until one frame
    * has run, which is how run reports its first elapsed value as -1.
    */
   public long lastTime = -1L;
   public long currentTime = -1L;
   /**
    * repaintQueued is true while a callSerially run is outstanding, and frameRequested while
    * another frame is wanted; both change only under the MIDlet lock, so a request made during a
    * frame is seen by the reschedule check at the end of run.
    */
   public boolean repaintQueued = false;
   public boolean frameRequested = false;
   /**
    * Lets intro state 10 fill the whole screen once; paintTitle flips it to false the first time
    * that state is drawn.
    */
   private boolean needsClear = true;
   /**
    * Set from the JAD_ALL_TIME_BEST_FEATURE property; when true the score record carries a
    * highlight int per entry, the online score menus are offered and a MessageSender is created.
    */
   public boolean allTimeBestFeature = false;
   /**
    * Carrier, device and server settings come from JAD properties with defaults and are passed to
    * the MessageSender constructor.
    */
   public byte carrierId;
   public int deviceId;
   public String serverName;
   public static String appVersion;
   public Image[][] images;
   public String[] titleLines;
   /**
    * stateIndex and stateTimer drive the intro in updateState and paintTitle; the timer counts
    * milliseconds since the current state began.
    */
   public int stateIndex = 0;
   public int stateTimer = 0;
   /**
    * Layout results from layoutText: the most lines of the counted intro pages, the pan distance
    * of the wide intro image, its height, the image's top y and the y about which page text is
    * centred.
    */
   public int maxLineCount = 0;
   public int scrollWidth;
   public int imageHeight;
   public int topY;
   public int centerY;
   /**
    * frozen and stopped make updateState and updateCredits return without calling requestFrame,
    * which ends the frame chain for those screens.
    */
   public boolean frozen = false;
   public boolean stopped = false;
   private int timeOffset = 0;
   /**
    * Credits state: elapsed ms, whether the lines scroll upward or fade in place, whether the run
    * is over, and the wrapped lines shown.
    */
   public int creditsTimer = 0;
   public boolean autoScroll = false;
   public boolean creditsDone = false;
   public String[] creditLines = null;
   /**
    * Holds the score waiting to enter the table; commandAction passes it to insertScore once a
    * name has been typed.
    */
   public int slot = 0;
   private String playerName;
   /**
    * Local high-score table of five entries kept in descending score order, so index 4 is the
    * lowest. scoreHighlights exists only with the all-time-best feature and marks entries the
    * online worker should upload.
    */
   private String[] scoreNames;
   private int[] scoreValues;
   private boolean[] scoreHighlights;
   /**
    * Online score thread, non-null while it runs; cancelled is polled by it between steps and is
    * set when the user leaves the connecting screen.
    */
   public Thread worker = null;
   public boolean cancelled;
   /**
    * Online table filled by the worker and shown on screen 400.
    */
   public int[] remoteScores = new int[5];
   public String[] remoteNames = new String[5];
   public TileMap tileMap = new TileMap();
   /**
    * Per tile-set arrays with room for a single set, so only set 0 is loadable; loadTiles and
    * unloadTiles test set < 1 before touching the collision data.
    */
   public final short[][][] collisionData = new short[1][][];
   public final short[][][] secondaryData = new short[1][][];
   public final short[][] cacheData = new short[1][];
   public final Image[][] tileImages = new Image[1][];
   public final int[] tileImageFrame = new int[1];
   /**
    * Filled by loadMap: the size of each layer in tiles, the map size in pixels taken from layer 0
    * at 32 pixels per tile, and the tile ids of each map layer indexed [layer][row][column].
    */
   public int layerCount;
   public int mapCount;
   public int[] layerWidths;
   public int[] layerHeights;
   public int mapPixelWidth;
   public int mapPixelHeight;
   public short[][][] mapLayers;
   /**
    * Sprite pool: slots [0, activeSpriteCount) hold on-screen sprites sorted by depth,
    * [activeSpriteCount, allocatedSprites) live sprites off screen, and the remaining slots free
    * objects or null, kept for reuse by createSprite.
    */
   public final Sprite[] sprites = new Sprite[171];
   public int allocatedSprites;
   public int activeSpriteCount;
   /**
    * Static counter shared by every instance, giving each created sprite its serial.
    */
   public static int spriteSerial = 0;
   /**
    * Image frame numbers used for the player, gate and follower graphics; setVariants releases the
    * images of the old value before switching, and createSprite maps each value to an images[]
    * column.
    */
   public int playerVariant = 0;
   public int gateVariant = 0;
   public int followerVariant = 0;
   /**
    * Created in startApp only when the all-time-best feature is on.
    */
   public MessageSender network;
   public MusicPlayer sound = null;
   public Font font;
   public Font titleFont;
   public Font smallFont;
   public int fontHeight;
   /**
    * Soft-key commands built from language strings in createCommands, so they exist only after
    * GameData.load has run.
    */
   public Command cmdBack;
   public Command cmdMenu;
   public Command cmdOk;
   public Command cmdAlt;
   public Command cmdPrev;
   public Command cmdRetry;
   public Command cmdExit;
   /**
    * Passed as the type argument of the Command constructor in createCommands; in MIDP 4 is OK, 3
    * CANCEL, 7 EXIT and 2 BACK.
    */
   private int priorityHigh = 4;
   private int priorityMid = 3;
   private int priorityLow = 7;
   private int priorityBack = 2;
   /**
    * Label-less commands that commandAction recognises by identity and answers by leaving the
    * current screen as it is.
    */
   public final Command cmdDismiss = new Command("", 1, 2);
   public final Command cmdDismissAlt = new Command("", 1, 2);
   /**
    * Always null; used where a soft key should carry no command, and showScreen skips null
    * commands when adding them to a Displayable.
    */
   public final Command cmdNone;
   public GameScreen gameCanvas;
   public LevelScene gameSession;
   /**
    * Id of the screen on display; -1 before the first showScreen, and commandAction ignores
    * commands while it is -1 or 0.
    */
   public int screenId = -1;
   /**
    * One entry per option, each 0 or 1, and entry 0 switches sound. savedOptions receives a copy
    * when the options screen opens from the main or in-game menu.
    */
   public int[] optionFlags;
   public int[] savedOptions;
   /**
    * Stack of menu positions: a selection that leads deeper pushes its index and a 0, each menu or
    * text screen pops one byte as its starting selection, and going to screen 3 or 23 empties it.
    */
   private byte[] history;
   private byte historyPos;
   public static boolean paused;
   public String message;
   public static boolean inNameEntry;
   /**
    * Offset into ResourceIndex.resourceFlags for this MIDlet's resources, computed in the
    * constructor as the size of group 0.
    */
   public final int resourceBase;
   /**
    * Holds images of flagged resources under the key id | frame << 16; getImage fills it, and
    * releaseResource and clearImages empty it.
    */
   public Hashtable imageCache;
   private Display display;
   private Game resourceLoader;
   private GameScreen currentCanvas;
   /**
    * True from construction until showError(0) reports that loading finished; volatile so the
    * sleep loop in waitForWorker reads a fresh value on each pass.
    */
   private volatile boolean running;
   private TextField nameField;
   /**
    * Text for screen 34, set by showPendingMessage.
    */
   private String pendingMessage;
   /**
    * Set when help page 314 is opened from the in-game menu so that its back key returns to screen
    * 24; showScreen clears it when it uses it.
    */
   private static boolean secretUnlocked;
   /**
    * Map a main-menu index to a screen id; the Alt arrays are used when a saved game exists and
    * begin with 22 (continue from the save) and 51 (new game).
    */
   private static final int[] menuFull;
   private static final int[] menuShort;
   private static final int[] menuFullAlt;
   private static final int[] menuShortAlt;
   /**
    * Help-menu index to help-page screen; element 0 also serves as the base when showScreen
    * indexes GameData.helpPages.
    */
   private static final int[] menuRanks;
   /**
    * Screen to go to on Alt or Exit; showScreen stores the previous id here whenever the screen
    * changes, and some screens overwrite it.
    */
   private int returnScreen;

   /**
    * Coalesces frame requests: only the first call since the last frame sets the flag, and only
    * when no run is queued does it repaint and queue run with callSerially, so at most one run is
    * pending at a time.
    */
   public final synchronized void requestFrame() {
      if (!this.frameRequested) {
         this.frameRequested = true;
         if (!this.repaintQueued) {
            this.repaintQueued = true;
            this.gameCanvas.repaint();
            this.display.callSerially(this);
         }

      }
   }

   /**
    * One animation frame on the event thread; does nothing if no frame was requested since the
    * last run.
    */
   public final void run() {
      if (this.frameRequested) {
         try {
            // The flag is cleared before the work so that handlers below which call requestFrame
            // set it again and the check at the end queues the next frame.
            synchronized(this) {
               this.frameRequested = false;
            }

            this.lastTime = this.currentTime;
            this.currentTime = System.currentTimeMillis();

            int elapsed;
            // The first tick after start yields -1. Handlers treat a negative value as "schedule
            // the next frame, advance nothing". Later ticks spin in 1 ms sleeps until 20 ms have
            // passed: the fixed-point steering divides by the step and overflows on steps of a
            // few milliseconds, which a fast runtime gives.
            for(elapsed = this.lastTime < 0L ? -1 : (int)(this.currentTime - this.lastTime); elapsed >= 0 && elapsed < 20; elapsed = (int)(this.currentTime - this.lastTime)) {
               try {
                  Thread.sleep(1L);
               } catch (Exception ignored) {
               }

               this.currentTime = System.currentTimeMillis();
            }

            // A long gap between frames, for example 3000 ms, is treated as 500, so no timer moves
            // by more than that in one step.
            if (elapsed > 500) {
               elapsed = 500;
            }

            // Only the intro (8) and the two credits screens (200, 201) have per-frame logic here;
            // other screens rely on the messages and the session stepped below.
            switch(this.screenId) {
            case 8:
               this.updateState(elapsed);
               break;
            case 200:
            case 201:
               this.updateCredits(elapsed);
               // When credits end, behave as if OK was pressed: screen 200 goes on to score
               // handling and 201 leaves the application.
               if (this.creditsDone) {
                  this.commandAction(this.cmdOk, this.gameCanvas);
               }
            }

            // Messages and the level are stepped on every screen; the session field is read into a
            // local once, so a null written between the test and the call cannot reach update.
            this.gameCanvas.updateMessages(elapsed);
            LevelScene session;
            if ((session = this.gameSession) != null) {
               session.update(elapsed);
            }

            // serviceRepaints blocks until the paint has run, so each frame is drawn before the
            // next one is queued.
            this.gameCanvas.repaint();
            this.gameCanvas.serviceRepaints();
         } catch (Exception e) {
            // A failing frame is logged and the chain carries on with the rescheduling step below.
            System.out.println(new StringBuffer().append("midlet.run() ").append(e.getMessage()).toString());
            e.printStackTrace();
         }

         // Under the same lock as requestFrame: either another frame was asked for and run is
         // queued again, or repaintQueued is cleared so the next requestFrame starts a new chain.
         synchronized(this) {
            if (this.frameRequested) {
               this.display.callSerially(this);
            } else {
               this.repaintQueued = false;
            }

         }
      }
   }

   /**
    * Called by the canvas to draw screen-specific content; only the intro and the credits draw
    * here, and other screens draw nothing.
    */
   public final void paintScreen(Graphics g) {
      switch(this.screenId) {
      case 8:
         this.paintTitle(g);
         return;
      case 200:
      case 201:
         this.paintCredits(g);
      default:
      }
   }

   /**
    * Prepares the intro: loads its images, measures the wide image, plays track 0, wraps the
    * intro, title and credit texts to the screen width less 6 pixels, and restarts the intro at
    * state 0.
    */
   public final void layoutText() {
      // These calls load the intro images before it starts; only the wide image's return value is
      // kept, for measuring.
      this.getImage(2, 0);
      Image titleImage = this.getImage(11, 0);
      this.getImage(12, 0);
      this.getImage(12, 0);
      this.getImage(10, 0);
      // Distance the image pans left in paintTitle; an image 400 wide on a 240-wide screen gives
      // 160.
      this.scrollWidth = titleImage.getWidth() - this.gameCanvas.screenWidth;
      this.imageHeight = titleImage.getHeight();
      this.maxLineCount = 0;
      if (this.gameCanvas != null && !this.gameCanvas.exitRequested) {
         this.playSound(0, 0);
      }

      for(int i = 0; i < GameData.introTexts.length; ++i) {
         GameData.introTextLines[i] = GameScreen.wrapText(GameData.introTexts[i], this.gameCanvas.screenWidth - 6, this.font);
         // Only entries with an index above 0 and below the last are counted; with four texts that
         // is entries 1 and 2.
         if (i > 0 && i < GameData.introTexts.length - 1 && this.maxLineCount < GameData.introTextLines[i].length) {
            this.maxLineCount = GameData.introTextLines[i].length;
         }
      }

      int textHeight = this.maxLineCount * this.font.getHeight();
      // The shift binds after the subtraction, so this centres image plus text: screen 320, text
      // 48 and image 120 give (320 - 48 - 120) >> 1 = 76.
      this.topY = this.gameCanvas.screenHeight - textHeight - this.imageHeight >> 1;
      // Midpoint between the image bottom and the screen bottom; with the numbers above, (76 + 120
      // + 320) >> 1 = 258, the y about which page text is centred.
      this.centerY = this.topY + this.imageHeight + this.gameCanvas.screenHeight >> 1;
      Font wrapFont = this.font;
      this.titleLines = GameScreen.wrapText(GameData.titleText, this.gameCanvas.screenWidth - 6, wrapFont);

      for(int i = 0; i < GameData.creditTexts.length; ++i) {
         GameData.creditTextLines[i] = GameScreen.wrapText(GameData.creditTexts[i], this.gameCanvas.screenWidth - 6, this.font);
      }

      this.stateIndex = 0;
      this.stateTimer = 0;
   }

   /**
    * Frees the intro images and the wrapped page text once the intro is over; creditTextLines stay
    * because screens 200 and 201 draw them.
    */
   public final void releaseText() {
      this.releaseResource(1, 3);
      this.releaseResource(1, 2);
      this.releaseResource(1, 11);
      this.releaseResource(1, 12);
      this.releaseResource(1, 12);
      this.releaseResource(1, 10);

      for(int i = 0; i < GameData.introTextLines.length; ++i) {
         GameData.introTextLines[i] = null;
      }

      System.gc();
   }

   /**
    * Advances the intro by elapsed ms and requests the next frame until the intro reaches state
    * 11.
    */
   public final void updateState(int elapsed) {
      // The first frame's -1 only starts the chain.
      if (elapsed < 0) {
         this.requestFrame();
      } else {
         // Returning without requestFrame stops the chain while frozen.
         if (this.frozen) {
            return;
         }

         this.stateTimer += elapsed;
         this.timeOffset = 0;
         switch(this.stateIndex) {
         // State 0 shows the title for 2400 ms.
         case 0:
            if (this.stateTimer > 2400) {
               this.stateIndex = 1;
               this.gameCanvas.dirty = true;
               this.stateTimer = 0;
            }
            break;
         // States 1 to 3 show pages 0 to 2 for 3900 ms each; pages 0 and 1 move to the gap states
         // 7 and 8, and page 2 goes straight to the scroll state 9.
         case 1:
            this.timeOffset = 0;
         case 2:
         case 3:
            int page = this.stateIndex - 1;
            if (this.stateTimer > 3900 + this.timeOffset) {
               if (this.stateIndex != 3) {
                  this.stateIndex = page + 7;
               } else {
                  this.stateIndex = 9;
               }

               this.gameCanvas.dirty = true;
               this.stateTimer = 0;
            }
            break;
         case 4:
         case 5:
         case 6:
         default:
            break;
         // Gap states last 100 ms and lead to the next page: 7 gives 1 + 0 + 1 = 2 and 8 gives 3.
         case 7:
         case 8:
            if (this.stateTimer > 100) {
               this.stateIndex = 1 + (this.stateIndex - 7) + 1;
               this.gameCanvas.dirty = true;
               this.stateTimer = 0;
            }
            break;
         // The last text moves up one pixel per 64 ms; the state ends once its top, screenHeight -
         // timer / 64, is above minus the text height, so the last line has left the screen.
         // Screen 320 and 10 lines of 16 need timer / 64 > 480, about 30.7 s.
         case 9:
            this.gameCanvas.dirty = true;
            if (-(this.gameCanvas.screenHeight - (this.stateTimer >> 6)) > GameData.introTextLines[3].length * this.font.getHeight()) {
               this.stateIndex = 10;
               this.stateTimer = 0;
            }
            break;
         // The final image stays 2400 ms, then state 11 ends the intro.
         case 10:
            if (this.stateTimer > 2400) {
               this.stateIndex = 11;
               this.gameCanvas.dirty = true;
            }
         }

         // At state 11 the chain is not renewed: waitForWorker blocks until loading has finished
         // and shows the main menu, and then the intro resources are freed.
         if (this.stateIndex == 11) {
            this.waitForWorker();
            this.releaseText();
         } else {
            this.requestFrame();
         }
      }

   }

   /**
    * Draws the current intro state: each case picks an image and anchor, text lines and a start y,
    * a text brightness as fade / fadeRange, and a wipe or curtain time from 0 to 200 ms; the
    * shared code below draws them in that order.
    */
   public final void paintTitle(Graphics g) {
      try {
         int imageId = -1;
         int imageX = this.gameCanvas.centerX;
         int imageY = this.gameCanvas.textStartY;
         // Defaults put the image centred on the canvas (anchor 3 is HCENTER | VCENTER); anchor 20
         // used below is TOP | LEFT.
         int anchor = 3;
         int textY = 0;
         String[] lines = null;
         int wipeTime = -1;
         int curtainTime = -1;
         int fade = 200;
         int fadeRange = 200;
         boolean scrolling = false;
         switch(this.stateIndex) {
         // Title: image 2 at the top left, with the title text 4 pixels under it.
         case 0:
            imageId = 2;
            imageX = 0;
            imageY = 0;
            anchor = 20;
            lines = this.titleLines;
            textY = this.getImage(2, 0).getHeight() + 4;
            break;
         // Page timeline in ms: 0 to 200 the band opens (wipe on page 0, curtain on the others)
         // with the text black, 200 to 700 the text brightens, 700 to 3200 the image pans, 3200 to
         // 3700 the text dims, then the band closes (wipe on page 2, curtain otherwise).
         case 1:
         case 2:
         case 3:
            int page = this.stateIndex - 1;
            anchor = 20;
            imageX = 0;
            if (this.stateTimer < 200) {
               if (this.stateIndex == 1) {
                  wipeTime = 200 - this.stateTimer;
               } else {
                  curtainTime = 200 - this.stateTimer;
               }

               fade = 0;
            } else if (this.stateTimer < 700) {
               // At 450 ms fade is 250 of 500, which gives grey level 127 below.
               fade = this.stateTimer - 200;
               fadeRange = 500;
            } else if (this.stateTimer < 3200) {
               // Pans from 0 to -scrollWidth over 2500 ms; scrollWidth 160 at 1950 ms gives -160 *
               // 1250 / 2500 = -80.
               imageX = -this.scrollWidth * (this.stateTimer - 700) / 2500;
            } else if (this.stateTimer < 3700) {
               imageX = -this.scrollWidth;
               fadeRange = 500;
               fade = 500 - (this.stateTimer - 3200);
            } else {
               if (this.stateIndex == 3) {
                  wipeTime = this.stateTimer - 3700;
               } else {
                  curtainTime = this.stateTimer - 3700;
               }

               imageX = -this.scrollWidth;
               fade = 0;
            }

            // Only page 0 pans; the other pages stay at x 0.
            if (page != 0) {
               imageX = 0;
            }

            imageY = this.topY;
            imageId = 11 + page;
            lines = GameData.introTextLines[page];
            // The text block is centred on centerY: 5 lines of 16 about 258 start at 258 - 40 =
            // 218.
            textY = this.centerY - (lines.length * this.font.getHeight() >> 1);
            break;
         case 4:
         case 5:
         case 6:
         default:
            break;
         // Gap states: the image area is filled and the curtain drawn fully closed at time 200.
         case 7:
         case 8:
            g.setColor(16777215);
            g.fillRect(0, this.topY, this.gameCanvas.screenWidth, this.imageHeight);
            curtainTime = 200;
            break;
         // Scroll state: the text starts at the bottom, moves up with the timer and is faded near
         // the edges by drawLines.
         case 9:
            lines = GameData.introTextLines[3];
            textY = this.gameCanvas.screenHeight - (this.stateTimer >> 6);
            scrolling = true;
            break;
         // Final image centred; the whole screen is filled with the canvas fade colour only the
         // first time.
         case 10:
            imageId = 3;
            if (this.needsClear) {
               this.needsClear = !this.needsClear;
               g.setClip(0, 0, this.gameCanvas.screenWidth, this.gameCanvas.screenHeight);
               g.setColor(this.gameCanvas.fadeColor);
               g.fillRect(0, 0, this.gameCanvas.screenWidth, this.gameCanvas.screenHeight);
            }
         }

         if (imageId > -1) {
            g.drawImage(this.getImage(imageId, 0), imageX, imageY, anchor);
         }

         if (lines != null) {
            if (scrolling) {
               this.drawLines(g, lines, textY, 0, true);
            } else {
               // Grey level from 0 to 255 repeated in the red, green and blue bytes.
               int level = fade * 255 / fadeRange;
               this.drawLines(g, lines, textY, (level << 16) + (level << 8) + level, false);
            }
         }

         // Wipe: from 100 to 200 every other row of the image area is black from both sides to the
         // centre, and above 100 every other column also closes in from top and bottom; 150 covers
         // the rows fully and the columns a quarter of the image height from each edge. Below 100
         // the rows shorten in proportion, and at 0 nothing is drawn.
         if (wipeTime > -1) {
            int halfWidth = this.gameCanvas.screenWidth >> 1;
            g.setColor(0);
            if (wipeTime < 100) {
               halfWidth = (this.gameCanvas.screenWidth >> 1) * wipeTime / 100;
            }

            for(int y = this.topY; y < this.topY + this.imageHeight; y += 2) {
               g.drawLine(0, y, halfWidth, y);
               g.drawLine(this.gameCanvas.screenWidth - halfWidth, y, this.gameCanvas.screenWidth, y);
            }

            int wipeHeight = 0;
            wipeTime -= 100;
            if (wipeTime > 0) {
               wipeHeight = (this.imageHeight >> 1) * wipeTime / 100;
            }

            if (wipeHeight > 0) {
               for(int x = 0; x < this.gameCanvas.screenWidth; x += 2) {
                  g.drawLine(x, this.topY, x, this.topY + wipeHeight);
                  g.drawLine(x, this.topY + this.imageHeight - wipeHeight, x, this.topY + this.imageHeight);
               }
            }
         }

         // Curtain: image 10 is drawn twice in a top band and twice in a bottom band of the image
         // area, each band offsetY tall and clipped to it; at 200 the bands are a quarter of the
         // curtain height and the copies shift a full curtain width, at 0 the bands are empty.
         // Anchors 40, 36, 24 and 20 are BOTTOM|RIGHT, BOTTOM|LEFT, TOP|RIGHT and TOP|LEFT.
         if (curtainTime > -1) {
            Image curtain = this.getImage(10, 0);
            int quarter = curtain.getHeight() / 4;
            int offsetX = curtain.getWidth() * curtainTime / 200;
            int offsetY = quarter * curtainTime / 200;
            g.setClip(0, this.topY, this.gameCanvas.screenWidth, offsetY);
            g.drawImage(curtain, offsetX, this.topY + offsetY + quarter * 3, 40);
            g.drawImage(curtain, this.gameCanvas.screenWidth - offsetX, this.topY + offsetY + quarter * 2, 36);
            g.setClip(0, this.topY + this.imageHeight - offsetY, this.gameCanvas.screenWidth, offsetY);
            g.drawImage(curtain, offsetX, this.topY + this.imageHeight - offsetY - quarter * 2, 24);
            g.drawImage(curtain, this.gameCanvas.screenWidth - offsetX, this.topY + this.imageHeight - offsetY - quarter * 3, 20);
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }

   }

   /**
    * Starts a credits run; the timer and the done flag are reset so updateCredits counts from
    * zero.
    */
   public final void setCredits(String[] lines, boolean scroll) {
      this.creditLines = lines;
      this.autoScroll = scroll;
      this.creditsTimer = 0;
      this.creditsDone = false;
   }

   /**
    * Advances the credits by elapsed ms and keeps the frame chain going until they are done, at
    * which point run presses OK itself.
    */
   public final void updateCredits(int elapsed) {
      if (elapsed < 0) {
         this.requestFrame();
      } else {
         if (this.stopped) {
            return;
         }

         this.creditsTimer += elapsed;
         // Scrolling ends when the text's top has moved above minus its height, as in intro state
         // 9; fixed credits end after 5000 ms.
         if (this.autoScroll) {
            if (-(this.gameCanvas.screenHeight - (this.creditsTimer >> 6)) > this.creditLines.length * this.font.getHeight()) {
               this.creditsDone = true;
            }
         } else if (this.creditsTimer > 5000) {
            this.creditsDone = true;
            this.creditsTimer = 0;
         }

         this.gameCanvas.dirty = true;
         if (!this.creditsDone) {
            this.requestFrame();
         }
      }

   }

   /**
    * Scrolling credits use the moving y and per-line edge fading; fixed credits are centred
    * vertically and fade in over the first second and out over the last, so at 4500 ms fadeTime is
    * 500 and the grey level 127.
    */
   public final void paintCredits(Graphics g) {
      int textY = this.gameCanvas.screenHeight - (this.creditsTimer >> 6);
      int color = 0;
      if (!this.autoScroll) {
         int fadeTime;
         if ((fadeTime = this.creditsTimer) > 4000) {
            fadeTime = 5000 - fadeTime;
         }

         if (fadeTime > 1000) {
            fadeTime = 1000;
         }

         textY = this.gameCanvas.screenHeight - this.creditLines.length * this.font.getHeight() >> 1;
         color = fadeTime * 255 / 1000;
         color = (color << 16) + (color << 8) + color;
      }

      this.drawLines(g, this.creditLines, textY, color, this.autoScroll);
   }

   /**
    * True when the score is strictly above the fifth entry, so a tie with the lowest score does
    * not enter the table.
    */
   public final boolean beatsLowestScore(int score) {
      return score > this.scoreValues[4];
   }

   /**
    * Inserts into the descending table and saves it: values 900, 700, 500, 300, 100 and score 600
    * give rank 2, entries 2 and 3 move down to 3 and 4, and 100 drops out.
    */
   private boolean insertScore(String name, int score) {
      int rank;
      for(rank = 0; rank < 5 && score <= this.scoreValues[rank]; ++rank) {
      }

      // A score no higher than any entry lands on rank 4 and replaces the lowest; in commandAction
      // name entry is only reached after beatsLowestScore succeeds.
      if (rank >= 5) {
         rank = 4;
      }

      for(int i = 4; i > rank; --i) {
         this.scoreNames[i] = this.scoreNames[i - 1];
         this.scoreValues[i] = this.scoreValues[i - 1];
      }

      String[] names = this.scoreNames;
      // The name is also kept as playerName, the prefilled text of the next name entry.
      this.playerName = name;
      names[rank] = name;
      this.scoreValues[rank] = score;
      // The new entry is flagged for upload by the online worker.
      if (this.allTimeBestFeature) {
         this.scoreHighlights[rank] = true;
      }

      return this.saveScores();
   }

   /**
    * Reads record 3 of the config store: five entries of UTF name, int score and, with the
    * feature, an int that is 1 when highlighted, then the UTF player name. A missing record is
    * created from the current defaults.
    */
   public final void loadScores() {
      try {
         DataInputStream stream;
         if ((stream = StoreUtil.openRecordStream("config", 3)) == null) {
            this.saveScores();
         } else {
            for(int i = 0; i < 5; ++i) {
               this.scoreNames[i] = new String(stream.readUTF());
               this.scoreValues[i] = stream.readInt();
               if (this.allTimeBestFeature) {
                  this.scoreHighlights[i] = stream.readInt() == 1;
               }

               stream.close();
            }

            this.playerName = stream.readUTF();
         }
      } catch (Exception e) {
         // Any read error deletes the whole config store, which also holds the options in record
         // 1.
         StoreUtil.deleteStore("config");
      }

   }

   /**
    * Writes the layout loadScores reads into record 3 and returns true only if the write
    * succeeded; a failed write deletes the config store, and an exception returns false.
    */
   public final boolean saveScores() {
      boolean saved = false;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         for(int i = 0; i < 5; ++i) {
            out.writeUTF(this.scoreNames[i]);
            out.writeInt(this.scoreValues[i]);
            if (this.allTimeBestFeature) {
               out.writeInt(this.scoreHighlights[i] ? 1 : 0);
            }
         }

         out.writeUTF(this.playerName);
         if (!(saved = StoreUtil.writeRecord("config", 3, bytes.toByteArray()))) {
            StoreUtil.deleteStore("config");
         }
      } catch (Exception ignored) {
      }

      return saved;
   }

   /**
    * Builds images[] rows for createSprite. Four-image rows hold three frames in ascending order
    * and then frame 0, so row 1 is frames 4, 5, 6 and 0 of image 6; three-image rows hold frames
    * 2, 3 and 0, and single-image rows frame 0. Rows 11 to 13 repeat the layout of rows 1 to 3 for
    * images 129 to 131.
    */
   public final void loadMenuImages() {
      this.images = new Image[17][];

      for(int i = 0; i < 17; ++i) {
         switch(i) {
         case 0:
            this.images[i] = new Image[3];
            this.images[i][0] = this.getImage(23, 2);
            this.images[i][1] = this.getImage(23, 3);
            this.images[i][2] = this.getImage(23, 0);
            break;
         case 1:
            this.images[i] = new Image[4];
            this.images[i][3] = this.getImage(6, 0);
            this.images[i][1] = this.getImage(6, 5);
            this.images[i][0] = this.getImage(6, 4);
            this.images[i][2] = this.getImage(6, 6);
            break;
         case 2:
            this.images[i] = new Image[4];
            this.images[i][3] = this.getImage(8, 0);
            this.images[i][1] = this.getImage(8, 8);
            this.images[i][0] = this.getImage(8, 7);
            this.images[i][2] = this.getImage(8, 9);
            break;
         case 3:
            this.images[i] = new Image[4];
            this.images[i][3] = this.getImage(7, 0);
            this.images[i][1] = this.getImage(7, 11);
            this.images[i][0] = this.getImage(7, 10);
            this.images[i][2] = this.getImage(7, 12);
            break;
         case 4:
            this.images[i] = new Image[1];
            this.images[i][0] = this.getImage(30, 0);
            break;
         case 5:
            this.images[i] = new Image[1];
            this.images[i][0] = this.getImage(31, 0);
            break;
         case 6:
            this.images[i] = new Image[1];
            this.images[i][0] = this.getImage(26, 0);
            break;
         case 7:
            this.images[i] = new Image[1];
            this.images[i][0] = this.getImage(125, 0);
            break;
         case 8:
            this.images[i] = new Image[1];
            this.images[i][0] = this.getImage(126, 0);
            break;
         case 9:
            this.images[i] = new Image[1];
            this.images[i][0] = this.getImage(127, 0);
            break;
         case 10:
            this.images[i] = new Image[1];
            this.images[i][0] = this.getImage(128, 0);
            break;
         case 11:
            this.images[i] = new Image[4];
            this.images[i][3] = this.getImage(129, 0);
            this.images[i][1] = this.getImage(129, 5);
            this.images[i][0] = this.getImage(129, 4);
            this.images[i][2] = this.getImage(129, 6);
            break;
         case 12:
            this.images[i] = new Image[4];
            this.images[i][3] = this.getImage(130, 0);
            this.images[i][1] = this.getImage(130, 8);
            this.images[i][0] = this.getImage(130, 7);
            this.images[i][2] = this.getImage(130, 9);
            break;
         case 13:
            this.images[i] = new Image[4];
            this.images[i][3] = this.getImage(131, 0);
            this.images[i][1] = this.getImage(131, 11);
            this.images[i][0] = this.getImage(131, 10);
            this.images[i][2] = this.getImage(131, 12);
            break;
         case 14:
            this.images[i] = new Image[1];
            this.images[i][0] = this.getImage(4, 0);
            break;
         case 15:
            this.images[i] = new Image[1];
            this.images[i][0] = this.getImage(5, 0);
            break;
         case 16:
            this.images[i] = new Image[3];
            this.images[i][0] = this.getImage(24, 2);
            this.images[i][1] = this.getImage(24, 3);
            this.images[i][2] = this.getImage(24, 0);
         }
      }

   }

   /**
    * Loads collision records and images for a tile set at one frame: collision data is read once
    * per set, and images are reloaded when a different frame is asked for. IOExceptions are
    * ignored, leaving whatever was loaded so far.
    */
   public final void loadTiles(int set, int frame) {
      try {
         if (set < 1 && this.collisionData[set] == null) {
            int dataId = GameData.tileDataIds[set];
            byte[] data = (byte[])this.loadResource(5, dataId + 0);
            int count;
            // each record is 12 shorts (24 bytes)
            if ((count = data.length / 24) > 0) {
               DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
               this.collisionData[set] = new short[count][12];

               for(int i = 0; i < count; ++i) {
                  for(int k = 0; k < 12; ++k) {
                     this.collisionData[set][i][k] = stream.readShort();
                  }
               }

               stream.close();
            } else {
               // A resource shorter than one record leaves the set with no collision records.
               this.collisionData[set] = null;
            }

            // The derived tables are dropped whenever the collision data is loaded.
            this.secondaryData[set] = null;
            this.cacheData[set] = null;
         }

         // Switching frame releases the old frame's images first; for flagged ids that empties the
         // slots, so the load below runs.
         if (this.tileImages[set] != null && this.tileImageFrame[set] != frame) {
            this.releaseTileImages(set);
         }

         if (this.tileImages[set] == null) {
            // A null slot 0 is the "not loaded" mark tested next.
            this.tileImages[set] = new Image[GameData.tileImageCounts[set]];
            this.tileImages[set][0] = null;
         }

         if (this.tileImages[set][0] == null) {
            int imageId = GameData.tileImageIds[set];
            int i = 0;

            // Consecutive resource ids starting at tileImageIds[set], all loaded at the same
            // frame.
            while(i < this.tileImages[set].length) {
               this.tileImages[set][i] = this.getImage(imageId, frame);
               ++i;
               ++imageId;
            }

            this.tileImageFrame[set] = frame;
         }
      } catch (IOException ignored) {
      }

   }

   /**
    * Drops a loaded set's collision data and images; does nothing for a set whose collision data
    * was never loaded.
    */
   public final void unloadTiles(int set) {
      if (set < 1 && this.collisionData[set] != null) {
         this.collisionData[set] = null;
         this.secondaryData[set] = null;
         this.cacheData[set] = null;
         this.releaseTileImages(set);
         this.tileImages[set] = null;
      }

   }

   /**
    * Releases images only when the set's first id is flagged as per-frame; each key is id + (frame
    * << 16), matching getImage's cache key, and the slots are then nulled so that loadTiles
    * reloads them.
    */
   public final void releaseTileImages(int set) {
      int imageId = GameData.tileImageIds[set];
      if ((ResourceIndex.resourceFlags[this.resourceBase + (imageId & 0xffff)] & 0x20) != 0) {
         for(int i = 0; i < GameData.tileImageCounts[set]; ++i) {
            this.releaseResource(1, imageId + i + (this.tileImageFrame[set] << 16));
         }

         if (this.tileImages[set] != null) {
            for(int i = 0; i < GameData.tileImageCounts[set]; ++i) {
               this.tileImages[set][i] = null;
            }
         }
      }

   }

   /**
    * Reads a map from type-5 resources: a header at mapId, then one resource per map layer at
    * mapId + 1, mapId + 2 and so on. IOExceptions are ignored and leave the fields partly set.
    */
   public final void loadMap(int mapId) {
      try {
         DataInputStream header = this.openResourceStream(5, mapId + 0);
         // Header layout: layerCount, mapCount, a width and height per layer, two skipped ints,
         // the pixel width and height, then three more skipped ints.
         this.layerCount = header.readInt();
         this.mapCount = header.readInt();
         this.layerWidths = new int[this.layerCount];
         this.layerHeights = new int[this.layerCount];

         for(int i = 0; i < this.layerCount; ++i) {
            this.layerWidths[i] = header.readInt();
            this.layerHeights[i] = header.readInt();
         }

         header.readInt();
         header.readInt();
         this.mapPixelWidth = header.readInt();
         this.mapPixelHeight = header.readInt();
         // The stored pixel size is replaced by layer 0's tiles times 32: 40 by 30 tiles give 1280
         // by 960.
         this.mapPixelWidth = this.layerWidths[0] * 32;
         this.mapPixelHeight = this.layerHeights[0] * 32;
         header.readInt();
         header.readInt();
         header.readInt();
         header.close();
         this.mapLayers = new short[this.mapCount][][];

         // Map layer i takes its size from layerWidths[i] and layerHeights[i], so mapCount must
         // not exceed layerCount.
         for(int layer = 0; layer < this.mapCount; ++layer) {
            int layerId = mapId + 1 + layer;
            this.mapLayers[layer] = new short[this.layerHeights[layer]][this.layerWidths[layer]];
            DataInputStream stream = this.openResourceStream(5, layerId);

            for(int row = 0; row < this.layerHeights[layer]; ++row) {
               short[] cells = this.mapLayers[layer][row];

               for(int col = 0; col < this.layerWidths[layer]; ++col) {
                  cells[col] = stream.readShort();
                  // Negative tile ids are stored as 1.
                  if (cells[col] < 0) {
                     cells[col] = 1;
                  }
               }
            }

            stream.close();
         }
      } catch (IOException ignored) {
      }

   }

   /**
    * Creates count Sprite objects only when slot 0 is empty, on first use or after clearSprites;
    * later calls keep the objects and just mark every slot free.
    */
   public final void allocSprites(int count) {
      if (this.sprites[0] == null) {
         for(int i = 0; i < 171; ++i) {
            if (i < count) {
               this.sprites[i] = new Sprite();
               this.sprites[i].animType = -1;
            } else {
               this.sprites[i] = null;
            }
         }
      }

      this.activeSpriteCount = 0;
      this.allocatedSprites = 0;
   }

   /**
    * Drops all sprite objects so that the next allocSprites builds a fresh pool.
    */
   public final void clearSprites() {
      for(int i = 0; i < 171; ++i) {
         this.sprites[i] = null;
      }

      this.activeSpriteCount = 0;
      this.allocatedSprites = 0;
   }

   /**
    * Switches variant numbers; for each one that changes, images cached under the old number are
    * released with the key id + (variant << 16), the same form getImage uses for flagged ids.
    */
   public final void setVariants(int player, int gate, int follower) {
      if (this.playerVariant != player) {
         this.releaseResource(1, 6 + (this.playerVariant << 16));
         this.releaseResource(1, 129 + (this.playerVariant << 16));
         this.releaseResource(1, 8 + (this.playerVariant << 16));
         this.releaseResource(1, 130 + (this.playerVariant << 16));
         this.playerVariant = player;
      }

      if (this.gateVariant != gate) {
         this.releaseResource(1, 23 + (this.gateVariant << 16));
         this.releaseResource(1, 24 + (this.gateVariant << 16));
         this.gateVariant = gate;
      }

      if (this.followerVariant != follower) {
         this.releaseResource(1, 7 + (this.followerVariant << 16));
         this.releaseResource(1, 7 + (this.followerVariant << 16));
         this.releaseResource(1, 131 + (this.followerVariant << 16));
         this.releaseResource(1, 131 + (this.followerVariant << 16));
         this.releaseResource(1, 131 + (this.followerVariant << 16));
         this.releaseResource(1, 131 + (this.followerVariant << 16));
         this.followerVariant = follower;
      }

   }

   /**
    * Takes the first free pool slot, creating its object if the slot is null, and sets it up for
    * the given type; returns null when all 171 slots are in use. Locks the array as releaseSprite
    * and cullSprites do.
    */
   public final Sprite createSprite(int type) {
      synchronized(this.sprites) {
         if (this.allocatedSprites >= 171) {
            return null;
         }

         if (this.sprites[this.allocatedSprites] == null) {
            this.sprites[this.allocatedSprites] = new Sprite();
         }

         // Each reused object has its animation, flags, frames and offsets reset, since it may
         // still hold a released sprite's values.
         Sprite sprite = this.sprites[this.allocatedSprites++];
         sprite.animType = type;
         sprite.flags = 0;
         sprite.frameCount = 1;
         sprite.frame = 0;
         sprite.image = null;
         sprite.moveAccum = 0;
         sprite.idleTime = 0;
         sprite.setDrawOffset(0, 0);
         // The images[] rows hold variants in frame order, so a variant value picks the image
         // loaded with that frame number. For example, playerVariant 5 gives images[1][5 - 4] =
         // images[1][1], which was loaded as frame 5 of image 6. A variant of 0 selects the frame-0
         // entry stored last in the row.
         switch(type) {
         case 0:
            sprite.setImage(this.images[1][this.playerVariant == 0 ? 3 : this.playerVariant - 4], 16);
            sprite.setLayers(0, sprite.imageWidth << 9, null, 0);
            // Height beyond the width is halved upward: frameHeight 40 and imageWidth 24 give
            // -(16) >> 1 = -8, drawing the frame 8 pixels higher.
            sprite.setDrawOffset(0, -(sprite.frameHeight - sprite.imageWidth) >> 1);
            break;
         case 1:
            sprite.setImage(this.images[2][this.playerVariant == 0 ? 3 : this.playerVariant - 7], 16);
            sprite.setLayers(0, sprite.imageWidth << 9, null, 0);
            sprite.setDrawOffset(0, -(sprite.frameHeight - sprite.imageWidth) >> 1);
            break;
         case 2:
            sprite.setImage(this.images[3][this.followerVariant == 0 ? 3 : this.followerVariant - 10], 16);
            sprite.setLayers(0, sprite.imageWidth << 9, null, 0);
            sprite.setDrawOffset(0, -(sprite.frameHeight - sprite.imageWidth) >> 1);
            break;
         case 3:
            sprite.setImage(this.images[3][this.followerVariant == 0 ? 3 : this.followerVariant - 10], 16);
            sprite.setLayers(0, sprite.imageWidth << 9, null, 0);
            sprite.setDrawOffset(0, -(sprite.frameHeight - sprite.imageWidth) >> 1);
            break;
         case 4:
            sprite.setImage(this.images[4][0], 2);
            sprite.setLayers(0, 16384, null, 0);
            sprite.depthOffset = sprite.frameHeight >> 1;
            sprite.setDrawOffset(-sprite.imageWidth, -sprite.frameHeight);
            sprite.state = 5;
            break;
         case 5:
            sprite.setImage(this.images[5][0], 3);
            sprite.setLayers(0, 16384, null, 0);
            // This is (-frameHeight) >> 1, which rounds toward negative infinity: frameHeight 15
            // gives -8. depthOffset is added to tileY as the depth key in cullSprites.
            sprite.depthOffset = -sprite.frameHeight >> 1;
            sprite.state = 5;
            break;
         case 6:
         case 8:
         case 9:
         case 10:
         case 11:
         case 13:
         default:
            sprite.setLayers(0, 5120, null, 0);
            break;
         case 7:
            sprite.setImage(this.images[6][0], 1);
            sprite.setLayers(0, 16384, null, 0);
            this.getImage(27, 0);
            sprite.depthOffset = sprite.frameHeight >> 1;
            sprite.state = 3;
            break;
         case 12:
            sprite.setImage(this.images[0][this.gateVariant == 0 ? 2 : this.gateVariant - 2], 3);
            sprite.setLayers(0, 24569, null, 0);
            break;
         case 14:
            sprite.setImage(this.images[8][0], 4);
            sprite.setLayers(0, sprite.imageWidth << 9, null, 0);
            sprite.depthOffset = -sprite.frameHeight >> 1;
            break;
         case 15:
            sprite.setImage(this.images[9][0], 1);
            sprite.setLayers(0, sprite.imageWidth << 9, null, 0);
            sprite.depthOffset = -sprite.frameHeight >> 1;
            break;
         case 16:
            sprite.setImage(this.images[10][0], 1);
            sprite.setLayers(0, sprite.imageWidth << 9, null, 0);
            sprite.depthOffset = -sprite.frameHeight >> 1;
            break;
         case 17:
            sprite.setImage(this.images[7][0], 1);
            sprite.setLayers(0, sprite.imageWidth << 9, null, 0);
            sprite.depthOffset = -sprite.frameHeight >> 1;
            break;
         case 18:
            sprite.setLayers(0, 5120, null, 0);
         }

         // Bounds come from the size set by the last loadMap.
         sprite.setBounds(this.mapPixelWidth, this.mapPixelHeight);
         // serial gets a number that is unique per creation, even when the object is reused.
         sprite.serial = spriteSerial++;
         return sprite;
      }
   }

   /**
    * Frees a sprite by moving its object into the first free slot while keeping the three pool
    * regions contiguous; a target not found in the pool is still marked free and loses its image.
    */
   public final void releaseSprite(Sprite target) {
      synchronized(this.sprites) {
         int i = 0;

         while(i < this.allocatedSprites) {
            if (this.sprites[i] != target) {
               ++i;
               continue;
            }

            Sprite found;
            (found = this.sprites[i]).animType = -1;
            // keep the active (visible) sprites packed at the front
            if (i < this.activeSpriteCount) {
               // Allocated 5, active 3 and a release at 1: slot 1 gets slot 2's sprite and active
               // becomes 2, slot 2 gets slot 4's and allocated becomes 4, and the freed object
               // goes to slot 4. Depth order is lost, and cullSprites sorts again.
               this.sprites[i] = this.sprites[--this.activeSpriteCount];
               this.sprites[this.activeSpriteCount] = this.sprites[--this.allocatedSprites];
            } else {
               this.sprites[i] = this.sprites[--this.allocatedSprites];
            }

            this.sprites[this.allocatedSprites] = found;
            break;
         }

         target.animType = -1;
         target.image = null;
      }
   }

   /**
    * Rebuilds the visible region around the camera: live off-screen sprites that now overlap the
    * view move into it, then visible ones that have left move out and the rest are sorted by
    * depth. Bit 1 of flags marks a sprite as visible.
    */
   public final void cullSprites() {
      synchronized(this.sprites) {
         int viewCenterX = this.gameCanvas.cameraX + (this.gameCanvas.screenWidth >> 1);
         int viewCenterY = this.gameCanvas.cameraY + (this.gameCanvas.viewHeight >> 1);

         for(int i = this.activeSpriteCount; i < this.allocatedSprites; ++i) {
            Sprite sprite = this.sprites[i];
            int x = sprite.tileX + sprite.drawOffsetX;
            int y = sprite.tileY + sprite.drawOffsetY;
            boolean visible = true;
            // A sprite overlaps the view when its distance from the view centre is at most half
            // the view size plus half its own size: width 240 and a 32-wide sprite give 136.
            int rangeX = this.gameCanvas.screenWidth + sprite.imageWidth >> 1;
            int rangeY = this.gameCanvas.viewHeight + sprite.frameHeight >> 1;
            if (Math.abs(viewCenterX - x) > rangeX) {
               visible = false;
            } else if (Math.abs(viewCenterY - y) > rangeY) {
               visible = false;
            }

            // Swapping with the first inactive slot grows the visible region; that slot was
            // already checked, since the region's end never passes i.
            if (visible) {
               this.sprites[i] = this.sprites[this.activeSpriteCount];
               this.sprites[this.activeSpriteCount++] = sprite;
               sprite.flags |= 1;
            }
         }

         int i = 0;

         while(i < this.activeSpriteCount) {
            Sprite sprite = this.sprites[i];
            int x = sprite.tileX + sprite.drawOffsetX;
            int y = sprite.tileY + sprite.drawOffsetY;
            boolean visible = true;
            int rangeX = this.gameCanvas.screenWidth + sprite.imageWidth >> 1;
            int rangeY = this.gameCanvas.viewHeight + sprite.frameHeight >> 1;
            if (Math.abs(viewCenterX - x) > rangeX) {
               visible = false;
            } else if (Math.abs(viewCenterY - y) > rangeY) {
               visible = false;
            }

            // The last visible sprite fills slot i and i stays, so that sprite is checked on the
            // next pass.
            if (!visible) {
               this.sprites[i] = this.sprites[--this.activeSpriteCount];
               this.sprites[this.activeSpriteCount] = sprite;
               sprite.flags &= ~1;
               continue;
            }

            // insertion sort of the visible sprites by depth
            int k;
            Sprite other;
            // Sorts ascending by tileY + depthOffset, so sprites lower on the map come later in the
            // array. The strict > keeps sprites with equal keys in their current order.
            for(k = i - 1; k >= 0 && (other = this.sprites[k]).tileY + other.depthOffset > sprite.tileY + sprite.depthOffset; --k) {
               this.sprites[k + 1] = this.sprites[k];
            }

            this.sprites[k + 1] = sprite;
            ++i;
         }
      }
   }

   /**
    * Draws lines centred horizontally (anchor 17 is TOP | HCENTER) from y down, one font height
    * apart, either in one colour or, with fadeEdges, in a grey that fades out within a quarter of
    * the screen height from the top and bottom.
    */
   public final void drawLines(Graphics g, String[] lines, int y, int color, boolean fadeEdges) {
      g.setFont(this.font);
      int lineHeight = this.font.getHeight();
      if (!fadeEdges) {
         g.setColor(color);
      } else {
         g.setColor(0);
      }

      int currentLevel = 0;
      int edge = this.gameCanvas.screenHeight >> 2;
      int bottom = this.gameCanvas.screenHeight - edge;

      for(int i = 0; i < lines.length; ++i) {
         if (fadeEdges) {
            int level = 255;
            if (y + lineHeight < edge) {
               // A line ending in the top band: screen 320 has bands of 80, and a line ending at y
               // 40 gets 255 * 40 / 80 = 127.
               level = 255 * (y + lineHeight) / edge;
            } else if (y > bottom) {
               // A line starting in the bottom band: y 260 on screen 320 gives 255 * 60 / 80 =
               // 191.
               level = 255 * (this.gameCanvas.screenHeight - y) / edge;
            }

            level = Math.max(Math.min(level, 255), 0);
            // setColor is called only when the level changes; currentLevel starts at 0 to match
            // the setColor(0) above.
            if (level != currentLevel) {
               g.setColor((level << 16) + (level << 8) + level);
               currentLevel = level;
            }
         }

         g.drawString(lines[i], this.gameCanvas.screenWidth / 2, y, 17);
         y += lineHeight;
      }

   }

   /**
    * Unloads image ids 0 to 32 straight from the loader, without the flag test in releaseResource,
    * and empties the cache.
    */
   public final void clearImages() {
      for(int i = 0; i < 33; ++i) {
         this.resourceLoader.unload(1, i);
      }

      this.imageCache.clear();
      System.gc();
   }

   /**
    * Must run after GameData.load, since the labels come from it; the second argument is the
    * command type and the third its priority.
    */
   public final void createCommands() {
      this.cmdBack = new Command(GameData.labelBack, this.priorityMid, 2);
      this.cmdMenu = new Command(GameData.labelMenu, this.priorityLow, 1);
      this.cmdOk = new Command(GameData.labelOk, this.priorityHigh, 1);
      this.cmdAlt = new Command(GameData.labelAlt, this.priorityBack, 2);
      this.cmdPrev = new Command(GameData.labelPrev, this.priorityHigh, 1);
      this.cmdRetry = new Command(GameData.labelRetry, this.priorityMid, 2);
      this.cmdExit = new Command(GameData.labelExit, this.priorityMid, 1);
   }

   /**
    * Reads JAD properties with defaults: feature false, carrier 02, device 8, server stage,
    * version 1.0. A carrier or device value that does not parse throws from the constructor.
    */
   public GameMIDletKOH() {
      this.optionFlags = new int[]{1};
      this.savedOptions = new int[this.optionFlags.length];
      this.history = new byte[16];
      this.historyPos = 0;
      this.imageCache = new Hashtable(13);
      this.running = true;
      this.nameField = null;
      String property;
      if ((property = this.getAppProperty("JAD_ALL_TIME_BEST_FEATURE")) == null) {
         property = "false";
      }

      if (property.trim().toLowerCase().equals("true")) {
         this.allTimeBestFeature = true;
      } else {
         this.allTimeBestFeature = false;
      }

      if ((property = this.getAppProperty("JAD_CARRIER_ID")) == null) {
         property = "02";
      }

      this.carrierId = Byte.parseByte(property.trim());
      if ((property = this.getAppProperty("JAD_DEVICE_ID")) == null) {
         property = "8";
      }

      this.deviceId = Integer.parseInt(property.trim());
      property = this.getAppProperty("JAD_SERVER");
      this.serverName = property;
      if (property == null) {
         this.serverName = "stage";
      } else {
         this.serverName = property.trim();
      }

      if ((property = this.getAppProperty("MIDlet-Version")) == null) {
         property = "1.0";
      }

      appVersion = property.trim();
      // A bold medium system font for text and a plain small one; Font.getFont takes face, style
      // and size.
      this.titleFont = Font.getFont(0, 1, 0);
      this.smallFont = Font.getFont(0, 0, 8);
      this.fontHeight = this.titleFont.getHeight();
      this.font = this.titleFont;
      int base = 0;

      // Sums the group sizes before group 1, which with one group is groupSizes[0].
      for(int i = 0; i < 1; ++i) {
         base += ResourceIndex.groupSizes[i];
      }

      this.resourceBase = base;
      this.cmdNone = null;
   }

   /**
    * Initialises only once, while no Display is held; a later resume only clears paused. Order
    * matters: strings from lang.dat come before the commands and score defaults, the sound player
    * before loadOptions, which sets its enabled flag, and the loader starts last. Any exception
    * ends setup silently.
    */
   public final void startApp() throws MIDletStateChangeException {
      paused = false;

      try {
         if (this.display == null) {
            this.display = Display.getDisplay(this);
            this.gameSession = new LevelScene(this);

            try {
               DataInputStream stream;
               GameData.load(stream = new DataInputStream(this.getClass().getResourceAsStream("/lang.dat")));
               stream.close();
            } catch (Exception e) {
               e.printStackTrace();
            }

            this.createCommands();
            this.scoreNames = new String[5];
            this.scoreValues = new int[5];
            if (this.allTimeBestFeature) {
               this.scoreHighlights = new boolean[5];
            }

            for(int i = 0; i < 5; ++i) {
               this.scoreNames[i] = GameData.emptyName;
               this.scoreValues[i] = 0;
               if (this.allTimeBestFeature) {
                  this.scoreHighlights[i] = false;
               }
            }

            this.playerName = GameData.emptyName;
            // A plain form shows the loading text while resources load.
            Form loadingForm = new Form(null);
            loadingForm.append(GameData.loadingText);
            this.display.setCurrent(loadingForm);
            this.gameCanvas = new GameScreen(this);
            if (this.allTimeBestFeature) {
               this.network = new MessageSender(1, (byte)0, this.carrierId, (byte)1, 56, (byte)1, this.deviceId, "APP_ID", this.serverName);
            }

            this.resourceLoader = new Game(this, null, this.gameCanvas);
            this.sound = new MusicPlayer(this, this.resourceLoader);
            this.loadOptions();
            this.loadScores();
            this.gameCanvas.init(this);
            this.currentCanvas = this.gameCanvas;
            this.resourceLoader.startLoading();
            // No game session exists until a game is started from a menu.
            this.gameSession = null;
         }
      } catch (Exception ignored) {
      }

   }

   /**
    * Only records the paused state in the static flag; startApp clears it.
    */
   public final void pauseApp() {
      paused = true;
   }

   /**
    * Drops the network sender, shuts the loader down and tells the platform the MIDlet has ended;
    * the unconditional argument is not consulted.
    */
   public final void destroyApp(boolean unconditional) {
      if (this.network != null) {
         this.network = null;
      }

      if (this.resourceLoader != null) {
         this.resourceLoader.shutdown();
         this.resourceLoader = null;
      }

      this.notifyDestroyed();
   }

   /**
    * The in-game menu, shown when Menu is pressed during play.
    */
   public final int getHomeScreen() {
      return 24;
   }

   /**
    * Turns a command on the current screen into the next screen id and shows it. OK or list select
    * acts by screen and item index, Alt and Exit go back, and Menu, Back, Prev and Retry have
    * fixed targets; skipShow keeps the current screen.
    */
   public final synchronized void commandAction(Command command, Displayable displayable) {
      if (this.screenId != 0 && this.screenId != -1) {
         try {
            boolean selected = false;
            boolean skipShow = false;
            int next = this.screenId;
            int index = -1;
            // The item index comes from a List or from the canvas menu, and is -1 for other
            // displayables.
            if (displayable instanceof List) {
               index = ((List)displayable).getSelectedIndex();
            } else if (displayable instanceof GameScreen) {
               index = ((GameScreen)displayable).menuItemIndex();
            }

            if (command != this.cmdOk && command != List.SELECT_COMMAND) {
               if (command == this.cmdDismiss) {
                  skipShow = true;
               } else if (command == this.cmdDismissAlt) {
                  skipShow = true;
               }
            } else {
               selected = true;
               switch(this.screenId) {
               // Exit prompt: the first item acts as Alt and goes back, any other item shows the
               // opening credits, whose OK leaves the application.
               case 2:
                  if (index == 0) {
                     command = this.cmdAlt;
                  } else {
                     next = 201;
                  }
                  break;
               // Main menu: the index maps through a table that depends on the feature and on
               // whether a save exists; with a save and no feature, index 1 gives 51.
               case 3:
                  int[] menu;
                  if (this.allTimeBestFeature) {
                     menu = menuFull;
                  } else {
                     menu = menuShort;
                  }

                  // A size above 1 for record 1 of kohsave selects the Alt tables, which begin
                  // with continue and new game.
                  if (StoreUtil.getRecordSize("kohsave", 1) > 1) {
                     if (this.allTimeBestFeature) {
                        menu = menuFullAlt;
                     } else {
                        menu = menuShortAlt;
                     }
                  }

                  next = menu[index];
                  // Choosing online scores starts at most one worker; a worker already running is
                  // left alone and only has cancelled cleared.
                  if (this.allTimeBestFeature && next == 401) {
                     this.cancelled = false;
                     if (this.worker == null) {
                        // uploads flagged local scores and fetches the online table
                        this.worker = new Thread() {
                           public final void run() {
                              try {
                                 // Adds local entries that have a positive score and are still
                                 // highlighted, calls save and then load for table 1, clears the
                                 // highlights and stores them, and copies up to five remote
                                 // entries. Between steps it stops as soon as cancelled is set.
                                 MessageStore store = new MessageStore(GameMIDletKOH.this.network);

                                 for(int i = 0; i < 5; ++i) {
                                    if (GameMIDletKOH.this.cancelled) {
                                       GameMIDletKOH.this.worker = null;
                                       return;
                                    }

                                    if (GameMIDletKOH.getScores(GameMIDletKOH.this)[i] > 0 && GameMIDletKOH.getScoreHighlights(GameMIDletKOH.this)[i]) {
                                       store.add((byte)1, GameMIDletKOH.getScoreNames(GameMIDletKOH.this)[i], GameMIDletKOH.getScores(GameMIDletKOH.this)[i], "");
                                    }
                                 }

                                 if (GameMIDletKOH.this.cancelled) {
                                    GameMIDletKOH.this.worker = null;
                                    return;
                                 }

                                 store.save();
                                 if (GameMIDletKOH.this.cancelled) {
                                    GameMIDletKOH.this.worker = null;
                                    return;
                                 }

                                 store.load((byte)1);

                                 for(int i = 0; i < 5; ++i) {
                                    GameMIDletKOH.getScoreHighlights(GameMIDletKOH.this)[i] = false;
                                 }

                                 GameMIDletKOH.this.saveScores();
                                 String[] names = store.namesOf((byte)1);
                                 int[] scores = store.keysOf((byte)1);
                                 if (GameMIDletKOH.this.cancelled) {
                                    GameMIDletKOH.this.worker = null;
                                    return;
                                 }

                                 // Positions the server did not fill get the empty name, and their
                                 // score keeps its previous value.
                                 for(int i = 0; i < 5; ++i) {
                                    if (GameMIDletKOH.this.cancelled) {
                                       GameMIDletKOH.this.worker = null;
                                       return;
                                    }

                                    if (i < store.countOf((byte)1)) {
                                       GameMIDletKOH.this.remoteNames[i] = new String(names[i]);
                                       GameMIDletKOH.this.remoteScores[i] = scores[i];
                                    } else {
                                       GameMIDletKOH.this.remoteNames[i] = GameData.emptyName;
                                    }
                                 }

                                 // The result screens take the MIDlet's lock, so they come after
                                 // commandAction, which started this worker, has shown screen 401.
                                 synchronized(GameMIDletKOH.this) {
                                    if (GameMIDletKOH.this.cancelled) {
                                       GameMIDletKOH.this.worker = null;
                                       return;
                                    }

                                    GameMIDletKOH.this.showScreen(400);
                                 }
                              } catch (Throwable t) {
                                 // A failure shows the error screen unless the user has already
                                 // left.
                                 synchronized(GameMIDletKOH.this) {
                                    if (!GameMIDletKOH.this.cancelled) {
                                       GameMIDletKOH.this.showMessage(32, GameData.networkErrorText);
                                    }
                                 }
                              }

                              // Clearing worker lets the next menu choice start a new one.
                              GameMIDletKOH.this.worker = null;
                           }
                        };
                        this.worker.start();
                     }
                  }
                  break;
               // Options: the item toggles at once, and toggleOption redraws the screen itself.
               case 5:
                  selected = true;
                  this.toggleOption(index, -1);
                  skipShow = true;
                  break;
               // Information screens treat OK like Alt and go back.
               case 7:
               case 302:
               case 311:
               case 312:
               case 313:
               case 314:
               case 400:
                  command = this.cmdAlt;
                  break;
               // Name entry: a non-empty name stores the pending score and returns to the main
               // menu; an empty one shows the name-required message.
               case 20:
                  if (this.nameField.getString().length() != 0) {
                     this.insertScore(this.nameField.getString(), this.slot);
                     this.nameField = null;
                     next = 3;
                  } else {
                     this.message = GameData.nameRequiredText;
                     next = 1;
                  }
                  break;
               // OK during play does nothing.
               case 23:
                  skipShow = true;
                  break;
               // In-game menu: 0 resumes, 1 opens help page 314 with secretUnlocked so that its
               // back returns here, 3 asks to restart, 4 opens options, and any other item asks to
               // quit.
               case 24:
                  if (index == 0) {
                     next = 23;
                  } else if (index == 3) {
                     next = 52;
                  } else if (index == 1) {
                     next = 314;
                     secretUnlocked = true;
                  } else if (index == 4) {
                     next = 5;
                  } else {
                     next = 50;
                  }
                  break;
               case 34:
                  next = 23;
                  break;
               // Quit prompt: the first item goes back; the other ends the game, keeps the total
               // as the pending score and goes to name entry only if it beats the table.
               case 50:
                  if (index == 0) {
                     command = this.cmdAlt;
                  } else {
                     this.slot = this.gameSession.totalScore;
                     this.unloadGameState();
                     if (this.beatsLowestScore(this.slot)) {
                        next = 20;
                     } else {
                        next = 3;
                     }
                  }
                  break;
               case 51:
                  next = 23;
                  break;
               // Restart prompt: the second item restarts the current level with cleared set to 1
               // and resumes play.
               case 52:
                  if (index == 0) {
                     command = this.cmdAlt;
                  } else {
                     this.gameSession.cleared = 1;
                     this.gameSession.startLevel(this.gameSession.levelIndex);
                     next = 23;
                  }
                  break;
               // Level result: the level table has three entries per level, so another level
               // exists while (levelIndex + 1) * 3 is below its length; with 9 entries index 1
               // continues and index 2 ends the game. The last level sets phase 2 and shows the
               // ending credits.
               case 101:
                  next = 200;
                  if ((this.gameSession.levelIndex + 1) * 3 < GameData.levelTable.length) {
                     this.gameSession.cleared = 0;
                     this.gameSession.saveProgress();
                     this.gameSession.startLevel(this.gameSession.levelIndex + 1);
                     next = 23;
                  } else {
                     this.gameSession.phase = 2;
                  }
                  break;
               case 103:
                  next = 23;
                  break;
               // Ending credits: the save is deleted and the score handled as on quit.
               case 200:
                  StoreUtil.deleteStore("kohsave");
                  this.slot = this.gameSession.totalScore;
                  this.unloadGameState();
                  if (this.beatsLowestScore(this.slot)) {
                     next = 20;
                  } else {
                     next = 3;
                  }
                  break;
               // Opening credits end by leaving the application.
               case 201:
                  this.destroyApp(true);
                  skipShow = true;
                  break;
               // Help menu: item i opens page 311 + i.
               case 301:
                  next = menuRanks[index];
                  break;
               case 303:
                  next = 23;
                  break;
               default:
                  skipShow = true;
               }

               // remember the selected item so returning to this menu restores it
               if (!skipShow && command != this.cmdAlt && this.screenId != 5) {
                  switch(next) {
                  case 3:
                  case 23:
                     this.historyPos = 0;
                     break;
                  default:
                     // The pushed 0 is popped by the next screen as its own start; going back then
                     // pops the index. Main item 4 then help item 2 leave 4 and 2 on the stack
                     // once the page pops its 0; back to help pops 2, back to the main menu pops
                     // 4.
                     this.history[this.historyPos++] = (byte)index;
                     this.history[this.historyPos++] = 0;
                  }
               }
            }

            // Alt and Exit: options and most screens go to returnScreen, the in-game menu resumes
            // play, and the connecting screens cancel the worker and return to the main menu.
            if (command == this.cmdAlt || command == this.cmdExit) {
               switch(this.screenId) {
               case 5:
                  next = this.returnScreen;
                  break;
               case 24:
                  next = 23;
                  break;
               case 401:
               case 402:
                  this.cancelled = true;
                  next = 3;
                  break;
               default:
                  next = this.returnScreen;
               }
            } else if (command == this.cmdMenu) {
               // Menu acts only while the level is in phase 0; it pauses the session and shows the
               // in-game menu.
               if (this.gameSession != null && this.gameSession.phase == 0) {
                  this.gameSession.pause();
                  next = this.getHomeScreen();
               }
            } else if (command == this.cmdBack) {
               // Back on the fatal screen 33 quits; elsewhere it asks whether to exit.
               if (this.screenId == 33) {
                  skipShow = true;
                  this.destroyApp(true);
               } else {
                  next = 2;
               }
            } else if (command == this.cmdPrev) {
               // Prev on a failure screen: levelIndex is lowered and saved, then levelIndex + 1,
               // the index held before the decrement, starts again; index 3 is saved as 2 and
               // level index 3 restarts.
               switch(this.screenId) {
               case 102:
               case 104:
               case 105:
               case 106:
               case 107:
               case 108:
                  this.gameSession.cleared = 1;
                  --this.gameSession.levelIndex;
                  this.gameSession.saveProgress();
                  this.gameSession.startLevel(this.gameSession.levelIndex + 1);
                  next = 23;
               }
            } else if (command == this.cmdRetry) {
               // Retry on a failure screen saves progress the same way, then ends the game and
               // handles the score as on quit; on other screens it returns to the main menu.
               switch(this.screenId) {
               case 102:
               case 104:
               case 105:
               case 106:
               case 107:
               case 108:
                  this.gameSession.cleared = 1;
                  --this.gameSession.levelIndex;
                  this.gameSession.saveProgress();
                  this.slot = this.gameSession.totalScore;
                  this.unloadGameState();
                  if (this.beatsLowestScore(this.slot)) {
                     next = 20;
                  } else {
                     next = 3;
                  }
                  break;
               default:
                  next = 3;
               }
            } else {
               // A canvas select that no case above handled keeps the screen.
               if (command == GameScreen.selectCommand && !selected) {
                  skipShow = true;
               }

               if (next == 23) {
                  this.historyPos = 0;
               }
            }

            if (!skipShow) {
               this.showScreen(next);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * A key pressed while GameScreen shows a wait ends the wait through cmdDismiss.
    */
   public final void dismissWait() {
      // cmdDismiss only sets skipShow, so the screen stays and no history is pushed.
      this.commandAction(this.cmdDismiss, this.gameCanvas);
   }

   /**
    * Shows a text screen with the given message; a null message is shown as empty text.
    */
   public final void showMessage(int screen, String text) {
      this.message = text;
      if (this.message == null) {
         this.message = "";
      }

      this.showScreen(screen);
   }

   /**
    * Label suffix for an option value: any nonzero value reads as on.
    */
   private String getSoundLabel(int flag) {
      if (flag != 0) {
         return GameData.onLabel;
      } else {
         return GameData.offLabel;
      }
   }

   /**
    * Builds and shows a screen: it sets the menu frame, picks title, items or text and soft keys
    * for the id, then opens a menu or text on the canvas or shows another displayable, and finally
    * sets screenId and requests a frame. An exception shows screen 32 with its message.
    */
   public final void showScreen(int screen) {
      // Going to the main menu stops the music through the player's static flag.
      if (screen == 3 && this.sound != null) {
         MusicPlayer.running = false;
      }

      try {
         this.gameCanvas.dialogTimer = 0;
         Displayable displayable = null;
         String[] items = null;
         String title = null;
         String subtitle = null;
         String text = null;
         boolean changed = this.screenId != screen;
         Command rightCommand = null;
         Command leftCommand = this.cmdAlt;
         boolean shownDirectly = false;
         // Leaving play pauses the session.
         if (this.screenId == 23 && this.gameSession != null) {
            this.gameSession.pause();
         }

         if (this.gameSession != null) {
            this.gameCanvas.stage = 2;
         }

         // The previous screen becomes the back target whenever the id changes; cases below may
         // overwrite it.
         if (screen != this.screenId) {
            this.returnScreen = this.screenId;
         }

         // First pass chooses the frame: the main and help menus use the compact box, the
         // level-end screens the session's background, and the rest the full-screen box.
         switch(screen) {
         case 3:
         case 301:
            this.configureBackdrop(false);
            break;
         case 5:
            if (this.gameSession != null && this.gameSession.phase == 0) {
               this.configureBackdrop(true);
            } else {
               this.configureBackdrop(false);
            }
            break;
         case 34:
         case 101:
         case 102:
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
            this.currentCanvas.configureMenu(3, 3, GameScreen.sharedWidth - 6, this.currentCanvas.canvasBottom - 6, 3, 192, 0, 16776960, 16777215, this.gameSession.background);
            break;
         default:
            this.configureBackdrop(true);
         }

         switch(screen) {
         case 0:
            text = GameData.loadingText;
            break;
         case 1:
            text = this.message;
            break;
         case 2:
            title = GameData.exitPrompt[0];
            subtitle = GameData.exitPrompt[1];
            items = GameData.yesNoItems;
            rightCommand = this.cmdOk;
            break;
         case 3:
            this.gameCanvas.setMode(0);
            String[] menuItems;
            if (this.allTimeBestFeature) {
               menuItems = GameData.mainMenuFull;
            } else {
               menuItems = GameData.mainMenuShort;
            }

            if (StoreUtil.getRecordSize("kohsave", 1) > 1) {
               if (this.allTimeBestFeature) {
                  menuItems = GameData.mainMenuFullAlt;
               } else {
                  menuItems = GameData.mainMenuShortAlt;
               }
            }

            items = menuItems;
            this.currentCanvas.showMenuAt(3);
            rightCommand = this.cmdOk;
            leftCommand = this.cmdBack;
            break;
         case 4:
         case 6:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 21:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
         case 41:
         case 42:
         default:
            break;
         // Options: the values are copied when entered from the main or in-game menu, and each
         // label is the option name followed by on or off.
         case 5:
            if (this.screenId == 3 || this.screenId == 24) {
               for(int i = 0; i < this.optionFlags.length; ++i) {
                  this.savedOptions[i] = this.optionFlags[i];
               }
            }

            items = new String[this.optionFlags.length];

            for(int i = 0; i < this.optionFlags.length; ++i) {
               items[i] = GameData.optionLabels[i];
               items[i] = new StringBuffer().append(items[i]).append(this.getSoundLabel(this.optionFlags[i])).toString();
            }

            if (this.gameSession != null && this.gameSession.phase == 0) {
               title = GameData.optionsHint;
            }

            rightCommand = this.cmdOk;
            break;
         case 7:
            text = GameData.aboutText;
            rightCommand = this.cmdOk;
            leftCommand = this.cmdNone;
            break;
         // Intro: lays out the text and hands the canvas to the per-frame intro, with no soft
         // keys.
         case 8:
            this.layoutText();
            displayable = this.gameCanvas;
            leftCommand = null;
            rightCommand = null;
            this.currentCanvas.closeMenu();
            break;
         // Name entry uses a Form with a TextField of at most 5 characters, prefilled with the
         // last name or the default; it is shown directly and reports OK back to this listener.
         case 20:
            Form nameForm = new Form(GameData.nameTitle);
            displayable = nameForm;
            this.nameField = new TextField(null, this.playerName.equals("") ? GameData.defaultName : this.playerName, 5, 0);
            nameForm.append(GameData.namePrompt);
            nameForm.append(this.nameField);
            displayable.removeCommand(this.cmdAlt);
            displayable.addCommand(this.cmdOk);
            displayable.setCommandListener(this);
            inNameEntry = true;
            this.display.setCurrent(displayable);
            shownDirectly = true;
            // The form has no list to restore, so the placeholder 0 pushed for it is dropped here.
            // Give up on a failed level pushes none.
            if (this.historyPos > 0) {
               --this.historyPos;
            }
            break;
         // Continue (22) or play (23): a session is started only if none exists, loading the save
         // for 22, and both end as screen 23. A paused session is resumed, and if resume fails the
         // method returns before screenId changes.
         case 22:
         case 23:
            inNameEntry = false;
            this.historyPos = 0;
            this.currentCanvas.closeMenu();
            this.gameCanvas.stage = 2;
            this.sound.stopCurrent();
            if (this.gameSession == null) {
               this.startNewGame(screen == 22);
            }

            screen = 23;
            if (this.gameSession != null) {
               Displayable gameDisplay;
               if (this.gameSession.paused) {
                  if (!this.gameSession.resume()) {
                     return;
                  }

                  gameDisplay = this.gameCanvas;
               } else if ((gameDisplay = this.ensureGameCanvas()) == null) {
                  text = "_startGame: error";
               }

               displayable = gameDisplay;
            }

            rightCommand = null;
            leftCommand = null;
            // Menu is offered only while the level is in phase 0.
            if (this.gameSession.phase == 0) {
               leftCommand = this.cmdMenu;
            } else {
               this.gameCanvas.removeCommand(this.cmdMenu);
            }
            break;
         case 24:
            items = GameData.gameMenuItems;
            rightCommand = this.cmdOk;
            break;
         // Error screen: when reached from play the game is torn down, and back leads to the main
         // menu.
         case 32:
            if (this.screenId == 23) {
               this.screenId = 32;
               this.unloadGameState();
            }

            this.returnScreen = 3;
            text = this.message == null ? "" : this.message;
            break;
         // Fatal screen: only Back is offered, which commandAction turns into quitting.
         case 33:
            text = this.message;
            changed = true;
            leftCommand = this.cmdNone;
            rightCommand = this.cmdBack;
            this.currentCanvas.backgroundColor = 0;
            break;
         case 34:
            text = this.pendingMessage;
            rightCommand = this.cmdOk;
            leftCommand = this.cmdNone;
            break;
         case 50:
            title = GameData.quitPrompt;
            items = GameData.yesNoItems;
            rightCommand = this.cmdOk;
            break;
         case 51:
            text = GameData.newGameText;
            rightCommand = this.cmdOk;
            leftCommand = this.cmdAlt;
            break;
         case 52:
            title = GameData.restartPrompt;
            items = GameData.yesNoItems;
            rightCommand = this.cmdOk;
            leftCommand = this.cmdAlt;
            break;
         // The result time is rounded up to whole thousands: 12001 gives 13.
         case 101:
            int seconds = (this.gameSession.elapsedTicks + 999) / 1000;
            text = GameData.formatLevelResult(this.gameSession.subtitleText, seconds, this.gameSession.checkpointCount, this.gameSession.totalRequired, this.gameSession.levelScore, this.gameSession.totalScore);
            rightCommand = this.cmdOk;
            leftCommand = null;
            break;
         case 103:
            title = GameData.noticeTitle;
            rightCommand = this.cmdOk;
            leftCommand = this.cmdNone;
            break;
         // Failure screens pick their message by screen - 104, from 0 to 4, and offer Prev and
         // Retry.
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
            text = GameData.formatLevelMessage(this.gameSession.levelIndex + 1, screen - 104);
            rightCommand = this.cmdPrev;
            leftCommand = this.cmdRetry;
            break;
         // Ending credits scroll, and the frame chain presses OK when they finish.
         case 200:
            this.currentCanvas.closeMenu();
            this.currentCanvas.showMenuAt(-1);
            this.setCredits(GameData.creditTextLines[1], true);
            displayable = this.gameCanvas;
            rightCommand = this.cmdOk;
            leftCommand = this.cmdNone;
            break;
         // Opening credits fade in place for 5 s with both soft keys set to cmdNone.
         case 201:
            this.currentCanvas.closeMenu();
            this.currentCanvas.showMenuAt(-1);
            this.setCredits(GameData.creditTextLines[0], false);
            displayable = this.gameCanvas;
            rightCommand = this.cmdNone;
            leftCommand = this.cmdNone;
            break;
         case 301:
            items = GameData.helpMenuItems;
            this.returnScreen = 3;
            rightCommand = this.cmdOk;
            leftCommand = this.cmdAlt;
            break;
         case 302:
            title = GameData.highScoreTitle;
            text = this.buildScoreText(true);
            this.returnScreen = 3;
            rightCommand = this.cmdOk;
            leftCommand = this.cmdNone;
            break;
         case 303:
            title = GameData.highScoreTitle;
            text = this.buildScoreText(true);
            rightCommand = this.cmdOk;
            leftCommand = this.cmdNone;
            break;
         // Help pages 311 to 313 map to helpPages 0 to 2 and go back to the help menu.
         case 311:
         case 312:
         case 313:
            text = GameData.helpPages[screen - menuRanks[0]];
            this.returnScreen = 301;
            rightCommand = this.cmdOk;
            leftCommand = this.cmdNone;
            break;
         // Page 314 is also reached from the in-game menu; secretUnlocked then makes back return
         // to 24, once.
         case 314:
            text = GameData.helpPages[screen - menuRanks[0]];
            if (secretUnlocked) {
               this.returnScreen = 24;
               secretUnlocked = false;
            } else {
               this.returnScreen = 301;
            }

            rightCommand = this.cmdOk;
            leftCommand = this.cmdNone;
            break;
         // Reached from the worker without a push in commandAction, so it pushes its own 0 for the
         // pop below, leaving the main-menu index beneath it.
         case 400:
            this.history[this.historyPos++] = 0;
            title = GameData.onlineScoreTitle;
            text = this.buildScoreText(false);
            this.returnScreen = 3;
            rightCommand = this.cmdOk;
            leftCommand = this.cmdNone;
            break;
         // Waiting screen while the worker runs; Exit cancels it.
         case 401:
         case 402:
            text = GameData.connectingText;
            rightCommand = this.cmdNone;
            leftCommand = this.cmdExit;
         }

         if (!shownDirectly) {
            // Screens without items or text only get their soft keys: the canvas through
            // setSoftKeys, other displayables through addCommand.
            if (items == null && text == null) {
               if (displayable != null) {
                  if (displayable == this.currentCanvas) {
                     this.currentCanvas.setSoftKeys(leftCommand, rightCommand);
                  } else {
                     if (leftCommand != null) {
                        displayable.addCommand(leftCommand);
                     }

                     if (rightCommand != null) {
                        displayable.addCommand(rightCommand);
                     }
                  }
               }
            } else {
               // A changed screen wakes the canvas and forces a full repaint.
               if (changed) {
                  this.currentCanvas.wake();
                  this.gameCanvas.needsRepaint = true;
               }

               byte selectedItem = 0;
               // Pops the starting selection from the history stack, or uses 0 when it is empty.
               if (this.historyPos > 0) {
                  --this.historyPos;
                  selectedItem = this.history[this.historyPos];
               } else {
                  this.historyPos = 0;
               }

               if (items != null) {
                  this.currentCanvas.openMenuLines(title, subtitle, items, null, false, selectedItem);
               } else {
                  this.currentCanvas.openMenuWithText(title, subtitle, text, selectedItem);
               }

               this.currentCanvas.setSoftKeys(leftCommand, rightCommand);
               displayable = this.currentCanvas;
            }

            // setCurrent is skipped when the displayable is already current.
            if (this.display.getCurrent() != displayable) {
               this.display.setCurrent(displayable);
            }

            displayable.setCommandListener(this);
            // The id is set first: the frame may run on the event thread before this returns.
            this.screenId = screen;
            this.requestFrame();
         }

         // Also covers the directly shown name form, which skipped the block above.
         this.screenId = screen;
      } catch (Exception e) {
         this.showMessage(32, e.getMessage());
      }

   }

   /**
    * Sets the canvas menu frame: the full screen inset by 3 pixels, or a compact box whose top is
    * 19 pixels above canvasBottom; its height argument (canvasBottom - top - 3) << 1 is always 32.
    */
   private void configureBackdrop(boolean fullScreen) {
      if (fullScreen) {
         this.currentCanvas.configureMenu(3, 3, GameScreen.sharedWidth - 6, this.currentCanvas.canvasBottom - 6, 3, 192, 0, 16776960, 16777215, null);
      } else {
         int top = this.currentCanvas.canvasBottom - 19;
         this.currentCanvas.configureMenu(GameScreen.sharedWidth >> 1, top, GameScreen.sharedWidth - 3, this.currentCanvas.canvasBottom - top - 3 << 1, 3, 266, 16777215, 16390427, 0, null);
      }

   }

   /**
    * One block per entry: the name, the score and a dashed line, each ending in a newline. The
    * remote table is used only with the feature; otherwise the result is an empty string.
    */
   private String buildScoreText(boolean local) {
      String text = "";
      if (local) {
         for(int i = 0; i < 5; ++i) {
            text = text + this.scoreNames[i] + "\n";
            text = text + this.scoreValues[i] + "\n----------\n";
         }
      } else if (this.allTimeBestFeature) {
         for(int i = 0; i < 5; ++i) {
            text = text + this.remoteNames[i] + "\n";
            text = text + this.remoteScores[i] + "\n----------\n";
         }
      }

      return text;
   }

   /**
    * Ends the current game: the level and session are dropped, the canvas, tile map and image
    * cache are reset and memory is collected; does nothing when there is no session.
    */
   private void unloadGameState() {
      if (this.gameSession != null) {
         this.gameSession.unloadLevel();
         this.gameSession = null;
         this.gameCanvas.resetState();
         this.tileMap.clear();
         this.clearImages();
         System.gc();
      }

   }

   /**
    * Receives a load result: code 0 finishes startup by freeing image 1, giving the music player
    * its tracks, building the menu images, resuming the canvas and clearing running, which
    * releases waitForWorker. Other codes show the fatal screen with a message for the code.
    */
   public final void showError(int code, String detail) {
      if (code == 0) {
         this.releaseResource(1, 1);
         this.sound.setTracks(ResourceIndex.trackIds, ResourceIndex.trackPriorities);
         this.loadMenuImages();
         this.gameCanvas.resume();
         this.running = false;
      } else {
         String text;
         switch(code) {
         case 1:
            text = GameData.loadErrorText;
            break;
         case 2:
            text = GameData.resourceErrorText;
            break;
         case 3:
         case 4:
            text = GameData.dataErrorText;
            break;
         default:
            text = GameData.genericErrorText;
         }

         this.showMessage(33, text);
      }

   }

   /**
    * Starts a session after freeing all images. With continueSaved and a loaded save, play starts
    * at levelIndex + 1, since screen 101 saves progress with the index of the finished level: a
    * save holding 1 resumes at index 2. Otherwise play starts at index 0 with cleared 0.
    */
   private void startNewGame(boolean continueSaved) {
      this.clearImages();
      this.gameSession = new LevelScene(this);
      this.gameCanvas.enterGame();
      this.gameSession.resetLevel();
      if (continueSaved && this.gameSession.loadProgress()) {
         this.gameSession.startLevel(this.gameSession.levelIndex + 1);
      } else {
         this.gameSession.cleared = 0;
         this.gameSession.startLevel(0);
      }

      this.gameCanvas.stage = 2;
   }

   /**
    * Negative tracks are ignored; otherwise the current track stops before the new one plays.
    */
   public final void playSound(int track, int mode) {
      if (track >= 0) {
         this.sound.stopCurrent();
         this.sound.play(track, mode);
      }

   }

   /**
    * Blocks the calling thread in 100 ms sleeps until running is false, which showError(0) sets,
    * then shows the main menu.
    */
   public final void waitForWorker() {
      this.gameCanvas.setMode(0);

      while(this.running) {
         try {
            Thread.sleep(100L);
         } catch (Exception ignored) {
         }
      }

      this.showScreen(3);
      System.gc();
   }

   /**
    * Returns the canvas, starting a game first if none exists; any failure gives null, which
    * screen 23 reports as an error text.
    */
   private GameScreen ensureGameCanvas() throws Exception {
      try {
         if (this.gameSession == null) {
            this.startNewGame(false);
         }

         return this.gameCanvas;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Shows text on screen 34 during play without the Menu key, and OK there resumes play. phase is
    * set to 0 after the screen is built, so screen 23 offers Menu again on return.
    */
   public final void showPendingMessage(String text) {
      this.pendingMessage = text;
      this.gameCanvas.clearMessage();
      this.gameCanvas.dirty = true;
      this.gameCanvas.removeCommand(this.cmdMenu);
      this.showScreen(34);
      this.gameSession.phase = 0;
   }

   /**
    * Flips an option between 0 and 1 and saves it. Option 0 is sound: turning it off stops
    * playback, turning it on plays track 6, and sound.enabled is set from it on every call.
    */
   public final void toggleOption(int option, int source) {
      this.optionFlags[option] = this.optionFlags[option] == 0 ? 1 : 0;
      if (this.optionFlags[0] == 0) {
         this.sound.stopCurrent();
      }

      this.sound.enabled = this.optionFlags[0] != 0;
      if (option == 0 && this.optionFlags[0] == 1) {
         this.playSound(6, 0);
      }

      this.saveOptions();
      // On the options screen the toggled index is pushed so the redraw pops it and keeps the
      // cursor on that item.
      if (this.screenId == 5) {
         this.history[this.historyPos++] = (byte)option;
         this.showScreen(5);
      }

   }

   /**
    * Writes one int per option into record 1 of config; a failed write deletes the store,
    * including the scores in record 3.
    */
   private boolean saveOptions() {
      boolean saved = false;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         for(int i = 0; i < this.optionFlags.length; ++i) {
            out.writeInt(this.optionFlags[i]);
         }

         if (!(saved = StoreUtil.writeRecord("config", 1, bytes.toByteArray()))) {
            StoreUtil.deleteStore("config");
         }
      } catch (Exception ignored) {
      }

      return saved;
   }

   /**
    * Reads record 1, or writes the defaults if it is missing; a read error deletes the config
    * store. sound.enabled is set even after a failure, so the player must exist before this runs.
    */
   private void loadOptions() {
      try {
         DataInputStream stream;
         if ((stream = StoreUtil.openRecordStream("config", 1)) == null) {
            this.saveOptions();
         } else {
            for(int i = 0; i < this.optionFlags.length; ++i) {
               this.optionFlags[i] = stream.readInt();
            }

            stream.close();
         }
      } catch (Exception e) {
         StoreUtil.deleteStore("config");
      }

      this.sound.enabled = this.optionFlags[0] != 0;
   }

   /**
    * Returns an image, or null on any error. Flagged ids are cached per frame: id 129 at frame 5
    * uses key 129 | 5 << 16 = 327809. Other ids are always requested from the loader at frame 0.
    */
   public final Image getImage(int id, int frame) {
      try {
         Image image;
         // flagged resources have per-frame variants and are cached by id | frame << 16
         if ((ResourceIndex.resourceFlags[this.resourceBase + (id & 0xffff)] & 0x20) != 0) {
            Integer key = new Integer(id | frame << 16);
            Object cached;
            if ((cached = this.imageCache.get(key)) == null) {
               image = this.resourceLoader.loadImage(id, frame);
               this.imageCache.put(key, image);
            } else {
               image = (Image)cached;
            }
         } else {
            image = this.resourceLoader.loadImage(id, 0);
         }

         return image;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Raw resource data from the loader; loadTiles casts it to byte[].
    */
   public final Object loadResource(int type, int id) throws IOException {
      return this.resourceLoader.loadData(type, id);
   }

   /**
    * Only type 5 is supported; other types throw an IOException.
    */
   public final DataInputStream openResourceStream(int type, int id) throws IOException {
      if (type == 5) {
         return (DataInputStream)this.resourceLoader.openStream(5, id);
      } else {
         throw new IOException("getResourceStream: invalid type");
      }
   }

   /**
    * For images, unflagged ids are unloaded by their low 16 bits, while flagged ids are only
    * evicted from the cache, so id must carry the frame in its high bits as getImage's key does.
    * Other types are unloaded as given.
    */
   public final void releaseResource(int type, int id) {
      if (type == 1) {
         int baseId;
         if ((ResourceIndex.resourceFlags[this.resourceBase + (baseId = id & 0xffff)] & 0x20) == 0) {
            this.resourceLoader.unload(type, baseId);
         }
      } else {
         this.resourceLoader.unload(type, id);
      }

      if (type == 1) {
         this.imageCache.remove(new Integer(id));
      }

   }

   /**
    * Static accessors the worker thread uses for the private score arrays; they return the arrays
    * themselves, so writes through them change the table.
    */
   public static final int[] getScores(GameMIDletKOH midlet) {
      return midlet.scoreValues;
   }

   public static final boolean[] getScoreHighlights(GameMIDletKOH midlet) {
      return midlet.scoreHighlights;
   }

   public static final String[] getScoreNames(GameMIDletKOH midlet) {
      return midlet.scoreNames;
   }

   static {
      new StringBuffer(256);
      secretUnlocked = false;
      // Main-menu tables list a screen per item: the game, high scores, online scores (only in the
      // full tables), options, help, about and the exit prompt.
      menuFull = new int[]{23, 302, 401, 5, 301, 7, 2};
      menuShort = new int[]{23, 302, 5, 301, 7, 2};
      menuFullAlt = new int[]{22, 51, 302, 401, 5, 301, 7, 2};
      menuShortAlt = new int[]{22, 51, 302, 5, 301, 7, 2};
      menuRanks = new int[]{311, 312, 313, 314};
      paused = false;
      inNameEntry = false;
   }
}
