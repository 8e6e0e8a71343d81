/*
 * Loads PNG frames by name into Sprites objects and keeps them in static tables of rows, one row
 * per index, which loadSpriteRow fills on demand using the frame counts of the table that matches
 * the name prefix. initSprites must run first, since it allocates the row tables that loading,
 * releasing and drawing index into. loadLevel then points the back layer, front layer and tile set
 * at rows of the current environment. Music runs through a single MMAPI player that startMusic
 * prepares and that playTrack, resumeMusic and stopMusic drive through the shared currentTrack and
 * playing.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds one loaded image. The static part keeps the sprite tables, layers, tiles and music state.
 */
public class Sprites {
    /**
     * Frames per row for prefix "a" or for any prefix other than "i", "o" and "m". The lengths 23,
     * 11, 4 and 5 of the four tables match the rows initSprites allocates, and a 0 means the row
     * is one image with no frame suffix.
     */
    public static final byte[] defaultCounts = {2, 12, 2, 0, 0, 0, 2, 2, 2, 8, 6, 6, 4, 12, 3, 11, 10, 0, 2, 6, 0, 0, 2};
    public static final byte[] mCounts = {0, 0, 3, 6, 6, 6, 2, 4, 4, 3, 0};
    public static final byte[] iCounts = {0, 4, 3, 21};
    public static final byte[] oCounts = {0, 0, 3, 2, 18};
    public static boolean musicEnabled = true;
    public static byte defaultIndex = 4;
    public Image image;
    public short width;
    public short height;
    public static Sprites[][] env3Sprites;
    public static Sprites[][] miscSprites;
    public static Sprites[][] env0Sprites;
    public static Sprites[][] gameSprites;
    public static byte maxScrollRows = 0;
    public static int bgColor;
    public static int skyBottom;
    public static int skyTop;
    public static Sprites backLayer;
    public static Sprites frontLayer;
    public static Sprites alertIcon;
    public static Sprites[] tileSet;
    /**
     * Only slot 0 is ever filled, and playTrack uses it for every track.
     */
    private static Player[] players;
    private static Player currentPlayer;
    /**
     * -1 means no track; playTrack records the track even when music is off or muted, so
     * resumeMusic can start it later.
     */
    public static int currentTrack = -1;
    public static boolean playing;
    public static boolean muted;
    public static final byte[] layerMap = {0, 1, 1, 2, 2, 0};
    public static String creditsText;

    public static void clearArea(Graphics g, int width, int height) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
    }

    public static void paintHook(Graphics g, int width, int height) {
    }

    public static void initHook() {
    }

    /**
     * Frees the environment and misc rows and the layer and tile references but keeps gameSprites;
     * the tables must already exist from initSprites.
     */
    public static void releaseSprites() {
        int i = 0;
        while (i < 5) {
            env0Sprites[i] = null;
            i++;
        }
        int i2 = 0;
        while (i2 < 4) {
            env3Sprites[i2] = null;
            i2++;
        }
        int i3 = 0;
        while (i3 < 11) {
            miscSprites[i3] = null;
            i3++;
        }
        backLayer = null;
        frontLayer = null;
        tileSet = null;
    }

    /**
     * Pads the frame number to two digits: frameName("a", 7) gives "a07", while 123 gives "a123".
     */
    public static String frameName(String name, int frame) {
        String ret = "" + frame;
        if (ret.length() < 2) {
            ret = "0" + ret;
        }
        return name + ret;
    }

    /**
     * Builds the resource name from layer, the two-digit index and, when subLayer is 0 or more,
     * "_" and subLayer: index 15, layer "a" and subLayer 2 load "a15_2.png". If loading throws,
     * image stays null and width and height stay 0.
     */
    public Sprites(int index, String layer, int subLayer) {
        String name = frameName(layer, index);
        if (subLayer >= 0) {
            name = name + "_" + subLayer;
        }
        try {
            this.image = GameScreen.loadImage(name + ".png");
            this.width = (short) this.image.getWidth();
            this.height = (short) this.image.getHeight();
        } catch (Exception ex) {
        }
    }

    public void draw(Graphics g, int x, int y) {
        g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawAt(Graphics g, int x, int y) {
        draw(g, x, y);
    }

    public static final void flush() {
    }

    public static final void paintFrame(Graphics g) {
    }

    /**
     * Does nothing when the row is already loaded. Row 15 of "a" has 11 frames in defaultCounts
     * and loads a15_0.png through a15_10.png, the glyphs drawNumber uses. Row 21 has 0 and loads
     * the single image a21.png.
     */
    public static final void loadSpriteRow(int index, Sprites[][] target, String layer) {
        if (target[index] == null) {
            byte[] counts = defaultCounts;
            if (layer.equals("i")) {
                counts = iCounts;
            }
            if (layer.equals("o")) {
                counts = oCounts;
            }
            if (layer.equals("m")) {
                counts = mCounts;
            }
            byte rowCount = counts[index];
            if (rowCount != 0) {
                target[index] = new Sprites[rowCount];
                for (int frame = 0; frame < rowCount; frame++) {
                    target[index][frame] = new Sprites(index, layer, frame);
                }
                return;
            }
            target[index] = new Sprites[1];
            target[index][0] = new Sprites(index, layer, -1);
        }
    }

    /**
     * Allocates the tables only the first time, so later calls keep the rows already loaded.
     */
    public static final void initSprites() throws Exception {
        if (gameSprites == null) {
            maxScrollRows = 0;
            gameSprites = new Sprites[23][];
            miscSprites = new Sprites[11][];
            env3Sprites = new Sprites[4][];
            env0Sprites = new Sprites[5][];
        }
    }

    /**
     * Left-pads with zeros to the given number of digits, so "7" with 3 digits becomes "007".
     * Longer values are not cut. Row 15 needs at least 11 frames.
     */
    public static void drawNumber(Graphics g, String value, int x, int y, int digits) {
        int length;
        // After padding, length holds the padded length, and xStep runs in step with i2 as the
        // character index.
        for (length = value.length(); length < digits; length++) {
            value = "0" + value;
        }
        int xStep = 0;
        int x2 = x;
        for (int i2 = 0; i2 < length; i2++) {
            char digit = value.charAt(xStep);
            // ':' uses glyph 10, digits use glyphs 0-9
            if (digit == ':') {
                gameSprites[15][10].draw(g, x2, y);
                // Each glyph advances 5 px, but a colon takes one back, so the character after it
                // sits 4 px on.
                x2--;
            } else {
                gameSprites[15][digit - '0'].draw(g, x2, y);
            }
            x2 += 5;
            xStep++;
        }
    }

    public static void loadGameSprites() {
        for (int i = 0; i < 23; i++) {
            loadSpriteRow(i, gameSprites, "a");
        }
        // Row 21 has a count of 0, so its single unsuffixed image becomes the alert icon.
        alertIcon = gameSprites[21][0];
    }

    /**
     * Only environments 0 and 3 load rows. Any other environment leaves the layers and tiles null.
     */
    public static void loadLevel(int index) throws Exception {
        backLayer = null;
        frontLayer = null;
        tileSet = null;
        switch (GameScreen.envIndex) {
            case 0:
                loadSpriteRow(0, env0Sprites, "o");
                loadSpriteRow(1, env0Sprites, "o");
                // Environment 0 loads row 2 only for levels 0 to 3 and row 3 only for levels 0 to
                // 2; rows loaded for an earlier level stay loaded.
                if (index == 0 || index == 1 || index == 2 || index == 3) {
                    loadSpriteRow(2, env0Sprites, "o");
                }
                if (index == 0 || index == 1 || index == 2) {
                    loadSpriteRow(3, env0Sprites, "o");
                }
                loadSpriteRow(4, env0Sprites, "o");
                backLayer = env0Sprites[0][0];
                frontLayer = env0Sprites[1][0];
                // Row 4 holds the 18 tile frames listed in oCounts.
                tileSet = env0Sprites[4];
                bgColor = -7959414;
                break;
            case 3:
                loadSpriteRow(0, env3Sprites, "i");
                // Environment 3 loads row 1 only for level 5 and row 2 only for levels 5 and 6,
                // and it has no back layer.
                if (index == 5) {
                    loadSpriteRow(1, env3Sprites, "i");
                }
                if (index == 5 || index == 6) {
                    loadSpriteRow(2, env3Sprites, "i");
                }
                loadSpriteRow(3, env3Sprites, "i");
                backLayer = null;
                frontLayer = env3Sprites[0][0];
                tileSet = env3Sprites[3];
                bgColor = 0;
                break;
        }
        skyTop = 0;
        // With a back layer, the sky stops the environment's margin above the bottom.
        skyBottom = backLayer == null ? GameCanvas.screenHeight : GameCanvas.screenHeight - Entity.skyMargins[GameScreen.envIndex];
    }

    /**
     * Loads only /t0.mid into slot 0, and realize and prefetch ready it before the first start.
     * Any failure is swallowed, and later starts then fail inside playTrack's own catch.
     */
    public static void startMusic() {
        try {
            if (musicEnabled) {
                players = new Player[3];
                InputStream is = GameCanvas.instance.getClass().getResourceAsStream("/t0.mid");
                players[0] = Manager.createPlayer(is, "audio/midi");
                players[0].realize();
                players[0].prefetch();
            }
        } catch (Exception ex) {
        }
    }

    public static void resumeMusic() {
        if (!playing) {
            playTrack(currentTrack);
        }
    }

    /**
     * Restarts only when the track changes or nothing is playing, so a repeated call leaves the
     * player running. Track -1 only updates currentTrack and leaves any current playback alone. A
     * loop count of -1 repeats the player indefinitely.
     */
    public static void playTrack(int track) {
        if (!musicEnabled || muted) {
            currentTrack = track;
        } else if (currentTrack != track || !playing) {
            currentTrack = track;
            if (track != -1) {
                try {
                    stopMusic();
                    currentPlayer = players[0];
                    currentPlayer.setLoopCount(-1);
                    currentPlayer.start();
                    playing = true;
                } catch (Throwable th) {
                }
            }
        }
    }

    /**
     * Clears playing even when music is disabled; rewinding to time 0 makes the next start begin
     * from the top.
     */
    public static void stopMusic() {
        playing = false;
        if (musicEnabled) {
            try {
                if (currentPlayer != null) {
                    currentPlayer.stop();
                    currentPlayer.setMediaTime(0);
                    currentPlayer = null;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Fills the placeholders in string 34 with strings 47 to 54. replace handles only the first
     * occurrence of each placeholder, and loadStrings must have run first.
     */
    public static final void initCredits() {
        creditsText = PageCache.replace(PageCache.replace(PageCache.replace(PageCache.replace(PageCache.replace(PageCache.replace(PageCache.replace(PageCache.replace(PageCache.getString(34), "%F", PageCache.getString(47)), "%M", PageCache.getString(48)), "%J", PageCache.getString(49)), "%B", PageCache.getString(52)), "%L", PageCache.getString(53)), "%D", PageCache.getString(54)), "%Q", PageCache.getString(50)), "%W", PageCache.getString(51));
    }

    /**
     * x is the horizontal centre of the text because of the HCENTER anchor, and the final white
     * pass is drawn over the outline.
     */
    public static void drawShadowText(Graphics g, String text, int x, int y) {
        g.setColor(276381837);
        // Four diagonal 1 px offsets form the outline.
        g.drawString(text, x - 1, y + 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString(text, x - 1, y - 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString(text, x + 1, y - 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString(text, x + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
        g.setColor(-1);
        g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
    }
}
