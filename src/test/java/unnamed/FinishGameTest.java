/*
 * Plays the last level (index 4) to screen 101. FIRE shows the second credit lines on screen 200,
 * and the left soft key leads to name entry on screen 20 after deleting the save. An empty name
 * gives the nameRequiredText notice on screen 1. Entering "ANN" then puts the level's total score
 * at the top of the high-score table on screen 302.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FinishGameTest {
    @Test
    public void theLastLevelEndsInCreditsAndANameForTheTable() throws Exception {
        Phone phone = Phone.toLevel(4);
        LevelScene level = phone.midlet.gameSession;
        // A time limit of -1 is what the score check below expects to mean no limit and therefore
        // no time bonus.
        level.levelStats[1] = -1;
        phone.walkTo(180, 80).walkTo(180, 110).walkTo(120, 200).walkTo(120, 300).await(101, 15000);
        assertEquals("no time limit, no time bonus", 50 * 6 * 4 + (level.checkpointCount - level.levelStats[0]) * 500, level.levelScore);
        int score = level.totalScore;
        phone.press(Phone.FIRE).await(200);
        assertSame(GameData.creditTextLines[1], phone.midlet.creditLines);

        phone.press(Phone.SOFT_LEFT).await(20);
        // getRecordSize returns -1 when the record cannot be read, so record 1 of "kohsave" is
        // gone.
        assertEquals("the save is gone", -1, StoreUtil.getRecordSize("kohsave", 1));
        phone.enterName("").await(1).shows(GameData.nameRequiredText);
        phone.press(Phone.SOFT_RIGHT).await(20);
        phone.enterName("ANN").await(3).press(Phone.RIGHT).press(Phone.FIRE).await(302);
        assertTrue(phone.text().startsWith("ANN " + score + " ----------"));
    }
}
