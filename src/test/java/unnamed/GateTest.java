/*
 * Level index 1: sprite 0 is the gate, with animType 12. Pushing into it without a gem shows
 * MSG_NO_GEM and leaves the player left of x 216. With a gem and two followers, activeCount
 * reaches 3, and pushing right keeps screen 23 while the gate reaches state 3 and the gem count
 * drops to 0. The player then passes through to x 300, within 3.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class GateTest {
    @Test
    public void aGemAndTwoFollowersOpenTheGate() throws Exception {
        Phone phone = Phone.toLevel(1);
        LevelScene level = phone.midlet.gameSession;
        Sprite gate = level.sprites[0];
        assertEquals(12, gate.animType);
        phone.walkTo(190, 160).hold(Phone.RIGHT, 800).await(34);
        phone.shows(GameData.MSG_NO_GEM);
        assertTrue("pushed back", level.player.tileX < 240 - 24);
        phone.ok().walkTo(170, 120).await(34);
        phone.shows(GameData.MSG_GEM);
        phone.ok().walkTo(120, 100).walkTo(160, 180).walkTo(190, 160);
        assertEquals("two follow", 3, level.activeCount);
        phone.hold(Phone.RIGHT, 800);
        assertEquals(23, phone.midlet.screenId);
        for (long end = System.currentTimeMillis() + 10000; gate.state != 3; Thread.sleep(100)) {
            assertTrue("the gate opens", System.currentTimeMillis() < end);
        }
        assertEquals("the gem is spent", 0, level.gemCount);
        phone.walkTo(300, 160);
        assertEquals(300, level.player.tileX, 3);
    }
}
