package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J15: an attack from the map plays the combat scene and returns with both units changed. */
public class CombatTest {
    /** New game by keys, through the story, level select and briefing, into battle 1's map. */
    static BattleCanvas enterBattle() {
        BattleCanvas c = GameDriver.canvas();
        GameDriver.frames(30);
        for (int i = 0; i < 6; i++) {
            GameDriver.press(GameDriver.SELECT);
            GameDriver.frames(i < 4 ? 7 : 42);
        }
        assertEquals(7, BattleCanvas.screenState2);
        assertEquals(3, BattleCanvas.idleTicks2);
        return c;
    }

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            GameDriver.press(codes[i]);
            GameDriver.frames(2);
        }
    }

    static boolean vibrating() throws Exception {
        java.lang.reflect.Field f = com.nokia.mid.ui.DeviceControl.class.getDeclaredField("vibrating");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    @Test
    public void closeAttackPlaysStagesFightAndResultThenChangesBothUnits() throws Exception {
        BattleCanvas c = enterBattle();
        // unit 0 (4,13) moves to 6,14 and attacks enemy unit 8 on 7,14
        keys(GameDriver.SELECT, GameDriver.SELECT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.SELECT);
        GameDriver.frames(20);
        keys(GameDriver.SELECT, GameDriver.RIGHT, GameDriver.SELECT);
        assertEquals(8, BattleCanvas.screenState2);
        assertEquals(1, c.attackResult);
        assertEquals(0, c.leftStatTop - c.leftAttackArr[0] + c.rightStatMid - c.rightDefenseArr[0]);
        byte[] log = (byte[]) c.hitLog.clone();
        int attackerLeft = c.unitHpOf(0), defenderLeft = c.unitHpOf(8);
        int attackerSoldiers = 10, defenderSoldiers = 10, exchange = 0;
        boolean vibrated = false;
        int frontX = 0;
        while (BattleCanvas.idleTicks2 == 1) {
            GameDriver.frames(1);
            if (c.battleTick == 0) {
                frontX = c.battlers[20].getX(0);
                continue;
            }
            while (log[exchange] != 0 && c.battleTick > exchange * 20) {
                attackerSoldiers -= log[exchange] == 2 || log[exchange] == 4 ? 1 : 0;
                defenderSoldiers -= log[exchange] == 1 || log[exchange] == 4 ? 1 : 0;
                exchange++;
                vibrated |= vibrating() && log[exchange - 1] != 3;
            }
            assertEquals(attackerSoldiers, c.attackerSoldierCount);
            assertEquals(defenderSoldiers, c.defenderSoldierCount);
        }
        // the front attacker walked in 36 px from 68 before the first exchange
        assertEquals(68 + 36, frontX);
        assertEquals(0, log[exchange]);
        assertTrue(vibrated || attackerLeft + defenderLeft == 20);
        int pause = 0;
        while (BattleCanvas.screenState2 == 8) {
            GameDriver.frames(1);
            pause++;
        }
        assertEquals(30, pause);
        assertEquals(c.leftAttackArr[3], c.leftStatTop);
        assertEquals(c.rightMoveArr[3], c.rightStatBottom);
        GameDriver.frames(2);
        assertEquals(3, BattleCanvas.idleTicks2);
        assertEquals(attackerSoldiers, attackerLeft);
        assertEquals(defenderSoldiers, defenderLeft);
        assertTrue(c.getExperience(0) >= 5 || c.getExperience(8) >= 5);
        assertEquals(defenderLeft == 0 ? -1 : 8, c.findUnitAt(7, 14));
    }
}
