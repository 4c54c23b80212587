import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loads the sounds: "/snd" + index + ".wav", 1 to 3 music and 4 to 10 effects. A sound that
 * cannot be loaded, as on a machine without audio, stays null and is not played.
 */
public final class Preloader {

    /**
     * There are eleven slots so sound indexes 1 to 10 can be used directly; slot 0 is never loaded
     * by the shell.
     */
    static final Player[] players = new Player[11];

    /**
     * Loads the sound of that index once.
     */
    public static void loadSound(int index) {
        if (players[index] != null) {
            return;
        }
        try {
            InputStream stream = Preloader.class.getResourceAsStream("/snd" + index + ".wav");
            Player player = Manager.createPlayer(stream, "audio/x-wav");
            // Realizing and prefetching here moves the loading delay out of the first play.
            player.realize();
            player.prefetch();
            players[index] = player;
        } catch (Throwable e) {
            // A failed load leaves the slot null, so the next call tries the load again.
            players[index] = null;
        }
    }
}
