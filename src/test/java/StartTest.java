/*
 * Drives the app from launch to menu 0 and checks its first item is page-cache string 32.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void logosAndStoryLeadToTheMainMenu() throws Exception {
        Host.toMainMenu();
        assertEquals(0, Host.screen().menuId);
        assertEquals(PageCache.getString(32), GameScreen.menuItems[0]);
    }
}
