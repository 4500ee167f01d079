package battle;

import static battle.GameDriver.*;

/** Keys as a player presses them, and the way onto battle 1's map, for the battle map's tests. */
final class MapKeys {
    static int step() {
        return BattleCanvas.screenStep;
    }

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
            frames(2);
        }
    }

    /** Frames until the battle reaches the step (at most 300), then one frame in it. */
    static void framesUntil(int step) {
        for (int i = 0; i < 300 && BattleCanvas.screenStep != step; i++) {
            frames(1);
        }
        frames(1);
    }

    /** Battle 1's map, your turn (step 3): first by keys from the intro, then by restarting the battle. */
    static BattleCanvas onMap() {
        BattleCanvas c = canvas();
        if (BattleCanvas.unitRecords == null) {
            frames(30);
            for (int i = 0; i < 4; i++) {
                keys(SELECT);
                frames(3);
            }
            framesUntil(52);
            keys(SELECT);
        } else {
            c.clearStack();
            c.setScreen(7);
        }
        framesUntil(3);
        return c;
    }

    static void cursorTo(int column, int row) {
        BattleCanvas c = canvas();
        while (c.mapCursorX != column) keys(c.mapCursorX < column ? RIGHT : LEFT);
        while (c.mapCursorY != row) keys(c.mapCursorY < row ? DOWN : UP);
    }

    /** In the open command menu, goes down to the command and selects it. */
    static void choose(int command) {
        BattleCanvas c = canvas();
        for (int i = 0; i < 6 && c.actionList[c.commandCursor] != command; i++) {
            keys(DOWN);
        }
        keys(SELECT);
    }

    /** Selects the unit at a cell, "move", and the cell to go to. */
    static void move(int x, int y, int toX, int toY) {
        cursorTo(x, y);
        keys(SELECT);
        choose(11);
        cursorTo(toX, toY);
        keys(SELECT);
    }

    static int[] commands() {
        BattleCanvas c = canvas();
        int[] list = new int[c.actionCount];
        System.arraycopy(c.actionList, 0, list, 0, c.actionCount);
        return list;
    }

    static void unit(int unit, int column, int row, int type) {
        BattleCanvas.unitRecords[unit * 10 + 1] = (byte) column;
        BattleCanvas.unitRecords[unit * 10 + 2] = (byte) row;
        BattleCanvas.unitRecords[unit * 10 + 4] = (byte) type;
    }

    /** column * 100 + row */
    static int at(int unit) {
        return BattleCanvas.unitRecords[unit * 10 + 1] * 100 + BattleCanvas.unitRecords[unit * 10 + 2];
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
