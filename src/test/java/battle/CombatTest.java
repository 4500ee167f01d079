/*
 * Starts battle 1 from a fresh game by keys and plays one close attack frame by frame, checking
 * the scene against the hit log prepared when it opens. The soldier counts must fall exactly as
 * battleTick passes each exchange's start. After that come a fixed result pause, final stats on
 * the panel, and map units that keep the scene's troop counts. enterBattle and keys are reused by
 * the other combat and battle-end tests.
 */
package battle;

import static battle.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** An attack from the map plays the combat scene and returns with both units changed. */
public class CombatTest {
    /** New game by keys, through the story, level select and briefing, into battle 1's map. */
    static BattleCanvas enterBattle() {
        BattleCanvas c = canvas();
        frames(30);
        // The first four presses get 7 frames each and the last two get 42, so the run ends on
        // step 3, the map cursor, which is asserted before the canvas is returned.
        for (int i = 0; i < 6; i++) {
            press(SELECT);
            frames(i < 4 ? 7 : 42);
        }
        assertEquals(3, BattleCanvas.screenStep);
        return c;
    }

    static void keys(int... codes) {
        // Two frames follow every press, so the game gets painted turns to act on one key before
        // the next arrives.
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
            frames(2);
        }
    }

    static boolean vibrating() throws Exception {
        // The emulator's DeviceControl keeps vibration in a private static field, so reflection
        // reads it with a null receiver.
        java.lang.reflect.Field f = com.nokia.mid.ui.DeviceControl.class.getDeclaredField("vibrating");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    @Test
    public void closeAttackPlaysStagesFightAndResultThenChangesBothUnits() throws Exception {
        BattleCanvas c = enterBattle();
        // unit 0 (4,13) moves to 6,14 and attacks enemy unit 8 on 7,14
        keys(SELECT, SELECT, RIGHT, RIGHT, DOWN, SELECT);
        frames(20);
        keys(SELECT, RIGHT, SELECT);
        assertEquals(8, BattleCanvas.screenState);
        assertEquals(c.leftAttackArr[0], c.leftStatTop);
        // This copy is the reference for the whole scene: each nonzero entry is one exchange, and
        // a zero ends the list.
        byte[] log = (byte[]) c.hitLog.clone();
        int attackerLeft = c.unitHpOf(0), defenderLeft = c.unitHpOf(8);
        int attackers = 10, defenders = 10, exchange = 0, frontX = 0, pause = 0;
        boolean vibrated = false;
        while (BattleCanvas.screenStep == 1) {
            frames(1);
            // frontX ends up holding the front attacker's x from the last frame still at tick 0,
            // before the first exchange.
            if (c.battleTick == 0) {
                frontX = c.battlers[20].getX(0);
            }
            // This catches up on every exchange whose start, exchange * 20 ticks, has passed; at
            // battleTick 41, exchanges 0, 1 and 2 are applied. Codes 2 and 4 take a soldier from
            // the attacker, 1 and 4 take one from the defender, and every code except 3 must have
            // set vibration.
            for (; log[exchange] != 0 && c.battleTick > exchange * 20; exchange++) {
                attackers -= log[exchange] == 2 || log[exchange] == 4 ? 1 : 0;
                defenders -= log[exchange] == 1 || log[exchange] == 4 ? 1 : 0;
                vibrated |= vibrating() && log[exchange] != 3;
            }
            assertEquals(attackers, c.attackerSoldierCount);
            assertEquals(defenders, c.defenderSoldierCount);
        }
        // the front attacker walked in 36 px from 68 before the first exchange
        assertEquals(68 + 36, frontX);
        assertEquals(0, log[exchange]);
        // Vibration may be missing only if nobody fell, with both sides still on 10 for a total of
        // 20.
        assertTrue(vibrated || attackerLeft + defenderLeft == 20);
        for (; BattleCanvas.screenState == 8; pause++) {
            frames(1);
        }
        // The result stays for exactly 30 frames, and then the panel shows stage 3 of the stat
        // arrays.
        assertEquals(30, pause);
        assertEquals(c.leftAttackArr[3], c.leftStatTop);
        assertEquals(c.rightEvasionArr[3], c.rightStatBottom);
        frames(2);
        assertEquals(3, BattleCanvas.screenStep);
        assertEquals(attackers, attackerLeft);
        assertEquals(defenders, defenderLeft);
        assertTrue(c.getExperience(0) >= 5 || c.getExperience(8) >= 5);
        assertEquals(defenderLeft == 0 ? -1 : 8, c.findUnitAt(7, 14));
    }
}
