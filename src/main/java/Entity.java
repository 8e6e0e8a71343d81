/*
 * Holds the level's shared tables and per-level state, and gives every thing in a level a box,
 * velocity and animation in 22.10 fixed point with 16-pixel tiles (a shift of 14 turns a position
 * into a tile index). Items and node objects join one of the game's layer lists through place(),
 * and shots join game.shots through spawnProjectile(). Each update() either advances a shot or
 * ages, moves and applies an item on contact with the player. remove() only queues the entity on
 * game.updaters, and destroy() unlinks it later. startLevel() must run before any entity is built
 * or moved, since place(), move() and isSolid() read game, tiles and solidTiles.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every thing in a level: actors (MapActor), items, objects on trigger nodes and shots.
 * Positions and sizes are 22.10 fixed point with y pointing up; worldY is the lower edge.
 */
public class Entity {
    /**
     * In 22.10 this is half a pixel per update added to the fall speed each update, and MAX_FALL
     * caps the fall at 12 pixels per update.
     */
    public static final int GRAVITY = 512;
    public static final int MAX_FALL = 12288;
    private static final Random rnd = new Random();
    /**
     * Reset by startLevel and resetGame and read through count().
     */
    private static int enemiesMet;
    private static int enemiesDefeated;

    public static GameScreen game;
    public static int levelWidth;
    public static int minScrollX;
    public static int maxScrollX;
    public static int effectIndex;
    public static int airControl = 1536;
    public static long score;
    public static long bonus;
    public static byte[] groundRows;
    public static byte[][] tiles;
    public static boolean[] solidTiles;
    public static Object[] hitCache;
    public static Object[] spawnCache;

    // 2.dat: items and node objects by kind, shots by type, effects, layers and poses
    public static byte[] kindFrames;
    public static byte[] kindWidths;
    public static byte[] kindHeights;
    public static int[] kindScores;
    public static short[][] kindSounds;
    public static byte[] kindSpeeds;
    public static byte[] kindJumps;
    public static short[] kindTimers;
    public static int[] kindPoints;
    public static int[] kindBonuses;
    public static short[] kindDelays;
    public static byte[] kindDamage;
    public static byte[] kindHealth;
    public static byte[][] kindDrops;
    public static byte[] kindGravity;
    public static long[] kindMasks;
    public static boolean[] kindSolid;
    public static byte[] kindLayers;
    public static byte[] kindOffsetsX;
    public static byte[] kindOffsetsY;
    public static byte[] shotFrames;
    public static byte[] shotSpeeds;
    public static byte[] shotRanges;
    public static byte[] shotDamage;
    public static byte[] shotWidths;
    public static byte[] shotHeights;
    public static int[][] shotPatterns;
    public static int[][] shotTimings;
    public static byte[] effectFrames;
    public static byte[] effectSpeeds;
    public static byte[] effectLifetimes;
    public static byte[] effectWidths;
    public static byte[] effectHeights;
    public static byte[] effectColors;
    public static int[] effectScores;
    public static int[] effectPoints;
    public static byte[] layerOffsets;
    public static byte[] skyMargins;
    public static byte[][][] poseFrames;

    // 1.dat: MapActor's tables
    public static byte[] enemySizes;
    public static byte[] enemyOffsets;
    public static byte[][][] enemyStats;
    public static int[][][] enemyAi;
    public static short[] moveDelays;
    public static byte[] flyFrames;
    public static byte[][][] ruleConditions;
    public static short[][][] ruleWeights;
    public static int[] playerStats;
    public static byte[] weaponIcons;
    public static byte[][] weaponFrames;
    public static byte[] weaponSpread;
    public static short[] weaponTimings;
    public static boolean[] weaponLoops;
    public static byte[] projectiles;
    public static byte[] flashLeft;
    public static byte[] flashRight;
    public static byte[] defaultFrameTable;
    public static byte[] altFrameTable;
    public static byte[] defaultHitTable;

    public PageCache ownerList;
    public PageCache source;
    public byte side;
    public byte facing = 5;
    public byte spawnSide;
    public byte animState;
    public byte collisionMode;
    public byte variant;
    public Sprites[] sprite;
    public Sprites[] sprites;
    public boolean isStatic;
    public boolean hidden;
    public boolean dying;
    public boolean onGround;
    public boolean paused;
    public boolean blocked;
    public boolean respawning;
    public long pauseLimit;
    public long frameDelay;
    public long pauseStart;
    public long lastMoveTime;
    public long now;
    public int maxHp;
    public int hp;
    public int scoreValue;
    public int worldX;
    public int worldY;
    public int width;
    public int height;
    public int halfWidth;
    public int velX;
    public int velY;
    public int bobOffset;
    public int frameIndex;
    public int left;
    public int right;
    public int top;
    public int bottom;
    public byte[] currentFrames;
    public byte[][] frameSets;
    public byte[] frameTable;
    public byte[] hitTable;
    // an item's or node object's argument (amount, weapon id)
    private short arg;
    // updates lived, for item lifetimes and shot ranges
    private int age;
    /**
     * When set, move() takes dy as is and tests no tiles.
     */
    private boolean noClip;

    public Entity() {
    }

    /**
     * An item of the level's item table, at (x, y) in pixels, moving vx, vy pixels per update.
     */
    public Entity(int x, int y, int vx, int vy, byte kind, byte arg) {
        this.arg = arg;
        place(kind, x << 10, y << 10);
        velX = vx << 10;
        velY = vy << 10;
    }

    /**
     * An object placed on a trigger node; it holds the node open until it is stopped.
     */
    public Entity(PageCache target, byte kind, short arg) {
        this.arg = arg;
        source = target;
        place(kind, target.x, target.y);
        onGround = true;
    }

    /**
     * kindLayers picks the list by index: 0 back, 1 front, 2 mid. The entity is marked static so
     * draw() cycles frameIndex on frameDelay instead of using pose frames, and its box edges are
     * cached at once so collision tests see it from the first update.
     */
    private void place(byte kind, int x, int y) {
        variant = kind;
        worldX = x;
        worldY = y;
        width = kindWidths[kind] << 10;
        height = kindHeights[kind] << 10;
        halfWidth = width >> 1;
        sprite = Sprites.gameSprites[kindFrames[kind]];
        isStatic = true;
        frameDelay = kindDelays[kind];
        PageCache[] lists = {game.back, game.front, game.mid};
        ownerList = lists[kindLayers[kind]];
        ownerList.addChild(this, null);
        updateCollisions(null);
    }

    /**
     * Casts this to MapActor, so it applies only to actors. For spawnSide, with a level 320 pixels
     * wide (327680) and x = 50 (51200), the actor is in the left half, so spawnSide is 2 and it
     * faces 5. Side 0 reads realClock and other sides read effectClock. Every actor whose role is
     * not 0 counts as an enemy met.
     */
    public void init(byte pose, int x, int y, int w, int h, boolean flag) {
        worldX = x << 10;
        worldY = y << 10;
        width = w << 10;
        height = h << 10;
        halfWidth = width >> 1;
        velX = 0;
        velY = 0;
        bobOffset = 0;
        frameIndex = 0;
        animState = 0;
        onGround = false;
        paused = false;
        blocked = false;
        respawning = false;
        noClip = flag;
        // actors start facing away from the level edge they appear at
        spawnSide = worldX < levelWidth / 2 ? (byte) 2 : (byte) 5;
        facing = spawnSide == 2 ? (byte) 5 : (byte) 2;
        now = side == 0 ? game.realClock : game.effectClock;
        if (((MapActor) this).role != 0) {
            enemiesMet++;
        }
        setPose(pose);
        updateCollisions(null);
    }

    public void setPose(byte p) {
        frameSets = poseFrames[p];
    }

    /**
     * The reads must follow the stream's layout exactly, since each table is read in turn with no
     * tags. Table counts come from a signed byte.
     */
    public static void loadAnimations(DataInputStream in) throws Exception {
        enemySizes = PageCache.readBytes(in);
        enemyOffsets = PageCache.readBytes(in);
        enemyStats = readByteTables(in);
        enemyAi = new int[in.readByte()][][];
        for (int i = 0; i < enemyAi.length; i++) {
            enemyAi[i] = GameScreen.readIntTable(in);
        }
        moveDelays = GameScreen.readShorts(in);
        flyFrames = PageCache.readBytes(in);
        ruleConditions = readByteTables(in);
        ruleWeights = new short[in.readByte()][][];
        for (int i = 0; i < ruleWeights.length; i++) {
            ruleWeights[i] = GameScreen.readShortTable(in);
        }
        playerStats = GameScreen.readInts(in);
        weaponIcons = PageCache.readBytes(in);
        weaponFrames = GameScreen.readByteTable(in);
        weaponSpread = PageCache.readBytes(in);
        weaponTimings = GameScreen.readShorts(in);
        weaponLoops = GameScreen.readBooleans(in);
        projectiles = PageCache.readBytes(in);
        flashLeft = PageCache.readBytes(in);
        flashRight = PageCache.readBytes(in);
        defaultFrameTable = PageCache.readBytes(in);
        altFrameTable = PageCache.readBytes(in);
        defaultHitTable = PageCache.readBytes(in);
    }

    // a count byte, then that many byte tables
    private static byte[][][] readByteTables(DataInputStream in) throws Exception {
        byte[][][] tables = new byte[in.readByte()][][];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = GameScreen.readByteTable(in);
        }
        return tables;
    }

    /**
     * Must run before entities of the level are created or moved, since the statics it sets feed
     * place(), move() and the tile tests.
     */
    public static void startLevel(GameScreen g) {
        game = g;
        tiles = g.tileMap;
        solidTiles = g.solid;
        levelWidth = g.mapWidth << 10;
        minScrollX = 0;
        maxScrollX = levelWidth;
        // MapActor's wall markers: the lowest solid tile id is the wall itself, the highest one
        // stands in front of a wall
        MapActor.groundTile = -1;
        for (int t = 0; t < solidTiles.length; t++) {
            if (solidTiles[t]) {
                if (MapActor.groundTile < 0) {
                    MapActor.groundTile = MapActor.floorTile = t;
                }
                MapActor.climbTile = MapActor.ceilTile = t;
            }
        }
        enemiesMet = 0;
        enemiesDefeated = 0;
    }

    public static void resetGame() {
        score = 0L;
        bonus = 0L;
        enemiesMet = 0;
        enemiesDefeated = 0;
    }

    /**
     * Banks the level's bonus. Leaving game over has added it to the score already.
     */
    public static void tallyScore(GameScreen g) {
        if (g.state != 3) {
            score += bonus;
        }
        // Cleared in both cases, so a second call adds nothing.
        bonus = 0L;
    }

    /**
     * The enemies defeated (true) or met (false) in this level.
     */
    public static long count(boolean defeated) {
        return defeated ? enemiesDefeated : enemiesMet;
    }

    /**
     * Order matters: shots branch off first, a node object still held by its node does nothing,
     * then the lifetime check, movement and contact with the player follow.
     */
    public void update() {
        now = game.realClock;
        age++;
        if (ownerList == game.shots) {
            updateShot();
            return;
        }
        if (source != null && source.sprite == this) {
            return;
        }
        int kind = variant;
        // The timer is compared with age × 60. A timer of 600 survives ten updates, because 600 is
        // not above 600, and is removed on the eleventh.
        if (kindTimers[kind] > 0 && age * 60 > kindTimers[kind]) {
            remove();
            return;
        }
        if (kindGravity[kind] != 0) {
            // Once on the ground the item keeps no sideways motion, and velY is rewritten by
            // move() through gravity.
            move(onGround ? 0 : velX, velY);
        }
        MapActor player = game.player;
        long mask = kindMasks[kind];
        // Effects apply only while the player is in mode 0 and overlaps the item's box.
        if (player == null || player.mode != 0 || !collidesWith(player)) {
            return;
        }
        // Bit 8 hurts even when bit 1 is clear. Bit 1 is a pickup, which scores, adds energy and
        // health capped at maxHp, and may apply bits 2, 4 and 16 before the item goes.
        if ((mask & 8) != 0) {
            player.hurt(kindDamage[kind]);
        }
        if ((mask & 1) == 0) {
            return;
        }
        bonus += kindScores[kind];
        game.energy += kindPoints[kind];
        player.hp = Math.min(player.maxHp, player.hp + kindBonuses[kind]);
        if ((mask & 2) != 0) {
            player.setAnim((byte) arg, kindHealth[kind]);
        }
        if ((mask & 4) != 0) {
            player.lives += arg;
            GameScreen.startLives += arg;
        }
        if ((mask & 16) != 0) {
            player.respawn((byte) 1);
        }
        remove();
    }

    /**
     * A shot moves velX each update and follows its vertical pattern, cycled by age. It is removed
     * when it exceeds its range, enters a solid tile at its centre or hits the first live actor of
     * the opposite list. With a range of 20 it lives 20 updates and goes on the 21st.
     */
    private void updateShot() {
        int type = variant;
        if (age > shotRanges[type]) {
            remove();
            return;
        }
        int[] pattern = shotPatterns[type];
        worldX += velX;
        worldY += pattern == null ? 0 : pattern[age % pattern.length];
        // The bounds are refreshed before the actor tests, because collidesWith reads this shot's
        // cached edges.
        updateCollisions(null);
        if (isSolid(worldX + halfWidth >> 14, worldY + (height >> 1) >> 14)) {
            remove();
            return;
        }
        // Side 0 shots test frontActors and other sides test actors. Only the first overlapping
        // actor with hp above 0 is hurt.
        PageCache list = side == 0 ? game.frontActors : game.actors;
        for (PageCache node = list.next; node != null; node = node.next) {
            MapActor target = (MapActor) node.owner;
            if (target.hp > 0 && target.collidesWith(this)) {
                target.hurt(shotDamage[type]);
                remove();
                return;
            }
        }
    }

    /**
     * Takes hp from an actor. An enemy at 0 is scored, counts down its node and spawner and goes;
     * the boss ends the fight; the player falls (mode 1), or is knocked up (mode 3).
     */
    void hurt(int damage) {
        MapActor actor = (MapActor) this;
        // Nothing happens to an actor already at 0 or below, to one with maxHp -1, or to the
        // player unless it is in mode 0 with behavior 0.
        if (hp <= 0 || maxHp == -1 || actor.role == 0 && (actor.mode != 0 || actor.behavior != 0)) {
            return;
        }
        hp -= damage;
        paused = true;
        pauseStart = now;
        if (actor.role == 0) {
            // thrown up, keeping its run, so it still faces the way it did and can run off a hazard
            actor.mode = 3;
            if (hp <= 0) {
                hp = 0;
                actor.mode = 1;
                velX = 0;
            }
            // 4096 is 4 pixels per update upward, and move() then takes gravity from it.
            velY = 4096;
            return;
        }
        if (hp > 0) {
            return;
        }
        bonus += scoreValue;
        game.energy += 20;
        enemiesDefeated++;
        // Role 4 ends the fight through gameOver and is not removed here.
        if (actor.role == 4) {
            MapActor.gameOver = true;
        } else {
            remove();
        }
        // Each node counts down once per defeat, then re-runs. The home node also takes the place
        // of the defeat as its base.
        if (actor.node != null) {
            actor.node.state--;
            actor.node.activate();
        }
        if (actor.homeNode != null) {
            actor.homeNode.baseX = worldX;
            actor.homeNode.baseY = worldY;
            actor.homeNode.state--;
            actor.homeNode.activate();
        }
    }

    /**
     * dir 1 means left. The shot then starts its own width to the left of x, so x = 100 with width
     * 8 gives 92 pixels. Its vertical centre sits on y. With no owner the shot takes side 1, and
     * its frame delay is the first entry of its timing row, or 0.
     */
    public static void spawnProjectile(Entity owner, GameScreen g, byte type, int x, int y, int dir) {
        Entity shot = new Entity();
        shot.variant = type;
        shot.side = owner == null ? 1 : owner.side;
        shot.width = shotWidths[type] << 10;
        shot.height = shotHeights[type] << 10;
        shot.halfWidth = shot.width >> 1;
        shot.worldX = (dir == 1 ? x - shotWidths[type] : x) << 10;
        shot.worldY = (y << 10) - (shot.height >> 1);
        shot.velX = (dir == 1 ? -shotSpeeds[type] : shotSpeeds[type]) << 10;
        shot.facing = dir == 1 ? (byte) 2 : (byte) 5;
        shot.sprite = Sprites.gameSprites[shotFrames[type]];
        shot.isStatic = true;
        shot.frameDelay = shotTimings[type] == null ? 0 : shotTimings[type][0];
        shot.ownerList = g.shots;
        g.shots.addChild(shot, null);
        shot.updateCollisions(null);
    }

    /**
     * Gravity applies only while airborne, and the result is stored as velY for the next call.
     * Horizontal motion is clamped to the level, or to the camera for side 0, then stopped at the
     * first solid column on the leading edge. Vertical motion either bumps the head on a row above
     * or snaps onto the row below.
     */
    public void move(int dx, int dy) {
        if (respawning && ((MapActor) this).behavior == 0) {
            respawning = false;
            isStatic = false;
        }
        if (!onGround) {
            dy -= GRAVITY;
            if (dy < -MAX_FALL) {
                dy = -MAX_FALL;
            }
            velY = dy;
        }
        blocked = false;
        if (dx != 0) {
            facing = dx < 0 ? (byte) 2 : (byte) 5;
            int x = worldX + dx;
            // the player's side stays within the camera's bounds, which close an arena
            int min = side == 0 ? minScrollX : 0;
            int max = side == 0 ? maxScrollX : levelWidth;
            if (x < min || x + width > max) {
                x = x < min ? min : max - width;
                blocked = true;
            }
            int col = (dx < 0 ? x : x + width - 1) >> 14;
            if (!noClip && solidBetween(col, col, worldY, worldY + height - 1)) {
                // Snaps flush against the tile. Moving right into column 5 leaves x = 5 × 16384 −
                // width.
                x = dx < 0 ? col + 1 << 14 : (col << 14) - width;
                blocked = true;
            }
            worldX = x;
        }
        if (noClip) {
            worldY += dy;
        } else if (dy > 0) {
            int y = worldY + dy;
            int row = y + height - 1 >> 14;
            if (solidBetween(worldX >> 14, worldX + width - 1 >> 14, row << 14, row << 14)) {
                y = (row << 14) - height;
                velY = 0;
            }
            worldY = y;
            onGround = false;
        } else {
            // falling, or standing: a step of one unit down finds out if the ground is still there
            int y = worldY + (dy == 0 ? -1 : dy);
            int row = y >> 14;
            onGround = solidBetween(worldX >> 14, worldX + width - 1 >> 14, y, y);
            if (onGround) {
                y = row + 1 << 14;
                velY = 0;
            }
            worldY = y;
        }
        // Walk frames advance only for animated actors on the ground in state 0, paced by
        // frameDelay, and reset to 0 when standing.
        if (!isStatic && animState == 0 && onGround) {
            if (dx == 0) {
                frameIndex = 0;
            } else if (now - lastMoveTime > frameDelay) {
                lastMoveTime = now;
                frameIndex++;
            }
        }
        updateCollisions(null);
    }

    // true when a solid tile lies in columns c0..c1 at any row from y0 to y1 (22.10)
    private static boolean solidBetween(int c0, int c1, int y0, int y1) {
        for (int col = c0; col <= c1; col++) {
            for (int row = y0 >> 14; row <= y1 >> 14; row++) {
                if (y0 < 0 || isSolid(col, row)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Out-of-range cells and tile -1 are empty.
     */
    private static boolean isSolid(int col, int row) {
        if (col < 0 || row < 0 || col >= tiles.length || row >= tiles[col].length) {
            return false;
        }
        byte tile = tiles[col][row];
        return tile != -1 && solidTiles[tile];
    }

    /**
     * Caches the box that collidesWith reads from the other entity. It must be called after each
     * change of position, or others test stale edges.
     */
    public void updateCollisions(Entity other) {
        left = worldX;
        right = worldX + width;
        top = worldY;
        bottom = worldY + height;
    }

    /**
     * Tests this entity's live position against the other's cached edges. The inequalities are
     * strict, so boxes that only touch do not collide.
     */
    public boolean collidesWith(Entity other) {
        return other.left < worldX + width && other.right > worldX && other.top < worldY + height
                && other.bottom > worldY;
    }

    /**
     * Removal is deferred. The lookup keeps repeated calls from queuing the entity twice.
     */
    public void remove() {
        if (game.updaters.findChild(this) == null) {
            game.updaters.addChild(this, null);
        }
    }

    public void destroy() {
        if (ownerList != null) {
            ownerList.removeChild(ownerList.findChild(this));
        }
        // -2 makes every hp > 0 test fail, so shots and contact checks skip it from now on.
        hp = -2;
        // A node object frees its node and resets it to state 0, so the node can run again.
        if (source != null && source.sprite == this) {
            source.sprite = null;
            source.state = 0;
            source.activate();
        }
    }

    public void stop() {
        remove();
    }

    /**
     * World y points up and screen y down: with viewHeight 160, oy 0 and worldY 10 pixels, sy is
     * 150. The frame is drawn above sy, so its bottom rests on the box's lower edge, centred
     * across the box width.
     */
    public void draw(Graphics g, int ox, int oy) {
        if (hidden || sprite == null) {
            return;
        }
        int sx = ox + (worldX >> 10);
        int sy = game.viewHeight + oy - (worldY >> 10);
        int frame;
        if (isStatic) {
            if (frameDelay > 0 && now - lastMoveTime > frameDelay) {
                lastMoveTime = now;
                frameIndex++;
            }
            frame = currentFrames == null ? frameIndex : currentFrames[frameIndex % currentFrames.length];
        } else {
            // slots 0-11 are six animation states, each facing left then right
            byte[] frames = frameSets[(animState * 2 + (facing == 2 ? 0 : 1)) % 12];
            // A negative frameIndex is read as frame 0.
            frame = frames[Math.max(0, frameIndex) % frames.length];
        }
        Sprites body = sprite[frame % sprite.length];
        body.draw(g, sx + ((width >> 10) - body.width >> 1), sy - body.height + bobOffset);
        paint(g, sx, sy);
    }

    public void paint(Graphics g, int x, int y) {
    }

    /**
     * Masking the sign bit keeps the result from 0 to n − 1. n must be above 0.
     */
    public static int random(int n) {
        return (rnd.nextInt() & 0x7fffffff) % n;
    }

    public static int randomSigned(int n) {
        // n = 3 draws from 0..4 and shifts the result to −2..2. n = 1 always gives 0.
        return random(2 * n - 1) - (n - 1);
    }

    public static int randomInt() {
        return rnd.nextInt();
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static int distance(int dx, int dy) {
        // The squares are taken in long, since 22.10 distances overflow int early: 100 pixels is
        // 102400, whose square is about 1.05e10. 3 and 4 give 5.
        long sq = (long) dx * dx + (long) dy * dy;
        return (int) Math.sqrt(sq);
    }

    public static int distanceBetween(Entity a, Entity b) {
        return distance(b.worldX - a.worldX, b.worldY - a.worldY);
    }
}
