import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit. */
public class ExitTest {

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        Host.toMainMenu();
        Main main = Main.instance;
        Host.choose(6);
        Host.await("the loop to end", () -> !Main.running);
        // After the loop the game calls notifyDestroyed, so MicroEmulator drops the MIDlet's
        // context (and does not call destroyApp: Main.instance stays set).
        Host.await("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(main) == null);
        assertNotSame(main, MIDletBridge.getCurrentMIDlet());
        assertFalse(Sprites.playing);
    }
}
