/*
 * Plays level 10 up to its boss, leaves the boss with 20 hp and beats it with one shot. Then it
 * follows the game through the last dialog, the results page and the ending story, and ends at the
 * high scores, where the final score must rank first. Between steps the test waits on game fields
 * with Host.await, and it changes game state only inside Play.onTick, right after a tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The boss of level 10, its health bar, the ending story and the high scores. */
public class BossTest {

    @Test
    public void beatenBossLeadsToTheEndingAndTheHighScores() throws Exception {
        GameScreen g = Play.level(9);
        MapActor p = g.player;
        // Set once, between two ticks; the large hp keeps the player alive through the way to the
        // boss.
        Play.onTick(() -> p.hp = 100000);
        Play.teleport(880);
        Host.await("the boss and its health bar", () -> g.boss != null && g.bossMaxHealth == 3000);
        MapActor boss = g.boss;
        assertTrue(boss.kind >= 7 && boss.role == 4);
        assertEquals(3000, g.bossHealth);

        // the boss holds still at the player's height, with little health left
        Play.onTick(() -> {
            // Run once after a tick: with nextSpawnTime at the largest long no further spawn falls
            // due, and the boss is put at height 32 << 10 with 20 hp.
            MapActor.spawnState = 0;
            MapActor.nextSpawnTime = Long.MAX_VALUE;
            boss.worldY = 32 << 10;
            boss.hp = 20;
        });
        Host.await("the health bar to follow", () -> g.bossHealth == 20);
        // The bonus from before the kill; the shot must add at least the boss's scoreValue to it.
        long bonus = Entity.bonus;
        Play.hold(Host.FIRE);
        Host.await("the boss beaten by a shot", () -> MapActor.gameOver);
        Play.release(Host.FIRE);
        assertTrue(Entity.bonus >= bonus + boss.scoreValue);
        Host.await("the boss to sink away", () -> boss.hp == -2);

        Host.await("the last dialog", () -> g.dialogOpen);
        // FIRE pages through the dialog while play (state 1) lasts, with at most 40 presses.
        for (int i = 0; i < 40 && g.state == 1; i++) {
            Host.press(Host.FIRE);
        }
        Host.await("the results", () -> g.state == 5 && g.menuId == 5);
        // FORWARD only acts on the results once totalTicks is more than 2000 past completeTime, as
        // LevelCompleteTest also checks.
        Host.await("2000 ticks", () -> g.totalTicks - g.completeTime > 2000);
        Host.press(Host.FORWARD);
        Host.await("the ending story", () -> Host.screen().mode == -3 && !Host.screen().inLevel);
        assertEquals(10, GameScreen.levelNo);
        assertEquals("text 40", 2, Host.screen().storyType);
        long score = Entity.score;
        assertTrue(score > 0);
        Host.press(Host.ZERO);
        Host.awaitMenu(6);
        assertEquals(score, GameScreen.bestScores[0]);
    }
}
