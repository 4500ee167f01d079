package battle;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The MIDlet starts, shows the intro, writes the default record on a first run, then the main menu. */
public class StartTest {
    @Test
    public void firstRunShowsIntroWritesDefaultsAndReachesMainMenu() throws Exception {
        BattleCanvas canvas = GameDriver.canvas();
        GameDriver.frames(10);
        assertEquals(0, BattleCanvas.screenState);
        GameDriver.frames(16);
        assertEquals(2, BattleCanvas.screenState);

        RecordStore store = RecordStore.openRecordStore("rms", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(41, record.length);
        assertEquals(1, record[40]);
        assertEquals(8, record[3]);
        assertEquals(99, record[13]);
        assertEquals(99, record[36]);
        assertEquals(8, canvas.unlockedLevels);
    }
}
