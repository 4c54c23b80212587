/*
 * Launches with a demo JAD, checks that a prompt starting with labels[0][11] comes before the
 * title menu, then wins level 2 with unlockedLevels forced to 2 and checks that the count stays 2
 * and the next screen offers the full game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoTest {

    @Test
    public void aDemoBuildAsksFirstAndNeverUnlocksPastLevelTwo() {
        Phone.pastLanguageMenu("--propertiesjad", "src/test/resources/demo.jad");
        Phone.waitFor(() -> KeyPoller.isDemo);
        assertTrue(HelpTest.lines(Phone.menu()).startsWith(Sprites.labels[0][11]));
        Phone.press(Phone.FIRE);
        Phone.sleep(600);
        Phone.press(Phone.FIRE);
        Phone.sleep(600);
        assertEquals(KeyPoller.mainInstance.titleMenu, Phone.menu());
        Phone.set(Sprites.class, null, "unlockedLevels", new Integer(2));
        Phone.startLevel(2);
        Phone.closeIntro();
        Phone.breakAllBricks();
        Phone.waitFor(() -> KeyPoller.currentGame == null);
        assertEquals(2, Phone.get(Sprites.class, null, "unlockedLevels"));
        Phone.waitFor(() -> Phone.menu() != null);
        Phone.sleep(1100);
        Phone.press(Phone.FIRE);
        Phone.sleep(600);
        // The trailing space comes from HelpTest.lines, which appends one after every item.
        assertEquals("Buy the full game ", HelpTest.lines(Phone.menu()));
    }
}
