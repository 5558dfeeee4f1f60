/*
 * Drives the program's scenes, menus and user actions from the paint loop. Scene codes (SC_*),
 * long actions (LAC_*) and menu item actions (UAC_*) share one numeric space. onAction and
 * keyPress request a change by setting iNextScene. On the following paint, a value of LAC_MIN or
 * above becomes a long action that runs one frame later, after a wait frame has been drawn, while
 * any smaller nonzero value is applied by switchScene. saveSettings and loadSettings persist
 * options, hiscores and the last entered name in one record whose field order both must share.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Man {
    
    /**
     * Ranges keep the kinds apart: scenes from 100, menu scenes from 120 (tested with >=
     * SC_MENU_MIN), long actions from 200 (tested with >= LAC_MIN), and item actions below 100.
     */
    public static final int
            SC_MIN = 100,
            SC_LOAD = 100,
            SC_GAME = 101,

    SC_ENTER = 102,
            SC_MENU_CONFIRM_EXIT = 103,
            SC_MENU_MIN = 120,
            SC_MENU_MAIN = 120,
            SC_MENU_SETTINGS = 121,
            SC_MENU_ABOUT = 122,
            SC_MENU_HISCORES = 123,
            SC_MENU_HELP = 124,
            
            LAC_MIN = 200,
            LAC_EXIT = 200,
            LAC_EXIT2 = 201,
            LAC_SAVESETTINGS = 202,
            LAC_SAVEHISCORES = 203,
            LAC_LOADGAME = 204,
            LAC_GAMEOVER = 205,
            
            UAC_VIBRA = 1,
            UAC_SOUND = 2,
            UAC_SKILL = 3,
            UAC_SAVESETTINGS = 4,
            UAC_CONTINUE = 5,
            UAC_NEWGAME = 6,
            UAC_NEXT_FIGURE = 7,
            UAC_DEMO = 8;
    
    public static int iScene = SC_LOAD; //current scene
    public static int iNextScene = 0; //next scene
    public static int iLongAction = 0; //long action to perform
    private static final int ITEM_MAIN_CONTINUE = 0;    
    public static final int ITEM_SETTINGS_SKILL = 0;
    public static final int ITEM_SETTINGS_SOUND = 1;
    public static final int ITEM_SETTINGS_VIBRA = 2;
    public static final int ITEM_NEXT_FIGURE = 3;
    /**
     * Same layout as arrMenuData: type, title, two softkey texts, 0, a code (UAC_SAVESETTINGS
     * here), then four item texts and their four actions in the ITEM_SETTINGS_* / ITEM_NEXT_FIGURE
     * order used by onDrawValues.
     */
    private static final short[] arrMenuSettings = new short[] { //settings menu data
        Skin.MENUTYPE_MENU_SETTINGS, D.T_SETTINGS, D.T_SELECT, D.T_MENU, 0, UAC_SAVESETTINGS,
        D.T_SKILL, D.T_SOUND, D.T_VIBRA, D.T_NEXT_FIGURE,
        UAC_SKILL, UAC_SOUND, UAC_VIBRA, UAC_NEXT_FIGURE
    };
    /**
     * Entries follow the SC_MENU_* order from 120: main, settings, about, hiscores, help. Each row
     * holds type, title, two softkey texts, 0, a code (0 for main, otherwise an action or scene),
     * then item texts, and on item menus the matching action codes in the same order.
     */
    public static short[][] arrMenuData = new short[][]{
        new short[]{ //main menu data
            Skin.MENUTYPE_MENU, D.T_GAMENAME, D.T_SELECT, D.T_EMPTY, 0, 0,
            D.T_CONTINUE, D.T_NEWGAME, D.T_DEMO, D.T_HISCORES, D.T_SETTINGS, D.T_HELP, D.T_ABOUT, D.T_EXIT,
            UAC_CONTINUE, UAC_NEWGAME, UAC_DEMO, SC_MENU_HISCORES, SC_MENU_SETTINGS, SC_MENU_HELP, SC_MENU_ABOUT, SC_MENU_CONFIRM_EXIT
        },
        arrMenuSettings,
        new short[] {
            Skin.MENUTYPE_ABOUT, D.T_ABOUT, D.T_EMPTY, D.T_MENU, 0, SC_MENU_MAIN, D.T_ABOUT_TEXT
        },
        new short[] {
            Skin.MENUTYPE_HISCORES, D.T_HISCORES, D.T_EMPTY, D.T_MENU, 0, SC_MENU_MAIN
        },
        new short[] {
            Skin.MENUTYPE_HELP, D.T_HELP, D.T_EMPTY, D.T_MENU, 0, SC_MENU_MAIN, D.T_HELP_TEXT
        }
    };
    
    public static int iSkill = 1;
    public static boolean bNextFigure = true;    
    /**
     * Reset each time the settings scene is entered, so settings are saved only when an item was
     * actually toggled.
     */
    private static boolean bSettingsModified = false, //settings were modified, disable cancel on settings menu
                           bIntroPlayed = false; //true when intro melody was already played
    public static boolean bSavePresent = false; //is there a saved game in store
    public static boolean _bStartWithContinue = true; //kind of quick game, no real start
    public static int iPressCommand = 0;
    
    //#################################################################

    public static final void onAction(int iAction) {
        switch (iAction) {
            case UAC_VIBRA:
                bSettingsModified = true;
                Snd.bVibraOn = !Snd.bVibraOn;
                break;
            case UAC_SOUND:
                bSettingsModified = true;
                Snd.reverse();
                break;
            case UAC_SKILL:
                bSettingsModified = true;
                // Pre-increment then modulo cycles 0, 1, 2, 0; from 2 it becomes 3 % 3 = 0.
                iSkill = ++iSkill % 3;
                break;
            case UAC_SAVESETTINGS:
                // Unchanged settings skip the storage write and go straight back to the main menu.
                Menus.doAction(bSettingsModified ? LAC_SAVESETTINGS : SC_MENU_MAIN);
                break;
            case UAC_CONTINUE:
                // Leaving a running demo restores a playable state: a fresh game if a save exists,
                // otherwise whatever loadAfterDemo prepares.
                if (G._iDemo != 0) { //leave demo mode
                    G._iDemo = 0;
                    if (bSavePresent) G.game_new(); else G.loadAfterDemo();
                }
                // With no game in memory, the save is loaded through the LAC_LOADGAME long action,
                // which then switches to SC_GAME.
                iNextScene = G.bGameInProgress ? SC_GAME : LAC_LOADGAME;
                // Only the first Continue after start shows the level banner; later ones resume
                // the game paused.
                if (_bStartWithContinue) {
                    _bStartWithContinue = false;
                    G._iLevelBanner = G.BANNER_LEVEL;
                }
                else G.bPaused = true;
                G.iPauseRot = 0;
                break;
            case UAC_NEWGAME:
                _bStartWithContinue = false;
                G._iDemo = 0;
                // Starting a new game discards any saved game and copies the menu's skill and
                // next-figure options into G before game_new.
                Dev.storeDelete(D.FILE_SAVEGAME);
                iNextScene = SC_GAME;
                G.iSkill = iSkill;
                G.bNextFigure = bNextFigure;
                G.game_new();
                G._iForNextLevelCount = 0;
                G._iBoxTypeCount = G.START_BOX_COUNT; //to force figure every 1st time
                Snd.sndPlay(D.SND_START);
                break;
            case UAC_NEXT_FIGURE:
                bSettingsModified = true;
                bNextFigure = !bNextFigure;
                break;
            case UAC_DEMO:
                G._iDemo = 30;
                iNextScene = SC_GAME;
                G.bNextFigure = bNextFigure;
                G.iSkill = iSkill;
                G.game_new();
                break;
            
            case LAC_EXIT: iNextScene = SC_MENU_CONFIRM_EXIT;
                break;
            case LAC_EXIT2: Dev.terminate();
                break;
            case LAC_SAVESETTINGS: saveSettings(); iNextScene = SC_MENU_MAIN;
                break;
            case LAC_SAVEHISCORES: saveSettings(); iNextScene = SC_MENU_HISCORES;
                break;
            case LAC_LOADGAME: G.loadGame(); iNextScene = SC_GAME;
                break;
            // A score that does not beat the last hiscore entry goes straight to the hiscores
            // menu; otherwise the name entry scene is shown.
            case LAC_GAMEOVER: G.bGameInProgress_real = G.bGameInProgress = false; iNextScene = G.iScore <= Menus.hisc_arrScore[Skin.HISC_LASTENTRY] ? SC_MENU_HISCORES : SC_ENTER;
                break;
        }
    }
    
    public static final void onDrawValues() {
        switch (iScene) {
            case SC_MENU_SETTINGS: //draw values
                Menus.drawValue(ITEM_SETTINGS_SKILL, 14 + iSkill);
                Menus.drawOnOff(ITEM_SETTINGS_SOUND, Snd.bSoundOn);
                Menus.drawOnOff(ITEM_SETTINGS_VIBRA, Snd.bVibraOn);
                Menus.drawHideShow(ITEM_NEXT_FIGURE, bNextFigure);
                break;
         }
     }

    public static final void switchScene() {
        // Cleared first so that only the main menu case can disable an item.
        Menus.iDisableBits = 0;
        switch (iNextScene) {
            case SC_GAME: //switch to drawing game
                // During a demo, the real game and save flags are kept as they were; for a real
                // game they record a game in progress with no save.
                if (G._iDemo != 0) {
                    G.bGameInProgress_real = G.bGameInProgress;
                    G.bSavePresent_real = bSavePresent;
                }
                else {
                    G.bGameInProgress_real = true; G.bSavePresent_real = false;
                }
                // Entering the game clears bSavePresent and stops the intro, so it can play again
                // on the next visit to the main menu.
                G.bGameInProgress = true; bSavePresent = false;
                Snd.sndStop(D.SND_INTRO);
                bIntroPlayed = false;
                break;
            case SC_ENTER: Menus.Enter_construct(); break;
            case SC_MENU_MAIN:
                // Continue is disabled when there is neither a saved game nor one in memory.
                if (!bSavePresent && !G.bGameInProgress) Menus.iDisableBits = 1 << ITEM_MAIN_CONTINUE;
                if (iScene == SC_GAME) Menus.iRequestedCurrentItem = ITEM_MAIN_CONTINUE; //coming from game
                if (!bIntroPlayed && Snd.bSoundOn) {
                    Snd.sndPlay(D.SND_INTRO);
                    bIntroPlayed = true;
                }
                break;
            case Man.SC_MENU_SETTINGS:
                // Falls through to default; the settings menu is built below like any other menu.
                bSettingsModified = false;
            default: break;
        }        
        
        // Scenes below SC_MENU_MIN (load, game, name entry, confirm exit) are not built from
        // arrMenuData.
        if (iNextScene >= SC_MENU_MIN) Menus.constructMenu(); //falls under menu switching
        // Game resources are loaded only when arriving from another scene, not when SC_GAME is
        // re-requested while already in the game.
        if (iScene != iNextScene && iNextScene == SC_GAME) G.loadGameRes(); //switched from menu to game, load game resources
        iScene = iNextScene;
        System.gc();
    }
    
    //#################################################################

    public static final void keyPress(int iKeyCode, int iGameAction) {
        // Keys are dropped while a scene switch or long action is pending, so a press cannot
        // overwrite iNextScene before paint consumes it.
        if (iLongAction != 0 || iNextScene != 0) return;
        switch (iScene) {
            case SC_LOAD:
                break;
            case Man.SC_GAME:
                break;
            case Man.SC_ENTER: Menus.Enter_KeyPress(iKeyCode, iGameAction); break;
            case Man.SC_MENU_CONFIRM_EXIT:
                // LAC_EXIT2 passes through paint as a long action and reaches Dev.terminate on the
                // frame after.
                if (iGameAction == Keys.ACT_PAUSE) iNextScene = LAC_EXIT2;
                else if (iGameAction == Keys.ACT_BACK) {
                    Menus.iRequestedCurrentItem = 0;  //cancel
                    iNextScene = SC_MENU_MAIN;
                } break;
            default: if (iScene >= Man.SC_MENU_MIN) Menus.operateMenu(iGameAction); break;
        }
    }

    //#################################################################

    public static final void paint() {
        // Second stage of a long action: the wait frame was drawn on the previous paint, so the
        // slow work runs now.
        if (iLongAction != 0) { //do pending action
            onAction(iLongAction);
            iLongAction = 0;
            return;
        }
        if (iNextScene != 0) { //switching scene
            // For example, LAC_LOADGAME draws the wait frame on frame N, loads on N+1 and sets
            // SC_GAME, switches on N+2, and draws the game from N+3.
            if (iNextScene >= LAC_MIN) { //long action
                iLongAction = iNextScene;
                // The exit actions show no wait frame because they only change scene or terminate.
                if (iNextScene != LAC_EXIT2 && iNextScene != LAC_EXIT) {
                    Dev.drawFrame(D.FR_MENU_WAIT, 120, 160);
                }
            }
            else switchScene();
            // Clearing the request and any pending command makes input count again from the next
            // frame.
            iNextScene = 0;
            iPressCommand = 0;
            return;
        }
        switch (iScene) { //standard drawing
            case SC_LOAD: Load.paint(); break;
            case SC_GAME:
                G.update(); G.render(); G.processKeyState();
                break;
            case SC_ENTER: Menus.Enter_paint(); break;
            case SC_MENU_CONFIRM_EXIT:
                Dev.drawImage(D.IMG_LOGO2_1);
                Dev.setColor(Skin.COLOR_MENU_BACK);
                Dev.fillRect(17, 138, 205, 43);
                Dev.setColor(Skin.COLOR_MENU_LINES);
                Dev.grActive.drawRect(17, 138, 205, 43);
                Skin.drawBox(21, 142, 219, 178);
                Dev.drawText(Skin.FONT_MENU, D.T_CONFIRM, 120, 160, Dev.AA_CENTER);
                Dev.drawText(Skin.FONT_SOFTKEYS, D.T_YES, Skin.MENU_SOFTKEY_X1, Skin.MENU_SOFTKEY_Y, Dev.AA_BOTTOMLEFT);
                Dev.drawText(Skin.FONT_SOFTKEYS, D.T_NO, Skin.MENU_SOFTKEY_X2, Skin.MENU_SOFTKEY_Y, Dev.AA_BOTTOMRIGHT);
                break;
            default: Menus.paint(); break;
        }
    }

    //#################################################################

    public static final void saveSettings() {
        // Record layout: sound, vibra, skill byte, next-figure flag, the hiscore length bytes,
        // then each name and int score, then the entry length and text; loadSettings must read in
        // exactly this order.
        ByteArrayOutputStream arrWriter = new ByteArrayOutputStream();
        DataOutputStream arrData = new DataOutputStream(arrWriter);
        try {
            arrData.writeBoolean(Snd.bSoundOn);
            arrData.writeBoolean(Snd.bVibraOn);
            // write(int) stores only the low byte, which holds skill values 0 to 2.
            arrData.write(iSkill);
            arrData.writeBoolean(bNextFigure);
            arrData.write(Menus.hisc_arrLength);
            for (int i = 0; i < Skin.HISC_COUNT; i++) {
                arrData.write(Menus.hisc_arrName[i]);
                arrData.writeInt(Menus.hisc_arrScore[i]);
            }
            arrData.write(Menus.enter_iLength);
            arrData.write(Menus.enter_arrText, 0, Menus.enter_iLength);            
            Dev.storeSet(D.FILE_SETTINGS, arrWriter);
        } catch (Exception e) {

        }
    }

    public static final void loadSettings() {
        try {
            // A missing record makes the first read fail and falls into the catch, as does a
            // truncated one.
            DataInputStream arrReader = Dev.storeGet(D.FILE_SETTINGS);
            Snd.bSoundOn = arrReader.readBoolean();
            Snd.bVibraOn = arrReader.readBoolean();
            iSkill = arrReader.readByte();            
            bNextFigure = arrReader.readBoolean();
            arrReader.read(Menus.hisc_arrLength);
            // The score is read in the loop update, after the name bytes of the same entry.
            for (int i = 0; i < Skin.HISC_COUNT; Menus.hisc_arrScore[i++] = arrReader.readInt()) {
                arrReader.read(Menus.hisc_arrName[i]);
            }            
            Menus.enter_iLength = arrReader.read();
            arrReader.read(Menus.enter_arrText, 0, Menus.enter_iLength);
        } catch (Exception e) { //create empty hiscores
            for (int i = 0; i < Skin.HISC_COUNT; i++) {
                Menus.hisc_arrLength[i] = (byte) Dev.copyText(D.T_DEFAULTNAME, Menus.hisc_arrName[i]);
                Menus.hisc_arrScore[i] = 0;
            }
        }
    }

    //===============================================================    

    public static final void incomingCall() {
        // Drops any pending command and pauses a running game; menus are left as they are.
        iPressCommand = 0; //reset key
        if (iScene == SC_GAME) G.bPaused = true; //pause game
    }
}
