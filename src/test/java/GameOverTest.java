import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Death, a life less, game over and the score in the high scores. */
public class GameOverTest {

    /** Leaves the player with 1 hp in the arena, where the first wave shoots it down. */
    static void shotDown(MapActor p) throws Exception {
        Play.onTick(() -> p.hp = 1);
        Host.await("the death fall", () -> p.mode == 1);
        assertEquals(0, p.hp);
        Host.await("the rest on the ground", () -> p.mode == 2);
        assertTrue(p.onGround);
    }

    @Test
    public void deathCostsALifeAndGameOverRecordsTheScore() throws Exception {
        GameScreen g = Play.level(0);
        MapActor p = g.player;
        assertEquals(2, p.lives);
        assertEquals(2, GameScreen.startLives);
        Play.arena();

        shotDown(p);
        Host.await("the prompt again", () -> g.state == 2);
        assertEquals(1, p.lives);
        assertEquals(1, GameScreen.startLives);
        assertEquals(0, p.mode);
        assertEquals(p.maxHp, p.hp);
        assertNotEquals("a grace time after coming back", 0, p.behavior);

        Host.press('7');
        Host.await("play", () -> g.state == 1);
        Play.onTick(() -> {
            p.behavior = 0; // the grace time cut short
            p.lives = 0;
        });
        shotDown(p);
        Host.await("game over", () -> g.state == 3);
        Play.ticks(20);
        assertEquals("game over waits for a key", 3, g.state);

        Play.onTick(() -> {
            Entity.score = 5000; // banked in earlier levels
            Entity.bonus = 250; // this level's, added once
        });
        Host.press('7');
        Host.awaitMenu(6);
        assertTrue(Host.screen() != g && !Host.screen().inLevel);
        assertEquals(5250, GameScreen.bestScores[0]);
        assertEquals("-01-   00005250", GameScreen.menuLabels[0]);
    }
}
