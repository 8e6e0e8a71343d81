/*
 * Checks game rules, each test in a fresh run of level 1, apart from the last, which uses level
 * index 3 for its spikes. Levels start through Play.level, and state changes happen only between
 * ticks with Play.onTick. The tests cover items resting on tile tops and a block that stops
 * walking unless jumped. They also cover wave and part counters that hold the arena shut, and a
 * spawner dropping a health pack where a turret dies. Then come shot damage with its kill score
 * and energy, an enemy with maxHp -1 that ignores hurt, and spikes that hurt without costing a
 * life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The rules the level jobs rest on, each in a fresh level 1. */
public class RulesTest {

    /**
     * Returns the first entity in the front list whose variant equals kind, or null; these tests
     * use 1 for coins, 2 for the energy cell and 3 for the health pack.
     */
    static Entity item(GameScreen g, int kind) {
        for (PageCache n = g.front.next; n != null; n = n.next) {
            if (((Entity) n.owner).variant == kind) {
                return (Entity) n.owner;
            }
        }
        return null;
    }

    @Test
    public void itemsLandOnTileTopsAndABlockStopsTheWalkUnlessJumped() throws Exception {
        GameScreen g = Play.level(0);
        Host.await("the energy cell on the platform", () -> item(g, 2).onGround);
        // The platform's top lies at 64 << 10, twice the ground's 32 << 10.
        assertEquals("the platform's top", 64 << 10, item(g, 2).worldY);
        for (PageCache n = g.front.next; n != null; n = n.next) {
            Entity coin = (Entity) n.owner;
            if (coin.variant == 1) {
                assertTrue(coin.onGround);
                assertEquals("the ground's top", 32 << 10, coin.worldY);
            }
        }

        MapActor p = g.player;
        Play.onTick(() -> {
            p.respawn((byte) 2); // the grace time after a death: no hits
            g.parts[1].state = 2; // the arena stays open
        });
        Play.teleport(450);
        Play.hold(Host.RIGHT);
        // The player stops with its right edge at x 496, so worldX is 496 << 10 minus its width;
        // with a width of 16 << 10 that would be 480 << 10.
        int edge = (496 << 10) - p.width;
        Host.await("the block", () -> p.blocked && p.worldX == edge);
        Play.ticks(3);
        assertEquals(edge, p.worldX);
        assertEquals(32 << 10, p.worldY);
        Play.hold(Host.UP);
        Host.await("the jump", () -> p.worldY > 48 << 10);
        Play.release(Host.UP);
        // The jump carries the player past 512, the far side of the block.
        Host.await("over the block", () -> p.onGround && p.worldX >= 512 << 10);
        Play.release(Host.RIGHT);
    }

    @Test
    public void wavesSpawnersAndPartsCountDown() throws Exception {
        GameScreen g = Play.level(0);
        // With state 2, the part opens the arena only after a second setPartState call, which the
        // test makes by hand once the waves are dead.
        Play.onTick(() -> g.parts[0].state = 2); // the part that opens the arena now needs two calls
        Play.arena();
        Host.await("the arena's bounds", () -> Entity.maxScrollX == 432 << 10);
        List<MapActor> first = Play.enemies();
        Play.kill(first.get(0));
        Play.ticks(3);
        // subList(1, 2) holds only the survivor, so no new enemy has joined it.
        assertEquals("no second wave while one is left", first.subList(1, 2), Play.enemies());
        Play.onTick(() -> g.player.respawn((byte) 2)); // no hits while they close in
        Play.teleport(300);
        Play.kill(first.get(1));
        Host.await("the second wave", () -> Play.enemies().size() == 2);
        List<MapActor> second = Play.enemies();
        int px = g.player.worldX;
        // The XOR of the two offsets is negative only when their signs differ, that is, with one
        // enemy on each side of the player.
        assertTrue("one from each side", (second.get(0).worldX - px ^ second.get(1).worldX - px) < 0);
        // Both must come within 80 units of where the player stood.
        Host.await("both to reach the player", () -> Math.abs(second.get(0).worldX - px) < 80 << 10
                && Math.abs(second.get(1).worldX - px) < 80 << 10);
        Play.kill(second.get(0));
        Play.kill(second.get(1));
        Play.ticks(3);
        // Killing the second wave makes only the first call, so maxScrollX stays at 432 << 10.
        assertEquals("the part waits for its second call", 432 << 10, Entity.maxScrollX);
        Play.onTick(() -> g.setPartState(0));
        Host.await("the arena to open", () -> Entity.maxScrollX == Entity.levelWidth);

        Play.teleport(580);
        Host.await("the turret", () -> Play.enemies().size() == 1);
        MapActor turret = Play.enemies().get(0);
        Play.onTick(() -> {
            // All in one tick: no health pack exists before, and the one the kill creates sits at
            // the turret's moved position, 700 << 10.
            assertEquals(null, item(g, 3));
            turret.worldX = 700 << 10;
            turret.hurt(turret.hp);
            Entity pack = item(g, 3);
            assertNotNull("the spawner's health pack", pack);
            assertEquals("where the turret died", 700 << 10, pack.worldX);
        });
    }

    @Test
    public void shotsHurtAndKillEnemiesAndKnockThePlayer() throws Exception {
        GameScreen g = Play.level(0);
        MapActor p = g.player;
        int hp = p.hp;
        Play.arena();
        Host.await("an enemy's hit", () -> p.mode == 3);
        // An enemy's hit takes shotDamage[4] from the player; shotDamage[0] is what the player's
        // shot takes from an enemy.
        assertEquals(hp - Entity.shotDamage[4], p.hp);
        Host.await("the knock into the air", () -> p.worldY > 40 << 10);
        Host.await("the landing", () -> p.mode == 0 && p.onGround && p.worldY == 32 << 10);

        Play.onTick(() -> p.respawn((byte) 2)); // the grace time after a death: no more hits
        Host.press(Host.RIGHT);
        Play.hold(Host.FIRE);
        MapActor[] hit = new MapActor[1];
        long[] before = new long[3];
        // The first enemy below its maxHp is the one hit; bonus, energy and kill count are
        // recorded at that moment to compare after the kill.
        Host.await("a hit", () -> {
            for (MapActor e : Play.enemies()) {
                if (e.hp < e.maxHp) {
                    hit[0] = e;
                    before[0] = Entity.bonus;
                    before[1] = g.energy;
                    before[2] = Entity.count(true);
                    return true;
                }
            }
            return false;
        });
        MapActor e = hit[0];
        assertEquals(e.maxHp - Entity.shotDamage[0], e.hp);
        assertTrue(e.paused);
        // A kill adds one to count(true), the enemy's scoreValue to bonus and 20 to energy, and
        // removes it from frontActors.
        Host.await("the kill", () -> !Play.enemies().contains(e) && Entity.count(true) > before[2]);
        Play.release(Host.FIRE);
        assertEquals(before[2] + 1, Entity.count(true));
        assertEquals(before[0] + e.scoreValue, Entity.bonus);
        assertEquals(before[1] + 20, g.energy);
        assertTrue(g.frontActors.findChild(e) == null);

        Host.await("an enemy", () -> !Play.enemies().isEmpty());
        Play.onTick(() -> {
            MapActor o = Play.enemies().get(0);
            // With maxHp -1, hurt leaves both hp and the kill count unchanged; Play.enemies keeps
            // listing such an actor whatever its hp.
            o.maxHp = -1;
            int left = o.hp;
            o.hurt(left);
            assertEquals("never hurt", left, o.hp);
            assertEquals(before[2] + 1, Entity.count(true));
        });
    }

    @Test
    public void aHazardsHitLetsThePlayerRunOff() throws Exception {
        GameScreen g = Play.level(3);
        MapActor p = g.player;
        // RIGHT is held before the teleport, so the player walks off the spikes at once.
        Play.hold(Host.RIGHT);
        Play.teleport(310); // onto the spikes at 320-352
        Host.await("off the spikes", () -> p.worldX > 352 << 10 && p.mode == 0 && p.onGround);
        Play.release(Host.RIGHT);
        assertEquals("no life lost", 2, p.lives);
        assertTrue("hit", p.hp < p.maxHp);
        // At most three hits of kindDamage[9]; with a maxHp of 100 and a damage of 10, hp would
        // have to stay at 70 or more.
        assertTrue("a few hits at most", p.hp >= p.maxHp - 3 * Entity.kindDamage[9]);
    }
}
