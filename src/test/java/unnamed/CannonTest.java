package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class CannonTest {
    /** Level 3: a shot lands where the player stands (105), Retry; then one lands on an idle pair (108), Give up with a score for the table. Retry is the left soft key. */
    @Test
    public void blastsEndTheLevelAndTheSoftKeysRetryOrGiveUp() throws Exception {
        // Index 2 is level 3, matching formatLevelMessage(3, 1) below.
        Phone phone = Phone.toLevel(2);
        phone.walkTo(60, 80).walkTo(60, 240).walkTo(224, 240).await(105, 15000);
        // State 2 is dead, and the dying frames come from image 12 at offset playerVariant - 7.
        assertEquals("dead", 2, phone.midlet.gameSession.player.state);
        assertSame("kind 1 dying frames", phone.midlet.images[12][phone.midlet.playerVariant - 7], phone.midlet.gameSession.player.image);
        phone.shows(GameData.formatLevelMessage(3, 1));

        // Retry replays the same index and marks it as a replay.
        phone.press(Phone.SOFT_LEFT).await(34);
        LevelScene level = phone.midlet.gameSession;
        assertEquals("the same level again", 2, level.levelIndex);
        assertEquals("a replay", 1, level.cleared);

        phone.ok().walkTo(240, 80).await(108, 15000);
        assertEquals("two followers blasted", 1, level.remainingRequired);
        // High enough for the table, so giving up leads to name entry (20).
        level.totalScore = 700;
        phone.press(Phone.SOFT_RIGHT).await(20);
        assertNull("the game ended", phone.midlet.gameSession);
        // An empty name goes to screen 1 and back to entry before a real name is accepted.
        phone.enterName("").await(1).press(Phone.SOFT_RIGHT).await(20).enterName("CAT").await(3);
        LevelScene saved = new LevelScene(phone.midlet);
        assertTrue(saved.loadProgress());
        assertEquals("a later Continue resumes this level", 1, saved.levelIndex);
    }
}
