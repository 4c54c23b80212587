/*
 * Starts level 0 and checks that the paddle moves left and that fire sends the ball upward. It
 * then checks that some brick loses energy, and that a ball put low at the bottom is lost, adds
 * one to the ball count and waits again for a launch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaddleTest {

    /**
     * Compares each brick's energy with the snapshot taken before launch. Index 0, the ball, is
     * skipped, and only kinds below 10 count, the same test breakAllBricks uses for bricks.
     */
    private static boolean aBrickWasHit(int[] energy) {
        for (int index = 1; index <= Level.spriteCount; index++) {
            if (Sprite.sprites[index].kind < 10 && Sprite.sprites[index].energy != energy[index]) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fireLaunchesTheBallWhichHitsBricksAndALostBallComesBack() {
        Phone.toTitleMenu();
        Phone.startLevel(0);
        Phone.closeIntro();
        assertTrue(Level.actionPending);
        int[] energy = new int[Level.spriteCount + 1];
        for (int index = 1; index <= Level.spriteCount; index++) {
            energy[index] = Sprite.sprites[index].energy;
        }
        int paddle = Level.instance.getPlayerX();
        Phone.hold(Phone.LEFT, 400);
        assertTrue(Level.instance.getPlayerX() < paddle);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !Level.actionPending && Sprite.sprites[0].getY() < 120);
        Phone.waitFor(() -> aBrickWasHit(energy));
        int rounds = Level.ballCount;
        // The ball is moved to y 190, well below the y 120 it passed on the way up, and nudged one
        // pixel down; the test then waits for its animator to reach frame 1 before the relaunch
        // state.
        Sprite.sprites[0].setPosition(120, 190);
        Sprite.sprites[0].moveBy(0, 1);
        Phone.waitFor(() -> Sprite.sprites[0].animator.current == 1);
        Phone.waitFor(() -> Level.actionPending);
        assertEquals(rounds + 1, Level.ballCount);
    }
}
