/*
 * Turns the sound off and on again on the options page, then picks a difficulty. Each setting is
 * checked in the live statics and again after reloading the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Options (with the music stopping) and difficulty, both saved. */
public class OptionsTest {

    @Before
    public void mainMenu() throws Exception {
        Host.mainMenu();
    }

    /**
     * Waits for row 1 to show the label of the given setting, then checks mute and music against
     * it; flipping muted by hand before loadSave shows that the value returns from storage.
     */
    static void soundIs(boolean on) throws Exception {
        String label = PageCache.getString(on ? 26 : 25);
        Host.await(label, () -> label.equals(GameScreen.menuItems[1]));
        assertEquals(!on, Sprites.muted);
        assertEquals(7, Host.screen().menuId);
        assertEquals(on, Sprites.playing);
        Sprites.muted = on;
        GameScreen.loadSave();
        assertEquals(!on, Sprites.muted);
    }

    @Test
    public void soundToggleIsSavedAndStopsTheMusic() throws Exception {
        assertTrue(Sprites.playing);
        Host.choose(2);
        Host.awaitMenu(7);
        assertEquals(PageCache.getString(26), GameScreen.menuItems[1]);
        Host.press(Host.FIRE);
        soundIs(false);
        Host.press(Host.FIRE);
        soundIs(true);
        Host.press(Host.BACK);
        Host.awaitMenu(0);
    }

    @Test
    public void difficultyIsChosenAndSaved() throws Exception {
        Host.choose(3);
        Host.awaitMenu(4);
        // The difficulty page opens with its cursor on the current difficulty.
        assertEquals(GameScreen.difficulty, GameScreen.scrollPos);
        assertEquals(PageCache.getString(38), GameScreen.menuItems[3]);
        Host.choose(2);
        Host.awaitMenu(0);
        assertEquals(2, GameScreen.difficulty);
        assertEquals(PageCache.getString(38), Host.screen().difficultyName());
        // Reset by hand so that loadSave must bring back the saved 2.
        GameScreen.difficulty = 0;
        GameScreen.loadSave();
        assertEquals(2, GameScreen.difficulty);
    }
}
