package battle;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable {
    int gold;
    int cellSpacing;
    Image[] tileImages;
    static Image[] iconImages;
    boolean isShowingInfo;
    static int activeSide;
    int animStarted;
    static int scoreGold;
    static int paused2;
    private MidiPlayer gameState;
    static byte[] cellFlags;
    int unitCount;
    boolean paused;
    int barHeight;
    int difficulty2;
    int currentLevel;
    byte[] unitData;
    int unitStride;
    static byte[] unitData2;
    final int frameLeft;
    final int topLimit;
    final int listWidth;
    final int listHeight;
    final int infoWidth;
    final int infoHeight;
    int cursorX2;
    int cursorY2;
    int viewCol;
    int viewOffsetY;
    int moveStep;
    int currentSide;
    int selectedUnit;
    int menuCursor;
    int commandCursor;
    final int buttonY;
    boolean actionDone;
    int moveStepValue;
    int listIndex;
    int facingIndex;
    int activeUnit2;
    byte[] cellWeights;
    byte[] cellScores;
    int pathSteps;
    byte[] savedUnitData;
    int actionType;
    int pendingTarget;
    int attackResult;
    int cursorX;
    int cursorY;
    int originX;
    int originY;
    int[] candidates;
    int candidateCount;
    int boxWidth;
    int tileHeight;
    int markerStartX;
    int markerStartY;
    int markerEndX;
    int markerEndY;
    int animFrame;
    final int statCount;
    int moveDestination;
    final int sectionLimit;
    final int maxRounds;
    final int gridSize;
    int attackTarget;
    int activeUnit;
    int messageIndex;
    final int cellPixels;
    int mapCols;
    int mapHeight2;
    byte[] unitPos;
    final int unitRecordSize;
    final int mapLeft;
    final int buttonWidth;
    int difficulty;
    int screenState2;
    int food;
    int[] unitPos2;
    final int mapStartX;
    final int mapStartY;
    final int tileWidth;
    final int cellHeight;
    final int menuY;
    final int textEnd;
    final int textTop;
    final int spriteFrames;
    final int moveRange;
    final int unitRange;
    final int attackRange;
    final int barWidth;
    final int hintLeft;
    final int curZoom;
    final int colCount;
    final int sectionCount;
    final byte[] cellData;
    final byte[] terrainFlags;
    final int unitSlots;
    final int curDepth;
    final int leftSpeedMod;
    final int leftSpeedMod2;
    boolean boardFlag;
    int hitChance;
    int unitAttack;
    int difficulty3;
    int attackerTerrain;
    int boardFlag2;
    int attackDamageB;
    int attackerIndex;
    int lastKeyAction;
    int defenderIndex;
    int[] colorTable;
    int selectedCell;

    boolean resolveEncounter() {
        int targetIndex = unitField(activeUnit2, 8);
        int targetKind = unitField(activeUnit2, 9);
        int destX = 0;
        int destY = 0;
        switch (targetKind) {
            case 0:
                // A unit that is hidden or flagged moved is swapped for the index stored through
                // getUnitLevel. That slot is where moveUnitTo puts the index it moved into.
                if (isUnitHidden(targetIndex)) {
                    targetIndex = getUnitLevel(targetIndex);
                }
                if (isUnitMoved(targetIndex)) {
                    targetIndex = getUnitLevel(targetIndex);
                }
                destX = getUnitLevel(targetIndex);
                destY = unitRowOf(targetIndex);
                break;
            case 1:
                destX = getX(targetIndex);
                destY = getY(targetIndex);
                break;
            // Any other kind leaves the destination at (0, 0).
            default:
                break;
        }
        moveToward(destX, destY);
        // No target is chosen when the destination is one of the indexed cells.
        if (findCellIndex(cursorX, cursorY) != -1) {
            return false;
        }
        if (collectCandidates(activeUnit2, cursorX, cursorY) > 0) {
            sortCandidates(candidates, candidateCount, 4);
            setPending(cursorX, cursorY, candidates[0]);
        }
        // Units with action code 15 or 16 still move but never keep a pending target.
        if (isFortress(activeUnit2)) {
            pendingTarget = -1;
        }
        return false;
    }

    boolean canMoveToTarget() {
        if (!checkMoveCost()) {
            return false;
        }
        // The threshold is 80% of the cost, rounded down, plus the range. Example: cost 5 and
        // range 2 give 5*8/10 + 2 = 6.
        int costThreshold = (getCost(activeUnit2) * 8 / 10) + getRange(activeUnit2);
        if (collectReachableUnits(costThreshold) == 0) {
            return true;
        }
        sortCandidates(candidates, candidateCount, 0);
        return selectMoveTarget();
    }

    boolean selectMoveTarget() {
        int hitCount = 0;
        int[] hits = new int[unitCount * 2];
        for (int candidateIndex = 0; candidateIndex < candidateCount; candidateIndex++) {
            hitCount = 0;
            for (int cellIndex = 0; cellIndex < mapCols * mapHeight2; cellIndex++) {
                if (cellWeights[cellIndex] > 0) {
                    int cellX = cellIndex % mapCols;
                    int cellY = cellIndex / mapCols;
                    int unitHere = findUnitAt(cellX, cellY);

                    // A cell is usable only if it is empty or holds the acting unit itself, and is
                    // not one of the indexed cells.
                    if ((activeUnit2 == unitHere || unitHere == -1)
                            && findCellIndex(cellX, cellY) == -1) {
                        int unitCellCandidate = unitDistanceTo(candidates[candidateIndex], cellX, cellY);
                        if (inAttackRange(activeUnit2, unitCellCandidate)) {
                            hits[hitCount * 2] = cellX;
                            hits[hitCount * 2 + 1] = cellY;
                            hitCount++;
                        }
                    }
                }
            }
            // Candidates are tried in sorted order, and the first one with any usable cell wins. A
            // random usable cell is then chosen.
            if (hitCount != 0) {
                int pick = randomBelow(hitCount);
                setPending(hits[pick * 2], hits[pick * 2 + 1], candidates[candidateIndex]);
                if (isFortress(activeUnit2)) {
                    pendingTarget = -1;
                }
                break;
            }
        }
        // The candidate list is dropped here, so callers must not read candidates after this call.
        candidates = null;
        candidateCount = 0;
        // True means no candidate had a usable cell, so no pending action was set.
        return hitCount == 0;
    }

    int collectReachableUnits(int range) {
        candidateCount = 0;
        candidates = null;
        // Each call replaces the candidate array, with room for every unit.
        candidates = new int[unitCount];
        int unitIndex = 0;
        while (unitIndex < unitCount) {
            // Only living team-0 units that are not moved into something and not hidden are
            // collected, and they must also be in range and attackable.
            if (unitTeam(unitIndex) == 0
                    && unitHpOf(unitIndex) != 0
                    && !isUnitMoved(unitIndex)
                    && !isUnitHidden(unitIndex)
                    && unitDistance(activeUnit2, unitIndex) <= range
                    && canAttackTarget(activeUnit2, unitIndex)) {
                candidates[candidateCount] = unitIndex;
                candidateCount++;
            }
            unitIndex++;
        }
        return candidateCount;
    }

    boolean checkMoveCost() {
        // True means nothing is in reach from the origin. False means a pending action was set.
        if (collectCandidates(activeUnit2, originX, originY) == 0) {
            return true;
        }
        sortCandidates(candidates, candidateCount, 0);
        setPending(cursorX, cursorY, candidates[0]);
        return false;
    }

    boolean autoMoveUnit() {
        if (!checkMoveCost()) {
            return false;
        }
        if (collectReachableUnits(getCost(activeUnit2) + getRange(activeUnit2)) > 0) {
            sortCandidates(candidates, candidateCount, 0);
            if (!selectMoveTarget()) {
                if (isFortress(activeUnit2)) {
                    pendingTarget = -1;
                }
                return false;
            }
        }
        int targetUnit = findNearestEnemy(activeUnit2);
        if (targetUnit != -1) {
            moveToward(getUnitLevel(targetUnit), unitRowOf(targetUnit));
        } else {
            targetUnit = findBestAttackTarget(activeUnit2, unitTeam(activeUnit2));
            moveToward(getX(targetUnit), getY(targetUnit));
        }
        return false;
    }

    int findNearestEnemy(int unitIndex) {
        int target = -1;
        int bestDist = 9999;
        int team = unitTeam(unitIndex);
        for (int other = 0; other < unitCount; other++) {
            if (unitTeam(other) != team
                    && unitHpOf(other) > 0
                    && !isUnitMoved(other)
                    && !isUnitHidden(other)) {
                int dist = unitDistance(unitIndex, other);
                // The comparison is strict, so on equal distance the lowest index wins. -1 means
                // no eligible enemy.
                if (bestDist > dist) {
                    bestDist = dist;
                    target = other;
                }
            }
        }
        return target;
    }

    void setUnitStats(int unitIndex, int x1, int y1, int z1) {
        setUnitField(unitIndex, 7, x1);
        setUnitField(unitIndex, 8, y1);
        setUnitField(unitIndex, 9, z1);
    }

    int findBestAttackTarget(int unitIndex, int targetTeam) {
        int best = -1;
        int bestCost = 9999;
        int team = unitTeam(unitIndex);
        simulateMapCost(
                getUnitLevel(unitIndex),
                unitRowOf(unitIndex),
                getType(unitIndex));
        // The list holds at most 8 entries, and an owner of -1 ends it early.
        for(int candidate = 0; candidate < 8; candidate++) {
            int moveCost = buildingOwner(candidate);
            if (moveCost == -1) { break;}

            // Only entries whose cell received a nonzero score in the simulated spread are
            // considered.
            if (cellScores[getX(candidate) + getY(candidate) * 32] != 0) {
                int cellCost = unitDistanceTo(
                        unitIndex,
                        getX(candidate),
                        getY(candidate));
                // With targetTeam -1, any entry not owned by the unit's own team qualifies.
                // Otherwise the owner must match, and the distance must be under four times the
                // cost. Example: cost 3 allows distances up to 11.
                if (targetTeam == -1) {
                    if (
                        moveCost != team
                        && cellCost < bestCost
                    ) {
                        bestCost = cellCost;
                        best = candidate;
                    }
                } else if (
                    moveCost == targetTeam
                    && cellCost < bestCost
                    && cellCost < (getCost(unitIndex) * 4)
                ) {
                    bestCost = cellCost;
                    best = candidate;
                }
            }
        }
        return best;
    }

    void simulateMapCost(int i1, int i2, int i3) {
        // cellWeights must be non-null here. Its contents are copied out before the swap below,
        // because spreadMoveCost writes through cellWeights.
        byte[] savedCells = new byte[cellWeights.length];
        for (int copyIndex = 0; copyIndex < cellWeights.length; copyIndex++) {
            savedCells[copyIndex] = cellWeights[copyIndex];
        }
        cellScores = null;
        cellScores = new byte[mapCols * mapHeight2];
        // While the two fields share one array, spreadMoveCost fills the fresh, zeroed cellScores.
        // Afterwards cellWeights holds the earlier values in a new array object, not the array it
        // held before the call.
        cellWeights = cellScores;
        spreadMoveCost(i1, i2, 120, i3);
        cellWeights = savedCells;
    }

    boolean isFortress(int unitIndex) {
        int actionCode = unitActionOf(unitIndex);
        return actionCode == 15 || actionCode == 16;
    }

    void updateScene(Graphics graphics) {
        int key = pollKey();
        isShowingInfo = false;
        switch (getIdleTicks()) {
            case 0:
                clearCache();
                loadLevel();
                cursorX2 = 7;
                cursorY2 = 7;
                viewCol = 0;
                viewOffsetY = 0;
                moveStep = 1;
                currentSide = 0;
                menuCursor = 0;
                commandCursor = 0;
                clearPending();
                requestScreen(101);
                for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
                    if (unitTeam(unitIndex) == 0 && unitHpOf(unitIndex) != 0) {
                        centerOn(unitIndex);
                        break;
                    }
                }
                paintMap2(graphics);
                incrementIdle();
                break;
            case 1:
                paintMap2(graphics);
                drawUnits(graphics);
                // Setting the next state before pushState makes the pushed state 47. So when the
                // message is dismissed, play resumes in 47, not in 1.
                setIdleTicks(47);
                pushState();
                showMessage(97, 20);
                break;
            case 2:
                paintMap2(graphics);
                drawUnits(graphics);
                if (animStarted == 0 && currentSide == 0) {
                    animStarted++;
                }
                // Victory is checked before the end-turn condition, so a level that meets both
                // counts as won.
                if (canFinishWith(currentLevel)) {
                    insertScore();
                    setRound(9);
                    // The level counter, the food reward and the difficulty only advance when not
                    // paused. The difficulty follows the level only while it is 8 or below.
                    if (!paused) {
                        currentLevel++;
                        screenState2 = currentLevel;
                        food = food + moveStep;
                        if (difficulty < currentLevel && difficulty <= 8) {
                            difficulty = currentLevel;
                        }
                    }
                    clearPending();
                    requestScreen(107);
                    pushState();
                    showMessage(86, 30);
                } else if (canEndTurn(currentLevel)) {
                    setRound(10);
                    pushState();
                    showMessage(83, 30);
                } else {
                    // Side 0 takes input in state 3. Side 1 goes to state 5, where units are run
                    // automatically.
                    setIdleTicks(3);
                    if (currentSide == 1) {
                        setIdleTicks(5);
                    }
                }
                break;
            case 3:
                paintMap2(graphics);
                drawUnits(graphics);
                switch (key) {
                    case 48:
                        // Here pushState comes before setIdleTicks, so the pushed state is 3, and
                        // popping from 24 returns to cursor control.
                        animStarted = 0;
                        pushState();
                        paintMap(graphics);
                        setIdleTicks(24);
                        break;
                    case 65536:
                        animStarted = 0;
                        pushState();
                        setIdleTicks(20);
                        if (paused2 == 0) {
                            gameState.stop();
                        }
                        break;
                    case 65537:
                        int unitAt = findUnitAt(cursorX2, cursorY2);
                        if (unitAt != -1) {
                            selectedUnit = unitAt;
                            animStarted = 0;
                            pushState();
                            setIdleTicks(31);
                        }
                        break;
                    case 65553:
                        tryMoveOrAttack();
                        clearKey();
                        break;
                    default:
                        handleKey(key);
                        break;
                }
                break;
            case 4:
                clearStack();
                setIdleTicks(2);
                break;
            case 5:
                paintMap2(graphics);
                drawUnits(graphics);
                if (animStarted == 0) {
                    animStarted++;
                }
                // Each pass handles one ready unit of side 1. When none is left, the turn ends and
                // the side-change message in state 47 follows.
                activeUnit2 = findReadyUnit(1);
                if (activeUnit2 == -1) {
                    endTurn();
                    setIdleTicks(47);
                } else {
                    centerOn(activeUnit2);
                    // A false result means a move must be walked first. State 13 measures the
                    // path, and state 14 then steps it frame by frame.
                    if (!runUnitTurn()) {
                        setIdleTicks(13);
                    } else {
                        markDone(activeUnit2);
                        setIdleTicks(2);
                    }
                }
                break;
            case 10:
                handleUnitKey(key);
                break;
            case 11:
                confirmAction();
                break;
            case 12:
                handleActionKey(key);
                break;
            case 13:
                incrementIdle();
                // Passing 30 asks for the path length rather than a cell; see findPathStep.
                pathSteps = findPathStep(cursorX, cursorY, 30);
                break;
            case 14:
                performMove();
                break;
            case 15:
                handleTargetKey(key);
                break;
            case 16:
                attackerIndex = activeUnit2;
                defenderIndex = pendingTarget;
                attackerTerrain = terrainAt(getUnitLevel(activeUnit2), unitRowOf(activeUnit2));
                attackDamageB = terrainAt(getUnitLevel(pendingTarget), unitRowOf(pendingTarget));
                attackResult = unitDistance(activeUnit2, pendingTarget);
                // State 4 is pushed before the combat round. When combat pops, state 4 clears the
                // stack and goes back to state 2 for the win and turn checks.
                setIdleTicks(4);
                animStarted = 0;
                pushState();
                setRound(8);
                break;
            case 20:
                handleMainMenuKey(key);
                break;
            case 23:
                handleBattleKey(key);
                break;
            case 24:
                if (animStarted == 0) {
                    animStarted++;
                }
                switch (key) {
                    case 65537:
                    case 65553:
                        popState();
                        break;
                    default:
                        break;
                }
                break;
            case 25:
            case 26:
                if (animStarted == 0) {
                    animStarted++;
                }
                switch (key) {
                    case 65536:
                    case 65553:
                        // Leaving this view drops the reach weights and re-centres on the selected
                        // unit.
                        cellWeights = null;
                        centerOn(selectedUnit);
                        popState();
                        break;
                    case 65537:
                        break;
                    default:
                        handleKey(key);
                        break;
                }
                break;
            case 30:
                handleActionKey(key);
                break;
            case 31:
                paintMap2(graphics);
                drawUnits(graphics);
                handleInfoKey(key);
                break;
            case 40:
                handleSelectKey2(key);
                break;
            case 41:
                handleAttackKey(key);
                break;
            case 42:
                handleSelectKey(key);
                break;
            case 43:
                handleSubAction(key);
                break;
            case 44:
                handleMoveCommand(key);
                break;
            case 45:
                handleSelectKey2(key);
                break;
            case 46:
                handleSelectKey2(key);
                break;
            case 47:
                paintMap2(graphics);
                drawUnits(graphics);
                setIdleTicks(2);
                pushState();
                showMessage(84 + currentSide, 20);
                break;
            case 50:
                boxWidth = 15;
                tileHeight = 95;
                markerStartX = 90;
                markerStartY = 20;
                // UNIT_POSITIONS holds one (x, y) pair per level.
                markerEndX = BattleData.UNIT_POSITIONS[currentLevel * 2];
                markerEndY = BattleData.UNIT_POSITIONS[currentLevel * 2 + 1];
                animFrame = 0;
                break;
            case 51:
            case 52:
                switch (key) {
                    case 1:
                        if (difficulty2 > 0) {
                            difficulty2--;
                        }
                        break;
                    case 6:
                        // The scroll stops 3 lines before the end of the level's text. Example: a
                        // text of 10 lines allows at most 7.
                        if (difficulty2 < BattleData.STORY_BATTLE_TEXT[currentLevel].length - 3) {
                            difficulty2++;
                        }
                        break;
                    case 65536:
                    case 65553:
                        difficulty2 = 0;
                        setIdleTicks(53);
                        break;
                    case 65537:
                        setRound(2);
                        break;
                    default:
                        break;
                }
                break;
            case 53:
                // These images are released before state 0 reloads the level.
                unloadImage(1);
                unloadImage(9);
                unloadImage(98);
                unloadImage(99);
                setIdleTicks(0);
                break;
            case 100:
                // This key skips the countdown, so the message pops in the same frame.
                if (key == 65553) {
                    messageIndex = 0;
                }
                if (messageIndex > 0) {
                    messageIndex--;
                } else {
                    popState();
                }
                break;
            default:
                break;
        }
        // The current screen is drawn after every state, including states that drew nothing above.
        drawCurrentScreen(graphics);
    }

    void handleSubAction(int key) {
        if (animStarted == 0) {
            animStarted++;
        }
        int slot = listIndex * 4 + facingIndex;
        switch (key) {
            case 65536:
            case 65537:
            case 65553:
                popState();
                break;
            default:
                break;
        }
    }

    void handleMoveCommand(int key) {
        if (animStarted == 0) {
            animStarted++;
        }
        switch (key) {
            case 65537:
                markUnitMoved(activeUnit);
                setUnitField(activeUnit, 1, moveStepValue);
                setUnitField(activeUnit, 2, 0);
                centerOn(activeUnit);
                popState();
                break;
            case 65553:
                int fromX = getUnitLevel(activeUnit);
                int fromY = unitRowOf(activeUnit);
                // The target must be one of the 8 surrounding cells, diagonals included, and not
                // the unit's own cell. Example: from (5,5), (6,4) is accepted and (7,5) is
                // rejected.
                if ((fromX == cursorX2 && fromY == cursorY2) || fromX + 1 < cursorX2 || fromX - 1 > cursorX2 || fromY + 1 < cursorY2 || fromY - 1 > cursorY2) {
                    break;
                }
                if (canStandAt(cursorX2, cursorY2, getType(activeUnit))) {
                    commandCursor = 0;
                    int target = findUnitAt(cursorX2, cursorY2);
                    int targetType = unitActionOf(target);
                    // A unit with action code 17 or 20 at the target is attacked through state 40.
                    // canStandAt lets these cells through.
                    if (targetType == 17 || targetType == 20) {
                        if (!canAttackUnit(activeUnit, target)) {
                            break;
                        }
                        selectedUnit = activeUnit;
                        attackTarget = target;
                        actionType = 4;
                        animStarted = 0;
                        pushState();
                        setIdleTicks(40);
                    } else {
                        setUnitField(activeUnit, 1, cursorX2);
                        setUnitField(activeUnit, 2, cursorY2);
                        markDone(activeUnit);
                        clearStack();
                        setIdleTicks(3);
                    }
                    break;
                }
                break;
            default:
                handleKey(key);
                break;
        }

    }

    boolean canStandAt(int x1, int y1, int type) {
        // The bounds are checked first, so the lookups below only see cells on the map.
        if (x1 < 0 || x1 >= mapCols) {
            return false;
        }
        if (y1 < 0 || y1 >= mapHeight2) {
            return false;
        }
        int cellIndex = x1 + y1 * 32;
        int tileIndex = terrainAt(x1, y1);
        int tileOffset = tableOffset(cellData, 6, tileIndex);
        // Byte 0 of the terrain table entry marks whether the tile can be stood on at all.
        if (cellData[tileOffset + 0] == 0) {
            return false;
        }
        if (findCellIndex(x1, y1) != -1) {
            return false;
        }
        int unitAtCell = findUnitAt(x1, y1);
        if (unitAtCell != -1) {
            int unitTypeAt = unitActionOf(unitAtCell);
            // Only units with action code 17 or 20 may share the cell.
            if (unitTypeAt != 17 && unitTypeAt != 20) {
                return false;
            }
        }
        return true;
    }

    void performMove() {
        if (pathSteps == 0) {
            markDone(activeUnit2);
            int cellIdx = findCellIndex(cursorX, cursorY);
            if (cellIdx != -1) {
                // A cell entered by a side-1 unit passes to side 1, along with any units moved
                // into it.
                if (buildingOwner(cellIdx) != 1) {
                    setUnitOwner(cellIdx, 1);
                }
                moveUnitTo(activeUnit2, cellIdx);
                // A unit carried by the mover has its acted bit cleared and goes into the same
                // cell.
                int loaded = findLoaded(activeUnit2);
                if (loaded != -1) {
                    clearUnitActed(loaded);
                    markDone(loaded);
                    moveUnitTo(loaded, cellIdx);
                }
            }
            if (unitField(activeUnit2, 9) == 2 && moveStep >= unitField(activeUnit2, 8)) {
                int loaded = findLoaded(activeUnit2);
                // (dx, dy) offsets of the four neighbouring cells.
                int[] offsets = {0, -1, -1, 0, 1, 0, 0, 1};
                // dirIndex is even, from 0 to 6, and picks one (dx, dy) pair. Example: randomBelow
                // returns 2, so dirIndex is 4, and the carried unit is dropped at (cursorX + 1,
                // cursorY).
                int dirIndex = 2 * randomBelow(4);
                setUnitField(loaded, 1, cursorX + offsets[dirIndex]);
                setUnitField(loaded, 2, cursorY + offsets[dirIndex + 1]);
                clearUnitActed(loaded);
                markDone(loaded);
            }
            setIdleTicks(2);
            // With a pending target the turn continues to the attack set-up in state 16. Otherwise
            // it returns to state 2.
            if (hasPendingTarget()) {
                setIdleTicks(16);
            }
            return;
        }
        // The unit retraces the climbed path from the far end, one cell per frame. Example:
        // pathSteps 3 shows the cells 2, 1 and 0 steps from the cursor, and the next call takes
        // the finish branch above.
        pathSteps--;
        int stepCell = findPathStep(cursorX, cursorY, pathSteps);
        // The unit's position is rebuilt from the row-major offset. Example: mapCols 20 and
        // stepCell 47 give column 7, row 2.
        setUnitField(activeUnit2, 1, stepCell % mapCols);
        setUnitField(activeUnit2, 2, stepCell / mapCols);
        centerOn(activeUnit2);
    }

    boolean hasPendingTarget() {
        return pendingTarget != -1;
    }

    void handleBattleKey(int key) {
        if (animStarted == 0) {
            animStarted++;
        }
        switch (key) {
            case 65536:
            case 65553:
                popState();
                // The static flag table is released on leaving this screen so the memory can be
                // reclaimed.
                cellFlags = null;
                System.gc();
                break;
            default:
                break;
        }
    }

    void handleTargetKey(int key) {
        switch (key) {
            case 65537:
                centerOn(selectedUnit);
                popState();
                break;
            case 65553:
                if (!isUnitInRange(selectedUnit, cursorX2, cursorY2)) {
                    break;
                }
                int unitAt = findUnitAt(cursorX2, cursorY2);
                if (unitAt < 0 || currentSide == unitTeam(unitAt)) {
                    break;
                }
                attackerIndex = selectedUnit;
                defenderIndex = unitAt;
                attackerTerrain = terrainAt(getUnitLevel(selectedUnit), unitRowOf(selectedUnit));
                attackDamageB = terrainAt(cursorX2, cursorY2);
                attackResult = unitDistanceTo(selectedUnit, cursorX2, cursorY2);
                markDone(selectedUnit);
                // As in the computer's attack, state 4 is pushed so that the combat round returns
                // through the stack clear to state 2. The attacker is marked done before combat
                // starts.
                setIdleTicks(4);
                pushState();
                commandCursor = 0;
                setRound(8);
                break;
            default:
                handleKey(key);
                break;
        }
    }

    void handleAttackKey(int key) {
        switch (key) {
            case 65536:
                setUnitField(activeUnit, 1, attackTarget);
                setUnitField(activeUnit, 2, 0);
                markUnitActed(activeUnit);
                centerOn(attackTarget);
                popState();
                break;
            case 65553:
                // A unit can be placed only on an empty cell whose weight is exactly 1.
                if (findUnitAt(cursorX2, cursorY2) != -1 || cellWeights[cursorX2 + mapCols * cursorY2] != 1) {
                    break;
                }
                commandCursor = 0;
                setUnitField(activeUnit, 1, cursorX2);
                setUnitField(activeUnit, 2, cursorY2);
                markDone(activeUnit);
                // actionDone is set by the default branch of confirmAction.
                if (actionDone) {
                    markDone(attackTarget);
                }
                clearStack();
                setIdleTicks(3);
                break;
            default:
                handleKey(key);
                break;
        }
    }

    void confirmAction() {
        if (animStarted == 0) {
            animStarted++;
        }
        if (pathSteps == 0) {
            switch (actionType) {
                case 1:
                case 4:
                    markDone(selectedUnit);
                    moveUnitToUnit(selectedUnit, attackTarget);
                    if (unitHpOf(selectedUnit) > unitHpOf(attackTarget)) {
                        setUnitHp(selectedUnit, unitHpOf(attackTarget));
                    }
                    clearStack();
                    setIdleTicks(3);
                    break;
                case 2:
                    markDone(selectedUnit);
                    moveUnitTo(selectedUnit, moveDestination);
                    int loaded = findLoaded(selectedUnit);
                    if (loaded != -1) {
                        clearUnitActed(loaded);
                        markDone(loaded);
                        moveUnitTo(loaded, moveDestination);
                    }
                    clearStack();
                    setIdleTicks(3);
                    break;
                case 3:
                    setUnitOwner(moveDestination, unitTeam(selectedUnit));
                    markDone(selectedUnit);
                    moveUnitTo(selectedUnit, moveDestination);
                    clearStack();
                    setIdleTicks(3);
                    break;
                default:
                    // Any other action type moves on to state 12 with actionDone set.
                    actionDone = true;
                    setIdleTicks(12);
                    break;
            }
            return;
        }
        // This is the same one-cell-per-frame walk as performMove, but for the player's selected
        // unit and cursor.
        pathSteps--;
        int stepCell = findPathStep(cursorX2, cursorY2, pathSteps);
        setUnitField(selectedUnit, 1, stepCell % mapCols);
        setUnitField(selectedUnit, 2, stepCell / mapCols);
    }

    void setUnitOwner(int unitIndex, int owner) {
        // Every unit moved into this index changes owner together with it.
        for (int i = 0; i < unitCount; i++) {
            if (isUnitMoved(i) && getUnitLevel(i) == unitIndex) {
                setUnitField(i, 0, owner);
            }
        }
        setUnitOwnerByte(unitIndex, owner);
    }

    void setUnitOwnerByte(int unitIndex, int owner) {
        // Each unitPos record is 3 bytes, with the owner at byte 0. Example: index 4 writes
        // unitPos[12].
        unitPos[unitIndex * 3 + 0] = (byte) owner;
    }

    void moveUnitTo(int unitIndex, int x1) {
        markUnitMoved(unitIndex);
        setUnitField(unitIndex, 1, x1);
        setUnitField(unitIndex, 2, 0);
    }

    void markUnitMoved(int unitIndex) {
        // Bit 0 of field 3 flags a unit as moved. OR-ing it in leaves the other bits alone.
        setUnitField(unitIndex, 3, unitField(unitIndex, 3) | 1);
    }

    void moveUnitToUnit(int unitIndex, int target) {
        markUnitActed(unitIndex);
        setUnitField(unitIndex, 1, target);
        setUnitField(unitIndex, 2, 0);
        int targetHp = unitHpOf(target);
        if (targetHp < unitHpOf(unitIndex)) {
            setUnitHp(unitIndex, targetHp);
        }
    }

    void markUnitActed(int unitIndex) {
        // Bit 1 of field 3 flags a unit as acted. clearUnitActed removes only this bit.
        setUnitField(unitIndex, 3, unitField(unitIndex, 3) | 2);
    }

    void clearUnitActed(int unitIndex) {
        setUnitField(unitIndex, 3, unitField(unitIndex, 3) & ~2);
    }

    void handleSelectKey2(int key) {
        if (animStarted == 0) {
            animStarted++;
        }
        switch (key) {
            case 2:
            case 5:
                // Keys 2 and 5 both toggle between the two options 0 and 1.
                commandCursor++;
                commandCursor %= 2;
                break;
            case 65536:
            case 65553:
                switch (commandCursor) {
                    case 0:
                        pathSteps = findPathStep(cursorX2, cursorY2, 30);
                        setIdleTicks(11);
                        return;
                    case 1:
                        // An action of type 4 came from a pushed state in handleMoveCommand, so
                        // cancelling pops back to it instead of clearing the stack.
                        if (actionType == 4) {
                            attackTarget = -1;
                            selectedUnit = -1;
                            popState();
                            return;
                        }
                        clearStack();
                        setIdleTicks(3);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    void handleUnitKey(int key) {
        if (animStarted == 0) {
            animStarted++;
        }
        switch (key) {
            case 65537:
                centerOn(selectedUnit);
                commandCursor = 0;
                popState();
                break;
            case 65553:
                // A cursor on an unreachable cell snaps back to the unit instead of acting.
                if (cellWeights[cursorX2 + cursorY2 * mapCols] <= 0) {
                    cursorX2 = getUnitLevel(selectedUnit);
                    cursorY2 = unitRowOf(selectedUnit);
                    handleKey(key);
                    break;
                }
                actionType = 0;
                int unitAt = findUnitAt(cursorX2, cursorY2);
                // A unit with action code 17 or 20 that can be attacked takes priority. Otherwise
                // the cell or empty-ground cases apply.
                if ((unitActionOf(unitAt) != 17 && unitActionOf(unitAt) != 20) || !canAttackUnit(selectedUnit, unitAt)) {
                    int cellIdx = findCellIndex(cursorX2, cursorY2);
                    if (cellIdx >= 0) {
                        commandCursor = 0;
                        moveDestination = cellIdx;
                        if (unitTeam(selectedUnit) == moveDestination) {
                            actionType = 2;
                            setIdleTicks(45);
                            break;
                        }
                        if (isAttackerType(selectedUnit)) {
                            actionType = 3;
                            setIdleTicks(46);
                        }
                    } else if (unitAt < 0) {
                        // The unit's 10-byte record is copied into savedUnitData before the walk
                        // starts.
                        for (int byteIndex = 0; byteIndex < 10; byteIndex++) {
                            savedUnitData[byteIndex] = unitData2[10 * selectedUnit + byteIndex];
                        }
                        pathSteps = findPathStep(cursorX2, cursorY2, 30);
                        setIdleTicks(11);
                    }
                    break;
                }
                commandCursor = 0;
                attackTarget = unitAt;
                actionType = 1;
                setIdleTicks(40);
                break;
            default:
                handleKey(key);
                break;
        }
    }

    boolean isAttackerType(int unitIndex) {
        int actionCode = unitActionOf(unitIndex);
        return actionCode == 6 || actionCode == 9;
    }

    boolean canAttackUnit(int unitIndex, int target) {
        if (unitIndex == target) {
            return false;
        }
        // Type 1 units never attack. Units that carry, or are carried by, another unit are also
        // excluded.
        if (getType(unitIndex) == 1) {
            return false;
        }
        if (findLoaded(target) != -1 || findLoaded(unitIndex) != -1) {
            return false;
        }
        return true;
    }

    // Climbs the cellWeights gradient from (x1, y1); returns the cell reached after the given
    // number of steps, or the number of steps taken once no higher neighbour is left.
    int findPathStep(int x1, int y1, int steps) {
        // The return value has two meanings. If the climb is still going when stepCount reaches
        // steps, it returns a cell offset. If the climb stops first, it returns the number of
        // steps taken. Callers pass 30 to get the length, then pass smaller counts to get cells.
        // Example: a 3-step climb returns 3 for 30, the cell 2 steps out for 2, and (x1, y1)
        // itself for 0.
        int cellOffset;
        int oldX;
        int oldY;
        int stepCount = 0;
        do {
            cellOffset = x1 + y1 * mapCols;
            if (stepCount == steps) {
                return cellOffset;
            }
            oldX = x1;
            oldY = y1;
            // A neighbour wins only if its weight is strictly higher than the best so far. On
            // ties, the earlier check (left, right, up, down) keeps the win.
            byte best = cellWeights[cellOffset];
            if (x1 > 0 && cellWeights[cellOffset - 1] > best) {
                best = cellWeights[cellOffset - 1];
                x1 = oldX - 1;
                y1 = oldY;
            }
            if (x1 < mapCols - 1 && cellWeights[cellOffset + 1] > best) {
                best = cellWeights[cellOffset + 1];
                x1 = oldX + 1;
                y1 = oldY;
            }
            if (y1 > 0 && cellWeights[cellOffset - mapCols] > best) {
                best = cellWeights[cellOffset - mapCols];
                x1 = oldX;
                y1 = oldY - 1;
            }
            if (y1 < mapHeight2 - 1 && cellWeights[cellOffset + mapCols] > best) {
                byte other = cellWeights[mapCols];
                x1 = oldX;
                y1 = oldY + 1;
            }
            // No neighbour was higher, so the climb has reached a local top and returns the step
            // count instead of a cell.
            if (x1 == oldX && y1 == oldY) {
                return stepCount;
            }
            stepCount++;
        } while (true);
    }
}
