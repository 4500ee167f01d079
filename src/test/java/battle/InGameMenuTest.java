package battle;

import static battle.MapKeys.keys;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** J13: the in-game menu on the left soft key, each entry by keys. */
public class InGameMenuTest {
    static int step() {
        return BattleCanvas.idleTicks2;
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("rms", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void everyEntryDoesAsNamed() throws Exception {
        BattleCanvas c = MapKeys.onMap();
        BattleCanvas.unitData2[4 * 10] = 0; // a fifth unit of your side
        keys(GameDriver.LEFT_SOFT);
        assertEquals(20, step());
        keys(GameDriver.SELECT); // army list: four units a page
        assertEquals(42, step());
        assertEquals(2, c.pageCount2);
        keys(GameDriver.RIGHT, GameDriver.SELECT); // page 2, the fifth unit's detail
        assertEquals(43, step());
        assertEquals(4, c.moveTargets[c.listIndex * 4 + c.facingIndex]);
        keys(GameDriver.SELECT, GameDriver.RIGHT_SOFT);
        assertEquals(20, step());

        keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.SELECT); // mission info
        assertEquals(23, step());
        keys(GameDriver.SELECT);
        assertEquals(20, step());
        keys(GameDriver.DOWN, GameDriver.SELECT); // sound off
        keys(GameDriver.DOWN, GameDriver.SELECT); // vibration off
        assertEquals(1, BattleCanvas.paused2);
        assertEquals(1, c.vibrateOff);
        assertEquals(1, record()[1]);
        assertEquals(1, record()[2]);
        keys(GameDriver.SELECT, GameDriver.UP, GameDriver.SELECT); // both back on
        assertEquals(0, record()[1]);
        assertEquals(0, record()[2]);

        keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.SELECT); // main menu
        assertEquals(2, BattleCanvas.screenState2);

        c = MapKeys.onMap();
        keys(GameDriver.LEFT_SOFT, GameDriver.DOWN, GameDriver.SELECT); // end turn
        MapKeys.framesUntil(100);
        assertEquals(1, c.currentSide);
        assertEquals(85, c.dialogImage); // their turn
    }
}
