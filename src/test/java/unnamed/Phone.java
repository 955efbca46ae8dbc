package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.ixvovio.game.GameMIDletKOH;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, in this JVM, and plays the phone's part:
 * keys go through the display's event queue, as the runtime delivers them.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final GameMIDletKOH midlet;

    private Phone(GameMIDletKOH midlet) {
        this.midlet = midlet;
    }

    /** Starts the game from its class on the test class path; the record stores live in memory. */
    public static Phone start(String... jadProperties) throws Exception {
        String[] args = {"--usesystemclassloader", "com.ixvovio.game.GameMIDletKOH"};
        new Thread(() -> Headless.main(args)).start();
        long end = System.currentTimeMillis() + 20000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDletKOH)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        return new Phone((GameMIDletKOH) MIDletBridge.getCurrentMIDlet());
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
        display.callSerially(() -> midlet.gameCanvas.keyPressed(key));
        if (millis > 0) Thread.sleep(millis);
        display.callSerially(() -> midlet.gameCanvas.keyReleased(key));
        Thread.sleep(150);
        return this;
    }

    public Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
