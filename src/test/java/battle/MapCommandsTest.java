package battle;

import static battle.BriefingTest.pixel;
import static battle.MapKeys.choose;
import static battle.MapKeys.cursorTo;
import static battle.MapKeys.keys;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** J9-J12 on battle 1's map, by keys: cursor and panels, unit commands, castles and carriers, info and overview. */
public class MapCommandsTest {
    static final int BORDER = 0x666666; // drawFrame's edge
    BattleCanvas c;

    @Before
    public void onMap() {
        c = MapKeys.onMap();
    }

    static int step() {
        return BattleCanvas.idleTicks2;
    }

    int[] commands() {
        int[] list = new int[c.actionCount];
        System.arraycopy(c.actionList, 0, list, 0, c.actionCount);
        return list;
    }

    void unit(int unit, int column, int row, int type) {
        BattleCanvas.unitData2[unit * 10 + 1] = (byte) column;
        BattleCanvas.unitData2[unit * 10 + 2] = (byte) row;
        BattleCanvas.unitData2[unit * 10 + 4] = (byte) type;
    }

    @Test
    public void j9CursorAndViewCoverTheMapWithPanelsAwayFromTheCursor() {
        assertEquals(4, c.cursorX2);
        assertEquals(13, c.cursorY2);
        assertEquals(0, c.viewCol);
        assertEquals(7, c.viewOffsetY);
        // cursor on the left, on unit 0: terrain and unit panels on the right
        assertEquals(BORDER, pixel(GameDriver.screen, 110, 180));
        assertEquals(BORDER, pixel(GameDriver.screen, 110, 150));
        for (int i = 0; i < 25; i++) {
            keys(GameDriver.RIGHT, GameDriver.DOWN);
        }
        assertEquals(18, c.cursorX2);
        assertEquals(20, c.cursorY2);
        assertEquals(8, c.viewCol);
        assertEquals(8, c.viewOffsetY);
        assertEquals(BORDER, pixel(GameDriver.screen, 0, 180));
        assertTrue(BORDER != pixel(GameDriver.screen, 110, 180));
        for (int i = 0; i < 25; i++) {
            keys(GameDriver.LEFT, GameDriver.UP);
        }
        assertEquals(0, c.cursorX2 + c.cursorY2 + c.viewCol + c.viewOffsetY);
        assertEquals(BORDER, pixel(GameDriver.screen, 110, 180));
    }

    @Test
    public void j10OwnUnitShowsRangesMovesUndoesWaitsAndAttacks() {
        cursorTo(5, 15);
        keys(GameDriver.SELECT);
        assertEquals(30, step());
        assertArrayEquals(new int[] {11, 13, 15, 16}, commands());
        keys(GameDriver.RIGHT_SOFT);
        assertEquals(3, step());
        keys(GameDriver.SELECT);
        choose(15);
        assertEquals(25, step());
        assertEquals(5, c.cellWeights[5 + 15 * 19]);
        keys(GameDriver.SELECT);
        assertNull(c.cellWeights);
        choose(16);
        assertEquals(26, step());
        keys(GameDriver.SELECT);
        choose(13);
        assertEquals(31, step());
        keys(GameDriver.SELECT);

        choose(11);
        assertEquals(10, step());
        cursorTo(6, 14);
        keys(GameDriver.SELECT); // walks (5,15) -> (5,14) -> (6,14)
        assertEquals(5, c.getUnitLevel(1));
        assertEquals(14, c.unitRowOf(1));
        MapKeys.framesUntil(12);
        assertEquals(6, c.getUnitLevel(1));
        assertArrayEquals(new int[] {10, 12, 13, 15, 16}, commands());
        keys(GameDriver.RIGHT_SOFT); // undo
        assertEquals(30, step());
        assertEquals(5, c.getUnitLevel(1));
        assertEquals(15, c.unitRowOf(1));
        choose(11);
        cursorTo(4, 15);
        keys(GameDriver.SELECT);
        MapKeys.framesUntil(12);
        choose(12); // wait
        MapKeys.framesUntil(3);
        assertTrue(c.isUnitDone(1));

        cursorTo(6, 16);
        keys(GameDriver.SELECT);
        choose(11);
        cursorTo(7, 15);
        keys(GameDriver.SELECT);
        MapKeys.framesUntil(12);
        choose(10);
        assertEquals(15, step());
        cursorTo(7, 14);
        keys(GameDriver.SELECT);
        assertEquals(8, BattleCanvas.screenState2);
        assertEquals(2, c.attackerIndex);
        assertEquals(8, c.defenderIndex);
    }

    @Test
    public void j11CastlesOccupiedGarrisonedAndSortiedFrom() {
        c.unitPos = new byte[] {1, 7, 18, 0, 3, 15}; // enemy castle 0, own castle 1
        unit(3, 8, 17, 6); // a type that can occupy
        cursorTo(6, 16); // type 0 cannot occupy
        keys(GameDriver.SELECT);
        choose(11);
        cursorTo(7, 18);
        keys(GameDriver.SELECT);
        assertEquals(10, step());
        keys(GameDriver.RIGHT_SOFT, GameDriver.RIGHT_SOFT);

        cursorTo(8, 17);
        keys(GameDriver.SELECT);
        choose(11);
        cursorTo(7, 18);
        keys(GameDriver.SELECT);
        assertEquals(46, step());
        keys(GameDriver.SELECT); // yes
        MapKeys.framesUntil(3);
        assertEquals(0, c.unitStatOf(0));
        assertTrue(c.isUnitMoved(3));

        cursorTo(5, 15);
        keys(GameDriver.SELECT);
        choose(11);
        cursorTo(3, 15);
        keys(GameDriver.SELECT);
        assertEquals(45, step());
        keys(GameDriver.SELECT);
        MapKeys.framesUntil(3);
        assertTrue(c.isUnitMoved(1));
        assertEquals(1, c.getUnitLevel(1));

        c.clearDone(1); // as on the next turn
        keys(GameDriver.SELECT); // the castle's list
        assertEquals(42, step());
        assertEquals(1, c.moveTargets[0]);
        keys(GameDriver.SELECT);
        assertEquals(44, step());
        keys(GameDriver.LEFT, GameDriver.SELECT);
        assertEquals(3, step());
        assertEquals(2, c.getUnitLevel(1));
        assertEquals(15, c.unitRowOf(1));
        assertTrue(!c.isUnitMoved(1) && c.isUnitDone(1));
    }

    @Test
    public void j11UnitBoardsACarrierAndIsUnloaded() {
        unit(0, 5, 17, 20);
        cursorTo(6, 16);
        keys(GameDriver.SELECT);
        choose(11);
        cursorTo(5, 17);
        keys(GameDriver.SELECT);
        assertEquals(40, step());
        keys(GameDriver.SELECT); // yes
        MapKeys.framesUntil(3);
        assertTrue(c.isUnitHidden(2));
        assertEquals(2, c.findPassenger(0));
        // the passenger's panel above the carrier's
        assertEquals(BORDER, pixel(GameDriver.screen, 110, 115));

        c.clearDone(2);
        keys(GameDriver.SELECT);
        choose(14);
        assertEquals(41, step());
        keys(GameDriver.LEFT, GameDriver.SELECT);
        assertEquals(3, step());
        assertTrue(!c.isUnitHidden(2) && c.isUnitDone(2));
        assertEquals(4, c.getUnitLevel(2));
        assertEquals(17, c.unitRowOf(2));
    }

    @Test
    public void j12UnitInfoAndOverview() {
        keys(GameDriver.RIGHT_SOFT);
        assertEquals(31, step());
        assertEquals(0, c.selectedUnit);
        keys(GameDriver.RIGHT_SOFT);
        assertEquals(3, step());
        keys(48);
        assertEquals(24, step());
        // unit 0's mark, 6 px a cell from (20,30), blinks in
        boolean seen = false;
        for (int i = 0; i < 40 && !seen; i++) {
            GameDriver.frames(1);
            seen = pixel(GameDriver.screen, 4 * 6 + 22, 13 * 6 + 32) == 0x0000ff;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(seen);
        keys(GameDriver.SELECT);
        assertEquals(3, step());
    }
}
