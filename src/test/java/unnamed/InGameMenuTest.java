/*
 * Walks the pause menu from a new game. The left soft key pauses on screen 24, and item 0 resumes
 * on 23 with the position unchanged. Item 1 opens help page 3 on screen 314 and returns with the
 * cursor still on Help. Item 3 confirms on 52 and restarts at x 80 via screen 34. Item 4 opens
 * options on 5, and the right soft key returns to 24. Item 2 confirms on 50 and ends the game on
 * screen 3 with gameSession null.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void theMenuResumesHelpsRestartsOpensOptionsAndQuits() throws Exception {
        Phone phone = Phone.toMenu().newGame();
        LevelScene level = phone.midlet.gameSession;
        phone.hold(Phone.RIGHT, 1000);
        int x = level.player.tileX;

        phone.press(Phone.SOFT_LEFT).await(24);
        assertTrue(level.paused);
        phone.shows(String.join(" ", GameData.gameMenuItems));
        phone.press(Phone.FIRE).await(23);
        assertFalse("resumed", level.paused);
        assertEquals("where it was", x, level.player.tileX);

        phone.press(Phone.SOFT_LEFT).await(24).press(Phone.DOWN).press(Phone.FIRE).await(314);
        phone.shows(GameData.helpPages[3]);
        phone.press(Phone.FIRE).await(24);

        assertEquals("the menu comes back on Help", 1, phone.midlet.gameCanvas.menuItemIndex());
        phone.press(Phone.DOWN).press(Phone.DOWN).press(Phone.FIRE).await(52);
        // The first answer on screen 52 returns to the menu, so DOWN picks the restart, which
        // passes through the level summary on 34.
        phone.press(Phone.DOWN).press(Phone.FIRE).await(34).ok();
        assertEquals("restarted", 80, level.player.tileX);

        phone.press(Phone.SOFT_LEFT).await(24);
        for (int i = 0; i < 4; i++) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE).await(5).press(Phone.SOFT_RIGHT).await(24);

        // The cursor is still on item 4 after options, so two presses of UP reach item 2.
        phone.press(Phone.UP).press(Phone.UP).press(Phone.FIRE).await(50);
        phone.press(Phone.DOWN).press(Phone.FIRE).await(3);
        assertNull("the game ended", phone.midlet.gameSession);
    }
}
