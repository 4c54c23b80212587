import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the sound of an index at the volume of setting 1; volume 0 plays nothing. A new sound
 * stops the one before, and a sound that fails to play is dropped quietly.
 */
public final class Scheduler {

    // The index of the sound last asked for at a volume above 0, -1 for none.
    static int scheduled = -1;
    private static Player current;

    public static void schedule(int index) {
        int volume = KeyPoller.readSetting(1);
        if (volume == 0) {
            return;
        }
        // scheduled is set before the load, so it holds the request even when the sound cannot
        // play.
        scheduled = index;
        // The old sound ends even when the new one fails to load.
        stop();
        Preloader.loadSound(index);
        Player player = Preloader.players[index];
        if (player == null) {
            return;
        }
        current = player;
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // VolumeControl levels run from 0 to 100, so setting 3 gives 99.
                control.setLevel(volume * 33);
            }
            // Rewinding makes a sound played before start again from its beginning.
            player.setMediaTime(0);
            player.start();
        } catch (Throwable e) {
        }
    }

    public static void stop() {
        if (current == null) {
            return;
        }
        try {
            current.stop();
        } catch (Throwable e) {
        }
        // current is cleared even when stop fails.
        current = null;
    }
}
