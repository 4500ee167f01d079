/*
 * Tests the computer's turn, first by playing battle 1's enemy round from keys, then by writing
 * unitRecords and buildingRecords directly with board and running single units through runUnitTurn
 * with act. The tests run in name order on one shared canvas: the first leaves a battle map, and
 * the later boards overwrite its records in place. toPlayersTurn plays frames until side 0 is back
 * on step 3. It is used where a whole enemy turn, including castle captures and carrier drops, has
 * to play out, rather than one unit's choice.
 */
package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The computer's turn; battle 1 by keys, then each behaviour on a board set up on its map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTurnTest {
    static BattleCanvas c = GameDriver.canvas();

    static void keys(int... codes) {
        for (int code : codes) {
            GameDriver.press(code);
            GameDriver.frames(2);
        }
    }

    /** Runs frames until the player's map cursor is back (step 3 of side 0); true if combat ran. */
    static boolean toPlayersTurn() {
        boolean combat = false;
        // The wait is capped at 5000 frames, and the asserts below fail if the player's cursor
        // never returned. Any frame in screen state 8 counts as combat.
        for (int i = 0; i < 5000 && !(c.currentSide == 0 && BattleCanvas.screenStep == 3); i++) {
            GameDriver.frames(1);
            combat |= BattleCanvas.screenState == 8;
        }
        assertEquals(0, c.currentSide);
        assertEquals(3, BattleCanvas.screenStep);
        return combat;
    }

    /** Units as {team, column, row, flags, type, troops, behaviour, field 8, field 9}; buildings as owner, x, y. */
    static void board(int[][] units, int... buildings) {
        BattleCanvas.unitRecords = new byte[units.length * 10];
        // Each unit takes ten bytes. The nine given values fill fields 0-5 and 7-9, and field 6 is
        // written 0. For example, enemy(4, 7, 6, 0, 0, 0) becomes 1, 4, 7, 0, 6, 10, 0, 0, 0, 0,
        // so behaviour lands in field 7.
        for (int i = 0; i < units.length; i++)
            for (int f = 0; f < 10; f++)
                BattleCanvas.unitRecords[i * 10 + f] = (byte) (f < 6 ? units[i][f] : f == 6 ? 0 : units[i][f - 1]);
        c.unitCount = units.length;
        // Building bytes go in as given, in groups of owner, column and row.
        c.buildingRecords = new byte[buildings.length];
        for (int i = 0; i < buildings.length; i++)
            c.buildingRecords[i] = (byte) buildings[i];
    }

    /** Runs one unit's turn; returns {column, row, target} of the move it chose, or null when it stays. */
    static int[] act(int unit) {
        c.aiUnit = unit;
        // A true result from runUnitTurn means the unit stays. Otherwise the move's cell and
        // pendingTarget are read, with -1 when no target was chosen.
        return c.runUnitTurn() ? null : new int[] {c.moveToX, c.moveToY, c.pendingTarget};
    }

    static int[] enemy(int x, int y, int type, int b, int f8, int f9) {
        return new int[] {1, x, y, 0, type, 10, b, f8, f9};
    }

    static int[] player(int x, int y, int troops) {
        return new int[] {0, x, y, 0, 0, troops, 0, 0, 0};
    }

    static void assertMove(int x, int y, int target, int[] move) {
        // Comparing one joined string makes a failure show the whole expected and actual move at
        // once.
        assertEquals(x + "," + y + "->" + target, move[0] + "," + move[1] + "->" + move[2]);
    }

    @Test
    public void a_enemyTurnOfBattle1PlaysToThePlayersNextRound() {
        GameDriver.frames(30);
        // Five SELECTs with 5 frames each, then 60 more frames, reach battle 1's map on round 1.
        for (int i = 0; i < 5; i++) {
            keys(GameDriver.SELECT);
            GameDriver.frames(5);
        }
        GameDriver.frames(60);
        assertEquals(3, BattleCanvas.screenStep);
        assertEquals(1, c.turnNumber);
        // Ending the turn from the in-game menu hands play to side 1.
        keys(GameDriver.LEFT_SOFT, GameDriver.DOWN, GameDriver.SELECT);
        assertEquals(1, c.currentSide);
        assertTrue("a computer unit attacked", toPlayersTurn());
        assertEquals(2, c.turnNumber);
        // unit 4 (behaviour 2) walked its 3 cells toward the nearest player unit
        assertEquals(3, Math.abs(c.unitColumnOf(4) - 13) + Math.abs(c.unitRowOf(4) - 5));
    }

    @Test
    public void b_approachAttacksInPlaceWithinReachOrStays() {
        board(new int[][] {enemy(4, 7, 6, 0, 0, 0), player(5, 7, 10), player(3, 7, 10)});
        // Index 14 is unit 1's field 4, its type, since each record is 10 bytes.
        BattleCanvas.unitRecords[14] = 2; // unit 1 (type 2) has more defence and evasion than unit 2 (type 0)
        assertMove(4, 7, 2, act(0));
        board(new int[][] {enemy(4, 7, 6, 0, 0, 0), player(4, 11, 10)});
        int[] m = act(0);
        // The player is four cells away. The enemy walks three and attacks from a cell beside it,
        // and target 1 is that player.
        assertEquals(1, c.unitDistanceTo(1, m[0], m[1]));
        assertEquals(1, m[2]);
        board(new int[][] {enemy(4, 7, 6, 0, 0, 0), player(4, 12, 10)});
        // At five cells the player is out of reach, so the unit stays.
        assertEquals(null, act(0));
        board(new int[][] {enemy(4, 7, 6, 0, 0, 0), player(4, 9, 10)}); // four cells beside it, two units
        m = act(0);
        assertEquals(1, c.unitDistanceTo(1, m[0], m[1]));
    }

    @Test
    public void c_behaviour2GoesTowardTheNearestEnemyOrItsCastle() {
        board(new int[][] {enemy(5, 5, 6, 2, 0, 0), player(16, 5, 10), player(5, 15, 10)});
        // The players are 11 and 10 cells away. The unit heads for the one at 5,15 and stops 4
        // cells along, at 5,9.
        assertMove(5, 9, -1, act(0));
        // The second player unit has flags 1 and field 1 set to 0. Castle 0 is owner 0 at 5,15,
        // castle 1 is owner 1 at 12,5, and the expected move goes toward 12,5.
        board(new int[][] {enemy(5, 5, 6, 2, 0, 0), {0, 0, 0, 1, 0, 10, 0, 0, 0}}, 0, 5, 15, 1, 12, 5);
        assertMove(9, 5, -1, act(0));
    }

    @Test
    public void d_behaviour3HoldsAndAttacksOnlyInRange() {
        board(new int[][] {enemy(4, 7, 5, 3, 0, 0), player(4, 10, 10)});
        assertMove(4, 7, 1, act(0));
        board(new int[][] {enemy(4, 7, 5, 3, 0, 0), player(4, 11, 10)});
        assertEquals(null, act(0));
        assertEquals(3, c.unitField(0, 7));
        // Index 12 is unit 1's row, which puts the player six cells away at 4,13.
        BattleCanvas.unitRecords[5] = 9; // weakened, it holds no more
        BattleCanvas.unitRecords[12] = 13;
        assertEquals(null, act(0));
        assertEquals(0, c.unitField(0, 7));
    }

    @Test
    public void e_behaviour4GoesToItsPlaceAndHitsTheWeakestThere() {
        board(new int[][] {enemy(5, 5, 6, 4, 5, 15), player(6, 9, 10), player(4, 9, 4)});
        // Both players stand beside 5,9 on the way to 5,15. The 4-troop unit 2 is chosen over the
        // 10-troop unit 1.
        assertMove(5, 9, 2, act(0));
    }

    @Test
    public void f_behaviour5GoesToItsUnitOrCastle() {
        int[][] units = {enemy(5, 5, 6, 5, 1, 0), player(5, 15, 10), {0, 0, 0, 1, 0, 10, 0, 0, 0}};
        // board copies the array, so each edit to units below takes effect only at the next board
        // call.
        board(units, 0, 12, 5, 0, 5, 16);
        assertMove(5, 9, -1, act(0));
        units[0][7] = 2; // the unit in castle 0
        board(units, 0, 12, 5, 0, 5, 16);
        assertMove(9, 5, -1, act(0));
        units[0][7] = 0;
        units[0][8] = 1; // castle 0
        board(units, 0, 12, 5, 0, 5, 16);
        assertMove(9, 5, -1, act(0));
        board(units, 1, 12, 5, 0, 5, 16); // castle 0 is its own already: the nearest other one
        assertMove(5, 9, -1, act(0));
        assertEquals(0, c.unitField(0, 8));
    }

    @Test
    public void g_takesTheCastleItEntersWithItsGarrisonThenTheGarrisonSorties() {
        // A 4-troop player unit sits garrisoned in castle 0 at 8,5. The enemy, with behaviour 4,
        // has 8,5 as its place.
        board(new int[][] {player(15, 15, 10), {0, 0, 0, 1, 0, 4, 0, 0, 0}, enemy(5, 5, 6, 4, 8, 5)}, 0, 8, 5);
        // Side 1 at step 5 is where the frames play the computer's turn from.
        c.currentSide = 1;
        c.setStep(5);
        toPlayersTurn();
        assertEquals(1, c.getBuildingOwner(0));
        assertEquals(0, c.unitField(2, 1)); // in castle 0
        assertTrue(c.isGarrisoned(2));
        assertEquals(1, c.getTeam(1));
        assertFalse(c.isGarrisoned(1));
        // The former garrison, now on team 1, stands one cell away from the castle, measured by
        // the larger of the column and row differences.
        assertEquals(1, Math.max(Math.abs(c.unitColumnOf(1) - 8), Math.abs(c.unitRowOf(1) - 5)));
    }

    @Test
    public void h_carrierDropsItsPassengerWhenItsRoundComes() {
        int round = c.turnNumber;
        // The carrier, type 20, has field 8 set to the next round and field 9 set to 2. Unit 2 has
        // flags 2 and is the unit checked as carried.
        board(new int[][] {player(15, 15, 10), enemy(5, 5, 20, 2, round + 1, 2), {1, 1, 0, 2, 0, 10, 0, 0, 0}});
        c.currentSide = 1;
        c.setStep(5);
        toPlayersTurn();
        assertTrue(c.isCarried(2));
        c.currentSide = 1;
        c.setStep(5);
        toPlayersTurn();
        assertFalse(c.isCarried(2));
        assertEquals(1, c.unitDistance(1, 2));
    }
}
