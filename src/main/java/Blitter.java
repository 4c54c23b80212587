import javax.microedition.lcdui.Graphics;

/**
 * Draws single frames out of images that hold a grid of equal frames.
 */
public final class Blitter {

    /**
     * Draws frame (column, row) of an image cut into columns x rows frames with its top-left
     * corner at x, y.
     */
    public static void drawFrame(Picture picture, int x, int y, int columns, int rows, int column, int row) {
        if (picture == null) {
            return;
        }
        int width = picture.image.getWidth() / columns;
        int height = picture.image.getHeight() / rows;
        Graphics graphics = Platform.getPainter().graphics;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // clipRect narrows the current clip to one frame; the clip saved above is put back
        // afterwards.
        graphics.clipRect(x, y, width, height);
        // Shifting the whole image puts the wanted frame at x, y. A frame width of 16 and column 3
        // draw the image at x - 48.
        graphics.drawImage(picture.image, x - column * width, y - row * height, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws value with digits places from a strip of the ten digits, left to right from x, with
     * spacing pixels between places. Leading zeros are drawn only when zeros is set.
     */
    public static void drawNumber(Picture strip, int value, int digits, int x, int y, int spacing, boolean zeros) {
        if (strip == null) {
            return;
        }
        int width = strip.image.getWidth() / 10;
        int divisor = 1;
        for (int place = 1; place < digits; place++) {
            divisor *= 10;
        }
        boolean leading = true;
        for (int place = 0; place < digits; place++) {
            // Places above digits are lost, so 1234 in 3 places draws 234.
            int digit = value / divisor % 10;
            divisor /= 10;
            // The last place always counts, so 0 still draws one digit. Blank places still take
            // their width.
            leading = leading && digit == 0 && place < digits - 1;
            if (!leading || zeros) {
                drawFrame(strip, x, y, 10, 1, digit, 0);
            }
            x += width + spacing;
        }
    }

    /**
     * The screen height left between a top and a bottom margin.
     */
    public static int availableHeight(int top, int bottom) {
        return KeyPoller.screenHeight - top - bottom;
    }
}
