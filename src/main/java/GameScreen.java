import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas. The shell draws every frame into an off-screen image through
 * Platform's painter; paint only copies that image, so drawing stays on the loop thread.
 */
public final class GameScreen extends Canvas {

    static int counter;          // frames shown
    static int secondCounter;    // frames shown during the last whole second
    private static int framesThisSecond;
    private static long secondStart;
    private final Image buffer;

    GameScreen() {
        // Full-screen mode is set before the buffer is sized from the canvas.
        setFullScreenMode(true);
        buffer = Image.createImage(getWidth(), getHeight());
        Platform.graphics = buffer.getGraphics();
        // Both the shared graphics and the painter draw into the buffer.
        Platform.painter.graphics = Platform.graphics;
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        counter++;
        framesThisSecond++;
        long now = System.currentTimeMillis();
        // secondCounter is refreshed after at least a second. The first paint closes a window at
        // once, since secondStart begins at 0.
        if (now - secondStart >= 1000L) {
            secondCounter = framesThisSecond;
            framesThisSecond = 0;
            secondStart = now;
        }
    }

    static void sync() {
        PlatformMIDlet.mainScreen.serviceRepaints();
    }

    static void flush() {
        PlatformMIDlet.mainScreen.repaint();
        // serviceRepaints waits for paint, so the frame is on screen before the loop goes on.
        PlatformMIDlet.mainScreen.serviceRepaints();
    }

    /**
     * Digits '0' to '9' give 1 to 10, the left and right soft keys 14 and 13, and the game actions
     * FIRE, UP, DOWN, LEFT and RIGHT 16 to 20. Other keys give 0.
     */
    private int toKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0 + 1;
        }
        // -6 and -7 are taken as the left and right soft keys.
        if (keyCode == -6) {
            return 14;
        }
        if (keyCode == -7) {
            return 13;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case FIRE:
                return 16;
            case UP:
                return 17;
            case DOWN:
                return 18;
            case LEFT:
                return 19;
            case RIGHT:
                return 20;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        KeyPoller.mainInstance.keyPressed(keyCode, toKey(keyCode));
    }

    protected void keyReleased(int keyCode) {
        KeyPoller.mainInstance.keyReleased(toKey(keyCode));
    }

    protected void hideNotify() {
        // An interruption releases every held key, which pauses a running game.
        if (KeyPoller.mainInstance != null) {
            KeyPoller.mainInstance.keyPressed(0, 15);
        }
    }
}
