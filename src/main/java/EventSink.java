import java.util.Hashtable;
import java.util.Vector;

/**
 * Plays the animations of one sprite set. A set ("/s" + id) is one image strip of equal frames
 * and a list of sequences, each a list of frames with their delays in ticks, and a few values
 * (0 to 3: the hit box). A sequence plays once unless looping is set; when it ends, the running
 * game hears of it through applyFlags.
 */
public class EventSink {

    /**
     * Loaded sets by id, shared by every sink of that id until released.
     */
    private static final Hashtable sets = new Hashtable();
    private static final Vector pending = new Vector();
    private static int epoch;

    public boolean visible = true;
    // Ticks per frame; 0 takes each frame's own delay.
    public int frameDelay;
    public boolean looping;
    // A pinned sink keeps its frame when resetAll restarts the others.
    public boolean pinned;
    public int current;
    // Set once the end of the sequence has been reported.
    public boolean consumed;
    private final SpriteSet set;
    private int frame;
    private int timer;
    private boolean playing;
    private int started;

    public EventSink(int id) {
        set = load(id);
        // A new sink takes the current epoch, so a resetAll made before it existed does not
        // restart it.
        started = epoch;
        setAnimation(0);
    }

    public final void setAnimation(int sequence) {
        current = sequence;
        play(0);
    }

    public final void setFrame(int sequence, int frame) {
        current = sequence;
        play(frame);
    }

    /**
     * Plays the current sequence again from the given frame.
     */
    public final void play(int frame) {
        this.frame = frame;
        timer = 0;
        playing = true;
        consumed = false;
    }

    public final int getFrame() {
        return frame;
    }

    public final int getFrameCount(int sequence) {
        return set.frames[sequence].length;
    }

    public final boolean isPlaying() {
        return playing;
    }

    public final int valueAt(int index) {
        return set.values[index];
    }

    public void update() {
        // The restart waits for the sink's own update, so a sink that is not updated stays where
        // it was.
        if (started != epoch && !pinned) {
            started = epoch;
            play(0);
        }
        if (!playing) {
            return;
        }
        // A delay of 0 or 1 advances one frame on every update.
        int delay = frameDelay > 0 ? frameDelay : set.delays[current][frame];
        if (++timer < delay) {
            return;
        }
        timer = 0;
        if (frame + 1 < set.frames[current].length) {
            frame++;
        } else if (looping) {
            frame = 0;
        } else {
            // Without a running game the end is never reported, not even later, since the sink has
            // stopped playing.
            playing = false;
            if (!consumed && KeyPoller.currentGame != null) {
                consumed = true;
                KeyPoller.currentGame.applyFlags(this, current, set.endFlags[current]);
            }
        }
    }

    /**
     * Draws the current frame centred on x, y.
     */
    public final void drawAt(int x, int y) {
        if (!visible) {
            return;
        }
        // Each frame is the strip width divided by frameCount, and the full strip height.
        int width = set.image.image.getWidth() / set.frameCount;
        Blitter.drawFrame(set.image, x - (width >> 1), y - (set.image.image.getHeight() >> 1), set.frameCount, 1, set.frames[current][frame], 0);
    }

    /**
     * Queues a set to be loaded by finishLoading.
     */
    public static void preload(int id) {
        pending.addElement(new Integer(id));
    }

    public static void finishLoading() {
        while (!pending.isEmpty()) {
            // Loading an id that is already loaded reuses the cached set.
            load(((Integer) pending.elementAt(0)).intValue());
            pending.removeElementAt(0);
        }
    }

    public static void loadFrames(int id) {
        load(id);
    }

    /**
     * Restarts every sink but the pinned ones at their next update, so that animations start in
     * step after a level has loaded.
     */
    public static void resetAll() {
        epoch++;
    }

    /**
     * Drops a loaded set; sinks already made from it keep it.
     */
    public static void release(int id) {
        sets.remove(new Integer(id));
    }

    /**
     * Drops every loaded set except the ones kept.
     */
    public static void releaseImages(int[] kept) {
        Hashtable keep = new Hashtable();
        for (int index = 0; index < kept.length; index++) {
            Object set = sets.get(new Integer(kept[index]));
            if (set != null) {
                keep.put(new Integer(kept[index]), set);
            }
        }
        // Only kept ids that were loaded come back; the others stay unloaded.
        sets.clear();
        for (int index = 0; index < kept.length; index++) {
            Object set = keep.get(new Integer(kept[index]));
            if (set != null) {
                sets.put(new Integer(kept[index]), set);
            }
        }
    }

    private static SpriteSet load(int id) {
        Integer key = new Integer(id);
        SpriteSet set = (SpriteSet) sets.get(key);
        if (set == null) {
            set = new SpriteSet(Platform.openResourceStream("/s" + id));
            sets.put(key, set);
        }
        return set;
    }

    private static final class SpriteSet {
        final Picture image;
        final int frameCount;
        final int[][] frames;
        final int[][] delays;
        final int[] endFlags;
        final int[] values;

        SpriteSet(DataReader reader) {
            // The PNG length is a signed short, so a strip must be under 32768 bytes.
            byte[] png = new byte[reader.readShort()];
            reader.readFully(png);
            image = Platform.createImage(png, 0, png.length);
            // This short is a frame width: a strip 128 wide with 16-pixel frames holds 8.
            frameCount = image.image.getWidth() / reader.readShort();
            int sequences = reader.readShort();
            frames = new int[sequences][];
            delays = new int[sequences][];
            endFlags = new int[sequences];
            for (int sequence = 0; sequence < sequences; sequence++) {
                int count = reader.readShort();
                frames[sequence] = new int[count];
                delays[sequence] = new int[count];
                for (int index = 0; index < count; index++) {
                    // Frame indices, delays and end flags are signed bytes, -128 to 127.
                    frames[sequence][index] = reader.readByte();
                    delays[sequence][index] = reader.readByte();
                }
                endFlags[sequence] = reader.readByte();
            }
            values = new int[reader.readShort()];
            for (int index = 0; index < values.length; index++) {
                // Values 0 to 3 are the hit box, read through valueAt.
                values[index] = reader.readShort();
            }
            reader.close();
        }
    }
}
