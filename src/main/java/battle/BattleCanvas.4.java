package battle;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable {
    static int screenWidth;
    static int screenHeight;
    Image[] images;
    static Image[] sharedImages;
    byte[][][] mapAttributes;
    static int screenState2;
    static int idleTicks2;
    int animStarted;
    int stackAlpha;
    static int soundState;
    int[] stackValues;
    int stackTop;
    boolean forceRefresh;
    int unitCount;
    static int keysEnabled;
    boolean paused;
    int lastRoundIndex;
    int currentLevel;
    int blinkFrame;
    byte[] recordBytes;
    int menuIndex;
    static byte[] unitData2;
    final int tileWidth;
    final int tileHeight;
    final int viewColumns;
    final int viewRows;
    final int maxUnits;
    int cursorX2;
    int cursorY2;
    int viewCol;
    int viewOffsetY;
    int moveStep;
    int currentSide;
    int selectedUnit;
    int scrollFrame;
    final int stackLimit;
    boolean actionDone;
    int moveStepValue;
    int pageCount2;
    int listIndex;
    int facingIndex;
    int[] moveTargets;
    int actionChoice;
    int activeUnit2;
    byte[] cellWeights;
    byte[] cellScores;
    int pendingTarget;
    int cursorX;
    int cursorY;
    int behavior;
    int originY;
    int originX;
    int[] candidates;
    int candidateCount;
    final int menuX;
    final int menuY;
    final int menuWidth;
    int mapCols;
    int mapHeight2;
    byte[] unitPos;
    final int menuHeight;
    final int textColor;
    final int shadowColor;
    int gold;
    int food;
    int score;
    int titleIndex;
    int[] hpValues;
    private static Font font;
    final int frameColor;
    final int fillColor;
    final int keyFire;
    final int keyUp;
    final int keyDown;
    final int keyLeft;
    final int keyRight;
    final int keySoftLeft;
    final int keySoftRight;
    final int fontHeight;
    final int lineHeight;
    final int margin;
    final int padding;
    final int iconSize;
    int idleTicks;
    final int cursorSize;
    final byte[] cellData;
    final int barWidth;
    final int barHeight;
    final int dialogWidth;
    final int dialogHeight;
    boolean dirty;
    int frameCount;
    int tickCount;
    int pageIndex;
    int animFrame;
    int effectTimer;
    int messageIndex;
    boolean soundOn;
    int selectIndex;
    int dialogState;
    int[] scoreTable;

    int unitRowOf(int unit)
    {
        return unitField(unit, 2);
    }

    public int unitHpOf(int unit) { return unit < 0 ? -1 : unitData2[unit * 10 + 5]; }

    boolean isUnitMoved(int unit) { return (unitField(unit, 3) & 0x01) != 0; }

    public int getTeam(int unit) { return unit < 0 ? -1 : unitData2[unit * 10]; }

    public int unitActionOf(int unit) { return unit < 0 ? -1 : unitData2[unit * 10 + 4]; }

    public int unitField(int unit, int field)
    {
        return unit < 0 ? -1 : unitData2[unit * 10 + field];
    }

    void drawActionMenu(Graphics g)
    {
        int key = pollKey();
        // Step 0 resets the choice and key state once; step 1 reads keys. Direction keys toggle
        // blinkFrame between the two options.
        switch(getIdleTicks())
        {
        case 0: // '\0'
        	clearCache();
            blinkFrame = 0;
            clearKey();
            incrementIdle();
            break;

        case 1: // '\001'
            switch(key)
            {
            default:
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 5: // '\005'
            case 6: // '\006'
                if(!paused)
                {
                    blinkFrame++;
                    blinkFrame %= 2;
                }
                break;

            case 65536: 
            case 65553: 
                // Option 0 saves progress unless paused, and both options then go to round 11.
                // While paused, the choice cannot be changed.
                if(blinkFrame == 0 && !paused)
                    saveState();
                setRound(11);
                break;
            }
            break;
        }
        paintRoundPrompt(g);
    }

    void paintRoundPrompt(Graphics g)
    {
        if(getIdleTicks() == 0)
            return;
        if(getIdleTicks() == 1)
        {
            // While paused only the sprite is drawn. moveStep is shown as three digits.
            if(!paused)
            	drawConfirmBox(g, new StringBuffer().append("\u672c\u5173").append(padNumber(moveStep, 3)).append("\u56de\u5408,\u4fdd\u5b58\u8fdb\u5ea6").toString(), 0, 100, 176, 64);
            drawSprite(g, 86, 35, 65);
        }
    }

    void drawResumeMenu(Graphics g)
    {
        int key = pollKey();
        switch(getIdleTicks())
        {
        case 0: // '\0'
        	clearCache();
            blinkFrame = 0;
            clearKey();
            incrementIdle();
            break;

        case 1: // '\001'
            switch(key)
            {
            default:
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 5: // '\005'
            case 6: // '\006'
                blinkFrame++;
                blinkFrame %= 2;
                break;

            case 65536: 
            case 65553: 
                setRound(2);
                // Round 2 is the default. Option 0 replaces it with round 7, starting at idle tick
                // 50.
                if(blinkFrame == 0)
                {
                    setRound(7);
                    setIdleTicks(50);
                }
                break;
            }
            break;
        }
        paintContinuePrompt(g);
    }

    void paintContinuePrompt(Graphics g)
    {
        if(getIdleTicks() == 0)
            return;
        drawConfirmBox(g, "\u7ee7\u7eed\u6e38\u620f", 0, 100, 176, 64);
        drawSprite(g, 87, 35, 65);
    }

    void paintNextRoundPrompt(Graphics g)
    {
        int key = pollKey();
        switch(getIdleTicks())
        {
        case 0: // '\0'
        	clearCache();
            keysEnabled = 1;
            blinkFrame = 0;
            idleTicks = 0;
            clearKey();
            incrementIdle();
            break;

        case 1: // '\001'
            idleTicks++;
            // after the last battle the prompt confirms itself
            if(idleTicks > 60 && gold + 1 > 8)
                key = 65536;
            switch(key)
            {
            default:
                break;

            case 1: // '\001'
            case 6: // '\006'
                blinkFrame++;
                blinkFrame %= 2;
                break;

            case 65536: 
            case 65553: 
                // Paused goes to round 4, and gold of 8 or more to round 12. Otherwise, option 0
                // records gold in lastRoundIndex and goes to round 6, while option 1 goes to round
                // 2.
                if(paused)
                    setRound(4);
                else
                if(gold + 1 > 8)
                    setRound(12);
                else
                {
                    setRound(2);
                    if(blinkFrame == 0)
                    {
                        lastRoundIndex = gold;
                        setRound(6);
                    }
                }
                break;
            }
            break;
        }
        paintNextBattlePrompt(g);
    }

    void paintNextBattlePrompt(Graphics g)
    {
        if(getIdleTicks() == 0)
            return;
        drawConfirmBox(g, "\u8fdb\u884c\u4e0b\u4e00\u6218\u5f79", 0, 100, 176, 64);
        drawSprite(g, 86, 35, 65);
    }

    void paintIntro(Graphics g)
    {
        int key = pollKey();
        switch(getIdleTicks())
        {
        case 0: // '\0'
        	clearCache();
            drawSprite(g, 95, 0, 0);
            requestScreen(106);
            clearKey();
            incrementIdle();
            break;

        case 1: // '\001'
            idleTicks++;
            // Confirms by itself once idleTicks reaches 1222.
            if(idleTicks / 2 > 610)
                key = 65536;
            switch(key)
            {
            case 65536: 
            case 65553: 
                clearPending();
                setIdleTicks(2);
                break;
            }
            break;

        case 2: // '\002'
            switch(key)
            {
            case 65536: 
            case 65553: 
                clearPending();
                setRound(2);
                break;
            }
            break;
        }
        paintTotals(g);
    }

    void paintTotals(Graphics g)
    {
        switch(getIdleTicks())
        {
        case 1: // '\001'
            drawSprite(g, 95, 0, 0);
            drawLines(g, GameData.introLines, 10, 15, 20, 11, -1, packColor(128, 255, 255), packColor(128, 255, 255));
            break;

        case 2: // '\002'
            drawLabel(g, "\u603b\u56de\u5408\u6570\u91cf", 25, 40, 0xffffff);
            drawLabel(g, padNumber(food, 3), 25, 60, 0xffffff);
            drawLabel(g, "\u603b\u51fb\u6e83\u5355\u5143\u6570\u91cf", 25, 80, 0xffffff);
            drawLabel(g, padNumber(score, 3), 25, 100, 0xffffff);
            drawLabel(g, "\u603b\u53d7\u5bb3\u5355\u5143\u6570\u91cf", 25, 120, 0xffffff);
            drawLabel(g, padNumber(titleIndex, 3), 25, 140, 0xffffff);
            String as[] = {
                " \u6392\u5217\u987a\u5e8f S", " \u6392\u5217\u987a\u5e8f A", " \u6392\u5217\u987a\u5e8f B", " \u6392\u5217\u987a\u5e8f C", " \u6392\u5217\u987a\u5e8f D"
            };
            // A difference of 100 or more gives the S label, and each step of 25 less drops one
            // grade. Anything under 25, negatives included, gets D. For example, 80 minus 10 gives
            // 70, which is the B label.
            int j = score - titleIndex;
            int k = 4;
            if(j >= 100)
                k = 0;
            else
            if(j >= 75)
                k = 1;
            else
            if(j >= 50)
                k = 2;
            else
            if(j >= 25)
                k = 3;
            drawLabel(g, as[k], 25, 170, 0xffffff);
            break;
        }
    }

    private static String padNumber(int value, int width) {
      // The value gets seven leading zeros, then the last width characters are kept: padNumber(7,
      // 3) is "007". A value wider than width keeps only its last digits, so 1234 gives "234".
      String digits = new StringBuffer().append("0000000").append(value).toString();
      return digits.substring(digits.length() - width);
    }

    void loadLevel()
    {
        scrollFrame = 0;
        unitData2 = null;
        // Play writes into unitData2, so copying leaves GameData.levelUnits unchanged for the next
        // load.
        unitData2 = new byte[GameData.levelUnits[currentLevel].length];
        for(int i = 0; i < unitData2.length; i++)
            unitData2[i] = GameData.levelUnits[currentLevel][i];
        
        // Each unit is a 10-byte record: team at 0, column at 1, row at 2, flags at 3 (bit 0
        // moved, bit 7 done), action at 4, hp at 5, target at 6, and behaviour plus two parameters
        // at 7 to 9.
        unitCount = unitData2.length / 10;
        
        // mapSizes holds two entries per level: columns, then rows.
        mapCols = GameData.mapSizes[currentLevel * 2];
        mapHeight2 = GameData.mapSizes[currentLevel * 2 + 1];
        
        // unitPos holds 3 bytes per cell entry: the value unitStatOf reads, then x, then y.
        unitPos = new byte[GameData.levelCells[currentLevel].length];
        for(int i = 0; i < unitPos.length; i++)
        {
            unitPos[i] = 0;
            unitPos[i] = GameData.levelCells[currentLevel][i];
        }
    }

    void pushState()
    {
        if(stackTop >= 16)
            return;
        // four state bytes packed into one int
        int i = ((screenState2 & 0xff) << 24) + ((idleTicks2 & 0xff) << 16) + ((animStarted & 0xff) << 8) + (stackAlpha & 0xff);
        // Once 16 entries are held, further pushes are ignored. Each value keeps only its low 8
        // bits: screenState2 3, idleTicks2 20, animStarted 0 and stackAlpha 5 pack to 0x03140005.
        stackValues[stackTop++] = i;
    }

    void popState()
    {
        int i = screenState2;
        stackTop--;
        int j = stackValues[stackTop];
        // Masking after the shift undoes sign extension, so a screen state of 128 or above comes
        // back unchanged.
        screenState2 = (j >> 24) & 0xff;
        idleTicks2 = (j >> 16) & 0xff;
        animStarted = (j >> 8) & 0xff;
        stackAlpha = j & 0xff;
        // Only a change of screen state forces a full redraw; the other three bytes are restored
        // without one.
        if(i != screenState2)
            forceRefresh = true;
    }

    boolean clearStackCheck(int unit)
    {
        // The argument is not used. Returns true only when team 1 has no unit with hp above 0.
        if(noUnitsOfSide(1))
            return true;
        return false;
    }

    boolean noUnitsOfSide(int side)
    {
        for(int i = 0; i < unitCount; i++)
            if(getTeam(i) == side && unitHpOf(i) > 0)
                return false;

        return true;
    }

    void insertScore()
    {
        int i = currentLevel * 3;
        // hpValues holds three ascending round counts per level, starting at index level*3. The
        // new count goes before the first entry larger than it, and the last entry falls off: [5,
        // 9, 12] with moveStep 8 becomes [5, 8, 9]. An equal count goes after the existing ones.
        for(int j = 0; j < 3; j++)
        {
            if(hpValues[i + j] <= moveStep)
                continue;
            for(int k = 2; k > j; k--)
                hpValues[i + k] = hpValues[(i + k) - 1];

            hpValues[i + j] = moveStep;
            break;
        }

    }

    /**
     * True when team 0 has no unit with hp above 0 or more than 99 rounds have passed. With
     * argument 8, also true once no living team-0 unit has action 19.
     */
    boolean canFinishWith(int unit)
    {
        if(noUnitsOfSide(0))
            return true;
        if(moveStep > 99)
            return true;
        switch(unit)
        {
        default:
            break;

        case 8: // '\b'
            if(noUnitAt(19, 0))
                return true;
            break;
        }
        return false;
    }

    boolean noUnitAt(int type, int side)
    {
        for(int i = 0; i < unitCount; i++)
            if(getTeam(i) == side && unitActionOf(i) == type && unitHpOf(i) != 0)
                return false;

        return true;
    }

    boolean cellMatches(int unit, int value)
    {
        if(unitStatOf(unit) == value)
            return true;
        return false;
    }

    int unitStatOf(int unit)
    {
        return unitPos[unit * 3 + 0];
    }

    int findUnitAt(int column, int row)
    {
        for(int i = 0; i < unitCount; i++)
            if(unitHpOf(i) != 0 && !isUnitMoved(i) && !isUnitHidden(i) && unitField(i, 1) == column && unitField(i, 2) == row)
                return i;

        return -1;
    }

    void tryMoveOrAttack()
    {
        animStarted = 0;
        // animStarted is zeroed first so the pushed entry records 0, letting popState return to
        // this screen.
        pushState();
        int i = findUnitAt(cursorX2, cursorY2);
        if(i >= 0)
        {
            actionDone = false;
            selectedUnit = i;
            // Idle step 30 for a unit under the cursor, 42 for the unit list of a cell entry, 20
            // for an empty cell.
            setIdleTicks(30);
        } else
        {
            int j = findCellIndex(cursorX2, cursorY2);
            if(j >= 0)
            {
                moveStepValue = j;
                startSelection(1);
                setIdleTicks(42);
            } else
            {
                setIdleTicks(20);
            }
        }
    }

    void startSelection(int action)
    {
        actionChoice = action;
        pageCount2 = 0;
        listIndex = 0;
        facingIndex = 0;
        moveTargets = null;
        moveTargets = new int[unitCount];
        int i = 0;
        for(int j = 0; j < unitCount; j++)
        {
            // Entries are packed from the front. The write index never passes j, so every slot
            // after the last entry stays -1.
            moveTargets[j] = -1;
            switch(actionChoice)
            {
            default:
                break;

            case 0: // '\0'
                if(unitHpOf(j) != 0 && getTeam(j) == currentSide)
                {
                    moveTargets[i++] = j;
                }
                break;

            case 1: // '\001'
                if(!isUnitMoved(j))
                {
                    continue;
                }
                if(unitColumnOf(j) != moveStepValue)
                    continue;
                moveTargets[i++] = j;
                break;
            }
        }

        // four entries per page
        pageCount2 = 1 + (i - 1) / 4;
    }

    int findCellIndex(int x, int y) {
      if (unitPos.length > 0) {
        for (int i = 0; i < unitPos.length / 3; ++i) {
          if ((unitPos[3 * i + 1] == x) && (unitPos[3 * i + 2] == y)) {
            return i;
          }
        }
      }
      return -1;
    }

    void paintBattleStart(Graphics g)
    {
        // One colour per terrain value, so terrain values here must be 0 to 13. Each map cell is
        // drawn 6 pixels square, starting at 20,30.
        int colors[] = {
            packColor(169, 228, 84), packColor(85, 175, 19), packColor(57, 134, 0), packColor(222, 171, 79), packColor(72, 109, 74), packColor(36, 193, 165), packColor(81, 202, 255), packColor(27, 130, 255), packColor(139, 104, 33), packColor(174, 164, 76), 
            packColor(204, 213, 234), packColor(251, 244, 172), packColor(156, 183, 158), packColor(0, 0, 0)
        };
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawLabel(g, GameData.levelNames[currentLevel], 50, 10, 0xffffff);
        for(int i = 0; i < mapHeight2; i++)
            for(int j = 0; j < mapCols; j++)
                fillCellRect(g, j * 6 + 20, i * 6 + 30, 6, 6, colors[terrainAt(j, i)]);

    }

    void fillCellRect(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);
    }

    void drawLabel(Graphics g, String text, int x, int y, int color)
    {
        int w = font.stringWidth(text);
        int h = font.getHeight();

        g.setFont(font);
        g.setColor(color);
        // The clip is left at the text's box, so later drawing elsewhere needs its own clip.
        // Anchor 20 is TOP | LEFT.
        g.setClip(x, y, w, h);

        g.drawString(text, x, y, 20);
    }

    void handleKey(int key)
    {
        switch(key)
        {
        case 1: // '\001'
            if(cursorY2 > 0)
                cursorY2--;
            break;

        case 2: // '\002'
            if(cursorX2 > 0)
                cursorX2--;
            break;

        case 5: // '\005'
            if(cursorX2 < mapCols - 1)
                cursorX2++;
            break;

        case 6: // '\006'
            if(cursorY2 < mapHeight2 - 1)
                cursorY2++;
            break;

        case 65536: 
        case 65553: 
            pushState();
            setIdleTicks(20);
            break;
        }
        // The view shifts one cell per key press when the cursor comes within 2 of the left or top
        // edge, or goes past column 8 or row 10 of the view. It is then bounded to an 11 by 13
        // cell window.
        if(cursorX2 - viewCol < 2)
            viewCol--;
        if(cursorX2 - viewCol > 8)
            viewCol++;
        if(cursorY2 - viewOffsetY < 2)
            viewOffsetY--;
        if(cursorY2 - viewOffsetY > 10)
            viewOffsetY++;
        if(viewCol < 0)
            viewCol = 0;
        if(viewCol > mapCols - 11)
            viewCol = mapCols - 11;
        if(viewOffsetY < 0)
            viewOffsetY = 0;
        if(viewOffsetY > mapHeight2 - 13)
            viewOffsetY = mapHeight2 - 13;
        updateScroll();
        clearKey();
    }

    void updateScroll()
    {
        int i = cursorX2 - viewCol;
        // scrollFrame is 1 while the cursor is in the left six columns of the view, 0 otherwise.
        if(scrollFrame == 0)
        {
            if(i < 6)
                scrollFrame = 1;
        } else
        if(i >= 6)
            scrollFrame = 0;
    }

    boolean isUnitDone(int unit)
    {
        return (unitField(unit, 3) & 0x80) != 0;
    }

    int findReadyUnit(int side)
    {
        for(int i = 0; i < unitCount; i++)
            if(getTeam(i) == side && !isUnitDone(i) && !isUnitHidden(i) && unitHpOf(i) > 0)
                return i;

        return -1;
    }

    void endTurn()
    {
        // Done flags are cleared for every unit, not only for the side whose turn begins.
        for(int i = 0; i < unitCount; i++)
            clearDone(i);

        if(currentSide != 0)
        {
            // A round ends when team 1 hands back to team 0, so moveStep counts full rounds of
            // both sides.
            moveStep++;
            currentSide = 0;
            requestScreen(101);
        } else
        {
            currentSide = 1;
            requestScreen(105);
        }
        for(int j = 0; j < unitCount; j++)
            if(getTeam(j) == currentSide && unitHpOf(j) != 0)
            {
                centerOn(j);
                break;
            }

        for(int k = 0; k < unitCount; k++)
            if(getTeam(k) == currentSide && isUnitMoved(k))
            {
                // setUnitAction writes byte 5, so each moved unit of the side now starting gets
                // that byte set to 10.
                setUnitAction(k, 10);
                if(unitActionOf(k) == 14)
                    setUnitField(k, 4, 18);
            }

    }

    public void setUnitAction(int unit, int action)
    {
    	// This writes byte 5 of the record, the same byte unitHpOf reads. unitActionOf reads byte
    	// 4.
    	unitData2[unit * 10 + 5] = (byte)action;
    }
    public void setUnitTarget(int unit, int target)
    {
        unitData2[unit * 10 + 6] = (byte)target;
    }
    int computeBonus(int a, int b) {
        int bonus = 0;
        if (a > 0) {
          // For a above 0, the bonus is 5 + a, plus 5 more when b is 0: a 3, b 0 gives 13. If a is
          // 0 or less, the bonus is 0.
          bonus = 5 + a;
          if (b == 0) bonus += 5;
        }
        return bonus;
    }

    public void setUnitField(int unit, int field, int value)
    {
    	unitData2[unit * 10 + field] = (byte)value;
    }

    void clearDone(int unit)
    {
        // The mask clears only bit 7, the done flag; other flag bits stay.
        setUnitField(unit, 3, unitField(unit, 3) & 0xffffff7f);
    }

    void markDone(int unit)
    {
        setUnitField(unit, 3, unitField(unit, 3) | 0x80);
    }

    void clearStack()
    {
        for(int j = 0; j < stackValues.length; j++)
            stackValues[j] = 0;

        stackTop = 0;
    }

    int terrainAt(int column, int row)
    {
        // Levels 1 and 2 both read terrain set 1, and any level n above 1 reads set n-1, e.g.
        // level 4 reads set 3. The array is indexed by column first, then row.
        int level = currentLevel > 1 ? currentLevel - 1 : currentLevel;
        return mapAttributes[level][column][row];
    }

    boolean tryCharge()
    {
        int unit = unitColumnOf(activeUnit2);
        int column = cellColumnOf(unit);
        int row = cellRowOf(unit);
        int i = 0;
        int[] list = new int[16];
        // the eight neighbouring cells
        for(int direction = 0; direction < 9; direction++)
        {
            if(direction == 4)
                continue;
            int x = column + (direction % 3 - 1);
            int y = row + (direction / 3 - 1);
            if(isOutOfMap(x, y))
                continue;
            if(findUnitAt(x, y) != -1)
                continue;
            int i3 = terrainAt(x, y);
            int j3 = tableOffset(cellData, 6, i3);
            if(cellData[j3] != 0 && i3 != -1)
            {
                list[i * 2] = x;
                list[i * 2 + 1] = y;
                i++;
            }
        }

        if(i != 0)
        {
            int k = randomBelow(i);
            // The unit is set to column,row before computeReachMap, so the map is built from
            // there. Only then is it moved to the chosen neighbour.
            setUnitField(activeUnit2, 1, column);
            setUnitField(activeUnit2, 2, row);
            computeReachMap(activeUnit2, 1);
            setUnitField(activeUnit2, 1, list[k * 2]);
            setUnitField(activeUnit2, 2, list[k * 2 + 1]);
            
            setPending(list[k * 2], list[k * 2 + 1], -1);
            markReachable(activeUnit2);
        }
        // Returns true when no free neighbouring cell was found, false after a move.
        return i == 0;
    }

    boolean runUnitTurn()
    {
        byte byte0 = 1;
        // A unit with the moved flag (bit 0) skips the behaviour logic and only tries to step to a
        // neighbouring cell.
        if(isUnitMoved(activeUnit2))
            return tryCharge();
        if(unitField(activeUnit2, 7) == 3 && unitHpOf(activeUnit2) < 10)
            setUnitField(activeUnit2, 7, 0);
        int[] b1 = {
            unitField(activeUnit2, 7), unitField(activeUnit2, 8), unitField(activeUnit2, 9)
        };
        // A unit with hp 3 or less for which isFortress holds takes behaviour 5 against the target
        // found, for this turn only.
        if(unitHpOf(activeUnit2) <= 3 && isFortress(activeUnit2))
        {
            int k = findBestAttackTarget(activeUnit2, getTeam(activeUnit2));
            if(k != -1)
                setUnitStats(activeUnit2, 5, k, 1);
        }
        if(unitField(activeUnit2, 7) == 5 && unitField(activeUnit2, 9) == 1)
        {
            int l = unitField(activeUnit2, 8);
            if(unitHpOf(activeUnit2) > 3 && unitStatOf(l) == 1)
            {
                int i1 = findBestAttackTarget(activeUnit2, -1);
                if(i1 == -1)
                    setUnitStats(activeUnit2, 0, 0, 0);
                else
                    setUnitStats(activeUnit2, 5, i1, 1);
            }
        }
        behavior = unitField(activeUnit2, 7);
        originY = unitColumnOf(activeUnit2);
        originX = unitRowOf(activeUnit2);
        cursorX = originY;
        cursorY = originX;
        pendingTarget = -1;
        computeAttackMap(activeUnit2);
        boolean flag1;
        switch(behavior)
        {
        default:
        // Unknown behaviour values fall through to behaviour 0.
        case 0: // '\0'
            flag1 = canMoveToTarget();
            break;

        case 2: // '\002'
        	flag1 = tryAttackTurn2();
            break;
        case 3: // '\003'
            flag1 = checkMoveCost();
            break;

        case 4: // '\004'
            flag1 = tryAttackTurn();
            break;

        case 5: // '\005'
            flag1 = resolveEncounter();
            break;
        }
        candidates = null;
        // Fields 7 to 9 were saved in b1 before the overrides above, so any behaviour forced for
        // this turn is undone here. The reset of behaviour 3 to 0 happens before that save, so it
        // persists.
        setUnitStats(activeUnit2, b1[0], b1[1], b1[2]);
        return flag1;
    }

    boolean tryAttackTurn()
    {
        chooseMove(unitField(activeUnit2, 8), unitField(activeUnit2, 9));
        // A destination listed in unitPos ends the turn there without a target. Either way this
        // method returns false.
        if(findCellIndex(cursorX, cursorY) != -1)
            return false;
        if(collectCandidates(activeUnit2, cursorX, cursorY) > 0)
        {
            // Mode 4 sorts by hp ascending, so the lowest-hp unit in range becomes the target.
            sortCandidates(candidates, candidateCount, 4);
            setPending(cursorX, cursorY, candidates[0]);
        }
        return false;
    }

    void setPending(int column, int row, int target)
    {
        cursorX = column;
        cursorY = row;
        pendingTarget = target;
    }

    /**
     * Exchange sort into ascending order of the key. Mode 0 keys on defense plus evade, mode 4 on
     * hp, and any other mode leaves the array unchanged. Equal keys may change order.
     */
    void sortCandidates(int target[], int count, int mode)
    {
        switch(mode)
        {
        default:
            break;

        case 0: // '\0'
            for(int i = 0; i < count - 1; i++)
            {
                for(int i1 = count - 1; i < i1; i1--)
                {
                    int k = getDefense(target[i]) + getEvade(target[i]);
                    int j1 = getDefense(target[i1]) + getEvade(target[i1]);
                    if(k > j1)
                        swapEntries(target, i, i1);
                }

            }

            break;

        case 4: // '\004'
            for(int j = 0; j < count - 1; j++)
                for(int j1 = count - 1; j < j1; j1--)
                    if(unitHpOf(target[j]) > unitHpOf(target[j1]))
                        swapEntries(target, j, j1);

            break;
        }
    }

    void swapEntries(int target[], int a, int b)
    {
        int i = target[a];
        target[a] = target[b];
        target[b] = i;
    }

    int collectCandidates(int unit, int column, int row)
    {
        candidateCount = 0;
        candidates = null;
        candidates = new int[unitCount];
        // Only living team-0 units that are neither moved nor hidden qualify. Range is measured
        // from column,row, not from where the unit stands.
        for(int i = 0; i < unitCount; i++)
            if(getTeam(i) == 0 && unitHpOf(i) != 0 && !isUnitMoved(i) && !isUnitHidden(i) && inAttackRange(unit, unitDistanceTo(i, column, row)) && canAttackTarget(unit, i))
            {
                candidates[candidateCount] = i;
                candidateCount++;
            }

        return candidateCount;
    }

    void chooseMove(int column, int row)
    {
        int candidateIndex = 0;
        int l = 0;
        int k = findCellIndex(column, row);
        simulateMapCost(column, row, getType(activeUnit2));
        int[] list = new int[220];
        // The unit's own cell is entry 0, so if no cell scores above 0 the unit stays where it is.
        // The first higher-scoring cell overwrites this entry.
        list[0] = unitColumnOf(activeUnit2);
        list[1] = unitRowOf(activeUnit2);
        candidateIndex++;
        for(int i1 = 0; i1 < mapCols * mapHeight2; i1++)
        {
            if(cellWeights[i1] <= 0) continue;
            int x = i1 % mapCols;
            int y = i1 / mapCols;
            int unitId = findUnitAt(x, y);
            if(unitId != -1 && activeUnit2 != unitId) continue;
            int adjacentIndex = findCellIndex(x, y);
            if(adjacentIndex != -1 && adjacentIndex != k && !isAttackerType(activeUnit2)) continue;
            int bonus = getCost(activeUnit2) - 4;
            if(bonus > 0) bonus = 0;
            // bonus is never above 0, so for a cost below 4, cells scoring a little under the best
            // so far still qualify. With cost 2 and a best of 5, a score of 4 is accepted because
            // 4 > 3. This tolerance covers only cells met after the best one, since a higher score
            // empties the list.
            if(cellScores[i1] <= l + bonus) continue;
            // a better score drops the cells collected so far
            if(cellScores[i1] > l)
            {
                candidateIndex = 0;
                l = cellScores[i1];
            }
            list[candidateIndex * 2] = x;
            list[candidateIndex * 2 + 1] = y;
            candidateIndex++;
        }

        int j1 = randomBelow(candidateIndex);
        setPending(list[j1 * 2], list[j1 * 2 + 1], -1);
        list = null;
        // cellScores is null after this, so a later read needs a fresh simulateMapCost run.
        cellScores = null;
    }
}
