package battle;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas draws over the whole display with no command area. Implementing Runnable lets this
 * canvas be handed to a Thread, which the thread field holds.
 */
public class BattleCanvas extends FullCanvas implements Runnable {
    BattleMIDlet midlet;
    /**
     * One Random is shared by all instances, so draws made by one instance change the sequence the
     * others see.
     */
    static Random random = new Random();
    Thread thread;
    /**
     * Ints wrap after 2147483647, so a counter left running indefinitely eventually turns
     * negative.
     */
    int frameCount;
    boolean running;
    boolean paused;
    /**
     * The offscreen buffer is static, so every instance of this canvas draws into the same image
     * and graphics. Recreating the canvas does not reset them.
     */
    static Graphics bufferGraphics;
    static Image bufferImage;
    /**
     * Stays null until assigned, so any drawing through it must come after that assignment.
     */
    static Graphics offscreenGraphics = null;
    static Image[] sharedImages;
    /**
     * Sound starts on and vibration starts off. Being static, both settings keep their values for
     * as long as the class stays loaded, even if a new canvas is created.
     */
    static boolean soundEnabled = true;
    static int volume;
    static boolean vibrationEnabled = false;
    static int screenWidth;
    static int screenHeight;
    int gameState;
    int previousState;
    int nextState;
    /**
     * The menu selection starts at the first entry.
     */
    int menuIndex = 0;
    /**
     * Levels are counted from 1, not 0.
     */
    int level = 1;
    /**
     * This and every other blank final field below must be assigned exactly once on every
     * constructor path, or the class does not compile.
     */
    final int tileWidth;
    final int tileHeight;
    final int halfTile;
    int tick;
    Image backImage;
    Image[] tileImages;
    Image mapImage;
    Image frameImage;
    static Image[] iconImages;
    int viewRows;
    int visibleCols;
    int mapHeight;
    int mapWidth;
    int scrollX;
    int scrollY;
    /**
     * Declared with three dimensions but allocated nowhere here. Until assigned it is null, and
     * inner arrays may differ in length.
     */
    byte[][][] mapBytes;
    byte[][][] unitBytes;
    int tilesAcross;
    int tilesDown;
    boolean mapLoaded;
    /**
     * Static game counters like this one outlive any single canvas instance. A new game must reset
     * them explicitly, because creating a new canvas does not.
     */
    static int turnCount;
    private static int vibrateCount;
    static int attackingSide;
    int cursorX;
    int cursorY;
    static int selectedUnit;
    int targetX;
    int targetY;
    int moveRange;
    int attackRange;
    int unitCount;
    int[] stackValues;
    int enemyCount;
    int activeUnit;
    int movePoints;
    int damage;
    int defence;
    int experience;
    int gold;
    int score;
    int bonus;
    int animFrame;
    int animX;
    int animY;
    int animDelay;
    static int highScore;
    int messageTimer;
    int messageIndex;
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
    /**
     * Static, so loaded data stays in memory across canvas instances until it is replaced or set
     * to null.
     */
    static byte[] unitData;
    boolean unitSelected;
    BattleMap battleMap;
    int mapX;
    int mapY;
    int mapRows;
    static int stageIndex;
    int candidateCount;
    int[] candidates;
    static int itemCount;
    int returnState;
    boolean menuVisible;
    boolean helpVisible;
    final String[] menuLabels;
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
    /**
     * The reference is final but the array contents are not, so key bindings can still be changed
     * element by element.
     */
    final int[] keyMap;
    final int keyLeft;
    final int keyRight;
    static byte[] resourceData;
    final int keyUp;
    final int keyDown;
    final int keyFire;
    final int keySoftLeft;
    final int keySoftRight;
    final int keyStar;
    final int keyPound;
    final int keyClear;
    final int screenLeft;
    final int screenTop;
    final int screenRight;
    final int screenBottom;
    final int screenCenterX;
    final int screenCenterY;
    final int statusBarHeight;
    final int statusBarTop;
    final int statusTextX;
    final int statusTextY;
    final int menuLeft;
    final int menuTop;
    final int menuWidth;
    final int menuItemHeight;
    final int menuItemGap;
    final int menuVisibleItems;
    final int cursorWidth;
    final int cursorHeight;
    final int arrowWidth;
    final int arrowHeight;
    final int titleX;
    final int titleY;
    final int titleWidth;
    final int titleHeight;
    final int logoX;
    final int logoY;
    final int iconSize;
    final int iconGap;
    final int iconColumns;
    final int iconRows;
    final int barWidth;
    final int barHeight;
    final int barX;
    final int barY;
    final int healthBarWidth;
    final int healthBarHeight;
    final int healthBarX;
    final int healthBarY;
    final int popupX;
    final int popupY;
    final int popupWidth;
    final int popupHeight;
    final int popupMargin;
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
    final int fadeSteps;
    final int fadeDelay;
    final int blinkPeriod;
    final int blinkOn;
    final int shakeAmount;
    boolean shaking;
    int shakeTimer;
    final int maxUnits;
    final int maxItems;
    int winner;
    int roundNumber;
    int phase;
    int[] unitOrder;
    int orderIndex;
    final int maxTurns;
    int turnTimer;
    byte[] moveMap;
    byte[] attackMap;
    byte[] pathMap;
    int pathLength;
    byte[] pathSteps;
    int pathIndex;
    int pathX;
    int pathY;
    final int moveCost;
    final int forestCost;
    final int hillCost;
    final int waterCost;
    final int roadCost;
    final int wallCost;
    final int bridgeCost;
    final int castleCost;
    int projectileX;
    int projectileY;
    int projectileTargetX;
    int projectileTargetY;
    int projectileSpeed;
    int[] effectFrames;
    int effectIndex;
    final int effectDuration;
    final int explosionFrames;
    final int smokeFrames;
    final int sparkFrames;
    final int hitFrames;
    final int deathFrames;
    final int spawnFrames;
    int effectX;
    int effectY;
    int effectWidth;
    int effectHeight;
    int effectType;
    int effectTimer;
    int effectCount;
    final int soundTitle;
    final int soundBattle;
    final int soundVictory;
    final int soundDefeat;
    final int soundMove;
    final int soundAttack;
    final int soundHit;
    final int soundSelect;
    int currentSound;
    final int swordAttack;
    final int swordDefence;
    final int spearAttack;
    final int spearDefence;
    final int bowAttack;
    final int bowDefence;
    final int horseAttack;
    final int horseDefence;
    final int mageAttack;
    final int mageDefence;
    final int knightAttack;
    final int knightDefence;
    final int archerRange;
    final int mageRange;
    final int catapultRange;
    final int catapultAttack;
    final int catapultDefence;
    final int healAmount;
    final int healCost;
    final int levelUpExperience;
    final int maxLevel;
    final int maxHealth;
    int enemyTurnTimer;
    int aiState;
    final int aiThinkTime;
    final int aiMoveDelay;
    final int aiAttackDelay;
    final int aiRetreatHealth;
    final int aiAggression;
    final int aiCaution;
    final int aiSearchRange;
    final int aiMaxTries;
    int aiTargetUnit;
    int aiTargetX;
    int aiTargetY;
    int aiBestScore;
    final int colorBlack;
    final int colorWhite;
    final int colorRed;
    final int colorGreen;
    final int colorBlue;
    final int colorYellow;
    final int colorGray;
    final int colorDarkGray;
    final int colorLightGray;
    final int colorOrange;
    final int colorPurple;
    final int colorCyan;
    final int colorBrown;
    int blinkTimer;
    int fadeLevel;
    final int colorPanel;
    final int colorPanelBorder;
    final int colorPanelShadow;
    final int colorHighlight;
    final int colorSelection;
    byte[] saveData;
    final int recordSize;
    final int recordSettings;
    final int recordProgress;
    final int recordUnits;
    final int recordMap;
    final int recordStats;
    final int recordScores;
    final int recordVersion;
    final int recordCount;
    /**
     * MIDP treats an anchor of 0 as TOP | LEFT for drawImage and drawString, so this draws the
     * same way as ANCHOR_TOP_LEFT.
     */
    static final int ANCHOR_NONE = 0;
    /**
     * Equals Graphics.TOP | Graphics.LEFT (16 | 4 = 20). Draw calls given this value place the
     * image or string with its top-left corner at the given point.
     */
    static final int ANCHOR_TOP_LEFT = 20;
    final int dialogX;
    final int dialogY;
    final int dialogWidth;
    final int dialogHeight;
    final int dialogPadding;
    final int dialogLineHeight;
    final int dialogMaxLines;
    final int dialogButtonWidth;
    final int dialogButtonHeight;
    final int softKeyHeight;
    final int softKeyMargin;
    final int softKeyLeftX;
    final int softKeyRightX;
    final int softKeyY;
    final int scrollBarWidth;
    final int scrollBarX;
    /**
     * These alignment codes are plain 0, 1 and 2, not Graphics anchor bits. Graphics.LEFT is 4,
     * RIGHT is 8, and 2 is VCENTER, which drawString rejects with IllegalArgumentException. Map
     * them to anchor bits before passing them to a draw call.
     */
    static final int ALIGN_LEFT = 0;
    static final int ALIGN_CENTER = 1;
    static final int ALIGN_RIGHT = 2;
    final int terrainPlain;
    final int terrainForest;
    final int terrainHill;
    final int terrainWater;
    final int terrainRoad;
    final int terrainWall;
    final int terrainBridge;
    final int terrainCastle;
    /**
     * Null until assigned. Code that indexes it must run after the array has been created.
     */
    static BattleScript[] battlers;
    final int unitTypeSword;
    final int unitTypeSpear;
    final int unitTypeBow;
    final int unitTypeHorse;
    final int unitTypeMage;
    /**
     * Static and shared by all instances. All 64 slots read as 0 until filled.
     */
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
     * The fonts are final per instance and must be assigned in the constructor. defaultFont below
     * is static and private, so it is shared but hidden from other classes.
     */
    final Font smallFont;
    final int smallFontHeight;
    final Font largeFont;
    private static Font defaultFont;
    final int largeFontHeight;
    /**
     * 65536 is 1 << 16, so this bit sits above any value that fits in 16 bits. A code tagged with
     * it cannot collide with an untagged 16-bit value.
     */
    static final int KEY_FLAG = 65536;
    /**
     * KEY_FLAG + 1 through KEY_FLAG + 17 (65553) form one inclusive range of 17 codes. Keep both
     * ends in step if codes are added or removed.
     */
    static final int KEY_FLAG_FIRST = 65537;
    static final int KEY_FLAG_LAST = 65553;
    final int textTitle;
    final int textNewGame;
    final int textContinue;
    final int textOptions;
    final int textHelp;
    final int textAbout;
    final int textExit;
    final int textSound;
    final int textVibration;
    final int textOn;
    final int textOff;
    final int textBack;
    final int textYes;
    final int textNo;
    final int textVictory;
    final int textDefeat;
    final int textTurn;
    final int textPlayer;
    final int textEnemy;
    final int textLoading;
    final int textPaused;
    final int textResume;
    final int flagMoved;
    final int flagAttacked;
    final int flagSelected;
    final int flagDead;
    final int flagHidden;
    final int flagFlying;
    final int flagPoisoned;
    final int flagAnimating;
    final int flagHealed;
    final int flagStunned;
    final int flagLeader;
    final int flagRanged;
    final int flagMounted;
    final int flagMagic;
    final int flagArmored;
    final int flagFast;
    final int flagSlow;
    final int flagBoss;
    final int skyRed;
    final int skyGreen;
    final int skyBlue;
    final int grassRed;
    final int grassGreen;
    final int grassBlue;
    final int waterRed;
    final int waterGreen;
    final int waterBlue;
    final int sandRed;
    final int sandGreen;
    final int sandBlue;
    final int stoneRed;
    final int stoneGreen;
    final int stoneBlue;
    final int woodRed;
    final int woodGreen;
    final int woodBlue;
    final int fireRed;
    final int fireGreen;
    final int fireBlue;
    final int shadowRed;
    final int shadowGreen;
    final int shadowBlue;
    final int spriteUnitBase;
    final int spriteUnitWalk;
    final int spriteUnitAttack;
    final int spriteUnitHurt;
    final int spriteUnitDie;
    final int spriteUnitIdle;
    final int spriteUnitWin;
    final int spriteCursor;
    final int spriteCursorBlink;
    final int spriteArrow;
    final int spriteArrowUp;
    final int spriteArrowDown;
    final int spriteArrowLeft;
    final int spriteArrowRight;
    final int spriteFlag;
    final int spriteHeart;
    final int spriteShield;
    final int spriteSword;
    final int spriteStar;
    final int spriteBorderTop;
    final int spriteBorderBottom;
    final int spriteBorderLeft;
    final int spriteBorderRight;
    final int spriteCornerTop;
    final int spriteCornerBottom;
    final int spriteDigitWidth;
    final int spriteDigitHeight;
    final int spriteDigitGap;
    final int spriteNumberX;
    final int hudLeft;
    final int hudTop;
    final int hudRight;
    final int hudBottom;
    final int hudTextX;
    final int hudTextY;
    final int hudIconX;
    final int hudHealthX;
    final int hudHealthY;
    final int hudHealthWidth;
    final int hudNameX;
    final int hudNameY;
    final int hudNameWidth;
    final int hudPortraitX;
    final int hudPortraitY;
    final int statsLeft;
    final int statsTop;
    final int statsWidth;
    final int statsHeight;
    final int statsRowHeight;
    final int statsLabelX;
    final int statsValueX;
    final int statsIconX;
    final int statsIconY;
    final int mapPanelX;
    final int mapPanelY;
    final int mapPanelWidth;
    final int mapPanelHeight;
    final int miniMapX;
    final int miniMapY;
    final int miniMapWidth;
    final int miniMapHeight;
    final int miniMapScale;
    final int miniMapDot;
    final int viewMargin;
    final int viewLeft;
    final int viewTop;
    final int scrollMarginLeft;
    final int scrollMarginTop;
    final int scrollMarginRight;
    final int scrollMarginBottom;
    final int titleMenuX;
    final int titleMenuY;
    final int titleMenuGap;
    final int titleMenuWidth;
    final int creditsX;
    final int creditsY;
    final int creditsSpeed;
    final int helpTextX;
    final int helpTextY;
    final int helpTextWidth;
    final int helpTextHeight;
    final int helpScrollStep;
    final int helpLineHeight;
    final int resultX;
    final int resultY;
    final int resultWidth;
    final int resultHeight;
    final int resultLineGap;
    final int loadingX;
    final int loadingY;
    final int loadingWidth;
    final int loadingHeight;
    final int loadingSteps;
    final int splashDuration;
    final int splashX;
    final int splashY;
    final int gridColumns;
    final int gridRows;
    final int gridCellWidth;
    final int gridCellHeight;
    final int gridLeft;
    final int gridTop;
    final int battleSceneHeight;
    final int battleGroundY;
    final int battleLeftX;
    final int battleRightX;
    final int battleSpacing;
    final int battleStepX;
    final int battleStepY;
    final int battleFrames;
    final int battleDelay;
    final int damageTextX;
    final int damageTextY;
    final int damageRiseSpeed;
    final int damageDuration;
    final int levelUpX;
    final int levelUpY;
    final int levelUpDuration;
    final int maxMessageLength;
    final int maxMenuItems;
    final int maxSaveSlots;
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
    final int endTurnDelay;
    final int winDelay;
    final int loseDelay;
    final int restartDelay;
    private final int baseDifficulty;
    /**
     * 88 entries, each a multiple of 16 between 0 and 1392, so every value fits in a short. An
     * index outside 0..87 throws ArrayIndexOutOfBoundsException. The array is final but its
     * contents can still be changed.
     */
    static final short[] CHARACTER_OFFSETS = {544, 624, 736, 752, 560, 576, 672, 768, 1392, 912, 944, 960, 304, 928, 464, 384, 256,
            496, 480, 368, 448, 240, 176, 352, 192, 688, 512, 288, 1200, 1328, 1344, 1248, 1264, 48, 272, 400, 816, 64,
            80, 320, 800, 784, 208, 416, 160, 32, 1152, 1168, 1312, 1296, 1232, 1280, 1184, 1216, 592, 704, 608, 720,
            656, 640, 976, 1008, 1072, 1056, 1040, 1120, 992, 1024, 1088, 1136, 528, 432, 1104, 128, 16, 896, 848, 336,
            112, 224, 880, 832, 96, 864, 144, 0, 1360, 1376};
    final int charWidth;
    final int charHeight;
    final int charSpacing;
    final int lineSpacing;
    final int textColumns;
    final int textRows;
    final int textMargin;
    final byte[] charWidths;
    final byte[] charMap;
    final int[] colorTable;
    final String[] unitNames;
    final String[] terrainNames;
    final int stateSplash;
    final int stateTitle;
    final int stateMenu;
    final int stateOptions;
    final int stateHelp;
    final int stateAbout;
    final int stateLoading;
    final int stateMap;
    final int stateBattle;
    final int stateResult;
    final int stateGameOver;
    final int stateVictory;
    final int statePaused;
    final int stateExit;
    final int stateConfirm;
    final int stateSave;
    final int stateLoad;
    final int stateStageSelect;
    final int stateUnitInfo;
    final int stateTerrainInfo;
    final int stateEnemyTurn;
    final int statePlayerTurn;
    final int stateMove;
    final int stateAttack;
    final int stateAnimation;
    final int stateDialog;
    final int stateIntro;
    final int stateCredits;
    final int stateHighScores;
    final int stateSound;
    final int stateVibration;
    final int stateEndTurn;
    final int stateLevelUp;
    final int stateShop;
    final int stateInventory;
    final int stateEquip;
    final int stateStatus;
    final int stateWait;
    final int stateQuit;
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
}
