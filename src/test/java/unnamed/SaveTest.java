/*
 * Saves progress for a finished level 0 with 900 points before the menu is built, then checks that
 * the menu shows the Continue variant, that Continue resumes level 1 with the score kept, and that
 * New game, once confirmed, starts level 0 at zero.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {
    /** Progress saved after level 1: the menu offers Continue and New game. */
    @Test
    public void continueResumesTheNextLevelAndNewGameStartsOver() throws Exception {
        Phone phone = Phone.start().await(8);
        // The save must be written before skipIntro, while the game is still on screen 8, because
        // the menu shown afterwards depends on it.
        LevelScene finished = new LevelScene(phone.midlet);
        finished.levelIndex = 0;
        finished.totalScore = 900;
        finished.saveProgress();
        phone.skipIntro();
        assertArrayEquals(GameData.mainMenuShortAlt, (String[]) phone.field(phone.midlet.gameCanvas, "menuLines"));

        phone.press(Phone.FIRE).await(34);
        assertEquals("Continue", 1, phone.midlet.gameSession.levelIndex);
        assertEquals(900, phone.midlet.gameSession.totalScore);
        // Goes from play through screens 24 and 50 to the high-score form on screen 20, where
        // enterName submits the name and the game returns to the main menu.
        phone.ok().press(Phone.SOFT_LEFT).await(24).press(Phone.DOWN).press(Phone.DOWN).press(Phone.FIRE).await(50);
        phone.press(Phone.DOWN).press(Phone.FIRE).await(20).enterName("BOB").await(3);

        // Choosing New game when progress exists first shows newGameText on screen 51, and FIRE
        // confirms it.
        phone.press(Phone.RIGHT).press(Phone.FIRE).await(51).shows(GameData.newGameText);
        phone.press(Phone.FIRE).await(34);
        assertEquals("New game", 0, phone.midlet.gameSession.levelIndex);
        assertEquals(0, phone.midlet.gameSession.totalScore);
    }
}
