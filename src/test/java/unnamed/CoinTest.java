/*
 * Checks on level index 2 that a collected coin puts out a burning crater. The player picks up a
 * coin, shown on screen 34, and walks into a shot's path until a sprite with animType 4 in state 3
 * appears while the player stays in state 0. Holding DOWN then spends the coin, and the crater's
 * animType becomes -1 while play stays on screen 23.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class CoinTest {
    @Test
    public void aCoinPutsOutABurningCrater() throws Exception {
        Phone phone = Phone.toLevel(2);
        LevelScene level = phone.midlet.gameSession;
        phone.walkTo(80, 200).walkTo(100, 200).await(34);
        phone.shows(GameData.MSG_COIN);
        assertEquals(1, level.coinsHeld);
        phone.ok().walkTo(224, 205);
        Sprite crater = null;
        // Polls every 100 ms for up to 10 s and scans all spriteTotal sprites on each pass; if
        // several match, the last one found is kept.
        for (long end = System.currentTimeMillis() + 10000; crater == null; Thread.sleep(100)) {
            assertTrue("a crater burns", System.currentTimeMillis() < end);
            for (int i = 0; i < level.spriteTotal; i++) {
                if (level.sprites[i].animType == 4 && level.sprites[i].state == 3) crater = level.sprites[i];
            }
        }
        assertEquals("the shot missed the player", 0, level.player.state);
        phone.hold(Phone.DOWN, 600);
        assertEquals("the coin is spent", 0, level.coinsHeld);
        for (long end = System.currentTimeMillis() + 5000; crater.animType != -1; Thread.sleep(100)) {
            assertTrue("the crater is gone", System.currentTimeMillis() < end);
        }
        assertEquals(23, phone.midlet.screenId);
    }
}
