package battle;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable
{
    BattleMIDlet midlet;
    static Random random = new Random();
    static Image[] battleImages;
    static boolean quitRequested = false;
    static int screenWidth;
    static int screenHeight;
    int sceneId;
    int animTick = 0;
    int menuIndex;
    static Image[] iconImages;
    static int screenState2;
    private static int vibrateTicks;
    static int idleTicks2;
    int animStarted;
    static int activeSide;
    int menuMode;
    int vibrateOff;
    static int paused2;
    int pendingTrack;
    int currentTrack;
    private MidiPlayer gameState;
    int loadedTrack;
    boolean forceRefresh;
    SaveData logic;
    static int keysEnabled;
    static int lastKey;
    int blinkFrame;
    int selectionIndex;
    static byte[] unitData2;
    final int gridLeft;
    final int gridTop;
    final int gridWidth;
    final int gridHeight;
    final int tileSize;
    int attackResult;
    final int panelLeft;
    final int panelTop;
    int cursorX;
    int cursorY;
    final int panelWidth;
    final int panelHeight;
    final int margin;
    static Actor[] actors;
    static int[] spriteFlags = new int[64];
    long frameStartMs;
    static int keyRepeat;
    static int pausedBefore;
    static int pendingKey;
    int saveVersion;
    int difficulty;
    int gold;
    int food;
    int score;
    int titleIndex;
    int[] hpValues;
    final Font bodyFont;
    final int bannerX;
    final int bannerY;
    final int cellSize;
    final int buttonX;
    final int infoWidth;
    final int infoHeight;
    final int buttonY;
    final int menuY2;
    final int frameLeft;
    final int menuHeight;
    final int barWidth;
    final int barHeight;
    final byte[] cellData;
    final byte[] unitData;
    final int[] unitCosts;
    final int statCount;
    final int topLimit;
    final int bottomLimit;
    boolean leftLevelUp;
    boolean rightLevelUp;
    int leftStatMid;
    int leftStatBottom;
    int leftStatTop;
    int rightStatMid;
    int rightStatBottom;
    int rightStatTop;
    byte[] hitLog;
    static int playerSide;
    int attackerCell;
    int leftDefenseTerrainPct;
    int leftMoveTerrainPct;
    int doneFlag;
    int defenderCell;
    int rightDefenseTerrainPct;
    int rightMoveTerrainPct;
    int panelY;
    boolean canAttack;
    int attackerIndex;
    int attackerType;
    int gridSize;
    int leftCount;
    int leftBonus;
    int[] leftAttackArr;
    int[] leftDefenseArr;
    int[] leftMoveArr;
    int leftFacing;
    int leftTerrain;
    int defenderIndex;
    int defenderType;
    int rightCost;
    int defenderCount;
    int rightBonus;
    int[] colorTable;
    int[] rightDefenseArr;
    int[] rightMoveArr;
    int rightSpeed;
    int lastKeyAction;

    static int packImageSize(int index)
    {
        // Height goes in the upper 16 bits and width in the lower 16 bits. For example, 20 wide by
        // 30 high packs to (30 << 16) + 20. Both must be below 65536.
        return (battleImages[index].getHeight() << 16) + battleImages[index].getWidth();
    }

    private void requestMusic(int track)
    {
        if (track == 0) {
            return;
        }
        // Tracks from 108 on are only remembered, not started here
        if (currentTrack >= 108) {
            pendingTrack = track;
            return;
        }
        // stopMusic clears pendingTrack, so the track is stored again afterwards. While paused2 is
        // set, it only stays pending.
        stopMusic();
        pendingTrack = track;
        if (paused2 != 0) {
            return;
        }
        playTrack(track);
    }

    private void playTrack(int track)
    {
        try {
            if (currentTrack != track) {
                // The player reloads only when a different track was loaded last. Any failure is
                // printed and ignored.
                if (loadedTrack != track) {
                    gameState.load(track);
                    loadedTrack = track;
                }
                currentTrack = track;
            }
            gameState.playLoop(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopMusic()
    {
        pendingTrack = 0;
        stopPlayer();
    }

    private void stopPlayer()
    {
        try {
            gameState.stop();
        } catch (Exception e) {}
    }

    void resolveCombat()
    {
        hitLog = null;
        hitLog = new byte[20];
        int attackerLeft = this.leftCount;
        int defenderLeft = this.defenderCount;
        // The fight lasts at most 10 exchanges, so logIndex ends at 10 at most and
        // hitLog[logIndex] = 0 always fits in the 20-byte log.
        int roundsLeft = 10;
        int logIndex = 0;
        while (roundsLeft > 0) {
            // Troops are checked at the top of each exchange, and the attacker first. If both
            // sides drop to zero in the same exchange, the next pass scores it as an attacker
            // loss. When all 10 rounds are used up, neither counter changes.
            if (attackerLeft <= 0) {
                if (playerSide == 1) {
                    titleIndex++;
                } else {
                    score++;
                }
                break;
            }
            if (defenderLeft > 0) {
                // bit 0: attacker hits, bit 1: defender hits back
                int hits = 0;
                if (rollHit(leftAttackArr[3], rightDefenseArr[3], rightMoveArr[3])) {
                    hits |= 1;
                }
                // rollHit runs before canAttack is tested, so every exchange uses two random
                // draws, whether or not the defender may hit back.
                if (rollHit(colorTable[3], leftDefenseArr[3], leftMoveArr[3]) && canAttack) {
                    hits |= 2;
                }
                roundsLeft--;
                switch (hits) {
                    // Log codes: 3 means both missed, 1 means the attacker hit, 2 means the
                    // defender hit, and 4 means both hit. A 0 ends the log.
                    case 0:
                        hitLog[logIndex] = 3;
                        break;
                    case 1:
                        hitLog[logIndex] = 1;
                        defenderLeft--;
                        break;
                    case 2:
                        hitLog[logIndex] = 2;
                        attackerLeft--;
                        break;
                    case 3:
                        hitLog[logIndex] = 4;
                        attackerLeft--;
                        defenderLeft--;
                        break;
                    default:
                        break;
                }
                logIndex++;
                continue;
            }
            if (playerSide == 1) {
                score++;
            } else {
                titleIndex++;
            }
            break;
        }
        hitLog[logIndex] = 0;
        int attackerExp = leftBonus + calcExperienceGain(this.defenderCount - defenderLeft, defenderLeft);
        int defenderGain = calcExperienceGain(this.leftCount - attackerLeft, attackerLeft);
        // A defender that cannot counter and loses no troops still gains 5.
        if (!canAttack && this.defenderCount == defenderLeft) {
            defenderGain = 5;
        }
        int defenderExp = rightBonus + defenderGain;
        if (attackerExp > 100) {
            attackerExp = 100;
        }
        if (defenderExp > 100) {
            defenderExp = 100;
        }
        // A level is gained when the tens digit of experience rises. For example, 27 rising to 34
        // is a gain. Experience is capped at 100 first.
        boolean attackerUp = leftBonus / 10 < attackerExp / 10;
        boolean defenderUp = rightBonus / 10 < defenderExp / 10;
        if (attackerLeft == 0) {
            attackerUp = false;
        }
        if (defenderLeft == 0) {
            defenderUp = false;
        }
        leftLevelUp = attackerUp;
        rightLevelUp = defenderUp;
        // The level-up flags are stored by screen side, so they swap when the attacker's side is
        // non-zero.
        if (getSide(attackerIndex) != 0) {
            leftLevelUp = defenderUp;
            rightLevelUp = attackerUp;
        }
        setTroops(attackerIndex, attackerLeft);
        setLevel(attackerIndex, attackerExp);
        setTroops(defenderIndex, defenderLeft);
        setLevel(defenderIndex, defenderExp);
        // Linked units get the same troop count as the unit that fought.
        int attackerLink = getLinkedUnit(attackerIndex);
        if (attackerLink != -1) {
            setTroops(attackerLink, attackerLeft);
        }
        int defenderLink = getLinkedUnit(defenderIndex);
        if (defenderLink != -1) {
            setTroops(defenderLink, defenderLeft);
        }
    }

    boolean rollHit(int attack, int defense, int evade)
    {
        // The hit chance is attack / (attack + defense + evade). For example, 30, 20 and 10 give
        // 30/60, a 50% chance. A zero attack or a non-positive total never hits.
        int total = attack + defense + evade;
        if (attack != 0 && total > 0) {
            return attack > randomBelow(total);
        }
        return false;
    }

    // Uniform random value in [0, bound)
    private static int randomBelow(int bound)
    {
        // nextInt() >>> 1 is in [0, 2^31); multiplying by bound in a long and shifting right by 31
        // scales it to [0, bound) without int overflow. For example, with bound 10, a drawn value
        // of 2^30 gives 5. bound must not be negative.
        return (int) ((long) (random.nextInt() >>> 1) * bound >>> 31);
    }

    void drawCombatScreen(Graphics g)
    {
        fillCellRect(g, 0, 0, screenWidth, screenHeight, 0);
        // The value 96 set here is also the sprite sheet index passed to drawSpriteCell below.
        doneFlag = 96;
        panelY = 96;
        drawSprite(g, 36, 0, 0);
        drawStatsPanel(g);
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 2; row++) {
                drawSpriteCell(g, panelY, 16 * col + 72, 16 * row + 14, defenderCell, 14, 0);
            }
        }
        drawSprite(g, 45, 0, 59);
    }

    void drawStatsPanel(Graphics g)
    {
        int leftMid = this.leftStatMid;
        int leftBottom = this.leftStatBottom;
        int leftTop = this.leftStatTop;
        int leftLevel = leftBonus / 10 + 1;
        int rightMid = this.rightStatMid;
        int rightBottom = this.rightStatBottom;
        int rightTop = rightStatTop;
        int rightLevel = rightBonus / 10 + 1;
        // When playerSide is -1, the two sides' figures are shown swapped.
        if (playerSide == -1) {
            leftMid = this.rightStatMid;
            leftBottom = this.rightStatBottom;
            leftTop = rightStatTop;
            leftLevel = rightBonus / 10 + 1;
            rightMid = this.leftStatMid;
            rightBottom = this.leftStatBottom;
            rightTop = this.leftStatTop;
            rightLevel = leftBonus / 10 + 1;
        }
        // Stats are shown multiplied by ten as four digits. For example, a stat of 57 shows as
        // 0570.
        int leftMidValue = leftMid * 10;
        int leftBottomValue = leftBottom * 10;
        int leftTopValue = leftTop * 10;
        int rightMidValue = rightMid * 10;
        int rightBottomValue = rightBottom * 10;
        int rightTopValue = rightTop * 10;
        fillCellRect(g, 0, 4, 55, 51, packColor(73, 0, 190));
        fillCellRect(g, 121, 4, 55, 51, packColor(168, 0, 0));
        drawSprite(g, 38, 3, 3);
        drawSprite(g, 39, 124, 3);
        drawSprite(g, 40, 6, 12);
        // The level is bonus / 10 + 1, so a bonus capped at 100 gives level 11. That level is
        // drawn with three fixed glyph cells (13 to 15) instead of digits.
        if (leftLevel < 11) {
            drawSpriteCell(g, 37, 39, 16, leftLevel / 10, 12, 0);
            drawSpriteCell(g, 37, 45, 16, leftLevel % 10, 12, 0);
        } else {
            drawSpriteCell(g, 89, 32, 16, 13, 16, 0);
            drawSpriteCell(g, 89, 38, 16, 14, 16, 0);
            drawSpriteCell(g, 89, 44, 16, 15, 16, 0);
        }
        drawSprite(g, 40, 126, 12);
        if (rightLevel < 11) {
            drawSpriteCell(g, 37, 160, 16, rightLevel / 10, 12, 0);
            drawSpriteCell(g, 37, 166, 16, rightLevel % 10, 12, 0);
        } else {
            drawSpriteCell(g, 89, 153, 16, 13, 16, 0);
            drawSpriteCell(g, 89, 159, 16, 14, 16, 0);
            drawSpriteCell(g, 89, 165, 16, 15, 16, 0);
        }
        drawSpriteCell(g, 37, 27, 26, leftTopValue / 1000, 12, 0);
        drawSpriteCell(g, 37, 33, 26, leftTopValue / 100 % 10, 12, 0);
        drawSpriteCell(g, 37, 39, 26, leftTopValue / 10 % 10, 12, 0);
        drawSpriteCell(g, 37, 45, 26, leftTopValue % 10, 12, 0);
        drawSpriteCell(g, 37, 148, 26, rightTopValue / 1000, 12, 0);
        drawSpriteCell(g, 37, 154, 26, rightTopValue / 100 % 10, 12, 0);
        drawSpriteCell(g, 37, 160, 26, rightTopValue / 10 % 10, 12, 0);
        drawSpriteCell(g, 37, 166, 26, rightTopValue % 10, 12, 0);
        drawSpriteCell(g, 37, 27, 36, leftMidValue / 1000, 12, 0);
        drawSpriteCell(g, 37, 33, 36, leftMidValue / 100 % 10, 12, 0);
        drawSpriteCell(g, 37, 39, 36, leftMidValue / 10 % 10, 12, 0);
        drawSpriteCell(g, 37, 45, 36, leftMidValue % 10, 12, 0);
        drawSpriteCell(g, 37, 148, 36, rightMidValue / 1000, 12, 0);
        drawSpriteCell(g, 37, 154, 36, rightMidValue / 100 % 10, 12, 0);
        drawSpriteCell(g, 37, 160, 36, rightMidValue / 10 % 10, 12, 0);
        drawSpriteCell(g, 37, 166, 36, rightMidValue % 10, 12, 0);
        drawSpriteCell(g, 37, 27, 46, leftBottomValue / 1000, 12, 0);
        drawSpriteCell(g, 37, 33, 46, leftBottomValue / 100 % 10, 12, 0);
        drawSpriteCell(g, 37, 39, 46, leftBottomValue / 10 % 10, 12, 0);
        drawSpriteCell(g, 37, 45, 46, leftBottomValue % 10, 12, 0);
        drawSpriteCell(g, 37, 148, 46, rightBottomValue / 1000, 12, 0);
        drawSpriteCell(g, 37, 154, 46, rightBottomValue / 100 % 10, 12, 0);
        drawSpriteCell(g, 37, 160, 46, rightBottomValue / 10 % 10, 12, 0);
        drawSpriteCell(g, 37, 166, 46, rightBottomValue % 10, 12, 0);
    }

    // Draws the image wrapped around by the given scroll offsets
    void drawScrolledImage(Graphics g, int index, int x, int y, int scrollX, int scrollY)
    {
        if (index < 0) {
            return;
        }
        Image image = battleImages[index];
        if (image == null) {
            loadImage(index);
            image = battleImages[index];
            if (image == null) {
                return;
            }
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The clip stays set to the image rectangle after this returns.
        g.setClip(x, y, width, height);
        // Java's % keeps the sign of the dividend, so negative offsets are shifted up into [0,
        // width). For example, width 32 and scrollX -5 give 27.
        int offsetX = scrollX % width;
        if (offsetX < 0) {
            offsetX += width;
        }
        int offsetY = scrollY % height;
        if (offsetY < 0) {
            offsetY += height;
        }
        // The image is drawn as up to four pieces so that the part scrolled off one edge reappears
        // at the opposite edge. Anchor 20 is TOP | LEFT.
        if (offsetY == 0) {
            if (offsetX == 0) {
                g.drawImage(image, x, y, 20);
            } else {
                g.drawRegion(image, offsetX, 0, width - offsetX, height, 0, x, y, 20);
                g.drawRegion(image, 0, 0, offsetX, height, 0, x + width - offsetX, y, 20);
            }
        } else if (offsetX == 0) {
            g.drawRegion(image, 0, offsetY, width, height - offsetY, 0, x, y, 20);
            g.drawRegion(image, 0, 0, width, offsetY, 0, x, y + height - offsetY, 20);
        } else {
            g.drawRegion(image, offsetX, offsetY, width - offsetX, height - offsetY, 0, x, y, 20);
            g.drawRegion(image, 0, offsetY, offsetX, height - offsetY, 0, x + width - offsetX, y, 20);
            g.drawRegion(image, offsetX, 0, width - offsetX, offsetY, 0, x, y + height - offsetY, 20);
            g.drawRegion(image, 0, 0, offsetX, offsetY, 0, x + width - offsetX, y + height - offsetY, 20);
        }
    }

    void initActors()
    {
        // There are always 40 slots. A value of -1 in targetIndex or ownerIndex means there is
        // none.
        actors = new Actor[40];
        for (int slot = 0; slot < 40; slot++) {
            actors[slot] = new Actor();
            actors[slot].index = slot;
            actors[slot].active = false;
            actors[slot].visible = true;
            actors[slot].targetIndex = -1;
            actors[slot].ownerIndex = -1;
        }
    }

    void prepareCombat()
    {
        attackerType = getUnitType(attackerIndex);
        leftCount = getTroops(attackerIndex);
        leftBonus = getLevel(attackerIndex);
        defenderType = getUnitType(defenderIndex);
        defenderCount = getTroops(defenderIndex);
        rightBonus = getLevel(defenderIndex);
        int attackerRecord = findRecord(unitData, 9, attackerType);
        int defenderRecord = findRecord(unitData, 9, defenderType);
        leftFacing = unitData[attackerRecord + 7];
        rightSpeed = unitData[defenderRecord + 7];
        gridSize = unitCosts[attackerType];
        // The attack stat comes from record byte 6 or byte 3, depending on the opponent's byte 7.
        // Bytes 3, 4 and 6 are read unsigned, while bytes 5, 7 and 8 keep their sign.
        if (rightSpeed == 1) {
            leftAttackArr[0] = unitData[attackerRecord + 6] & 0xff;
        } else {
            leftAttackArr[0] = unitData[attackerRecord + 3] & 0xff;
        }
        leftDefenseArr[0] = unitData[attackerRecord + 4] & 0xff;
        leftMoveArr[0] = unitData[attackerRecord + 5];
        leftTerrain = unitData[attackerRecord + 8];
        rightCost = unitCosts[defenderType];
        if (leftFacing == 1) {
            colorTable[0] = unitData[defenderRecord + 6] & 0xff;
        } else {
            colorTable[0] = unitData[defenderRecord + 3] & 0xff;
        }
        rightDefenseArr[0] = unitData[defenderRecord + 4] & 0xff;
        rightMoveArr[0] = unitData[defenderRecord + 5];
        lastKeyAction = unitData[defenderRecord + 8];
        // Counterattack needs both canCounterAttack and a positive counter strength before any
        // scaling.
        canAttack = canCounterAttack(defenderIndex, attackResult) && colorTable[0] > 0;
        int attackerCellRecord = findRecord(cellData, 6, this.attackerCell);
        int defenderCellRecord = findRecord(cellData, 6, defenderCell);
        // Terrain bytes are signed percent changes. For example, a byte of -20 gives 80%.
        leftDefenseTerrainPct = cellData[attackerCellRecord + 4] + 100;
        leftMoveTerrainPct = cellData[attackerCellRecord + 5] + 100;
        rightDefenseTerrainPct = cellData[defenderCellRecord + 4] + 100;
        rightMoveTerrainPct = cellData[defenderCellRecord + 5] + 100;
        // Step 1: experience bonus
        int attackerScale = 100 + leftBonus;
        leftAttackArr[0] = leftAttackArr[0] * attackerScale / 100;
        leftDefenseArr[0] = leftDefenseArr[0] * attackerScale / 100;
        leftMoveArr[0] = leftMoveArr[0] * attackerScale / 100;
        int defenderScale = 100 + rightBonus;
        colorTable[0] = colorTable[0] * defenderScale / 100;
        rightDefenseArr[0] = rightDefenseArr[0] * defenderScale / 100;
        rightMoveArr[0] = rightMoveArr[0] * defenderScale / 100;
        // Step 2: terrain bonus
        leftAttackArr[1] = leftAttackArr[0];
        leftDefenseArr[1] = leftDefenseArr[0] * leftDefenseTerrainPct / 100;
        leftMoveArr[1] = leftMoveArr[0] * leftMoveTerrainPct / 100;
        colorTable[1] = colorTable[0];
        rightDefenseArr[1] = rightDefenseArr[0] * rightDefenseTerrainPct / 100;
        rightMoveArr[1] = rightMoveArr[0] * rightMoveTerrainPct / 100;
        // Step 3: halved for each pair of surrounding enemies
        int attackerDivisor = 1 << countAdjacentEnemies(attackerIndex);
        leftAttackArr[2] = leftAttackArr[1] / attackerDivisor;
        leftDefenseArr[2] = leftDefenseArr[1] / attackerDivisor;
        leftMoveArr[2] = leftMoveArr[1] / attackerDivisor;
        int defenderDivisor = 1 << countAdjacentEnemies(defenderIndex);
        colorTable[2] = colorTable[1] / defenderDivisor;
        rightDefenseArr[2] = rightDefenseArr[1] / defenderDivisor;
        rightMoveArr[2] = rightMoveArr[1] / defenderDivisor;
        // Step 4: support from neighbouring allies
        int attackStat = rightSpeed == 0 ? 3 : 6;
        leftAttackArr[3] = leftAttackArr[2] + countSupport(attackerIndex, defenderIndex, attackStat);
        leftDefenseArr[3] = leftDefenseArr[2];
        leftMoveArr[3] = leftMoveArr[2];
        colorTable[3] = colorTable[2];
        rightDefenseArr[3] = rightDefenseArr[2] + countSupport(defenderIndex, attackerIndex, 4);
        rightMoveArr[3] = rightMoveArr[2];
    }

    int countAdjacentEnemies(int unitSlot)
    {
        int count = 0;
        int col = getUnitLevel(unitSlot);
        int row = unitRowOf(unitSlot);
        int side = getSide(unitSlot);
        for(int r = -1; r < 2; r++) {
            for(int c = -1; c < 2; c++) {
                if(c == 0 && r == 0) {
                    // The loop stops at the centre cell, so only the offsets (-1,-1), (-1,0),
                    // (-1,1) and (0,-1) are visited. Each is paired with its mirror, so every line
                    // through the unit is tested once and count is at most 4.
                    return count;
                }
                int forward = findUnitAt(col + c, row + r);
                int backward = findUnitAt(col - c, row - r);
                if((forward) != -1 && (backward) != -1) {
                    int forwardSide = getSide(forward);
                    int backwardSide = getSide(backward);
                    if(side != forwardSide && side != backwardSide) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    int countSupport(int supportSlot, int targetSlot, int statIndex)
    {
        // Support only counts when attackResult is 1. Otherwise step 4 leaves the stats unchanged.
        if(attackResult != 1) {
            return 0;
        }
        int targetCol = getUnitLevel(targetSlot);
        int targetRow = unitRowOf(targetSlot);
        int side = getSide(supportSlot);
        int totalBonus = 0;
        // This visits the eight cells around the target. Index 4 is the target itself, and dc and
        // dr both run from -1 to 1.
        for(int i = 0; i < 9; i++) {
            if(i == 4) {
                continue;
            }
            int dc = i % 3 - 1;
            int dr = i / 3 - 1;
            int neighbor = findUnitAt(targetCol + dc, targetRow + dr);
            if(neighbor == supportSlot || neighbor == -1 || side != getSide(neighbor)) {
                continue;
            }
            int n;
            // Even indices other than 4 are diagonals and give 10%. Orthogonal allies give 25%, or
            // 50% when the supporting unit stands directly opposite across the target.
            if(i % 2 == 0) {
                n = 10;
            } else {
                n = 25;
                int opposite = findUnitAt(targetCol - dc, targetRow - dr);
                if (opposite != -1 && opposite == supportSlot)
                    n = 50;
            }
            int supporterStat = getStat(neighbor, statIndex);
            int supporterLevel = 100 + getLevel(neighbor);
            // For example, stat 40, level 20 and n 25 give 40 * 120 * 25 / 10000 = 12. Integer
            // division drops any fraction for each supporter.
            totalBonus += supporterStat * supporterLevel * n / 10000;
        }

        return totalBonus;
    }

    void drawLabeledBox(Graphics g, String s, int x, int y, int w, int h)
    {
        drawFrame(g, x, y, w, h);
        g.setClip(x + 5, y + 2, w - 10, h - 4);
        g.setColor(0xffffff);
        g.drawString(s, x + 5, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    void drawConfirmBox(Graphics g, String s, int x, int y, int w, int h)
    {
        drawFrame(g, x, y, w, h);
        g.setClip(x + 5, y + 2, w - 10, h - 4);
        g.setColor(0xffffff);
        g.drawString(s, 5, (y + h) - 60, Graphics.TOP | Graphics.LEFT);
        g.setColor(255);
        // When blinkFrame is 0 the left option is highlighted; otherwise the right one is.
        if(blinkFrame == 0) {
            g.fillRect(x + w / 5, (y + h) - 30, 50, 20);
        } else {
            g.fillRect(x + (w / 5) * 3, (y + h) - 30, 50, 20);
        }
        g.setColor(0xffffff);
        g.drawString("\u662F", x + w / 5 + 20, (y + h) - 30 + 2, 0);
        g.drawString("\u5426", x + (w / 5) * 3 + 20, (y + h) - 30 + 2, 0);
    }

    void drawMessage(Graphics g)
    {
        drawLabeledBox(g, BattleData.CONFIRM_MESSAGES[0], 35, 110, 110, 30);
    }

    void drawTextLines(Graphics g, String as[], int x, int y, int color, int first, int count, Font font)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.setFont(font);
        // The caller must keep first + count within as.length. Lines are spaced by the font
        // height.
        for(int i = first; i < first + count; i++) {
            g.drawString(as[i], x, y + font.getHeight() * (i - first), Graphics.TOP | Graphics.LEFT);
        }
    }

    static void clearCache() {
        unitData2 = null;
        for(int i = 0; i < 64; i++) {
            spriteFlags[i] = 0;
        }
    }

	public void run()
	{
        resetState();
        initImageCache(bodyFont);
        resetKeys();

        do
        {
            if (quitRequested)
                break;

            frameStartMs = System.currentTimeMillis();
            // vibrateTicks counts frames down. stopVibration runs every frame while it is 0.
            if (vibrateTicks > 0) {
                vibrateTicks--;
            }
            if (vibrateTicks == 0)
                stopVibration();
            animTick++;
            // animTick cycles from 0 to 8.
            if (animTick >= 9)
                animTick = 0;
            try {
                repaint();
                // Each frame is padded to about 60 ms. A frame that runs longer is not made up
                // for.
                long elapsed = System.currentTimeMillis() - frameStartMs;
                if(elapsed < 60L) {
                    sleepMs((int)(60L - elapsed));
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        } while (true);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    private void resetState()
    {
        screenState2 = 0;
        idleTicks2 = 0;
        activeSide = -1;
        vibrateTicks = 0;
    }

    private void stopVibration()
    {
        vibrateTicks = 0;
        DeviceControl.stopVibra();
    }

    private void startVibration(int ticks)
    {
        // A vibrateOff value of 1 disables vibration. It is also stored in save byte 2.
        if (vibrateOff == 1)
            return;
        vibrateTicks = ticks;
        // The Nokia DeviceControl call takes frequency 50 and a duration of 600 ms. The frame
        // countdown in run() can stop it earlier.
        DeviceControl.startVibra(50, 600L);
    }

    void sleepMs(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException interruptedexception) { }
    }

    public void showNotify()
    {
        // An idle count of 3 jumps to 20 after pushing the state.
        if (getIdleTicks() == 3)
        {
            animStarted = 0;
            pushState();
            setIdleTicks(20);
        }
        if (paused2 == 0) {}
    }

    public void hideNotify()
    {
		gameState.stop();
	}

	public synchronized void keyPressed(int i)
	{
        handleKey2(i);
	}

    void resetKeys()
    {
        lastKey = -1;
        pendingKey = -1;
    }

    // Returns the last key, or the held key once it has repeated long enough
    private int pollKey()
    {
        int i = lastKey;
        BattleCanvas.clearKey();
        if (pendingKey != -1)
        {
            keyRepeat++;
            // A held key repeats from the fifth poll on. keyRepeat is reset on each new key press.
            if (keyRepeat > 4)
                i = pendingKey;
        }
        return i;
    }

    void handleKey2(int keyCode)
    {
        // Codes are remapped only while keysEnabled is non-zero. Otherwise the raw key code is
        // stored.
        if (keysEnabled != 0)
            switch (keyCode)
            {
            case -7:
                keyCode = 0x10001;
                break;

            case -6:
                keyCode = 0x10000;
                break;

            case -5:
                keyCode = 0x10011;
                break;

            case 56: // '8'
            case -2:
                keyCode = 6;
                break;

            case 54: // '6'
            case -4:
                keyCode = 5;
                break;

            case 52: // '4'
            case -3:
                keyCode = 2;
                break;

            case 50: // '2'
            case -1:
                keyCode = 1;
                break;

            case 53: // '5'
                keyCode = 8;
                break;

            default:
                break;
            }
        lastKey = keyCode;
        pendingKey = -1;
        // The three soft and select codes are never stored as held keys, so they do not
        // auto-repeat.
        if (keyCode != 0x10000 && keyCode != 0x10001 && keyCode != 0x10011)
            pendingKey = keyCode;
        // '*' toggles the music
        if (keyCode == 42)
        {
            // pausedBefore keeps the music state from before this toggle.
            pausedBefore = paused2;
            paused2 ^= 1;
            if (paused2 == 0)
                gameState.playLoop(-1);
            else
                gameState.stop();
        }
        keyRepeat = 0;
    }

    public synchronized void keyReleased(int i)
    {
        clearKey2();
    }

    public void clearKey2()
    {
        pendingKey = -1;
    }

    void loadProgress()
    {
        byte buffer[] = new byte[40];
        logic.load();
        byte saved[] = logic.data;
        // A flags value of 0 marks a first run. Defaults are written out immediately and flags is
        // incremented.
        if (logic.flags == 0)
        {
            logic.flags++;
            saveVersion = 1;
            paused2 = 0;
            vibrateOff = 0;
            difficulty = 8;
            for (int i = 0; i < 24; i++)
                hpValues[i] = 99;

            saveState();
        } else
        {
            saveVersion = saved[0];
            paused2 = saved[1];
            vibrateOff = saved[2];
            difficulty = saved[3];
            gold = saved[4];
            food = saved[5];
            score = saved[7];
            titleIndex = saved[9];
            for (int j = 0; j < 24; j++)
                hpValues[j] = saved[13 + j];

        }
        // menuMode follows saveVersion in both branches.
        menuMode = saveVersion;
    }

    void saveHeader()
    {
        byte buffer[] = new byte[40];
        // Only the first three bytes of the existing record are rewritten.
        byte saved[] = logic.data;
        saved[0] = (byte)saveVersion;
        saved[1] = (byte)paused2;
        saved[2] = (byte)vibrateOff;
        logic.saveNow();
    }

    void saveState()
    {
        // Record layout: 0 saveVersion, 1 paused2, 2 vibrateOff, 3 difficulty, 4 gold, 5-6 food,
        // 7-8 score, 9-10 titleIndex, and 13-36 hpValues. Bytes 11-12 and 37-39 stay zero. Values
        // are cut to their low bytes.
        byte record[] = new byte[40];
        record[0] = (byte)saveVersion;
        record[1] = (byte)paused2;
        record[2] = (byte)vibrateOff;
        record[3] = (byte)difficulty;
        record[4] = (byte)gold;
        BattleCanvas.writeBigEndian(record, 5, 2, food);
        BattleCanvas.writeBigEndian(record, 7, 2, score);
        BattleCanvas.writeBigEndian(record, 9, 2, titleIndex);
        for (int i = 0; i < 24; i++)
            record[i + 13] = (byte)hpValues[i];

        // This replaces logic.data with the new array before saving.
        logic.data = record;
        logic.saveNow();
    }

    int packColor(int r, int g, int b)
    {
        // Each component must be 0 to 255. For example, packColor(73, 0, 190) is 0x4900BE.
        return (r << 16) + (g << 8) + b;
    }

    /**
     * Writes the low length bytes of value, most significant first. For example, 0x1234 with
     * length 2 gives 0x12, 0x34. Any higher bits are dropped.
     */
    static void writeBigEndian(byte target[], int offset, int length, int value)
    {
        for(int pos = length - 1; pos >= 0; pos--) {
            target[pos + offset] = (byte)(value & 255);
            value >>>= 8;
        }
    }

    void setRound(int round)
    {
        screenState2 = round;
        // Unlike advanceRound, this also sets forceRefresh.
        forceRefresh = true;
        idleTicks2 = 0;
    }

    void advanceRound()
    {
        screenState2++;
        idleTicks2 = 0;
    }

    int getRound()
    {
        return screenState2;
    }

    void setIdleTicks(int i)
    {
        idleTicks2 = i;
        animStarted = 0;
    }

    void incrementIdle()
    {
        idleTicks2++;
        animStarted = 0;
    }

    int getIdleTicks()
    {
        return idleTicks2;
    }
}
