/*
 * Opens the pause menu in level 0 with the right soft key and tries each of its items. Resume
 * closes it and clears InputHandler.released, while Options and Help open and the right soft key
 * returns to the same pause menu. Quit game and Main menu each need a confirming fire press before
 * the title menu comes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseMenuResumesOpensOptionsAndHelpQuitsAndRestarts() {
        Phone.toTitleMenu();
        Phone.startLevel(0);
        Phone.closeIntro();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(600);
        Menu pause = KeyPoller.mainInstance.gameMenu;
        assertSame(pause, Phone.menu());
        assertTrue(InputHandler.released);
        Phone.choose("Resume");
        assertNull(Phone.menu());
        assertFalse(InputHandler.released);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(600);
        Phone.choose("Options");
        // Options reached from pause shows two items, unlike the title's options, which also offer
        // Language.
        assertEquals(2, Phone.menu().items.size());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(600);
        assertSame(pause, Phone.menu());
        Phone.choose("Help");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(600);
        assertSame(pause, Phone.menu());
        Phone.choose("Quit game");
        // Quitting a level that was about to be won runs no further frame and queues no tune.
        Phone.breakAllBricks();
        // Zeroing the scheduler counter first lets the check below show that nothing was queued
        // once the quit was confirmed.
        Scheduler.scheduled = 0;
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> KeyPoller.currentGame == null);
        Phone.sleep(600);
        assertSame(KeyPoller.mainInstance.titleMenu, Phone.menu());
        // Outcome 3 is the value a confirmed quit leaves in InputHandler.
        assertEquals(3, InputHandler.outcome);
        assertEquals(0, Scheduler.scheduled);
        // Restart asks too, and as its code does, goes back to the title menu.
        Phone.startLevel(0);
        Phone.closeIntro();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(600);
        Phone.choose("Main menu");
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> KeyPoller.currentGame == null);
        Phone.sleep(600);
        assertSame(KeyPoller.mainInstance.titleMenu, Phone.menu());
    }
}
