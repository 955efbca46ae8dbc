/*
 * Checks the exit path from the menu: with the cursor on the first answer, the prompt on screen 2
 * returns to the menu, screen 3. Asking again and taking the second answer shows the credits,
 * screen 201, with the first credit lines, and the test then waits up to 10 s for the emulator's
 * current MIDlet to change.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksThenShowsTheCreditsAndEndsTheMidlet() throws Exception {
        Phone phone = Phone.toMenu();
        phone.press(Phone.SOFT_RIGHT).await(2).press(Phone.FIRE).await(3);
        phone.press(Phone.SOFT_RIGHT).await(2).press(Phone.DOWN).press(Phone.FIRE).await(201);
        assertSame(GameData.creditTextLines[0], phone.midlet.creditLines);
        for (long end = System.currentTimeMillis() + 10000; MIDletBridge.getCurrentMIDlet() == phone.midlet; Thread.sleep(100)) {
            assertTrue("the MIDlet ends", System.currentTimeMillis() < end);
        }
    }
}
