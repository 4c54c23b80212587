/*
 * Raw key 85 on the title menu opens scores menu 33, which lists 41 levels, each 0 on a fresh
 * record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoresTest {

    @Test
    public void rawKey85OnTheMenusShowsTheFortyOneBestScores() {
        Phone.toTitleMenu();
        Phone.press(85);
        Phone.sleep(600);
        Menu scores = Phone.menu();
        assertEquals(33, scores.titleIndex);
        assertEquals(41, scores.items.size());
        assertEquals("Level 41   0", ((MenuItem) scores.items.elementAt(40)).getText());
    }
}
