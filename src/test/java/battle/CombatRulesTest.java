package battle;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** The combat rules the combat scene rests on, on battle 1's map with units placed by hand. */
public class CombatRulesTest {
    static BattleCanvas c;

    @BeforeClass
    public static void enter() {
        c = CombatTest.enterBattle();
    }

    /** Unit a attacks d from the distance, units placed first: {unit, x, y, type, troops, exp}. */
    static void attack(int a, int d, int distance, int[][] units) {
        for (int i = 0; i < c.unitCount; i++) {
            int[] u = {i, i, 20, 0, 10, 0};
            for (int k = 0; k < units.length; k++) {
                u = units[k][0] == i ? units[k] : u;
            }
            for (int f = 1; f < 6; f++) {
                c.setUnitField(i, f + (f > 2 ? 1 : 0), u[f]);
            }
            c.setUnitField(i, 3, 0);
        }
        c.attackerIndex = a;
        c.defenderIndex = d;
        c.attackDistance = distance;
        BattleCanvas.attackerDirection = 1 - 2 * c.getTeam(a);
        c.prepareCombat();
    }

    /** Decides the fight with hit chances of 0 or 1: the attacker's attack, the defender's. */
    static void fight(int attack, int counter) {
        c.leftAttackArr[3] = attack;
        c.rightAttackArr[3] = counter;
        c.rightDefenseArr[3] = c.rightEvasionArr[3] = c.leftDefenseArr[3] = c.leftEvasionArr[3] = 0;
        c.resolveCombat();
    }

    @Test
    public void hitChanceIsAttackOverAttackDefenceAndEvasion() {
        int hits = 0;
        for (int i = 0; i < 4000; i++) {
            assertFalse(c.rollHit(0, 0, 0));
            assertTrue(c.rollHit(5, 0, 0));
            hits += c.rollHit(30, 20, 10) ? 1 : 0;
        }
        assertTrue(hits > 1800 && hits < 2200);
    }

    @Test
    public void statsStepThroughTerrainEncirclementAndSupport() {
        // knight (exp 20) on a mountain attacks a guard in a forest; swordsmen flank the guard
        // (one opposite the knight), an axeman stands diagonal to the knight
        c.attackerCell = 4;
        c.defenderCell = 2;
        attack(0, 4, 1, new int[][] {{0, 5, 5, 13, 10, 20}, {1, 7, 5, 0, 10, 0}, {2, 6, 4, 0, 10, 0},
            {4, 6, 5, 7, 10, 0}, {5, 4, 4, 2, 10, 0}});
        assertArrayEquals(new int[] {54, 54, 54, 72}, c.leftAttackArr);
        assertArrayEquals(new int[] {42, 54, 54, 54}, c.leftDefenseArr);
        assertArrayEquals(new int[] {48, 40, 40, 40}, c.leftEvasionArr);
        assertArrayEquals(new int[] {80, 80, 40, 40}, c.rightAttackArr);
        assertArrayEquals(new int[] {74, 88, 44, 48}, c.rightDefenseArr);
        assertArrayEquals(new int[] {8, 8, 4, 4}, c.rightEvasionArr);
        c.attackerCell = c.defenderCell = 0;
    }

    @Test
    public void fightWritesTroopsExperienceLevelUpAndTallies() {
        int routed = c.unitsRouted, lost = c.unitsLost;
        // sure hits rout a 3-troop guard: 5 + 3 + 5 experience, a level up, the guard off the map
        attack(0, 4, 1, new int[][] {{0, 5, 5, 13, 10, 7}, {4, 6, 5, 7, 3, 0}});
        fight(50, 0);
        assertArrayEquals(new byte[] {1, 1, 1, 0}, Arrays.copyOf(c.hitLog, 4));
        assertEquals(20, c.getExperience(0));
        assertTrue(c.leftLevelUp);
        assertEquals(-1, c.findUnitAt(6, 5));
        assertEquals(routed + 1, c.unitsRouted);
        // out of its range (2) the guard never hits back: ten misses, it gains 5 (a level)
        attack(0, 4, 2, new int[][] {{0, 5, 5, 13, 10, 27}, {4, 7, 5, 7, 10, 5}});
        assertFalse(c.canCounter);
        fight(0, 50);
        assertEquals(3, c.hitLog[9] + c.hitLog[10]);
        assertEquals(10, c.getExperience(4));
        assertTrue(c.rightLevelUp && !c.leftLevelUp);
        // in range it does: the knight is lost; the guard gains 5 + 2 + 5
        attack(0, 4, 1, new int[][] {{0, 5, 5, 13, 2, 27}, {4, 6, 5, 7, 10, 10}});
        fight(0, 50);
        assertEquals(0, c.unitHpOf(0));
        assertEquals(22, c.getExperience(4));
        assertEquals(lost + 1, c.unitsLost);
        // the computer's guard attacks and is routed; the level-up marks go by screen side
        attack(4, 0, 1, new int[][] {{0, 5, 5, 13, 10, 9}, {4, 6, 5, 7, 1, 0}});
        fight(0, 50);
        assertEquals(routed + 2, c.unitsRouted);
        assertTrue(c.leftLevelUp && !c.rightLevelUp);
        // routed in the tenth exchange, and both falling in one exchange: each counted once
        attack(0, 4, 1, new int[][] {{0, 5, 5, 13, 10, 0}, {4, 6, 5, 7, 10, 0}});
        fight(50, 0);
        assertEquals(routed + 3, c.unitsRouted);
        attack(0, 4, 1, new int[][] {{0, 5, 5, 13, 1, 0}, {4, 6, 5, 7, 1, 0}});
        fight(50, 50);
        assertEquals(routed + 4, c.unitsRouted);
        assertEquals(lost + 2, c.unitsLost);
    }

    @Test
    public void sceneTurnsTheBalloonAndShowsTheResultWithVibrationOff() throws Exception {
        // a self-destruct balloon attacks a balloon that cannot hit back; vibration switched off
        attack(0, 4, 1, new int[][] {{0, 5, 5, 18, 10, 0}, {4, 6, 5, 18, 10, 0}});
        c.vibrateOff = 1;
        c.setStep(4);
        c.pushState();
        c.setScreen(8);
        int[] pixel = new int[1];
        boolean attacked = false;
        while (BattleCanvas.screenState == 8) {
            GameDriver.frames(1);
            assertFalse(CombatTest.vibrating());
            // no counter-attack, yet the attacker plays its attack
            attacked |= c.battlers[20].onceScript == BattleScript.attackScripts[18];
            if (BattleCanvas.screenStep == 6 && c.pauseFrames == 2) {
                // the defender's level-up mark is on the right
                c.leftLevelUp = false;
                c.rightLevelUp = true;
                GameDriver.frames(1);
                GameDriver.screen.getRGB(pixel, 0, 1, 170, 75, 1, 1);
                assertEquals(0x397f48, pixel[0] & 0xffffff);
            }
        }
        c.vibrateOff = 0;
        assertTrue(attacked);
        assertEquals(14, c.getUnitType(0));
        assertEquals(18, c.getUnitType(4));
    }
}
