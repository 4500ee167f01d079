/*
 * Runs a turn-based tactics game on a full-screen canvas. The constructor loads the tile map and
 * starts a thread whose run() loop requests a repaint and then sleeps out the rest of 60 ms. paint
 * calls drawScreen, which switches on screenState to one method per screen; that method both draws
 * the frame and acts on the key pollKey returns. screenStep and subStep track the phase inside a
 * screen, and pushState and popState keep up to 16 states to return to. A battle copies its units
 * (10 bytes each) into unitRecords and its buildings (3 bytes each) into buildingRecords, which
 * the AI routines, the move maps in cellWeights and the combat scene all read and write, while
 * settings and progress go to a 40-byte record through SaveData.
 */
package battle;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * FullCanvas draws over the whole display with no command area. Implementing Runnable lets this
 * canvas be handed to a Thread, which the gameThread field holds.
 */
public class BattleCanvas extends FullCanvas implements Runnable {
    /**
     * The owning MIDlet. run() calls its destroyApp(true) and notifyDestroyed() once the frame
     * loop stops. The constructor assigns it before gameThread.start(), so it is already set when
     * the thread needs it.
     */
    BattleMIDlet midlet;
    /**
     * One generator serves every caller of randomBelow: the AI cell picks in chooseMove,
     * selectMoveTarget and leaveBuilding, the drop direction in performMove and the hit rolls in
     * rollHit. All randomness in a battle therefore comes from this single sequence.
     */
    static Random random = new Random();
    Thread thread;
    int frameCount;
    boolean running;
    /**
     * Set to true only by main menu action 2; actions 0 and 1 and the restart confirmation clear
     * it. While true, the level list can be scrolled and a win does not raise currentLevel,
     * levelsWon, totalTurns or unlockedLevels. The save prompt neither saves nor lets the choice
     * change, and the next-battle prompt goes to the ranking screen.
     */
    boolean replayMode;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static Graphics offscreenGraphics = null;
    static Image[] sharedImages;
    static boolean soundEnabled = true;
    static int volume;
    static boolean vibrationEnabled = false;
    /**
     * Read from getWidth() in the constructor and shared statically. loadMap divides it by the
     * tile size to get tilesAcross, and most screens use it to centre text or fill the background.
     */
    static int screenWidth;
    static int screenHeight;
    int previousState;
    int nextState;
    int menuIndex = 0;
    int level = 1;
    /**
     * This and the fields below that the constructor does not assign are plain fields; the final
     * ones among them are assigned exactly once in the constructor.
     */
    int tileWidth;
    int tileHeight;
    int halfTile;
    int tick;
    Image backImage;
    Image mapImage;
    Image frameImage;
    static Image[] iconImages;
    int viewRows;
    int visibleCols;
    int layerColumns;
    int layerRows;
    int scrollX;
    int scrollY;
    byte[][][] mapBytes;
    byte[][][] unitBytes;
    int tilesAcross;
    int tilesDown;
    boolean mapLoaded;
    static int turnCount;
    private static int vibrateCount;
    static int attackingSide;
    /**
     * Destination cell of the acting AI unit. runUnitTurn starts it at the unit's own cell and
     * setPending overwrites it; steps 13 and 14 of the map scene then walk the unit there one cell
     * per frame.
     */
    int moveToX;
    int moveToY;
    /**
     * Index into unitRecords of the unit the player is working with. The command menu, move map,
     * attack overlay and info panel all read it, and handleConfirmKey sets it to -1 when boarding
     * is cancelled.
     */
    static int selectedUnit;
    int targetX;
    int targetY;
    int moveRange;
    int attackRange;
    /**
     * Number of 10-byte records in unitRecords, recomputed by loadLevel. Every loop over units is
     * bounded by it.
     */
    int unitCount;
    /**
     * Backing store for pushState and popState. The constructor sizes it 16 to match the limit
     * pushState checks, and stackTop counts the entries in use.
     */
    int[] stackValues;
    int enemyCount;
    /**
     * The unit being placed out of a building (handleUnitListKey, handleSortieKey) or dropped from
     * a carrier (runSelectedAction entry 14, handleUnloadKey).
     */
    int placedUnit;
    int movePoints;
    int damage;
    int defence;
    int experience;
    /**
     * Progress of the current campaign. It is saved at byte 4, reset to 0 by the story screen and
     * set to currentLevel after a win outside replay. The level list caps it at 7, and the
     * next-battle prompt treats 8 or more as the end of the campaign.
     */
    int levelsWon;
    int unitsRouted;
    int bonus;
    /**
     * Frame counter of the level intro animation. Step 50 zeroes it and step 51 of
     * drawCurrentScreen adds one per drawn frame; the markers move until 24 and step 52 follows at
     * 36.
     */
    int animFrame;
    int animX;
    int animY;
    int animDelay;
    static int highScore;
    int messageTimer;
    /**
     * Countdown for a banner started by showMessage. Step 100 decrements it each frame and a
     * select press sets it to 0; at 0 the state pushed before the banner is popped.
     */
    int messageFrames;
    int dialogLine;
    int dialogPage;
    final int panelHeight;
    final int panelWidth;
    private BattleUnit currentUnit;
    int unitX;
    int unitY;
    int unitHealth;
    int unitAttack;
    int unitDefence;
    int unitSpeed;
    boolean unitSelected;
    BattleMap battleMap;
    int mapX;
    int mapY;
    int mapRows;
    static int stageIndex;
    /**
     * Count of valid leading entries in candidates. collectCandidates and collectReachableUnits
     * set it, and selectMoveTarget resets it to 0.
     */
    int candidateCount;
    /**
     * Unit indices the AI may attack. The 40-entry array made in the constructor is replaced by
     * one of unitCount entries each time collectCandidates or collectReachableUnits runs, and
     * runUnitTurn drops it when the turn is planned.
     */
    int[] candidates;
    static int itemCount;
    int returnState;
    boolean menuVisible;
    boolean helpVisible;
    String[] menuLabels;
    int textX;
    int textY;
    int textWidth;
    int textHeight;
    int textLines;
    int textScroll;
    int textOffset;
    String message;
    int messageX;
    int messageY;
    int messageWidth;
    int messageHeight;
    int readPosition;
    byte[] fileData;
    int fileOffset;
    int[] keyMap;
    int keyLeft;
    int keyRight;
    static byte[] resourceData;
    int keyUp;
    int keyDown;
    int keyFire;
    int keySoftLeft;
    int keySoftRight;
    int keyStar;
    int keyPound;
    int keyClear;
    int screenLeft;
    int screenTop;
    int screenRight;
    int screenBottom;
    int screenCenterX;
    int screenCenterY;
    int statusBarHeight;
    int statusBarTop;
    int statusTextX;
    int statusTextY;
    int menuLeft;
    final int menuTop;
    int menuWidth;
    int menuItemHeight;
    int menuItemGap;
    int menuVisibleItems;
    int cursorWidth;
    int cursorHeight;
    int arrowWidth;
    int arrowHeight;
    int titleX;
    int titleY;
    int titleWidth;
    int titleHeight;
    int logoX;
    int logoY;
    final int iconSize;
    int iconGap;
    int iconColumns;
    int iconRows;
    final int barWidth;
    int barHeight;
    int barX;
    int barY;
    int healthBarWidth;
    int healthBarHeight;
    int healthBarX;
    int healthBarY;
    int popupX;
    int popupY;
    int popupWidth;
    int popupHeight;
    int popupMargin;
    int cameraX;
    int cameraY;
    int pointerX;
    int pointerY;
    int dragX;
    int dragY;
    int scrollSpeed;
    int scrollTarget;
    int scrollDelay;
    int frameDelay;
    int fadeSteps;
    int fadeDelay;
    int blinkPeriod;
    int blinkOn;
    int shakeAmount;
    boolean shaking;
    int shakeTimer;
    int maxUnits;
    int maxItems;
    int winner;
    int roundNumber;
    int phase;
    int[] unitOrder;
    int orderIndex;
    int maxTurns;
    int turnTimer;
    byte[] moveMap;
    byte[] attackMap;
    byte[] pathMap;
    int pathLength;
    int pathIndex;
    int pathX;
    int pathY;
    int moveCost;
    int forestCost;
    int hillCost;
    int waterCost;
    int roadCost;
    int wallCost;
    int bridgeCost;
    int castleCost;
    int projectileX;
    int projectileY;
    int projectileTargetX;
    int projectileTargetY;
    int projectileSpeed;
    int[] effectFrames;
    int effectIndex;
    int effectDuration;
    int explosionFrames;
    int smokeFrames;
    int sparkFrames;
    int hitFrames;
    int deathFrames;
    int spawnFrames;
    int effectX;
    int effectY;
    int effectWidth;
    int effectHeight;
    int effectType;
    int effectTimer;
    int effectCount;
    int soundTitle;
    int soundBattle;
    int soundVictory;
    int soundDefeat;
    int soundMove;
    int soundAttack;
    int soundHit;
    int soundSelect;
    int currentSound;
    int swordAttack;
    int swordDefence;
    int spearAttack;
    int spearDefence;
    int bowAttack;
    int bowDefence;
    int horseAttack;
    int horseDefence;
    int mageAttack;
    int mageDefence;
    int knightAttack;
    int knightDefence;
    int archerRange;
    int mageRange;
    int catapultRange;
    int catapultAttack;
    int catapultDefence;
    int healAmount;
    int healCost;
    int levelUpExperience;
    final int maxLevel;
    int maxHealth;
    int enemyTurnTimer;
    int aiState;
    int aiThinkTime;
    int aiMoveDelay;
    int aiAttackDelay;
    int aiRetreatHealth;
    int aiAggression;
    int aiCaution;
    int aiSearchRange;
    int aiMaxTries;
    int aiTargetUnit;
    int aiTargetX;
    int aiTargetY;
    int aiBestScore;
    int colorBlack;
    int colorWhite;
    int colorRed;
    int colorGreen;
    int colorBlue;
    int colorYellow;
    int colorGray;
    int colorDarkGray;
    int colorLightGray;
    int colorOrange;
    int colorPurple;
    int colorCyan;
    int colorBrown;
    int fadeLevel;
    int colorPanel;
    int colorPanelBorder;
    int colorPanelShadow;
    int colorHighlight;
    int colorSelection;
    byte[] saveData;
    int recordSize;
    int recordSettings;
    int recordProgress;
    int recordUnits;
    int recordMap;
    int recordStats;
    int recordScores;
    int recordVersion;
    int recordCount;
    /**
     * In MIDP a zero anchor is treated as TOP | LEFT, so drawing with it places the top-left
     * corner of the image or text at the given point.
     */
    static final int ANCHOR_NONE = 0;
    /**
     * Graphics.TOP (16) plus Graphics.LEFT (4).
     */
    static final int ANCHOR_TOP_LEFT = 20;
    int dialogX;
    int dialogY;
    int dialogWidth;
    int dialogHeight;
    int dialogPadding;
    int dialogLineHeight;
    int dialogMaxLines;
    int dialogButtonWidth;
    int dialogButtonHeight;
    int softKeyHeight;
    int softKeyMargin;
    int softKeyLeftX;
    int softKeyRightX;
    int softKeyY;
    int scrollBarWidth;
    int scrollBarX;
    static final int ALIGN_LEFT = 0;
    static final int ALIGN_CENTER = 1;
    static final int ALIGN_RIGHT = 2;
    int terrainPlain;
    int terrainForest;
    int terrainHill;
    int terrainWater;
    int terrainRoad;
    int terrainWall;
    int terrainBridge;
    int terrainCastle;
    /**
     * The 40 battle-scene actors made by initActors. Slots from 20 hold the attacker's soldiers
     * and slots from 30 the defender's, and paintFrame walks every slot each frame.
     */
    static BattleScript[] battlers;
    int unitTypeSword;
    int unitTypeSpear;
    int unitTypeBow;
    int unitTypeHorse;
    int unitTypeMage;
    static int[] lookupTable = new int[64];
    long lastFrameTime;
    static int lastKeyTime;
    static int keyState;
    static int keyPressedCode;
    int heldKey;
    int repeatTimer;
    int repeatDelay;
    int selectedOption;
    int optionCount;
    int optionScroll;
    int[] optionValues;
    /**
     * defaultFont below is static and private, so it is shared but hidden from other classes.
     */
    Font smallFont;
    int smallFontHeight;
    Font largeFont;
    private static Font defaultFont;
    int largeFontHeight;
    /**
     * The codes storeKeyPress gives the left soft key, the right soft key and select. 65536 is
     * 1 << 16, so they sit above any value that fits in 16 bits and cannot collide with a raw key
     * code.
     */
    static final int KEY_SOFT_LEFT = 65536;
    static final int KEY_SOFT_RIGHT = 65537;
    static final int KEY_SELECT = 65553;
    int textTitle;
    int textNewGame;
    int textContinue;
    int textOptions;
    int textHelp;
    int textAbout;
    int textExit;
    int textSound;
    int textVibration;
    int textOn;
    int textOff;
    int textBack;
    int textYes;
    int textNo;
    int textVictory;
    int textDefeat;
    int textTurn;
    int textPlayer;
    int textEnemy;
    int textLoading;
    int textPaused;
    int textResume;
    int flagMoved;
    int flagAttacked;
    int flagSelected;
    int flagDead;
    int flagHidden;
    int flagFlying;
    int flagPoisoned;
    int flagAnimating;
    int flagHealed;
    int flagStunned;
    int flagLeader;
    int flagRanged;
    int flagMounted;
    int flagMagic;
    int flagArmored;
    int flagFast;
    int flagSlow;
    int flagBoss;
    int skyRed;
    int skyGreen;
    int skyBlue;
    int grassRed;
    int grassGreen;
    int grassBlue;
    int waterRed;
    int waterGreen;
    int waterBlue;
    int sandRed;
    int sandGreen;
    int sandBlue;
    int stoneRed;
    int stoneGreen;
    int stoneBlue;
    int woodRed;
    int woodGreen;
    int woodBlue;
    int fireRed;
    int fireGreen;
    int fireBlue;
    int shadowRed;
    int shadowGreen;
    int shadowBlue;
    int spriteUnitBase;
    int spriteUnitWalk;
    int spriteUnitAttack;
    int spriteUnitHurt;
    int spriteUnitDie;
    int spriteUnitIdle;
    int spriteUnitWin;
    int spriteCursor;
    int spriteCursorBlink;
    int spriteArrow;
    int spriteArrowUp;
    int spriteArrowDown;
    int spriteArrowLeft;
    int spriteArrowRight;
    int spriteFlag;
    int spriteHeart;
    int spriteShield;
    int spriteSword;
    int spriteStar;
    int spriteBorderTop;
    int spriteBorderBottom;
    int spriteBorderLeft;
    int spriteBorderRight;
    int spriteCornerTop;
    int spriteCornerBottom;
    int spriteDigitWidth;
    int spriteDigitHeight;
    int spriteDigitGap;
    int spriteNumberX;
    int hudLeft;
    int hudTop;
    int hudRight;
    int hudBottom;
    int hudTextX;
    int hudTextY;
    int hudIconX;
    int hudHealthX;
    int hudHealthY;
    int hudHealthWidth;
    int hudNameX;
    int hudNameY;
    int hudNameWidth;
    int hudPortraitX;
    int hudPortraitY;
    int statsLeft;
    int statsTop;
    int statsWidth;
    int statsHeight;
    int statsRowHeight;
    int statsLabelX;
    int statsValueX;
    int statsIconX;
    int statsIconY;
    int mapPanelX;
    int mapPanelY;
    int mapPanelWidth;
    int mapPanelHeight;
    int miniMapX;
    int miniMapY;
    int miniMapWidth;
    int miniMapHeight;
    int miniMapScale;
    int miniMapDot;
    int viewMargin;
    int viewLeft;
    int viewTop;
    int scrollMarginLeft;
    int scrollMarginTop;
    int scrollMarginRight;
    int scrollMarginBottom;
    int titleMenuX;
    int titleMenuY;
    int titleMenuGap;
    int titleMenuWidth;
    int creditsX;
    int creditsY;
    int creditsSpeed;
    int helpTextX;
    int helpTextY;
    int helpTextWidth;
    int helpTextHeight;
    int helpScrollStep;
    int helpLineHeight;
    int resultX;
    int resultY;
    int resultWidth;
    int resultHeight;
    int resultLineGap;
    int loadingX;
    int loadingY;
    int loadingWidth;
    int loadingHeight;
    int loadingSteps;
    int splashDuration;
    int splashX;
    int splashY;
    int gridColumns;
    int gridRows;
    int gridCellWidth;
    int gridCellHeight;
    int gridLeft;
    int gridTop;
    int battleSceneHeight;
    int battleGroundY;
    int battleLeftX;
    int battleRightX;
    int battleSpacing;
    int battleStepX;
    int battleStepY;
    int battleFrames;
    int battleDelay;
    int damageTextX;
    int damageTextY;
    int damageRiseSpeed;
    int damageDuration;
    int levelUpX;
    int levelUpY;
    int levelUpDuration;
    int maxMessageLength;
    int maxMenuItems;
    int maxSaveSlots;
    int statsScroll;
    int infoUnit;
    int infoTimer;
    int hoverX;
    int hoverY;
    int selectionX;
    int selectionY;
    int lastCursorX;
    int lastCursorY;
    int moveTimer;
    int endTurnDelay;
    int winDelay;
    int loseDelay;
    int restartDelay;
    private int baseDifficulty;
    /**
     * Maps a map tile byte to a value that drawMapView shifts right by 4 bits to get a tileImages
     * index; only results below the length of tileImages are drawn.
     */
    static final short[] TILE_IMAGE_CODES = {544, 624, 736, 752, 560, 576, 672, 768, 1392, 912, 944, 960, 304, 928, 464, 384, 256,
            496, 480, 368, 448, 240, 176, 352, 192, 688, 512, 288, 1200, 1328, 1344, 1248, 1264, 48, 272, 400, 816, 64,
            80, 320, 800, 784, 208, 416, 160, 32, 1152, 1168, 1312, 1296, 1232, 1280, 1184, 1216, 592, 704, 608, 720,
            656, 640, 976, 1008, 1072, 1056, 1040, 1120, 992, 1024, 1088, 1136, 528, 432, 1104, 128, 16, 896, 848, 336,
            112, 224, 880, 832, 96, 864, 144, 0, 1360, 1376};
    int charWidth;
    int charHeight;
    int charSpacing;
    int lineSpacing;
    int textColumns;
    int textRows;
    int textMargin;
    byte[] charWidths;
    byte[] charMap;
    /**
     * The defender's attack at each of the four prepareCombat stages: base, terrain, surround and
     * support. Index 3 feeds rollHit, and stepShownStats moves the shown figure towards each stage
     * in turn.
     */
    final int[] rightAttackArr;
    /**
     * Indexed by a unit's type byte; drawUnitInfo shows the entry for the selected unit.
     */
    final String[] unitNames;
    final String[] terrainNames;
    int stateSplash;
    int stateTitle;
    int stateMenu;
    int stateOptions;
    int stateHelp;
    int stateAbout;
    int stateLoading;
    int stateMap;
    int stateBattle;
    int stateResult;
    int stateGameOver;
    int stateVictory;
    int statePaused;
    int stateExit;
    int stateConfirm;
    int stateSave;
    int stateLoad;
    int stateStageSelect;
    int stateUnitInfo;
    int stateTerrainInfo;
    int stateEnemyTurn;
    int statePlayerTurn;
    int stateMove;
    int stateAttack;
    int stateAnimation;
    int stateDialog;
    int stateIntro;
    int stateCredits;
    int stateHighScores;
    int stateSound;
    int stateVibration;
    int stateEndTurn;
    int stateLevelUp;
    int stateShop;
    int stateInventory;
    int stateEquip;
    int stateStatus;
    int stateWait;
    int stateQuit;
    boolean gameOver;
    boolean victory;
    static int currentStage;
    int stageScore;
    int playerGold;
    int playerUnits;
    int enemyUnits;
    int playerLosses;
    int enemyLosses;
    byte[] stageData;
    int stageLength;
    static int unlockedStage;
    static int totalScore;
    static int gamesPlayed;
    static int gamesWon;
    static int bestTurns;
    int shopIndex;
    int shopScroll;
    int itemIndex;
    int itemPrice;
    int itemStock;
    int equipSlot;
    int equipUnit;
    int statusPage;
    int statusUnit;
    int waitTimer;
    int introPage;
    int creditsOffset;
    boolean confirmResult;
    boolean saveExists;
    boolean loadRequested;
    int soundIndex;
    int soundTimer;
    int vibrateTimer;
    int animCounter;
    int animStep;
    int animLength;
    int animType;
    int[] animFramesX;
    int[] animFramesY;
    int[] animDurations;
    int attackerIndex;
    int defenderIndex;
    int attackerDamage;
    int defenderDamage;
    int attackerHealth;
    int defenderHealth;
    int hitChance;
    int criticalChance;
    int counterDamage;
    int battleRound;
    int battleTimer;
    int battleResult;
    int[] battleLog;
    int[] damageLog;
    int[] healLog;
    int logIndex;
    int logCount;
    int logScroll;
    int logTimer;
    int logLength;

    // Game canvas; sets up its state, loads images and map data and starts its own thread on construction.
    Thread gameThread;
    /**
     * Screen shown by drawScreen: 0 intro, 2 main menu, 3 help, 4 ranking, 5 story, 6 level list,
     * 7 battle map, 8 combat scene, 9 save prompt, 10 the prompt after a defeat, 11 next-battle
     * prompt, 12 ending, 16776961 the about page. pushState keeps only its low 8 bits, so only
     * values up to 255 come back unchanged from a push and pop.
     */
    static int screenState;
    int defaultFlags;
    int currentFlags;
    int cursorRow;
    int modeOne;
    int modeTwo;
    int modeThree;
    final int modeNone;
    final int modeFlag;
    private BattleHelper helper;
    int focusIndex;
    int focusLine;
    int playingTrack;
    int menuDepth;
    boolean forceRefresh;
    /**
     * Codes for the current menu. initMenu stores 0 to 6 for the main menu and buildMenuActions
     * stores up to six codes from 10 to 16 for the unit menu. actionCount says how many are valid,
     * and commandCursor or optionIndex indexes it.
     */
    int[] actionList;
    boolean textDirty;
    /**
     * Drawn by drawAbout, one per 18-pixel row.
     */
    final String[] aboutLines;
    int pageCount;
    int sectionCount;
    int sectionIndex;
    int pageIndex;
    int selectionMark;
    /**
     * Pixel nudges indexed by (animTick % 8) / 2 in the level list, so the two side arrows bob
     * through 1, 2, 1 and 0 pixels.
     */
    final int[] bobOffsets;
    int rowGap;
    final int minLevel;
    final int maxBright;
    final int rankNone;
    final int rankOne;
    final int rankTwo;
    final int boxWidth;
    final int rankFour;
    final int boardLeft;
    final int rankSix;
    final int rankSeven;
    final int rankEight;
    final int rankNine;
    final int kindNone;
    final int kindOne;
    final int kindTwo;
    final int kindThree;
    final int kindFour;
    final int kindFive;
    final int kindTen;
    final int kindEleven;
    final int boardTop;
    final int kindThirteen;
    final int kindFourteen;
    final int kindFifteen;
    final int kindSixteen;
    final int kindTwenty;
    final int kindTwentyOne;
    final int kindTwentyTwo;
    final int kindTwentyThree;
    final int jumpTarget;
    final int kindTwentyFive;
    final int kindTwentySix;
    final int kindThirty;
    final int kindThirtyOne;
    final int kindThirtyTwo;
    final int kindThirtyThree;
    final int kindThirtyFour;
    final int kindForty;
    final int kindFortyOne;
    final int kindFortyTwo;
    final int kindFortyThree;
    final int kindFortyFour;
    final int kindFortyFive;
    final int kindFortySix;
    final int kindFortySeven;
    final int kindFifty;
    final int kindFiftyOne;
    final int kindFiftyTwo;
    final int kindFiftyThree;
    final int kindHundred;
    int stepCounter;
    final int cellSpacing;
    final int stepOne;
    final int stepNone;
    final int stepUnit;
    final int stepDouble;
    final int zeroState;
    final int oneState;
    final int fourState;
    /**
     * Copy of the selected unit's 10-byte record, taken in handleMoveKey just before a plain move.
     * handleActionKey reads bytes 1 and 2 back to return the unit and cursor to where they were
     * when the post-move menu is cancelled.
     */
    byte[] savedUnitData;
    final int flagNone;
    final int flagTwo;
    final int flagThree;
    final int flagFour;
    final int flagFive;
    final int unitZero;
    final int unitOne;
    final int unitTwo;
    final int dirNone;
    final int dirOne;
    final int hitCount;
    final int dirThree;
    final int dirFour;
    final int dirFive;
    final int dirSix;
    final int tileNone;
    final int tileOne;
    final int tileTwo;
    final int tileThree;
    final int tileFour;
    final int cellPixels;
    final int phaseOne;
    final int phaseTwo;
    final int phaseThree;
    final int phaseSix;
    final int stateNone;
    final int stateOne;
    final int stateThree;
    final int stateEight;
    final int levelNone;
    final int levelOne;
    final int levelTwo;
    final int levelThree;
    final int maxRounds;
    final int levelFive;
    final int levelSix;
    final int levelSeven;
    final int cellHeight;
    final int levelTen;
    final int levelEleven;
    final int levelTwelve;
    final int levelThirteen;
    final int levelFourteen;
    final int levelFifteen;
    final int levelSixteen;
    final int valueZero;
    final int valueOne;
    final int valueTwo;
    final int valueThree;
    final int valueFour;
    final int valueFive;
    final int valueSix;
    final int valueSeven;
    final int colorMask;
    final int spriteNone;
    final int spriteOne;
    final int frameNone;
    final int frameOne;
    final int mapCellCount;
    final int frameThree;
    final int frameFour;
    final int frameFive;
    final int frameSix;
    final int frameSeven;
    final int frameEight;
    final int frameNine;
    final int frameLimit;
    final int cursorLimit;
    final int cursorNone;
    final int cursorOne;
    final int cursorTwo;
    final int hintNone;
    final int hintOne;
    final int hintTwo;
    final int hintThree;
    final int hintFour;
    final int hintSix;
    final int hintTwenty;
    final int hintThirty;
    final int hintHundred;
    final int menuNone;
    final int menuOne;
    final int menuTwo;
    final int pageNone;
    final int pageOne;
    final int pageTwo;
    final int pageThree;
    final int itemNone;
    final int itemOne;
    final int itemTwo;
    final int itemThree;
    final int itemSix;
    final int itemSeven;
    final int itemEight;
    final int itemTwelve;
    final int itemTwenty;
    final int groupNone;
    final int groupOne;
    final int groupTwo;
    final int groupThree;
    final int groupFour;
    final int groupTwoAlt;
    final int groupForty;
    final int indexNone;
    final int indexOne;
    final int indexTwo;
    final int indexThree;
    /**
     * Static sprite flags. clearCache zeroes all 64, and the constructor copies a few entries into
     * fields once.
     */
    static int[] spriteFlags = new int[64];
    /**
     * Three best round counts for each of eight levels, at indices level*3 to level*3+2, kept
     * ascending by insertScore. A new save fills them with 99, and saveState writes them to bytes
     * 13 to 36.
     */
    int[] bestTurnCounts;
    /**
     * Font.getFont(0, 0, 0) asks for the system face, plain style and medium size.
     */
    final Font bodyFont;
    final int fontHeight;
    final Font labelFont;
    final int pendingNone;
    final int pendingFirst;
    final int pendingSecond;
    final int pendingThird;
    final int pendingFourth;
    final int pendingFifth;
    final int pendingSixth;
    final int pendingSeventh;
    final int bannerX;
    final int optTwo;
    final int optThree;
    final int optFour;
    final int optColor;
    final int optFive;
    final int optSix;
    final int optSeven;
    final int optEight;
    final int optNine;
    final int bannerY;
    final int optEleven;
    final int optTwelve;
    final int optThirteen;
    final int optFourteen;
    final int optFifteen;
    final int optZero;
    final int optOne;
    final int optTwoB;
    final int optThreeB;
    final int optZeroB;
    final int optOneB;
    final int optTwoC;
    final int optThreeC;
    final int optZeroC;
    final int optOneC;
    final int optTwoD;
    final int optThreeD;
    final int optFourB;
    final int optFiveB;
    final int optSevenB;
    final int optNineB;
    final int gridGap;
    final int optFourteenB;
    final int panelGap;
    final int optSixteen;
    final int optSeventeen;
    final int optEighteen;
    final int optNineteen;
    final int optTwenty;
    final int optTwentyOne;
    final int optTwentyTwo;
    final int optTwentyThree;
    final int optTwentyFour;
    final int optTwentyFive;
    final int optTwentySix;
    final int buttonY;
    final int optTwentyEight;
    final int optTwentyNine;
    final int optThirty;
    final int optThirtyOne;
    final int optThirtyTwo;
    final int optThirtyThree;
    final int optThirtyFour;
    final int optThirtyFive;
    final int optThirtySix;
    final int optForty;
    final int optZeroD;
    final int optOneD;
    final int optTwoE;
    final int optThreeE;
    final int optFourC;
    final int optFiveC;
    final int optSixB;

    int optSevenC;
    int optNinetyFive;
    int optEightB;
    int optNineC;
    int optTwelveB;
    int optThirteenB;
    int optSixteenC;
    int optSeventeenB;
    int optEighteenB;
    int optNineteenB;
    int optTwentyC;
    int optTwentyOneB;
    int optTwentyTwoB;
    int optTwentyThreeB;
    int optTwentyFourB;
    int optTwentyFiveB;
    int optTwentySixB;
    int optTwentySevenB;
    int optTwentyEightB;
    int optTwentyNineB;
    int optThirtyB;
    int optThirtyOneB;
    int optThirtyTwoB;
    int optThirtyThreeB;
    int optThirtyFourB;
    int optThirtyFiveB;
    int optThirtySixB;
    int optThirtySeven;
    int optThirtyEightB;
    int optThirtyNineB;
    int optFortyB;
    int optFortyOneB;
    int optFortyTwoB;
    int optFortyThreeB;
    int optFortyFour;
    int optFortyFive;
    int optFortySix;
    int optFortySeven;
    int optFortyEight;
    int optFortyNine;
    int optFifty;
    int optFiftyOne;
    int optFiftyTwo;
    int optFiftyThree;
    int optFiftyFour;
    int optFiftyFive;
    int optFiftySix;
    int optFiftySeven;
    int optFiftyEight;
    int optFiftyNine;
    int optSixtyB;
    int optSixtyOne;
    int optSixtyTwo;
    int optSixtyThree;
    int optSixtyFour;
    int optSixtyFive;
    int optSixtySix;
    int optSixtySeven;
    int optSixtyEight;
    int optSixtyNineB;
    int optSeventy;
    int optSeventyOne;
    int optSeventyTwo;
    int optSeventyThree;
    int optSeventyFour;
    int optSeventyFive;
    int optSeventySix;
    int optSeventySeven;
    int optEighty;
    int optEightyOne;
    int optNinetySix;
    int optEightyThree;
    int optEightyFour;
    int optEightyFive;
    int optEightySix;
    int optEightySeven;
    int optEightyEight;
    int optEightyNine;
    int optNinety;
    int optNinetyOne;
    int optNinetyTwo;
    int optNinetyThree;
    int optNinetyFour;
    int optNinetyEight;
    int optNinetyNine;
    int optHundred;
    int optFourteenC;
    int optFifteenB;
    int optOneE;
    int optHundredOne;
    int optHundredTwo;
    int optHundredThree;
    int optHundredFour;
    int optHundredFive;
    int optHundredSix;
    int optHundredSeven;
    int optHundredEight;
    int optZeroH;
    int optOneH;
    int optOneF;
    int optTwoH;
    int optTwoF;
    int optThreeF;
    int optFourD;
    int optFiveD;
    int optThreeG;
    int optSixteenB;
    int spriteDefault;
    int spriteIdle;
    int spriteAlt;
    int spriteExtra7;
    int spriteExtra19;
    int spriteExtra20;
    int spriteExtra21;
    int spriteExtra38;
    int spriteExtra39;
    int optZeroE;
    int optWhite;
    int optByte;
    int optRed;
    int optTwentyB;
    int optZeroG;
    int optOneG;
    int optTwoG;
    int optThreeH;
    int optFourE;
    int optFiveE;
    int optSixC;
    int typeZero;
    int typeOne;
    int typeTwo;
    int typeThree;
    int typeFour;
    int typeFive;
    int typeSix;
    int typeSeven;
    int typeEight;
    int typeNine;
    int typeTen;
    int typeEleven;
    int typeTwelve;
    int typeThirteen;
    int typeFourteen;
    int typeFifteen;
    int typeSixteen;
    int typeSeventeen;
    int typeEighteen;
    int typeNineteen;
    int typeTwenty;
    int typeTwentyOne;
    int slotZero;
    int slotOne;
    int slotTwo;
    int slotThree;
    int slotFour;
    int slotFive;
    int slotSix;
    int slotSeven;
    int slotEight;
    int slotNine;
    int slotTen;
    int slotEleven;
    int slotTwelve;
    int slotThirteen;
    int slotFourteen;
    int optFourF;
    int optSixty;
    int halfTilesAcross;
    int halfTilesDown;
    int mapLayers;
    byte[] statusBytes;
    /**
     * Assigns the final fields, the terrain and unit tables and the fonts, then loads the map and
     * creates the save record and music player. The frame thread is started last, so run() finds
     * all of these in place.
     */
    public BattleCanvas(BattleMIDlet midlet) {
        iconSize = 16;
        panelWidth = 32;
        panelHeight = 36;
        replayMode = false;
        // Sixteen slots, the depth pushState allows before it ignores further pushes.
        stackValues = new int[16];
        defaultFlags = 2049;
        currentFlags = defaultFlags;
        cursorRow = 0;
        modeOne = 1;
        modeTwo = 2;
        modeThree = 3;
        modeNone = 0;
        modeFlag = 1;
        focusIndex = 0;
        focusLine = 0;
        playingTrack = 0;
        menuDepth = 0;
        actionList = new int[8];
        textDirty = true;
        aboutLines = new String[]{"\u5f00\u53d1\u5546:",
                "\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4",
                "\u66f4\u591a\u7cbe\u5f69\u8bf7\u8bbf\u95ee:", "www.games.example",
                "\u5982\u679c\u6709\u4ec0\u4e48\u5efa\u8bae\u7684\u8bdd\uff0c\u8bf7\u81f4\u7535:", "000-00000000",
                "Email:", "service@games.example", "\u975e\u5e38\u611f\u8c22\u60a8\u7684\u4f7f\u7528\u3002"};
        pageCount = 0;
        sectionCount = 0;
        sectionIndex = 0;
        pageIndex = 0;
        selectionMark = 0;
        // Replaces the static cellFlags array each time a canvas is built; handleMissionInfoKey
        // later sets it to null.
        cellFlags = new byte[1152];
        bobOffsets = new int[]{1, 2, 1, 0};
        menuTop = 110;
        rowGap = 10;
        minLevel = 1;
        maxLevel = 2;
        maxBright = 128;
        rankNone = 0;
        rankOne = 1;
        rankTwo = 2;
        boxWidth = 3;
        rankFour = 4;
        boardLeft = 5;
        rankSix = 6;
        rankSeven = 7;
        rankEight = 8;
        rankNine = 9;
        kindNone = 0;
        kindOne = 1;
        kindTwo = 2;
        kindThree = 3;
        kindFour = 4;
        kindFive = 5;
        kindTen = 10;
        kindEleven = 11;
        boardTop = 12;
        kindThirteen = 13;
        kindFourteen = 14;
        kindFifteen = 15;
        kindSixteen = 16;
        kindTwenty = 20;
        kindTwentyOne = 21;
        kindTwentyTwo = 22;
        kindTwentyThree = 23;
        jumpTarget = 24;
        kindTwentyFive = 25;
        kindTwentySix = 26;
        kindThirty = 30;
        kindThirtyOne = 31;
        kindThirtyTwo = 32;
        kindThirtyThree = 33;
        kindThirtyFour = 34;
        kindForty = 40;
        kindFortyOne = 41;
        kindFortyTwo = 42;
        kindFortyThree = 43;
        kindFortyFour = 44;
        kindFortyFive = 45;
        kindFortySix = 46;
        kindFortySeven = 47;
        kindFifty = 50;
        kindFiftyOne = 51;
        kindFiftyTwo = 52;
        kindFiftyThree = 53;
        kindHundred = 100;
        cellSpacing = 0;
        stepOne = 1;
        stepNone = 0;
        stepUnit = 1;
        stepDouble = 2;
        zeroState = 0;
        oneState = 1;
        fourState = 4;
        savedUnitData = new byte[10];
        flagNone = 0;
        flagTwo = 2;
        flagThree = 3;
        flagFour = 4;
        flagFive = 5;
        unitZero = 0;
        unitOne = 1;
        unitTwo = 2;
        candidates = new int[40];
        dirNone = 0;
        dirOne = 1;
        hitCount = 2;
        dirThree = 3;
        dirFour = 4;
        dirFive = 5;
        dirSix = 6;
        tileNone = 0;
        tileOne = 1;
        tileTwo = 2;
        tileThree = 3;
        tileFour = 4;
        cellPixels = 0;
        phaseOne = 1;
        phaseTwo = 2;
        phaseThree = 3;
        phaseSix = 6;
        stateNone = 0;
        stateOne = 1;
        stateThree = 3;
        stateEight = 8;
        levelNone = 0;
        levelOne = 1;
        levelTwo = 2;
        levelThree = 3;
        maxRounds = 4;
        levelFive = 5;
        levelSix = 6;
        levelSeven = 7;
        cellHeight = 8;
        levelTen = 10;
        levelEleven = 11;
        levelTwelve = 12;
        levelThirteen = 13;
        levelFourteen = 14;
        levelFifteen = 15;
        levelSixteen = 16;
        valueZero = 0;
        valueOne = 1;
        valueTwo = 2;
        valueThree = 3;
        valueFour = 4;
        valueFive = 5;
        valueSix = 6;
        valueSeven = 7;
        // 15728639 is 0xEFFFFF, the same off-white that the menu and panel labels are drawn in.
        colorMask = 15728639;
        spriteNone = 0;
        spriteOne = 1;
        frameNone = 0;
        frameOne = 1;
        mapCellCount = 2;
        frameThree = 3;
        frameFour = 4;
        frameFive = 5;
        frameSix = 6;
        frameSeven = 7;
        frameEight = 8;
        frameNine = 9;
        frameLimit = 8;
        cursorLimit = 3;
        cursorNone = 0;
        cursorOne = 1;
        cursorTwo = 2;
        hintNone = 0;
        hintOne = 1;
        hintTwo = 2;
        hintThree = 3;
        hintFour = 4;
        hitChance = 5;
        hintSix = 6;
        hintTwenty = 20;
        hintThirty = 30;
        hintHundred = 100;
        menuNone = 0;
        menuOne = 1;
        menuTwo = 2;
        pageNone = 0;
        pageOne = 1;
        pageTwo = 2;
        pageThree = 3;
        itemNone = 0;
        itemOne = 1;
        itemTwo = 2;
        itemThree = 3;
        itemSix = 6;
        itemSeven = 7;
        itemEight = 8;
        itemTwelve = 12;
        itemTwenty = 20;
        groupNone = 0;
        groupOne = 1;
        groupTwo = 2;
        groupThree = 3;
        groupFour = 4;
        attackRange = 1;
        groupTwoAlt = 2;
        groupForty = 40;
        indexNone = 0;
        indexOne = 1;
        indexTwo = 2;
        indexThree = 3;
        bestTurnCounts = new int[24];
        bodyFont = Font.getFont(0, 0, 0);
        fontHeight = bodyFont.getHeight();
        // The width of one wide character stands for every character. drawMultilineText and
        // drawGameMenu centre a line by multiplying it by the string length, and halfFontWidth is
        // half of it.
        charWidth = bodyFont.charWidth('\u4e00');
        halfFontWidth = charWidth / 2;
        labelFont = Font.getFont(0, 0, 0);
        frameDelay = 60;
        pendingNone = 0;
        pendingFirst = 0;
        pendingSecond = 1;
        pendingThird = 2;
        pendingFourth = 3;
        pendingFifth = 4;
        pendingSixth = 5;
        pendingSeventh = 6;
        bannerX = 1;
        optTwo = 2;
        optThree = 3;
        optFour = 4;
        optColor = 16776961;
        optFive = 5;
        optSix = 6;
        optSeven = 7;
        optEight = 8;
        optNine = 9;
        bannerY = 10;
        optEleven = 11;
        optTwelve = 12;
        optThirteen = 13;
        optFourteen = 14;
        optFifteen = 15;
        optZero = 0;
        optOne = 1;
        optTwoB = 2;
        optThreeB = 3;
        optZeroB = 0;
        optOneB = 1;
        optTwoC = 2;
        optThreeC = 3;
        optZeroC = 0;
        optOneC = 1;
        optTwoD = 2;
        optThreeD = 3;
        optFourB = 4;
        optFiveB = 5;
        optSevenB = 7;
        optNineB = 9;
        gridGap = 13;
        optFourteenB = 14;
        panelGap = 15;
        optSixteen = 16;
        optSeventeen = 17;
        optEighteen = 18;
        optNineteen = 19;
        optTwenty = 20;
        optTwentyOne = 21;
        optTwentyTwo = 22;
        optTwentyThree = 23;
        optTwentyFour = 24;
        optTwentyFive = 25;
        optTwentySix = 26;
        buttonY = 27;
        optTwentyEight = 28;
        optTwentyNine = 29;
        optThirty = 30;
        optThirtyOne = 31;
        optThirtyTwo = 32;
        optThirtyThree = 33;
        optThirtyFour = 34;
        optThirtyFive = 35;
        optThirtySix = 36;
        optForty = 40;
        optZeroD = 0;
        optOneD = 1;
        optTwoE = 2;
        optThreeE = 3;
        optFourC = 4;
        optFiveC = 5;
        optSixB = 6;
        optSevenC = 7;
        optNinetyFive = 95;
        optEightB = 8;
        optNineC = 9;
        optTwelveB = 12;
        optThirteenB = 13;
        optSixteenC = 16;
        optSeventeenB = 17;
        optEighteenB = 18;
        optNineteenB = 19;
        optTwentyC = 20;
        optTwentyOneB = 21;
        optTwentyTwoB = 22;
        optTwentyThreeB = 23;
        optTwentyFourB = 24;
        optTwentyFiveB = 25;
        optTwentySixB = 26;
        optTwentySevenB = 27;
        optTwentyEightB = 28;
        optTwentyNineB = 29;
        optThirtyB = 30;
        optThirtyOneB = 31;
        optThirtyTwoB = 32;
        optThirtyThreeB = 33;
        optThirtyFourB = 34;
        optThirtyFiveB = 35;
        optThirtySixB = 36;
        optThirtySeven = 37;
        optThirtyEightB = 38;
        optThirtyNineB = 39;
        optFortyB = 40;
        optFortyOneB = 41;
        optFortyTwoB = 42;
        optFortyThreeB = 43;
        optFortyFour = 44;
        optFortyFive = 45;
        optFortySix = 46;
        optFortySeven = 47;
        optFortyEight = 48;
        optFortyNine = 49;
        optFifty = 50;
        optFiftyOne = 51;
        optFiftyTwo = 52;
        optFiftyThree = 53;
        optFiftyFour = 54;
        optFiftyFive = 55;
        optFiftySix = 56;
        optFiftySeven = 57;
        optFiftyEight = 58;
        optFiftyNine = 59;
        optSixtyB = 60;
        optSixtyOne = 61;
        optSixtyTwo = 62;
        optSixtyThree = 63;
        optSixtyFour = 64;
        optSixtyFive = 65;
        optSixtySix = 66;
        optSixtySeven = 67;
        optSixtyEight = 68;
        optSixtyNineB = 69;
        optSeventy = 70;
        optSeventyOne = 71;
        optSeventyTwo = 72;
        optSeventyThree = 73;
        optSeventyFour = 74;
        optSeventyFive = 75;
        optSeventySix = 76;
        optSeventySeven = 77;
        menuHeight = 78;
        charColumn = 79;
        optEighty = 80;
        optEightyOne = 81;
        optNinetySix = 96;
        newMarker = 97;
        unitRange = 82;
        optEightyThree = 83;
        optEightyFour = 84;
        optEightyFive = 85;
        optEightySix = 86;
        optEightySeven = 87;
        optEightyEight = 88;
        optEightyNine = 89;
        optNinety = 90;
        optNinetyOne = 91;
        optNinetyTwo = 92;
        optNinetyThree = 93;
        optNinetyFour = 94;
        optNinetyEight = 98;
        optNinetyNine = 99;
        optHundred = 100;
        rowHeight = 10;
        barWidth = 11;
        optFourteenC = 14;
        optFifteenB = 15;
        optOneE = 1;
        optHundredOne = 101;
        optHundredTwo = 102;
        optHundredThree = 103;
        optHundredFour = 104;
        optHundredFive = 105;
        optHundredSix = 106;
        optHundredSeven = 107;
        optHundredEight = 108;
        optZeroH = 0;
        optOneH = 1;
        optOneF = 1;
        optTwoH = 2;
        optTwoF = 2;
        optThreeF = 3;
        optFourD = 4;
        optFiveD = 5;
        optThreeG = 3;
        optSixteenB = 16;
        // spriteFlags is static and zeroed by clearCache, so these copies hold whatever it
        // contains at construction. Later changes to spriteFlags do not reach them.
        spriteDefault = spriteFlags[0];
        spriteIdle = spriteFlags[0];
        spriteAlt = spriteFlags[1];
        spriteExtra7 = spriteFlags[7];
        spriteExtra19 = spriteFlags[19];
        spriteExtra20 = spriteFlags[20];
        spriteExtra21 = spriteFlags[21];
        spriteExtra38 = spriteFlags[38];
        spriteExtra39 = spriteFlags[39];
        optZeroE = 0;
        optWhite = 16777215;
        optByte = 255;
        optRed = 16711680;
        optTwentyB = 20;
        optZeroG = 0;
        optOneG = 1;
        optTwoG = 2;
        optThreeH = 3;
        optFourE = 4;
        optFiveE = 5;
        optSixC = 6;
        // Six bytes per terrain, 15 terrains. Byte 0 lets ground units enter and byte 1 lets
        // fliers enter; bytes 2 and 3 are the extra movement cost for each. Bytes 4 and 5 are
        // signed defence and evasion percentages added to 100. Terrain 4 is 1, 1, 1, 0, 30, -15:
        // ground units pay one extra point there, and a unit on it gets 130% defence and 85%
        // evasion.
        terrainStats = new byte[]{1, 1, 0, 0, 0, 20, 1, 1, 0, 0, 0, 10, 1, 1, 0, 0, 20, 10, 1, 1, 0, 0, 10, 0, 1, 1, 1, 0, 30,
                -15, 1, 1, 0, 0, -10, -30, 1, 1, 1, 0, 0, -10, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1,
                1, 0, 0, 10, 0, 1, 1, 1, 0, -10, -20, 1, 1, 1, 0, 40, -20, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 50, 0};
        // Nine bytes per unit type: 0 movement, 1 and 2 minimum and maximum range, 3 attack on
        // ground targets, 4 defence, 5 evasion, 6 attack on air targets, 7 move type (1 flies),
        // and 8 a value prepareCombat copies out. Type 0 is 4, 1, 1, 25, 30, 15, 0, 0, 1. It moves
        // 4 and strikes only adjacent cells, and it cannot hit fliers because canAttackTarget
        // reads its byte 6 against them.
        typeStats = new byte[]{4, 1, 1, 25, 30, 15, 0, 0, 1, 4, 1, 1, 15, 14, 36, 50, 0, 1, 3, 1, 1, 40, 44, 12, 0, 0, 1, 12, 1,
                1, 65, 50, 65, 75, 1, 3, 6, 1, 1, 30, 8, 34, 20, 0, 1, 3, 2, 3, 35, 20, 10, 0, 0, 1, 4, 1, 1, 20, 22,
                20, 10, 0, 1, 3, 1, 1, 80, 74, 8, 0, 0, 2, 11, 1, 1, 0, 32, 42, 80, 1, 3, 7, 1, 1, 10, 4, 24, 15, 0, 1,
                2, 1, 1, 90, 125, 5, 30, 0, 3, 5, 1, 1, 50, 16, 44, 10, 0, 3, 10, 1, 1, 60, 42, 32, 25, 1, 3, 5, 1, 1,
                45, 35, 40, 0, 0, 2, 8, 0, 0, 0, 6, 28, 0, 1, 2, 3, 2, 5, 75, 10, 11, 0, 0, 3, 3, 2, 6, 0, 11, 10, 85,
                0, 3, 10, 1, 1, 0, 12, 14, 5, 1, 3, 7, 1, 1, 100, 9, 13, 0, 1, 2, 0, 0, 0, 0, 125, 0, 0, 0, 3, 8, 1, 1,
                5, 13, 3, 0, 0, 3, 0, 3, 7, 70, 24, 0, 70, 0, 3};
        // Packed sheet layouts for the battle soldiers, one per unit type, in the form
        // drawSpriteRegion unpacks: 260 is 4 columns by 1 row, 258 is 2 by 1 and 514 is 2 by 2.
        // paintFrame picks the entry by the soldier's kind, and prepareCombat copies the two
        // fighters' entries into gridSize and rightCost.
        soldierSheetGrids = new int[]{260, 260, 260, 259, 259, 260, 260, 259, 259, 260, 260, 259, 259, 260, 258, 259, 259, 258, 258,
                257, 514, 258};
        // This has 22 entries, the same count as soldierSheetGrids and as typeZero..typeTwentyOne. A unit
        // added to one must be added to the others.
        unitNames = new String[]{"\u5251\u58eb", "\u5f13\u7bad\u624b", "\u65a7\u5934\u5175", "\u98de\u9f99", "\u5929\u4f7f",
                "\u9b54\u6cd5\u5e08", "\u6218\u58eb", "\u536b\u5175", "\u5ca9\u602a", "\u7cbe\u7075", "\u9f99\u5175",
                "\u6076\u9b54", "\u79c3\u9e70", "\u9a91\u58eb", "\u6c14\u7403", "\u6295\u77f3\u5668",
                "\u5f13\u7bad\u8f66", "\u98de\u8247", "\u81ea\u7206\u6c14\u7403", "\u7ed3\u754c\u77f3",
                "\u8fd0\u8f93\u8f66", "\u9632\u5fa1\u5854"};
        terrainNames = new String[]{"\u5e73\u5730", "\u8349\u539f", "\u68ee\u6797", "\u53f0\u5730", "\u5c71\u5cb3",
                "\u6e7f\u5730", "\u6c34\u8fb9", "\u6d77\u6cb3", "\u60ac\u5d16", "\u57ce\u5899", "\u5175\u9053",
                "\u6c99", "\u5ca9\u5730", "\u7ed3\u754c", "\u57ce\u5821"};
        typeZero = 0;
        typeOne = 1;
        typeTwo = 2;
        typeThree = 3;
        typeFour = 4;
        typeFive = 5;
        typeSix = 6;
        typeSeven = 7;
        typeEight = 8;
        typeNine = 9;
        typeTen = 10;
        typeEleven = 11;
        typeTwelve = 12;
        typeThirteen = 13;
        typeFourteen = 14;
        typeFifteen = 15;
        typeSixteen = 16;
        typeSeventeen = 17;
        typeEighteen = 18;
        typeNineteen = 19;
        typeTwenty = 20;
        typeTwentyOne = 21;
        slotZero = 0;
        slotOne = 1;
        slotTwo = 2;
        slotThree = 3;
        slotFour = 4;
        slotFive = 5;
        slotSix = 6;
        slotSeven = 7;
        slotEight = 8;
        slotNine = 9;
        slotTen = 10;
        slotEleven = 11;
        slotTwelve = 12;
        slotThirteen = 13;
        slotFourteen = 14;
        optFourF = 4;
        optSixty = 60;
        statusBytes = new byte[20];
        leftAttackArr = new int[4];
        leftDefenseArr = new int[4];
        leftEvasionArr = new int[4];
        rightAttackArr = new int[4];
        rightDefenseArr = new int[4];
        rightEvasionArr = new int[4];
        // The canvas size is read before loadMap, which divides it by the tile size.
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.midlet = midlet;
        helper = null;
        helper = new BattleHelper();
        screenState = 0;
        forceRefresh = true;
        // loadMap runs on the constructing thread, so the tile images and map tables exist before
        // the first frame.
        loadMap();
        savedRecord = new SaveData();
        musicPlayer = new MidiPlayer();
        gameThread = new Thread(this);
        // run() keeps requesting repaints on this thread until quitRequested is set.
        gameThread.start();
    }

    // Loads "/<id>.png" into the image table for every given id; failed loads are skipped.
    private boolean loadImages(int[] imageIds) {
        System.out.println("NOW LOAD IMAGE OF ---" + screenState);
        for (int index = 0; index < imageIds.length; index++) {
            try {
                // Clearing the slot first drops the old image before the new one is read. If the
                // load throws, the slot stays null, and drawSprite and its siblings try the load
                // again on their next call.
                battleImages[imageIds[index]] = null;
                battleImages[imageIds[index]] = BattleData.loadImage("/" + imageIds[index] + ".png");
            } catch (Exception ex) {}
        }
        // System.gc asks the runtime to collect the images just released.
        System.gc();
        return true;
    }

    /**
     * Loads one image for drawSprite, drawImageFrame, drawSpriteRegion and drawScrolledImage when
     * their slot is empty. It always returns true, so callers check the slot instead.
     */
    private boolean loadImage(int imageId) {
        try {
            battleImages[imageId] = null;
            battleImages[imageId] = BattleData.loadImage("/" + imageId + ".png");
        } catch (Exception ex) {}
        System.gc();
        return true;
    }

    /**
     * Clears every one of the 101 slots made by initImageTable; drawScreen calls it before loading
     * each screen's own set.
     */
    boolean unloadAllImages() {
        for (int index = 0; index < 101; index++) {
            try {
                battleImages[index] = null;
            } catch (Exception ex) {}
        }
        System.gc();
        return true;
    }

    boolean unloadImage(int imageId) {
        try {
            battleImages[imageId] = null;
        } catch (Exception ex) {}
        System.gc();
        return true;
    }

    /**
     * Creates the 101 image slots for ids 0 to 100, which is why drawSprite wraps ids at 0x65. It
     * also sets the static font drawLabel measures with. run() calls it before the first frame,
     * and nothing can draw until it has.
     */
    private void initImageTable(Font newFont) {
        battleImages = new Image[101];
        font = newFont;
    }

    // Cuts the 16x16 map tiles out of the tile sheet and reads the layered map data.
    public void loadMap() {
        // The sheet is held only long enough to cut the tiles.
        mapImage = null;
        mapImage = BattleData.loadImage("/map/map.png");
        tileImages = new Image[88];
        // The sheet is 21 tiles (336 pixels) wide; 5 rows give 105 cells, of which the first 88
        // are cut. (row * 21 + col) * 16 modulo 336 equals col * 16, so each tile is drawn at
        // (-col*16, -row*16) into a fresh 16 x 16 image. Tile 23 is row 1, column 2, drawn at
        // (-32, -16).
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 21; col++) {
                if (row * 21 + col < 88) {
                    tileImages[row * 21 + col] = Image.createImage(16, 16);
                    tileImages[row * 21 + col].getGraphics().drawImage(mapImage, -((row * 21 + col) * 16) % 336, -(row * 16), ANCHOR_NONE);
                }
            }
        }
        // The whole sheet is dropped as soon as the tiles are cut, so only the 88 small tileImages
        // stay referenced.
        mapImage = null;
        try {
            // The layout read below is one byte of tile size, two shorts for columns and rows, one
            // byte for layer count, then the layer data.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/map/map.map"));
            tileSize = stream.readByte();
            // With a 176-pixel-wide screen and tile size 16 this is 11, the column count of the
            // window that drawUnits and centerOn use.
            tilesAcross = screenWidth / tileSize;
            tilesDown = screenHeight / tileSize;
            halfTilesAcross = tilesAcross >> 1;
            halfTilesDown = tilesDown >> 1;
            // Columns are stored before rows, both as signed big-endian shorts, so each dimension
            // is at most 32767. Swapping these reads would transpose every layer.
            layerColumns = stream.readShort();
            layerRows = stream.readShort();
            mapLayers = stream.readByte();
            // Both tables are indexed [layer][column][row] and take layers * columns * rows bytes
            // each, allocated before any cell is read.
            mapTiles = new byte[mapLayers][layerColumns][layerRows];
            mapTerrain = new byte[mapLayers][layerColumns][layerRows];
            // Each layer is stored as all its tile bytes column by column, followed by all its terrain
            // bytes. For example, 2 layers of 30 x 40 make 4800 bytes after the 6-byte header.
            for (int layer = 0; layer < mapLayers; layer++) {
                for (int column = 0; column < layerColumns; column++) {
                    for (int row = 0; row < layerRows; row++) {
                        mapTiles[layer][column][row] = stream.readByte();
                    }
                }
                for (int column = 0; column < layerColumns; column++) {
                    for (int row = 0; row < layerRows; row++) {
                        mapTerrain[layer][column][row] = stream.readByte();
                    }
                }
            }
            stream.close();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	static Image[] battleImages;
	static boolean quitRequested = false;
	static int mW;
	static int mH;
	int storyTextX;
	int storyTextY;
	int animTick = 0;
	int cursorPos;
	static Image[] tileImages;
	int tileSize;
	byte[][][] mapTiles;
	int nX;
	int tX;
	boolean showStats;
	static int state2;
	int subStep;
	static byte[] mapBuffer;
	boolean reloadImages;
	int seqPos;
	int introFrames;
	static int gameMode;
	int actionCount;
	static int lastKey;
	int optionIndex;
	boolean pageDirty;
	String[] creditLinesPt;
	int pageLimit;
	int topicCount;
	int helpTopic;
	int helpPage;
	int rankLevel;
	int storyScroll;
	int pauseFrames;
	int currentLevel;
	int maxRow;
	int scrollTop;
	int promptChoice;
	int marginX;
	int marginY;
	int camX;
	int camY;
	int cellWidth;
	int unlockedLevels;
	int totalTurns;
	int unitsLost;
	int largeCharWidth;
	int footerY;
	int leftKeyX;
	int rightKeyX;
	int centerX;
	int idleTicks;
	int levelIndex;
	int centerY;
	int maxLevels;
	int selectedX;
	int selectedY;
	int turnNumber;
	int actionTimer;
	int[] pathBuffer;

	// --- 图块绘制 ---

	public void drawMapView(Graphics g) {
		// Draws the tilesAcross by tilesDown window starting at (viewCol, viewRow): a white
		// background, then the tile layer for the level, then a building sprite on each building
		// cell. handleMapKey and centerOn clamp viewCol and viewRow so the window stays inside the
		// layer.
		g.setColor(BattleData.COLOR_WHITE);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Levels 0 and 1 both use map layer 0; from level 2 on the layer is currentLevel - 1, so
		// level 3 reads layer 2. terrainAt uses the same rule, so tiles and terrain always come
		// from one layer.
		int li = currentLevel > 1 ? currentLevel - 1 : currentLevel;
		// 地形层
		for (int x = 0; x < tilesAcross; x++) {
			for (int y = 0; y < tilesDown; y++) {
				// A byte of -1 marks an empty cell, which stays white.
				if (mapTiles[li][viewCol + x][viewRow + y] != -1) {
					int bi = (TILE_IMAGE_CODES[(mapTiles[li][viewCol + x][viewRow + y])]) >> 4;
					if (bi < tileImages.length && tileImages[bi] != null)
						g.drawImage(tileImages[bi], x * tileSize, y * tileSize, ANCHOR_NONE);
				}
			}
		}
		// 单位层
		int ux = -2, uy = -2;
		for (int x = 0; x < tilesAcross; x++) {
			for (int y = 0; y < tilesDown; y++) {
				// Buildings come from buildingRecords, not from the map. Image 20 holds three
				// side-by-side frames, the owner byte picks one, and it is drawn 2 pixels up and
				// to the left of the cell.
				if (findBuildingAt(viewCol + x, viewRow + y) >= 0) {
					int n = getBuildingOwner(findBuildingAt(viewCol + x, viewRow + y));
					drawImageFrame(g, 20, x * tileSize + ux, y * tileSize + uy, n, 3, 0);
				}
			}
		}
		showStats = true;
	}

	// --- 框/对话框 ---

	// 灰色边框、白色内框，内部为蓝色渐变
	void drawFrame(Graphics g,int x,int y,int w,int h){
		// Each inner row gets shadeTop - shadeRange * i / (h - 4). As a 0xRRGGBB colour these
		// values reach only the blue byte, so the fill fades from blue 192 at the top towards 64
		// at the bottom. For h 24 there are 20 rows, and row 10 is blue 128. The clip is left at
		// the inner area, so callers set their own afterwards.
		int shadeTop=192,shadeRange=128;
		g.setColor(0x666666);g.setClip(x,y,w,h);
		g.fillRect(x,y,w,h);
		g.setColor(BattleData.COLOR_WHITE);g.setClip(x+1,y+1,w-2,h-2);
		g.fillRect(x+1,y+1,w-2,h-2);
		g.setClip(x+2,y+2,w-4,h-4);
		for(int i=0;i<h-4;i++){
			g.setColor(shadeTop-shadeRange*i/(h-4));g.fillRect(x+2,y+i+2,w-4,1);
		}
	}

	/**
	 * Runs once per frame from paint. Each case loads its screen's images on the first frame after
	 * setScreen has set forceRefresh, then draws and handles input through one method. Screen 1
	 * and unknown values draw nothing, and the about page keeps whatever images are loaded.
	 */
	public void drawScreen(Graphics g) {
		switch (screenState) {
			case 0 : // 开场画面
				// Each screen unloads all images and loads its own set once, when forceRefresh is
				// set.
				if (forceRefresh) {
					unloadAllImages();
					loadImages(BattleData.INTRO_IMAGE_IDS);
					forceRefresh = false;
				}
				drawIntro(g);
				break;
			case 2 : // 主菜单
				if (forceRefresh) {
					unloadAllImages();
					loadImages(BattleData.MENU_IMAGE_IDS);
					forceRefresh = false;
				}
				drawMainMenu(g);
				break;
			case 3 : // 帮助
				if (forceRefresh) {
					unloadAllImages();
					loadImages(BattleData.HELP_IMAGE_IDS);
					forceRefresh = false;
				}
				drawHelp(g);
				break;
			case 4 : // 排名
				if (forceRefresh) {
					unloadAllImages();
					loadImages(BattleData.RANK_IMAGE_IDS);
					forceRefresh = false;
				}
				drawRankMenu(g);
				break;
			case 5 : // 剧情标题
				if (forceRefresh) {
					unloadAllImages();
					loadImages(BattleData.STORY_IMAGE_IDS);
					forceRefresh = false;
				}
				drawStory(g);
				break;
			case 6 : // 关卡选择
				if (forceRefresh) {
					unloadAllImages();
					loadImages(BattleData.LEVEL_SELECT_IMAGE_IDS);
					forceRefresh = false;
				}
				drawLevelSelect(g);
				break;
			case 7 :
				if (forceRefresh) {
					unloadAllImages();
					loadImages(BattleData.SCENE_IMAGE_IDS);
					forceRefresh = false;
				}
				updateScene(g);
				break;
			case 8 :
				if (forceRefresh) {
					unloadAllImages();
					loadImages(BattleData.COMBAT_IMAGE_IDS);
					forceRefresh = false;
				}
				updateCombat(g);
				break;
			case 9 :
				if (forceRefresh) {
					unloadAllImages();
					loadImages(BattleData.SAVE_PROMPT_IMAGE_IDS);
					forceRefresh = false;
				}
				drawSaveMenu(g);
				break;
			case 10 :
				if (forceRefresh) {
					unloadAllImages();
					loadImages(BattleData.RESUME_IMAGE_IDS);
					forceRefresh = false;
				}
				drawResumeMenu(g);
				break;
			case 11 :
				if (forceRefresh) {
					unloadAllImages();
					loadImages(BattleData.NEXT_ROUND_IMAGE_IDS);
					forceRefresh = false;
				}
				drawNextBattleMenu(g);
				break;
			case 12 :
				if (forceRefresh) {
					unloadAllImages();
					loadImages(BattleData.ENDING_IMAGE_IDS);
					forceRefresh = false;
				}
				drawEnding(g);
				break;
			case 16776961 : // 关于
				if (forceRefresh) {
					forceRefresh = false;
				}
				drawAbout(g);
				break;
			default : break;
		}
	}

	/**
	 * keyPressed and keyReleased are synchronized on this canvas too, so a key event cannot change
	 * lastKey or repeatKey while a frame is being drawn and its key handled.
	 */
	public synchronized void paint(Graphics g) {
		drawScreen(g);
	}

	// --- 贴图工具 ---

	void drawSprite(Graphics g, int i, int x, int y) {
		// Draws a whole image with its top-left corner at (x, y), loading it on first use. Ids of
		// 101 or more wrap modulo 101, so 105 draws image 4. Negative ids and images that fail to
		// load draw nothing, and the clip is left at the image's bounds.
		if (i >= 0x65) {
			i %= 0x65;
		}
		if (i < 0) {
			return;
		}
		Image image = battleImages[i];
		if (image == null) {
			loadImage(i);
			image = battleImages[i];
			if (image == null)
				return;
		}
		g.setClip(x, y, image.getWidth(), image.getHeight());
		g.drawImage(image, x, y, ANCHOR_NONE);
	}

	/*
	 * 按帧绘制精灵：fr 为帧号，c 为帧数，w 为排列方式（0 横排，1 竖排，2 分两行横排）
	 * */

	void drawImageFrame(Graphics g, int i, int x, int y, int fr, int frames, int layout) {
        // With layout 0, a 60-pixel-wide strip and frames 3 give bw 20, and fr 2 shifts the image
        // 40 pixels left. With layout 2, the frames sit in two rows of frames/2: an 80x40 image
        // with frames 8 gives 20x20 frames, and fr 5 comes from the second row, second column.
        int bx = 0, by = 0, bw = 0, bh = 0;
        if (i >= 0x65) {i %= 0x65;}
        if (i < 0) { return;}
        Image img = battleImages[i];
        if (img == null) {
            loadImage(i);
            img = battleImages[i];
            if (img == null)return;
        }
        int w0 = img.getWidth(),  h0 = img.getHeight();
        if(layout ==0){
            bw=w0/frames;bh=h0;
            bx=x-fr*bw;by=y;
        }
        else if(layout==1){
            bw=w0;bh=h0/frames;
            bx=x;by=y-fr*bh;
        }
        else if(layout ==2){
            bw=w0*2/frames;bh=h0/2;
            if(fr>=frames>> 1){
                bx=x-(fr-(frames>> 1))*bw;by=y-bh;
            }
            else{
                bx=x-fr*bw;by=y;
            }
        }
		// Only the bw by bh cell at (x, y) is visible; the whole image is drawn shifted so that
		// the wanted frame lands in it. With layout 1 the frames are stacked: a 16 x 64 image with
		// frames 4 gives 16 x 16 frames, and fr 3 draws the image 48 pixels up. A layout other
		// than 0 to 2 leaves the clip empty, so nothing shows.
		g.setClip(x, y, bw, bh);
		g.drawImage(img, bx, by, ANCHOR_TOP_LEFT);
	}

	// grid 低 8 位为列数，其上 16 位为行数
	void drawSpriteRegion(Graphics g, int i, int x, int y, int ax, int transform, int fr, int grid) {
		// Draws frame fr of a sheet of columns by rows, counting frames left to right and then top
		// to bottom, through drawRegion with the given transform. With grid 514 (2 columns, 2
		// rows), fr 3 is the cell at column 1, row 1. A row count of 0 counts as 1, so 257 and 1
		// both mean a single frame. Unlike drawSprite, this does not wrap the id.
		Image img = battleImages[i];
		if (img == null) {
			loadImage(i);
			img = battleImages[i];
			if (img == null)
				return;
		}
		int cols = grid & 255;
		int rows = (grid >>> 8) & 65535;
		if (rows == 0)
			rows++;
		int fw = img.getWidth() / cols;
		int fh = img.getHeight() / rows;
		g.setClip(x, y, fw, fh);
		g.drawRegion(img, (fr % cols) * fw, (fr / cols) * fh, fw, fh, transform, x, y, ANCHOR_TOP_LEFT);
	}

	// --- 开场画面 ---

	void drawIntro(Graphics g) {
		// Step 0 sets a 20-frame hold and step 1 shows image 0 until it runs out. Step 2 reads the
		// save record through loadProgress, and step 3 opens the main menu. Each frame lasts at
		// least 60 ms, so the splash stays up for at least 1.2 seconds.
		switch (screenStep) {
			case 0 : // 初始化
				seqPos = 0;
				introFrames = 20;
				nextStep();
				break;
			case 1 : // 显示开场图
				drawSprite(g, 0, 0, 0);
				introFrames--;
				if (introFrames == 0)
					nextStep();
				break;
			case 2 :
				// loadProgress runs on the frame thread before the menu first appears, so settings
				// such as musicOff are known by then.
				loadProgress();
				nextStep();
				break;

			case 3 : // 完成，进入主菜单
				setScreen(2);
				break;
			default : break;
		}

	}

	// --- 主菜单 ---

	void initMenu() {
		// Fills actionList with the seven main-menu action codes in display order; drawMainMenu
		// looks the chosen code up through optionIndex.
		actionCount = 0;
		actionList[actionCount] = 0; actionCount++;
		actionList[actionCount] = 1; actionCount++;
		actionList[actionCount] = 2; actionCount++;
		actionList[actionCount] = 3; actionCount++;
		actionList[actionCount] = 4; actionCount++;
		actionList[actionCount] = 5; actionCount++;
		actionList[actionCount] = 6; actionCount++;
	}

	/**
	 * -1 is the "no key" value that pollKey and the handlers test against.
	 */
	private static void clearKey(){
		lastKey = -1;
	}

	/**
	 * The key is polled once at the top, so every step in this frame sees the same code, and
	 * clearKey at the end drops anything left over. Left (2) and right (5) cycle the seven
	 * entries. The label shown is frame optionIndex of the seven-frame vertical strip in image 12.
	 */
	void drawMainMenu(Graphics g) {
		int key = pollKey();
		switch (getStep()) {
			case 0 : // 初始化
				// The menu images loaded by drawScreen are released here too; drawSprite and
				// drawImageFrame reload each one when it is next drawn.
				unloadAllImages();
				mapBuffer = null;
				clearCache();
				{
					gameMode = 1;
					initMenu();
					clearKey();
					nextStep();
				}
				break;
			case 1 : // 菜单绘制
				drawSprite(g, 8, 0, 0);
				drawImageFrame(g, 0xd, 52, 166, 0, 2, 0);
				drawImageFrame(g, 0xd, 117, 166, 1, 2, 0);
				drawImageFrame(g, 0xc, 63, 165, optionIndex, 7, 1);

				switch (key) {
					case 2 :
						// Adding actionCount - 1 and taking the remainder steps back one with
						// wrap: from 0 with seven entries it lands on 6.
						optionIndex += actionCount - 1;
						optionIndex %= actionCount;
						break;
					case 5 :
						optionIndex++;
						optionIndex %= actionCount;
						break;
					case 8 :
					case KEY_SOFT_LEFT :
					case KEY_SELECT :
						{ // 确认
							clearRepeatKey();
							switch (actionList[optionIndex]) {
								// If levelsWon is above 0, a confirmation appears first instead of
								// going straight to the story.
								case 0 : replayMode = false; if(levelsWon >0)setStep(3);else setScreen(5); break;
								case 1 : replayMode = false; setScreen(6); break;
								case 2 : replayMode = true;  setScreen(6); break;
								case 3 : setScreen(4); break;
								case 4 : setScreen(3); break;
								case 5 : setScreen(16776961); break;
								case 6 : requestQuit(); break;
								default       : break;
							}
							break;
						}
					case KEY_SOFT_RIGHT : // 返回
						setStep(2);
						break;
					default : break;
				}
				break;
			case 2 : // 确认退出
				switch (key) {
					case KEY_SOFT_LEFT :
						requestQuit();
						break;
					case KEY_SOFT_RIGHT : // 取消
						setStep(1);
						break;
					default : break;
				}
				drawMessage(g);
				break;
			// Reached only from entry 0 while a campaign is in progress. Confirming starts the
			// story, which resets progress, and the right soft key goes back to step 0.
			case 3 :
				switch (key) {
					case KEY_SOFT_LEFT :
					case KEY_SELECT :
						replayMode = false;
						setScreen(5);
						break;
					case KEY_SOFT_RIGHT :
						setStep(0);
						break;
					default : break;
				}
				drawLabeledBox(g, BattleData.CONFIRM_MESSAGES[2], 35, 110, 110, 30);
				break;
			default : break;
		}
		clearKey();
	}



	/**
	 * The frame loop in run checks this flag at the start of each pass, then leaves the loop and
	 * destroys the MIDlet.
	 */
	static void requestQuit() {
		quitRequested = true;
	}

	// --- 关于界面 ---

	void drawAbout(Graphics g) {
		// Size 8 is Font.SIZE_SMALL. The title is drawn with anchor 0x41, BASELINE | HCENTER,
		// centred on the screen; the other lines start at x 2, 18 pixels apart from y 30.
		g.setFont(Font.getFont(0, 0, 8));
		g.setColor(BattleData.COLOR_WHITE);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(BattleData.COLOR_BLACK);
		g.drawString("关于我们", screenWidth >> 1, 17, 0x41);
		for (int i = 0; i < aboutLines.length; i++) {
			g.drawString(aboutLines[i], 2, 30 + i * 18, ANCHOR_NONE);
		}
		g.drawString("返回", screenWidth - 30, screenHeight - 15, ANCHOR_NONE);
		switch (pollKey()) {
			case KEY_SOFT_RIGHT : // 返回
				setScreen(2);
				break;
			default : break;
		}
	}

	// --- 帮助 ---

	void drawHelp(Graphics g) {
		// Step 1 is the topic list: up (1) and down (6) move through topicCount entries with wrap,
		// and select jumps to the topic's first page. Step 2 pages with left (2) and right (5)
		// without wrapping. Every change sets pageDirty so that drawPageText repaints.
		switch (getStep()) {
			case 0 : // 初始化
				clearCache();
				{
					// packColor(0, 0, 0) is 0.
					seqPos = packColor(0, 0, 0);
				}
				// BattleData.HELP_PAGE_INFO holds the page limit, then the topic count, then the first
				// page of each topic.
				pageLimit = BattleData.HELP_PAGE_INFO[0];
				topicCount = BattleData.HELP_PAGE_INFO[1];
				pageDirty = true;
				nextStep();
				break;
			case 1 : // 主题列表
				{
					switch (pollKey()) {
						case 1 :
							helpTopic += topicCount - 1;
							helpTopic %= topicCount;
							pageDirty = true;
							break;
						case 6 :
							helpTopic++;
							helpTopic %= topicCount;
							pageDirty = true;
							break;
						case KEY_SOFT_RIGHT :
							setScreen(2);
							pageDirty = true;
							break;
						case KEY_SELECT :
							helpPage = BattleData.HELP_PAGE_INFO[helpTopic + 2];
							nextStep();
							pageDirty = true;
							break;
						default : break;
					}
				}
				break;
			case 2 : // 说明界面
				{
					switch (pollKey()) {
						case 2 :
							if (helpPage > 0)
								helpPage--;
							pageDirty = true;
							break;
						case 5 :
							// helpPage stays within 0 to pageLimit-1.
							if (helpPage < pageLimit - 1)
								helpPage++;
							pageDirty = true;
							break;
						case KEY_SOFT_RIGHT :
							setStep(1);
							helpPage = 0;
							pageDirty = true;
							break;
						default : break;
					}
				}
				break;
			default : break;
		}
		drawPageText(g);
	}

	/**
	 * Repaints only while pageDirty is set, and clears it. The 11 x 13 grid of 16-pixel tiles from
	 * image 2 covers 176 x 208 pixels. In step 2 the counter shows helpPage + 1 out of pageLimit,
	 * and each arrow appears only when a page exists in that direction.
	 */
	void drawPageText(Graphics g) {
		if (getStep() == 0){
			return;
		}
		if (!pageDirty)
			return;
		pageDirty = false;
		int tcolor = BattleData.COLOR_WHITE;
		int displayN = helpPage + 1;
		if (screenStep == 1) {
			displayN = 0;
		}
		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 13; j++) {
				drawSprite(g, 2, i * 16, j * 16);
			}
		}
		switch (screenStep) {
			case 1 : // 主题列表
				drawLines(g, BattleData.TUTORIAL_TEXT[helpPage], 10, 45, 16, topicCount, helpTopic, tcolor, 65535);
				break;
			case 2 : // 帮助内容
				drawLabel(g, new StringBuffer().append("(").append(displayN).append("/").append(pageLimit).append(")").toString(), 70, 155, tcolor);
				if (helpPage > 0) {
					drawLabel(g, " <- ", 40, 155, tcolor);
				}
				if (helpPage < pageLimit - 1) {
					drawLabel(g, " -> ", 120, 155, tcolor);
				}
				drawLines(g, BattleData.TUTORIAL_TEXT[helpPage], 10, 45, 16, 7, 0, tcolor, 65535);
				break;
			default : break;
		}
	}

	/**
	 * Draws up to num strings from p, h pixels apart, and stops early at a null entry. The line at
	 * index ss gets colour sc; passing -1 for ss highlights nothing, as paintTotals does.
	 */
	void drawLines(Graphics g, String[] p, int x, int y, int h, int num, int ss, int color, int sc) {
		if (p == null)
			return;
		for (int a = 0; a < num; a++) {
			String str = p[a];
			if (str == null)
				return;
			int tcolor = color;
			if (a == ss)
				tcolor = sc;
			drawLabel(g, str, x, y + a * h, tcolor);
		}
	}


	// --- 排行榜 ---

	void drawRankMenu(Graphics g) {
		// Left and right step rankLevel through eight entries with wrap; adding 7 modulo 8 goes
		// back one. They also set pauseFrames to -2 or 2, which shifts the pressed arrow by that
		// many pixels and counts back to 0 by one per frame. Soft-right or select returns to the
		// menu.
		int key = pollKey();
		switch (getStep()) {
			case 0 : // 初始化
				clearCache();
				{
					levelIndex = 0;
					rankLevel = 0;
					pauseFrames = 0;
				}
				clearKey();
				nextStep();
				break;
			case 1 : // 主循环
				{
					fillCellRect(g, 0, 0, screenWidth, screenHeight, BattleData.COLOR_BLACK);
					for (int i = 0; i < 11; i++) {
						for (int j = 0; j < 13; j++) {
							drawSprite(g, 2, i * 16, j * 16);
						}
					}
					drawSprite(g, 7, 0, 8);
					drawSprite(g, 6, 60, 5);
					drawSprite(g, 7, 0, 182);
					if (pauseFrames > 0) {
						pauseFrames--;
					}
					if (pauseFrames < 0) {
						pauseFrames++;
					}
					switch (key) {
						case 2 :
							rankLevel += 7;
							rankLevel %= 8;
							pauseFrames = -2;
							break;
						case 5 :
							rankLevel++;
							rankLevel %= 8;
							pauseFrames = 2;
							break;
						case KEY_SOFT_RIGHT :
						case KEY_SELECT : // 返回
							setScreen(2);
							break;
						default : break;
					}

					// Each entry has three scores in bestTurnCounts, so entry 2 reads indices 6, 7 and
					// 8.
					int rankOffset = rankLevel * 3;
					drawImageFrame(g, 5, 8 + (pauseFrames < 0 ? pauseFrames : 0), 100, 3, 8, 2);
					drawImageFrame(g, 5, 147 + (pauseFrames > 0 ? pauseFrames : 0), 100, 2, 8, 2);

					String rankTitle;
					// Names of entries past unlockedLevels are hidden behind question marks.
					if (rankLevel <= unlockedLevels) {
						// formatRight(rankLevel + 1, 2) right-aligns the entry number in two
						// characters.
						rankTitle = new StringBuffer().append(formatRight(rankLevel + 1, 2)).append(" ").append(BattleData.BATTLE_TITLES[rankLevel]).toString();
					} else {
						rankTitle = new StringBuffer().append(formatRight(rankLevel + 1, 2)).append(" ").append("？？？？？？ ").toString();
					}

					drawLabel(g, rankTitle, 26, 49, packColor(46, 250, 255));
					// Each count is right-aligned in six characters.
					drawLabel(g, new StringBuffer().append("1").append(formatRight(bestTurnCounts[rankOffset + 0], 6)).append(" 回合 ").toString(), 33, 84,
							packColor(250, 245, 245));
					drawLabel(g, new StringBuffer().append("2").append(formatRight(bestTurnCounts[rankOffset + 1], 6)).append(" 回合 ").toString(), 33, 114,
							packColor(250, 245, 245));
					drawLabel(g, new StringBuffer().append("3").append(formatRight(bestTurnCounts[rankOffset + 2], 6)).append(" 回合 ").toString(), 33, 144,
							packColor(250, 245, 245));
				}
				break;
			default : break;
		}
	}

	// --- 剧情标题 ---

	void drawStory(Graphics g) {
		// Step 0 starts a fresh campaign. It zeroes levelsWon, totalTurns, unitsRouted and
		// unitsLost and saves at once, so earlier progress is gone even if the player backs out.
		// Step 1 draws the page and step 2 waits; up and down change the page and return to step 1
		// to draw it.
		int key = pollKey();
		switch (getStep()) {
			case 0 : // 初始化
				clearCache();
				{
					gameMode = 1;
					levelIndex = 0;
					levelsWon = 0;
					totalTurns = 0;
					unitsRouted = 0;
					unitsLost = 0;
					storyTextX = 10;
					storyTextY = 25;
					rowGap = 20;
					saveState();
					storyScroll = 0;
				}
				clearKey();
				nextStep();
				break;
			case 1 : // 绘制剧情文字
				idleTicks = 0;
				drawSprite(g, 1, 0, 0);
				if (storyScroll == 0)
					drawSprite(g, 7, 0, 2);
				else
					drawImageFrame(g, 100, 85, 10, 0, 2, 1);
				// Each page shows 8 lines, starting at storyScroll*8, for pages 0 to 4.
				drawTextLines(g, BattleData.STORY_CHAPTER_TEXT, storyTextX, storyTextY, BattleData.COLOR_WHITE, storyScroll * 8, 8,
						labelFont);
				if (storyScroll == 4)
					drawSprite(g, 7, 0, 185);
				else
					drawImageFrame(g, 100, 85, 188, 1, 2, 1);

				clearKey();
				nextStep();

				break;
			case 2 : // 等待输入，超时自动确认
				idleTicks++;
				// After more than 500 idle frames, at least 30 seconds, the screen behaves as if
				// select were pressed and moves on to the level list.
				if (idleTicks > 500) {
					key = KEY_SELECT;
				}
				switch (key) {
					case 1 :
						if (storyScroll > 0)
							storyScroll--;
						setStep(1);
						break;
					case 6 :
						if (storyScroll < 4)
							storyScroll++;
						setStep(1);
						break;
					case KEY_SOFT_LEFT :
					case KEY_SELECT :
						// 确认
						storyScroll = 0;
						clearRepeatKey();
						setScreen(6);
						break;
					case KEY_SOFT_RIGHT : // 返回
						clearRepeatKey();
						setScreen(2);
						break;
					default : break;
				}
				break;
			default : break;
		}
	}

	// --- 关卡选择 ---

	void drawBackdrop(Graphics g) {
		// Shared background of the level list: a black fill, the same 11 x 13 tile grid as the
		// help screen, and header and footer images.
		g.setColor(BattleData.COLOR_BLACK);
		g.fillRect(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 13; j++) {
				drawSprite(g, 2, i * 16, j * 16);
			}
		}
		drawSprite(g, 11, 0, 8);
		drawSprite(g, 10, 0 + 30, 4);
		drawSprite(g, 11, 0, 183);
	}

	/**
	 * Step 1 shows up to four levels starting at scrollTop, 33 pixels apart from y 49, with a
	 * marker on the current one. Step 2 asks for confirmation, and step 3 shows the level's
	 * description.
	 */
	void drawLevelSelect(Graphics g) {
		int key = pollKey();
		drawBackdrop(g);
		switch (getStep()) {
			case 0 : // 初始化
				clearCache();
				{
					pauseFrames = 0;
					// levelsWon is capped at 7 so currentLevel stays within the 8 level names.
					if (levelsWon >= 8)
						levelsWon = 7;
					// Outside replay the cursor sits on the next level to play and cannot move.
					// With levelsWon 5, currentLevel and maxRow are 5 and scrollTop is 2, so rows
					// 2 to 5 show with the cursor on the last.
					currentLevel = levelsWon;
					maxRow = levelsWon;
					scrollTop = levelsWon - 3;
					// In this mode the cursor starts at 0 and can move from 0 to unlockedLevels-1.
					// Otherwise up and down do nothing.
					if (replayMode) {
						currentLevel = 0;
						maxRow = unlockedLevels - 1;
						scrollTop = 0;
					}
					if (scrollTop < 0) {
						scrollTop = 0;
					}
				}
				clearKey();
				nextStep();
				break;
			case 1 : // 主循环：关卡选择
				if (subStep == 0) {
					subStep++;
				}
				if (pauseFrames > 0) {
					pauseFrames--;
				}
				if (pauseFrames < 0) {
					pauseFrames++;
				}
				switch (key) {
					case 1 : // 光标上移
						if (replayMode) {
							// Adding maxRow modulo maxRow + 1 steps back one with wrap: with
							// maxRow 7, level 0 goes to 7.
							currentLevel += maxRow;
							currentLevel %= maxRow + 1;
							pauseFrames = -2;
						}
						break;
					case 6 :
						if (replayMode) {
							currentLevel++;
							currentLevel %= maxRow + 1;
							pauseFrames = 2;
						}
						break;
					case 8 :
					case KEY_SELECT :
						setStep(2);
						break;
					case KEY_SOFT_LEFT : // 查看关卡说明
						setStep(3);
						break;
					case KEY_SOFT_RIGHT : // 返回
						clearRepeatKey();
						setScreen(2);
						break;
					default : break;
				}
				// These two checks keep currentLevel within the four visible rows scrollTop to
				// scrollTop + 3, scrolling one row at a time.
				if (scrollTop > currentLevel) {
					scrollTop = currentLevel;
				}
				if (scrollTop + 3 < currentLevel) {
					scrollTop = currentLevel - 3;
				}
				// The scroll arrows appear only when there are five rows or more, more than fit at
				// once.
				if (maxRow >= 4) {
					drawImageFrame(g, 5, 82, 32 + (pauseFrames < 0 ? pauseFrames : 0), 0, 8, 2);
					drawImageFrame(g, 5, 82, 179 + (pauseFrames > 0 ? pauseFrames : 0), 1, 8, 2);
				}
				for (int i = 0; i < 4 && maxRow >= i; i++) {
					drawSprite(g, 14, 0, i * 33 + 49);
				}
				drawSprite(g, 15, 0, (currentLevel - scrollTop) * 33 + 49);

				for (int i = 0; i < (maxRow >= 4 ? 4 : maxRow + 1); i++) {
					drawLabel(g, BattleData.BATTLE_TITLES[scrollTop + i], 28, i * 33 + 55, packColor(255, 255, 255));
				}
				drawImageFrame(g, 0x4, 6 - bobOffsets[(animTick % 8) / 2], (currentLevel - scrollTop) * 33 + 54, 1, 2, 0);
				drawImageFrame(g, 0x4, 150 + bobOffsets[(animTick % 8) / 2], (currentLevel - scrollTop) * 33 + 54, 0, 2, 0);
				break;
			case 2 : // 确认进入
				if (subStep == 0) {
					subStep++;
				}
				switch (key) {
					case 2 :
					case 5 :
						promptChoice++;
						promptChoice %= 2;
						break;
					case 8 :
					case KEY_SELECT :
						setStep(1);
						// promptChoice picks between the two buttons, and only choice 0 enters the
						// level. Either way it is reset to 0.
						if (promptChoice == 0) {
							// setScreen resets the step to 0, so setStep(50) must follow it. The
							// map scene then begins at its intro animation and reaches the level
							// setup in step 0 afterwards.
							setScreen(7);
							setStep(50);
						}
						promptChoice = 0;
						break;
					case KEY_SOFT_LEFT : // 直接确认
						setScreen(7);
						setStep(50);
						promptChoice = 0;
						break;
					case KEY_SOFT_RIGHT : // 取消
						setStep(1);
						promptChoice = 0;
						break;
					default : break;
				}
				drawConfirmBox(g, "确定进入", 0, 65, 176, 64);
				break;
			case 3 : // 阅读关卡说明
				if (subStep == 0) {
					subStep++;
				}
				switch (key) {
					case KEY_SOFT_RIGHT : // 返回
					case KEY_SELECT :
						setStep(1);
						break;
					default : break;
				}
				drawMultilineText(g);
				break;
			default : break;
		}
	}


	// 关卡说明以 "|" 分行，最多四行，每行居中
	void drawMultilineText(Graphics g) {
		// Draws the level's description cut at each "|" into at most four lines, 21 pixels apart
		// from y 60. Each line is centred by treating every character as charWidth wide. "ab|cde"
		// gives the lines "ab" and "cde"; text after a fourth "|" is not shown.
		if (BattleData.BATTLE_DESCRIPTIONS[currentLevel] == null)
			return;
		drawFrame(g, 10, 55, 156, 94);
		g.setColor(BattleData.COLOR_WHITE);
		g.setFont(bodyFont);
		int ch = 21;
		for(int sepIndex=0,a = 0,limit=0; a < 4 && sepIndex >= 0; a++,limit=sepIndex+1) {
			if ((sepIndex = BattleData.BATTLE_DESCRIPTIONS[currentLevel].indexOf("|", limit)) == -1) {
				g.drawSubstring(BattleData.BATTLE_DESCRIPTIONS[currentLevel], limit,
						BattleData.BATTLE_DESCRIPTIONS[currentLevel].length() - limit,
						(screenWidth - (BattleData.BATTLE_DESCRIPTIONS[currentLevel].length() - limit) * charWidth) / 2,
						60 + ch * a, ANCHOR_NONE);
			} else {
				g.drawSubstring(BattleData.BATTLE_DESCRIPTIONS[currentLevel], limit,
						sepIndex - limit,
						(screenWidth - (sepIndex - limit) * charWidth) / 2, 60 + ch * a,
						ANCHOR_NONE);
			}
		}
	}



	// --- 单位小地图标记 ---

	void drawUnitMarks(Graphics g){
        // Colours by team: 0 blue, 1 red, 2 black. Each mark is a 6 x 6 square at (20 + column*6,
        // 30 + row*6), the same grid on which paintOverviewMap draws the terrain.
        int[] c={packColor(0,0,0xff),packColor(0xff,0,0),packColor(0,0,0)};
        for(int i=0;i<unitCount;i++){
            // Units with 0 troops, garrisoned units and carried units get no marker.
            if(unitHpOf(i)==0||isGarrisoned(i)||isCarried(i))continue;
            fillCellRect(g,unitRecords[i*10+1]*6+20,unitRecords[i*10+2]*6+30,6,6,c[unitRecords[i*10]]);
        }
    }

	boolean isCarried(int i){
        // Bit 1 of field 3 marks a carried unit.
        return (unitField(i,3)&2)!=0;
    }
	/**
	 * Field 1 holds the column of a unit on the map. For a garrisoned unit it holds the building
	 * index, and for a carried unit the carrier's index (see garrisonUnit and boardUnit), so
	 * callers check those flags first.
	 */
	int unitColumnOf(int i){
        return unitField(i,1);
    }
    Image[] images;
    byte[][][] mapTerrain;
    /**
     * Phase within the current screen. setScreen and nextScreen reset it to 0 and setStep sets it;
     * pushState keeps its low 8 bits in bits 16 to 23 of a stack entry.
     */
    static int screenStep;
    int stackAlpha;
    static int soundState;
    int stackTop;
    /**
     * While nonzero, storeKeyPress turns raw codes into the game's key codes; at 0 codes are
     * stored as received. drawNextBattleMenu sets it to 1.
     */
    static int keysEnabled = 1;
    byte[] recordBytes;
    /**
     * Working copy of the level's units, 10 bytes each in the layout loadLevel lists. Combat, the
     * AI and all panels read and write it through unitField and setUnitField, and clearCache drops
     * it.
     */
    static byte[] unitRecords;
    int viewColumns;
    int mapCursorX;
    int mapCursorY;
    /**
     * Map column at the left edge of the 11-column view; handleMapKey and centerOn keep it between
     * 0 and mapCols - 11.
     */
    int viewCol;
    int viewRow;
    /**
     * The team whose turn it is, BattleData.SIDE_PLAYER or BattleData.SIDE_ENEMY; endTurn swaps
     * it.
     */
    int currentSide;
    /**
     * 0 or 1, multiplied by 110 to put the terrain and unit panels at the left or right edge.
     */
    int infoPanelSide;
    int stackLimit;
    /**
     * Set once a player unit has finished a plain move (the default case of confirmAction). The
     * command menu then offers wait (12) instead of move (11), and backing out of it restores the
     * saved position.
     */
    boolean hasMoved;
    int selectedBuilding;
    int listPageCount;
    int listPage;
    int listRow;
    /**
     * Unit indices for the list screen, filled from the front by buildUnitList with -1 after the
     * last one, and read in pages of four.
     */
    int[] listedUnits;
    /**
     * 0 lists the acting side's living units; 1 lists the units garrisoned in selectedBuilding.
     */
    int unitListMode;
    int aiUnit;
    /**
     * Per-cell map of remaining movement, indexed x + y * mapCols. The unit's own cell holds
     * movement + 1 and reachable cells hold at least 1. Cells reached without enough points hold
     * -1, and unreached cells hold 0. Handlers read a value above 0 as reachable; computeReachMap
     * instead stores 1 on placement cells.
     */
    byte[] cellWeights;
    /**
     * A map of the same kind that simulateMapCost spreads from a chosen point; higher values lie
     * nearer that point.
     */
    byte[] cellScores;
    /**
     * The unit the AI attacks after moving, or -1. performMove goes on to step 16 only when it is
     * set.
     */
    int pendingTarget;
    int behavior;
    int originY;
    int originX;
    /**
     * Level map size in cells, read from BattleData.MAP_SIZES. Every cell index in the move maps
     * is x + y * mapCols.
     */
    int mapCols;
    int mapRowCount;
    byte[] buildingRecords;
    final int menuHeight;
    int textColor;
    int shadowColor;
    /**
     * Set by initImageTable; drawLabel measures and draws with it.
     */
    private static Font font;
    int frameColor;
    int fillColor;
    int lineHeight;
    int margin;
    int padding;
    int cursorSize;
    final byte[] terrainStats;
    boolean dirty;
    int tickCount;
    boolean soundOn;
    int selectIndex;
    int dialogState;
    int[] scoreTable;

    /**
     * Field 2 is the row on the map, and 0 for garrisoned or carried units.
     */
    int unitRowOf(int unit)
    {
        return unitField(unit, 2);
    }

    /**
     * Byte 5 holds the unit's troop count, and 0 means the unit is gone; a negative index gives
     * -1.
     */
    public int unitHpOf(int unit) { return unit < 0 ? -1 : unitRecords[unit * 10 + 5]; }

    boolean isGarrisoned(int unit) { return (unitField(unit, 3) & 0x01) != 0; }

    public int getTeam(int unit) { return unit < 0 ? -1 : unitRecords[unit * 10]; }

    public int getUnitType(int unit) { return unit < 0 ? -1 : unitRecords[unit * 10 + 4]; }

    /**
     * Every unit read goes through here. field is an offset from 0 to 9 into the unit's 10-byte
     * record, and the byte comes back sign-extended.
     */
    public int unitField(int unit, int field)
    {
        return unit < 0 ? -1 : unitRecords[unit * 10 + field];
    }

    void drawSaveMenu(Graphics g)
    {
        int key = pollKey();
        // Step 0 resets the choice and key state once; step 1 reads keys. Direction keys toggle
        // promptChoice between the two options.
        switch(getStep())
        {
        case 0:
        	clearCache();
            promptChoice = 0;
            clearKey();
            nextStep();
            break;

        case 1:
            switch(key)
            {
            default:
                break;

            case 1:
            case 2:
            case 5:
            case 6:
                if(!replayMode)
                {
                    promptChoice++;
                    promptChoice %= 2;
                }
                break;

            case KEY_SOFT_LEFT: 
            case KEY_SELECT: 
                // Option 0 saves progress unless in replay, and both options then go to screen 11.
                // In replay the choice cannot be changed.
                if(promptChoice == 0 && !replayMode)
                    saveState();
                setScreen(11);
                break;
            }
            break;
        }
        paintSavePrompt(g);
    }

    /**
     * Nothing is drawn in step 0, the frame in which the choice is reset.
     */
    void paintSavePrompt(Graphics g)
    {
        if(getStep() == 0)
            return;
        if(getStep() == 1)
        {
            // In replay only the sprite is drawn. turnNumber is shown as three digits.
            if(!replayMode)
            	drawConfirmBox(g, new StringBuffer().append("\u672c\u5173").append(padNumber(turnNumber, 3)).append("\u56de\u5408,\u4fdd\u5b58\u8fdb\u5ea6").toString(), 0, 100, 176, 64);
            drawSprite(g, 86, 35, 65);
        }
    }

    /**
     * Shown after a defeat, when updateScene sets screen 10. Any direction key flips promptChoice.
     * Confirming with 0 restarts the same level from its intro animation, and with 1 returns to
     * the main menu.
     */
    void drawResumeMenu(Graphics g)
    {
        int key = pollKey();
        switch(getStep())
        {
        case 0:
        	clearCache();
            promptChoice = 0;
            clearKey();
            nextStep();
            break;

        case 1:
            switch(key)
            {
            default:
                break;

            case 1:
            case 2:
            case 5:
            case 6:
                promptChoice++;
                promptChoice %= 2;
                break;

            case KEY_SOFT_LEFT: 
            case KEY_SELECT: 
                setScreen(2);
                // Screen 2 is the default. Option 0 replaces it with screen 7, starting at step
                // 50.
                if(promptChoice == 0)
                {
                    setScreen(7);
                    setStep(50);
                }
                break;
            }
            break;
        }
        paintContinuePrompt(g);
    }

    /**
     * Same layout as the save prompt, with image 87 in place of 86.
     */
    void paintContinuePrompt(Graphics g)
    {
        if(getStep() == 0)
            return;
        drawConfirmBox(g, "\u7ee7\u7eed\u6e38\u620f", 0, 100, 176, 64);
        drawSprite(g, 87, 35, 65);
    }

    void drawNextBattleMenu(Graphics g)
    {
        int key = pollKey();
        switch(getStep())
        {
        case 0:
        	clearCache();
            // keysEnabled is set to 1 here, so storeKeyPress translates key codes on this screen.
            keysEnabled = 1;
            promptChoice = 0;
            idleTicks = 0;
            clearKey();
            nextStep();
            break;

        case 1:
            idleTicks++;
            // after the last battle the prompt confirms itself
            if(idleTicks > 60 && levelsWon + 1 > 8)
                key = KEY_SOFT_LEFT;
            switch(key)
            {
            default:
                break;

            case 1:
            case 6:
                promptChoice++;
                promptChoice %= 2;
                break;

            case KEY_SOFT_LEFT: 
            case KEY_SELECT: 
                // Replay goes to screen 4, and levelsWon of 8 or more to screen 12. Otherwise, option 0
                // records levelsWon in rankLevel and goes to screen 6, while option 1 goes to screen
                // 2.
                if(replayMode)
                    setScreen(4);
                else
                if(levelsWon + 1 > 8)
                    setScreen(12);
                else
                {
                    setScreen(2);
                    if(promptChoice == 0)
                    {
                        rankLevel = levelsWon;
                        setScreen(6);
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
        if(getStep() == 0)
            return;
        drawConfirmBox(g, "\u8fdb\u884c\u4e0b\u4e00\u6218\u5f79", 0, 100, 176, 64);
        drawSprite(g, 86, 35, 65);
    }

    /**
     * Step 0 draws the ending picture and starts track 106. Step 1 shows the ending text until a
     * confirm key, or on its own once idleTicks / 2 exceeds 610, that is from idleTicks 1222. Step
     * 2 shows the totals until confirmed, then returns to the main menu.
     */
    void drawEnding(Graphics g)
    {
        int key = pollKey();
        switch(getStep())
        {
        case 0:
        	clearCache();
            drawSprite(g, 95, 0, 0);
            requestMusic(106);
            clearKey();
            nextStep();
            break;

        case 1:
            idleTicks++;
            if(idleTicks / 2 > 610)
                key = KEY_SOFT_LEFT;
            switch(key)
            {
            case KEY_SOFT_LEFT: 
            case KEY_SELECT: 
                clearRepeatKey();
                setStep(2);
                break;
            }
            break;

        case 2:
            switch(key)
            {
            case KEY_SOFT_LEFT: 
            case KEY_SELECT: 
                clearRepeatKey();
                setScreen(2);
                break;
            }
            break;
        }
        paintTotals(g);
    }

    void paintTotals(Graphics g)
    {
        switch(getStep())
        {
        case 1:
            drawSprite(g, 95, 0, 0);
            drawLines(g, BattleData.ENDING_TEXT, 10, 15, 20, 11, -1, packColor(128, 255, 255), packColor(128, 255, 255));
            break;

        case 2:
            drawSprite(g, 95, 0, 0);
            drawLabel(g, "\u603b\u56de\u5408\u6570\u91cf", 25, 40, BattleData.COLOR_WHITE);
            drawLabel(g, padNumber(totalTurns, 3), 25, 60, BattleData.COLOR_WHITE);
            drawLabel(g, "\u603b\u51fb\u6e83\u5355\u5143\u6570\u91cf", 25, 80, BattleData.COLOR_WHITE);
            drawLabel(g, padNumber(unitsRouted, 3), 25, 100, BattleData.COLOR_WHITE);
            drawLabel(g, "\u603b\u53d7\u5bb3\u5355\u5143\u6570\u91cf", 25, 120, BattleData.COLOR_WHITE);
            drawLabel(g, padNumber(unitsLost, 3), 25, 140, BattleData.COLOR_WHITE);
            String as[] = {
                " \u6392\u5217\u987a\u5e8f S", " \u6392\u5217\u987a\u5e8f A", " \u6392\u5217\u987a\u5e8f B", " \u6392\u5217\u987a\u5e8f C", " \u6392\u5217\u987a\u5e8f D"
            };
            // The grade index comes from unitsRouted minus unitsLost: 100 or more gives 0, at
            // least 75 gives 1, at least 50 gives 2, at least 25 gives 3 and anything lower 4.
            // With 80 routed and 20 lost the margin is 60 and the index is 2.
            int j = unitsRouted - unitsLost;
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
            drawLabel(g, as[k], 25, 170, BattleData.COLOR_WHITE);
            break;
        }
    }

    /**
     * Zero-pads by prepending seven zeros and keeping the last width characters: padNumber(7, 3)
     * is "007". A value wider than width loses its leading digits, so padNumber(1234, 3) is "234".
     */
    private static String padNumber(int value, int width) {
      String digits = new StringBuffer().append("0000000").append(value).toString();
      return digits.substring(digits.length() - width);
    }

    /**
     * Copies the level's units and buildings out of BattleData and sets the map size. The map
     * tiles and terrain are untouched, since loadMap already read every layer. This must run
     * before anything reads unitRecords or buildingRecords for the level.
     */
    void loadLevel()
    {
        infoPanelSide = 0;
        unitRecords = null;
        // Play writes into unitRecords, so copying leaves BattleData.LEVEL_UNITS unchanged for the next
        // load.
        unitRecords = new byte[BattleData.LEVEL_UNITS[currentLevel].length];
        for(int i = 0; i < unitRecords.length; i++)
            unitRecords[i] = BattleData.LEVEL_UNITS[currentLevel][i];
        
        // Each unit is a 10-byte record: team at 0, column at 1, row at 2, flags at 3 (bit 0
        // garrisoned, bit 1 carried, bit 7 done), type at 4, troops at 5, experience at 6, and
        // behaviour plus two parameters at 7 to 9.
        unitCount = unitRecords.length / 10;
        
        // BattleData.MAP_SIZES holds two entries per level: columns, then rows.
        mapCols = BattleData.MAP_SIZES[currentLevel * 2];
        mapRowCount = BattleData.MAP_SIZES[currentLevel * 2 + 1];
        
        // buildingRecords holds 3 bytes per building: owner, then x, then y.
        buildingRecords = new byte[BattleData.LEVEL_BUILDINGS[currentLevel].length];
        for(int i = 0; i < buildingRecords.length; i++)
        {
            buildingRecords[i] = 0;
            buildingRecords[i] = BattleData.LEVEL_BUILDINGS[currentLevel][i];
        }
    }

    void pushState()
    {
        if(stackTop >= 16)
            return;
        // Four state bytes packed into one int. Once 16 entries are held, further pushes are
        // ignored. Each value keeps only its low 8 bits: screenState 3, screenStep 20, subStep 0
        // and stackAlpha 5 pack to 0x03140005.
        stackValues[stackTop++] = ((screenState & 0xff) << 24) + ((screenStep & 0xff) << 16) + ((subStep & 0xff) << 8) + (stackAlpha & 0xff);
    }

    /**
     * Restores the four packed values from the top entry. It expects at least one entry, since
     * stackTop is decremented without a check. forceRefresh is set only when the screen changes,
     * so drawScreen reloads that screen's images while the restored step stays as it was.
     */
    void popState()
    {
        int i = screenState;
        stackTop--;
        int j = stackValues[stackTop];
        screenState = (j >> 24) & 0xff;
        screenStep = (j >> 16) & 0xff;
        subStep = (j >> 8) & 0xff;
        stackAlpha = j & 0xff;
        if(i != screenState)
            forceRefresh = true;
    }

    boolean isVictory(int level)
    {
        // The argument is not used. Returns true only when team 1 has no unit with troops above 0.
        if(noUnitsOfSide(BattleData.SIDE_ENEMY))
            return true;
        return false;
    }

    /**
     * True when no unit of the side has troops above 0; garrisoned and carried units count as
     * present.
     */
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
        // bestTurnCounts holds three ascending round counts per level, starting at index level*3. The
        // new count goes before the first entry larger than it, and the last entry falls off: [5,
        // 9, 12] with turnNumber 8 becomes [5, 8, 9]. An equal count goes after the existing ones.
        for(int j = 0; j < 3; j++)
        {
            if(bestTurnCounts[i + j] <= turnNumber)
                continue;
            for(int k = 2; k > j; k--)
                bestTurnCounts[i + k] = bestTurnCounts[(i + k) - 1];

            bestTurnCounts[i + j] = turnNumber;
            break;
        }

    }

    /**
     * True when team 0 has no unit with troops above 0 or more than 99 turns have passed. With
     * argument 8, also true once no living team-0 unit has type 19.
     */
    boolean isDefeat(int level)
    {
        // Checked after every action from step 2 of updateScene, so a defeat ends the battle as
        // soon as the last unit falls or round 100 begins.
        if(noUnitsOfSide(BattleData.SIDE_PLAYER))
            return true;
        if(turnNumber > 99)
            return true;
        switch(level)
        {
        default:
            break;

        case 8:
            if(noUnitOfType(19, BattleData.SIDE_PLAYER))
                return true;
            break;
        }
        return false;
    }

    /**
     * Tests troops != 0 and counts garrisoned and carried units too.
     */
    boolean noUnitOfType(int type, int side)
    {
        for(int i = 0; i < unitCount; i++)
            if(getTeam(i) == side && getUnitType(i) == type && unitHpOf(i) != 0)
                return false;

        return true;
    }

    /**
     * True when the building at index unit is owned by value; the parameter goes straight to
     * getBuildingOwner.
     */
    boolean cellMatches(int unit, int value)
    {
        if(getBuildingOwner(unit) == value)
            return true;
        return false;
    }

    /**
     * Byte 0 of the building's 3-byte record. Unlike buildingOwner, this has no range check.
     */
    int getBuildingOwner(int building)
    {
        return buildingRecords[building * 3 + 0];
    }

    int buildingOwner(int building)
    {
        // -1 past the last building ends findTargetBuilding's walk over them.
        if(building * 3 >= buildingRecords.length)
            return -1;
        return buildingRecords[building * 3 + 0];
    }

    /**
     * Returns the lowest-indexed unit standing on the cell. Units with no troops, garrisoned units
     * and carried units are not on the map and are skipped, and cells outside the map match
     * nothing.
     */
    int findUnitAt(int column, int row)
    {
        for(int i = 0; i < unitCount; i++)
            if(unitHpOf(i) != 0 && !isGarrisoned(i) && !isCarried(i) && unitField(i, 1) == column && unitField(i, 2) == row)
                return i;

        return -1;
    }

    void selectAtCursor()
    {
        subStep = 0;
        // subStep is zeroed first so the pushed entry records 0, letting popState return to
        // this screen.
        pushState();
        // A unit on the cell opens its command menu (step 30). A building opens the list of units
        // garrisoned there (step 42), and an empty cell opens the in-battle menu (step 20).
        int i = findUnitAt(mapCursorX, mapCursorY);
        if(i >= 0)
        {
            hasMoved = false;
            selectedUnit = i;
            setStep(30);
        } else
        {
            int j = findBuildingAt(mapCursorX, mapCursorY);
            if(j >= 0)
            {
                selectedBuilding = j;
                buildUnitList(1);
                setStep(42);
            } else
            {
                setStep(20);
            }
        }
    }

    /**
     * With no matches, i is 0 and (0 - 1) / 4 truncates to 0, so listPageCount is still 1; five
     * matches give 2 pages.
     */
    void buildUnitList(int mode)
    {
        unitListMode = mode;
        listPageCount = 0;
        listPage = 0;
        listRow = 0;
        listedUnits = null;
        listedUnits = new int[unitCount];
        int i = 0;
        // Each pass writes -1 at position j before a unit may be stored at position i, and i never
        // exceeds j. The stored units therefore stay in front, and every slot after them ends as
        // -1.
        for(int j = 0; j < unitCount; j++)
        {
            listedUnits[j] = -1;
            switch(unitListMode)
            {
            default:
                break;

            case 0:
                if(unitHpOf(j) != 0 && getTeam(j) == currentSide)
                {
                    listedUnits[i++] = j;
                }
                break;

            case 1:
                if(!isGarrisoned(j))
                {
                    continue;
                }
                if(unitColumnOf(j) != selectedBuilding)
                    continue;
                listedUnits[i++] = j;
                break;
            }
        }

        // four entries per page
        listPageCount = 1 + (i - 1) / 4;
    }

    /**
     * Linear search of the 3-byte records for a building at (x, y); returns its index or -1.
     */
    int findBuildingAt(int x, int y) {
      if (buildingRecords.length > 0) {
        for (int i = 0; i < buildingRecords.length / 3; ++i) {
          if ((buildingRecords[3 * i + 1] == x) && (buildingRecords[3 * i + 2] == y)) {
            return i;
          }
        }
      }
      return -1;
    }

    /**
     * Fills the screen black, titles it with the level name, and draws one 6 x 6 square per map
     * cell at (20 + column*6, 30 + row*6), coloured through the 14-entry table by the cell's
     * terrain.
     */
    void paintOverviewMap(Graphics g)
    {
        int colors[] = {
            packColor(169, 228, 84), packColor(85, 175, 19), packColor(57, 134, 0), packColor(222, 171, 79), packColor(72, 109, 74), packColor(36, 193, 165), packColor(81, 202, 255), packColor(27, 130, 255), packColor(139, 104, 33), packColor(174, 164, 76), 
            packColor(204, 213, 234), packColor(251, 244, 172), packColor(156, 183, 158), packColor(0, 0, 0)
        };
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(BattleData.COLOR_BLACK);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawLabel(g, BattleData.BATTLE_TITLES[currentLevel], 50, 10, BattleData.COLOR_WHITE);
        for(int i = 0; i < mapRowCount; i++)
            for(int j = 0; j < mapCols; j++)
                fillCellRect(g, j * 6 + 20, i * 6 + 30, 6, 6, colors[terrainAt(j, i)]);

    }

    /**
     * The clip is set to the rectangle too, so later drawing that does not reset the clip stays
     * inside it.
     */
    void fillCellRect(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);
    }

    void drawLabel(Graphics g, String text, int x, int y, int color)
    {
        // Measured with the static font set by initImageTable, which must have run first.
        int w = font.stringWidth(text);
        int h = font.getHeight();

        g.setFont(font);
        g.setColor(color);
        // The clip is left at the text's box, so later drawing elsewhere needs its own clip.
        g.setClip(x, y, w, h);

        g.drawString(text, x, y, ANCHOR_TOP_LEFT);
    }

    /**
     * Moves the cursor one cell within the map, then scrolls the view by at most one cell so the
     * cursor stays 2 to 8 columns and 2 to 10 rows inside it, and finally clamps the view to the
     * map. When the cursor moves to column 9 while viewCol is 0, 9 - 0 > 8 raises viewCol to 1.
     */
    void handleMapKey(int key)
    {
        switch(key)
        {
        case 1:
            if(mapCursorY > 0)
                mapCursorY--;
            break;

        case 2:
            if(mapCursorX > 0)
                mapCursorX--;
            break;

        case 5:
            if(mapCursorX < mapCols - 1)
                mapCursorX++;
            break;

        case 6:
            if(mapCursorY < mapRowCount - 1)
                mapCursorY++;
            break;

        // Soft-left or select pushes the current state and opens the in-battle menu.
        case KEY_SOFT_LEFT: 
        case KEY_SELECT: 
            pushState();
            setStep(20);
            break;
        }
        if(mapCursorX - viewCol < 2)
            viewCol--;
        if(mapCursorX - viewCol > 8)
            viewCol++;
        if(mapCursorY - viewRow < 2)
            viewRow--;
        if(mapCursorY - viewRow > 10)
            viewRow++;
        if(viewCol < 0)
            viewCol = 0;
        if(viewCol > mapCols - 11)
            viewCol = mapCols - 11;
        if(viewRow < 0)
            viewRow = 0;
        if(viewRow > mapRowCount - 13)
            viewRow = mapRowCount - 13;
        updatePanelSide();
        clearKey();
    }

    void updatePanelSide()
    {
        // Both thresholds are 6, so the panel flips exactly when the cursor crosses that column,
        // and it always sits on the half of the screen away from the cursor.
        int i = mapCursorX - viewCol;
        // infoPanelSide is 1 while the cursor is in the left six columns of the view, 0 otherwise.
        if(infoPanelSide == 0)
        {
            if(i < 6)
                infoPanelSide = 1;
        } else
        if(i >= 6)
            infoPanelSide = 0;
    }

    /**
     * Bit 7 (0x80) of field 3 marks a unit that has acted this turn; endTurn clears it on every
     * unit.
     */
    boolean isUnitDone(int unit)
    {
        return (unitField(unit, 3) & 0x80) != 0;
    }

    /**
     * Returns the first unit of the side, by index, that has troops, has not acted and is not
     * carried. Garrisoned units count, so runUnitTurn can move them out.
     */
    int findReadyUnit(int side)
    {
        for(int i = 0; i < unitCount; i++)
            if(getTeam(i) == side && !isUnitDone(i) && !isCarried(i) && unitHpOf(i) > 0)
                return i;

        return -1;
    }

    void endTurn()
    {
        // Every unit on both sides loses the done flag.
        for(int i = 0; i < unitCount; i++)
            clearDone(i);

        if(currentSide != BattleData.SIDE_PLAYER)
        {
            // A round ends when team 1 hands back to team 0, so turnNumber counts full rounds of
            // both sides.
            turnNumber++;
            currentSide = BattleData.SIDE_PLAYER;
            requestMusic(101);
        } else
        {
            currentSide = BattleData.SIDE_ENEMY;
            requestMusic(105);
        }
        // The view centres on the first living unit of the side now starting.
        for(int j = 0; j < unitCount; j++)
            if(getTeam(j) == currentSide && unitHpOf(j) != 0)
            {
                centerOn(j);
                break;
            }

        // Each garrisoned unit of the side now starting gets its troop byte set to 10.
        for(int k = 0; k < unitCount; k++)
            if(getTeam(k) == currentSide && isGarrisoned(k))
            {
                // setUnitHp writes byte 5, so each moved unit of the side now starting gets
                // that byte set to 10.
                setUnitHp(k, 10);
                // Type 14 becomes 18 while garrisoned at the start of its side's turn;
                // updateCombat turns type 18 back into 14 after a fight.
                if(getUnitType(k) == 14)
                    setUnitField(k, 4, 18);
            }

    }

    /**
     * The value is cast to a byte, so counts above 127 wrap.
     */
    public void setUnitHp(int unit, int hp)
    {
    	unitRecords[unit * 10 + 5] = (byte)hp;
    }
    public void setExperience(int unit, int experience)
    {
        unitRecords[unit * 10 + 6] = (byte)experience;
    }
    int experienceGain(int losses, int survivors) {
        int bonus = 0;
        if (losses > 0) {
          // For losses above 0, the bonus is 5 + losses, plus 5 more when no survivors are left:
          // 3 losses and 0 survivors give 13. With no losses, the bonus is 0.
          bonus = 5 + losses;
          if (survivors == 0) bonus += 5;
        }
        return bonus;
    }

    public void setUnitField(int unit, int field, int value)
    {
    	unitRecords[unit * 10 + field] = (byte)value;
    }

    /**
     * The mask 0xffffff7f clears bit 7 and leaves the other flags.
     */
    void clearDone(int unit)
    {
        setUnitField(unit, 3, unitField(unit, 3) & 0xffffff7f);
    }

    void markDone(int unit)
    {
        setUnitField(unit, 3, unitField(unit, 3) | 0x80);
    }

    /**
     * Empties the state stack. Handlers call it when an action completes, so no return to an
     * earlier menu is left pending.
     */
    void clearStack()
    {
        for(int j = 0; j < stackValues.length; j++)
            stackValues[j] = 0;

        stackTop = 0;
    }

    /**
     * Terrain type of a cell from the same layer drawMapView uses. It picks the six-byte row in
     * terrainStats and the colour on the overview map.
     */
    int terrainAt(int column, int row)
    {
        int level = currentLevel > 1 ? currentLevel - 1 : currentLevel;
        return mapTerrain[level][column][row];
    }

    boolean leaveBuilding()
    {
        int unit = unitColumnOf(aiUnit);
        int column = getBuildingX(unit);
        int row = getBuildingY(unit);
        int i = 0;
        int[] list = new int[16];
        // the eight neighbouring cells
        for(int direction = 0; direction < 9; direction++)
        {
            if(direction == 4)
                continue;
            // direction % 3 - 1 and direction / 3 - 1 give the offsets: direction 0 is (-1, -1), 5
            // is (+1, 0) and 8 is (+1, +1).
            int x = column + (direction % 3 - 1);
            int y = row + (direction / 3 - 1);
            if(isOutOfMap(x, y))
                continue;
            if(findUnitAt(x, y) != -1)
                continue;
            int i3 = terrainAt(x, y);
            // Only cells that ground units may enter are kept, whatever the unit's own move type.
            if(terrainStats[tableOffset(terrainStats, 6, i3)] != 0 && i3 != -1)
            {
                list[i * 2] = x;
                list[i * 2 + 1] = y;
                i++;
            }
        }

        if(i != 0)
        {
            int k = randomBelow(i);
            // The unit is first placed on the building cell so that computeReachMap builds its
            // nine-cell map around it. It is then moved at once to the chosen neighbour, and
            // setPending leaves that cell as the destination with no target.
            setUnitField(aiUnit, 1, column);
            setUnitField(aiUnit, 2, row);
            computeReachMap(aiUnit, 1);
            setUnitField(aiUnit, 1, list[k * 2]);
            setUnitField(aiUnit, 2, list[k * 2 + 1]);
            
            setPending(list[k * 2], list[k * 2 + 1], -1);
            clearGarrisoned(aiUnit);
        }
        // True, meaning nothing was done, when every neighbour is blocked; the unit stays
        // garrisoned and the caller marks it done.
        return i == 0;
    }

    /**
     * Plans one AI unit's action without moving it. It sets moveToX, moveToY and pendingTarget and
     * returns false for the caller to walk the path (step 13), or returns true when there is
     * nothing to do. Behaviour codes in byte 7: 0 and unknown values attackNearby, 2
     * advanceOnEnemy, 3 attackFromOrigin, 4 advanceToCell, 5 advanceToTarget; bytes 8 and 9 are
     * their parameters.
     */
    boolean runUnitTurn()
    {
        // A garrisoned unit (bit 0) skips the behaviour logic and only tries to step to a
        // neighbouring cell.
        if(isGarrisoned(aiUnit))
            return leaveBuilding();
        // Behaviour 3 falls back to 0 once the unit has fewer than 10 troops.
        if(unitField(aiUnit, 7) == 3 && unitHpOf(aiUnit) < 10)
            setUnitField(aiUnit, 7, 0);
        int[] savedOrders = {
            unitField(aiUnit, 7), unitField(aiUnit, 8), unitField(aiUnit, 9)
        };
        // A long-range unit with 3 troops or less takes behaviour 5 against the target found, for
        // this turn only.
        if(unitHpOf(aiUnit) <= 3 && isLongRangeType(aiUnit))
        {
            int k = findTargetBuilding(aiUnit, getTeam(aiUnit));
            if(k != -1)
                setUnitOrders(aiUnit, 5, k, 1);
        }
        if(unitField(aiUnit, 7) == 5 && unitField(aiUnit, 9) == 1)
        {
            int l = unitField(aiUnit, 8);
            // A unit bound for a building (kind 1) that already belongs to BattleData.SIDE_ENEMY,
            // with more than 3 troops, switches to the nearest reachable building not owned by its
            // team. When there is none, it falls back to behaviour 0.
            if(unitHpOf(aiUnit) > 3 && getBuildingOwner(l) == BattleData.SIDE_ENEMY)
            {
                int i1 = findTargetBuilding(aiUnit, -1);
                if(i1 == -1)
                    setUnitOrders(aiUnit, 0, 0, 0);
                else
                    setUnitOrders(aiUnit, 5, i1, 1);
            }
        }
        behavior = unitField(aiUnit, 7);
        originX = unitColumnOf(aiUnit);
        originY = unitRowOf(aiUnit);
        moveToX = originX;
        moveToY = originY;
        pendingTarget = -1;
        // The unit's own move map is built before any behaviour runs, since all of them read
        // cellWeights.
        computeMoveMap(aiUnit);
        boolean unitDone;
        switch(behavior)
        {
        default:
        case 0:
            unitDone = attackNearby();
            break;

        case 2:
        	unitDone = advanceOnEnemy();
            break;
        case 3:
            unitDone = attackFromOrigin();
            break;

        case 4:
            unitDone = advanceToCell();
            break;

        case 5:
            unitDone = advanceToTarget();
            break;
        }
        candidates = null;
        // Fields 7 to 9 were saved in savedOrders before the overrides above, so any behaviour forced for
        // this turn is undone here. The reset of behaviour 3 to 0 happens before that save, so it
        // persists.
        setUnitOrders(aiUnit, savedOrders[0], savedOrders[1], savedOrders[2]);
        return unitDone;
    }

    /**
     * Behaviour 4 treats bytes 8 and 9 as a fixed target cell. The unit moves as close as it can,
     * and if a player unit is in range of where it stops, it targets the one with the fewest
     * troops.
     */
    boolean advanceToCell()
    {
        chooseMove(unitField(aiUnit, 8), unitField(aiUnit, 9));
        // A destination listed in buildingRecords ends the turn there without a target. Either way this
        // method returns false.
        if(findBuildingAt(moveToX, moveToY) != -1)
            return false;
        if(collectCandidates(aiUnit, moveToX, moveToY) > 0)
        {
            sortCandidates(candidates, candidateCount, 4);
            setPending(moveToX, moveToY, candidates[0]);
        }
        return false;
    }

    void setPending(int column, int row, int target)
    {
        moveToX = column;
        moveToY = row;
        pendingTarget = target;
    }

    /**
     * Exchange sort: each position is compared with every later one, and the pair is swapped when
     * the earlier value is larger, so the list ends ascending. Mode 0 sorts by defence plus
     * evasion, mode 4 by troops, and other modes leave the list unchanged. Troops [8, 3, 5] in
     * mode 4 become [5, 3, 8] after the first compare and [3, 5, 8] after the second.
     */
    void sortCandidates(int target[], int count, int mode)
    {
        switch(mode)
        {
        default:
            break;

        case 0:
            for(int i = 0; i < count - 1; i++)
            {
                for(int i1 = count - 1; i < i1; i1--)
                {
                    if(getDefense(target[i]) + getEvasion(target[i]) > getDefense(target[i1]) + getEvasion(target[i1]))
                        swapEntries(target, i, i1);
                }

            }

            break;

        case 4:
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

    /**
     * Lists the living player units on the map that unit could hit from (column, row): the
     * distance must lie in its range band, and its attack for the target's move type must be above
     * 0.
     */
    int collectCandidates(int unit, int column, int row)
    {
        candidateCount = 0;
        candidates = null;
        candidates = new int[unitCount];
        for(int i = 0; i < unitCount; i++)
            if(getTeam(i) == BattleData.SIDE_PLAYER && unitHpOf(i) != 0 && !isGarrisoned(i) && !isCarried(i) && inAttackRange(unit, unitDistanceTo(i, column, row)) && canAttackTarget(unit, i))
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
        int k = findBuildingAt(column, row);
        // Spreads a distance map from the destination into cellScores while cellWeights keeps the
        // unit's own move map. The unit then picks, among the cells it can reach, those scoring
        // highest, that is, nearest the destination.
        simulateMapCost(column, row, getMoveType(aiUnit));
        // 220 ints hold 110 cells. The unit's own cell is stored first, so with no other
        // qualifying cell randomBelow(1) gives 0 and the unit stays where it is.
        int[] list = new int[220];
        list[0] = unitColumnOf(aiUnit);
        list[1] = unitRowOf(aiUnit);
        candidateIndex++;
        for(int i1 = 0; i1 < mapCols * mapRowCount; i1++)
        {
            if(cellWeights[i1] <= 0) continue;
            int x = i1 % mapCols;
            int y = i1 / mapCols;
            int unitId = findUnitAt(x, y);
            // Cells held by other units are skipped; the unit's own cell is allowed.
            if(unitId != -1 && aiUnit != unitId) continue;
            int adjacentIndex = findBuildingAt(x, y);
            // Building cells other than the destination are off limits unless the unit can capture
            // (types 6 and 9).
            if(adjacentIndex != -1 && adjacentIndex != k && !canOccupy(aiUnit)) continue;
            int bonus = getMovement(aiUnit) - 4;
            if(bonus > 0) bonus = 0;
            // bonus is never above 0, so for a movement below 4, cells scoring a little under the
            // best so far still qualify. With movement 2 and a best of 5, a score of 4 is accepted
            // because 4 > 3. This tolerance covers only cells met after the best one, since a
            // higher score empties the list.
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
        cellScores = null;
    }
    boolean isShowingInfo;
    static int activeSide;
    static int scoreGold;
    static int musicOff;
    private MidiPlayer musicPlayer;
    static byte[] cellFlags;
    int unitStride;
    int frameLeft;
    int topLimit;
    int listWidth;
    int listHeight;
    int infoWidth;
    int infoHeight;
    int menuCursor;
    int commandCursor;
    int pathSteps;
    int actionType;
    int attackDistance;
    int markerStartX;
    int markerStartY;
    int markerEndX;
    int markerEndY;
    int statCount;
    int targetBuilding;
    int sectionLimit;
    int gridSize;
    int targetCarrier;
    int unitRecordSize;
    int mapLeft;
    int buttonWidth;
    int[] unitPos2;
    int mapStartX;
    int mapStartY;
    int textEnd;
    int textTop;
    int spriteFrames;
    final int unitRange;
    int hintLeft;
    int curZoom;
    int colCount;
    byte[] terrainFlags;
    int unitSlots;
    int curDepth;
    int leftSpeedMod;
    int leftSpeedMod2;
    boolean boardFlag;
    int difficulty3;
    int attackerTerrain;
    int boardFlag2;
    int attackDamageB;
    int lastKeyAction;
    int selectedCell;

    /**
     * Behaviour 5: byte 9 says whether byte 8 is a unit (0) or a building (1), and any other kind
     * leaves the destination at (0, 0). After the move the unit targets the player unit with the
     * fewest troops in range of its new cell, as advanceToCell does.
     */
    boolean advanceToTarget() {
        int targetIndex = unitField(aiUnit, 8);
        int targetKind = unitField(aiUnit, 9);
        int destX = 0;
        int destY = 0;
        switch (targetKind) {
            case 0:
                // A carried unit is found through its carrier (field 1 holds the carrier's index).
                // A unit in a castle has the castle's index in field 1, where garrisonUnit puts it,
                // so the destination is that castle's cell.
                if (isCarried(targetIndex)) {
                    targetIndex = unitColumnOf(targetIndex);
                }
                if (isGarrisoned(targetIndex)) {
                    targetIndex = unitColumnOf(targetIndex);
                    destX = getBuildingX(targetIndex);
                    destY = getBuildingY(targetIndex);
                    break;
                }
                destX = unitColumnOf(targetIndex);
                destY = unitRowOf(targetIndex);
                break;
            case 1:
                destX = getBuildingX(targetIndex);
                destY = getBuildingY(targetIndex);
                break;
            default:
                break;
        }
        chooseMove(destX, destY);
        if (findBuildingAt(moveToX, moveToY) != -1) {
            return false;
        }
        if (collectCandidates(aiUnit, moveToX, moveToY) > 0) {
            sortCandidates(candidates, candidateCount, 4);
            setPending(moveToX, moveToY, candidates[0]);
        }
        // Units of type 15 or 16 still move but never keep a pending target.
        if (isLongRangeType(aiUnit)) {
            pendingTarget = -1;
        }
        return false;
    }

    /**
     * Behaviour 0: attack from where the unit stands if it can. Otherwise it looks for player
     * units within the threshold distance and moves to strike the weakest one that has a reachable
     * attack cell. It returns true only when neither works, so the caller marks the unit done.
     */
    boolean attackNearby() {
        if (!attackFromOrigin()) {
            return false;
        }
        // The threshold is 80% of the movement, rounded down, plus the range. Example: movement 5
        // and range 2 give 5*8/10 + 2 = 6.
        int costThreshold = (getMovement(aiUnit) * 8 / 10) + getMaxRange(aiUnit);
        if (collectReachableUnits(costThreshold) == 0) {
            return true;
        }
        sortCandidates(candidates, candidateCount, 0);
        return selectMoveTarget();
    }

    /**
     * Tries the candidates in sorted order. For each, it lists reachable cells that are free (or
     * the unit's own), hold no building and lie within range of that candidate, and it picks one
     * at random. The first candidate with any such cell wins, and the result is true only when
     * none had one.
     */
    boolean selectMoveTarget() {
        int hitCount = 0;
        int[] hits = new int[mapCols * mapRowCount * 2];
        for (int candidateIndex = 0; candidateIndex < candidateCount; candidateIndex++) {
            hitCount = 0;
            for (int cellIndex = 0; cellIndex < mapCols * mapRowCount; cellIndex++) {
                if (cellWeights[cellIndex] > 0) {
                    int cellX = cellIndex % mapCols;
                    int cellY = cellIndex / mapCols;
                    int unitHere = findUnitAt(cellX, cellY);

                    if ((aiUnit == unitHere || unitHere == -1)
                            && findBuildingAt(cellX, cellY) == -1) {
                        if (inAttackRange(aiUnit, unitDistanceTo(candidates[candidateIndex], cellX, cellY))) {
                            hits[hitCount * 2] = cellX;
                            hits[hitCount * 2 + 1] = cellY;
                            hitCount++;
                        }
                    }
                }
            }
            if (hitCount != 0) {
                int pick = randomBelow(hitCount);
                setPending(hits[pick * 2], hits[pick * 2 + 1], candidates[candidateIndex]);
                if (isLongRangeType(aiUnit)) {
                    pendingTarget = -1;
                }
                break;
            }
        }
        candidates = null;
        candidateCount = 0;
        return hitCount == 0;
    }

    /**
     * Like collectCandidates, but it uses the plain Manhattan distance from the unit's current
     * cell up to range, ignoring terrain and range bands.
     */
    int collectReachableUnits(int range) {
        candidateCount = 0;
        candidates = null;
        candidates = new int[unitCount];
        int unitIndex = 0;
        while (unitIndex < unitCount) {
            if (getTeam(unitIndex) == BattleData.SIDE_PLAYER
                    && unitHpOf(unitIndex) != 0
                    && !isGarrisoned(unitIndex)
                    && !isCarried(unitIndex)
                    && unitDistance(aiUnit, unitIndex) <= range
                    && canAttackTarget(aiUnit, unitIndex)) {
                candidates[candidateCount] = unitIndex;
                candidateCount++;
            }
            unitIndex++;
        }
        return candidateCount;
    }

    /**
     * Behaviour 3, and the first try of behaviours 0 and 2. If a player unit is in range of the
     * current cell, the unit stays put, since moveToX and moveToY still hold the origin, targets
     * the weakest by defence plus evasion and returns false. True means no target is in range from
     * here.
     */
    boolean attackFromOrigin() {
        if (collectCandidates(aiUnit, originX, originY) == 0) {
            return true;
        }
        sortCandidates(candidates, candidateCount, 0);
        setPending(moveToX, moveToY, candidates[0]);
        return false;
    }

    /**
     * Behaviour 2 tries four things in turn. It attacks in place if it can. Otherwise it moves to
     * attack anything within movement plus maximum range. Failing that, it walks towards the
     * nearest enemy unit, or, with none on the map, towards the nearest building of its own team
     * within movement * 4.
     */
    boolean advanceOnEnemy() {
        if (!attackFromOrigin()) {
            return false;
        }
        if (collectReachableUnits(getMovement(aiUnit) + getMaxRange(aiUnit)) > 0) {
            sortCandidates(candidates, candidateCount, 0);
            if (!selectMoveTarget()) {
                if (isLongRangeType(aiUnit)) {
                    pendingTarget = -1;
                }
                return false;
            }
        }
        int targetUnit = findNearestEnemy(aiUnit);
        if (targetUnit != -1) {
            chooseMove(unitColumnOf(targetUnit), unitRowOf(targetUnit));
        } else {
            targetUnit = findTargetBuilding(aiUnit, getTeam(aiUnit));
            chooseMove(getBuildingX(targetUnit), getBuildingY(targetUnit));
        }
        return false;
    }

    /**
     * Nearest living unit on the map of any other team, by Manhattan distance. Only a strictly
     * smaller distance replaces the best, so ties keep the lowest index.
     */
    int findNearestEnemy(int unitIndex) {
        int target = -1;
        int bestDist = 9999;
        int team = getTeam(unitIndex);
        for (int other = 0; other < unitCount; other++) {
            if (getTeam(other) != team
                    && unitHpOf(other) > 0
                    && !isGarrisoned(other)
                    && !isCarried(other)) {
                int dist = unitDistance(unitIndex, other);
                if (bestDist > dist) {
                    bestDist = dist;
                    target = other;
                }
            }
        }
        return target;
    }

    /**
     * Writes bytes 7, 8 and 9: behaviour, target and target kind.
     */
    void setUnitOrders(int unitIndex, int behavior, int target, int targetKind) {
        setUnitField(unitIndex, 7, behavior);
        setUnitField(unitIndex, 8, target);
        setUnitField(unitIndex, 9, targetKind);
    }

    /**
     * Looks at buildings 0 to 7 that the unit can reach, meaning cellScores is nonzero at the
     * building's cell after spreading from the unit, and returns the nearest by Manhattan
     * distance. With targetTeam -1 it takes any building not owned by the unit's team; otherwise
     * only buildings owned by targetTeam and closer than movement * 4. Here moveCost holds the
     * building's owner. Returns -1 when nothing qualifies.
     */
    int findTargetBuilding(int unitIndex, int targetTeam) {
        int best = -1;
        int bestCost = 9999;
        int team = getTeam(unitIndex);
        simulateMapCost(
                unitColumnOf(unitIndex),
                unitRowOf(unitIndex),
                getMoveType(unitIndex));
        for(int candidate = 0; candidate < 8; candidate++) {
            int moveCost = buildingOwner(candidate);
            if (moveCost == -1) { break;}

            if (cellScores[getBuildingX(candidate) + getBuildingY(candidate) * mapCols] != 0) {
                int cellCost = unitDistanceTo(
                        unitIndex,
                        getBuildingX(candidate),
                        getBuildingY(candidate));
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
                    && cellCost < (getMovement(unitIndex) * 4)
                ) {
                    bestCost = cellCost;
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Runs the move-cost spread with a budget of 120 into a fresh cellScores array by pointing
     * cellWeights at it for the duration, then puts back a copy of the old cellWeights. blockMap
     * is null outside computeMoveMap, so no cell is blocked. On terrain with no extra cost a
     * neighbour of the start gets 119 and the next ring 118. cellWeights must already exist, since
     * its length is read first.
     */
    void simulateMapCost(int column, int row, int moveType) {
        byte[] savedCells = new byte[cellWeights.length];
        for (int copyIndex = 0; copyIndex < cellWeights.length; copyIndex++) {
            savedCells[copyIndex] = cellWeights[copyIndex];
        }
        cellScores = null;
        cellScores = new byte[mapCols * mapRowCount];
        cellWeights = cellScores;
        spreadMoveCost(column, row, 120, moveType);
        cellWeights = savedCells;
    }

    boolean isLongRangeType(int unitIndex) {
        // Types 15 and 16 are the only ones that shoot from two cells away up to five or six.
        int type = getUnitType(unitIndex);
        return type == 15 || type == 16;
    }

    /**
     * Drives the battle map one step per frame: the key is polled once, the current step acts, and
     * drawCurrentScreen draws for the step as it stands afterwards. Steps 0 to 5 cover setup, turn
     * checks, player input and the AI. Steps 10 to 16 cover moving and attacking, 20 to 26 menus
     * and overlays, and 30 to 47 unit menus, lists and prompts. Steps 50 to 53 play the level
     * intro, and step 100 shows a timed banner.
     */
    void updateScene(Graphics graphics) {
        int key = pollKey();
        isShowingInfo = false;
        switch (getStep()) {
            case 0:
                clearCache();
                // Loads the units and buildings, starts round 1 with BattleData.SIDE_PLAYER to
                // act, and centres on the first living player unit.
                loadLevel();
                mapCursorX = 7;
                mapCursorY = 7;
                viewCol = 0;
                viewRow = 0;
                turnNumber = 1;
                currentSide = BattleData.SIDE_PLAYER;
                menuCursor = 0;
                commandCursor = 0;
                clearRepeatKey();
                requestMusic(101);
                for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
                    if (getTeam(unitIndex) == BattleData.SIDE_PLAYER && unitHpOf(unitIndex) != 0) {
                        centerOn(unitIndex);
                        break;
                    }
                }
                drawMapView(graphics);
                nextStep();
                break;
            case 1:
                drawMapView(graphics);
                drawUnits(graphics);
                // setStep(47) comes before pushState, so when the intro banner (image 97) ends,
                // popState lands on step 47. That step shows whose turn it is and then continues
                // at step 2.
                setStep(47);
                pushState();
                showMessage(97, 20);
                break;
            case 2:
                drawMapView(graphics);
                drawUnits(graphics);
                if (subStep == 0 && currentSide == BattleData.SIDE_PLAYER) {
                    subStep++;
                }
                // Checked on every pass through step 2, that is after each player action and each
                // AI unit.
                if (isVictory(currentLevel)) {
                    insertScore();
                    // setScreen(9) followed by pushState pushes the save prompt. showMessage then
                    // switches back to screen 7 to show the victory banner for 30 frames, after
                    // which popping opens the save prompt with its images reloaded.
                    setScreen(9);
                    // The level counter, the totalTurns reward and unlockedLevels only advance when not in
                    // replay. unlockedLevels follows the level only while it is 8 or below.
                    if (!replayMode) {
                        currentLevel++;
                        levelsWon = currentLevel;
                        totalTurns = totalTurns + turnNumber;
                        if (unlockedLevels < currentLevel && unlockedLevels <= 8) {
                            unlockedLevels = currentLevel;
                        }
                    }
                    clearRepeatKey();
                    requestMusic(107);
                    pushState();
                    showMessage(86, 30);
                } else if (isDefeat(currentLevel)) {
                    // The same pattern for a defeat: banner 83, then the prompt on screen 10.
                    setScreen(10);
                    pushState();
                    showMessage(83, 30);
                } else {
                    // Step 3 takes player input; on the AI side step 5 moves the next unit.
                    setStep(3);
                    if (currentSide == BattleData.SIDE_ENEMY) {
                        setStep(5);
                    }
                }
                break;
            case 3:
                drawMapView(graphics);
                drawUnits(graphics);
                switch (key) {
                    case 48:
                        // Here pushState comes before setStep, so the pushed state is 3, and
                        // popping from 24 returns to cursor control.
                        subStep = 0;
                        pushState();
                        paintOverviewMap(graphics);
                        setStep(24);
                        break;
                    // Soft-left pushes step 3 and opens the in-battle menu. Music stops while the
                    // menu is open, and handleGameMenuKey restarts it when the menu is closed with
                    // soft-right.
                    case KEY_SOFT_LEFT:
                        subStep = 0;
                        pushState();
                        setStep(20);
                        if (musicOff == 0) {
                            musicPlayer.stop();
                        }
                        break;
                    case KEY_SOFT_RIGHT:
                        // Soft-right over a unit opens its info panel.
                        int unitAt = findUnitAt(mapCursorX, mapCursorY);
                        if (unitAt != -1) {
                            selectedUnit = unitAt;
                            subStep = 0;
                            pushState();
                            setStep(31);
                        }
                        break;
                    case KEY_SELECT:
                        selectAtCursor();
                        clearKey();
                        break;
                    default:
                        handleMapKey(key);
                        break;
                }
                break;
            case 4:
                // Combat returns here through the state pushed before it. The stack is cleared,
                // and step 2 checks for victory and defeat.
                clearStack();
                setStep(2);
                break;
            case 5:
                drawMapView(graphics);
                drawUnits(graphics);
                if (subStep == 0) {
                    subStep++;
                }
                // AI units act one per pass through step 5. When none is ready, the turn passes
                // back with the turn banner.
                aiUnit = findReadyUnit(BattleData.SIDE_ENEMY);
                if (aiUnit == -1) {
                    endTurn();
                    setStep(47);
                } else {
                    centerOn(aiUnit);
                    // false means a destination is set and step 13 walks it. true means there is
                    // nothing to do, so the unit is marked done and step 2 continues.
                    if (!runUnitTurn()) {
                        setStep(13);
                    } else {
                        markDone(aiUnit);
                        setStep(2);
                    }
                }
                break;
            case 10:
                handleMoveKey(key);
                break;
            case 11:
                confirmAction();
                break;
            case 12:
                handleActionKey(key);
                break;
            case 13:
                // nextStep moves on to step 14 first. findPathStep with a limit of 30 then counts
                // the steps needed to climb from the destination to the unit's cell, and
                // performMove walks them one per frame.
                nextStep();
                pathSteps = findPathStep(moveToX, moveToY, 30);
                break;
            case 14:
                performMove();
                break;
            case 15:
                handleTargetKey(key);
                break;
            case 16:
                // AI attack after a move: records both units and their terrain, pushes step 4 to
                // return to, and opens the combat screen.
                attackerIndex = aiUnit;
                defenderIndex = pendingTarget;
                attackerCell = terrainAt(unitColumnOf(aiUnit), unitRowOf(aiUnit));
                defenderCell = terrainAt(unitColumnOf(pendingTarget), unitRowOf(pendingTarget));
                attackDistance = unitDistance(aiUnit, pendingTarget);
                setStep(4);
                subStep = 0;
                pushState();
                setScreen(8);
                break;
            case 20:
                handleGameMenuKey(key);
                break;
            case 23:
                handleMissionInfoKey(key);
                break;
            case 24:
                if (subStep == 0) {
                    subStep++;
                }
                switch (key) {
                    case KEY_SOFT_RIGHT:
                    case KEY_SELECT:
                        popState();
                        break;
                    default:
                        break;
                }
                break;
            case 25:
            case 26:
                if (subStep == 0) {
                    subStep++;
                }
                switch (key) {
                    case KEY_SOFT_LEFT:
                    case KEY_SELECT:
                        cellWeights = null;
                        centerOn(selectedUnit);
                        popState();
                        break;
                    case KEY_SOFT_RIGHT:
                        break;
                    default:
                        handleMapKey(key);
                        break;
                }
                break;
            case 30:
                handleActionKey(key);
                break;
            case 31:
                drawMapView(graphics);
                drawUnits(graphics);
                handleInfoKey(key);
                break;
            case 40:
                handleConfirmKey(key);
                break;
            case 41:
                handleUnloadKey(key);
                break;
            case 42:
                handleUnitListKey(key);
                break;
            case 43:
                handleUnitDetailKey(key);
                break;
            case 44:
                handleSortieKey(key);
                break;
            case 45:
                handleConfirmKey(key);
                break;
            case 46:
                handleConfirmKey(key);
                break;
            case 47:
                drawMapView(graphics);
                drawUnits(graphics);
                setStep(2);
                pushState();
                showMessage(84 + currentSide, 20);
                break;
            case 50:
                // The two markers start at (15, 95) and (90, 20) and travel towards the level's
                // site. drawCurrentScreen clears the screen in this step and moves on to 51.
                mapStartX = 15;
                mapStartY = 95;
                markerStartX = 90;
                markerStartY = 20;
                // BATTLE_SITES holds one (x, y) pair per level.
                markerEndX = BattleData.BATTLE_SITES[currentLevel * 2];
                markerEndY = BattleData.BATTLE_SITES[currentLevel * 2 + 1];
                animFrame = 0;
                break;
            case 51:
            case 52:
                switch (key) {
                    case 1:
                        if (storyScroll > 0) {
                            storyScroll--;
                        }
                        break;
                    case 6:
                        // Three lines show at a time, so storyScroll stops at length - 3.
                        if (storyScroll < BattleData.STORY_BATTLE_TEXT[currentLevel].length - 3) {
                            storyScroll++;
                        }
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_SELECT:
                        storyScroll = 0;
                        setStep(53);
                        break;
                    case KEY_SOFT_RIGHT:
                        setScreen(2);
                        break;
                    default:
                        break;
                }
                break;
            case 53:
                // Releases the intro images before step 0 loads the level.
                unloadImage(1);
                unloadImage(9);
                unloadImage(98);
                unloadImage(99);
                setStep(0);
                break;
            case 100:
                // Select cuts the banner short. Otherwise it counts down, and at 0 the state
                // pushed before showMessage returns.
                if (key == KEY_SELECT) {
                    messageFrames = 0;
                }
                if (messageFrames > 0) {
                    messageFrames--;
                } else {
                    popState();
                }
                break;
            default:
                break;
        }
        // Drawing follows handling, so a step changed above is drawn at its new value in this same
        // frame.
        drawCurrentScreen(graphics);
    }

    /**
     * Any of the three confirm or back keys closes the detail view by popping back to the list.
     */
    void handleUnitDetailKey(int key) {
        if (subStep == 0) {
            subStep++;
        }
        switch (key) {
            case KEY_SOFT_LEFT:
            case KEY_SOFT_RIGHT:
            case KEY_SELECT:
                popState();
                break;
            default:
                break;
        }
    }

    /**
     * Step 44: a unit taken out of a building stands on the building cell and must be placed on
     * one of its eight neighbours. Soft-right puts it back into the building. Select on a valid
     * cell either boards a carrier there or places the unit, which then counts as done.
     */
    void handleSortieKey(int key) {
        if (subStep == 0) {
            subStep++;
        }
        switch (key) {
            case KEY_SOFT_RIGHT:
                markGarrisoned(placedUnit);
                setUnitField(placedUnit, 1, selectedBuilding);
                setUnitField(placedUnit, 2, 0);
                centerOn(placedUnit);
                popState();
                break;
            case KEY_SELECT:
                int fromX = unitColumnOf(placedUnit);
                int fromY = unitRowOf(placedUnit);
                // The target must be one of the eight cells around the unit; its own cell and
                // anything further away are ignored.
                if ((fromX == mapCursorX && fromY == mapCursorY) || fromX + 1 < mapCursorX || fromX - 1 > mapCursorX || fromY + 1 < mapCursorY || fromY - 1 > mapCursorY) {
                    break;
                }
                if (canStandAt(mapCursorX, mapCursorY, getMoveType(placedUnit))) {
                    commandCursor = 0;
                    int target = findUnitAt(mapCursorX, mapCursorY);
                    int targetType = getUnitType(target);
                    // A unit of type 17 or 20 at the target is boarded through state 40.
                    // canStandAt lets these cells through.
                    if (targetType == 17 || targetType == 20) {
                        if (!canBoard(placedUnit, target)) {
                            break;
                        }
                        selectedUnit = placedUnit;
                        targetCarrier = target;
                        actionType = 4;
                        subStep = 0;
                        pushState();
                        setStep(40);
                    } else {
                        setUnitField(placedUnit, 1, mapCursorX);
                        setUnitField(placedUnit, 2, mapCursorY);
                        markDone(placedUnit);
                        clearStack();
                        setStep(3);
                    }
                    break;
                }
                break;
            default:
                handleMapKey(key);
                break;
        }

    }

    /**
     * Only byte 0, ground entry, is checked, whatever the type argument.
     */
    boolean canStandAt(int x1, int y1, int type) {
        if (x1 < 0 || x1 >= mapCols) {
            return false;
        }
        if (y1 < 0 || y1 >= mapRowCount) {
            return false;
        }
        if (terrainStats[tableOffset(terrainStats, 6, terrainAt(x1, y1)) + 0] == 0) {
            return false;
        }
        if (findBuildingAt(x1, y1) != -1) {
            return false;
        }
        int unitAtCell = findUnitAt(x1, y1);
        if (unitAtCell != -1) {
            int unitTypeAt = getUnitType(unitAtCell);
            // Only units of type 17 or 20 may share the cell.
            if (unitTypeAt != 17 && unitTypeAt != 20) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called once per frame in step 14. While pathSteps is above 0, the unit advances one cell:
     * findPathStep from the destination with pathSteps - 1 climbing steps gives the next cell. For
     * a 3-step path it visits the cells 2, 1 and 0 steps from the destination, and on the next
     * call the arrival rules run.
     */
    void performMove() {
        if (pathSteps == 0) {
            markDone(aiUnit);
            int cellIdx = findBuildingAt(moveToX, moveToY);
            // Arriving on a building captures it for BattleData.SIDE_ENEMY and garrisons the unit
            // there.
            if (cellIdx != -1) {
                if (buildingOwner(cellIdx) != BattleData.SIDE_ENEMY) {
                    setBuildingOwner(cellIdx, BattleData.SIDE_ENEMY);
                }
                garrisonUnit(aiUnit, cellIdx);
                // A unit carried by the mover has its carried bit cleared and goes into the same
                // cell.
                int loaded = findPassenger(aiUnit);
                if (loaded != -1) {
                    clearCarried(loaded);
                    markDone(loaded);
                    garrisonUnit(loaded, cellIdx);
                }
            }
            // Target kind 2 makes byte 8 a round number. From that round on, a carrier that has
            // arrived drops its passenger on a random side.
            if (unitField(aiUnit, 9) == 2 && turnNumber >= unitField(aiUnit, 8)) {
                int loaded = findPassenger(aiUnit);
                // (dx, dy) offsets of the four neighbouring cells.
                int[] offsets = {0, -1, -1, 0, 1, 0, 0, 1};
                // dirIndex is even, from 0 to 6, and picks one (dx, dy) pair. Example: randomBelow
                // returns 2, so dirIndex is 4, and the carried unit is dropped at (moveToX + 1,
                // moveToY).
                int dirIndex = 2 * randomBelow(4);
                setUnitField(loaded, 1, moveToX + offsets[dirIndex]);
                setUnitField(loaded, 2, moveToY + offsets[dirIndex + 1]);
                clearCarried(loaded);
                markDone(loaded);
            }
            setStep(2);
            // With a pending target the attack follows in step 16; otherwise step 2 checks the
            // result and picks the next unit.
            if (hasPendingTarget()) {
                setStep(16);
            }
            return;
        }
        pathSteps--;
        int stepCell = findPathStep(moveToX, moveToY, pathSteps);
        setUnitField(aiUnit, 1, stepCell % mapCols);
        setUnitField(aiUnit, 2, stepCell / mapCols);
        centerOn(aiUnit);
    }

    boolean hasPendingTarget() {
        return pendingTarget != -1;
    }

    /**
     * Closes the mission description and releases cellFlags.
     */
    void handleMissionInfoKey(int key) {
        if (subStep == 0) {
            subStep++;
        }
        switch (key) {
            case KEY_SOFT_LEFT:
            case KEY_SELECT:
                popState();
                cellFlags = null;
                System.gc();
                break;
            default:
                break;
        }
    }

    /**
     * Step 15: the cursor picks an enemy inside the selected unit's range band. Confirming marks
     * the attacker done, pushes step 4 and opens the combat screen.
     */
    void handleTargetKey(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:
                centerOn(selectedUnit);
                popState();
                break;
            case KEY_SELECT:
                if (!cellInAttackRange(selectedUnit, mapCursorX, mapCursorY)) {
                    break;
                }
                int unitAt = findUnitAt(mapCursorX, mapCursorY);
                if (unitAt < 0 || currentSide == getTeam(unitAt)) {
                    break;
                }
                attackerIndex = selectedUnit;
                defenderIndex = unitAt;
                attackerCell = terrainAt(unitColumnOf(selectedUnit), unitRowOf(selectedUnit));
                defenderCell = terrainAt(mapCursorX, mapCursorY);
                attackDistance = unitDistanceTo(selectedUnit, mapCursorX, mapCursorY);
                markDone(selectedUnit);
                setStep(4);
                pushState();
                commandCursor = 0;
                setScreen(8);
                break;
            default:
                handleMapKey(key);
                break;
        }
    }

    /**
     * Step 41: the passenger stands on its carrier's cell and may be dropped on one of the four
     * neighbours that computeReachMap mode 0 marked with 1. Soft-left puts it back on board.
     */
    void handleUnloadKey(int key) {
        switch (key) {
            case KEY_SOFT_LEFT:
                setUnitField(placedUnit, 1, targetCarrier);
                setUnitField(placedUnit, 2, 0);
                markCarried(placedUnit);
                centerOn(targetCarrier);
                popState();
                break;
            case KEY_SELECT:
                if (findUnitAt(mapCursorX, mapCursorY) != -1 || cellWeights[mapCursorX + mapCols * mapCursorY] != 1) {
                    break;
                }
                commandCursor = 0;
                setUnitField(placedUnit, 1, mapCursorX);
                setUnitField(placedUnit, 2, mapCursorY);
                markDone(placedUnit);
                // hasMoved is set by the default branch of confirmAction.
                if (hasMoved) {
                    markDone(targetCarrier);
                }
                clearStack();
                setStep(3);
                break;
            default:
                handleMapKey(key);
                break;
        }
    }

    /**
     * Step 11, once per frame: walks selectedUnit one cell towards the cursor the same way
     * performMove does. When pathSteps reaches 0 it applies actionType: 1 and 4 board the carrier,
     * 2 garrisons in an own building, 3 captures and garrisons, and anything else opens the
     * post-move menu.
     */
    void confirmAction() {
        if (subStep == 0) {
            subStep++;
        }
        if (pathSteps == 0) {
            switch (actionType) {
                case 1:
                case 4:
                    markDone(selectedUnit);
                    boardUnit(selectedUnit, targetCarrier);
                    // A boarding unit keeps no more troops than its carrier has.
                    if (unitHpOf(selectedUnit) > unitHpOf(targetCarrier)) {
                        setUnitHp(selectedUnit, unitHpOf(targetCarrier));
                    }
                    clearStack();
                    setStep(3);
                    break;
                case 2:
                    markDone(selectedUnit);
                    garrisonUnit(selectedUnit, targetBuilding);
                    int loaded = findPassenger(selectedUnit);
                    if (loaded != -1) {
                        clearCarried(loaded);
                        markDone(loaded);
                        garrisonUnit(loaded, targetBuilding);
                    }
                    clearStack();
                    setStep(3);
                    break;
                case 3:
                    setBuildingOwner(targetBuilding, getTeam(selectedUnit));
                    markDone(selectedUnit);
                    garrisonUnit(selectedUnit, targetBuilding);
                    clearStack();
                    setStep(3);
                    break;
                default:
                    // Any other action type moves on to state 12 with hasMoved set.
                    hasMoved = true;
                    setStep(12);
                    break;
            }
            return;
        }
        pathSteps--;
        int stepCell = findPathStep(mapCursorX, mapCursorY, pathSteps);
        setUnitField(selectedUnit, 1, stepCell % mapCols);
        setUnitField(selectedUnit, 2, stepCell / mapCols);
    }

    void setBuildingOwner(int building, int owner) {
        // Every unit garrisoned in this building changes owner together with it.
        for (int i = 0; i < unitCount; i++) {
            if (isGarrisoned(i) && unitColumnOf(i) == building) {
                setUnitField(i, 0, owner);
            }
        }
        setBuildingOwnerByte(building, owner);
    }

    void setBuildingOwnerByte(int building, int owner) {
        // Each buildingRecords record is 3 bytes, with the owner at byte 0. Example: building 4
        // writes buildingRecords[12].
        buildingRecords[building * 3 + 0] = (byte) owner;
    }

    /**
     * Byte 1 becomes the building index and byte 2 is zeroed. The unit leaves the map, since
     * findUnitAt and drawUnits skip garrisoned units.
     */
    void garrisonUnit(int unitIndex, int building) {
        markGarrisoned(unitIndex);
        setUnitField(unitIndex, 1, building);
        setUnitField(unitIndex, 2, 0);
    }

    void markGarrisoned(int unitIndex) {
        // Bit 0 of field 3 flags a unit as garrisoned. OR-ing it in leaves the other bits alone.
        setUnitField(unitIndex, 3, unitField(unitIndex, 3) | 1);
    }

    /**
     * Byte 1 becomes the carrier's index, and the passenger's troops are capped at the carrier's.
     */
    void boardUnit(int unitIndex, int target) {
        markCarried(unitIndex);
        setUnitField(unitIndex, 1, target);
        setUnitField(unitIndex, 2, 0);
        int targetHp = unitHpOf(target);
        if (targetHp < unitHpOf(unitIndex)) {
            setUnitHp(unitIndex, targetHp);
        }
    }

    void markCarried(int unitIndex) {
        // Bit 1 of field 3 flags a unit as carried. clearCarried removes only this bit.
        setUnitField(unitIndex, 3, unitField(unitIndex, 3) | 2);
    }

    void clearCarried(int unitIndex) {
        setUnitField(unitIndex, 3, unitField(unitIndex, 3) & ~2);
    }

    /**
     * Yes/no prompt for steps 40, 45 and 46: left and right toggle commandCursor. Yes walks the
     * unit to the cursor cell in step 11, where confirmAction carries out actionType; no cancels.
     */
    void handleConfirmKey(int key) {
        if (subStep == 0) {
            subStep++;
        }
        switch (key) {
            case 2:
            case 5:
                commandCursor++;
                commandCursor %= 2;
                break;
            case KEY_SOFT_LEFT:
            case KEY_SELECT:
                switch (commandCursor) {
                    case 0:
                        pathSteps = findPathStep(mapCursorX, mapCursorY, 30);
                        setStep(11);
                        return;
                    case 1:
                        // An action of type 4 came from a pushed state in handleSortieKey, so
                        // cancelling pops back to it instead of clearing the stack.
                        if (actionType == 4) {
                            targetCarrier = -1;
                            selectedUnit = -1;
                            popState();
                            return;
                        }
                        clearStack();
                        setStep(3);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Step 10: select on a reachable cell decides the action. The unit boards a carrier (type 17
     * or 20), garrisons in an own building, captures another building if it can, or moves to an
     * empty cell. An unreachable cell recentres the view on the unit, and an occupied cell that
     * fits none of these does nothing.
     */
    void handleMoveKey(int key) {
        if (subStep == 0) {
            subStep++;
        }
        switch (key) {
            case KEY_SOFT_RIGHT:
                centerOn(selectedUnit);
                commandCursor = 0;
                popState();
                break;
            case KEY_SELECT:
                if (cellWeights[mapCursorX + mapCursorY * mapCols] <= 0) {
                    centerOn(selectedUnit);
                    updatePanelSide();
                    break;
                }
                actionType = 0;
                int unitAt = findUnitAt(mapCursorX, mapCursorY);
                // A unit of type 17 or 20 that can be boarded takes priority. Otherwise
                // the cell or empty-ground cases apply.
                if ((getUnitType(unitAt) != 17 && getUnitType(unitAt) != 20) || !canBoard(selectedUnit, unitAt)) {
                    int cellIdx = findBuildingAt(mapCursorX, mapCursorY);
                    if (cellIdx >= 0) {
                        commandCursor = 0;
                        targetBuilding = cellIdx;
                        if (getTeam(selectedUnit) == getBuildingOwner(targetBuilding)) {
                            actionType = 2;
                            setStep(45);
                            break;
                        }
                        if (canOccupy(selectedUnit)) {
                            actionType = 3;
                            setStep(46);
                        }
                    } else if (unitAt < 0) {
                        for (int byteIndex = 0; byteIndex < 10; byteIndex++) {
                            // The record is saved only before a plain move, so the post-move menu
                            // can undo it.
                            savedUnitData[byteIndex] = unitRecords[10 * selectedUnit + byteIndex];
                        }
                        pathSteps = findPathStep(mapCursorX, mapCursorY, 30);
                        setStep(11);
                    }
                    break;
                }
                commandCursor = 0;
                targetCarrier = unitAt;
                actionType = 1;
                setStep(40);
                break;
            default:
                handleMapKey(key);
                break;
        }
    }

    /**
     * Only types 6 and 9 can capture buildings; chooseMove also lets only them path through other
     * buildings.
     */
    boolean canOccupy(int unitIndex) {
        int actionCode = getUnitType(unitIndex);
        return actionCode == 6 || actionCode == 9;
    }

    boolean canBoard(int unitIndex, int target) {
        if (unitIndex == target) {
            return false;
        }
        // Fliers (move type 1) never board. Units that carry, or are carried by, another unit are
        // also excluded.
        if (getMoveType(unitIndex) == 1) {
            return false;
        }
        if (findPassenger(target) != -1 || findPassenger(unitIndex) != -1) {
            return false;
        }
        return true;
    }

    // Climbs the cellWeights gradient from (x1, y1); returns the cell reached after the given
    // number of steps, or the number of steps taken once no higher neighbour is left.
    int findPathStep(int x1, int y1, int steps) {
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
            // A neighbour must be strictly higher to be taken. The highest wins, and ties go to
            // the first checked in the order left, right, up, down. On a move map the unit's own
            // cell is the peak, so climbing from a destination traces the path back to the unit.
            byte best = cellWeights[cellOffset];
            if (x1 > 0 && cellWeights[cellOffset - 1] > best) {
                best = cellWeights[cellOffset - 1];
                x1 = oldX - 1;
                y1 = oldY;
            }
            if (oldX < mapCols - 1 && cellWeights[cellOffset + 1] > best) {
                best = cellWeights[cellOffset + 1];
                x1 = oldX + 1;
                y1 = oldY;
            }
            if (y1 > 0 && cellWeights[cellOffset - mapCols] > best) {
                best = cellWeights[cellOffset - mapCols];
                x1 = oldX;
                y1 = oldY - 1;
            }
            if (oldY < mapRowCount - 1 && cellWeights[cellOffset + mapCols] > best) {
                x1 = oldX;
                y1 = oldY + 1;
            }
            if (x1 == oldX && y1 == oldY) {
                return stepCount;
            }
            stepCount++;
        } while (true);
    }

    /*
     * 战斗画布：处理战斗界面的按键与绘制。
     */
    Image[] unitImages;
    static int savedFlag;
    int vibrateOff;
    byte[] mapFlags;
    int blinkCount;
    int cellColumn;
    byte[] blockMap;
    int bannerImage;
    int bannerWidth;
    int bannerHeight;
    int boardWidth;
    final int charColumn;
    final int newMarker;
    int buttonX;
    final int rowHeight;
    int terrainCount;
    final byte[] typeStats;
    int maxMoveRange;
    int tempX;
    int tempY;
    int pendingIndex;
    int spareCount;
    int attackDamageA;

    void handleUnitListKey(int keyCode) {
        if (listedUnits == null) return;

        // listedUnits is laid out in pages of four: listPage picks the page and listRow the
        // slot. For example, page 2, slot 3 reads entry 11. The entry is read before the key moves
        // the cursor, so confirm acts on the slot that was shown.
        int j = listedUnits[listPage * 4 + listRow];

        // subStep gates one-time setup on the first key in a state. Handlers reset it to 0
        // before pushState so the next state runs its own setup.
        if (subStep == 0) {
            Runtime.getRuntime().gc();

            this.subStep += 1;
        }
        // Up steps back one row by adding 3 modulo 4, and down steps forward one; left and right
        // change the page with wrap.
        switch (keyCode) {
            case 1:
                // A listedUnits[0] of -1 means an empty list, and the cursor keys do nothing.
                if (listedUnits[0] == -1) {
                    return;
                }
                listRow += 3;
                listRow %= 4;
                break;
            case 2:
                if (listedUnits[0] == -1) {
                    return;
                }
                // listPageCount must be at least 1 or the modulo throws. Adding listPageCount - 1 steps
                // back one page with wrap.
                listPage += listPageCount - 1;
                listPage %= listPageCount;
                break;
            case 5:
                if (listedUnits[0] == -1) {
                    return;
                }
                listPage += 1;
                listPage %= listPageCount;
                break;
            case 6:
                if (listedUnits[0] == -1) {
                    return;
                }
                listRow += 1;
                listRow %= 4;
                break;
            case KEY_SOFT_LEFT:
            case KEY_SELECT:
                if (listedUnits[0] == -1) {
                    this.listedUnits = null;

                    this.commandCursor = 0;
                    popState();
                    return;
                }

                if (j == -1) {
                    return;
                }

                switch (this.unitListMode) {
                    case 0:
                        this.subStep = 0;

                        pushState();
                        setStep(43);
                        return;
                    case 1:
                        if (this.listedUnits[0] == -1) {
                            this.commandCursor = 0;
                            popState();

                            return;
                        }

                        // Only a unit that is not done and belongs to the acting side is taken. It
                        // is placed at selectedBuilding before the mode-1 map is built around that
                        // spot.
                        if (!isUnitDone(j)
                                && (getTeam(j) == currentSide)) {
                            this.placedUnit = j;

                            clearGarrisoned(this.placedUnit);
                            setUnitField(this.placedUnit, 1, getBuildingX(this.selectedBuilding));
                            setUnitField(this.placedUnit, 2, getBuildingY(this.selectedBuilding));
                            computeReachMap(this.placedUnit, 1);

                            this.subStep = 0;
                            pushState();
                            setStep(44);
                        }
                        return;
                }
                return;
            case KEY_SOFT_RIGHT:
                this.listedUnits = null;

                this.commandCursor = 0;
                popState();
        }
    }

    /**
     * The mask clears bit 0 and keeps the other flags.
     */
    void clearGarrisoned(int unit) {
        setUnitField(unit, 3, unitField(unit, 3) & 0xFFFFFFFE);
    }

    /**
     * In-battle menu with six entries: 1 unit list, 2 end turn, 3 mission info, 4 music, 5
     * vibration, 6 back to the main menu. Entry 2 clears the stack and shows the turn banner, and
     * entries 4 and 5 keep the menu open and save the setting at once.
     */
    void handleGameMenuKey(int keyCode) {
        if (subStep == 0) {
            subStep += 1;

            this.commandCursor = 0;
            Runtime.getRuntime().gc();
        }
        switch (keyCode) {
            case 1:
                // Adding 5 modulo 6 moves up one row with wrap over the six entries drawn by
                // drawGameMenu.
                this.commandCursor += 5;
                this.commandCursor %= 6;
                break;
            case 6:
                this.commandCursor += 1;
                this.commandCursor %= 6;
                break;
            case KEY_SOFT_LEFT:
            case KEY_SELECT:
                // Entries are numbered from 1 to match the labels in drawGameMenu.
                switch (this.commandCursor + 1) {
                    case 1:
                        this.subStep = 0;

                        pushState();
                        buildUnitList(0);
                        setStep(42);
                        break;
                    case 2:
                        endTurn();

                        clearStack();
                        setStep(47);
                        break;
                    case 3:
                        pushState();
                        setStep(23);
                        break;
                    case 4:
                        // musicOff is the sound setting: 0 means on and restarts looping playback,
                        // and 1 stops it. saveHeader keeps the choice.
                        this.musicOff ^= 0x1;

                        if ((this.musicOff == 0))
                            playTrack(pendingTrack);
                        else {
                            this.musicPlayer.stop();
                        }

                        saveHeader();
                        break;
                    case 5:
                        // startVibration does nothing while vibrateOff is 1.
                        this.vibrateOff ^= 0x1;

                        saveHeader();
                        break;
                    case 6:
                        clearStack();
                        setScreen(2);
                }

                break;
            case KEY_SOFT_RIGHT:
                // Closing with soft-right restarts the music that was stopped when the menu
                // opened.
                this.commandCursor = 0;
                popState();

                if ((this.musicOff == 0))
                    this.musicPlayer.playLoop(-1);
                break;
        }
    }

    /**
     * Steps 12 and 30: the unit's command menu, rebuilt by buildMenuActions on the first frame. Up
     * and down wrap over actionCount entries.
     */
    void handleActionKey(int keyCode) {
        if (subStep == 0) {
            this.commandCursor = 0;

            buildActionList(1);

            this.subStep += 1;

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
            case KEY_SOFT_RIGHT:
                // Backing out of the post-move menu (step 12) undoes the move by restoring the
                // position saved in handleMoveKey.
                if (getStep() == 12) {
                    this.hasMoved = false;

                    setUnitField(this.selectedUnit, 1, this.savedUnitData[1]);
                    setUnitField(this.selectedUnit, 2, this.savedUnitData[2]);

                    this.mapCursorX = this.savedUnitData[1];
                    this.mapCursorY = this.savedUnitData[2];
                }

                this.commandCursor = 0;
                popState();
                break;
            // Only select confirms here; the left soft key is ignored in this handler.
            case KEY_SELECT:
                this.subStep = 0;
                runSelectedAction();
        }
    }

    /**
     * Codes from buildMenuActions: 10 picks an attack target (step 15), 11 moves (step 10 with a
     * fresh move map), 12 waits and ends the unit's action, 13 shows info (31), 14 unloads the
     * passenger (41), and 15 and 16 show the move and attack ranges (25, 26). Every code except 12
     * pushes the menu state first, so backing out returns to the menu.
     */
    void runSelectedAction() {
        switch ((this.actionList[this.commandCursor])) {
            case 10:
                pushState();
                setStep(15);
                break;
            case 11:
                computeMoveMap(this.selectedUnit);
                pushState();
                setStep(10);
                break;
            case 12:
                this.hasMoved = false;

                markDone(this.selectedUnit);

                clearStack();
                setStep(2);
                break;
            case 13:
                pushState();
                setStep(31);
                break;
            case 14:
                this.targetCarrier = this.selectedUnit;

                // Entry 14 is only offered when findPassenger returned a unit, so placedUnit is not
                // -1 here.
                this.placedUnit = findPassenger(this.targetCarrier);
                // The passenger leaves at the carrier's own cell, and computeReachMap marks the
                // four cells around it as drop targets.
                setUnitField(this.placedUnit, 1, unitColumnOf(this.targetCarrier));
                setUnitField(this.placedUnit, 2, unitRowOf(this.targetCarrier));

                clearCarried(this.placedUnit);
                computeReachMap(this.placedUnit, 0);

                pushState();
                setStep(41);
                break;
            case 15:
                pushState();

                computeMoveMap(this.selectedUnit);
                setStep(25);
                break;
            case 16:
                pushState();
                setStep(26);
        }
    }

    void computeReachMap(int unit, int mode) {
        this.cellWeights = null;
        // In mode 0 a cell is kept when m + k is odd, which leaves only the four orthogonal
        // neighbours; mode 1 keeps all nine, the centre included. A kept cell gets 1 when it lies
        // inside the map, ground units may enter its terrain and it holds no building. Every other
        // cell stays 0.
        this.cellWeights = new byte[this.mapCols * this.mapRowCount];

        int i = unitColumnOf(unit);
        int j = unitRowOf(unit);

        // mode 0 只检查上下左右四格，否则检查周围九格
        for (int k = 0; k < 3; k++)
            for (int m = 0; m < 3; m++) {
                if ((mode == 0) && ((m + k & 0x1) == 0))
                    continue;
                int n = i + m - 1;
                int i1 = j + k - 1;

                if ((n >= 0) && (n < this.mapCols) && (i1 >= 0) && (i1 < this.mapRowCount)) {
                    int i2 = n + i1 * this.mapCols;

                    if ((this.terrainStats[tableOffset(this.terrainStats, 6, terrainAt(n, i1))] != 0) && (findBuildingAt(n, i1) == -1))
                        this.cellWeights[i2] = 1;
                }
            }
    }

    void computeMoveMap(int unit) {
        this.cellWeights = null;
        this.blockMap = null;
        this.cellWeights = new byte[(this.mapCols + 1) * (this.mapRowCount + 1)];
        this.blockMap = new byte[(this.mapCols + 1) * (this.mapRowCount + 1)];

        // The spread starts at movement + 1 on the unit's cell, so on ground with no extra cost a
        // unit with movement 4 reaches cells 4 steps away.
        int i = getMovement(unit);
        int j = getMoveType(unit);
        int k = unitColumnOf(unit);
        int m = unitRowOf(unit);

        // 同类型敌方单位及其四周的格子会截停移动
        for (int n = 0; n < this.unitCount; n++) {
            // Dead, garrisoned or carried units do not block.
            if ((unitHpOf(n) == 0) || (isGarrisoned(n)) || (isCarried(n))) {
                continue;
            }
            int i1 = unitColumnOf(n);
            int i2 = unitRowOf(n);

            // Only enemy units of the same move type block: fliers stop fliers and ground units
            // stop ground units.
            if ((getTeam(n) == getTeam(unit)) || (getMoveType(n) != j)) {
                continue;
            }
            markBlockedCell(i1, i2);
            markBlockedCell(i1 - 1, i2);
            markBlockedCell(i1 + 1, i2);
            markBlockedCell(i1, i2 - 1);
            markBlockedCell(i1, i2 + 1);
        }

        spreadMoveCost(k, m, i + 1, j);

        // The blocking map is only needed during the spread. Once it is null, markBlockedCell and
        // relaxMoveCell ignore it.
        this.blockMap = null;
    }

    void markBlockedCell(int x, int y) {
        if ((x < 0) || (x >= this.mapCols)) {
            return;
        }
        if ((y < 0) || (y >= this.mapRowCount)) {
            return;
        }
        // Without a live blocking map this does nothing, so it only has effect inside
        // computeMoveMap.
        if (this.blockMap == null) {
            return;
        }
        int i = x + y * this.mapCols;

        if (this.blockMap[i] == 0)
            this.blockMap[i] = 1;
    }

    /**
     * Each pass over the map takes every cell holding exactly level i and offers its four
     * neighbours i - 1 less their terrain cost. Levels run from high to low, and a cell is written
     * only while it is still 0, so the first value it gets is the best it can get. From a start of
     * 5 on ground with no extra cost the rings hold 4, 3, 2 and 1, and cells at 1 spread no
     * further because the loop stops above 1.
     */
    void spreadMoveCost(int x, int y, int maxCost, int moveType) {
        this.cellWeights[(x + y * this.mapCols)] = (byte) maxCost;

        // 按剩余移动力从高到低逐层向四周扩散
        for (int i = maxCost; i > 1; i--)
            for (int j = 0, k = 0; k < this.mapRowCount; k++)
                for (int m = 0; m < this.mapCols; m++) {
                    if ((this.cellWeights[j] == i)) {
                        relaxMoveCell(m - 1, k, i, moveType);
                        relaxMoveCell(m + 1, k, i, moveType);
                        relaxMoveCell(m, k - 1, i, moveType);
                        relaxMoveCell(m, k + 1, i, moveType);
                    }

                    j++;
                }
    }

    /**
     * Entering a cell costs 1 plus the terrain's extra cost for the move type: byte 2 for ground,
     * byte 3 for air. Terrain the move type cannot enter (byte 0 or 1 is 0) stays at 0. A result
     * below 1 is stored as -1, so the cell is marked but never spread from. Inside computeMoveMap,
     * a reachable blocked cell is cut to 1, so movement ends there.
     */
    void relaxMoveCell(int x, int y, int remain, int moveType) {
        if ((x < 0) || (x >= this.mapCols)) {
            return;
        }
        if ((y < 0) || (y >= this.mapRowCount)) {
            return;
        }
        int i = x + y * this.mapCols;

        if (this.cellWeights[i] != 0) {
            return;
        }
        int i1 = 0;
        int k = tableOffset(this.terrainStats, 6, terrainAt(x, y));
        remain--;

        if (moveType == 0) {
            if (this.terrainStats[k] == 0)
                return;
            i1 = remain - this.terrainStats[(k + 2)];
        } else {
            if (this.terrainStats[(k + 1)] == 0) {
                return;
            }
            i1 = remain - this.terrainStats[(k + 3)];
        }

        this.cellWeights[i] = (byte) i1;

        if (i1 < 1) {
            this.cellWeights[i] = -1;
        } else {
            if (this.blockMap == null) {
                return;
            }
            if (this.blockMap[i] == 0) {
                return;
            }
            if (this.blockMap[i] == 1)
                this.cellWeights[i] = 1;
        }
    }

    /**
     * Mode 0 fills the codes 1 to 6; mode 1 builds the unit command menu.
     */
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
     * A unit of another side gets only info and the two range views. A unit that has acted gets
     * the same, plus unload while its passenger has not acted. Otherwise the list is attack, move
     * or wait, unload, info and the two range views. Attack appears only when a target is in range
     * of the cursor cell. Types 19 and 21 lose move and the move-range view, and type 19 also
     * loses the attack-range view.
     */
    void buildMenuActions() {
        this.actionCount = 0;

        if (unitField(this.selectedUnit, 0) != currentSide) {
            this.actionList[this.actionCount] = 13;
            this.actionCount += 1;
            this.actionList[this.actionCount] = 15;
            this.actionCount += 1;
            this.actionList[this.actionCount] = 16;
            this.actionCount += 1;
            return;
        }

        if (isUnitDone(this.selectedUnit)) {
            int i = findPassenger(this.selectedUnit);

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

        int j = getUnitType(this.selectedUnit);

        // Action types 15 and 16 cannot get entry 10 once hasMoved is set.
        if ((!this.hasMoved) || ((j != 15) && (j != 16)))
        {
            for (int k = 0; k < this.unitCount; k++) {
                if ((getTeam(k) == BattleData.SIDE_PLAYER) || (unitHpOf(k) == 0) || (isGarrisoned(k)) || (isCarried(k))) {
                    continue;
                }
                // Range is measured from the cursor cell, which is the unit's own cell when the
                // menu opens from selectAtCursor or after a move.
                if ((!inAttackRange(this.selectedUnit, unitDistanceTo(k, this.mapCursorX, this.mapCursorY))) || (!canAttackTarget(this.selectedUnit, k)))
                {
                    continue;
                }
                this.actionList[this.actionCount] = 10;
                this.actionCount += 1;
                break;
            }
        }

        if ((j != 19) && (j != 21))
        {
            this.actionList[this.actionCount] = (this.hasMoved ? 12 : 11);

            this.actionCount += 1;
        }
        int k = findPassenger(this.selectedUnit);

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
        int k = tableOffset(this.typeStats, 9, getUnitType(attacker));
        int m = tableOffset(this.typeStats, 9, getUnitType(defender));

        // The defender's byte 7 selects column 6 or 3 of the attacker's nine-byte row. For
        // example, an attacker of type 2 starts at 18, so against a defender whose byte 7 is 1
        // this reads typeStats[24].
        int b = this.typeStats[(m + 7)] == 1 ? 6 : 3;

        return this.typeStats[(k + b)] > 0;
    }

    /**
     * Start of row index in a table of stride bytes per row; -1 only for a null table.
     */
    static int tableOffset(byte[] data, int stride, int index) {
        if (data == null) return -1;

        return stride * index;
    }

    boolean inAttackRange(int unit, int dist) {
        // Attack range is a band. With getMinRange 2 and getMaxRange 3, distances 2 and 3 pass and 1 does
        // not.
        return (getMinRange(unit) <= dist) && (dist <= getMaxRange(unit));
    }

    boolean isOutOfMap(int x, int y) {
        return (x < 0) || (this.mapCols <= x) ||
                (y < 0) || (this.mapRowCount <= y);
    }

    /**
     * Sum of the absolute column and row differences.
     */
    int manhattanDistance(int x1, int y1, int x2, int y2) {
        int i = x1 - x2;
        int j = y1 - y2;
        if (i < 0) i = -i;
        if (j < 0) j = -j;
        return i + j;
    }

    /**
     * Manhattan distance from the unit's bytes 1 and 2 to (x, y). For garrisoned or carried units
     * those bytes are not a map position.
     */
    int unitDistanceTo(int unit, int x, int y) {
        int k = unitColumnOf(unit) - x;
        int m = unitRowOf(unit) - y;
        if (k < 0) k = -k;
        if (m < 0) m = -m;
        return k + m;
    }

    int unitDistance(int unit1, int unit2) {
        int i = unitColumnOf(unit1) - unitColumnOf(unit2);
        int j = unitRowOf(unit1) - unitRowOf(unit2);
        if (i < 0) i = -i;
        if (j < 0) j = -j;
        return i + j;
    }

    void handleInfoKey(int keyCode) {
        if (subStep == 0) {
            this.subStep += 1;
        }
        switch (keyCode) {
            case KEY_SOFT_RIGHT:
            case KEY_SELECT:
                popState();
        }
    }

    /**
     * Shows image imageId centred on the map screen for frames frames through step 100; callers
     * push the state to return to first. The image must already be loaded, since its size is read
     * from battleImages directly.
     */
    void showMessage(int imageId, int frames) {
        this.dialogImage = imageId;
        this.dialogWidth = battleImages[this.dialogImage].getWidth();
        this.dialogHeight = battleImages[this.dialogImage].getHeight();
        this.messageFrames = frames;
        // Screen 7 is set only if it is not already active.
        if (screenState != 7) {
            setScreen(7);
        }
        setStep(100);
    }

    /**
     * Six rows, 20 pixels high, from y 56, with the highlighted row at commandCursor. The music
     * and vibration rows show the current setting, and each label is centred by its length times
     * charWidth.
     */
    void drawGameMenu(Graphics g) {
        drawFrame(g, 34, 54, 108, 124);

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
                    if ((this.musicOff == 0))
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

            drawLabel(g, s, (screenWidth - s.length() * this.charWidth) / 2, (i - 1) * 20 + 59, 15728639);
        }
    }

    /**
     * Draws the map-scene layers for the current step: map and units, then the overlay, cursor,
     * info panels or menu that step needs. Steps not listed draw nothing here.
     */
    void drawCurrentScreen(Graphics g) {
        if (getStep() == 0) {
            return;
        }
        switch (getStep()) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 47:
                if (!this.isShowingInfo) {
                    drawMapView(g);
                    drawUnits(g);
                }
                drawCursor(g);
                drawTerrainInfo(g);
                drawUnitPanel(g);
                break;
            case 12:
            case 30:
                drawMapView(g);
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
                drawMapView(g);
                drawMoveOverlay(g);
                drawUnits(g);
                drawCursor(g);
                drawTerrainInfo(g);
                drawUnitPanel(g);
                break;
            case 25:
                drawMapView(g);
                drawMoveOverlay(g);
                drawUnits(g);
                drawCursor(g);
                drawTerrainInfo(g);
                drawUnitPanel(g);
                break;
            case 15:
                drawMapView(g);
                drawAttackOverlay(g);
                drawUnits(g);
                drawCursor(g);
                drawTerrainInfo(g);
                drawUnitPanel(g);
                break;
            case 26:
                drawMapView(g);
                drawAttackOverlay(g);
                drawUnits(g);
                drawCursor(g);
                drawTerrainInfo(g);
                drawUnitPanel(g);
                break;
            case 41:
                drawMapView(g);
                drawMoveOverlay(g);
                drawUnits(g);
                drawCursor(g);
                break;
            case 44:
                drawMapView(g);
                drawMoveOverlay(g);
                drawUnits(g);
                drawCursor(g);
                break;
            case 11:
            case 14:
                drawMapView(g);
                drawUnits(g);
                break;
            case 42:
                drawMapView(g);
                drawUnits(g);
                drawCursor(g);
                drawUnitList(g);
                break;
            case 43:
                drawMapView(g);
                drawUnits(g);
                drawCursor(g);
                drawUnitDetail(g);
                break;
            case 45:
                drawMapView(g);
                drawUnits(g);
                drawCursor(g);

                drawActionMenu(g, 0);
                break;
            case 40:
                drawMapView(g);
                drawUnits(g);
                drawCursor(g);

                drawActionMenu(g, 2);
                break;
            case 46:
                drawMapView(g);
                drawUnits(g);
                drawCursor(g);

                drawActionMenu(g, 1);
                break;
            case 20:
                drawMapView(g);
                drawUnits(g);

                drawFrame(g, 6, 10, 65, 24);
                drawLabel(g, "主菜单", 12, 13, BattleData.COLOR_WHITE);

                drawGameMenu(g);
                break;
            case 23:
                drawMultilineText(g);
                break;
            case 51:
                // Intro animation, drawn only on every fourth frame. Until frame 24 the two
                // markers move towards the site; frames 28 to 35 show the two site frames of image
                // 98, and from 36 step 52 waits for keys.
                this.animFrame += 1;

                if ((this.animFrame < 24)
                        && (this.animFrame % 4 == 0))
                {
                    drawSprite(g, 1, 0, 0);
                    drawSprite(g, 9, 0, 4);
                    drawSprite(g, 99, 111, 19);

                    g.setClip(1, 137, 174, 70);
                    g.setColor(BattleData.COLOR_WHITE);
                    g.fillRect(1, 137, 174, 70);

                    g.setClip(4, 140, 168, 64);
                    g.setColor(BattleData.COLOR_BLACK);
                    g.fillRect(4, 140, 168, 64);

                    drawTextLines(g, BattleData.STORY_BATTLE_TEXT[this.currentLevel], 8, 140, BattleData.COLOR_WHITE, this.storyScroll, 3, this.bodyFont);

                    drawImageFrame(g, 100, 85, 198, 1, 2, 1);

                    // Each marker moves from start + (end - start - 8) * animFrame / 20. With
                    // mapStartX 15 and a site x of 95, frame 20 puts it at 87.
                    drawImageFrame(g, 17, this.mapStartX + (this.markerEndX - this.mapStartX - 8) * this.animFrame / 20, this.mapStartY + (this.markerEndY - this.mapStartY + 9) * this.animFrame / 20, 0, 22, 2);

                    drawImageFrame(g, 18, this.markerStartX + (this.markerEndX - this.markerStartX + 10) * this.animFrame / 20, this.markerStartY + (this.markerEndY - this.markerStartY - 7) * this.animFrame / 20, 0, 22, 2); break;
                }
                if ((this.animFrame < 36)
                        && (this.animFrame > 27)
                        && (this.animFrame % 4 == 0))
                {
                    g.setClip(1, 137, 174, 70);
                    g.setColor(BattleData.COLOR_WHITE);
                    g.fillRect(1, 137, 174, 70);

                    g.setClip(4, 140, 168, 64);
                    g.setColor(BattleData.COLOR_BLACK);
                    g.fillRect(4, 140, 168, 64);

                    drawTextLines(g, BattleData.STORY_BATTLE_TEXT[this.currentLevel], 8, 140, BattleData.COLOR_WHITE, this.storyScroll, 3, this.bodyFont);

                    drawImageFrame(g, 100, 85, 198, 1, 2, 1);

                    drawImageFrame(g, 98, this.markerEndX, this.markerEndY, (this.animFrame - 28) / 4, 2, 0);
                }
                else if (this.animFrame >= 36)
                    nextStep();
                break;
            case 52:
                g.setClip(4, 140, 168, 64);
                g.setColor(BattleData.COLOR_BLACK);
                g.fillRect(4, 140, 168, 64);

                drawTextLines(g, BattleData.STORY_BATTLE_TEXT[this.currentLevel], 8, 140, BattleData.COLOR_WHITE, this.storyScroll, 3, this.bodyFont);

                drawImageFrame(g, 100, 85, 198, 1, 2, 1);
                break;
            case 24:
                // Bit 2 of animTick makes the units blink: drawn for four ticks, then hidden for
                // four, over the overview map.
                paintOverviewMap(g);
                if ((this.animTick & 0x4) == 0) {
                    drawUnitMarks(g);
                }
                break;
            case 50:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(BattleData.COLOR_BLACK);
                g.fillRect(0, 0, screenWidth, screenHeight);

                nextStep();
                break;
            case 100:
                drawMapView(g);
                drawUnits(g);
                drawCursor(g);
                drawDialog(g);
        }
    }

    void drawAttackOverlay(Graphics g) {
        if (this.selectedUnit == -1) {
            return;
        }
        // The view covers 11 columns by 13 rows of 16-pixel cells (176 by 208 pixels), offset by
        // viewCol and viewRow. This band uses distance only and ignores terrain.
        for (int i = 0; i < 13; i++)
            for (int j = 0; j < 11; j++)
                if (cellInAttackRange(this.selectedUnit, j + this.viewCol, i + this.viewRow))
                    drawImageFrame(g, 16, j * 16, i * 16, 1, 2, 0);
    }

    boolean cellInAttackRange(int unit, int x, int y) {
        int i = getMinRange(unit);
        int j = getMaxRange(unit);
        // A minimum range of 0 disables the band entirely, unlike inAttackRange.
        if (i == 0)
            return false;
        int k = unitDistanceTo(unit, x, y);

        if ((k >= i) && (k <= j)) {
            return true;
        }
        return false;
    }

    /**
     * Yes/no box for garrisoning (mode 0), capturing (1) and boarding (2). commandCursor 0
     * highlights the left button.
     */
    void drawActionMenu(Graphics g, int mode) {
        drawFrame(g, 0, 65, 176, 64);
        g.setColor(BattleData.COLOR_BLUE);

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

        g.setColor(BattleData.COLOR_WHITE);

        g.setClip(50, 99 + 1 + 20 * 0, 150, 20);
        g.drawString("是", 55, 99 + 2, ANCHOR_NONE);
        g.drawString("否", 120 + 5, 99 + 2, ANCHOR_NONE);
    }

    void drawMoveOverlay(Graphics g) {
        if (this.cellWeights == null) {
            return;
        }
        for (int i = 0; i < 13; i++)
            for (int j = 0; j < 11; j++) {
                int k = j + this.viewCol;
                int m = i + this.viewRow;
                // viewCol and viewRow must keep the 11 by 13 window inside the map, or n runs
                // past cellWeights. Only values above 0 are drawn, so -1 cells stay blank.
                int n = k + m * this.mapCols;

                if (this.cellWeights[n] > 0)
                    drawImageFrame(g, 16, j * 16, i * 16, 0, 2, 0);
            }
    }

    /*
     * Full-screen canvas for the battle map, its unit and terrain panels, the unit lists and the
     * soldier-versus-soldier battle scene. Offsets 0 to 6 of each 10-byte unit record in unitRecords are
     * read directly here.
     */
    boolean flipped;
    int auxValue;
    Image[] extraImages;
    int frameIndex;
    int menuItemCount;
    int[] menuItems;
    int auxState;
    // 10 bytes per unit: side, x, y, flags, type, present, experience, ...
    int alpha;
    int viewX;
    int viewY;
    int panelSide;
    int beta;
    int page;
    int listCursor;
    int[] listUnits;
    int listMode;
    int battleKind;
    int gamma;
    int dialogImage;
    int delta;
    // 3 bytes per building
    byte[] buildingData;
    int epsilon;
    int zeta;
    int eta;
    int[] auxTable;
    int halfFontWidth;
    static final int FLAG_VALUE = 65553;
    int theta;
    int iota;
    int kappa;
    int lambda;
    int mu;
    int nu;
    int xi;
    int omicron;
    int pi;
    int rho;
    int sigma;
    int tau;
    int upsilon;
    // 6 bytes per terrain type
    byte[] terrainData;
    // 9 bytes per unit type
    byte[] unitTypeStats;
    String[] unitTypeNames;
    int phi;
    boolean armyx;
    boolean armyy;
    static int stageHold;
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

    /**
     * The level is experience / 10 + 1, and the amount still needed is 10 - experience % 10:
     * experience 37 gives level 4 with 3 to go. From level 11, experience 100, the level shows as
     * maximum and the amount still needed as 0.
     */
    void drawUnitDetail(Graphics g) {
        drawFrame(g, 34, 54, 108, 124);
        drawLabel(g, " 详细信息 ", 58, 60, 0xefffff);
        int index = listPage * 4 + listRow;
        // Four rows a page, so listPage 2 with listRow 1 selects listedUnits[9]. A -1 entry or an index
        // past unitCount draws nothing beyond the frame.
        if (listedUnits[index] != -1 && index <= unitCount - 1) {
            int type = getUnitType(listedUnits[index]);
            int count = unitHpOf(listedUnits[index]);
            int experience = getExperience(listedUnits[index]);
            int side = getTeam(listedUnits[index]);
            int level = experience / 10 + 1;
            int toNextLevel = 10 - experience % 10;
            if (level > 10) {
                toNextLevel = 0;
            }
            drawImageFrame(g, 17 + side, 40, 80, type, 22, 2);
            drawLabel(g, new StringBuffer().append("x").append(count).toString(), 60, 80, 0xefffff);
            drawLabel(g,
                    level < 11 ? new StringBuffer().append("等级:").append(level).toString()
                    : "等级:最大", 90, 80, 0xefffff);
            drawLabel(g, "行动:", 40, 100, 0xefffff);
            drawLabel(g, isUnitDone(listedUnits[index]) ? "行动完成" : "未行动", 90, 100, 0xefffff);
            drawLabel(g, "情况:", 40, 120, 0xefffff);
            String s = "出击中";
            if (isCarried(listedUnits[index])) {
                s = "搭乘中";
            }
            if (isGarrisoned(listedUnits[index])) {
                s = "驻扎中";
            }
            drawLabel(g, s, 90, 120, 0xefffff);
            drawLabel(g, new StringBuffer().append("经验:").append(formatRight(experience, 3)).toString(), 40, 140,
                    0xefffff);
            if (experience == 100) {
                toNextLevel = 0;
            }
            drawLabel(g, new StringBuffer().append("下级:").append(formatRight(toNextLevel, 2)).toString(), 90, 140,
                    0xefffff);
            return;
        }
    }

    /**
     * An empty list (first entry -1) shows only a box saying whether the building under the cursor
     * belongs to the acting side. Otherwise it shows four rows per page, highlighted at listRow.
     * Each row has the unit's picture (image 19 once it has acted), troops and level, and the page
     * is shown as n/m.
     */
    void drawUnitList(Graphics g) {
        if (listedUnits == null) {
            return;
        }
        if (listedUnits[0] == -1) {
            int owner = getBuildingOwner(findBuildingAt(mapCursorX, mapCursorY));
            drawFrame(g, 13, 57, 150, 64);
            if (currentSide == owner) {
                drawLabel(g, "我方城堡", 50, 60, 0xefffff);
                drawLabel(g, "没有兵力", 50, 90, 0xefffff);
            } else {
                drawLabel(g, "敌方城堡", 50, 60, 0xefffff);
                drawLabel(g, "没有兵力", 50, 90, 0xefffff);
            }
            return;
        }
        drawFrame(g, 13, 25, 150, 124);
        fillCellRect(g, 18, listRow * 20 + 45, 140, 20, packColor(0, 0, 200));
        String s = unitListMode == 0 ? "我军" : "驻扎";
        drawLabel(g, new StringBuffer().append("元").append(s).toString(),
                (screenWidth - s.length() * 2 * halfFontWidth) / 2, 27, 0xefffff);
        drawLabel(g, new StringBuffer().append(listPage + 1).append("/").append(listPageCount).toString(), 75, 127,
                0xefffff);
        for (int row = 0; row < 4; row++) {
            int index = listPage * 4 + row;
            if (listedUnits[index] == -1 || index >= unitCount) {
                return;
            }
            int type = getUnitType(listedUnits[index]);
            int image = 17 + getTeam(listedUnits[index]);
            if (isUnitDone(listedUnits[index])) {
                image = 19;
            }
            drawImageFrame(g, image, 18, row * 20 + 47, type, 22, 2);
            drawLabel(g, new StringBuffer().append("\u3000x").append(unitHpOf(listedUnits[index])).toString(), 38,
                    row * 20 + 47, 0xefffff);
            int level = getExperience(listedUnits[index]) / 10 + 1;
            drawLabel(g,
                    level < 11 ? new StringBuffer().append("等级:").append(level).toString()
                    : "等级:最大", 100, row * 20 + 47, 0xefffff);
        }
    }

    void drawCommandMenu(Graphics g) {
        // The menu stays hidden until the intro step has advanced subStep.
        if (subStep == 0) {
            return;
        }
        // The box grows 20 pixels per entry.
        drawFrame(g, 105, 20, 66, 4 + actionCount * 20);
        fillCellRect(g, 107, 22 + commandCursor * 20, 60, 20, packColor(0, 0, 200));
        for (int item = 0; item < actionCount; item++) {
            String s = "";
            switch (actionList[item]) {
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

    /**
     * 0 for ground units, 1 for fliers.
     */
    int getMoveType(int unit) {
        return getTypeStat(unit, 7);
    }

    /**
     * Each combat figure is the type's value scaled by experience as a percentage and multiplied
     * by troops. Attack 25 with experience 20 and 8 troops shows 25 * 120 / 100 * 8 = 240.
     */
    void drawUnitInfo(Graphics g) {
        drawFrame(g, 8, 117, 160, 94);
        int image = 17 + getTeam(selectedUnit);
        int experience = getExperience(selectedUnit);
        int count = unitHpOf(selectedUnit);
        int groundAttack = getGroundAttack(selectedUnit) * (100 + experience) / 100 * count;
        int airAttack = getAirAttack(selectedUnit) * (100 + experience) / 100 * count;
        int defense = getDefense(selectedUnit) * (100 + experience) / 100 * count;
        int evasion = getEvasion(selectedUnit) * (100 + experience) / 100 * count;
        int type = getUnitType(selectedUnit);
        int level = experience / 10 + 1;
        drawLabel(g, level < 11 ? new StringBuffer().append("Lv ").append(level).toString() : "Lv MAX", 13, 120,
                0xefffff);
        drawLabel(g, unitNames[type], 75, 120, 0xefffff);
        drawImageFrame(g, image, 25, 135, type, 22, 2);
        drawLabel(g, new StringBuffer().append("x").append(unitHpOf(selectedUnit)).toString(), 48, 135, 0xefffff);
        String s = getMoveType(selectedUnit) == 0 ? "步行" : " 飞行";
        drawLabel(g, new StringBuffer().append("类型:").append(s).toString(), 90, 135, 0xefffff);
        drawLabel(g, new StringBuffer().append("对地:").append(formatRight(groundAttack, 4)).toString(), 13, 155,
                0xefffff);
        drawLabel(g, new StringBuffer().append("对空:").append(formatRight(airAttack, 4)).toString(), 90, 155,
                0xefffff);
        drawLabel(g, new StringBuffer().append("防御:").append(formatRight(defense, 4)).toString(), 13, 172, 0xefffff);
        drawLabel(g, new StringBuffer().append("回避:").append(formatRight(evasion, 4)).toString(), 90, 172, 0xefffff);
        drawLabel(g,
                new StringBuffer().append("射程: ").append(getMinRange(selectedUnit)).append("-")
                        .append(getMaxRange(selectedUnit)).toString(),
                13, 189, 0xefffff);
        drawLabel(g, new StringBuffer().append("经验:").append(formatRight(experience, 4)).toString(), 90, 189,
                0xefffff);
    }

    // right-aligns a number to the given width
    private static String formatRight(int value, int width) {
        // Seven spaces are prepended and the last width characters kept. formatRight(5, 3) gives "
        // 5", while formatRight(1234, 3) gives "234".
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
     * Byte stat of the unit's type row, read unsigned so values up to 255 come back positive; -1
     * for a negative unit index.
     */
    public int getTypeStat(int unit, int stat) {
        if (unit < 0) {
            return -1;
        }
        return typeStats[unitField(unit, 4) * 9 + stat] & 0xff;
    }

    /**
     * Each unit is drawn 1 pixel up and to the left of its cell from its team's sheet, image 17 +
     * team. The frame is its type, out of 22 frames in two rows.
     */
    void drawUnits(Graphics g) {
        for (int unit = 0; unit < unitCount; unit++) {
            if (unitRecords[unit * 10 + 5] != 0) {
                int column = unitRecords[unit * 10 + 1] - viewCol;
                // The visible window is 11 columns (0..10) by 13 rows (0..12) of 16 px tiles. This
                // matches the view clamps in centerOn.
                if (column >= 0 && column <= 10) {
                    int row = unitRecords[unit * 10 + 2] - viewRow;
                    if (row >= 0 && row <= 12 && !isCarried(unit) && !isGarrisoned(unit)) {
                        int image = 17 + unitRecords[unit * 10 + 0];
                        if ((unitRecords[unit * 10 + 3] & 0x80) != 0) {
                            image = 19;
                        }
                        drawImageFrame(g, image, (unitRecords[unit * 10 + 1] - viewCol) * 16 - 1,
                                (unitRecords[unit * 10 + 2] - viewRow) * 16 - 1, unitRecords[unit * 10 + 4], 22, 2);
                    }
                }
            }
        }
    }

    void drawCursor(Graphics g) {
        // The first setClip resets the clip to the whole screen, and the second limits drawing to
        // the 24 x 24 window around the cursor cell. While not flipped, animTick 5 to 8 shows one
        // frame and 0 to 4 the other, which makes the cursor blink.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setClip((mapCursorX - viewCol) * tileSize - 4, (mapCursorY - viewRow) * tileSize - 4, 24, 24);
        // the cursor image holds two 24px frames side by side; the clip shows one of them
        g.drawImage(battleImages[3], (mapCursorX - viewCol) * tileSize - (animTick > 4 && !flipped ? 0 : 1) * 24 - 4,
                (mapCursorY - viewRow) * tileSize - 4, ANCHOR_TOP_LEFT);
    }

    void drawDialog(Graphics g) {
        g.setClip((screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2, dialogWidth, dialogHeight);
        drawSprite(g, dialogImage, (screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2);
    }

    void drawTerrainInfo(Graphics g) {
        int terrain = terrainAt(mapCursorX, mapCursorY);
        byte firstBonus = terrainStats[terrain * 6 + 4];
        byte secondBonus = terrainStats[terrain * 6 + 5];
        int firstAbs = firstBonus > 0 ? firstBonus : -firstBonus;
        int secondAbs = secondBonus > 0 ? secondBonus : -secondBonus;
        // infoPanelSide picks the left edge: 0 draws at x 0, 1 draws at x 110.
        int left = infoPanelSide * 110;
        drawFrame(g, left, 174, 66, 34);
        drawImageFrame(g, 96, 3 + left, 185, terrain, 14, 0);
        drawImageFrame(g, 40, 21 + left, 178, 3, 4, 1);
        drawImageFrame(g, 90, 33 + left, 179, firstBonus >= 0 ? 0 : 1, 3, 0);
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
        int unit = findUnitAt(mapCursorX, mapCursorY);
        if (unit < 0) {
            return;
        }
        int side = getTeam(unit);
        int count = unitHpOf(unit);
        int level = getExperience(unit) / 10 + 1;
        int image = 17 + side;
        int type = getUnitType(unit);
        int left = infoPanelSide * 110;
        if (isUnitDone(unit)) {
            image = 19;
        }
        drawFrame(g, left, 142, 66, 34);
        drawImageFrame(g, 89, 7 + left, 144, 0, 16, 0);
        drawImageFrame(g, 89, 13 + left, 144, 1, 16, 0);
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
        drawImageFrame(g, 89, 45 + left, 161, count / 10 + 2, 16, 0);
        drawImageFrame(g, 89, 51 + left, 161, count % 10 + 2, 16, 0);
        int passenger = findPassenger(unit);
        if (passenger == -1) {
            return;
        }
        int passengerCount = unitHpOf(passenger);
        int passengerLevel = getExperience(passenger) / 10 + 1;
        int passengerType = getUnitType(passenger);
        int passengerImage = 17 + side;
        if (isUnitDone(passenger)) {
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
            if (isCarried(other) && unitColumnOf(other) == unit) {
                return other;
            }
        }
        return -1;
    }

    public int getExperience(int unit) {
        if (unit < 0) {
            return -1;
        }
        return unitRecords[unit * 10 + 6];
    }

    void centerOn(int unit) {
        if (isGarrisoned(unit)) {
            int building = unitColumnOf(unit);
            mapCursorX = getBuildingX(building);
            mapCursorY = getBuildingY(building);
        } else {
            if (isCarried(unit)) {
                unit = unitColumnOf(unit);
            }
            mapCursorX = unitColumnOf(unit);
            mapCursorY = unitRowOf(unit);
        }
        viewCol = mapCursorX - 6;
        viewRow = mapCursorY - 6;
        if (viewCol < 0) {
            viewCol = 0;
        }
        if (viewRow < 0) {
            viewRow = 0;
        }
        if (mapCols - 11 < viewCol) {
            viewCol = mapCols - 11;
        }
        if (mapRowCount - 13 < viewRow) {
            viewRow = mapRowCount - 13;
        }
    }

    int getBuildingX(int building) {
        return buildingRecords[building * 3 + 1];
    }

    int getBuildingY(int building) {
        return buildingRecords[building * 3 + 2];
    }

    /**
     * Battle-scene driver keyed on getStep(). Step 0 sets everything up once. State 1 walks
     * subStep through the intro captions, holding each for 15 ticks in stageHold, then plays
     * the fight (stage 5). Step 6 shows the result for 30 frames and then pops the state.
     */
    void updateCombat(Graphics g) {
        pollKey();
        switch (getStep()) {
            case 0:
                System.gc();
                startBattle(g);
                resolveCombat();
                stepShownStats(0);
                pauseFrames = 0;
                stageHold = 0;
                setStep(1);
                break;
            case 1:
                if (stageHold > 0) {
                    stageHold--;
                    // subStep advances only when the 15-tick hold runs out. Stage 1 has no
                    // hold and advances at once.
                    if (stageHold == 0) {
                        subStep++;
                    }
                    break;
                }
                switch (subStep) {
                    case 0:
                        stageHold = 15;
                        break;
                    case 1:
                        subStep++;
                        break;
                    case 2:
                    case 3:
                    case 4:
                        stageHold = 15;
                        break;
                    case 5:
                        // The fight: a logged exchange every 20 frames; the 0 closing the log
                        // brings the result.
                        if (battleTick++ % 20 == 0) {
                            applyHit(hitLog[battleTick / 20]);
                            if (hitLog[battleTick / 20] == 0) {
                                setStep(6);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                paintFrame(g);
                // This block runs once, because subStep is incremented right after. It also
                // sets a 30-frame pause.
                if (subStep == 0) {
                    pauseFrames = 30;
                    drawStatsPanel(g);
                    drawCounters(g);
                    stopVibration();
                    subStep++;
                }
                // The result stays for the 30-frame pause.
                if (--pauseFrames > 0) {
                    break;
                }
                System.gc();
                // Before leaving, a unit of type 18 becomes type 14. For defenderIndex, the defender, this
                // happens only when canCounter is set.
                if (getUnitType(attackerIndex) == 18) {
                    setUnitField(attackerIndex, 4, 14);
                }
                if (getUnitType(defenderIndex) == 18 && canCounter) {
                    setUnitField(defenderIndex, 4, 14);
                }
                popState();
                break;
            default:
                break;
        }
        drawPhase(g);
    }

    void drawPhase(Graphics g) {
        switch (getStep()) {
            case 0:
                return;
            case 1:
                paintFrame(g);
                drawCounters(g);
                switch (subStep) {
                    case 0:
                        drawSprite(g, 91, 40, 80);
                        break;
                    case 2:
                        drawFrame(g, 48, 59, 80, 24);
                        drawLabel(g, "地形效果", 55, 62, BattleData.COLOR_WHITE);
                        stepShownStats(1);
                        break;
                    case 3:
                        drawFrame(g, 48, 59, 80, 24);
                        drawLabel(g, "包围效果", 55, 62, BattleData.COLOR_WHITE);
                        stepShownStats(2);
                        break;
                    case 4:
                        drawFrame(g, 48, 59, 80, 24);
                        drawLabel(g, "支援效果", 55, 62, BattleData.COLOR_WHITE);
                        stepShownStats(3);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                stepShownStats(3);
                drawStatsPanel(g);
                drawCounters(g);
                if (leftLevelUp) {
                    drawSprite(g, 35, 4, 72);
                }
                if (rightLevelUp) {
                    drawSprite(g, 35, 125, 72);
                }
                drawSprite(g, 92, 40, 80);
                break;
            default:
                break;
        }
    }

    /**
     * Kind 0 does nothing. Kind 1 kills one defender soldier, kind 2 one attacker soldier, and
     * kind 4 one of each. Kind 3 plays attacks with no losses. The attacker's hit calls happen
     * only when canCounter is set.
     */
    void applyHit(byte kind) {
        switch (kind) {
            case 0:
                return;
            case 1:
                battlers[attackerSoldierIndex].attack();
                battlers[defenderSoldierIndex].hit();
                battlers[defenderSoldierIndex].die();
                defenderSoldierIndex++;
                defenderSoldierCount--;
                startVibration(10);
                break;
            case 2:
                if (canCounter) {
                    battlers[attackerSoldierIndex].hit();
                }
                battlers[defenderSoldierIndex].attack();
                battlers[attackerSoldierIndex].die();
                attackerSoldierIndex++;
                attackerSoldierCount--;
                startVibration(10);
                break;
            case 3:
                battlers[attackerSoldierIndex].attack();
                battlers[defenderSoldierIndex].attack();
                break;
            case 4:
                if (canCounter) {
                    battlers[attackerSoldierIndex].hit();
                }
                battlers[defenderSoldierIndex].hit();
                battlers[attackerSoldierIndex].die();
                attackerSoldierIndex++;
                battlers[defenderSoldierIndex].die();
                defenderSoldierIndex++;
                attackerSoldierCount--;
                defenderSoldierCount--;
                startVibration(10);
                break;
            default:
                break;
        }
    }

    void drawCounters(Graphics g) {
        int leftCount = this.attackerSoldierCount;
        int rightCount = this.defenderSoldierCount;
        if (attackerDirection == -1) {
            leftCount = this.defenderSoldierCount;
            rightCount = this.attackerSoldierCount;
        }
        drawImageFrame(g, 37, 39, 6, leftCount / 10, 12, 0);
        drawImageFrame(g, 37, 45, 6, leftCount % 10, 12, 0);
        drawImageFrame(g, 37, 160, 6, rightCount / 10, 12, 0);
        drawImageFrame(g, 37, 166, 6, rightCount % 10, 12, 0);
    }

    void drawFramePart(Graphics g, int image, int x, int y, int width) {
        drawSpriteRegion(g, image, x, y, frameIndex, width, 0, 257);
    }

    // stage 0 sets the shown values directly; later stages move each one step towards the stage's value
    void stepShownStats(int stage) {
        if (stage <= 0) {
            leftStatTop = leftAttackArr[stage];
            leftStatMid = leftDefenseArr[stage];
            leftStatBottom = leftEvasionArr[stage];
            rightStatTop = rightAttackArr[stage];
            rightStatMid = rightDefenseArr[stage];
            rightStatBottom = rightEvasionArr[stage];
            return;
        }
        int diff1 = leftAttackArr[stage] - leftStatTop;
        if (diff1 != 0) {
            leftStatTop += diff1 / absValue(diff1);
        }
        int diff2 = leftDefenseArr[stage] - leftStatMid;
        if (diff2 != 0) {
            leftStatMid += diff2 / absValue(diff2);
        }
        int diff3 = leftEvasionArr[stage] - leftStatBottom;
        if (diff3 != 0) {
            leftStatBottom += diff3 / absValue(diff3);
        }
        int diff4 = rightAttackArr[stage] - rightStatTop;
        if (diff4 != 0) {
            rightStatTop += diff4 / absValue(diff4);
        }
        int diff5 = rightDefenseArr[stage] - rightStatMid;
        if (diff5 != 0) {
            rightStatMid += diff5 / absValue(diff5);
        }
        int diff6 = rightEvasionArr[stage] - rightStatBottom;
        if (diff6 != 0) {
            rightStatBottom += diff6 / absValue(diff6);
        }
    }

    int absValue(int value) {
        return value < 0 ? -value : value;
    }

    void startBattle(Graphics g) {
        initBattleState();
        initSoldierTypes();
        paintFrame(g);
        initActors();
        int side = getTeam(attackerIndex);
        battleTick = 0;
        // The attacker faces right (+1) unless attackerIndex belongs to side 1; defenders always face the
        // opposite way.
        attackerDirection = 1;
        attackerSoldierIndex = 20;
        defenderSoldierIndex = 30;
        attackerSoldierEnd = attackerSoldierIndex + attackerSoldierCount;
        defenderSoldierEnd = defenderSoldierIndex + defenderSoldierCount;
        if (side == BattleData.SIDE_ENEMY) {
            attackerDirection = -1;
        }
        // attacker soldiers occupy slots from 20, defender soldiers from 30
        for (int n = 0; n < attackerSoldierCount; n++) {
            battlers[20 + n].status = 1;
            battlers[20 + n].kind = attackerSoldierType;
            battlers[20 + n].facing = attackerDirection;
            battlers[20 + n].dead = false;
            battlers[20 + n].typeScripts[0] = BattleScript.standScripts[attackerSoldierType];
            battlers[20 + n].typeScripts[1] = BattleScript.walkScripts[attackerSoldierType];
            battlers[20 + n].typeScripts[2] = BattleScript.attackScripts[attackerSoldierType];
            battlers[20 + n].setLoopScript(1);
            // For attackDistance 0 and 1 the attackers start by moving 12 units in their facing
            // direction. Otherwise they stay in place.
            if (attackDistance < 2) {
                battlers[20 + n].startMove(1, 12 * attackerDirection, 0);
            }
        }
        for (int n = 0; n < defenderSoldierCount; n++) {
            battlers[30 + n].status = 1;
            battlers[30 + n].kind = defenderSoldierType;
            battlers[30 + n].facing = -attackerDirection;
            battlers[30 + n].dead = false;
            battlers[30 + n].typeScripts[0] = BattleScript.standScripts[defenderSoldierType];
            battlers[30 + n].typeScripts[1] = BattleScript.walkScripts[defenderSoldierType];
            // Defenders get their standing frames as attack frames unless canCounter is set. Without it
            // they show no attack animation.
            battlers[30 + n].typeScripts[2] = BattleScript.standScripts[defenderSoldierType];
            if (canCounter) {
                battlers[30 + n].typeScripts[2] = BattleScript.attackScripts[defenderSoldierType];
            }
            battlers[30 + n].setLoopScript(0);
        }
        attackerFrame = 0;
        defenderFrame = 0;
    }

    // The fight's figures: both sides' attack, defence and evasion by stage, whether the defender
    // hits back, the two units' troops and experience (prepareCombat); a soldier for each trooper.
    void initBattleState() {
        prepareCombat();
        attackerSoldierCount = attackerCount;
        defenderSoldierCount = defenderCount;
    }

    // Each side's soldiers are of its unit's type.
    void initSoldierTypes() {
        attackerSoldierType = attackerType;
        defenderSoldierType = defenderType;
    }

    /**
     * One frame of the combat scene: drawCombatScreen (background, stats panel, field), then every
     * battle object, from slot 39 down so that what the soldiers add is drawn over them. A soldier
     * (status 1) runs its step and is drawn, standing on y 140, from its type's sheet, image 46 +
     * type: soldierSheetGrids[type] frames of 24 x 24 facing right (transform 2 mirrors it for the side
     * facing left). An object a script adds (status 2) is frame kind - 10 of image 94, fourteen 16
     * x 16 pictures for kinds 10 to 23, for 8 frames. These images are blank placeholders. In state
     * 0 startBattle paints before initActors makes this battle's soldiers: the screen only.
     */
    void paintFrame(Graphics g) {
        drawCombatScreen(g);
        if (getStep() == 0) {
            return;
        }
        for (int i = 39; i >= 0; i--) {
            BattleScript b = battlers[i];
            if (b.status == 1) {
                b.runScript();
                drawSpriteRegion(g, 46 + b.kind, b.getX(0) + b.facing * b.getX(6) - 12, b.getY(0) + b.getY(6) + 116,
                        0, b.facing == 1 ? 0 : 2, b.frame, soldierSheetGrids[b.kind]);
            }
            if (b.status == 2) {
                drawImageFrame(g, 94, b.getX(0) - 8, b.getY(0) + 132, b.objectKind - 10, 14, 0);
                if (++b.age == 8) {
                    b.status = 0;
                }
            }
        }
    }
    int sceneId;
    private static int vibrateTicks;
    int menuMode;
    int pendingTrack;
    int currentTrack;
    int loadedTrack;
    SaveData savedRecord;
    int selectionIndex;
    int gridWidth;
    int gridHeight;
    int panelLeft;
    int panelTop;
    long frameStartMs;
    static int keyRepeat;
    static int pausedBefore;
    static int repeatKey;
    int saveVersion;
    int cellSize;
    int menuY2;
    final int[] soldierSheetGrids;
    int bottomLimit;
    boolean leftLevelUp;
    boolean rightLevelUp;
    int leftStatMid;
    int leftStatBottom;
    int leftStatTop;
    int rightStatMid;
    int rightStatBottom;
    int rightStatTop;
    byte[] hitLog;
    static int attackerDirection;
    int attackerCell;
    int leftDefenseTerrainPct;
    int leftEvasionTerrainPct;
    int doneFlag;
    int defenderCell;
    int rightDefenseTerrainPct;
    int rightEvasionTerrainPct;
    int panelY;
    boolean canCounter;
    int attackerType;
    int attackerCount;
    int attackerExperience;
    int[] leftAttackArr;
    int[] leftDefenseArr;
    int[] leftEvasionArr;
    int attackerMoveType;
    int leftTerrain;
    int defenderType;
    int rightCost;
    int defenderCount;
    int defenderExperience;
    int[] rightDefenseArr;
    int[] rightEvasionArr;
    int defenderMoveType;

    static int packImageSize(int index)
    {
        return (battleImages[index].getHeight() << 16) + battleImages[index].getWidth();
    }

    private void requestMusic(int track)
    {
        if (track == 0) {
            return;
        }
        // Tracks from 108 on are only remembered, not started here
        if (track >= 108) {
            pendingTrack = track;
            return;
        }
        // stopMusic clears pendingTrack, so the track is stored again afterwards. While musicOff is
        // set, it only stays pending.
        stopMusic();
        pendingTrack = track;
        if (musicOff != 0) {
            return;
        }
        playTrack(track);
    }

    private void playTrack(int track)
    {
        try {
            if (currentTrack != track) {
                if (loadedTrack != track) {
                    musicPlayer.setTrack(track);
                    loadedTrack = track;
                }
                currentTrack = track;
            }
            musicPlayer.playLoop(-1);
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
            musicPlayer.stop();
        } catch (Exception e) {}
    }

    void resolveCombat()
    {
        hitLog = null;
        hitLog = new byte[20];
        int attackerLeft = this.attackerCount;
        int defenderLeft = this.defenderCount;
        int roundsLeft = 10;
        int logIndex = 0;
        while (roundsLeft > 0) {
            // The exchanges go on while both sides have troops; the losses are counted after.
            if (attackerLeft > 0 && defenderLeft > 0) {
                // bit 0: attacker hits, bit 1: defender hits back
                int hits = 0;
                if (rollHit(leftAttackArr[3], rightDefenseArr[3], rightEvasionArr[3])) {
                    hits |= 1;
                }
                // rollHit runs before canCounter is tested, so every exchange uses two random
                // draws, whether or not the defender may hit back.
                if (rollHit(rightAttackArr[3], leftDefenseArr[3], leftEvasionArr[3]) && canCounter) {
                    hits |= 2;
                }
                roundsLeft--;
                switch (hits) {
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
            break;
        }
        // Each unit the fight leaves with no troops is counted once, on the side that lost it.
        if (attackerLeft <= 0) {
            if (attackerDirection == 1) {
                unitsLost++;
            } else {
                unitsRouted++;
            }
        }
        if (defenderLeft <= 0) {
            if (attackerDirection == 1) {
                unitsRouted++;
            } else {
                unitsLost++;
            }
        }
        hitLog[logIndex] = 0;
        int attackerExp = attackerExperience + experienceGain(this.defenderCount - defenderLeft, defenderLeft);
        int defenderGain = experienceGain(this.attackerCount - attackerLeft, attackerLeft);
        if (!canCounter && this.defenderCount == defenderLeft) {
            defenderGain = 5;
        }
        int defenderExp = defenderExperience + defenderGain;
        if (attackerExp > 100) {
            attackerExp = 100;
        }
        if (defenderExp > 100) {
            defenderExp = 100;
        }
        boolean attackerUp = attackerExperience / 10 < attackerExp / 10;
        boolean defenderUp = defenderExperience / 10 < defenderExp / 10;
        if (attackerLeft == 0) {
            attackerUp = false;
        }
        if (defenderLeft == 0) {
            defenderUp = false;
        }
        leftLevelUp = attackerUp;
        rightLevelUp = defenderUp;
        if (getTeam(attackerIndex) != BattleData.SIDE_PLAYER) {
            leftLevelUp = defenderUp;
            rightLevelUp = attackerUp;
        }
        setUnitHp(attackerIndex, attackerLeft);
        setExperience(attackerIndex, attackerExp);
        setUnitHp(defenderIndex, defenderLeft);
        setExperience(defenderIndex, defenderExp);
        int attackerLink = findPassenger(attackerIndex);
        if (attackerLink != -1) {
            setUnitHp(attackerLink, attackerLeft);
        }
        int defenderLink = findPassenger(defenderIndex);
        if (defenderLink != -1) {
            setUnitHp(defenderLink, defenderLeft);
        }
    }

    boolean rollHit(int attack, int defense, int evade)
    {
        int total = attack + defense + evade;
        if (attack != 0 && total > 0) {
            return attack > randomBelow(total);
        }
        return false;
    }

    // Uniform random value in [0, bound)
    private static int randomBelow(int bound)
    {
        return (int) ((long) (random.nextInt() >>> 1) * bound >>> 31);
    }

    void drawCombatScreen(Graphics g)
    {
        fillCellRect(g, 0, 0, screenWidth, screenHeight, BattleData.COLOR_BLACK);
        drawSprite(g, 36, 0, 0);
        drawStatsPanel(g);
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 2; row++) {
                drawImageFrame(g, 96, 16 * col + 72, 16 * row + 14, defenderCell, 14, 0);
            }
        }
        drawSprite(g, 45, 0, 59);
    }

    void drawStatsPanel(Graphics g)
    {
        int leftMid = this.leftStatMid;
        int leftBottom = this.leftStatBottom;
        int leftTop = this.leftStatTop;
        int leftLevel = attackerExperience / 10 + 1;
        int rightMid = this.rightStatMid;
        int rightBottom = this.rightStatBottom;
        int rightTop = rightStatTop;
        int rightLevel = defenderExperience / 10 + 1;
        // When attackerDirection is -1, the two sides' figures are shown swapped.
        if (attackerDirection == -1) {
            leftMid = this.rightStatMid;
            leftBottom = this.rightStatBottom;
            leftTop = rightStatTop;
            leftLevel = defenderExperience / 10 + 1;
            rightMid = this.leftStatMid;
            rightBottom = this.leftStatBottom;
            rightTop = this.leftStatTop;
            rightLevel = attackerExperience / 10 + 1;
        }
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
        // The level is experience / 10 + 1, so experience capped at 100 gives level 11. That level is
        // drawn with three fixed glyph cells (13 to 15) instead of digits.
        if (leftLevel < 11) {
            drawImageFrame(g, 37, 39, 16, leftLevel / 10, 12, 0);
            drawImageFrame(g, 37, 45, 16, leftLevel % 10, 12, 0);
        } else {
            drawImageFrame(g, 89, 32, 16, 13, 16, 0);
            drawImageFrame(g, 89, 38, 16, 14, 16, 0);
            drawImageFrame(g, 89, 44, 16, 15, 16, 0);
        }
        drawSprite(g, 40, 126, 12);
        if (rightLevel < 11) {
            drawImageFrame(g, 37, 160, 16, rightLevel / 10, 12, 0);
            drawImageFrame(g, 37, 166, 16, rightLevel % 10, 12, 0);
        } else {
            drawImageFrame(g, 89, 153, 16, 13, 16, 0);
            drawImageFrame(g, 89, 159, 16, 14, 16, 0);
            drawImageFrame(g, 89, 165, 16, 15, 16, 0);
        }
        drawImageFrame(g, 37, 27, 26, leftTopValue / 1000, 12, 0);
        drawImageFrame(g, 37, 33, 26, leftTopValue / 100 % 10, 12, 0);
        drawImageFrame(g, 37, 39, 26, leftTopValue / 10 % 10, 12, 0);
        drawImageFrame(g, 37, 45, 26, leftTopValue % 10, 12, 0);
        drawImageFrame(g, 37, 148, 26, rightTopValue / 1000, 12, 0);
        drawImageFrame(g, 37, 154, 26, rightTopValue / 100 % 10, 12, 0);
        drawImageFrame(g, 37, 160, 26, rightTopValue / 10 % 10, 12, 0);
        drawImageFrame(g, 37, 166, 26, rightTopValue % 10, 12, 0);
        drawImageFrame(g, 37, 27, 36, leftMidValue / 1000, 12, 0);
        drawImageFrame(g, 37, 33, 36, leftMidValue / 100 % 10, 12, 0);
        drawImageFrame(g, 37, 39, 36, leftMidValue / 10 % 10, 12, 0);
        drawImageFrame(g, 37, 45, 36, leftMidValue % 10, 12, 0);
        drawImageFrame(g, 37, 148, 36, rightMidValue / 1000, 12, 0);
        drawImageFrame(g, 37, 154, 36, rightMidValue / 100 % 10, 12, 0);
        drawImageFrame(g, 37, 160, 36, rightMidValue / 10 % 10, 12, 0);
        drawImageFrame(g, 37, 166, 36, rightMidValue % 10, 12, 0);
        drawImageFrame(g, 37, 27, 46, leftBottomValue / 1000, 12, 0);
        drawImageFrame(g, 37, 33, 46, leftBottomValue / 100 % 10, 12, 0);
        drawImageFrame(g, 37, 39, 46, leftBottomValue / 10 % 10, 12, 0);
        drawImageFrame(g, 37, 45, 46, leftBottomValue % 10, 12, 0);
        drawImageFrame(g, 37, 148, 46, rightBottomValue / 1000, 12, 0);
        drawImageFrame(g, 37, 154, 46, rightBottomValue / 100 % 10, 12, 0);
        drawImageFrame(g, 37, 160, 46, rightBottomValue / 10 % 10, 12, 0);
        drawImageFrame(g, 37, 166, 46, rightBottomValue % 10, 12, 0);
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
        g.setClip(x, y, width, height);
        int offsetX = scrollX % width;
        if (offsetX < 0) {
            offsetX += width;
        }
        int offsetY = scrollY % height;
        if (offsetY < 0) {
            offsetY += height;
        }
        // The image is drawn as up to four pieces so that the part scrolled off one edge reappears
        // at the opposite edge.
        if (offsetY == 0) {
            if (offsetX == 0) {
                g.drawImage(image, x, y, ANCHOR_TOP_LEFT);
            } else {
                g.drawRegion(image, offsetX, 0, width - offsetX, height, 0, x, y, ANCHOR_TOP_LEFT);
                g.drawRegion(image, 0, 0, offsetX, height, 0, x + width - offsetX, y, ANCHOR_TOP_LEFT);
            }
        } else if (offsetX == 0) {
            g.drawRegion(image, 0, offsetY, width, height - offsetY, 0, x, y, ANCHOR_TOP_LEFT);
            g.drawRegion(image, 0, 0, width, offsetY, 0, x, y + height - offsetY, ANCHOR_TOP_LEFT);
        } else {
            g.drawRegion(image, offsetX, offsetY, width - offsetX, height - offsetY, 0, x, y, ANCHOR_TOP_LEFT);
            g.drawRegion(image, 0, offsetY, offsetX, height - offsetY, 0, x + width - offsetX, y, ANCHOR_TOP_LEFT);
            g.drawRegion(image, offsetX, 0, width - offsetX, offsetY, 0, x, y + height - offsetY, ANCHOR_TOP_LEFT);
            g.drawRegion(image, 0, 0, offsetX, offsetY, 0, x + width - offsetX, y + height - offsetY, ANCHOR_TOP_LEFT);
        }
    }

    void initActors()
    {
        // There are always 40 slots. A value of -1 in onceScript or loopScript means there is
        // none.
        battlers = new BattleScript[40];
        for (int slot = 0; slot < 40; slot++) {
            battlers[slot] = new BattleScript();
            battlers[slot].index = slot;
            battlers[slot].active = false;
            battlers[slot].visible = true;
            battlers[slot].onceScript = -1;
            battlers[slot].loopScript = -1;
        }
    }

    void prepareCombat()
    {
        attackerType = getUnitType(attackerIndex);
        attackerCount = unitHpOf(attackerIndex);
        attackerExperience = getExperience(attackerIndex);
        defenderType = getUnitType(defenderIndex);
        defenderCount = unitHpOf(defenderIndex);
        defenderExperience = getExperience(defenderIndex);
        int attackerRecord = tableOffset(typeStats, 9, attackerType);
        int defenderRecord = tableOffset(typeStats, 9, defenderType);
        attackerMoveType = typeStats[attackerRecord + 7];
        defenderMoveType = typeStats[defenderRecord + 7];
        gridSize = soldierSheetGrids[attackerType];
        if (defenderMoveType == 1) {
            leftAttackArr[0] = typeStats[attackerRecord + 6] & 0xff;
        } else {
            leftAttackArr[0] = typeStats[attackerRecord + 3] & 0xff;
        }
        leftDefenseArr[0] = typeStats[attackerRecord + 4] & 0xff;
        leftEvasionArr[0] = typeStats[attackerRecord + 5];
        leftTerrain = typeStats[attackerRecord + 8];
        rightCost = soldierSheetGrids[defenderType];
        if (attackerMoveType == 1) {
            rightAttackArr[0] = typeStats[defenderRecord + 6] & 0xff;
        } else {
            rightAttackArr[0] = typeStats[defenderRecord + 3] & 0xff;
        }
        rightDefenseArr[0] = typeStats[defenderRecord + 4] & 0xff;
        rightEvasionArr[0] = typeStats[defenderRecord + 5];
        lastKeyAction = typeStats[defenderRecord + 8];
        // Counterattack needs both inAttackRange and a positive counter strength before any
        // scaling.
        canCounter = inAttackRange(defenderIndex, attackDistance) && rightAttackArr[0] > 0;
        int attackerCellRecord = tableOffset(terrainStats, 6, this.attackerCell);
        int defenderCellRecord = tableOffset(terrainStats, 6, defenderCell);
        leftDefenseTerrainPct = terrainStats[attackerCellRecord + 4] + 100;
        leftEvasionTerrainPct = terrainStats[attackerCellRecord + 5] + 100;
        rightDefenseTerrainPct = terrainStats[defenderCellRecord + 4] + 100;
        rightEvasionTerrainPct = terrainStats[defenderCellRecord + 5] + 100;
        // Step 1: experience bonus
        int attackerScale = 100 + attackerExperience;
        leftAttackArr[0] = leftAttackArr[0] * attackerScale / 100;
        leftDefenseArr[0] = leftDefenseArr[0] * attackerScale / 100;
        leftEvasionArr[0] = leftEvasionArr[0] * attackerScale / 100;
        int defenderScale = 100 + defenderExperience;
        rightAttackArr[0] = rightAttackArr[0] * defenderScale / 100;
        rightDefenseArr[0] = rightDefenseArr[0] * defenderScale / 100;
        rightEvasionArr[0] = rightEvasionArr[0] * defenderScale / 100;
        // Step 2: terrain bonus
        leftAttackArr[1] = leftAttackArr[0];
        leftDefenseArr[1] = leftDefenseArr[0] * leftDefenseTerrainPct / 100;
        leftEvasionArr[1] = leftEvasionArr[0] * leftEvasionTerrainPct / 100;
        rightAttackArr[1] = rightAttackArr[0];
        rightDefenseArr[1] = rightDefenseArr[0] * rightDefenseTerrainPct / 100;
        rightEvasionArr[1] = rightEvasionArr[0] * rightEvasionTerrainPct / 100;
        // Step 3: halved for each pair of surrounding enemies
        int attackerDivisor = 1 << countAdjacentEnemies(attackerIndex);
        leftAttackArr[2] = leftAttackArr[1] / attackerDivisor;
        leftDefenseArr[2] = leftDefenseArr[1] / attackerDivisor;
        leftEvasionArr[2] = leftEvasionArr[1] / attackerDivisor;
        int defenderDivisor = 1 << countAdjacentEnemies(defenderIndex);
        rightAttackArr[2] = rightAttackArr[1] / defenderDivisor;
        rightDefenseArr[2] = rightDefenseArr[1] / defenderDivisor;
        rightEvasionArr[2] = rightEvasionArr[1] / defenderDivisor;
        // Step 4: support from neighbouring allies
        int attackStat = defenderMoveType == 0 ? 3 : 6;
        leftAttackArr[3] = leftAttackArr[2] + countSupport(attackerIndex, defenderIndex, attackStat);
        leftDefenseArr[3] = leftDefenseArr[2];
        leftEvasionArr[3] = leftEvasionArr[2];
        rightAttackArr[3] = rightAttackArr[2];
        rightDefenseArr[3] = rightDefenseArr[2] + countSupport(defenderIndex, attackerIndex, 4);
        rightEvasionArr[3] = rightEvasionArr[2];
    }

    int countAdjacentEnemies(int unitSlot)
    {
        int count = 0;
        int col = unitColumnOf(unitSlot);
        int row = unitRowOf(unitSlot);
        int side = getTeam(unitSlot);
        for(int r = -1; r < 2; r++) {
            for(int c = -1; c < 2; c++) {
                if(c == 0 && r == 0) {
                    return count;
                }
                int forward = findUnitAt(col + c, row + r);
                int backward = findUnitAt(col - c, row - r);
                if((forward) != -1 && (backward) != -1) {
                    int forwardSide = getTeam(forward);
                    int backwardSide = getTeam(backward);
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
        // Support only counts when attackDistance is 1. Otherwise step 4 leaves the stats unchanged.
        if(attackDistance != 1) {
            return 0;
        }
        int targetCol = unitColumnOf(targetSlot);
        int targetRow = unitRowOf(targetSlot);
        int side = getTeam(supportSlot);
        int totalBonus = 0;
        for(int i = 0; i < 9; i++) {
            if(i == 4) {
                continue;
            }
            int dc = i % 3 - 1;
            int dr = i / 3 - 1;
            int neighbor = findUnitAt(targetCol + dc, targetRow + dr);
            if(neighbor == supportSlot || neighbor == -1 || side != getTeam(neighbor)) {
                continue;
            }
            int n;
            if(i % 2 == 0) {
                n = 10;
            } else {
                n = 25;
                int opposite = findUnitAt(targetCol - dc, targetRow - dr);
                if (opposite != -1 && opposite == supportSlot)
                    n = 50;
            }
            int supporterStat = getTypeStat(neighbor, statIndex);
            int supporterLevel = 100 + getExperience(neighbor);
            totalBonus += supporterStat * supporterLevel * n / 10000;
        }

        return totalBonus;
    }

    void drawLabeledBox(Graphics g, String s, int x, int y, int w, int h)
    {
        drawFrame(g, x, y, w, h);
        g.setClip(x + 5, y + 2, w - 10, h - 4);
        g.setColor(BattleData.COLOR_WHITE);
        g.drawString(s, x + 5, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    void drawConfirmBox(Graphics g, String s, int x, int y, int w, int h)
    {
        drawFrame(g, x, y, w, h);
        g.setClip(x + 5, y + 2, w - 10, h - 4);
        g.setColor(BattleData.COLOR_WHITE);
        g.drawString(s, 5, (y + h) - 60, Graphics.TOP | Graphics.LEFT);
        g.setColor(BattleData.COLOR_BLUE);
        // When promptChoice is 0 the left option is highlighted; otherwise the right one is.
        if(promptChoice == 0) {
            g.fillRect(x + w / 5, (y + h) - 30, 50, 20);
        } else {
            g.fillRect(x + (w / 5) * 3, (y + h) - 30, 50, 20);
        }
        g.setColor(BattleData.COLOR_WHITE);
        g.drawString("\u662F", x + w / 5 + 20, (y + h) - 30 + 2, ANCHOR_NONE);
        g.drawString("\u5426", x + (w / 5) * 3 + 20, (y + h) - 30 + 2, ANCHOR_NONE);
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
        for(int i = first; i < first + count; i++) {
            g.drawString(as[i], x, y + font.getHeight() * (i - first), Graphics.TOP | Graphics.LEFT);
        }
    }

    static void clearCache() {
        unitRecords = null;
        for(int i = 0; i < 64; i++) {
            spriteFlags[i] = 0;
        }
    }

	public void run()
	{
        resetState();
        initImageTable(bodyFont);
        resetKeys();

        do
        {
            if (quitRequested)
                break;

            frameStartMs = System.currentTimeMillis();
            if (vibrateTicks > 0) {
                vibrateTicks--;
            }
            if (vibrateTicks == 0)
                stopVibration();
            animTick++;
            if (animTick >= 9)
                animTick = 0;
            try {
                repaint();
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
        screenState = 0;
        screenStep = 0;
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
        if (vibrateOff == 1)
            return;
        vibrateTicks = ticks;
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
        // A step of 3 jumps to 20 after pushing the state.
        if (getStep() == 3)
        {
            subStep = 0;
            pushState();
            setStep(20);
        }
        if (musicOff == 0) {
            playTrack(pendingTrack);
        }
    }

    public void hideNotify()
    {
		musicPlayer.stop();
	}

	public synchronized void keyPressed(int i)
	{
        storeKeyPress(i);
	}

    void resetKeys()
    {
        lastKey = -1;
        repeatKey = -1;
    }

    // Returns the last key, or the held key once it has repeated long enough
    private int pollKey()
    {
        int i = lastKey;
        BattleCanvas.clearKey();
        if (repeatKey != -1)
        {
            keyRepeat++;
            if (keyRepeat > 4)
                i = repeatKey;
        }
        return i;
    }

    void storeKeyPress(int keyCode)
    {
        if (keysEnabled != 0)
            switch (keyCode)
            {
            case -7:
                keyCode = KEY_SOFT_RIGHT;
                break;

            case -6:
                keyCode = KEY_SOFT_LEFT;
                break;

            case -5:
                keyCode = KEY_SELECT;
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
        repeatKey = -1;
        if (keyCode != KEY_SOFT_LEFT && keyCode != KEY_SOFT_RIGHT && keyCode != KEY_SELECT)
            repeatKey = keyCode;
        // '*' toggles the music
        if (keyCode == 42)
        {
            pausedBefore = musicOff;
            musicOff ^= 1;
            if (musicOff == 0)
                playTrack(pendingTrack);
            else
                musicPlayer.stop();
        }
        keyRepeat = 0;
    }

    public synchronized void keyReleased(int i)
    {
        clearRepeatKey();
    }

    public void clearRepeatKey()
    {
        repeatKey = -1;
    }

    void loadProgress()
    {
        savedRecord.load();
        byte saved[] = savedRecord.data;
        if (savedRecord.flags == 0)
        {
            savedRecord.flags++;
            saveVersion = 1;
            musicOff = 0;
            vibrateOff = 0;
            unlockedLevels = 8;
            for (int i = 0; i < 24; i++)
                bestTurnCounts[i] = 99;

            saveState();
        } else
        {
            saveVersion = saved[0];
            musicOff = saved[1];
            vibrateOff = saved[2];
            unlockedLevels = saved[3];
            levelsWon = saved[4];
            totalTurns = (saved[5] & 255) << 8 | saved[6] & 255;
            unitsRouted = (saved[7] & 255) << 8 | saved[8] & 255;
            unitsLost = (saved[9] & 255) << 8 | saved[10] & 255;
            for (int j = 0; j < 24; j++)
                bestTurnCounts[j] = saved[13 + j];

        }
        menuMode = saveVersion;
    }

    void saveHeader()
    {
        byte saved[] = savedRecord.data;
        saved[0] = (byte)saveVersion;
        saved[1] = (byte)musicOff;
        saved[2] = (byte)vibrateOff;
        savedRecord.saveNow();
    }

    void saveState()
    {
        // Record layout: 0 saveVersion, 1 musicOff, 2 vibrateOff, 3 unlockedLevels, 4 levelsWon, 5-6 totalTurns,
        // 7-8 unitsRouted, 9-10 unitsLost, and 13-36 bestTurnCounts. Bytes 11-12 and 37-39 stay zero. Values
        // are cut to their low bytes.
        byte record[] = new byte[40];
        record[0] = (byte)saveVersion;
        record[1] = (byte)musicOff;
        record[2] = (byte)vibrateOff;
        record[3] = (byte)unlockedLevels;
        record[4] = (byte)levelsWon;
        BattleCanvas.writeBigEndian(record, 5, 2, totalTurns);
        BattleCanvas.writeBigEndian(record, 7, 2, unitsRouted);
        BattleCanvas.writeBigEndian(record, 9, 2, unitsLost);
        for (int i = 0; i < 24; i++)
            record[i + 13] = (byte)bestTurnCounts[i];

        // This replaces savedRecord.data with the new array before saving.
        savedRecord.data = record;
        savedRecord.saveNow();
    }

    int packColor(int r, int g, int b)
    {
        return (r << 16) + (g << 8) + b;
    }

    static void writeBigEndian(byte target[], int offset, int length, int value)
    {
        for(int pos = length - 1; pos >= 0; pos--) {
            target[pos + offset] = (byte) value;
            value >>>= 8;
        }
    }

    void setScreen(int screen)
    {
        screenState = screen;
        // Unlike nextScreen, this also sets forceRefresh.
        forceRefresh = true;
        screenStep = 0;
    }

    void nextScreen()
    {
        screenState++;
        screenStep = 0;
    }

    int getScreen()
    {
        return screenState;
    }

    void setStep(int i)
    {
        screenStep = i;
        subStep = 0;
    }

    void nextStep()
    {
        screenStep++;
        subStep = 0;
    }

    int getStep()
    {
        return screenStep;
    }
}
