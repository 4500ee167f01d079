/*
 * Holds the game's fixed data: colour values, menu codes, small integer code sets, help, story and
 * ending text, lists of image ids, and per-level tables of units, buildings, sites and sizes. The
 * one method, loadImage, wraps Image.createImage and turns a failed load into null. Nothing runs
 * on its own, and other code reads these static fields by index. Apart from the constants and
 * LEVEL_BUILDINGS, every array field is public, static and not final, so any caller can replace or
 * edit it and every later reader sees the change. The per-level tables hold eight rows or eight
 * pairs each, so one level number from 0 to 7 is in range for all of them.
 */
package battle;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Has only static members and declares no constructor, so the compiler supplies a public
 * no-argument one. An instance would add nothing, because every field is reached through the
 * class.
 */
public class BattleData {
    // ===== 颜色常量 =====
    public static final int COLOR_WHITE = 0xFFFFFF;
    /**
     * Like COLOR_WHITE, each colour is a 24-bit 0xRRGGBB value with the top byte zero; for example
     * 0xFFFF00 is red 0xFF, green 0xFF and blue 0x00. These are static final ints with constant
     * initializers, so the compiler copies each value into the classes that use it, and a changed
     * value reaches them only after they are recompiled.
     */
    public static final int COLOR_YELLOW = 0xFFFF00;
    public static final int COLOR_LIGHT_GREEN = 0x8CDAFC;
    public static final int COLOR_BLACK = 0x000000;
    public static final int COLOR_RED = 0xFF0000;
    public static final int COLOR_BLUE = 0x0000FF;
    /**
     * 0x8080FF splits into red 0x80 (128), green 0x80 (128) and blue 0xFF (255).
     */
    public static final int COLOR_SKY_BLUE = 0x8080FF;
    /**
     * 0x808080 sets all three channels to 0x80, which is 128 of 255.
     */
    public static final int COLOR_GREY = 0x808080;
    /**
     * The four menu codes run consecutively from 1000 to 1003, far above every other int code in
     * this class (the largest is 21). A menu code therefore never equals a unit, terrain, effect,
     * action or side code when they pass through the same int. Like the colours, these values are
     * inlined into the classes that use them.
     */
    public static final int MENU_CONFIRM = 1000;
    public static final int MENU_BACK = 1001;
    public static final int MENU_NEXT = 1002;
    public static final int MENU_EXIT = 1003;
    /**
     * A fixed 116 that is not derived from any font or screen size held here, so changing either
     * elsewhere leaves it unchanged.
     */
    public static final int DEFAULT_TEXT_HEIGHT = 116;
    /**
     * These constants have no access modifier, so only classes in package battle can use them.
     * Together with TERRAIN_* and EFFECT_*, the 22 constants use each value from 0 to 21 exactly
     * once. The unit types take 3, 8, 12, 14 and 18, so a code found in one group never matches a
     * code in another. A new constant that reuses one of these values would end that one-to-one
     * use.
     */
    static final int UNIT_TYPE_INFANTRY = 8;
    static final int UNIT_TYPE_CAVALRY = 12;
    static final int UNIT_TYPE_ARCHER = 3;
    static final int UNIT_TYPE_MAGE = 14;
    static final int UNIT_TYPE_SIEGE = 18;
    /**
     * The eight terrain codes are 0, 2, 5, 7, 10, 11, 13 and 15, declared out of order and with
     * gaps. They cannot index a dense eight-entry array, and a table indexed directly by them
     * needs at least 16 entries.
     */
    static final int TERRAIN_PLAIN = 0;
    static final int TERRAIN_FOREST = 2;
    static final int TERRAIN_HILL = 11;
    static final int TERRAIN_WATER = 13;
    static final int TERRAIN_CASTLE = 7;
    static final int TERRAIN_ROAD = 10;
    static final int TERRAIN_SWAMP = 5;
    static final int TERRAIN_DESERT = 15;
    /**
     * The nine effect codes are 1, 4, 6, 9, 16, 17, 19, 20 and 21. EFFECT_NONE is 21, not 0, so a
     * freshly zeroed int or array element does not mean "no effect". Zero equals TERRAIN_PLAIN and
     * ACTION_NONE instead, and a table indexed directly by effect code needs 22 entries.
     */
    static final int EFFECT_SUPPORT = 4;
    static final int EFFECT_RANGED = 1;
    static final int EFFECT_AREA = 16;
    static final int EFFECT_TERRAIN = 6;
    static final int EFFECT_MOVE = 9;
    static final int EFFECT_ATTACK = 20;
    static final int EFFECT_DEFENSE = 17;
    static final int EFFECT_EVASION = 19;
    static final int EFFECT_NONE = 21;
    /**
     * The action codes run without gaps from 0 to 7, so they can index an eight-entry array
     * directly. ACTION_NONE is 0, the value a new int field or array element starts with.
     */
    static final int ACTION_NONE = 0;
    static final int ACTION_MOVE = 1;
    static final int ACTION_ATTACK = 2;
    static final int ACTION_SKILL = 3;
    static final int ACTION_DEFEND = 4;
    static final int ACTION_WAIT = 5;
    static final int ACTION_SPECIAL = 6;
    static final int ACTION_RETREAT = 7;
    /**
     * Three side codes, 0 to 2, consecutive, so a three-entry array indexed by side covers them
     * all.
     */
    static final int SIDE_PLAYER = 0;
    static final int SIDE_ENEMY = 1;
    static final int SIDE_NEUTRAL = 2;
    /**
     * Holds seven values. The first, 0x1C, is 28, the same as the number of rows in TUTORIAL_TEXT,
     * and the second, 5, is the count of values after it. Those five values, 1, 2, 7, 0x11 (17)
     * and 0x15 (21), are all valid TUTORIAL_TEXT row indexes. Rows 2, 7, 17 and 21 are the ones
     * whose title ends in the digit 1. A row inserted into TUTORIAL_TEXT changes the row count and
     * shifts every later index, so these numbers no longer match the rows they matched before.
     */
    public static int[] HELP_PAGE_INFO = {0x1C, 5, 1, 2, 7, 0x11, 0x15};
    /**
     * Eleven entries in which every odd index (1, 3, 5, 7 and 9) is an empty string. Drawing one
     * entry per line therefore puts a blank line between each pair of text lines. An added text
     * line needs its own empty entry to keep that spacing.
     */
    public static String[] ENDING_TEXT = {
            "\u672c\u6b21\u6218\u5f79\u7ed3\u675f\u4e86\uff0c\u4f46\u662f",
            "",
            "\u6d3b\u7740\u7684\u4eba\u4eec\u4e3a\u4e86\u81ea\u5df1\u7684",
            "",
            "\u7406\u60f3\uff0c\u52bf\u5fc5\u70b9\u71c3\u65b0\u7684\u6218",
            "",
            "\u706b\u3002",
            "",
            "\u4eba\u4eec\u7b49\u5f85\u7740\u63a5\u53d7\u65b0\u7684\u6218",
            "",
            "\u706b\u7684\u6d17\u793c\u3002"
    };
    /**
     * Each of the 28 rows holds exactly seven strings, with trailing empty strings padding short
     * pages out to seven. Code that draws row[i] for a fixed seven lines stays in bounds only
     * while every row keeps that length. Row 0 lists five entries and two blanks. The page with
     * the A/B/C grid lines it up with spaces inside ASCII strings, so changing those spaces shifts
     * the columns.
     */
    public static String[][] TUTORIAL_TEXT = {
            {"-> \u6e38\u620f\u7684\u76ee\u7684",    // 游戏的目的
             "-> \u64cd\u4f5c\u8bf4\u660e",          // 操作说明
             "-> \u57fa\u672c\u89c4\u5219\u8bf4\u660e",  // 基本规则说明
             "-> \u6218\u6597\u8bf4\u660e",          // 战斗说明
             "-> \u6548\u679c\u8bf4\u660e", "", ""},   // 效果说明
            {"->\u6e38\u620f\u7684\u76ee\u7684",
             "\u73a9\u5bb6\u5728\u8fd9\u4e2a\u9b54\u5e7b\u4e16\u754c\u91cc",
             "\u4f5c\u4e3a\u7edf\u5e05\u5206\u522b\u64cd\u63a7\u4e0d\u540c",
             "\u7684\u79cd\u65cf\u4e0e\u9b54\u795e\u7684\u519b\u961f\u4f5c",
             "\u6218\uff0c\u5e76\u6700\u7ec8\u6253\u8d25\u9b54\u738b\u5f97",
             "\u5230\u5149\u660e\u4e0e\u548c\u5e73\u3002", ""},
            {"->\u64cd\u4f5c\u8bf4\u660e 1",             // 操作说明 1
             "< \u64cd\u4f5c\u952e >",                // 操作键
             "\u65b9\u5411\u952e\u548c2\uff0c8\uff0c4\uff0c6 ",
             "\u56db\u4e2a\u952e\u5206\u522b\u63a7\u5236\u4e0a\u4e0b\u5de6",
             "\u53f34\u4e2a\u65b9\u5411\u7684\u79fb\u52a8\u3002",
             "5\u952e\u7528\u4e8e\u786e\u5b9a\uff0c\u9009\u4e2d\u3002",
             "* \u952e\u6253\u5f00\u3001\u5173\u95ed\u97f3\u6548"}, // * 键打开、关闭音效
            {"->\u64cd\u4f5c\u8bf4\u660e 2",             // 操作说明 2
             "\u5de6\u529f\u80fd\u952e\u7528\u4e8e\u8fdb\u5165\u83dc\u5355",
             "\u548c\u786e\u5b9a\u83dc\u5355\u7684\u9009\u53d6\u3002",
             "\u53f3\u529f\u80fd\u952e\u5728\u6e38\u620f\u4e2d\u7528\u4e8e",
             "\u663e\u793a\u5149\u6807\u6240\u5728\u6218\u6597\u5355\u4f4d",
             "\u7684\u5c5e\u6027\u6216\u5728\u663e\u793a\u83dc\u5355\u65f6",
             "\u7684\u8fd4\u56de\u3002"},
            {"->\u64cd\u4f5c\u8bf4\u660e 3",             // 操作说明 3
             "< \u83dc\u5355\u9009\u9879 >",             // 菜单选项
             "\u5305\u62ec\u6218\u6597\u5355\u4f4d\u4e00\u89c8\u8868\uff0c",
             "\u884c\u52a8\u76ee\u7684\u548c\u5931\u8d25\u6761\u4ef6\u60c5",
             "\u62a5\uff0c\u884c\u52a8\u7ed3\u675f\uff0c\u9707\u52a8\u548c",
             "\u58f0\u97f3\u7684\u5f00\u5173\u5207\u6362\uff0c\u63a8\u51fa",
             "\u6e38\u620f\u3002"},
            {"->\u64cd\u4f5c\u8bf4\u660e 4",             // 操作说明 4
             "<\u6218\u6597\u5355\u4f4d\u7684\u83dc\u5355\u9009\u9879>",
             "\u63095\u952e\u9009\u5b9a\u81ea\u519b\u6218\u6597\u5355",
             "\u4f4d\u540e\uff0c\u4f1a\u51fa\u73b0\u79fb\u52a8\uff0c\u653b",
             "\u51fb\uff0c\u5c5e\u6027\uff0c\u79fb\u8303\u548c\u653b\u8303",
             "\u7684\u9009\u9879\u548c\u53c2\u6570\u3002", ""},
            {"->\u64cd\u4f5c\u8bf4\u660e 5",             // 操作说明 5
             "< \u5c0f\u5730\u56fe >",                // 小地图
             "\u63090\u952e\u6253\u5f00\u5c0f\u5730\u56fe\uff0c\u786e",
             "\u5b9a\u53cc\u65b9\u5404\u4e2a\u6218\u6597\u5355\u4f4d\u7684",
             "\u4f4d\u7f6e\u3002", "", ""},
            {"->\u57fa\u672c\u8bf4\u660e 1",             // 基本说明 1
             "< \u5173\u4e8e\u6218\u5f79\u7ae0\u8282 >",   // 关于战役章节
             "\u4e0b\u4e00\u4e2a\u6218\u5f79\u65e0\u6cd5\u627f\u7ee7\u4e0a",
             "\u4e00\u4e2a\u6218\u5f79\u7d2f\u79ef\u7684\u6210\u7ee9\u548c",
             "\u5355\u4f4d\u5c5e\u6027\u3002\u6218\u5f79\u80dc\u5229\uff0c",
             "\u8ffd\u52a0\u65b0\u7684\u6218\u5f79\uff1b\u8fbe\u5230\u4e86",
             "\u5931\u8d25\u6761\u4ef6\uff0c\u6e38\u620f\u7ed3\u675f\u3002"}, // 失败条件，游戏结束
            {"->\u57fa\u672c\u8bf4\u660e 2",             // 基本说明 2
             "< \u6218\u6597\u5355\u4f4d\u7684\u79fb\u52a8 >", // 战斗单位的移动
             "\u5728\u6218\u6597\u5355\u4f4d\u7684\u83dc\u5355\u4e2d\u9009",
             "\u62e9\u79fb\u52a8\uff0c\u753b\u9762\u5c06\u663e\u793a\u53ef",
             "\u79fb\u52a8\u7684\u8303\u56f4\uff0c\u5728\u8303\u56f4\u5185",
             "\u7528\u5149\u6807\u51b3\u5b9a\u79fb\u52a8\u4f4d\u7f6e\u3002", ""},
            {"->\u57fa\u672c\u8bf4\u660e 3",             // 基本说明 3
             "< \u6218\u6597\u5355\u4f4d\u7684\u653b\u51fb >", // 战斗单位的攻击
             "\u5728\u6218\u6597\u5355\u4f4d\u7684\u83dc\u5355\u4e2d\u9009",
             "\u62e9\u653b\u51fb\uff0c\u753b\u9762\u5c06\u663e\u793a\u53ef",
             "\u653b\u51fb\u7684\u8303\u56f4\uff0c\u5728\u8303\u56f4\u5185",
             "\u7528\u5149\u6807\u51b3\u5b9a\u653b\u51fb\u4f4d\u7f6e\u3002", ""},
            {"->\u57fa\u672c\u8bf4\u660e 4",             // 基本说明 4
             "< \u6218\u6597\u5355\u4f4d\u7684\u5c5e\u6027 >", // 战斗单位的属性
             "\u662f\u5bf9\u6240\u9009\u5355\u4f4d\u7684\u80fd\u529b\u7684",
             "\u8be6\u7ec6\u4ecb\u7ecd\u3002\u5305\u62ec\u5175\u79cd\uff0c",
             "\u6570\u91cf\uff0c\u7b49\u7ea7\uff0c\u5bf9\u5730\u5bf9\u7a7a",
             "\u7684\u653b\u51fb\u80fd\u529b\uff0c\u9632\u5fa1\u529b\uff0c",
             "\u56de\u907f\u503c\uff0c\u7ecf\u9a8c\u548c\u5c04\u7a0b\u3002"},
            {"->\u57fa\u672c\u8bf4\u660e 5",             // 基本说明 5
             "< \u884c\u52a8\u7ed3\u675f >",            // 行动结束
             "\u8868\u793a\u81ea\u519b\u8fd9\u4e00\u8f6e\u7684\u884c\u52a8",
             "\u7ed3\u675f\u4e86\uff0c\u654c\u519b\u5f00\u59cb\u884c\u52a8",
             "\u3002", "", ""},
            {"->\u57fa\u672c\u8bf4\u660e 6",             // 基本说明 6
             "< \u6218\u6597\u5355\u4f4d\u4e00\u89c8\u8868 >", // 战斗单位一览表
             "\u53ef\u4ee5\u67e5\u9605\u5f53\u524d\u81ea\u519b\u5404\u5355",
             "\u4f4d\u7684\u4eba\u6570\u548c\u7b49\u7ea7\u3002",
             "", "", ""},
            {"->\u57fa\u672c\u8bf4\u660e 7",             // 基本说明 7
             "< \u9a7b\u7559 >",                       // 驻留
             "\u81ea\u519b\u53ef\u4ee5\u9a7b\u7559\u5728\u9886\u5730\uff0c",
             "\u9a7b\u7559\u65f6\u53ef\u8865\u7ed9\uff0c\u9a7b\u7559\u4e00",
             "\u56de\u5408\u53ef\u4ee5\u5b8c\u5168\u8865\u7ed9\uff0c\u5df2",
             "\u9a7b\u7559\u5355\u4f4d\u53ef\u4ee5\u5728\u4e0b\u4e00\u56de",
             "\u5408\u51fa\u51fb\u3002"},
            {"->\u57fa\u672c\u8bf4\u660e 8",             // 基本说明 8
             "< \u5360\u9886 >",                       // 占领
             "\u6211\u519b\u7684\u6218\u58eb\u548c\u7cbe\u7075\u53ef\u4ee5",
             "\u5360\u9886\u654c\u57ce\u548c\u4e2d\u7acb\u57ce\uff0c\u5360",
             "\u9886\u540e\uff0c\u57ce\u4e2d\u654c\u519b\u548c\u4e2d\u7acb",
             "\u519b\u4e3a\u6211\u519b\u6240\u7528\u3002", ""},
            {"->\u57fa\u672c\u8bf4\u660e 9",             // 基本说明 9
             "< \u8f93\u90011 >",                     // 输送1
             "\u8f93\u9001\u8f66\u548c\u98de\u884c\u8239\u90fd\u53ea\u80fd",
             "\u63a5\u8f7d\u4e00\u4e2a\u6218\u6597\u5355\u4f4d\uff0c\u642d",
             "\u4e58\u7684\u5355\u4f4d\u5728\u4e0b\u4e00\u8f6e\u6218\u6597",
             "\u5c31\u80fd\u964d\u843d\u3002", ""},
            {"->\u57fa\u672c\u8bf4\u660e 10",            // 基本说明 10
             "< \u8f93\u90012 >",                     // 输送2
             "\u5728\u642d\u4e58\u4e2d\u8f7d\u4f53\u53c2\u52a0\u6218\u6597",
             "\u53d7\u635f\uff0c\u642d\u4e58\u7684\u5355\u4f4d\u540c\u6837",
             "\u53d7\u5230\u4f24\u5bb3\uff0c\u8fd0\u8f93\u5355\u4f4d\u53ea",
             "\u80fd\u8f93\u9001\u76f8\u540c\u6570\u91cf\u7684\u5355\u4f4d",
             "\uff0c\u591a\u51fa\u7684\u90e8\u5206\u5c06\u6d88\u5931\u3002"},
            {"->\u6218\u6597\u8bf4\u660e 1",             // 战斗说明 1
             "< \u5355\u4e2a\u5355\u4f4d >",            // 单个单位
             "\u4e00\u4e2a\u5355\u4f4d\u4e2d\u6700\u591a10\u4eba\uff0c",
             "\u6309\u987a\u5e8f\u8fdb\u884c\u6218\u6597\u3002",
             "", "", ""},
            {"->\u6218\u6597\u8bf4\u660e 2",             // 战斗说明 2
             "< \u6218\u65f6\u5c5e\u6027 >",            // 战时属性
             "\u5404\u5355\u4f4d\u7684\u5bf9\u7a7a\u5bf9\u5730\u7684\u653b",
             "\u51fb\u503c\uff0c\u9632\u5fa1\u503c\uff0c\u56de\u907f\u503c",
             "\u9ad8\u6709\u5229\u4e8e\u4f5c\u6218\u3002", "", ""},
            {"->\u6218\u6597\u8bf4\u660e 3",             // 战斗说明 3
             "< \u7ecf\u9a8c\u503c >",                 // 经验值
             "\u53cd\u590d\u79ef\u7d2f\u6218\u6597\u7ecf\u9a8c\uff0c",
             "\u7ecf\u9a8c\u503c\u4f1a\u63d0\u9ad8\u3002", "", "", ""},
            {"->\u6218\u6597\u8bf4\u660e 4",             // 战斗说明 4
             "< \u8fdc\u8ddd\u79bb\u653b\u51fb >",       // 远距离攻击
             "\u8fdc\u8ddd\u79bb\u653b\u51fb\u7684\u5355\u4f4d\u80fd\u4e0d",
             "\u53d7\u5230\u5bf9\u65b9\u53cd\u51fb\u3002", "", "", ""},
            {"->\u6548\u679c\u8bf4\u660e 1",             // 效果说明 1
             "< \u5730\u5f62\u6548\u679c >",            // 地形效果
             "\u5730\u5f62\u5f71\u54cd\u5355\u4f4d\u7684\u79fb\u52a8\u503c",
             "\uff0c\u9632\u5fa1\u503c\u548c\u56de\u907f\u503c\uff0c\u98de",
             "\u884c\u5355\u4f4d\u540c\u6837\u53d7\u5730\u5f62\u6548\u679c",
             "\u5f71\u54cd\u3002", ""},
            {"->\u6548\u679c\u8bf4\u660e 2",             // 效果说明 2
             "< \u652f\u63f4\u6548\u679c1 >",            // 支援效果1
             "   A C A",
             "   B \u654c B",
             "   A \u6211 A",
             "A 10%,B 25%,C 50%",
             "\u7684\u6bd4\u4f8b\u4ea7\u751f\u652f\u63f4\u6548\u679c\u3002"},
            {"->\u6548\u679c\u8bf4\u660e 3",             // 效果说明 3
             "< \u652f\u63f4\u6548\u679c2 >",            // 支援效果2
             "\u5728\u652f\u63f4\u6548\u679c\u4e0b\uff0c\u53d1\u52a8\u653b",
             "\u51fb\u65f6\u653b\u51fb\u503c\u4f1a\u4e0a\u5347\uff0c\u53d7",
             "\u5230\u653b\u51fb\u65f6\u9632\u5fa1\u503c\u548c\u56de\u907f",
             "\u503c\u4f1a\u4e0a\u5347\u3002", ""},
            {"->\u6548\u679c\u8bf4\u660e 4",             // 效果说明 4
             "< \u652f\u63f4\u6548\u679c3 >",            // 支援效果3
             "\u8fdc\u8ddd\u79bb\u653b\u51fb\u65f6\uff0c\u4e0d\u53d1\u751f",
             "\u652f\u63f4\u6548\u679c\u3002", "", "", ""},
            {"->\u6548\u679c\u8bf4\u660e 5",             // 效果说明 5
             "< \u5305\u56f4\u6548\u679c1 >",            // 包围效果1
             "\u4e0a\u4e0b\uff0c\u5de6\u53f3\uff0c\u503e\u659c\u5939\u51fb",
             "\u4f1a\u4f7f\u5bf9\u65b9\u5355\u4f4d\u653b\u51fb\u503c\uff0c",
             "\u9632\u5fa1\u503c\uff0c\u56de\u907f\u503c\u4e0b\u964d\u81f3",
             "1/2\u3002", ""},
            {"->\u6548\u679c\u8bf4\u660e 6",             // 效果说明 6
             "< \u5305\u56f4\u6548\u679c2 >",            // 包围效果2
             "\u8d8a\u591a\u5355\u4f4d\u5b9e\u884c\u5305\u56f4\uff0c\u6548",
             "\u679c\u8d8a\u9ad8\u3002", "", "", ""},
            {"->\u6548\u679c\u8bf4\u660e 7",             // 效果说明 7
             "< \u5305\u56f4\u6548\u679c3 >",            // 包围效果3
             "\u8fdc\u8ddd\u79bb\u653b\u51fb\u4e0d\u4ea7\u751f\u652f\u63f4",
             "\u6548\u679c\uff1b\u6b64\u5916\uff0c\u5730\u4e0a\u6216\u7a7a",
             "\u4e2d\u5355\u4f4d\uff0c\u53ea\u8981\u4f4d\u4e8e\u5305\u56f4",
             "\u6548\u679c\u5185\uff0c\u5c31\u4ea7\u751f\u5305\u56f4\u6548",
             "\u679c\u3002"}
    };
    /**
     * Three entries, so only indexes 0 to 2 are valid, and any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String[] CONFIRM_MESSAGES = {"\u786e\u8ba4\u9000\u51fa\u6e38\u620f", "aaaaaaaaa", "\u662f\u5426\u4fdd\u5b58\u8bb0\u5f55"};
    /**
     * Each *_IMAGE_IDS array lists image ids as plain ints. Nothing here maps an id to a file, and
     * loadImage takes a path, not an id. This list holds the single id 0, which appears in no
     * other list in this class.
     */
    public static int[] INTRO_IMAGE_IDS = {0};
    /**
     * Four ids in ascending order. 2 also appears in HELP_IMAGE_IDS, RANK_IMAGE_IDS and
     * LEVEL_SELECT_IMAGE_IDS, so one image id can be listed by several screens.
     */
    public static int[] MENU_IMAGE_IDS = {2, 8, 12, 13};
    /**
     * A single id, 2, shared with MENU_IMAGE_IDS, RANK_IMAGE_IDS and LEVEL_SELECT_IMAGE_IDS.
     */
    public static int[] HELP_IMAGE_IDS = {2};
    /**
     * Four ids in ascending order. 2 and 5 also appear in LEVEL_SELECT_IMAGE_IDS.
     */
    public static int[] RANK_IMAGE_IDS = {2, 5, 6, 7};
    /**
     * Both ids, 1 and 100, also appear in SCENE_IMAGE_IDS, so a scan of that list matches them
     * too.
     */
    public static int[] STORY_IMAGE_IDS = {1, 100};
    /**
     * Seven ids in ascending order, overlapping RANK_IMAGE_IDS at 2 and 5 and MENU_IMAGE_IDS at 2.
     */
    public static int[] LEVEL_SELECT_IMAGE_IDS = {2, 4, 5, 10, 11, 14, 15};
    /**
     * Each holds one image id, as a one-element array. SAVE_PROMPT_IMAGE_IDS and NEXT_ROUND_IMAGE_IDS hold
     * the same value, 86.
     */
    public static int[] SAVE_PROMPT_IMAGE_IDS = {86};
    /**
     * Holds 87, which no other list in this class contains.
     */
    public static int[] RESUME_IMAGE_IDS = {87};
    /**
     * Although SAVE_PROMPT_IMAGE_IDS holds the same value, it is a separate array object. Editing
     * an element of one array leaves the other unchanged.
     */
    public static int[] NEXT_ROUND_IMAGE_IDS = {86};
    /**
     * Holds 95, which no other list in this class contains.
     */
    public static int[] ENDING_IMAGE_IDS = {95};
    /**
     * The ids are not sorted (98 and 99 come before 89), so a lookup must scan every entry. A
     * binary search would miss values. 96 and 89 also appear in COMBAT_IMAGE_IDS, so one id can match
     * both lists.
     */
    public static int[] SCENE_IMAGE_IDS = {1, 3, 9, 16, 17, 18, 19, 20, 98, 99, 89, 90, 96, 84, 85, 100, 97, 82, 83, 86};
    /**
     * Twelve ids, not sorted (45 comes before 37), so a lookup here must scan every entry, as with
     * SCENE_IMAGE_IDS. None of these ids appear in the menu, help, rank or level-select lists.
     */
    public static int[] COMBAT_IMAGE_IDS = {35, 36, 45, 37, 38, 39, 40, 96, 89, 94, 91, 92};
    /**
     * Forty lines with empty strings at indexes 7, 22 and 30, which split the text into four
     * blocks when it is drawn one entry per line. Each non-empty entry is a short fixed-length
     * piece of one running text, so an edited line may need its neighbours reflowed.
     */
    public static String[] STORY_CHAPTER_TEXT = {
            "\u5728\u8fdc\u53e4\u65f6\u4ee3\uff0c\u4e16\u754c\u5206\u4e3a",
             "4\u4e2a\u5927\u9646\uff0c\u90a3\u52d2\u65af\u5927\u9646\uff0c",
             "\u7ef4\u4e9a\u5927\u9646\uff0c\u62c9\u96f7\u65af\u7279\u5927",
             "\u9646\u548c\u5361\u7f57\u90a3\u5927\u9646\u3002\u5728\u8fd9",
             "\u4e2a\u4e16\u754c\u91cc\u751f\u6d3b\u4e86\u4eba\u7c7b",
             "\uff0c\u5de8\u517d\uff0c\u7cbe\u7075\u548c\u77ee\u4eba",
             "\u7b49\u5404\u4e2a\u79cd\u65cf\u3002",
             "",
             "\u73b0\u5728\u5404\u4e2a\u5927\u9646\u95f4\u77db\u76fe\u4e0d",
             "\u65ad\uff0c\u98ce\u70df\u56db\u8d77\uff0c\u90fd\u60f3\u5411",
             "\u5916\u6269\u5f20\u7edf\u4e00\u4e16\u754c\uff0c\u4f46\u7531",
             "\u4e8e\u5b9e\u529b\u76f8\u5f53\uff0c\u56e0\u6b64\u6218\u4e71",
             "\u5df2\u7ecf\u6301\u7eed\u4e86\u51e0\u4e2a\u4e16\u7eaa\u3002",
             "\u90a3\u52d2\u65af\u5927\u9646\u7684\u56fd\u738b\u9c81\u6b27",
             "\u7279\u4e3a\u4e86\u7edf\u4e00\u4e16\u754c\uff0c\u60f3\u501f",
             "\u52a9\u9b54\u795e\u8fbe\u9c81\u65af\u7684\u529b\u91cf\uff0c",
             "\u5c31\u6839\u636e\u4ece\u8fdc\u53e4\u6d41\u4f20\u4e0b\u6765",
             "\u7684\u65b9\u6cd5\u89e3\u5f00\u4e86\u9b54\u795e\u7684\u5c01",
             "\u5370\uff0c\u8fbe\u9c81\u65af\u91ca\u653e\u51fa\u7b3c\u7f69",
             "\u6574\u4e2a\u4e16\u754c\u7684\u6050\u6016\u529b\u91cf\uff0c",
             "\u4f46\u9c81\u6b27\u7279\u5374\u88ab\u89e3\u653e\u51fa\u6765",
             "\u8fbe\u9c81\u65af\u6240\u63a7\u5236\u4e86\u3002",
             "",
             "\u88ab\u63a7\u5236\u7684\u56fd\u738b\u9c81\u6b27\u7279\u5df2",
             "\u7ecf\u53d8\u6210\u4e86\u9b54\u795e\u7834\u574f\u8fd9\u4e2a",
             "\u4e16\u754c\u7684\u5080\u5121\uff0c\u4ed6\u5e26\u9886\u7740",
             "\u540c\u65f6\u88ab\u89e3\u653e\u51fa\u6765\u7684\u9b54\u5175",
             "\u548c\u88ab\u529b\u91cf\u6240\u8499\u853d\u7684\u77ee\u4eba",
             "\u65cf\uff0c\u4e3a\u6574\u4e2a\u4e16\u754c\u5e26\u6765\u4e86",
             "\u65e0\u5c3d\u7684\u7834\u574f\u548c\u6b7b\u4ea1\u3002",
             "",
             "\u4e3a\u4e86\u6253\u8d25\u8fd9\u5177\u6709\u5f3a\u5927\u529b",
             "\u91cf\u7684\u5f02\u4e16\u754c\u79cd\u65cf\uff0c\u51e0\u4e2a",
             "\u5927\u9646\u4e0a\u7684\u4eba\u4eec\u6253\u7834\u4e86\u56fd",
             "\u5bb6\u548c\u5730\u57df\u7684\u754c\u9650\u594b\u529b\u4e0e",
             "\u9b54\u795e\u7684\u5080\u5121\u9ed1\u6697\u56fd\u738b\u9c81",
             "\u6b27\u7279\u4f5c\u6218\uff0c\u7cbe\u7075\uff0c\u5de8\u517d",
             "\u4e5f\u5f00\u59cb\u6452\u5f03\u4ed6\u4eec\u7684\u79cd\u65cf",
             "\u77db\u76fe\uff0c\u540c\u5fc3\u534f\u529b\u5bf9\u6297\u5916",
             "\u654c\u3002"
    };
    /**
     * Eight rows, one per level, with lengths 8, 9, 11, 7, 8, 5, 8 and 12. Because the rows are
     * ragged, code must take each row's own length rather than a fixed line count, unlike
     * TUTORIAL_TEXT.
     */
    public static String[][] STORY_BATTLE_TEXT = {
            {"\u539f\u7ef4\u4e9a\u5927\u9646\u7684\u738b\u65cf\u65af\u62c9",
             "\u59c6\u4e3a\u4e86\u963b\u6b62\u9b54\u5175\u88ad\u51fb\u4ed6",
             "\u7684\u9886\u5730\uff0c\u627e\u4e86\u4ece\u62c9\u96f7\u65af",
             "\u7279\u5927\u9646\u6d41\u6d6a\u5230\u8fd9\u91cc\u7684\u6d41",
             "\u6d6a\u5251\u58eb\u4f11\u65af\u4e9a\u548c\u4ed6\u4e00\u8d77",
             "\u51fa\u53d1\u3002\u7ed3\u679c\u5728\u79bb\u9886\u5730\u4e0d",
             "\u8fdc\u7684\u97e6\u7279\u5e73\u539f\u5c31\u9047\u4e0a\u4e86",
             "\u9b54\u5175\u3002"},
            {"\u5728\u97e6\u7279\u5e73\u539f\u6253\u8d25\u9b54\u5175\u540e",
             "\uff0c\u65af\u62c9\u59c6\u548c\u4f11\u65af\u4e9a\u7684\u5175",
             "\u529b\u4e5f\u6298\u635f\u4e86\u5f88\u591a\uff0c\u4ed6\u4eec",
             "\u6df1\u77e5\u9b54\u5175\u529b\u91cf\u7684\u5f3a\u5927\uff0c",
             "\u800c\u4e14\u4e0d\u4f1a\u5c31\u6b64\u5584\u7f62\u7518\u4f11",
             "\uff0c\u4e8e\u662f\u9a6c\u4e0a\u56de\u57ce\u52a0\u5f3a\u9632",
             "\u536b\uff0c\u51c6\u5907\u5e94\u6218\u3002\u679c\u7136\u9b54",
             "\u5175\u96c6\u7ed3\u4e86\u66f4\u5f3a\u5927\u7684\u5175\u529b",
             "\u524d\u6765\u8fdb\u72af\u3002"},
            {"\u7b2c\u4e00\u6279\u9b54\u5175\u6e83\u6563\u540e\uff0c\u9ed1",
             "\u6697\u56fd\u738b\u9c81\u6b27\u7279\u9664\u4e86\u6d3e\u51fa",
             "\u9b54\u5175\u5916\uff0c\u8fd8\u6d3e\u9063\u4e86\u5f3a\u608d",
             "\u7684\u77ee\u4eba\u65cf\uff0c\u800c\u6b63\u5728\u65af\u62c9",
             "\u59c6\u4ed6\u4eec\u4e0d\u77e5\u5982\u4f55\u8fce\u51fb\u7b2c",
             "\u4e8c\u6ce2\u653b\u51fb\u65f6\uff0c\u5949\u5361\u7f57\u5927",
             "\u9646\u7cbe\u7075\u65cf\u65cf\u957f\u5361\u4e1d\u62c9\u7684",
             "\u547d\u4ee4\u524d\u6765\u7684\u7cbe\u7075\u83f2\u8389\u65af",
             "\u548c\u5979\u5728\u8def\u4e0a\u8ba4\u8bc6\u7684\u9b54\u6cd5",
             "\u5e08\u5c3c\u65af\u524d\u6765\u534f\u52a9\u4ed6\u4eec\uff0c",
             "\u5b9e\u529b\u5927\u589e\u3002"},
            {"\u5728\u88ad\u51fb\u7ef4\u4e9a\u5927\u9646\u7684\u540c\u65f6",
             "\uff0c\u9ed1\u6697\u56fd\u738b\u9c81\u6b27\u7279\u8fd8\u6d3e",
             "\u4e86\u9b54\u5175\u548c\u5de8\u517d\u88ad\u51fb\u62c9\u96f7",
             "\u65af\u7279\u5927\u9646\u7684\u5c3c\u5361\u62c9\u57ce\u3002",
             "\u5c3c\u5361\u62c9\u57ce\u7684\u9886\u4e3b\u5361\u7279\u53ec",
             "\u96c6\u6218\u58eb\u594b\u8d77\u62b5\u6297\uff0c\u5e76\u7528",
             "\u7075\u754c\u77f3\u963b\u6b62\u9b54\u519b\u524d\u8fdb\u3002"},
            {"\u9b54\u5175\u5728\u4e00\u51fb\u672a\u5f97\u7684\u60c5\u51b5",
             "\u4e0b\uff0c\u53c8\u52a0\u6d3e\u4e86\u5927\u6279\u9b54\u519b",
             "\u548c\u5de8\u517d\u5230\u62c9\u96f7\u65af\u7279\uff0c\u5e0c",
             "\u671b\u80fd\u4e00\u4e3e\u4fb5\u5360\u6574\u4e2a\u62c9\u96f7",
             "\u65af\u7279\u5927\u9646\uff0c\u4e8e\u662f\u5927\u6279\u9b54",
             "\u519b\u4e00\u8def\u5411\u897f\u5317\u63a8\u8fdb\uff0c\u6240",
             "\u5230\u4e4b\u5904\u6ee1\u76ee\u75ae\u75cd\uff0c\u76f4\u903c",
             "\u4e9a\u7279\u6c34\u57ce\u3002"},
            {"\u5361\u7279\u548c\u7f57\u8fea\u4e9a\u5728\u524d\u53bb\u7ef4",
             "\u4e9a\u5927\u9646\u7684\u8def\u4e0a\u53d7\u5230\u9b54\u519b",
             "\u7684\u91cd\u91cd\u56f4\u5835\uff0c\u53ea\u6709\u4e0d\u65ad",
             "\u6c42\u52a9\u548c\u8054\u7cfb\u9644\u8fd1\u7684\u57ce\u90a6",
             "\u7684\u4e00\u540c\u8fce\u51fb\u9b54\u519b\u3002"},
            {"\u65af\u62c9\u59c6\u548c\u4f11\u65af\u7279\u5728\u9b54\u519b",
             "\u5927\u6279\u8c03\u79bb\u90a3\u52d2\u65af\u5927\u9646\u65f6",
             "\uff0c\u8054\u5408\u5c45\u4f4f\u5728\u7ef4\u4e9a\u5927\u9646",
             "\u7684\u5de8\u517d\u65cf\u5411\u9ed1\u6697\u56fd\u738b\u7684",
             "\u636e\u70b9\u90a3\u52d2\u65af\u5927\u9646\u8fdb\u519b\u3002",
             "\u5c82\u6599\u4e00\u767b\u4e0a\u90a3\u52d2\u65af\u5927\u9646",
             "\u5c31\u9047\u5230\u4e86\u77ee\u4eba\u65cf\u548c\u9b54\u5175",
             "\u7684\u9632\u7ebf\u3002"},
            {"\u65af\u62c9\u59c6\u548c\u4f11\u65af\u7279\u7684\u5927\u519b",
             "\u7a81\u7834\u90a3\u52d2\u65af\u7684\u7684\u9632\u7ebf\u540e",
             "\uff0c\u4e00\u76f4\u5411\u9ed1\u6697\u56fd\u738b\u9c81\u6b27",
             "\u7279\u7684\u57ce\u5821\u63a8\u8fdb\uff0c\u5728\u8fd9\u671f",
             "\u95f4\uff0c\u62c9\u96f7\u65af\u7279\u5927\u9646\u7684\u5361",
             "\u7279\u548c\u7f57\u8fea\u4e9a\u4e5f\u5e26\u7740\u4ed6\u4eec",
             "\u7684\u90e8\u961f\u8d76\u5230\u7ec4\u6210\u6709\u53f2\u4ee5",
             "\u6765\u6700\u5f3a\u5927\u7684\u540c\u76df\u519b\uff0c\u4ed6",
             "\u4eec\u6452\u5f03\u79cd\u65cf\u7684\u77db\u76fe\uff0c\u540c",
             "\u5fc3\u534f\u529b\u5bf9\u6297\u9ed1\u6697\u3002\u7ec8\u4e8e",
             "\u4ed6\u4eec\u5230\u8fbe\u4e86\u88ab\u9ed1\u6697\u7b3c\u7f69",
             "\u7684\u963f\u5c3c\u4e9a\u5f97\u57ce\u3002"}
    };

    /**
     * Loads a resource image by path and returns it, or returns null when Image.createImage throws
     * IOException. Callers must check for null before drawing. This method keeps no reference to
     * the result, so each call asks createImage again.
     */
    public static Image loadImage(String path) {
        // Only IOException is caught, and the exception is discarded. Any other exception from
        // createImage, such as a runtime exception, propagates to the caller, and the null return
        // carries no detail of why the load failed.
        try { return Image.createImage(path); } catch (IOException ex) { return null; }
    }
    /**
     * Each entry is one string in the form "title||x|y": splitting on '|' yields four fields, the
     * second always empty, and the last two each hold one ':'. For example, "T||A:B|C:D" splits
     * into "T", "", "A:B" and "C:D". The parts before "||" must stay equal to BATTLE_TITLES in the
     * same order.
     */
    public static String[] BATTLE_DESCRIPTIONS = {
            "\u97e6\u7279\u5e73\u539f\u6218\u5f79||\u80dc\u5229:\u654c\u519b\u706d\u4ea1|\u5931\u8d25:\u6211\u519b\u706d\u4ea1",
            "\u9f50\u62c9\u5c14\u6218\u5f79\uff0d\u524d||\u80dc\u5229:\u654c\u519b\u706d\u4ea1|\u5931\u8d25:\u6211\u519b\u706d\u4ea1",
            "\u9f50\u62c9\u5c14\u6218\u5f79\uff0d\u540e||\u80dc\u5229:\u654c\u519b\u706d\u4ea1|\u5931\u8d25:\u6211\u519b\u706d\u4ea1",
            "\u62c9\u96f7\u65af\u7279\u5b88\u536b\u6218||\u80dc\u5229:\u654c\u519b\u706d\u4ea1|\u5931\u8d25:\u57ce\u5821\u5931\u5b88",
            "\u4e9a\u7279\u57ce\u5b88\u536b\u6218||\u80dc\u5229:\u654c\u519b\u706d\u4ea1|\u5931\u8d25:\u57ce\u5821\u5931\u5b88",
            "\u62c9\u96f7\u65af\u7279\u64a4\u9000\u6218||\u80dc\u5229:\u654c\u519b\u706d\u4ea1|\u5931\u8d25:\u6211\u519b\u706d\u4ea1",
            "\u90a3\u52d2\u65af\u767b\u9646\u6218||\u80dc\u5229:\u654c\u519b\u706d\u4ea1|\u5931\u8d25:\u6211\u519b\u706d\u4ea1",
            "\u963f\u5c3c\u4e9a\u5f97\u5927\u51b3\u6218||\u80dc\u5229:\u654c\u519b\u706d\u4ea1|\u5931\u8d25:\u6211\u519b\u706d\u4ea1"
    };
    /**
     * This holds the same eight titles in the same order as the text before "||" in
     * BATTLE_DESCRIPTIONS. The two arrays must change together.
     */
    public static String[] BATTLE_TITLES = {
            "\u97e6\u7279\u5e73\u539f\u6218\u5f79",
             "\u9f50\u62c9\u5c14\u6218\u5f79\uff0d\u524d",
             "\u9f50\u62c9\u5c14\u6218\u5f79\uff0d\u540e",
             "\u62c9\u96f7\u65af\u7279\u5b88\u536b\u6218",
             "\u4e9a\u7279\u57ce\u5b88\u536b\u6218",
             "\u62c9\u96f7\u65af\u7279\u64a4\u9000\u6218",
             "\u90a3\u52d2\u65af\u767b\u9646\u6218",
             "\u963f\u5c3c\u4e9a\u5f97\u5927\u51b3\u6218"
    };
    /**
     * Sixteen values, written in a mix of decimal and hex, which makes eight pairs when read at
     * 2*i and 2*i+1. Read that way, pairs 1 and 2 are both (64, 28) and pairs 3 and 4 are both
     * (107, 59). A value added or removed shifts every later pair.
     */
    public static int[] BATTLE_SITES = {
            52, 40, 0x40, 0x1C, 0x40, 0x1C, 0x6B, 0x3B, 0x6B, 0x3B,
             0x55, 0x2C, 0x30, 0x48, 0x31, 0x58
    };
    /**
     * Each row is laid out as groups of ten values. The first row holds 100 values, which makes
     * ten groups. Code walking a row must step by 10. An inserted or removed group needs all ten
     * values, or every later group shifts out of alignment. The sixth value of each group is 10
     * throughout. There are eight rows, the same count as BATTLE_TITLES, BATTLE_DESCRIPTIONS,
     * STORY_BATTLE_TEXT and LEVEL_BUILDINGS, so an index in 0..7 is in range for all of them. Every
     * value fits a signed byte without a cast. A value above 127 would need a cast and would read
     * back negative.
     */
    public static byte[][] LEVEL_UNITS = {
            {0, 4, 13, 0, 13, 10, 0, 0, 0, 0, 0, 5, 15, 0, 0, 10, 0, 0, 0, 0, 0, 6, 16, 0, 0, 10, 0,
            0, 0, 0, 0, 8, 17, 0, 13, 10, 0, 0, 0, 0, 1, 13, 5, 0, 7, 10, 0, 2, 0, 0, 1, 12, 6, 0, 2, 10, 0, 0, 0, 0, 1,
            12, 8, 0, 2, 10, 0, 0, 0, 0, 1, 12, 11, 0, 6, 10, 0, 0, 0, 0, 1, 7, 14, 0, 6, 10, 0, 0, 0, 0, 1, 9, 15, 0,
            0, 10, 0, 0, 0, 0},
            {0, 5, 29, 0, 0, 10, 0, 0, 0, 0, 0, 6, 30, 0, 7, 10, 0, 0, 0, 0, 0, 7, 31, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 1,
            13, 10, 0, 0, 0, 0, 0, 0, 0, 1, 0, 10, 0, 0, 0, 0, 1, 9, 7, 0, 11, 10, 0, 0, 0, 0, 1, 20, 8, 0, 11, 10, 0,
            0, 0, 0, 1, 16, 14, 0, 13, 10, 0, 0, 0, 0, 1, 10, 17, 0, 13, 10, 0, 0, 0, 0, 1, 18, 20, 0, 11, 10, 0, 0, 0,
            0, 1, 8, 22, 0, 11, 10, 0, 0, 0, 0, 1, 13, 24, 0, 6, 10, 0, 0, 0, 0, 1, 9, 26, 0, 6, 10, 0, 0, 0, 0},
            {0, 11, 16, 0, 0, 10, 0, 0, 0, 0, 0, 13, 17, 0, 0, 10, 0, 0, 0, 0, 0, 15, 18, 0, 0, 10, 0, 0, 0, 0, 0, 11,
            18, 0, 4, 10, 0, 0, 0, 0, 0, 13, 19, 0, 5, 10, 0, 0, 0, 0, 0, 0, 0, 1, 20, 10, 0, 0, 0, 0, 0, 0, 0, 1, 20,
            10, 0, 0, 0, 0, 0, 0, 0, 1, 15, 10, 3, 0, 0, 0, 0, 0, 0, 1, 15, 10, 3, 0, 0, 0, 1, 15, 14, 0, 6, 10, 0, 0,
            0, 0, 1, 17, 15, 0, 6, 10, 0, 0, 0, 0, 1, 18, 17, 0, 6, 10, 0, 0, 0, 0, 1, 9, 9, 0, 2, 10, 0, 0, 0, 0, 1,
            11, 9, 0, 2, 10, 0, 0, 0, 0, 1, 8, 10, 0, 2, 10, 0, 0, 0, 0, 1, 19, 1, 0, 13, 10, 0, 0, 0, 0, 1, 21, 2, 0,
            13, 10, 0, 0, 0, 0, 1, 2, 1, 0, 11, 10, 0, 0, 0, 0},
            {0, 3, 8, 0, 20, 10, 0, 0, 0, 0, 0, 3, 10, 0, 20, 10, 0, 0, 0, 0, 0, 5, 9, 0, 6, 10, 0, 0, 0, 0, 0, 0, 0, 1,
            19, 10, 0, 0, 0, 0, 0, 0, 0, 1, 19, 10, 0, 0, 0, 0, 0, 0, 0, 1, 19, 10, 0, 0, 0, 0, 0, 0, 0, 1, 19, 10, 0,
            0, 0, 0, 0, 0, 0, 1, 19, 10, 0, 0, 0, 0, 0, 0, 0, 1, 19, 10, 0, 0, 0, 0, 0, 0, 0, 1, 19, 10, 0, 0, 0, 0, 0,
            0, 0, 1, 19, 10, 0, 0, 0, 0, 0, 1, 0, 1, 17, 10, 0, 0, 0, 0, 0, 1, 0, 1, 21, 10, 0, 0, 0, 0, 0, 1, 0, 1, 13,
            10, 0, 0, 0, 0, 0, 1, 0, 1, 5, 10, 0, 0, 0, 0, 0, 2, 0, 1, 17, 10, 0, 0, 0, 0, 0, 2, 0, 1, 13, 10, 0, 0, 0,
            0, 0, 2, 0, 1, 5, 10, 0, 0, 0, 0, 1, 29, 9, 0, 16, 10, 0, 3, 0, 0, 1, 20, 4, 0, 16, 10, 0, 3, 0, 0, 1, 20,
            14, 0, 16, 10, 0, 3, 0, 0, 1, 12, 9, 0, 10, 10, 0, 0, 0, 0, 1, 14, 9, 0, 6, 10, 0, 5, 0, 1, 1, 16, 7, 0, 6,
            10, 0, 5, 0, 1, 1, 16, 11, 0, 6, 10, 0, 5, 0, 1, 1, 17, 8, 0, 6, 10, 0, 0, 0, 0, 1, 17, 10, 0, 6, 10, 0, 0,
            0, 0, 1, 18, 6, 0, 5, 10, 0, 0, 0, 0, 1, 18, 12, 0, 5, 10, 0, 0, 0, 0, 1, 19, 7, 0, 4, 10, 0, 5, 0, 1, 1,
            20, 9, 0, 1, 10, 0, 0, 0, 0, 1, 19, 11, 0, 4, 10, 0, 5, 0, 1, 1, 23, 6, 0, 6, 10, 0, 5, 0, 1, 1, 23, 12, 0,
            6, 10, 0, 5, 0, 1, 1, 26, 8, 0, 5, 10, 0, 5, 0, 1, 1, 26, 10, 0, 5, 10, 0, 5, 0, 1, 1, 3, 0, 1, 6, 10, 0, 5,
            0, 1, 1, 3, 0, 1, 6, 10, 0, 5, 0, 1, 1, 3, 0, 1, 6, 10, 0, 5, 0, 1, 1, 3, 0, 1, 1, 10, 0, 0, 0, 0, 1, 3, 0,
            1, 1, 10, 0, 0, 0, 0, 1, 3, 0, 1, 6, 10, 0, 5, 0, 1, 1, 3, 0, 1, 6, 10, 0, 5, 0, 1, 1, 3, 0, 1, 6, 10, 0, 5,
            0, 1, 1, 3, 0, 1, 6, 10, 0, 5, 0, 1, 1, 3, 0, 1, 9, 10, 0, 3, 0, 0, 1, 3, 0, 1, 9, 10, 0, 3, 0, 0, 1, 3, 0,
            1, 16, 10, 0, 3, 0, 0, 1, 3, 0, 1, 18, 10, 0, 0, 0, 0, 1, 3, 0, 1, 18, 10, 0, 0, 0, 0, 1, 3, 0, 1, 18, 10,
            0, 0, 0, 0, 1, 3, 0, 1, 18, 10, 0, 0, 0, 0, 1, 3, 0, 1, 18, 10, 0, 0, 0, 0, 1, 3, 0, 1, 18, 10, 0, 0, 0, 0,
            1, 3, 0, 1, 18, 10, 0, 0, 0, 0, 1, 3, 0, 1, 18, 10, 0, 0, 0, 0},
            {0, 11, 6, 0, 7, 10, 0, 0, 0, 0, 0, 13, 6, 0, 7, 10, 0, 0, 0, 0, 0, 10, 16, 0, 13, 10, 0, 0, 0, 0, 0, 12,
            15, 0, 13, 10, 0, 0, 0, 0, 0, 14, 16, 0, 13, 10, 0, 0, 0, 0, 0, 16, 7, 0, 16, 10, 0, 0, 0, 0, 0, 15, 15, 0,
            15, 10, 0, 0, 0, 0, 0, 12, 3, 0, 6, 10, 0, 0, 0, 0, 0, 7, 16, 0, 21, 10, 0, 0, 0, 0, 0, 0, 0, 1, 15, 10, 0,
            0, 0, 0, 0, 0, 0, 1, 16, 10, 0, 0, 0, 0, 0, 0, 0, 1, 21, 10, 0, 0, 0, 0, 0, 0, 0, 1, 19, 10, 0, 0, 0, 0, 0,
            0, 0, 1, 19, 10, 0, 0, 0, 0, 0, 0, 0, 1, 19, 10, 0, 0, 0, 0, 0, 0, 0, 1, 19, 10, 0, 0, 0, 0, 0, 0, 0, 1, 19,
            10, 0, 0, 0, 0, 0, 0, 0, 1, 19, 10, 0, 0, 0, 0, 0, 11, 4, 0, 20, 10, 0, 0, 0, 0, 0, 13, 4, 0, 20, 10, 0, 0,
            0, 0, 0, 8, 4, 0, 17, 10, 0, 0, 0, 0, 0, 9, 3, 0, 17, 10, 0, 0, 0, 0, 1, 11, 21, 0, 10, 10, 0, 0, 0, 0, 1,
            12, 20, 0, 10, 10, 0, 0, 0, 0, 1, 11, 24, 0, 0, 10, 0, 0, 0, 0, 1, 13, 23, 0, 0, 10, 0, 0, 0, 0, 1, 14, 24,
            0, 0, 10, 0, 0, 0, 0, 1, 3, 26, 0, 11, 10, 0, 0, 0, 0, 1, 9, 23, 0, 11, 10, 0, 0, 0, 0, 1, 5, 25, 0, 13, 10,
            0, 0, 0, 0, 1, 7, 24, 0, 13, 10, 0, 0, 0, 0, 1, 9, 27, 0, 13, 10, 0, 0, 0, 0, 1, 12, 26, 0, 13, 10, 0, 0, 0,
            0, 1, 14, 27, 0, 13, 10, 0, 0, 0, 0, 1, 17, 25, 0, 13, 10, 0, 0, 0, 0, 1, 19, 26, 0, 13, 10, 0, 0, 0, 0, 1,
            16, 23, 0, 11, 10, 0, 0, 0, 0, 1, 21, 26, 0, 11, 10, 0, 0, 0, 0, 1, 2, 0, 1, 12, 10, 0, 0, 0, 0, 1, 2, 0, 1,
            13, 10, 0, 0, 0, 0, 1, 2, 0, 1, 13, 10, 0, 0, 0, 0, 1, 2, 0, 1, 12, 10, 0, 0, 0, 0, 1, 2, 0, 1, 13, 10, 0,
            0, 0, 0, 1, 2, 0, 1, 13, 10, 0, 0, 0, 0, 1, 2, 0, 1, 12, 10, 0, 0, 0, 0, 1, 2, 0, 1, 13, 10, 0, 0, 0, 0, 1,
            1, 0, 1, 12, 10, 0, 0, 0, 0, 1, 1, 0, 1, 13, 10, 0, 0, 0, 0, 1, 1, 0, 1, 13, 10, 0, 0, 0, 0, 1, 1, 0, 1, 12,
            10, 0, 0, 0, 0, 1, 1, 0, 1, 13, 10, 0, 0, 0, 0, 1, 1, 0, 1, 13, 10, 0, 0, 0, 0, 1, 1, 0, 1, 12, 10, 0, 0, 0,
            0, 1, 1, 0, 1, 13, 10, 0, 0, 0, 0},
            {0, 17, 28, 0, 20, 10, 0, 0, 0, 0, 0, 0, 0, 2, 6, 10, 0, 0, 0, 0, 1, 26, 22, 0, 0, 10, 0, 0, 0, 0, 1, 26,
            24, 0, 0, 10, 0, 0, 0, 0, 1, 13, 25, 0, 7, 10, 0, 0, 0, 0, 1, 21, 25, 0, 7, 10, 0, 0, 0, 0, 1, 15, 32, 0, 0,
            10, 0, 0, 0, 0, 1, 2, 34, 0, 2, 10, 0, 0, 0, 0, 1, 8, 33, 0, 2, 10, 0, 0, 0, 0, 1, 10, 34, 0, 2, 10, 0, 0,
            0, 0, 2, 0, 0, 1, 11, 10, 0, 0, 0, 0, 2, 1, 0, 1, 5, 10, 0, 0, 0, 0, 2, 2, 0, 1, 11, 10, 0, 0, 0, 0, 2, 3,
            0, 1, 15, 10, 0, 0, 0, 0, 2, 4, 0, 1, 4, 10, 0, 0, 0, 0, 2, 5, 0, 1, 11, 10, 0, 0, 0, 0},
            {0, 8, 12, 0, 13, 10, 0, 0, 0, 0, 0, 12, 12, 0, 13, 10, 0, 0, 0, 0, 0, 8, 10, 0, 6, 10, 0, 0, 0, 0, 0, 10,
            10, 0, 6, 10, 0, 0, 0, 0, 0, 12, 10, 0, 6, 10, 0, 0, 0, 0, 0, 10, 14, 0, 3, 10, 0, 0, 0, 0, 0, 12, 14, 0,
            12, 10, 0, 0, 0, 0, 0, 8, 14, 0, 12, 10, 0, 0, 0, 0, 0, 0, 0, 1, 4, 10, 0, 0, 0, 0, 0, 0, 0, 1, 4, 10, 0, 0,
            0, 0, 0, 0, 0, 1, 15, 10, 3, 0, 0, 0, 0, 0, 0, 1, 21, 10, 0, 0, 0, 0, 0, 0, 0, 1, 20, 10, 0, 0, 0, 0, 1, 10,
            7, 0, 2, 10, 0, 0, 0, 0, 1, 10, 6, 0, 2, 10, 0, 0, 0, 0, 1, 4, 6, 0, 21, 10, 0, 3, 0, 0, 1, 9, 6, 0, 15, 10,
            0, 0, 0, 0, 1, 11, 6, 0, 15, 10, 0, 0, 0, 0, 1, 1, 0, 1, 13, 10, 0, 0, 0, 0, 1, 1, 0, 1, 13, 10, 0, 0, 0, 0,
            1, 1, 0, 1, 13, 10, 0, 0, 0, 0, 1, 1, 0, 1, 13, 10, 0, 0, 0, 0, 1, 1, 0, 1, 15, 10, 0, 3, 0, 0, 1, 1, 0, 1,
            15, 10, 0, 3, 0, 0, 1, 1, 0, 1, 16, 10, 0, 3, 0, 0, 1, 2, 0, 1, 2, 10, 0, 0, 0, 0, 1, 2, 0, 1, 2, 10, 0, 0,
            0, 0, 1, 2, 0, 1, 1, 10, 0, 0, 0, 0, 1, 2, 0, 1, 1, 10, 0, 0, 0, 0, 1, 2, 0, 1, 5, 10, 0, 0, 0, 0, 1, 2, 0,
            1, 5, 10, 0, 0, 0, 0, 1, 2, 0, 1, 5, 10, 0, 0, 0, 0, 1, 2, 0, 1, 21, 10, 0, 3, 0, 0},
            {0, 21, 8, 0, 9, 10, 0, 0, 0, 0, 0, 20, 8, 0, 13, 10, 0, 0, 0, 0, 0, 21, 7, 0, 13, 10, 0, 0, 0, 0, 0, 21, 9,
            0, 13, 10, 0, 0, 0, 0, 0, 21, 6, 0, 12, 10, 0, 0, 0, 0, 0, 21, 10, 0, 12, 10, 0, 0, 0, 0, 2, 1, 0, 1, 13,
            10, 0, 0, 0, 0, 2, 1, 0, 1, 13, 10, 0, 0, 0, 0, 2, 1, 0, 1, 13, 10, 0, 0, 0, 0, 2, 1, 0, 1, 12, 10, 0, 0, 0,
            0, 2, 1, 0, 1, 12, 10, 0, 0, 0, 0, 2, 1, 0, 1, 12, 10, 0, 0, 0, 0, 2, 1, 0, 1, 4, 10, 0, 0, 0, 0, 2, 1, 0,
            1, 4, 10, 0, 0, 0, 0, 2, 1, 0, 1, 4, 10, 0, 0, 0, 0, 1, 13, 1, 0, 21, 10, 0, 3, 0, 0, 1, 13, 15, 0, 21, 10,
            0, 3, 0, 0, 1, 0, 8, 0, 16, 10, 0, 3, 0, 0, 1, 11, 6, 0, 16, 10, 0, 3, 0, 0, 1, 11, 10, 0, 16, 10, 0, 3, 0,
            0, 1, 10, 7, 0, 16, 10, 0, 3, 0, 0, 1, 10, 9, 0, 16, 10, 0, 3, 0, 0, 1, 1, 6, 0, 16, 10, 0, 3, 0, 0, 1, 1,
            10, 0, 16, 10, 0, 3, 0, 0, 1, 17, 8, 0, 0, 10, 0, 3, 0, 0, 1, 15, 8, 0, 5, 10, 0, 3, 0, 0, 1, 11, 8, 0, 5,
            10, 0, 3, 0, 0, 1, 13, 6, 0, 5, 10, 0, 3, 0, 0, 1, 13, 10, 0, 5, 10, 0, 3, 0, 0, 1, 4, 7, 0, 5, 10, 0, 3, 0,
            0, 1, 4, 8, 0, 10, 10, 0, 3, 0, 0, 1, 4, 9, 0, 5, 10, 0, 3, 0, 0, 1, 13, 2, 0, 0, 10, 0, 3, 0, 0, 1, 13, 14,
            0, 0, 10, 0, 3, 0, 0, 1, 2, 6, 0, 0, 10, 0, 3, 0, 0, 1, 2, 10, 0, 0, 10, 0, 3, 0, 0, 1, 0, 0, 1, 6, 10, 0,
            0, 0, 0, 1, 0, 0, 1, 6, 10, 0, 0, 0, 0, 1, 0, 0, 1, 0, 10, 0, 0, 0, 0, 1, 0, 0, 1, 0, 10, 0, 0, 0, 0, 1, 0,
            0, 1, 0, 10, 0, 0, 0, 0, 1, 0, 0, 1, 11, 10, 0, 0, 0, 0, 1, 0, 0, 1, 3, 10, 0, 0, 0, 0, 1, 0, 0, 1, 11, 10,
            0, 0, 0, 0, 1, 0, 0, 1, 3, 10, 0, 0, 0, 0}
    };
    /**
     * Each non-empty row is a run of three-value groups: row 3 has 12 values, so four groups, and
     * row 5 has 18, so six. Row 0 is empty, so a loop stepping by 3 over it runs zero times. Rows
     * 1 and 2 hold the same three values. The final modifier fixes only the outer reference, so
     * the row contents can still be changed by any caller.
     */
    public static final byte[][] LEVEL_BUILDINGS = {
            {},
             {0,5,31},
             {0,5,31},
             {0,2,9, 0,1,1, 0,1,18, 1,30,9},
             {0,12,5, 1,2,26, 1,22,26},
             {2,8,9, 2,1,1, 2,15,5, 2,22,1, 2,17,21, 2,4,18},
             {0,10,12, 1,3,5, 1,10,3},
             {1,1,8, 2,13,8}
    };
    /**
     * Sixteen byte values, eight pairs when read at 2*i and 2*i+1: (19, 21), (25, 36), (25, 36),
     * (32, 20), (25, 28), (27, 36), (15, 16) and (25, 16). In LEVEL_UNITS row 5, the largest
     * second value in a group is 26 and the largest third is 34, both below the sixth pair (27,
     * 36). Row 5 of LEVEL_BUILDINGS, whose largest are 22 and 21, also stays below it. A level's
     * unit or building values raised past its pair would break that pattern. All entries are below
     * 128, so they read back positive without masking.
     */
    public static byte[] MAP_SIZES = {0x13, 0x15, 0x19, 0x24, 0x19, 0x24, 0x20, 0x14, 0x19, 0x1C, 0x1B, 0x24, 0x0F, 0x10, 0x19, 0x10};

}
