/*
 * Opens the help menu, screen 301, from main-menu item 3. Page i is chosen with i presses of RIGHT
 * and shows on screen 311 + i; FIRE returns to 301, and LEFT resets the cursor to item 0 before
 * the next page. About, screen 7, opens from the main menu and FIRE returns to screen 3.
 */
package unnamed;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void everyHelpPageAndAboutReturnWhereTheyCameFrom() throws Exception {
        Phone phone = Phone.toMenu();
        for (int i = 0; i < 3; i++) phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE).await(301);
        for (int page = 0; page < 4; page++) {
            for (int i = 0; i < page; i++) phone.press(Phone.RIGHT);
            phone.press(Phone.FIRE).await(311 + page).shows(GameData.helpPages[page]);
            phone.press(Phone.FIRE).await(301);
            while (phone.midlet.gameCanvas.menuItemIndex() > 0) phone.press(Phone.LEFT);
        }
        phone.press(Phone.SOFT_RIGHT).await(3).press(Phone.RIGHT);
        phone.press(Phone.FIRE).await(7).shows(GameData.aboutText);
        phone.press(Phone.FIRE).await(3);
    }
}
