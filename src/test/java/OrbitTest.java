import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OrbitTest {

    private static int rotation() {
        return ((Integer) Phone.get(Level.class, Level.instance, "rotation")).intValue();
    }

    @Test
    public void sideKeysTurnTheGapsClampedInOrbitAndFreeInArcade() {
        Phone.toTitleMenu();
        Phone.press(121);
        Phone.startLevel(1);
        Phone.closeIntro();
        assertEquals(1, Level.gameMode);
        Phone.hold(Phone.RIGHT, 2500);
        assertEquals(GameConfig.SCATTER_DELAY, rotation());
        Phone.hold(Phone.LEFT, 300);
        assertTrue(rotation() < GameConfig.SCATTER_DELAY);
        // A ball far outside the ring is lost and comes back to the launch point.
        Phone.press(Phone.FIRE);
        Sprite.sprites[0].setPosition(230, 160);
        Phone.waitFor(() -> Sprite.sprites[0].animator.current == 1);
        Phone.waitFor(() -> Level.actionPending);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(600);
        Phone.choose("Quit game");
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.menu() == KeyPoller.mainInstance.titleMenu);
        Phone.sleep(600);
        Phone.startLevel(2);
        Phone.closeIntro();
        assertEquals(1, Level.gameMode);
        Phone.hold(Phone.RIGHT, 2500);
        assertTrue(rotation() > GameConfig.SCATTER_DELAY);
    }
}
