/*
 * Chooses Exit and checks the question, cancels with the right soft key and checks the shell still
 * runs, then chooses Exit again and confirms with FIRE, which must clear running.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() {
        Phone.toTitleMenu();
        Phone.choose("Exit");
        assertTrue(HelpTest.lines(Phone.menu()).startsWith("Do you really want to exit?"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(600);
        assertTrue(KeyPoller.running);
        Phone.choose("Exit");
        Phone.press(Phone.FIRE);
        assertFalse(KeyPoller.running);
    }
}
