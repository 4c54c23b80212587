/*
 * Opens Play and checks a cursor read as row * 4 + column: LEFT from 0 wraps to 3, UP from 3 to
 * 15, DOWN and RIGHT wrap back; FIRE on cell 1 first starts nothing, but after key code 153 it
 * starts level 1 in game mode 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelGridTest {

    private static int cell() {
        // Reads cursorRow and cursorColumn from KeyPoller.mainInstance, so row 3, column 3 gives 3
        // * 4 + 3 = 15.
        Object sprites = KeyPoller.mainInstance;
        return ((Integer) Phone.get(Sprites.class, sprites, "cursorRow")).intValue() * 4 + ((Integer) Phone.get(Sprites.class, sprites, "cursorColumn")).intValue();
    }

    @Test
    public void arrowsWrapLockedCellsStayAndSelectStartsAnUnlockedLevel() {
        Phone.toTitleMenu();
        Phone.choose("Play");
        assertEquals(0, cell());
        Phone.press(Phone.LEFT);
        assertEquals(3, cell());
        Phone.press(Phone.UP);
        assertEquals(15, cell());
        Phone.press(Phone.DOWN);
        assertEquals(3, cell());
        Phone.press(Phone.RIGHT);
        assertEquals(0, cell());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.sleep(300);
        assertNull(KeyPoller.currentGame);
        Phone.press(153);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> KeyPoller.currentGame != null);
        assertEquals(1, InputHandler.currentLevel);
        assertEquals(1, Level.gameMode);
        String[] help = (String[]) Phone.get(Sprites.class, null, "helpLines");
        assertTrue(Sprites.labels[5][2].startsWith(help[0]));
    }
}
