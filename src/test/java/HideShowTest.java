/*
 * Starts a new game from the main menu with only level 1 unlocked, then hides and shows the canvas
 * during the level. While hidden and after being shown, the game stays paused with the music off
 * until a key is pressed, and then play and music both resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game with one level unlocked, then hiding and showing the canvas. */
public class HideShowTest {

    @Test
    public void hidingInALevelPausesUntilAKey() throws Exception {
        GameCanvas canvas = Host.toMainMenu();
        assertEquals(1, GameScreen.highestUnlocked);
        Host.choose(0);
        Host.await("level 1", () -> Host.screen().inLevel);
        assertEquals(0, GameScreen.levelNo);
        Host.await("the level's music", () -> Sprites.playing && Sprites.currentTrack > 0);

        canvas.hideNotify();
        assertTrue(GameCanvas.paused);
        assertFalse(Sprites.playing);
        canvas.showNotify();
        long shown = GameCanvas.gameTime;
        // gameTime grows by 60 per tick, so 600 past the value at showNotify is ten ticks.
        Host.await("ten ticks", () -> GameCanvas.gameTime > shown + 600);
        assertTrue(GameCanvas.paused);
        Host.press('7');
        Host.await("the game to resume", () -> !GameCanvas.paused);
        Host.await("the music to resume", () -> Sprites.playing);
    }
}
