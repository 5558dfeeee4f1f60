/**
 * Shared compile-time constants: the load phase limit, storage names, and numeric ids for sounds,
 * images, menu frames and texts, plus the help illustration list and skill settings. Related
 * groups line up by value, so a count or base constant added to an index gives another valid id.
 */
public final class D {
    public static final int LOAD_MAXPHASE = 10;
    /**
     * The two storage names differ, so settings and saved games are kept under separate keys.
     */
    public static final String FILE_SETTINGS = "XX_SETTINGS";
    public static final String FILE_SAVEGAME = "XX_SAVE";

    /**
     * SND_COUNT matches the five sound ids 0 through 4.
     */
    public static final int SND_COUNT = 5;
    public static final int SND_INTRO = 0;
    public static final int SND_EXPLOSION = 1;
    public static final int SND_STONE = 2;
    public static final int SND_GAME_OVER = 3;
    public static final int SND_START = 4;

    /**
     * The named image ids lie between 0 and 17, within IMG_COUNT. Indices 3 and 9 have no named
     * constant.
     */
    public static final int IMG_COUNT = 18;
    public static final int IMG_FLOUR_COUNT = 6;
    public static final int IMG_LOGO1 = 0;
    public static final int IMG_LOGO2_1 = 1;
    public static final int IMAGE_TOOL = 2;
    public static final int IMAGE_BKG_1 = 4;
    public static final int IMAGE_BKG_2 = 5;
    public static final int IMAGE_BKG_3 = 6;
    public static final int IMAGE_CUBES = 7;
    public static final int IMAGE_COLOR_FONT = 8;
    public static final int IMAGE_GROUND_BAR = 10;
    public static final int IMAGE_CLOUD_1 = 11;
    public static final int IMAGE_CLOUD_2 = 12;
    public static final int IMAGE_BOMB = 13;
    public static final int IMAGE_BOMB_SHRIFT = 14;
    public static final int IMAGE_PAUSE = 15;
    public static final int IMAGE_DEMO = 16;
    public static final int IMAGE_PAUSE_ARROWS = 17;

    /**
     * The four corner frames take ids 0 to 3, in the order top-left, top-right, bottom-left,
     * bottom-right.
     */
    public static final int FR_MENU_TOPLEFT = 0;
    public static final int FR_MENU_TOPRIGHT = 1;
    public static final int FR_MENU_BOTTOMLEFT = 2;
    public static final int FR_MENU_BOTTOMRIGHT = 3;
    public static final int FR_MENU_WAIT = 4;
    public static final int FR_MENU_SCROLL_UP = 5;
    public static final int FR_MENU_SCROLL_DOWN = 6;
    /**
     * In both left and right pairs, the _1 frame has the lower id: LEFT_1 is 7 and LEFT_0 is 8.
     */
    public static final int FR_MENU_LEFT_0 = 8;
    public static final int FR_MENU_LEFT_1 = 7;
    public static final int FR_MENU_RIGHT_0 = 10;
    public static final int FR_MENU_RIGHT_1 = 9;
    public static final int FR_ILLUSTR_TEST = 11;


    /**
     * Text ids run without gaps from 0 to 39.
     */
    public static final int T_EMPTY = 0;
    public static final int T_GAMENAME = 1;
    public static final int T_CONTINUE = 2;
    public static final int T_NEWGAME = 3;
    public static final int T_HISCORES = 4;
    public static final int T_SETTINGS = 5;
    public static final int T_HELP = 6;
    public static final int T_ABOUT = 7;
    public static final int T_EXIT = 8;
    public static final int T_SKILL = 9;
    public static final int T_SOUND = 10;
    public static final int T_VIBRA = 11;
    public static final int T_ON = 12;
    public static final int T_OFF = 13;
    /**
     * The three skill texts line up with SKILL_COUNT, so skill s in 0 to 2 gives id T_SKILL_0 + s.
     * For example, SKILL_DEFAULT 1 gives 15, which is T_SKILL_1.
     */
    public static final int T_SKILL_0 = 14;
    public static final int T_SKILL_1 = 15;
    public static final int T_SKILL_2 = 16;
    public static final int T_SELECT = 17;
    public static final int T_MENU = 18;
    public static final int T_ABOUT_TEXT = 19;
    public static final int T_DEFAULTNAME = 20;
    public static final int T_HELP_TEXT = 21;
    public static final int T_ABC_DIMENSIONS = 22;
    public static final int T_ABC = 23;
    public static final int T_ERASE = 24;
    public static final int T_OK = 25;
    public static final int T_ENTER_HEADER = 26;
    public static final int T_NEXT_FIGURE = 27;
    public static final int T_HIDE = 28;
    public static final int T_SHOW = 29;
    public static final int T_DEMO = 30;
    public static final int T_YES = 31;
    public static final int T_NO = 32;
    public static final int T_CONFIRM = 33;
    public static final int T_GAME_OVER = 34;
    public static final int T_WINNER = 35;
    public static final int T_LEVEL_N = 36;
    public static final int T_LEVEL = 37;
    public static final int T_PLUS = 38;
    public static final int T_MUL = 39;

    // Global parameters ----------------------------------------------------------------------------
    // Additional arrays:
    public static final int[] HELP_ILLUSTRATIONS = {
            D.FR_ILLUSTR_TEST,
    };

    public static final int SKILL_COUNT = 3;
    /**
     * The default is the middle of the three skills.
     */
    public static final int SKILL_DEFAULT = 1;

}
