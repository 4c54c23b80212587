/*
 * Moves the first sprite, a capsule of kind 12, onto the paddle's x at y 166 and activates it. It
 * then waits for the level's use count to reach one and checks that a hint appears and the
 * capsule's state is -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PowerUpTest {

    @Test
    public void aCaughtCapsuleAppliesAPower() {
        Phone.toTitleMenu();
        Phone.startLevel(0);
        Phone.closeIntro();
        assertEquals(0, Level.useCount);
        Sprite capsule = Sprite.sprites[1];
        assertEquals(12, capsule.kind);
        capsule.setPosition(Level.instance.getPlayerX(), 166);
        capsule.state = 2;
        capsule.active = true;
        Phone.waitFor(() -> Level.useCount == 1);
        String hint = (String) Phone.get(Level.class, null, "hintText");
        assertTrue(hint, hint.length() > 0);
        assertEquals(-1, capsule.state);
    }
}
