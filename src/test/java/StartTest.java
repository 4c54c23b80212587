import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughSplashLanguageAndSoundQuestionToTheTitleMenu() {
        Phone.start();
        // 4500 ms covers the splash and loading bar.
        Phone.sleep(4500);
        // The press that passes the loading bar does not choose a language too.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.menu() != null);
        Phone.sleep(600);
        // Title 19 is the language menu.
        assertEquals(19, Phone.menu().titleIndex);
        Phone.press(Phone.FIRE);
        // Waiting for a new title proves the first press only passed the loading bar.
        Phone.waitFor(() -> Phone.menu() != null && Phone.menu().titleIndex != 19);
        // The chosen language is saved at once, so the next start has a record and no language menu.
        assertNotNull(Platform.readRecord(0));
        Phone.sleep(600);
        assertEquals("Play with sound? ", HelpTest.lines(Phone.menu()));
        // The right soft key answers no, leaving volume setting 0.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(600);
        Menu title = Phone.menu();
        assertSame(KeyPoller.mainInstance.titleMenu, title);
        assertEquals(0, KeyPoller.readSetting(1));
        // The emulated screen is 176 by 220.
        assertEquals(176, KeyPoller.screenWidth);
        assertEquals(220, KeyPoller.screenHeight);
        assertEquals("Play", title.selectedItem.getText());
        assertNotNull(KeyPoller.getImage(2));
        // One press moves the title selection from Play to Awards.
        Phone.press(Phone.DOWN);
        Phone.waitFor(() -> title.selectedItem.getText().equals("Awards"));
    }
}
