/*
 * Raises highestUnlocked to 3 before New game, checks that the level menu offers three rows
 * (maxIndex 2) with level 3's name, and starts level 3 from row 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game with three levels unlocked; with one, see HideShowTest. */
public class NewGameTest {

    @Test
    public void levelMenuOffersTheUnlockedLevels() throws Exception {
        Host.toMainMenu();
        GameScreen.highestUnlocked = 3;
        Host.choose(0);
        Host.awaitMenu(1);
        assertEquals(2, GameScreen.maxIndex);
        assertEquals(PageCache.getString(3), GameScreen.menuItems[3]);
        Host.choose(2);
        Host.await("level 3", () -> Host.screen().inLevel);
        assertEquals(2, GameScreen.levelNo);
        assertEquals(PageCache.getString(3), GameScreen.levelName);
    }
}
