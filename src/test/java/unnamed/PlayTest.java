/*
 * Plays level one through the emulator, walking the player past two followers to the goal, then
 * checks the score formula, the summary text, the exit prompt's Back and the saved progress. A
 * second test calls Sprite.update directly to check the speed cap.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
    @Test
    public void levelOneIsWonByWalkingTheFollowersToTheGoal() throws Exception {
        Phone phone = Phone.toMenu().newGame();
        LevelScene level = phone.midlet.gameSession;
        assertEquals(0, level.levelIndex);
        phone.walkTo(150, 110).walkTo(200, 160);
        assertEquals("two followers joined", 3, level.activeCount);
        phone.walkTo(360, 310).await(101, 15000);
        assertEquals(2, level.checkpointCount);
        // Ticks are rounded up to whole seconds: 61500 ticks gives 62, so the score would be 400 +
        // (120 - 62) * 5 = 690.
        int seconds = (level.elapsedTicks + 999) / 1000;
        assertEquals("50 x (level + 2) x 4 when not replayed, 5 a second left", 400 + (120 - seconds) * 5, level.levelScore);
        assertTrue(phone.text().contains("Rescued: 2 of 3"));
        assertEquals(level.levelScore, level.totalScore);
        phone.press(Phone.FIRE).await(34);
        assertEquals(1, level.levelIndex);
        String summary = phone.text();
        phone.press(Phone.LEFT).await(2).press(Phone.SOFT_RIGHT).await(34);
        assertEquals("Back from the exit prompt shows the summary again", summary, phone.text());
        phone.press(Phone.FIRE).await(23);
        // A fresh LevelScene reads the store: the saved index is the finished level 0, although
        // the session has moved on to 1.
        LevelScene saved = new LevelScene(phone.midlet);
        assertTrue("finishing a level saves it", saved.loadProgress());
        assertEquals(0, saved.levelIndex);
        assertEquals(level.totalScore, saved.totalScore);
    }

    @Test
    public void aVelocityOverTheTopSpeedIsScaledDownToIt() {
        Sprite sprite = new Sprite();
        sprite.velX = 60000;
        // One update of 20 turns a velX of 60000 into exactly 40960.
        sprite.update(20);
        assertEquals(40960, sprite.velX);
    }
}
