package battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The combat rules the J15 scene rests on, on battle 1's map with its units placed by hand. */
public class CombatRulesTest {
    static BattleCanvas c;

    @BeforeClass
    public static void enter() {
        c = CombatTest.enterBattle();
    }

    /** Every unit to the bottom row, then the given ones: {unit, x, y, type, troops, experience}. */
    static void place(int[][] units) {
        for (int i = 0; i < c.unitCount; i++) {
            int[] u = {i, i, 20, 0, 10, 0};
            for (int k = 0; k < units.length; k++) {
                u = units[k][0] == i ? units[k] : u;
            }
            c.setUnitField(i, 1, u[1]);
            c.setUnitField(i, 2, u[2]);
            c.setUnitField(i, 3, 0);
            c.setUnitField(i, 4, u[3]);
            c.setUnitField(i, 5, u[4]);
            c.setUnitField(i, 6, u[5]);
        }
    }

    /** Unit 0 (side 0) attacks unit 4 (side 1) from the given distance, on plain ground. */
    static void attack(int attacker, int defender, int distance) {
        c.attackerIndex = attacker;
        c.defenderIndex = defender;
        c.attackerCell = 0;
        c.defenderCell = 0;
        c.attackResult = distance;
        BattleCanvas.playerSide = c.getTeam(attacker) == 1 ? -1 : 1;
        c.prepareCombat();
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
        place(new int[][] {{0, 5, 5, 13, 10, 20}, {1, 7, 5, 0, 10, 0}, {2, 6, 4, 0, 10, 0}, {4, 6, 5, 7, 10, 0},
            {5, 4, 4, 2, 10, 0}});
        attack(0, 4, 1);
        c.attackerCell = 4;
        c.defenderCell = 2;
        c.prepareCombat();
        assertArrayEquals(new int[] {54, 54, 54, 72}, c.leftAttackArr);
        assertArrayEquals(new int[] {42, 54, 54, 54}, c.leftDefenseArr);
        assertArrayEquals(new int[] {48, 40, 40, 40}, c.leftMoveArr);
        assertArrayEquals(new int[] {80, 80, 40, 40}, c.colorTable);
        assertArrayEquals(new int[] {74, 88, 44, 48}, c.rightDefenseArr);
        assertArrayEquals(new int[] {8, 8, 4, 4}, c.rightMoveArr);
        // support counts in close combat only
        attack(0, 4, 2);
        assertEquals(54, c.leftAttackArr[3]);
    }

    static void fight(int attackHits, int defenceHits) {
        c.leftAttackArr[3] = attackHits;
        c.rightDefenseArr[3] = 0;
        c.rightMoveArr[3] = 0;
        c.colorTable[3] = defenceHits;
        c.leftDefenseArr[3] = 0;
        c.leftMoveArr[3] = 0;
        c.resolveCombat();
    }

    @Test
    public void fightWritesTroopsExperienceLevelUpAndTallies() {
        int routed = c.score, lost = c.titleIndex;
        // a sure hit routs a 3-troop guard: log 1 1 1, 5 + 3 + 5 experience, a level up
        place(new int[][] {{0, 5, 5, 13, 10, 7}, {4, 6, 5, 7, 3, 0}});
        attack(0, 4, 1);
        fight(50, 0);
        assertArrayEquals(new byte[] {1, 1, 1, 0}, java.util.Arrays.copyOf(c.hitLog, 4));
        assertEquals(20, c.getExperience(0));
        assertTrue(c.leftLevelUp);
        assertEquals(0, c.unitHpOf(4));
        assertEquals(-1, c.findUnitAt(6, 5));
        assertEquals(routed + 1, c.score);
        // a guard out of its range (distance 2) never hits back: ten misses, it gains 5 (a level)
        place(new int[][] {{0, 5, 5, 13, 10, 27}, {4, 7, 5, 7, 10, 5}});
        attack(0, 4, 2);
        assertFalse(c.canAttack);
        fight(0, 50);
        assertArrayEquals(new byte[] {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 0}, java.util.Arrays.copyOf(c.hitLog, 11));
        assertEquals(10, c.getExperience(4));
        assertEquals(27, c.getExperience(0));
        assertTrue(c.rightLevelUp);
        assertFalse(c.leftLevelUp);
        assertEquals(10, c.unitHpOf(0));
        // in range it does: the knight is lost; the guard (now at 10) gains 5 + 2 + 5, a level
        place(new int[][] {{0, 5, 5, 13, 2, 27}, {4, 6, 5, 7, 10, 10}});
        attack(0, 4, 1);
        assertTrue(c.canAttack);
        fight(0, 50);
        assertEquals(0, c.unitHpOf(0));
        assertEquals(22, c.getExperience(4));
        assertTrue(c.rightLevelUp);
        assertEquals(lost + 1, c.titleIndex);
        // the computer's guard attacks and is routed: a routed unit, marks swapped to the screen sides
        place(new int[][] {{0, 5, 5, 13, 10, 9}, {4, 6, 5, 7, 1, 0}});
        attack(4, 0, 1);
        fight(0, 50);
        assertEquals(routed + 2, c.score);
        assertEquals(lost + 1, c.titleIndex);
        assertTrue(c.leftLevelUp);
        assertFalse(c.rightLevelUp);
    }

    @Test
    public void sceneTurnsTheBalloonAndShowsTheResultWithVibrationOff() throws Exception {
        // a self-destruct balloon attacks a balloon that cannot hit back; vibration switched off
        place(new int[][] {{0, 5, 5, 18, 10, 0}, {4, 6, 5, 18, 10, 0}});
        c.vibrateOff = 1;
        attack(0, 4, 1);
        c.setIdleTicks(4);
        c.pushState();
        c.setRound(8);
        int[] pixel = new int[1];
        boolean attacked = false;
        while (BattleCanvas.screenState2 == 8) {
            GameDriver.frames(1);
            assertFalse(CombatTest.vibrating());
            // with no counter-attack the attacker still plays its attack script
            attacked |= c.battlers[20].lockedTarget == BattleScript.scriptOffsetsC[18];
            if (BattleCanvas.idleTicks2 == 6 && c.pauseFrames == 2) {
                // the defender's level-up mark is drawn on the right-hand side
                c.leftLevelUp = false;
                c.rightLevelUp = true;
                GameDriver.frames(1);
                GameDriver.screen.getRGB(pixel, 0, 1, 170, 75, 1, 1);
                assertEquals(0x397f48, pixel[0] & 0xffffff);
            }
        }
        c.vibrateOff = 0;
        assertTrue(attacked);
        assertEquals(14, c.unitActionOf(0));
        assertEquals(18, c.unitActionOf(4));
    }
}
