import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughSplashAndLanguageToTheTitleMenu() {
        Phone.toTitleMenu();
        Menu title = Phone.menu();
        assertEquals(240, KeyPoller.screenWidth);
        assertEquals("Play", title.selectedItem.getText());
        assertNotNull(KeyPoller.getImage(2));
        Phone.press(-2);
        Phone.waitFor(() -> title.selectedItem.getText().equals("Awards"));
        assertSame(title, Phone.menu());
    }
}
