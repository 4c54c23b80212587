import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelCounterTest {

    @Test
    public void aDefeatCountsInItsOwnLevelOnly() {
        Phone.toTitleMenu();
        Phone.press(121);
        Phone.startLevel(6);
        Phone.closeIntro();
        assertEquals(30, Level.agents[0].kind);
        // Taking 3 lives from the kind 30 agent counts as one defeat.
        Level.agents[0].loseLife(3);
        assertEquals(1, Level.hitCount);
        Phone.breakAllBricks();
        Phone.waitFor(() -> KeyPoller.currentGame == null && Phone.menu() != null);
        Phone.sleep(1100);
        Phone.press(Phone.FIRE);
        // With every level open, OK goes back to the grid on the level just won; it starts again.
        Phone.sleep(600);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> KeyPoller.currentGame != null);
        assertEquals(6, InputHandler.currentLevel);
        // The replayed level starts counting from 0 again.
        assertEquals(0, Level.hitCount);
    }
}
