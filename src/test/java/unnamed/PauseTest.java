/*
 * Checks pausing from two sides: hiding the canvas sets both GameScreen.paused and the level's
 * paused flag, freezes elapsedTicks and draws the pause text, and '*' clears them again. A
 * pauseApp followed by startApp must keep the same LevelScene, the play screen and the player's
 * tile position.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingTheCanvasPausesStarResumesAndPauseAppKeepsThePlace() throws Exception {
        Phone phone = Phone.toMenu().newGame();
        LevelScene level = phone.midlet.gameSession;
        phone.hold(Phone.RIGHT, 500);
        // hideNotify is queued on the display's event thread, where the runtime would call it, and
        // the one-second sleep gives the pause time to take hold.
        Display.getDisplay(phone.midlet).callSerially(() -> phone.midlet.gameCanvas.hideNotify());
        Thread.sleep(1000);
        assertTrue(GameScreen.paused);
        assertTrue(level.paused);
        int ticks = level.elapsedTicks;
        Thread.sleep(500);
        assertEquals("play stands still", ticks, level.elapsedTicks);
        // The canvas is painted into an offscreen image so the pause overlay can be checked by its
        // pixels.
        Image shot = Image.createImage(phone.midlet.gameCanvas.getWidth(), phone.midlet.gameCanvas.getHeight());
        phone.midlet.gameCanvas.paint(shot.getGraphics());
        assertTrue("the paused text is drawn", whitePixels(shot) > 0);

        // The '*' key is passed as its char code.
        phone.press('*');
        assertFalse(GameScreen.paused);
        assertFalse(level.paused);
        Thread.sleep(300);
        assertTrue("play goes on", level.elapsedTicks > ticks);

        int x = level.player.tileX;
        phone.midlet.pauseApp();
        phone.midlet.startApp();
        assertFalse(com.ixvovio.game.GameMIDletKOH.paused);
        assertSame(level, phone.midlet.gameSession);
        assertEquals(23, phone.midlet.screenId);
        assertEquals(x, level.player.tileX);
    }

    private static int whitePixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        // Alpha is masked off, so only pixels whose red, green and blue are all 0xff count as
        // white.
        for (int p : rgb) if ((p & 0xffffff) == 0xffffff) n++;
        return n;
    }
}
