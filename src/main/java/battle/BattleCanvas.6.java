package battle;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗画布：处理战斗界面的按键与绘制。
 */
public class BattleCanvas extends FullCanvas implements Runnable {
    static Image[] battleImages;
    static int screenWidth;
    static int screenHeight;
    int animTick = 0;
    int stepCounter;
    Image[] unitImages;
    static Image[] iconImages;
    boolean isShowingInfo;
    static int screenState2;
    int animStarted;
    static int savedFlag;
    int vibrateOff;
    static int paused2;
    private SoundPlayer midiPlayer;
    int unitCount;
    int actionCount;
    int[] actionList;
    int turnCount;
    int difficulty2;
    int currentLevel;
    byte[] mapFlags;
    int blinkCount;
    final int cellSpacing;
    final int cellColumn;
    final int cellHeight;
    final int cellPixels;
    int cursorX2;
    int cursorY2;
    int viewCol;
    int viewOffsetY;
    int activeSide;
    int selectedUnit;
    int commandCursor;
    final int colCount;
    boolean actionDone;
    int moveStepValue;
    int pageCount2;
    int listIndex;
    int facingIndex;
    int[] moveTargets;
    int actionChoice;
    byte[] cellWeights;
    byte[] reachMap;
    byte[] savedUnitData;
    int mapStartX;
    int mapStartY;
    int markerStartX;
    int markerStartY;
    int markerEndX;
    int markerEndY;
    int animFrame;
    final int bannerX;
    final int bannerY;
    int attackTarget;
    int activeUnit;
    int messageIndex;
    int bannerImage;
    int bannerWidth;
    int bannerHeight;
    int mapCols;
    int mapHeight2;
    final int boardWidth;
    final int charColumn;
    final int newMarker;
    final int buttonWidth;
    final Font bodyFont;
    final int charWidth;
    final int buttonX;
    final int panelGap;
    final int infoWidth;
    final int infoHeight;
    final int buttonY;
    final int boxWidth;
    final int frameLeft;
    final int menuHeight;
    final int boardTop;
    final int rowHeight;
    final int barHeight;
    final int tileSize;
    final int moveRange;
    final int attackRange;
    final int terrainCount;
    final int statCount;
    final byte[] cellData;
    final byte[] unitData;
    final int topLimit;
    final int maxMoveRange;
    final int hitChance;
    int tempX;
    int tempY;
    int pendingIndex;
    int spareCount;
    int attackDamageA;
    int leftSpeedMod;
    int[] colorTable;

    void handleSelectKey(int keyCode) {
        if (moveTargets == null) return;

        // moveTargets is laid out in pages of four: listIndex picks the page and facingIndex the
        // slot. For example, page 2, slot 3 reads entry 11. The entry is read before the key moves
        // the cursor, so confirm acts on the slot that was shown.
        int index = listIndex * 4 + facingIndex;
        int j = moveTargets[index];

        // animStarted gates one-time setup on the first key in a state. Handlers reset it to 0
        // before pushState so the next state runs its own setup.
        if (animStarted == 0) {
            Runtime.getRuntime().gc();

            this.animStarted += 1;
        }
        switch (keyCode) {
            case 1:
                // A moveTargets[0] of -1 means an empty list, and the cursor keys do nothing.
                if (moveTargets[0] == -1) {
                    return;
                }
                // Adding 3 modulo 4 steps back one slot with wraparound without a negative
                // remainder, so slot 0 goes to 3.
                facingIndex += 3;
                facingIndex %= 4;
                break;
            case 2:
                if (moveTargets[0] == -1) {
                    return;
                }
                // pageCount2 must be at least 1 or the modulo throws. Adding pageCount2 - 1 steps
                // back one page with wrap.
                listIndex += pageCount2 - 1;
                listIndex %= pageCount2;
                break;
            case 5:
                if (moveTargets[0] == -1) {
                    return;
                }
                listIndex += 1;
                listIndex %= pageCount2;
                break;
            case 6:
                if (moveTargets[0] == -1) {
                    return;
                }
                facingIndex += 1;
                facingIndex %= 4;
                break;
            case 65536:
            case 65553:
                // With an empty list, confirm behaves like cancel.
                if (moveTargets[0] == -1) {
                    this.moveTargets = null;

                    this.commandCursor = 0;
                    popState();
                    return;
                }

                // An empty slot (-1) ignores confirm.
                if (j == -1) {
                    return;
                }

                switch (this.actionChoice) {
                    case 0:
                        this.animStarted = 0;

                        pushState();
                        setIdleTicks(43);
                        return;
                    case 1:
                        if (this.moveTargets[0] == -1) {
                            this.commandCursor = 0;
                            popState();

                            return;
                        }

                        // Only a unit that is not done and belongs to the acting side is taken. It
                        // is placed at moveStepValue before the mode-1 map is built around that
                        // spot.
                        if (!isUnitDone(j)
                                && (getSide(j) == activeSide)) {
                            this.activeUnit = j;

                            markReachable(this.activeUnit);
                            setUnitField(this.activeUnit, 1, getX(this.moveStepValue));
                            setUnitField(this.activeUnit, 2, getY(this.moveStepValue));
                            computeReachMap(this.activeUnit, 1);

                            this.animStarted = 0;
                            pushState();
                            setIdleTicks(44);
                        }
                        return;
                }
                return;
            case 65537:
                this.moveTargets = null;

                this.commandCursor = 0;
                popState();
        }
    }

    void markReachable(int unit) {
        int i = unitField(unit, 3);
        // This clears only bit 0 of field 3 and keeps the other bits.
        setUnitField(unit, 3, i & 0xFFFFFFFE);
    }

    void handleMainMenuKey(int keyCode) {
        if (animStarted == 0) {
            animStarted += 1;

            this.commandCursor = 0;
            Runtime.getRuntime().gc();
        }
        switch (keyCode) {
            case 1:
                // Adding 5 modulo 6 moves up one row with wrap over the six entries drawn by
                // drawInfoMenu.
                this.commandCursor += 5;
                this.commandCursor %= 6;
                break;
            case 6:
                this.commandCursor += 1;
                this.commandCursor %= 6;
                break;
            case 65536:
            case 65553:
                // Entries are numbered from 1 to match the labels in drawInfoMenu.
                switch (this.commandCursor + 1) {
                    case 1:
                        this.animStarted = 0;

                        pushState();
                        startSelection(0);
                        setIdleTicks(42);
                        break;
                    case 2:
                        endTurn();

                        clearStack();
                        setIdleTicks(47);
                        break;
                    case 3:
                        pushState();
                        setIdleTicks(23);
                        break;
                    case 4:
                        // paused2 is the sound setting: 0 means on and restarts looping playback,
                        // and 1 stops it. saveHeader keeps the choice.
                        this.paused2 ^= 0x1;

                        if ((this.paused2 == 0))
                            this.midiPlayer.playLoop(-1);
                        else {
                            this.midiPlayer.stop();
                        }

                        saveHeader();
                        break;
                    case 5:
                        this.vibrateOff ^= 0x1;

                        saveHeader();
                        break;
                    case 6:
                        clearStack();
                        setRound(2);
                }

                break;
            case 65537:
                this.commandCursor = 0;
                popState();

                // Leaving the menu resumes looping music when sound is on.
                if ((this.paused2 == 0))
                    this.midiPlayer.playLoop(-1);
                break;
        }
    }

    void handleActionKey(int keyCode) {
        if (animStarted == 0) {
            this.commandCursor = 0;

            // The list is built once per state. buildMenuActions always adds entry 13, so
            // actionCount is at least 1 and the modulo below cannot divide by zero.
            buildActionList(1);

            this.animStarted += 1;

            Runtime.getRuntime().gc();
        }
        switch (keyCode) {
            case 1:
                this.commandCursor += this.actionCount - 1;
                this.commandCursor %= this.actionCount;
                break;
            case 6:
                this.commandCursor += 1;
                this.commandCursor %= this.actionCount;
                break;
            case 65537:
                // In state 12, cancelling undoes the move: the position saved in savedUnitData[1]
                // and [2] is written back and the cursor follows it.
                if (getIdleTicks() == 12) {
                    this.actionDone = false;

                    setUnitField(this.selectedUnit, 1, this.savedUnitData[1]);
                    setUnitField(this.selectedUnit, 2, this.savedUnitData[2]);

                    this.cursorX2 = this.savedUnitData[1];
                    this.cursorY2 = this.savedUnitData[2];
                }

                this.commandCursor = 0;
                popState();
                break;
            // Only 65553 confirms here; 65536 is ignored in this handler.
            case 65553:
                this.animStarted = 0;
                runSelectedAction();
        }
    }

    void runSelectedAction() {
        switch ((this.actionList[this.commandCursor])) {
            case 10:
                pushState();
                setIdleTicks(15);
                break;
            case 11:
                computeAttackMap(this.selectedUnit);
                pushState();
                setIdleTicks(10);
                break;
            case 12:
                this.actionDone = false;

                markDone(this.selectedUnit);

                clearStack();
                setIdleTicks(2);
                break;
            case 13:
                pushState();
                setIdleTicks(31);
                break;
            case 14:
                this.attackTarget = this.selectedUnit;

                // Entry 14 is only offered when findLoaded returned a unit, so activeUnit is not
                // -1 here.
                this.activeUnit = findLoaded(this.attackTarget);
                // The loaded unit is placed on the carrier's cell and gets the mode-0 map, so only
                // the four adjacent cells are offered.
                setUnitField(this.activeUnit, 1, getUnitLevel(this.attackTarget));
                setUnitField(this.activeUnit, 2, unitRowOf(this.attackTarget));

                clearUnitActed(this.activeUnit);
                computeReachMap(this.activeUnit, 0);

                pushState();
                setIdleTicks(41);
                break;
            case 15:
                pushState();

                computeAttackMap(this.selectedUnit);
                setIdleTicks(25);
                break;
            case 16:
                pushState();
                setIdleTicks(26);
        }
    }

    void computeReachMap(int unit, int mode) {
        // Every call replaces the previous map, so overlays show only the latest result.
        this.cellWeights = null;
        this.cellWeights = new byte[this.mapCols * this.mapHeight2];

        int i = getUnitLevel(unit);
        int j = unitRowOf(unit);

        // mode 0 只检查上下左右四格，否则检查周围九格
        for (int k = 0; k < 3; k++)
            for (int m = 0; m < 3; m++) {
                // In mode 0, an even m + k selects the four corners and the centre, which are
                // skipped.
                if ((mode == 0) && ((m + k & 0x1) == 0))
                    continue;
                // m and k run 0..2, so these are offsets -1, 0 and +1 around the unit.
                int n = i + m - 1;
                int i1 = j + k - 1;

                if ((n >= 0) && (n < this.mapCols) && (i1 >= 0) && (i1 < this.mapHeight2)) {
                    int i2 = n + i1 * this.mapCols;

                    if ((n == 1) && (i1 == 1)) {
                        this.cellWeights[i2] = 1;
                    }
                    int i3 = tableOffset(this.cellData, 6, terrainAt(n, i1));

                    // A cell qualifies only if the terrain's first passability byte is non-zero
                    // and no unit is found on it.
                    if ((this.cellData[i3] != (byte) 0) && (findCellIndex(n, i1) == -1))
                        this.cellWeights[i2] = 1;
                }
            }
    }

    void computeAttackMap(int unit) {
        this.cellWeights = null;
        this.reachMap = null;
        this.cellWeights = new byte[(this.mapCols + 1) * (this.mapHeight2 + 1)];
        this.reachMap = new byte[(this.mapCols + 1) * (this.mapHeight2 + 1)];

        int i = getCost(unit);
        int j = getType(unit);
        int k = getUnitLevel(unit);
        int m = unitRowOf(unit);

        // 同类型敌方单位及其四周的格子会截停移动
        for (int n = 0; n < this.unitCount; n++) {
            // Dead, moved or hidden units do not block.
            if ((unitHpOf(n) == 0) || (isUnitMoved(n)) || (isUnitHidden(n))) {
                continue;
            }
            int i1 = getUnitLevel(n);
            int i2 = unitRowOf(n);

            if ((getSide(n) == getSide(unit)) || (getType(n) != j)) {
                continue;
            }
            markAttackCell(i1, i2);
            markAttackCell(i1 - 1, i2);
            markAttackCell(i1 + 1, i2);
            markAttackCell(i1, i2 - 1);
            markAttackCell(i1, i2 + 1);
        }

        // The cost is passed plus one because the start cell counts one above the actual remaining
        // movement.
        spreadMoveCost(k, m, i + 1, j);

        // The blocking map is only needed during the spread. Once it is null, markAttackCell and
        // relaxMoveCell ignore it.
        this.reachMap = null;
    }

    void markAttackCell(int x, int y) {
        if ((x < 0) || (x >= this.mapCols)) {
            return;
        }
        if ((y < 0) || (y >= this.mapHeight2)) {
            return;
        }
        // Without a live blocking map this does nothing, so it only has effect inside
        // computeAttackMap.
        if (this.reachMap == null) {
            return;
        }
        int i = x + y * this.mapCols;

        // Only a 0 becomes 1; an existing mark is left as it is.
        if (this.reachMap[i] == 0)
            this.reachMap[i] = 1;
    }

    /**
     * This is a layered spread. cellWeights holds remaining movement plus one, with the start cell
     * at maxCost. Each pass i takes every cell holding exactly i and offers its four neighbours
     * i-1 minus that terrain's cost. Passes run from high to low, so a cell's first value is its
     * best and is never revised. Cells left at 1 are reached but never spread, because the loop
     * stops at 2.
     */
    void spreadMoveCost(int x, int y, int maxCost, int unitType) {
        // The start cell is set non-zero first so relaxMoveCell never overwrites it. Values are
        // stored as bytes, so maxCost must stay within 127.
        this.cellWeights[(x + y * this.mapCols)] = (byte) maxCost;

        // 按剩余移动力从高到低逐层向四周扩散
        for (int i = maxCost; i > 1; i--)
            for (int j = 0, k = 0; k < this.mapHeight2; k++)
                for (int m = 0; m < this.mapCols; m++) {
                    if ((this.cellWeights[j] == i)) {
                        relaxMoveCell(m - 1, k, i, unitType);
                        relaxMoveCell(m + 1, k, i, unitType);
                        relaxMoveCell(m, k - 1, i, unitType);
                        relaxMoveCell(m, k + 1, i, unitType);
                    }

                    j++;
                }
    }

    void relaxMoveCell(int x, int y, int remain, int unitType) {
        if ((x < 0) || (x >= this.mapCols)) {
            return;
        }
        if ((y < 0) || (y >= this.mapHeight2)) {
            return;
        }
        int i = x + y * this.mapCols;

        if (this.cellWeights[i] != 0) {
            return;
        }
        int j = terrainAt(x, y);
        int i1 = 0;
        int k = tableOffset(this.cellData, 6, j);
        // As a worked case, remain 4 from the neighbour and a terrain cost of 1 give 4 - 1 - 1 = 2
        // here.
        remain--;

        // Type 0 reads passability at offset 0 and cost at offset 2 of the six-byte terrain row;
        // other types use offsets 1 and 3. Zero passability leaves the cell at 0, so another
        // neighbour may try it again.
        if (unitType == 0) {
            if (this.cellData[k] == (byte) 0)
                return;
            i1 = remain - this.cellData[(k + 2)];
        } else {
            if (this.cellData[(k + 1)] == (byte) 0) {
                return;
            }
            i1 = remain - this.cellData[(k + 3)];
        }

        this.cellWeights[i] = (byte) i1;

        // A result below 1 is stored as -1. The cell then counts as settled and is skipped later,
        // but drawMoveOverlay only shows values above 0.
        if (i1 < 1) {
            this.cellWeights[i] = -1;
        } else {
            if (this.reachMap == null) {
                return;
            }
            if (this.reachMap[i] == 0) {
                return;
            }
            // A blocking cell can still be entered, but it is forced to 1 so the spread stops
            // there.
            if (this.reachMap[i] == 1)
                this.cellWeights[i] = 1;
        }
    }

    void buildActionList(int mode) {
        switch (mode) {
            case 0:
                for (int i = 0; i < 6; i++) {
                    this.actionList[i] = (1 + i);
                }

                this.actionCount = 6;
                break;
            case 1:
                buildMenuActions();
        }
    }

    /**
     * At most six entries are added (10, 11 or 12, 14, 13, 15, 16), so actionList needs room for
     * six, the same count mode 0 writes.
     */
    void buildMenuActions() {
        this.actionCount = 0;

        // A unit not on the acting side only gets entries 13, 15 and 16.
        if (unitField(this.selectedUnit, 0) != activeSide) {
            this.actionList[this.actionCount] = 13;
            this.actionCount += 1;
            this.actionList[this.actionCount] = 15;
            this.actionCount += 1;
            this.actionList[this.actionCount] = 16;
            this.actionCount += 1;
            return;
        }

        if (isUnitDone(this.selectedUnit)) {
            int i = findLoaded(this.selectedUnit);

            if ((i != -1) && (!isUnitDone(i))) {
                this.actionList[this.actionCount] = 14;
                this.actionCount += 1;
            }

            this.actionList[this.actionCount] = 13;
            this.actionCount += 1;
            this.actionList[this.actionCount] = 15;
            this.actionCount += 1;
            this.actionList[this.actionCount] = 16;
            this.actionCount += 1;
            return;
        }

        int j = unitActionOf(this.selectedUnit);

        // Action types 15 and 16 cannot get entry 10 once actionDone is set.
        if ((!this.actionDone) || ((j != 15) && (j != 16)))
        {
            for (int k = 0; k < this.unitCount; k++) {
                if ((getSide(k) == 0) || (unitHpOf(k) == 0) || (isUnitMoved(k)) || (isUnitHidden(k))) {
                    continue;
                }
                // Distance is measured from the cursor, the cell the unit would act from, not from
                // the stored unit position.
                int m = unitDistanceTo(k, this.cursorX2, this.cursorY2);

                if ((!inAttackRange(this.selectedUnit, m)) || (!canAttackTarget(this.selectedUnit, k)))
                {
                    continue;
                }
                this.actionList[this.actionCount] = 10;
                this.actionCount += 1;
                // One target in range is enough, so entry 10 is added only once.
                break;
            }
        }

        // Types 19 and 21 get neither 11/12 nor 15, and type 19 also gets no 16.
        if ((j != 19) && (j != 21))
        {
            // Entry 12 replaces 11 after the unit has moved.
            this.actionList[this.actionCount] = (this.actionDone ? 12 : 11);

            this.actionCount += 1;
        }
        int k = findLoaded(this.selectedUnit);

        if ((k != -1) && (!isUnitDone(k))) {
            this.actionList[this.actionCount] = 14;
            this.actionCount += 1;
        }
        this.actionList[this.actionCount] = 13;
        this.actionCount += 1;

        if ((j != 19) && (j != 21))
        {
            this.actionList[this.actionCount] = 15;
            this.actionCount += 1;
        }

        if (j != 19) {
            this.actionList[this.actionCount] = 16;
            this.actionCount += 1;
        }
    }

    boolean canAttackTarget(int attacker, int defender) {
        int i = unitActionOf(attacker);
        int j = unitActionOf(defender);
        int k = tableOffset(this.unitData, 9, i);
        int m = tableOffset(this.unitData, 9, j);

        // The defender's byte 7 selects column 6 or 3 of the attacker's nine-byte row. For
        // example, an attacker of type 2 starts at 18, so against a defender whose byte 7 is 1
        // this reads unitData[24].
        byte b = this.unitData[(m + 7)] == 1 ? (byte) 6 : (byte) 3;

        return this.unitData[(k + b)] > 0;
    }

    static int tableOffset(byte[] data, int stride, int index) {
        // Callers index with the result directly, so data must not be null.
        if (data == null) return -1;

        return stride * index;
    }

    boolean inAttackRange(int unit, int dist) {
        // Attack range is a band. With getMove 2 and getRange 3, distances 2 and 3 pass and 1 does
        // not.
        return (getMove(unit) <= dist) && (dist <= getRange(unit));
    }

    boolean isOutOfMap(int x, int y) {
        return (x < 0) || (this.mapCols <= x) ||
                (y < 0) || (this.mapHeight2 <= y);
    }

    int manhattanDistance(int x1, int y1, int x2, int y2) {
        int i = x1 - x2;
        int j = y1 - y2;
        if (i < 0) i = -i;
        if (j < 0) j = -j;
        return i + j;
    }

    int unitDistanceTo(int unit, int x, int y) {
        int i = getUnitLevel(unit);
        int j = unitRowOf(unit);
        int k = i - x;
        int m = j - y;
        if (k < 0) k = -k;
        if (m < 0) m = -m;
        return k + m;
    }

    int unitDistance(int unit1, int unit2) {
        int i = getUnitLevel(unit1) - getUnitLevel(unit2);
        int j = unitRowOf(unit1) - unitRowOf(unit2);
        if (i < 0) i = -i;
        if (j < 0) j = -j;
        return i + j;
    }

    void handleInfoKey(int keyCode) {
        if (animStarted == 0) {
            this.animStarted += 1;
        }
        switch (keyCode) {
            case 65537:
            case 65553:
                popState();
        }
    }

    void showMessage(int msgId, int spriteId) {
        this.bannerImage = msgId;
        this.bannerWidth = battleImages[this.bannerImage].getWidth();
        this.bannerHeight = battleImages[this.bannerImage].getHeight();
        this.messageIndex = spriteId;
        // Round 7 is set only if it is not already active.
        if (screenState2 != 7) {
            setRound(7);
        }
        setIdleTicks(100);
    }

    void drawInfoMenu(Graphics g) {
        drawFrame(g, 34, 54, 108, 124);

        // The bar starts at y 56 and the labels at 59, which keeps text 3 pixels inside each
        // 20-pixel row.
        fillCellRect(g, 40, 20 * this.commandCursor + 56, 96, 20,
                packColor(0, 0, 200));
        for (int i = 1; i < 7; i++) {
            String s = "";
            switch (i) {
                case 1:
                    s = "我军信息";
                    break;
                case 2:
                    s = "回合结束";
                    break;
                case 3:
                    s = "任务信息";
                    break;
                case 4:
                    if ((this.paused2 == 0))
                        s = "音效/开";
                    else {
                        s = "音效/关";
                    }

                    break;
                case 5:
                    if ((this.vibrateOff == 0))
                        s = "振动/开";
                    else {
                        s = "振动/关";
                    }

                    break;
                case 6:
                    s = "返回主菜单";
            }

            // Centring assumes every character is charWidth wide.
            drawLabel(g, s, (screenWidth - s.length() * this.charWidth) / 2, (i - 1) * 20 + 59, 15728639);
        }
    }

    void drawCurrentScreen(Graphics g) {
        if (getIdleTicks() == 0) {
            return;
        }
        switch (getIdleTicks()) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 47:
                if (!this.isShowingInfo) {
                    paintMap2(g);
                    drawUnits(g);
                }
                drawCursor(g);
                drawTerrainInfo(g);
                drawStackPair(g);
                break;
            case 12:
            case 30:
                paintMap2(g);
                drawUnits(g);
                drawCursor(g);

                drawCommandMenu(g);
                break;
            case 31:
                drawCursor(g);
                drawUnitInfo(g);
                break;
            case 10:
            case 13:
                paintMap2(g);
                drawMoveOverlay(g);
                drawUnits(g);
                drawCursor(g);
                drawTerrainInfo(g);
                drawStackPair(g);
                break;
            case 25:
                paintMap2(g);
                drawMoveOverlay(g);
                drawUnits(g);
                drawCursor(g);
                drawTerrainInfo(g);
                drawStackPair(g);
                break;
            case 15:
                paintMap2(g);
                drawAttackOverlay(g);
                drawUnits(g);
                drawCursor(g);
                drawTerrainInfo(g);
                drawStackPair(g);
                break;
            case 26:
                paintMap2(g);
                drawAttackOverlay(g);
                drawUnits(g);
                drawCursor(g);
                drawTerrainInfo(g);
                drawStackPair(g);
                break;
            case 41:
                paintMap2(g);
                drawMoveOverlay(g);
                drawUnits(g);
                drawCursor(g);
                break;
            case 44:
                paintMap2(g);
                drawMoveOverlay(g);
                drawUnits(g);
                drawCursor(g);
                break;
            case 11:
            case 14:
                paintMap2(g);
                drawUnits(g);
                break;
            case 42:
                paintMap2(g);
                drawUnits(g);
                drawCursor(g);
                drawArmy(g);
                break;
            case 43:
                paintMap2(g);
                drawUnits(g);
                drawCursor(g);
                drawUnitDetail(g);
                break;
            case 45:
                paintMap2(g);
                drawUnits(g);
                drawCursor(g);

                drawActionMenu(g, 0);
                break;
            case 40:
                paintMap2(g);
                drawUnits(g);
                drawCursor(g);

                drawActionMenu(g, 2);
                break;
            case 46:
                paintMap2(g);
                drawUnits(g);
                drawCursor(g);

                drawActionMenu(g, 1);
                break;
            case 20:
                paintMap2(g);
                drawUnits(g);

                drawFrame(g, 6, 10, 65, 24);
                drawLabel(g, "主菜单", 12, 13, 16777215);

                drawInfoMenu(g);
                break;
            case 23:
                drawMultilineText(g);
                break;
            case 51:
                this.animFrame += 1;

                // Markers move linearly over 20 frames and are redrawn every fourth frame. At
                // animFrame 8, each marker is 8/20 of the way along.
                if ((this.animFrame < 24)
                        && (this.animFrame % 4 == 0))
                {
                    drawSprite(g, 1, 0, 0);
                    drawSprite(g, 9, 0, 4);
                    drawSprite(g, 99, 111, 19);

                    g.setClip(1, 137, 174, 70);
                    g.setColor(16777215);
                    g.fillRect(1, 137, 174, 70);

                    g.setClip(4, 140, 168, 64);
                    g.setColor(0);
                    g.fillRect(4, 140, 168, 64);

                    drawTextLines(g, BattleData.STORY_BATTLE_TEXT[this.currentLevel], 8, 140, 16777215, this.difficulty2, 3, this.bodyFont);

                    drawSpriteFrame(g, 100, 85, 198, 1, 2, 1);

                    drawSpriteFrame(g, 17, this.mapStartX + (this.markerEndX - this.mapStartX - 8) * this.animFrame / 20, this.mapStartY + (this.markerEndY - this.mapStartY + 9) * this.animFrame / 20, 0, 22, 2);

                    drawSpriteFrame(g, 18, this.markerStartX + (this.markerEndX - this.markerStartX + 10) * this.animFrame / 20, this.markerStartY + (this.markerEndY - this.markerStartY - 7) * this.animFrame / 20, 0, 22, 2); break;
                }
                // This is reached only when the first block did not draw, since that block ends
                // the case with its own break. Frames 28 and 32 draw sprite 98 frames 0 and 1, and
                // from 36 the state advances.
                if ((this.animFrame < 36)
                        && (this.animFrame > 27)
                        && (this.animFrame % 4 == 0))
                {
                    g.setClip(1, 137, 174, 70);
                    g.setColor(16777215);
                    g.fillRect(1, 137, 174, 70);

                    g.setClip(4, 140, 168, 64);
                    g.setColor(0);
                    g.fillRect(4, 140, 168, 64);

                    drawTextLines(g, BattleData.STORY_BATTLE_TEXT[this.currentLevel], 8, 140, 16777215, this.difficulty2, 3, this.bodyFont);

                    drawSpriteFrame(g, 100, 85, 198, 1, 2, 1);

                    drawSpriteFrame(g, 98, this.markerEndX, this.markerEndY, (this.animFrame - 28) / 4, 2, 0);
                }
                else if (this.animFrame >= 36)
                    incrementIdle();
                break;
            case 52:
                g.setClip(4, 140, 168, 64);
                g.setColor(0);
                g.fillRect(4, 140, 168, 64);

                drawTextLines(g, BattleData.STORY_BATTLE_TEXT[this.currentLevel], 8, 140, 16777215, this.difficulty2, 3, this.bodyFont);

                drawSpriteFrame(g, 100, 85, 198, 1, 2, 1);
                break;
            case 24:
                // Bit 2 of animTick makes the units blink: drawn for four ticks, then hidden for
                // four.
                if ((this.animTick & 0x4) == 0) {
                    drawUnits2(g);
                }
                break;
            case 50:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // The black screen is drawn once, then the state moves on.
                incrementIdle();
                break;
            case 100:
                paintMap2(g);
                drawUnits(g);
                drawCursor(g);
                drawBanner(g);
        }
    }

    void drawAttackOverlay(Graphics g) {
        if (this.selectedUnit == -1) {
            return;
        }
        // The view covers 11 columns by 13 rows of 16-pixel cells (176 by 208 pixels), offset by
        // viewCol and viewOffsetY. This band uses distance only and ignores terrain.
        for (int i = 0; i < 13; i++)
            for (int j = 0; j < 11; j++)
                if (inMoveRange(this.selectedUnit, j + this.viewCol, i + this.viewOffsetY))
                    drawSpriteFrame(g, 16, j * 16, i * 16, 1, 2, 0);
    }

    boolean inMoveRange(int unit, int x, int y) {
        int i = getMove(unit);
        int j = getRange(unit);
        // A getMove of 0 disables the band entirely, unlike inAttackRange.
        if (i == 0)
            return false;
        int k = unitDistanceTo(unit, x, y);

        if ((k >= i) && (k <= j)) {
            return true;
        }
        return false;
    }

    void drawActionMenu(Graphics g, int mode) {
        drawFrame(g, 0, 65, 176, 64);
        g.setColor(255);

        // Cursor 0 highlights the left box under "是"; any other value highlights the right box.
        if (this.commandCursor == 0)
            g.fillRect(35, 99, 50, 20);
        else {
            g.fillRect(105, 99, 50, 20);
        }

        String s = "";
        switch (mode) {
            case 0:
                s = "驻留";
                break;
            case 1:
                s = "占领";
                break;
            case 2:
                s = "搭乘";
        }

        drawLabel(g, s, 5, 65 + 4, 15728639);

        g.setColor(16777215);

        g.setClip(50, 99 + 1 + 20 * 0, 150, 20);
        g.drawString("是", 55, 99 + 2, 0);
        g.drawString("否", 120 + 5, 99 + 2, 0);
    }

    void drawMoveOverlay(Graphics g) {
        if (this.cellWeights == null) {
            return;
        }
        for (int i = 0; i < 13; i++)
            for (int j = 0; j < 11; j++) {
                int k = j + this.viewCol;
                int m = i + this.viewOffsetY;
                // viewCol and viewOffsetY must keep the 11 by 13 window inside the map, or n runs
                // past cellWeights. Only values above 0 are drawn, so -1 cells stay blank.
                int n = k + m * this.mapCols;

                if (this.cellWeights[n] > 0)
                    drawSpriteFrame(g, 16, j * 16, i * 16, 0, 2, 0);
            }
    }
}
