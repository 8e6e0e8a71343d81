/*
 * Drives level 1 with key presses: walking, jumping, shooting, picking up coins, clearing the
 * arena waves with a scripted player, and slow motion paid for with energy. It also covers the
 * pause menu and a level whose top map row begins with a solid tile. fightUntil is the scripted
 * player: every 100 ms it releases its keys and holds new ones based on the nearest enemy, until
 * its condition holds or 60 s pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Playing level 1 with the keys and the pause menu. */
public class PlayLevelTest {

    @Test
    public void walkJumpShootClearTheWavesAndSlowDown() throws Exception {
        GameScreen g = Play.prompt(0);
        // With no key pressed, the prompt (state 2) still holds after ten ticks.
        Play.ticks(10);
        assertEquals("the prompt waits for a key", 2, g.state);
        Host.press('7');
        Host.await("the player to land", () -> g.introPlayed);
        MapActor p = g.player;
        assertEquals(1, g.state);
        assertTrue(p.onGround);
        // Positions carry 10 fractional bits, so 32 << 10 is a height of 32 whole units.
        assertEquals(32 << 10, p.worldY);

        Host.press(Host.UP);
        // Above 48 << 10 counts as airborne; the landing brings worldY back to exactly 32 << 10.
        Host.await("the jump", () -> p.worldY > 48 << 10);
        Host.await("the landing", () -> p.onGround && p.worldY == 32 << 10);

        Host.press(Host.FIRE);
        Host.await("a shot", () -> g.shots.next != null);
        Entity shot = (Entity) g.shots.next.owner;
        int shotX = shot.worldX;
        Play.ticks(2);
        assertTrue("the shot flies right", shot.velX > 0 && shot.worldX > shotX);

        assertEquals(0, Entity.bonus);
        Play.hold(Host.RIGHT);
        Host.await("the coins behind", () -> p.worldX > 170 << 10);
        // Past x 170 the player has picked up three coins, each worth kindScores[1].
        assertEquals("three coins", 3 * Entity.kindScores[1], Entity.bonus);
        // viewCenterX equals scrollX plus the player's centre in whole units, within 1.
        Play.onTick(() -> assertEquals("the camera follows", g.viewCenterX,
                g.scrollX + (p.worldX + p.halfWidth >> 10), 1));

        Host.await("the first wave", () -> Play.enemies().size() == 2);
        // While the first wave fights, the bounds hold scrolling between 144 << 10 and 432 << 10;
        // four kills open maxScrollX to levelWidth and bring minScrollX back to 0.
        Host.await("the arena's bounds", () -> Entity.maxScrollX == 432 << 10);
        assertEquals(144 << 10, Entity.minScrollX);
        fightUntil(() -> Entity.count(true) == 4 && Entity.maxScrollX == Entity.levelWidth);
        assertEquals(0, Play.enemies().size());
        assertEquals(0, Entity.minScrollX);

        // Any prompt left over from a death is dismissed until the player stands in play.
        Host.await("the player in play", () -> {
            if (g.state == 2) {
                Host.press('7');
            }
            return g.state == 1 && p.mode == 0 && p.onGround;
        });
        Play.onTick(() -> g.energy = 100);
        for (int i = 0; i < 3 && !g.slowMotion; i++) {
            Host.press(Host.ZERO); // again if a late enemy shot has knocked the player up
        }
        assertTrue("slow motion", g.slowMotion);
        long[] from = new long[2];
        // Clocks are sampled after one tick and compared after the next; in slow motion realClock
        // must advance exactly three times as far as effectClock.
        Play.onTick(() -> {
            from[0] = g.realClock;
            from[1] = g.effectClock;
        });
        Play.onTick(() -> assertEquals("enemies at a third of the speed",
                g.realClock - from[0], 3 * (g.effectClock - from[1])));
        // Slow motion runs until it has used up the 100 energy.
        Host.await("the energy to run out", () -> !g.slowMotion);
        assertEquals(0, g.energy);
    }

    /** Each 100 ms: walk right, or face the nearest enemy and shoot; jump now and then. */
    static void fightUntil(Host.Condition done) throws Exception {
        // The fight fails if its condition does not hold within 60 s.
        long end = System.currentTimeMillis() + 60000;
        for (int step = 0; !done.holds(); step++) {
            assertTrue("the waves are cleared in time", System.currentTimeMillis() < end);
            MapActor p = Play.player();
            if (Play.game().state == 2) {
                Host.press('7');
            }
            MapActor near = null;
            for (MapActor e : Play.enemies()) {
                if (near == null || Math.abs(e.worldX - p.worldX) < Math.abs(near.worldX - p.worldX)) {
                    near = e;
                }
            }
            // Offsets in whole units; 999 without an enemy counts as far away, which sends the
            // player right.
            int dx = near == null ? 999 : near.worldX - p.worldX >> 10;
            int dy = near == null ? 999 : near.worldY - p.worldY >> 10;
            Play.release(Host.LEFT);
            Play.release(Host.RIGHT);
            Play.release(Host.FIRE);
            if (Math.abs(dx) > 130) {
                Play.hold(Host.RIGHT);
            } else {
                // Closer than 40 units the player steps away unless blocked; otherwise it turns
                // toward the enemy (facing 5 when the enemy is right, 2 when left). It fires only
                // when the height difference is under 16 units.
                if (Math.abs(dx) < 40 && !p.blocked) {
                    Play.hold(dx > 0 ? Host.LEFT : Host.RIGHT);
                } else if (p.facing != (dx > 0 ? 5 : 2)) {
                    Play.hold(dx > 0 ? Host.RIGHT : Host.LEFT);
                }
                if (Math.abs(dy) < 16) {
                    Play.hold(Host.FIRE);
                }
            }
            // UP is held on every fifteenth step, about every 1.5 s, and released otherwise.
            if (step % 15 == 0) {
                Play.hold(Host.UP);
            } else {
                Play.release(Host.UP);
            }
            Thread.sleep(100);
        }
        // Clears all held keys, so the test goes on with none pressed.
        GameCanvas.keyState = 0;
    }

    @Test
    public void pauseMenuStopsThePlayUntilContinue() throws Exception {
        GameScreen g = Play.level(0);
        Host.press(Host.BACK);
        Host.awaitMenu(8);
        // While pause menu 8 is open the state is 0, and realClock must not move over five ticks.
        assertEquals(0, g.state);
        assertEquals(PageCache.getString(27), GameScreen.menuItems[1]);
        long clock = g.realClock;
        Play.ticks(5);
        assertEquals("the game stands still", clock, g.realClock);
        Host.choose(0);
        Host.await("play again", () -> g.state == 1);
        assertFalse(g.menuOpen);
        Play.ticks(2);
        assertTrue(g.realClock > clock);
    }

    @Test
    public void aSolidTileInTheTopRowStillLoadsTheWholeLevel() throws Exception {
        Play.prompt(0);
        GameScreen.openPak("env1");
        // The raw bytes of level 1 are read from the env1 pack, which is closed right after.
        byte[] level = GameScreen.readResource("_" + GameScreen.levelFiles[0]);
        GameScreen.closePak();
        // after the header (5 bytes) and the size (4): the top row, one run of 60 empty cells;
        // a solid tile (2) now starts it
        byte[] map = new byte[level.length + 1];
        // The byte at index 9 is replaced by two, so the array grows by one and the rest of the
        // level shifts up one place.
        System.arraycopy(level, 0, map, 0, 9);
        map[9] = 2;
        map[10] = (byte) (0x80 | 59);
        System.arraycopy(level, 10, map, 11, level.length - 10);
        // The stream begins at offset 5, past the header.
        GameScreen g = new GameScreen(new DataInputStream(new ByteArrayInputStream(map, 5, map.length - 5)));
        assertEquals(2, g.tileMap[0][11]);
        // The built screen replaces the current one and is played from its prompt to the landing.
        GameCanvas.instance.currentScreen = g;
        Host.await("the prompt", () -> g.state == 2 && g.player != null);
        Host.press('7');
        Host.await("the player to land", () -> g.state == 1 && g.introPlayed);
    }
}
