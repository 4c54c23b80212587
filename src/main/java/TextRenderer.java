import javax.microedition.lcdui.Graphics;

/**
 * Draws text in white with one of Platform's six fonts. A vertically centred anchor is turned
 * into a top anchor half a line higher, since MIDP text takes no VCENTER.
 */
public final class TextRenderer {

    public static int fontHeight(int font) {
        return Platform.getFont(font).getHeight();
    }

    public static int stringWidth(int font, String text) {
        return Platform.getFont(font).stringWidth(text);
    }

    public static void drawString(int font, String text, int x, int y, int anchor) {
        // Null text draws nothing.
        if (text == null) {
            return;
        }
        Graphics graphics = Platform.getPainter().graphics;
        graphics.setFont(Platform.getFont(font));
        // Text is always white. The painter's colour is left changed afterwards.
        graphics.setColor(0xffffff);
        if ((anchor & Graphics.VCENTER) != 0) {
            // With a font height of 15, y moves up by 7.
            y -= fontHeight(font) >> 1;
            // VCENTER is swapped for TOP: anchor 3 (HCENTER|VCENTER) becomes 17.
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        graphics.drawString(text, x, y, anchor);
    }
}
