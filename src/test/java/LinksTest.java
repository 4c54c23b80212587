/*
 * Starts the phone with an extra properties argument that names a test descriptor. It checks that
 * the descriptor's link reaches KeyPoller and shows up as two title-menu items, and that
 * confirming the link's text screen stops the game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinksTest {

    @Test
    public void linkPropertiesShowTheLinkItemsAndConfirmingEndsTheApp() {
        Phone.toTitleMenu("--propertiesjad", "src/test/resources/links.jad");
        assertEquals("http://127.0.0.1/more", KeyPoller.moreGamesLink);
        Menu title = Phone.menu();
        // The two link items sit at indexes 1 and 2, right below the first title item.
        assertEquals("More games", ((MenuItem) title.items.elementAt(1)).getText());
        assertEquals("US website", ((MenuItem) title.items.elementAt(2)).getText());
        Phone.choose("More games");
        assertTrue(HelpTest.lines(Phone.menu()).startsWith("Visit our website"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !KeyPoller.running);
        assertFalse(KeyPoller.running);
    }
}
