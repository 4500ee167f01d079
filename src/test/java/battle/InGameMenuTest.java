package battle;

import static battle.GameDriver.*;
import static battle.MapKeys.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The in-game menu on the left soft key, each entry by keys. */
public class InGameMenuTest {
    static byte saved(int index) throws Exception {
        RecordStore store = RecordStore.openRecordStore("rms", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record[index];
    }

    @Test
    public void everyEntryDoesAsNamed() throws Exception {
        BattleCanvas c = MapKeys.onMap();
        BattleCanvas.unitRecords[4 * 10] = 0; // a fifth unit of yours
        keys(LEFT_SOFT, SELECT); // army list, four a page
        assertEquals(2, c.listPageCount);
        keys(RIGHT, SELECT); // page 2, the fifth unit's detail
        assertEquals(43, step());
        assertEquals(4, c.listedUnits[c.listPage * 4 + c.listRow]);
        keys(SELECT, RIGHT_SOFT);
        assertEquals(20, step());

        keys(DOWN, DOWN, SELECT); // mission info
        assertEquals(23, step());
        keys(SELECT, DOWN, SELECT, DOWN, SELECT); // sound off, vibration off
        assertEquals(2, BattleCanvas.musicOff + c.vibrateOff);
        assertEquals(2, saved(1) + saved(2));
        keys(SELECT, UP, SELECT);
        assertEquals(0, saved(1) + saved(2));
        keys(DOWN, DOWN, SELECT); // main menu
        assertEquals(2, BattleCanvas.screenState);

        c = MapKeys.onMap();
        keys(LEFT_SOFT, DOWN, SELECT); // end turn
        MapKeys.framesUntil(100);
        assertEquals(1, c.currentSide);
        assertEquals(85, c.dialogImage); // their turn
    }
}
