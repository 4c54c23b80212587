/*
 * Wins level 0 by breaking every brick and checks the result text, the unlock count, the best
 * score and the saved award byte, then starts level 1 with fire. aLossShowsTheLossText starts no
 * phone itself: it closes the intro of a level already running in this JVM and drops health to
 * zero.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultTest {

    @Test
    public void aWinShowsScoreAndAwardsUnlocksAndOkStartsTheNextLevel() {
        Phone.toTitleMenu();
        Phone.startLevel(0);
        Phone.closeIntro();
        Level.scoreTotal = 120;
        Phone.breakAllBricks();
        Phone.waitFor(() -> KeyPoller.currentGame == null && Phone.menu() != null);
        String result = HelpTest.lines(Phone.menu());
        // Best still reads 0 while highScores[0] is 120 below, so the text shows the best held
        // before this win.
        assertTrue(result, result.startsWith("Score: 120 Best: 0"));
        assertTrue(result, result.contains("New awards:"));
        assertEquals(1, Phone.get(Sprites.class, null, "unlockedLevels"));
        assertEquals(120, ((int[]) Phone.get(Sprites.class, null, "highScores"))[0]);
        assertEquals(1, Platform.readRecord(0)[KeyPoller.settings.length + 1]);
        Phone.sleep(1100);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> KeyPoller.currentGame != null);
        assertEquals(1, InputHandler.currentLevel);
    }

    @Test
    public void aLossShowsTheLossText() {
        Phone.closeIntro();
        Level.health = 0;
        Phone.waitFor(() -> KeyPoller.currentGame == null && Phone.menu() != null);
        assertEquals(2, InputHandler.outcome);
        // The expected lines are label 10 wrapped to 136 pixels, the 176-pixel screen width less
        // 40.
        assertArrayEquals(Menu.wrapText(Sprites.labels[0][10], 176 - 40, 3), (String[]) Phone.get(Sprites.class, null, "helpLines"));
    }
}
