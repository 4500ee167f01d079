package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J16: victory and defeat, by keys; then the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleEndTest {
    static BattleCanvas c;

    static void troops(int side, int value) {
        for (int i = 0; i < c.unitCount; i++) {
            if (c.getTeam(i) == side) {
                c.setUnitField(i, 5, value);
            }
        }
    }

    /** Ends the turn from the in-game menu and runs frames until the screen leaves the map. */
    static boolean endTurnUntilBanner(int banner) {
        CombatTest.keys(GameDriver.LEFT_SOFT, GameDriver.DOWN, GameDriver.SELECT);
        boolean shown = false;
        for (int i = 0; i < 400 && BattleCanvas.screenState2 == 7; i++) {
            GameDriver.frames(1);
            shown |= BattleCanvas.idleTicks2 == 100 && c.dialogImage == banner;
        }
        GameDriver.frames(2);
        return shown;
    }

    static void untilMap() {
        for (int i = 0; i < 200 && BattleCanvas.idleTicks2 != 3; i++) {
            GameDriver.frames(1);
        }
        assertEquals(3, BattleCanvas.idleTicks2);
    }

    @Test
    public void j16WinSaveContinueToBattle2ThenLoseAndRetry() throws Exception {
        c = CombatTest.enterBattle();
        troops(1, 0);
        assertTrue(endTurnUntilBanner(86));
        assertEquals(9, BattleCanvas.screenState2);
        assertEquals(c.moveStep, c.hpValues[0]);
        CombatTest.keys(GameDriver.SELECT);
        RecordStore store = RecordStore.openRecordStore("rms", false);
        assertEquals(1, store.getRecord(1)[4]);
        store.closeRecordStore();
        assertEquals(11, BattleCanvas.screenState2);
        // no next battle now: the main menu; continue there leads to battle 2
        CombatTest.keys(GameDriver.DOWN, GameDriver.SELECT);
        assertEquals(2, BattleCanvas.screenState2);
        // the confirm box keeps the prompt's last choice (no): left picks yes
        int[] keys = {GameDriver.RIGHT, GameDriver.SELECT, GameDriver.SELECT, GameDriver.LEFT, GameDriver.SELECT};
        for (int i = 0; i < keys.length; i++) {
            CombatTest.keys(keys[i]);
            GameDriver.frames(5);
        }
        assertEquals(7, BattleCanvas.screenState2);
        assertEquals(1, c.currentLevel);
        GameDriver.frames(40);
        CombatTest.keys(GameDriver.SELECT);
        untilMap();
        troops(0, 0);
        assertTrue(endTurnUntilBanner(83));
        assertEquals(10, BattleCanvas.screenState2);
        CombatTest.keys(GameDriver.SELECT);
        assertEquals(51, BattleCanvas.idleTicks2);
        GameDriver.frames(40);
        CombatTest.keys(GameDriver.SELECT);
        untilMap();
        assertEquals(1, c.currentLevel);
        assertEquals(10, c.unitHpOf(0));
    }
}
