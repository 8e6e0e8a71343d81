/*
 * Runs a J2ME full-screen game. The constructor loads strings, save data and three logos, shows
 * the canvas, and then starts a thread that calls update about every 60 ms. While no screen
 * exists, paint steps through a splash sequence and then creates the first GameScreen. After that,
 * painting and updating go to currentScreen. Key events set and clear bits in the static keyState.
 * hideNotify and showNotify pause and resume the game, and a 4-second timer can delay the music
 * restart.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by showNotify when the game is not already paused. While it is true, update restarts the
     * music only once resumeStartTime is more than 4000 ms old, and then clears it.
     */
    public static boolean resumePending = false;
    public static long resumeStartTime = 0;

    public static GameCanvas instance;
    public Display display;
    public static long gameTime;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Bit set of the keys currently held, built from keyToFlag. It is zeroed when a pause ends, so
     * the key that resumed the game never reaches the screen.
     */
    public static int keyState = 0;
    public GameScreen currentScreen;
    private Image cmccLogo;
    private Image cpLogo;
    private Image gameLogo;
    public static String loadingText = "";
    /**
     * Counts paint calls while no screen exists. Values 0–19 show the first logo, 20–39 the
     * second, 40–59 the game logo, and 60 or more creates the screen.
     */
    private int splashFrame = 0;
    private boolean skipSplash = false;
    public static boolean visible = true;
    public static boolean paused = false;
    /**
     * hideNotify copies this into paused.
     */
    public static boolean pauseOnHide = true;
    /**
     * update flips blink at most once per 200 ms. The pause text flashes with it.
     */
    public static long lastBlinkTime;
    public static boolean blink;

    public GameCanvas(MIDlet m) throws Exception {
        super();
        super.setFullScreenMode(true);
        instance = this;

        new PageCache();
        PageCache.loadStrings("/lang.dat");
        Sprites.initCredits();
        loadingText = PageCache.getString(31);
        display = Display.getDisplay(m);
        GameScreen.canvas = this;
        display.setCurrent(this);
        gameTime = System.currentTimeMillis();

        // Read after full-screen mode is set, then cached as statics for all drawing.
        GameCanvas.screenWidth = getWidth();
        GameCanvas.screenHeight = getHeight();

        GameScreen.loadSave();

        // A failed load only prints a message. Drawing the null image later throws inside paint,
        // which swallows it, so splashFrame still advances.
        try {
            cmccLogo = Image.createImage("/cmcc.png");
            cpLogo = Image.createImage("/cp.png");
            gameLogo = Image.createImage("/game.png");
        } catch (Exception e) {
            System.out.println("exception occured");
        }

        // Started last, so the loop sees the fields set above.
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        Sprites.paintFrame(g);
        try {
            // Until Main.instance exists, only Sprites.paintFrame draws.
            if (Main.instance == null) {
                return;
            }

            g.setClip(0, 0, getWidth(), getHeight());
            if (paused) {
                String s = PageCache.getString(44);
                boolean steady = false;
                // In screen states 1 and -2 the pause text stays steady instead of blinking.
                if (currentScreen != null
                        && (currentScreen.state == 1 || currentScreen.state == -2)) {
                    steady = true;
                }

                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(-1);
                // On blink-off frames only the black screen is drawn.
                if (!(blink || steady)) {
                    return;
                }

                g.drawString(s, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                return;
            }

            if (currentScreen != null) {
                currentScreen.paint(g);
            } else if (currentScreen == null) {
                // run repaints each cycle while currentScreen is null, so the splash advances by
                // paints. For example, splashFrame 25 shows cpLogo.
                splashFrame++;

                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (splashFrame < 20) {
                    g.drawImage(cmccLogo, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else if (splashFrame < 40) {
                    g.drawImage(cpLogo, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else if (splashFrame < 60) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(gameLogo, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (!skipSplash) {
                        g.drawImage(gameLogo, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                    // The logos are dropped once the splash ends. skipSplash, set by a key press,
                    // suppresses the final game-logo draw.
                    cmccLogo = null;
                    cpLogo = null;
                    gameLogo = null;
                    currentScreen = new GameScreen((byte) -2);
                }

            } else if (GameCanvas.screenWidth != 0) {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(-1);
                g.setFont(GameScreen.smallFont);
                g.drawString(GameCanvas.loadingText, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                        Graphics.TOP | Graphics.HCENTER);
            }
        } catch (Exception e) {
        }
    }

    // Maps a key code to its bit in keyState.
    public int keyToFlag(int i) {
        // Soft keys -22 and -21 are checked first, then the numeric keys, then game actions.
        // KEY_NUM2 and UP both give 2, so either moves the same way.
        switch (i) {
            case -22:
                return 64;
            case -21:
                return 128;
            case KEY_POUND:
                return 16384;
            case KEY_STAR:
                return 4096;
            case KEY_NUM0:
                return 8192;
            case KEY_NUM1:
                return 256;
            case KEY_NUM3:
                return 512;
            case KEY_NUM4:
                return 8;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 16;
            case KEY_NUM2:
                return 2;
            case KEY_NUM7:
                return 1024;
            case KEY_NUM8:
                return 4;
            case KEY_NUM9:
                return 2048;
        }

        // Any key with no mapping gets 0x8000, so all unmapped keys share one bit.
        switch (this.getGameAction(i)) {
            case UP:
                return 2;
            case LEFT:
                return 0x8;
            case RIGHT:
                return 0x10;
            case DOWN:
                return 0x4;
            case FIRE:
                return 32;
            default:
                return 0x8000;
        }
    }

    public void keyPressed(int i) {
        if (currentScreen == null) {
            // Any key during the splash jumps to frame 60, so the next paint creates the screen.
            splashFrame = 60;
            skipSplash = true;
        }
        keyState |= keyToFlag(i);
    }

    public void keyReleased(int i) {
        // Only this key's bit is cleared. Because unmapped keys share 0x8000, releasing one of
        // them clears that bit for all of them.
        keyState &= ~keyToFlag(i);
    }

    public void showNotify() {
        if (!paused) {
            resumePending = true;
        }
        visible = true;
        // Only asks for a paint: MicroEmulator calls showNotify before the canvas is current, and
        // serviceRepaints there ends its event thread.
    	GameCanvas.instance.repaint();
    }

    public void hideNotify() {
        Sprites.stopMusic();
        if (currentScreen != null) {
            currentScreen.pauseIfIdle();
        }
        visible = false;
        // paused follows pauseOnHide, so with it false the game keeps running when hidden.
        paused = pauseOnHide;
    }

    public void update() {
        long t = System.currentTimeMillis();
        if ((t - lastBlinkTime) > 200L) {
            lastBlinkTime = t;
            blink = !blink;
        }

        if (paused) {
            if (visible) {
                // A held key or GameScreen.inUpdate ends the pause, and keyState is reset.
                if (keyState != 0 || GameScreen.inUpdate) {
                    keyState = 0;
                    paused = false;
                    // After a showNotify, the music waits for the 4 s timer. Otherwise it resumes
                    // at once.
                    if (resumePending) {
                        resumeStartTime = System.currentTimeMillis();
                    } else {
                        Sprites.resumeMusic();
                    }
                }

    	        // Repaints while paused so the blinking text is actually shown.
    	        GameCanvas.instance.repaint();
    	        GameCanvas.instance.serviceRepaints();
            }
        } else if (currentScreen != null && visible) {
            if (resumePending) {
                // Example: with resumeStartTime 10000, at time 14001 the difference is 4001, so
                // the music restarts and the flag clears.
                if ((System.currentTimeMillis() - resumeStartTime) > 4000L) {
                    resumePending = false;
                    Sprites.resumeMusic();
                }
            }

            currentScreen.update();
    	    GameCanvas.instance.repaint();
    	    GameCanvas.instance.serviceRepaints();
        }
    }

    public void run() {
        while (Main.running) {
            try {
                if (currentScreen == null) {
                    repaint();
                }
                long t = System.currentTimeMillis();
                update();
                // gameTime advances a fixed 60 per tick, not by wall-clock time.
                gameTime += 60L;
                t = System.currentTimeMillis() - t;
                // Sleeps out the rest of the 60 ms tick. For example, an update taking 15 ms is
                // followed by a 45 ms sleep, and one taking 60 ms or more gets no sleep.
                if (t < 60L) {
                    try {
                        Thread.sleep(60L - t);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
        }
        // Reached once Main.running turns false. Music stops, the MIDlet is destroyed and Sprites
        // are flushed.
        Sprites.stopMusic();
        if (GameCanvas.instance != null) {
            Main.instance.notifyDestroyed();
        }

        Sprites.flush();
    }
}
