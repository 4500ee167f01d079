package battle;

import static battle.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Progress, switches, totals and rankings come back when the game reads its record again. */
public class SavedRecordTest {
    @Test
    public void recordComesBackAfterRestart() {
        BattleCanvas c = canvas();
        frames(26);
        c.gold = 3;
        c.food = 300;
        c.score = 1234;
        c.titleIndex = 515;
        BattleCanvas.musicOff = 1;
        c.vibrateOff = 1;
        c.unlockedLevels = 4;
        for (int i = 0; i < 24; i++) {
            c.hpValues[i] = 10 + i;
        }
        c.saveState();
        c.gold = c.food = c.score = c.titleIndex = c.vibrateOff = c.unlockedLevels = BattleCanvas.musicOff = 0;
        c.hpValues = new int[24];
        c.setScreen(0);
        frames(26); // the intro reads the record, as on a start
        assertEquals(2, BattleCanvas.screenState);
        assertEquals(300, c.food);
        assertEquals(1234, c.score);
        assertEquals(515, c.titleIndex);
        assertEquals(1, BattleCanvas.musicOff);
        assertEquals(1, c.vibrateOff);
        assertEquals(4, c.unlockedLevels);
        for (int i = 0; i < 24; i++) {
            assertEquals(10 + i, c.hpValues[i]);
        }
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
        c.gold = 5;
        c.saveState();
        BattleCanvas.musicOff = 1;
        c.vibrateOff = 1;
        c.gold = 0;
        c.saveHeader();
        BattleCanvas.musicOff = 0;
        c.vibrateOff = 0;
        c.loadProgress();
        assertEquals(1, BattleCanvas.musicOff);
        assertEquals(1, c.vibrateOff);
        assertEquals(5, c.gold);
    }
}
