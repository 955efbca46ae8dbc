/*
 * On the first level, reaching the goal with too few followers shows formatRequired(2) and leaves
 * the player outside state 7. The test then picks a caged sprite, one with animType 2 or 3 in
 * state 5. Touching its cage without a key shows MSG_NEED_GEM and the sprite stays caged. After a
 * key is collected, shown as MSG_KEY, walking to the cage spends the key and the freed sprite
 * follows in state 3.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeyAndCageTest {
    @Test
    public void theGoalWantsEnoughFollowersAndAKeyFreesTheCaged() throws Exception {
        Phone phone = Phone.toMenu().newGame();
        LevelScene level = phone.midlet.gameSession;
        phone.walkTo(80, 200).walkTo(360, 200).walkTo(360, 250).hold(Phone.DOWN, 1000).await(34);
        phone.shows(GameData.formatRequired(2));
        assertNotEquals(7, level.player.state);
        phone.ok();

        Sprite caged = null;
        for (int i = 0; i < phone.midlet.allocatedSprites; i++) {
            Sprite s = phone.midlet.sprites[i];
            // The scan goes over every allocated sprite, and the last match wins if more than one
            // sprite is caged.
            if ((s.animType == 2 || s.animType == 3) && s.state == 5) caged = s;
        }
        phone.walkTo(320, 290).walkTo(320, 282).await(34);
        phone.shows(GameData.MSG_NEED_GEM);
        assertEquals(5, caged.state);
        phone.ok().walkTo(250, 290).walkTo(250, 250).await(34);
        phone.shows(GameData.MSG_KEY);
        assertEquals(1, level.keysHeld);
        phone.ok().walkTo(290, 250);
        assertEquals("the key is used", 0, level.keysHeld);
        assertEquals("freed, it follows", 3, caged.state);
    }
}
