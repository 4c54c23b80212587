/*
 * Opens About from the title menu and checks that the joined item texts contain the version line.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {

    @Test
    public void aboutShowsTheVersion() {
        Phone.toTitleMenu();
        Phone.choose("About");
        assertTrue(HelpTest.lines(Phone.menu()).contains("Version: 1.0.0"));
    }
}
