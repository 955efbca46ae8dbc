/*
 * Draws and drives a full-screen game canvas. paint shows a black pause screen while paused, or a
 * splash image with a progress bar during the intro. Otherwise it runs drawLayer for layers 0 to
 * 3: a background or fade fill, then the play field with tile map, sprites, target rings, footer
 * HUD and messages, then the menu box and its title labels. drawTitleBar then paints the soft key
 * boxes. Key presses go first to the pause-resume check, then to soft keys (whose CommandListener
 * runs on a new thread), then to an open menu; any other press becomes a bit in pendingKeys under
 * keyLock, which takeKeyBits drains. init must run before enterGame, which reads the camera and
 * the sizes init sets.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.ixvovio.game.GameMIDletKOH;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Besides drawing, the class stands in for the platform command bar: addCommand, removeCommand and
 * setCommandListener keep commands in fields, and dispatchSoftKey and run deliver them.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Owner that supplies fonts, images, sprites, the game session and the command handler; it is
     * stored by init, not by the constructor.
     */
    public GameMIDletKOH midlet;

    /**
     * Taken from midlet.gameSession in enterGame; the play field is drawn only while it is
     * non-null and its phase is 0.
     */
    public LevelScene world;

    public int screenWidth;

    public int screenHeight;

    /**
     * Top-left of the HUD panel, worked out each time the footer is drawn and reused by the HUD
     * pass that follows.
     */
    public int hudX;

    public int hudY;

    /**
     * Static copy of the canvas width, written in init.
     */
    public static int sharedWidth;

    public int centerX;

    /**
     * Top line for centred messages and the centre used by showMenuAt: (canvasBottom - 39) / 2, so
     * a 208-pixel canvas (canvasBottom 192) gives 76.
     */
    public int textStartY;

    /**
     * Walking position through midlet.sprites for drawSpritesUpTo; layer 1 resets both fields to
     * the first sprite before the tile map is painted.
     */
    private Sprite currentSprite;

    private int spriteCursor = 0;

    /**
     * Set by enterGame and resetState, and cleared once layer 1 has drawn a mode 3 or 4 frame.
     */
    public boolean needsRepaint;

    /**
     * While above zero the footer strip is redrawn each frame; enterGame, resetState and
     * drawTitleBar during unpaused play set it to 1.
     */
    public byte stage;

    /**
     * Set to 1 after the footer is drawn and decremented by the HUD pass, so the HUD panel is
     * drawn whenever either the footer was drawn or this counter is still positive.
     */
    public byte hudFade = 0;

    private Font font;

    private int fontHeight;

    public int footerHeight;

    public int topOffset;

    public int viewHeight;

    public TileMap camera;

    /**
     * Screen mode chosen through setMode; drawLayer treats 1, 3 and 4 specially and everything
     * else as a menu or image screen.
     */
    private int mode = 0;

    /**
     * Colour used for the one-off full-screen fill in modes 1, 3 and 4; setMode resets it to
     * black.
     */
    public int fadeColor = 0x000000;

    /**
     * Requests that fill: layer 0 clears it after filling, and setMode, wake and showNotify set it
     * again.
     */
    public boolean dirty;

    /**
     * Frames counted by drawTitleBar during unpaused play; past 15 the soft key bar slides down
     * one pixel per frame.
     */
    public int dialogTimer = 0;

    public boolean introMode = false;

    /**
     * Depth given to the last drawSpritesUpTo call that hit a visible sprite; drawSprites draws
     * only deferred sprites above it.
     */
    public int depthLimit;

    /**
     * Indexes of sprites deferred by drawSpritesUpTo; holds at most 171, and spriteCount is reset
     * to zero after each drawSprites pass.
     */
    public int[] spriteIndexes = new int[171];

    public int spriteCount = 0;

    public int cameraX;

    public int cameraY;

    /**
     * Static pause flag: hideNotify sets it, and only the key with code 42 (the star key) clears
     * it in keyPressed; while set, paint shows only the pause text.
     */
    public static boolean paused = false;

    /**
     * Set by hideNotify when the canvas is hidden during the intro.
     */
    public boolean exitRequested = false;

    /**
     * Wrapped lines of the centred message; messageTime counts down in milliseconds through
     * updateMessages.
     */
    private String[] messageLines = null;

    private int messageTime;

    /**
     * Banner text that scrolls across the dialog strip; scrollRemaining counts down from
     * scrollTotal, and scrollX is the resulting horizontal offset.
     */
    private String messageText = null;

    private int scrollRemaining;

    private int scrollTotal;

    private int scrollX;

    /**
     * The dialog strip starts 9 pixels from the left edge and runs to the right edge.
     */
    public int dialogY;

    public int dialogX;

    public int dialogWidth;

    /**
     * Lock for pendingKeys; it exists only between enterGame and resetState, and while it is null
     * a FIRE press becomes the midlet's OK command.
     */
    private Object keyLock;

    /**
     * Bits for keys pressed since the last takeKeyBits, merged by recordKey.
     */
    public long pendingKeys;

    /**
     * Maps a key code, or for negative codes its game action, to a single bit; -1 means the key
     * has no bit, and codes of 60 or more are ignored.
     */
    private static long[] keyBitTable = { -1L, 1L, 2L, -1L, -1L, 4L, 8L, -1L, 16L, 32L, 64L, 128L, 256L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, 512L, -1L, -1L, -1L, -1L, -1L, -1L, 1024L, -1L, -1L, -1L, -1L, -1L, 2048L, 4096L, 8192L, 16384L, 32768L, 65536L, 131072L, 262144L, 524288L, 1048576L, -1L, -1L };

    /**
     * Masks in the same bit space as keyBitTable.
     */
    public static final long[] keyMasks = new long[] { 8193L, 524296L, 32770L, 131076L, 16L };

    /**
     * Last direction-type key still held; recordKey sets it and keyReleased clears its bit.
     */
    public long heldKeys = 0L;

    /**
     * Font read by wrapTextLines; wrapText sets it just before each call, because the static is
     * shared by every caller.
     */
    public static Font wrapFont;

    /**
     * Forces layer 0 to repaint the background even when a bordered menu screen would otherwise
     * keep the previous frame.
     */
    private boolean repaintPending;

    public int canvasWidth;

    /**
     * Height minus a 16-pixel strip; menu boxes and the carousel dots are placed against this
     * bottom.
     */
    public int canvasBottom;

    private Font titleFont;

    private Font smallFont;

    /**
     * Empty-label command with priority 1000, sent to the midlet each time the menu cursor moves.
     */
    public static final Command selectCommand = new Command("", Command.ITEM, 1000);

    /**
     * Resource id of the image behind menu screens, or -1 for none; menuImage caches the loaded
     * image until the id changes.
     */
    private int menuImageId;

    /**
     * Title in [0] and subtitle in [1]; layer 2 draws them as one or two lines at the box's
     * anchor, and they add to contentHeight.
     */
    private String[] labels;

    /**
     * Commands now shown as soft keys, kept so setSoftKeys can remove them when replaced.
     */
    private Command leftCommand;

    private Command rightCommand;

    private Image menuImage;

    public int backgroundColor = 0x000000;

    private int lineHeight;

    /**
     * For each menu line, the number of split items at or before it, so line index minus this
     * entry gives the item index; it has room for 15 lines.
     */
    private int[] lineStarts = new int[15];

    private int splitCount;

    private int imageX;

    private int imageY;

    private int imageFlags;

    /**
     * Lines of the open menu, after splitting; rightLabels, when present, hold one right-aligned
     * text per line.
     */
    private String[] menuLines;

    private String[] rightLabels;

    private int menuFillColor;

    private int highlightColor;

    private int textColor;

    /**
     * While true, any menu key only calls the midlet's dismissWait.
     */
    private boolean waiting;

    public boolean menuOpen;

    /**
     * True for read-only text menus: no highlight, no scroll offset, and FIRE sends the right soft
     * key's command.
     */
    private boolean fixedLines;

    /**
     * Row of the selected item inside the visible window, so the first visible line is
     * selectedIndex - scrollOffset.
     */
    private int scrollOffset;

    /**
     * Selected item index, counted in items, not in split lines.
     */
    private int selectedIndex;

    private int innerWidth;

    private int innerHeight;

    private int visibleLines;

    /**
     * Height above the list: header image, title and subtitle lines, plus 6 pixels.
     */
    private int contentHeight;

    public int menuX;

    public int menuWidth;

    public int menuY;

    public int menuHeight;

    public Image header = null;

    public int menuPadding;

    /**
     * Menu bits: the low two pick the horizontal anchor, 0xc the vertical anchor, 0x40 adds a
     * scrollbar, 0x80 draws a filled box, and 0x100 switches to a one-item carousel.
     */
    public int menuFlags;

    /**
     * Soft key colours; drawTitleBar overwrites both each frame according to the game phase.
     */
    private int softKeyFill = 0xff0000;

    private int softKeyText = 0x40738d;

    public Font labelFont;

    private CommandListener commandListener;

    /**
     * Commands with priority 1 and 2, fired by the left and right soft keys; pendingCommand is the
     * one whose listener call is still running.
     */
    private Command primaryCommand;

    private Command secondaryCommand;

    private Command pendingCommand;

    /**
     * Only shows the canvas in intro mode; fonts, sizes and the midlet reference are not set until
     * init runs.
     */
    public GameScreen(GameMIDletKOH midlet) {
        this.introMode = true;
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Reads the canvas size and fonts from the midlet and sets up the default menu box and dialog
     * strip. labels and lineHeight must be set before showMenuBox, because its layoutMenu call
     * reads both, and canvasWidth and canvasBottom give the box size. Example: a 176 by 208 canvas
     * gives canvasBottom 192, centerX 88, textStartY 76 and a dialog strip 167 pixels wide.
     */
    public final void init(GameMIDletKOH midlet) {
        this.canvasWidth = this.getWidth();
        this.canvasBottom = this.getHeight() - 16;
        this.titleFont = midlet.titleFont;
        this.smallFont = midlet.smallFont;
        this.menuImageId = -1;
        this.selectedIndex = 0;
        this.menuImage = null;
        this.labels = new String[2];
        this.lineHeight = this.smallFont.getHeight();
        this.showMenuBox(8, 8, true, 0, 16766720, 0xffffff);
        this.labelFont = this.titleFont;
        this.midlet = midlet;
        this.camera = midlet.tileMap;
        sharedWidth = this.screenWidth = this.getWidth();
        this.centerX = this.screenWidth / 2;
        this.screenHeight = this.getHeight();
        this.textStartY = (this.canvasBottom - 39) / 2;
        this.font = this.midlet.smallFont;
        this.fontHeight = this.font.getHeight();
        this.dialogY = 0;
        this.dialogX = 9;
        this.dialogWidth = this.screenWidth - this.dialogX;
    }

    /**
     * Switches to play. The view above the 23-pixel footer gets the rest of the height, so 208
     * gives viewHeight 185. Creating keyLock here lets key presses be recorded, and the camera is
     * given that viewport before the first frame.
     */
    public final void enterGame() {
        this.world = this.midlet.gameSession;
        this.topOffset = 0;
        this.footerHeight = 23;
        this.viewHeight = this.screenHeight - this.footerHeight - this.topOffset;
        this.keyLock = new Object();
        this.pendingKeys = 0L;
        this.camera.setViewport(this, 0, this.topOffset, this.screenWidth, this.viewHeight);
        this.camera.scrolling = false;
        this.needsRepaint = true;
        this.stage = 1;
        this.setMode(GameData.MODE_PLAY);
    }

    /**
     * Also requests a one-off black fill through dirty, which layer 0 performs in modes 1, 3 and
     * 4.
     */
    public final void setMode(int mode) {
        this.fadeColor = 0;
        this.dirty = true;
        this.mode = mode;
    }

    /**
     * Leaves play: dropping keyLock makes keyPressed turn FIRE into the OK command instead of
     * recording bits, and mode 0 sends both drawing layers to their default branches.
     */
    public final void resetState() {
        this.keyLock = null;
        this.pendingKeys = 0L;
        this.needsRepaint = true;
        this.stage = 1;
        this.messageLines = null;
        this.messageText = null;
        this.messageTime = 0;
        this.scrollX = 0;
        this.scrollRemaining = 0;
        this.setMode(0);
    }

    /**
     * Second sprite pass: draws only the deferred kinds (animType 4 or 7 with state 0) that are
     * visible and whose depth, tileY plus depthOffset, is below depthLimit, then empties the list.
     */
    public final void drawSprites(Graphics graphics) {
        for (int i = 0; i < this.spriteCount; i++) {
            Sprite sprite;
            if ((((sprite = this.midlet.sprites[this.spriteIndexes[i]]).animType == 4 && sprite.state == 0) || (sprite.animType == 7 && sprite.state == 0)) && sprite != null && sprite.tileY + sprite.depthOffset < this.depthLimit && sprite.visible) {
                sprite.paint(graphics, this.cameraX, this.cameraY);
            }
        }
        this.spriteCount = 0;
    }

    /**
     * Draws, in array order, the sprites whose depth is below the given depth and stops at the
     * first one at or past it, so a later call with a greater depth carries on from there. Only
     * pass 0 does anything. The deferred kinds are queued for drawSprites instead of painted. Once
     * the cursor reaches midlet.activeSpriteCount, currentSprite becomes null and later calls
     * return at once.
     */
    public final void drawSpritesUpTo(Graphics graphics, int pass, int depth) {
        if (pass == 0) {
            while (this.currentSprite != null && this.currentSprite.tileY + this.currentSprite.depthOffset < depth) {
                if (this.currentSprite.visible) {
                    this.depthLimit = depth;
                    // these sprites are deferred and drawn later by drawSprites
                    if ((this.currentSprite.animType == 4 && this.currentSprite.state == 0) || (this.currentSprite.animType == 7 && this.currentSprite.state == 0)) this.spriteIndexes[this.spriteCount++] = this.spriteCursor;
                    else this.currentSprite.paint(graphics, this.cameraX, this.cameraY);
                }
                if (++this.spriteCursor >= this.midlet.activeSpriteCount) {
                    this.currentSprite = null;
                    return;
                }
                this.currentSprite = this.midlet.sprites[this.spriteCursor];
            }
        }
    }

    /**
     * Runs only in play mode while the session is not paused, and ignores negative steps. Each
     * timer is checked before it is decreased, so an expired message stays for one more update.
     */
    public final void updateMessages(int elapsed) {
        if (elapsed < 0) {
            return;
        }
        if (this.mode == GameData.MODE_PLAY && !this.midlet.gameSession.paused) {
            if (this.messageLines != null) {
                if (this.messageTime < 0) {
                    this.messageLines = null;
                }
                this.messageTime -= elapsed;
            }
            if (this.messageText != null) {
                if (this.scrollRemaining < 0) {
                    this.messageText = null;
                    return;
                }
                // The banner moves from dialogWidth to minus its own width as scrollRemaining
                // falls. Example: dialogWidth 167, text 100 wide, scrollTotal 2000 and 1000 left
                // give travel 267 and scrollX 167 - 133 = 34.
                int textWidth = this.midlet.titleFont.stringWidth(this.messageText);
                int travel = textWidth + this.dialogWidth;
                this.scrollX = this.dialogWidth - travel * (this.scrollTotal - this.scrollRemaining) / this.scrollTotal;
                this.scrollRemaining -= elapsed;
            }
        }
    }

    /**
     * Anchor 33 is HCENTER|BOTTOM, so the text sits just above the screen centre. Any exception
     * thrown while drawing ends the frame without a report.
     */
    public final void paint(Graphics graphics) {
        try {
            if (paused) {
                graphics.setColor(0);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(0xffffff);
                String text;
                if ((text = GameData.pausedText) != null) {
                    graphics.drawString(text, this.screenWidth >> 1, this.screenHeight >> 1, 33);
                }
                return;
            }
            if (this.introMode) {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                if (Splash.image != null) {
                    graphics.drawImage(Splash.image, this.getWidth() >> 1, this.getHeight() >> 1, 33);
                }
                if (Splash.progressBar != null) {
                    Splash.progressBar.paint(graphics, 16, (this.getHeight() >> 1) + 8, this.getWidth() - 32, 12);
                }
                return;
            }
            // Game and menu frames: the layers draw in order, then the soft key bar is drawn over
            // them.
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            for (int layer = 0; layer < 4; layer++) {
                this.drawLayer(graphics, layer);
            }
            graphics.setClip(0, 0, this.canvasWidth, this.screenHeight);
            this.drawTitleBar(graphics);
        } catch (Exception exception) {
        }
    }

    /**
     * wasDirty is captured at entry because layer 0 clears dirty while filling.
     */
    public final void drawLayer(Graphics graphics, int layer) {
        boolean wasDirty = this.dirty;
        switch(layer) {
            case 0:
                switch(this.mode) {
                    default:
                        // A bordered menu screen with an image keeps the last frame unless a
                        // repaint was requested or a wait is showing.
                        if((this.menuFlags & 0x80) != 0 && !this.repaintPending && !this.waiting && this.menuImage != null) return;
                        int previousColor = graphics.getColor();
                        graphics.setColor(this.backgroundColor);
                        graphics.fillRect(0, 0, this.canvasWidth, this.screenHeight);
                        graphics.setColor(previousColor);
                        this.repaintPending = false;
                        if(this.menuImage != null) {
                            graphics.setClip(0, 0, this.canvasWidth, this.screenHeight);
                            graphics.drawImage(this.menuImage, this.imageX, this.imageY, this.imageFlags);
                        }
                        break;

                    case 1:
                    case 3:
                    case 4:
                        // The fade colour is filled only on the frame after dirty was set, so
                        // later frames draw over the previous picture.
                        if(wasDirty) {
                            this.dirty = false;
                            graphics.setColor(this.fadeColor);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        }
                        break;
                }
                break;

            case 1:
                switch(this.mode) {
                    default:
                        this.midlet.paintScreen(graphics);
                        break;

                    case 3:
                    case 4:
                        // The play field needs the session in phase 0; otherwise the midlet paints
                        // the screen itself.
                        if(this.world != null && this.world.phase == 0) {
                            try {
                                // Resetting the sprite cursor before camera.paint lets
                                // drawSpritesUpTo walk the sprites from the start during the map
                                // paint; drawSprites then adds the deferred ones.
                                this.midlet.cullSprites();
                                this.currentSprite = this.midlet.sprites[0];
                                this.spriteCursor = 0;
                                this.cameraX = this.camera.scrollX;
                                this.cameraY = this.camera.scrollY;
                                this.camera.paint(graphics);
                                this.drawSprites(graphics);
                                int hw = this.screenWidth >> 1;
                                int hh = this.viewHeight >> 1;
                                // Target position in 10-bit fixed point, turned into pixels
                                // relative to the view centre.
                                int dx = (this.world.levelStats[2] >> 10) - this.cameraX - hw;
                                int dy = (this.world.levelStats[3] >> 10) - this.cameraY - hh;
                                graphics.setColor(0x7F0000);
                                // The inner radius shrinks from 4 to 0 once every 1024 ticks: t &
                                // 0x3FF of 0 gives 4096 >> 10 = 4, 512 gives 2, 1023 gives 0. ry
                                // is about three quarters of rx, so 4 gives 3.
                                int rx = 4 * (1024 - ((this.world.stateTimer + this.world.elapsedTicks) & 0x3FF)) >> 10;
                                int ry = (rx >> 1) + (rx >> 2);
                                int segments = 3;
                                int i = 0;
                                // Three ellipses around the target, each 4 pixels wider and 3
                                // taller in radius than the one before; a zero size is raised to 2
                                // so drawArc has something to draw.
                                while (i < segments) {
                                    int arcW = rx << 1;
                                    if(arcW == 0) arcW = 2;
                                    int arcH = ry << 1;
                                    if(arcH == 0) arcH = 2;
                                    graphics.drawArc(dx + hw - rx, dy + this.topOffset + hh - ry, arcW, arcH, 0, 360);
                                    rx += 4;
                                    ry += 3;
                                    i++;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            // The footer strip below the view is clipped so it cannot draw over
                            // the play field.
                            if (this.stage > 0) {
                                graphics.setClip(0, this.viewHeight, this.screenWidth, (this.screenHeight - this.viewHeight));
                                try {
                                    int fenceW = this.midlet.getImage(111, 0).getWidth();
                                    int fenceH = this.midlet.getImage(111, 0).getHeight();
                                    int iconsW = fenceW * 3;
                                    this.midlet.getImage(117, 0).getWidth();
                                    this.midlet.getImage(135, 0).getWidth();
                                    Image tile = this.midlet.getImage(121, 0);
                                    int tileW = tile.getWidth();
                                    // tile the footer from both edges towards the middle
                                    for (int tx = 0; 2 * tx < this.screenWidth; tx += tileW) {
                                        graphics.drawImage(tile, tx, this.screenHeight - fenceH, 20);
                                        graphics.drawImage(tile, this.screenWidth - tx, this.screenHeight - fenceH, 24);
                                    }
                                    Image keyIcon;
                                    if (this.world.coinsHeld > 0) {
                                        keyIcon = this.midlet.getImage(112, 0);
                                    } else {
                                        keyIcon = this.midlet.getImage(111, 0);
                                    }
                                    int y = this.screenHeight - fenceH;
                                    // Centres the three status icons in the space left of the
                                    // centred portrait. Example: width 176, portrait 40, icon 16
                                    // gives ((136 >> 1) - 48) >> 1 = 10.
                                    int hx = ((this.screenWidth - this.midlet.getImage(117, 0).getWidth() >> 1) - iconsW) >> 1;
                                    graphics.drawImage(keyIcon, hx, y, 20);
                                    hx += keyIcon.getWidth();
                                    Image alarmIcon;
                                    if (this.world.keysHeld > 0) {
                                        alarmIcon = this.midlet.getImage(114, 0);
                                    } else {
                                        alarmIcon = this.midlet.getImage(113, 0);
                                    }
                                    graphics.drawImage(alarmIcon, hx, y, 20);
                                    hx += alarmIcon.getWidth();
                                    Image gemIcon;
                                    if (this.world.gemCount > 0) {
                                        gemIcon = this.midlet.getImage(116, 0);
                                    } else {
                                        gemIcon = this.midlet.getImage(115, 0);
                                    }
                                    graphics.drawImage(gemIcon, hx, y, 20);
                                    // The shift binds after the subtraction, so this is the
                                    // centred portrait's left edge: (176 - 40) >> 1 = 68.
                                    int portraitX = this.screenWidth - this.midlet.getImage(117, 0).getWidth() >> 1;
                                    Image portrait;
                                    if (this.world.player.animType == 0) {
                                        portrait = this.midlet.getImage(117, 0);
                                    } else {
                                        portrait = this.midlet.getImage(118, 0);
                                    }
                                    graphics.drawImage(portrait, portraitX, y, 20);
                                    // Puts the HUD panel in the middle of the gap to the right of
                                    // the portrait.
                                    this.hudX = portraitX + portrait.getWidth()
                                            + (((this.screenWidth - this.midlet.getImage(117, 0).getWidth() >> 1) - this.midlet.getImage(135, 0).getWidth()) >> 1);
                                    this.hudY = y;
                                    this.hudFade = 1;
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                            if (this.hudFade > 0 || this.stage > 0) {
                                if (this.hudFade > 0) --this.hudFade;
                                try {
                                    Image hudBg = this.midlet.getImage(135, 0);
                                    graphics.setClip(this.hudX, 0, hudBg.getWidth(), this.screenHeight);
                                    graphics.drawImage(hudBg, this.hudX, this.hudY, 20);
                                    int offY = (hudBg.getHeight() >> 2) + 2;
                                    int offX = (hudBg.getWidth() >> 4) + 3;
                                    int bgW = hudBg.getWidth();

                                    Image timeBar = this.midlet.getImage(136, 0);
                                    // The time bar is clipped to the share of time left. Example:
                                    // initialTime 120 and elapsedTicks 30720 leave 90, so a
                                    // 60-pixel bar shows 45 pixels.
                                    int t = ((this.world.initialTime) - (this.world.elapsedTicks >> 10));
                                    int w = t * timeBar.getWidth() / this.world.initialTime;
                                    graphics.setClip(this.hudX + offX, 0, w, this.screenHeight);
                                    graphics.drawImage(timeBar, this.hudX + offX, this.screenHeight - 6, 20);

                                    Image pipLeft = this.midlet.getImage(137, 0);
                                    // Each count is shown 3 pixels per unit, by clipping a full
                                    // pip strip to that width.
                                    w = (this.world.activeCount - 1) * 3;
                                    graphics.setClip(this.hudX + offX, 0, w, this.screenHeight);
                                    graphics.drawImage(pipLeft, this.hudX + offX, this.hudY + offY, 20);

                                    Image pipRight = pipLeft;
                                    w = (this.world.totalRequired - (this.world.activeCount - (1 - this.world.rescuedCount))) * 3;
                                    // This strip and the next are anchored right (24), growing
                                    // leftwards from the panel's inner right edge.
                                    graphics.setClip(this.hudX + bgW - offX - w, 0, w, this.screenHeight);
                                    graphics.drawImage(pipRight, this.hudX + bgW - offX, this.hudY + offY, 24);

                                    Image heroIcon = this.midlet.getImage(139, 0);
                                    w = (this.world.totalRequired - this.world.remainingRequired) * 3;
                                    graphics.setClip(this.hudX + bgW - offX - w, 0, w, this.screenHeight);
                                    graphics.drawImage(heroIcon, this.hudX + bgW - offX, this.hudY + offY, 24);

                                    // Marker set at the starting target's position on the same
                                    // 3-pixel scale, anchored TOP|HCENTER.
                                    int markerOff = this.world.initialTarget * 3;
                                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                    graphics.drawImage(this.midlet.getImage(140, 0), this.hudX + offX + markerOff, this.hudY + 4, 17);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            this.midlet.paintScreen(graphics);
                        }
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        // Centred message lines in white, each one font height below the last,
                        // anchored TOP|HCENTER.
                        if(this.messageLines != null) {
                            int y = this.textStartY;
                            int lines = this.messageLines.length;
                            graphics.setFont(this.midlet.titleFont);
                            int lineIdx = 0;
                            while(lineIdx < lines) {
                                drawText(graphics, this.messageLines[lineIdx], this.centerX, y, 0xffffff, 0, 17);
                                lineIdx++;
                                y += this.midlet.fontHeight;
                            }
                        }
                        if(this.messageText != null) {
                            // The banner is clipped to the dialog strip, so only the part scrolled
                            // inside it shows.
                            int y = this.dialogY - this.midlet.fontHeight / 2;
                            graphics.setFont(this.midlet.titleFont);
                            graphics.setClip(this.dialogX, y, this.dialogWidth, this.fontHeight);
                            drawText(graphics, this.messageText, this.dialogX + this.scrollX, y, 0, 0xffffff, 20);
                        }
                        this.needsRepaint = false;
                        break;
                }
                break;

            case 2:
                if(this.menuOpen) this.drawMenu(graphics);
                // Layer 2 places the title labels with the same anchor rules as drawMenu; the
                // subtitle goes on the lower line and the title one line above it.
                int y = this.contentHeight + this.menuY - this.lineHeight;
                switch(this.menuFlags & 0xc) {
                    case 8:
                        y -= this.innerHeight + this.contentHeight >> 1;
                        break;

                    case 4:
                        y -= this.innerHeight + this.contentHeight;
                        break;
                }
                int x = this.menuX;
                // Horizontal anchor 0 moves the labels to the box's middle, 1 moves them left by
                // half the width, and 2 keeps menuX as the centre.
                switch(this.menuFlags & 3) {
                    case 0:
                        x += this.menuWidth >> 1;
                        break;

                    case 1:
                        x -= this.menuWidth >> 1;
                        break;
                }
                if(this.labels[0] == null) break;
                graphics.setFont(this.midlet.smallFont);
                y += 0;
                graphics.setColor(this.textColor);
                if(this.labels[1] != null) {
                    graphics.drawString(this.labels[1], x, y, 17);
                    y -= this.lineHeight;
                }
                graphics.drawString(this.labels[0], x, y, 17);
                break;
        }
    }

    /**
     * Clears the timing fields, and during the intro flags an exit. Outside name entry, it pauses
     * the session, stops sound, waits half a second and sets paused only once; screen 8 also
     * freezes the midlet.
     */
    public final void hideNotify() {
        MusicPlayer.delay = 0L;
        this.midlet.currentTime = -1L;
        this.midlet.lastTime = -1L;
        if(this.introMode) {
            this.exitRequested = true;
            this.midlet.frozen = true;
        }
        if(!GameMIDletKOH.inNameEntry && !paused) {
            if(8 == this.midlet.screenId) this.midlet.frozen = true;
            if(this.midlet.gameSession != null) this.midlet.gameSession.pause();
            if(this.midlet.sound != null) this.midlet.sound.stopCurrent();
            try {
                Thread.sleep(500L);
            } catch (Exception _ex) {
            }
            paused = true;
        }
    }

    /**
     * Acts only for a real pause outside the intro and while the midlet itself is not paused; it
     * resets timing and forces a full redraw. paused stays set, so the pause screen remains.
     */
    public final void showNotify() {
        if(!paused) return;
        if(this.introMode) return;
        if(GameMIDletKOH.paused) return;
        GameMIDletKOH.inNameEntry = false;
        this.midlet.currentTime = -1L;
        this.midlet.lastTime = -1L;
        this.repaintPending = true;
        this.dirty = true;
    }

    /**
     * Draws one frame of a vertical strip image. The anchor bits move the frame box (8 right, 1
     * hcentre, 0x20 bottom, 2 vcentre), the clip is cut to that box, and the image is raised by
     * height times frame. Example: frame 2 of 16-pixel frames is drawn 32 pixels higher, so its
     * third frame fills the box. The caller's clip is restored afterwards.
     */
    public static final void drawAligned(Graphics graphics, Image image, int frame, int width, int height, int x, int y, int anchor, boolean flipHorizontal, boolean flipVertical) {
        int drawX = x;
        int drawY = y;
        if ((anchor & 8) != 0) drawX -= width;
        if ((anchor & 1) != 0) drawX -= width / 2;
        if ((anchor & 0x20) != 0) drawY -= height;
        if ((anchor & 2) != 0) drawY -= height / 2;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipRight = clipX + graphics.getClipWidth();
        int clipBottom = clipY + graphics.getClipHeight();
        int left = drawX;
        int top = drawY;
        int right = left + width;
        int bottom = top + height;
        if (left < clipX) left = clipX;
        if (top < clipY) top = clipY;
        if (right > clipRight) right = clipRight;
        if (bottom > clipBottom) bottom = clipBottom;
        graphics.setClip(left, top, right - left, bottom - top);
        // frames are stacked vertically in the strip image
        graphics.drawImage(image, drawX, drawY - height * frame, 20);
        graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
    }

    public final void clearMessage() {
        this.messageLines = null;
        this.messageText = null;
    }

    public final void showMessage(String text) {
        showTimedMessage(text, 3000);
    }

    /**
     * Lines are wrapped 2 pixels narrower than the screen. In mode 4 the old messageTime is kept,
     * so a new text does not restart the countdown. A null message clears the lines at once.
     */
    public final void showTimedMessage(String message, int msTime) {
        if (message != null) {
            this.messageLines = wrapText(message, this.screenWidth - 2, this.midlet.titleFont);
            if (this.mode != 4) this.messageTime = msTime;
        } else {
            this.messageLines = null;
            this.messageTime = 0;
        }
    }

    /**
     * The check outside the lock skips locking when nothing is pending; the read and the clear
     * happen under the lock, so a bit added by recordKey is not lost between them.
     */
    public final long takeKeyBits() {
        if (this.pendingKeys != 0L) {
            long bits;
            synchronized (this.keyLock) {
                bits = this.pendingKeys;
                this.pendingKeys = 0L;
            }
            return bits;
        } else {
            return 0L;
        }
    }

    /**
     * The star key also resumes from pause and then carries on through the normal steps. Next,
     * soft keys are claimed; then an open menu takes the key under the midlet's lock. In mode 1,
     * FIRE steps stateIndex from any value to 9, from 9 to 10 with a timer reset, and from 10 sets
     * the timer to 2001. Outside play FIRE sends the OK command; otherwise the key is recorded.
     */
    public final void keyPressed(int keyCode) {
        try {
            if (paused && 42 == keyCode) {
                paused = false;
                if (this.world != null) this.world.resume();
                if (this.midlet.frozen) {
                    this.midlet.frozen = false;
                    MusicPlayer.setDelay(5000);
                    this.midlet.playSound(0, 0);
                }
                this.midlet.requestFrame();
                this.showNotify();
                this.repaint();
            }
            if (dispatchSoftKey(keyCode)) return;
            synchronized(this.midlet) {
                if(this.menuOpen) {
                    this.handleMenuKey(keyCode);
                    return;
                }
            }
            if (this.mode == 1) {
                if (this.getGameAction(keyCode) == FIRE) {
                    switch (this.midlet.stateIndex) {
                        case 9:
                            this.midlet.stateIndex = 10;
                            this.midlet.stateTimer = 0;
                            break;

                        case 10:
                            this.midlet.stateTimer = 2001;
                            break;

                        default:
                            this.midlet.stateIndex = 9;
                            this.midlet.stateTimer = 0;
                            break;
                    }
                }
            } else if (this.keyLock == null) {
                if (this.getGameAction(keyCode) == FIRE)
                    this.midlet.commandAction(this.midlet.cmdOk, this);
            } else {
                this.recordKey(keyCode);
            }
        } catch (Exception exception) {
            ;
        }
    }

    /**
     * Negative codes are looked up by game action. Only bits inside 0xaa00f are cleared from
     * heldKeys; other keys have no held state.
     */
    public final void keyReleased(int keyCode) {
        long val = -1L;
        if (keyCode < 0)
            keyCode = this.getGameAction(keyCode);

        if (keyCode < keyBitTable.length)
            val = keyBitTable[keyCode];

        if (val > 0L && (val & 0xaa00fL) != 0L) {
            this.heldKeys &= ~val;
        }
    }

    /**
     * Merges the key's bit into pendingKeys under the lock. heldKeys is replaced, not merged, by
     * this key's bit whenever the pending bits include any inside 0xaa00f.
     */
    private void recordKey(int keyCode) {
        long val = -1L;
        int idx = keyCode;
        if (idx < 0)
            idx = this.getGameAction(idx);

        if (idx < keyBitTable.length)
            val = keyBitTable[idx];

        if (val > 0L) {
            synchronized (this.keyLock) {
                this.pendingKeys |= val;
            }
            if ((this.pendingKeys & 0xaa00fL) != 0L)
                this.heldKeys = val;
        }
    }

    /**
     * Ends the intro, switches to mode 1 with a fresh fill, and asks the midlet for screen 8.
     */
    public final void resume() {
        this.introMode = false;
        this.dirty = true;
        this.setMode(1);
        this.midlet.showScreen(8);
    }

    public static final void drawText(Graphics graphics, String text, int x, int y, int fg, int bg, int anchor) {
        graphics.setColor(fg);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Sets the shared wrapFont before wrapping, so the width measurements use this font.
     */
    public static final String[] wrapText(String text, int lineWidth, Font font) {
        wrapFont = font;
        return wrapTextLines(text, lineWidth, false);
    }

    /**
     * Greedy word wrap. Each line takes characters until the next one would pass lineWidth or a
     * newline comes. It is then cut back to the last space, or split mid-word when the line has no
     * space after its first character. lineWidth must be positive because it divides the capacity
     * estimate. Example with 6-pixel characters and width 18: "ab cd" stops at 'c', goes back to
     * the space and gives "ab" and "cd".
     */
    public static final String[] wrapTextLines(String text, int lineWidth, boolean keepSpaces) {
        int index = 0;
        int currentWidth = 0;
        int lineStart = 0;
        int length = text.length();
        Vector lines = new Vector(wrapFont.stringWidth(text) / lineWidth, 4);

        while (index < length) {
            int lastSpace = -1;
            char ch;
            for (; index < length && (ch = text.charAt(index)) != '\n'; index++) {
                int charWidth = wrapFont.charWidth(ch);
                if (currentWidth + charWidth > lineWidth) break;

                currentWidth += charWidth;
                if (ch == ' ') lastSpace = index;
            }

            boolean splitWord = false;
            if (index < length) {
                char nextChar = text.charAt(index);
                switch (nextChar) {
                    case ' ':
                    case '\n':
                        break;
                    default:
                        // A space at index 0 is never used as a break point, because lastSpace
                        // must be above zero.
                        if (lastSpace > 0) {
                            index = lastSpace;
                            break;
                        }
                        // no space on this line, so the word itself is broken
                        splitWord = true;
                        break;
                }
            }

            // A line that ends before it starts, such as one between two newlines, is stored as an
            // empty string.
            lines.addElement(index > lineStart ? text.substring(lineStart, index) : "");
            // Skips the space or newline that ended the line.
            index++;
            lineStart = index;

            // For a split word the character that did not fit starts the next line; index is
            // already past it, so its width is counted up front below.
            if (splitWord) {
                lineStart--;
            }

            currentWidth = splitWord ? wrapFont.charWidth(text.charAt(lineStart)) : 0;
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = (String) lines.elementAt(i);

        return result;
    }

    /**
     * Forces a full background repaint and a fresh fade fill on the next frame.
     */
    public final void wake() {
        this.repaintPending = true;
        this.dirty = true;
    }

    /**
     * Centres the image on the message area, with anchor 3 (HCENTER|VCENTER).
     */
    public final void showMenuAt(int imageId) {
        this.setMenuPosition(imageId, this.centerX, this.textStartY, 3);
    }

    /**
     * The image is reloaded only when the id changes, and only for ids of 0 or more.
     */
    public final void setMenuPosition(int id, int x, int y, int flags) {
        this.imageX = x;
        this.imageY = y;
        this.imageFlags = flags;
        if (id != this.menuImageId) this.menuImage = null;
        this.menuImageId = id;
        if (this.menuImage == null && this.menuImageId >= 0)
            this.menuImage = this.midlet.getImage(this.menuImageId, 0);
    }

    /**
     * Uses this class's addCommand and removeCommand, so the commands land in the soft key fields
     * by priority.
     */
    public final void setSoftKeys(Command left, Command right) {
        if (left != this.leftCommand) {
            this.removeCommand(this.leftCommand);
            if (left != null) this.addCommand(left);
        }

        if (right != this.rightCommand) {
            this.removeCommand(this.rightCommand);
            if (right != null) this.addCommand(right);
        }

        this.leftCommand = left;
        this.rightCommand = right;
    }

    /**
     * Also requests a full repaint, so the old box does not stay on screen. The labels are cleared
     * too, so callers must set them again after closing.
     */
    public final void closeMenu() {
        this.wake();
        this.menuOpen = false;
        this.waiting = false;
        this.menuLines = null;
        this.rightLabels = null;
        this.setSoftKeys(null, null);
        this.labels[1] = null;
        this.labels[0] = null;
    }

    /**
     * While waiting, any key only dismisses the wait. A cursor move that is handled, even one that
     * stops at the end of the list, asks the midlet for a new frame.
     */
    public final void handleMenuKey(int keyCode) {
        if(this.waiting) {
            this.midlet.dismissWait();
            return;
        }

        boolean moved = false;
        if(this.menuOpen) moved = this.moveMenuCursor(this.getGameAction(keyCode));
        if(moved) this.midlet.requestFrame();
    }

    /**
     * True only for a selectable menu, not a text page.
     */
    public final boolean isMenuOpen() {
        return this.menuOpen && !this.fixedLines;
    }

    /**
     * Wraps text to the box's inner width, less 5 pixels for a scrollbar. Example: width 160,
     * padding 8 and a scrollbar give 139. fixedLines is set before layoutMenu so the wrapped lines
     * are not split again.
     */
    public final void openMenuWithText(String title, String subtitle, String text, int align) {
        this.closeMenu();
        this.labels[0] = title;
        this.labels[1] = subtitle;
        int width = this.menuWidth - 2 * this.menuPadding;
        if ((this.menuFlags & 0x40) != 0) width -= 5;
        this.menuLines = wrapText(text, width, this.smallFont);
        this.fixedLines = true;
        this.layoutMenu();
        this.menuOpen = true;
    }

    /**
     * selected is a line index; subtracting its lineStarts entry turns it into an item index. The
     * cursor is then stepped there one move at a time, RIGHT for a carousel and DOWN for a list,
     * and each step sends selectCommand to the midlet.
     */
    public final void openMenuLines(String title, String subtitle, String[] lines, String[] altLines, boolean fixed, int selected) {
        this.closeMenu();
        this.labels[0] = title;
        this.labels[1] = subtitle;
        this.menuLines = lines;
        this.rightLabels = altLines;
        this.fixedLines = fixed;
        this.layoutMenu();
        this.menuOpen = true;

        int steps = selected - this.lineStarts[selected];
        int direction = (this.menuFlags & 0x100) != 0 ? 5 : 6;
        for (; steps > 0; steps--) this.moveMenuCursor(direction);
    }

    /**
     * Fills the canvas above canvasBottom, less the margin on every side, anchored top-left. Flags
     * 192 give a filled box with a scrollbar, 128 a box without one.
     */
    public final void showMenuBox(int margin, int padding, boolean scrollable, int fill, int highlight, int text) {
        int flags = scrollable ? 192 : 128;
        this.configureMenu(margin, margin, this.canvasWidth - 2 * margin, this.canvasBottom - 2 * margin, padding, flags, fill, highlight, text, null);
    }

    public final void configureMenu(int x, int y, int w, int h, int pad, int flags, int fill, int highlight, int text, Image header) {
        this.menuX = x;
        this.menuY = y;
        this.menuWidth = w;
        this.menuHeight = h;
        this.menuPadding = pad;
        this.menuFlags = flags;
        this.menuFillColor = fill;
        this.highlightColor = highlight;
        this.textColor = text;
        this.header = header;
        this.layoutMenu();
    }

    /**
     * Resets the selection and works out the box height. Example: a 14-pixel line with title and
     * subtitle and no header gives contentHeight 34. A 176-pixel box then leaves 142, and with
     * padding 8 fits (142 - 16) / 14 = 9 lines. The box then shrinks to hold only the visible
     * lines. When menuLines is null, visibleLines keeps its previous value.
     */
    private void layoutMenu() {
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.splitCount = 0;

        this.contentHeight = 0;
        if (this.header != null) this.contentHeight += this.header.getHeight();
        if (this.labels[0] != null) {
            this.contentHeight += this.lineHeight;
            if (this.labels[1] != null) this.contentHeight += this.lineHeight;
        }
        this.contentHeight += 6;

        this.innerWidth = this.menuWidth;
        this.innerHeight = this.menuHeight - this.contentHeight;

        if (this.menuLines != null) {
            if (!this.fixedLines) {
                this.splitLines(this.menuLines);
            }
            this.visibleLines = this.menuLines.length;
        }

        // A carousel always shows two lines: one item of up to two split parts.
        if ((this.menuFlags & 0x100) == 256) {
            this.visibleLines = 2;
        } else {
            this.visibleLines = Math.min(this.visibleLines, (this.innerHeight - 2 * this.menuPadding) / this.lineHeight);
        }

        this.innerHeight = this.visibleLines * this.lineHeight + 2 * this.menuPadding;
        this.wake();
    }

    /**
     * Splits each entry at its first newline only and rebuilds menuLines with lineStarts filled
     * in. Example: ["A", "B\nC", "D"] becomes A, B, C, D with lineStarts 0, 0, 1, 1, so the item
     * indexes are 0, 1, 1, 2, and splitCount is 1. At most 15 lines fit in lineStarts.
     */
    public final void splitLines(String[] input) {
        Vector parts = new Vector();
        int idx = 0;
        int line = 0;
        this.splitCount = 0;

        for (int i = 0; i < input.length; i++) {
            if (input[i].indexOf("\n") != -1) {
                parts.addElement(input[i].substring(0, input[i].indexOf("\n")));
                this.lineStarts[idx++] = line++;
                parts.addElement(input[i].substring(input[i].indexOf("\n") + 1, input[i].length()));
                this.lineStarts[idx++] = line;
                this.splitCount++;
            } else {
                this.lineStarts[idx++] = line;
                parts.addElement(input[i]);
            }
        }

        this.menuLines = new String[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            this.menuLines[i] = (String) parts.elementAt(i);
        }
    }

    /**
     * Turns the selected item into the index of its first line; with the example above, item 2
     * gives 2 + 1 = 3. An index past the table gives 0.
     */
    public final int menuItemIndex() {
        return this.selectedIndex < this.lineStarts.length ? this.selectedIndex + this.lineStarts[this.selectedIndex] : 0;
    }

    /**
     * In a list, UP and DOWN move the cursor, while LEFT sends cmdBack and RIGHT sends
     * cmdDismissAlt. In a carousel, LEFT and RIGHT move and UP and DOWN do nothing. Only cursor
     * keys on the active axis return true, even when the cursor is already at an end.
     */
    private boolean moveMenuCursor(int action) {
        boolean handled = false;
        Command selected = null;
        // without flag 0x100 the menu is a vertical list, with it a horizontal carousel
        boolean verticalList = (this.menuFlags & 0x100) == 0;

        switch (action) {
            case UP:
            case LEFT:
                if (action == LEFT && verticalList) {
                    selected = this.midlet.cmdBack;
                    break;
                }
                if (action == LEFT && !verticalList || action == UP && verticalList) {
                    if (this.selectedIndex > 0) {
                        this.selectedIndex--;
                        if (!this.fixedLines && this.scrollOffset > 0) {
                            this.scrollOffset--;
                        }
                        selected = selectCommand;
                    }
                    handled = true;
                }
                break;

            case RIGHT:
            case DOWN:
                if (action == RIGHT && verticalList) {
                    selected = this.midlet.cmdDismissAlt;
                    break;
                }
                if (action == RIGHT && !verticalList || action == DOWN && verticalList) {
                    // The last item index is the line count less the splits. A text page stops
                    // earlier so its last window stays full.
                    int maxIndex = this.menuLines.length - 1 - this.splitCount;
                    if (this.fixedLines) {
                        maxIndex -= this.visibleLines - 1;
                    }
                    if (this.selectedIndex < maxIndex) {
                        this.selectedIndex++;
                        // The window scrolls only once the cursor reaches the bottom visible row.
                        if (!this.fixedLines && this.scrollOffset < this.visibleLines - 1 - this.splitCount) {
                            this.scrollOffset++;
                        }
                        selected = selectCommand;
                    }
                    handled = true;
                }
                break;

            case FIRE:
                selected = this.fixedLines ? this.rightCommand : List.SELECT_COMMAND;
                break;

            default:
                handled = false;
                break;
        }

        if (selected != null) {
            this.midlet.commandAction(selected, this);
        }

        return handled;
    }

    /**
     * Colours depend on whether the game session is in phase 0. The box is clipped to its own
     * area, and the caller's font and colour are restored at the end.
     */
    private void drawMenu(Graphics g) {
        int borderColor;
        if (this.midlet.gameSession != null && this.midlet.gameSession.phase == 0) {
            this.highlightColor = 0xffff00;
            borderColor = 0x2B251F;
        } else {
            this.highlightColor = 8236995;
            borderColor = 1589335;
        }

        boolean showScrollbar = (this.menuFlags & 0x40) != 0;
        boolean drawBorder = (this.menuFlags & 0x80) != 0;

        int previousColor = g.getColor();
        Font previousFont = g.getFont();
        Font menuFont = this.smallFont;
        g.setFont(menuFont);

        int x = this.menuX;
        int y = this.menuY;

        // Horizontal anchor 1 puts menuX at the right edge and 2 at the centre; the vertical bits
        // do the same for the bottom (4) and the middle (8).
        switch (this.menuFlags & 3) {
            case 1:
                x -= this.innerWidth;
                break;
            case 2:
                x -= this.innerWidth >> 1;
                break;
        }

        switch (this.menuFlags & 0xc) {
            case 4:
                y -= this.innerHeight + this.contentHeight;
                break;
            case 8:
                y -= this.innerHeight + this.contentHeight >> 1;
                break;
        }

        int height = this.innerHeight + this.contentHeight + 0;
        g.setClip(x, y, this.innerWidth, height);
        if (drawBorder) {
            g.setColor(this.menuFillColor);
            g.fillRect(x, y, this.innerWidth, height);
            g.setColor(borderColor);
            g.drawRect(x, y, this.innerWidth - 1, height - 1);
        }
        if (this.header != null) {
            g.drawImage(this.header, x + (this.innerWidth >> 1), y + this.menuPadding, 17);
        }

        int firstIndex = this.selectedIndex - this.scrollOffset;
        int lastIndex = this.selectedIndex - this.scrollOffset + this.visibleLines;
        int textX = this.menuX;
        // Right labels are anchored right, as far from the right edge as menuX is from the left,
        // less 2 pixels.
        int rightX = this.canvasWidth - textX - 2;

        // Text anchors: 20 is TOP|LEFT, 24 TOP|RIGHT, 17 TOP|HCENTER; padding moves the text in
        // from the side it is anchored to.
        int drawFlags = 16;
        switch (this.menuFlags & 3) {
            case 0:
                drawFlags = 20;
                textX += this.menuPadding;
                break;
            case 1:
                drawFlags = 24;
                textX -= this.menuPadding;
                break;
            case 2:
                drawFlags = 17;
                if (showScrollbar) {
                    textX -= 2;
                }
                break;
        }

        int drawY = y + this.contentHeight + this.menuPadding;
        if ((this.menuFlags & 0x100) == 256) {
            // count the lines of the selected item and find where it starts
            int lineCount = 0;
            int firstLine = this.selectedIndex;

            for (int i = this.selectedIndex; i - this.lineStarts[i] <= this.selectedIndex && firstLine < this.menuLines.length; i++) {
                if (i - this.lineStarts[i] < this.selectedIndex) {
                    firstLine++;
                }
                if (i - this.lineStarts[i] == this.selectedIndex) {
                    lineCount++;
                }
            }

            if (this.menuLines != null) {
                // One 6-pixel dot per line across the screen, 20 pixels in from each side.
                // Example: width 176 with 4 lines gives spacing (176 - 40 - 24) / 3 = 37, so the
                // dots sit at 20, 63, 106 and 149. A single dot is centred.
                int dotSpacing = (this.screenWidth - 40 - this.menuLines.length * 6) / (this.menuLines.length == 1 ? 1 : this.menuLines.length - 1);
                g.setColor(1589335);
                if (this.menuLines.length == 1) {
                    g.fillRect(this.screenWidth - 6 >> 1, this.canvasBottom - 39, 6, 6);
                } else {
                    g.fillRect(20, this.canvasBottom - 39, 6, 6);
                }

                for (int i = 1; i < this.menuLines.length; i++) {
                    g.fillRect(i * dotSpacing + 20 + i * 6, this.canvasBottom - 39, 6, 6);
                }

                g.setColor(8236995);
                // The dot of the current item's first line gets a 7-pixel outline.
                if (firstLine == 0) {
                    if (this.menuLines.length == 1) {
                        g.drawRect((this.screenWidth - 6 >> 1) - 1, this.canvasBottom - 39 - 1, 7, 7);
                    } else {
                        g.drawRect(19, this.canvasBottom - 39 - 1, 7, 7);
                    }
                } else {
                    g.drawRect(firstLine * dotSpacing + 20 + firstLine * 6 - 1, this.canvasBottom - 39 - 1, 7, 7);
                }
            }

            g.setColor(167, 200, 226);
            // A one-line item is moved down half a line to sit in the middle of the two-line area.
            if (lineCount < 2) {
                drawY += this.lineHeight >> 1;
            }

            for (int i = 0; i < lineCount; i++) {
                menuFont.stringWidth(this.menuLines[firstLine + i]);
                g.drawString(this.menuLines[firstLine + i], textX, drawY, drawFlags);
                drawY += this.lineHeight;
            }

            // Arrows are anchored VCENTER|LEFT (6) and VCENTER|RIGHT (10) at the box's top edge,
            // and show only when there is an item in that direction.
            if (this.selectedIndex > 0) {
                Image upArrow = this.midlet.getImage(16, 0);
                g.drawImage(upArrow, 8, this.menuY, 6);
            }

            if (this.selectedIndex < this.menuLines.length - 1 - this.splitCount) {
                Image downArrow = this.midlet.getImage(17, 0);
                g.drawImage(downArrow, this.screenWidth - 8, this.menuY, 10);
            }
        } else {
            for (int i = firstIndex; i < lastIndex; i++) {
                // Every line of the selected item is highlighted, but only in a selectable menu.
                if (this.isMenuOpen() && i - this.lineStarts[i] == this.selectedIndex) {
                    g.setColor(this.highlightColor);
                } else {
                    g.setColor(this.textColor);
                }

                g.drawString(this.menuLines[i], textX, drawY, drawFlags);

                if (this.rightLabels != null) {
                    g.drawString(this.rightLabels[i], rightX, drawY, 24);
                }

                drawY += this.lineHeight;
            }
        }

        if (this.menuLines.length > this.visibleLines && showScrollbar) {
            int barX = x + this.innerWidth - 5;
            int barY = y + this.contentHeight + 5;
            int barHeight = this.innerHeight - 10;
            int scrollOffset = firstIndex * barHeight / this.menuLines.length;
            int handleHeight = this.visibleLines * barHeight / this.menuLines.length;
            g.setColor(0);
            g.fillRect(barX, barY, 2, barHeight);
            g.setColor(0xffffff);
            g.fillRect(barX, barY + scrollOffset, 2, handleHeight);
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setFont(previousFont);
        g.setColor(previousColor);
    }

    /**
     * Replaces the platform command bar: priority 1 becomes the left soft key and priority 2 the
     * right; other priorities are not stored, and a null command is ignored.
     */
    public final void addCommand(Command command) {
        if (command == null) return;

        int priority = command.getPriority();
        if (priority == 1) {
            this.primaryCommand = command;
        } else if (priority == 2) {
            this.secondaryCommand = command;
        }
    }

    public final void removeCommand(Command command) {
        if (this.primaryCommand == command) {
            this.primaryCommand = null;
        }

        if (this.secondaryCommand == command) {
            this.secondaryCommand = null;
        }
    }

    /**
     * The listener is kept here because soft key commands are delivered by run, not by the
     * platform.
     */
    public final void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }

    /**
     * A soft key starts a new thread that calls the listener through run, so keyPressed returns at
     * once. While a call is still running, pendingCommand blocks further soft key presses, and
     * those presses go on to the menu and key handling.
     */
    public final boolean dispatchSoftKey(int keyCode) {
        Command selected = null;

        switch (keyCode) {
            case -6: // left soft key
                selected = this.primaryCommand;
                break;
            case -7: // right soft key
                selected = this.secondaryCommand;
                break;
        }

        if (selected != null && this.pendingCommand == null) {
            this.pendingCommand = selected;
            Thread thread = new Thread(this);
            thread.start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * pendingCommand is cleared only after the listener returns, which lets the next soft key
     * press through.
     */
    public final void run() {
        if (this.commandListener != null) {
            this.commandListener.commandAction(this.pendingCommand, this);
        }
        this.pendingCommand = null;
    }

    /**
     * The bar starts 25 pixels above the bottom. During unpaused play it stays still for the first
     * 16 frames, then drops one pixel per frame. Once it is below the screen the method returns
     * before counting further or setting stage. Labels are upper-cased.
     */
    public final void drawTitleBar(Graphics g) {
        int yOffset = 4;
        int y = this.screenHeight - 21 - yOffset;

        String leftLabel = null;
        String rightLabel = null;

        if (this.primaryCommand != null) {
            leftLabel = this.primaryCommand.getLabel().toUpperCase();
        }

        if (this.secondaryCommand != null) {
            rightLabel = this.secondaryCommand.getLabel().toUpperCase();
        }

        if (this.midlet.gameSession != null && this.midlet.gameSession.phase == 0) {
            this.softKeyFill = 0x2B251F;
            this.softKeyText = 0xDECCB2;

            if (!this.midlet.gameSession.paused) {
                // slide the soft key bar out of view while playing
                if (this.dialogTimer > 15) {
                    y += this.dialogTimer - 15;
                    if (y > this.screenHeight) return;
                    this.dialogTimer++;
                } else {
                    this.dialogTimer++;
                }
                this.stage = 1;
            }
        } else {
            this.softKeyFill = 1589335;
            this.softKeyText = 8236995;
        }

        // The 25-pixel clip keeps the boxes from drawing over the play field above.
        g.setClip(0, y, this.screenWidth, 25);

        if (leftLabel != null) {
            // Each box is the label width plus 10 pixels and 21 pixels tall, with text inset 5
            // pixels; the right box is anchored 2 pixels from the right edge.
            int boxWidth = this.labelFont.stringWidth(leftLabel) + 10;
            g.setColor(this.softKeyFill);
            g.fillRect(2, y, boxWidth, 21);
            g.setFont(this.labelFont);
            g.setColor(this.softKeyText);
            g.drawString(leftLabel, 7, y + 5, 20);
        }

        if (rightLabel != null) {
            int boxWidth = this.labelFont.stringWidth(rightLabel) + 10;
            g.setColor(this.softKeyFill);
            g.fillRect(this.screenWidth - 2 - boxWidth, y, boxWidth, 21);
            g.setFont(this.labelFont);
            g.setColor(this.softKeyText);
            g.drawString(rightLabel, this.screenWidth - 5 - 2, y + 5, 24);
        }
    }
}
