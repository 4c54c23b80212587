import javax.microedition.lcdui.Graphics;

/**
 * An effect or a look of the ball, drawn from one layout of the tables file (Sprites.actorLayouts
 * and actorPaths). Layout values: 0 shape (0 disc, 1 ring, 2 burst of lines), 1 number of lines,
 * 2 and 3 the colour's high and low 16 bits, 4 and 5 the radius at the first and last frame, 6 the
 * frames it lasts (0: endless). The path gives one offset per frame, dx in the high and dy in the
 * low 16 bits.
 */
public final class Actor extends Sprite {

    // A hidden actor only moves on when its user calls advance; the others count their own frames.
    public boolean hidden;
    private boolean shown;
    private int[] layout;
    private int[] path;
    private int frame;

    public Actor(int kind, int x, int y, int radius, int animationId) {
        super(kind, x, y, radius, animationId, 0);
    }

    public void setLayout(int[] layout, int[] path) {
        this.layout = layout;
        this.path = path;
    }

    public void setVisible(boolean shown) {
        this.shown = shown;
    }

    /**
     * Moves the effect to the given frame; 0 once it has run its length.
     */
    public int advance(int frame) {
        this.frame = frame;
        // Returns 1 while the effect lasts: always for an endless one, otherwise for frames 0 to
        // length - 1.
        return layout[6] == 0 || frame < layout[6] ? 1 : 0;
    }

    protected void update() {
        if (!hidden) {
            frame++;
        }
    }

    protected void draw() {
        if (!shown) {
            return;
        }
        int length = layout[6];
        // The radius moves linearly from layout[4] to layout[5] and then holds. From 4 to 12 over
        // 8 frames gives 6 at frame 2.
        int radius = length == 0 ? layout[4] : layout[4] + (layout[5] - layout[4]) * Math.min(frame, length) / length;
        int x = posX;
        int y = posY;
        if (path.length > 0) {
            // The path repeats when it is shorter than the effect.
            int offset = path[frame % path.length];
            x += offset >> 16;
            // Both halves keep their sign: 0xFFFF0002 gives dx -1 and dy 2.
            y += (short) offset;
        }
        Graphics graphics = Platform.getPainter().graphics;
        graphics.setColor(layout[2] << 16 | layout[3] & 0xffff);
        switch (layout[0]) {
            case 0:
                graphics.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
                break;
            case 1:
                graphics.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
                break;
            default:
                for (int line = 0; line < layout[1]; line++) {
                    // Lines are spread evenly in degrees, so 4 lines point at 0, 90, 180 and 270.
                    Util.toCartesian(line * 360 / layout[1], radius);
                    graphics.drawLine(x, y, x + Util.cartesianX, y + Util.cartesianY);
                }
                break;
        }
    }
}
