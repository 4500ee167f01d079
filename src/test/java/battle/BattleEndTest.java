package battle;

import static battle.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Victory and defeat, by keys; then the rules they rest on. */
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

    /** Ends the turn from the in-game menu; frames until the screen leaves the map. */
    static boolean endTurnUntilBanner(int banner) {
        CombatTest.keys(LEFT_SOFT, DOWN, SELECT);
        boolean shown = false;
        for (int i = 0; i < 400 && BattleCanvas.screenState == 7; i++) {
            frames(1);
            shown |= BattleCanvas.screenStep == 100 && c.dialogImage == banner;
        }
        frames(2);
        return shown;
    }

    static void untilMap() {
        for (int i = 0; i < 200 && BattleCanvas.screenStep != 3; i++) {
            frames(1);
        }
        assertEquals(3, BattleCanvas.screenStep);
    }

    @Test
    public void a_winSaveContinueToBattle2ThenLoseAndRetry() throws Exception {
        c = CombatTest.enterBattle();
        troops(1, 0);
        assertTrue(endTurnUntilBanner(86));
        assertEquals(9, BattleCanvas.screenState);
        assertEquals(c.turnNumber, c.bestTurnCounts[0]);
        CombatTest.keys(SELECT);
        assertEquals(1, RecordStore.openRecordStore("rms", false).getRecord(1)[4]);
        assertEquals(11, BattleCanvas.screenState);
        // no next battle now: the main menu; continue there leads to battle 2
        CombatTest.keys(DOWN, SELECT);
        assertEquals(2, BattleCanvas.screenState);
        // the confirm box keeps the prompt's last choice (no): left picks yes
        int[] keys = {RIGHT, SELECT, SELECT, LEFT, SELECT};
        for (int i = 0; i < keys.length; i++) {
            CombatTest.keys(keys[i]);
            frames(5);
        }
        assertEquals(7, BattleCanvas.screenState);
        assertEquals(1, c.currentLevel);
        frames(40);
        CombatTest.keys(SELECT);
        untilMap();
        troops(0, 0);
        assertTrue(endTurnUntilBanner(83));
        assertEquals(10, BattleCanvas.screenState);
        CombatTest.keys(SELECT);
        assertEquals(51, BattleCanvas.screenStep);
        frames(40);
        CombatTest.keys(SELECT);
        untilMap();
        assertEquals(1, c.currentLevel);
        assertEquals(10, c.unitHpOf(0));
    }

    /** State 2's judgement, once: the banner it shows (86 victory, 83 defeat) or the next step. */
    static int judge() {
        c.clearStack();
        BattleCanvas.screenStep = 2;
        frames(1);
        return BattleCanvas.screenStep == 100 ? c.dialogImage : BattleCanvas.screenStep;
    }

    static int[] grade(int routedLessLost) {
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        c.unitsRouted = routedLessLost;
        frames(1);
        int[] row = new int[176 * 20];
        screen.getRGB(row, 0, 176, 0, 170, 176, 20);
        return row;
    }

    @Test
    public void b_rulesVictoryFirstRoundLimitReplayRankingAndTheEnding() {
        // replay (battle 2 of 2 reached): both sides gone is a victory, progress stays
        c.replayMode = true;
        troops(0, 0);
        troops(1, 0);
        assertEquals(86, judge());
        assertEquals(1, c.currentLevel);
        assertEquals(1, c.levelsWon);
        c.replayMode = false;
        troops(0, 10);
        troops(1, 10);
        c.turnNumber = 99;
        assertEquals(3, judge());
        c.turnNumber = 100;
        assertEquals(83, judge());
        // rankings: three ascending round counts, an equal count goes after
        int[] rounds = {5, 9, 12, 8, 9, 4};
        for (int i = 0; i < 6; i++) {
            c.bestTurnCounts[3 + i % 3] = i < 3 ? rounds[i] : c.bestTurnCounts[3 + i % 3];
            c.turnNumber = rounds[i];
            if (i > 2) {
                c.insertScore();
            }
        }
        assertArrayEquals(new int[] {4, 5, 8}, java.util.Arrays.copyOfRange(c.bestTurnCounts, 3, 6));
        // winning the 8th battle: save prompt, the next-battle prompt confirms itself, the ending
        c.currentLevel = 7;
        c.levelsWon = 7;
        c.turnNumber = 1;
        troops(1, 0);
        assertEquals(86, judge());
        assertEquals(8, c.levelsWon);
        frames(40);
        CombatTest.keys(SELECT);
        frames(70);
        assertEquals(12, BattleCanvas.screenState);
        CombatTest.keys(SELECT);
        assertEquals(2, BattleCanvas.screenStep);
        int[] totals = new int[176 * 208]; // on a clean picture 95, the ending's text gone
        screen.getRGB(totals, 0, 176, 0, 0, 176, 208);
        for (int i = 0; i < totals.length; i++) {
            assertNotEquals(0x80ffff, totals[i] & 0xffffff);
        }
        // the grade: routed less lost, S from 100, each 25 less one grade lower, D under 25
        c.unitsLost = 0;
        int[] from = {1001, 100, 75, 50, 25, -5};
        for (int k = 1; k < from.length; k++) {
            assertArrayEquals(grade(from[k]), grade(from[k - 1] - 1));
            assertFalse(k < 5 && java.util.Arrays.equals(grade(from[k]), grade(from[k] - 1)));
        }
    }
}
