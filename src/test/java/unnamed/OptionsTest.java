/*
 * Drives the sound option with the emulated keypad, from the main menu and again from a game in
 * progress. Each toggle must flip the MIDlet's sound flag and write 0 or 1 as the first int of
 * record 1 in the "config" store, and switching sound on must queue track 6. The private
 * loadOptions is then called through reflection to show that the stored value wins over the
 * in-memory state.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundTogglesFromBothMenusIsKeptInRecordOneAndPlaysTheJingle() throws Exception {
        Phone phone = Phone.toMenu();
        // Two RIGHT presses move the selection to menu index 2, the same index checked after
        // returning from the screen.
        phone.press(Phone.RIGHT).press(Phone.RIGHT).press(Phone.FIRE).await(5);
        phone.shows(GameData.optionLabels[0] + GameData.onLabel);
        phone.press(Phone.FIRE);
        phone.shows(GameData.optionLabels[0] + GameData.offLabel);
        assertFalse(phone.midlet.sound.enabled);
        assertEquals(0, savedSound());

        phone.press(Phone.FIRE);
        assertTrue(phone.midlet.sound.enabled);
        assertEquals(1, savedSound());
        assertEquals("the jingle", 6, MusicPlayer.pendingTrack);
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_RIGHT).await(3);

        // The flag and sound are both forced on first, so sound can only end up off if loadOptions
        // really reads the stored 0.
        phone.midlet.optionFlags[0] = 1;
        phone.midlet.sound.enabled = true;
        Method load = phone.midlet.getClass().getDeclaredMethod("loadOptions");
        load.setAccessible(true);
        load.invoke(phone.midlet);
        assertFalse("the next start reads it back", phone.midlet.sound.enabled);

        assertEquals("back on Options", 2, phone.midlet.gameCanvas.menuItemIndex());
        phone.press(Phone.LEFT).press(Phone.LEFT).newGame().press(Phone.SOFT_LEFT).await(24);
        // Four DOWN presses from screen 24 reach the item that opens the same screen 5 as the main
        // menu did.
        for (int i = 0; i < 4; i++) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE).await(5).press(Phone.FIRE);
        assertTrue("switched on during play", phone.midlet.sound.enabled);
        assertEquals(1, savedSound());
    }

    private static int savedSound() throws Exception {
        // Only the first int of record 1 is read.
        DataInputStream in = StoreUtil.openRecordStream("config", 1);
        return in.readInt();
    }
}
