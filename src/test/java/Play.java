import java.util.ArrayList;
import java.util.List;

/** Shared steps of the level tests: start a level, hold keys, act between two ticks. */
public class Play {

    static GameScreen game() {
        return Host.screen();
    }

    static MapActor player() {
        return Host.screen().player;
    }

    /** Starts level n afresh: from the menu, or quitting a running level through the pause menu. */
    static GameScreen prompt(int n) throws Exception {
        if (GameCanvas.instance != null && game().inLevel) {
            GameCanvas.keyState = 0;
            if (game().state == 2) {
                Host.press('7');
            }
            Host.press(Host.BACK);
            Host.awaitMenu(8);
            Host.choose(1);
            Host.awaitMenu(0);
        }
        Host.mainMenu();
        GameScreen.highestUnlocked = (byte) (n + 1);
        Host.choose(0);
        if (n > 0) {
            Host.awaitMenu(1);
            Host.press(Host.UP);
            Host.await("row " + n, () -> GameScreen.scrollPos == n);
            Host.press(Host.FIRE);
        }
        Host.await("the prompt of level " + n,
                () -> game().inLevel && GameScreen.levelNo == n && game().state == 2 && player() != null);
        return game();
    }

    /** Starts level n, leaves its prompt with a key and waits for the player to land. */
    static GameScreen level(int n) throws Exception {
        prompt(n);
        Host.press('7');
        Host.await("the player to land", () -> game().state == 1 && game().introPlayed);
        return game();
    }

    /** Runs r right after a tick, while the game loop sleeps, so that no list changes under it. */
    static void onTick(Runnable r) throws InterruptedException {
        long t = GameCanvas.gameTime;
        while (GameCanvas.gameTime == t) {
            Thread.sleep(1);
        }
        r.run();
    }

    static void ticks(int n) throws Exception {
        long end = GameCanvas.gameTime + 60L * n;
        Host.await(n + " ticks", () -> GameCanvas.gameTime >= end);
    }

    static void hold(int key) {
        GameCanvas.instance.keyPressed(key);
    }

    static void release(int key) {
        GameCanvas.instance.keyReleased(key);
    }

    /** Moves the player, and the camera with it, so that enemies spawn at the edges of the view. */
    static void teleport(int px) throws InterruptedException {
        onTick(() -> {
            player().worldX = px << 10;
            game().updateCamera();
        });
    }

    /** Walks level 1's player into the arena; the first wave (two enemies) comes from the right. */
    static void arena() throws Exception {
        teleport(230);
        hold(Host.RIGHT);
        Host.await("the first wave", () -> enemies().size() == 2);
        release(Host.RIGHT);
    }

    static List<MapActor> enemies() {
        List<MapActor> list = new ArrayList<MapActor>();
        for (PageCache n = game().frontActors.next; n != null; n = n.next) {
            MapActor a = (MapActor) n.owner;
            if (a.hp > 0 || a.maxHp == -1) {
                list.add(a);
            }
        }
        return list;
    }

    /** Kills an enemy through the game's own hurt, between two ticks. */
    static void kill(MapActor enemy) throws InterruptedException {
        onTick(() -> enemy.hurt(enemy.hp));
    }
}
