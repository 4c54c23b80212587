/*
 * Starts level 7, finds the first kind 13 sprite and drives its state with single energy hits:
 * after it reaches 2 a hit gives 3, another gives 1, which still holds 500 ms later before it
 * returns to 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BombTest {

    private static Sprite bomb() {
        for (int index = 1; index <= Level.spriteCount; index++) {
            if (Sprite.sprites[index].kind == 13) {
                return Sprite.sprites[index];
            }
        }
        throw new AssertionError("no bomb");
    }

    @Test
    public void aBombHitWhileActiveIsPrimedAgainForThirtyFrames() {
        Phone.toTitleMenu();
        Phone.press(121);
        Phone.startLevel(7);
        Phone.closeIntro();
        Sprite bomb = bomb();
        bomb.addEnergy(1, false);
        Phone.waitFor(() -> bomb.getState() == 2);
        bomb.addEnergy(1, false);
        assertEquals(3, bomb.getState());
        bomb.addEnergy(1, false);
        assertEquals(1, bomb.getState());
        Phone.sleep(500);
        assertEquals(1, bomb.getState());
        Phone.waitFor(() -> bomb.getState() == 2);
    }
}
