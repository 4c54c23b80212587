/*
 * Unlocks levels up to 15 and wins level 15, checking that the unlock count reaches 16, the
 * outcome is 5 and the result names labels 12 and 13. Play then opens tier menu 42 with two tiers,
 * and choosing the second makes level 16 the grid's first level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TierTest {

    @Test
    public void finishingTheFirstTierTellsSoAndPlayThenOffersTheTiers() {
        Phone.toTitleMenu();
        Phone.set(Sprites.class, null, "unlockedLevels", new Integer(15));
        // Level 15 is the last cell of the first tier's 4-column grid, at row 3, column 3.
        Phone.startLevel(15);
        Phone.closeIntro();
        Phone.breakAllBricks();
        Phone.waitFor(() -> KeyPoller.currentGame == null && Phone.menu() != null);
        assertEquals(16, Phone.get(Sprites.class, null, "unlockedLevels"));
        assertEquals(5, InputHandler.outcome);
        String result = HelpTest.lines(Phone.menu());
        assertTrue(result, result.contains(Sprites.labels[0][12]) && result.contains(Sprites.labels[0][13]));
        Phone.sleep(1100);
        Phone.press(Phone.FIRE);
        Phone.sleep(600);
        assertEquals(KeyPoller.mainInstance.titleMenu, Phone.menu());
        Phone.choose("Play");
        Menu tiers = Phone.menu();
        assertEquals(42, tiers.titleIndex);
        assertEquals(2, tiers.items.size());
        Phone.choose(Sprites.labels[0][1]);
        assertEquals(16, Phone.get(Sprites.class, KeyPoller.mainInstance, "firstLevel"));
    }
}
