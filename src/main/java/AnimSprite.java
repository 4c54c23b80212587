/**
 * A menu animation: a sprite set played at a point of the screen and drawn by update.
 */
public final class AnimSprite extends EventSink {

    private int x;
    private int y;

    public AnimSprite(int id) {
        super(id);
    }

    public void setVariant(int variant) {
        setAnimation(variant);
    }

    public void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void update() {
        super.update();
        // The frame advances before it is drawn.
        drawAt(x, y);
    }

    /**
     * Loads the sets queued for the menu animations.
     */
    public static void loadSprites() {
        finishLoading();
    }

    public static void releaseSource(int id) {
        release(id);
    }

    public static void unloadSet(int id) {
        // This does the same as releaseSource: the set leaves the shared cache, and sinks made
        // from it keep it.
        release(id);
    }
}
