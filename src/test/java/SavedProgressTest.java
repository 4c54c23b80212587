/*
 * Saves a changed volume, unlock count, high score and award counter to record 0 and wipes them in
 * memory. It then reads the record back the way a restart does, defaults first and then the
 * record, and checks that every value returns.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavedProgressTest {

    @Test
    public void settingsProgressAwardsAndScoresComeBackFromTheRecord() {
        Phone.toTitleMenu();
        Phone.choose("Options");
        Phone.choose("Volume: Low");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(600);
        int[] scores = (int[]) Phone.get(Sprites.class, null, "highScores");
        byte[] awards = (byte[]) Phone.get(Sprites.class, null, "awardProgress");
        Phone.set(Sprites.class, null, "unlockedLevels", new Integer(7));
        scores[3] = 1234;
        awards[4] = 5;
        KeyPoller.mainInstance.saveRecord(0);
        // What a restart does: defaults first, then record 0.
        KeyPoller.mainInstance.resetData();
        // These zeros are set by hand too, so the checks below can pass only if readRecord writes
        // the saved values back.
        scores[3] = 0;
        awards[4] = 0;
        Phone.set(Sprites.class, null, "unlockedLevels", new Integer(0));
        KeyPoller.mainInstance.readRecord(0, new RecordData(Platform.readRecord(0)));
        assertEquals(2, KeyPoller.readSetting(1));
        assertEquals(7, Phone.get(Sprites.class, null, "unlockedLevels"));
        assertEquals(1234, scores[3]);
        assertEquals(5, awards[4]);
    }
}
