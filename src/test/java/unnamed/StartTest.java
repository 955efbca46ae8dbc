/*
 * Starts the MIDlet, waits for loading to finish with the splash image and a full progress bar,
 * skips the intro and checks that the main menu starts on "New game" and that RIGHT moves the
 * selection.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsThenPlaysTheIntroThenShowsTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        phone.await(8);
        assertNotNull("the splash was loaded", Splash.image);
        assertEquals(Splash.progressBar.total, Splash.progressBar.done);
        phone.skipIntro();
        String[] items = (String[]) phone.field(phone.midlet.gameCanvas, "menuLines");
        assertEquals("New game", items[(Integer) phone.field(phone.midlet.gameCanvas, "selectedIndex")]);
        // One RIGHT press moves the selection from index 0 to index 1.
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.field(phone.midlet.gameCanvas, "selectedIndex"));
    }
}
