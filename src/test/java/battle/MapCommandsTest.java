/*
 * Checks map commands on battle 1, which is entered fresh before each test through MapKeys.onMap.
 * The tests cover cursor and view scrolling, moves with undo, waiting, attacking, castles and
 * carriers. Cells are often compared as column * 100 + row; for example, at(1) equal to 514 puts
 * unit 1 at 5,14. Pixel checks against EDGE show which side of the screen a panel is drawn on.
 */
package battle;

import static battle.GameDriver.*;
import static battle.MapKeys.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Commands on battle 1's map by keys. Yours: units 0-3 (0 at 4,13; 1 at 5,15; 2 at 6,16; 3 at 8,17). */
public class MapCommandsTest {
    static final int EDGE = 0x666666; // a panel's frame
    BattleCanvas c;

    @Before
    public void onMap() {
        c = MapKeys.onMap();
    }

    @Test
    public void cursorAndViewCoverTheMapWithPanelsAwayFromTheCursor() {
        // 7 means view column 0 and view row 7.
        assertEquals(7, c.viewCol * 100 + c.viewRow);
        assertEquals(EDGE, pixel(110, 180)); // terrain panel
        assertEquals(EDGE, pixel(110, 150)); // unit 0's panel
        for (int i = 0; i < 25; i++) {
            keys(RIGHT, DOWN);
        }
        // Twenty-five RIGHT, DOWN pairs stop the cursor at 18,20, the map's last column and row.
        // The view stops at 8,8, and the terrain panel moves to the left edge.
        assertEquals(1820, c.mapCursorX * 100 + c.mapCursorY);
        assertEquals(808, c.viewCol * 100 + c.viewRow);
        assertEquals(EDGE, pixel(0, 180));
        assertNotEquals(EDGE, pixel(110, 180));
        for (int i = 0; i < 25; i++) {
            keys(LEFT, UP);
        }
        assertEquals(0, c.mapCursorX + c.mapCursorY + c.viewCol + c.viewRow);
    }

    @Test
    public void ownUnitShowsRangesMovesUndoesWaitsAndAttacks() {
        cursorTo(5, 15);
        keys(SELECT);
        assertArrayEquals(new int[] {11, 13, 15, 16}, commands());
        keys(RIGHT_SOFT);
        assertEquals(3, step());
        keys(SELECT);
        choose(15);
        assertEquals(25, step());
        // cellWeights is indexed column + row * 19, so this is cell 5,15.
        assertEquals(5, c.cellWeights[5 + 15 * 19]);
        keys(SELECT);
        choose(16);
        assertEquals(26, step());
        keys(SELECT);
        choose(13);
        assertEquals(31, step());
        keys(SELECT);

        choose(11);
        cursorTo(5, 3);
        keys(SELECT); // out of reach: back on the unit, the view with it, still choosing
        assertEquals(10, step());
        // 1508 is cursor row 15 with view row 8.
        assertEquals(1508, c.mapCursorY * 100 + c.viewRow);
        cursorTo(6, 14);
        keys(SELECT); // walks 5,15 - 5,14 - 6,14
        assertEquals(514, at(1));
        framesUntil(12);
        assertEquals(614, at(1));
        assertArrayEquals(new int[] {10, 12, 13, 15, 16}, commands());
        keys(RIGHT_SOFT); // undo
        assertEquals(30, step());
        assertEquals(515, at(1));
        choose(11);
        cursorTo(4, 15);
        keys(SELECT);
        framesUntil(12);
        choose(12); // wait
        framesUntil(3);
        assertTrue(c.isUnitDone(1));

        // Unit 2 moves from 6,16 to 7,15, next to enemy unit 8 at 7,14, which is then attacked.
        move(6, 16, 7, 15);
        framesUntil(12);
        choose(10);
        cursorTo(7, 14);
        keys(SELECT);
        assertEquals(8, BattleCanvas.screenState);
        assertEquals(2, c.attackerIndex);
        assertEquals(8, c.defenderIndex);
    }

    @Test
    public void castlesOccupiedGarrisonedAndSortiedFrom() {
        // Castle 0 is owner 1 at 7,18, and castle 1 is owner 0 at 3,15.
        c.buildingRecords = new byte[] {1, 7, 18, 0, 3, 15}; // enemy castle 0, yours 1
        unit(3, 8, 17, 6); // a type that can occupy
        move(8, 17, 7, 18);
        keys(SELECT); // yes
        framesUntil(3);
        assertEquals(0, c.getBuildingOwner(0));
        assertTrue(c.isGarrisoned(3));

        move(5, 15, 3, 15);
        assertEquals(45, step());
        keys(SELECT);
        framesUntil(3);
        assertTrue(c.isGarrisoned(1));
        // For a garrisoned unit, unitColumnOf reads 1, which is castle 1's index.
        assertEquals(1, c.unitColumnOf(1));

        // clearDone lets the unit act again.
        c.clearDone(1); // as on the next turn
        keys(SELECT); // the castle's list
        assertEquals(1, c.listedUnits[0]);
        keys(SELECT, LEFT, SELECT);
        assertEquals(3, step());
        // The sortie to the left lands at 2,15, beside castle 1, and the unit is then done.
        assertEquals(215, at(1));
        assertTrue(!c.isGarrisoned(1) && c.isUnitDone(1));
    }

    @Test
    public void unitBoardsACarrierAndIsUnloaded() {
        // Unit 0 becomes type 20 at 5,17, so unit 2 from 6,16 can board it.
        unit(0, 5, 17, 20);
        move(6, 16, 5, 17);
        assertEquals(40, step());
        keys(SELECT); // yes
        framesUntil(3);
        assertEquals(2, c.findPassenger(0));
        assertEquals(EDGE, pixel(110, 115)); // the passenger's panel

        c.clearDone(2);
        keys(SELECT);
        choose(14);
        keys(LEFT, SELECT);
        assertEquals(3, step());
        assertTrue(!c.isCarried(2) && c.isUnitDone(2));
        // Unloading to the left puts unit 2 at 4,17, beside the carrier.
        assertEquals(417, at(2));
    }

    @Test
    public void unitInfoAndOverview() throws Exception {
        keys(RIGHT_SOFT);
        assertEquals(31, step());
        assertEquals(0, c.selectedUnit);
        // Key code 48 opens the overview, step 24.
        keys(RIGHT_SOFT, 48);
        assertEquals(24, step());
        boolean seen = false, blinked = false; // unit 0's mark blinks in and out, 6 px a cell from 20,30
        for (int i = 0; i < 80 && !blinked; i++) {
            frames(1);
            // Unit 0's cell 4,13 is drawn at 20 + 6 * 4 + 2 and 30 + 6 * 13 + 2. The sleep lets
            // the game thread's real-time animTick move the blink between frames.
            boolean mark = pixel(4 * 6 + 22, 13 * 6 + 32) == 0x0000ff;
            blinked = seen && !mark;
            seen |= mark;
            Thread.sleep(20);
        }
        assertTrue(blinked);
        keys(SELECT);
        assertEquals(3, step());
    }
}
