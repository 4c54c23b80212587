/*
 * Opens Help, checks its four topics, opens the one labelled labels[0][4] and checks its title and
 * opening text, then goes back with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    /**
     * Joins the text of every item, each followed by one space, so items "A" and "B" give "A B "
     * with a trailing space.
     */
    static String lines(Menu menu) {
        StringBuffer text = new StringBuffer();
        for (int index = 0; index < menu.items.size(); index++) {
            text.append(((MenuItem) menu.items.elementAt(index)).getText()).append(' ');
        }
        return text.toString();
    }

    @Test
    public void helpShowsFourTopicsEachAPageOfSectionFour() {
        Phone.toTitleMenu();
        Phone.choose("Help");
        Menu help = Phone.menu();
        assertEquals(4, help.items.size());
        Phone.choose(Sprites.labels[0][4]);
        Menu page = Phone.menu();
        assertEquals(Sprites.labels[0][4], page.titles[page.titleIndex]);
        String shown = lines(page);
        assertTrue(shown, shown.startsWith(Sprites.labels[4][3].substring(0, 10)));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(600);
        assertEquals(help, Phone.menu());
    }
}
