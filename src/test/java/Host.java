import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator without a window, set up as its Headless launcher does. Each test class runs in a
 * JVM of its own (see pom.xml), since the game keeps its state in statics.
 */
public class Host {

    /** The whole MIDlet, started by MicroEmulator in this JVM, so its statics can be read. */
    public static GameCanvas start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--device", "device/game-device.xml", "Main"});
        await("the canvas", () -> GameCanvas.instance != null);
        return GameCanvas.instance;
    }

    /** Starts the MIDlet and goes through the logos and the story to the main menu. */
    public static GameCanvas toMainMenu() throws Exception {
        start();
        await("the title", () -> GameCanvas.instance.currentScreen != null);
        await("the intro story", () -> screen().mode == -3);
        press(ZERO);
        await("the main menu", () -> screen().mode == 2 && screen().menuReady);
        return GameCanvas.instance;
    }

    /** The main menu: starts the game on the first call, later leaves a page with the back key. */
    public static void mainMenu() throws Exception {
        if (GameCanvas.instance == null) {
            toMainMenu();
        } else if (screen().menuId != 0) {
            press(BACK);
        }
        awaitMenu(0);
    }

    /** Waits for the menu to open, and two ticks more, so that setMenu has filled it in. */
    public static void awaitMenu(int menu) throws Exception {
        await("menu " + menu, () -> screen().menuId == menu);
        long opened = GameCanvas.gameTime;
        await("two ticks", () -> GameCanvas.gameTime >= opened + 120);
    }

    /** Moves the cursor down to the row, one key press at a time, and selects it with FIRE. */
    public static void choose(int row) throws Exception {
        for (int i = 0; i < 12 && GameScreen.scrollPos != row; i++) {
            int from = GameScreen.scrollPos;
            press(DOWN);
            await("the cursor to move", () -> GameScreen.scrollPos != from);
        }
        if (GameScreen.scrollPos != row) {
            throw new AssertionError("cannot reach row " + row);
        }
        press(FIRE);
    }

    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static final int BACK = -21, FORWARD = -22, ZERO = '0';

    public static GameScreen screen() {
        return GameCanvas.instance.currentScreen;
    }

    /** Presses and releases a key as a player would, a few ticks apart. */
    public static void press(int key) throws InterruptedException {
        GameCanvas.instance.keyPressed(key);
        Thread.sleep(150);
        GameCanvas.instance.keyReleased(key);
        Thread.sleep(150);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 20 s for the condition; fails the test with what was awaited. */
    public static void await(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (c.holds()) {
                    return;
                }
            } catch (NullPointerException e) {
                // the screen is being replaced
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(30);
        }
    }

    /** The emulator alone: record stores in memory, fonts and images, no MIDlet. */
    public static void emulator() {
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent display = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return Host.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        MIDletBridge.setMicroEmulator(common);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }
}
