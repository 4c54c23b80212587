/*
 * Walks the options menu from the title menu, changing volume, music and language. It checks the
 * settings in memory and the bytes saved in record 0 after the right soft key leaves the menu,
 * which also brings back the title menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void volumeMusicAndLanguageChangeAndAreSaved() {
        Phone.toTitleMenu();
        Phone.choose("Options");
        // Yes to the sound question gave the lowest volume.
        Phone.choose("Volume: Low");
        assertEquals("Volume: Medium", Phone.menu().selectedItem.getText());
        assertEquals(2, KeyPoller.readSetting(1));
        Phone.choose("Music: On");
        assertEquals(1, KeyPoller.readSetting(2));
        Phone.choose("Language: English");
        // Text 18 is the options title, so after the language change it reads in Spanish.
        assertEquals("Opciones", KeyPoller.texts[18]);
        assertEquals("Volumen: Medio", ((MenuItem) Phone.menu().items.elementAt(0)).getText());
        Phone.press(Phone.SOFT_RIGHT);
        byte[] record = Platform.readRecord(0);
        assertEquals(2, record[1]);
        assertEquals(1, record[2]);
        assertEquals(1, record[KeyPoller.settings.length]);
        assertEquals(Phone.menu(), KeyPoller.mainInstance.titleMenu);
    }
}
