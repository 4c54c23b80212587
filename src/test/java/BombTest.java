import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BombTest {

    @Test
    public void aBombHitWhileActiveIsPrimedAgainForThirtyFrames() {
        Phone.toTitleMenu();
        Phone.press(121);
        Phone.startLevel(7);
        Phone.closeIntro();
        Sprite bomb = null;
        for (int index = 1; index <= Level.spriteCount; index++) {
            if (Sprite.sprites[index].kind == 13) {
                bomb = Sprite.sprites[index];
            }
        }
        Sprite hit = bomb;
        hit.addEnergy(1, false);
        Phone.waitFor(() -> hit.getState() == 2);
        hit.addEnergy(1, false);
        assertEquals(3, hit.getState());
        hit.addEnergy(1, false);
        assertEquals(1, hit.getState());
        Phone.sleep(500);
        assertEquals(1, hit.getState());
        Phone.waitFor(() -> hit.getState() == 2);
    }
}
