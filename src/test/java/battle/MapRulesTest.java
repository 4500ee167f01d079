package battle;

import static battle.MapKeys.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Rules of the battle map, on battle 1: units 0-3 yours (1 at 5,15, type 0: 4 moves); unit 8 theirs at 7,14. */
public class MapRulesTest {
    BattleCanvas c;

    @Before
    public void onMap() {
        c = MapKeys.onMap();
    }

    @After
    public void reloadTerrain() {
        c.loadMap(); // undoes the terrain a test set
    }

    int weight(int x, int y) {
        return c.cellWeights[x + y * c.mapCols];
    }

    int[] commands(int unit, boolean moved) {
        c.selectedUnit = unit;
        c.hasMoved = moved;
        c.mapCursorX = c.unitColumnOf(unit);
        c.mapCursorY = c.unitRowOf(unit);
        c.buildMenuActions();
        return MapKeys.commands();
    }

    int moveOnto(int unit, int x, int y) {
        c.selectedUnit = unit;
        c.computeMoveMap(unit);
        c.setStep(10);
        c.mapCursorX = x;
        c.mapCursorY = y;
        c.handleMoveKey(BattleCanvas.KEY_SELECT);
        return BattleCanvas.screenStep;
    }

    void aboard(int unit) { // carried by unit 0
        unit(unit, 0, 0, 0);
        BattleCanvas.unitRecords[unit * 10 + 3] = 2;
    }

    @Test
    public void reachMapCostsTerrainAndStopsBesideEnemiesOfItsKind() {
        c.mapTerrain[0][5][14] = 4; // one more for ground units
        c.mapTerrain[0][4][15] = 7; // closed to ground units
        c.computeMoveMap(1);
        assertEquals(5, weight(5, 15));
        assertEquals(4, weight(6, 15));
        assertEquals(3, weight(5, 14));
        assertEquals(0, weight(4, 15));
        assertEquals(1, weight(6, 14)); // beside unit 8 the move ends
        assertEquals(0, weight(7, 14));
        unit(1, 5, 15, 3); // a flier
        c.computeMoveMap(1);
        assertTrue(weight(4, 15) > 0 && weight(6, 14) > 1);
        // unload and sortie: the passable cells around without a castle, the one at 1,1 too
        c.buildingRecords = new byte[] {0, 1, 1};
        unit(1, 2, 1, 0);
        c.computeReachMap(1, 1);
        assertEquals(0, weight(1, 1));
        assertEquals(1, weight(1, 2));
        // the path from the last column climbs left, not past the edge to the next row's first cell
        c.cellWeights = new byte[20 * 22];
        c.cellWeights[18 + 5 * 19] = 1;
        c.cellWeights[17 + 5 * 19] = 2;
        c.cellWeights[6 * 19] = 3;
        assertEquals(17 + 5 * 19, c.findPathStep(18, 5, 1));
    }

    @Test
    public void commandsFollowTheUnitsStateAndAttackBand() {
        assertArrayEquals(new int[] {13, 15, 16}, commands(8, false));
        assertArrayEquals(new int[] {11, 13, 15, 16}, commands(1, false));
        assertArrayEquals(new int[] {12, 13, 15, 16}, commands(1, true));
        c.markDone(1);
        assertArrayEquals(new int[] {13, 15, 16}, commands(1, false));
        unit(2, 5, 14, 5); // range 2 to 3: unit 8 at 2 from here, not at 1
        assertEquals(10, commands(2, false)[0]);
        unit(2, 6, 14, 5);
        assertEquals(11, commands(2, false)[0]);
        unit(0, 4, 13, 20); // a carrier
        aboard(3);
        assertArrayEquals(new int[] {11, 14, 13, 15, 16}, commands(0, false));
    }

    @Test
    public void occupyAndBoardingRefused() { // the accepted cases: MapCommandsTest
        c.buildingRecords = new byte[] {1, 5, 17}; // an enemy castle
        assertEquals(10, moveOnto(1, 5, 17)); // type 0 cannot occupy
        unit(0, 4, 16, 20); // a carrier
        unit(1, 5, 15, 3);
        assertEquals(10, moveOnto(1, 4, 16)); // a flier cannot board
        unit(1, 5, 15, 0);
        aboard(3);
        assertEquals(10, moveOnto(1, 4, 16)); // nor any unit a full carrier
    }
}
