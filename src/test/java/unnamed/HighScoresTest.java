/*
 * Exercises the high-score table and the StoreUtil record helpers. The phone is started once for
 * the class, so both tests share one emulator and its record stores.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ixvovio.game.GameMIDletKOH;

public class HighScoresTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.toMenu();
    }

    /** Ties go below the entries already there; record 3 of "config" keeps the table. */
    @Test
    public void theTableListsFiveScoresFromRecordThree() throws Exception {
        // insertScore is private, so it is called by reflection; it returns true when the score
        // was saved.
        Method insert = phone.midlet.getClass().getDeclaredMethod("insertScore", String.class, int.class);
        insert.setAccessible(true);
        String[] names = {"AAA", "BBB", "CCC", "DDD", "EEE"};
        int[] scores = {500, 700, 500, 100, 300};
        for (int i = 0; i < 5; i++) {
            assertTrue(phone.midlet.beatsLowestScore(scores[i]));
            assertEquals("saved", true, insert.invoke(phone.midlet, names[i], scores[i]));
        }
        // Once five entries are in, the lowest is 100, and a score that only ties it does not
        // qualify.
        assertFalse("a tie with the lowest does not qualify", phone.midlet.beatsLowestScore(100));
        // Blanking the in-memory names before loadScores proves that the table on screen comes
        // from the stored record and not from memory.
        Arrays.fill(GameMIDletKOH.getScoreNames(phone.midlet), "");
        phone.midlet.loadScores();
        phone.press(Phone.RIGHT).press(Phone.FIRE).await(302);
        // AAA and CCC both have 500, but AAA was inserted first and stays above, because ties go
        // below existing entries.
        phone.shows("BBB 700 ---------- AAA 500 ---------- CCC 500 ---------- EEE 300 ---------- DDD 100 ----------");
        phone.press(Phone.FIRE).await(3);
    }

    @Test
    public void storeUtilPadsEarlierRecordsAndReadsMissingOnesAsNull() {
        // Writing record 3 of a new store fills records 1 and 2 with a single zero byte. Record 4
        // reads as null, and a store that does not exist gives size -1.
        assertTrue(StoreUtil.writeRecord("padding", 3, new byte[]{7, 8}));
        assertArrayEquals(new byte[]{0}, StoreUtil.readRecord("padding", 1));
        assertArrayEquals(new byte[]{0}, StoreUtil.readRecord("padding", 2));
        assertArrayEquals(new byte[]{7, 8}, StoreUtil.readRecord("padding", 3));
        assertNull(StoreUtil.readRecord("padding", 4));
        assertNull(StoreUtil.openRecordStream("padding", 4));
        assertEquals(-1, StoreUtil.getRecordSize("no such store", 1));
    }
}
