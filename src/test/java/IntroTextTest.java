/*
 * Starts level 0, waits for the intro text and checks scrollOffset: DOWN adds 1, two UP presses
 * from 1 stop at 0, FIRE jumps to 6, and closing leaves text mode with an action pending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroTextTest {

    private static int offset() {
        return ((Integer) Phone.get(Level.class, Level.instance, "scrollOffset")).intValue();
    }

    @Test
    public void introScrollsWithUpAndDownAndPagesAndClosesWithSelect() {
        Phone.toTitleMenu();
        Phone.startLevel(0);
        Phone.sleep(3200);
        assertTrue(((Boolean) Phone.get(Level.class, null, "textMode")).booleanValue());
        Phone.press(Phone.DOWN);
        assertEquals(1, offset());
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(0, offset());
        Phone.press(Phone.FIRE);
        assertEquals(6, offset());
        Phone.closeIntro();
        assertFalse(((Boolean) Phone.get(Level.class, null, "textMode")).booleanValue());
        assertTrue(Level.actionPending);
    }
}
