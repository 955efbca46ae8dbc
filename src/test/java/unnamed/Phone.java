package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.ixvovio.game.GameMIDletKOH;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, in this JVM, and plays the phone's part:
 * keys go through the display's event queue, as the runtime delivers them.
 */
public final class Phone {
    /**
     * Raw key codes given straight to keyPressed. Being negative, they cannot clash with character
     * codes such as '*'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final GameMIDletKOH midlet;

    private Phone(GameMIDletKOH midlet) {
        this.midlet = midlet;
    }

    /**
     * Starts the game from its class on the test class path, after the emulator's options, such as
     * --propertiesjad; the record stores live in memory.
     */
    public static Phone start(String... options) throws Exception {
        // The MIDlet class must come last, after the options. --usesystemclassloader loads it
        // through the test's class loader, so statics the tests read, such as GameScreen.paused,
        // are the ones the game changes.
        String[] args = new String[options.length + 2];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--usesystemclassloader";
        args[options.length + 1] = "com.ixvovio.game.GameMIDletKOH";
        // The emulator runs on its own thread so this one can poll for the MIDlet, giving up after
        // 20 seconds.
        new Thread(() -> Headless.main(args)).start();
        long end = System.currentTimeMillis() + 20000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDletKOH)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        return new Phone((GameMIDletKOH) MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game and skips the intro to the main menu. */
    public static Phone toMenu() throws Exception {
        // Screen 8 must be showing before FIRE is pressed, or the presses would not reach the
        // intro.
        return start().await(8).skipIntro();
    }

    /** FIRE skips the intro's pages, then its scroll, then its last picture. */
    public Phone skipIntro() throws Exception {
        return press(FIRE).press(FIRE).press(FIRE).await(3);
    }

    /** Waits until the MIDlet shows the screen. */
    public Phone await(int screen) throws Exception {
        return await(screen, 30000);
    }

    public Phone await(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (midlet.screenId != screen) {
            if (System.currentTimeMillis() > end) throw new AssertionError("screen " + screen + " not shown, still " + midlet.screenId);
            Thread.sleep(20);
        }
        // The extra 100 ms lets the new screen settle before the next key arrives.
        Thread.sleep(100);
        return this;
    }

    /** A press and release of the key, delivered on the event thread. */
    public Phone press(int key) throws Exception {
        hold(key, 0);
        return this;
    }

    public Phone hold(int key, long millis) throws Exception {
        Display display = Display.getDisplay(midlet);
        // Both calls go through the event queue, so the release always follows the press, even
        // when millis is 0.
        display.callSerially(() -> midlet.gameCanvas.keyPressed(key));
        if (millis > 0) Thread.sleep(millis);
        display.callSerially(() -> midlet.gameCanvas.keyReleased(key));
        // This gives the game loop time to see the key before the next one is sent.
        Thread.sleep(150);
        return this;
    }

    /**
     * Walks the player to the map pixel with the arrow keys, one axis at a time. It stops early when
     * the goal is reached or another screen, such as a message, replaces the game.
     */
    public Phone walkTo(int x, int y) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            Sprite player = midlet.gameSession.player;
            int dx = x - player.tileX, dy = y - player.tileY;
            // Being within 3 pixels on both axes counts as arrived. Player state 7 or any screen
            // other than 23 also ends the walk.
            if (Math.abs(dx) <= 3 && Math.abs(dy) <= 3 || player.state == 7 || midlet.screenId != 23) return this;
            if (System.currentTimeMillis() > end) throw new AssertionError("stuck at " + player.tileX + "," + player.tileY);
            // X is closed first, to within 3, then y. The hold is 20 ms a pixel, capped at 1 s so
            // the goal is checked again: 30 pixels gives 600 ms, 100 pixels gives 1000.
            int d = Math.abs(dx) > 3 ? dx : dy;
            int key = Math.abs(dx) > 3 ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            hold(key, Math.min(1000, Math.abs(d) * 20));
        }
    }

    /** Starts the game with progress saved after the level before, and continues it. */
    public static Phone toLevel(int index) throws Exception {
        Phone phone = start().await(8);
        // Progress for level index - 1 is written before the intro is skipped, so the menu offers
        // Continue, and FIRE on it loads level index.
        LevelScene saved = new LevelScene(phone.midlet);
        saved.levelIndex = index - 1;
        saved.saveProgress();
        phone.skipIntro();
        phone.press(FIRE).await(34);
        assertEquals(index, phone.midlet.gameSession.levelIndex);
        return phone.press(FIRE).await(23);
    }

    /** From the main menu: New game, then OK on the level summary. */
    public Phone newGame() throws Exception {
        press(FIRE).await(34);
        return press(FIRE).await(23);
    }

    /** Types the name into the high-score form and chooses OK, as the runtime does. */
    public Phone enterName(String name) {
        Display display = Display.getDisplay(midlet);
        // Item 1 of the high-score form is the name field.
        Form form = (Form) display.getCurrent();
        ((TextField) form.get(1)).setString(name);
        // The command only runs later, on the event thread; this call does not wait for it.
        display.callSerially(() -> midlet.commandAction(midlet.cmdOk, form));
        return this;
    }

    /** OK on the message that interrupted play. */
    public Phone ok() throws Exception {
        return press(FIRE).await(23);
    }

    /** The text or items on the canvas, lines joined by single spaces. */
    public String text() throws Exception {
        return flat(String.join(" ", (String[]) field(midlet.gameCanvas, "menuLines")));
    }

    /** Asserts that the canvas shows the text, however it is wrapped. */
    public Phone shows(String expected) throws Exception {
        assertEquals(flat(expected), text());
        return this;
    }

    private static String flat(String text) {
        return text.trim().replaceAll("\\s+", " ");
    }

    public Object field(Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared on the target's own class, not inherited
        // ones.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
