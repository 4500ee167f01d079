/*
 * Checks that the saved record restores progress, switches, totals and best turn counts, driving
 * the shared canvas through GameDriver frames and keys. The first test sets every saved field,
 * writes it with saveState, zeroes the fields, then restarts the intro so the record is read back;
 * it ends by pressing continue from the main menu. The second test checks that saveHeader rewrites
 * only the two switches and leaves the earlier saved progress in place.
 */
package battle;

import static battle.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Progress, switches, totals and rankings come back when the game reads its record again. */
public class SavedRecordTest {
    @Test
    public void recordComesBackAfterRestart() {
        BattleCanvas c = canvas();
        // Twenty-six frames take the intro to the main menu, as StartTest shows with 10 plus 16.
        frames(26);
        // Three won battles is what later makes continue open level select on battle index 3.
        c.levelsWon = 3;
        c.totalTurns = 300;
        c.unitsRouted = 1234;
        c.unitsLost = 515;
        BattleCanvas.musicOff = 1;
        c.vibrateOff = 1;
        c.unlockedLevels = 4;
        for (int i = 0; i < 24; i++) {
            c.bestTurnCounts[i] = 10 + i;
        }
        c.saveState();
        // The chained assignment zeroes the static musicOff too, so each later assert passes only
        // if the reload restores it.
        c.levelsWon = c.totalTurns = c.unitsRouted = c.unitsLost = c.vibrateOff = c.unlockedLevels = BattleCanvas.musicOff = 0;
        c.bestTurnCounts = new int[24];
        c.setScreen(0);
        frames(26); // the intro reads the record, as on a start
        assertEquals(2, BattleCanvas.screenState);
        assertEquals(300, c.totalTurns);
        assertEquals(1234, c.unitsRouted);
        assertEquals(515, c.unitsLost);
        assertEquals(1, BattleCanvas.musicOff);
        assertEquals(1, c.vibrateOff);
        assertEquals(4, c.unlockedLevels);
        for (int i = 0; i < 24; i++) {
            assertEquals(10 + i, c.bestTurnCounts[i]);
        }
        // Moving RIGHT once from entry 0 picks entry 1, the continue entry.
        c.optionIndex = 0;
        press(RIGHT);
        frames(2);
        press(SELECT); // continue: level select on the next battle
        frames(3);
        assertEquals(6, BattleCanvas.screenState);
        assertEquals(3, c.currentLevel);
    }

    @Test
    public void switchesAloneAreSavedOverTheProgress() {
        BattleCanvas c = canvas();
        frames(26);
        c.levelsWon = 5;
        c.saveState();
        BattleCanvas.musicOff = 1;
        c.vibrateOff = 1;
        c.levelsWon = 0;
        // The header is written while levelsWon is 0, yet loadProgress still gives 5, so the
        // header write keeps the stored progress.
        c.saveHeader();
        BattleCanvas.musicOff = 0;
        c.vibrateOff = 0;
        c.loadProgress();
        assertEquals(1, BattleCanvas.musicOff);
        assertEquals(1, c.vibrateOff);
        assertEquals(5, c.levelsWon);
    }
}
