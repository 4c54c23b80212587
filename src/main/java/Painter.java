/*
 * Wraps the MIDP Graphics held in graphics and passes each drawing call straight to it, so
 * graphics must be set before any call; only drawImage adds a rule of its own.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draws on the off-screen frame that GameScreen shows.
 */
public final class Painter {

    Graphics graphics;

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * A slot without an image draws nothing.
     */
    public void drawImage(Picture picture, int x, int y, int anchor) {
        if (picture == null) {
            return;
        }
        // The anchor reaches Graphics.drawImage unchanged, so it takes MIDP anchor bits; MenuItem
        // passes its menu's anchor here.
        graphics.drawImage(picture.image, x, y, anchor);
    }
}
