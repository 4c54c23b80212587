/*
 * Opens Awards and checks nine items, that the selected text is labels[1] from index 0, and that
 * the help panel shows labels[1] from index 9 wrapped, both moving by one on DOWN.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AwardsTest {

    private static String[] panel() {
        return (String[]) Phone.get(Sprites.class, null, "helpLines");
    }

    @Test
    public void awardsListNineWithTheHelpOfTheSelectedOne() {
        Phone.toTitleMenu();
        Phone.choose("Awards");
        Menu awards = Phone.menu();
        assertEquals(9, awards.items.size());
        assertEquals(Sprites.labels[1][0], awards.selectedItem.getText());
        // 176 - 16 - 6 gives a wrap width of 154, in font 0.
        assertArrayEquals(Menu.wrapText(Sprites.labels[1][9], 176 - 16 - 6, 0), panel());
        Phone.press(Phone.DOWN);
        assertEquals(Sprites.labels[1][1], awards.selectedItem.getText());
        assertArrayEquals(Menu.wrapText(Sprites.labels[1][10], 176 - 16 - 6, 0), panel());
    }
}
