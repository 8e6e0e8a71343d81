/*
 * Generates the binary resources a game loads: lang.dat, three logo PNGs, t0.mid and four pak
 * archives. The fixed tables at the top are serialized into 1.dat and 2.dat by dat1 and dat2.
 * level() builds ten levels through the Lv builder, and images() draws a placeholder PNG for every
 * frame of each layer row; main then bundles them with pak(). All binary output goes through W, a
 * big-endian writer whose count-prefixed lists and tables reject out-of-range values through
 * check(), which stops the run with an IllegalStateException. In Lv, a positioning call sets the
 * current node and one node method then writes it, so the two must be called in that order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resources into the directory given as the first argument:
 * lang.dat from the text file given as the second argument, the splash logos, t0.mid and the
 * paks with 1.dat, 2.dat, the levels and placeholder images. The output depends only on this
 * file and the text file, so every run writes the same bytes.
 */
public class MakeData {

    // ===== Game tables. Everything the Entity/MapActor code reads from 1.dat and 2.dat is here.

    /** Item kinds (2.dat kind* lists), one row per kind 0-15. Masks: 1 pick up, 2 weapon (arg =
     *  animation id), 4 adds arg lives, 8 hurts on touch, 16 shield. Layers: 0 back, 1 front, 2 mid. */
    static final int[][] KINDS = {
        // frame w   h  score spd jmp timer energy hp delay dmg charges grav mask solid layer offX offY
        {17, 10, 10,    0, 0, 0,    0,  0,  0, 200,  0,  0, 1,  0, 1, 1, 0, 0}, //  0 unused
        {18, 10, 10,  100, 0, 0,    0,  0,  0, 150,  0,  0, 1,  1, 1, 1, 0, 0}, //  1 coin
        {20,  8, 10,   50, 0, 0,    0, 60,  0, 200,  0,  0, 1,  1, 1, 1, 0, 0}, //  2 energy cell
        {17, 10, 10,   50, 0, 0,    0,  0, 40, 200,  0,  0, 1,  1, 1, 1, 0, 0}, //  3 health pack
        { 3, 10, 10,  500, 0, 0,    0,  0,  0, 200,  0,  0, 1,  1, 1, 1, 0, 0}, //  4 gem
        { 4, 12, 10,  100, 0, 0,    0,  0,  0, 200,  0, 30, 1,  3, 1, 1, 0, 0}, //  5 weapon crate
        { 6, 10, 10,  200, 0, 0,    0,  0,  0, 150,  0,  0, 1,  5, 1, 1, 0, 0}, //  6 extra life
        { 7, 10, 10,  100, 0, 0,    0,  0,  0, 150,  0,  0, 1, 17, 1, 1, 0, 0}, //  7 shield
        { 8, 14, 14,    0, 0, 0,    0,  0,  0, 300,  0,  0, 0,  0, 0, 2, 0, 0}, //  8 crate (node object)
        { 2, 16,  8,    0, 0, 0,    0,  0,  0, 250, 10,  0, 1,  8, 1, 0, 0, 0}, //  9 spikes
        {18,  8,  8,   50, 0, 0, 8000, 20,  0, 150,  0,  0, 1,  1, 1, 1, 0, 0}, // 10 chip (expires)
        { 3, 10, 10,  250, 0, 0,    0,  0,  0, 200,  0,  0, 1,  1, 1, 1, 0, 0}, // 11 small gem
        {11,  4,  6,    0, 0, 0,    0,  0,  0, 100,  0,  0, 0,  0, 0, 1, 0, 0}, // 12 rain (spawnItems)
        { 8, 14, 14,    0, 0, 0,    0,  0,  0, 300,  0,  0, 0,  0, 0, 2, 0, 0}, // 13 barrel (node object)
        {17, 10, 10,    0, 0, 0,    0,  0,  0, 200,  0,  0, 1,  0, 1, 1, 0, 0}, // 14 unused
        { 4, 12, 12, 1000, 0, 0,    0,  0,  0, 200,  0,  0, 1,  1, 1, 1, 0, 0}, // 15 trophy
    };

    /** Shot types 0-7: 'a' row, px per update, updates alive, damage, width, height. */
    static final int[][] SHOTS = {
        {10, 6, 40, 25, 6, 4}, // 0 player bullet
        {11, 9, 30, 20, 6, 4}, // 1 player fast bullet
        {12, 5, 40, 30, 6, 4}, // 2 player wave shot
        {12, 4, 12, 40, 8, 6}, // 3 flame
        {10, 4, 45,  8, 6, 4}, // 4 enemy bullet
        {11, 4, 50,  8, 6, 4}, // 5 turret bullet
        {12, 3, 70, 10, 6, 4}, // 6 boss shot
        {11, 4, 80,  5, 4, 6}, // 7 rain drop
    };
    /** Vertical velocity per update (22.10) cycled by age; an empty list (null) flies straight. */
    static final int[][] SHOT_PATTERNS = {
        {}, {}, {1024, 1024, 1024, 1024, -1024, -1024, -1024, -1024}, {}, {}, {}, {-1024}, {-4096},
    };
    /** Frame delay in ms per shot type. */
    static final int[][] SHOT_TIMINGS = {{80}, {80}, {80}, {60}, {100}, {100}, {100}, {100}};

    /** Effects (row a19 frames). */
    static final int[] EFFECT_FRAMES = {0, 1, 2, 3, 4, 5};
    /**
     * Parallel to EFFECT_FRAMES: entry i of every EFFECT_ array describes effect i, so all eight
     * arrays need the same length. dat2 writes scores and points as ints and the other six as
     * signed byte lists, each with its own count.
     */
    static final int[] EFFECT_SPEEDS = {2, 2, 2, 2, 2, 2};
    static final int[] EFFECT_LIFETIMES = {5, 5, 5, 5, 5, 5};
    static final int[] EFFECT_WIDTHS = {10, 10, 10, 10, 10, 10};
    static final int[] EFFECT_HEIGHTS = {10, 10, 10, 10, 10, 10};
    static final int[] EFFECT_COLORS = {1, 2, 3, 4, 5, 6};
    static final int[] EFFECT_SCORES = {10, 10, 10, 10, 10, 10};
    static final int[] EFFECT_POINTS = {5, 5, 5, 5, 5, 5};

    /** Per environment (index 0 or 3): y offset of the front layer, height kept for the back
     *  layer band at the bottom, and the decorative tile that counts as surface. */
    static final int[] LAYER_OFFSETS = {-16, 0, 0, -16};
    /**
     * Parallel to LAYER_OFFSETS. Lv only ever writes environment 0 or 3 into a level header, so
     * only those two indices are reached by the levels built here.
     */
    static final int[] SKY_MARGINS = {40, 0, 0, 40};
    /**
     * Tile 1 is the ',' character of both tile strings, and it is the one non-solid id that
     * image() draws as a 4 px strip along the bottom.
     */
    static final int[] SURFACE_TILES = {1, 0, 0, 1};

    /** Tiles: map character (position = tile id; the last id is the variant of tile 0). */
    static final String ENV0_CHARS = "_,#=BCbfslSPwrtcx";
    /**
     * Extends ENV0_CHARS with y, z and k, so ids 0-16 mean the same character in both
     * environments. Lv looks characters up with indexOf, so a character listed twice would always
     * map to its first id. Ids past the string's end (17 for env 0, 20 here) have no character and
     * never come from a map string.
     */
    static final String ENV3_CHARS = "_,#=BCbfslSPwrtcxyzk";
    /**
     * dat2 turns each solid list into an 18- or 21-slot boolean table, one slot per tile image,
     * and image() draws these ids as full bordered boxes. An id at or beyond the slot count would
     * make set() throw.
     */
    static final int[] ENV0_SOLID = {0, 2, 3, 4, 5, 10, 11, 17};
    static final int[] ENV3_SOLID = {0, 2, 3, 4, 5, 10, 11, 20};
    /**
     * Shared by both environments: only tile 0 is true in the 18- and 21-slot decorated tables.
     */
    static final int[] DECORATED = {0};
    /** Block types for MapActor flag 32 (flagged tiles only; none flagged). */
    static final int[] ENV0_FLAGGED = {};
    static final int[] ENV3_FLAGGED = {};

    /** Dialog speakers: '$0' shows speakerFrames[difficulty], which must name the hero portrait
     *  m03 + difficulty (speaker n > 0 draws menu row 3 + n - 1; speaker 0 draws m06). */
    static final int[] SPEAKER_FRAMES = {1, 2, 3};
    static final int[] SPEAKER_ALT = {0, 1, 2};

    /** MapActor enemy kinds 0-6: size w,h (MapActor uses w - 3) and muzzle offset x,y. */
    static final int[] ENEMY_SIZES = {23, 16, 23, 16, 23, 16, 23, 16, 23, 16, 23, 16, 23, 16};
    /**
     * Seven kinds times an x,y pair, interleaved like ENEMY_SIZES: kind k's offset sits at indices
     * 2k and 2k + 1. For example, kind 3 uses entries 6 and 7, which are 0 and 8.
     */
    static final int[] ENEMY_OFFSETS = {0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8};
    /** [kind][mode] = {animation id, run px/update, jump px/update, flag, rule set}. */
    static final int[][][] ENEMY_STATS = {
        {{4, 1, 4, 0, 0}, {4, 1, 4, 0, 0}, {4, 2, 3, 0, 0}}, // 0 flyer (i02); jump * 20 = ms per frame step
        {{4, 1, 4, 0, 0}, {4, 1, 4, 0, 0}, {4, 2, 3, 0, 0}}, // 1 flyer (o02)
        {{4, 1, 6, 0, 0}, {4, 1, 6, 0, 1}, {4, 2, 7, 0, 0}}, // 2 walker (m08)
        {{5, 1, 6, 0, 1}, {5, 1, 6, 0, 1}, {5, 2, 7, 0, 1}}, // 3 walker (m07)
        {{4, 1, 6, 0, 0}, {4, 1, 6, 0, 1}, {4, 2, 7, 0, 0}}, // 4 unused
        {{5, 0, 0, 0, 0}, {5, 0, 0, 0, 0}, {5, 0, 0, 0, 0}}, // 5 turret (o03)
        {{4, 0, 0, 0, 0}, {4, 0, 0, 0, 0}, {4, 0, 0, 0, 0}}, // 6 chaser (m09)
    };
    /** [kind][mode] = {detect px, attack px, chase ms, rest ms, hp}. */
    static final int[][][] ENEMY_AI = {
        {{160, 60, 1500, 800, 30}, {170, 70, 1500, 700, 40}, {180, 80, 1800, 600, 50}},
        {{160, 60, 1500, 800, 30}, {170, 70, 1500, 700, 40}, {180, 80, 1800, 600, 50}},
        {{140, 90, 2000, 700, 40}, {150, 100, 2000, 600, 50}, {160, 110, 2200, 500, 60}},
        {{140, 90, 2000, 700, 40}, {150, 100, 2000, 600, 50}, {160, 110, 2200, 500, 60}},
        {{140, 90, 2000, 700, 40}, {150, 100, 2000, 600, 50}, {160, 110, 2200, 500, 60}},
        {{150, 150, 1500, 1200, 50}, {160, 160, 1500, 1000, 60}, {170, 170, 1500, 900, 70}},
        {{160, 40, 2000, 800, 30}, {170, 45, 2000, 700, 40}, {180, 50, 2200, 600, 50}},
    };
    /** Turret state change delay per mode (ms). */
    static final int[] MOVE_DELAYS = {600, 500, 400};
    /** Flyer frame steps into the 10-entry pose 6 list ([2] <= [3], [8] <= [9]). */
    static final int[] FLY_FRAMES = {0, 9, 1, 3, 2, 7, 4, 5, 6, 8};
    /** Rule sets: conditions (MapActor flags 1-34, negative = clear) and weights
     *  {left, right, stay, jump, cancel attack}. 13 target, 20/21 target left/right, 25/26 in
     *  attack range / half range, 4 blocked, 30/31 beyond the right/left view edge. */
    static final int[][][] RULE_CONDITIONS = {
        {{13, 20, -25}, {13, 21, -25}, {13, 25}, {4}, {-13}, {30}, {31}},
        {{13, 20, -25}, {13, 21, -25}, {13, 26, 20}, {13, 26, 21}, {13, 25}, {4}, {-13}, {30}, {31}},
    };
    /**
     * Row r holds the weights for condition row r of the same rule set in RULE_CONDITIONS, so both
     * rule sets must keep matching row counts (7 and 9). dat1 writes weights as short tables and
     * conditions as byte tables.
     */
    static final int[][][] RULE_WEIGHTS = {
        {{10, 0, 0, 0, 0}, {0, 10, 0, 0, 0}, {0, 0, 5, 0, 0}, {0, 0, 0, 1, 0}, {0, 0, 1, 0, 0},
         {20, 0, 0, 0, 0}, {0, 20, 0, 0, 0}},
        {{10, 0, 0, 0, 0}, {0, 10, 0, 0, 0}, {0, 12, 0, 0, 0}, {12, 0, 0, 0, 0}, {0, 0, 5, 0, 0},
         {0, 0, 0, 1, 0}, {0, 0, 1, 0, 0}, {20, 0, 0, 0, 0}, {0, 20, 0, 0, 0}},
    };
    /** Per difficulty: {hp, run speed 22.10, jump speed 22.10, spare}. */
    static final int[] PLAYER_STATS = {120, 2048, 7168, 0, 100, 2048, 7168, 0, 80, 2304, 7680, 0};

    /**
     * A shared row in the 16-column ANIMS layout. The same array object is referenced eleven times
     * (animations 8-17 and 19), and dat1 only reads from it.
     */
    static final int[] FX = {4, 2, 0, 0, 0, 100, 300, 100, 200, 1, 0, 6, 1, 7, 2, 8};
    /** Animation ids 0-19: {icon (a16 frame or -1), shot type, loops, spread x, spread y,
     *  start->loop ms, shot interval ms, end hold ms, idle delay ms, shots per burst,
     *  a13 frames: start R, start L, loop R, loop L, end R, end L}. */
    static final int[][] ANIMS = {
        { 0, 0, 1, 0, 0,  60, 180,  80,   0, 1, 0, 6, 1, 7, 2, 8}, //  0 player gun
        { 1, 1, 1, 0, 0,  40, 120,  60,   0, 2, 0, 6, 1, 7, 2, 8}, //  1 fast gun
        { 2, 2, 1, 0, 0,  80, 250, 100,   0, 1, 0, 6, 1, 7, 2, 8}, //  2 wave gun
        { 3, 3, 1, 4, 3,  30,  80,  60,   0, 3, 3, 9, 4, 10, 5, 11}, //  3 flame
        {-1, 4, 0, 0, 0, 100, 600, 100, 300, 1, 0, 6, 1, 7, 2, 8}, //  4 enemy gun
        {-1, 5, 0, 0, 0, 150, 800, 150, 500, 1, 0, 6, 1, 7, 2, 8}, //  5 turret gun
        {-1, 6, 1, 0, 0, 100, 200, 100,   0, 3, 0, 6, 1, 7, 2, 8}, //  6 boss gun
        {-1, 4, 0, 0, 0, 100, 600, 100, 300, 1, 0, 6, 1, 7, 2, 8}, //  7 unused
        FX, FX, FX, FX, FX, FX, FX, FX, FX, FX, // 8-17 effect animations
        {-1, 4, 0, 0, 0, 100, 600, 100, 300, 1, 0, 6, 1, 7, 2, 8}, // 18 copy of 4
        FX, // 19 effect animation
    };
    /**
     * Written at the end of 1.dat after the animation columns, followed by the three four-entry
     * frame tables, each as a signed byte list.
     */
    static final int[] FLASH_LEFT = {3, 4, 5};
    static final int[] FLASH_RIGHT = {9, 10, 11};
    static final int[] DEFAULT_FRAME_TABLE = {0, 1, 2, 3};
    static final int[] ALT_FRAME_TABLE = {0, 1, 2, 3};
    static final int[] DEFAULT_HIT_TABLE = {0, 1, 2, 3};

    /** Poses 0-28, 12 slots each (slot = animState * 2 + facing right). Unlisted poses: {0}. */
    static int[][] pose(int p) {
        // Poses 5 and 12 share {0, 1}, pose 6 gets a ten-entry list and pose 7 gets {0, 1, 2, 3};
        // every other pose gets {0}. For all poses except 28, the twelve slots hold the same array
        // object, which dat2 compares by content.
        int[] all = p == 5 || p == 12 ? new int[] {0, 1} : p == 6 ? new int[] {0, 0, 0, 1, 1, 1, 2, 2, 2, 2}
            : p == 7 ? new int[] {0, 1, 2, 3} : new int[] {0};
        int[][] s = new int[12][];
        for (int i = 0; i < 12; i++) {
            // Pose 28 instead gets a fresh one-entry list per slot: {0} for even slots and {6} for
            // odd ones, so slot 5 becomes {6}.
            s[i] = p != 28 ? all : new int[] {i % 2 == 0 ? 0 : 6};
        }
        // Slots 0-3 of pose 28 are then replaced by longer lists that differ from slot 0 and from
        // each other, so dat2 writes all eleven extra slots for this pose.
        if (p == 28) {
            s[0] = new int[] {0, 1, 2, 3};
            s[1] = new int[] {6, 7, 8, 9};
            s[2] = new int[] {4, 5};
            s[3] = new int[] {10, 11};
        }
        return s;
    }

    // ===== Placeholder images: {width, height, rgb} per row; frame counts are Sprites.java's.

    static final int[] A_COUNTS = {2, 12, 2, 0, 0, 0, 2, 2, 2, 8, 6, 6, 4, 12, 3, 11, 10, 0, 2, 6, 0, 0, 2};
    static final int[] M_COUNTS = {0, 0, 3, 6, 6, 6, 2, 4, 4, 3, 0};
    static final int[] I_COUNTS = {0, 4, 3, 21};
    static final int[] O_COUNTS = {0, 0, 3, 2, 18};
    static final int[][] A_SIZES = {
        {7, 4, 0xFFFFFF}, {23, 20, 0x3070E0}, {16, 8, 0xD03030}, {10, 10, 0x30E0E0}, {12, 10, 0xE08020},
        {5, 7, 0xF0E030}, {10, 10, 0xF070B0}, {10, 10, 0x80C0FF}, {14, 14, 0x9A6B3A}, {8, 8, 0xFFA020},
        {6, 4, 0xFFFF60}, {6, 4, 0xFFFFFF}, {6, 4, 0xFF6040}, {8, 6, 0xFFE080}, {3, 3, 0xFFFFFF},
        {4, 7, 0xFFFFFF}, {8, 8, 0xA0A0A0}, {10, 10, 0x40D040}, {10, 10, 0xFFD700}, {10, 10, 0xFF8040},
        {8, 10, 0x60A0FF}, {12, 12, 0xFF2020}, {12, 10, 0xC0C0C0},
    };
    static final int[][] M_SIZES = {
        {120, 60, 0x203080}, {20, 20, 0x808080}, {20, 20, 0x9060C0}, {24, 24, 0x3070E0}, {24, 24, 0x30A060},
        {24, 24, 0xC04040}, {38, 41, 0x602080}, {20, 16, 0xA05020}, {20, 16, 0x808020}, {20, 16, 0x20A0A0},
        {120, 60, 0x802020},
    };
    static final int[][] O_SIZES = {{176, 40, 0x507850}, {176, 16, 0x305030}, {20, 16, 0xC03030}, {20, 16, 0x606060}, {16, 16, 0}};
    static final int[][] I_SIZES = {{176, 16, 0x303050}, {10, 10, 0x80FF80}, {20, 16, 0xE040E0}, {16, 16, 0}};
    /** Tile colours by id; solid tiles are bordered boxes, the surface tile a strip, others small. */
    static final int[] ENV0_COLORS = {0x8B5A2B, 0x3CB043, 0x6B4423, 0x909090, 0xA04030, 0xB08040, 0x2E8B57, 0xC8B890,
        0xE0E040, 0xF0F0A0, 0x707070, 0x507050, 0x90C0F0, 0xA0A0A0, 0x207020, 0xF0F0F0, 0xC080C0, 0x6B8B2B};
    static final int[] ENV3_COLORS = {0x5060A0, 0x40C0C0, 0x303860, 0x8090B0, 0x604080, 0x707890, 0x20A080, 0x9090B0,
        0xE0C040, 0xF0F0C0, 0x505868, 0x406070, 0x80A0F0, 0x8080A0, 0x40A040, 0xC0C0E0, 0xC080C0, 0x60C0A0,
        0xE08080, 0x80E080, 0x4080A0};
    static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
        "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
        "111101111001111", "000010000010000"};

    // ===== Levels. Positions in px, y up from the bottom of the map; rows 0-1 are ground.
    // Map rows are given top first, only those above the ground (short rows padded with '.').

    static final int LEFT = 0, RIGHT = 1, RANDOM = 2;

    /**
     * Builds level n and returns its encoded bytes. Levels 0-8 each have a fixed layout, and any
     * other n falls to the last branch, which main reaches as level 9. Each branch creates Lv with
     * its map rows, declares items and spawners (their return values are indices used in drop and
     * wave lists), places trigger nodes, then declares parts in index order.
     */
    static byte[] level(int n) {
        Lv L;
        if (n == 0) {
            // Two map strings, so they land in array rows 8 and 9, directly above the ground rows
            // 10 and 11.
            L = new Lv(n, 60,
                "....................===..................==",
                "..b.,,,,..f..s....,,,,.........B,,,,..l...,,,,,.....b...s");
            // Part indices. part() checks that parts are declared in exactly this order, so a new
            // constant needs its part() call at the matching position.
            final int P_REL = 0, P_ARENA = 1, P_END = 2;
            // item() numbers items from 0 within each level, so c1, c2 and c3 are 0, 1 and 2 even
            // though they share a kind.
            int c1 = L.item(1, 0), c2 = L.item(1, 0), c3 = L.item(1, 0), hp = L.item(3, 0), en = L.item(2, 0);
            // spawner(4, 0, 2, RIGHT, ...) encodes to 0x84 (type 4, mode 0, high bit) and 0x42
            // (two enemies, side 1 shifted to bit 6), then two empty lists.
            int s0 = L.spawner(4, 0, 2, RIGHT, a(), a()), s1 = L.spawner(4, 0, 1, LEFT, a(), a());
            int s2 = L.spawner(4, 0, 1, RIGHT, a(), a()), s3 = L.spawner(8, 0, 1, RIGHT, a(hp), a());
            // start() is the first node method called in every level, so the start node is always
            // trigger 0.
            L.at(40, 64).start();
            L.at(120, 40).obj(-1, 0, c1);
            L.at(136, 40).obj(-1, 0, c2);
            L.at(152, 40).obj(-1, 0, c3);
            L.at(336, 80).obj(-1, 0, en);
            // mark() returns the trigger index; the ARENA part below passes tA and tB to op 4 as
            // its two operand bytes.
            int tA = L.at(144, 0).mark(), tB = L.at(432, 0).mark();
            // An x-line at x 256 with the node at (256, 32). ids() must come after line() because
            // pos() resets both ids to -1.
            L.line(256, 256, 32).ids(P_ARENA, P_REL).waves(a(s0), a(s1, s2));
            L.line(560, 640, 32).spawn(s3);
            L.line(912, 912, 32).ids(P_END, -1).mark();
            // op(3, 1, -1, 4) becomes the byte 0x33 followed by 1, 0xFF and 4.
            L.part(P_REL, 1, a(), a(), op(3, 1, -1, 4));
            L.part(P_ARENA, 1, a(), a(), op(4, tA, tB));
            L.part(P_END, 1, a(), a(), op(0, 4));
        } else if (n == 1) {
            L = new Lv(n, 60,
                "........................==........===",
                ".b..,,,,...s...f..,,,,.......BB.....,,,,,..l....,,,,..b");
            final int P_TALK = 0, P_OPEN = 1, P_EXIT = 2, P_END = 3;
            // Kind 5 has mask 3 (pick up plus weapon), so by the KINDS note its arg 1 names
            // animation 1 in ANIMS.
            int wpn = L.item(5, 1), c1 = L.item(1, 0), c2 = L.item(1, 0), gem = L.item(4, 0), hp = L.item(3, 0);
            int s0 = L.spawner(4, 0, 2, RIGHT, a(), a()), s1 = L.spawner(4, 1, 2, LEFT, a(hp), a());
            int s2 = L.spawner(8, 0, 1, RIGHT, a(gem), a());
            L.at(40, 64).start();
            // Puts a crate (kind 8) on the node with state 1 and the weapon as its only drop. Op 8
            // in part P_OPEN refers back to this node through tCrate.
            int tCrate = L.at(288, 32).obj(8, 1, wpn);
            L.line(208, 208, 32).ids(P_TALK, -1).mark();
            L.at(392, 80).obj(-1, 0, c1);
            L.at(408, 80).obj(-1, 0, c2);
            // A region node writes its width and height after the head; a(s0) and a(s1) form two
            // one-spawner waves.
            L.region(560, 32, 96, 32).waves(a(s0), a(s1));
            L.line(720, 800, 32).spawn(s2);
            int tExit = L.at(920, 0).mark();
            L.line(864, 864, 32).ids(P_EXIT, -1).mark();
            // Two ops; part() writes op 10 first and op 0 second.
            L.part(P_TALK, 1, a(), a(), op(0, 0), op(10, P_OPEN, 11));
            L.part(P_OPEN, 1, a(), a(), op(0, 1), op(8, tCrate));
            L.part(P_EXIT, 1, a(), a(), op(6, tExit, P_END));
            L.part(P_END, 1, a(), a(), op(0, 4));
        } else if (n == 2) {
            L = new Lv(n, 60,
                "..............................====",
                "..,,,,..b....f.,,,,,....l....B.......,,,,......,,,,,.s");
            final int P_PAN = 0, P_TALK = 1, P_BACK = 2, P_NEST = 3, P_ARENA = 4, P_LEAVE = 5, P_REL = 6, P_END = 7;
            int shield = L.item(7, 0), en = L.item(2, 0), c1 = L.item(1, 0), c2 = L.item(1, 0);
            int life = L.item(6, 1), hp = L.item(3, 0);
            // s0 names part P_NEST in its action list, and P_NEST below lists the passive node
            // tLife as its trigger, so the life item node is only reached through that part.
            int s0 = L.spawner(8, 0, 1, RIGHT, a(), a(P_NEST)), s1 = L.spawner(4, 0, 2, RIGHT, a(), a());
            int s2 = L.spawner(4, 1, 2, LEFT, a(hp), a());
            L.at(40, 64).start();
            L.at(200, 40).obj(-1, 0, shield);
            // spawn() returns the node index, so tNest can serve as an operand of op 5 in P_PAN.
            int tNest = L.at(560, 32).spawn(s0);
            L.line(320, 320, 32).ids(P_PAN, -1).mark();
            // Passive nodes share at()'s head layout with kind 3. tLife, tWave and tCoins each
            // appear in exactly one part's trigger list.
            int tLife = L.passive(560, 48).obj(-1, 0, life);
            int tA = L.at(600, 0).mark(), tB = L.at(860, 0).mark();
            int tWave = L.passive(720, 32).ids(-1, P_REL).waves(a(s1), a(s2));
            int tCoins = L.passive(720, 40).obj(-1, 0, c1, c2, en);
            L.region(720, 32, 64, 48).ids(P_ARENA, P_LEAVE).mark();
            L.line(912, 912, 32).ids(P_END, -1).mark();
            L.part(P_PAN, 1, a(), a(), op(5, 1, tNest, P_TALK, 3));
            L.part(P_TALK, 1, a(), a(), op(10, P_BACK, 12));
            L.part(P_BACK, 1, a(), a(), op(0, 1), op(3, 1, -1, 4));
            L.part(P_NEST, 1, a(tLife), a());
            L.part(P_ARENA, 1, a(tWave), a(), op(4, tA, tB));
            L.part(P_LEAVE, 1, a(tCoins), a());
            L.part(P_REL, 1, a(), a(), op(3, 1, -1, 4));
            L.part(P_END, 1, a(), a(), op(0, 4));
        } else if (n == 3) {
            L = new Lv(n, 60,
                "..........................===..............==",
                "..,,,..b.....f....C...,,,,,.......s....,,,,....C....,,,,");
            final int P_FIGHT = 0, P_REL = 1, P_END = 2;
            // Two separate spike items of kind 9, one per spike node below.
            int sp1 = L.item(9, 0), sp2 = L.item(9, 0), arc = L.item(5, 2), c1 = L.item(1, 0);
            int hp = L.item(3, 0), en = L.item(2, 0), gem = L.item(11, 0);
            int s0 = L.spawner(5, 0, 2, RIGHT, a(), a()), s1 = L.spawner(4, 0, 2, LEFT, a(), a());
            // RANDOM is 2, so s2's side byte is 2 | 2 << 6 = 130, which b() accepts because it
            // allows values up to 255.
            int s2 = L.spawner(5, 1, 2, RANDOM, a(hp), a()), s3 = L.spawner(5, 0, 1, LEFT, a(), a());
            int s4 = L.spawner(4, 1, 1, RIGHT, a(), a());
            L.at(40, 64).start();
            L.at(200, 40).obj(-1, 0, arc);
            L.at(320, 32).obj(-1, 0, sp1);
            L.at(336, 32).obj(-1, 0, sp2);
            int tA = L.at(384, 0).mark(), tB = L.at(640, 0).mark();
            int tWave = L.passive(480, 32).ids(-1, P_REL).waves(a(s0), a(s1), a(s2));
            int tPrize = L.passive(512, 40).obj(-1, 0, c1, en, gem);
            L.line(448, 448, 32).ids(P_FIGHT, -1).mark();
            L.line(760, 760, 32).waves(a(s3, s4));
            L.line(912, 912, 32).ids(P_END, -1).mark();
            // P_FIGHT's trigger list holds the passive tWave, and tWave's alt id is P_REL, whose
            // trigger list in turn holds tPrize.
            L.part(P_FIGHT, 1, a(tWave), a(), op(4, tA, tB), op(0, 3));
            L.part(P_REL, 1, a(tPrize), a(), op(3, 1, -1, 4));
            L.part(P_END, 1, a(), a(), op(0, 4));
        } else if (n == 4) {
            L = new Lv(n, 60,
                "...............===..........................===",
                "..,,,,..P...f...,,,,....l.....P....,,,,,...s.....,,,,");
            final int P_DROP = 0, P_TALK = 1, P_EXIT = 2, P_END = 3;
            int c1 = L.item(1, 0), c2 = L.item(1, 0), hp = L.item(3, 0), en = L.item(2, 0);
            int gem = L.item(4, 0), life = L.item(6, 1);
            int s0 = L.spawner(9, 0, 1, RIGHT, a(hp), a()), s1 = L.spawner(5, 0, 2, RIGHT, a(), a());
            int s2 = L.spawner(5, 2, 1, LEFT, a(), a()), s3 = L.spawner(9, 1, 1, RIGHT, a(gem), a());
            L.at(40, 64).start();
            L.at(150, 40).obj(-1, 0, c1, c2);
            // An x-line at 260 with the node at (380, 96); only the spawner index follows the
            // head.
            L.line(260, 380, 96).spawn(s0);
            L.line(480, 480, 32).ids(-1, P_DROP).waves(a(s1), a(s2));
            int tDrop = L.passive(560, 40).obj(-1, 0, en, life);
            L.line(680, 800, 96).spawn(s3);
            int tExit = L.at(920, 0).mark();
            L.line(840, 840, 32).ids(P_TALK, -1).mark();
            L.part(P_DROP, 1, a(tDrop), a());
            L.part(P_TALK, 1, a(), a(), op(0, 0), op(10, P_EXIT, 13));
            L.part(P_EXIT, 1, a(), a(), op(0, 1), op(6, tExit, P_END));
            L.part(P_END, 1, a(), a(), op(0, 4));
        } else if (n == 5) {
            // Levels 5 and up use environment 3 and ENV3_CHARS, so y, z and k are valid here; the
            // same characters in levels 0-4 would make the constructor throw.
            L = new Lv(n, 60,
                "..........................==..........==",
                "..,,,..w....b...,,,,..B.....y...,,,,.......t...,,,,..z");
            final int P_LOOK = 0, P_BACK = 1, P_REL = 2, P_GO = 3, P_END = 4;
            int c1 = L.item(1, 0), c2 = L.item(1, 0), c3 = L.item(1, 0), en = L.item(2, 0);
            int hp = L.item(3, 0), wpn = L.item(5, 1);
            int s0 = L.spawner(3, 0, 2, RIGHT, a(), a()), s1 = L.spawner(3, 0, 2, LEFT, a(), a());
            // s3 names part P_GO in its actions, and P_GO's trigger list holds the passive tEn
            // node.
            int s2 = L.spawner(3, 1, 1, RIGHT, a(hp), a()), s3 = L.spawner(3, 1, 2, RIGHT, a(), a(P_GO));
            L.at(40, 64).start();
            L.at(120, 40).obj(-1, 0, wpn);
            // tView is a marker 80 px up; op 5 in P_LOOK takes it as an operand together with
            // P_BACK.
            int tView = L.at(600, 80).mark();
            int tA = L.at(240, 0).mark(), tB = L.at(480, 0).mark();
            L.line(280, 280, 32).ids(P_LOOK, -1).mark();
            int tWave = L.passive(360, 32).ids(-1, P_REL).waves(a(s0), a(s1, s2));
            L.at(520, 40).obj(-1, 0, c1, c2, c3);
            L.line(700, 780, 64).spawn(s3);
            int tEn = L.passive(800, 40).obj(-1, 0, en);
            L.line(912, 912, 32).ids(P_END, -1).mark();
            L.part(P_LOOK, 1, a(), a(), op(5, 1, tView, P_BACK, 4));
            L.part(P_BACK, 1, a(tWave), a(), op(3, 1, -1, 4), op(4, tA, tB));
            L.part(P_REL, 1, a(), a(), op(3, 1, -1, 4));
            L.part(P_GO, 1, a(tEn), a());
            L.part(P_END, 1, a(), a(), op(0, 4));
        } else if (n == 6) {
            L = new Lv(n, 60,
                ".........................====...............==",
                "..,,,,...k....,,,,..C.......,,,,,....y...,,,,...w...,,,");
            final int P_RAIN = 0, P_REL = 1, P_END = 2;
            int rain = L.item(12, 0), hp = L.item(3, 0), en = L.item(2, 0), c1 = L.item(1, 0);
            int c2 = L.item(1, 0), shield = L.item(7, 0);
            int s0 = L.spawner(3, 0, 2, RIGHT, a(), a()), s1 = L.spawner(9, 0, 1, LEFT, a(), a());
            int s2 = L.spawner(9, 1, 1, RIGHT, a(hp), a()), s3 = L.spawner(3, 2, 2, RANDOM, a(), a());
            L.at(40, 64).start();
            L.at(160, 40).obj(-1, 0, shield);
            // With param -2, only the param byte is written, so the state argument 0 is dropped.
            // The region's alt id points at P_RAIN.
            L.region(480, 32, 64, 48).ids(-1, P_RAIN).obj(-2, 0);
            // Item kind 12 is the rain kind; tRain runs only through part P_RAIN, which the region
            // above counts down when done.
            int tRain = L.passive(480, 40).obj(-1, 0, rain);
            L.line(560, 560, 32).ids(-1, P_REL).waves(a(s0, s1), a(s2));
            int tPrize = L.passive(640, 40).obj(-1, 0, c1, c2, en);
            L.line(800, 800, 32).waves(a(s3));
            L.line(912, 912, 32).ids(P_END, -1).mark();
            L.part(P_RAIN, 1, a(tRain), a());
            L.part(P_REL, 1, a(tPrize), a());
            L.part(P_END, 1, a(), a(), op(0, 4));
        } else if (n == 7) {
            L = new Lv(n, 60,
                "................===.......................===",
                "..,,,..l...S,,,,.........,,,,,......w.....,,,,...k...,,");
            final int P_TALK = 0, P_FIGHT = 1, P_REL = 2, P_END = 3;
            int c1 = L.item(1, 0), hp = L.item(3, 0), en = L.item(2, 0), gem = L.item(4, 0);
            // A weapon crate whose arg 3 names animation 3 in ANIMS.
            int wpn = L.item(5, 3);
            int s0 = L.spawner(5, 0, 2, RIGHT, a(), a()), s1 = L.spawner(9, 0, 1, LEFT, a(), a());
            int s2 = L.spawner(5, 1, 2, RANDOM, a(hp), a()), s3 = L.spawner(9, 1, 2, RIGHT, a(), a());
            L.at(40, 64).start();
            // A barrel node object (kind 13) holding two drops; op 8 in P_REL refers to it through
            // tBarrel.
            int tBarrel = L.at(400, 32).obj(13, 1, wpn, gem);
            int tA = L.at(320, 0).mark(), tB = L.at(640, 0).mark();
            L.line(360, 360, 32).ids(P_TALK, -1).mark();
            int tWave = L.passive(480, 32).ids(-1, P_REL).waves(a(s0), a(s1, s2));
            L.line(760, 760, 32).waves(a(s3));
            L.at(700, 40).obj(-1, 0, c1, en);
            L.line(912, 912, 32).ids(P_END, -1).mark();
            L.part(P_TALK, 1, a(), a(), op(0, 0), op(10, P_FIGHT, 14));
            L.part(P_FIGHT, 1, a(tWave), a(), op(0, 1), op(4, tA, tB));
            L.part(P_REL, 1, a(), a(), op(8, tBarrel), op(3, 1, -1, 4));
            L.part(P_END, 1, a(), a(), op(0, 4));
        } else if (n == 8) {
            L = new Lv(n, 60,
                "............===...................===.......==",
                "..,,,,..z.....,,,,....S....,,,,,.....k....,,,,,....y..,");
            final int P_FIGHT = 0, P_REL = 1, P_END = 2;
            int hp = L.item(3, 0), en = L.item(2, 0), c1 = L.item(1, 0), life = L.item(6, 1);
            int gem = L.item(4, 0), hp2 = L.item(3, 0);
            int s0 = L.spawner(6, 0, 2, RIGHT, a(), a()), s1 = L.spawner(5, 1, 2, LEFT, a(), a());
            // Six spawners, indexed 0-5 in declaration order. s5 is declared last, but its region
            // node comes right after the coin node, ahead of the others.
            int s2 = L.spawner(6, 1, 2, RIGHT, a(hp), a()), s3 = L.spawner(6, 2, 1, LEFT, a(life), a());
            int s4 = L.spawner(5, 2, 1, RIGHT, a(), a()), s5 = L.spawner(6, 0, 1, RIGHT, a(hp2), a());
            L.at(40, 64).start();
            L.at(140, 40).obj(-1, 0, en);
            L.region(300, 32, 80, 32).waves(a(s5));
            int tA = L.at(480, 0).mark(), tB = L.at(760, 0).mark();
            // Three waves: s0 alone, then s1 with s4, then s2 with s3.
            int tWave = L.passive(620, 32).ids(-1, P_REL).waves(a(s0), a(s1, s4), a(s2, s3));
            L.line(560, 560, 32).ids(P_FIGHT, -1).mark();
            int tPrize = L.passive(620, 40).obj(-1, 0, c1, gem);
            L.line(912, 912, 32).ids(P_END, -1).mark();
            L.part(P_FIGHT, 1, a(tWave), a(), op(4, tA, tB), op(0, 3));
            L.part(P_REL, 1, a(tPrize), a(), op(3, 1, -1, 4));
            L.part(P_END, 1, a(), a(), op(0, 4));
        } else {
            // The last level is 64 columns wide; main builds it as level 9, the fifth entry of
            // env2.pak.
            L = new Lv(n, 64,
                "..............===...........==",
                "..,,,,..k...,,,,...y.....,,,,....l....,,,,,");
            final int P_BOSS = 0, P_BACK = 1, P_WON = 2, P_BYE = 3, P_END = 4;
            int wpn = L.item(5, 3), hp = L.item(3, 0), en = L.item(2, 0), life = L.item(6, 1), hp2 = L.item(3, 0);
            int s0 = L.spawner(8, 0, 1, RIGHT, a(), a()), s1 = L.spawner(9, 0, 1, RIGHT, a(), a());
            // sBoss uses type 10 (the boss, per the spawner note) and names P_WON in its actions;
            // the line node below also counts P_WON down when done.
            int s2 = L.spawner(9, 1, 1, LEFT, a(hp2), a()), sBoss = L.spawner(10, 0, 1, RIGHT, a(), a(P_WON));
            L.at(40, 64).start();
            L.at(120, 40).obj(-1, 0, wpn);
            L.at(300, 40).obj(-1, 0, hp, en);
            L.line(360, 440, 32).spawn(s0);
            L.line(520, 520, 32).waves(a(s1), a(s2));
            L.at(640, 40).obj(-1, 0, life);
            int tA = L.at(720, 0).mark(), tB = L.at(1024, 0).mark(), tView = L.at(960, 120).mark();
            L.line(768, 768, 32).ids(P_BOSS, P_WON).waves(a(sBoss));
            L.part(P_BOSS, 1, a(), a(), op(4, tA, tB), op(0, 5), op(5, 1, tView, P_BACK, 4));
            L.part(P_BACK, 1, a(), a(), op(3, 1, -1, 4), op(4, tA, tB));
            L.part(P_WON, 1, a(), a(), op(10, P_BYE, 15));
            // No node in this level names P_END; only this part's action list does.
            L.part(P_BYE, 1, a(), a(P_END), op(0, 1));
            L.part(P_END, 1, a(), a(), op(0, 4));
        }
        // Joins the header, the map and the four count-prefixed sections.
        return L.bytes();
    }

    /**
     * Varargs shorthand for int arrays: a() is an empty list and a(s0, s1) a two-entry one.
     */
    static int[] a(int... v) { return v; }

    /** A part operation: the op code, then its operand bytes. */
    static int[] op(int code, int... operands) {
        // op(3, 1, -1, 4) gives {3, 1, -1, 4}; part() later packs the first value with the operand
        // count.
        return IntStream.concat(IntStream.of(code), IntStream.of(operands)).toArray();
    }

    /** One level entry: builds the sections in separate buffers and joins them in bytes(). */
    static final class Lv {
        /**
         * n is the level number, env is 0 below level 5 and 3 otherwise, and cols is the map
         * width; the map always has 12 rows.
         */
        final int n, env, cols;
        final int[][] map;
        /**
         * Each section has its own writer and counter, so calls may interleave freely and bytes()
         * still joins them in a fixed order. The counters become count bytes, capped at 127 by
         * count().
         */
        final W trig = new W(), items = new W(), spawners = new W(), parts = new W();
        int nTrig, nItems, nSpawners, nParts;
        /**
         * The current node: set by at, region, line or passive, adjusted by ids(), then read by
         * head(). It is not reset after head(), so two node methods after one positioning call
         * write two nodes at the same place.
         */
        int kind, x, y, g1, g2, tid = -1, alt = -1;

        Lv(int n, int cols, String... above) {
            this.n = n;
            this.cols = cols;
            env = n < 5 ? 0 : 3;
            String chars = env == 0 ? ENV0_CHARS : ENV3_CHARS;
            map = new int[12][cols];
            for (int r = 0; r < 12; r++) {
                // Every row starts empty (-1) except array rows 10 and 11, which get tiles 0 and 2
                // across the full width; the given strings overwrite only their non-'.' cells.
                Arrays.fill(map[r], r == 10 ? 0 : r == 11 ? 2 : -1);
            }
            for (int i = 0; i < above.length; i++) {
                String s = above[i];
                check(s.length() <= cols, "row too long");
                for (int c = 0; c < s.length(); c++) {
                    if (s.charAt(c) != '.') {
                        int t = chars.indexOf(s.charAt(c));
                        check(t >= 0, "unknown tile " + s.charAt(c));
                        // The last string always lands in row 9; with two strings, i = 0 goes to
                        // row 8 and i = 1 to row 9. More than ten strings would give a negative
                        // row and throw ArrayIndexOutOfBoundsException.
                        map[10 - above.length + i][c] = t;
                    }
                }
            }
        }

        /**
         * Node kinds 0-2: a point, a rectangle whose size is written after the head, and an x-line
         * whose x is written after the head while (x, y) stays the node position.
         */
        Lv at(int x, int y) { return pos(0, x, y, 0, 0); }
        Lv region(int x, int y, int w, int h) { return pos(1, x, y, w, h); }
        Lv line(int lineX, int x, int y) { return pos(2, x, y, lineX, 0); }

        /** Kind 3: never queued by the level itself; runs only from a part's trigger list. */
        Lv passive(int x, int y) { return pos(3, x, y, 0, 0); }

        /** g1, g2: region width and height, or the x of an x-line. */
        Lv pos(int kind, int x, int y, int g1, int g2) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.g1 = g1;
            this.g2 = g2;
            // Resets both ids to -1, so ids() only takes effect when chained after pos().
            return ids(-1, -1);
        }

        /** tid: part counted down when fired; alt: part counted down when the node is done. */
        Lv ids(int tid, int alt) {
            this.tid = tid;
            this.alt = alt;
            return this;
        }

        /** Writes the trigger head; the caller appends the body of the mode. */
        W head(int mode) {
            // Head layout: x and y as 4-byte ints, a byte with the kind in the high nibble and the
            // mode in the low one, then both part ids as bytes (-1 becomes 0xFF). A region with
            // mode 1 gives 0x11, followed by the width and height ints.
            trig.i(x).i(y).b(kind << 4 | mode).b(tid).b(alt);
            if (kind == 1) {
                trig.i(g1).i(g2);
            } else if (kind == 2) {
                trig.i(g1);
            }
            // nTrig is bumped here, so every node method returns nTrig - 1 as its own trigger
            // index.
            nTrig++;
            return trig;
        }

        /** Mode 1 event 0/0: the player starts here. */
        int start() { head(1).b(1).b(0x00); return nTrig - 1; }

        /** Mode 0: param = item kind of an object on the node, -1 none, -2 region held until left. */
        int obj(int param, int state, int... drops) {
            W w = head(0).b(param);
            // Only -2 stops after the param byte; -1 and item kinds still get a short state and a
            // list of item indices as drops.
            if (param > -2) {
                w.s(state).list(drops);
            }
            return nTrig - 1;
        }

        /** Mode 1: waves of spawners; each list spawns once the previous wave is dead. */
        int waves(int[]... scripts) { head(1).b(0).byteTable(scripts); return nTrig - 1; }

        /** Mode 2: no action of its own (a marker, or counts down its parts). */
        int mark() { head(2).s(0); return nTrig - 1; }

        /** Mode 3: spawns the spawner's enemies at this node. */
        int spawn(int spawner) { head(3).b(spawner); return nTrig - 1; }

        /**
         * Two bytes per item, the kind then its argument; drop lists refer to the returned index.
         */
        int item(int kind, int arg) { items.b(kind).b(arg); return nItems++; }

        /** type: 3 + MapActor kind (10 = boss); mode: enemy mode 0-2; n enemies; side of the view. */
        int spawner(int type, int mode, int n, int side, int[] drops, int[] actions) {
            // First byte: type in bits 0-3, mode in bits 4-5, bit 7 always set. Second byte: enemy
            // count in the low bits and side in bits 6-7. Type must stay below 16 and n below 64,
            // or the fields overlap.
            spawners.b(type | mode << 4 | 0x80).b(n | side << 6).list(drops).list(actions);
            return nSpawners++;
        }

        /** Ops run in the order given here (the game runs a part's list from last to first). */
        void part(int index, int state, int[] triggers, int[] actions, int[]... ops) {
            check(index == nParts++, "part order");
            // Layout: state byte, trigger index list, action list, then the op count.
            parts.b(state).list(triggers).list(actions).count(ops.length);
            for (int k = ops.length - 1; k >= 0; k--) {
                // Each op starts with a byte of code << 4 | operand count, so codes stay below 16
                // and an op takes at most 15 operands. op(10, 2, 11) becomes 0xA2, 2, 11.
                parts.b(ops[k][0] << 4 | ops[k].length - 1);
                for (int j = 1; j < ops[k].length; j++) {
                    parts.b(ops[k][j]);
                }
            }
        }

        byte[] bytes() {
            W w = new W();
            // Header: 0, level number plus one, 0, environment, 0, then width and height as
            // shorts. Level 9 starts 00 0A 00 03 00 00 40 00 0C.
            w.b(0).b(1 + n).b(0).b(env).b(0).s(cols).s(12);
            for (int[] row : map) {
                // Each row is run-length coded on its own; runs never cross rows.
                for (int c = 0; c < cols; ) {
                    int run = 1;
                    // Runs stop at 127 so that 0x80 | run still fits in one byte.
                    while (c + run < cols && run < 127 && row[c + run] == row[c]) {
                        run++;
                    }
                    if (run > 1) {
                        // A run of two or more is written as 0x80 | length followed by the tile.
                        // Empty cells pass -1, which b() writes as 0xFF, so a 60-column empty row
                        // becomes 0xBC 0xFF.
                        w.b(0x80 | run).b(row[c]);
                    } else {
                        // A single cell is its tile id (all ids are below 0x80), or 0x7F for an
                        // empty cell.
                        w.b(row[c] < 0 ? 0x7f : row[c]);
                    }
                    c += run;
                }
            }
            // Sections in fixed order: triggers, items, spawners, parts, each after its count
            // byte.
            w.count(nTrig).raw(trig.bytes()).count(nItems).raw(items.bytes());
            w.count(nSpawners).raw(spawners.bytes()).count(nParts).raw(parts.bytes());
            return w.bytes();
        }
    }

    // ===== 1.dat (Entity.loadAnimations) and 2.dat (GameScreen.run)

    static byte[] dat1() {
        // The order of these calls is the layout of 1.dat, so moving one shifts every field after
        // it.
        W w = new W();
        w.list(ENEMY_SIZES).list(ENEMY_OFFSETS);
        w.count(ENEMY_STATS.length);
        // Each enemy kind is a three-row byte table, one row per mode. The AI tables need ints
        // because values such as 2200 do not fit a byte.
        for (int[][] t : ENEMY_STATS) w.byteTable(t);
        w.count(ENEMY_AI.length);
        for (int[][] t : ENEMY_AI) w.intTable(t);
        // Turret delays go out as shorts because 600 exceeds a signed byte.
        w.shorts(MOVE_DELAYS).list(FLY_FRAMES);
        w.count(RULE_CONDITIONS.length);
        for (int[][] t : RULE_CONDITIONS) w.byteTable(t);
        w.count(RULE_WEIGHTS.length);
        for (int[][] t : RULE_WEIGHTS) w.shortTable(t);
        // Written flat as twelve ints, four per difficulty.
        w.ints(PLAYER_STATS);
        // ANIMS is split into column groups, each written as one field covering all 20 animations.
        int n = ANIMS.length;
        int[] icons = new int[n], spread = new int[n * 2], timings = new int[n * 5], shots = new int[n];
        boolean[] loops = new boolean[n];
        int[][] frames = new int[n * 3][];
        for (int i = 0; i < n; i++) {
            int[] r = ANIMS[i];
            icons[i] = r[0];
            shots[i] = r[1];
            loops[i] = r[2] != 0;
            // Spread x and y become two consecutive entries per animation; animation 3 fills
            // spread[6] and spread[7] with 4 and 3.
            System.arraycopy(r, 3, spread, i * 2, 2);
            // Columns 5-9 make five timing shorts per animation, so the shots-per-burst column
            // travels in the timing list rather than as a field of its own.
            System.arraycopy(r, 5, timings, i * 5, 5);
            for (int k = 0; k < 3; k++) {
                // Columns 10-15 become three two-entry rows per animation, right then left.
                // Animation 3 gives rows 9-11 as {3, 9}, {4, 10} and {5, 11}.
                frames[i * 3 + k] = new int[] {r[10 + k * 2], r[11 + k * 2]};
            }
        }
        // The frame table has 60 rows and the timing list 100 entries, both under the 127 count
        // limit; more than 25 animations would overflow the timing count.
        w.list(icons).byteTable(frames).list(spread).shorts(timings).bools(loops).list(shots);
        w.list(FLASH_LEFT).list(FLASH_RIGHT);
        w.list(DEFAULT_FRAME_TABLE).list(ALT_FRAME_TABLE).list(DEFAULT_HIT_TABLE);
        return w.bytes();
    }

    static byte[] dat2() {
        W w = new W();
        // Ten strings, l0 to l9, each with writeUTF's two-byte length prefix.
        w.count(10);
        for (int i = 0; i < 10; i++) w.utf("l" + i);
        // KINDS is written column by column: score, energy and hp as ints, timer and delay as
        // shorts, the rest as signed bytes, so each column's values must fit their field.
        w.list(col(KINDS, 0)).list(col(KINDS, 1)).list(col(KINDS, 2)).ints(col(KINDS, 3));
        w.count(0); // kindSounds: empty table
        w.list(col(KINDS, 4)).list(col(KINDS, 5)).shorts(col(KINDS, 6)).ints(col(KINDS, 7)).ints(col(KINDS, 8));
        w.shorts(col(KINDS, 9)).list(col(KINDS, 10)).list(col(KINDS, 11));
        w.count(0); // kindDrops: empty table
        w.list(col(KINDS, 12));
        // The mask column is widened to 8-byte longs. Solid becomes a 16-slot boolean table of the
        // kinds with nonzero solid, so kinds 8, 12 and 13 are false; a seventeenth kind with
        // nonzero solid would make set() throw.
        w.longs(col(KINDS, 13)).bools(set(16, nonZero(col(KINDS, 14)))).list(col(KINDS, 15)).list(col(KINDS, 16)).list(col(KINDS, 17));
        w.list(SURFACE_TILES);
        // Per environment: decorated, solid and flagged tables sized to its tile count (18 or 21),
        // then a zero list of the same length.
        w.bools(set(18, DECORATED)).bools(set(18, ENV0_SOLID)).bools(set(18, ENV0_FLAGGED)).list(new int[18]);
        w.bools(set(21, DECORATED)).bools(set(21, ENV3_SOLID)).bools(set(21, ENV3_FLAGGED)).list(new int[21]);
        w.list(SPEAKER_FRAMES).list(SPEAKER_ALT);
        // Six column lists; the second holds the speeds 6, 9, 5, 4, 4, 4, 3, 4.
        for (int c = 0; c < 6; c++) w.list(col(SHOTS, c));
        // Patterns use int rows so that 22.10 values fit; empty rows are written as a zero count.
        w.intTable(SHOT_PATTERNS).intTable(SHOT_TIMINGS);
        w.list(EFFECT_FRAMES).list(EFFECT_SPEEDS).list(EFFECT_LIFETIMES).list(EFFECT_WIDTHS);
        w.list(EFFECT_HEIGHTS).list(EFFECT_COLORS).ints(EFFECT_SCORES).ints(EFFECT_POINTS);
        w.list(LAYER_OFFSETS).list(SKY_MARGINS);
        // Each of the 29 poses is coded as a mask short, slot 0's list, then the lists of the
        // slots whose mask bit is set.
        for (int p = 0; p < 29; p++) {
            int[][] s = pose(p);
            boolean shared = true;
            // Bit 12 (0x1000) records that slots 6-9 all equal slot 0 by content.
            for (int i = 6; i <= 9; i++) {
                shared &= Arrays.equals(s[i], s[0]);
            }
            int mask = shared ? 0x1000 : 0;
            for (int i = 1; i < 12; i++) {
                // Slots 1-3 are written only when they differ from slot 0, and slots 6-9 likewise
                // when bit 12 is set; slots 4, 5, 10 and 11 are always written. Pose 0 gives
                // 0x1C30; pose 28 gives 0x0FFE, meaning slots 1-11.
                boolean base = i < 4 || (shared && i >= 6 && i <= 9);
                if (!base || !Arrays.equals(s[i], s[0])) {
                    mask |= 1 << i;
                }
            }
            w.s(mask).list(s[0]);
            for (int i = 1; i < 12; i++) {
                if ((mask & 1 << i) != 0) {
                    w.list(s[i]);
                }
            }
        }
        return w.bytes();
    }

    /**
     * Copies column c of every row into a new array; a row shorter than c + 1 throws.
     */
    static int[] col(int[][] t, int c) {
        return Arrays.stream(t).mapToInt(r -> r[c]).toArray();
    }

    /** Indices of the nonzero values. */
    static int[] nonZero(int[] v) {
        // nonZero({1, 0, 2}) gives {0, 2}.
        return IntStream.range(0, v.length).filter(i -> v[i] != 0).toArray();
    }

    /**
     * n slots with the listed indices true. Duplicates are harmless, and an index outside 0..n-1
     * throws ArrayIndexOutOfBoundsException.
     */
    static boolean[] set(int n, int... idx) {
        boolean[] r = new boolean[n];
        for (int i : idx) r[i] = true;
        return r;
    }

    /**
     * Every build rule fails through here, stopping the run at that point; files written before
     * the failure stay on disk.
     */
    static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException(what);
        }
    }

    /** Big-endian writer with the game's list (signed count byte, then values) and table forms. */
    static final class W {
        /**
         * buf and out share one byte sequence: b() and raw() write to buf directly, the other
         * writers go through out. DataOutputStream holds no buffered bytes, so both paths stay in
         * call order.
         */
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buf);

        /**
         * Returns a copy of everything written so far. The writer stays usable, which pak() relies
         * on when it checks the header size.
         */
        byte[] bytes() { return buf.toByteArray(); }
        W i(int v) { return io(() -> out.writeInt(v)); }
        /**
         * writeUTF writes a two-byte length and modified UTF-8; a string over 65535 encoded bytes
         * fails and surfaces as UncheckedIOException.
         */
        W utf(String v) { return io(() -> out.writeUTF(v)); }
        W raw(byte[] v) { buf.write(v, 0, v.length); return this; }

        /**
         * Accepts both the signed and unsigned view of a byte; write(int) keeps the low eight
         * bits, so -1 and 255 both become 0xFF.
         */
        W b(int v) { check(v >= -128 && v <= 255, "byte out of range: " + v); buf.write(v); return this; }
        /**
         * Counts are capped at 127 so they stay non-negative when read back as a signed byte; 128
         * entries in any list or table throw.
         */
        W count(int n) { check(n >= 0 && n <= 127, "count out of range: " + n); return b(n); }
        /**
         * The same for 16 bits: -1 and 65535 both become 0xFFFF.
         */
        W s(int v) { check(v >= -32768 && v <= 65535, "short out of range: " + v); return io(() -> out.writeShort(v)); }

        W list(int... v) {
            count(v.length);
            for (int x : v) {
                // List entries are signed bytes only, so 200 is rejected here even though b()
                // alone would take it.
                check(x >= -128 && x <= 127, "list byte out of range: " + x);
                b(x);
            }
            return this;
        }

        W shorts(int... v) { count(v.length); for (int x : v) s(x); return this; }
        W ints(int... v) { count(v.length); for (int x : v) i(x); return this; }
        /**
         * Each int is sign-extended to an 8-byte long, so -1 becomes eight 0xFF bytes.
         */
        W longs(int... v) { count(v.length); for (int x : v) io(() -> out.writeLong(x)); return this; }
        W bools(boolean... v) { count(v.length); for (boolean x : v) b(x ? 1 : 0); return this; }
        /**
         * A row count, then every row as its own counted list, so rows may differ in length, as
         * RULE_CONDITIONS rows do.
         */
        W byteTable(int[]... rows) { count(rows.length); for (int[] r : rows) list(r); return this; }
        W shortTable(int[]... rows) { count(rows.length); for (int[] r : rows) shorts(r); return this; }
        W intTable(int[]... rows) { count(rows.length); for (int[] r : rows) ints(r); return this; }

        interface Io {
            void run() throws IOException;
        }

        /**
         * Rethrows IOExceptions from DataOutputStream calls as UncheckedIOException so the chained
         * writer methods need no throws clause.
         */
        W io(Io f) {
            try {
                f.run();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }
    }

    // ===== Images, music, strings and paks

    /** All images of one layer, in row and frame order. */
    static Map<String, byte[]> images(Map<String, byte[]> pak, String layer, int[] counts, int[][] sizes) {
        // Rows with count 0 still get one image, named without a frame suffix: a03.png, whereas
        // row 1 yields a01_0.png to a01_11.png and row 15 yields a15_0.png to a15_10.png.
        for (int row = 0; row < counts.length; row++) {
            int frames = Math.max(1, counts[row]);
            for (int f = 0; f < frames; f++) {
                String name = layer + (row < 10 ? "0" : "") + row + (counts[row] != 0 ? "_" + f : "") + ".png";
                // Adds to the caller's map, after whatever it already holds (1.dat and 2.dat, or
                // the level entries). sizes needs one row for every counts row.
                pak.put(name, image(layer, row, f, sizes[row][0], sizes[row][1], sizes[row][2]));
            }
        }
        return pak;
    }

    static byte[] image(String layer, int row, int f, int w, int h, int rgb) {
        // Pixels start fully transparent (0), and every drawn pixel gets alpha 0xFF; frame f
        // selects the tile colour, glyph, direction or shade.
        int[] px = new int[w * h];
        // Tile sheets: o row 4 (18 frames) and i row 3 (21 frames), one frame per tile id, each a
        // 16 x 16 image whose listed colour 0 is replaced from the colour tables.
        boolean tiles = (layer.equals("o") && row == 4) || (layer.equals("i") && row == 3);
        if (tiles) {
            boolean env0 = layer.equals("o");
            rgb = (env0 ? ENV0_COLORS : ENV3_COLORS)[f];
            boolean solid = false;
            for (int t : env0 ? ENV0_SOLID : ENV3_SOLID) {
                solid |= t == f;
            }
            if (solid) {
                box(px, w, 0, 0, w, h, rgb, true);
            } else if (f == 1) {
                box(px, w, 0, 12, w, 4, rgb, false);
            } else {
                box(px, w, 3, 6, 10, 10, rgb, true);
            }
        } else if (layer.equals("a") && row == 15) {
            // Each DIGITS entry is a 3 x 5 grid read row by row. Cell i goes to x = i % 3 and y =
            // 1 + i / 3 of the 4 x 7 image, so i = 4 lands at (1, 2); the eleven frames match the
            // eleven entries.
            String g = DIGITS[f];
            for (int i = 0; i < 15; i++) {
                if (g.charAt(i) == '1') {
                    px[(1 + i / 3) * w + i % 3] = 0xFF000000 | rgb;
                }
            }
        } else if (layer.equals("a") && (row == 0 || row == 22)) {
            // A wedge whose width shrinks linearly along its length, with frames 0 and 1 pointing
            // opposite ways. For row 0 (7 x 4, frame 0), rows y = 0 to 3 fill columns 0-6, 1-5,
            // 2-4 and 3; at y = 3 only across 0 passes across * 4 <= 1 * 7.
            boolean vertical = row == 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int along = vertical ? (f == 0 ? y : h - 1 - y) : (f == 0 ? x : w - 1 - x);
                    int across = vertical ? Math.abs(2 * x - (w - 1)) : Math.abs(2 * y - (h - 1));
                    int len = vertical ? h : w;
                    int span = vertical ? w : h;
                    if (across * len <= (len - along) * span) {
                        px[y * w + x] = 0xFF000000 | rgb;
                    }
                }
            }
        } else if ((layer.equals("o") && row == 1) || (layer.equals("i") && row == 0)) {
            // Lower half filled without a border: a 176 x 16 image gets rows 8-15.
            box(px, w, 0, h / 2, w, h - h / 2, rgb, false);
        } else {
            // All other images, logos included: frames cycle through 100, 88 and 76 percent
            // brightness. 0x3070E0 at frame 1 becomes 0x2A62C5, with channels 48, 112, 224 scaled
            // to 42, 98, 197.
            int shade = 100 - 12 * (f % 3);
            int c = (((rgb >> 16 & 255) * shade / 100) << 16) | (((rgb >> 8 & 255) * shade / 100) << 8) | ((rgb & 255) * shade / 100);
            // Bordered only when both sides exceed 4 px, so 6 x 4 shot images stay flat.
            box(px, w, 0, 0, w, h, c, w > 4 && h > 4);
            if (layer.equals("a") && row == 1) {
                // Row 1 gets a white 4 x 4 mark at x 3 for frames 0-5 and at x = w - 7 (16) for
                // frames 6-11.
                box(px, w, f < 6 ? 3 : w - 7, 4, 4, 4, 0xFFFFFF, false);
            }
        }
        return png(w, h, px);
    }

    /** Fills a box, optionally with a 1 px darker border. */
    static void box(int[] px, int w, int x0, int y0, int bw, int bh, int rgb, boolean border) {
        // Halves each channel; the mask drops bits shifted in from the channel above, so 0x3070E0
        // becomes 0x183870.
        int dark = (rgb >> 1) & 0x7F7F7F;
        // No bounds checks: a box past the right edge spills into the next row, and one past the
        // bottom throws.
        for (int y = y0; y < y0 + bh; y++) {
            for (int x = x0; x < x0 + bw; x++) {
                boolean edge = y == y0 || x == x0 || y == y0 + bh - 1 || x == x0 + bw - 1;
                px[y * w + x] = 0xFF000000 | (border && edge ? dark : rgb);
            }
        }
    }

    /** An 8-bit RGBA PNG. */
    static byte[] png(int w, int h, int[] argb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Each scanline starts with filter byte 0 (none), then RGBA bytes reordered from the ARGB
        // ints.
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                raw.write(p >> 16 & 255);
                raw.write(p >> 8 & 255);
                raw.write(p & 255);
                raw.write(p >>> 24);
            }
        }
        // A level 9 zlib stream (Deflater's default wrapping, which PNG's IDAT uses), drained in 8
        // KB steps until finished; end() frees the native deflater.
        Deflater d = new Deflater(9);
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        while (!d.finished()) {
            z.write(chunk, 0, d.deflate(chunk));
        }
        d.end();
        W out = new W().raw(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // IHDR: width, height, bit depth 8, colour type 6 (RGBA), then compression, filter and
        // interlace methods 0.
        chunk(out, "IHDR", new W().i(w).i(h).b(8).b(6).b(0).b(0).b(0).bytes());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.bytes();
    }

    /**
     * Chunk layout: data length, four-byte type, data, then a CRC-32 over the type and data only.
     */
    static void chunk(W out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.i(data.length).raw(t).raw(data).i((int) crc.getValue());
    }

    /** A short format 0 MIDI file: tempo, a program change, six notes and the end of track. */
    static byte[] midi() {
        // Delta 0 tempo meta event (FF 51 with three bytes 0x07A120, that is 500000 microseconds
        // per quarter note), then a delta 0 program change to program 0 on channel 0.
        W track = new W().raw(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, 0});
        for (int note : new int[] {60, 64, 67, 72, 67, 64}) {
            // Each note is a delta 0 note-on at velocity 100, then, 48 ticks later, a note-off.
            // Every delta is under 128, so one byte serves as the variable-length quantity.
            track.b(0).b(0x90).b(note).b(100).b(0x30).b(0x80).b(note).b(0);
        }
        track.b(0).b(0xFF).b(0x2F).b(0);
        byte[] t = track.bytes();
        // Header: length 6, format 0, one track, 96 ticks per quarter note, so each note lasts
        // half a quarter.
        return new W().raw("MThd".getBytes(StandardCharsets.US_ASCII)).i(6).s(0).s(1).s(96)
            .raw("MTrk".getBytes(StandardCharsets.US_ASCII)).i(t.length).raw(t).bytes();
    }

    static byte[] lang(File txt) throws IOException {
        List<String> lines = Files.readAllLines(txt.toPath(), StandardCharsets.UTF_8);
        // The line count as an int, then each line through writeUTF.
        W w = new W().i(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            // An empty line aborts the build with its 1-based line number.
            check(!lines.get(i).isEmpty(), "empty text line " + (i + 1));
            // A literal backslash followed by n in the text becomes a newline.
            w.utf(lines.get(i).replace("\\n", "\n"));
        }
        return w.bytes();
    }

    static byte[] pak(Map<String, byte[]> entries) {
        // Header size is computed up front: 4 bytes for the two leading shorts plus, per entry, 2
        // for the UTF length, the name bytes, 4 for the offset and 2 for the size; 1.dat costs 13
        // bytes.
        int header = 4;
        for (String name : entries.keySet()) {
            header += 2 + name.getBytes(StandardCharsets.UTF_8).length + 6;
        }
        W w = new W().s(header).s(entries.size());
        int offset = 0;
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            // Sizes are written as shorts, so entries stay under 32768 bytes to keep them positive
            // when read as signed.
            check(e.getValue().length < 32768, "pak entry too big: " + e.getKey());
            // Offsets count from the end of the header, starting at 0 for the first entry.
            w.utf(e.getKey()).i(offset).s(e.getValue().length);
            offset += e.getValue().length;
        }
        // Guards the size arithmetic. UTF-8 length matches writeUTF's output only for names
        // without NUL or characters outside the Basic Multilingual Plane.
        check(w.bytes().length == header, "pak header size");
        // LinkedHashMap iterates values() in the same insertion order as entrySet() above, so the
        // data follows the header order.
        for (byte[] data : entries.values()) {
            w.raw(data);
        }
        return w.bytes();
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        Files.write(new File(dir, name).toPath(), data);
    }

    /**
     * Five levels from first, named _l plus the number: levels(0) gives _l0 to _l4, levels(5)
     * gives _l5 to _l9.
     */
    static Map<String, byte[]> levels(int first) {
        Map<String, byte[]> m = new LinkedHashMap<>();
        for (int n = first; n < first + 5; n++) {
            m.put("_l" + n, level(n));
        }
        return m;
    }

    public static void main(String[] args) throws IOException {
        // args[0] is the output directory and args[1] the text file; a missing argument throws
        // ArrayIndexOutOfBoundsException.
        File dir = new File(args[0]);
        dir.mkdirs();
        write(dir, "lang.dat", lang(new File(args[1])));
        // Logos take image()'s generic path: a 100 x 40 bordered box at full brightness.
        write(dir, "cmcc.png", image("logo", 0, 0, 100, 40, 0x2060C0));
        write(dir, "cp.png", image("logo", 0, 0, 100, 40, 0x20A040));
        write(dir, "game.png", image("logo", 0, 0, 100, 40, 0xC04020));
        write(dir, "t0.mid", midi());
        // all.pak holds 1.dat and 2.dat first, then the a images.
        Map<String, byte[]> all = new LinkedHashMap<>();
        all.put("1.dat", dat1());
        all.put("2.dat", dat2());
        write(dir, "all.pak", pak(images(all, "a", A_COUNTS, A_SIZES)));
        write(dir, "misc.pak", pak(images(new LinkedHashMap<>(), "m", M_COUNTS, M_SIZES)));
        // Levels 0-4 go with the o images into env1.pak and levels 5-9 with the i images into
        // env2.pak, matching the env values Lv derives from n.
        write(dir, "env1.pak", pak(images(levels(0), "o", O_COUNTS, O_SIZES)));
        write(dir, "env2.pak", pak(images(levels(5), "i", I_COUNTS, I_SIZES)));
    }
}
