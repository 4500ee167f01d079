package battle;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas for the battle map, its unit and terrain panels, the unit lists and the
 * soldier-versus-soldier battle scene. Offsets 0 to 6 of each 10-byte unit record in unitData are
 * read directly here.
 */
public class BattleCanvas extends FullCanvas implements Runnable {
    boolean flipped;
    static Image[] battleImages;
    static int screenWidth;
    static int screenHeight;
    int animTick = 0;
    int auxValue;
    Image[] extraImages;
    static Image[] iconImages;
    int tileSize;
    int animStarted;
    int frameIndex;
    int unitCount;
    int menuItemCount;
    int[] menuItems;
    int pauseFrames;
    int auxState;
    // 10 bytes per unit: side, x, y, flags, type, present, experience, ...
    static byte[] unitData;
    final int alpha;
    int cursorX;
    int cursorY;
    int viewX;
    int viewY;
    int playerSide;
    int infoUnit;
    int menuCursor;
    int panelSide;
    final int beta;
    int pageCount;
    int page;
    int listCursor;
    int[] listUnits;
    int listMode;
    int battleKind;
    final int gamma;
    int dialogImage;
    int dialogWidth;
    int dialogHeight;
    final int delta;
    int mapWidth;
    int mapHeight;
    // 3 bytes per building
    byte[] buildingData;
    final int epsilon;
    final int zeta;
    final int eta;
    static BattleSoldier[] soldiers;
    int[] auxTable;
    final int halfFontWidth;
    static final int FLAG_VALUE = 65553;
    final int theta;
    final int iota;
    final int kappa;
    final int lambda;
    final int mu;
    final int nu;
    final int xi;
    final int omicron;
    final int pi;
    final int rho;
    final int sigma;
    final int tau;
    final int upsilon;
    // 6 bytes per terrain type
    final byte[] terrainData;
    // 9 bytes per unit type
    final byte[] unitTypeStats;
    final String[] unitTypeNames;
    final int phi;
    boolean armyx;
    boolean armyy;
    static int blinkTimer;
    int shownStat1;
    int shownStat2;
    int shownStat3;
    int shownStat4;
    int shownStat5;
    int shownStat6;
    int battleTick;
    static int attackerFacing;
    static int attackerSoldierIndex;
    static int defenderSoldierIndex;
    static int attackerSoldierEnd;
    static int defenderSoldierEnd;
    int auxIndex;
    int auxCounter;
    int attackerFrame;
    int defenderFrame;
    boolean copen;
    int bomb;
    int attackerSoldierType;
    int attackerSoldierCount;
    int[] stageStat1;
    int[] stageStat2;
    int[] stageStat3;
    int cell;
    int defenderSoldierType;
    int defenderSoldierCount;
    int[] stageStat4;
    int[] stageStat5;
    int[] stageStat6;

    void drawUnitDetail(Graphics g) {
        drawFrame(g, 34, 54, 108, 124);
        drawLabel(g, " 详细信息 ", 58, 60, 0xefffff);
        int index = page * 4 + listCursor;
        // Four rows per page, so page 2 with cursor 1 selects listUnits[9]. A -1 entry or an index
        // past unitCount draws nothing beyond the frame.
        if (listUnits[index] != -1 && index <= unitCount - 1) {
            int type = getUnitType(listUnits[index]);
            int count = getUnitCount(listUnits[index]);
            int experience = getExperience(listUnits[index]);
            int side = getUnitSide(listUnits[index]);
            // Ten experience points per level, with level 11 shown as the maximum. Experience 37
            // gives level 4 and 3 points to the next level; experience 100 gives level 11 and 0.
            int level = experience / 10 + 1;
            int toNextLevel = 10 - experience % 10;
            getUnitX(listUnits[index]);
            getUnitY(listUnits[index]);
            if (level > 10) {
                toNextLevel = 0;
            }
            drawImageFrame(g, 17 + side, 40, 80, type, 22, 2);
            drawLabel(g, new StringBuffer().append("x").append(count).toString(), 60, 80, 0xefffff);
            drawLabel(g,
                    level < 11 ? new StringBuffer().append("等级:").append(level).toString()
                    : "等级:最大", 90, 80, 0xefffff);
            drawLabel(g, "行动:", 40, 100, 0xefffff);
            drawLabel(g, hasActed(listUnits[index]) ? "行动完成" : "未行动", 90, 100, 0xefffff);
            drawLabel(g, "情况:", 40, 120, 0xefffff);
            // Garrisoned is checked last, so it wins over carried if both flags are set.
            String s = "出击中";
            if (isCarried(listUnits[index])) {
                s = "搭乘中";
            }
            if (isGarrisoned(listUnits[index])) {
                s = "驻扎中";
            }
            drawLabel(g, s, 90, 120, 0xefffff);
            drawLabel(g, new StringBuffer().append("经验:").append(padNumber(experience, 3)).toString(), 40, 140,
                    0xefffff);
            if (experience == 100) {
                toNextLevel = 0;
            }
            drawLabel(g, new StringBuffer().append("下级:").append(padNumber(toNextLevel, 2)).toString(), 90, 140,
                    0xefffff);
            return;
        }
    }

    void drawUnitList(Graphics g) {
        if (listUnits == null) {
            return;
        }
        // A -1 first entry means the list is empty. The castle under the cursor is then labelled
        // by whether its owner is the player's side.
        if (listUnits[0] == -1) {
            int owner = getOwner(getBuildingAt(cursorX, cursorY));
            drawFrame(g, 13, 57, 150, 64);
            if (playerSide == owner) {
                drawLabel(g, "我方城堡", 50, 60, 0xefffff);
                drawLabel(g, "没有兵力", 50, 90, 0xefffff);
            } else {
                drawLabel(g, "敌方城堡", 50, 60, 0xefffff);
                drawLabel(g, "没有兵力", 50, 90, 0xefffff);
            }
            return;
        }
        drawFrame(g, 13, 25, 150, 124);
        fillBox(g, 18, listCursor * 20 + 45, 140, 20, rgb(0, 0, 200));
        String s = listMode == 0 ? "我军" : "驻扎";
        drawLabel(g, new StringBuffer().append("元").append(s).toString(),
                (screenWidth - s.length() * 2 * halfFontWidth) / 2, 27, 0xefffff);
        drawLabel(g, new StringBuffer().append(page + 1).append("/").append(pageCount).toString(), 75, 127,
                0xefffff);
        // A page holds at most four rows of 20 px. The loop stops at the first -1 entry or at
        // unitCount, so a short last page leaves the lower rows blank.
        for (int row = 0; row < 4; row++) {
            int index = page * 4 + row;
            if (listUnits[index] == -1 || index >= unitCount) {
                return;
            }
            int type = getUnitType(listUnits[index]);
            int image = 17 + getUnitSide(listUnits[index]);
            if (hasActed(listUnits[index])) {
                image = 19;
            }
            drawImageFrame(g, image, 18, row * 20 + 47, type, 22, 2);
            drawLabel(g, new StringBuffer().append("\u3000x").append(getUnitCount(listUnits[index])).toString(), 38,
                    row * 20 + 47, 0xefffff);
            int level = getExperience(listUnits[index]) / 10 + 1;
            drawLabel(g,
                    level < 11 ? new StringBuffer().append("等级:").append(level).toString()
                    : "等级:最大", 100, row * 20 + 47, 0xefffff);
        }
    }

    void drawCommandMenu(Graphics g) {
        // The menu stays hidden until the intro step has advanced animStarted.
        if (animStarted == 0) {
            return;
        }
        drawFrame(g, 105, 20, 66, 4 + menuItemCount * 20);
        fillBox(g, 107, 22 + menuCursor * 20, 60, 20, rgb(0, 0, 200));
        for (int item = 0; item < menuItemCount; item++) {
            String s = "";
            // Menu codes 10 to 16 map to commands. Any other code still takes a row but draws an
            // empty label.
            switch (menuItems[item]) {
                case 10:
                    s = "攻击";
                    break;
                case 11:
                    s = "移动";
                    break;
                case 12:
                    s = "待命";
                    break;
                case 13:
                    s = "能力";
                    break;
                case 14:
                    s = "下降";
                    break;
                case 15:
                    s = "移范";
                    break;
                case 16:
                    s = "攻范";
                    break;
                default:
                    break;
            }
            drawLabel(g, s, 120, 23 + item * 20, 0xefffff);
        }
    }

    int getMoveType(int unit) {
        return getTypeStat(unit, 7);
    }

    void drawUnitInfo(Graphics g) {
        drawFrame(g, 8, 117, 160, 94);
        int image = 17 + getUnitSide(infoUnit);
        int experience = getExperience(infoUnit);
        int count = getUnitCount(infoUnit);
        // Each base stat is scaled by (100 + experience) percent before multiplying by the soldier
        // count. Because integer division runs first, the fraction is dropped per soldier.
        // Example: attack 12, experience 25 and 8 soldiers give 12*125/100 = 15, then 15*8 = 120.
        int groundAttack = getGroundAttack(infoUnit) * (100 + experience) / 100 * count;
        int airAttack = getAirAttack(infoUnit) * (100 + experience) / 100 * count;
        int defense = getDefense(infoUnit) * (100 + experience) / 100 * count;
        int evasion = getEvasion(infoUnit) * (100 + experience) / 100 * count;
        int type = getUnitType(infoUnit);
        int level = experience / 10 + 1;
        drawLabel(g, level < 11 ? new StringBuffer().append("Lv ").append(level).toString() : "Lv MAX", 13, 120,
                0xefffff);
        drawLabel(g, unitTypeNames[type], 75, 120, 0xefffff);
        drawImageFrame(g, image, 25, 135, type, 22, 2);
        drawLabel(g, new StringBuffer().append("x").append(getUnitCount(infoUnit)).toString(), 48, 135, 0xefffff);
        String s = getMoveType(infoUnit) == 0 ? "步行" : " 飞行";
        drawLabel(g, new StringBuffer().append("类型:").append(s).toString(), 90, 135, 0xefffff);
        // Width 4 keeps only the last four digits, so totals above 9999 lose their leading digits.
        drawLabel(g, new StringBuffer().append("对地:").append(padNumber(groundAttack, 4)).toString(), 13, 155,
                0xefffff);
        drawLabel(g, new StringBuffer().append("对空:").append(padNumber(airAttack, 4)).toString(), 90, 155,
                0xefffff);
        drawLabel(g, new StringBuffer().append("防御:").append(padNumber(defense, 4)).toString(), 13, 172, 0xefffff);
        drawLabel(g, new StringBuffer().append("回避:").append(padNumber(evasion, 4)).toString(), 90, 172, 0xefffff);
        drawLabel(g,
                new StringBuffer().append("射程: ").append(getMinRange(infoUnit)).append("-")
                        .append(getMaxRange(infoUnit)).toString(),
                13, 189, 0xefffff);
        drawLabel(g, new StringBuffer().append("经验:").append(padNumber(experience, 4)).toString(), 90, 189,
                0xefffff);
    }

    // right-aligns a number to the given width
    private static String padNumber(int value, int width) {
        // Seven spaces are prepended and the last width characters kept. padNumber(5, 3) gives "
        // 5", while padNumber(1234, 3) gives "234".
        String s = new StringBuffer().append("       ").append(value).toString();
        return s.substring(s.length() - width);
    }

    int getMovement(int unit) {
        return getTypeStat(unit, 0);
    }

    int getMinRange(int unit) {
        return getTypeStat(unit, 1);
    }

    int getMaxRange(int unit) {
        return getTypeStat(unit, 2);
    }

    int getGroundAttack(int unit) {
        return getTypeStat(unit, 3);
    }

    int getAirAttack(int unit) {
        return getTypeStat(unit, 6);
    }

    int getDefense(int unit) {
        return getTypeStat(unit, 4);
    }

    int getEvasion(int unit) {
        return getTypeStat(unit, 5);
    }

    /**
     * Byte offsets in a 9-byte type record: 0 movement, 1 minimum range, 2 maximum range, 3 ground
     * attack, 4 defense, 5 evasion, 6 air attack, 7 move type. A negative unit yields -1 instead
     * of indexing the table.
     */
    public int getTypeStat(int unit, int stat) {
        if (unit < 0) {
            return -1;
        }
        int type = getUnitField(unit, 4);
        // Masking with 0xff reads the byte as 0..255, so stats above 127 do not turn negative.
        return unitTypeStats[type * 9 + stat] & 0xff;
    }

    void drawUnits(Graphics g) {
        for (int unit = 0; unit < unitCount; unit++) {
            // Byte 5 of a record marks the unit as present. Records with 0 are skipped.
            if (unitData[unit * 10 + 5] != 0) {
                int column = unitData[unit * 10 + 1] - viewX;
                // The visible window is 11 columns (0..10) by 13 rows (0..12) of 16 px tiles. This
                // matches the view clamps in centerOnUnit.
                if (column >= 0 && column <= 10) {
                    int row = unitData[unit * 10 + 2] - viewY;
                    // Carried and garrisoned units are not drawn on the map.
                    if (row >= 0 && row <= 12 && !isCarried(unit) && !isGarrisoned(unit)) {
                        int image = 17 + unitData[unit * 10 + 0];
                        // Bit 0x80 of the flags byte marks a unit that has acted. It is drawn with
                        // image 19 instead of its side's image 17 + side.
                        if ((unitData[unit * 10 + 3] & 0x80) != 0) {
                            image = 19;
                        }
                        drawImageFrame(g, image, (unitData[unit * 10 + 1] - viewX) * 16 - 1,
                                (unitData[unit * 10 + 2] - viewY) * 16 - 1, unitData[unit * 10 + 4], 22, 2);
                    }
                }
            }
        }
    }

    void drawCursor(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setClip((cursorX - viewX) * tileSize - 4, (cursorY - viewY) * tileSize - 4, 24, 24);
        // the cursor image holds two 24px frames side by side; the clip shows one of them
        g.drawImage(battleImages[3], (cursorX - viewX) * tileSize - (animTick > 4 && !flipped ? 0 : 1) * 24 - 4,
                (cursorY - viewY) * tileSize - 4, 20);
    }

    void drawDialog(Graphics g) {
        // The clip limits drawing to the dialog rectangle centred on the screen.
        g.setClip((screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2, dialogWidth, dialogHeight);
        drawSprite(g, dialogImage, (screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2);
    }

    void drawTerrainPanel(Graphics g) {
        int terrain = getTerrainAt(cursorX, cursorY);
        // Bytes 4 and 5 of a terrain record are signed bonuses. Each is drawn as a sign glyph plus
        // two digits, so only magnitudes up to 99 display fully.
        byte firstBonus = terrainData[terrain * 6 + 4];
        byte secondBonus = terrainData[terrain * 6 + 5];
        int firstAbs = firstBonus > 0 ? (int) firstBonus : -firstBonus;
        int secondAbs = secondBonus > 0 ? (int) secondBonus : -secondBonus;
        // panelSide picks the left edge: 0 draws at x 0, 1 draws at x 110.
        int left = panelSide * 110;
        drawFrame(g, left, 174, 66, 34);
        drawImageFrame(g, 96, 3 + left, 185, terrain, 14, 0);
        drawImageFrame(g, 40, 21 + left, 178, 3, 4, 1);
        drawImageFrame(g, 90, 33 + left, 179, firstBonus >= 0 ? 0 : 1, 3, 0);
        // Digit glyphs in image 89 start at frame 2, so digit d is frame d + 2.
        drawImageFrame(g, 89, 41 + left, 179, firstAbs / 10 + 2, 16, 0);
        drawImageFrame(g, 89, 47 + left, 179, firstAbs % 10 + 2, 16, 0);
        drawImageFrame(g, 90, 54 + left, 179, 2, 3, 0);
        drawImageFrame(g, 40, 21 + left, 193, 1, 4, 1);
        drawImageFrame(g, 90, 33 + left, 194, secondBonus >= 0 ? 0 : 1, 3, 0);
        drawImageFrame(g, 89, 41 + left, 194, secondAbs / 10 + 2, 16, 0);
        drawImageFrame(g, 89, 47 + left, 194, secondAbs % 10 + 2, 16, 0);
        drawImageFrame(g, 90, 54 + left, 194, 2, 3, 0);
    }

    void drawUnitPanel(Graphics g) {
        int unit = getUnitAt(cursorX, cursorY);
        if (unit < 0) {
            return;
        }
        int side = getUnitSide(unit);
        int count = getUnitCount(unit);
        int level = getExperience(unit) / 10 + 1;
        int image = 17 + side;
        int type = getUnitType(unit);
        int left = panelSide * 110;
        if (hasActed(unit)) {
            image = 19;
        }
        drawFrame(g, left, 142, 66, 34);
        drawImageFrame(g, 89, 7 + left, 144, 0, 16, 0);
        drawImageFrame(g, 89, 13 + left, 144, 1, 16, 0);
        // Levels 1..10 are drawn as two digits. Level 11 uses frames 13 to 15 of image 89 instead.
        if (level != 11) {
            drawImageFrame(g, 89, 30 + left, 144, level / 10 + 2, 16, 0);
            drawImageFrame(g, 89, 36 + left, 144, level % 10 + 2, 16, 0);
        } else {
            drawImageFrame(g, 89, 30 + left, 144, 13, 16, 0);
            drawImageFrame(g, 89, 36 + left, 144, 14, 16, 0);
            drawImageFrame(g, 89, 42 + left, 144, 15, 16, 0);
        }
        drawImageFrame(g, image, 4 + left, 154, type, 22, 2);
        drawImageFrame(g, 89, 32 + left, 161, 12, 16, 0);
        // The count is drawn as two digits, so counts above 99 do not display correctly.
        drawImageFrame(g, 89, 45 + left, 161, count / 10 + 2, 16, 0);
        drawImageFrame(g, 89, 51 + left, 161, count % 10 + 2, 16, 0);
        // A carrier's passenger gets a second panel stacked above, at y 109. It uses the carrier's
        // side colour.
        int passenger = findPassenger(unit);
        if (passenger == -1) {
            return;
        }
        int passengerCount = getUnitCount(passenger);
        int passengerLevel = getExperience(passenger) / 10 + 1;
        int passengerType = getUnitType(passenger);
        int passengerImage = 17 + side;
        if (hasActed(passenger)) {
            passengerImage = 19;
        }
        drawFrame(g, left, 109, 66, 34);
        drawImageFrame(g, 89, 7 + left, 111, 0, 16, 0);
        drawImageFrame(g, 89, 13 + left, 111, 1, 16, 0);
        if (passengerLevel != 11) {
            drawImageFrame(g, 89, 30 + left, 111, passengerLevel / 10 + 2, 16, 0);
            drawImageFrame(g, 89, 36 + left, 111, passengerLevel % 10 + 2, 16, 0);
        } else {
            drawImageFrame(g, 89, 30 + left, 111, 13, 16, 0);
            drawImageFrame(g, 89, 36 + left, 111, 14, 16, 0);
            drawImageFrame(g, 89, 42 + left, 111, 15, 16, 0);
        }
        drawImageFrame(g, passengerImage, 4 + left, 121, passengerType, 22, 2);
        drawImageFrame(g, 89, 32 + left, 128, 12, 16, 0);
        drawImageFrame(g, 89, 45 + left, 128, passengerCount / 10 + 2, 16, 0);
        drawImageFrame(g, 89, 51 + left, 128, passengerCount % 10 + 2, 16, 0);
    }

    // only unit types 17 and 20 can carry another unit
    int findPassenger(int unit) {
        if (getUnitType(unit) != 17 && getUnitType(unit) != 20) {
            return -1;
        }
        for (int other = 0; other < unitCount; other++) {
            // For a carried unit, its x field holds the carrier's index. Only the first matching
            // passenger is returned.
            if (isCarried(other) && getUnitX(other) == unit) {
                return other;
            }
        }
        return -1;
    }

    public int getExperience(int unit) {
        if (unit < 0) {
            return -1;
        }
        return unitData[unit * 10 + 6];
    }

    void centerOnUnit(int unit) {
        // A garrisoned unit's x field is a building index, so the cursor goes to that building. A
        // carried unit is located through its carrier.
        if (isGarrisoned(unit)) {
            int building = getUnitX(unit);
            cursorX = getBuildingX(building);
            cursorY = getBuildingY(building);
        } else {
            if (isCarried(unit)) {
                unit = getUnitX(unit);
            }
            cursorX = getUnitX(unit);
            cursorY = getUnitY(unit);
        }
        // The view starts 6 tiles up and left of the cursor and is then clamped to the map. The
        // upper clamp runs last, so it wins when the map is smaller than the 11 x 13 window.
        viewX = cursorX - 6;
        viewY = cursorY - 6;
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        if (mapWidth - 11 < viewX) {
            viewX = mapWidth - 11;
        }
        if (mapHeight - 13 < viewY) {
            viewY = mapHeight - 13;
        }
    }

    int getBuildingX(int building) {
        return buildingData[building * 3 + 1];
    }

    int getBuildingY(int building) {
        return buildingData[building * 3 + 2];
    }

    /**
     * Battle-scene driver keyed on getIdleTicks(). State 0 sets everything up once. State 1 walks
     * animStarted through the intro captions, holding each for 15 ticks via blinkTimer. State 6
     * shows the result and then pops the state.
     */
    void eve(Graphics g) {
        pollKey();
        switch (getIdleTicks()) {
            case 0:
                System.gc();
                startBattle(g);
                stepCamera(0);
                pauseFrames = 0;
                blinkTimer = 0;
                setIdleTicks(1);
                break;
            case 1:
                if (blinkTimer > 0) {
                    blinkTimer--;
                    // animStarted advances only when the 15-tick hold runs out. Stage 1 has no
                    // hold and advances at once.
                    if (blinkTimer == 0) {
                        animStarted++;
                    }
                    break;
                }
                switch (animStarted) {
                    case 0:
                        blinkTimer = 15;
                        break;
                    case 1:
                        animStarted++;
                        break;
                    case 2:
                    case 3:
                    case 4:
                        blinkTimer = 15;
                        break;
                    case 5:
                        setIdleTicks(6);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                paintFrame(g);
                // This block runs once, because animStarted is incremented right after. It also
                // sets a 30-frame pause.
                if (animStarted == 0) {
                    pauseFrames = 30;
                    paintStats(g);
                    drawCounters(g);
                    stopVibration();
                    animStarted++;
                }
                System.gc();
                // Before leaving, a unit of type 18 becomes type 14. For cell, the defender, this
                // happens only when copen is set.
                if (getUnitType(bomb) == 18) {
                    setUnitField(bomb, 4, 14);
                }
                if (getUnitType(cell) == 18 && copen) {
                    setUnitField(cell, 4, 14);
                }
                popState();
                break;
            default:
                break;
        }
        drawPhase(g);
    }

    void drawPhase(Graphics g) {
        switch (getIdleTicks()) {
            case 0:
                return;
            case 1:
                paintFrame(g);
                drawCounters(g);
                // Stages 2 to 4 label the terrain, encirclement and support effects. Each frame
                // moves the shown stats one step towards that stage's values.
                switch (animStarted) {
                    case 0:
                        drawSprite(g, 91, 40, 80);
                        break;
                    case 2:
                        drawFrame(g, 48, 59, 80, 24);
                        drawLabel(g, "地形效果", 55, 62, 0xffffff);
                        stepCamera(1);
                        break;
                    case 3:
                        drawFrame(g, 48, 59, 80, 24);
                        drawLabel(g, "包围效果", 55, 62, 0xffffff);
                        stepCamera(2);
                        break;
                    case 4:
                        drawFrame(g, 48, 59, 80, 24);
                        drawLabel(g, "支援效果", 55, 62, 0xffffff);
                        stepCamera(3);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                // Keeps stepping towards stage 3 so the final values are reached even if the intro
                // holds ended early.
                stepCamera(3);
                paintStats(g);
                drawCounters(g);
                if (armyx) {
                    drawSprite(g, 35, 4, 72);
                }
                if (armyy) {
                    drawSprite(g, 35, 4, 72);
                }
                drawSprite(g, 92, 40, 80);
                break;
            default:
                break;
        }
    }

    /**
     * Kind 0 does nothing. Kind 1 kills one defender soldier, kind 2 one attacker soldier, and
     * kind 4 one of each. Kind 3 plays attacks with no losses. The attacker's animation call
     * happens only when copen is set.
     */
    void applyHit(byte kind) {
        int attackerStep = 1;
        int defenderStep = 1;
        switch (kind) {
            case 0:
                return;
            case 1:
                if (copen) {
                    soldiers[attackerSoldierIndex].attack();
                }
                soldiers[defenderSoldierIndex].hit();
                soldiers[defenderSoldierIndex].die();
                // Advancing the index makes the next soldier slot the active one. The matching
                // count drives the on-screen counter.
                defenderSoldierIndex += defenderStep;
                defenderSoldierCount--;
                playSound(10);
                break;
            case 2:
                if (copen) {
                    soldiers[attackerSoldierIndex].hit();
                }
                soldiers[defenderSoldierIndex].attack();
                soldiers[attackerSoldierIndex].die();
                attackerSoldierIndex += attackerStep;
                attackerSoldierCount--;
                playSound(10);
                break;
            case 3:
                if (copen) {
                    soldiers[attackerSoldierIndex].attack();
                }
                soldiers[defenderSoldierIndex].attack();
                break;
            case 4:
                if (copen) {
                    soldiers[attackerSoldierIndex].hit();
                }
                soldiers[defenderSoldierIndex].hit();
                soldiers[attackerSoldierIndex].die();
                attackerSoldierIndex += attackerStep;
                soldiers[defenderSoldierIndex].die();
                defenderSoldierIndex += defenderStep;
                attackerSoldierCount--;
                defenderSoldierCount--;
                playSound(10);
                break;
            default:
                break;
        }
    }

    void drawCounters(Graphics g) {
        int leftCount = this.attackerSoldierCount;
        int rightCount = this.defenderSoldierCount;
        // When the attacker faces left (-1), its count goes to the right-hand counter and the
        // defender's to the left. Both are two digits from frames 0..9 of image 37.
        if (attackerFacing == -1) {
            leftCount = this.defenderSoldierCount;
            rightCount = this.attackerSoldierCount;
        }
        drawImageFrame(g, 37, 39, 6, leftCount / 10, 12, 0);
        drawImageFrame(g, 37, 45, 6, leftCount % 10, 12, 0);
        drawImageFrame(g, 37, 160, 6, rightCount / 10, 12, 0);
        drawImageFrame(g, 37, 166, 6, rightCount % 10, 12, 0);
    }

    void drawFramePart(Graphics g, int image, int x, int y, int width) {
        drawImageRegion(g, image, x, y, frameIndex, width, 0, 257);
    }

    // stage 0 sets the shown values directly; later stages move each one step towards the stage's value
    void stepCamera(int stage) {
        if (stage <= 0) {
            shownStat1 = stageStat1[stage];
            shownStat2 = stageStat2[stage];
            shownStat3 = stageStat3[stage];
            shownStat4 = stageStat4[stage];
            shownStat5 = stageStat5[stage];
            shownStat6 = stageStat6[stage];
            return;
        }
        int diff1 = stageStat1[stage] - shownStat1;
        if (diff1 != 0) {
            // diff / |diff| is +1 or -1. Example: shown 40 with target 45 reaches 45 after five
            // calls.
            shownStat1 += diff1 / absValue(diff1);
        }
        int diff2 = stageStat2[stage] - shownStat2;
        if (diff2 != 0) {
            shownStat2 += diff2 / absValue(diff2);
        }
        int diff3 = stageStat3[stage] - shownStat3;
        if (diff3 != 0) {
            shownStat3 += diff3 / absValue(diff3);
        }
        int diff4 = stageStat4[stage] - shownStat4;
        if (diff4 != 0) {
            shownStat4 += diff4 / absValue(diff4);
        }
        int diff5 = stageStat5[stage] - shownStat5;
        if (diff5 != 0) {
            shownStat5 += diff5 / absValue(diff5);
        }
        int diff6 = stageStat6[stage] - shownStat6;
        if (diff6 != 0) {
            shownStat6 += diff6 / absValue(diff6);
        }
    }

    int absValue(int value) {
        return value < 0 ? -value : value;
    }

    void startBattle(Graphics g) {
        // Battle state and soldier types are initialised before the soldier objects are set up
        // below.
        initBattleState();
        initSoldierTypes();
        paintFrame(g);
        initSoldiers();
        int side = getUnitSide(bomb);
        battleTick = 0;
        // The attacker faces right (+1) unless bomb belongs to side 1; defenders always face the
        // opposite way.
        attackerFacing = 1;
        attackerSoldierIndex = 20;
        defenderSoldierIndex = 30;
        // The end indices mark one past each side's last soldier slot. applyHit moves the start
        // indices towards them.
        attackerSoldierEnd = attackerSoldierIndex + attackerSoldierCount;
        defenderSoldierEnd = defenderSoldierIndex + defenderSoldierCount;
        if (side == 1) {
            attackerFacing = -1;
        }
        // attacker soldiers occupy slots from 20, defender soldiers from 30
        for (int n = 0; n < attackerSoldierCount; n++) {
            soldiers[20 + n].status = 1;
            soldiers[20 + n].type = attackerSoldierType;
            soldiers[20 + n].facing = attackerFacing;
            soldiers[20 + n].dead = false;
            soldiers[20 + n].frames[0] = BattleSoldier.standFrames[attackerSoldierType];
            soldiers[20 + n].frames[1] = BattleSoldier.moveFrames[attackerSoldierType];
            soldiers[20 + n].frames[2] = BattleSoldier.attackFrames[attackerSoldierType];
            soldiers[20 + n].setMode(1);
            // For battleKind 0 and 1 the attackers start by moving 12 units in their facing
            // direction. Otherwise they stay in place.
            if (battleKind < 2) {
                soldiers[20 + n].startMove(1, 12 * attackerFacing, 0);
            }
        }
        for (int n = 0; n < defenderSoldierCount; n++) {
            soldiers[30 + n].status = 1;
            soldiers[30 + n].type = defenderSoldierType;
            soldiers[30 + n].facing = -attackerFacing;
            soldiers[30 + n].dead = false;
            soldiers[30 + n].frames[0] = BattleSoldier.standFrames[defenderSoldierType];
            soldiers[30 + n].frames[1] = BattleSoldier.moveFrames[defenderSoldierType];
            // Defenders get their standing frames as attack frames unless copen is set. Without it
            // they show no attack animation.
            soldiers[30 + n].frames[2] = BattleSoldier.standFrames[defenderSoldierType];
            if (copen) {
                soldiers[30 + n].frames[2] = BattleSoldier.attackFrames[defenderSoldierType];
            }
            soldiers[30 + n].setMode(0);
        }
        attackerFrame = 0;
        defenderFrame = 0;
    }
}
