import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the class the host runs. It shows the full-screen canvas and starts the shell's loop
 * in its own thread.
 */
public class PlatformMIDlet extends MIDlet {

    static PlatformMIDlet instance;
    static Display display;
    static GameScreen mainScreen;

    protected void startApp() {
        // A resume after pauseApp only shows the screen again; the loop is still running.
        if (instance != null) {
            display.setCurrent(mainScreen);
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        mainScreen = new GameScreen();
        display.setCurrent(mainScreen);
        // The loop runs in its own thread, so startApp returns at once to the host.
        new Thread(new Sprites()).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The running flag is cleared before notifyDestroyed tells the host that the MIDlet has
        // ended.
        KeyPoller.running = false;
        notifyDestroyed();
    }
}
