package battle;

/** Keys as a player presses them, and the way onto battle 1's map, for the battle map's tests. */
final class MapKeys {
    private MapKeys() {
    }

    /** Presses each raw key code in turn, with two frames after each. */
    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            GameDriver.press(codes[i]);
            GameDriver.frames(2);
        }
    }

    /** Runs frames until the battle state reaches the given step (at most 300), then one frame in it. */
    static void framesUntil(int step) {
        for (int i = 0; i < 300 && BattleCanvas.idleTicks2 != step; i++) {
            GameDriver.frames(1);
        }
        GameDriver.frames(1);
    }

    /**
     * Battle 1's map, the player's turn, cursor control (step 3). The first call plays there from
     * the intro by keys (new game, story skipped, battle 1, yes, briefing skipped); later calls
     * restart the battle through its own first step.
     */
    static BattleCanvas onMap() {
        BattleCanvas canvas = GameDriver.canvas();
        if (BattleCanvas.unitData2 == null) {
            GameDriver.frames(30);
            for (int i = 0; i < 4; i++) {
                keys(GameDriver.SELECT);
                GameDriver.frames(3);
            }
            framesUntil(52);
            keys(GameDriver.SELECT);
        } else {
            canvas.clearStack();
            canvas.setRound(7);
        }
        framesUntil(3);
        return canvas;
    }

    /** Moves the map cursor by keys to the given cell. */
    static void cursorTo(int column, int row) {
        BattleCanvas canvas = GameDriver.canvas();
        while (canvas.cursorX2 < column) keys(GameDriver.RIGHT);
        while (canvas.cursorX2 > column) keys(GameDriver.LEFT);
        while (canvas.cursorY2 < row) keys(GameDriver.DOWN);
        while (canvas.cursorY2 > row) keys(GameDriver.UP);
    }

    /** In the open command menu, moves down to the given command and selects it. */
    static void choose(int command) {
        BattleCanvas canvas = GameDriver.canvas();
        for (int i = 0; i < 6 && canvas.actionList[canvas.commandCursor] != command; i++) {
            keys(GameDriver.DOWN);
        }
        keys(GameDriver.SELECT);
    }
}
