import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OrbitTest {

    private static int rotation() {
        return ((Integer) Phone.get(Level.class, Level.instance, "rotation")).intValue();
    }

    /**
     * The ball's distance from the centre of the 176x220 screen.
     */
    private static int distance() {
        // 88 and 110 are half of 176 and 220.
        int dx = Sprite.sprites[0].getX() - 88;
        int dy = Sprite.sprites[0].getY() - 110;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    @Test
    public void gapsCatchTheBallAndTurnClampedInOrbitAndFreeInArcade() {
        Phone.toTitleMenu();
        // This raw key code on the title menu precedes levels that report game mode 1.
        Phone.press(121);
        Phone.startLevel(1);
        Phone.closeIntro();
        assertEquals(1, Level.gameMode);
        int rounds = Level.ballCount;
        // Launched from the top gap through the centre, the ball meets the bottom gap, which
        // sends it back up.
        Phone.press(Phone.FIRE);
        // Below y 170 the ball has reached the bottom gap; back above 110, it has been sent up
        // again.
        Phone.waitFor(() -> Sprite.sprites[0].getY() > 170);
        Phone.waitFor(() -> Sprite.sprites[0].getY() < 110);
        // A ball still in play leaves no action pending.
        assertFalse(Level.actionPending);
        // Turned to the clamp, the gaps leave its path: it is lost and waits at the launch point.
        Phone.hold(Phone.RIGHT, 2500);
        assertEquals(GameConfig.MAX_ROTATION, rotation());
        Phone.waitFor(() -> Level.actionPending);
        assertEquals(rounds + 1, Level.ballCount);
        // A short left hold must move it off the clamp, so the clamp only stops further turning.
        Phone.hold(Phone.LEFT, 300);
        assertTrue(rotation() < GameConfig.MAX_ROTATION);
        Phone.press(Phone.SOFT_RIGHT);
        // The pause menu slides in; keys are ignored until it settles.
        Phone.sleep(600);
        Phone.choose("Quit game");
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.menu() == KeyPoller.mainInstance.titleMenu);
        Phone.sleep(600);
        Phone.startLevel(2);
        Phone.closeIntro();
        assertEquals(1, Level.gameMode);
        rounds = Level.ballCount;
        // Arcade has one gap, at the top: the ball bounces off a brick back to it and is sent in
        // again, then reaches the bottom, off the gap, and is lost.
        Phone.press(Phone.FIRE);
        // Under 45 then over 60 then under 45 again means the ball passed near the centre, left
        // it, and came back.
        Phone.waitFor(() -> distance() < 45);
        Phone.waitFor(() -> distance() > 60);
        Phone.waitFor(() -> distance() < 45);
        // An unchanged count shows the gap returned the ball rather than losing it.
        assertEquals(rounds, Level.ballCount);
        Phone.waitFor(() -> Level.actionPending);
        assertEquals(rounds + 1, Level.ballCount);
        Phone.hold(Phone.RIGHT, 2500);
        // Unlike the orbit level, this one turns past MAX_ROTATION.
        assertTrue(rotation() > GameConfig.MAX_ROTATION);
    }
}
