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
        // once; a build that failed is reported and tried again on the next call.
        if (started == 0) {
            try {
                new GameCanvas(this);
                started++;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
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
