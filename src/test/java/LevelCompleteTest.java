/*
 * Clears level 1's arena by killing four enemies with Play.kill, then moves the player to x 880
 * and walks it over the end line. The results page must show the level name and the share at
 * 80.00%, and FORWARD starts level 2 only after the delay. The unlock of level 2 must also be
 * written to the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The end of level 1, its results and the next level. */
public class LevelCompleteTest {

    @Test
    public void endLineShowsTheResultsThenForwardStartsTheNextLevel() throws Exception {
        GameScreen g = Play.level(0);
        Play.arena();
        // Each pass waits for a living enemy, so enemies of the next wave count toward the four as
        // they appear.
        for (int i = 0; i < 4; i++) {
            Host.await("an enemy", () -> !Play.enemies().isEmpty());
            Play.kill(Play.enemies().get(0));
        }
        Host.await("the bounds to open", () -> Entity.maxScrollX == Entity.levelWidth);
        Play.teleport(880);
        // Five kills counted (count(false) == 5) once the turret appears at x 880, and three ticks
        // later play (state 1) is still running.
        Host.await("the turret", () -> Entity.count(false) == 5);
        Play.ticks(3);
        assertEquals("short of the end line", 1, g.state);

        Play.hold(Host.RIGHT);
        long end = System.currentTimeMillis() + 5000;
        // Polled every 2 ms for up to 5 s rather than with Host.await, so RIGHT is released soon
        // after the state leaves 1.
        while (g.state == 1 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        assertEquals("complete", 4, g.state);
        Play.release(Host.RIGHT);
        Host.await("the results", () -> g.state == 5 && g.menuId == 5);
        assertEquals(MenuTest.words("\n" + GameScreen.levelName + "\n\n" + PageCache.getString(29) + " 80.00%"),
                MenuTest.words(String.join(" ", GameScreen.menuLabels)));
        assertEquals(PageCache.getString(1), GameScreen.levelName);

        Host.press(Host.FORWARD);
        // Two ticks after an early FORWARD the results screen must still be the current one.
        Play.ticks(2);
        assertSame("too early", g, Host.screen());
        Host.await("2000 ticks", () -> g.totalTicks - g.completeTime > 2000);
        Host.press(Host.FORWARD);
        Host.await("level 2", () -> Host.screen() != g && Host.screen().inLevel);
        assertEquals(1, GameScreen.levelNo);
        assertEquals(2, GameScreen.highestUnlocked);
        // Lowering the static and reloading shows that the 2 comes back from the save, not from
        // memory.
        GameScreen.highestUnlocked = 1;
        GameScreen.loadSave();
        assertEquals("saved", 2, GameScreen.highestUnlocked);
    }
}
