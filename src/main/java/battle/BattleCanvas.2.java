package battle;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Game canvas; sets up its state, loads images and map data and starts its own thread on construction.
public class BattleCanvas extends FullCanvas implements Runnable {
    BattleMIDlet midlet;
    Thread gameThread;
    static int screenWidth;
    static int screenHeight;
    final int iconSize;
    final int panelWidth;
    final int panelHeight;
    boolean paused;
    static int screenState2;
    int[] stackValues;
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
    SaveData saveData;
    int[] actionList;
    boolean textDirty;
    final String[] aboutLines;
    int pageCount;
    int sectionCount;
    int sectionIndex;
    int pageIndex;
    int selectionMark;
    byte[] cellFlags;
    int battleResult;
    final int[] bobOffsets;
    final int menuTop;
    final int rowGap;
    final int minLevel;
    final int maxLevel;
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
    byte[] savedUnitData;
    final int flagNone;
    final int flagTwo;
    final int flagThree;
    final int flagFour;
    final int flagFive;
    final int unitZero;
    final int unitOne;
    final int unitTwo;
    int[] candidates;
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
    final int hitChance;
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
    final int attackRange;
    final int groupTwoAlt;
    final int groupForty;
    final int indexNone;
    final int indexOne;
    final int indexTwo;
    final int indexThree;
    static int[] spriteFlags = new int[64];
    int[] hpValues;
    final Font bodyFont;
    final int fontHeight;
    final Font labelFont;
    final int frameDelay;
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

    /**
     * Every final field must be assigned exactly once in this constructor, or the class does not
     * compile. Adding a final field means adding its assignment here.
     */
    public BattleCanvas(BattleMIDlet midlet) {
        iconSize = 16;
        panelWidth = 32;
        panelHeight = 36;
        paused = false;
        stackValues = new int[16];
        defaultFlags = 2049;
        // The current flags start equal to the default and are held as a separate copy, so
        // changing them leaves defaultFlags intact.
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
        hpValues = new int[24];
        // Font.getFont(0, 0, 0) is the system face, plain style, medium size in MIDP.
        bodyFont = Font.getFont(0, 0, 0);
        // The height is cached once, so it only reflects bodyFont, not labelFont.
        fontHeight = bodyFont.getHeight();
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
        // spriteFlags is a static 64-entry array created at class load. These fields copy its
        // current ints, so later writes to spriteFlags do not change them. Every index used must
        // stay below 64.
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
        // 0xFFFFFF in packed RGB.
        optWhite = 16777215;
        optByte = 255;
        // 0xFF0000 in packed RGB.
        optRed = 16711680;
        optTwentyB = 20;
        optZeroG = 0;
        optOneG = 1;
        optTwoG = 2;
        optThreeH = 3;
        optFourE = 4;
        optFiveE = 5;
        optSixC = 6;
        // This is a byte array, so every entry must stay within -128..127.
        offsetTable = new byte[]{1, 1, 0, 0, 0, 20, 1, 1, 0, 0, 0, 10, 1, 1, 0, 0, 20, 10, 1, 1, 0, 0, 10, 0, 1, 1, 1, 0, 30,
                -15, 1, 1, 0, 0, -10, -30, 1, 1, 1, 0, 0, -10, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1,
                1, 0, 0, 10, 0, 1, 1, 1, 0, -10, -20, 1, 1, 1, 0, 40, -20, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 50, 0};
        unitData = new byte[]{4, 1, 1, 25, 30, 15, 0, 0, 1, 4, 1, 1, 15, 14, 36, 50, 0, 1, 3, 1, 1, 40, 44, 12, 0, 0, 1, 12, 1,
                1, 65, 50, 65, 75, 1, 3, 6, 1, 1, 30, 8, 34, 20, 0, 1, 3, 2, 3, 35, 20, 10, 0, 0, 1, 4, 1, 1, 20, 22,
                20, 10, 0, 1, 3, 1, 1, 80, 74, 8, 0, 0, 2, 11, 1, 1, 0, 32, 42, 80, 1, 3, 7, 1, 1, 10, 4, 24, 15, 0, 1,
                2, 1, 1, 90, 125, 5, 30, 0, 3, 5, 1, 1, 50, 16, 44, 10, 0, 3, 10, 1, 1, 60, 42, 32, 25, 1, 3, 5, 1, 1,
                45, 35, 40, 0, 0, 2, 8, 0, 0, 0, 6, 28, 0, 1, 2, 3, 2, 5, 75, 10, 11, 0, 0, 3, 3, 2, 6, 0, 11, 10, 85,
                0, 3, 10, 1, 1, 0, 12, 14, 5, 1, 3, 7, 1, 1, 100, 9, 13, 0, 1, 2, 0, 0, 0, 0, 125, 0, 0, 0, 3, 8, 1, 1,
                5, 13, 3, 0, 0, 3, 0, 3, 7, 70, 24, 0, 70, 0, 3};
        unitTypes = new int[]{260, 260, 260, 259, 259, 260, 260, 259, 259, 260, 260, 259, 259, 260, 258, 259, 259, 258, 258,
                257, 514, 258};
        // This has 22 entries, the same count as unitTypes and as typeZero..typeTwentyOne. A unit
        // added to one must be added to the others.
        unitNames = new String[]{"\u5251\u58eb", "\u5f13\u7bad\u624b", "\u65a7\u5934\u5175", "\u98de\u9f99", "\u5929\u4f7f",
                "\u9b54\u6cd5\u5e08", "\u6218\u58eb", "\u536b\u5175", "\u5ca9\u602a", "\u7cbe\u7075", "\u9f99\u5175",
                "\u6076\u9b54", "\u79c3\u9e70", "\u9a91\u58eb", "\u6c14\u7403", "\u6295\u77f3\u5668",
                "\u5f13\u7bad\u8f66", "\u98de\u8247", "\u81ea\u7206\u6c14\u7403", "\u7ed3\u754c\u77f3",
                "\u8fd0\u8f93\u8f66", "\u9632\u5fa1\u5854"};
        // This has 15 entries, the same count as slotZero..slotFourteen.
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
        leftMoveArr = new int[4];
        rightAttackArr = new int[4];
        rightDefenseArr = new int[4];
        rightMoveArr = new int[4];
        // Screen size must be known before loadMap, which divides it by the tile size.
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.midlet = midlet;
        helper = null;
        helper = new BattleHelper();
        // This field is static, so building another canvas resets the value shared by all
        // instances.
        screenState2 = 0;
        forceRefresh = true;
        // The map is loaded before the thread starts, so run() never sees the tile tables unset.
        loadMap();
        saveData = new SaveData();
        // The thread is started as the last step of construction, so every field above is assigned
        // before run() can read it.
        gameThread = new Thread(this);
        gameThread.start();
    }

    // Loads "/<id>.png" into the image table for every given id; failed loads are skipped.
    private boolean loadImages(int[] imageIds) {
        System.out.println("NOW LOAD IMAGE OF ---" + screenState2);
        for (int index = 0; index <= imageIds.length; index++) {
            try {
                // The slot is cleared before loading so the old image can be collected first. If
                // the load throws, the slot stays null.
                images[imageIds[index]] = null;
                images[imageIds[index]] = ImageLoader.load("/" + imageIds[index] + ".png");
            } catch (Exception ex) {}
        }
        // Collection is requested once after the whole batch rather than per image.
        System.gc();
        return true;
    }

    /**
     * Loads "/<id>.png" into one slot of the image table. Any exception, including a table not yet
     * built by initImageTable or an id outside it, is swallowed. The method always returns true.
     */
    private boolean loadImage(int imageId) {
        try {
            // The slot is cleared before loading so the old image can be collected first. If the
            // load throws, the slot stays null, and the method still returns true.
            images[imageId] = null;
            images[imageId] = ImageLoader.load("/" + imageId + ".png");
        } catch (Exception ex) {}
        System.gc();
        return true;
    }

    /**
     * Clears every slot of the image table and always returns true. If the table has not been
     * built yet, each step throws NullPointerException, which is caught, so nothing happens.
     */
    boolean releaseImages() {
        // 101 matches the table size allocated in initImageTable; the two must change together.
        for (int index = 0; index < 101; index++) {
            try {
                images[index] = null;
            } catch (Exception ex) {}
        }
        System.gc();
        return true;
    }

    /**
     * Clears one slot and always returns true. An id outside the table, or a table not yet built,
     * is silently ignored.
     */
    boolean releaseImage(int imageId) {
        try {
            images[imageId] = null;
        } catch (Exception ex) {}
        System.gc();
        return true;
    }

    /**
     * Replaces the whole table, so every previously loaded image becomes unreferenced.
     */
    private void initImageTable(Font newFont) {
        images = new Image[101];
        font = newFont;
    }

    // Cuts the 16x16 map tiles out of the tile sheet and reads the layered map data.
    public void loadMap() {
        // The old sheet reference is cleared before decoding the new one, so both are never held
        // at once by this field.
        mapImage = null;
        mapImage = ImageLoader.load("/map/map.png");
        tileImages = new Image[88];
        // The sheet is read as 5 rows of 21 tiles, each 16 pixels square.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 21; col++) {
                // The 5 x 21 grid has 105 slots but only 88 tiles exist. The last row holds just
                // indices 84..87 (cols 0..3), and larger indices would overrun tileImages.
                if (row * 21 + col < 88) {
                    tileImages[row * 21 + col] = Image.createImage(16, 16);
                    // Java's % keeps the sign of the dividend, so negating before taking the
                    // remainder gives an x offset in (-336, 0], which is the tile's column in a
                    // 336-pixel-wide (21 x 16) sheet. For example, tile 25 (row 1, col 4) gives
                    // -400 % 336 = -64 and y = -16, so the 16x16 image sees exactly that cell.
                    tileImages[row * 21 + col].getGraphics().drawImage(mapImage, -((row * 21 + col) * 16) % 336, -(row * 16), 0);
                }
            }
        }
        // The whole sheet is dropped as soon as the tiles are cut, so only the 88 small images
        // stay referenced.
        mapImage = null;
        try {
            // The layout read below is one byte of tile size, two shorts for height and width, one
            // byte for layer count, then the layer data.
            InputStream resourceAsStream = getClass().getResourceAsStream("/map/map.map");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // The file starts with the tile size, which must be read before the screen is divided
            // into tiles. readByte is signed, so sizes above 127 come back negative, and a size of
            // 0 throws ArithmeticException, which the catch below swallows.
            tileSize = stream.readByte();
            // Integer division drops partial tiles. For example, a 176-pixel-wide screen with
            // 16-pixel tiles gives 11 across, and the shift gives halfTilesAcross 5.
            tilesAcross = screenWidth / tileSize;
            tilesDown = screenHeight / tileSize;
            halfTilesAcross = tilesAcross >> 1;
            halfTilesDown = tilesDown >> 1;
            // Height is stored before width, both as signed big-endian shorts, so each dimension
            // is at most 32767. Swapping these reads would transpose every layer.
            mapHeight = stream.readShort();
            mapWidth = stream.readShort();
            mapLayers = stream.readByte();
            // Both tables are indexed [layer][row][col] and take layers * height * width bytes
            // each, allocated before any cell is read.
            mapTiles = new byte[mapLayers][mapHeight][mapWidth];
            mapAttributes = new byte[mapLayers][mapHeight][mapWidth];
            // Each layer is stored as all its tile bytes row by row, followed by all its attribute
            // bytes. For example, 2 layers of 30 x 40 make 4800 bytes after the 6-byte header.
            for (int layer = 0; layer < mapLayers; layer++) {
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        mapTiles[layer][row][col] = stream.readByte();
                    }
                }
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        mapAttributes[layer][row][col] = stream.readByte();
                    }
                }
            }
            stream.close();
            return;
        } catch (Exception ex) {
            // Any read failure ends here. Arrays allocated before the failure keep whatever was
            // read so far, and the constructor carries on with them.
            ex.printStackTrace();
        }
    }
}
