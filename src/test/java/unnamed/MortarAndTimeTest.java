package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MortarAndTimeTest {
    /** Level 4: a mortar shell strikes the player at its mark (107); after a retry the time runs out (104). */
    @Test
    public void aMortarStrikesAndTheTimeLimitEndsTheLevel() throws Exception {
        // Index 3 is level 4.
        Phone phone = Phone.toLevel(3);
        phone.walkTo(224, 80).walkTo(224, 200).await(107, 15000);
        phone.shows(GameData.formatLevelMessage(4, 3));

        phone.press(Phone.SOFT_LEFT).await(34).ok();
        LevelScene level = phone.midlet.gameSession;
        // levelStats[1] holds the limit in elapsedTicks units: 150 * 1000.
        assertEquals(150 * 1000, level.levelStats[1]);
        // A limit 1000 ticks ahead runs out inside the 5 second wait.
        level.levelStats[1] = level.elapsedTicks + 1000;
        phone.await(104, 5000);
        phone.shows(GameData.formatLevelMessage(4, 0));
    }
}
