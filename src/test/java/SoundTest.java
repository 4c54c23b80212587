/*
 * Turns music on and starts level 0. While the intro text keeps the level quiet, it calls
 * InputHandler.requestSound directly and reads Scheduler.scheduled to see which request was
 * queued. It then checks that volume zero queues nothing, and that with music on, resuming queues
 * a tune numbered 1 to 3 and refuses a later effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {

    private static void request(int index) {
        InputHandler.requestSound(index);
    }

    @Test
    public void effectsReachTheSchedulerByTheRequestRulesAndVolumeZeroPlaysNothing() {
        Phone.toTitleMenu();
        Phone.choose("Options");
        Phone.choose("Music: On");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(600);
        Phone.startLevel(0);
        // The intro text keeps the level quiet, so only these requests are heard.
        Phone.sleep(3800);
        // Requests 9, 7 and 8 in a row leave 7 queued; a later 8 leaves it at 7, while a 5
        // replaces it.
        request(9);
        request(7);
        request(8);
        Phone.sleep(200);
        assertEquals(7, Scheduler.scheduled);
        request(8);
        Phone.sleep(200);
        assertEquals(7, Scheduler.scheduled);
        request(5);
        Phone.sleep(200);
        assertEquals(5, Scheduler.scheduled);
        // Option 1 is the volume; at zero, the request for 4 below is dropped and the counter
        // stays at 5.
        KeyPoller.setOption(1, 0);
        Phone.sleep(600);
        request(4);
        Phone.sleep(200);
        assertEquals(5, Scheduler.scheduled);
        // With music on, resuming the level queues a tune and refuses effects.
        KeyPoller.setOption(1, 2);
        KeyPoller.setOption(2, 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(600);
        Phone.choose("Resume");
        Phone.sleep(200);
        int tune = Scheduler.scheduled;
        assertTrue(tune >= 1 && tune <= 3);
        Phone.sleep(600);
        request(4);
        Phone.sleep(200);
        assertEquals(tune, Scheduler.scheduled);
    }
}
