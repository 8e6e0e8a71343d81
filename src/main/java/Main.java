import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static boolean running = true;
    public static Main instance;
    private static int started = 0;

    public Main() {
        instance = this;
    }

    public void startApp() {
        // startApp runs again after every resume, so the counter makes the canvas get built only
        // on the first call.
        if (started == 0) {
            try {
                new GameCanvas(this);
            } catch (Exception ex) {
                // Canvas creation failed
            }
            started++;
        }
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) {
        running = false;
        instance = null;
    }

    public static void stop() {
        running = false;
    }
}
